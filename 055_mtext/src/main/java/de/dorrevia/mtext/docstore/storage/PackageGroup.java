/*
 * Holds one package group's metadata and adds three pieces of logic: version-label ordering in
 * compareTo, parsing of the comma-separated depends string into group ids, and lookup of the
 * same-named previous version through a PackageDatabase. With no activation date given, the
 * constructor uses the current calendar time and marks it dirty; isActivateDateDirty reports this
 * until setActivateDateDirty changes it. With no dependencies given, the group depends on its own
 * id, which isIndependent reads as having no predecessor.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.util.calendar.CalendarInstance;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Structure that holds all information for a package group
 * A package group consists of multiple individual packages.
 */
public class PackageGroup implements Cloneable, Comparable
{
    /**
     * GROUP_ID_UNKNOWN is also PackageHeader's default activation group.
     */
    public static final long GROUP_ID_UNKNOWN = -1;
    public static final long VERSION_NUMBER_UNKNOWN = -1;
    public static final long VERSION_NUMBER_INPROGRESS = -2;
    public static final long VERSION_NUMBER_INVALID = -4;
    public static final long VERSION_NUMBER_UNDONE = -5;

    protected long mGroupId = GROUP_ID_UNKNOWN;
    protected String mName = null;
    protected String mVersionLabel = null;
    protected long mVersion = VERSION_NUMBER_UNKNOWN;
    protected String mCreatorGUID = null;
    protected String mCreatorName = null;
    protected Date mCreateDate = null;
    protected String mSchedulerGUID = null;
    protected Date mScheduledDate = null;
    protected Date mActivateDate = null;
    private boolean mActivateDateDirty = false;
    protected String mDescription = null;
    /**
     * The only constructor always replaces this initializer, using the group id when depends is
     * null.
     */
    protected String mDepends = String.valueOf ( GROUP_ID_UNKNOWN );
    protected PackageType mType = PackageType.COMPLETE;

    public PackageGroup ( long groupId, String packageName, String version, long versionNumber,
                          String creatorGUID, String creatorName, Date creatorDate,
                          String schedulerGUID, Date scheduledDate, Date activateDate, String description,
                          String depends, PackageType type )
    {
        mGroupId = groupId;
        mName = packageName;
        mVersionLabel = version;
        mVersion = versionNumber;
        mCreatorGUID = creatorGUID;
        mCreatorName = creatorName;
        mCreateDate = creatorDate;
        mSchedulerGUID = schedulerGUID;
        mScheduledDate = scheduledDate;

        // A null date becomes the current time from CalendarInstance, so getActivateDate is
        // non-null right after construction; setActivationDate can still store null later.
        if ( activateDate == null )
        {
            mActivateDate = CalendarInstance.getCalendar ().getTime ();
            mActivateDateDirty = true;
        }
        else
        {
            mActivateDate = activateDate;
        }

        mDescription = description;

        // With no dependencies the group depends on itself: groupId 42 gives depends "42", which
        // isIndependent recognises.
        if ( depends == null )
        {
            mDepends = String.valueOf ( groupId );
        }
        else
        {
            mDepends = depends;
        }

        mType = type;
    }

    public long getGroupId ()
    {
        return mGroupId;
    }

    public String getName ()
    {
        return mName;
    }

    public String getNameAndVersion ()
    {
        return mName + " " + mVersionLabel;
    }

    public String getVersionLabel ()
    {
        return mVersionLabel;
    }

    public long getVersion ()
    {
        return mVersion;
    }

    public String getCreatorGUID ()
    {
        return mCreatorGUID;
    }

    public String getCreatorName ()
    {
        return mCreatorName;
    }

    public Date getCreatedDate ()
    {
        return mCreateDate;
    }

    public String getSchedulerGUID ()
    {
        return mSchedulerGUID;
    }

    public Date getScheduledDate ()
    {
        return mScheduledDate;
    }

    public String getDescription ()
    {
        return mDescription;
    }

    public String getDepends ()
    {
        return mDepends;
    }

    public Date getActivateDate ()
    {
        return mActivateDate;
    }


    public PackageType getPackageType ()
    {
        return mType;
    }

    /**
     * Changes only the date; the dirty flag keeps its value.
     */
    public void setActivationDate ( Date date )
    {
        mActivateDate = date;
    }

