/*
 * Replaces the definition of one numbering level with a bullet symbol, a text numbering pattern or
 * an image, chosen by the runtime type of the parameter given at construction. createLevel reads
 * the existing level at the stored level number from the inherited definition. It keeps that
 * level's separator, tab, both indents, font and text colour, so only what is shown as the level's
 * marker changes.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;

public class NumberingLevelSymbolStyleChange extends NumberingStyleChange {
    /**
     * Must be a BulletSymbol, a NumberingFormat or NumberingType.IMAGE. Any other value, null
     * included, is only rejected when createLevel runs, by an IllegalArgumentException.
     */
    private final Object mParameter;

    public NumberingLevelSymbolStyleChange(Levels definition, int levelNumber, Object parameter) {
        super(definition, levelNumber);

        mParameter = parameter;
    }

    @Override
    protected Level createLevel() {
        // The original level is read only to carry over its layout and font attributes.
        Level original = getDefinition().getLevel(getLevelNumber());

        LevelDefinition newDef;
        if (mParameter instanceof BulletSymbol) {
            newDef = new SymbolDefinition((BulletSymbol) mParameter);
        } else if (mParameter instanceof NumberingFormat) {
            NumberingFormat nf = (NumberingFormat) mParameter;
            NumberingPattern pattern;
            // The pattern names the level as "%" followed by its number. For level 2, Arabic and
            // Roman formats give "%2.", the two Latin alphabet formats give "%2)", and any other
            // format gives a bare "%2".
            switch (nf) {
                case ARABIC_NUMERALS:
                case ROMAN_NUMERALS:
                case ROMAN_NUMERALS_LOWER: {
                    pattern = NumberingPattern.compile("%" + getLevelNumber() + ".");
                    break;
                }
                case LATIN_ALPHABET_LOWER:
                case LATIN_ALPHABET_UPPER: {
                    pattern = NumberingPattern.compile("%" + getLevelNumber() + ")");
                    break;
                }
                default:
                    pattern = NumberingPattern.compile("%" + getLevelNumber());
                    break;
            }
            newDef = new TextDefinition(pattern, nf, null, null);
        } else if (mParameter == NumberingType.IMAGE) {
            newDef = new ImageDefinition("");
        } else {
            throw new IllegalArgumentException("Unknown parameter: " + mParameter);
        }

        // The number comes from getLevelNumber() and not from the original level, so the new level
        // is tied to the level this change was built for.
        return new Level(getLevelNumber(), newDef, original.getSeparator(), original.getTab(),
                original.getFirstLineIndent(), original.getIndent(),
                original.getFontFamily(), original.getFontSize(), original.getFontStyle(),
                original.getTextColor());
    }
}
