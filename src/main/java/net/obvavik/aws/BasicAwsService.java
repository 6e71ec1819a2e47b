package net.obvavik.aws;

import static java.util.Objects.requireNonNull;

/**
 * A basic implementation of the AwsService interface. This class can be used as
 * a simple way to create an AwsService instance where you know the scope, ID
 * and host.
 */
public class BasicAwsService implements AwsService {

  private final String id;

  private final String scope;

  private final String host;

  /**
   * All three values are required; null throws at once.
   */
  BasicAwsService(String id, String scope, String host) {
    this.id    = requireNonNull(id);
    this.scope = requireNonNull(scope);
    this.host  = requireNonNull(host);
  }

  /**
   * For services whose signing scope matches their ID.
   */
  BasicAwsService(String id, String host) {
    this(id, id, host);
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String scope() {
    return scope;
  }

  @Override
  public String host() {
    return host;
  }

}
