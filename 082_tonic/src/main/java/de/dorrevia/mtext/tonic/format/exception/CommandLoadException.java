package de.dorrevia.mtext.tonic.format.exception;

import de.dorrevia.mtext.tonic.format.command.Command;

/**
 * Command exception signalling that an instance of a command class cannot be created.
 * 
 *
 */
public class CommandLoadException extends CommandException {

  /**
   * Adds no state; the subtype lets callers catch instantiation failures apart from other command
   * errors.
   */
  public CommandLoadException(Command command, String message, Throwable cause) {
    super(command, message, cause);
  }

  public CommandLoadException(Command command, String message) {
    super(command, message);
  }
}
