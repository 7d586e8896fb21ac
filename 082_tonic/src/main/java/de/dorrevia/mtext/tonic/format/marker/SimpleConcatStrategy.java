/*
 * Joins appended values in arrival order, with the delimiter between them; a null delimiter
 * concatenates them directly.
 */
package de.dorrevia.mtext.tonic.format.marker;

public class SimpleConcatStrategy implements ConcatStrategy {
    private final StringBuilder mValue = new StringBuilder();
    private final String mDelimiter;

    public SimpleConcatStrategy(String delimiter) {
        mDelimiter = delimiter;
    }

    @Override
    public void append(String value, int index, int count) {
        // Emptiness of the buffer gates the delimiter, so an empty first value also suppresses the
        // next delimiter.
        if (mDelimiter != null && mValue.length() > 0) {
            mValue.append(mDelimiter);
        }
        mValue.append(value);
    }

    @Override
    public String getResult() {
        return mValue.toString();
    }

}
