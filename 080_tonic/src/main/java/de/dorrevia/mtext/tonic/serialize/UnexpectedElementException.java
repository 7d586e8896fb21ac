/*
 * Signals that XML input contained an element other than the expected one; it keeps both names and
 * builds the message from them.
 */
package de.dorrevia.mtext.tonic.serialize;

public class UnexpectedElementException extends SerializationException
{
  private static final long serialVersionUID = 1L;

  private String mExpectedElementName;
  private String mActualElementName;

  public UnexpectedElementException()
  {
    this(null, null);
  }

  public UnexpectedElementException(String expectedElementName, String actualElementName)
  {
    super(constructMessage(expectedElementName, actualElementName));
    mExpectedElementName = expectedElementName;
    mActualElementName = actualElementName;
  }

  private static String constructMessage(String expectedElementName, String actualElementName)
  {
    // For example, expected "item" and actual "entry" give "Unexpected element 'entry' found in
    // XML input data. Expected 'item'"; the no-argument constructor prints null for both.
    return "Unexpected element '" + actualElementName + "' found in XML input data. Expected '" + expectedElementName
        + "'";
  }

  public String getActualElementName()
  {
    return mActualElementName;
  }

  public String getExpectedElementName()
  {
    return mExpectedElementName;
  }
}
