package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Interface to the data splitting editor.
 * 
 * 
 */
public interface IDataSplittingEditor
{
   /**
    * Returns the undo context of the editor.
    * @return {@link IUndoContext} instance, <code>null</code> not allowed
    */
   IUndoContext getUndoContext();

   /**
    * Returns the operation history for the editor.
    * @return {@link IOperationHistory} instance, <code>null</code> not allowed
    */
   IOperationHistory getOperationHistory();

   /**
    * Updates the data splitting screen contents. This method must be called after
    * an undo/redo operation was executed.
    * 
    * @param changeType type of the change
    */
   void nodeChanged(NodeChangeType changeType);

   /**
    * GENERAL is the only type the undo and redo operations send. ERROR_STATE asks the editor for a
    * lighter refresh of field colors and messages only.
    */
   public enum NodeChangeType
   {
      /**
       * General change, the screen contents will be fully refreshed.
       */
      GENERAL, /**
       * Field state has changed, only field colors/messages will be refreshed.
       */
      ERROR_STATE
   }
}
