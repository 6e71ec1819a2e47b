/*
 * Names a processing step as a pair of a handler option and a transformer option, built by get
 * from a code such as DEFAULT_ACTION. get splits the code on hyphens, looks up each part in the
 * handler and transformer singleton maps, and wraps the two results in an immutable, serializable
 * pair.
 */
package net.obvavik.xmltools;

import java.io.Serializable;

import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.handler.HandlerOption;
import net.obvavik.xmltools.handler.HandlerOptionMapSingleton;
import net.obvavik.xmltools.transformer.TransformerOption;
import net.obvavik.xmltools.transformer.TransformerOptionMapSingleton;
import net.obvavik.xmltools.util.StringUtils;

public class Action implements Serializable {
  
  /**
   * Default serial UID
   */
  private static final long serialVersionUID = 82500673903171840L;
  
  /**
   * Built as handler code, a hyphen, then transformer code, so get splits it back into both parts.
   */
  public static final String DEFAULT_ACTION = HandlerOptionMapSingleton.OPTION_USAGE_REPORT + "-" +
                                              TransformerOptionMapSingleton.OPTION_USAGE_REPORT_TO_CSV;
  
  private final HandlerOption handler;
  
  private final TransformerOption transformer;
  
  /*******************************************
   * METHODS                                 *
   *******************************************/
  
  public Action(HandlerOption handler, TransformerOption transformer) {
    this.handler = handler;
    this.transformer = transformer;
  }
  
  public static Action get(String action) {
    // Codes that StringUtils.isBlank reports as blank are rejected with an XMLToolsException
    // before any splitting.
    if (StringUtils.isBlank(action))
      throw new XMLToolsException("The action code is null or empty");

    HandlerOption handler = null;
    TransformerOption transformer = null;
    
    // Parts after the second are ignored: for "a-b-c" the handler comes from "a" and the
    // transformer from "b".
    String[] options = action.split("-");
    
    // A code with no hyphen names only a transformer, and the handler stays null.
    if (options.length == 1) {
      transformer = retrieveTransformer(options[0]);
    } else {
      handler = retrieveHandler(options[0]);
      transformer = retrieveTransformer(options[1]);
    }
    
    return new Action(handler, transformer);
  }

  private static HandlerOption retrieveHandler(String handlerCode) {
    return HandlerOptionMapSingleton.getInstance().get(handlerCode);
  }

  private static TransformerOption retrieveTransformer(String transformerCode) {
    return TransformerOptionMapSingleton.getInstance().get(transformerCode);
  }
  
  /**
   * @return the handler
   */
  public HandlerOption getHandler() {
    return handler;
  }
  
  /**
   * @return the transformer
   */
  public TransformerOption getTransformer() {
    return transformer;
  }
  
  @Override
  public String toString() {
    return "Action [handler=" + handler + ", transformer=" + transformer +
           "]";
  }

}
