package net.obvavik.xmltools.generic.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.model.FileOccurrence;
import net.obvavik.xmltools.model.OccurrenceTableAbstract;
import net.obvavik.xmltools.usage.util.OccurrenceValueComparator;

/**
 * The object which contains the occurrence items and their files.
 * 
 */
public class GenericXMLOccurrenceTable extends OccurrenceTableAbstract<String, GenericXMLOccurrenceItem> {

  /**
   * Create a new occurrence table.
   */
  public GenericXMLOccurrenceTable() {
    this.setItems(new LinkedHashMap<String, GenericXMLOccurrenceItem>());
    this.setTotalOccurrence(0);
  }

  /**
   * To add an occurrence for an id
   *
   * @param key
   *          the id of occurrence map to add a number of occurrence
   * @param fileId
   *          the id of the file where we found this element name
   */
  public void addOccurrence(String key, String fileId) {
    GenericXMLOccurrenceItem item = this.getItems().get(key);
    if (item == null) {
      item = new GenericXMLOccurrenceItem(key);
      this.getItems().put(key, item);
    }
    this.addOccurrence(item, fileId);
  }

  /**
   * To add an occurrence for an id.
   *
   * @param key
   *          the id of occurrence map to add a number of occurrence
   * @param classification
   *          the classification of the ID, in case we need to be sort the Map with classification.
   * @param fileId
   *          the id of the file where we found this element name
   */
  public void addOccurrence(String key, String classification, String fileId) {
    // The classification is set only when the key is new; a later call with another classification
    // leaves the first one.
    GenericXMLOccurrenceItem item = this.getItems().get(key);
    if (item == null) {
      item = new GenericXMLOccurrenceItem(key, classification);
      this.getItems().put(key, item);
    }
    this.addOccurrence(item, fileId);
  }

  /**
   * To add an occurrence for the current occurrence item.
   *
   * @param item
   *          the id of occurrence map to add a number of occurrence
   * @param fileId
   *          the id of the file where we found this element name
   */
  protected void addOccurrence(GenericXMLOccurrenceItem item, String fileId) {
    // adding the document file to the counter
    item.addOccurrence(fileId);
    this.setTotalOccurrence(this.getTotalOccurrence() + 1);
  }

  /**
   * Get the list of filesId and their corresponding occurrence (if any) of an item for the current occurrence table.
   *
   * @param key
   *          the Id for the item.
   * @return the list of all files.
   */
  public List<Map.Entry<String, FileOccurrence>> getFilesList(String key) {
    // Also reorders the item's files map, highest first. An unknown key throws
    // NullPointerException.
    return this.sortFilesByValue(key);
  }

  /**
   * To remove the files with the lowest occurrence.
   *
   * @param maxNumbersOfDocIds
   *          the max. of files to keep.
   */
  @Override
  public void removeFilesWithLowestOccurrence(int maxNumbersOfDocIds) {
    // Zero or a negative maximum keeps every file.
    if (maxNumbersOfDocIds > 0) {
      Map<String, FileOccurrence> map;
      List<Map.Entry<String, FileOccurrence>> sortedDocuments;
      for (String element : this.getKeys()) {
        map = this.getItems().get(element).getFiles();
        // Only items over the limit are sorted; the others keep their file order.
        if (map != null && map.size() > maxNumbersOfDocIds) {
          // sort by order
          sortedDocuments = this.sortFilesByValue(element);

          // With a maximum of 2 and files f1:5, f2:3, f3:1, only f3 is removed, and the item
          // occurrence stays 9.
          for (int i = maxNumbersOfDocIds; i < sortedDocuments.size(); i++) {
            // remove the file id
            map.remove(sortedDocuments.get(i).getKey());
          }
          sortedDocuments = null;
        }
        map = null;
      }
    }
  }

  /**
   * To sort the list of files with highest values.
   *
   * @param key
   *          the primary key of the map.
   * @return the sorted list.
   */
  protected List<Map.Entry<String, FileOccurrence>> sortFilesByValue(String key) {
    Map<String, FileOccurrence> documentsMap = this.getItems().get(key).getFiles();
    List<Map.Entry<String, FileOccurrence>> documentsList = null;
    if (documentsMap != null) {
      // The reversed comparator puts the highest occurrence first. Writing the result back into
      // the item's insertion-ordered map keeps that order for later reads.
      Map<String, FileOccurrence> documentsNew = new TreeMap<String, FileOccurrence>(
          Collections.reverseOrder(new OccurrenceValueComparator(documentsMap)));
      documentsNew.putAll(documentsMap);
      documentsMap.clear();
      documentsMap.putAll(documentsNew);
      // The list holds the map's own entries in their new order.
      documentsList = new ArrayList<Map.Entry<String, FileOccurrence>>(documentsMap.entrySet());
      documentsNew = null;
    }
    return documentsList;
  }


}
