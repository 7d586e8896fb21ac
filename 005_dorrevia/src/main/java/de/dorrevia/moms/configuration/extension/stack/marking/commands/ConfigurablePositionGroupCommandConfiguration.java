/*
 * Group-level counterpart of the document position base: it extends the grouping configuration and
 * records whether a command applies to the first, the last or all markings of a group. Its
 * Position enum is a separate type from the document one. A static map lists the accepted names
 * next to the constants in the same order.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.util.TwosidedMap;

public class ConfigurablePositionGroupCommandConfiguration extends GroupingExtensionConfiguration {
    private static final long serialVersionUID = 1L;

    public enum Position {
        FIRST_MARKING_OF_GROUP, 
        LAST_MARKING_OF_GROUP, 
        ALL_MARKINGS_OF_GROUP
    };
    
    // map string to position
    public static TwosidedMap<String, Position> positions = new TwosidedMap<String, Position>(new String[] {"FIRST_MARKING_OF_GROUP", "LAST_MARKING_OF_GROUP", "ALL_MARKINGS_OF_GROUP" },
                                                                                             new Position[] {Position.FIRST_MARKING_OF_GROUP, Position.LAST_MARKING_OF_GROUP, Position.ALL_MARKINGS_OF_GROUP });

    /**
     * Starts as ALL_MARKINGS_OF_GROUP and is protected, so subclasses can read it.
     */
    protected Position position = Position.ALL_MARKINGS_OF_GROUP;

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

}
