/*
 * Loads localized texts, hints, icons, mnemonics, shortcuts and extra values from a resource
 * bundle and applies them to Swing actions, menus, buttons, labels and tab panes. getLocalizator
 * keeps one shared instance per base name and locale in a static cache. The base name must also
 * load as a class through this class's loader, and that class goes to the superclass together with
 * the bundle. In texts, an '&' marks the mnemonic character, and the '&' is removed from the
 * displayed text.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.swing.MnemonicsParser;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Implementation of a localizator for the swing UI.
 */
public class SwingLocalizator extends Localizator {

    /**
     * Cache keyed by base name directly followed by the locale string, e.g. "Msgs" with de_DE
     * gives "Msgsde_DE". Entries are only added, never removed.
     */
    private final static java.util.HashMap mCached = new java.util.HashMap();

    /**
     * Factory method for returning the singleton instance for a given base name.
     */
    public static SwingLocalizator getLocalizator( String baseName)
    {
        // Uses the UI singleton's current locale, so a later locale change yields a separate
        // cached instance.
        return getLocalizator( baseName, UI.getInstance().getLocale());
    }

    /**
     * Factory method for returning the singleton instance for a given base name.
     */
    public static SwingLocalizator getLocalizator( String baseName, Locale locale)
    {
        String id = baseName + locale.toString();
        SwingLocalizator result = (SwingLocalizator) mCached.get( id);
        if (result == null)
        {
            Class bundleClass = null;
            try
            {
                // The base name must also be a loadable class name. A ClassNotFoundException is
                // rethrown as an unchecked NoClassDefFoundError that keeps the original as its
                // cause.
                bundleClass = SwingLocalizator.class.getClassLoader().loadClass( baseName);
            }
            catch( ClassNotFoundException e)
            {
                NoClassDefFoundError error = new NoClassDefFoundError( e.getMessage());
                error.initCause( e);
                throw error;
            }
            // The instance is cached only after both the class and the bundle were found, so a
            // failed lookup is retried on the next call.
            result = new SwingLocalizator(
                ResourceBundle.getBundle( baseName, locale), bundleClass);
            mCached.put( id, result);
        }
        return result;
    }


    protected SwingLocalizator(ResourceBundle bundle, Class baseClass)
    {
        super( bundle, baseClass);
    }


    public static void setupActionLabel(javax.swing.Action action, String label)
    {
        de.dorrevia.mtext.util.misc.SwingUtil.setupActionLabel( action, label);
    }

    public void setupAction(String id, javax.swing.Action action)
    {
        setupAction( id, action, null);
    }


    public void setupAction(String name, javax.swing.Action action, Object[] parameters)
    {
        String label;
        // Without parameters the plain label is used. With parameters, the key name plus "_label"
        // is formatted, e.g. "save" reads "save_label".
        if (parameters == null)
            label = getLabel(name);
        else
            label = formatString( name + "_label", parameters);
        setupActionLabel( action, label);

        String desc = getHint( name);
        if (desc != null)
        {
            // The hint is formatted only for a non-empty parameter array, e.g. hint "Close {0}"
            // with {"a.txt"} becomes "Close a.txt".
            if (parameters != null && parameters.length > 0)
                desc = MessageFormat.format(desc, parameters);
            action.putValue(javax.swing.Action.SHORT_DESCRIPTION, desc);
        }

        Icon icon = getIcon(name);
        if (icon != null)
            action.putValue(javax.swing.Action.SMALL_ICON, icon);

        String mnemonics = getMnemonicString( name);
        // Only the first character of the mnemonic string is used, stored as its int code because
        // Swing reads MNEMONIC_KEY as an Integer.
        if (mnemonics != null && mnemonics.length() > 0)
            action.putValue(javax.swing.Action.MNEMONIC_KEY, (int)mnemonics.charAt(0));

        String shortcut = getShortcutString( name);
        if (shortcut != null)
        {
            // KeyStroke.getKeyStroke returns null for text it cannot parse, e.g. "control S"
            // works, while an unparsable string leaves the action without an accelerator.
            KeyStroke key = KeyStroke.getKeyStroke(shortcut);
            if (key != null)
                action.putValue(javax.swing.Action.ACCELERATOR_KEY, key);
        }

        String extra = getExtraString( name);
        // Stored under a custom key that only code reading "ExtraParameter" will use.
        if (extra != null)
            action.putValue("ExtraParameter", extra);
    }

    public void setupMenu(String menuName, javax.swing.JMenu menu)
    {
        setMenuLabel( getString(menuName), menu);
    }

    void setMenuLabel( String label, javax.swing.JMenuItem menu)
    {
        if (label != null)
        {
            // Only the first '&' counts, e.g. "&File" shows "File" with mnemonic 'F'. A trailing
            // '&', as in "Save&", is left in the text and sets no mnemonic.
            int mnemonic = label.indexOf('&');
            if (mnemonic > -1 && mnemonic + 1 < label.length())
            {
                char mnemonicChar = label.charAt( mnemonic + 1);
                StringBuffer labelBuffer = new StringBuffer( label);
                labelBuffer.deleteCharAt( mnemonic);
                label = labelBuffer.toString();
                menu.setMnemonic( mnemonicChar);
            }
            menu.setText( label);
        }
    }

