/*
 * Builds a transformer for an action or option. An action name resolves to an Action, the Action
 * gives its TransformerOption, and the option's class is instantiated reflectively. XSLT
 * transformers are then given a compiled template chain. Every instance receives the report
 * parameters through setParameter before it is returned.
 */
package net.obvavik.xmltools.transformer;

import java.io.File;

import javax.xml.transform.Templates;

import net.obvavik.xmltools.Action;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.xslt.XSLTTemplateOption;
import net.obvavik.xmltools.xslt.XSLTUtil;

/**
 *  <b>Info:</b> Creates the transformer for a given option.
 *  
 */
public class TransformerFactory {
  
  public static BaseTransformer getTransformer(String action, Parameters parameters) throws InstantiationException, IllegalAccessException {
    return getTransformer(Action.get(action), parameters);
  }
  
  public static BaseTransformer getTransformer(Action action, Parameters parameters) throws InstantiationException, IllegalAccessException {
    if (action == null) {
      throw new IllegalArgumentException("Option is not valid: " + action);
    }
    return getTransformer(action.getTransformer(), parameters);
  }

  public static BaseTransformer getTransformer(TransformerOption option, Parameters parameters) throws InstantiationException, IllegalAccessException {
    BaseTransformer transformer = null;

    if (option == null) {
      throw new IllegalArgumentException("Option is not valid: " + option);
    }
    
    // Class.newInstance needs an accessible no-argument constructor; otherwise
    // InstantiationException or IllegalAccessException reaches the caller.
    transformer = option.getTransformer().newInstance();

    // Data and XML transformers get no extra setup here; only XSLT transformers are given
    // templates.
    if (transformer instanceof DataTransformer<?>) {
      
    } else if (transformer instanceof XSLTTransformer) {
      processXSLTTransformer((XSLTTransformer)transformer, option, parameters);
    } else if (transformer instanceof XMLTransformer) {
      
    }
    
    transformer.setParameter(parameters);
    
    return transformer;
  }

  protected static void processXSLTTransformer(XSLTTransformer transformer, TransformerOption option, Parameters parameters) {
    XSLTTemplateOption templateOption = XSLTTemplateOption.get(option.getOption());
    
    // The array holds the built-in stylesheets registered under this option name plus the extra
    // template files from the parameters; with two extra files and one built-in stylesheet the
    // size is 3.
    int size = (templateOption != null && templateOption.getXslArray() != null)?templateOption.getXslArray().length:0;
    size += (parameters.getExtraXSLTTemplates() != null)?parameters.getExtraXSLTTemplates().size():0;

    Templates[] templatesArray = new Templates[size]; 
    
    int count = 0;
    // Extra templates fill the first slots, so they run before the built-in ones; in the example
    // above they take indices 0 and 1 and the built-in stylesheet takes 2.
    if (parameters.getExtraXSLTTemplates() != null) {
      for (File file : parameters.getExtraXSLTTemplates()) {
        templatesArray[count++] = XSLTUtil.toTemplates(file);
      }
    }
    
    if (templateOption != null) {
      for (int i=0; i < templateOption.getXslArray().length; i++) {
        templatesArray[count++] = XSLTUtil.getTemplatesFromResource(templateOption.getXslArray()[i]);
      }
    }
    
    transformer.setTemplates(templatesArray);
  }
  
}
