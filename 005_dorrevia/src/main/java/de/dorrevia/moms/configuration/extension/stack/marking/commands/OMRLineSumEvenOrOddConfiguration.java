/*
 * Configures a marking command that chooses EVEN or ODD for its last line, on top of what
 * InvertConfiguration provides. A static map lists both constants next to their names in the same
 * order.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.io.Serializable;

public class OMRLineSumEvenOrOddConfiguration extends InvertConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum LastLineType {
        EVEN, ODD
    };

    public static TwosidedMap<LastLineType, String> lastLineTypes = new TwosidedMap<LastLineType, String>(new LastLineType[] {
            LastLineType.EVEN, LastLineType.ODD }, new String[] {
            "EVEN", "ODD" });

    /**
     * Has no default and stays null until setLastLineType is called.
     */
    private LastLineType lastLineType;

    public LastLineType getLastLineType() {
        return lastLineType;
    }

    public void setLastLineType(LastLineType lastLineType) {
        this.lastLineType = lastLineType;
    }

}
