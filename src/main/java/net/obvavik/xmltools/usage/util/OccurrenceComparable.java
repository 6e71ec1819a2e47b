/*
 * Adds an occurrence ordering, beside natural order, which OccurrenceValueComparator uses to sort
 * keys.
 */
package net.obvavik.xmltools.usage.util;

public interface OccurrenceComparable<V> extends Comparable<V> {

    public int compareOccurrenceTo(V value);
}
