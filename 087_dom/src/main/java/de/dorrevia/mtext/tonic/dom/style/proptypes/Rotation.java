/*
 * Four content rotations in 90 degree steps, written out and looked up by their angle.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.HashMap;
import java.util.Map;

public enum Rotation
{
    NONE(0),
    CCW_90(90),
    CCW_180(180),
    CCW_270(270),
    ;

    public static final Rotation DEFAULT = NONE;

    private final int mAngle;
    /**
     * Filled once in the static block, so fromAngle is a single map lookup.
     */
    private static Map<Integer, Rotation> BY_ANGLE = new HashMap<>();

    static {
        for (Rotation rotation : values())
            BY_ANGLE.put(rotation.mAngle, rotation);
    }

    Rotation(int angle) {
        this.mAngle = angle;
    }

    public int getAngle() {
        return this.mAngle;
    }

    @Override
    public String toString()
    {
        return Integer.toString(this.mAngle);
    }

    /**
     * Returns null for any angle not in the map, such as 45, or for null.
     */
    public static Rotation fromAngle(Integer angle) {
        return BY_ANGLE.get(angle);
    }
    
}
