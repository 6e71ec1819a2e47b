/*
 * Holds an ordered array of name/value parameters, where names may repeat, and exposes it as a
 * read-only collection. Lookups scan the array from the start: get and getValue return the first
 * match, while getValues and getAll return every match in their original order. toQueryString
 * joins each parameter's own query form with "&". canonicalize returns a sorted copy ordered by
 * encoded name, then by encoded value.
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

/**
 * An immutable list of parameters.
 */
public final class Parameters extends AbstractCollection<Parameter> implements Iterable<Parameter> {

  /**
   * Shared instance returned by empty(); a zero-length array has no elements that could change.
   */
  private static final Parameters EMPTY = new Parameters(new Parameter[0]);

  private final Parameter[] parameterList;

  private Parameters(Parameter[] parameters) {
    this.parameterList = parameters;
  }

  public static Parameters of(String name, String value) {
    return new Parameters(new Parameter[] {new Parameter(name, value)});
  }

  public static Parameters of(Parameter... parameters) {
    return new Parameters(parameters);
  }

  public static Parameters fromMap(Map<String, ?> parameters) {
    Parameter[] params = new Parameter[parameters.size()];
    int i = 0;
    for (Map.Entry<String, ?> entry: parameters.entrySet()) {
      // Objects.toString turns a null map value into the text "null"; parameter order follows the
      // map's entry-set iteration order.
      params[i++] = new Parameter(entry.getKey(), Objects.toString(entry.getValue()));
    }
    return new Parameters(params);
  }

  public static Parameters empty() {
    return EMPTY;
  }

  public @Nullable String getValue(String name) {
    // Only the first parameter with this name is used, so later duplicates are ignored here.
    Parameter p = get(name);
    return p != null ? p.value() : null;
  }

  /**
   * Gives an empty list when no name matches, and a new list on each call.
   */
  public List<String> getValues(String name) {
    return Arrays.stream(this.parameterList)
        .filter(p -> p.name().equals(name))
        .map(Parameter::value)
        .collect(Collectors.toList());
  }

  public @Nullable Parameter get(String name) {
    // Linear scan with exact, case-sensitive String.equals matching on names.
    for (Parameter p : this.parameterList) {
      if (p.name().equals(name)) return p;
    }
    return null;
  }

  /**
   * Keeps the original order; with no match it returns a new empty instance rather than the shared
   * EMPTY.
   */
  public Parameters getAll(String name) {
    return Parameters.of(Arrays.stream(this.parameterList)
        .filter(p -> p.name().equals(name))
        .toArray(Parameter[]::new));
  }

  @Override
  public Iterator<Parameter> iterator() {
    // remove() is not overridden, so the default Iterator.remove throws
    // UnsupportedOperationException.
    return new Iterator<>() {
      private int currentIndex = 0;

      @Override
      public boolean hasNext() {
        return this.currentIndex < parameterList.length;
      }

      @Override
      public Parameter next() {
        // The Iterator contract requires NoSuchElementException once the elements are used up.
        if (this.currentIndex >= parameterList.length) {
          throw new NoSuchElementException();
        }
        return parameterList[this.currentIndex++];
      }
    };
  }

  @Override
  public int size() {
    return this.parameterList.length;
  }

  /**
   * @return the list of parameters as a querystring.
   */
  public String toQueryString() {
    StringBuilder q = new StringBuilder();
    for (Parameter p : this.parameterList) {
      // The separator goes only between parameters, so query forms x and y give "x&y" and an empty
      // list gives "".
      if (q.length() > 0) {
        q.append("&");
      }
      q.append(p.toQueryString());
    }
    return q.toString();
  }

  @Override
  public String toString() {
    return toQueryString();
  }

  /**
   * Returns a new set of canonicalized parameters - sorted by encoded names and then by encoded values.
   *
   * @return the new set of canonicalized parameters
   */
  public Parameters canonicalize() {
    // Sorting a copy leaves this instance's order untouched.
    Parameter[] params = Arrays.copyOf(this.parameterList, this.parameterList.length);
    // Arrays.sort is stable for objects, so parameters equal in both encoded name and value keep
    // their relative order.
    Arrays.sort(params, Comparator.comparing(Parameter::encodedName)
        .thenComparing(Parameter::encodedValue));
    return new Parameters(params);
  }
}
