/*
 * Task result holding a list of model variable infos plus a variable count. Both are serialised
 * after the base fields, the count first and then the list.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.clientserver.updates.ModelVarUpdateInfo;

import java.io.ObjectStreamField;
import java.util.ArrayList;

public class TaskResultVarInfoSet extends TaskResult
{
  protected int mVarCount;
  protected ArrayList mVarInfoList;
  private static final ObjectStreamField[] serialPersistentFields =
  {
          new ObjectStreamField("mVarInfoList",         ArrayList.class),
          new ObjectStreamField("mVarCount",            int.class),
  };

  public TaskResultVarInfoSet( String sTaskId )
  {
    super( sTaskId );
    mVarInfoList = new ArrayList();
    // Starts at 20 whatever the list holds. addVarInfo does not update it, so it changes only
    // through setVarCount or readFromStreamParser.
    mVarCount = 20;
  }

  public void addVarInfo( TaskResultModelVarInfo aInfo )
  {
    mVarInfoList.add( aInfo );
  }

  public void addVarInfo( ModelVarUpdateInfo info )
  {
    // Wraps the update info in a TaskResultModelVarInfo tagged with this result's task id.
    addVarInfo( new TaskResultModelVarInfo( getTaskId(), info ) );
  }

  public ArrayList getVarInfoList()
  {
    return mVarInfoList;
  }

  public int getVarCount()
  {
    return mVarCount;
  }

  public void setVarCount( int val )
  {
    mVarCount = val;
  }

  public void readFromStreamParser( StreamParser parser )
  throws StreamParserException
  {
    super.readFromStreamParser( parser );
    mVarCount = parser.readIntData();
    // Replaces the list built by the constructor with the list read from the stream.
    mVarInfoList = parser.readArrayListData();
  }

  public void writeToStreamParser( StreamParser parser )
  throws StreamParserException
  {
    super.writeToStreamParser( parser );
    parser.writeIntData( mVarCount );
    parser.writeArrayListData( mVarInfoList );
  }

  public int getStreamParseableId()
  {
    return 3023;
  }
}
