package de.dorrevia.mtext.docstore.model;

/**
 * Base class of all list filters of the document store. Instances of one class are equal when
 * the fields that the subclasses compare are equal.
 */
public abstract class ListFilter implements Cloneable
{
  /**
   * True when the filter does not restrict the result.
   */
  public abstract boolean isEmpty();

  public Object clone()
  {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException except) {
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
    return getClass() == object.getClass();
  }

  public int hashCode()
  {
    return 31;
  }

  protected boolean isEqual(Object objectA, Object objectB)
  {
    if (objectA == null)
      return objectB == null;
    return objectA.equals(objectB);
  }
}
