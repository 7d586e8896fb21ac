/*
 * Level definition for counted numbering: it pairs a compiled NumberingPattern with a
 * NumberingFormat, a start value and a restart value, and fills a default for each null argument.
 * The displayed numbering text is not computed here; it stays null until setNumberingText stores
 * it.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.NumberingPatternConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

public class TextDefinition extends LevelDefinition {
	/**
	 * Sentinel restart value used whenever no restart value is given.
	 */
	public static final int RESTART_VALUE_ALWAYS = -1;
	final private NumberingPattern mPattern;
	final private NumberingFormat mFormat;
	final private int mStartValue;
	final private int mRestartValue;
	private String mNumberingText;

	public TextDefinition(String pattern, NumberingFormat format) {
		this(NumberingPattern.compile(pattern), format, null, null);
	}

	public TextDefinition(NumberingPattern pattern, NumberingFormat format,
			Integer startValue, Integer restartValue) {
		mPattern = pattern;
		// Null arguments get defaults: format becomes ARABIC_NUMERALS, start becomes 1 and restart
		// becomes RESTART_VALUE_ALWAYS.
		mFormat = (format == null) ? NumberingFormat.ARABIC_NUMERALS : format;
		mStartValue = (startValue == null) ? 1 : startValue;
		mRestartValue = restartValue == null ? RESTART_VALUE_ALWAYS
				: restartValue;
	}

	@Override
	public NumberingType getNumberingType() {
		return NumberingType.NUMBERING;
	}

	@Override
	public String getNumberingTextRepresentation() {
		return mNumberingText;
	}

	public void setNumberingText(String numberingText) {
		mNumberingText = numberingText;
	}

	public int getStartValue() {
		return mStartValue;
	}

	public int getRestartValue() {
		return mRestartValue;
	}

	public NumberingFormat getFormat() {
		return mFormat;
	}

	@Attribute
	@MultiConverter(NumberingPatternConverter.class)
	public NumberingPattern getPattern() {
		return mPattern;
	}

	/**
	 * Uses the defaults for format, start and restart.
	 */
	public static TextDefinition getDefaultInstance() {
		return new TextDefinition(NumberingPattern.compile(""), null, null,
				null);
	}
	
	public static TextDefinition getDefaultInstance(int number) {
		final int restartValue;
		// A number above 1 restarts at number - 1, so 4 gives 3; a number of 1, 0 or below gives
		// RESTART_VALUE_ALWAYS.
		if (number > 1) {
			restartValue = number - 1;
		} else {
			restartValue = RESTART_VALUE_ALWAYS;
		}
		return new TextDefinition(NumberingPattern.compile(""), null, null,
				restartValue);
	}
}
