/*
 * Closed set of three horizontal alignments: Left (1), Centered (2) and Right (3). Each is created
 * once here through the private constructor and passed to the Enumeration superclass with its id
 * and display name. The public *_ID and *_NAME constants expose the same values for code that
 * works with the raw id or name.
 */
package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.util.Enumeration;

/**
 * Represents the horizontal alignment for IControl instances.
 */
public final class HorizontalAlignment extends Enumeration
{
    public static final int LEFT_ID = 1;
    public static final String LEFT_NAME = "Left";
    
    public static final int CENTER_ID = 2;
    public static final String CENTER_NAME = "Centered";
    
    public static final int RIGHT_ID = 3;
    public static final String RIGHT_NAME = "Right";
    
    private HorizontalAlignment(int id, String name)
    {
        super(id, name);
    }
    
    public static final HorizontalAlignment LEFT = new HorizontalAlignment(LEFT_ID, LEFT_NAME);
    public static final HorizontalAlignment CENTER = new HorizontalAlignment(CENTER_ID, CENTER_NAME);
    public static final HorizontalAlignment RIGHT = new HorizontalAlignment(RIGHT_ID, RIGHT_NAME);
}
