/*
 * Base for server links that carry a registration id, which starts as SERVERID_UNKNOWN (-1) and
 * can be set only once. That id is the only field this class streams and lists for Java
 * serialization.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.io.Serializable;

public abstract class MTextServerLink implements StreamParseable, Serializable
{
  public static final long SERVERID_UNKNOWN = -1;

  long mServerRegistrationId = SERVERID_UNKNOWN;

  public long getServerRegistrationId()
  {
    return mServerRegistrationId;
  }

  public void setServerRegistrationId(long id)
  {
    // Write-once: setting 5 and then 7 keeps 5, and passing -1 leaves the link unset.
    // readFromStreamParser bypasses this rule.
    if (mServerRegistrationId == SERVERID_UNKNOWN)
    {
      mServerRegistrationId = id;
    }
  }

  public abstract String toString(String prefix);

  private static final java.io.ObjectStreamField[] serialPersistentFields = { new ObjectStreamField("mServerRegistrationId", long.class) };

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    mServerRegistrationId = parser.readLongData();
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    parser.writeLongData(mServerRegistrationId);
  }

}
