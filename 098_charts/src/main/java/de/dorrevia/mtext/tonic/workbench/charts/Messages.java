package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 * Simple helper class for translating message Ids to the appropriate string.
 */
public class Messages
{
    /**
     * Base name of the properties bundle holding the labels.
     */
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.charts.messages"; //$NON-NLS-1$

    /**
     * Loaded once when the class initializes; a missing bundle fails that initialization.
     */
    private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

    private Messages()
    {
    }

    public static String getString(String key)
    {
        return HELPER.getString(key);
    }
}
