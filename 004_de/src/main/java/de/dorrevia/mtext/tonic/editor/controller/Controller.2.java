package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeResetValueOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.exception.ISourceIdException;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.DelegatingExceptionCollector;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.IAbstractPartSelectorInputAreaFieldAdapter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class Controller implements  ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

    private Logger mLogger;
    private String[] mUserRoles = UserRolesContext.EMPTY;

    // managed data
    protected Document mDocument;
    private DocumentView mDocumentView; // internal consistent state of rendered document

    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    private Formatter mFormatter;
    private boolean mReformatRunning;
    protected final UndoManager mUndoManager;

    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    private Part mCurrentPart;

    // ui events
    private MouseEventHandler mMouseHandler;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    protected final ActionStateManager mActionManager;
    protected boolean mViewRecycling;
    protected AbstractUIContributionManager mUIContributionManager;
    protected AbstractValidationManager mValidationManager;
    private boolean mUseInternalExceptionCollector;


    private AbstractFieldAdapter.ValueChangeHandler mValueChangedHandler;
    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);
    private int mValidationNesting;
    protected boolean mShowingModelPreview;
    private AbstractModelPreviewManager mModelPreview;
    // expected duration above which a loading overlay is shown; null or -1 disables the overlay
    private Long mShowSpinnerThreshold = 1000L;


    // special event handling
    public AbstractFieldAdapter.ValueChangeHandler getValueChangeHandler() {
        // The handler is created once and the same instance is returned afterwards.
        if (mValueChangedHandler == null) {
            mValueChangedHandler = new AbstractFieldAdapter.ValueChangeHandler() {
                @Override
                public void onValueChanged(AbstractFieldAdapter<?> source, Object newValue, Object oldValue) {
                    Operation operation = createFieldValueChangeOperation(source, newValue, oldValue);
                    executeWithSpinner(operation, new AbstractFieldAdapter<?>[]{source});
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues) {
                    // An empty sources array does nothing. newValues and oldValues must be at
                    // least as long as sources.
                    if (sources.length > 0) {
                        // All changes are combined into one operation with instantiation enabled,
                        // so they execute as a single unit.
                        final ComplexOperation op = new ComplexOperation(false);
                        op.setInstantiate(true);
                        for (int i = 0; i < sources.length; i++) {
                            op.addOperation(createFieldValueChangeOperation(sources[i], newValues[i], oldValues[i]));
                        }
                        executeWithSpinner(op.unwind(), sources);
                    }
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues, Stack<Runnable> callbacks) {
                    if (sources.length > 0) {
                        final ComplexOperation op = new ComplexOperation(false);
                        op.setInstantiate(true);
                        for (int i = 0; i < sources.length; i++) {
                            op.addOperation(createFieldValueChangeOperation(sources[i], newValues[i], oldValues[i]));
                        }
                        executeWithSpinner(op.unwind(), sources, callbacks);
                    }
                }

                public void executeWithSpinner(Operation op, AbstractFieldAdapter<?>[] sources) {
                    executeWithSpinner(op, sources, null);
                }

                public void executeWithSpinner(Operation op, AbstractFieldAdapter<?>[] sources, Stack<Runnable> callbacks) {
                    long instantiateFormatDuration = DurationProvider.getDuration();
                    // A null or -1 threshold never shows the overlay. Otherwise it needs a
                    // strictly longer expected duration: with the 1000 threshold, 1000 runs
                    // without the overlay and 1001 with it.
                    boolean shouldUseSpinner = mShowSpinnerThreshold != null && mShowSpinnerThreshold != -1 ? instantiateFormatDuration > mShowSpinnerThreshold : false;
                    if (!shouldUseSpinner) {
                        handleOperationWithoutLoadingOverlay(() -> handleOperation(op), callbacks);
                    } else {
                        handleOperationWithLoadingOverlay(() -> handleOperation(op), callbacks);
                    }
                }

                @Override
                public void onInvalidValueAdjusted(String message) {
                    showDialog(DialogCode.INFO, message);
                }

                private void handleOperation(Operation op) {
                    // After the asynchronous operation, documents and edit actions are refreshed
                    // and the last changed field is reset.
                    handleAsynchOperation(() -> executeOperationAsynch(op), () -> {
                        updateAvailableDocuments();
                        updateEditActions();
                        if (mUIContributionManager != null) {
                            mUIContributionManager.resetLastChangedField();
                        }
                    });
                }

                @Override
                public void onResetValue(AbstractFieldAdapter<?> source, Object oldValue) {
                    DataNodeResetValueOperation dataNodeResetValueOperation = new DataNodeResetValueOperation(source.getDataNode(), oldValue);
                    // This passes no sources; executeWithSpinner does not read them.
                    executeWithSpinner(dataNodeResetValueOperation, null);
                }

                private void updateEditActions() {
                    List<Element> selectedElements = getSelectedElements(mTextSelectionHandler.getTextSelection());
                    mActionManager.updateEditActions(null, mCurrentPart, mUserRoles, selectedElements);
                }
            };
        }
        return mValueChangedHandler;
    }

    protected void handleOperationWithoutLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        // An idle executor is initialised here and started below. A busy one only receives the new
        // promise and is not restarted, so the promise relies on the execution already running to
        // reach it.
        boolean busy = asynchExecutor.isBusy();
        if (!busy ) {
            asynchExecutor.init();
        }
        asynchExecutor.addPromise( () -> { handleOperation.run(); } ).then( () -> {
            // Callbacks run only after the operation's promise, popped in LIFO order until the
            // stack is empty. A null or empty stack is skipped.
            if (!Utils.isEmpty(callbacks)) {
                while (!callbacks.empty()) {
                    Runnable callback = callbacks.pop();
                    callback.run();
                }
            }
        });
        // Execution failures are logged and shown as an error dialog, not rethrown to the field
        // adapter.
        try {
            if (!busy) {
                asynchExecutor.execute();
            }
        } catch (Exception e) {
            getLogger().warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    /**
     * This uses the same queuing and callback rules as handleOperationWithoutLoadingOverlay;
     * subclasses can override the two separately.
     */
    protected void handleOperationWithLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        boolean busy = asynchExecutor.isBusy();
        if (!busy ) {
            asynchExecutor.init();
        }
        asynchExecutor.addPromise( () -> { handleOperation.run(); } ).then( () -> {
            if (!Utils.isEmpty(callbacks)) {
                while (!callbacks.empty()) {
                    Runnable callback = callbacks.pop();
                    callback.run();
                }
            }
        });
        try {
            if (!busy) {
                asynchExecutor.execute();
            }
        } catch (Exception e) {
            getLogger().warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    protected Operation createFieldValueChangeOperation(AbstractFieldAdapter<?> source, Object newValue, Object oldValue)
    {
        if (source instanceof IAbstractPartSelectorInputAreaFieldAdapter) {
            // Part selector adapters expect Boolean values; any other value type fails the cast.
            return ((IAbstractPartSelectorInputAreaFieldAdapter) source).getPartSelectorChildInstance().changeSelectedInEditor((Boolean) newValue, (Boolean) oldValue);
        } else {
            // All other adapters get a plain field value change operation.
            return new FieldValueChangeOperation(source, newValue, oldValue);
        }
    }

    private void beginValidation(Operation operation, boolean preserveValidationErrors, boolean preserveFormattingErrors) {
        // Only the outermost begin/end pair reaches the validation manager. The counter moves even
        // without a manager, so every begin needs exactly one matching end.
        mValidationNesting++;
        if (mValidationManager != null) {
            if (mValidationNesting == 1) {
                mValidationManager.beginValidation(operation, preserveValidationErrors, preserveFormattingErrors);
            }
        }
    }

    private void beginValidation(Operation operation, boolean preserveValidationErrors) {
        beginValidation(operation, preserveValidationErrors, false);
    }

    private void endValidation(Operation operation) {
        if (mValidationManager != null) {
            // The validation state is refreshed from the root just before the outermost end.
            if (mValidationNesting == 1) {
                if (mDocument != null) {
                    mValidationManager.updateValidationState(mDocument.getRoot());
                }
                mValidationManager.endValidation(operation);
            }
        }
        // The counter is decremented after the check, so the outermost end still sees 1.
        mValidationNesting--;
    }

    public void beginValidation() {
        beginValidation(null);
    }

    public void beginValidation(boolean preserveErrors) {
        // One flag preserves both validation and formatting errors.
        beginValidation(null, preserveErrors, preserveErrors);
    }

    private void beginValidation(Operation operation) {
        beginValidation(operation, false);
    }

    /** Method should be called before DOM is reinstantiated. */
    public void beforeReinit() {
        mDocumentReformatHandler.clear();
    }


    public void endValidation() {
        endValidation(null);
    }

    public boolean shouldRevalidate(boolean hadErrors) {
        if (mValidationManager == null) {
            return false;
        }
        // This is true when the presence of errors changed, e.g. errors before and none now, or
        // the reverse.
        return mValidationManager.hasErrors() ^ hadErrors;
    }

    protected final void reinstantiateDocument() {
        reinstantiateDocument(InstantiateVisitor.Change.forDataChanged());
    }

    protected void reinstantiateDocument(InstantiateVisitor.Change change) {
        // This guard is shared with formatting, so a reinstantiation requested during a format or
        // reinstantiation is dropped, not queued.
        if (mReformatRunning) {
            return;
        }
        mReformatRunning = true;
        try {
            if (mDocument != null) {
                loadDocumentLanguage(mDocument.getRoot());
                ContextExceptionCollector handler = null;
                // A collector is installed only when no handler is registered yet. Only that
                // collector is reported and popped, and an outer handler keeps receiving
                // exceptions otherwise.
                if (ContextRegistry.getInstance().get(ContextExceptionHandler.class) == null) {
                    handler = new ContextExceptionCollector();
                    ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
                }
                try {
                    DurationProvider.instantiate(mDocument, change);
                    // The language is loaded again after instantiation so the rebuilt root is
                    // covered before it is validated.
                    loadDocumentLanguage(mDocument.getRoot());
                    mDocument.getRoot().validate();
                    if (handler != null) {
                        reportExceptions(handler);
                    }
                } finally {
                    if (handler != null) {
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    }
                }
                // This is skipped when instantiation throws, because it sits outside the inner
                // try.
                updateUIContribution(mDocument);
                fireInstantiationFinished();
            }
        } finally {
            mReformatRunning = false;
        }
    }

    public void reformatDocument(boolean showCaret) {
        reformatDocument(showCaret, true );
    }

    /**
     * Nothing happens without a document or while a format or reinstantiation is already running.
     */
    protected void reformatDocument(boolean showCaret, boolean autoRender) {
        if (mDocument == null)
            return;

        if (mReformatRunning) {
            return;
        }

        // A model preview popup is refreshed in place of formatting the document.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            mModelPreview.refresh();
            return;
        }

        // Formatter output, special characters, caret and current view are reset before the
        // collector is installed.
        clearFormatterOutput();
        fireReformattingStarted(true);
        ContextExceptionCollector collector = prepareFormat(false);
        // This is read after prepareFormat, so it is the collector just pushed, if one was.
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        try {
            formatDocumentQuietly(false);

            checkFormattingSuccessful(collector);
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (Throwable e) {
            // Any other Throwable is wrapped so it can go through the exception handler.
            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // This always runs, so the collector is popped and mReformatRunning is cleared even on
            // failure.
            mFormatterListener.finishReformat();
            finishFormat(collector);
        }

        fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
        // With autoRender false, rendering, caret and selection refresh are left to the caller.
        if (autoRender) {
            renderDocument(null, true);
            resolveSpecialCharacters(true);
            mTextSelectionHandler.validateTextSelection(mDocument);
            initCaret(showCaret);
        }
    }

    private void clearFormatterOutput() {
        mFormatterListener.prepareReformat();
        mSpecialCharacters.clear();
        mCaret.setHidden(true);
        mCurrentView = null;
        if (mMouseHandler != null) {
            mMouseHandler.resetTextSelectionStart();
        }
    }

    protected boolean handleFormattingErrors() {
        return true;
    }

    private void formatDocumentQuietly(boolean partial) throws FormatterException {
        // Validation errors are preserved while formatting, so only formatting errors change.
        beginValidation(null, true);
        try {
            // The previous view is offered for reuse only on full formats with recycling on;
            // partial formats always pass null.
            mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, !partial && mViewRecycling ? mDocumentView : null, partial);
        } finally {
            endValidation(null);
        }
    }

    private ContextExceptionCollector prepareFormat(boolean partially) {
        if (mReformatRunning) {
            return null;
        }
        mReformatRunning = true;

        ContextExceptionCollector collector = null;
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // A collector is pushed when no outer handler is registered, or when this controller
        // handles formatting errors itself, which is the default. Otherwise null is returned and
        // errors go straight to the outer handler.
        if (contextExceptionHandler == null || handleFormattingErrors()) {
            if (mValidationManager != null && !partially) {
                if (mViewRecycling) {
                    // Errors from the last format are handed to the listener for reuse before
                    // being cleared.
                    mFormatterListener.setFormattingErrorsToReuse(mValidationManager.getFormattingErrors());
                }
                mValidationManager.clearFormattingErrors();
            }
            collector = new DelegatingExceptionCollector(contextExceptionHandler) {

                @Override
                public void handleUncategorizedException(Exception e) {
                    // Uncategorized source-id exceptions are stamped with the active paragraph id,
                    // if there is one.
                    String activeParId = getFormatter().getParIdProvider().provideActiveParId();
                    if (activeParId != null && e instanceof ISourceIdException) {
                        ((ISourceIdException) e).setSourceId(activeParId);
                    }
                    super.handleUncategorizedException(e);
                }
            };
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
        }
        return collector;
    }

    private void finishFormat(ContextExceptionCollector collector) {
        // A non-null collector means prepareFormat pushed it, so only then is there something to
        // pop.
        if (collector != null) {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
        mReformatRunning = false;
    }

    protected void checkPartialFormattingSuccessful(DocumentView originalFormattedDoc, ContextExceptionCollector collector, List<String> reformatIds) {
        if (collector != null) {
            if (mValidationManager != null) {
                List<Exception> formattingErrors = mValidationManager.getFormattingErrors();
                if (shouldReportExceptions(collector, null)) {
                    List<Exception> newFormattingErrors = new ArrayList<>();
                    newFormattingErrors.addAll(collector.getAllExceptions());
                    // Fresh errors are merged with old ones: an old error is kept only if it has
                    // no source id or lies outside the reformatted ids. Old errors without a
                    // source id interface are dropped.
                    if (Utils.isNotEmpty(reformatIds)) {
                        for (Exception exception : formattingErrors) {
                            if (exception instanceof ISourceIdException) {
                                String exceptionElementId = ((ISourceIdException) exception).getSourceId();
                                if (Utils.isEmpty(exceptionElementId) || !reformatIds.contains(exceptionElementId)) {
                                    newFormattingErrors.add(exception);
                                }
                            }
                        }
                    } else {
                        // With no reformat ids, all previous formatting errors are kept next to
                        // the new ones.
                        newFormattingErrors.addAll(formattingErrors);
                    }
                    mValidationManager.clearFormattingErrors();
                    mValidationManager.addFormattingErrors(newFormattingErrors);
                } else {
                    mValidationManager.clearFormattingErrors();
                }
                mValidationManager.showMessages();
            }
            if (collector.hasExceptions()) {
                mLogger.error(collector.constructErrorMessage("There were errors while partially formatting the document ", "... and more"));
            }
            // The given original view replaces the partially formatted one.
            if (originalFormattedDoc != null) {
                mDocumentView = originalFormattedDoc;
            }
            // This is called even without exceptions; it only reverts when there are fatal errors.
            handleUnsuccessfulFormatting(collector, false);
        }
    }

    protected void checkFormattingSuccessful(ContextExceptionCollector collector) {
        if (collector != null && collector.hasExceptions()) {
            if (mValidationManager != null && shouldReportExceptions(collector, null)) {
                mValidationManager.addFormattingErrors(collector.getAllExceptions());
                mValidationManager.showMessages();
            }
            mLogger.error(collector.constructErrorMessage("There were errors while formatting the document ", "... and more"));
            handleUnsuccessfulFormatting(collector, false);
        }
    }


    protected UndoManager.OperationInfo handleUnsuccessfulFormatting(ContextExceptionCollector collector, boolean render) {
        // No revert happens while further formatter requests are pending.
        if (!hasPendingFormatterRequests()) {
            if (collector != null && collector.hasFatalErrors()) {
                try {
                    List<Exception> fatalExceptions = new ArrayList<>();
                    // When an operation is current, its fatal DOM visitor errors are reported
                    // after the revert, even when the revert throws.
                    boolean operationSet = mUndoManager.isCurrentOperationSet();
                    if (operationSet) {
                        for (Exception exception : collector.getAllExceptions()) {
                            if (exception instanceof DOMVisitorException) {
                                if (((DOMVisitorException) exception).isFatal()) {
                                    fatalExceptions.add(exception);
                                }
                            }
                        }
                        UndoManager.OperationInfo info = null;
                        try {
                            info = revertCurrentOperation(render);
                        } finally {
                            Operation operation = info == null ? null : info.getOperation();
                            if (mValidationManager != null && shouldReportExceptions(collector, operation)) {
                                mValidationManager.addFormattingErrors(fatalExceptions);
                                mValidationManager.showMessages();
                            }
                        }
                        return info;
                    } else {
                        return revertCurrentOperation(render);
                    }
                } catch (OperationFailedException | UnsupportedPartialFormattingException e) {
                    // Revert failures go to the collector instead of propagating.
                    handleException(e, collector);
                }
            }
        }
        return null;
    }

    protected UndoManager.OperationInfo revertCurrentOperation(boolean render) throws OperationFailedException, UnsupportedPartialFormattingException {
        UndoManager.OperationInfo info = mUndoManager.revertCurrentOperation(mDocument);
        // When no current operation can be reverted, a temporary operation is tried next.
        if (info == null) {
            info = mUndoManager.revertTemporaryOperation(mDocument);
        }
        if (info != null) {
            mReformatRunning = false; // the failed reformat may not have reset it yet
            // The caret's show state is saved here and restored after the reformat, which would
            // otherwise reset it.
            boolean show = mCaret.isShow();
            // Reinstantiation runs inside a validation bracket after clearing old validation
            // state.
            if (info.getOperation().isInstantiationRequired()) {
                if (mValidationManager != null) {
                    mValidationManager.clear();
                }
                beginValidation();
                try {
                    if (mUIContributionManager != null) {
                        mUIContributionManager.resetLastChangedField();
                    }
                    reinstantiateDocument(getChangeFromOperation(info.getOperation()));
                } finally {
                    endValidation();
                }
            }
            if (info.isFormattedPartially()) {
                try {
                    // A partial reformat starts at the operation's position; when that is
                    // unsupported it falls back to a full reformat.
                    reformatDocumentPartially(info.getOperation().getPosition(), true, render);
                } catch (UnsupportedPartialFormattingException ex) {
                    mLogger.info(ex.getMessage());
                    reformatDocument(false, render);
                }
            } else {
                reformatDocument(true, render);
            }
            mCaret.setShow(show);
        }
        return info;
    }

    private void handleFormatterException(FormatterException e, ContextExceptionHandler contextExceptionHandler, ContextExceptionCollector collector) {
        handleException(e, contextExceptionHandler);
        if (collector != null) {
            collector.handleUncategorizedException(e);
        }
        // Reverting is attempted after the exception has been recorded.
        handleUnsuccessfulFormatting(collector, false);
    }

    protected void handleException(Exception e, ContextExceptionHandler contextExceptionHandler) {
        mLogger.warn(e.getMessage(), e);
        // With the internal collector flag set, exceptions are only logged.
        if (!mUseInternalExceptionCollector && contextExceptionHandler != null) {
            contextExceptionHandler.handleUncategorizedException(e);
        }
    }

    protected void reformatDocumentPartially(TreePosition position, boolean showCaret) throws UnsupportedPartialFormattingException {
        reformatDocumentPartially(position, showCaret, true);
    }

}
