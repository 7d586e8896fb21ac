package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;

/**
 * Interface for commands that are able to contribute to a line by taking
 * part in horizontal allocation.
 */
public interface LineContributionCommand extends LineCommand<LineExecutionContext> {
    /**
     * Called at the beginning of the allocation, so that conditions can be set up.
     */
    void linePreAllocation(CommandAllocationContext allocationContext);

    /**
     * Check if command fits into line.
     *
     * @return <code>true</code> if the command fits into the line; <code>false</code> otherwise.
     */
    boolean fitsIntoLine(CommandAllocationContext allocationContext);

    /**
     * Called to indicate that the command has been accepted.
     */
    void linePostAllocation(CommandAllocationContext allocationContext);

    /**
     * Get number of chars that were just handled and added to the current line.
     *
     * @return number of characters corresponding to command.
     */
    int getLineProgress();
}
