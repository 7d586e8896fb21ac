/*
 * A concrete UI action: an enum code plus optional parameter, shortcut, localizable title and
 * description, icons and toolbar priority, all stored as properties. Running it hands the action
 * to its ActionHandler. Icon names are stored with an "mtx:" prefix until resolveCustomIcons looks
 * them up and replaces them with "uri:" values. localize refreshes the displayed title and
 * description for a language. Equality and hashing depend only on the code and the parameter, and
 * equalAction compares the same pair with ANY_PARAMETER as a wildcard.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.resource.ResourceLoaderImageContext;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import java.util.List;

public class Action<C extends Enum> extends AbstractAction<C>
{
  /**
   * Receiver for perform; it can be supplied by the constructor or replaced later through
   * setActionHandler.
   */
  private ActionHandler<C> mHandler;

  public Action(ActionHandler<C> handler, C code)
  {
    super(code);
    mHandler = handler;
  }

  /**
   * Each null argument leaves its property unset, so defaults and serialization see it as absent.
   */
  public Action(Boolean optional, String name, Enum actionCode, Role role, Boolean enabled, Boolean visible, Object parameter, Shortcut shortcut, Boolean global, String script,
      Localizable title, Localizable description, Integer toolbarPriority, String icon, String disabledIcon, String selectedIcon)
  {
    super(optional, name, (C) actionCode, role, enabled, visible);
    if (parameter != null)
    {
      setProperty(PARAMETER, parameter);
    }
    // The script shares the PARAMETER slot and is written after the parameter, so a non-null
    // script replaces any parameter; getScript only returns the slot's value when it is a String.
    if (script != null)
    {
      setProperty(PARAMETER, script);
    }
    if (shortcut != null)
    {
      setProperty(SHORTCUT, shortcut);
    }
    if (global != null)
    {
      setProperty(GLOBAL, global);
    }
    if (title != null)
    {
      setProperty(LOCALIZABLE_TITLE, title);
      // The plain title text is fixed for the current context language now; localize can later
      // overwrite it for another language.
      setProperty(TITLE, title.getValue(LanguageContext.get()));
    }
    if (description != null)
    {
      setProperty(LOCALIZABLE_DESCRIPTION, description);
      setProperty(DESCRIPTION, description.getValue(LanguageContext.get()));
    }
    if (toolbarPriority != null)
    {
      setProperty(TOOLBAR_PRIORITY, toolbarPriority);
    }
    if (icon != null)
    {
      // The "mtx:" prefix marks an unresolved icon name; getIcon strips it again, and
      // resolveCustomIcon swaps it for a "uri:" value.
      setProperty(SMALL_ICON, "mtx:" + icon);
    }
    if (disabledIcon != null)
    {
      setProperty(DISABLED_SMALL_ICON, "mtx:" + disabledIcon);
    }
    if (selectedIcon != null)
    {
      setProperty(SELECTED_SMALL_ICON, "mtx:" + selectedIcon);
    }
    // Runs after the base constructor has applied the visible argument, so an action with a null
    // code or EXECUTE_ACTION_LINK is always hidden whatever was passed.
    if (actionCode == null || actionCode == ActionCode.EXECUTE_ACTION_LINK)
    {
      setProperty(VISIBLE, Boolean.valueOf(false));
    }
  }

  public static Action newSeparator()
  {
    // A separator is not optional, has no name, uses the NULL code and SEPARATOR role, is not
    // global and has toolbar priority 0.
    return new Action<>(Boolean.valueOf(false), null, ActionCode.NULL, AbstractAction.Role.SEPARATOR, null, null, null, null, Boolean.valueOf(false), null, null, null,
        Integer.valueOf(0), null, null, null);
  }

  public void setActionHandler(ActionHandler<C> handler)
  {
    mHandler = handler;
  }

  public void perform()
  {
    // Needs a handler, either from the two-argument constructor or from setActionHandler.
    mHandler.performAction(this);
  }

  @Attribute
  public Object getParameter()
  {
    return getProperty(PARAMETER);
  }

  public String getScript()
  {
    Object result = getParameter();
    if (result instanceof String)
    {
      return (String) result;
    }
    return null;
  }

  @Attribute
  @MultiConverter(LocalizableConverter.class)
  public Localizable getTitle()
  {
    return getProperty(LOCALIZABLE_TITLE);
  }

  @Attribute
  @MultiConverter(LocalizableConverter.class)
  public Localizable getDescription()
  {
    return getProperty(LOCALIZABLE_DESCRIPTION);
  }

  @Override
  public boolean localize(Language language)
  {
    Localizable title = getTitle();
    boolean result = false;
    if (title != null)
    {
      String value = title.getValue(language);
      if (value != null)
      {
        setProperty(TITLE, value);
        result = true;
      }
    }
    Localizable description = getDescription();
    if (description != null)
    {
      String value = description.getValue(language);
      if (value != null)
      {
        setProperty(DESCRIPTION, value);
        result = true;
      }
    }
    return result;
  }

  public boolean resolveCustomIcons()
  {
    boolean result = resolveCustomIcon(SMALL_ICON);
    if (resolveCustomIcon(DISABLED_SMALL_ICON))
    {
      result = true;
    }
    if (resolveCustomIcon(SMALL_ICON))
    {
      result = true;
    }
    if (resolveCustomIcon(DISABLED_SMALL_ICON))
    {
      result = true;
    }
    if (resolveCustomIcon(SELECTED_SMALL_ICON))
    {
      result = true;
    }
    return result;
  }

  private boolean resolveCustomIcon(Property property)
  {
    Object value = getProperty(property);
    if (value instanceof String)
    {
      String icon = (String) value;
      if (icon.startsWith("mtx:"))
      {
        ResourceLoaderImageContext context = ContextRegistry.getInstance().get(ResourceLoaderImageContext.class);
        DocumentName resourceName = new DocumentName(FolderName.fromPath("ui/icons"), icon.substring(4).replace('/', '\\'));
        FolderName base = BaseContext.checkBase(null);
        FolderName config = FolderName.fromProjectName("Configuration");
        context.resolveIconURL(base == null ? new FolderName[] { config } : new FolderName[] { base, config }, resourceName.toReference(), (uri) -> {
          if (uri != null)
          {
            setProperty(property, "uri:" + uri);
          }
        });
        return true;
      }
    }
    return false;
  }

  public void clearParameter()
  {
    clearProperty(PARAMETER);
  }

  @Attribute
  public Shortcut getShortcut()
  {
    return getProperty(SHORTCUT);
  }

  @Attribute
  public Boolean getGlobal()
  {
    return getProperty(GLOBAL);
  }

  public boolean isGlobal()
  {
    // An unset GLOBAL property counts as not global.
    return Boolean.TRUE.equals(getGlobal());
  }

  @Attribute
  public Integer getToolbarPriority()
  {
    return getProperty(TOOLBAR_PRIORITY);
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append(getActionCode());
    Object param = getParameter();
    if (param != null)
    {
      result.append("(");
      result.append(param);
      result.append(")");
    }
    return result.toString();
  }

  public String getIcon()
  {
    String property = getProperty(SMALL_ICON);
    // Returns null once the icon has been resolved to a "uri:" value or was never set.
    return (property != null && property.startsWith("mtx:")) ? property.substring(4) : null;
  }

  public String getDisabledIcon()
  {
    String property = getProperty(DISABLED_SMALL_ICON);
    return (property != null && property.startsWith("mtx:")) ? property.substring(4) : null;
  }

  public String getSelectedIcon()
  {
    String property = getProperty(SELECTED_SMALL_ICON);
    return (property != null && property.startsWith("mtx:")) ? property.substring(4) : null;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    C code = getCode();
    result = prime * result + ((code == null) ? 0 : code.hashCode());
    Object parameter = getProperty(PARAMETER);
    if (parameter != null)
    {
      result = prime * result + parameter.hashCode();
    }
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Action other = (Action) obj;
    // Enum codes are singletons, so identity is enough to compare them.
    if (getCode() != other.getCode())
    {
      return false;
    }
    Object thisParameter = getProperty(PARAMETER);
    Object otherParameter = other.getProperty(PARAMETER);
    if (thisParameter == null)
    {
      return otherParameter == null;
    }
    return thisParameter.equals(otherParameter);
  }

  public boolean equalAction(C code, Object parameter)
  {
    if (!getCode().equals(code))
    {
      return false;
    }
    return equalParameter(parameter);
  }

  /**
   * Sentinel detected by identity; passing it to equalParameter skips the parameter comparison.
   */
  public static final Object ANY_PARAMETER = new Object();

  public boolean equalParameter(Object parameter)
  {
    if (parameter == ANY_PARAMETER)
    {
      return true;
    }
    Object thisParameter = getProperty(PARAMETER);
    if (thisParameter == null)
    {
      // With no stored parameter, only a null argument matches.
      return parameter == null;
    }
    return thisParameter.equals(parameter);
  }

  public static final Property<Object> PARAMETER = new Property<Object>("PARAMETER");
  public static final Property<Shortcut> SHORTCUT = new Property<Shortcut>("SHORTCUT");
  public static final Property<String> SHORTCUT_DESCRIPTION = new Property<String>("SHORTCUT_DESCRIPTION");
  public static final Property<Boolean> GLOBAL = new Property<Boolean>("GLOBAL");
  public static final Property<String> TITLE = new Property<String>("TITLE");
  public static final Property<String> SMALL_ICON = new Property<String>("SMALL_ICON");
  public static final Property<String> DISABLED_SMALL_ICON = new Property<String>("DISABLED_SMALL_ICON");
  public static final Property<String> SELECTED_SMALL_ICON = new Property<String>("SELECTED_SMALL_ICON");
  public static final Property<String> DESCRIPTION = new Property<String>("DESCRIPTION");
  public static final Property<List<Object>> VALUES = new Property<List<Object>>("VALUES");
  public static final Property<Object> STYLE = new Property<Object>("STYLE");
  public static final Property<Localizable> LOCALIZABLE_TITLE = new Property<Localizable>("LOCALIZABLE_TITLE");
  public static final Property<Localizable> LOCALIZABLE_DESCRIPTION = new Property<Localizable>("LOCALIZABLE_DESCRIPTION");
  public static final Property<Integer> TOOLBAR_PRIORITY = new Property<Integer>("PRIORITY");
  public static final Property<String> ICON_PREFIX = new Property<String>("ICON_PREFIX");
}
