/*
 * Provides an array-backed, read-only collection of Header objects in which every change (put,
 * remove, signed, sortByName) returns a new Headers and leaves the original untouched. Lookups
 * match names without regard to case. The signer chains signed(), sortByName(), then lcNames() or
 * toCanonical() to build its signing strings.
 */
package net.obvavik.aws;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class Headers extends AbstractCollection<Header> implements Iterable<Header> {

  public static final String ACCEPT = "Accept";
  public static final String AUTHORIZATION = "Authorization";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String HOST = "Host";

  public static final String X_AMZ_CONTENT_SHA256 = "x-amz-content-sha256";
  public static final String X_AMZ_DATE = "x-amz-date";

  private static final Headers EMPTY = new Headers(new Header[]{ });

  private final Header[] headerList;

  private Headers(Header[] headers) {
    this.headerList = headers;
  }

  public static Headers of(Header... headers) {
    return new Headers(headers);
  }

  public static Headers fromMap(Map<String, ?> headers) {
    Header[] h = new Header[headers.size()];
    int i = 0;
    for (var entry : headers.entrySet()) {
       // Order follows the map's iteration order. Every header is marked signed, and
       // Objects.toString turns a null value into "null".
       h[i++] = new Header(entry.getKey(), Objects.toString(entry.getValue()));
    }
    return new Headers(h);
  }

  public static Headers empty() {
    return EMPTY;
  }

  public @Nullable String getValue(String name) {
    Header header = get(name);
    return header != null ? header.value() : null;
  }

  /**
   * Returns the first header whose name matches without regard to case, or null if none matches.
   */
  public @Nullable Header get(String name) {
    for (Header h : headerList) {
      if (h.name().equalsIgnoreCase(name)) {
        return h;
      }
    }
    return null;
  }

  public Headers put(Header header) {
    boolean exists = false;
    int found = -1;
    // The loop does not stop at a match, so if several names match, the last one is replaced. For
    // example, putting "X-Amz-Date" into [Host, x-amz-date] replaces index 1, and the size stays
    // at 2.
    for (int i = 0; i < headerList.length; i++) {
      if (headerList[i].name().equalsIgnoreCase(header.name())) {
        exists = true;
        found = i;
      }
    }
    Header[] copy;
    if (exists) {
      // Replace
      copy = Arrays.copyOf(headerList, headerList.length);
      copy[found] = header;
    } else {
      // Append
      copy = Arrays.copyOf(headerList, headerList.length + 1);
      copy[copy.length - 1] = header;
    }

    return new Headers(copy);
  }

  public Headers put(String name, String value) {
    return this.put(new Header(name, value));
  }

  public Headers remove(String name) {
    // Drops every header whose name matches without regard to case.
    return new Headers(Arrays.stream(headerList)
        .filter(header -> !header.name().equalsIgnoreCase(name))
        .toArray(Header[]::new));
  }

  public Headers signed() {
    return new Headers(Arrays.stream(headerList)
        .filter(Header::isSigned)
        .toArray(Header[]::new));
  }

  /**
   * Keeps the current order, so call sortByName first when the result goes into a signature.
   */
  public List<String> lcNames() {
    return Arrays.stream(headerList)
            .map(Header::lcName)
            .collect(Collectors.toList());
  }

  public Headers sortByName() {
    Header[] copy = Arrays.copyOf(headerList, headerList.length);
    // Sorts by lowercase name, so "x-amz-date", "Host" and "Content-Type" come out as
    // content-type, host, x-amz-date. Arrays.sort on objects is stable, so equal names keep their
    // relative order.
    Arrays.sort(copy, Comparator.comparing(Header::lcName));
    return new Headers(copy);
  }

  public String toCanonical() {
    StringBuilder canonical = new StringBuilder();
    for (Header header : headerList) {
      // Every line, including the last, ends with '\n'. The signer relies on this trailing
      // newline.
      canonical.append(header.toCanonical())
                 .append('\n');
    }
    return canonical.toString();
  }

  @Override
  public Iterator<Header> iterator() {
    return new Iterator<>() {
      private int currentIndex = 0;

      @Override
      public boolean hasNext() {
        return currentIndex < headerList.length;
      }

      @Override
      public Header next() {
        if (currentIndex >= headerList.length) {
          throw new NoSuchElementException();
        }
        return headerList[currentIndex++];
      }
    };
  }

  @Override
  public int size() {
    return headerList.length;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    for (Header header : headerList) {
      s.append(header)
              .append('\n');
    }
    return s.toString();
  }


}
