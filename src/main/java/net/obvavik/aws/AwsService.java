package net.obvavik.aws;

/**
 * The basic interface for AWS services that provides the information necessary
 * to process this service.
 */
public interface AwsService {

  /**
   * @return Unique ID for this service, such as "s3" or "bedrock".
   */
  String id();

  /**
   * @return The service name used in the credential scope when signing.
   */
  String scope();

  /**
   * The endpoint for this service, such as "s3.amazonaws.com" or "bedrock.us-east-1.amazonaws.com".
   *
   * @return Host for the service.
   */
  String host();

}
