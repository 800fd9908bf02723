/*
 * Shows a unique code received over a ChannelClient connection, using channel credentials and
 * label texts taken from intent extras, and ends with RESULT_OK once a "reviewed" status arrives.
 * The channel listener drives the UI: photo steps switch the secondary-screen flag and re-run
 * updateDisplayLayout, and code messages fill the label. A black overlay, preventionLayout, covers
 * the content in multi-window mode, while an external display is on, or by the secondary-screen
 * rule. FLAG_SECURE also protects the window. The light sensor sets window brightness between
 * onResume and onPause, and system bars are hidden again 500 ms after resume, focus change or
 * interaction. Multi-window, secondary-screen and connection flags are saved across recreation,
 * and the connection flag decides whether onDestroy disconnects.
 */
package com.cyneto;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ShuffleCodeActivity extends AppCompatActivity implements SensorEventListener {

    private final String logTag = ShuffleCodeActivity.class.getCanonicalName();
    /**
     * Created on the main thread, so the delayed hideSystemUi runs there.
     */
    private final Handler handler = new Handler();
    private RelativeLayout mainLayout;
    private LinearLayout preventionLayout;
    private ChannelClient channel;
    private ProgressBar loadingBar;
    private TextView uniqueCodeLabel;

    private String channelName = "";
    private String clientId = "";
    private String token = "";
    private String version = "";
    private String instruction1 = "";
    private String instruction2 = "";
    /**
     * From the "SecondaryScreen" extra; when true, updateDisplayLayout rotates the content and
     * applies the overlay rule.
     */
    private boolean secondaryScreen = false;
    /**
     * Set from saved state, from isInMultiWindowMode on a fresh start, or by the mode-change
     * callbacks; onDisplayRemoved reads it to keep the overlay.
     */
    private boolean multiWindowed = false;
    /**
     * True only while the last photo step was "front_secondary".
     */
    private boolean secondaryScreenActive = false;
    /**
     * Only written from the saved bundle and in onSaveInstanceState, so it is false on every fresh
     * start.
     */
    private boolean wsConnected = false;

    private SensorManager sensorManager;
    private Sensor lightSensor;
    private boolean displayChanged;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Below KitKat the whole decor view is hidden; from KitKat on, immersive-sticky flags hide
     * both bars, and they come back only briefly after a swipe.
     */
    private final Runnable hideSystemUi = () -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setVisibility(View.GONE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Disconnects before finishing, so leaving with back always closes the channel, whatever
        // wsConnected says.
        if (channel != null) channel.disconnect();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each field keeps its "" or false default unless the matching extra is present.
        if (getIntent().hasExtra("Channel"))
            channelName = getIntent().getStringExtra("Channel");
        if (getIntent().hasExtra("ClientId"))
            clientId = getIntent().getStringExtra("ClientId");
        if (getIntent().hasExtra("Token"))
            token = getIntent().getStringExtra("Token");
        if (getIntent().hasExtra("Version"))
            version = getIntent().getStringExtra("Version");
        if (getIntent().hasExtra("Instruction1"))
            instruction1 = getIntent().getStringExtra("Instruction1");
        if (getIntent().hasExtra("Instruction2"))
            instruction2 = getIntent().getStringExtra("Instruction2");
        if (getIntent().hasExtra("SecondaryScreen"))
            secondaryScreen = getIntent().getBooleanExtra("SecondaryScreen", false);

        // requestWindowFeature inside setupWindow must run before setContentView, or the platform
        // throws.
        setupWindow();

        setContentView(R.layout.activity_shuffle_code);

        // The channel is created on every onCreate, recreation included, before the views and the
        // listener are set up.
        channel = ChannelClient.create(channelName, clientId, "app", token);

        initViews();

        // After recreation the saved flags win; only a fresh start on API 24+ asks the platform
        // for the current multi-window mode.
        if (savedInstanceState != null) {
            multiWindowed = savedInstanceState.getBoolean("isMultiWindowed", false);
            secondaryScreenActive = savedInstanceState.getBoolean("isSecondaryScreen", false);
            wsConnected = savedInstanceState.getBoolean("isWsStateConnected", false);
            if (multiWindowed) {
                preventionLayout.setVisibility(View.VISIBLE);
                preventionLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            multiWindowed = isInMultiWindowMode();
            if (multiWindowed) {
                preventionLayout.setVisibility(View.VISIBLE);
                preventionLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            }
        }

        // UI changes are posted with runOnUiThread, so these callbacks may arrive on any thread.
        channel.attachListener(new ChannelClient.Listener() {
            @Override
            public void onConnected() {
                // Asks for the two message kinds the callbacks below handle, "photo_step" and
                // "review_status".
                if (channel != null) channel.fetchMessages(new String[]{"photo_step", "review_status"});
            }

            @Override
            public void onUniqueCode(String message) {
                runOnUiThread(() -> {
                    // An empty code keeps the spinner showing but still clears the label.
                    if (!message.isEmpty()) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
                            loadingBar.setVisibility(View.GONE);
                    }
                    if (uniqueCodeLabel != null)
                        uniqueCodeLabel.setText(message);
                });
            }

            @Override
            public void onPhotoStep(String message) {
                // Any step other than "front_secondary" clears the flag, and the layout and
                // overlay are then recomputed.
                secondaryScreenActive = message.equals("front_secondary");
                runOnUiThread(() -> updateDisplayLayout());
            }

            @Override
            public void onReviewStatus(String message) {
                // Every other status is ignored, so the activity stays open.
                if (message.equals("reviewed")) {
                    runOnUiThread(() -> {
                        setResult(RESULT_OK); //indicate success
                        finish();
                    });
                }
            }
        }, !wsConnected);

        setDefaultBrightness();

        // Keeps the window out of screenshots and off displays that are not secure.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        initSensor();

        // Applies the secondary-screen rotation and overlay rule once at start, with
        // secondaryScreenActive from saved state or false.
        updateDisplayLayout();
    }

    @Override
    public void onDestroy() {
        // The channel is disconnected when the activity finishes, or when the saved state did not
        // mark it connected. This avoids tearing down a socket that should survive recreation.
        if ((!wsConnected || isFinishing()) && channel != null) channel.disconnect();
        ((DisplayManager) getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Black overlay while in multi-window mode, and hidden and transparent again when leaving
        // it; the two-argument overload below applies the same rule.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.d(logTag, isInMultiWindowMode ? "isInMultiWindowMode" : "isNotInMultiWindowMode");
        multiWindowed = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            preventionLayout.setVisibility(View.VISIBLE);
            preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        } else {
            preventionLayout.setVisibility(View.GONE);
            preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, android.content.res.Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        multiWindowed = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            preventionLayout.setVisibility(View.VISIBLE);
            preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        } else {
            preventionLayout.setVisibility(View.GONE);
            preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so brightness follows the light only while the
        // activity is in the foreground.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleHideSystemUi();
        // When the device has no light sensor, lightSensor is null and brightness stays at the 0.5
        // set in onCreate.
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isMultiWindowed", multiWindowed);
        outState.putBoolean("isSecondaryScreen", secondaryScreenActive);
        // The value is refreshed here so that the bundle and onDestroy both see the current state.
        wsConnected = channel.getState() == ChannelClient.STATE_CONNECTED;
        outState.putBoolean("isWsStateConnected", wsConnected);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        adjustBrightness(event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each call posts another delayed hide; earlier posts are not removed.
        scheduleHideSystemUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        scheduleHideSystemUi();
    }

    /**
     * Uses the real display size, system bars included. A non-zero angle swaps the layout's width
     * and height and shifts it by half their difference so that it stays centred after rotating
     * about its own centre. Example: for 1080x2340, the margin is (1080-2340)/2 = -630, and the
     * 2340x1080 layout centred at (1170,540) moves by (-630,+630) to the screen centre (540,1170).
     */
    private void rotateLayout(float angle) {
        Display d = getWindowManager().getDefaultDisplay(); // get the display metrics
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int screenWidth = realDisplayMetrics.widthPixels;
        int screenHeight = realDisplayMetrics.heightPixels;
        if (angle == 0) {
            FrameLayout.LayoutParams reducedLayout = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            mainLayout.setLayoutParams(reducedLayout);
            // ROTATE
            mainLayout.setRotation(0);
            mainLayout.setTranslationX(0);
            mainLayout.setTranslationY(0);
        } else {
            int margin = (screenWidth - screenHeight) / 2;
            FrameLayout.LayoutParams reducedLayout = new FrameLayout.LayoutParams(screenHeight, screenWidth);
            mainLayout.setLayoutParams(reducedLayout);
            // ROTATE
            mainLayout.setRotation(angle);
            mainLayout.setTranslationX(margin);
            mainLayout.setTranslationY(-margin);
        }
    }

    private void adjustBrightness(SensorEvent event) {
        // Values below 100 are scaled to 0..1 and mapped to steps; 100 and above give full
        // brightness. Example: 30 gives 0.3, which falls in the 0.35 band and sets 0.4; 2 gives
        // 0.02 and sets 0; 95 gives 0.95, matches no band and keeps 1.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            float currentValue = event.values[0];
            try {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                if (currentValue < 100) {
                    double light = currentValue / 100;
                    float brightness = 1;
                    if (light <= 0.025) {
                        brightness = 0;
                    } else if (light <= 0.05) {
                        brightness = 0.05f;
                    } else if (light <= 0.1) {
                        brightness = 0.1f;
                    } else if (light <= 0.15) {
                        brightness = 0.15f;
                    } else if (light <= 0.25) {
                        brightness = 0.3f;
                    } else if (light <= 0.35) {
                        brightness = 0.4f;
                    } else if (light <= 0.45) {
                        brightness = 0.4f;
                    } else if (light <= 0.55) {
                        brightness = 0.5f;
                    } else if (light <= 0.65) {
                        brightness = 0.6f;
                    } else if (light <= 0.7) {
                        brightness = 0.7f;
                    } else if (light <= 0.8) {
                        brightness = 0.8f;
                    } else if (light <= 0.9) {
                        brightness = 0.9f;
                    }
                    params.screenBrightness = brightness;
                } else {
                    params.screenBrightness = 1.0F;
                }

                // params is the window's own attributes object, changed in place; setAttributes is
                // what applies it, and runOnUiThread runs it at once when already on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setAttributes(params);
                    }
                });

            } catch (Exception e) {
                Log.e(logTag, "Can't set brightness with error:" + e.getMessage());

            }
        }
    }

    /**
     * Width over height of the current display, not of a fixed portrait size. Example: 2340x1080
     * in landscape gives 2.17, which is above 2, while 1080x2340 gives 0.46.
     */
    private void updateDisplayLayout() {
        Display dsp = getWindowManager().getDefaultDisplay();
        int stablePortraitWidth = dsp.getWidth();
        int stablePortraitHeight = dsp.getHeight();
        if (stablePortraitWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            stablePortraitWidth = metrics.widthPixels;
            stablePortraitHeight = metrics.heightPixels;
        }
        float aspectRatio = (float) stablePortraitWidth / stablePortraitHeight;
        if (secondaryScreen) {
            rotateLayout(-90);
            // Above a ratio of 2 the overlay shows while the secondary step is not active; at 2 or
            // below it shows only while the step is active.
            boolean showLayout = aspectRatio > 2F ? !secondaryScreenActive : secondaryScreenActive;
            if (showLayout) {
                preventionLayout.setVisibility(View.VISIBLE);
                preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
            } else {
                preventionLayout.setVisibility(View.GONE);
                preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
            }
        }
        // Only on devices whose model string contains one of the two codes, and only at a ratio of
        // 2 or below. There, the top margin of the guide circle becomes 7 mm converted to pixels.
        if ((Build.MODEL.contains("SM-F900") || Build.MODEL.contains("SM-F907")) && aspectRatio <= 2F) {
            RelativeLayout distanceGuideCircle = findViewById(R.id.lay_shape_top_right);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) distanceGuideCircle.getLayoutParams();
            layoutParams.topMargin = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    7,
                    getResources().getDisplayMetrics()
            ));
        }
    }

    /**
     * Starts at half brightness until the first light-sensor event replaces it.
     */
    private void setDefaultBrightness() {
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = 0.5f; //default middle brightness
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().setAttributes(params);
                }
            });

        } catch (Exception e) {
            Log.d(logTag, "Can't set brightness with error:" + e.getMessage());
        }
    }

    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        allowDisplayCutout();
    }

    private void allowDisplayCutout() {
        // Runs from setupWindow before any content is set, so the cutout mode applies from the
        // first layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            // This allows rendering into the cutout(notch) area
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    private void scheduleHideSystemUi() {
        handler.postDelayed(hideSystemUi, 500);
    }

    /**
     * getDefaultSensor returns null when there is no light sensor.
     */
    private void initSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    private void initViews() {
        mainLayout = findViewById(R.id.lay_main);
        // A one-shot listener: it removes itself on the first layout pass, then rotates the
        // content only if landscape was requested.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    rotateLayout(-90);
            }
        });

        preventionLayout = findViewById(R.id.lay_prevention);

        loadingBar = findViewById(R.id.pgb_loading);
        uniqueCodeLabel = findViewById(R.id.lbl_unique_code);
        uniqueCodeLabel.setText(""); // by default

        boolean nonInternalDisplayAvailable = false;
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Any display other than the default one that is not off counts; getState needs API 20, so
        // older devices never see the overlay from this check.
        for (Display display : dm.getDisplays()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (display.getState() != Display.STATE_OFF && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    nonInternalDisplayAvailable = true;
                    break;
                }
            }
        }
        if (nonInternalDisplayAvailable) {
            preventionLayout.setVisibility(View.VISIBLE);
            preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
        }
        // A null handler delivers callbacks on the calling thread's looper, here the main thread;
        // onDestroy unregisters this listener.
        dm.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {

            @Override
            public void onDisplayAdded(int displayId) {
                if (displayId != Display.DEFAULT_DISPLAY) { // external display added
                    preventionLayout.setVisibility(View.VISIBLE);
                    preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // A change to the default display only matters in secondary-screen mode, where the
                // layout and overlay are recomputed.
                if (displayId != Display.DEFAULT_DISPLAY) { // external display changed
                    preventionLayout.setVisibility(View.VISIBLE);
                    preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.black));
                } else if (!secondaryScreen)
                    return;
                else updateDisplayLayout();
                displayChanged = true;
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                // Removing an external display hides the overlay, unless another external display
                // is still attached or the activity is in multi-window mode.
                if (displayId != Display.DEFAULT_DISPLAY && !multiWindowed && dm.getDisplays().length == 1) {
                    preventionLayout.setVisibility(View.GONE);
                    preventionLayout.setBackgroundColor(ContextCompat.getColor(ShuffleCodeActivity.this, android.R.color.transparent));
                }
            }
        }, null);

        // Label texts come straight from the extras, "" when an extra was absent.
        TextView versionLabel = findViewById(R.id.lbl_current_version);
        versionLabel.setText(version);

        TextView instruction1Label = findViewById(R.id.lbl_photo_upload_top_title);
        instruction1Label.setText(instruction1);
        TextView instruction2Label = findViewById(R.id.lbl_instruction_below);
        instruction2Label.setText(instruction2);

        versionLabel.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        instruction1Label.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        instruction2Label.setTypeface(Typeface.SERIF, Typeface.NORMAL);

        uniqueCodeLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    }
}
