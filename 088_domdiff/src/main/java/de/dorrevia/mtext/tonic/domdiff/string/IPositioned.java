package de.dorrevia.mtext.tonic.domdiff.string;

/**
 * <p>
 * Interface to be implemented by positioned elements (also for items that do not wrap 
 * elements themself but add new elements like MTextPositionedLetter for letters).
 *
 */
public interface IPositioned {

    /**
     * <p>
     * Delivers the position of this element.
     * @return The position or <code>null</code>
     */
    Position getPosition();

}
