package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontManager;

/**
 * Interface implemented for creating specific in-place Editor instances.
 * This factory can then be used to create such an editor instance, which
 * will be responsible for handling input events and positioning its own
 * controls.
 */
public interface InplaceEditorFactory {

    /**
     * Opens a new In-Place editor. Will return an instance, which represents
     * the newly opened editor.
     * If the returned editor is null, nothing has been opened.
     *
     * @param paper The Document Paper, on which the In-Place Editor
     * should be positioned. Note, that the coordinates are provided with
     * respect to the device's paper coordinate system, not in the paper's
     * local coordinates.
     * @param device the output Device, in whose coordinate system the paper
     * position is specified.
     * @param fontManager the font manager currently applicable to this document.
     * @return a new InplaceEditor instance. If this instance is null, no
     * In-Place editor has been opened.
     */
    public InplaceEditor open(Rectangle paper, Device device, FontManager fontManager) throws OperationFailedException;
}
