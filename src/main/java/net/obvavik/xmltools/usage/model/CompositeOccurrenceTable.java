/*
 * Holds the top-level CompositeOccurrenceItem trees by main id and reshapes them for the report.
 * addOccurrence grows a tree and the running total, while the sort and prune methods reorder or
 * cut the item maps at a chosen nesting depth. Sorting works in place by copying a map into a
 * TreeMap, clearing it and reinserting. This relies on the maps being insertion-ordered
 * LinkedHashMaps, so the new order sticks and parent items keep the same map objects.
 */
package net.obvavik.xmltools.usage.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.model.OccurrenceTableAbstract;
import net.obvavik.xmltools.usage.util.OccurrenceValueComparator;

public class CompositeOccurrenceTable extends OccurrenceTableAbstract<String, CompositeOccurrenceItem> {

  public CompositeOccurrenceTable() {
    super();
    setItems(new LinkedHashMap<String, CompositeOccurrenceItem>());
    setTotalOccurrence(0);
  }

  /**
   * Add occurrence
   * 
   * @param mainId
   * @param interconnectedItemsIds
   */
  public void addOccurrence(String mainId, String... interconnectedItemsIds) {
    CompositeOccurrenceItem item = getItems().get(mainId);
    if (item == null) {
      item = new CompositeOccurrenceItem(mainId);
      getItems().put(mainId, item);
    }
    // The main item's own count rises by one and the ids become its nested children, e.g.
    // addOccurrence("img","x","y") builds img, then x, then y. The table total grows by one per
    // call, whatever the number of ids.
    this.addOccurrence(item, interconnectedItemsIds);
  }

  protected void addOccurrence(CompositeOccurrenceItem item, String... interconnectedItemsIds) {
    item.addOccurrence(interconnectedItemsIds);
    setTotalOccurrence(getTotalOccurrence() + 1);
  }

  @Override
  public void removeFilesWithLowestOccurrence(int maxNumbersOfDocIds) {
    removeDocumentsWithLowestOccurrence(maxNumbersOfDocIds, 0);
  }

  /**
   * 
   * @param maxNumbersOfDocIds
   * @param depth
   *          0 will remove docs with the lowest occurrence of the top main items,
   *          1 will remove docs with the lowest occurrence of the sub items nested inside the main items,
   *          and so on (2, 3, ...)
   */
  public void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds, int depth) {
    removeDocumentsWithLowestOccurrence(maxNumbersOfDocIds, this.getItems(), depth);
  }

  public void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds,
      Map<String, CompositeOccurrenceItem> items, int depth) {
    // A limit of zero or less leaves every map untouched.
    if (maxNumbersOfDocIds > 0) {
      // Depth counts down by one per level, so only maps exactly depth levels below the given map
      // are cut, and the levels above keep all their entries.
      if (depth > 0) {
        for (Map.Entry<String, CompositeOccurrenceItem> item : items.entrySet()) {
          removeDocumentsWithLowestOccurrence(maxNumbersOfDocIds, item.getValue().getInterconnectedItems(), depth - 1);
        }
      } else {
        this.sortByOccurrence(items, 0);
        // The entry list is copied after sorting so that removing keys does not disturb the loop;
        // with a limit of 2 and five entries, the entries at positions 2, 3 and 4 are removed.
        List<Map.Entry<String, CompositeOccurrenceItem>> entries = new ArrayList<>(items.entrySet());
        for (int i = maxNumbersOfDocIds; i < entries.size(); i++) {
          items.remove(entries.get(i).getKey());
        }
      }
    }
  }

  /**
   * Sort by occurrences the items, and their interconnected items down to the given depth
   * 
   * @param depth
   *          0 will sort the top main items
   * 
   *          1 will sort sub items nested inside the main items
   * 
   *          2 ...
   */
  protected void sortByOccurrence(Map<String, CompositeOccurrenceItem> items, int depth) {

    if (items != null) {
      TreeMap<String, CompositeOccurrenceItem> newMaps = new TreeMap<String, CompositeOccurrenceItem>(Collections.reverseOrder(
          new OccurrenceValueComparator(items)));
      newMaps.putAll(items);
      items.clear();
      items.putAll(newMaps);

    }

    // Sub-maps are sorted only when depth is above zero, so depth 0 reorders just this map and
    // depth 1 also reorders each item's direct children.
    if (depth > 0) {
      for (Map.Entry<String, CompositeOccurrenceItem> subItem : items.entrySet()) {
        if (subItem.getValue().getInterconnectedItems() != null
            && !subItem.getValue().getInterconnectedItems().isEmpty()) {
          sortByOccurrence(subItem.getValue().getInterconnectedItems(), depth - 1);
        }
      }
    }
  }

  public void sortByKey(int depth) {
    sortByKey(this.getItems(), depth);
  }

  protected void sortByKey(Map<String, CompositeOccurrenceItem> items, int depth) {

    if (items != null) {
      // Natural String order is case-sensitive, so for example "Zeta" sorts before "alpha".
      TreeMap<String, CompositeOccurrenceItem> newMaps = new TreeMap<String, CompositeOccurrenceItem>();
      newMaps.putAll(items);
      items.clear();
      items.putAll(newMaps);
    }

    if (depth > 0) {
      for (Map.Entry<String, CompositeOccurrenceItem> subItem : items.entrySet()) {
        if (subItem.getValue().getInterconnectedItems() != null
            && !subItem.getValue().getInterconnectedItems().isEmpty()) {
          sortByKey(subItem.getValue().getInterconnectedItems(), depth - 1);
        }
      }
    }
  }
}
