/*
 * Toggles one font style flag on a single numbering level and keeps subscript and superscript
 * mutually exclusive. createLevel starts from the level's own style or, if it has none, from the
 * given default. It flips the requested flag and builds a copy of the level with the resulting
 * style.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public class NumberingLevelFontStyleChange extends NumberingStyleChange
{
	private final FontStyle mFontStyle;
	private final FontStyleValue mDefaultFontStyle;

	public NumberingLevelFontStyleChange(final Levels definition, final int levelNumber, final FontStyle fontStyle, final FontStyleValue defaultFontStyle)
	{
		super(definition, levelNumber);
		mFontStyle = fontStyle;
		mDefaultFontStyle = defaultFontStyle;
	}

	@Override
	protected Level createLevel()
	{
		Level original = getDefinition().getLevel(getLevelNumber());

		FontStyleValue fontStyle = original.getFontStyle();
		// Without this default the toggle below would run against a null style.
		if (fontStyle == null)
		{
			fontStyle = mDefaultFontStyle;
		}

		// The flag is toggled: it is cleared when present and set when absent.
		fontStyle = fontStyle.hasStyle(mFontStyle) ? fontStyle.clear(mFontStyle) : fontStyle.set(mFontStyle);
		// Asking for SUBSCRIPT on a style that holds SUPERSCRIPT sets subscript and clears
		// superscript. The opposite flag is cleared even when the toggle just removed the
		// requested one.
		if (mFontStyle == FontStyle.SUBSCRIPT)
		{
			fontStyle = fontStyle.clear(FontStyle.SUPERSCRIPT);
		}
		else if (mFontStyle == FontStyle.SUPERSCRIPT)
		{
			fontStyle = fontStyle.clear(FontStyle.SUBSCRIPT);
		}

		return new Level(getLevelNumber(), original.getDefinition(), original.getSeparator(), original.getTab(), original.getFirstLineIndent(),
				original.getIndent(), original.getFontFamily(), original.getFontSize(), fontStyle, original.getTextColor());
	}
}
