package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

	private Logger mLogger;
	
	protected Document mDocument;
	private DocumentView mDocumentView;

	protected final UndoManager mUndoManager;

	private final Caret mCaret = new Caret();
	private ContentView mCurrentView;

	private FocusEventHandler mFocusHandler;
	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	private boolean mIsPartialUpdateEnabled = true;
	
	protected AbstractValidationManager mValidationManager;
	
	private boolean mUndoRedoExecuting;
	
	private boolean mUndoExecutedFlag = false;
	
	private AsyncResourceLoadingExecutor mAsynchExecutor; 

	protected boolean mShowingModelPreview;

	private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();

	private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;
	
	/**
	 * Executes the given operation asynch and calls execute() only if not busy
	 */
	protected void addExecutedOperationAsynch(Operation original, 
			final TreePosition position, final boolean finishOperation, boolean reformat){
		if (original==null){
			return;
		}
		// Inside the model preview popup no reformat is scheduled, whatever the caller passed.
		if (mShowingModelPreview && isModelPreviewPopup()){
			reformat = false;
		}
		final boolean finalReformat = reformat;
		// Captured before the asynchronous steps run, so shouldRevalidate compares against the
		// validation state from before this change.
		final boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		operationExecuted(original, position);
		beginValidation(original);
		final Operation operation = addPartResolveOperation(original);

		// When the executor is already running, the promises below are only queued onto it; init()
		// and execute() happen only when it is idle, so a running chain is never restarted.
		final boolean busy = mAsynchExecutor.isBusy();

		if (!busy){
			mAsynchExecutor.init();
		}
		final Operation operationParam = operation;
		// Steps run in this order: reinstantiate, mark as current operation, reformat, revalidate,
		// then record the undo and finish. Recording the undo last means a failed step leaves no
		// undo entry.
		mAsynchExecutor.addPromise(() -> {				
					if (operationParam.isInstantiationRequired()){
						reinstantiateDocumentAsynch();
					}				
				}
		).then(() -> {
				mUndoManager.setCurrentOperation(operationParam, false, true);
				mAsynchExecutor.addPromise(() -> {
						if (finalReformat){
							reformatDocumentAsynch(false);
						}
					}
				).then(() -> mAsynchExecutor.addPromise(() -> {
						if (shouldRevalidate(hasErrors)){
							boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
							if (validationStateChanged){
								// When document content reads the validation state, the state node
								// is reported as changed data, so the document is reinstantiated
								// and reformatted to show the new state.
								if (mValidationManager.isValidationStateAccessed()){
									mValidationManager.clear();
									DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
									mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))))).then(() -> reformatDocumentAsynch(false));
								} else if (mUIModificationsValidationStateAccessHandler!=null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()){
									mUIModificationsValidationStateAccessHandler.update();
								}
							}
						}
					}).then(() -> {
								// Validation ends and the undo is recorded only after the whole
								// chain has completed.
								endValidation(original);
								mUndoManager.addUndo(operationParam);				
								if (finishOperation){
									finishOperation(operationParam, position, true);
								}
							}
						)
					);
				});

			try{
				if (!busy){
					mAsynchExecutor.execute();	
				}
			} catch (Exception e) {
				mLogger.warn(e.getMessage(), e);
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
				mUndoManager.clearCurrentOperation();
				endValidation(operation);
			}		
	}

	protected void addExecutedOperation(Operation operation, TreePosition position){
		addExecutedOperation(operation, position, true, true);
	}

	protected void clearUndoManager(){
		mUndoManager.clear();
	}

	protected void clearLastSave(){
		mUndoManager.clearLastSave();
	}

	protected void handleUndo(){
		if (mUndoManager.hasUndo()){
			executeUndoRedo(mUndoManager.popUndo(), true);
		}
	}

	protected void handleRedo(){
		if (mUndoManager.hasRedo()){
			executeUndoRedo(mUndoManager.popRedo(), false);
		}
	}


	public boolean isUndoRedoExecuting() {
		return mUndoRedoExecuting;
	}
	
	public boolean isLastExecutedUndo() {
		return mUndoExecutedFlag;
	}

	protected void executeUndoRedo(UndoManager.OperationInfo operationInfo, boolean undo){
		doExecuteUndoRedo(operationInfo.getOperation(), operationInfo.isFormattedPartially(), undo);
	}
	
	protected void doExecuteUndoRedo(Operation operation, boolean partially, boolean undo){
		// Both flags are set before any listener is notified, so listeners can ask
		// isUndoRedoExecuting() and isLastExecutedUndo() during the operation.
		mUndoRedoExecuting = true;
		mUndoExecutedFlag = undo;
		boolean hadErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		fireBeforeOperationExecute();
		try{
			beginValidation(operation);
			try{
				TreePosition position = undo ? operation.undo(mDocument) : operation.redo(mDocument);
				// A partial reformat is used only if the operation was recorded as partial and
				// partial updates are enabled. The last argument is true for redo and false for
				// undo.
				mUndoManager.setCurrentOperation(operation, partially && mIsPartialUpdateEnabled, !undo);
				operationExecuted(operation, position);
				if (operation.isInstantiationRequired()){
					reinstantiateDocument(getChangeFromOperation(operation));
				}
				DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
				if (designerContext==null){
					if (undo){
						addTempElementCaretListener(operation);
					}
				}
				// Reformat follows reinstantiation so the new elements get laid out.
				reformatDocument(partially, position);
				if (shouldRevalidate(hadErrors)){
					boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
					if (validationStateChanged){
						if (mValidationManager.isValidationStateAccessed()){
							mValidationManager.clear();
							DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
							reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
							reformatDocument(partially, position);
						} else if (mUIModificationsValidationStateAccessHandler!=null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()){
							mUIModificationsValidationStateAccessHandler.update();
						}
					}
				}
				restoreRepeatedViewIndex(operation);
				finishOperation(operation, position, !undo);
			} catch (OperationFailedException e){
				handleUndoRedoFailure(operation, e, undo);
			} finally {
				mUndoManager.clearCurrentOperation();
				endValidation(operation);
				mUndoRedoExecuting = false;
			}
		} finally {
			fireAfterOperationExecute();
		}
	}
	
	private void restoreRepeatedViewIndex(Operation operation) {
		RepeatedViewIndexInfo info = mOperationRepeatedViewIndexInfo.get(operation);	
		if (info==null){
			// A complex operation without its own entry falls back to the entry of its first
			// sub-operation.
			if (operation instanceof ComplexOperation){
				ComplexOperation complex = (ComplexOperation)operation;
				List<Operation> operationList = complex.getOperationList();
				if (operationList.size()>0){
					info = mOperationRepeatedViewIndexInfo.get(operationList.get(0));
				}
			}
		}
		if (info!=null){
			info.restore(mCaret);
		}
	}
	
	/**
	 * Adds caret listener to temp element views that are instantiated
	 *  in case the editor performs undo operations
	 */
	private void addTempElementCaretListener(Operation operation){
		// Complex operations are searched recursively. Any other operation reaching the cast below
		// must be an AbstractOperation.
		if (operation instanceof ComplexOperation){
			List<Operation> operationList = ((ComplexOperation)operation).getOperationList();
			for (Operation operation2 : operationList) {
				addTempElementCaretListener(operation2);
			}
			return;
		}
		if (((AbstractOperation)operation).isHasTemporaryElements()){
			Element span = operation.getPosition().resolve(getDocument());
			// When the position resolves to a non-span element, the first span found below it is
			// used.
			if (!(span instanceof Span)){
				span = ElementFinder.findFirstSpan(span);
			}
			if ((span instanceof Span) && ((Span)span).isTemporary()){
				TemporaryElementHandler temporaryElementHandler = new TemporaryElementHandler(this, (Span)span);
				addCaretListener(temporaryElementHandler);
			}
		}
	}
	
	private void handleUndoRedoFailure(final Operation operation, final OperationFailedException cause, boolean undo) {
		mLogger.warn(cause.getMessage(), cause);
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(cause));
		// The opposite stack entry is dropped only for complex operations, when rollback is
		// enabled or an undo had already executed some sub-operations. && binds tighter than ||,
		// so the undo check is one group.
		if (operation instanceof ComplexOperation && (cause.isRollBackEnabled() || undo && ((ComplexOperation)operation).checkOperationsExecuted())) {
			reformatDocument(false);
			if (undo){
				mUndoManager.removeRedo();
			} else {
				mUndoManager.removeUndo();				
			}
		}
	}

	void updateDocument(){
		fireDocumentAction(ActionCode.DOCUMENT_UPDATE, getDocumentContent());
	}
	
	protected void finishOperation(Operation operation, TreePosition position, boolean executed){
		Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
		// If the base operation's executed state differs from the expected one, only the caret is
		// re-set, and no selection handling or finished event takes place.
		if ((baseOperation instanceof AbstractOperation) && ((AbstractOperation)baseOperation).isExecuted()!=executed){
			setCaretPosition(mCaret.getPosition(), false);
			checkModelSelected(!(operation instanceof AbstractElement.InsertOperation));
		} else {
			finishOperation(operation, position);
		}
	}

	protected void finishOperation(Operation operation, TreePosition position){
		if (operation!=null){
			TextSelection selection = operation.getTextSelection();
			// A valid stored text selection takes precedence over any caret position.
			if (TextSelectionHandler.validateTextSelection(selection, mDocument)){
				mTextSelectionHandler.handleTextSelection(selection);
			} else{
				if (operation instanceof ComplexOperation && ((ComplexOperation)operation).isMultiselectOperation()){
					// Multiselect operations report a null position to the finished listeners.
					position = null;
				} else if (position!=null){
					setCaretPosition(position, false);
				} else {
					boolean editorContentFocused = isEditorContentFocused();
					// With no position, the caret's inline field view is restored. This happens
					// while the editor content is focused, or during an inline field value change.
					if (mCurrentView==null && mCaret.getViewPosition()!=null){
						if (editorContentFocused || 
							(operation instanceof FieldValueChangeOperation) && ContextRegistry.getInstance().get(AbstractInlineFieldManager.InlineFieldManagerValueChangingContext.class)!=null){
							ParentedView view = mCaret.getViewPosition().resolveDefaultElement(mDocumentView);
							if (view instanceof InlineFieldView){
								mCurrentView = (ContentView)view;
								if (!editorContentFocused || (mFocusHandler.isEditorFocused() && mCaret.isHidden())){
									setCaretPosition(mCurrentView, mCaret.getViewPosition().getOffset());
								}
							}
						}
					}
				}
			}
			if (mShowingModelPreview && operation instanceof AbstractOperation && ((AbstractOperation)operation).isUndone()){
				restoreCaretPositionBeforeModelPreview();
			}
			checkModelSelected(!isInsertModelOperation(operation));		
			fireOperationFinished(operation, position);
		}
	}
	
	private boolean isInsertModelOperation(Operation operation){
		// True if any nested sub-operation inserts a PartRef.
		if (operation instanceof ComplexOperation){
			for (Operation op : ((ComplexOperation)operation).getOperationList()) {
				if (isInsertModelOperation(op)){
					return true;
				}
			}
		}
		if (operation instanceof AbstractElement.InsertOperation){
			return ((AbstractElement.InsertOperation)operation).getElement() instanceof PartRef;
		}
		return false;
	}

	public void safePerformAction(ActionCode action, Object data){
		safePerformAction(action, data, true);
	}

	public void safePerformAction(ActionCode action, Object data, boolean checkActionEnabled){
		try{
			performAction(action, data, checkActionEnabled);
		}catch (OperationFailedException e) {
			actionPerformanceFailed(action, data, e);
		}
	}

	public void actionPerformanceFailed(Enum action, Object data, OperationFailedException e){
		// Produces for example "Error executing SAVE (data)"; the parenthesised part appears only
		// when data is non-null.
		StringBuilder message = new StringBuilder("Error executing ");
		message.append(action);
		if (data !=null){
			message.append(" (");
			message.append(data);
			message.append(")");
		}
		mLogger.warn(message.toString(), e);
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
	}

	protected void performAction(ActionCode action, Object data) throws OperationFailedException {
		performAction(action, data, true);
	}

}
