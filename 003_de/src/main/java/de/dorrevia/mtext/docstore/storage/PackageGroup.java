package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.util.calendar.CalendarInstance;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * PackageGroup - Data structure which holds informations about a group of packages which
 * belong to the same modification.
 *
 */

public class PackageGroup implements Cloneable, Comparable

{
	public static final long GROUP_ID_UNKNOWN = -1;
	
	/**
	 * Negative version numbers are sentinels for states other than a real version.
	 */
	public static final long VERSION_NUMBER_UNKNOWN = -1L;
	public static final long VERSION_NUMBER_INPROGRESS = -2L;	
	public static final long VERSION_NUMBER_INVALID = -4L;	
	public static final long VERSION_NUMBER_UNDONE = -5L;


	protected long         mGroupId = -1L;               /* GroupId used by packageDatabase*/
	protected String       mName = null;                 /* ChangeName */
	protected String       mVersionLabel = null;
	protected long         mVersion = -1L;               /*versionnum*/
	protected String       mCreatorGUID = null;          /* Creator */
	protected String       mCreatorName = null;
	protected Date         mCreateDate = null;           /* Creation Time */
	protected String       mSchedulerGUID = null;        /* Scheduler of Update */
	protected Date         mScheduledDate = null;        /* Date from scheduler of update */
	protected Date         mActivateDate = null;         /* Date from release of changes */
	private   boolean      mActivateDateDirty = false;   /* Date for actiavte has been changed */
	protected String       mDescription = null;          /* Description and name of change */
	/**
	 * A comma-separated list of group ids in decimal, read by getDependencyIDs. The default "-1"
	 * equals GROUP_ID_UNKNOWN.
	 */
	protected String       mDepends = String.valueOf(-1L);
	protected PackageType  mType = PackageType.COMPLETE; 
	
    public PackageGroup(long groupId, String name, String versionLabel, long version,
                        String creatorGUID, String creatorName, Date createdDate,
                        String schedulerGUID, Date scheduledDate,
                        Date activateDate,
                        String description, String depends,
                        PackageType type)
                        
	{
		mGroupId         = groupId;
		mName            = name;
		mVersionLabel    = versionLabel;
		mVersion         = version;
		mCreatorGUID     = creatorGUID;
		mCreatorName     = creatorName;
		mCreateDate      = createdDate;
		mSchedulerGUID   = schedulerGUID;
		mScheduledDate   = scheduledDate;
        // The dirty flag records that the activation date was defaulted here rather than given by
        // the caller.
        if (activateDate == null)
        {
            /*
             * No activation date given: use the current time and mark the activation date as dirty.
             */
            mActivateDate = CalendarInstance.getCalendar().getTime(); // set the activation date to now :-)
            mActivateDateDirty = true;
        }
        else
        {
            mActivateDate = activateDate;
        }
		mDescription     = description;
		// A null depends makes the group depend only on itself, which isIndependent treats as
		// independent. For example, groupId 42 gives "42".
		if (depends == null) {
            mDepends = String.valueOf(groupId);
        } else {
            mDepends = depends;
		}
		mType            = type;
	}
		
	/**
     * @return Returns the groupId.
     */
    public long getGroupId ()
	{
	    return mGroupId;
	}
	

	/**
	 * @return Returns the name.
	 */
	public String getName ()
	{
		return mName;
	}


	public String getNameAndVersion ()
	{
		return mName + " " + mVersionLabel;
	}


	/**
	 * @return Returns the versionLabel.
	 */
	public String getVersionLabel ()
	{
		return mVersionLabel;
	}

	public long getVersion ()
	{
		return mVersion;
	}

	/**
	 * @return Returns the creator GUID.
	 */
	public String getCreatorGUID ()
	{
		return mCreatorGUID;
	}


	/**
	 * @return Returns the creator name.
	 */
	public String getCreatorName ()
	{
		return mCreatorName;
	}


	/**
	 * @return Returns the createdDate.
	 */
	public Date getCreatedDate ()
	{
		return mCreateDate;
	}


