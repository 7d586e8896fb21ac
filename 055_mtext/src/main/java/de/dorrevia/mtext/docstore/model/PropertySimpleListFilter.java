package de.dorrevia.mtext.docstore.model;

/**
 * String property filter for list filter with metadata property using a simple field filter, e.q. like or not like.
 * 
 */
public class PropertySimpleListFilter extends PropertyListFilter
{
  /**
   * Neither field is checked for null. toString calls mComparison.asOperator(), so it needs a
   * non-null comparison.
   */
  private final ListFilterComparison mComparison;
  private final String               mValue;

  /**
   * Constructor with initialization
   * 
   * @param name metadata property name to apply filter to
   * @param mode filter mode to use
   * @param comparison comparison type to use in query
   * @param value string value to use with comparison on query
   *  
   * @see PropertyListFilter#PropertyListFilter(String, de.dorrevia.mtext.docstore.model.PropertyListFilter.FilterMode)
   */
  public PropertySimpleListFilter(String name, FilterMode mode, ListFilterComparison comparison, String value)
  {
    super(name, mode);
    this.mComparison = comparison;
    this.mValue = value;
  }
  
  /**
   * Constructor with initialization
   * 
   * @param name metadata property name to apply filter to
   * @param comparison comparison type to use in query
   * @param value string value to use with comparison on query
   */  
  public PropertySimpleListFilter(String name, ListFilterComparison comparison, String value)
  {
    // No mode is passed, so the default query mode applies.
    super(name);
    this.mComparison = comparison;
    this.mValue = value;
  }

  /**
   * Get the value of this property list filter
   * 
   * @return filter value
   */
  public String getValue()
  {
    return mValue;
  }

  /**
   * Get the comparison to use with the property value in the query
   * 
   * @return comparison of property filter
   */
  public ListFilterComparison getComparison()
  {
    return mComparison;
  }
  
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((mComparison == null) ? 0 : mComparison.hashCode());
    result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
    return result;
  }

  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!super.equals(object))
      return false;
    PropertySimpleListFilter other = (PropertySimpleListFilter) object;
    // Name, mode and field are compared first by the superclasses. Only then are comparison and
    // value checked.
    return isEqual(mComparison, other.mComparison) && isEqual(mValue, other.mValue);
  }  
  
  /**
   * Get string describing this object
   * 
   * @return string for this object
   */
  public String toString() 
  {
    StringBuilder result = new StringBuilder();
    
    result.append("property filter '");
    result.append(getName());
    // The operator text comes straight from the comparison. With no mode it gives: property filter
    // 'Status', then the operator, then the value, then ' (using default query mode).
    result.append(mComparison.asOperator());
    result.append(mValue);
    result.append("' (using ");
    result.append(FilterMode.toString(getMode()));
    result.append(")");
    
    return result.toString();
  }  
}
