/*
 * Counts occurrences as a tree keyed by id paths. Each addOccurrence call raises this node's
 * count, then walks the given ids one level per id, creating child nodes the first time an id is
 * seen. Children are kept in an insertion-ordered map, so CompositeOccurrenceTable can reorder or
 * prune them in place. A sorted set separately records every first-level id ever added.
 */
package net.obvavik.xmltools.usage.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.obvavik.xmltools.model.OccurrenceItemAbstract;

public class CompositeOccurrenceItem extends OccurrenceItemAbstract<String, CompositeOccurrenceItem> {

  private Map<String, CompositeOccurrenceItem> interconnectedItems;

  private Set<String> uniqueItems;

  public CompositeOccurrenceItem(String id) {
    setId(id);
    setOccurrence(0);
    setInterconnectedItems(new LinkedHashMap<>());
    setUniqueItems(new TreeSet<>());
  }

  // Add occurrence

  public void addOccurrence(String... interconnectedItemsIds) {
    // The count rises before the ids are checked, so a call with no ids, or with a null first id,
    // still counts here but goes no deeper; e.g. addOccurrence("a","b") on a fresh node gives it
    // count 1, child a count 1, and grandchild b count 1 with no children.
    setOccurrence(getOccurrence() + 1);
    if (interconnectedItemsIds != null && interconnectedItemsIds.length > 0) {
      String interconnectedItemsId = interconnectedItemsIds[0];
      if (interconnectedItemsId != null) {
        // This set is only ever added to, so its size keeps counting ids whose child nodes were
        // later removed from the map.
        getUniqueItems().add(interconnectedItemsId);
        CompositeOccurrenceItem interconnectedItem = getInterconnectedItems().get(interconnectedItemsId);
        if (interconnectedItem != null) {
          interconnectedItem.addOccurrence(Arrays.copyOfRange(interconnectedItemsIds, 1,
              interconnectedItemsIds.length));
        } else {
          interconnectedItem = new CompositeOccurrenceItem(interconnectedItemsId);
          interconnectedItem.addOccurrence(Arrays.copyOfRange(interconnectedItemsIds, 1,
              interconnectedItemsIds.length));
          getInterconnectedItems().put(interconnectedItemsId, interconnectedItem);
        }
      }
    }
  }

  /**
   * Returns the number of distinct interconnected items
   * 
   * @return
   */
  public int getNumbersOfUniquesItem() {
    return getUniqueItems().size();
  }

  // Getters and Setters

  /**
   * @return the interconnectedItems
   */
  public Map<String, CompositeOccurrenceItem> getInterconnectedItems() {
    return interconnectedItems;
  }

  /**
   * @param interconnectedItems the interconnectedItems to set
   */
  public void setInterconnectedItems(Map<String, CompositeOccurrenceItem> interconnectedItems) {
    this.interconnectedItems = interconnectedItems;
  }

  /**
   * @return the uniqueItems
   */
  public Set<String> getUniqueItems() {
    return uniqueItems;
  }

  /**
   * @param uniqueItems the uniqueItems to set
   */
  public void setUniqueItems(Set<String> uniqueItems) {
    this.uniqueItems = uniqueItems;
  }

}
