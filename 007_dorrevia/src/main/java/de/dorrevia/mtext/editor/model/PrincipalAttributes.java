package de.dorrevia.mtext.editor.model;

/**
 * Interface for providing principal attributes to an editor/document instance.
 * <p>
 * Those attributes are used for controlling the authorizations for user actions 
 * at the editor.
 * </p>
 */
public interface PrincipalAttributes
{
    /**
     * Returns <code>true</code> if the user has the authority for using 
     * favourite commands.
     */
    boolean isUseFavouritesAllowed();
    
    /**
     * Returns <code>true</code> if the user has the authority for modifying
     * favourite commands.
     */
    boolean isModifyFavouritesAllowed();
}
