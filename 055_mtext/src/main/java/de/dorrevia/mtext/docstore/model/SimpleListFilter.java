package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.BadFilterComparisonException;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

/**
 * Abstract base class for all list filter implementations that are based on comparing field
 * values
 */
public abstract class SimpleListFilter extends ListFilter
{
  /**
   * It is set only in the constructor and has no setter.
   */
  private FilterField mField;
  
  /**
   * Package-private, so only subclasses in this package can extend it. field must not be null, or
   * getType throws NullPointerException.
   */
  SimpleListFilter(FilterField field, FilterFieldType requestedType)
  {
    if (!field.getType().equals(requestedType)) {
      // getClass() gives the concrete subclass name in the message.
      throw new IllegalArgumentException("Illegal field type for " + getClass().getName());
    }
    this.mField = field;
  }

  /**
   * Method to get the name of the field this filter works on
   * 
   * @return name of the field
   */
  public FilterField getField()
  {
    return mField;
  }
  
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((mField == null) ? 0 : mField.hashCode());
    return result;
  }
  
  public boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (!super.equals(object))
      return false;
    
    SimpleListFilter other = (SimpleListFilter) object;
    return isEqual(mField, other.mField);
  }
  
  /**
   * A filter on a field value always restricts results. Subclasses holding value lists override
   * this.
   */
  public boolean isEmpty()
  {
    return false;
  }

  public String toString() 
  {
    return "filter on '" + mField + "' field";
  }
  
  /**
   * comparison must not be null. The exception lists IS_NULL and IS_NOT_NULL as the accepted
   * comparisons.
   */
  protected void checkNullComparisonType(ListFilterComparison comparison) throws BadFilterComparisonException
  {
    if (!comparison.isNullComparisonType()) {
      String[] fc = {FilterComparison.IS_NULL.name(), FilterComparison.IS_NOT_NULL.name()};
      throw new BadFilterComparisonException(fc, comparison.name());
    }
  }
}
