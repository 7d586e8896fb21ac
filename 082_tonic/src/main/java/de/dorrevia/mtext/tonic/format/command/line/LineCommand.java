package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.configuration.Context;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.line.appender.LineCastingContainer;
import de.dorrevia.mtext.tonic.format.line.appender.RegistrationAware;

/**
 * Interface for commands that operate on a line level.
 */
public interface LineCommand<T extends Context> extends Command<T>, RegistrationAware {
    /**
     * Add command to line window if command fits into line window.
     *
     * @param castingContainer    line to fill
     * @return <code>true</code> if command was added to the line window; <code>false</code>
     * otherwise (e.g. if command does not fit into line window).
     */
    boolean involveCommandIntoCasting(LineCastingContainer castingContainer, LineCommand commandCollection) throws CommandException;

    /**
     * In case the markup expression was not completely rendered the command
     * may evaluate the size of Element it belongs to.
     *
     * @param castingContainer      line to evaluate
     * @param isDeferredFormatting true if the command was fitted to the line window because the formatting
     *                             must be deferred
     * @param lineFormatterContext context of the line that command should be evaluated
     * @param newLineForCommand    reason why command was not according into this line.
     */
    void evaluateLineAllocation(LineCastingContainer castingContainer, boolean isDeferredFormatting,
                                LineFormatterContext lineFormatterContext, String newLineForCommand);

    /**
     * Get command description.
     *
     * @return short description of the command.
     */
    String getLocalizedName();
}
