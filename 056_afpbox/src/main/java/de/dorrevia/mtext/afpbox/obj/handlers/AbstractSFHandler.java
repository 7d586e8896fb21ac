package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;

import java.io.IOException;

/**
 * Makes it easier to implement a Structured Field handler.
 *
 */
public abstract class AbstractSFHandler implements AFPProcessor.StructuredFieldHandler {
    /**
     * No resources by default; subclasses that hold resources override this.
     */
    @Override
    public void close() throws IOException { }
}
