package de.dorrevia.fontbox.type1;

import org.apache.fontbox.cff.Type1CharString;

import java.io.IOException;

/**
 * Provides {@link Type1CharString}s by name.
 */
public interface Type1CharStringReader {

	/**
	 *
	 * @param name glyph name, i.e. CID identifier of the requested char string
	 * @throws IOException if an I/O error occurred
	 * @return the {@link Type1CharString} for the given name
	 */
	Type1CharString getType1CharString(String name) throws IOException;

}
