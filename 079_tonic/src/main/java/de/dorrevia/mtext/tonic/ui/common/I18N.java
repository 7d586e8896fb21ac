/*
 * Builds dotted resource keys for UI elements and resolves them through a LocalizedStrings source.
 * Each public accessor fixes an element-type prefix, such as "Action", "Toolbar" or "Dialog", and
 * passes the rest to one key builder. The result is looked up with getString, or with formatString
 * when format parameters are given. The language is only carried along and is not used in the
 * lookup here.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class I18N {

  private final LocalizedStrings mStrings;
  private final Language mLanguage;
  
  public I18N(final LocalizedStrings strings, final Language language) {
    mStrings = strings;
    mLanguage = language;
  }
  
  public String getActionProperty(final Enum code, final Object parameter, final UIElement.Property property) {
    return getUIElementProperty("Action", code, parameter, property);
  }
  
  public String getPropertyAreaProperty(final Enum propertyArea, final UIElement.Property property) {
    return getUIElementProperty("PropertyArea", propertyArea, null, property);
  }

  public String getEditorAreaProperty(final Enum editorArea, final UIElement.Property property) {
    return getUIElementProperty("EditorArea", editorArea, null, property);
  }

  public String getPropertyGroupProperty(final String propertyGroup, final UIElement.Property property) {
    return getUIElementProperty("PropertyGroup", propertyGroup, null, property);
  }

  public String getToolbarProperty(final Enum toolbar, final UIElement.Property property) {
    return getUIElementProperty("Toolbar", toolbar, null, property);
  }

  public String getPropertyValueProperty(final Enum code, final Object parameter, final UIElement.Property property) {
    return getUIElementProperty("Property", code, parameter, property);
  }
  
  /**
   * This is the only accessor that forwards format parameters, so only dialog texts reach
   * formatString.
   */
  public String getDialogProperty(final Enum code, final Object parameter, final UIElement.Property property, final String... params) {
    return getUIElementProperty("Dialog", code, parameter, property, params);
  }
  
  public String getComponentProperty(final Enum code, final Object parameter, final UIElement.Property property) {
    return getUIElementProperty("Component", code, parameter, property);
  }
  
  public String getToolProperty(final Enum code, final Object parameter, final UIElement.Property property) {
    return getUIElementProperty("Tool", code, parameter, property);
  }

  public String getResourceProperty(final Enum resourceType, final UIElement.Property property) {
    return getUIElementProperty("RenderableResource", resourceType, null, property);
  }

  /**
   * Takes the element type and code as raw strings, for callers that have no enum.
   */
  public String getUIElementContainerProperty(final String elementType, final String code, final UIElement.Property property) {
    return getUIElementProperty(elementType, code, null, property);
  }

  /**
   * A null enum code becomes a null string, which leaves the code segment out of the key.
   */
  private String getUIElementProperty(final String elementType, final Enum code, final Object parameter, final UIElement.Property property, final String... params) {
    return getUIElementProperty(elementType, code == null ? null : code.name(), parameter, property, params);
  }
  
  /**
   * Builds "type.code.parameter.PROPERTY", leaving out any null segment. For example, type
   * "Action", code "SAVE", parameter "a-b" and property TITLE give "Action.SAVE.a2Db.TITLE".
   */
  private String getUIElementProperty(final String elementType, final String code, final Object parameter, final UIElement.Property property, final String... params) {
    final StringBuilder propName = new StringBuilder();
    propName.append(elementType);
    propName.append(".");
    if (code != null) {
      propName.append(code);
      propName.append('.');
    }
    // The parameter's toString is sanitised into a key segment. A parameter whose string is empty
    // adds no segment and no dot.
    if (parameter != null) {
      final String paramValue = parameter.toString();
      if (!Utils.isEmpty(paramValue)) {
        // ASCII letters, digits and underscores are kept as they are. Every other character is
        // replaced by its upper-case hex code with no separator, so '-' becomes "2D" and a space
        // becomes "20".
        for (int i = 0; i < paramValue.length(); i++) {
          final char c = paramValue.charAt(i);
          if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
            propName.append(c);
          }
          else if (c >= '0' && c <= '9' || c == '_') {
            propName.append(c);
          }
          else {
            propName.append(Integer.toHexString(c).toUpperCase());
          }
        }
        propName.append(".");
      }
    }
    propName.append(property.name());

    // Empty or absent format parameters mean a plain lookup.
    if (params == null || params.length == 0) {
      return getString(propName.toString());
    }
    else {
      return formatString(propName.toString(), params);
    }
  }
  
  public String getString(final String key) {
    return mStrings.getString(key);
  }

  /**
   * Delegates to the strings source. How the parameters are substituted is decided there.
   */
  public String formatString(final String key, final String... params) {
    return mStrings.formatString(key, params);
  }

  public Language getLanguage() {
    return mLanguage;
  }
}
