package de.dorrevia.mtext.workbench.afpviewer.views;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

/**
 * Helper methods to get nice looking (colored, bold, etc.) representations of various
 * objects.
 */
public class StyleHelper
{
  /**
   * Used if a string must be trimmed due to great length.
   */
  private final static String TRIM_INDICATOR = " ...";

  /**
   * The value for an empty name. Essentially empty is not different from undefined or
   * absent; it must be that way as we cannot differentiate both.
   */
  private final static String EMPTY_INDICATOR = " " + Messages.getString("AFPViewer.Metadata.ElementEmptyValue") + " ";

  /**
   * The maximum length of a decoded string before it is trimmed.
   */
  public static final int MAX_TEXT_LENGTH = 40;

  /**
   * The maximum length in bytes of a HEX representation before it is trimmed.
   */
  public static final int MAX_HEX_LENGTH = 256;

  /** The resource manager to provide with known resources. */
  private ResourceManager mResourceManager = new LocalResourceManager(JFaceResources.getResources());

  /**
   * Gets the font descriptor that returns a bold outline font.
   *
   * @return the bold font resource
   */
  private FontDescriptor createBoldFont()
  {
    // Called from a field initializer and from the preference listener, so it reads only
    // preferences and no instance fields. Name and height come from the outline font preference;
    // the descriptor is always built with SWT.BOLD.
    FontData fd = new FontData(AFPViewerPlugin.getPreferences().getOutlineFont());
    fd.setStyle(SWT.BOLD);
    return FontDescriptor.createFrom(fd.getName(), fd.getHeight(), SWT.BOLD);
  }

  /** The descriptor of the bold font to use. */
  private FontDescriptor mBoldFontDescriptor = createBoldFont();

  /** The bold font to use. */
  private Font mBoldFont = mResourceManager.createFont(mBoldFontDescriptor);

  /**
   * Create the styler.
   */
  public StyleHelper()
  {
    // All field initializers, including the listener declared at the end of the class, run before
    // this body, so the listener is not null here. It stays registered until dispose() removes it.
    AFPViewerPlugin.getPreferences().getPreferenceStore()
        .addPropertyChangeListener(mPropertyChangeListener);
  }

