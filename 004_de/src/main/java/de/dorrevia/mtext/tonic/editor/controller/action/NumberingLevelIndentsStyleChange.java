/*
 * Builds a replacement numbering level in which one of three measurements comes from the supplied
 * value, chosen by the action code, while every other property is carried over from the level
 * currently stored in the definition. The inherited getters supply the levels and the level number
 * that createLevel reads, and createLevel rebuilds the tab and a fresh level definition before
 * assembling the new Level.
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.module.ActionCode;

public class NumberingLevelIndentsStyleChange extends NumberingStyleChange {

    /**
     * Measurement that replaces exactly one of first-line indent, tab position or indent,
     * depending on mCode.
     */
    private final UnitValue mValue;
    private final ActionCode mCode;

    public NumberingLevelIndentsStyleChange(Levels definition, int levelNumber, UnitValue value, ActionCode code) {
        super(definition, levelNumber);
        mValue = value;
        mCode  = code;
    }

    @Override
    protected Level createLevel() {
        Level original = getDefinition().getLevel(getLevelNumber());
        Tab tab = original.getTab();
        UnitValue firstLineIndent = original.getFirstLineIndent();
        UnitValue tabPosition = tab == null ? null : tab.getPosition();
        UnitValue indent = original.getIndent();

        // SYMBOL_INDENT writes the first-line indent, FIRST_INDENT writes the tab position and
        // TEXT_INDENT writes the indent; any other code returns the stored level object itself, so
        // nothing is rebuilt.
        switch (mCode) {
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
                firstLineIndent = mValue;
                break;
            case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
                tabPosition = mValue;
                break;
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:
                indent = mValue;
                break;
            default:
                return original;
        }
        // A level without a tab gets a left tab with default underline only once a position is
        // set; an existing tab keeps its type and underline style and takes the possibly new
        // position.
        Tab newTab = null;
        if (tab == null) {
            if (tabPosition != null)
                newTab = new Tab(tabPosition, TabType.LEFT, UnderlineStyle.DEFAULT);
        } else {
            newTab = new Tab(tabPosition, tab.getTabType(), tab.getUnderlineStyle());
        }
        LevelDefinition originalDefinition = original.getDefinition();
        LevelDefinition definition;
        // Each definition is copied into a new object of the same kind, and the casts rely on the
        // numbering type matching the concrete class.
        switch (originalDefinition.getNumberingType()) {
            case CHAR_SYMBOL:
                definition = new SymbolDefinition(((SymbolDefinition)originalDefinition).getBulletSymbol());
                break;
            case IMAGE:
                definition = new ImageDefinition(((ImageDefinition)originalDefinition).getUri());
                break;
            case NUMBERING:
                TextDefinition textDef = ((TextDefinition)originalDefinition);
                definition = new TextDefinition(textDef.getPattern(), textDef.getFormat(), textDef.getStartValue(), textDef.getRestartValue());
                break;
            default:
                // should not occur
                return null;
        }
        // Separator and font settings are passed through unchanged from the stored level.
        return new Level(getLevelNumber(), definition, original.getSeparator(), newTab, firstLineIndent, indent,
             original.getFontFamily(), original.getFontSize(), original.getFontStyle(), original.getTextColor());
    }
}
