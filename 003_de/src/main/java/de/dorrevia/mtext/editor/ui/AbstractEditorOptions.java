/*
 * Registers and reads editor settings on top of AbstractOptionList. A subclass first registers
 * each setting through an add helper, which builds one option object of a given kind and hands it
 * to the inherited add. After that, the setting is read and written by name through typed get and
 * set helpers, which look it up with getOption and cast it to the expected kind. A name must be
 * registered before any get or set of it. Reading a name under a different kind than it was
 * registered with fails the cast with ClassCastException. If getOption yields null, most getters
 * return null, but every setter and the StartupFolder and DialogLocation getters dereference the
 * result and throw NullPointerException.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.util.options.AbstractOptionList;
import de.dorrevia.mtext.util.options.BooleanArrayOption;
import de.dorrevia.mtext.util.options.BooleanOption;
import de.dorrevia.mtext.util.options.DefaultLoginOption;
import de.dorrevia.mtext.util.options.IntegerArrayOption;
import de.dorrevia.mtext.util.options.IntegerOption;
import de.dorrevia.mtext.util.options.StringListOption;
import de.dorrevia.mtext.util.options.StringOption;
import de.dorrevia.mtext.util.options.TimeOption;

public abstract class AbstractEditorOptions extends AbstractOptionList
{
  // =======================================================================
  // Constants
  // =======================================================================

  public static final String TOOLBAR_LOCATION_OPTION_NAME = "ToolbarLocation";

  // =======================================================================
  // Constructors
  // =======================================================================

  protected AbstractEditorOptions()
  {
  }

  /**
   * Passes copyFrom to the superclass copy constructor and registers nothing further, so the new
   * list holds whatever that constructor takes over.
   */
  protected AbstractEditorOptions(AbstractEditorOptions copyFrom)
  {
    super(copyFrom);
  }

  // =======================================================================
  // Methods
  // =======================================================================

  protected void addBooleanOption(String name, String description, boolean initialValue,
                                boolean persistent)
  {
    // Overloads without a persistent flag call the shorter BooleanOption constructor, which leaves
    // persistence to that class's own default.
    add(new BooleanOption(name, description, initialValue, persistent));
  }

  protected void addBooleanOption(String name, String description, boolean initialValue)
  {
    add(new BooleanOption(name, description, initialValue));
  }

  protected void addBooleanOption(String name, String description, String[] contextSection,
                                String contextKey, boolean initialValue)
  {
    // contextSection and contextKey are passed through unchanged to the option.
    add(new BooleanOption(name, description, contextSection, contextKey, initialValue));
  }

  protected void addBooleanOption(String name, String description, String[] contextSection,
                                String contextKey, boolean initialValue, boolean persistent)
  {
    add(new BooleanOption(name, description, contextSection, contextKey, initialValue, persistent));
  }

  protected void addBooleanArrayOption(String name, String description, String initialValue,
                                       boolean persistent)
  {
    // Note the order change: BooleanArrayOption takes persistent before the initial value. The
    // initial value is given as a String, not as a boolean array.
    add(new BooleanArrayOption(name, description, persistent, initialValue));
  }

  protected void addColorOption(String name, String description, Color initialValue)
  {
    // Both color overloads without allowDefault pass false, so options added through them do not
    // get the allowDefault behaviour of ColorOption.
    addColorOption(name, description, false, initialValue);
  }

  protected void addColorOption(String name, String description, boolean allowDefault, Color initialValue)
  {
    add(new ColorOption(name, description, allowDefault, initialValue));
  }

  protected void addColorOption(String name, String description, String[] contextSection,
                                  String contextKey, Color initialValue)
  {
    addColorOption(name, description, false, contextSection, contextKey, initialValue);
  }

  protected void addColorOption(String name, String description, boolean allowDefault,
                                String[] contextSection, String contextKey, Color initialValue)
  {
    add(new ColorOption(name, description, allowDefault, contextSection, contextKey, initialValue));
  }

  protected void addIntegerOption(String name, String description, int initialValue)
  {
    add(new IntegerOption(name, description, initialValue));
  }

  protected void addIntegerOption(String name, String description, int initialValue, boolean persistent)
  {
    add(new IntegerOption(name, description, initialValue, persistent));
  }

  protected void addIntegerOption(String name, String description, String[] contextSection,
                                  String contextKey, int initialValue)
  {
    add(new IntegerOption(name, description, contextSection, contextKey, initialValue));
  }

  protected void addIntegerOption(String name, String description, String[] contextSection,
                                  String contextKey, int initialValue, boolean persistent)
  {
    add(new IntegerOption(name, description, contextSection, contextKey, initialValue, persistent));
  }

  protected void addMinutesOption(String name, String description, int initialValue)
  {
    // TimeOption receives the fixed arguments true and 60000L ahead of the caller's initial value;
    // only name, description and initial value come from the caller.
    add(new TimeOption(name, description, true, 60000L, initialValue));
  }

  protected void addEditGuiBooleanOption(String name, String description, String[] contextSection,
                                         String contextKey, int contextIndex, boolean initialValue)
  {
      // Like the context-based boolean overloads, but also passes contextIndex to
      // EditGuiBooleanOption.
      EditGuiBooleanOption option = new EditGuiBooleanOption(name, description, contextSection, contextKey,
                                                             contextIndex, initialValue);
      add(option);
  }

  protected void addStringOption(String name, String description, String initialValue,
                                 boolean persistent)
  {
    add(new StringOption(name, description, initialValue, persistent));
  }

  protected void addStringOption(String name, String description, String initialValue)
  {
    // Without a persistent flag, persistence is whatever the shorter StringOption constructor
    // sets.
    add(new StringOption(name, description, initialValue));
  }

  protected void addAntialiasingOption(String name, String description, String initialValue)
  {
    add(new AntialiasingOption(name, description, initialValue));
  }

  protected void addPointOption(String name, String description, Point initialValue)
  {
    add(new PointOption(name, description, initialValue));
  }

  protected void addPointOption(String name, String description, String[] contextSection,
                                String contextKey, Point initialValue)
  {
    add(new PointOption(name, description, contextSection, contextKey, initialValue));
  }
  
  protected void addWindowSizeOption(String name, String description, Point initialValue)
  {
    add(new WindowSizeOption(name, description, initialValue));
  }

  protected void addWindowSizeOption(String name, String description, String[] contextSection,
                                     String contextKey, Point initialValue)
  {
    add(new WindowSizeOption(name, description, contextSection, contextKey, initialValue));
  }
  
  protected void addToolbarLocationOption(String name, String description, ToolbarLocation initialValue)
  {
    add(new ToolbarLocationOption(name, description, initialValue));
  }

  protected void addToolbarLocationOption(String name, String description, String[] contextSection,
                                     String contextKey, ToolbarLocation initialValue)
  {
    add(new ToolbarLocationOption(name, description, contextSection, contextKey, initialValue));
  }
  
  protected void addDefaultLoginOption(String name, String description, String[] contextSection,
                                       String contextKey, String initialValue, boolean persistent)
  {
    add(new DefaultLoginOption(name, description, contextSection, contextKey, initialValue, persistent));
  }

  protected void addPreviewZoomOption(String name, String description, String[] contextSection,
                                      String contextKey, PreviewZoom initialValue)
  {
    add(new PreviewZoomOption(name, description, contextSection, contextKey, initialValue));
  }
  
  protected void addStartupFolderOption(String name, String description,
                                        StartupFolder initialValue)
  {
    add(new StartupFolderOption(name, description, initialValue));
  }

  protected void addStringListOption(String name, String description, String initialValue, boolean persistent)
  {
    // The two constructor arguments after the description are passed as null. The initial value is
    // applied afterwards through setValue, and only when it is non-null. With a null initialValue
    // the option keeps the value it was constructed with.
    StringListOption option = new StringListOption(name, description, null, null, persistent);
    if(initialValue != null)
    {
      option.setValue(initialValue);
    }
    add(option);
  }

  protected BooleanArrayOption getBooleanArrayOption(String name)
  {
    // Returns the option object itself rather than its value, so a caller can work on it directly.
    // A null from getOption passes the cast and is returned as null.
    BooleanArrayOption option = (BooleanArrayOption)getOption(name);
    return option;
  }

  /**
   * Only forwards to the superclass. Redeclaring it in this class makes it reachable from other
   * classes in this package as well, because protected members include package access for the
   * declaring class's package.
   */
  @Override
  protected void setBooleanOption(String name, boolean value)
  {
    super.setBooleanOption(name, value);
  }

  protected void setBooleanArrayOption(String name, int index, boolean value)
  {
    BooleanArrayOption option = (BooleanArrayOption)getOption(name);
    // index is handed to BooleanArrayOption unchecked; how out-of-range indexes are handled is up
    // to that class.
    option.setValue(index, value);
  }

  protected Color getColorOption(String name)
  {
    ColorOption option = (ColorOption)getOption(name);
    // Returns null both when no option is found and when the option's own value is null; callers
    // cannot tell these apart.
    return option == null ? null : option.getValue();
  }
  
  protected void setColorOption(String name, Color color)
  {
    ColorOption option = (ColorOption)getOption(name);
    // Unlike the getter, there is no null check here, so setting an unregistered color name throws
    // NullPointerException.
    option.setValue(color);
  }

  protected void setPointOption(String name, Point value)
  {
    PointOption option = (PointOption)getOption(name);
    option.setValue(value);
  }

  protected void setWindowSizeOption(String name, Point value)
  {
    WindowSizeOption option = (WindowSizeOption)getOption(name);
    option.setValue(value);
  }

  void setToolbarLocationOption(String name, ToolbarLocation value)
  {
    // This setter and setPreviewZoomOption are package-private, while the matching getters are
    // protected.
    ToolbarLocationOption option = (ToolbarLocationOption)getOption(name);
    option.setValue(value);
  }

  void setPreviewZoomOption(String name, PreviewZoom value)
  {
    PreviewZoomOption option = (PreviewZoomOption)getOption(name);
    option.setValue(value);
  }

  protected String getStringOption(String name)
  {
    StringOption option = (StringOption)getOption(name);
    return option == null ? null : option.getValue();
  }

  protected void setStringOption(String name, String value)
  {
    StringOption option = (StringOption)getOption(name);
    option.setValue(value);
  }

  protected Point getPointOption(String name)
  {
    PointOption option = (PointOption)getOption(name);
    return option == null ? null : option.getValue();
  }

  protected Point getWindowSizeOption(String name)
  {
    WindowSizeOption option = (WindowSizeOption)getOption(name);
    return option == null ? null : option.getValue();
  }
  
  protected ToolbarLocation getToolbarLocationOption(String name)
  {
    ToolbarLocationOption option = (ToolbarLocationOption)getOption(name);
    return option == null ? null : option.getValue();
  }
  
  protected PreviewZoom getPreviewZoomOption(String name)
  {
    PreviewZoomOption option = (PreviewZoomOption)getOption(name);
    return option == null ? null : option.getValue();
  }

  protected StartupFolder getStartupFolderOption(String name)
  {
    StartupFolderOption option = (StartupFolderOption)getOption(name);
    // Reads through getValueAsObject and casts, instead of a typed getValue. It does not check for
    // null, so an unregistered name throws NullPointerException.
    return (StartupFolder)option.getValueAsObject();
  }

  protected void setStartupFolderOption(String name, StartupFolder value)
  {
    StartupFolderOption option = (StartupFolderOption)getOption(name);
    option.setValue(value);
  }

  protected void addIntegerArrayOption(String name, String description, int[] initialValue)
  {
    // This overload always registers the option as persistent, whereas the short Boolean, Integer
    // and String overloads leave persistence to the option constructors.
    add(new IntegerArrayOption(name, description, initialValue, true));
  }

  protected void addIntegerArrayOption(String name, String description, int[] initialValue,
                                       boolean persistent)
  {
    add(new IntegerArrayOption(name, description, initialValue, persistent));
  }

  protected void setIntegerArrayOption(String name, int[] value)
  {
    IntegerArrayOption option = (IntegerArrayOption)getOption(name);
    option.setValue(value);
  }

  protected int[] getIntegerArrayOption(String name)
  {
    IntegerArrayOption option = (IntegerArrayOption)getOption(name);
    return option == null ? null : option.getValue();
  }

  protected void addDialogLocationOption(String name, String description,String defaultValue)
  {
    // Always persistent. The default is given as a String and is interpreted by
    // DialogLocationOption.
    add(new DialogLocationOption(name, description, defaultValue, true));
  }

  protected DialogLocation getDialogLocationOption(String name)
  {
    DialogLocationOption option = (DialogLocationOption)getOption(name);
    // As with the StartupFolder getter, the value is cast from getValueAsObject with no null check
    // on the looked-up option.
    return (DialogLocation)option.getValueAsObject();
  }

  protected void setDialogLocationOption(String name, DialogLocation value)
  {
    DialogLocationOption option = (DialogLocationOption)getOption(name);
    option.setValue(value);
  }
}
