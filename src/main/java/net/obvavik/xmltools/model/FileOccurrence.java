package net.obvavik.xmltools.model;

/**
 * How often an item was found in one file, the file known by its id.
 */
public class FileOccurrence extends OccurrenceItemAbstract<String, FileOccurrence> {

  public FileOccurrence(String fileId) {
    // Starts at occurrence 0, the int default.
    setId(fileId);
  }

  public void addOccurrence() {
    // One more occurrence per call.
    setOccurrence(getOccurrence() + 1);
  }

}
