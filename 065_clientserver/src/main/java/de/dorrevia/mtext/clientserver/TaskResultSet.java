/*
 * Collects TaskResult objects together with one overall return code and error text, and sends them
 * through StreamParser. addResults merges another set into this one by appending its results and
 * adopting its error only under a first-error rule. toString and printResults render the same
 * status line and then each result: toString builds one string with tab indentation, while
 * printResults logs through Debug with a prefix for each index.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class contains a list of task results together with an overall return code
 */
public class TaskResultSet implements Serializable, StreamParseable
{
	protected ArrayList<TaskResult> mList = new ArrayList<TaskResult>();
	/**
	 * 0 means success; toString and printResults treat any other value as an error.
	 */
	protected int mReturnCode = 0;
	protected String mError = "";

	// Fixes the fields and their order for Java serialization
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("mList",         ArrayList.class),
		new ObjectStreamField("mReturnCode",   int.class),
		new ObjectStreamField("mError",        String.class), };


	public String toString()
	{
		return toString("");
	}

	String toString(String prefix)
	{
		StringBuilder result = new StringBuilder();
		// Any non-zero code counts as an error here, including negative ones, whereas addResults
		// only adopts positive codes.
		if (mReturnCode != 0)
		{
			result.append("Job finished with error\n");
			result.append(mReturnCode);
			result.append("\t");
			result.append(mError);
		} else
		{
			result.append("Job finished OK");
		}
		for (int i = 0; i < getCount(); i++)
		{
			TaskResult rc = getResult(i);
			// Null entries may be in the list and print as "null"; each child gets one extra tab
			// of indentation.
			result.append(rc == null ? "null" : rc.toString(prefix + "\t"));
		}
		return result.toString();
	}

	public void printResults(String prefix, int logLevel)
	{
		if (mReturnCode != 0)
		{
			StringBuilder result = new StringBuilder(prefix);
			result.append("Job finished with error\n");
			result.append(mReturnCode);
			result.append("\t");
			result.append(mError);
			Debug.message(result.toString(), logLevel);
		} else
		{
			Debug.message(prefix + "Job finished OK" + ", results=" + getCount(), logLevel);
		}
		for (int i = 0; i < getCount(); i++)
		{
			// For example, index 0 with caller prefix "P" gives "#0 P", so each logged result
			// carries its position.
			String localPrefix = "#" + i + " " + prefix;
			TaskResult rc = getResult(i);
			if (rc==null)
			{
				Debug.message(localPrefix + " null", logLevel);
			} else
			{
				rc.printResults(localPrefix, logLevel);
			}
		}
	}

	public TaskResultSet()
	{

	}

	public void addResult(TaskResult value)
	{
		mList.add(value);
	}

	public void addResults(TaskResultSet value)
	{
		for (int i = 0; i < value.getCount(); i++)
		{
			addResult(value.getResult(i));
		}
		// The first error wins: the code and message are taken only while this set is still at 0
		// and the other code is positive. For example, this set 0 merged with 5 becomes 5, and a
		// later merge with 7 keeps 5.
		if (mReturnCode == 0 && value.mReturnCode > 0)
		{
			mReturnCode = value.mReturnCode;
			mError   = value.mError;
		}
	}

	public int getCount()
	{
		return mList.size();
	}

	public TaskResult getResult(int iIndex)
	{
		// Throws IndexOutOfBoundsException for indexes outside 0 to getCount()-1.
		return mList.get(iIndex);
	}

	public void setReturnCode(int value)
	{
		mReturnCode = value;
	}

	public int getReturnCode()
	{
		return mReturnCode;
	}

	public void setError(String value)
	{
		mError = value;
	}

	public String getError()
	{
		return mError;
	}

   /**
    * Get iterator over results
    * @return iterator
    */
   public Iterator<TaskResult> iterator()
   {
      // The iterator runs over the live list, so its remove changes this set.
      return mList.iterator();
   }

   /**
    * Implement the method from StreamParseable
    */
   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
      // The order is code, error text, then the result list, mirroring writeToStreamParser; the
      // list that is read replaces the current one.
      mReturnCode = parser.readIntData();
      mError = parser.readStringData();
      mList = parser.readArrayListData();
   }

   /**
    * Implement the method from StreamParseable
    */
   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      parser.writeIntData(mReturnCode);
      parser.writeStringData(mError);
      parser.writeArrayListData(mList);
   }

   /**
    * Fullfill StreamParseable
    * @return unique id
    */
   public int getStreamParseableId()
   {
      return 300;
   }

}
