/*
 * Carries favourite data to be inserted together with a permanent flag; both are set once in the
 * constructor and only read afterwards.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;

public class InsertFavouriteParameter {
    
    private FavouriteData mData;
    private boolean mPermanent;

    public InsertFavouriteParameter(FavouriteData data, boolean permanent) {
        this.mData = data;
        this.mPermanent = permanent;
    }

    public boolean isPermanent() {
        return mPermanent;
    }

    public FavouriteData getFavouriteData() {
        return mData;
    }
    
}
