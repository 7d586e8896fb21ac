package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UI;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;

/**
 * ResourceBundle containing all text or captions which required a localization.
 * <emphasis>ResourceBundles</emphasis> have been prefered to others, because
 * we can benefit from Java's default mechanisms for determing the correct
 * locale, and also of Java's encoding handling.
 */
public class Resources extends ListResourceBundle {
  public static final String BUTTON_CAPTION_SEARCH = "BUTTON_CAPTION_SEARCH";
  public static final String BUTTON_CAPTION_FIRST = "BUTTON_CAPTION_FIRST";
  public static final String BUTTON_CAPTION_LAST = "BUTTON_CAPTION_LAST";
  public static final String BUTTON_CAPTION_ORIGIN = "BUTTON_CAPTION_ORIGIN";
  public static final String BUTTON_CAPTION_OK = "BUTTON_CAPTION_OK"; 
  public static final String BUTTON_CAPTION_CANCEL = "BUTTON_CAPTION_CANCEL"; 
  public static final String LABEL_STATUS = "LABEL_STATUS";
  public static final String LABEL_SEARCH = "LABEL_SEARCH";
  public static final String ERROR_DIALOG_TITLE = "ERROR_DIALOG_TITLE";
  public static final String ERROR_DIALOG_CAPTION = "ERROR_DIALOG_CAPTION";
  public static final String FIELD_DEFAULT_NAME = "FIELD_DEFAULT_NAME";
  public static final String MESSAGE_NO_DATA = "MESSAGE_NO_DATA";
  
  /**
   * A '&' in a caption marks the mnemonic, which setButtonText hands to SwingLocalizator.
   */
  private static final Object[][] mContents = {
    {BUTTON_CAPTION_SEARCH, "&Search"},
    {BUTTON_CAPTION_FIRST, "&First"},
    {BUTTON_CAPTION_LAST, "&Last"},
    {BUTTON_CAPTION_ORIGIN, "Or&igin"},
    {BUTTON_CAPTION_OK, "OK"},
    {BUTTON_CAPTION_CANCEL, "Cancel"},
    {LABEL_STATUS, "Copyright \u00A9 1997-2010 Example Corp."},
    {LABEL_SEARCH, "&Search:"},
    {ERROR_DIALOG_TITLE, "Failure"},
    {ERROR_DIALOG_CAPTION, "A failure occurred. For details see a log file, please."},
    {FIELD_DEFAULT_NAME, "field"},
    // Messages:
    {MESSAGE_NO_DATA, "(14) No relevant data records found."}
  };
  
  private static final String MISSING_STRING_SUBSTITUTE = "???";
  
  /**
   * Returns the contents of this resource bundle.
   */
  protected Object[][] getContents() {
    return mContents;
  }

  /**
   * Filled lazily by the first getLocalizedString call, then reused until init runs again.
   */
  private static ResourceBundle mResources = null;

  /**
   * Initializes the resource bundle for the locale of the user interface.
   * Falls back to this class's contents if no bundle could be found.
   */
  protected static void init(FormSetup form) {
    try {
      // A null form is allowed and leaves the language unset.
      String language = (form == null) ? null : form.getLanguage();
      mResources = ResourceBundle.getBundle(Resources.class.getName(),
                                                         getLocale(language));
    } catch(MissingResourceException except) {
      // If no bundle is found, this class's own contents are used directly.
      mResources = new Resources();
    }
  }
  
  /**
   * Method to get localized text by the resource identifier.
   */  
  protected static String getLocalizedString(String resourceID) {
    // A missing key yields "???" instead of an exception, so gaps show up in the dialog text.
    try {
      if (mResources == null)
        init(null);
      
      return mResources.getString(resourceID);
    } catch(MissingResourceException except) {
      return MISSING_STRING_SUBSTITUTE;
    }
  }
  
  /**
   * Helper to set the text of a given button using the associated resource ID 
   * and makes good use of the <CODE>SwingLocalizator</CODE> in addition to handle
   * mnemonics.
   */
  protected static void setButtonText(JButton button, String resourceID) {
    SwingLocalizator.setButtonTitle(getLocalizedString(resourceID), button);
  }
  
  /**
   * Method to get the locale to be used for translation of all text within 
   * dialogs and similar.
   */
  private static Locale getLocale(String language) {
    return UI.getInstance().getLocale();
  }
}
