/*
 * Classifies element names into report categories by looking up each lowercased name in the
 * per-category name lists, falling back to OTHER when no list holds it.
 */
package net.obvavik.xmltools.usage.model;

import java.util.Arrays;

public enum ElementReference {

  STRUCTURAL(1, "Structural", "document;fragment;media-fragment;properties-fragment;section;toc;xref-fragment"),

  METADATA(2, "Metadata", "author;compare;compareto;content;description;diff;displaytitle;documentinfo;fragmentinfo;labels;locator;note;notes;reversexref;reversexrefs;uri;version;versions"),

  BLOCK_LEVEL(3, "Block level", "block;blockxref;caption;cell;hcell;heading;item;list;nlist;para;preformattable"),

  CHARACTER_STYLE(4, "Character-style", "anchor;bold;br;image;inline;italic;link;monospace;sub;sup;underline;xref"),

  CONTEXT_SPECIFIC(5, "Context-specific", "col;property;row;tocref;value"),

  OTHER(6, "Other", "");

  private int id;

  private String name;

  private String[] belongings;

  private ElementReference(int id, String name, String belongings) {
    this.id = id;
    this.name = name;
    // The split lists must stay in ascending order, because getByBelongings looks names up with a
    // binary search.
    this.belongings = belongings.split(";");
  }

  public static ElementReference getByBelongings(String belongings) {
    // Categories are checked in declaration order and the first match wins. The name is lowercased
    // first, so "Para" matches "para" in BLOCK_LEVEL, and a null name throws a
    // NullPointerException.
    for (ElementReference reference : ElementReference.values()) {
      // The belongings lists are sorted, so a binary search can be used
      int position=Arrays.binarySearch(reference.belongings, belongings.toLowerCase());
      if (position>-1) {
        return reference;
      }      
    }
    return OTHER;
  }
  

  /**
   * @return the id
   */
  public int getId() {
    return this.id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the belongings
   */
  public String[] getBelongings() {
    return this.belongings;
  }

}
