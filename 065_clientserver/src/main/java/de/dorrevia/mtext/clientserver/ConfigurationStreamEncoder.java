/*
 * Writes a Configuration to a StreamParser as an int type tag followed by the configuration's own
 * data, and rebuilds one from that layout. Decoding reads the tag, asks the factory for an empty
 * instance of the matching kind and lets that instance read its own fields. Tag 0 stands for null
 * and nothing follows it. Both methods must therefore keep the same tag values and field order.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;

/**
  * ConfigurationStreamEncoder either encodes and writes 
  * the complete content of a {@link de.dorrevia.mtext.api.Configuration}
  * into a stream or creates a {@link de.dorrevia.mtext.api.Configuration}
  * from the complete content of a stream. 
  */
public class ConfigurationStreamEncoder {
	
	/**
	 * Wire tags shared by encoder and decoder; changing one breaks reading streams that were
	 * written with the old value.
	 */
	private static final int NULL_CONFIGURATION = 0;
	private static final int TRANS_SHOW_PREVIEW_CONFIGURATION = 1;
	private static final int TRANS_EDIT_CONFIGURATION = 2;
	private static final int TRANS_EXPLAIN_CONFIGURATION = 3;
	private static final int TRANS_PRINT_LOCAL_CONFIGURATION = 4;
	
	/**
	 * The instanceof checks run in a fixed order, so an object implementing several configuration
	 * interfaces gets the first matching tag; for example, one that is both print-local and
	 * preview is written as 4. The object must also implement StreamParseable so that its data can
	 * be written after the tag.
	 */
	public static void encodeConfiguration(StreamParser parser, Configuration configuration) 
		throws StreamParserException {

		// if configuration is null, write an integer signalling this and return
		if (configuration == null) {
			parser.writeInt(NULL_CONFIGURATION);
			return;
		}
		
		// write an integer signalling the non-null configuration type
		if (configuration instanceof IPrintLocalTransportableDocumentConfiguration)
			parser.writeInt(TRANS_PRINT_LOCAL_CONFIGURATION);		
		else if (configuration instanceof IShowDocumentPreviewConfiguration)
			parser.writeInt(TRANS_SHOW_PREVIEW_CONFIGURATION);
		else if (configuration instanceof IExplainDocumentConfiguration)
			parser.writeInt(TRANS_EXPLAIN_CONFIGURATION);
		else if (configuration instanceof IEditDocumentConfiguration)
			parser.writeInt(TRANS_EDIT_CONFIGURATION);
		else
			throw new StreamParserException(
				"Unknown configuration type in configuration stream encoder: " 
				+ configuration.getClass().getName()); 
		
		// finally write the configuration
		((StreamParseable)configuration).writeToStreamParser(parser);
	}
	
	public static Configuration decodeConfiguration(
		StreamParser parser, 
		ConfigurationFactory configurationFactory) throws StreamParserException {
		
		// The factory is checked before anything is read, so a bad factory leaves the stream
		// untouched.
		if (configurationFactory == null)
			throw new StreamParserException("Invalid configuration factory.");
		
		int configurationType = parser.readInt();
		Configuration configuration = null;
		switch (configurationType) {
			case NULL_CONFIGURATION:
				return null;
			case TRANS_PRINT_LOCAL_CONFIGURATION:
				configuration = configurationFactory.newPrintLocalTransportableDocumentConfiguration();
				break;
			case TRANS_SHOW_PREVIEW_CONFIGURATION:
				configuration = configurationFactory.newShowTransportableDocumentPreviewConfiguration();
				break;
			case TRANS_EXPLAIN_CONFIGURATION:
				configuration = configurationFactory.newExplainTransportableDocumentConfiguration();
				break;
			case TRANS_EDIT_CONFIGURATION:
				configuration = configurationFactory.newEditTransportableDocumentConfiguration();
				break;
			default:
				throw new StreamParserException(
					"Unknown configuration type encountered: " + configurationType);				
		}
		((StreamParseable)configuration).readFromStreamParser(parser);
		return configuration;
	}
}
