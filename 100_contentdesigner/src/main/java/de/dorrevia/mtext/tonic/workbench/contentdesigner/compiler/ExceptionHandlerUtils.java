/*
 * Helpers that extend a log message with detail taken from an exception: its reasons, its chain of
 * causes, or its suppressed exceptions. Each block starts with a label and is indented with CRLF
 * and tabs.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import java.text.MessageFormat;
import java.util.Iterator;

import org.mozilla.javascript.RhinoException;

public class ExceptionHandlerUtils
{

  /**
   * Appends a "Reasons:" block with one double-indented line per reason, using toString for
   * throwables. An empty iterator returns the message unchanged. E.g. reasons r1, r2 give message
   * + CRLF TAB "Reasons:" + CRLF TAB TAB r1 + CRLF TAB TAB r2.
   */
  public static String addReasonsToMessage(String message, Iterator reasons)
  {
    StringBuilder sb = new StringBuilder(message);
    if (reasons.hasNext())
    {
      String crlf = "\r\n";
      String tab = "\t";
      sb.append(crlf);
      sb.append(tab);
      sb.append("Reasons:");

      while (reasons.hasNext())
      {
        Object reason = reasons.next();
        sb.append(crlf);
        sb.append(tab + tab);
        if (reason instanceof Throwable)
          sb.append(((Throwable)reason).toString());
        else
          sb.append(reason);
      }
    }
    return sb.toString();
  }

  public static String addCausesToMessage(String message, Exception exception)
  {
    if (message == null)
      message = "";
    StringBuilder sb = new StringBuilder(message);
    String crlf = "\r\n";
    String tab = "\t";
    // Follows the cause chain while each cause is an Exception and not the exception itself; a
    // cause that is an Error ends the walk.
    while(exception.getCause() instanceof Exception && !exception.getCause().equals(exception))
    {
        exception = (Exception) exception.getCause();
        sb.append(crlf);
        sb.append(tab);
        sb.append("Caused by:");

        sb.append(crlf);
        sb.append(tab + tab);

        if (exception.getMessage() != null)
          sb.append(exception.getMessage());
        // Script errors also report their script line and column.
        if (exception instanceof RhinoException)
        {
          String info = MessageFormat.format(" at script line {0} column {1}", ((RhinoException)exception)
              .lineNumber(), ((RhinoException)exception).columnNumber());
          sb.append(info);
        }
    }
    return sb.toString();
  }

  public static String addSuppressedToMessage(String message, Exception exception)
  {
    if (message == null)
      message = "";
    // Lists only the exceptions suppressed by the given exception, not those of its causes.
    Throwable[] suppressed = exception.getSuppressed();
    StringBuilder sb = new StringBuilder(message);
    if (suppressed.length == 0)
      return sb.toString();
    String crlf = "\r\n";
    String tab = "\t";
    sb.append(crlf);
    sb.append(tab);
    sb.append("Suppressing:");

    for (Throwable se : suppressed)
    {
      sb.append(crlf);
      sb.append(tab + tab);
      sb.append(se).toString();
    }
    return sb.toString();
  }

}
