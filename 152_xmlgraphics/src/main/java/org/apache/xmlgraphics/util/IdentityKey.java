package org.apache.xmlgraphics.util;

/**
 * Map key that compares the wrapped object by identity (==) instead of equals(), e.g. to keep
 * data per font instance although equal fonts exist.
 *
 * @param <T> type of the wrapped object
 */
public final class IdentityKey<T> {

    private final T object;

    /**
     * @param object the object this key stands for
     */
    public IdentityKey(T object) {
        this.object = object;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof IdentityKey) && ((IdentityKey<?>) obj).object == this.object;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(object);
    }
}
