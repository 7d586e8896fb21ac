/*
 * Memoizes another filter per node: the first accept call for a node asks the wrapped filter, and
 * later calls answer from the map.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A filter that caches the results of another filter.
 */
public class DataNodeDialogObjectFilterCache extends DataNodeDialogObjectFilter {

   private final DataNodeDialogObjectFilter mFilter;

   /**
    * Never cleared, so a node's answer stays fixed for the lifetime of this cache even if the
    * node's state changes later.
    */
   private final Map<AbstractDataNodeDialogObject, Boolean> mResultMap = new HashMap<AbstractDataNodeDialogObject, Boolean>();

   public DataNodeDialogObjectFilterCache(DataNodeDialogObjectFilter filter) {
      mFilter = filter;
   }

   @Override
   public boolean accept(AbstractDataNodeDialogObject node) {
      Boolean result = mResultMap.get(node);
      if (result == null) {
         result = mFilter.accept(node);
         mResultMap.put(node, result);
      }
      return result;
   }
}
