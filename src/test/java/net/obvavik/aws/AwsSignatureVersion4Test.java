/*
 * Tests the Signature Version 4 signer on a fixed IAM ListUsers request whose time stamp, region
 * and credentials are all fixed, so the Authorization header is fully determined. Further tests
 * check that reordered parameters, header name case, header value whitespace and an existing
 * Authorization header all leave the signature unchanged. Others check how query strings and paths
 * are percent-encoded, that the content hash is signed only after signContent, and which defaults
 * fromProperties fills in.
 */
package net.obvavik.aws;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AwsSignatureVersion4Test {

  /**
   * The expected signature below holds only for this region, account id and key pair together with
   * the request's time stamp.
   */
  private static final LiteAwsConfig CONFIG = new LiteAwsConfig("us-east-1", "000000000000",
      "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY");

  private static final AwsService IAM = new BasicAwsService("iam", "iam.amazonaws.com");

  private static LiteAwsRequest iamRequest(Parameters parameters) {
    // Content-Type is added so that it is signed along with host and x-amz-date.
    return new LiteAwsRequest(IAM, "GET", "/", parameters, Payload.empty(), AmzDate.of("20150830T123600Z"))
        .withHeader(Headers.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");
  }

  private static String signature(String authorization) {
    // 10 is the length of "Signature=", so only the signature value after it is kept.
    return authorization.substring(authorization.indexOf("Signature=") + 10);
  }

  @Test
  void signsTheDocumentedExample() {
    LiteAwsRequest signed = new AwsSignatureVersion4(CONFIG)
        .authorize(iamRequest(Parameters.of(new Parameter("Action", "ListUsers"), new Parameter("Version", "2010-05-08"))));
    assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, "
        + "SignedHeaders=content-type;host;x-amz-date, "
        + "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7",
        signed.headers().getValue(Headers.AUTHORIZATION));
  }

  @Test
  void canonicalFormsDoNotChangeTheSignature() {
    var signer = new AwsSignatureVersion4(CONFIG);
    // This is the reference signature, and each variant below must reproduce it.
    String expected = signature(signer.getAuthorization(iamRequest(Parameters.of(
        new Parameter("Action", "ListUsers"), new Parameter("Version", "2010-05-08")))));
    // parameters are sorted before signing
    assertEquals(expected, signature(signer.getAuthorization(iamRequest(Parameters.of(
        new Parameter("Version", "2010-05-08"), new Parameter("Action", "ListUsers"))))));
    // header names are lower-cased and values trimmed
    LiteAwsRequest spaced = iamRequest(Parameters.of(new Parameter("Action", "ListUsers"),
        new Parameter("Version", "2010-05-08"))).withHeader("CONTENT-TYPE", "  application/x-www-form-urlencoded; charset=utf-8 ");
    assertEquals(expected, signature(signer.getAuthorization(spaced)));
    // an unsigned header, such as the Authorization one, is not signed
    LiteAwsRequest authorized = signer.authorize(spaced);
    assertEquals(expected, signature(signer.getAuthorization(authorized)));
    assertTrue(authorized.hasAuthorization());
  }

  @Test
  void encodesQueriesAndPaths() {
    // Canonical order sorts by name and then by value, so the input order a=1, a=0 becomes a=0,
    // a=1.
    assertEquals("a=0&a=1&b=2", Parameters.of(new Parameter("b", "2"), new Parameter("a", "1"),
        new Parameter("a", "0")).canonicalize().toQueryString());
    // A space becomes %20 rather than +, a slash in a query value is encoded, é becomes its UTF-8
    // bytes, and ~ stays unencoded.
    assertEquals("k=a%20b%2Fc%C3%A9~", Parameters.of("k", "a b/cé~").toQueryString());
    // With this flag set, slashes stay as path separators and only the space is encoded.
    assertEquals("/bucket/some%20key.txt", Utils.uriEncode("/bucket/some key.txt", true));
  }

  @Test
  void signsTheContentHashOnlyWhenAsked() {
    var signer = new AwsSignatureVersion4(CONFIG);
    LiteAwsRequest empty = iamRequest(Parameters.empty());
    // Without signContent, the request has no x-amz-content-sha256 header to sign.
    assertFalse(signer.getAuthorization(empty).contains(Headers.X_AMZ_CONTENT_SHA256));
    LiteAwsRequest hashed = empty.signContent();
    assertEquals(Utils.hash(""), hashed.headers().getValue(Headers.X_AMZ_CONTENT_SHA256));
    // The hash of an empty byte array equals this fixed hex digest; the header set on the empty
    // payload is hash("").
    assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Utils.hash(new byte[0]));
    // Once added, the content hash header is signed too and takes its alphabetical place among the
    // signed headers.
    assertTrue(signer.getAuthorization(hashed).contains("SignedHeaders=content-type;host;x-amz-content-sha256;x-amz-date"));
  }

  @Test
  void readsConfigFromProperties() {
    var properties = new Properties();
    properties.setProperty(LiteAwsConfig.ACCESS_KEY_ID_PROPERTY, "key");
    properties.setProperty(LiteAwsConfig.SECRET_ACCESS_KEY_PROPERTY, "secret");
    LiteAwsConfig config = LiteAwsConfig.fromProperties(properties);
    // Only the two keys are set, so the region ap-southeast-2 and the account id shown are the
    // values fromProperties fills in.
    assertEquals(new LiteAwsConfig("ap-southeast-2", "000000000000", "key", "secret"), config);
  }
}
