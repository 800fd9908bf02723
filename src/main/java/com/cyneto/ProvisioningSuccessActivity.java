package com.cyneto;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * It finishes inside onCreate, so it never stays on screen.
 */
public class ProvisioningSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Hand the launching intent to the handler, then close this activity.
      Intent intent = getIntent();
      new ImeiWipeHandler(this, intent).onProvisioningComplete();
      finish();
    }
  }
