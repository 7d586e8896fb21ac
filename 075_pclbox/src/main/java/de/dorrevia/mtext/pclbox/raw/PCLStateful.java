package de.dorrevia.mtext.pclbox.raw;

import java.io.IOException;
import java.util.Map;

/**
 * Stateful class to monitor and update the PCL parsing state.
 */
public interface PCLStateful
{
   /**
    * Returns a map that setState accepts back; implementations may ignore stateType.
    */
   Map<String, Object> getState(PCLStateType stateType);

   /**
    * Takes a map produced by getState and restores the values it contains.
    */
   void setState(Map<String, Object> state) throws IOException;

   /**
    * Classes may update different types of internal state.
    */
   enum PCLStateType
   {
      /**
       * Variables of the modified print environment.
       */
      MODIFIED_PRINT_ENVIRONMENT,
      /**
       * Internal state used for debugging.
       */
      DEBUG_ENVIRONMENT
   }
}
