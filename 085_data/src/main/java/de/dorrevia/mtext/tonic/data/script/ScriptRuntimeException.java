package de.dorrevia.mtext.tonic.data.script;

/**
 * A RuntimeException which is thrown while script code is executed.
 */
public class ScriptRuntimeException extends RuntimeException
{
  /**
   * Creates a runtime exception with a reason and another cause.
   */
  ScriptRuntimeException(String message, Throwable cause)
  {
    // The constructors are package-private, so only code in this package can create this
    // exception.
    super(message, cause);
  }

  /**
   * Creates a runtime exception with a reason.
   */
  ScriptRuntimeException(String message)
  {
    super(message);
  }

  /**
   * Creates a runtime exception with another cause.
   */
  ScriptRuntimeException(Throwable cause)
  {
    super(cause);
  }
}
