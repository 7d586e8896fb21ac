/*
 * Converts a NumberingPattern to and from a group of attributes. The base attribute holds the
 * default pattern, and one attribute per translation, named attribute-language, holds that
 * language's pattern. When reading, each pattern string is compiled into a SimpleNumberingPattern
 * and kept in a map keyed by the pattern text. That map and the localizable value together form
 * the NumberingPattern.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SimpleNumberingPattern;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.HashMap;

public class NumberingPatternConverter implements MultiConverter<NumberingPattern> {

	/**
	 * When false, convert skips the unsuffixed attribute. The flag is also passed to
	 * LocalizableConverter for reading.
	 */
	private final boolean mHandleValue;
	
	public NumberingPatternConverter() {
		this(true);
	}

	public NumberingPatternConverter(boolean handleValue) {
		mHandleValue = handleValue;
	}

	public void convert(String attribute, NumberingPattern value, Output output)
			throws SerializationException {
		Localizable patterns = value.getLocalized();
		if (mHandleValue) {
			output.writeAttribute(attribute, patterns.getValue());
		}
		for (Translation t : patterns.getTranslations()) {
			// For example, attribute "pattern" with a translation in language "de" produces the
			// attribute "pattern-de".
			output.writeAttribute(attribute+"-"+t.getLanguage(), t.getValue());
		}
	}

	public NumberingPattern deconvert(String attribute, Input input)
			throws SerializationException {
		LocalizableConverter cnv = new LocalizableConverter(mHandleValue);
		Localizable pattern = cnv.deconvert(attribute, input);
		if (pattern != null) {
			// The map is keyed by pattern text, not by language. Two languages with an identical
			// pattern share one compiled entry.
			HashMap<String, SimpleNumberingPattern> localizedPatterns = new HashMap<String, SimpleNumberingPattern>();
			String defaultValue = pattern.getValue();
			localizedPatterns.put(defaultValue, SimpleNumberingPattern.compile(defaultValue));
			for (Translation t : pattern.getTranslations()) {
				localizedPatterns.put(t.getValue(), SimpleNumberingPattern.compile(t.getValue()));
			}
			return new NumberingPattern(pattern, localizedPatterns);
		}
		// Null is returned when LocalizableConverter yields no value, so callers must handle a
		// missing pattern.
		return null;
	}
}
