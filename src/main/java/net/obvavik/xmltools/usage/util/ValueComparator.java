/*
 * Orders keys by the natural order of their values in a raw map. Unmapped keys sort first, and key
 * order breaks ties.
 */
package net.obvavik.xmltools.usage.util;

import java.util.Comparator;
import java.util.Map;

public class ValueComparator<T extends Comparable> implements Comparator<T> {

    private Map map;

    public ValueComparator(Map map) {
        this.map = map;
    }

    @Override
    public int compare(T keyA, T keyB) {
        int result = 0;
        if (keyA != null && keyB != null) {
            // These casts throw ClassCastException when a mapped value does not implement
            // Comparable.
            Comparable valueA = (Comparable) map.get(keyA);
            Comparable valueB = (Comparable) map.get(keyB);
            if (valueA == null && valueB == null) {
                result = keyA.compareTo(keyB);
            } else if (valueA == null) {
                result = -1;
            } else if (valueB == null) {
                result = 1;
            } else {
                result = valueA.compareTo(valueB);
                // Falling back to key order stops distinct keys with equal values from comparing
                // as 0, which a TreeMap would treat as one key.
                if (result == 0) {
                    result = keyA.compareTo(keyB);
                }
            }
        } else if (keyA == null) {
            result = -1;
        } else if (keyB == null) {
            result = 1;
        }
        return result;
    }

    public void setMap(Map map) {
        this.map = map;
    }
}
