package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ImageView;

/**
 * Listener for caret position changes.
 */
public interface CaretListener
{
    /**
     * Callback when the caret position is changed.
     *
     * @param newPosition the new caret position
     * @param evaded <code>true</code> if the caret has been moved to another place
     */
    void caretPositionChanged(CaretPosition newPosition, boolean evaded);

    /**
     * Callback when an image is (de)selected.
     *
     * @param imageView the selected or deselected imageView
     * @param selected <code>true</code> if the image has been selected
     */
    void imageSelected(ImageView imageView, boolean selected);

    /**
     * Callback when a model needs to be inserted.
     */
    default void insertModel()
    {
        // nothing to do by default
    }
}
