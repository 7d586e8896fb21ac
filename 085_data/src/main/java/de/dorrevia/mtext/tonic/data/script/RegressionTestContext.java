package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Context to pass an optional regression test value ({@code true} or {@code false}) to the
 * data scripts execution.
 * This value can be accessed by the {@code $regressionTest} object in scripts.
 */
public class RegressionTestContext implements Context
{
  /**
   * Set only in the constructor and there is no setter, so a different value needs a new context.
   */
  private boolean mRegressionTestValue;

  public RegressionTestContext(boolean regressionTestValue)
  {
    mRegressionTestValue = regressionTestValue;
  }

  public boolean getRegressionTestValue()
  {
    return mRegressionTestValue;
  }
}
