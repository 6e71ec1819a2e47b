/*
 * Declares a transformer that writes a data model of type T to a result file; besides the base
 * setup calls, its one operation is transform.
 */
package net.obvavik.xmltools.transformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.model.DataModel;

public interface DataTransformer <T extends DataModel> extends BaseTransformer {

  public void transform(T data, File result) throws FileNotFoundException, XMLStreamException, IOException, XMLToolsException;

}
