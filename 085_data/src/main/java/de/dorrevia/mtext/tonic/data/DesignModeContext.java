package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * The design mode context tells whether design mode is enabled.
 * 
 * If no context is registered, design mode is disabled.
 */
public interface DesignModeContext extends Context
{
   boolean isDesigModeEnabled();
   
   /**
    * False when no context is registered, otherwise the registered context's answer.
    */
   public static boolean getDesignMode()
   {
      DesignModeContext designModeContext = ContextRegistry.getInstance().get(DesignModeContext.class);
      boolean desigModeEnabled = false;
      if (designModeContext != null)
      {
         desigModeEnabled = designModeContext.isDesigModeEnabled();
      }
      return desigModeEnabled;
   }

}
