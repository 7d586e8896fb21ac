package de.dorrevia.mtext.tonic.editor.controller;

/**
 * <h3>ContentRenderer.</h3>
 * <p>
 * Base class for classes, which process the conversion of a DOM object to a
 * certain output format.<br>
 * It keeps the indicator signalizing a pending rendering.
 * </p>
 *
 */
public abstract class AbstractContentRenderer implements ContentRenderer {

    /**
     * pending indicator.
     */
    private boolean mPending = false;

    /**
     * Create new instance.
     */
    public AbstractContentRenderer() {
    }

    /**
     * Set the pending indicator.
     * @param pending pending
     * @see de.dorrevia.mtext.tonic.editor.controller.ContentRenderer#setPending(boolean)
     */
    @Override
    public void setPending(boolean pending) {
        // Starts false. The flag is only stored here; whoever starts or finishes a rendering has
        // to set and clear it.
        this.mPending = pending;
    }

    /**
     * Get the pending indicator.
     * @return the pending
     * @see de.dorrevia.mtext.tonic.editor.controller.ContentRenderer#isPending()
     */
    @Override
    public boolean isPending() {
        return mPending;
    }
}
