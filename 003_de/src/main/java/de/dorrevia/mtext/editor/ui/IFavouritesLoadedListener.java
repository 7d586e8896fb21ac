/*
 * Single callback that is handed the FavouriteFolder whose favourites should be reloaded.
 */
package de.dorrevia.mtext.editor.ui;

public interface IFavouritesLoadedListener {
	public void reloadFavourites(FavouriteFolder folder);
}
