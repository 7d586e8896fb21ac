package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

/**
 * Fills a numbering level.
 */
public class NumberingLevelFiller {

    /**
     * Fills the style with the numbering level data.
     *
     * @param builder    the style to fill
     * @param numbering  the numbering to report the style of
     * @param level      the level to report
     * @param produceAll also fill padding and the full margin?
     */
    public void fill(CssStyleBuilder builder, Numbering numbering, Level level, boolean produceAll) {
        // adjust left indent as needed
        UnitValue leftIndent = null;
        // Without an indent, no left margin is produced; only the list position is set.
        UnitValue indent = level.getIndent();
        if (indent != null) {
            // move level indent positions from page to label origin (CSS style!)
            int pos = indent.getMpt();

            // subtract the indents of all previous levels
            Levels levels = numbering.getStyle().getLevels();
            // Levels are numbered from 1, and every lower level's indent is subtracted. With
            // indents of 5000, 8000 and 20000 mpt, level 3 gets 20000 - 5000 - 8000 = 7000 mpt.
            // The result may be negative. Missing levels or indents subtract nothing.
            for (int i = 1; i < level.getNumber(); i++) {
                Level prevLevel = levels.getLevel(i);
                if (prevLevel != null) {
                    UnitValue prevIndent = prevLevel.getIndent();
                    if (prevIndent != null) {
                        pos -= prevIndent.getMpt();
                    }
                }
            }

            // store usable option
            leftIndent = UnitValue.valueOf(pos, UnitValue.Unit.MPT);
        }

        // padding and margin properties if all are requested, otherwise only the left margin
        if (produceAll) {
            // In full mode, padding is reset and the margin shorthand zeroes every side except the
            // left.
            builder.addProperty("padding", "0pt");

            // margin
            if (leftIndent != null) {
                // The shorthand order is top, right, bottom, left, so only the left side carries
                // the computed indent.
                builder.addProperty("margin", "0.0pt 0.0pt 0.0pt " + TypesConverter.convert(leftIndent));
            } else {
                builder.addProperty("margin", "0pt");
            }
        } else if (leftIndent != null) {
            // In partial mode, only margin-left is written, and only when an indent exists.
            builder.addProperty("margin-left", TypesConverter.convert(leftIndent));
        }

        // add inside or outside depending on first line indent
        UnitValue first = level.getFirstLineIndent();
        // A zero or negative first-line indent places the marker outside the text; a positive or
        // missing one places it inside.
        if (first != null && first.getMpt() <= 0) {
            builder.addProperty("list-style-position", "outside");
        } else {
            builder.addProperty("list-style-position", "inside");
        }
    }
}
