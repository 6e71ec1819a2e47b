package net.obvavik.xmltools.transformer;

import java.io.File;

/**
 * Implement this interface to create your own XML Transformer
 */
public interface XMLTransformer extends BaseTransformer{
    /**
     * 
     * @param source - XML file to transform
     * @param result - result of the transformation
     */
    public void transform(File source, File result);
}
