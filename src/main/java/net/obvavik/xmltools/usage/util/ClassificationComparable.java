/*
 * Adds a classification ordering, separate from natural order, which ClassificationComparator
 * uses.
 */
package net.obvavik.xmltools.usage.util;

public interface ClassificationComparable<V> extends Comparable<V> {

    public int compareClassificationTo(V value);
}
