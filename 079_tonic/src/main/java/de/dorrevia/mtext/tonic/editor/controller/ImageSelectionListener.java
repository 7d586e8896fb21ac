package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;

/**
 * Editor UI element that shows an {@link AbstractImage} may implement this interface if it wants to be notified when
 * the selection of the current image changes.
 */
@SuppressWarnings("javadoc")
public interface ImageSelectionListener {
    /**
     * imageSelectionRemoved takes no image, so a listener that needs the old one must keep the
     * last image passed here.
     */
    void imageSelected(AbstractImage image);

    void imageSelectionRemoved();
}
