package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;

/**
 * Decides which data nodes a tree or dialog offers. The two factories below split nodes on
 * isMultiple, so they accept exactly complementary sets.
 */
public abstract class DataNodeDialogObjectFilter {

   /**
    * Checks if the <code>node</code> is acceptable.
    * 
    * @param node
    *           the node to check
    * 
    * @return true if acceptable, else false
    */
   public abstract boolean accept(AbstractDataNodeDialogObject node);

   /**
    * Returns a new filter for multiple data nodes.
    * 
    * @return a multiple data node filter
    */
   public static DataNodeDialogObjectFilter createMultipleDataNodeFilter() {
      return new DataNodeDialogObjectFilter() {

         @Override
         public boolean accept(AbstractDataNodeDialogObject node) {
            return node.isMultiple();
         }
      };
   }

   /**
    * Returns a new filter, which accepts all data nodes that are not multiple.
    * 
    * @return a not multiple data node filter
    */
   public static DataNodeDialogObjectFilter createNotMultipleDataNodeFilter() {
      return new DataNodeDialogObjectFilter() {

         @Override
         public boolean accept(AbstractDataNodeDialogObject node) {
            return !node.isMultiple();
         }
      };
   }
}
