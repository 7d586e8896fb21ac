/*
 * Holds a request-kind id (0, 1 or 2 among the constants) and an untyped task list that callers
 * read by index or iterator, treating each item as TaskData. Streaming writes the id and then the
 * whole list through the parser's array-list methods, and Java serialization keeps the same two
 * fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for the data of a single request. A request carries a group of tasks
 * that are executed together in one operation on the server side.
 */
public abstract class RequestData implements java.io.Serializable, StreamParseable
{
  public static final int REQUESTID_BASE = 0x000;
  public static final int REQUESTID_MTEXT = 0x001;
  public static final int REQUESTID_SYSTEM = 0x002;


  /**
   * Defaults to REQUESTID_BASE, but the only constructor overwrites it.
   */
  protected int mRequestID = RequestData.REQUESTID_BASE;

  protected java.util.ArrayList mTasks = new java.util.ArrayList();


  private static final java.io.ObjectStreamField[] serialPersistentFields = new java.io.ObjectStreamField[]
  {
    new java.io.ObjectStreamField("mRequestID", Integer.TYPE),
    new java.io.ObjectStreamField("mTasks", ArrayList.class)
  };



  protected RequestData(int id)
  {
      mRequestID = id;
  }


  public Iterator iterator()
  {
    return mTasks.iterator();
  }

  /**
   * Casts the entry to TaskData; an index outside 0 to count-1 throws IndexOutOfBoundsException.
   */
  public TaskData getTaskData(int iIndex)
  {
    return (TaskData)mTasks.get(iIndex);
  }

  public int getRequestID()
  {
    return mRequestID;
  }

  public int getTaskDataCount()
  {
    return mTasks.size();
  }

  public void clearTasks()
  {
    mTasks.clear();
  }


  public void readFromStreamParser(StreamParser parser) throws de.dorrevia.mtext.clientserver.StreamParserException
  {
    mRequestID = parser.readIntData();
    // Replaces mTasks with the list the parser returns, so any tasks added before reading are
    // dropped.
    mTasks = parser.readArrayListData();
  }

  public void writeToStreamParser(StreamParser parser) throws de.dorrevia.mtext.clientserver.StreamParserException
  {
    parser.writeIntData(mRequestID);
    parser.writeArrayListData(mTasks);
  }
}
