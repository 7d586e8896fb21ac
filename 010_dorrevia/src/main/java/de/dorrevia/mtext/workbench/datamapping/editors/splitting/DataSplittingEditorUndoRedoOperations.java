/*
 * Records edits to a data splitting model in the owning editor's Eclipse operation history so they
 * can be undone and redone. Each public do...Action method wraps one change in an inner
 * AbstractOperation subclass and passes it to doAction. doAction tags the operation with the
 * editor's undo context and runs it through the history. Each operation's execute first captures
 * what undo will need (the old value or the list index) and then calls redo, so the first run and
 * every redo share one code path. After each change, redo and undo ask the owning editor for a
 * full refresh, using the context and history that were read from the editor once at construction.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import de.dorrevia.mtext.datasplitting.DataSplittingModel;
import de.dorrevia.mtext.datasplitting.DataSplittingXPathRule;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.internal.runtime.LocalizationUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undo/Redo operations for a {@link DataSplittingEditor editor}.
 * 
 * 
 */
public class DataSplittingEditorUndoRedoOperations
{
   private final static Status ERROR_STATUS = new Status(IStatus.ERROR,
         "org.eclipse.core.runtime", IStatus.ERROR, LocalizationUtils.safeLocalize("error"),
         null);

   /**
    * Owning editor. It supplies the undo context and history, and the inner operations reach it
    * through the outer instance to request a screen refresh after each change.
    */
   protected IDataSplittingEditor mEditor;

   private IOperationHistory mHistory;

   private IUndoContext mUndoContext;

   /**
    * Reads the context and history once; the editor interface does not allow either to be null.
    * Later replacements on the editor side are not seen by this instance.
    */
   public DataSplittingEditorUndoRedoOperations(IDataSplittingEditor ownerEditor)
   {
      mEditor = ownerEditor;
      mUndoContext = mEditor.getUndoContext();
      mHistory = mEditor.getOperationHistory();
   }

   public IUndoContext getUndoContext()
   {
      return mUndoContext;
   }

   public IOperationHistory getHistory()
   {
      return mHistory;
   }

