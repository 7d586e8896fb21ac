package de.dorrevia.mtext.workbench.searchtree;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Localizator
 *
 * Performs localization on a resource bundle of the plugin
 */
public class Localizator
{
   /**
    * Set in the constructor and read by every lookup. It is package-private, so code in this
    * package can replace it.
    */
   ResourceBundle mBundle;
   /**
    * Anchor for icon paths and getResourceUrl. For getInstance it is the class loaded from the
    * bundle name.
    */
   private final Class<?> mBundleClass;

   /** Constructor.
    * @param pBundle Resource bundle for the current locale
    * @param bundleClass Plugin class
    */
   Localizator(ResourceBundle pBundle,Class<?> bundleClass)
   {
      mBundle = pBundle;
      mBundleClass = bundleClass;
   }

   // HashMap with class names for bundle classes related to Localizators
   private final static HashMap<String,Localizator> mCached = new HashMap<String,Localizator>();

   /**
    * Returns the Localizator instance for a class name
    * @param pBundleName Class name of resource bundle
    * @return Localizator for the class name
    */
   public static Localizator getInstance(String pBundleName)
   {
      // One instance is cached per bundle name and later calls return it unchanged, so the locale
      // from the first call stays in use.
      Localizator theResult = mCached.get(pBundleName);
      if (theResult == null)
      {
         Class<?> bundleClass = null;
         try
         {
            // The bundle name must also name a class visible to this class's loader, since it is
            // used both as a class name and as a bundle base name.
            bundleClass = Localizator.class.getClassLoader().loadClass(pBundleName);
         }
         catch (ClassNotFoundException e)
         {
            // The checked exception becomes an unchecked error, so callers need no try block, and
            // nothing is cached on failure.
            throw new NoClassDefFoundError(e.getMessage());
         }

         // getBundle throws MissingResourceException when no bundle is found. Nothing is cached
         // then, so the next call tries again.
         theResult = new Localizator(ResourceBundle.getBundle(pBundleName, Locale.getDefault()),bundleClass);
         mCached.put(pBundleName, theResult);
      }
      return theResult;
   }

   public static final String ICON_SUFFIX = "_icon";
   public static final String LARGE_ICON_SUFFIX = "_largeIcon";
   public static final String LABEL_SUFFIX = "_label";
   public static final String HINT_SUFFIX = "_hint";
   public static final String EXTRA_SUFFIX = "_extra";
   public static final String MNEMONIC_SUFFIX = "_mnemonic";
   public static final String SHORTCUT_SUFFIX = "_shortcut";
   public static final String ACTION_PREFIX = "ac_";

   /**
    * Returns the name of an icon associated with a bundle entry
    *
    * @param pResourceName Name of bundle entry
    * @param pSuffix Suffix added to the resource name before querying the resource
    * @return Name of icon
    */
   private String getIconPath(String pResourceName, String pSuffix)
   {
      // The suffix is added only if absent, so "ac_X" and "ac_X_icon" both look up "ac_X_icon".
      if (!pResourceName.endsWith(pSuffix))
         pResourceName = pResourceName + pSuffix;
      return getString(pResourceName,null,false);
   }

   /**
    * Returns the small icon associated with the given resource name
    * @param pResourceName Resource name
    * @return Image descriptor for small icon
    */
   public ImageDescriptor getSmallIcon(String pResourceName)
   {
      String theIconPath = getIconPath(pResourceName,ICON_SUFFIX);
      // Without an icon entry the result is null, never a descriptor for a missing file.
      if (theIconPath == null) return null;

      return ImageDescriptor.createFromFile(mBundleClass,theIconPath);
   }

   /**
    * Returns the large icon associated with the given resource name
    * @param pResourceName Resource name
    * @return Image descriptor for large icon
    */
   public ImageDescriptor getLargeIcon(String pResourceName)
   {
      String theIconPath = getIconPath(pResourceName,LARGE_ICON_SUFFIX);
      if (theIconPath == null) return null;

      return ImageDescriptor.createFromFile(mBundleClass,theIconPath);
   }

   /**
    * Returns the mnemonic string associated with the given resource name
    * @param pResourceName Resource name
    * @return Mnemonic string
    */
   public String getMnemonicString(String pResourceName)
   {
      return getString(pResourceName + MNEMONIC_SUFFIX, null, false);
   }

   /**
    * Returns the extra string associated with the given resource name
    * @param pResourceName Resource name
    * @return Extra string
    */
   public String getExtraString(String pResourceName)
   {
      return getString(pResourceName + EXTRA_SUFFIX, null, false);
   }

