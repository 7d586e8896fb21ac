package de.dorrevia.mtext.format.intermediate;

/**
 * Stands for a part of a view (for example one character of a line) in the structure tree. The
 * wrapper is made anew for each lookup, so two wrappers of the same class with the same owner
 * (the same instance) and position are equal.
 */
public class StructuredObjectWrapper {
    private final Object mOwner;
    private final int mPosition;

    /**
     * @param owner the view the part belongs to
     * @param position the position of the part within the owner
     */
    public StructuredObjectWrapper(Object owner, int position) {
        mOwner = owner;
        mPosition = position;
    }

    public Object getOwner() {
        return mOwner;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StructuredObjectWrapper other = (StructuredObjectWrapper) o;
        return other.mOwner == mOwner && other.mPosition == mPosition;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(mOwner) * 31 + mPosition;
    }
}
