package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.editor.model.MTextConfiguration;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

import java.util.Locale;

/**
 * Turns stored data node values into display text.
 */
public class DataModelNodeValueFormatter
{    
    /**
     * Format a stored data node value using the data model nodes output format or the scripted formatter
     * 
     * @param instance
     *            the data instance
     * @param value
     *            the value to format
     * @param locale
     *            the locale
     * @return the formatted value
     */
    public static String format(DataModelNodeInstance instance, String value, Locale locale)
    {
        if(value == null)
            value = "";

        // The node must have a non-null output format here, unlike the overload below.
        AbstractValueFormat outputFormat = instance.getNode().getOutputFormat();

        // check for scripted format
        if(outputFormat.isComputed())
        {
            // A computed format returns the script value and ignores both value and locale.
            return instance.getScriptFormatedValue();
        }

        return format(outputFormat, value, locale);
    }

    /**
     * Format the specified value using the specified value format
     * 
     * @param format
     *            the format to use, if null, the value string will return the unmodified value
     * @param value
     *            the value that should be formatted
     * @param locale
     *            the locale used for the format
     * @return the formatted value
     */
    public static String format(AbstractValueFormat format, String value, Locale locale)
    {
        if(value == null)
            value = "";
        String result = format == null ? null : format.format(value, locale);

        // A null format or a null format result returns the input, where a null input has become
        // "". Example: a null format with a null value gives "".
        return result == null ? value : result;
    }
    
    public static String formatSettingsOutput(DataModelNode node, String value, MTextConfiguration config, int position)
    {
        AbstractValueFormat format = DataModelNodeFormatFactory.getInstance().createSettingsOutput(node.getDataType(), config, position);
        // Settings output is always formatted with Locale.US.
        return format(format, value, Locale.US);
    }
}
