/*
 * Task result that carries a user id as an untyped object, written with writeObjectData after the
 * base fields, with stream type id 3055.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultUserModify extends TaskResult {
  Object mUserId;

  public Object getUserId() {
    return mUserId;
  }

  public void setUserId(Object userId) {
    mUserId = userId;
  }


  public TaskResultUserModify(String sIdent) {
    super(sIdent);
  }

  /**
   * This no-argument form passes an empty task id to TaskResult.
   */
  public TaskResultUserModify() {
    super("");
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException {
    super.writeToStreamParser(parser);
    parser.writeObjectData(mUserId);
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException {
    super.readFromStreamParser(parser);
    mUserId = parser.readObjectData();
  }

  public int getStreamParseableId() {
    return 3055;
  }
}
