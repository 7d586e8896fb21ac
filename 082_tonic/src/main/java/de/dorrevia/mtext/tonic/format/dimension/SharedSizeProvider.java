package de.dorrevia.mtext.tonic.format.dimension;

/**
 * Provides the content size to a Content Size Perceiving area.
 * The size may consist of two sources:
 * the size obtained from the own lines and the size received from a Shared Size Register instance:
 * that's <code>mSharedSize</code>.
 *
 */
public class SharedSizeProvider extends AbstractSizeProvider {

    /**
     * Null if none was given or after disableSharedSize(). Several providers may share one
     * register.
     */
    private SharedSizeRegister mSharedSize;

    /**
     * Creates a new instance with the given shared size instance.
     *
     * @param sharedSize SharedSizeRegister instance.
     */
    public SharedSizeProvider(SharedSizeRegister sharedSize) {
        mSharedSize = sharedSize;
    }

    /**
     * Returns the sum sized of the inner size and the shared size.
     *
     * @return Sum of inner size and {@link #mSharedSize}.
     */
    @Override
    public int getCombinedContentSize() {
        // The provider's own content size plus everything currently in the shared register.
        int contentSize = getContentSize();

        if (mSharedSize != null) {
            contentSize += mSharedSize.getContentSize();
        }

        return contentSize;
    }

    public SharedSizeRegister getSharedSize() {
        return mSharedSize;
    }

    /**
     * Only detaches this provider; the register keeps its total for the other providers sharing
     * it.
     */
    public void disableSharedSize() {
        mSharedSize = null;
    }

    /**
     * Clears the shared size if it was given.
     * The given size should be done together with the elements registered with
     * the shared size register.
     * This feature even does not need to know, what's inside the shared size register because it clears
     * everything registered in the size register.
     */
    public void clearSharedSize() {
        // Resets the whole register to zero, which also removes the sizes registered by every
        // other area that uses it.
        if (mSharedSize != null) {
            mSharedSize.clear();
        }
    }
}
