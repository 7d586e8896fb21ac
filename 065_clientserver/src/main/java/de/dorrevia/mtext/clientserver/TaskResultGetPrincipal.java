/*
 * Carries a principal's name and login ID. It writes them after the base fields, name first, and
 * reads them back in the same order.
 */
package de.dorrevia.mtext.clientserver;

@SuppressWarnings("SameParameterValue")
public class TaskResultGetPrincipal extends TaskResult {

  private String mName;
  private String mLoginID;

  public TaskResultGetPrincipal(String sTaskId) {
      super(sTaskId);
  }

  public String getName() {
      return mName;
  }

  public void setName(String name) {
      mName = name;
  }

  public String getLoginID() {
      return mLoginID;
  }

  public void setLoginID(String loginID) {
      mLoginID = loginID;
  }

  @Override
  public void readFromStreamParser(StreamParser parser)
          throws StreamParserException {
      super.readFromStreamParser(parser);
      // The order must match writeToStreamParser: name, then login ID.
      mName = parser.readStringData();
      mLoginID = parser.readStringData();
  }

  @Override
  public void writeToStreamParser(StreamParser parser)
          throws StreamParserException {
      super.writeToStreamParser(parser);
      parser.writeStringData(mName);
      parser.writeStringData(mLoginID);
  }

  @Override
  public int getStreamParseableId() {
      return 3016;
  }
}
