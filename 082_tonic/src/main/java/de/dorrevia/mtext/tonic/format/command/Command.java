/*
 * A unit of work run on a typed context that may throw CommandException and gives a log
 * description.
 */
package de.dorrevia.mtext.tonic.format.command;

import de.dorrevia.mtext.tonic.format.configuration.Context;
import de.dorrevia.mtext.tonic.format.exception.CommandException;

public interface Command<T extends Context>
{

    public void execute(T context) throws CommandException;

    public String getLogInfo();

}
