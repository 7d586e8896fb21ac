/*
 * Wraps a raw ArrayList and casts on each read, so only strings enter through its methods and
 * callers get String values without casts of their own.
 */
package de.dorrevia.mtext.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A typed list for strings.
 */
public class StringList {
  /**
   * Raw list with protected access; a subclass that puts non-String elements here would make get,
   * remove, set, toArray and next throw ClassCastException.
   */
  protected ArrayList data;

  public StringList() {
    data = new ArrayList();
  }

  public StringList(int initCapacity) {
    data = new ArrayList(initCapacity);
  }

  public void add(int index, String item) {
    data.add(index, item);
  }

  public boolean add(String item) {
    return data.add(item);
  }

  public void clear() {
    data.clear();
  }

  public boolean contains(String item) {
    return data.contains(item);
  }

  public void ensureCapacity(int capacity) {
    data.ensureCapacity(capacity);
  }

  public String get(int index) {
    return (String)data.get(index);
  }

  public int indexOf(String item) {
    return data.indexOf(item);
  }

  public boolean isEmpty() {
    return data.isEmpty();
  }

  public int lastIndexOf(String item) {
    return data.lastIndexOf(item);
  }

  public String remove(int index) {
    return (String)data.remove(index);
  }

  public String set(int index, String item) {
    return (String)data.set(index, item);
  }

  public int size() {
    return data.size();
  }

  /**
   * Copies each element by index into a new array, so changes to the array do not change the list.
   */
  public String[] toArray() {
    String[] result = new String[data.size()];

    for (int index = 0; index < result.length; index++) {
      result[index] = (String)data.get(index);
    }

    return result;
  }

  public void trimToSize() {
    data.trimToSize();
  }

  public StringIterator iterator() {
    return new StringIterator(data.iterator());
  }

  /**
   * Offers only hasNext and next, so elements cannot be removed while iterating; next casts each
   * element just as get does.
   */
  public static class StringIterator {
    Iterator mOriginal = null;

    private StringIterator(Iterator iterator) {
      mOriginal = iterator;
    }

    public boolean hasNext() {
      return mOriginal.hasNext();
    }

    public String next() {
      return (String)mOriginal.next();
    }
  }
}
