package de.dorrevia.mtext.tonic.dom.element;

/**
 * This exception indicates that there is a potential infinity loop on dom processing.
 */
public class InfinityLoopException extends ElementException {
    public InfinityLoopException(AbstractElement element, String message) {
        super (element, message);
    }

    /**
     * Returns the localized text, so getMessage and getLocalizedMessage give the same result.
     */
    public String getMessage() {
        return super.getLocalizedMessage();
    }
}
