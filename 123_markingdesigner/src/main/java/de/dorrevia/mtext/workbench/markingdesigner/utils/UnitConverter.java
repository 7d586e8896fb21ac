/*
 * Converts lengths between millipoints (72000 per inch) and pixels at a given dots-per-inch. For
 * example, 72000 millipoints at 96 dpi give 96 pixels.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import org.eclipse.swt.widgets.Display;

public class UnitConverter
{
    /**
     * Read once, when the class is first initialized, from the current SWT display. That first use
     * therefore has to happen on a thread that has a display.
     */
    public static final int DEFAULT_RESOLUTION = Display.getCurrent().getDPI().x;

    /** millipoints per inch. */
    private static final double IN2MPT = 72000.0;

    public static double mpt2px(double mpt, int resolution)
    {
        return mpt / IN2MPT * resolution;
    }

    public static double px2mpt(double px, int resolution)
    {
        return px * IN2MPT / resolution;
    }

    public static double mpt2px(double mpt)
    {
        return mpt2px(mpt, DEFAULT_RESOLUTION);
    }

    public static double px2mpt(double px)
    {
        return px2mpt(px, DEFAULT_RESOLUTION);
    }
}
