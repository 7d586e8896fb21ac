/*
 * Wraps a PCL logical operation code whose eight bits form a truth table over texture, source and
 * destination, with bit index 4T + 2S + D. The constructor finds which inputs the table depends
 * on, and apply evaluates the table on one byte channel.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

public class PCLLogicalOperation {
    public final int mId;
    public final String mOperation;
    public final boolean mTextureNeeded;
    public final boolean mSourceNeeded;
    public final boolean mDestinationNeeded;

    public PCLLogicalOperation(int id, String operation) {
        mId = id;
        mOperation = operation;
        // An input is needed when the table differs between its 0 and 1 halves: texture compares
        // bits 0-3 with bits 4-7, source compares bits 0,1,4,5 with bits 2,3,6,7, and destination
        // compares even bits with odd bits.
        mTextureNeeded = (((mId ^ (mId >> 4)) & 0x0F) != 0);
        mSourceNeeded = (((mId ^ (mId >> 2)) & 0x33) != 0);
        mDestinationNeeded = (((mId ^ (mId >> 1)) & 0x55) != 0);
    }

    int apply(int texture, int source, int destination) {
        int inverseTexture = 255 - texture;
        int inverseSource = 255 - source;
        int inverseDestination = 255 - destination;

        int result = 0;

        // Each set bit adds its minterm, which weights each input by its value or its inverse, and
        // all eight terms sum to at most 255³. For 0xCC the four source terms sum to
        // source·255·255, so the result equals the source.
        if ((mId & 0x01) != 0)
            result += inverseTexture * inverseSource * inverseDestination;

        if ((mId & 0x02) != 0)
            result += inverseTexture * inverseSource * destination;

        if ((mId & 0x04) != 0)
            result += inverseTexture * source * inverseDestination;

        if ((mId & 0x08) != 0)
            result += inverseTexture * source * destination;

        if ((mId & 0x10) != 0)
            result += texture * inverseSource * inverseDestination;

        if ((mId & 0x20) != 0)
            result += texture * inverseSource * destination;

        if ((mId & 0x40) != 0)
            result += texture * source * inverseDestination;

        if ((mId & 0x80) != 0)
            result += texture * source * destination;

        result /= 255 * 255;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PCLLogicalOperation that = (PCLLogicalOperation) o;

        // Only mId is compared and mOperation is ignored, which matches hashCode.
        if (mId == that.mId) return true;

        return false;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
