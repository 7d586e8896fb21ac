package de.dorrevia.mtext.tonic.resource;

import java.util.List;

/**
 * Data transfer model of autocorrection settings
 *
 */
public interface AutoCorrectionConfigData {
	/**
	 * Data model version
	 */
	public static final String VERSION = "1";
	
	/**
	 * Returns the triggers for typographical quotes
	 * @return typographical quote triggers
	 */
	public String getTypoQuoteTriggers();
	
	/**
	 * Returns a list of typographical quotes.
	 * @return typographical quotes
	 */
	public List<String> getTypoQuotes();
	
	/**
	 * Returns a list of replacements.
	 */
	public List<String> getReplacements();
}
