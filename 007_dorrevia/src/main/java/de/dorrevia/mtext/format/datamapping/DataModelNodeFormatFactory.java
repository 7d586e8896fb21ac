package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.editor.model.MTextConfiguration;

import java.util.HashMap;
import java.util.Locale;

/**
 * Hands out format instances that are shared between data nodes and node types.
 */
public class DataModelNodeFormatFactory
{
    public static DataModelNodeFormatFactory INSTANCE = null;
    /**
     * Keyed by the format itself, so formats that are equal by equals/hashCode collapse to the
     * first instance stored.
     */
    private static HashMap<AbstractValueFormat, AbstractValueFormat> FORMAT_CACHE = new HashMap<AbstractValueFormat, AbstractValueFormat>();
    
    public static DataModelNodeFormatFactory getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new DataModelNodeFormatFactory();
        return INSTANCE;
    }
    
    /**
     * Get a shared data model node format instance for the specified format that can be shared between multiple data nodes / node types
     * 
     * @param format
     *            the format
     * @return the shared format
     */
    public AbstractValueFormat createDataModelNodeFormat(AbstractValueFormat format)
    {
        if(format == null)
            return null;
        
        // The first equal format stored is returned to every later caller. Since returned formats
        // are shared, callers must not modify them.
        AbstractValueFormat result = FORMAT_CACHE.get(format);
        if(result == null)
        {
            result = format;
            FORMAT_CACHE.put(format, format);
        }
        
        return result;
    }
    
    /**
     * Creates the default data model node format for the specified data type
     * 
     * @param dataType
     *            the data node type
     * @param output
     *            determines, if is an output format or an input format
     * @param locale
     *            the locale
     * @return the default data model node format
     */
    public AbstractValueFormat createDefaultDataModelNodeFormat(DataModelNode.DataModelNodeDataType dataType, boolean output, Locale locale)
    {
        AbstractValueFormat format = null;

        switch(dataType)
        {
            case BOOLEAN:
                format = output ? BooleanValueFormat.createOutputDefault() : BooleanValueFormat.createInputDefault();
                break;
            case TEXT:
                format = TextValueFormat.createDefault();
                break;
            case DATETIME:
                format = output ? DateValueFormat.createOutputDefault(locale) : DateValueFormat.createInputDefault(locale);
                break;
            case NUMBER:
                format = output ? NumberValueFormat.createOutputDefault(locale) : NumberValueFormat.createInputDefault(locale);
                break;
            // Data types other than these four get a null format, which createDataModelNodeFormat
            // passes through as null.
            default:
                break;
        }
        
        return createDataModelNodeFormat(format);
    }
    
    /**
     * The settings format is also used by DataModelNodeValueParser to parse settings input.
     */
    public AbstractValueFormat createSettingsOutput(DataModelNode.DataModelNodeDataType dataType, MTextConfiguration config, int position)
    {
        AbstractValueFormat format = null;
        
        switch(dataType)
        {
            case BOOLEAN:
                format = BooleanValueFormat.createSettingsOutput();
                break;
            case DATETIME:
                format = DateValueFormat.createSettingsOutput(config.getGlobalSettings());
                break;
            case NUMBER:
                format = NumberValueFormat.createSettingsOutput(config, position);
                break;
            default:
                // TEXT and any other type fall back to the default output format with Locale.US.
                format = createDefaultDataModelNodeFormat(dataType, true, Locale.US);
                break;
        }
        
        // The default branch already went through the cache, so this lookup returns the same
        // instance again.
        return createDataModelNodeFormat(format);
    }
}
