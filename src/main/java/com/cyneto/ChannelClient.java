package com.cyneto;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shuffle-code screen's connection to the channel server: one WebSocket per channel and client
 * id, authenticated by ChannelSocketListener, that hands each typed message to the listener. A
 * client stays live until it disconnects or its socket ends, and create hands the live one back, so
 * the screen keeps its socket across recreation.
 */
public class ChannelClient implements ChannelSocketListener.EventCallback {

    /**
     * The channel server's address, read by ChannelClient and ImeiWipeHandler. It defaults to this
     * machine; a run points it elsewhere with -Dcyneto.channel.url.
     */
    public static String serverUrl = System.getProperty("cyneto.channel.url", "ws://127.0.0.1:8765");

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    private static final Map<String, ChannelClient> liveClients = new HashMap<>();
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final String key;
    private final ChannelSocketListener socketListener;
    private WebSocket webSocket;
    private volatile Listener listener;
    private volatile int state = STATE_DISCONNECTED;

    private ChannelClient(String channel, String clientId, String clientTag, String token) {
        this.key = channel + "/" + clientId;
        this.socketListener = new ChannelSocketListener(channel, token, clientId, clientTag, this);
    }

    public static synchronized ChannelClient create(String channel, String clientId, String clientTag, String token) {
        ChannelClient client = liveClients.get(channel + "/" + clientId);
        if (client == null) {
            client = new ChannelClient(channel, clientId, clientTag, token);
            liveClients.put(client.key, client);
        }
        return client;
    }

    public synchronized void attachListener(Listener listener, boolean connect) {
        this.listener = listener;
        if (connect && webSocket == null) {
            webSocket = httpClient.newWebSocket(new Request.Builder().url(serverUrl).build(), socketListener);
        }
    }

    public synchronized void fetchMessages(String[] types) {
        if (webSocket == null) return;
        try {
            JSONObject payload = new JSONObject().put("types", new JSONArray(Arrays.asList(types)));
            webSocket.send(new JSONObject().put("type", "fetch").put("payload", payload).toString());
        } catch (Exception e) {
            Log.e("ChannelClient", "fetch failed => " + e.getMessage());
        }
    }

    public synchronized void disconnect() {
        if (webSocket != null) {
            socketListener.sendUnauth(webSocket);
            webSocket.close(1000, "disconnect");
            webSocket = null;
        }
        ended();
    }

    public int getState() {
        return state;
    }

    private void ended() {
        state = STATE_DISCONNECTED;
        synchronized (ChannelClient.class) {
            liveClients.remove(key, this);
        }
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) {
        try {
            JSONObject msg = new JSONObject(text);
            JSONObject payload = msg.getJSONObject("payload");
            switch (msg.getString("type")) {
                case "auth":
                    if (payload.getBoolean("success")) {
                        state = STATE_CONNECTED;
                        listener.onConnected();
                    }
                    break;
                case "unique_code":
                    listener.onUniqueCode(payload.getString("message"));
                    break;
                case "photo_step":
                    listener.onPhotoStep(payload.getString("message"));
                    break;
                case "review_status":
                    listener.onReviewStatus(payload.getString("message"));
                    break;
            }
        } catch (Exception e) {
            Log.e("ChannelClient", "bad message => " + e.getMessage());
        }
    }

    @Override
    public void onBinaryMessage(WebSocket webSocket, ByteString bytes) {
    }

    @Override
    public void onOpen(WebSocket webSocket) {
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        ended();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        ended();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        ended();
    }

    public interface Listener {
        void onConnected();

        void onUniqueCode(String message);

        void onPhotoStep(String message);

        void onReviewStatus(String message);
    }
}
