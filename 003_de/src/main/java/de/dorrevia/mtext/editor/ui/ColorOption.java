package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.Option;

/**
 * Option holding a color value.
 * 
 *
 */
public class ColorOption extends Option {

  /**
   * Null stands for the default color. setValue only produces null when mAllowDefault is true.
   */
  private Color mColor;
  private final boolean mAllowDefault;

  /**
   * Creates a color option with name and help text.
   * 
   * @param name the option name.
   * @param description short description of the option content.
   * @param allowDefault true if option may also contain "default" values.
   * @param color the color value.
   */
  public ColorOption(String name, String description, boolean allowDefault,
      Color color) {
    super(name, description);
    mColor = color;
    mAllowDefault = allowDefault;
  }

  /**
   * Creates a color option with name and help text.
   * 
   * @param name the option name.
   * @param description short description of the option content.
   * @param allowDefault true if option may also contain "default" values.
   * @param color the color value.
   * @param persistent true if option is persistent, else false.
   */
  public ColorOption(String name, String description, boolean allowDefault,
      Color color, boolean persistent) {
    super(name, description, persistent);
    mColor = color;
    mAllowDefault = allowDefault;
  }

  /**
   * Creates a color option with name and help text as well as initialization
   * values.
   * 
   * @param name the option name.
   * @param description short description of the option content.
   * @param allowDefault true if option may also contain "default" values.
   * @param contextSection context section to use for loading option value.
   * @param contextKey context key to load option value from.
   * @param color the color value.
   */
  public ColorOption(String name, String description, boolean allowDefault,
      String[] contextSection, String contextKey, Color color) {
    super(name, description, contextSection, contextKey);
    mColor = color;
    mAllowDefault = allowDefault;
  }

  /**
   * Creates a color option with name and help text as well as initialization
   * values.
   * 
   * @param name the option name.
   * @param description short description of the option content.
   * @param allowDefault true if option may also contain "default" values.
   * @param contextSection context section to use for loading option value.
   * @param contextKey context key to load option value from.
   * @param color the color value.
   * @param persistent true if option is persistent, else false.
   */
  public ColorOption(String name, String description, boolean allowDefault,
      String[] contextSection, String contextKey, Color color,
      boolean persistent) {
    super(name, description, contextSection, contextKey, persistent);
    mColor = color;
    mAllowDefault = allowDefault;
  }

  /**
   * Returns the stored color.
   */
  public Color getValue() {
    return mColor;
  }

  /**
   * Sets the new color.
   * 
   * @param value either a <code>Color</code> instance, an AWT color instance or
   *          a color string accepted by <code>Color.parse</code> or a String
   *          with value "default" or "". If the value is a String or null and
   *          this option does allow the default values, the color is set to the
   *          default color.
   *          
   * @see Color#parse(String)
   */
  public void setValue(Object value) {
    if (value instanceof Color) {
      // Color instances are stored as given, and AWT colors are converted.
      mColor = (Color) value;
    } else if (value instanceof java.awt.Color) {
      mColor = SwingDeviceUtil.awtColorToColor((java.awt.Color) value);
    } else if (value instanceof String) {
      // "" and "default" (any case) mean the default color only when defaults are allowed.
      // Otherwise they go to Color.parse like any other string.
      if (mAllowDefault
          && ("".equals((String) value) || "default"
              .equalsIgnoreCase((String) value))) {
        mColor = null;
      } else {
        mColor = Color.parse((String) value);
      }
    } else if (value == null && mAllowDefault) {
      mColor = null;
    }
  }

  /**
   * Returns the color instance for this option.
   */
  public Object getValueAsObject() {
    return mColor;
  }

  /**
   * Called to load the color value with the given key.
   * 
   */
  @Override
  protected void loadFromContext(IContext context, String[] contextSection,
      String contextKey, boolean defaultValue) {
    // The current color, as a string or null, is handed to getString with section and key. The
    // result passes through setValue, so the same default and parse rules apply.
    setValue(context.getString(contextSection, contextKey, mColor == null ? null
        : mColor.toString()));
  }

  /**
   * Checks if option does allow default value, that is null value for color.
   * 
   * @return true if option does allow default values, else false.
   */
  public boolean isAllowDefault() {
    return mAllowDefault;
  }
}
