/*
 * Holds fixed values for the two favourite-command permissions, set once in the constructor and
 * returned unchanged by the getters.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Base implementation of handling principal attributes.
 */
public class PrincipalAttributesImpl
    implements PrincipalAttributes
{
    /**
     * The fields are final, so granting or revoking either right needs a new instance.
     */
    private final boolean mUseFavouritesAllowed;
    private final boolean mModifyFavouritesAllowed;

    /**
     * Creates principal attributes with specified values.
     */
    public PrincipalAttributesImpl(boolean useFavouritesAllowed, boolean modifyFavouritesAllowed)
    {
        mUseFavouritesAllowed = useFavouritesAllowed;
        mModifyFavouritesAllowed = modifyFavouritesAllowed;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isUseFavouritesAllowed()
    {
        return mUseFavouritesAllowed;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isModifyFavouritesAllowed()
    {
        return mModifyFavouritesAllowed;
    }
}
