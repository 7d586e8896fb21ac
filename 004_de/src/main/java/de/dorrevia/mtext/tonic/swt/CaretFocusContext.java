package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Context that disables focusing the caret when the caret position changes.
 *
 */
public class CaretFocusContext implements Context {

    /**
     * A single shared instance; the private constructor forces callers to use INSTANCE.
     */
    public static final CaretFocusContext INSTANCE = new CaretFocusContext();

    // Protect constructor (singleton)
    private CaretFocusContext() {
    }

    /**
     * Always true; having this context present is what disables caret focusing.
     */
    public boolean isDisableCaretFocusOnChangeCaretPosition() {
        return true;
    }
}
