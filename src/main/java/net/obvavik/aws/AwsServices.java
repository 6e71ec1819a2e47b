package net.obvavik.aws;

/**
 * Helper class for creating common AWS service instances.
 */
public final class AwsServices {

  private AwsServices() {
  }

  /**
   * Creates a new AWS Bedrock service for the given region.
   *
   * @param region The region to use.
   * @return A new AwsService instance.
   */
  public static AwsService newBedrock(String region) {
    // The ID also serves as the signing scope, and the host is built from it and the region.
    return new RegionalAwsService("bedrock", region);
  }

  /**
   * Creates a new AWS Bedrock Runtime service for the given region.
   *
   * @param region The region to use.
   * @return A new AwsService instance.
   */
  public static AwsService newBedrockRuntime(String region) {
    // The runtime ID differs from its signing scope, which stays "bedrock".
    return new RegionalAwsService("bedrock-runtime", "bedrock", region);
  }

  /**
   * Uses the global virtual-hosted style host, so the bucket name becomes part of the host name.
   */
  public static AwsService newS3Bucket(String bucket) {
    return new BasicAwsService("s3", bucket+".s3.amazonaws.com");
  }

}
