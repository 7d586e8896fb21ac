/*
 * Binds Swing actions and AWT/Swing components to keys of a named resource bundle and writes the
 * translated texts into them. addAction and addComponent register an object and store its key, in
 * the action under ACTION_ID or as the component name. They fill in texts at once only if a bundle
 * is already loaded. changeLocale loads the bundle for a locale and walks both registries again,
 * so each registered object is retranslated from the key it stores. Strings that contain '&' go
 * through MnemonicsParser, and missing keys are reported through handleMissingResource.
 */
package de.dorrevia.mtext.util.localization;

import de.dorrevia.mtext.util.LocalizatorUtil;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class Localizator
{
    /**
     * Action property under which addAction stores the resource key; changeLocale reads it back to
     * find the text for each action.
     */
    public static final String ACTION_ID = "ACTION_ID";

    /**
     * Registered actions in registration order; no method here removes entries, so each one is
     * retranslated on every changeLocale.
     */
    protected ArrayList mActions = new ArrayList();

    /**
     * Registered components; each carries its resource key as its component name, which
     * changeLocale reads back.
     */
    protected ArrayList mComponents = new ArrayList();

    /**
     * Null until changeLocale loads a bundle; while it is null, addAction and addComponent only
     * register, and getResource returns null.
     */
    protected ResourceBundle mResources;

    /**
     * Set by changeLocale even when loading the bundle for it then fails.
     */
    protected Locale mLocale = UserLanguage.DEFAULT_LOCALE;

    /**
     * Base name passed to ResourceBundle.getBundle.
     */
    protected String mResourceName;

    public Localizator(String aResourceName)
    {
        mResourceName = aResourceName;
    }

    public void addAction(Action aAction, String aResourceKey)
    {
        mActions.add(aAction);
        aAction.putValue(ACTION_ID, aResourceKey);

        // Without a bundle the key is kept, and the text is applied on the next changeLocale.
        if (mResources == null)
            return;

        // Unlike in addComponent, a missing key here is not caught, so MissingResourceException
        // reaches the caller.
        String s = mResources.getString(aResourceKey);
        setupAction(s, aAction);
    }

    public void addComponent(Component aComponent, String aResourceKey)
    {
        mComponents.add(aComponent);
        // The component name is where the key is stored; changeLocale reads it back, so renaming
        // the component later changes which key is used.
        aComponent.setName(aResourceKey);

        if (mResources == null)
            return;

        try
        {
            if (aComponent instanceof Frame)
            {
                ((Frame) aComponent).setTitle(mResources.getString(aResourceKey));
            }
            else if (aComponent instanceof Dialog)
            {
                ((Dialog) aComponent).setTitle(mResources.getString(aResourceKey));
            }
            else if (aComponent instanceof JLabel)
            {
                setLabelTitle(mResources.getString(aResourceKey), (JLabel) aComponent);
            }
            else if (aComponent instanceof JCheckBox)
            {
                ((JCheckBox) aComponent).setText(mResources.getString(aResourceKey));
            }
            else if (aComponent instanceof JTable
                    && (((JTable) aComponent).getModel() instanceof DefaultTableModel))
            {
                // Setup table column headers

                DefaultTableModel model = (DefaultTableModel) ((JTable) aComponent).getModel();

                // Column headers use keys built from this prefix plus the column index; for
                // example, key "cols" with 3 columns reads "cols0", "cols1" and "cols2".
                String prefix = aResourceKey;

                Vector colmNames = new Vector();
                for (int i = 0; i < model.getColumnCount(); i++)
                {
                    String colname = mResources.getString(prefix + String.valueOf(i));

                    colmNames.add(colname);
                }

                model.setColumnIdentifiers(colmNames);
            }
        }
        catch (MissingResourceException mre)
        {
            // A missing column key jumps here before setColumnIdentifiers, so the table keeps its
            // current headers; changeLocale instead falls back to the key text for that column.
            handleMissingResource(aResourceKey);
        }
    }

    /**
     * Sets a label's text; when the title has an '&' that is not its last character, the markers
     * are stripped and the displayed mnemonic and its index come from MnemonicsParser. For example
     * "&Name" gives text "Name" and mnemonic 'N' at index 0. A null title leaves the label
     * unchanged.
     */
    public static void setLabelTitle(String aTitle, JLabel aLabel)
    {
        if (aTitle == null)
            return;

        int idx = aTitle.indexOf('&');
        if ((idx > -1) && ((idx + 1) < aTitle.length()))
        {
            // mnemonics found
            MnemonicsParser parser = new MnemonicsParser(aTitle);
            aTitle = parser.getLabel();
            aLabel.setText(aTitle);
            aLabel.setDisplayedMnemonic(parser.getMnemonicChar());
            aLabel.setDisplayedMnemonicIndex(parser.getMnemonicIndex());
        }
        else
        {
            aLabel.setText(aTitle);
        }
    }

    /**
     * Sets the action's NAME and, when the title has a mnemonic marker, its MNEMONIC_KEY as the
     * upper-cased mnemonic char boxed as an Integer; for letters this equals the KeyEvent VK_
     * code. "Save &As" gives NAME "Save As" and MNEMONIC_KEY 65 ('A'). A null title changes
     * nothing.
     */
    public void setupAction(String aTitle, Action aAction)
    {
        if (aTitle == null)
            return;

        int idx = aTitle.indexOf('&');
        if ((idx > -1) && ((idx + 1) < aTitle.length()))
        {
            // mnemonics found
            MnemonicsParser parser = new MnemonicsParser(aTitle);
            char c = parser.getMnemonicChar();
            aTitle = parser.getLabel();
            aAction.putValue(Action.MNEMONIC_KEY, (int) c);
        }

        aAction.putValue(Action.NAME, aTitle);
    }

    /**
     * Once a bundle is loaded, an unknown key throws MissingResourceException.
     */
    public String getResource(String aName)
    {
        if (mResources == null)
            return null;
        else
            return mResources.getString(aName);
    }

    /**
     * Looks the resource path up in the bundle, then resolves it with Class.getResource relative
     * to aClass; returns null when the bundle is null, the key is missing or the class cannot find
     * the resource.
     */
    public static URL getResourceUrl(Class aClass, ResourceBundle aBundle, String aResourceName)
    {
        if (aBundle == null)
            return null;

        try
        {
            String resourceName = aBundle.getString(aResourceName);
            URL url = aClass.getResource(resourceName);
            return url;
        }
        catch (MissingResourceException mre)
        {
            return null;
        }
    }

    public Locale getLocale()
    {
        return mLocale;
    }

    protected void handleMissingResource(String aKey)
    {
        // Names the language of the locale currently set, so after a failed bundle load it names
        // the locale that was requested.
        String msg = "Missing resources for " + mLocale.getDisplayLanguage()
                + " language.";

        if (aKey != null)
            msg += "\nResource: " + aKey;

        Debug.message(msg, 2);
    }

    /**
     * Switches to aLocale and retranslates everything registered. Each missing key is reported and
     * skipped on its own, so one gap does not stop the rest; any other exception ends the update
     * and only prints its stack trace.
     */
    public void changeLocale(Locale aLocale)
    {
        try
        {
            // Assigned before loading, so if no bundle is found getLocale reports the new locale
            // while mResources keeps the previous bundle and no text changes.
            mLocale = aLocale;

            Action action;

            try
            {
                mResources = ResourceBundle.getBundle(mResourceName, mLocale);
            }
            catch (MissingResourceException mre)
            {
                handleMissingResource(null);
                return;
            }

            for (int i = 0; i < mActions.size(); i++)
            {
                // Registered actions are read as Action. Any exception other than
                // MissingResourceException ends the whole update at the outer catch.
                action = (Action) mActions.get(i);

                String key = (String) action.getValue(ACTION_ID);

                try
                {
                    // As in addAction, the string goes through mnemonic parsing.
                    setupAction(mResources.getString(key), action);
                }
                catch (MissingResourceException mre)
                {
                    handleMissingResource(key);
                }
            }

            // Components are matched by separate type checks, and each reads its key from
            // getName(), as set in addComponent.
            for (int i = 0; i < mComponents.size(); i++)
            {
                Component component = (Component) mComponents.get(i);

                if (component instanceof Dialog)
                {
                    Dialog dialog = (Dialog) component;

                    try
                    {
                        dialog.setTitle(mResources.getString(dialog.getName()));
                    }
                    catch (MissingResourceException mre)
                    {
                        handleMissingResource(dialog.getName());
                    }
                }

                if (component instanceof Frame)
                {
                    Frame frame = (Frame) component;

                    try
                    {
                        frame.setTitle(mResources.getString(frame.getName()));
                    }
                    catch (MissingResourceException mre)
                    {
                        handleMissingResource(frame.getName());
                    }
                }

                if (component instanceof JLabel)
                {
                    JLabel label = (JLabel) component;

                    try
                    {
                        // The string goes through mnemonic parsing, as in addComponent.
                        setLabelTitle(mResources.getString(label.getName()), label);
                    }
                    catch (MissingResourceException mre)
                    {
                        handleMissingResource(label.getName());
                    }
                }

                if (component instanceof JCheckBox)
                {
                    JCheckBox checkBox = (JCheckBox) component;

                    try
                    {
                        checkBox.setText(mResources.getString(checkBox.getName()));
                    }
                    catch (MissingResourceException mre)
                    {
                        handleMissingResource(checkBox.getName());
                    }
                }

                if (component instanceof JTable
                        && (((JTable) component).getModel() instanceof DefaultTableModel))
                {
                    JTable table = (JTable) component;

                    DefaultTableModel model = (DefaultTableModel) table.getModel();

                    String prefix = table.getName();

                    Vector colmNames = new Vector();
                    for (int k = 0; k < model.getColumnCount(); k++)
                    {
                        // A missing header falls back to its own key text, for example "cols1",
                        // and the finally block still adds it, so the header count stays equal to
                        // the column count.
                        String key = prefix + String.valueOf(k);

                        String colName = key;

                        try
                        {
                            colName = mResources.getString(key);
                        }
                        catch(MissingResourceException mre)
                        {
                            handleMissingResource(key);
                        }
                        finally
                        {
                            colmNames.add(colName);
                        }
                    }

                    model.setColumnIdentifiers(colmNames);
                }
            }
        }
        catch (MissingResourceException mre)
        {
            handleMissingResource(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String stripTranslatePrefix(String aMessage)
    {
        return LocalizatorUtil.stripTranslatePrefix(aMessage);
    }

    /**
     * Doubles each single quote for java.text.MessageFormat, where a lone quote starts a quoted
     * section. A pair that is already doubled is copied as one pair, so "it's" and "it''s" both
     * become "it''s".
     */
    public static String escapeForMessageFormat(String aMessage)
    {
        String result = aMessage;
        int appos = result.indexOf('\'');

        if (appos > -1)
        {
            StringBuilder escaped = new StringBuilder();

            int prev = 0;

            while (appos > -1)
            {
                escaped.append(result.substring(prev, appos));

                escaped.append("''");

                prev = appos + 1;
                // Skips the second quote of an existing pair so that it is not doubled again.
                if (prev < result.length() && result.charAt(prev) == '\'')
                    prev++;

                appos = result.indexOf('\'', prev);
            }

            escaped.append(result.substring(prev));

            result = escaped.toString();
        }

        return result;
    }

}
