/*
 * Checked exception for stream parsing; the int constructors turn a numeric code, such as
 * StreamParser's ERR_ constants, into "Parsing error <code>" and can keep the causing exception.
 */
package de.dorrevia.mtext.clientserver;

/**
* StreamParser-Exceptions (siehe auch "StreamParser")
*/
public class StreamParserException extends Exception
{

// == Constructors =====================================================
  public StreamParserException()
  {
  }
  public StreamParserException(String message)
  {
  super(message);
  }
  public StreamParserException(String message, Throwable reason)
  {
    super(message, reason);
  }
  public StreamParserException(int iCode)
  {
  super("Parsing error " + iCode);
  }
  public StreamParserException(int iCode,Throwable reason)
  {
  super("Parsing error " + iCode, reason);
  }
}
