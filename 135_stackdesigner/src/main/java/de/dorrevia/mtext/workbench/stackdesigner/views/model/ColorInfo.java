package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import org.eclipse.swt.graphics.RGB;

/**
 * Pairs a foreground and background color; the constructor accepts null. The fields are
 * package-visible and not final, so code in this package can change them later.
 */
public class ColorInfo {

    RGB foreground;

    RGB background;

    /**
     * Constructor.
     * @param foreground the foreground color
     * @param background the background color
     */
    public ColorInfo(RGB foreground, RGB background) {
        this.foreground = foreground;
        this.background = background;
    }

    /**
     * Returns the foreground.
     * @return the foreground
     */
    public RGB getForeground() {
        return foreground;
    }

    /**
     * Returns the background.
     * @return the background
     */
    public RGB getBackground() {
        return background;
    }

    @Override
    public String toString() {
        return "ColorInfo{" + //$NON-NLS-1$
                "foreground=" + foreground + //$NON-NLS-1$
                ", background=" + background + //$NON-NLS-1$
                "}"; //$NON-NLS-1$
    }

}
