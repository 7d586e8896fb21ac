package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.editor.device.ImagePosition;

/**
 * Interface to notify about changes at the global model settings.
 * <p>
 * Currently this interface is just needed to notify visual editors about changes of background images.
 */
public interface BackgroundChangeListener {

    /**
     * Notify about changed background image.
     * 
     * @param backgroundImageDocumentName is the document name of the background image relative to current
     *            input document.
     * @param backgroundImagePosition is the position of the background image.
     */
    void backgroundImageChanged(String backgroundImageDocumentName, ImagePosition backgroundImagePosition);
}
