package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.BadFilterComparisonException;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

import java.text.MessageFormat;

/**
 * String based list filter with a comparison mechanism for string values
 */
public class StringListFilter extends SimpleListFilter
{
  private final ListFilterComparison mComparison;
  private final String               mValue;
  private final boolean              mCaseSensitive;
  private final boolean              mExactMatch;
  
  /**
   * Constructor using the fields name for the filter and a comparisonType
   * 
   * @param field field on which to apply the filter
   * @param comparison comparison to apply between field value and
   *          value. Must be a null comparison 
   */  
  public StringListFilter(FilterField field, ListFilterComparison comparison)
  {
    // This form is only for null comparisons. The value stays null and both flags are false.
    super(field, FilterFieldType.STRING_FIELD);
    // This check runs before checkNullComparisonType, so a null comparison fails with this
    // message.
    if (comparison == null) {
      throw new NullPointerException("Comparison type may not be null.");
    }
    checkNullComparisonType(comparison);
    this.mComparison = comparison;
    this.mValue = null;
    this.mCaseSensitive = false;
    this.mExactMatch = false;
  }    

  /**
   * Constructor using the fields name for the filter,
   * a comparisonType, a value and a case sensitive-property.
   * 
   * @param field field on which to apply the filter
   * @param comparison comparison to apply between field value and
   *          value
   * @param value constant to compare with the field value
   * @param caseSensitive predicts whether the list filter is case sensitive or not
   * @param exactMatch predicts whether the list filter uses an exact match or not
   */
  public StringListFilter(FilterField field, ListFilterComparison comparison,
                          String value, boolean caseSensitive, boolean exactMatch)
  {
    super(field, FilterFieldType.STRING_FIELD);
    if (comparison == null) {
      throw new NullPointerException("Comparison type may not be null.");
    }    
    // A null value is accepted only with a null comparison. The checked exception is rethrown as
    // NullPointerException because the constructor declares no checked exceptions.
    if (value == null) {
      try
      {
        checkNullComparisonType(comparison);
      }
      catch (BadFilterComparisonException e)
      {
        // MessageFormat fills {0} and {1} with the IS_NULL and IS_NOT_NULL names.
        String msg = 
          MessageFormat.format(
              "Search value may not be null or comparison type must be null-comparison: [{0},{1}]",
              FilterComparison.IS_NULL.name(),FilterComparison.IS_NOT_NULL.name());
        throw new NullPointerException(msg);
      }
    }
    this.mComparison = comparison;
    this.mValue = comparison.isNullComparisonType() ? null : value;  // remove value for null comparisons, as it would otherwise affect hash and equals
    this.mCaseSensitive = caseSensitive;
    this.mExactMatch = exactMatch;
  }    
  

  /**
   * Access method to get the value to compare with the content of a field 
   * 
   * @return the value to compare with the content of a field
   */
  public String getValue()
  {
    return mValue;
  }
  
  /**
   * Access method to get the case-sensitive property
   * 
   * @return true if the filter is case-sensitive, else false
   */
  public boolean isCaseSensitive()
  {
    return mCaseSensitive;
  }
  
  /**
   * Access method to get the exact-match property
   * 
   * @return true if the filter should match exactly, else false
   */
  public boolean isExactMatch()
  {
    return mExactMatch;
  }
  
  /**
   * Access method to get the comparison to apply to the content of a field 
   * 
   * @return the comparison to apply as comparison
   */
  public ListFilterComparison getComparison()
  {
    return mComparison;
  }

  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (mCaseSensitive ? 1231 : 1237);
    result = prime * result + ((mComparison == null) ? 0 : mComparison.hashCode());
    result = prime * result + (mExactMatch ? 1231 : 1237);
    result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
    return result;
  }
  
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!super.equals(object))
      return false;
    StringListFilter other = (StringListFilter) object;
    return isEqual(mComparison, other.mComparison) &&
           isEqual(mValue, other.mValue) &&
           mExactMatch == other.mExactMatch &&
           mCaseSensitive == other.mCaseSensitive;
  }

  public String toString() 
  {
    StringBuffer result = new StringBuffer("filter '");
    result.append(getField());
    result.append(mComparison.asOperator());
    // For null comparisons the value is already null from the constructor. The result is then only
    // the field and the operator.
    if (mValue != null && !mComparison.isNullComparisonType())
    {
      result.append(mValue);
    }
    result.append("'");
    
    return result.toString();
  }
}
