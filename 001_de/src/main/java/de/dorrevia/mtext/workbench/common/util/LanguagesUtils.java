package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.wizard.ProjectConfigurationXMLReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IResource;
import org.w3c.dom.Node;

/**
 * Class providing language utils methods.
 * 
 */
public class LanguagesUtils
{
    /** The divider charcter that separates longer locale values, e.g. "en_US" */
    public static final String LOCALE_DIVIDER = "_";

    /** The divided charcter that separates the languages within the languages tag */
    public static final String LANGUAGES_DIVIDER = ";";

    /** The folder name where MethLib Hyphenation files are located. */
    public static final String HYPHENATION_FOLDER_NAME = "hyphenation";

    /** The folder name where MethLib Spellcheck files are located. */
    public static final String SPELLCHECKING_FOLDER_NAME = "spellchecking";

    /** The file extensions for MethLib Spellcheck files. */
    public static final String[] SPELLCHECKING_FILE_EXTENSIONS = {"bin", "json"};

    /** The file extensions for MethLib Hyphenation files. */
    public static final String[] HYPHENATION_FILE_EXTENSIONS = {"xml"};

    /**
     * Returns the locale for the specified string value, e.g. "en_US".
     * 
     * @param localeString the string representation of the locale
     */
    public static Locale getLocaleFromString(String localeString)
    {
        // The divider is used as a regular expression. "en_US" gives Locale("en", "US") and
        // "de_DE_POSIX" gives three parts. One part, or four or more, falls back to new Locale
        // with the whole string; "" gives Locale("").
        String[] parts = localeString.split(LOCALE_DIVIDER);

        switch (parts.length)
        {
            case 2:
                return new Locale(parts[0], parts[1]);

            case 3:
                return new Locale(parts[0], parts[1], parts[2]);
        }

        return new Locale(localeString);
    }

    /**
     * Returns the list of locales configured in the project config file.
     * 
     * @param reader the reader for a project config file
     * @return the list of locales
     */
    public static List<Locale> getLocalesFromReader(ProjectConfigurationXMLReader reader)
    {
        // Without a languages node the result is the immutable empty list.
        if (reader.hasLanguagesNode() == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return getLocalesFromLanguagesNode(reader.getLanguagesNode());
        }
    }

    /**
     * Returns the list of locales for the specified languages node in the project config file.
     * 
     * @param languagesNode the languages node
     * @return the list of locales configured in the node
     */
    public static List<Locale> getLocalesFromLanguagesNode(Node languagesNode)
    {
        if (languagesNode == null)
        {
            return Collections.emptyList();
        }
        else
        {
            // Splits on ";" without trimming. "de;en_US" gives [de, en_US]. Trailing empty parts
            // are dropped by split, but a leading or doubled ";" yields an empty entry and
            // therefore Locale("").
            String textContent = DOMUtils.getNodeValue(languagesNode);
            if (!StringUtilities.isEmpty(textContent))
            {
                ArrayList<Locale> result = new ArrayList<Locale>();
                
                String[] langs = textContent.split(LanguagesUtils.LANGUAGES_DIVIDER);
                for (String langStr : langs)
                {
                    result.add(getLocaleFromString(langStr));
                }
                
                return result;
            }
            else
            {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Checks if the given <code>file</code> is a MethLib Hyphenation file.
     * 
     * @param file The IResource to check.
     * @return <code>true</code> if <code>file</code> is a MethLib Hyphenation file, <code>false</code>
     *         otherwise.
     */
    public static boolean isHyphenationFile(IResource file)
    {
        // The comparison ignores case. A resource without an extension never matches, because
        // equalsIgnoreCase(null) is false.
        for (int i = 0; i < HYPHENATION_FILE_EXTENSIONS.length; i++)
        {
            if (HYPHENATION_FILE_EXTENSIONS[i].equalsIgnoreCase(file.getFileExtension()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given <code>file</code> is a MethLib Spellcheck file.
     * 
     * @param file The IResource to check.
     * @return <code>true</code> if <code>file</code> is a MethLib Spellcheck file, <code>false</code>
     *         otherwise.
     */
    public static boolean isSpellCheckFile(IResource file)
    {
        for (int i = 0; i < SPELLCHECKING_FILE_EXTENSIONS.length; i++)
        {
            if (SPELLCHECKING_FILE_EXTENSIONS[i].equalsIgnoreCase(file.getFileExtension()))
            {
                return true;
            }
        }
        return false;
    }
}
