package net.obvavik.aws;

import java.util.Objects;

/**
 * A basic implementation of an AWS service which is region specific.
 *
 * <p>A region specific service requires the caller to specify the region. For instance S3 or SES.
 *
 */
public final class RegionalAwsService extends BasicAwsService implements AwsService {

  private final String region;

  public RegionalAwsService(String id, String scope, String region) {
    // The host is built from the id and region, e.g. id "s3" and region "ap-southeast-2" give
    // "s3.ap-southeast-2.amazonaws.com".
    super(id, scope, id + "." + region + ".amazonaws.com");
    this.region = Objects.requireNonNull(region);
  }

  public RegionalAwsService(String id, String region) {
    // The scope defaults to the service id.
    this(id, id, region);
  }

  public String region() {
    return this.region;
  }
}
