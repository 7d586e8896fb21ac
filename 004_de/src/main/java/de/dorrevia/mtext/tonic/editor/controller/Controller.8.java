package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.asynch.Promise;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider  {

	private Logger mLogger;

	protected Document mDocument;
	
	private DocumentView mDocumentView;

	private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();

	/**
	 * createFormatterEventListener runs during field initialisation, before the constructor body
	 * and before any subclass fields are set.
	 */
	protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

	protected final UndoManager mUndoManager;
	
	private final Caret mCaret = new Caret();
	
	private ContentView mCurrentView;
	
	private Formatter mFormatter;

	private boolean mReformatRunning;

	private SpanStyle.Builder mChangeStyleValue;

	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected final ActionStateManager mActionManager;

	private boolean mIsPartialUpdateEnabled = true;
	/**
	 * Configuration switch. mViewRecycling is the per-run flag, set only during a fallback
	 * reformat.
	 */
	private boolean mViewRecyclingEnabled = true;
	protected boolean mViewRecycling;

	private final EventLogger mEventLogger;

	protected AbstractValidationManager mValidationManager;

	private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;

	private AsyncResourceLoadingExecutor mAsynchExecutor;

	protected boolean mShowingModelPreview;

	private AbstractModelPreviewManager mModelPreview;

	/**
	 * Keyed by operation instance.
	 */
	private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();

	private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;

	private void reformatDocumentAndAddUndoAsynch(Operation operation, boolean hadErrors) {
		// Read once, before anything is queued. The first step skips the reformat if formatter
		// requests were already pending at that moment. The undo step asks again, because by then
		// the answer may have changed.
		boolean hasPendingFormatterRequests = hasPendingFormatterRequests();
		mAsynchExecutor.addPromise(() -> {
					if (operation.isReformatRequired() && !hasPendingFormatterRequests) {
						reformatDocumentAsynch(false);
					}
				})
				.then(() -> mAsynchExecutor.addPromise(() -> {
					if (shouldRevalidate(hadErrors)) {
						boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
						if (validationStateChanged) {
							if (mValidationManager.isValidationStateAccessed()) {
								mValidationManager.clear();
								DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
								// The document reads its own validation state. After that state
								// changes, the document is reinstantiated for that data node and
								// then reformatted, unless formatter requests are pending.
								mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode)))))
										.then(() -> {
											if (!hasPendingFormatterRequests()) {
												reformatDocumentAsynch(false);
											}
										});
							} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
								mUIModificationsValidationStateAccessHandler.update();
							}
						}
					}
				})
						// add an undo entry even if no formatting was made
						.then(() -> {
							if (operation instanceof DataChangeOperation) {
								if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
									mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
								}
								((DataChangeOperation) operation).setFormattedPartially(false);
							} else {
								mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
							}
						}))

		;
	}

	protected void reformatDocumentAfterAllLoadsFinished(boolean showCaret) {
		if (mDocument == null) {
			return;
		}
		if (mReformatRunning) {
			return;
		}
		// When a model preview popup is shown, it is refreshed instead of the document being
		// reformatted.
		if (mShowingModelPreview && isModelPreviewPopup()) {
			mModelPreview.refresh();
			return;
		}

		// If the executor is already running, the new promises join its chain. Only a caller that
		// found it idle initialises it and later starts it with execute().
		boolean busy = mAsynchExecutor.isBusy();
		if (!busy) {
			mAsynchExecutor.init();
		}
		try {
			// Taken before the reformat runs, so shouldRevalidate compares against the state
			// before the change. Missing metadata counts as "OK".
			boolean hadErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
			Operation operation = mUndoManager.getCurrentOperation();
			if (operation != null) {
				mAsynchExecutor.addPromise(() -> {
							if (operation.isReformatRequired()) {
								reformatDocumentAsynch(false);
							}
						})
						.then(() ->
								mAsynchExecutor.addPromise(() -> handleValidationStateAfterReformat(hadErrors))
										.then(() -> mUndoManager.clearCurrentOperation())
						);
			} else {
				mAsynchExecutor.addPromise(() -> reformatDocumentAsynch(showCaret))
						.then(() -> handleValidationStateAfterReformat(hadErrors));
			}
			if (!busy) {
				mAsynchExecutor.execute();
			}
		} catch (Exception e) {
			// Errors raised while queueing are logged and shown in a dialog. Nothing is rethrown.
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}
	}

	private void handleValidationStateAfterReformat(boolean hadErrors) {
		if (shouldRevalidate(hadErrors)) {
			boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
			if (validationStateChanged) {
				if (mValidationManager.isValidationStateAccessed()) {
					mValidationManager.clear();
					DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
					// Same reinstantiate-then-reformat sequence as in reformatDocumentAndAddUndo,
					// but queued on the executor.
					mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode)))))
							.then(() -> reformatDocumentAsynch(false));
				} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
					mUIModificationsValidationStateAccessHandler.update();
				}
			}
		}
	}

	/**
	 * Walks all parts recursively. The returned value is discarded; the call is made only so that
	 * each part evaluates it.
	 */
	private void forceInsertionPointLoad(AbstractVisitableParent root) {
		ArrayList<AbstractPart> childrenList = new ArrayList<>();
		root.getParts(childrenList);
		for (AbstractPart child: childrenList) {
			child.getFreetextInsertionBooleanValue();
			forceInsertionPointLoad(child);
		}
	}
	protected final void reinstantiateDocumentAsynch() {
		reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged());
	}
	protected final void reinstantiateDocumentAsynch(InstantiateVisitor.Change change) {
		// Guards against nested runs. The flag is set before the work is queued and cleared only
		// in doFinally, so reformat calls made while reinstantiation is queued or running return
		// without doing anything.
		if (mReformatRunning) {
			return;
		}
		ContextExceptionCollector collector = new ContextExceptionCollector();
		// Exceptions raised while this chain runs go to the collector instead of the current
		// handler. The previous handler is restored in doFinally, and the collected exceptions are
		// reported there.
		ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
		mAsynchExecutor.setCustomExceptionHandler(collector);
		mReformatRunning = true;
		mAsynchExecutor.addPromise(new Promise.StateAwareFunctionParam() {

							private InstantiateVisitor.Change mChange;

							{
								mChange = change;
							}

							@Override
							public void run(Promise.State state) throws Exception {
								if (mDocument != null) {
									loadDocumentLanguage(mDocument.getRoot());

									// When the executor re-runs this promise after a restart, the
									// change is marked as restarted, so instantiation knows it is
									// a repeated pass.
									mChange = InstantiateVisitor.Change.forRestarted(mChange, state == Promise.State.RESTARTED);
									DurationProvider.instantiate(mDocument, mChange);
								}
							}
						})
						.then(() -> {
							mAsynchExecutor.addPromise(() -> forceInsertionPointLoad(mDocument.getRoot()));
							// Root captured once for the following promise. The validate call
							// re-reads it from mDocument.
							Root root = mDocument.getRoot();
							mAsynchExecutor.addPromise(() -> {
								loadDocumentLanguage(root);
								mDocument.getRoot().validate();
							}).then(() -> {
								updateUIContribution(mDocument);
								// The action parameter is overwritten only while the root reports
								// its description as unchanged.
								if (!root.getDocumentDescriptionChanged()) {
				        			mActionManager.setActionParameter(ActionCode.DOCUMENT_DESCRIPTION, root.getDocumentDescription());
				        		}
					        	fireInstantiationFinished();
							});
					}).onException((e, state) -> {
						handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
						return true;
					})
					.doFinally(() -> {
								mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
								reportExceptions(collector);
								mReformatRunning = false;
							}
					);
	}

	protected void fireInstantiationFinished() {
		for (ControllerEventListener l : mControllerListeners) {
			l.instantiationFinished();
		}
	}

	protected boolean reformatDocumentAsynch(boolean showCaret) {
		if (mDocument == null) {
			return false;
		}
		if (mReformatRunning) {
			return false;
		}

		if (mShowingModelPreview && isModelPreviewPopup()) {
			return false;
		}

		// While the current view keeps focus, Integer.MAX_VALUE is passed instead of the caret
		// text position.
		setPositionBeforeFormat(getCurrentElement(), getCurrentInstance(), mCurrentView!=null&&mCurrentView.maintainsFocus()?Integer.MAX_VALUE:mCaret.getTextPosition());
		mAsynchExecutor.addPromise(() -> formatDocumentQuietlyAsynch())
				.then(() -> {
								fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
								renderDocument(null, true);
								resolveSpecialCharacters(true);
								initCaret(showCaret);
						});
		return true;
	}

	private void formatDocumentQuietlyAsynch() {
		ContextExceptionCollector collector = new ContextExceptionCollector();
		ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
		mAsynchExecutor.setCustomExceptionHandler(collector);
		mAsynchExecutor.addPromise(() -> {
						// If the flag is still set from an earlier run, a finished event is fired
						// before the new started event.
						if (mReformatRunning) {
							fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
						}
						mReformatRunning = true;
						clearFormatterOutput();
						if (mValidationManager != null) {
							mValidationManager.clearFormattingErrors();
						}
						fireReformattingStarted(true);

						try {
							// With recycling on, the previous view tree is handed to the
							// formatter. Otherwise null is passed, so every view is built anew.
							mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, mViewRecycling?mDocumentView:null, false);
						} finally {
							// Runs even when formatting throws, so the listener never stays in
							// reformat mode.
							mFormatterListener.finishReformat();
						}
					})
					.then(() -> {
						checkFormattingSuccessful(collector);
					})
					.onException((e, state) -> {
						if (e instanceof FormatterException) {
							handleFormatterException((FormatterException) e, mAsynchExecutor.getPreviousExceptionHandler(), collector);
						} else {
							handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
						}
						return true;
					})
					.doFinally(() -> {
							mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
							mReformatRunning = false;
					});


	}

	protected void executeOperation(Operation operation) {
		executeOperation(operation, false);
	}

	/**
	 * Default: no metadata update.
	 */
	protected boolean editorManipulationMetadataUpdate(Operation operation) {
		return false;
	}

	protected void executeOperation(Operation operation, boolean partially) {
		if (operation == null) {
			return;
		}
		// Validation state before the operation runs. It is false when no document is loaded.
		boolean hasErrors = mDocument == null ? false : "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		fireBeforeOperationExecute();
		try {
			beginValidation(operation);
			try {
				TreePosition position;
				// An already executed complex operation is not run again. Its changed elements are
				// only registered and its after-position is used.
				if (operation instanceof ComplexOperation && ((ComplexOperation) operation).isExecuted()) {
					position = handleExecutedComplexOperation((ComplexOperation) operation);
				} else if (operation.isExecuted()) {
					position = operation.getChangedPosition();
				} else {
					position = operation.execute(mDocument);
				}
				operation = addPartResolveOperation(operation);
				mUndoManager.setCurrentOperation(operation, partially && mIsPartialUpdateEnabled, true);
				operationExecuted(operation, position);

				try {
					if (operation.isInstantiationRequired()) {
						partially = false;  // Do not reformat partially after instantiation
						reinstantiateDocument(getChangeFromOperation(operation));
					}
				} catch (Exception e) {
					reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
					finishOperation(operation, position, true);
					throw e;
				}

				reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
				finishOperation(operation, position, true);
			} catch (OperationFailedException e) {
				mLogger.warn(e.getMessage(), e);

				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
				// A rolled-back complex operation changed the tree, so the whole document is
				// reformatted.
				if (e.isRollBackEnabled() && operation instanceof ComplexOperation) {
					reformatDocument(false);
				}
			} finally {
				// Always cleared, whether the operation succeeded or failed.
				mUndoManager.clearCurrentOperation();
				endValidation(operation);
			}
		} finally {
			fireAfterOperationExecute();
		}
	}
	
   	private TreePosition handleExecutedComplexOperation(ComplexOperation operation) {
   		ComplexOperation complexOperation = operation;
		addChangedElementsToOperationContext(complexOperation);
		return complexOperation.getAfterPosition();
   	}

	private void addChangedElementsToOperationContext(ComplexOperation complexOperation) {
		Element[] changedElements = complexOperation.getChangedElements();
		List<OperationContext> contexts = ContextRegistry.getInstance().getAll(OperationContext.class);
		// No-op when there are no registered contexts or no changed elements.
		if (Utils.isEmpty(contexts) || Utils.isEmpty(changedElements)) {
			return;
		}
		for (OperationContext context : contexts) {
			for (Element element : changedElements) {
				context.addChangedElement(element);
			}
		}
	}

	private void reformatDocumentAndAddUndo(Operation operation, boolean partially, TreePosition position, boolean hadErrors) {
		boolean formattedPartially = false;
		if (operation.isReformatRequired()) {
			// Stays false when no reformat is required or when partial formatting fell back to a
			// full reformat.
			formattedPartially = reformatDocument(partially, position);
		}
		if (shouldRevalidate(hadErrors)) {
			boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
			if (validationStateChanged) {
				if (mValidationManager.isValidationStateAccessed()) {
					mValidationManager.clear();
					DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
					reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
					// The reinstantiation above invalidates the layout, so the document is
					// formatted again. The result replaces the earlier partial flag.
					formattedPartially = reformatDocument(partially, position);
				} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
					mUIModificationsValidationStateAccessHandler.update();
				}
			}
		}
		// add an undo entry even if no formatting was made
		if (operation instanceof DataChangeOperation) {
			if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
				mUndoManager.addUndo(operation, formattedPartially);
			}
			((DataChangeOperation) operation).setFormattedPartially(formattedPartially);
		} else {
			mUndoManager.addUndo(operation, formattedPartially);
		}
	}

	@Override
	public Set<String> getAffectedRefResources() {
		// Returns a new empty set on every call.
		return new HashSet<>();
	}

	public UndoManager getUndoManager() {
	    return mUndoManager;
	}
	
	/**
	 * Returns true only when the partial reformat succeeded. The full-reformat fallback and the
	 * non-partial path both return false.
	 */
	public boolean reformatDocument(boolean partially, TreePosition position) {
  		if (partially && mIsPartialUpdateEnabled) {
  			try {
  				reformatDocumentPartially(position, false);
  				return true;
  			} catch (UnsupportedPartialFormattingException ex) {
  				if (mLogger.isDebugEnabled()) {
  					mLogger.debug(ex.getMessage());
  				}
				if (mUndoManager.isCurrentOperationSet()) {
					mUndoManager.setCurrentOperationFormattedPartially(false);
				}
				try {
					if (partially) {
						ParView currentPar = ViewFinder.getParentView(getCurrentView(), ParView.class);
	  					// The paragraph view holding the current view is marked toxic and
	  					// recycling is switched on for this one full reformat. The finally block
	  					// switches recycling off again.
	  					if (currentPar != null && mViewRecyclingEnabled) {
	  						ViewPropertiesHandler.setToxic(currentPar);
	  						mViewRecycling = true;
	  					}
					}
					String event = "Reformat " + (mViewRecycling?" with recycling":" without recycling");
					logEvent(event, true);
					reformatDocument(false);
					logEvent(event, false);
				} finally {
					mViewRecycling = false;
				}
  	  		}
  		} else {
  	 		reformatDocument(false);
  		}
  		return false;
	}
	
	protected void logEvent(String eventName, boolean begin) {
		if (mEventLogger != null) {
			mEventLogger.logEvent("Controller", eventName, begin?"begin":"end");
		}
	}

	protected EventLogger getEventLogger() {
		return null;
	}

	protected void operationExecuted(Operation operation, TreePosition position) {
		fireOperationExecuted(operation, position);
		// Any pending style change is dropped after every operation.
		mChangeStyleValue = null;
		TextSelection selection = operation.getTextSelection();
		// An operation that carries no selection clears the current one.
		if (selection == null) {
			mTextSelectionHandler.clearTextSelection();
		}
	}

	protected void addExecutedOperation(Operation original, TreePosition position, boolean finishOperation, boolean reformat) {
		if (original == null) {
			return;
		}
		// Requires a loaded document. Unlike executeOperation, mDocument is not checked for null
		// here.
		boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		operationExecuted(original, position);
		beginValidation(original);
		Operation operation = addPartResolveOperation(original);
		if (operation.isInstantiationRequired()) {
			reinstantiateDocument(getChangeFromOperation(operation));
		}
		// Here the current operation is set after reinstantiation; executeOperation sets it
		// before.
		mUndoManager.setCurrentOperation(operation, false, true);
		if (reformat) {
			reformatDocument(false);
		}
		if (shouldRevalidate(hasErrors)) {
			boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
			if (validationStateChanged) {
				if (mValidationManager.isValidationStateAccessed()) {
					mValidationManager.clear();
					DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
					reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
					reformatDocument(false);
				} else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
					mUIModificationsValidationStateAccessHandler.update();
				}
			}
		}
		// Validation ends before the undo entry is added.
		endValidation(original);
		mUndoManager.addUndo(operation);
		if (finishOperation) {
			finishOperation(operation, position, true);
		}
	}

	private void storeRepeatedViewIndexInfo(Operation operation) {
		if (mResolveOperationRepeatedViewIndexInfo != null) {
			// The pending info is moved to the map and cleared, so it is attached to one operation
			// only.
			mOperationRepeatedViewIndexInfo.put(operation, mResolveOperationRepeatedViewIndexInfo);
			mResolveOperationRepeatedViewIndexInfo = null;
		}
	}

}
