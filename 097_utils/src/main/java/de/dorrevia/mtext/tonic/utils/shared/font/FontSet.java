/*
 * Groups a base string, a string-to-string alias map, the FontInfo entries and the available
 * names, each readable and replaceable.
 */
package de.dorrevia.mtext.tonic.utils.shared.font;

import java.util.Map;
import java.util.Set;

/**
 * Represents a set of fonts.
 */
public interface FontSet {

	String getBase();

	Map<String, String> getAliases();

	Set<FontInfo> getFonts();

	Set<String> getAvailable();

	void setBase(String base);

	void setAliases(Map<String, String> aliases);

	void setFonts(Set<FontInfo> fonts);

	void setAvailable(Set<String> available);
}
