/*
 * Pairs an option name with the transformer class that handles it and a pattern for the output
 * file name.
 */
package net.obvavik.xmltools.transformer;

public class TransformerOption {

  private final String          option;

  private final Class<? extends BaseTransformer> transformer;
  
  private final String          outcome;

  public TransformerOption(String option, Class<? extends BaseTransformer> transformer,
      String outcome) {
    super();
    this.option = option;
    this.transformer = transformer;
    this.outcome = outcome;
  }

  public String getOption() {
    return this.option;
  }

  public Class<? extends BaseTransformer> getTransformer() {
    return this.transformer;
  }

  /**
   * Each call replaces [x] with the current time in milliseconds, so repeated calls give different
   * names; outcome[x].xml becomes outcome12345.xml when the clock reads 12345.
   */
  public String getOutcome() {
    return this.outcome.replace("[x]", String.valueOf(System.currentTimeMillis()));
  }

  @Override
  public String toString() {
    return "TransformerOption [option=" + this.option + "]";
  }
  
}
