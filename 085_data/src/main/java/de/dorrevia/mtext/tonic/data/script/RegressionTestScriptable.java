package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * A scriptable exposing the regression test value of the current context as {@code $regressionTest}.
 */
public class RegressionTestScriptable extends AbstractScriptable implements PrimitiveTypeScriptable
{
  private RegressionTestAccessListener mAccessListener;
  /**
   * Stays false when no RegressionTestContext is registered.
   */
  private boolean mValue = false;

  public RegressionTestScriptable()
  {
    this(null);
  }

  public RegressionTestScriptable(RegressionTestAccessListener accessListener)
  {
    mAccessListener = accessListener;
    // The value is read once, here. Later registry changes are not seen by this instance.
    init();
  }

  private void init()
  {
    RegressionTestContext regressionTestContext = ContextRegistry.getInstance().get(RegressionTestContext.class);
    if (regressionTestContext != null)
    {
      mValue = regressionTestContext.getRegressionTestValue();
    }
  }

  @Override
  public Properties getDynamicProperties()
  {
    // we do not support properties here!
    return null;
  }

  @Override
  public Object valueOf()
  {
    // The listener is told the value on every read, before the value is returned.
    if (mAccessListener != null)
    {
      mAccessListener.regressionTestAccessed(mValue);
    }

    return mValue;
  }

  /**
   * Each call creates a fresh instance, which reads the context registered at that moment.
   */
  public static void addRegressionTestScriptable(ExpressionContext expressionContext, RegressionTestAccessListener listener)
  {
    expressionContext.addScriptable(new RegressionTestScriptable(listener), "$regressionTest");
  }

  @Override
  public boolean isPrimitive()
  {
    return true;
  }

  public interface RegressionTestAccessListener
  {
    /**
     * Called when the value which is referenced by the script scriptable variable is read.
     */
    void regressionTestAccessed(boolean value);
  }
}