   /**
    * Returns the shortcut string associated with the given resource name
    * @param pResourceName Resource name
    * @return Shortcut string
    */
   public String getShortcutString(String pResourceName)
   {
      return getString(pResourceName + SHORTCUT_SUFFIX, null, false);
   }

   /**
    * Returns the mnemonic for the given resource name
    * @param pResourceName Resource name
    * @return Mnemonic for the resource name
    */
   public char getMnemonicChar(String pResourceName)
   {
      // Looks up the resource name as given, with no suffix. A missing or empty entry yields char
      // 0; otherwise the first character is returned.
      String theResult = getString(pResourceName,"",false);
      return theResult != null && theResult.length() > 0 ? theResult.charAt(0) : 0;
   }

   /**
    * Returns the label associated with the given resource name
    * @param pResourceName Resource name
    * @return Label string
    */
   public String getLabel(String pResourceName)
   {
      return getString(pResourceName + LABEL_SUFFIX, null, false);
   }

   /**
    * Returns the hint string associated with the given resource name
    * @param pResourceName Resource name
    * @return Hint string
    */
   public String getHint(String pResourceName)
   {
      return getString(pResourceName + HINT_SUFFIX, null, false);
   }

   /**
    * Returns the string with the given resource name
    * @param pResourceName Resource name
    * @param pDefault Default value
    * @param pEscapeForFormat if true the string is escaped for MessageFormat otherwise not
    * @return String in the bundle or the given default value when no such entry exists
    */
   private String getString(String pResourceName, String pDefault, boolean pEscapeForFormat)
   {
      String theResult;
      try
      {
         // ResourceBundle.getString throws MissingResourceException for an absent key. Only that
         // exception is caught; others propagate.
         theResult = mBundle.getString(pResourceName);
         theResult = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(theResult);
         // Escaping runs after prefix stripping, so it applies to the final text. The default
         // value skips both steps.
         if (pEscapeForFormat)
            theResult = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(theResult);
      }
      catch (MissingResourceException ex)
      {
         theResult = pDefault;
      }
      return theResult;
   }

   /**
    * Returns the string with the given resource name
    * @param pResourceName Resource name
    * @return String in the bundle or the resource name when no such entry exists
    */
   public String getString(String pResourceName)
   {
      // The key itself is the fallback, so an absent entry shows its key instead of null.
      return getString(pResourceName,pResourceName,false);
   }

   /**
    * Returns the string with the given resource name formatted with args when args are given
    * @param pResourceName Resource name
    * @return Formatted string in the bundle or the resource name when no such entry exists
    */
   public String formatString(String pResourceName, Object... pArgs)
   {
      // Bundle text is escaped before formatting, but the fallback resource name reaches
      // MessageFormat unescaped.
      return MessageFormat.format(getString(pResourceName, pResourceName, true), pArgs);
   }

   /**
    * COnvenience method for formatting a bundle string with a single object
    *
    * Same as formatString(pResourceName, new Object[] {pArg})
    *
    * @param pResourceName Resource name
    * @param pArg Argument
    * @return Formatted string
    */
   public String formatString(String pResourceName, Object pArg)
   {
      // A single argument binds here rather than to the varargs overload. Wrapping it makes it {0}
      // even when it is itself an array.
      return formatString(pResourceName, new Object[] {pArg});
   }

   /**
    * Return the URL for the given resource name
    * @param pResourceName Resource name
    * @return URL
    */
   public URL getResourceUrl(String pResourceName)
   {
      // Tries the plugin class first, then the bundle's runtime class. The result is null when
      // neither finds the resource.
      URL theResult = mBundleClass.getResource(pResourceName);
      if (theResult == null)
         theResult = mBundle.getClass().getResource(pResourceName);
      return theResult;
   }

   /**
    * Sets the attributes of the action
    * @param pAction Action
    * @param pActionName Name of action
    */
   public void setupAction(String pActionName,IAction pAction)
   {
      // Keys follow PluginResource.addAction: "SORT_NODES" reads "ac_SORT_NODES_label",
      // "ac_SORT_NODES_hint" and "ac_SORT_NODES_icon".
      String theActionName = ACTION_PREFIX + pActionName;
      pAction.setText(getLabel(theActionName));
      // The tooltip reuses the label, not the hint.
      pAction.setToolTipText(getLabel(theActionName));
      pAction.setDescription(getHint(theActionName));
      // A missing icon entry sets a null image descriptor.
      pAction.setImageDescriptor(getSmallIcon(theActionName));
   }
}
