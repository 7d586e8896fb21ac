package de.dorrevia.mtext.tonic.domdiff;

import de.dorrevia.mtext.tonic.domdiff.string.MTextElementTag;

/**
 * <p>
 * Called by {@link DOMWalker}.
 */
public interface IDOMVisitor {

    /**
     * <p>
     * Walkers should notify about the beginning of elements.
     * @param tag
     */
    public void beginElement(MTextElementTag tag);

    /**
     * <p>
     * Walkers should notify about the end of elements.
     * @param tag
     */
    public void endElement(MTextElementTag tag);

    /**
     * <p>
     * Called on finish.
     */
    public void finish();
}
