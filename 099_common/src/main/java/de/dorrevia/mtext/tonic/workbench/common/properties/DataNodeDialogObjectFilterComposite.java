/*
 * Combines filters by logical OR: a node is accepted as soon as one filter accepts it, checked in
 * array order; an empty array rejects every node.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;

public class DataNodeDialogObjectFilterComposite extends DataNodeDialogObjectFilter {

   private final DataNodeDialogObjectFilter[] mFilters;

   public DataNodeDialogObjectFilterComposite(DataNodeDialogObjectFilter[] filters) {
      mFilters = filters;
   }

   @Override
   public boolean accept(AbstractDataNodeDialogObject node) {
      for (DataNodeDialogObjectFilter filter : mFilters) {
         if (filter.accept(node)) {
            return true;
         }
      }
      return false;
   }
}
