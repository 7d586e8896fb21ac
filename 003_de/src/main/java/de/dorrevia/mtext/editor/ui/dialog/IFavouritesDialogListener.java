package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.ui.FavouriteRootFolder;

/**
 * Callback for class implementing {@link IOrganizeFavouritesDialog}.
 *
 */
public interface IFavouritesDialogListener {

    /**
     * Apply changes.
     * @param root Root folder.
     * @throws OperationFailedException if saving fails.
     */
    void applyChanges(FavouriteRootFolder root) throws OperationFailedException;

    /**
     * Return favourites limit.
     * @return Favourites limit.
     */
    int getFavouritesLimit();

    /**
     * Return true if "confirm models added to favourites" is
     * <code>true</code>.
     * @return True to confirm adding favourites.
     */
    boolean isConfirmAddModelToFavourites();

    /**
     * Show an error message.
     * @param caption Caption.
     * @param msg Message text.
     */
    void errorMessage(String caption, String msg);

}
