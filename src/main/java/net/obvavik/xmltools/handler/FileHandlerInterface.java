/*
 * Lets a handler be told which file it is processing and report it back.
 */
package net.obvavik.xmltools.handler;

import java.io.File;

public interface FileHandlerInterface {

	public void setCurrentFile(File currentFile);

	public File getCurrentFile();

}
