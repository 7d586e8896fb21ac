package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.model.IResourceInfoList;

/**
 * Callback for class implementing {@link IBausteinSearchDialog}
 * if {@link IBausteinSearchDialog#setFavouritesEnabled(boolean)} was
 * called.
 *
 */
public interface IBausteinDialogListener {

    /**
     * Add selected models to favourites.
     * @param dialog {@link IBausteinSearchDialog} reference.
     * @param results Selected models.
     */
    void addModelsToFavourites(IWindow dialog, IResourceInfoList results);
}