	/**
	 * @return Returns the scheduler GUID.
	 */
	public String getSchedulerGUID ()
	{
		return mSchedulerGUID;
	}


	/**
	 * @return Returns the scheduledDate.
	 */
	public Date getScheduledDate ()
	{
		return mScheduledDate;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription ()
	{
		return mDescription;
	}

	/**
	 * @return Returns the depends.
	 */
	public String getDepends ()
	{
		return mDepends;
	}

	public Date getActivateDate()
	{
	    return mActivateDate;
	}
	
	public PackageType getPackageType()
	{
	    return mType;
	}
	
	/**
     * @param date The activateDate to set.
     */
    public void setActivationDate (Date date)
    {
        mActivateDate = date;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the Date and PackageType
     * instances.
     */
    @Override
    public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException ex)
		{
			return null;
		}
	}

    /**
     * Versions to compare are similar to 1.3.0.2 
     */
	@Override
	public int compareTo(Object o)
	{		
		StringTokenizer tokenizer = new StringTokenizer(mVersionLabel, ".");
		String verPartsThis[] = new String[tokenizer.countTokens()];
		for (int i = 0; i < verPartsThis.length; i++)
		{
			String elem = tokenizer.nextToken();
			verPartsThis[i] = elem;
		}
		
		tokenizer = new StringTokenizer(((PackageGroup)o).getVersionLabel(), ".");
		String verPartsGiven[] = new String[tokenizer.countTokens()];
		for (int i = 0; i < verPartsGiven.length; i++)
		{
			String elem = tokenizer.nextToken();
			verPartsGiven[i] = elem;
		}
		
		for (int i = 0; i < (verPartsThis.length <= verPartsGiven.length ? verPartsThis.length : verPartsGiven.length); i++)
		{
		    try
            {
                int given = Integer.parseInt(verPartsGiven[i]);
                int inePackage = Integer.parseInt(verPartsThis[i]);
                
                if (given > inePackage) {
                    return -1;
                } else if (given < inePackage) {
                    return 1;
                } else {
                    continue;
                }
            }
            catch (NumberFormatException e)
            {
                int result = verPartsThis[i].compareTo(verPartsGiven[i]);
                if (result != 0) {
                    return result;
                }
            }
		}
		
		return verPartsThis.length - verPartsGiven.length;
	}


    /**
     * @return Returns the mActivateDateDirty.
     */
    public boolean isActivateDateDirty()
    {
        return mActivateDateDirty;
    }

    /**
     * @param activateDateDirty The mActivateDateDirty to set.
     */
    public void setActivateDateDirty(boolean activateDateDirty)
    {
        this.mActivateDateDirty = activateDateDirty;
    }

    /**
     * The group is independent only when depends lists exactly one id and that id is its own group
     * id.
     */
    public boolean isIndependent()
    {
        long ids[] = getDependencyIDs();
        if ((ids.length == 1)&&(ids[0] == mGroupId)) {
            return true;
        } else{
            return false;
        }
    }
    
    public long[] getDependencyIDs()
    {
        // Each entry must be a plain decimal long; "12,15" gives {12, 15}. Blanks around commas
        // make Long.parseLong throw NumberFormatException.
        String idStrings[] = mDepends.split(",");
        long result[] = new long[idStrings.length];
        for (int i = 0; i < idStrings.length; i++)
        {
            result[i] = Long.parseLong(idStrings[i]);
        }
        return result;
    }
    
    /**
     * Returns the first dependency whose name equals this group's name. Returns null when the
     * group is independent or no dependency matches.
     */
    public PackageGroup getPreviousVersion(PackageDatabase pDb) throws SeriousStorageException
    {
        long ids[] = getDependencyIDs();
        if  ((isIndependent())) {return null;}
        else {
            for (int i = 0; i < ids.length; i++)
            {
                PackageGroup pG = pDb.getPackageGroup(ids[i]);
                if (pG.getName().equals(mName)) {return pG;}
            }
        }
        return null;
    }
}
