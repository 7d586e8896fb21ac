package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

/**
 * Stores a root paint context and provides access to derived child contexts.
 */
public class AFPPaintContextFactory {

    private final AFPPaintContext mRootPaintContext;

    public AFPPaintContextFactory(AFPPaintContext rootPaintContext) {
        mRootPaintContext = rootPaintContext;
    }

    /**
     * Each call returns a new context built from the one root given at construction; the root
     * itself is never handed out.
     */
    public AFPPaintContext newChildContext() {
        return new AFPPaintContext(mRootPaintContext);
    }
}