  /**
   * The bold font style.
   */
  public final Styler mStylerBold = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      // The font is read each time styles are applied, so text styled after an outline font change
      // uses the rebuilt font.
      textStyle.font = mBoldFont;
    }
  };

  /**
   * Gets the font style for the metadata tree. Must be blueish.
   */
  public final Styler mStylerBlue = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE);
    }
  };

  /**
   * Gets the font style for warnings.
   */
  public final Styler mStylerRedBoxed = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED);
      textStyle.borderColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED);
      textStyle.borderStyle = SWT.BORDER_SOLID;
      textStyle.font = mBoldFont;
    }
  };

  /**
   * Gets the blue bold font style.
   */
  public final Styler mStylerBlueBold = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
      textStyle.font = mBoldFont;
    }
  };

  /**
   * Gets the dark gray font style.
   */
  public final Styler mStylerGray = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
    }
  };

  /**
   * Gets the light gray font style.
   */
  public final Styler mStylerLightGray = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
    }
  };

  /**
   * Gets the font style for warnings.
   */
  public final Styler mStylerDashedBoxGray = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
      textStyle.borderColor = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
      textStyle.borderStyle = SWT.BORDER_DASH;
    }
  };

  /**
   * Gets the font style for the metadata tree. Must be blueish boxed.
   */
  public final Styler mStylerBlueBoxed = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE);
      textStyle.borderColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE);
      textStyle.borderStyle = SWT.BORDER_SOLID;
    }
  };

  /**
   * Gets the red font style.
   */
  public final Styler mStylerRed = new Styler()
  {
    @Override
    public void applyStyles(TextStyle textStyle)
    {
      textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED);
    }
  };

  /**
   * Gets the resource manager.
   *
   * @return the resource manager
   */
  protected ResourceManager getResourceManager()
  {
    return mResourceManager;
  }

  /**
   * Dispose of the styler.
   */
  public void dispose()
  {
    // Disposing the manager releases the fonts created through it, including ones rebuilt after
    // preference changes. Stylers using mBoldFont must not be applied afterwards.
    if (mResourceManager != null)
    {
      mResourceManager.dispose();
    }

    // remove listener
    AFPViewerPlugin.getPreferences().getPreferenceStore()
        .removePropertyChangeListener(mPropertyChangeListener);
  }

  /**
   * Trims a string.
   *
   * @param value the value to trim
   * @return the string itself or the trimmed version
   */
  public static String trim(String value)
  {
    // Cuts at MAX_TEXT_LENGTH characters without adding TRIM_INDICATOR; a 50 character string
    // keeps its first 40. A null value throws.
    return value.length() > MAX_TEXT_LENGTH ? value.substring(0, MAX_TEXT_LENGTH) : value;
  }

  /**
   * Append an empty warning to the styled string.
   *
   * @param sb the styled string object
   */
  public void appendEmptyWarning(StyledString sb)
  {
    // Used for null values. Empty and absent cannot be told apart, so both show the same padded
    // marker in a dashed gray box.
    sb.append(EMPTY_INDICATOR, mStylerDashedBoxGray);
  }

  /**
   * Appends an element name and an optional name to the style helper. Eventually adds additional
   * white space characters.
   *
   * @param sb the styled string to append to
   * @param element the element name itself
   * @param name the (optional) name
   */
  public void appenNameAndValue(StyledString sb, String element, String name)
  {
    sb.append(element, mStylerBold);
    // The optional name follows in gray parentheses after one space, so element "E" with name "X"
    // gives "E (X)".
    if (name != null)
    {
      sb.append(" (" + name + ")", mStylerGray);
    }
  }

  /**
   * Adds a quote to the provided styled string in the correct style.
   *
   * @param sb the styled string object
   */
  public void addQuote(StyledString sb)
  {
    sb.append("\"", mStylerLightGray);
  }

  /**
   * Appends a value using quotes around - in the appropriate style.
   *
   * @param styledString the string to append the value too
   * @param value the value to append
   */
  public void appendValue(StyledString styledString, String value)
  {
    addQuote(styledString);
    // A long value shows as its first 40 characters in quotes, followed by " ..." outside the
    // closing quote. value must not be null.
    if (value.length() > MAX_TEXT_LENGTH)
    {
      styledString.append(trim(value));
      addQuote(styledString);
      styledString.append(TRIM_INDICATOR);
    }
    else
    {
      styledString.append(value);
      addQuote(styledString);
    }
  }

  /**
   * Creates a hex string from the data, limited to {@link #MAX_HEX_LENGTH} bytes.
   *
   * @param data the byte array to format
   * @return the formatted hex string
   */
  public static String formatHex(byte[] data)
  {
    String hex;
    // At most MAX_HEX_LENGTH bytes of data are formatted.
    hex = HexDataUtil.bytesToHex(data, MAX_HEX_LENGTH);
    return hex;
  }

  /**
   * Creates a nicely formatted name/value pair for a new styled string. Can be appended to a
   * StyleString object.
   *
   * @param first the name, shown in blue
   * @param value the value, shown in quotes
   * @return a new styled string with name/value formatted
   */
  public StyledString appendNamedValue(String first, String value)
  {
    StyledString styledString = new StyledString();
    // A null name leaves out the blue name and the " = " separator, so only the value remains.
    if (first != null)
    {
      styledString.append(first, mStylerBlue);
      styledString.append(" = ");
    }

    // A null value shows the empty marker instead of quotes, since appendValue cannot take null.
    if (value != null)
    {
      appendValue(styledString, value);
    }
    else
    {
      appendEmptyWarning(styledString);
    }
    return styledString;
  }

  /**
   * Detects changes in the preferences.
   */
  private final IPropertyChangeListener mPropertyChangeListener = new IPropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
      final String name = event.getProperty();
      // Only the outline font property rebuilds the bold font; other preference changes are
      // ignored.
      if (name.equals("outlineFont"))
      {
        mBoldFont = mResourceManager.createFont(createBoldFont());
      }
    }
  };

}
