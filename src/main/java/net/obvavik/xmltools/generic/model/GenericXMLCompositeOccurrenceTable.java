package net.obvavik.xmltools.generic.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.model.OccurrenceTableAbstract;
import net.obvavik.xmltools.usage.util.OccurrenceValueComparator;

/**
 * The object which contains the composite occurrence items.
 * 
 */
public class GenericXMLCompositeOccurrenceTable extends OccurrenceTableAbstract<String, GenericXMLCompositeOccurrenceItem> {

  /**
   * Create an new instance.
   */
  public GenericXMLCompositeOccurrenceTable() {
    this.setItems(new LinkedHashMap<String, GenericXMLCompositeOccurrenceItem>());
    this.setTotalOccurrence(0);
  }

  /**
   * To add a new occurrence item. If the items does not exist, the item will be added.
   *
   * @param mainId
   *          the Id. of the reference item.
   * @param interconnectedItemsIds
   *          the Id of all the interconnected items.
   */
  public void addOccurrence(String mainId, String... interconnectedItemsIds) {
    GenericXMLCompositeOccurrenceItem item = this.getItems().get(mainId);
    if (item == null) {
      item = new GenericXMLCompositeOccurrenceItem(mainId);
      this.getItems().put(mainId, item);
    }
    // The total grows by one per call, however many levels the ids reach.
    this.addOccurrence(item, interconnectedItemsIds);
  }

  /**
   * To add a new occurrence for the current item.
   *
   * @param item
   *          the item.
   * @param interconnectedItemsIds
   *          the IDS of all the interconnected items.
   */
  protected void addOccurrence(GenericXMLCompositeOccurrenceItem item, String... interconnectedItemsIds) {
    item.addOccurrence(interconnectedItemsIds);
    this.setTotalOccurrence(this.getTotalOccurrence() + 1);
  }

  @Override
  public void removeFilesWithLowestOccurrence(int maxNumbersOfFileIds) {
    // Depth 0 trims the top-level items themselves.
    this.removeFilesWithLowestOccurrence(maxNumbersOfFileIds, 0);
  }

  /**
   * To remove the list of files with the lowest occurrence.
   *
   * @param maxNumbersOfFileIds
   *          the max. of files to keep.
   * @param depth
   *          the depth level. The deeper we go, the slower.
   */
  public void removeFilesWithLowestOccurrence(int maxNumbersOfFileIds, int depth) {
    this.removeFilesWithLowestOccurrence(maxNumbersOfFileIds, this.getItems(), depth);
  }

  /**
   * To remove the list of files with the lowest occurrence.
   *
   * @param maxNumbersOfFileIds
   *          the max. of files to keep.
   * @param items
   *          the items to check (we always start with the main items).
   * @param depth
   *          the depth level. The deeper we go, the slower.
   */
  public void removeFilesWithLowestOccurrence(int maxNumbersOfFileIds,
      Map<String, GenericXMLCompositeOccurrenceItem> items, int depth) {
    // Zero or a negative maximum keeps everything.
    if (maxNumbersOfFileIds > 0) {

      // Trimming happens only at the target depth; depth 1 trims each top-level item's children
      // and leaves the top level whole.
      if (depth > 0) {
        for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> item : items.entrySet()) {
          this.removeFilesWithLowestOccurrence(maxNumbersOfFileIds,
              item.getValue().getInterconnectedItems(), depth - 1);
        }
      } else {
        // sort by order
        this.sortByOccurrence(items, 0);
        // A snapshot of the sorted entries, so keys can be removed from items during the loop.
        // With a maximum of 3 and 5 entries, the 2 lowest are dropped; parent occurrences and
        // unique ids stay as they were.
        List<Map.Entry<String, GenericXMLCompositeOccurrenceItem>> entries = new ArrayList<>(items.entrySet());
        for (int i = maxNumbersOfFileIds; i < entries.size(); i++) {
          // remove the file id
          items.remove(entries.get(i).getKey());
        }
      }
    }
  }

  /**
   * To sort the list of files.
   *
   * @param items
   *          the items to order.
   * @param depth
   *          the depth level. The deeper we go, the slower.
   */
  protected void sortByOccurrence(Map<String, GenericXMLCompositeOccurrenceItem> items, int depth) {
    if (items != null) {
      // The reversed comparator puts the highest occurrence first. The result is put back into the
      // same map, which keeps that order only if it is insertion-ordered, like the LinkedHashMap
      // tables use.
      Map<String, GenericXMLCompositeOccurrenceItem> documentsNew = new TreeMap<String, GenericXMLCompositeOccurrenceItem>(
          Collections.reverseOrder(new OccurrenceValueComparator(items)));
      documentsNew.putAll(items);
      items.clear();
      items.putAll(documentsNew);

    }

    // we call theses sub items very last since it is easier
    if ((depth > 0)) {
      for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> subItem : items.entrySet()) {
        if (subItem.getValue().getInterconnectedItems() != null
            && !subItem.getValue().getInterconnectedItems().isEmpty()) {
          this.sortByOccurrence(subItem.getValue().getInterconnectedItems(), depth - 1);
        }
      }
    }
  }

  /**
   * To sort the key of the Map.
   *
   * @param depth
   *          the depth level. The deeper we go, the slower.
   */
  public void sortByKey(int depth) {
    this.sortByKey(this.getItems(), depth);
  }

  /**
   * To sort the key of the Map.
   *
   * @param items
   *          the items to ordered.
   * @param depth
   *          the depth level. The deeper we go, the slower.
   */
  protected void sortByKey(Map<String, GenericXMLCompositeOccurrenceItem> items, int depth) {
    if (items != null) {
      // Natural String order, which is case-sensitive: "B" comes before "a".
      TreeMap<String, GenericXMLCompositeOccurrenceItem> documentsNew = new TreeMap<String, GenericXMLCompositeOccurrenceItem>();
      documentsNew.putAll(items);
      items.clear();
      items.putAll(documentsNew);
    }

    // we call theses sub items very last since it is easier
    if ((depth > 0)) {
      for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> subItem : items.entrySet()) {
        if (subItem.getValue().getInterconnectedItems() != null
            && !subItem.getValue().getInterconnectedItems().isEmpty()) {
          this.sortByKey(subItem.getValue().getInterconnectedItems(), depth - 1);
        }
      }
    }
  }

}
