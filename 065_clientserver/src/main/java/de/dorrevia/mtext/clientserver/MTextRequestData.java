/*
 * Carries one request of kind REQUESTID_MTEXT. It holds an ordered list of MTextTaskData entries
 * in the inherited mTasks list, plus its own fields: two GUIDs, a strategy, a login id, a server
 * time, a hash and two flags. The stream methods first let RequestData read or write the request
 * id and the task list, then handle the eight own fields in one fixed order that reader and writer
 * must share. createCopy duplicates these fields but starts with an empty task list.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.Iterator;

public class MTextRequestData extends RequestData
{
  private String mGUID;
  private String mLockGUID;
  private int mStrategy;
  private String mLoginId;
  private long mServerTime;
  private String mHash;
  private boolean mAutoLogin;
  private boolean mOfflineClient;

  /**
   * Leaves every own field at its default (null, zero or false) so that readFromStreamParser can
   * fill them.
   */
  public MTextRequestData()
  {
    super(RequestData.REQUESTID_MTEXT);
  }

  public MTextRequestData(String loginId, String guid, long serverTime, String hash)
  {
    super(RequestData.REQUESTID_MTEXT);
    mLoginId = loginId;
    mGUID = guid;
    mServerTime = serverTime;
    mHash = hash;
  }

  public void addTaskData(MTextTaskData aValue)
  {
    mTasks.add(aValue);
  }

  /**
   * Only reorders a task that is already in the list. remove uses equals and drops the first
   * match, then the task is inserted at index in the shortened list, so moving a to 2 in [a,b,c]
   * gives [b,c,a]. An index above the new size throws IndexOutOfBoundsException after the removal
   * has already happened.
   */
  public void moveTo(MTextTaskData aValue, int index)
  {
    if (mTasks.remove(aValue))
    {
      mTasks.add(index, aValue);
    }
  }

  public String getGUID()
  {
    return mGUID;
  }

  public void setGUID(String value)
  {
    mGUID = value;
  }

  public String getLockGUID()
  {
    return mLockGUID;
  }

  public void setLockGUID(String value)
  {
    mLockGUID = value;
  }

  public int getStrategy()
  {
    return mStrategy;
  }

  public void setStrategy(int value)
  {
    mStrategy = value;
  }

  public String getLoginId()
  {
    return mLoginId;
  }

  public long getServerTime()
  {
    return mServerTime;
  }

  public String getHash()
  {
    return mHash;
  }


  /**
   * Fields are copied by reference. The copy gets its own empty task list from the RequestData
   * field initializer, so no tasks carry over.
   */
  public MTextRequestData createCopy()
  {
    MTextRequestData result = new MTextRequestData(mLoginId, mGUID, mServerTime, mHash);
    result.mLockGUID = this.mLockGUID;
    result.mStrategy = this.mStrategy;
    result.mAutoLogin = this.mAutoLogin;
    result.mOfflineClient = this.mOfflineClient;
    return result;
  }

  /**
   * The field order must mirror writeToStreamParser exactly; swapping two reads of the same type,
   * such as mGUID and mLockGUID, would silently exchange their values.
   */
  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    super.readFromStreamParser(parser);
    mGUID = parser.readStringData();
    mLockGUID = parser.readStringData();
    mStrategy = parser.readIntData();
    mLoginId = parser.readStringData();
    mServerTime = parser.readLongData();
    mHash = parser.readStringData();
    mAutoLogin = parser.readBooleanData();
    mOfflineClient = parser.readBooleanData();
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    super.writeToStreamParser(parser);
    parser.writeStringData(mGUID);
    parser.writeStringData(mLockGUID);
    parser.writeIntData(mStrategy);
    parser.writeStringData(mLoginId);
    parser.writeLongData(mServerTime);
    parser.writeStringData(mHash);
    parser.writeBooleanData(mAutoLogin);
    parser.writeBooleanData(mOfflineClient);
  }

  @Override
  public int getStreamParseableId()
  {
    return 100;
  }

  public void writeDebugTraceInfo()
  {
    // Costs nothing unless tracing is on; otherwise it logs a header with 5 as its second argument
    // and lets each task, cast to TaskData, trace itself in list order.
    if (Debug.isTraceEnabled())
    {
      Iterator it = mTasks.iterator();
      Debug.message("Executing M/TEXT job", 5);
      while (it.hasNext())
      {
        TaskData next = (TaskData)it.next();
        next.writeDebugTraceInfo();
      }
    }
  }

  public void setAutoLogin(boolean autoLogin)
  {
    mAutoLogin = autoLogin;
  }

  public boolean isAutoLogin()
  {
    return mAutoLogin;
  }

  public void setOfflineClient(boolean offlineClient)
  {
    mOfflineClient = offlineClient;
  }

  public boolean isOfflineClient()
  {
    return mOfflineClient;
  }
}
