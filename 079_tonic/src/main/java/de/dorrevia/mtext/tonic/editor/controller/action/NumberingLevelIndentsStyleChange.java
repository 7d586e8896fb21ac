/*
 * Sets one of three indentation measures of a numbering level, chosen by the action code.
 * createLevel reads the current first-line indent, tab position and indent, and replaces the one
 * the code names. It then rebuilds the tab and recreates the level definition according to its
 * numbering type before building the new level.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.module.ActionCode;

/**
 * Sets the new {@link UnitValue}'s for the indentation definitions of a numbering level.
 */
public class NumberingLevelIndentsStyleChange extends NumberingStyleChange
{

	private final UnitValue mValue;
	private final ActionCode mCode;

	public NumberingLevelIndentsStyleChange(final Levels definition, final int levelNumber, final UnitValue value, final ActionCode code)
	{
		super(definition, levelNumber);
		mValue = value;
		mCode = code;
	}

	@Override
	protected Level createLevel()
	{
		Level original = getDefinition().getLevel(getLevelNumber());

		// The symbol value is the first-line indent, tabPosition is the tab's stop, and text is
		// the level indent.
		Tab tab = original.getTab();
		UnitValue symbol = original.getFirstLineIndent();
		UnitValue tabPosition = tab == null ? null : tab.getPosition();
		UnitValue text = original.getIndent();

		// SYMBOL_INDENT replaces the first-line indent, FIRST_INDENT the tab position and
		// TEXT_INDENT the indent. Any other code returns the original level as it is.
		switch (mCode)
		{
			case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
				symbol = mValue;
				break;
			case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
				tabPosition = mValue;
				break;
			case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:
				text = mValue;
				break;
			default:
				return original;
		}

		// With no tab and no new position the tab stays null. With no tab but a position, a LEFT
		// tab with default underline is created. An existing tab keeps its type and underline and
		// takes the new position.
		Tab newTab = null;
		if (tab == null)
		{
			if (tabPosition != null) newTab = new Tab(tabPosition, TabType.LEFT, UnderlineStyle.DEFAULT);
		}
		else
		{
			newTab = new Tab(tabPosition, tab.getTabType(), tab.getUnderlineStyle());
		}

		LevelDefinition newDef;
		LevelDefinition originalDefinition = original.getDefinition();

		// The definition is copied field by field for each supported numbering type. Any other
		// type makes this method return null.
		switch (originalDefinition.getNumberingType())
		{
			case CHAR_SYMBOL:
				newDef = new SymbolDefinition(((SymbolDefinition)originalDefinition).getBulletSymbol());
				break;
			case NUMBERING:
				TextDefinition textDef = (TextDefinition)originalDefinition;
				newDef = new TextDefinition(textDef.getPattern(), textDef.getFormat(), textDef.getStartValue(), textDef.getRestartValue());
				break;
			case IMAGE:
				newDef = new ImageDefinition(((ImageDefinition)originalDefinition).getUri());
				break;
			default:
				return null;

		}
		return new Level(getLevelNumber(), newDef, original.getSeparator(), newTab, symbol, text,
				original.getFontFamily(), original.getFontSize(), original.getFontStyle(), original.getTextColor());
	}
}
