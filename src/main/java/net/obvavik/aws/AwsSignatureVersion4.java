/*
 * Builds the AWS Signature Version 4 Authorization header for a request. The request's method,
 * encoded path, canonical query string, sorted signed headers and payload digest form a canonical
 * request. Its hash, the request's timestamp and the credential scope form the string-to-sign. A
 * key derived by chained HMACs over date, region and service scope signs that string.
 * getAuthorization returns only the header value, while authorize attaches it to a new request.
 */
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.obvavik.aws.Utils.hash;
import static net.obvavik.aws.Utils.toHex;
import static net.obvavik.aws.Utils.uriEncode;

/**
 * Signs requests using AWS Signature Version 4 header-based authorization.
 */
public final class AwsSignatureVersion4 {

  private static final Logger LOGGER = LoggerFactory.getLogger(AwsSignatureVersion4.class);

  public static final String ALGORITHM = "AWS4-HMAC-SHA256";

  private final LiteAwsConfig config;

  /**
   * Constructor.
   *
   * @param config The client configuration containing credentials and region.
   */
  public AwsSignatureVersion4(LiteAwsConfig config) {
    this.config = config;
  }

  /**
   * @return The configuration used by this signer.
   */
  public LiteAwsConfig config() {
    return config;
  }

  public LiteAwsRequest authorize(LiteAwsRequest req) {
    String authorization = getAuthorization(req);
    // The header is created with isSigned false, so a later signed() call leaves it out of the
    // signed set. The caller's request is unchanged, because withHeader returns a new instance.
    return req.withHeader(new Header(Headers.AUTHORIZATION, authorization, false));
  }

  public String getAuthorization(LiteAwsRequest req) {
    AmzDate amzDate = req.amzDate();
    String dateStamp = amzDate.dateOnly();
    AwsService service = req.service();

    // Determine signed headers before building canonical request
    String signedHeaders = String.join(";", req.headers().signed().sortByName().lcNames());

    // signedHeaders and the canonical header block both come from headers().signed().sortByName(),
    // so they list the same headers in the same order. For example, Host, x-amz-date and
    // Content-Type give "content-type;host;x-amz-date".
    String canonicalRequest = buildCanonicalRequest(req, signedHeaders);

    LOGGER.debug("Canonical Request: {}", canonicalRequest);

    // The same dateStamp, region and service scope are passed to getSignatureKey below, so a
    // change to one must be made in both places.
    String credentialScope = dateStamp + "/" + config.region() + "/" + service.scope() + "/aws4_request";
    String stringToSign = buildStringToSign(amzDate, credentialScope, canonicalRequest);

    LOGGER.debug("String-to-Sign: {}", stringToSign);

    byte[] signingKey = getSignatureKey(config.secret(), dateStamp, config.region(), service.scope());
    String signature = toHex(hmacSHA256(stringToSign, signingKey));

    return ALGORITHM +
            " Credential=" + config.key() + "/" + credentialScope +
            ", SignedHeaders=" + signedHeaders +
            ", Signature=" + signature;
  }


  private String buildCanonicalRequest(LiteAwsRequest req, String signedHeaders) {
    String method = req.method();
    String canonicalUri = toCanonicalUri(req);
    String canonicalQueryString = toCanonicalQueryString(req);
    String canonicalHeaders = toCanonicalHeaders(req);

    // The payload digest comes from Utils.hash. An empty payload still adds the digest of zero
    // bytes.
    String payloadHash = hash(req.payload().bytes());

    // canonicalHeaders already ends with '\n', so this '\n' leaves an empty line between the
    // header block and the signed header names.
    return method + "\n" +
            canonicalUri + "\n" +
            canonicalQueryString + "\n" +
            canonicalHeaders + "\n" +
            signedHeaders + "\n" +
            payloadHash;
  }

  private static String toCanonicalUri(LiteAwsRequest req) {
    return uriEncode(req.path(), true);
  }

  private static String toCanonicalQueryString(LiteAwsRequest req) {
    // Make a sorted collection of the parameters
    return req.parameters()
            .canonicalize()
            .toQueryString();
  }

  private static String toCanonicalHeaders(LiteAwsRequest req) {

    return req.headers()
            .signed()
            .sortByName()
            .toCanonical();

  }


  private String buildStringToSign(AmzDate timestamp, String credentialScope, String canonicalRequest) {
    String hashedCanonicalRequest = hash(canonicalRequest);
    // The timestamp prints as yyyyMMdd'T'HHmmss'Z' from the request's date, which is the value the
    // request also puts in its x-amz-date header.
    return ALGORITHM + "\n" +
            timestamp + "\n" +
            credentialScope + "\n" +
            hashedCanonicalRequest;
  }

  private static byte[] hmacSHA256(String data, byte[] key) {
    String algorithm = "HmacSHA256";
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key, algorithm));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException ex) {
      throw new UnsupportedOperationException(algorithm+" not supported", ex);
    } catch (InvalidKeyException ex) {
      throw new IllegalArgumentException("Invalid key used for "+algorithm, ex);
    }
  }

  private static byte[] getSignatureKey(String secretKey, String dateStamp, String region, String service) {
    // Each HMAC is keyed by the previous result, starting from "AWS4" plus the secret. The order
    // date, region, service, "aws4_request" matches the order of the credential scope.
    byte[] kDate = hmacSHA256(dateStamp, ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8));
    byte[] kRegion = hmacSHA256(region, kDate);
    byte[] kService = hmacSHA256(service, kRegion);
    return hmacSHA256("aws4_request", kService);
  }

}
