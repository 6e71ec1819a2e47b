/*
 * Holds an immutable header name and value, plus a flag that decides whether the signer includes
 * the header; the two-argument constructor sets it to true. Equality compares the name exactly,
 * including case, along with the value and the flag.
 */
package net.obvavik.aws;

import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import static java.util.Objects.requireNonNull;

public final class Header {

  private final String name;
  private final String value;
  private final boolean isSigned;

  public Header(String name, String value) {
    this.name  = requireNonNull(name);
    this.value = requireNonNull(value);
    this.isSigned = true;
  }

  public Header(String name, String value, boolean isSigned) {
    this.name  = requireNonNull(name);
    this.value = requireNonNull(value);
    this.isSigned = isSigned;
  }

  public String name() {
    return name;
  }

  public String lcName() {
    // Locale.ROOT keeps lowercasing independent of the default locale, so sorting and signing are
    // the same on every machine.
    return name.toLowerCase(Locale.ROOT);
  }

  public String value() {
    return value;
  }

  public boolean isSigned() {
    return isSigned;
  }

  /**
   * @return The canonicalized header: the lowercase name and the trimmed value.
   */
  public String toCanonical() {
    // trim removes only leading and trailing whitespace; spaces inside the value stay as they are.
    return name.toLowerCase(Locale.ROOT)  + ":" + value.trim();
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    Header header = (Header) o;
    return isSigned == header.isSigned && Objects.equals(name, header.name) && Objects.equals(value, header.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value, isSigned);
  }

  @Override
  public String toString() {
    return name+":"+value;
  }

}
