// Stand-in for the channel server that the app's WebSocket clients talk to; the real one can't be
// had here. Written from the clients in this repo (ChannelSocketListener, ChannelClient,
// ImeiWipeHandler). Every message is {"type": ..., "payload": {...}}:
//   auth    {token, clientId, channel, role "publish" | clientTag}: accepted only with the token the
//           server was given for that channel; answered {"type": "auth", "payload": {success, token}}
//           with a fresh session token (empty when refused).
//   unauth  {token, clientId, channel}: ends the session that holds that session token.
//   fetch   {types: [...]}: answered with the latest kept message of each asked type.
//   any other type, {message}: from a client in the publish role, kept as the latest of its type on
//           its channel and delivered, as it is, to the channel's other clients.
// Runnable on its own: ChannelServer PORT CHANNEL=TOKEN..., printing what it relays; each line read
// from standard input, "CHANNEL TYPE MESSAGE", is published as the reviewer would.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelServer extends WebSocketServer {

  private static class Session {
    final String channel;
    final String token;
    final boolean publisher;

    Session(String channel, String token, boolean publisher) {
      this.channel = channel;
      this.token = token;
      this.publisher = publisher;
    }
  }

  private final Map<String, String> channelTokens;
  private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> kept = new ConcurrentHashMap<>();
  private final CountDownLatch started = new CountDownLatch(1);

  public ChannelServer(int port, Map<String, String> channelTokens) {
    super(new InetSocketAddress("127.0.0.1", port));
    this.channelTokens = channelTokens;
    setReuseAddr(true);
  }

  /** Starts the server and returns its port once it listens. */
  public int open() throws InterruptedException {
    start();
    started.await();
    return getPort();
  }

  /** Keeps the message as the latest of its type on the channel and delivers it to its clients. */
  public void publish(String channel, String type, String message) {
    String text = new JSONObject(Map.of("type", type, "payload", Map.of("message", message))).toString();
    relay(channel, type, text, null);
  }

  private void relay(String channel, String type, String text, WebSocket from) {
    System.out.println("relay " + channel + " " + text);
    kept.computeIfAbsent(channel, c -> new ConcurrentHashMap<>()).put(type, text);
    sessions.forEach((conn, session) -> {
      if (conn != from && session.channel.equals(channel)) conn.send(text);
    });
  }

  @Override
  public void onMessage(WebSocket conn, String text) {
    try {
      JSONObject msg = new JSONObject(text);
      String type = msg.getString("type");
      JSONObject payload = msg.getJSONObject("payload");
      Session session = sessions.get(conn);
      if (type.equals("auth")) {
        String channel = payload.getString("channel");
        boolean success = payload.getString("token").equals(channelTokens.get(channel));
        String token = success ? UUID.randomUUID().toString() : "";
        if (success) sessions.put(conn, new Session(channel, token, "publish".equals(payload.optString("role"))));
        Map<String, Object> reply = new HashMap<>();
        reply.put("success", success);
        reply.put("token", token);
        conn.send(new JSONObject(Map.of("type", "auth", "payload", reply)).toString());
        System.out.println("auth " + channel + " " + payload.getString("clientId") + (success ? " accepted" : " refused"));
      } else if (session == null) {
        System.out.println("not authenticated, dropped: " + text);
      } else if (type.equals("unauth")) {
        if (session.token.equals(payload.optString("token"))) sessions.remove(conn);
      } else if (type.equals("fetch")) {
        JSONArray types = payload.getJSONArray("types");
        Map<String, String> channelKept = kept.getOrDefault(session.channel, Map.of());
        for (int i = 0; i < types.length(); i++) {
          String found = channelKept.get(types.getString(i));
          if (found != null) conn.send(found);
        }
      } else if (session.publisher) {
        relay(session.channel, type, text, conn);
      }
    } catch (Exception e) {
      System.out.println("bad message " + text + ": " + e);
    }
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    sessions.remove(conn);
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
    System.out.println("error " + ex);
    started.countDown();
  }

  @Override
  public void onStart() {
    started.countDown();
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> tokens = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] channelToken = args[i].split("=", 2);
      tokens.put(channelToken[0], channelToken[1]);
    }
    ChannelServer server = new ChannelServer(Integer.parseInt(args[0]), tokens);
    System.out.println("channel server on ws://127.0.0.1:" + server.open() + " for " + tokens.keySet());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] parts = line.trim().split(" ", 3);
      if (parts.length == 3) server.publish(parts[0], parts[1], parts[2]);
    }
  }
}
