package de.dorrevia.mtext.eraser.core;

import java.util.Date;

/**
 * Represents an eraser. It is an object describing the current processing state.
 */
public interface Eraser {
    String getName();

    Date getNextScheduledAt();

    /**
     * State of the most recent run, as one of the EraserState values.
     */
    EraserState getLastRunState();
}
