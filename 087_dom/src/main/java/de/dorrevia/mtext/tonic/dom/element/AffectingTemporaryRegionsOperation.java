package de.dorrevia.mtext.tonic.dom.element;

/**
 * An operation that can change the temporary regions of a document, so that they must be created
 * again after it ran.
 */
public interface AffectingTemporaryRegionsOperation {

    /**
     * @return true, if the temporary regions must be created again after this operation
     */
    boolean isAffectingTemporaryRegions();
}
