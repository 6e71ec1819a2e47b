/*
 * Immutable carrier of a single strict flag for formatting placeholders; defaultOptions returns
 * one shared non-strict instance, and strict returns a new instance, leaving the receiver
 * unchanged.
 */
package net.obvavik.ai.prompt;

/**
 * Options for formatting placeholders.
 */
public final class Options {

  private static final Options DEFAULT_OPTIONS = new Options(false);

  private final boolean strict;

  private Options(boolean strict) {
    this.strict = strict;
  }

  public static Options defaultOptions() {
    return DEFAULT_OPTIONS;
  }

  public Options strict(boolean strict) {
    return new Options(strict);
  }

  public boolean isStrict() {
    return this.strict;
  }
}
