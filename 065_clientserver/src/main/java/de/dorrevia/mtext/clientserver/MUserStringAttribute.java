/*
 * Holds one named user attribute with its full name, its value and a flag telling whether it comes
 * from a role, and moves these four fields through a StreamParser. Reads follow the order name,
 * full name, value, flag, matching the writes. The constructor takes the full name before the
 * name, which is the reverse of the stream order.
 */
package de.dorrevia.mtext.clientserver;

public class MUserStringAttribute implements StreamParserReadWrite
{
  private String mName;
  private String mFullName;
  private String mValue;
  private boolean mIsFromRole;

  /**
   * Leaves all fields empty for readFromStreamParser to fill.
   */
  public MUserStringAttribute()
  {
  }

  public MUserStringAttribute(String fullName, String name, String value, boolean isFromRole)
  {
    mFullName = fullName;
    mName = name;
    mValue = value;
    mIsFromRole = isFromRole;
  }

  public String getName()
  {
    return mName;
  }

  public String getFullName()
  {
    return mFullName;
  }

  public String getValue()
  {
    return mValue;
  }

  public boolean isFromRole()
  {
    return mIsFromRole;
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    mName = parser.readStringData();
    mFullName = parser.readStringData();
    mValue = parser.readStringData();
    mIsFromRole = parser.readBooleanData();
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    parser.writeStringData(mName);
    parser.writeStringData(mFullName);
    parser.writeStringData(mValue);
    parser.writeBooleanData(mIsFromRole);
  }
}
