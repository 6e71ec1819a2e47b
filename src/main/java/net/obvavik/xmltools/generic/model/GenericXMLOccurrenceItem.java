package net.obvavik.xmltools.generic.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obvavik.xmltools.model.FileOccurrence;
import net.obvavik.xmltools.model.OccurrenceItemAbstract;

/**
 * The object which contains {@link #getFiles()}.
 * 
 */
public class GenericXMLOccurrenceItem extends OccurrenceItemAbstract<String, GenericXMLOccurrenceItem> {

  /**
   * The files Id. and their corresponding occurrences.
   */
  private Map<String, FileOccurrence> files;

  /**
   * Create a new item with only an Id.
   *
   * @param id
   *          id of the item.
   */
  public GenericXMLOccurrenceItem(String id) {
    // No classification.
    this(id, null);
  }

  /**
   * Create a new item with a Id. and it classification.
   *
   * @param id
   *          id of the item.
   * @param classification
   *          the classification of the item.
   */
  public GenericXMLOccurrenceItem(String id, String classification) {
    this.setId(id);
    this.setClassification(classification);
    this.setOccurrence(0);
    // Files keep first-seen order until the table sorts them.
    this.setFiles(new LinkedHashMap<String, FileOccurrence>());
  }

  /**
   * To add a new occurrence for the current item.
   *
   * @param fileId
   *          the file Id.
   */
  public void addOccurrence(String fileId) {
    // The item count stays equal to the sum of the per-file counts until files are trimmed;
    // trimming removes files without lowering this count.
    this.setOccurrence(this.getOccurrence() + 1);
    FileOccurrence file = this.getFiles().get(fileId);
    // new file?
    if (file != null) {
      file.addOccurrence();
    } else {
      file = new FileOccurrence(fileId);
      file.addOccurrence();
      this.getFiles().put(fileId, file);
    }
  }

  /*
   * =================================================================
   * Getters / Setters
   * =================================================================
   */
  public Map<String, FileOccurrence> getFiles() {
    return this.files;
  }

  /**
   * To set the files to the current item.
   *
   * @param files
   *          the list of files, with their files id and occurrence, linked to the reference.
   */
  public void setFiles(Map<String, FileOccurrence> files) {
    this.files = files;
  }

}
