package de.dorrevia.mtext.api;

/**
 * The FilterComparison specifies the comparison to be performed by a filter condition.
 * <p>
 *  The comparison is related only to the left hand side of the condition, which has
 *  the following modes:
 *  <ul>
 *   <li> EQUAL: Hand side must be equal the right hand side</li>
 *   <li> NOT_EQUAL: Hand side must not be equal the right hand side</li>
 *   <li> LESS: Hand side must be less the right hand side</li>
 *   <li> LESS_OR_EQUAL: Hand side must be less or equal the right hand side</li>
 *   <li> GREATER: Hand side must be greater the right hand side</li>
 *   <li> GREATER_OR_EQUAL: Hand side must be grater or equal the right hand side</li>
 *   <li> LIKE: Hand side must be like the right hand side</li>
 *   <li> NOT_LIKE: Hand side must not be like the right hand side</li>
 *   <li> OLDER_THAN: Hand side must be older than the given value</li>
 *   <li> IS_NULL: Hand side must be null</li>
 *   <li> IS_NOT_NULL: Hand side must be not null</li>
 *  </ul>
 * </p>
 */
public class FilterComparison
{
  protected static final int HASH_PRIME = 31;
  
  /**
   * The idents run from 0 to 10 without gaps; ident and ordinal return them, and fromIdent maps
   * them back.
   */
  public static final int EQUAL_ID             = 0;
  public static final int NOT_EQUAL_ID         = 1;
  public static final int LESS_ID              = 2;
  public static final int LESS_OR_EQUAL_ID     = 3;
  public static final int GREATER_ID           = 4;
  public static final int GREATER_OR_EQUAL_ID  = 5;
  public static final int LIKE_ID              = 6;
  public static final int NOT_LIKE_ID          = 7;
  public static final int OLDER_THAN_ID        = 8;
  public static final int IS_NULL_ID           = 9;
  public static final int IS_NOT_NULL_ID       = 10;
  
  /**
   * These bounds, fromIdent and the constants below must be updated together when a comparison is
   * added.
   */
  static final int FIRST_ID = EQUAL_ID;
  static final int LAST_ID  = IS_NOT_NULL_ID;
  
  public static final FilterComparison EQUAL             = new FilterComparison(EQUAL_ID, "Equal",  "=");
  public static final FilterComparison NOT_EQUAL         = new FilterComparison(NOT_EQUAL_ID, "NotEqual", "!=");
  public static final FilterComparison LESS              = new FilterComparison(LESS_ID,  "LessThan", "<");
  public static final FilterComparison LESS_OR_EQUAL     = new FilterComparison(LESS_OR_EQUAL_ID, "LessOrEqual", "<=");
  public static final FilterComparison GREATER           = new FilterComparison(GREATER_ID, "GreaterThan", ">");
  public static final FilterComparison GREATER_OR_EQUAL  = new FilterComparison(GREATER_OR_EQUAL_ID, "GreaterOrEqual", ">=");
  public static final FilterComparison LIKE              = new FilterComparison(LIKE_ID,  "Like", "like");
  public static final FilterComparison NOT_LIKE          = new FilterComparison(NOT_LIKE_ID,  "NotLike", "not like");
  public static final FilterComparison OLDER_THAN        = new FilterComparison(OLDER_THAN_ID, "OlderThan", "older than");
  public static final FilterComparison IS_NULL           = new FilterComparison(IS_NULL_ID, "IsNull", "is null");
  public static final FilterComparison IS_NOT_NULL       = new FilterComparison(IS_NOT_NULL_ID,  "IsNotNull", "is not null");
  
  private final int mIdent;
  
  private final String mName;
  
  private final String mOperator;  
  
  /**
   * Private, so only the eleven constants exist, but equals still compares the idents.
   */
  private FilterComparison(int ident, String name, String operator)
  {
    mIdent = ident;
    mName = name;
    mOperator = operator;
  }

  public int hashCode()
  {
    // Example: LIKE hashes to 31 + 6 = 37, so distinct idents always give distinct hashes.
    return HASH_PRIME + mIdent;
  }

  public boolean equals(Object object)
  {
    if (this == object) {
      return true;
    }
    if (object == null) {
      return false;
    }
    if (getClass() != object.getClass()) {
      return false;
    }
    FilterComparison other = (FilterComparison) object;
    return mIdent == other.mIdent;
  }

  public String toString()
  {
    return mName;
  }
  
  public int ident()
  {
    return mIdent;
  }
  
  public String asOperator()
  {
    return mOperator;
  }
  
  public String name()
  {
    return mName;
  }
  
  public int ordinal()
  {
    // The same as ident, in the style of Enum.ordinal for this enum-like class.
    return mIdent;
  }
  
  public boolean isNullComparisonType()
  {
    return (mIdent == IS_NULL_ID) || (mIdent == IS_NOT_NULL_ID);
  }
  
  public boolean isStringComparisonType()
  {
    // True for everything except the two null checks and OLDER_THAN; for example, LIKE counts but
    // IS_NULL does not.
    return !isNullComparisonType() && (mIdent != OLDER_THAN_ID);
  }
  
  public static FilterComparison fromIdent(int ident)
  {
    switch (ident) {
    case EQUAL_ID:
      return EQUAL;
    case NOT_EQUAL_ID:
      return NOT_EQUAL;
    case LESS_ID:
      return LESS;
    case LESS_OR_EQUAL_ID:
      return LESS_OR_EQUAL;
    case GREATER_ID:
      return GREATER;
    case GREATER_OR_EQUAL_ID:
      return GREATER_OR_EQUAL;
    case LIKE_ID:
      return LIKE;
    case NOT_LIKE_ID:
      return NOT_LIKE;
    case OLDER_THAN_ID:
      return OLDER_THAN;
    case IS_NULL_ID:
      return IS_NULL;
    case IS_NOT_NULL_ID:
      return IS_NOT_NULL;
    default:
      // An unknown ident such as 11 or -1 throws instead of returning null.
      throw new IndexOutOfBoundsException("Invalid comparision type: " + ident);
    }
  }
}
