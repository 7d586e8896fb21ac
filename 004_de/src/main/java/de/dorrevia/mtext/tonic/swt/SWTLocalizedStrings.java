/*
 * Loads localized strings from one of two fixed resource bundles chosen by the Bundle enum.
 * Lookups strip a translate prefix from the value and return null when a key is missing.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.ui.common.AbstractLocalizedStrings;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SWTLocalizedStrings extends AbstractLocalizedStrings implements LocalizedStrings
{
    private final ResourceBundle mBundle;

    /**
     * Each constant supplies the package and bundle name; the two are joined with a dot to form
     * the base name of the resource bundle.
     */
    public enum Bundle {
        DOCUMENT_EDITOR_UI {
            @Override
            public String getPackageName() {
                return "de.dorrevia.mtext.tonic.ui.common";
            }

            @Override
            public String getBundleName() {
                return "DocumentEditorStrings";
            }
        },
        CONTROLLER_MESSAGES {
            @Override
            public String getPackageName() {
                return "de.dorrevia.mtext.tonic.editor";
            }

            @Override
            public String getBundleName() {
                return "ControllerMessages";
            }
        };

        public abstract String getPackageName();
        public abstract String getBundleName();
    }

    public SWTLocalizedStrings(Bundle bundle)
    {
        this(bundle.getPackageName(), bundle.getBundleName());
    }

    private SWTLocalizedStrings(String packageName, String bundleName) {
        // Base name is package plus bundle, for example
        // "de.dorrevia.mtext.tonic.ui.common.DocumentEditorStrings"; an absent bundle makes
        // getBundle throw here.
        mBundle = ResourceBundle.getBundle(packageName + "." + bundleName);
    }

    /**
     * Builds a new instance on every call; there is no caching.
     */
    public static LocalizedStrings get(Bundle bundle) {
       return new SWTLocalizedStrings(bundle.getPackageName(), bundle.getBundleName());
    }

    @Override
    public String getString(String property)
    {
        try
        {
            // A MissingResourceException for an absent key becomes null rather than an exception.
            return LocalizatorUtil.stripTranslatePrefix(mBundle.getString(property));
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * The constructor either assigns a bundle or throws, so any built instance reports true here.
     */
    public boolean isBundleAvailable()
    {
        if (mBundle != null)
        {
            return true;
        }

        return false;
    }
}
