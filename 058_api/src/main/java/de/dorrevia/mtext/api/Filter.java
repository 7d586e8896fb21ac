package de.dorrevia.mtext.api;

/**
 * Base class of all filter types.
 * <p>
 *  A filter consists of a set of attribute filters against attributes of the
 *  resources to be listed. A resource is only included in the result list if it
 *  matches all conditions of the attribute filter. Therefore the conditions
 *  are logically concatenated by AND operations.
 * </p>
 */
public abstract class Filter implements Cloneable
{
  protected static final int HASH_PRIME = 31;
  
  public abstract boolean isEmpty();
  
  /**
   * Returns a copy of this filter.
   * 
   * @return The copy.
   */
  public Object clone()
  {
    // use the Object clone which makes a shallow copy
    try {
      // Shallow copy, so mutable fields held by subclasses are shared with the clone.
      return super.clone();
    }
    catch (CloneNotSupportedException except) {
      // should not occur because we implement Cloneable
      throw new UnsupportedOperationException(except);
    }
  }
  
  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (object == null) {
      return false;
    }
    // Only class identity is compared here, so instances of different subclasses are never equal;
    // overriding classes must compare their own fields.
    if (getClass() != object.getClass()) {
      return false;
    }
    // assumption: the object type is identical
    return true;
  }
  
  public int hashCode()
  {
    // The same value for every instance, which stays consistent with equals comparing only the
    // class.
    return HASH_PRIME; // should be overridden by derived classes
  }
  
  protected boolean isEqual(Object objectA, Object objectB)
  {
    // Null-safe: two nulls are equal, and null never equals a non-null value.
    if (objectA == null)
      return objectB == null;
    
    return objectA.equals(objectB);
  }
  
  public abstract String toFilterString();

  /**
   * Creates a filter instance from the specified filter expression.
   * 
   * @param filterExpression filter expression to be parsed
   * @throws FilterParseException if the parsing fails
   */ 
  public static Filter valueOf(String filterExpression)
    throws FilterParseException
  {
    FilterScanner scanner = new FilterScanner(filterExpression);
    FilterGrammar g = new FilterGrammar(scanner);
    // Parsing must run before getResult is read.
    g.start();
    Filter result = g.getResult();
    return result;
  }
}
