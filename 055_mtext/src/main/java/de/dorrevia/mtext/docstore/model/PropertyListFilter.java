package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;
import de.dorrevia.mtext.api.PropertyFilter;

/**
 * Property filter for list filter use
 */
public abstract class PropertyListFilter extends SimpleListFilter
{
  /**
   * Filter modes for property filter operations.
   */
  public enum FilterMode
  {
    /**
     * 'in select' query mode
     */
    IS_IN("'in select' query mode"),
    /**
     * 'exists' query mode
     */
    EXISTS("'exists' query mode");

    private final String mDescription;

    FilterMode(String description)
    {
      mDescription = description;
    }

    public String toString()
    {
      return mDescription;
    }

    public static String toString(FilterMode mode)
    {
      // A null mode stands for the default mode, which the constructors accept, so it prints as
      // "default query mode".
      return mode == null ? "default query mode" : mode.toString();
    }
    
    /**
     * Maps the API enum onto this one constant by constant. Null passes through as null, meaning
     * default mode. Any API constant without a case here throws IllegalArgumentException, so a new
     * API mode needs a case added.
     */
    public static FilterMode convert(PropertyFilter.FilterMode mode)
    {
      if (mode == null) {
        return null;
      }
      switch (mode)
      {
        case EXISTS:
          return EXISTS;
        case IS_IN:
          return IS_IN;
        default:
          throw new IllegalArgumentException("Filter mode '" + mode.toString() + "' is not valid property filter mode");
      }
    }
  }
  
  private final String              mName;
  private final FilterMode          mMode;

  /**
   * Constructor with initialization
   * 
   * @param name the metadata property name which must match to the filter
   * @param mode the filter mode to be used or <code>null</code> for default filter use
   */
  public PropertyListFilter(String name, FilterMode mode)
  {
    // The field is fixed to PROPERTY_VALUE, and SimpleListFilter throws unless that field's type
    // is PROPERTY_FIELD.
    super(FilterField.PROPERTY_VALUE, FilterFieldType.PROPERTY_FIELD);
    this.mName = name;
    this.mMode = mode;
  }

  /**
   * Constructor with initialization
   *  
   * @param name the metadata property name which must match to the filter
   */
  public PropertyListFilter(String name)
  {
    this(name, null);
  }

  /**
   * Get metadata property name
   * 
   * @return metadata property name
   */
  public String getName()
  {
    return mName;
  }
  
  /**
   * Get filter mode to be used
   * 
   * @return filter mode
   */
  public FilterMode getMode()
  {
    return mMode;
  }
  
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((mName == null) ? 0 : mName.hashCode());
    // Enum hashCode is identity based and can differ between JVM runs, so this hash suits
    // in-memory use only.
    result = prime * result + ((mMode == null) ? 0 : mMode.hashCode());
    return result;
  }
  
  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (!super.equals(object)) {
      return false;
    }
    PropertyListFilter other = (PropertyListFilter)object;
    // Enum constants are compared by identity; two null (default) modes are equal.
    return isEqual(mName, other.mName) && mMode == other.mMode;
  }

  /**
   * Get string describing this object
   * 
   * @return string for this object
   */
  public String toString() 
  {
    return "filter on '" + mName +"' property (using " + FilterMode.toString(mMode) + ")";
  }  
  
  
  /**
   * Uses the default locale, so results can vary by locale for some letters. Null stays null;
   * "Metadata.ModelRoles" becomes "METADATA.MODELROLES".
   */
  public static String normalizePropertyKey(String key)
  {
    return key == null ? null : key.toUpperCase();
  }

}