   /**
    * Adding the editor's undo context before execution is what lets this editor's undo and redo
    * commands find the operation in the shared history. The history runs the operation with no
    * progress monitor and no adaptable info.
    */
   protected IStatus doAction(IUndoableOperation operation)
   {
      operation.addContext(mUndoContext);
      // This is only a starting value. Either the history's result or the error status below
      // replaces it before the return, and unchecked exceptions propagate to the caller.
      IStatus result = Status.CANCEL_STATUS;
      try
      {
         result = mHistory.execute(operation, null, null);
      }
      catch (ExecutionException e)
      {
         // An ExecutionException is logged and turned into an ERROR status for this plugin, so
         // callers check the returned status instead of catching.
         DataMappingPlugin.logError(getClass(), e.getLocalizedMessage(), e);
         result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", e
               .getMessage(), e);
      }
      return result;
   }

   public IStatus doSetDocumentBoundaryRuleAction(String newValue, DataSplittingModel model)
   {
      return doAction(new ModifyDocumentBoundaryRuleOperation(newValue, model));
   }

   public IStatus doModifyGroupConditionAction(String newValue, DataSplittingModel model)
   {
      return doAction(new ModifyGroupCondition(newValue, model));
   }

   /**
    * Unlike the filter variant, this takes the raw XPath string and builds a new
    * DataSplittingXPathRule around it before queuing the add.
    */
   public IStatus doAddHeaderRuleAction(String newValue, DataSplittingModel model)
   {
      return doAction(new AddHeaderRuleOperation(
            new DataSplittingXPathRule(newValue), model));
   }

   public IStatus doRemoveHeaderRuleAction(DataSplittingXPathRule value, DataSplittingModel model)
   {
      return doAction(new RemoveHeaderRuleOperation(value, model));
   }

   public IStatus doAddFilterRuleAction(DataSplittingXPathRule newValue, DataSplittingModel model)
   {
      return doAction(new AddFilterRuleOperation(newValue, model));
   }

   public IStatus doRemoveFilterRuleAction(DataSplittingXPathRule rule, DataSplittingModel model)
   {
      return doAction(new RemoveFilterRuleOperation(rule, model));
   }

   public IStatus doModifyFilterRuleAction(DataSplittingXPathRule rule, String newValue, DataSplittingModel model)
   {
      // An edit that leaves the XPath unchanged returns CANCEL_STATUS without touching the
      // history, so no empty undo entry appears. For example, if the rule holds "/a" and newValue
      // is "/a", this returns at once; if newValue is "/b", an operation is executed.
      if (rule.getXPath().equals(newValue))
      {
         return Status.CANCEL_STATUS;
      }
      return doAction(new ModifyFilterRuleOperation(rule, newValue, model));
   }

   public IStatus doModifyHeaderRuleAction(DataSplittingXPathRule rule, String newValue, DataSplittingModel model)
   {
      // Same no-change short cut as for filter rules, applied to header rules.
      if (rule.getXPath().equals(newValue))
      {
         return Status.CANCEL_STATUS;
      }
      return doAction(new ModifyHeaderRuleOperation(rule, newValue, model));
   }

   /**
    * Replaces the model's document boundary rule. The previous value is captured in execute rather
    * than in the constructor, so it reflects the model at the moment the history runs the
    * operation.
    */
   public class ModifyDocumentBoundaryRuleOperation extends AbstractOperation
   {
      private String mNewValue;

      /**
       * Stays null until execute runs. redo never overwrites it, so repeated undo and redo switch
       * between the same two captured strings.
       */
      private String mOldValue;

      private DataSplittingModel mModel;

      public ModifyDocumentBoundaryRuleOperation(String newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.ModifyDocumentBoundaryRule"));
         mNewValue = newValue;
         mModel = model;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mOldValue = mModel.getDocumentBoundaryRule();
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.setDocumentBoundaryRule(mNewValue);
         // The editor interface requires nodeChanged after every undo or redo. GENERAL requests a
         // full refresh of the screen contents, not only the field error states.
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.setDocumentBoundaryRule(mOldValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Appends a header rule to the end of the model's header list. Undo removes it with
    * List.remove(Object), which drops the first element equal to the added rule.
    */
   public class AddHeaderRuleOperation extends AbstractOperation
   {
      private DataSplittingXPathRule mNewValue;

      private DataSplittingModel mModel;

      public AddHeaderRuleOperation(DataSplittingXPathRule newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.AddHeaderRule"));
         mNewValue = newValue;
         mModel = model;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getHeaderRules().add(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getHeaderRules().remove(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Removes a header rule and remembers its position so undo can restore the original order.
    */
   public class RemoveHeaderRuleOperation extends AbstractOperation
   {
      private DataSplittingXPathRule mNewValue;

      private DataSplittingModel mModel;

      /**
       * Position of the rule before removal, as found by indexOf in execute.
       */
      private int mIndex;

      public RemoveHeaderRuleOperation(DataSplittingXPathRule newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.RemoveHeaderRule"));
         mNewValue = newValue;
         mModel = model;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         // The index must be read before redo removes the rule. For example, with rules [A, B, C]
         // and B removed, mIndex is 1. Redo leaves [A, C], and undo's add(1, B) restores [A, B,
         // C].
         mIndex = mModel.getHeaderRules().indexOf(mNewValue);
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getHeaderRules().remove(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getHeaderRules().add(mIndex, mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Replaces the model's group condition. It follows the same capture-in-execute pattern as the
    * document boundary operation, so undo restores whatever condition was present when the
    * operation first ran.
    */
   public class ModifyGroupCondition extends AbstractOperation
   {
      private String mNewValue;

      private String mOldValue;

      private DataSplittingModel mModel;

      public ModifyGroupCondition(String newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.ModifyGroupConditionRule"));
         mNewValue = newValue;
         mModel = model;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mOldValue = mModel.getGroupCondition();
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.setGroupCondition(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.setGroupCondition(mOldValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Appends a filter rule object to the model's filter list. Undo removes the first equal
    * element.
    */
   public class AddFilterRuleOperation extends AbstractOperation
   {
      private DataSplittingXPathRule mNewValue;

      private DataSplittingModel mModel;

      public AddFilterRuleOperation(DataSplittingXPathRule newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.AddFilterRule"));
         mNewValue = newValue;
         mModel = model;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getFilters().add(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getFilters().remove(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Removes a filter rule. Its index is kept so undo reinserts it at the same list position, not
    * at the end.
    */
   public class RemoveFilterRuleOperation extends AbstractOperation
   {
      private DataSplittingXPathRule mRule;

      private DataSplittingModel mModel;

      private int mIndex;

      public RemoveFilterRuleOperation(DataSplittingXPathRule rule, DataSplittingModel model)
      {
         super(Messages.getString("splitting.RemoveFilterRule"));
         mRule = rule;
         mModel = model;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         // The index is taken before redo removes the rule. For example, with filters [F0, F1] and
         // F0 removed, mIndex is 0, and undo re-adds F0 at the front.
         mIndex = mModel.getFilters().indexOf(mRule);
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getFilters().remove(mRule);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mModel.getFilters().add(mIndex, mRule);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Changes the XPath of an existing filter rule object in place. The filter list keeps the same
    * element at the same position; only that rule's expression switches between the old and new
    * strings.
    */
   public class ModifyFilterRuleOperation extends AbstractOperation
   {
      private String mNewValue;

      private String mOldValue;

      private DataSplittingXPathRule mRule;

      public ModifyFilterRuleOperation(DataSplittingXPathRule rule, String newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.ModifyFilterRule"));
         mRule = rule;
         mNewValue = newValue;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         // The old XPath is read at execution time, so undo restores the text the rule held when
         // the edit was applied.
         mOldValue = mRule.getXPath();
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mRule.setXPath(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mRule.setXPath(mOldValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }

   /**
    * Header rule counterpart of the filter modification. It edits the DataSplittingXPathRule in
    * place, so the header list's order and membership never change through this operation.
    */
   public class ModifyHeaderRuleOperation extends AbstractOperation
   {
      private String mNewValue;

      private String mOldValue;

      private DataSplittingXPathRule mRule;

      public ModifyHeaderRuleOperation(DataSplittingXPathRule rule, String newValue, DataSplittingModel model)
      {
         super(Messages.getString("splitting.ModifyHeaderRule"));
         mRule = rule;
         mNewValue = newValue;
      }

      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         // The rule's current XPath is captured before redo overwrites it, and it is the only
         // value undo writes back.
         mOldValue = mRule.getXPath();
         return redo(monitor, info);
      }

      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mRule.setXPath(mNewValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }

      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         mRule.setXPath(mOldValue);
         DataSplittingEditorUndoRedoOperations.this.mEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
         return Status.OK_STATUS;
      }
   }
}