    public void setupButton( String buttonName, javax.swing.AbstractButton button)
    {
        // Sets only tooltip and icon. The button text comes from setupButtonText or from an
        // action.
        String s = getHint( buttonName);
        if (s != null) button.setToolTipText( s);

        Icon icon = getIcon( buttonName);
        if (icon != null) button.setIcon(icon);
    }

    /**
     * Sets up the given action and sets up the mnemonic if available.
     */
    public static void setButtonAction( javax.swing.AbstractButton button, javax.swing.Action action)
    {
        button.setAction( action);
        // Applied after setAction so that setAction's copying of action properties does not
        // override the displayed index.
        Integer mnemonicIndex = (Integer)action.getValue( "mnemonicKeyIndex");
        if (mnemonicIndex != null)
            button.setDisplayedMnemonicIndex( mnemonicIndex.intValue());
    }

    /**
     * Setup the button's text for a given text id.
     */
    public void setupButtonText( String id, javax.swing.AbstractButton button)
    {
        setButtonTitle( getString( id), button);
    }

    /**
     * Sets the button's text and mnemonic from the given text.
     */
    public static void setButtonTitle( String s, javax.swing.AbstractButton button)
    {
        if (s != null)
        {
            int mnemonic = s.indexOf( '&');
            // The '&' check happens here and the parsing is left to MnemonicsParser. Text without
            // a usable '&' is shown verbatim.
            if (mnemonic > -1 && mnemonic + 1 < s.length())
            {
                MnemonicsParser parser = new MnemonicsParser( s);
                s = parser.getLabel();
                button.setText( s);
                button.setMnemonic( parser.getMnemonicChar());
                button.setDisplayedMnemonicIndex( parser.getMnemonicIndex());
            }
            else
                button.setText( s);
        }
    }

    /**
     * Setup the label's text for a given text id.
     */
    public void setupLabel( String id, javax.swing.JLabel label)
    {
        setLabelTitle( getString( id), label);
    }

    public static void setLabelTitle( String title, javax.swing.JLabel label)
    {
        if (title != null)
        {
            int mnemonic = title.indexOf( '&');
            if (mnemonic > -1 && mnemonic + 1 < title.length())
            {
                MnemonicsParser parser = new MnemonicsParser( title);
                title = parser.getLabel();
                label.setText( title);
                label.setDisplayedMnemonic( parser.getMnemonicChar());
                label.setDisplayedMnemonicIndex( parser.getMnemonicIndex());
            }
            else
            {
                label.setText( title);
            }
        }
    }

    /**
     * Setup the TabPane's title for a given text id.
     */
    public void setupTabPaneTitle( String id, javax.swing.JTabbedPane pane, int index)
    {
        String text = getString( id);
        if (text != null)
        {
            int mnemonic = text.indexOf( '&');
            if (mnemonic > -1 && mnemonic + 1 < text.length())
            {
                MnemonicsParser parser = new MnemonicsParser( text);
                text = parser.getLabel();
                pane.setTitleAt( index, text);
                // setMnemonicAt expects a key code, and letter key codes equal the upper-case
                // character, e.g. 'f' becomes 'F', which is VK_F.
                pane.setMnemonicAt( index, Character.toUpperCase( parser.getMnemonicChar()));
                pane.setDisplayedMnemonicIndexAt( index, parser.getMnemonicIndex());
            }
            else
            {
                pane.setTitleAt( index, text);
            }
        }
    }

    /**
     * Looks for an associated icon and returns it as an Icon.
     */
    public Icon getIcon( String commandName)
    {
        String fname = getIconPath( commandName);
        if (fname != null && fname.length() > 0)
        {
            URL url = getResourceUrl( fname);
            if (url != null)
            {
                ImageIcon result = new ImageIcon( url);

                // Integer scale factor from the toolbar row height minus 8. For example, a
                // 40-pixel row with a 16-pixel icon gives 32/16 = 2, so the icon is drawn at
                // 32x32. A 30-pixel row gives 22/16 = 1, so the icon stays unscaled. Only whole
                // multiples are used.
                int mult = (UI.getInstance().getDefaultToolbarRowHeight() - 8) / result.getIconHeight();
                if (mult > 1)
                {
                    java.awt.Image image = result.getImage();
                    image = image.getScaledInstance(
                        result.getIconWidth()*mult, result.getIconHeight()*mult,
                        java.awt.Image.SCALE_SMOOTH);
                    return new ImageIcon( image);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the icon representing the passed locale.
     */
    public Icon getLocaleIcon(Locale locale)
    {
        URL url = getLocaleUrl(locale);
        if (url != null)
            return new ImageIcon( url);
        return null;
    }

    /**
     * Returns the resource url target to an icon for a passed locale.
     */
    public URL getLocaleUrl(Locale locale)
    {
        String lang = locale.toString();
        // Each pass either returns or drops the last "_" segment, so the loop ends. For example,
        // de_DE tries flag_de_DE.gif, then flag_de.gif, then returns null.
        while (true)
        {
            URL url = getResourceUrl("/de/dorrevia/mtext/editor/ui/resource/flag_" + lang + ".gif");
            if (url != null)
                return url;
            int idx = lang.lastIndexOf('_');
            if (idx < 0)
                return null;
            lang = lang.substring( 0, idx);
        }
    }
}
