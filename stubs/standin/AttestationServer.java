// Stand-in for the attestation verification endpoint that AttestationVerifier posts to; the real
// one can't be had here. On the JDK's HTTP server it reads {"signedAttestation": JWS}, verifies the
// JWS (header.payload.signature, base64url, RS256) with the public key of the leaf certificate in
// the header's x5c, and answers 200 {"data": {"isValidSignature": true|false}}. A body it can't
// read gets 400 with {"error": {...}} and no data object.
// Runnable on its own: AttestationServer PORT.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

public class AttestationServer {

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      int status = 200;
      String body;
      try {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean valid = isValidSignature(new JSONObject(request).getString("signedAttestation"));
        body = new JSONObject(Map.of("data", Map.of("isValidSignature", valid))).toString();
      } catch (Exception e) {
        status = 400;
        body = new JSONObject(Map.of("error", Map.of("code", 400, "message", String.valueOf(e)))).toString();
      }
      System.out.println(exchange.getRequestURI() + " -> " + status + " " + body);
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  static boolean isValidSignature(String jws) throws Exception {
    String[] parts = jws.split("\\.");
    if (parts.length != 3) throw new IllegalArgumentException("not a JWS");
    Base64.Decoder base64Url = Base64.getUrlDecoder();
    JSONObject header = new JSONObject(new String(base64Url.decode(parts[0]), StandardCharsets.UTF_8));
    byte[] leaf = Base64.getDecoder().decode(header.getJSONArray("x5c").getString(0));
    if (!"RS256".equals(header.getString("alg"))) return false;
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf)));
    signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
    return signature.verify(base64Url.decode(parts[2]));
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
    System.out.println("attestation server on http://127.0.0.1:" + start(port).getAddress().getPort());
  }
}
