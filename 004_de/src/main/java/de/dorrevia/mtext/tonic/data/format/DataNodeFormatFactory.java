/*
 * Hands out shared value format instances. createDataNodeFormat looks a format up in a static map
 * keyed by its equals and hashCode, so equal formats resolve to one instance;
 * createDefaultDataNodeFormat builds the default format for a data type and passes it through the
 * same lookup. The factory itself is created on the first getInstance call.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;

import java.util.HashMap;
import java.util.Map;

public class DataNodeFormatFactory {
	public static DataNodeFormatFactory INSTANCE = null;

	private static Map<AbstractValueFormat, AbstractValueFormat> FORMAT_CACHE = new HashMap<AbstractValueFormat, AbstractValueFormat>();

	public static DataNodeFormatFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DataNodeFormatFactory();
		}
		return INSTANCE;
	}

	public AbstractValueFormat createDataNodeFormat(AbstractValueFormat format) {
		// For performance save memory: Reuse existing data node format instances:
		if (format == null)
			return null;

		// Try to get the format from the cache:
		AbstractValueFormat result = FORMAT_CACHE.get(format);
		// The first format seen becomes the shared one; a later equal BooleanValueFormat("X", "")
		// returns that first object instead of the argument.
		if (result == null) {
			result = format;
			FORMAT_CACHE.put(format, format);
		}
		return result;
	}

	/**
	 * A null data type, or one without a case here, leaves format null, and createDataNodeFormat
	 * then returns null.
	 */
	public AbstractValueFormat createDefaultDataNodeFormat(DataType dataType, boolean output, Language lang) {
		AbstractValueFormat format = null;
		if (dataType != null) {
			switch (dataType) {
				case TEXT:
					format = TextValueFormat.createDefault();
					break;
				case NUMBER:
					// The output flag picks the output or input default; only the number and date
					// defaults take the language.
					format = output ? NumberValueFormat.createOutputDefault(lang) : NumberValueFormat
							.createInputDefault(lang);
					break;
				case DATETIME:
					format = output ? DateValueFormat.createOutputDefault(lang) : DateValueFormat.createInputDefault(lang);
					break;
				case BOOLEAN:
					format = output ? BooleanValueFormat.createOutputDefault() : BooleanValueFormat.createInputDefault();
					break;
				default:
					break;
			}
		}
		return createDataNodeFormat(format);
	}
}
