package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.util.HashMap;
import java.util.Map;

/**
 * Task representation to request a pack set for a specified folder
 */
public class TaskGetPackSetData extends MTextTaskData
{
	/**
	 * Name of the folder to get the pack set for
	 */
	protected String mFolderName;
	
	/**
	 * Should references be checked?
	 */
	protected boolean mCheckReferences;
	
	/**
	 * Locally available package versions
	 */
	protected HashMap mLocalVersions = new HashMap();

	/**
	 * This lists only this class's fields. Subclasses declare their own list for the fields they
	 * add.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mFolderName",
			String.class), new ObjectStreamField("mCheckReferences", boolean.class),
			new ObjectStreamField("mLocalVersions", HashMap.class)};

	/**
	 * Initializes a new task instance
	 */
	public TaskGetPackSetData()
	{
		// Subclasses use the protected constructor to send their own task id with the same
		// payload.
		super(18);
	}

	/**
	 * Can be used by subclasses to configure a different task id
	 * @param taskID the task if to set
	 */
	protected TaskGetPackSetData(int taskID)
	{
		super(taskID);
	}
	
	/**
	 * Sets the folder to retrieve the pack set for
	 * @param val pack set folder
	 */
	public void setFolderName(String val)
	{
		mFolderName = val;
	}
	
	/**
	 * @return folder name to retrieve pack set for
	 */
	public String getFolderName()
	{
		return mFolderName;
	}
	
    /**
     * @param parser {@link StreamParser} used while reading
     * @see MTextTaskData#readFromStreamParser(StreamParser)
     */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		// The order must match writeToStreamParser: folder name, reference flag, local versions.
		mFolderName = parser.readStringData();
		mCheckReferences = parser.readBooleanData();
		// The received map replaces the initial empty map.
		mLocalVersions = parser.readHashMapData();
	}

    /**
     * @param parser {@link StreamParser}
     * @see MTextTaskData#writeToStreamParser(StreamParser)
     */
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		parser.writeStringData(mFolderName);
		parser.writeBooleanData(mCheckReferences);
		// The reader takes no matching arguments, so these apply only when writing.
		parser.writeHashMapData(mLocalVersions, 2, 9);
	}

    /**
     * @return the stream parseable id of this class
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
     */
    public int getStreamParseableId()
    {
        return 1010;
    }

	/**
	 * If a pack set of a pack group is requested this boolean
	 * defines if only the packages should be used for those
	 * references are available or if every referenced package
	 * should be retrieved.
	 * 
	 * @return <code>true</code>: only missing references are needed
	 *         <code>false</code>: all referenced packages are needed
	 */
	public boolean isCheckReferences()
	{
		return mCheckReferences;
	}

	/**
	 * If a pack set of a pack group is requested this boolean defines
	 * if every package should be retrieved that is referenced by any of the
	 * retrieved packages or if only packages that are not already included
	 * in the pack set should be retrieved.
	 * 
	 * @param checkReferences <code>true</code>: only missing references are needed
	 *          <code>false</code>: all referenced packages are needed
	 */
	public void setCheckReferences(boolean checkReferences)
	{
		mCheckReferences = checkReferences;
	}

	/**
	 * @return all locally available package versions
	 */
	public Map<String, Long> getLocalVersions()
	{
		// This returns the field itself and not a copy, so callers can fill in the local versions
		// directly. The raw map is exposed as Map<String, Long> without any check.
		return mLocalVersions;
	}

	/**
	 * @return the string representation
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Lists the folder, the reference flag and the local versions after the class, separated
		// by spaces.
		StringBuffer result = new StringBuffer();
		result.append(this.getClass());
		result.append(": ");
		result.append(mFolderName);
		result.append(" ");
		result.append(mCheckReferences);
		result.append(" ");
		result.append(mLocalVersions);
		return result.toString();
	}
}
