/*
 * Supplies the English texts for the model dialog: the OK and Cancel labels and the invalid date
 * and time messages. It is a ListResourceBundle whose key/value table is built in the constructor.
 * The keys are the constants of the nested interface.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * Resources for the model dialog factory.
 *
 */
public class ModelDialogFactoryResources extends ListResourceBundle
{
    public interface ModelDialogStrings
    {
        public static final String OK_LABEL = "ModelDialogStringsOK_LABEL";
        public static final String CANCEL_LABEL = "ModelDialogStringsCANCEL_LABEL";
        public static final String INVALID_DATE_VALUE = "ModelDialogStringsINVALID_DATE_VALUE";
        public static final String INVALID_TIME_VALUE = "ModelDialogStringsINVALID_TIME_VALUE";
    }

    private Object[][] mContents;

    private static final String MODELDIALOG_STRINGS = "ModelDialogStrings";

    /**
     * Create resources.
     */
    public ModelDialogFactoryResources()
    {
        // Filling the contents in the constructor means getContents never returns null when the
        // bundle queries it.
        install();
    }

    private void add(List list, String id, String value)
    {
        String[] entry = new String[]{ id, value };
        list.add(entry);
    }

    /**
     * Return contents.
     */
    protected Object[][] getContents()
    {
        return mContents;
    }

    private void install()
    {
        ArrayList contents = new ArrayList();
        add(contents, ModelDialogStrings.OK_LABEL, "OK");
        add(contents, ModelDialogStrings.CANCEL_LABEL, "Cancel");
        // In MessageFormat style, {0} takes the entered value and {1} the expected format.
        add(contents, ModelDialogStrings.INVALID_DATE_VALUE, "{0} is not a valid date. Dates must be entered in the format {1}.");
        add(contents, ModelDialogStrings.INVALID_TIME_VALUE, "{0} is not a valid time. A time must be entered in the format {1}.");
        // Each row is a two-element String array with key first and value second, the layout
        // ListResourceBundle expects.
        mContents = (Object[][]) contents.toArray(new String[contents.size()][]);
    }
}
