/*
 * Query-string pair that renders as encoded name, "=", encoded value.
 */
package net.obvavik.aws;

import static java.util.Objects.requireNonNull;

/**
 * Immutable name and value pair of a query string.
 */
public record Parameter(String name, String value) {

  public Parameter {
    requireNonNull(name);
    requireNonNull(value);
  }

  /**
   * With isPath false, "/" is encoded too: "a b/c" gives "a%20b%2Fc".
   */
  public String encodedName() {
    return Utils.uriEncode(name, false);
  }

  public String encodedValue() {
    return Utils.uriEncode(value, false);
  }

  public String toQueryString() {
    return encodedName() + "=" + encodedValue();
  }
}
