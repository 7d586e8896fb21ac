/*
 * Declares the accessibility style property ROLE, a RoleType with a null starting value that is
 * converted by RoleTypeConverter. It is listed in ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface AccessibilityProperties
{
  public static final String ID = "AccessibilityPropertyGroup";
  
  //@formatter:off
  
  public static final Property<RoleType, AccessibilityPropertyGroup> ROLE
                                     = new Property("AccessibilityPropertyGroup", "Accessibility.ROLE", RoleType.class, null,    "Role", new RoleTypeConverter(), 5);

  // ALL gathers the group's properties in one array, here only ROLE.
  public static final Property[] ALL = {AccessibilityProperties.ROLE};

}
