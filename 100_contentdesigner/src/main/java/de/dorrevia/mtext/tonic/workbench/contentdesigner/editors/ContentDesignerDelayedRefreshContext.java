package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Serialization context that records whether a refresh of the viewer is
 * pending.
 */
public class ContentDesignerDelayedRefreshContext implements Context
{
  /**
   * The flag is only ever set, never cleared. One context instance records at most one pending
   * refresh.
   */
  private boolean mPendingRefresh = false;

  public ContentDesignerDelayedRefreshContext()
  {
    super();
  }

  public void pendingRefresh()
  {
    mPendingRefresh = true;
  }

  public boolean isPendingRefresh()
  {
    return mPendingRefresh;
  }
}
