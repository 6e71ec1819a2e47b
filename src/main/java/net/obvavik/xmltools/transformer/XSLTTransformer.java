package net.obvavik.xmltools.transformer;

import javax.xml.transform.Templates;

/**
 * Implement this interface to create your own XML Transformer
 */
public interface XSLTTransformer extends XMLTransformer{
    /**
     * Stylesheets the implementation uses. The effect of their array order depends on the
     * implementation.
     */
    public void setTemplates(Templates[] templates);
}
