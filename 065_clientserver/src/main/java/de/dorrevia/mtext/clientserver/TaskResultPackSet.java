package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.ObjectStreamField;
import java.util.ArrayList;

/**
 * A task result holding an ordered list of packs plus the names of projects deleted on the server
 * side.
 */
public class TaskResultPackSet
	extends TaskResult
{
	/**
	 * The list of packages
	 */
	protected ArrayList<TaskResultPack> mPackList = new ArrayList<TaskResultPack>();
	/**
	 * The list of projects, that where deleted on server side
	 */
	protected ArrayList<String> mDeletedProjectList = new ArrayList<String>();

	/**
	 * The serialization fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{
		new ObjectStreamField("mPackList", ArrayList.class),
		new ObjectStreamField("mDeletedProjectList", ArrayList.class)
	};

	public TaskResultPackSet(String sTaskId)
	{
		super(sTaskId);
	}

	/**
	 * Adds a package to this set.
	 */
	public void addPack(TaskResultPack aPack)
	{
		mPackList.add(aPack);
	}

	/**
	 * Returns a package at specified position
	 */
	public TaskResultPack getPack(int index)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to getCount()-1.
		return mPackList.get(index);
	}
	
	/**
	 * Removes a package at specified position
	 */
	public TaskResultPack remove(int index)
	{
		return mPackList.remove(index);
	}

	/**
	 * Removes a package
	 */
	public boolean remove(TaskResultPack value)
	{
		return mPackList.remove(value);
	}

	/**
	* Adds the name of a project, that was deleted on server side.
	*
	* @param projectName The name of the project, that was deleted.
	*/
	public void addDeleteProject(String projectName)
	{
		mDeletedProjectList.add(projectName);
	}
	
	/**
	* Gets the name of a project, that was deleted on server side.
	*
	* @param index The index of the delete project name to get.
	*/
	public String getDeleteProject(int index)
	{
		return mDeletedProjectList.get(index);
	}
	
	/**
	* Removes the name of a project, that was deleted on server side.
	*
	* @param index The index of the delete project name to remove.
	* @return Returns the name of the deleted project, that was removed.
	*/
	public String removeDeleteProject(int index)
	{
		return mDeletedProjectList.remove(index);
	}
	
	/**
	* @return Returns the amount of delete project entries.
	*/
	public int getDeleteProjectCount()
	{
		return mDeletedProjectList.size();
	}

	/**
	 * @return Returns the amount of packages in this set
	 */
	public int getCount()
	{
		return mPackList.size();
	}

	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		// Both lists are replaced by the ones read from the stream, in the order they were
		// written.
		mPackList = parser.readArrayListData();
		mDeletedProjectList = parser.readArrayListData();
	}

	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		parser.writeArrayListData(mPackList);
		parser.writeArrayListData(mDeletedProjectList);
	}

	public int getStreamParseableId() 
	{
		return 3012;
	}

	/**
	 * Packs are appended through their own toString with no separator between them. Deleted
	 * project names are joined with ", " and have no trailing separator; names a, b and c give "a,
	 * b, c".
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("Packages: ");
		int cnt = getCount();
		for (int i=0;i<cnt;i++)
		{
			result.append(getPack(i));
		}
		result.append("\n");
		result.append("Deleted projects: ");
		cnt = getDeleteProjectCount();
		for (int i=0;i<cnt;i++)
		{
			result.append(getDeleteProject(i));
			if (i<cnt-1)
			 result.append(", ");
		}
  
		return result.toString();
	}

	/**
	 * Each pack and each deleted project name is logged with the prefix at logLevel.
	 */
	public void printResults(String prefix, int logLevel)
	{
		super.printResults(prefix, logLevel);			
		int cnt = getCount();
		for (int i=0;i<cnt;i++)
		{
			Debug.message(prefix+getPack(i), logLevel);
		}
		cnt = getDeleteProjectCount();
		for (int i=0;i<cnt;i++)
		{
			Debug.message(prefix+getDeleteProject(i), logLevel);
		}
	}
}
