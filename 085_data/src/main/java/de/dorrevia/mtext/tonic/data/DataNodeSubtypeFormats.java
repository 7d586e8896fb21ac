package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;

/**
 * Represents the formats in a {@link DataNodeSubtypeSettings}.
 *
 */
public class DataNodeSubtypeFormats
{
  /** formats for input. */
  private AbstractValueFormat mInput;

  /** format for output. */
  private AbstractValueFormat mOutput;

  /** format for editing. */
  private AbstractValueFormat mEdit;

  /**
   * Creates a new instance.
   *
   * @param input the input format.
   * @param output the output format.
   * @param edit the edit format.
   */
  public DataNodeSubtypeFormats(AbstractValueFormat input, AbstractValueFormat output,
      AbstractValueFormat edit)
  {
    // Any of the three may be null; no format stands in for another, so a missing output format
    // stays null.
    mInput = input;
    mOutput = output;
    mEdit = edit;
  }

  /**
   * Gets the input format.
   *
   * @return the input format; may be {@code null}.
   */
  public AbstractValueFormat getInput()
  {
    return mInput;
  }

  /**
   * Gets the output format.
   *
   * @return the output format; may be {@code null}.
   */
  public AbstractValueFormat getOutput()
  {
    return mOutput;
  }

  /**
   * Gets the edit format.
   *
   * @return the edit format; may be {@code null}.
   */
  public AbstractValueFormat getEdit()
  {
    return mEdit;
  }
}
