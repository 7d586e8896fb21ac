package de.dorrevia.mtext.editor.model.graf;

/**
 * Base class of the horizontal and vertical text support point definitions. An instance is
 * identified by its id (the value used in the source).
 */
public abstract class TSPBase {

    private final int mId;

    protected TSPBase(final int id) {
        mId = id;
    }

    /**
     * Returns the id of the text support point, like in source.
     */
    public int getId() {
        return mId;
    }

    /**
     * Returns the text support point in its M3Text format.
     */
    public abstract String toMTextString();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((TSPBase) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
