/*
 * Gives one named group of activation packages, whose package list is fetched from the server
 * object on first use and then cached. refresh drops the cache so that the next getPackages call
 * fetches again, and setPackages lets code in this package install a list directly, with no fetch.
 * Every list is held as a read-only view.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A named group of activation packages; the packages are loaded lazily from the server.
 */
class ActivationPackageGroupImpl
        implements ActivationPackageGroup
{
    private final MTextActivationServerImpl mMText;

    private final String mName;

    /**
     * Cached read-only package list. It is null until the first load, and again after refresh,
     * which is how loadPackages knows it must fetch.
     */
    private List<ActivationPackageInformation> mPackages;

    ActivationPackageGroupImpl(String name, MTextActivationServerImpl mtext)
    {
        mName = name;
        mMText = mtext;
    }

    public String getName()
    {
        return mName;
    }

    public Iterator<ActivationPackageInformation> getPackages()
    {
        loadPackages();
        return mPackages.iterator();
    }

    private void loadPackages()
    {
        // Fetches only when nothing is cached, so server-side changes stay unseen until refresh is
        // called.
        if( mPackages == null )
        {
            ArrayList<ActivationPackageInformation> packageList =
                    mMText.retrievePackageGroupList( mName );
            mPackages = Collections.unmodifiableList( packageList );
        }
    }

    public void refresh()
    {
        // Only clears the cache; the reload happens lazily at the next getPackages call.
        mPackages = null;
    }

    void setPackages( List<ActivationPackageInformation> packageList )
    {
        // The unmodifiable view wraps the caller's list without copying, so later changes the
        // caller makes to packageList show through here.
        mPackages = Collections.unmodifiableList( packageList );
    }
}
