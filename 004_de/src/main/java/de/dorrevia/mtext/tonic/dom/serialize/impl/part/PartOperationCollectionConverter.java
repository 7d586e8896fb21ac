/*
 * Converts a collection of PartOperation enum values to and from a comma-separated string of their
 * constant names. It is used for the "operations" attribute that ModificationRightSerializer
 * writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;

public class PartOperationCollectionConverter implements Converter<Iterable<PartOperation>> {

	//---------------------------------------------------------------------------------------------
	@Override
	public String convert(Iterable<PartOperation> value) throws SerializationException { 
		// The names are accumulated into one string for the whole collection.
		StringBuilder result = new StringBuilder();
		for (PartOperation partOperation: value) {
			// The comma goes only between entries, so operations X and Y give "X,Y" and an empty
			// collection gives "".
			if (result.length() > 0) {
				result.append(",");
			}
			// Uses name(), so deconvert's valueOf can map the text back exactly.
			result.append(partOperation.name());
		}
			
		// No trailing comma is ever produced.
		return result.toString();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public Iterable<PartOperation> deconvert(String convertedValue) throws SerializationException { 
		// pos marks the start of the next token.
		int pos = 0;
		ArrayList<PartOperation> result = new ArrayList<PartOperation>();
		// A null input yields an empty list instead of failing.
		if (convertedValue != null) {
			// For "X,Y" the first pass finds the comma at 1, reads "X" and moves pos to 2. The
			// second pass finds no comma, reads "Y" and sets pos to 3, which ends the loop.
			while (pos < convertedValue.length()) {
				int next = convertedValue.indexOf(',', pos);
				String value;
				if (next > -1) {
					value = convertedValue.substring(pos, next);
					// Skips past the comma, so a trailing comma as in "X," ends the loop with no
					// empty token.
					pos = next + 1;
				}
				else {
					value = convertedValue.substring(pos);
					// The last token runs to the end of the string.
					pos = convertedValue.length();
				}
				try {
					// valueOf is exact and case-sensitive, and nothing is trimmed, so " Y" or an
					// empty token from ",X" or "X,,Y" is rejected.
					result.add(PartOperation.valueOf(value));
				}
				catch (IllegalArgumentException e) {
					// The offending token is named in the SerializationException.
					throw new SerializationException("Invalid part operation value '" + value + "'");
				}
			}
		}
		// The result keeps the input order, and duplicates are kept as given.
		return result;
	}
}
