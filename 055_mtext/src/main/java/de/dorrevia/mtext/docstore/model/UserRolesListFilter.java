package de.dorrevia.mtext.docstore.model;

/**
 * List filter that is used to filter result lists that are seen by a user associated to a specified set
 * of roles 
 */
public class UserRolesListFilter extends PropertyMultiListFilter
{
  /**
   * It is always added to the role values, so entries open to everyone match any user's filter.
   */
  private static final String 	EVERYONE_ROLE = "_everyone_";
  private static final String[] EVERYONES = new String[]{EVERYONE_ROLE};
  
  
  /**
   * Constructor for generating a permission filter that contains only the everyone role.
   * 
   * @param type to generate the property name
   */
  public UserRolesListFilter(UserRolesFilterType type)
  {
    // The superclass copies the array's elements, so the shared static array is never modified.
    super(type.getPropertyName(), EVERYONES);
  }
  
  /**
   * Constructor for generating a permission filter for the given roles. The everyone role is always added.
   * 
   * @param type to generate the property name
   * @param roles roles of a user
   */
  public UserRolesListFilter(UserRolesFilterType type, String[] roles)
  {
    // Null roles count as no roles. The everyone role is appended after the given roles and
    // appears twice if already present.
    super(type.getPropertyName(), roles == null ? new String[0] : roles);
    addValue(EVERYONE_ROLE);

  }
}
