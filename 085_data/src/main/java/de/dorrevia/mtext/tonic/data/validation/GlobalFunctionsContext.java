/*
 * Keeps an enabled flag in a ContextClass entry of the shared ContextRegistry; reads report false
 * until an entry exists, and the first enabling call pushes one.
 */
package de.dorrevia.mtext.tonic.data.validation;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class GlobalFunctionsContext
{
  private GlobalFunctionsContext()
  {
  }

  public static boolean isEnabled()
  {
    ContextClass context = ContextRegistry.getInstance().get(ContextClass.class);

    return context != null && context.mEnabled;
  }

  /**
   * Returns the previous value so a caller can restore it later; disabling while no entry exists
   * pushes nothing and returns false.
   */
  public static boolean setEnabled(boolean value)
  {
    ContextClass context = ContextRegistry.getInstance().get(ContextClass.class);

    if (context == null)
    {
      if (!value)
        return false;

      context = new ContextClass();

      ContextRegistry.getInstance().push(ContextClass.class, context);
    }

    boolean result = context.mEnabled;

    context.mEnabled = value;

    return result;
  }

  private static class ContextClass implements Context
  {
    private boolean mEnabled;
  }

}
