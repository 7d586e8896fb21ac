/*
 * Mutable holder for a config's version string; the no-argument constructor starts with an empty
 * version, and upgradeIfNeeded compares the value with the target.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade;

public class VCSConfigVersion
{
  private String mVersion;

  public VCSConfigVersion()
  {
    mVersion = "";
  }

  public VCSConfigVersion(String version)
  {
    mVersion = version;
  }

  public String getVersion()
  {
    return mVersion;
  }

  public void setVersion(String version)
  {
    mVersion = version;
  }
}
