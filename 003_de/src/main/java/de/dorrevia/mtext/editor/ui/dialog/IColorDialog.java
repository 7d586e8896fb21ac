package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Color chooser dialog.
 *
 */
public interface IColorDialog extends IModalDialog {

    /**
     * Get color.
     * @return Color. The value may be <code>null</code>
     *   if there was no selection or the method is called before
     *   {@link #execute()} has returned.
     */
    Color getColor();

    /**
     * Get AWT color.
     * @return AWT color or <code>null</code>.
     */
    java.awt.Color getAwtColor();
}
