package com.lorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.lorderia.b.Status;
import com.lorderia.b.Summary;
import com.lorderia.c.AttestationVerifier;
import com.lorderia.c.CertificateDigests;
import com.sun.net.httpserver.HttpServer;
import com.telsanor.bct.lk6.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AttestationServer;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

  private static String base64Url(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String verify(String endpoint, String attestation) throws InterruptedException {
    String[] outcome = new String[1];
    new AttestationVerifier("key1", attestation, endpoint).verify(new AttestationVerifier.Callback() {
      @Override
      public void onError(String error) {
        outcome[0] = "error";
      }

      @Override
      public void onResult(boolean result) {
        outcome[0] = String.valueOf(result);
      }
    });
    App.await(() -> outcome[0] != null);
    return outcome[0];
  }

  @Test
  public void attestationIsCheckedAgainstItsCertificate() throws Exception {
    File store = new File(Files.createTempDirectory("attestation").toFile(), "leaf.p12");
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "leaf", "-keyalg", "RSA", "-dname", "CN=leaf",
        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").start().waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(Files.newInputStream(store.toPath()), "secret".toCharArray());
    String header = base64Url("{\"alg\":\"RS256\",\"x5c\":[\""
        + Base64.getEncoder().encodeToString(keyStore.getCertificate("leaf").getEncoded()) + "\"]}");
    String signedPart = header + "." + base64Url("{\"nonce\":\"n1\",\"basicIntegrity\":true}");
    java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
    rsa.initSign((PrivateKey) keyStore.getKey("leaf", "secret".toCharArray()));
    rsa.update(signedPart.getBytes(StandardCharsets.US_ASCII));
    String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(rsa.sign());

    HttpServer server = AttestationServer.start(0);
    try {
      String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/attestations:verify";
      assertEquals("true", verify(endpoint, signedPart + "." + signature));
      assertEquals("false", verify(endpoint, header + "." + base64Url("{\"nonce\":\"n2\"}") + "." + signature));
      assertEquals("error", verify(endpoint, "not a JWS"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void oneDigestPerSignatureAndNoneForAnUnknownPackage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo signed = new PackageInfo();
    signed.packageName = "com.example.signed";
    signed.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3}), new Signature(new byte[] {4, 5})};
    shadowOf(app.getPackageManager()).installPackage(signed);

    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    Base64.Encoder base64 = Base64.getEncoder();
    assertEquals(List.of(base64.encodeToString(sha256.digest(new byte[] {1, 2, 3})),
            base64.encodeToString(sha256.digest(new byte[] {4, 5}))),
        CertificateDigests.getSignatureDigests(app, "com.example.signed"));
    assertTrue(CertificateDigests.getSignatureDigests(app, "com.example.unknown").isEmpty());
  }

  @Test
  public void statusEqualityAndSummarySize() {
    assertEquals(new Status(null, 1), new Status(null, 1));
    assertEquals(new Status(null, 1).hashCode(), new Status(null, 1).hashCode());
    assertEquals(new Status(true, 1), new Status(true, 1));
    assertEquals(new Status(true, 1).hashCode(), new Status(true, 1).hashCode());
    assertNotEquals(new Status(true, 1), new Status(null, 1));
    assertNotEquals(new Status(null, 1), new Status(true, 1));
    assertNotEquals(new Status(true, 1), new Status(false, 1));
    assertNotEquals(new Status(true, 1), new Status(true, 2));
    assertEquals(5, new Summary(List.of(new Status(true, 1)), 5).getSize());
  }
}
