package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.editor.model.MTextConfiguration;

/**
 * Turns user input into serialized data node values.
 */
public class DataModelNodeValueParser
{
    /**
     * Parse an user input and convert it to a serialized data node value using the input format of the node
     * 
     * @param node
     *            the data model node providing the input format
     * @param value
     *            the user input
     * @return a string with a serialized data node value
     */
    public static String parse(DataModelNode node, String value)
    {
        return parse(node.getInputFormat(), value);
    }
    
    public static String parse(DataNodeSubtype subtype, String value)
    {
        return parse(subtype.getInputFormat(), value);
    }
    
    /**
     * Parse the specified value using the specified data model node input format and convert the result to a
     * serialized string value
     * 
     * @param format
     *            the input format used for parsing. If the format is null, the value string is returned unmodified
     *            since it is assumed that the user input is a string value.
     * @param value
     *            the value to parse
     * @return a string with a serialized data node value
     */
    public static String parse(AbstractValueFormat format, String value)
    {
        Object result = parseValue(format, value);
        // With a null format, the input string itself is serialized.
        return DataModelNodeValueSerializer.serialize(result);
    }
    
    /**
     * Parse the specified value using the specified value format
     * 
     * @param format
     *            the value format. If format is null, the parse result will be the value string
     * @param value
     *            the value to parse
     * @return the value content
     */
    public static Object parseValue(AbstractValueFormat format, String value)
    {
        if(value == null)
            value = "";
        
        // A null value becomes "" first, so format.parse never receives null.
        return format == null ? value : format.parse(value);
    }
    
    /**
     * Parse the specified input value and get a serialized data model node value using the settings format.
     * 
     * @param node
     *            the setting
     * @param value
     *            the input value
     * @param config
     *            the configuration
     * @param position
     *            the position of the data model node
     * @return a serialized value
     */
    public static String parseSettingsInput(DataModelNode node, String value, MTextConfiguration config, int position)
    {
        // Settings input is parsed with the same format that settings output uses, so input is
        // read in the form that output writes it.
        AbstractValueFormat format = DataModelNodeFormatFactory.getInstance().createSettingsOutput(node.getDataType(), config, position);
        return parse(format, value);
    }
}
