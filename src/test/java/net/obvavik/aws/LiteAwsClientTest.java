/*
 * Sends signed requests through LiteAwsClient to an S3Proxy server that is started once for the
 * class over HTTPS. Setup generates a self-signed key pair with the JDK's keytool in a temporary
 * folder and serves it from S3Proxy over an in-memory jclouds blob store. It then builds an
 * HttpClient whose trust store is that same keystore. One test creates a bucket, puts an object
 * and reads it back; the other signs with a wrong secret and expects the server to refuse it.
 */
package net.obvavik.aws;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Signed requests sent to S3Proxy, an S3-compatible server started here on a secure localhost
 * endpoint with a self-signed certificate, which checks V4 signatures and keeps objects in memory.
 */
class LiteAwsClientTest {

  private static final String KEY = "local-identity";

  private static final String SECRET = "local-credential";

  /**
   * These credentials must equal the pair S3Proxy is configured with below, or every request is
   * refused with 403.
   */
  private static final LiteAwsConfig CONFIG = LiteAwsConfig.forRegion("us-east-1").withCredentials(KEY, SECRET);

  private static S3Proxy s3Proxy;

  private static HttpClient httpClient;

  private static AwsService s3;

  @BeforeAll
  static void startS3Proxy(@TempDir Path dir) throws Exception {
    String keystore = dir.resolve("keystore.jks").toString();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keystore", keystore, "-storepass", "password", "-keyalg", "RSA", "-alias", "s3proxy",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2")
        .inheritIO().start();
    // A non-zero exit code means no keystore was written, so setup stops here.
    assertEquals(0, keytool.waitFor());

    var blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
    s3Proxy = S3Proxy.builder()
        .blobStore(blobStore)
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, KEY, SECRET)
        .secureEndpoint(URI.create("https://localhost:0"))
        .keyStore(keystore, "password")
        .build();
    s3Proxy.start();
    // start can return before the server is listening, so polling its state avoids connecting too
    // early.
    while (!"STARTED".equals(s3Proxy.getState())) {
      Thread.sleep(10);
    }

    // Loading the same keystore as the trust store makes the client accept this one self-signed
    // certificate.
    var trusted = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore)) {
      trusted.load(in, "password".toCharArray());
    }
    var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    var ssl = SSLContext.getInstance("TLS");
    // With null key managers, the client presents no certificate of its own.
    ssl.init(null, trust.getTrustManagers(), null);
    httpClient = HttpClient.newBuilder().sslContext(ssl).build();
    // The host includes the port, and signing covers that same host value.
    s3 = new BasicAwsService("s3", "localhost:" + s3Proxy.getSecurePort());
  }

  @AfterAll
  static void stopS3Proxy() throws Exception {
    s3Proxy.stop();
  }

  @Test
  void putsAndGetsAnObject() throws Exception {
    var client = new LiteAwsClient(CONFIG, httpClient);
    // A PUT on the bare path creates the bucket; every S3 request here calls signContent, which
    // adds and signs the payload hash header.
    LiteAwsResponse bucket = client.fetch(LiteAwsRequest.newPutRequest(s3, "/notes", Payload.empty()).signContent());
    // The body serves as the failure message, so a refusal shows the server's error text.
    assertEquals(200, bucket.status(), bucket.content());

    LiteAwsResponse put = client.fetch(LiteAwsRequest.newPutRequest(s3, "/notes/hello.txt",
        new Payload("text/plain", "Hello, S3Proxy")).signContent());
    assertEquals(200, put.status(), put.content());

    LiteAwsResponse get = client.fetch(LiteAwsRequest.newGetRequest(s3, "/notes/hello.txt").signContent());
    assertEquals(200, get.status(), get.content());
    assertEquals("Hello, S3Proxy", get.content());
  }

  @Test
  void aWrongSecretGetsTheServersRefusal() throws Exception {
    var client = new LiteAwsClient(CONFIG.withCredentials(KEY, "wrong"), httpClient);
    // The client returns the refusal as a response instead of throwing, so its status and body can
    // be checked.
    LiteAwsResponse response = client.fetch(LiteAwsRequest.newGetRequest(s3, "/").signContent());
    assertEquals(403, response.status());
    assertTrue(response.content().contains("SignatureDoesNotMatch"), response.content());
  }
}
