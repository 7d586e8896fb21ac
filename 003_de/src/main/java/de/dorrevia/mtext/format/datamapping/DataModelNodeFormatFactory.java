package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.editor.model.MTextConfiguration;

import java.util.HashMap;
import java.util.Locale;

/**
 * Creates instances of {@link AbstractValueFormat} for nodes of a given datatype
 */
public class DataModelNodeFormatFactory 
{
	/**
	 * A static instance of this factory (@see #getInstance())
	 */
	public static DataModelNodeFormatFactory INSTANCE = null;
	
	/**
     * Cache for formats, mapping equal formats to one shared instance 
     */
    private static HashMap<AbstractValueFormat,AbstractValueFormat> FORMAT_CACHE = new HashMap<AbstractValueFormat, AbstractValueFormat>();
    
	/**
	 * @return A static instance of {@link DataModelNodeFormatFactory}
	 */
	public static DataModelNodeFormatFactory getInstance() {
		// Created on the first call; there is no locking around the check.
		if (INSTANCE==null) {
			INSTANCE = new DataModelNodeFormatFactory();
		}
		return INSTANCE;
	}
	

	/**
	 * Return (a shared instance) of the specified format
	 * @param format The original format 
	 * @return A shared instance of the specified format
	 */
	public AbstractValueFormat createDataModelNodeFormat(AbstractValueFormat format) {
		if (format == null)
			return null;
		// Lookup uses the format's equals/hashCode. The first instance stored is returned for
		// every later equal format, and entries are never removed. Returned formats are shared, so
		// they must not be changed afterwards; a change would also alter their hash key.
		AbstractValueFormat result = FORMAT_CACHE.get(format);
        if (result == null) {
        	result = format;
        	FORMAT_CACHE.put(format, format);
        }
        return result;
	}
	

	/**
	 * Creates a default (input or output) format for the given data type
	 * @param dataType The required data type
	 * @param output <code>true</code> to get an output format, <code>false</code> to get an input format
     * @param locale The default locale to apply
	 * @return  A default (input or output) format for the given data type
	 */
	public AbstractValueFormat createDefaultDataModelNodeFormat(DataModelNode.DataModelNodeDataType dataType, boolean output, Locale locale)
	{
		AbstractValueFormat format = null;
		// A null dataType throws NullPointerException here. Types not listed leave format null,
		// which the cache call passes through as null.
		switch (dataType) {
		case TEXT:
			format = TextValueFormat.createDefault();
			break;
		case NUMBER:
			format = output ? NumberValueFormat.createOutputDefault(locale) : NumberValueFormat.createInputDefault(locale);
			break;

		case DATETIME:
			format = output ? DateValueFormat.createOutputDefault(locale) : DateValueFormat.createInputDefault(locale);
			break;

		case BOOLEAN:
			format = output ? BooleanValueFormat.createOutputDefault() : BooleanValueFormat.createInputDefault();
			break;

		default:
			break;
		}
		return createDataModelNodeFormat(format);
	}

	/**
	 * Creates the default format to output settings at a certain position 
	 * @param dataType The dataType
	 * @param config The Configuration
	 * @param position The position 
	 * @return The default format 
	 */
	public AbstractValueFormat createSettingsOutput(DataModelNode.DataModelNodeDataType dataType, MTextConfiguration config, int position)
	{
		AbstractValueFormat format = null;
		switch (dataType) {
		case NUMBER:
			format = NumberValueFormat.createSettingsOutput(config, position);
			break;

		case DATETIME:
			format = DateValueFormat.createSettingsOutput(config.getGlobalSettings());
			break;

		case BOOLEAN:
			format = BooleanValueFormat.createSettingsOutput();
			break;
			
		default:
			// Für alle anderen Datentypen verwenden wir die normale Default Formatierung
			format = createDefaultDataModelNodeFormat(dataType, true, Locale.US);
			break;
		}
		// A result from the default branch is already cached, so this lookup returns that same
		// instance.
		return createDataModelNodeFormat(format);
	}

}
