package net.obvavik.xmltools.model;

import net.obvavik.xmltools.usage.util.ClassificationComparable;
import net.obvavik.xmltools.usage.util.OccurrenceComparable;

/**
 * An item counted in an occurrence table: its id, how often it was found and an optional
 * classification. Items order by id; by occurrence or classification they fall back on the id, so
 * distinct items never compare as equal in a sorted map.
 */
public abstract class OccurrenceItemAbstract<K extends Comparable<K>, T extends OccurrenceItemAbstract<K, T>>
    implements OccurrenceComparable<T>, ClassificationComparable<T> {

  private K id;

  private int occurrence;

  private String classification;

  @Override
  public int compareTo(T o) {
    // The id must be set first; a null id throws here.
    return getId().compareTo(o.getId());
  }

  @Override
  public int compareOccurrenceTo(T o) {
    int result = Integer.compare(getOccurrence(), o.getOccurrence());
    // Ties on count fall back to the id: two items seen 3 times order by id, so neither is dropped
    // from a sorted map.
    return result != 0 ? result : compareTo(o);
  }

  @Override
  public int compareClassificationTo(T o) {
    // A null classification counts as "", so it sorts before every other one.
    String a = getClassification() == null ? "" : getClassification();
    String b = o.getClassification() == null ? "" : o.getClassification();
    int result = a.compareTo(b);
    // Ties on classification fall back to the id, as for occurrences.
    return result != 0 ? result : compareTo(o);
  }

  public K getId() {
    return id;
  }

  public void setId(K id) {
    this.id = id;
  }

  public int getOccurrence() {
    return occurrence;
  }

  public void setOccurrence(int occurrence) {
    this.occurrence = occurrence;
  }

  public String getClassification() {
    return classification;
  }

  public void setClassification(String classification) {
    this.classification = classification;
  }

}
