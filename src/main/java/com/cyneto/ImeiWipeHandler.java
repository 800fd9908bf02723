package com.cyneto;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Runs in the new work profile, where the app is profile owner: publishes the device's IMEI on the
 * channel named by the code that CyneToModule handed to provisioning, authenticated with its token,
 * then wipes the work profile. The profile is also wiped when the extras are missing or the channel
 * refuses or fails, so that no work profile is left behind. It outlives the activity, so it holds
 * the application context.
 */
public class ImeiWipeHandler implements ChannelSocketListener.EventCallback {

    private final Context context;
    private final Intent intent;
    private String imei;

    public ImeiWipeHandler(Activity activity, Intent intent) {
        this.context = activity.getApplicationContext();
        this.intent = intent;
    }

    public void onProvisioningComplete() {
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String code = extras == null ? null : extras.getString("get_imei_code");
        String token = extras == null ? null : extras.getString("get_imei_token");
        if (code == null || token == null) {
            wipe();
            return;
        }
        imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        new OkHttpClient().newWebSocket(new Request.Builder().url(ChannelClient.serverUrl).build(),
                new ChannelSocketListener(code, token, "imei", this));
    }

    /** Runs once: OkHttp ends a socket with either onClosed or onFailure, never both. */
    private void wipe() {
        ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0);
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) {
        try {
            JSONObject msg = new JSONObject(text);
            if (!msg.getString("type").equals("auth")) return;
            if (msg.getJSONObject("payload").getBoolean("success")) {
                JSONObject payload = new JSONObject().put("message", imei);
                webSocket.send(new JSONObject().put("type", "imei").put("payload", payload).toString());
            }
        } catch (Exception e) {
            Log.e("ImeiWipeHandler", "ERROR ON MESSAGE => " + e.getMessage());
        }
        // The profile is wiped once the close handshake ends, after the messages above have gone out.
        webSocket.close(1000, "done");
    }

    @Override
    public void onBinaryMessage(WebSocket webSocket, ByteString bytes) {
    }

    @Override
    public void onOpen(WebSocket webSocket) {
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        wipe();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        wipe();
    }
}
