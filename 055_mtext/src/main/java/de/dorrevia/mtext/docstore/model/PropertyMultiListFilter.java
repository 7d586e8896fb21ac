package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Multiple value list filter for property values
 */
public class PropertyMultiListFilter extends PropertyListFilter
{
  /**
   * Insertion order is kept and duplicates and nulls are not removed. ArrayList.hashCode depends
   * on order, so [a, b] and [b, a] hash differently.
   */
  private ArrayList<String> mValues = new ArrayList<String>();
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   */
  public PropertyMultiListFilter(String name)
  {
    super(name);
  }

  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param values array of values the list can contain for this property name
   */
  public PropertyMultiListFilter(String name, String[] values)
  {
    super(name);
    // A null array throws NullPointerException. An empty array leaves the list empty, so isEmpty
    // returns true.
    for (String v : values)
    {
      mValues.add(v);
    }
  }
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param values iterator to values the list can contain for this property name
   */
  public PropertyMultiListFilter(String name, Iterator<String> values)
  {
    super(name);
    while (values.hasNext())
    {
      // Drains the iterator, so the caller cannot iterate it again.
      mValues.add(values.next());
    }
  }
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param values list of values the list can contain for this property name
   */
  public PropertyMultiListFilter(String name, List<String> values)
  {
    // The list must not be null. Its elements are copied, so later changes to the caller's list
    // are not seen here.
    this(name, values.iterator());
  }
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param mode The query mode to use
   */
  public PropertyMultiListFilter(String name, FilterMode mode)
  {
    // A null mode means the default query mode.
    super(name, mode);
  }  
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param mode The query mode to use
   * @param values array of values the list can contain for this property name
   */
  public PropertyMultiListFilter(String name, FilterMode mode, String[] values)
  {
    super(name, mode);
    for (String v : values)
    {
      mValues.add(v);
    }
  }
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param mode The query mode to use
   * @param values iterator to values the list can contain for this property name
   */
  public PropertyMultiListFilter(String name, FilterMode mode, Iterator<String> values)
  {
    super(name, mode);
    while (values.hasNext())
    {
      mValues.add(values.next());
    }
  }
  
  /**
   * Constructor for initialization
   * 
   * @param name metadata property name the list must match to
   * @param mode The query mode to use
   * @param values list of values the list can contain for this property name
   */
  public PropertyMultiListFilter(String name, FilterMode mode, List<String> values)
  {
    this(name, mode, values.iterator());
  }

  /**
   * Get number of values for the possible values of this property
   * 
   * @return number of values
   */
  public int valuesCount()
  {
    return mValues.size();
  }
  
  /**
   * Get value at position index
   * 
   * @param index index for the value to get
   * @return value found at index position
   */
  public String getValue(int index)
  {
    return mValues.get(index);
  }
  
  /**
   * Add a list value 
   * 
   * @param value string of value to add to the list
   */
  public void addValue(String value)
  {
    mValues.add(value);
  }

  /**
   * Add a list value at specific index
   * 
   * @param index the index 
   * @param value string of value to add to the list
   */
  public void addValue(int index, String value)
  {
    // The index must lie in 0..valuesCount(), or IndexOutOfBoundsException is thrown.
    mValues.add(index, value);
  }
  
  /**
   * Remove a value from the list of values allowed for this property name
   * 
   * @param index index position of value to remove
   */
  public void removeValue(int index)
  {
    // The int argument selects remove(int index), not remove(Object).
    mValues.remove(index);
  }
  
  /**
   * Get an iterator to the list values 
   * 
   * @return iterator to list values to iterate over
   */
  public Iterator<String> getValues()
  {
    // The iterator runs over the live list. Its remove() changes this filter, and adding values
    // while iterating causes ConcurrentModificationException.
    return mValues.iterator();
  }
  
  /**
   * Get an array of values
   * 
   * @return array with list values 
   */
  public String[] getValuesArray()
  {
    // Returns a new array, so writing to it leaves the filter unchanged.
    return mValues.toArray(new String[mValues.size()]);
  }

  public Object clone()
  {
    // super.clone would share mValues with the original. Copying the list lets the clone's values
    // change on their own. Strings are immutable, so a shallow list copy is enough.
    PropertyMultiListFilter result = (PropertyMultiListFilter)super.clone();
    result.mValues = (ArrayList<String>)mValues.clone();
    return result;
  }  
  
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // mValues is never null in this class; the null check is only defensive.
    result = prime * result + ((mValues == null) ? 0 : mValues.hashCode());
    return result;
  }

  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!super.equals(object))
      return false;
    PropertyMultiListFilter other = (PropertyMultiListFilter) object;
    return isEqual(mValues, other.mValues);
  }  

  /**
   * Overrides SimpleListFilter, which always reports non-empty: a filter without values is empty.
   */
  public boolean isEmpty()
  {
    return mValues.isEmpty();
  }
  
  /**
   * Get string describing this object
   * 
   * @return string for this object
   */
  public String toString() 
  {
    // With name "X", values a and b and no mode, this gives: property filter 'X in 'a', 'b''
    // (using default query mode).
    StringBuilder result = new StringBuilder();
    
    result.append("property filter '");
    result.append(getName());
    result.append(" in ");
    
    Iterator<String> values = getValues();
    while (values.hasNext())
    {
      result.append("'");
      result.append(values.next());
      result.append("'");
      if (values.hasNext())
      {
        result.append(", ");
      }
    }    
    result.append("' (using ");
    result.append(FilterMode.toString(getMode()));
    result.append(")");
    
    return result.toString();
  }  
}
