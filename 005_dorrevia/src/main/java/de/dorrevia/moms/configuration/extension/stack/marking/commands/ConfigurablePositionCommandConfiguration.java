/*
 * Base for command configurations that choose which markings of a document they apply to: the
 * first, the last or all. Two static maps list position names next to the enum constants in the
 * same order. One holds the marking-based names and the other page-based names, and both lead to
 * the same three constants.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.io.Serializable;

public class ConfigurablePositionCommandConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Position {
        FIRST_MARKING_OF_DOCUMENT, LAST_MARKING_OF_DOCUMENT, ALL_MARKINGS_OF_DOCUMENT
    };
    // map string to position
    public static TwosidedMap<String, Position> positions = new TwosidedMap<String, Position>(new String[] {
        "FIRST_MARKING_OF_DOCUMENT", "LAST_MARKING_OF_DOCUMENT", "ALL_MARKINGS_OF_DOCUMENT" }, new Position[] {
        Position.FIRST_MARKING_OF_DOCUMENT, Position.LAST_MARKING_OF_DOCUMENT, Position.ALL_MARKINGS_OF_DOCUMENT });

    /**
     * Names pair with constants by index, e.g. "LAST_PAGE_OF_DOCUMENT" goes with
     * LAST_MARKING_OF_DOCUMENT.
     */
    public static TwosidedMap<String, Position> positionsOld = new TwosidedMap<String, Position>(new String[] {
            "FIRST_PAGE_OF_DOCUMENT", "LAST_PAGE_OF_DOCUMENT", "ALL_PAGES_OF_DOCUMENT" }, new Position[] {
            Position.FIRST_MARKING_OF_DOCUMENT, Position.LAST_MARKING_OF_DOCUMENT, Position.ALL_MARKINGS_OF_DOCUMENT });
    /**
     * Starts as ALL_MARKINGS_OF_DOCUMENT and is protected so subclasses can read it directly.
     */
    protected Position position = Position.ALL_MARKINGS_OF_DOCUMENT;

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

}
