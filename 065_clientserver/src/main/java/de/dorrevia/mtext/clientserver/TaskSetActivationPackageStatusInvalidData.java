/*
 * Task data built with code 93 for MTextTaskData that carries one package group id. The id is
 * written as a single long after the base fields, and the stream type id is 2046.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskSetActivationPackageStatusInvalidData extends MTextTaskData {
  protected long mPackageGroupId;

  private static final ObjectStreamField[] serialPersistentFields =
  {
          new ObjectStreamField("mPackageGroupId",       long.class),
  };

  public TaskSetActivationPackageStatusInvalidData() {
    super(93);
  }

  public long getPackageGroupId() {
    return mPackageGroupId;
  }

  public void setPackageGroupId(long value) {
    mPackageGroupId = value;
  }

  public void readFromStreamParser(StreamParser parser)
  throws StreamParserException {
    super.readFromStreamParser(parser);
    mPackageGroupId = parser.readLongData();
  }

  public void writeToStreamParser(StreamParser parser)
  throws StreamParserException {
    super.writeToStreamParser(parser);
    parser.writeLongData(mPackageGroupId);
  }

   public int getStreamParseableId() {
    return 2046;
  }
}
