/*
 * Records keyed occurrences whose value, parent and qualifier are set only on a key's first
 * occurrence.
 */
package net.obvavik.xmltools.usage.model;

public class OccurrenceTableExtended extends OccurrenceTable {

	public void addOccurrence(String key, long id, String value, String parent, String qualifier) {
		
      // Keys added through the inherited methods hold plain OccurrenceItems, so this cast would
      // throw ClassCastException for them.
      OccurrenceItemExtended item = 
          (OccurrenceItemExtended)this.getItems().get(key);
      if (item == null) {
        item = new OccurrenceItemExtended(key, value, parent, qualifier);
        this.getItems().put(key, item);
      }
      super.addOccurrence(item, id);
    }
}
