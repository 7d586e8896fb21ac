package de.dorrevia.mtext.util.source;

/**
 * A short piece of source code.
 */
public class SourceCodeLine implements ISourceCodeLine
{
  /**
   * The code line contained in.
   */
  private String mText;

  /**
   * Data for the code line.
   */
  private Object mTag;

  /** Creates a new code line. */
  public SourceCodeLine(String text, Object tag)
  {
    // Neither value is checked; a null text makes getLength throw NullPointerException.
    mText = text;
    mTag = tag;
  }

  /**
   * Returns the tag object as passed in constructor
   * or via {@link #setTag(Object)}.
   *
   * @return the value.
   */
  @Override
  public Object getTag()
  {
    return mTag;
  }

  /**
   * Returns the text of this code line as passed in constructor
   * or via {@link #setText(String)}.
   *
   * @return the source code line.
   */
  @Override
  public String getText()
  {
    return mText;
  }

  /**
   * Sets the tag object.
   *
   * @param value The new value, can be <code>null</code>.
   */
  @Override
  public void setTag(Object value)
  {
    mTag = value;
  }

  /**
   * Set the text of this source code line.
   *
   * @param value The new value, must not be <code>null</code>.
   */
  public void setText(String value)
  {
    mText = value;
  }

  /**
   * Returns a string representation.
   * Format: "tag: text"
   *
   * @return the string.
   */
  @Override
  public String toString()
  {
    // A null tag prints as "null", e.g. "null: int x;".
    return mTag + ": " + mText;
  }

  /**
   * The length of the text of this line.
   */
  @Override
  public int getLength()
  {
    // Counts the UTF-16 chars of the text.
    return mText.length();
  }
}
