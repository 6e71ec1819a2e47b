package net.obvavik.xmltools.usage.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map keys by the occurrence ordering of their mapped values, with unmapped keys sorting
 * first and key order between two unmapped keys.
 */
public class OccurrenceValueComparator<K extends Comparable<K>, V extends OccurrenceComparable<V>> implements Comparator<K> {

    private Map<K, V> map;

    public OccurrenceValueComparator(Map<K, V> map) {
        this.map = map;
    }

    @Override
    public int compare(K keyA, K keyB) {
        int result = 0;
        if (keyA != null && keyB != null) {
            V valueA = map.get(keyA);
            V valueB = map.get(keyB);
            // Only when both values are missing is key order used; an unmapped key sorts first.
            if (valueA == null && valueB == null) {
                result = keyA.compareTo(keyB);
            } else if (valueA == null) {
                result = -1;
            } else if (valueB == null) {
                result = 1;
            } else {
                result = valueA.compareOccurrenceTo(valueB);
            }
        } else if (keyA == null) {
            result = -1;
        } else if (keyB == null) {
            result = 1;
        }
        return result;
    }

    public void setMap(Map<K, V> map) {
        this.map = map;
    }

}
