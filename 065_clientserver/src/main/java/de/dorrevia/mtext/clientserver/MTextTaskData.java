/*
 * Abstract base for tasks that adds an in-memory tag object to TaskData. The tag is neither
 * streamed nor serialized, because serialPersistentFields is empty and both stream methods only
 * delegate to TaskData.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public abstract class MTextTaskData extends TaskData
{

  protected Object mTag;

  private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[]
  {
  };

  /**
   * Passes exec id 0 to TaskData.
   */
  protected MTextTaskData()
  {
    super(0);
    mTag = null;
  }

  public Object getTag()
  {
    return mTag;
  }

  public void setTag(Object value)
  {
    mTag = value;
  }

  protected MTextTaskData(int execId)
  {
    super(execId);
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    super.readFromStreamParser(parser);
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    super.writeToStreamParser(parser);
  }

}
