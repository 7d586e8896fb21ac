/*
 * Holds the descriptive fields of one package group as a task result: identity, version and label,
 * dates, creator, dependency, name, description, type and scheduler. The getters and setters only
 * store and return values. Serialization writes the inherited TaskResult fields first and then
 * every field in a fixed order that differs from the declaration order. readFromStreamParser must
 * read them back in exactly that order, and the three Date fields go through the object channel
 * and are cast back to Date.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Date;

/**
 * A task result containing the information of a package group.
 */
public class TaskResultPackageGroupInfo
	extends TaskResult
{
	private long mIdent;
	private Date mActivationDate;
	private Date mCreationDate;
	private String mCreatorGuid;
	private String mCreatorName;
	private String mDepends;
	private String mDependsLabel;
	private String mDescription;
	private String mName;
	private int mPackageType;
	private Date mScheduledDate;
	private String mSchedulerGUID;
	private long mVersion;
	private String mVersionLabel;
	
	/**
	 * The ident is passed to TaskResult; TaskResultPackageGroupList creates its elements through
	 * this constructor with a null ident.
	 */
	public TaskResultPackageGroupInfo(String ident)
	{
		super(ident);
	}

	public long getIdent()
	{
		return mIdent;
	}

	public void setIdent(long ident)
	{
		this.mIdent = ident;
	}

	public Date getActivationDate()
	{
		return mActivationDate;
	}

	public void setActivationDate(Date activationDate)
	{
		mActivationDate = activationDate;
	}

	public Date getCreationDate()
	{
		return mCreationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		mCreationDate = creationDate;
	}

	public String getCreatorGuid()
	{
		return mCreatorGuid;
	}

	public void setCreatorGuid(String creatorGuid)
	{
		mCreatorGuid = creatorGuid;
	}

	public String getCreatorName()
	{
		return mCreatorName;
	}

	public void setCreatorName(String creatorName)
	{
		mCreatorName = creatorName;
	}

	public String getDepends()
	{
		return mDepends;
	}

	public void setDepends(String depends)
	{
		mDepends = depends;
	}

	public String getDependsLabel()
	{
		return mDependsLabel;
	}

	public void setDependsLabel(String dependsLabel)
	{
		mDependsLabel = dependsLabel;
	}

	public String getDescription()
	{
		return mDescription;
	}
	
	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public int getPackageType()
	{
		return mPackageType;
	}

	public void setPackageType(int packageType)
	{
		mPackageType = packageType;
	}

	public Date getScheduledDate()
	{
		return mScheduledDate;
	}
	
	public void setScheduledDate(Date scheduledDate)
	{
		mScheduledDate = scheduledDate;
	}
	
	public String getSchedulerGUID()
	{
		return mSchedulerGUID;
	}
	
	public void setSchedulerGUID(String schedulerGUID)
	{
		mSchedulerGUID = schedulerGUID;
	}
	
	public long getVersion()
	{
		return mVersion;
	}
	
	public void setVersion(long version)
	{
		mVersion = version;
	}
	
	public String getVersionLabel()
	{
		return mVersionLabel;
	}
	
	public void setVersionLabel(String version)
	{
		mVersionLabel = version;
	}
	
	public int getStreamParseableId()
	{
		return 3034;
	}

	public void writeToStreamParser(StreamParser parser)
		throws StreamParserException
	{
		super.writeToStreamParser(parser);

		// The sequence below defines the wire layout. Adding or moving a field requires the same
		// change at the matching position in readFromStreamParser, or every later value is read
		// into the wrong field.
		parser.writeLongData(mIdent);
		parser.writeLongData(mVersion);
		parser.writeStringData(mVersionLabel);
		parser.writeObjectData(mActivationDate, 23);
		parser.writeObjectData(mCreationDate, 23);
		parser.writeStringData(mCreatorGuid);
		parser.writeStringData(mCreatorName);
		parser.writeStringData(mDepends);
		parser.writeStringData(mDependsLabel);
		parser.writeStringData(mDescription);
		parser.writeStringData(mName);
		parser.writeIntData(mPackageType);
		parser.writeObjectData(mScheduledDate, 23);
		parser.writeStringData(mSchedulerGUID);
	}

	public void readFromStreamParser(StreamParser parser)
		throws StreamParserException
	{
		super.readFromStreamParser(parser);

		mIdent = parser.readLongData();
		mVersion = parser.readLongData();
		mVersionLabel = parser.readStringData();
		// Values read as generic objects need a cast, so the type at each position must match what
		// the writer put there.
		mActivationDate = (Date)parser.readObjectData();
		mCreationDate = (Date)parser.readObjectData();
		mCreatorGuid = parser.readStringData();
		mCreatorName = parser.readStringData();
		mDepends = parser.readStringData();
		mDependsLabel = parser.readStringData();
		mDescription = parser.readStringData();
		mName = parser.readStringData();
		// An unset package type is written as the int default 0 and is read back as 0.
		mPackageType = parser.readIntData();
		mScheduledDate = (Date)parser.readObjectData();
		mSchedulerGUID = parser.readStringData();
	}
}
