package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * An object placed into {@link ContextRegistry} which enables the design mode.
 *
 */
public interface DesignModeContext extends Context {

  /**
   * Checks if the design mode is enabled
   *
   * @return <code>true</code> if the design mode is enabled
   */
  boolean isDesigModeEnabled();

  /**
   * Returns <code>true</code> if the design mode is enabled
   *
   * @return <code>true</code> if the design mode is enabled
   */
  public static boolean getDesignMode() {
    DesignModeContext designModeContext = ContextRegistry.getInstance().get(DesignModeContext.class);
    // Without a registered context the design mode counts as disabled.
    boolean desigModeEnabled = false;
    if (designModeContext != null) {
      desigModeEnabled = designModeContext.isDesigModeEnabled();
    }

    return desigModeEnabled;
  }
}
