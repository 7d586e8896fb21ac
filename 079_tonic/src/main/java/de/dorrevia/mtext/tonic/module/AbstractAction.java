/*
 * Base for UI actions that carry a typed enum code, fixed at construction, and keep their other
 * state in generic UIElement properties. Role, enabled, read-only and selected each have a typed
 * accessor that falls back to a default when the property was never set. Separate raw getters
 * return the unset null for serialization.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

public abstract class AbstractAction<C extends Enum> extends UIElement
{
  /**
   * Sets no properties, so the getters report role BUTTON, enabled, not read-only and not
   * selected.
   */
  public AbstractAction(C code)
  {
    mActionCode = code;
  }

  public AbstractAction(Boolean optional, String id, C actionCode, Role role, Boolean enabled, Boolean visible)
  {
    super(optional, id);
    mActionCode = actionCode;
    setRole(role);
    // A null enabled or visible argument leaves that property unset, so it keeps its default and
    // serializes as absent.
    if (enabled != null)
    {
      setEnabled(enabled);
    }
    if (visible != null)
    {
      setProperty(VISIBLE, visible);
    }
  }

  /**
   * Serialized under the name "code" and typed as a raw Enum, while getCode returns the same value
   * with its generic type.
   */
  @Attribute(name = "code")
  public Enum getActionCode()
  {
    return mActionCode;
  }

  public C getCode()
  {
    return mActionCode;
  }

  public Role getRole()
  {
    Role result = getProperty(ROLE);
    // An action with no role set behaves as a plain button.
    return result == null ? Role.BUTTON : result;
  }

  public void setRole(Role role)
  {
    setProperty(ROLE, role);
  }

  public boolean isEnabled()
  {
    Boolean enabled = getProperty(ENABLED);
    return enabled == null ? true : enabled.booleanValue();
  }

  public void setEnabled(boolean enabled)
  {
    setProperty(ENABLED, Boolean.valueOf(enabled));
  }

  /**
   * Unlike isEnabled, this returns null when nothing was set, so serialization can omit the
   * attribute.
   */
  @Attribute
  public Boolean getEnabled()
  {
    return getProperty(ENABLED);
  }

  @Attribute
  public Boolean getVisible()
  {
    return getProperty(VISIBLE);
  }

  public boolean isReadOnly()
  {
    Boolean value = getProperty(READ_ONLY);
    return value == null ? false : value.booleanValue();
  }

  public void setReadOnly(boolean readOnly)
  {
    setProperty(READ_ONLY, Boolean.valueOf(readOnly));
  }

  public boolean isSelected()
  {
    Boolean selected = getProperty(SELECTED);
    return selected == null ? false : selected.booleanValue();
  }

  public void setSelected(boolean value)
  {
    setProperty(SELECTED, Boolean.valueOf(value));
  }

  public static enum Role
  {
    BUTTON,
    TOGGLE,
    CHECKBOX,
    LIST,
    NUMBER,
    UNIT_VALUE,
    UNIT_VALUE_AND_RELATIVE,
    TABLE_INSERTION_TOOL,
    STYLE_BUTTON,
    COLOR_PICKER,
    IMAGE_PICKER,
    TEXTFIELD_SINGLE_LINE,
    TEXTFIELD_MULTI_LINE,
    SEPARATOR,
    GRID,
    DROPDOWN_BUTTON,
    MENU,
    TABLE_HEADER_MENU,
    BORDER_EDITOR,
    TREE,
    LABEL,
    INDENTS,
    LOCALIZABLE_TEXTFIELD
  };

  public static final UIElement.Property<Boolean> ENABLED = new UIElement.Property<Boolean>("ENABLED");
  public static final UIElement.Property<Boolean> PERMANENTLY_DISABLED = new UIElement.Property<Boolean>("PERMANENTLY_DISABLED");
  public static final UIElement.Property<Boolean> READ_ONLY = new UIElement.Property<Boolean>("READ_ONLY");
  public static final UIElement.Property<Boolean> SELECTED = new UIElement.Property<Boolean>("SELECTED");
  public static final UIElement.Property<Role> ROLE = new UIElement.Property<Role>("ROLE");
  private final C mActionCode;
}
