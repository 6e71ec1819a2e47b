package net.obvavik.xmltools.usage.model;

import net.obvavik.xmltools.model.OccurrenceItemAbstract;

/**
 * How often an item was found in one document, the document known by its URI id.
 */
public class DocumentOccurrence extends OccurrenceItemAbstract<Long, DocumentOccurrence> {

  /**
   * The id is the id of the document the item was found in.
   */
  public DocumentOccurrence(Long documentId) {
    setId(documentId);
  }

  /**
   * Each call counts one more find of the item in this document.
   */
  public void addOccurrence() {
    setOccurrence(getOccurrence() + 1);
  }

}
