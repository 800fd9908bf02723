/*
 * Connects one channel over a WebSocket and passes every socket event on to an EventCallback. When
 * the socket opens it sends an "auth" JSON message built from the constructor values. Each text
 * message is then checked for an "auth" reply whose success stores a session token. When the peer
 * starts closing, sendUnauth reads that stored token for an "unauth" message, then the close
 * handshake is answered with status 1000.
 */
package com.cyneto;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public final class ChannelSocketListener extends WebSocketListener {
    public final String channel;
    /**
     * Sent as "clientId" in both the auth and the unauth payloads.
     */
    public String clientId;
    private final String authToken;
    /**
     * Empty means the auth payload carries "role":"publish" instead of "clientTag".
     */
    private String clientTag;
    /**
     * Null until an auth reply with success true arrives; read only by sendUnauth.
     */
    private String sessionToken;
    private final EventCallback callback;

    public ChannelSocketListener(
            String channel,
            String authToken,
            String clientId,
            String clientTag,
            EventCallback callback
    ) {
        this.channel = channel;
        this.authToken = authToken;
        this.clientId = clientId;
        this.clientTag = clientTag;

        this.callback = callback;
    }

    public ChannelSocketListener(
            String channel,
            String authToken,
            String clientId,
            EventCallback callback
    ) {
        this.channel = channel;
        this.authToken = authToken;
        this.clientId = clientId;
        // no client tag: authenticate with the default role
        this.clientTag = "";

        this.callback = callback;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);

        Log.d("SOCKET", "ON CLOSED => " + reason);

        this.callback.onClosed(webSocket, code, reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Sent before close() below, because OkHttp no longer accepts sends once this side has
        // started closing.
        sendUnauth(webSocket);
        Log.e("SOCKET", "ON CLOSING => " + reason);

        this.callback.onClosing(webSocket, code, reason);

        // Answers the peer's close with normal status 1000 and its reason, which lets OkHttp
        // finish the handshake and later call onClosed.
        webSocket.close(1000, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e("SOCKET", "ON FAILURE => " + t.getMessage());
        this.callback.onFailure(webSocket, t, response);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.e("SOCKET", "ON MESSAGE");

        // The callback gets every text message, auth replies included, before any parsing, so a
        // parse failure below never hides a message from it.
        this.callback.onTextMessage(webSocket, text);

        try {
            JSONObject msg = new JSONObject(text);
            // Non-JSON text or a message without "type" throws here and only reaches the log in
            // the catch.
            if (msg.getString("type").equals("auth")) {
                JSONObject payload = msg.getJSONObject("payload");
                boolean isSuccess = payload.getBoolean("success");
                // The token is read before success is checked, so a failed reply without "token"
                // throws and is logged, and any failed reply keeps the earlier token.
                String sessionToken = payload.getString("token");
                if (isSuccess) this.sessionToken = sessionToken;
            }
        } catch (Exception e) {
            Log.e("SOCKET", "ERROR ON MESSAGE ChannelSocketListener => " + e.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        this.callback.onBinaryMessage(webSocket, bytes);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        try {
            Log.d("SOCKET", "ON OPEN");

            // The callback runs before the auth message is queued.
            this.callback.onOpen(webSocket);

            JSONObject authMsg = new JSONObject();
            JSONObject authPayload = new JSONObject();
            authMsg.put("type", "auth");
            authPayload.put("token", this.authToken);
            authPayload.put("clientId", this.clientId);
            authPayload.put("channel", this.channel);
            // Example: clientTag "" gives {"role":"publish"}, while clientTag "kiosk" gives
            // {"clientTag":"kiosk"}.
            authPayload.put(
                    this.clientTag.isEmpty() ? "role" : "clientTag",
                    this.clientTag.isEmpty() ? "publish" : this.clientTag
            );
            authMsg.put("payload", authPayload);

            String authMsgText = authMsg.toString();
            Log.e("SOCKET", "ATTEMPT TO AUTH => " + this.channel);
            webSocket.send(authMsgText);
        } catch (Exception e) {
            Log.e("SOCKET", "ERROR SENDING AUTH => " + e.getMessage());
        }
    }

    public void sendUnauth(WebSocket webSocket) {
        try {
            JSONObject unauthMsg = new JSONObject();
            JSONObject unauthPayload = new JSONObject();
            unauthMsg.put("type", "unauth");
            // Before a successful auth this is null, and Android's JSONObject.put drops the key
            // for a null value, so the payload then has no "token".
            unauthPayload.put("token", this.sessionToken);
            unauthPayload.put("clientId", this.clientId);
            unauthPayload.put("channel", this.channel);
            unauthMsg.put("payload", unauthPayload);
            webSocket.send(unauthMsg.toString());
        } catch (Exception e) {
            Log.e("SOCKET", "ERROR WHEN TRY TO UNAUTH ChannelSocketListener => " + e.getMessage());
        }
    }

    /**
     * Mirrors the listener events one to one, except that onOpen receives no Response.
     */
    public interface EventCallback {
        void onBinaryMessage(WebSocket webSocket, ByteString bytes);

        void onTextMessage(WebSocket webSocket, String text);

        void onOpen(WebSocket webSocket);

        void onClosing(WebSocket webSocket, int code, String reason);

        void onFailure(WebSocket webSocket, Throwable t, Response response);

        void onClosed(WebSocket webSocket, int code, String reason);
    }
}
