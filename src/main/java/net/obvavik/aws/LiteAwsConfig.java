package net.obvavik.aws;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.requireNonNull;

/**
 * Immutable; the with methods return modified copies.
 */
public final class LiteAwsConfig {

  public static final String REGION_PROPERTY            = "aws.region";
  public static final String ACCOUNT_ID_PROPERTY        = "aws.accountId";
  public static final String ACCESS_KEY_ID_PROPERTY     = "aws.accessKeyId";
  public static final String SECRET_ACCESS_KEY_PROPERTY = "aws.secretAccessKey";

  /**
   * Used when no region is given, or the region property is missing.
   */
  private static final String DEFAULT_REGION = "ap-southeast-2";
  /**
   * A twelve-digit placeholder that passes the account ID format check.
   */
  private static final String DEFAULT_ACCOUNT_ID = "000000000000";

  private static final Logger LOGGER = LoggerFactory.getLogger(LiteAwsConfig.class);

  private final String region;

  private final String accountId;

  private final String key;

  private final String secret;

  public LiteAwsConfig(String region, String accountId, String key, String secret) {
    this.region    = requireNonNull(region, "region must not be null");
    this.accountId = requireNonNull(accountId, "accountId must not be null");
    this.key       = requireNonNull(key, "key must not be null");
    this.secret    = requireNonNull(secret, "secret must not be null");
  }

  public String region() {
    return region;
  }

  public String accountId() {
    return accountId;
  }

  public String key() {
    return key;
  }

  public String secret() {
    return secret;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LiteAwsConfig that = (LiteAwsConfig) o;
    // All fields are compared, the secret included.
    return region.equals(that.region) && accountId.equals(that.accountId) && key.equals(that.key) && secret.equals(that.secret);
  }

  @Override
  public int hashCode() {
    return Objects.hash(region, accountId, key, secret);
  }

  /**
   * @return The properties loaded from the local.properties file.
   * @throws IllegalStateException If the properties file cannot be loaded.
   */
  static Properties loadLocalProperties() {
    var properties = new Properties();
    // Resolved against the current working directory, not the classpath.
    try (var r = new FileReader("./local.properties", StandardCharsets.UTF_8)) {
      properties.load(r);
    } catch (Exception ex) {
      throw new IllegalStateException("Unable to load local.properties", ex);
    }

    return properties;
  }

  /**
   * @return The default region configuration.
   */
  public static LiteAwsConfig defaultRegion() {
    // Credentials are empty, so requests can still be signed but the server is expected to reject
    // them.
    return new LiteAwsConfig(DEFAULT_REGION, DEFAULT_ACCOUNT_ID, "", "");
  }

  /**
   * @param region The region to use.
   * @return A configuration for the specified region.
   */
  public static LiteAwsConfig forRegion(String region) {
    return new LiteAwsConfig(region, DEFAULT_ACCOUNT_ID, "", "");
  }

  /**
   * @param region The region to use.
   * @return A configuration for the specified region.
   */
  public LiteAwsConfig withRegion(String region) {
    return new LiteAwsConfig(region, this.accountId, this.key, this.secret);
  }

  /**
   * @param accountId The account ID to use for the configuration.
   * @return A configuration for the specified account ID.
   */
  public LiteAwsConfig withAccountId(String accountId) {
    // A bad ID only logs a warning; the value is still used.
    checkAccountId(accountId);
    return new LiteAwsConfig(this.region, accountId, this.key, this.secret);
  }

  /**
   * @param accessKeyId     The access key ID to use for the configuration.
   * @param secretAccessKey The secret access key to use for the configuration.
   * @return A configuration for the specified credentials.
   */
  public LiteAwsConfig withCredentials(String accessKeyId, String secretAccessKey) {
    return new LiteAwsConfig(this.region, this.accountId, accessKeyId, secretAccessKey);
  }

  /**
   * @param properties The properties to load configuration from.
   * @return A configuration loaded from the properties.
   */
  public static LiteAwsConfig fromProperties(Properties properties) {

    // Missing keys only log a warning; defaults fill in below.
    String[] expectedKeys = new String[] {
            REGION_PROPERTY,
            ACCESS_KEY_ID_PROPERTY,
            SECRET_ACCESS_KEY_PROPERTY,
            ACCOUNT_ID_PROPERTY
    };

    for (var key : expectedKeys) {
      if (properties.getProperty(key) == null) {
        LOGGER.warn("Missing {} properties", key);
      }
    }

    // A missing account ID is checked as an empty string and warns, even though the default used
    // below is valid.
    checkAccountId(properties.getProperty(ACCOUNT_ID_PROPERTY, ""));

    return new LiteAwsConfig(properties.getProperty(REGION_PROPERTY, DEFAULT_REGION),
            properties.getProperty(ACCOUNT_ID_PROPERTY, DEFAULT_ACCOUNT_ID),
            properties.getProperty(ACCESS_KEY_ID_PROPERTY, ""),
            properties.getProperty(SECRET_ACCESS_KEY_PROPERTY, ""));
  }

  /**
   * @return A configuration loaded from the local.properties file.
   * @throws IllegalStateException If the properties file cannot be loaded.
   */
  public static LiteAwsConfig fromLocalProperties() {
   Properties properties = loadLocalProperties();
   return fromProperties(properties);
  }

  private static void checkAccountId(String accountId) {
    // Exactly twelve ASCII digits; anything else warns but is not refused.
    if (!accountId.matches("^\\d{12}$")) {
      LOGGER.warn("Account ID must be 12 digits long");
    }
  }

}
