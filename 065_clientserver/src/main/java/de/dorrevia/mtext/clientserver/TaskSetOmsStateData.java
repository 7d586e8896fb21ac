/*
 * Task data carrying an OMS split id, a state held both as a string and as a long, and a user name
 * and password. It is built with code 104 for MTextTaskData. The StreamParser format writes split
 * id, user name, password, state string and state long in that order after the base fields.
 * readFromStreamParser must mirror that order exactly.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskSetOmsStateData extends MTextTaskData {
  protected long mOmsSplitId;

  protected String mState;

  protected long mStateLong;

  protected String mUsername;
  protected String mPassword;

  public TaskSetOmsStateData() {
    super(104);
  }

  /**
   * The primitive field is boxed on return, so this never returns null, and a default instance
   * reports 0.
   */
  public Long getOmsSplitId() {
    return mOmsSplitId;
  }

  /**
   * The argument is unboxed into a primitive, so passing null throws NullPointerException.
   */
  public void setOmsSplitId(Long omsSplitId) {
    this.mOmsSplitId = omsSplitId;
  }

  public String getUsername() {
    return mUsername;
  }

  public void setUsername(String username) {
    this.mUsername = username;
  }

  public String getPassword() {
    return mPassword;
  }

  public void setPassword(String password) {
    this.mPassword = password;
  }

  private static final ObjectStreamField[] serialPersistentFields =
  {
    new ObjectStreamField("mOmsSplitId",        long.class),
    new ObjectStreamField("mUsername",          String.class),
    new ObjectStreamField("mPassword",          String.class),
    new ObjectStreamField("mState",             String.class)
  };

  public void readFromStreamParser(StreamParser parser)
  throws StreamParserException
  {
    super.readFromStreamParser( parser );
    mOmsSplitId                    = parser.readLongData();
    mUsername                      = parser.readStringData();
    mPassword                      = parser.readStringData();
    mState                         = parser.readStringData();
    mStateLong                     = parser.readLongData();
  }

  public void writeToStreamParser(StreamParser parser)
  throws StreamParserException
  {
    super.writeToStreamParser( parser );
    parser.writeLongData(mOmsSplitId);
    parser.writeStringData(mUsername);
    parser.writeStringData(mPassword);
    parser.writeStringData(mState);
    parser.writeLongData(mStateLong);
  }

  public int getStreamParseableId()
  {
    return 2057;
  }

  public String getState() {
    return mState;
  }

  public void setState(String state) {
    this.mState = state;
  }

  /**
   * Boxed in the same way as getOmsSplitId, so this is never null.
   */
  public Long getStateLong() {
    return mStateLong;
  }

  public void setStateLong(long stateLong) {
    this.mStateLong = stateLong;
  }
}
