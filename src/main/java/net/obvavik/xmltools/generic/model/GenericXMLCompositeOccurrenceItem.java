package net.obvavik.xmltools.generic.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.obvavik.xmltools.model.OccurrenceItemAbstract;

/**
 * The object which contains the unique items (ids) and the occurrence.
 * 
 * The best way to use it. Let say you try to find all the XPaths with the respective value:
 * <p>
 * 
 * <pre>
 *  name
 *   + firstName
 *         + first one
 *         + second one
 *   + lastName
 *        + first one
 * </pre>
 * 
 * In this example, the {@code name} key would be the key of the parent item for children {@code firstName} and
 * {@code lastName}. ALl children are stored in {@link #getInterconnectedItems()}.
 * <p>
 * So, the {@code name} item will have 2 children (with {@code firstName} and {@code lastName}).
 * <p>
 * Then, the {@code firstName} item will have 2 children ({@code first one} and {@code second one}) and
 * {@code lastName} will have one children ({@code first one})
 * 
 */
public class GenericXMLCompositeOccurrenceItem extends OccurrenceItemAbstract<String, GenericXMLCompositeOccurrenceItem> {
  /**
   * Containing all the children items linked to the current item.
   */
  private Map<String, GenericXMLCompositeOccurrenceItem> interconnectedItems;

  /**
   * Containing all the unique element id for this node.
   */
  private Set<String> uniqueItems;

  /**
   * Initiate the item.
   *
   * @param id
   *          the id of the item.
   */
  public GenericXMLCompositeOccurrenceItem(String id) {
    this.setId(id);
    this.setOccurrence(0);
    // Children keep first-seen order until a table sorts them; unique ids are kept sorted.
    this.setInterconnectedItems(new LinkedHashMap<String, GenericXMLCompositeOccurrenceItem>());
    this.setUniqueItems(new TreeSet<String>());
  }

  /**
   * To add a new occurrence for the current item.
   *
   * @param interconnectedItemsIds
   *          the ids of the children, if any. E.g. this item has for key {@code name}. Then to add a new occurrence for
   *          children {@code first name}, the value of this param should be: {@code addOccurrence("first name");}. In
   *          the same way with more children: {@code addOccurrence("first name", "type");}.
   */
  public void addOccurrence(String... interconnectedItemsIds) {
    // Every call counts, even with no ids. Only the first id is used at this level and the rest go
    // down a level: ("a","b") adds 1 here, 1 to child a and 1 to a's child b.
    this.setOccurrence(this.getOccurrence() + 1);

    if (interconnectedItemsIds != null && interconnectedItemsIds.length > 0) {
      String interconnectedItemsId = interconnectedItemsIds[0];
      // A null first id ends the descent, and any ids after it are dropped.
      if (interconnectedItemsId != null) {
        // Mirrors the child keys, so its size is the number of distinct direct children.
        this.getUniqueItems().add(interconnectedItemsId);
        GenericXMLCompositeOccurrenceItem interconnectedItem = this.getInterconnectedItems().get(interconnectedItemsId);
        if (interconnectedItem != null) {
          // With one id left, copyOfRange gives an empty array, which ends the recursion at the
          // child.
          interconnectedItem.addOccurrence(Arrays.copyOfRange(interconnectedItemsIds, 1, interconnectedItemsIds.length));
        } else {
          interconnectedItem = new GenericXMLCompositeOccurrenceItem(interconnectedItemsId);
          interconnectedItem.addOccurrence(Arrays.copyOfRange(interconnectedItemsIds, 1, interconnectedItemsIds.length));
          this.getInterconnectedItems().put(interconnectedItemsId, interconnectedItem);
        }
      }
    }
  }

  /**
   * Return the number of unique items for this node.
   *
   * @return the number of unique items for this node
   */
  public int getNumbersOfUniquesItem() {
    return this.getUniqueItems().size();
  }

  /*
   * =================================================================
   * Getters / Setters
   * =================================================================
   */

  public Map<String, GenericXMLCompositeOccurrenceItem> getInterconnectedItems() {
    return this.interconnectedItems;
  }

  public void setInterconnectedItems(Map<String, GenericXMLCompositeOccurrenceItem> interconnectedItems) {
    this.interconnectedItems = interconnectedItems;
  }

  public Set<String> getUniqueItems() {
    return this.uniqueItems;
  }

  public void setUniqueItems(Set<String> uniqueItems) {
    this.uniqueItems = uniqueItems;
  }

}