    /**
     * Shallow copy: the Date fields are shared with the clone, so mutating a returned Date affects
     * both objects.
     */
    public Object clone ()
    {
        try
        {
            return super.clone ();
        }
        catch ( CloneNotSupportedException e )
        {
            return null; // this should not happen since we are Cloneable
        }
    }

    // compares the dot-separated parts of the version labels, numerically where possible
    public int compareTo ( Object o )
    {
        // StringTokenizer skips empty tokens, so "1..2" gives two parts; a null label throws
        // NullPointerException here.
        StringTokenizer thisT = new StringTokenizer ( mVersionLabel, "." );
        String[] thisA = new String[ thisT.countTokens () ];
        for ( int i = 0; i < thisA.length; i++ )
        {
            String version = thisT.nextToken ();
            thisA[ i ] = version;
        }

        // Casts o without a check, so an argument that is not a PackageGroup throws
        // ClassCastException.
        StringTokenizer givenT = new StringTokenizer ( ( ( PackageGroup )o ).getVersionLabel (), "." );
        String[] givenA = new String[ givenT.countTokens () ];
        for ( int i = 0; i < givenA.length; i++ )
        {
            String version = givenT.nextToken ();
            givenA[ i ] = version;
        }

        // Compares up to the shorter label; if those parts are equal, the label with fewer parts
        // comes first, so "1.2" sorts before "1.2.3". Because equals is not overridden, this
        // ordering is not consistent with equals.
        for ( int i = 0; i < ( thisA.length <= givenA.length ? thisA.length : givenA.length ); i++ )
        {
            try
            {
                // A larger given part returns -1. Example: this "1.10" against given "1.9": the
                // first parts are 1 and 1, then 9 < 10 gives 1, so this sorts after.
                int partN = Integer.parseInt ( givenA[ i ] );
                int partO = Integer.parseInt ( thisA[ i ] );
                if ( partN > partO )
                {
                    return -1;
                }
                if ( partN < partO )
                {
                    return 1;
                }
                if ( partN == partO )
                {
                    // ok this is equal ( so far as it goes )
                    continue;
                }
            }
            catch ( NumberFormatException e )
            {
                // Reached when either part is not an int; the parts are then compared as strings.
                // Example: this "10" against given "9a" gives '1' - '9' = -8, so "10" sorts first.
                int diff = thisA[ i ].compareTo ( givenA[ i ] );
                if ( diff != 0 )
                {
                    return diff;
                }
            }
        }
        // till here, everything was equal so far
        return thisA.length - givenA.length;
    }

    public boolean isActivateDateDirty ()
    {
        return mActivateDateDirty;
    }

    public void setActivateDateDirty ( boolean val )
    {
        mActivateDateDirty = val;
    }

    /**
     * True only when depends holds exactly the group's own id, for example "7" for group 7; "7,3"
     * or "3" is not independent. A non-numeric entry makes getDependencyIDs throw
     * NumberFormatException.
     */
    public boolean isIndependent ()
    {
        long[] deps;
        deps = getDependencyIDs ();
        if ( ( deps.length == 1 ) && ( deps[ 0 ] == mGroupId ) )
        {
            return true;
        }
        return false;
    }

    public long[] getDependencyIDs ()
    {
        // Splits on commas without trimming, so "3, 4" fails with NumberFormatException on " 4";
        // an empty string gives one empty token, which also fails.
        String[] idStrings = mDepends.split ( "," );
        long[] dependencyIDs = new long[ idStrings.length ];
        for ( int i = 0; i < idStrings.length; i++ )
        {
            dependencyIDs[ i ] = Long.parseLong ( idStrings[ i ] );
        }
        return dependencyIDs;
    }

    public PackageGroup getPreviousVersion ( PackageDatabase packageDatabase )
    throws SeriousStorageException
    {
        long[] deps;
        deps = getDependencyIDs ();

        if ( isIndependent () )
        {
            return null;
        }
        else
        {
            // Returns the first listed dependency that shares this group's name, so with depends
            // "7,3" group 7 is checked before group 3; returns null if none matches.
            for ( int i = 0; i < deps.length; i++ )
            {
                PackageGroup dep = packageDatabase.getPackageGroup ( deps[ i ] );
                if ( dep.getName ().equals ( mName ) )
                {
                    return dep;
                }
            }
        }
        return null;
    }
}
