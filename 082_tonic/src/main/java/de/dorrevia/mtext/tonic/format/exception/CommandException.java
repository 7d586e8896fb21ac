package de.dorrevia.mtext.tonic.format.exception;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.configuration.Context;

/**
 * Exception that occurred while executing a command of the formatter.
 * 
 *
 */
public class CommandException extends FormatterException {

  // ---
  // --- Members
  // ---

  /**
   * Command that has been executed.
   */
  private final Command mCommand;

  // ---
  // --- Public methods
  // ---

  /**
   * Creates a new exception.
   * 
   * @param command the command that threw the exception. This command may be not {@code null}.
   * @param message log message.
   */
  public CommandException(Command command, String message) {
    // The message goes to the superclass; the command is kept separately so handlers can ask
    // getCommand which command failed.
    super(message);
    mCommand = command;
  }

  /**
   * Creates a new exception.
   * 
   * @param command the command that threw the exception. This command may be not {@code null}.
   * @param message log message.
   * @param cause exception that caused the exception. This parameter may be {@code null}.
   */
  public CommandException(Command command, String message, Throwable cause) {
    super(message, cause);
    mCommand = command;
  }

  /**
   * Getter for the command that caused the exception.
   * 
   * @return command
   */
  public Command getCommand() {
    return mCommand;
  }

  // ---
  // --- Inner classes
  // ---

  /**
   * A command that does nothing.
   * 
   *
   */
  public static class VoidCommand implements de.dorrevia.mtext.tonic.format.command.Command {

    private final String mLogInfo;

    /**
     * Stands in wherever a Command object is required but nothing should run; only its log text is
     * observable.
     */
    public VoidCommand(String logInfo) {
      mLogInfo = logInfo;
    }

    @Override
    public void execute(Context executionContext) throws CommandException {
      // nothing to do
    }

    @Override
    public String getLogInfo() {
      return mLogInfo;
    }
  }

}
