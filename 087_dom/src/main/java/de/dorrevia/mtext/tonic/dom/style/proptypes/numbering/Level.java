/*
 * Holds the settings for one numbering level: its number, the marker definition, the separator and
 * tab, indentation and font properties. The constructor fills defaults for number, definition,
 * separator and tab, but leaves indents and font fields null when they are absent.
 * isUsingConstants detects properties holding constant references, and resolve replaces them with
 * values from a constants map, returning a new Level only when something was resolved and the same
 * instance otherwise.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

public class Level implements Constants.SupportsConstants<Level> {

	private final int mNumber;
	private final LevelDefinition mDefinition;
	private final SeparatorType mSeparator;

	private final Tab mTab;
	private final UnitValue mFirstLineIndent;
	private final UnitValue mIndent;

	private final FontSize mFontSize;
	private final FontStyleValue mFontStyle;
	private final FontFamily mFontFamily;
	private final Color mTextColor;

	public Level(
			Integer number,
			LevelDefinition definition,
			SeparatorType separator,
			Tab tab,
			UnitValue firstLineIndent,
			UnitValue indent,
			FontFamily fontFamily,
			FontSize fontSize,
			FontStyleValue fontStyle,
			Color textColor) {
		// A null number becomes 1, a null definition the text definition default, and a null
		// separator TAB.
		mNumber = number != null ? number : 1;
		mDefinition = definition != null ? definition : TextDefinition.getDefaultInstance();
		mSeparator = separator != null ? separator : SeparatorType.TAB;
		// a tab is only kept for tab separators
		mTab = mSeparator == SeparatorType.TAB ? tab != null ? tab : Tab.getDefaultInstance() : null;
		// Indents and font settings get no defaults and stay null when not passed.
		mFirstLineIndent = firstLineIndent;
		mIndent = indent;
		mFontFamily = fontFamily;
		mFontSize = fontSize;
		mFontStyle = fontStyle;
		mTextColor = textColor;
	}

	public int getNumber() {
		return mNumber;
	}

	public LevelDefinition getDefinition() {
		return mDefinition;
	}

	public SeparatorType getSeparator() {
		return mSeparator;
	}

	public Tab getTab() { return mTab; }

	public UnitValue getFirstLineIndent() {
		return mFirstLineIndent;
	}

	public UnitValue getIndent() {
		return mIndent;
	}

	public FontSize getFontSize() {
		return mFontSize;
	}

	public FontStyleValue getFontStyle() {
		return mFontStyle;
	}

	public FontFamily getFontFamily() {
		return mFontFamily;
	}

	public Color getTextColor() {
		return mTextColor;
	}

	/**
	 * Picks the definition kind by class: a text default built from the number, the symbol default
	 * or the image default. Any other class leaves the definition null, which the constructor
	 * turns into the text default. Example: (2, ImageDefinition.class) gives number 2, an image
	 * definition with an empty URI, separator TAB and the default tab.
	 */
	public static Level getDefaultInstance(Integer number, Class levelDefinitionClazz) {
		LevelDefinition definition = null;
		if (TextDefinition.class.equals(levelDefinitionClazz)) {
			definition = TextDefinition.getDefaultInstance(number);
		}
		else if (SymbolDefinition.class.equals(levelDefinitionClazz)) {
			definition = SymbolDefinition.getDefaultInstance();
		}
		else if (ImageDefinition.class.equals(levelDefinitionClazz)) {
			definition = ImageDefinition.getDefaultInstance();
		}
		return new Level(number, definition, null, Tab.getDefaultInstance(), null, null, null, null, null, null);
	}

	/**
	 * Checks only the five properties that resolve can replace; font family and definition are
	 * never constant-checked.
	 */
	public boolean isUsingConstants() {
		return mFirstLineIndent instanceof UnitValueConstantValue ||
				mIndent instanceof UnitValueConstantValue ||
				mFontStyle instanceof FontStyleValueConstantValue ||
				mTextColor instanceof ColorConstantValue ||
				mFontSize instanceof FontSizeConstantValue;
	}

	@Override
	public Level resolve(Map<String, AbstractConstant> constants) throws SerializationException {
		boolean useConstants = false;
		UnitValue firstLineIndent = mFirstLineIndent;
		UnitValue indent = mIndent;
		FontSize fontSize = mFontSize;
		FontStyleValue fontStyle = mFontStyle;
		Color textColor = mTextColor;

		if (firstLineIndent instanceof UnitValueConstantValue) {
			useConstants = true;
			firstLineIndent = ((UnitValueConstantValue)firstLineIndent).resolve(constants);
		}
		if (indent instanceof UnitValueConstantValue) {
			useConstants = true;
			indent = ((UnitValueConstantValue)indent).resolve(constants);
		}
		if (fontSize instanceof FontSizeConstantValue) {
			useConstants = true;
			fontSize = ((FontSizeConstantValue)fontSize).resolve(constants);
		}
		if (fontStyle instanceof FontStyleValueConstantValue) {
			useConstants = true;
			fontStyle = ((FontStyleValueConstantValue)fontStyle).resolve(constants);
		}
		if (textColor instanceof ColorConstantValue) {
			useConstants = true;
			textColor = ((ColorConstantValue)textColor).resolve(constants);
		}

		// Passing mTab on keeps a null tab null, because mTab is only null when the separator is
		// not TAB, so the constructor adds no tab here.
		if (useConstants) {
			return new Level(mNumber, mDefinition, mSeparator, mTab, firstLineIndent, indent, mFontFamily, fontSize, fontStyle, textColor);
		}
		return this;
	}
}
