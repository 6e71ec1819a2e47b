/*
 * Tallies keys such as element or attribute names, recording each hit against a document id
 * through OccurrenceItem and keeping a running total over all keys. The per-key document maps can
 * be reordered by the reversed OccurrenceValueComparator order and trimmed to a maximum number of
 * documents per key.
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

public class OccurrenceTable extends OccurrenceTableAbstract<String, OccurrenceItem> {

  public OccurrenceTable() {
    super();
    setItems(new LinkedHashMap<String, OccurrenceItem>());
    setTotalOccurrence(0);
  }

  public void addOccurrence(String key, long id) {
    OccurrenceItem item = getItems().get(key);
    if (item == null) {
      item = new OccurrenceItem(key);
      getItems().put(key, item);
    }
    addOccurrence(item, id);
  }

  /**
   * The classification is stored only when the key is first seen; later calls for the same key
   * ignore it.
   */
  public void addOccurrence(String key, String classification, long id) {
    OccurrenceItem item = getItems().get(key);
    if (item == null) {
      item = new OccurrenceItem(key, classification);
      getItems().put(key, item);
    }
    addOccurrence(item, id);
  }

  protected void addOccurrence(OccurrenceItem item, long id) {
    item.addOccurrence(id);
    setTotalOccurrence(getTotalOccurrence() + 1);
  }

  /**
   * Reorders the stored documents map as a side effect, not just the returned list.
   */
  public List<Map.Entry<Long, DocumentOccurrence>> getDocumentsList(String key) {
    return sortDocumentsByValue(key);
  }

  @Override
  public void removeFilesWithLowestOccurrence(int maxNumbersOfDocIds) {

    if (maxNumbersOfDocIds > 0) {
      for (String element : getKeys()) {
        Map<Long, DocumentOccurrence> map = getItems().get(element).getDocuments();

        // Only keys with more documents than the limit are trimmed; with a limit of 3 and five
        // documents, the entries at positions 3 and 4 of the sorted list are removed.
        if (map != null && map.size() > maxNumbersOfDocIds) {

          List<Map.Entry<Long, DocumentOccurrence>> sortedDocuments = sortDocumentsByValue(element);

          // remove the least occurring
          for (int i = maxNumbersOfDocIds; i < sortedDocuments.size(); i++) {
            map.remove(sortedDocuments.get(i).getKey());
          }
          sortedDocuments = null;
        }
        map = null;
      }
    }
  }

  /**
   * Sort by value the document occurrences
   * 
   * @param key
   *          The key of the map
   * @return A list of Map.Entry composed of (Long Key, DocumentOccurrence Value), null if the item has no
   *         documents map
   */
  protected List<Map.Entry<Long, DocumentOccurrence>> sortDocumentsByValue(String key) {
    // Sort by occurrences the list of documents

    Map<Long, DocumentOccurrence> documentsMap = getItems().get(key).getDocuments();

    List<Map.Entry<Long, DocumentOccurrence>> documentsList = null;

    if (documentsMap != null) {
      TreeMap<Long, DocumentOccurrence> documentsNew = new TreeMap<Long, DocumentOccurrence>(
          Collections.reverseOrder(new OccurrenceValueComparator(documentsMap)));
      documentsNew.putAll(documentsMap);
      // Clearing and reinserting into the same LinkedHashMap makes the new order stick on the item
      // itself, so later reads of getDocuments see it sorted.
      documentsMap.clear();
      documentsMap.putAll(documentsNew);

      documentsList = new ArrayList<Map.Entry<Long, DocumentOccurrence>>(documentsMap.entrySet());
      documentsNew = null;

    }
    return documentsList;
  }
}
