/*
 * Contract for one upgrade step that rewrites config JSON from versionFrom to versionTo.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade;

public interface IVCSConfigVersionUpgrade
{
  public String upgradeVersionn(String originalJson) throws VCSUpgradeFailure;

  public String versionFrom();

  public String versionTo();
}
