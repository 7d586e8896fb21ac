/*
 * Checked exception for a failed config upgrade, optionally wrapping the underlying cause.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade;

public class VCSUpgradeFailure extends Exception
{
  public VCSUpgradeFailure(String message)
  {
    super(message);
  }

  public VCSUpgradeFailure(String message, Exception e)
  {
    super(message, e);
  }
}
