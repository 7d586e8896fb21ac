package de.dorrevia.mtext.pclbox.paint.mergecontrol;

public class PCLLogicalOperation
{

  public final int mId;

  public final String mOperation;

  public final boolean mTextureNeeded;

  public final boolean mSourceNeeded;

  public final boolean mDestinationNeeded;

  public PCLLogicalOperation(int id, String operation)
  {
    mId = id;
    mOperation = operation;

    // Bit 4 of the id selects texture, bit 2 source and bit 1 destination, so an operand is needed
    // only when the bit pairs it splits differ. For 204 (0xCC), texture and destination are not
    // needed and source is.
    mTextureNeeded = ((mId ^ (mId >> 4)) & 15) != 0;
    mSourceNeeded = ((mId ^ (mId >> 2)) & 51) != 0;
    mDestinationNeeded = ((mId ^ (mId >> 1)) & 85) != 0;
  }

  /**
   * <p>
   * Applies a logical operation to a texture, source and destination pixel.
   * </p>
   * <p>
   * Each bit of the operation id selects one combination of texture, source and destination
   * (set or not set); the weights of all selected combinations are summed up and scaled back
   * to the range 0..255.
   * </p>
   */
  int apply(int texture, int source, int destination)
  {
    texture = 255 - texture; // invert, because we have "1/0" as basic terms
    source = 255 - source; // invert, because we have "1/0" as basic terms
    destination = 255 - destination; // invert, because we have "1/0" as basic terms

    // The eight weights of one pixel sum to 255^3. Dividing by 255^2 keeps the result in 0..255,
    // e.g. all bits set gives 255, and integer division truncates.
    int result = 0;
    if ((mId & 0x01) != 0)
      result = result + texture * source * destination;
    if ((mId & 0x02) != 0)
      result = result + texture * source * ((255 - destination));
    if ((mId & 0x04) != 0)
      result = result + texture * ((255 - source)) * destination;
    if ((mId & 0x08) != 0)
      result = result + texture * ((255 - source)) * ((255 - destination));
    if ((mId & 0x10) != 0)
      result = result + ((255 - texture)) * source * destination;
    if ((mId & 0x20) != 0)
      result = result + ((255 - texture)) * source * ((255 - destination));
    if ((mId & 0x40) != 0)
      result = result + ((255 - texture)) * ((255 - source)) * destination;
    if ((mId & 0x80) != 0)
      result = result + ((255 - texture)) * ((255 - source)) * ((255 - destination));

    result = result / (255 * 255);

    return result;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    PCLLogicalOperation that = (PCLLogicalOperation) o;

    // Equality and hash depend on the id only; the operation string is ignored.
    return mId == that.mId;

  }

  @Override
  public int hashCode()
  {
    return mId;
  }

}
