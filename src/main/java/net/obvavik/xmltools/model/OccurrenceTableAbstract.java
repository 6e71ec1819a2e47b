package net.obvavik.xmltools.model;

import java.util.Map;
import java.util.Set;

/**
 * Counts occurrences per key. A subclass must call setItems before any lookup, because the map
 * starts as null.
 */
public abstract class OccurrenceTableAbstract<K extends Comparable<K>, T extends OccurrenceItemAbstract<K, T>> {
  
  /**
   * Default maximum number of different ids.
   */
  public final static int DEFAULT_MAX_NB_IDS = 100;
  
  /**
   * Map using the <code>K</code> as key, and <code>T</code> (an inner model of this class)
   */
  private Map<K, T> items;
  
  /**
   * The total occurrence.
   */
  private int totalOccurrence;
  
  /**
   * Gets the item in the table.
   * 
   * @param key The key.
   * @return The item in the table.
   */
  public T getItem(K key) {
    return this.getItems().get(key);
  }
  
  /**
   * Gets the occurrence of a key in the table.
   * 
   * @param key The key.
   * @return The occurrence, or -1 if the key is not in the table.
   */
  public int getOccurrence(K key) {
    // Uses -1 rather than 0 so that an absent key can be told apart from a key counted zero times.
    int value = -1;
    T item = this.getItems().get(key);
    if (item != null) {
      value = item.getOccurrence();
    }
    return value;
  }
  
  /**
   * Just return the keys set.
   * 
   * @return The Key set.
   */
  public Set<K> getKeys() {
    return this.getItems().keySet();
  }
  
  public abstract void removeFilesWithLowestOccurrence(int maxNumbersOfIds);
  
  /**
   * Returns the map itself, so changes made through it alter the table.
   */
  public Map<K, T> getItems() {
    return items;
  }
  
  protected void setItems(Map<K, T> items) {
    this.items = items;
  }

  public int getTotalOccurrence() {
    return totalOccurrence;
  }

  protected void setTotalOccurrence(int totalOccurrence) {
    this.totalOccurrence = totalOccurrence;
  }
  
}
