/*
 * Counts how often one key occurs, both in total and per document id. It keeps one
 * DocumentOccurrence per id in an insertion-ordered map and the distinct ids in a sorted set.
 */
package net.obvavik.xmltools.usage.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.obvavik.xmltools.model.OccurrenceItemAbstract;

public class OccurrenceItem extends OccurrenceItemAbstract<String, OccurrenceItem> {

  /**
   * Collection of DocumentOccurrences
   */
  private Map<Long, DocumentOccurrence> documents;

  private Set<Long> documentURIIDs;

  public OccurrenceItem(String id) {
    // Classification stays null.
    this(id, null);
  }

  public OccurrenceItem(String id, String classification) {
    setId(id);
    setClassification(classification);
    setOccurrence(0);
    setDocuments(new LinkedHashMap<Long, DocumentOccurrence>());
    setDocumentURIIDs(new TreeSet<Long>());
  }
  
  /**
   * Example: addOccurrence(7), addOccurrence(7), addOccurrence(9) leaves the total at 3 and the id
   * set at {7, 9}. The DocumentOccurrence for 7 has had addOccurrence called twice and the one for
   * 9 once.
   */
  public void addOccurrence(Long documentId) {
    setOccurrence(getOccurrence() + 1);
    getDocumentURIIDs().add(documentId);
    DocumentOccurrence document = getDocuments().get(documentId);
    if (document != null) {
      document.addOccurrence();
    } else {
      document = new DocumentOccurrence(documentId);
      document.addOccurrence();
      getDocuments().put(documentId, document);
    }
  }

  /**
   * Returns the number of distinct document URI IDs
   * 
   * @return
   */
  public int getNumbersOfURIIDs() {
    // Taken from the id set rather than the documents map, so ids later trimmed from the map by
    // OccurrenceTable.removeFilesWithLowestOccurrence still count.
    return getDocumentURIIDs().size();
  }

  // ********************************
  // Getters and Setters
  // ********************************

  /**
   * @return the documents
   */
  public Map<Long, DocumentOccurrence> getDocuments() {
    return this.documents;
  }

  /**
   * @param documents the documents to set
   */
  public void setDocuments(Map<Long, DocumentOccurrence> documents) {
    this.documents = documents;
  }

  /**
   * @return the documentURIIDs
   */
  protected Set<Long> getDocumentURIIDs() {
    return this.documentURIIDs;
  }

  /**
   * @param documentURIIDs the documentURIIDs to set
   */
  protected void setDocumentURIIDs(Set<Long> documentURIIDs) {
    this.documentURIIDs = documentURIIDs;
  }
}
