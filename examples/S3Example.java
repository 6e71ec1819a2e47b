/*
 * Loads the S3Proxy settings from stubs/s3proxy/s3proxy.properties and builds a TLS context that
 * trusts the keystore they name. It then defines an S3 service whose host is the secure endpoint's
 * authority and creates a LiteAwsClient for us-east-1 with the identity and credential from the
 * same file. Three signed requests follow in order: a PUT that creates the bucket, a PUT of the
 * object into that bucket, and a GET that reads the object back.
 */
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;

/**
 * Puts an object into S3Proxy with a signed PUT and reads it back with a signed GET. Start S3Proxy
 * first with stubs/s3proxy/start.sh; its endpoint, credentials and keystore come from
 * stubs/s3proxy/s3proxy.properties.
 */
public class S3Example {

  public static void main(String[] args) throws Exception {
    Path dir = Path.of("stubs/s3proxy");
    var s3proxy = new Properties();
    // The properties are loaded first because every later step reads a key from them; a key that
    // is absent gives null, so the toCharArray call below would throw NullPointerException.
    try (var in = new FileReader(dir.resolve("s3proxy.properties").toFile())) {
      s3proxy.load(in);
    }

    // Trust the self-signed certificate that start.sh made.
    var keystore = KeyStore.getInstance("JKS");
    char[] password = s3proxy.getProperty("s3proxy.keystore-password").toCharArray();
    // Path.resolve reads a relative keystore path from stubs/s3proxy and keeps an absolute path as
    // it is.
    try (var in = new FileInputStream(dir.resolve(s3proxy.getProperty("s3proxy.keystore-path")).toFile())) {
      keystore.load(in, password);
    }
    var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keystore);
    var ssl = SSLContext.getInstance("TLS");
    // A null key manager list sends no client certificate, and a null random uses the default
    // SecureRandom.
    ssl.init(null, trust.getTrustManagers(), null);

    // Path-style S3: the host is the endpoint, the bucket is in the path.
    String host = URI.create(s3proxy.getProperty("s3proxy.secure-endpoint")).getAuthority();
    AwsService s3 = new AwsService() {
      public String id() { return "s3"; }
      public String scope() { return "s3"; }
      public String host() { return host; }
    };
    var config = LiteAwsConfig.forRegion("us-east-1")
        .withCredentials(s3proxy.getProperty("s3proxy.identity"), s3proxy.getProperty("s3proxy.credential"));
    // The client must use this HttpClient, or the handshake with the self-signed certificate
    // fails.
    var client = new LiteAwsClient(config, HttpClient.newBuilder().sslContext(ssl).build());

    LiteAwsResponse bucket = client.fetch(LiteAwsRequest.newPutRequest(s3, "/examples", Payload.empty()).signContent());
    System.out.println("PUT /examples: " + bucket.status());
    LiteAwsResponse put = client.fetch(LiteAwsRequest.newPutRequest(s3, "/examples/hello.txt",
        new Payload("text/plain", "Hello from LiteAwsClient")).signContent());
    System.out.println("PUT /examples/hello.txt: " + put.status());
    LiteAwsResponse get = client.fetch(LiteAwsRequest.newGetRequest(s3, "/examples/hello.txt").signContent());
    // content() decodes the body as UTF-8 whatever the status, so an error body is printed as it
    // came.
    System.out.println("GET /examples/hello.txt: " + get.status() + " " + get.content());
  }
}
