/*
 * Configures a staple-end marking command that chooses between LAST_SHEET_OF_STAPLE and
 * FIRST_SHEET_AFTER_STAPLE as its marking position, on top of what InvertConfiguration provides. A
 * static map lists both constants next to their names in the same order.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.io.Serializable;

public class StapleEndConfiguration extends InvertConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum StapleEndMarkingPosition {
        FIRST_SHEET_AFTER_STAPLE, LAST_SHEET_OF_STAPLE
    };

    public static TwosidedMap<StapleEndMarkingPosition, String> stapleEndMarkingPositions = new TwosidedMap<StapleEndMarkingPosition, String>(
            new StapleEndMarkingPosition[] { StapleEndMarkingPosition.FIRST_SHEET_AFTER_STAPLE,
                    StapleEndMarkingPosition.LAST_SHEET_OF_STAPLE }, new String[] { "FIRST_SHEET_AFTER_STAPLE",
                    "LAST_SHEET_OF_STAPLE" });

    /**
     * Starts as LAST_SHEET_OF_STAPLE, so it is never null unless null is set explicitly.
     */
    private StapleEndMarkingPosition stapleEndMarkingPosition = StapleEndMarkingPosition.LAST_SHEET_OF_STAPLE;

    public StapleEndMarkingPosition getStapleEndMarkingPosition() {
        return stapleEndMarkingPosition;
    }

    public void setStapleEndMarkingPosition(StapleEndMarkingPosition stapleEndMarkingPosition) {
        this.stapleEndMarkingPosition = stapleEndMarkingPosition;
    }

}
