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
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    private Logger mLogger;
    private String[] mUserRoles = UserRolesContext.EMPTY;
    protected Document mDocument;
    private DocumentView mDocumentView;
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    protected final UndoManager mUndoManager;
    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    private Part mCurrentPart;
    private Formatter mFormatter;
    private boolean mReformatRunning;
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
    // duration in milliseconds above which the loading overlay is shown; null or -1 disables it
    private Long mShowSpinnerThreshold = 1000L;

    /**
     * Returns the handler for value changes of input fields. It is lazy created.
     *
     * @return the value change handler
     */
    public AbstractFieldAdapter.ValueChangeHandler getValueChangeHandler() {
        // The handler is created once and reused on later calls.
        if (mValueChangedHandler == null) {
            mValueChangedHandler = new AbstractFieldAdapter.ValueChangeHandler() {
                @Override
                public void onValueChanged(AbstractFieldAdapter<?> source, Object newValue, Object oldValue) {
                    Operation operation = createFieldValueChangeOperation(source, newValue, oldValue);
                    executeWithSpinner(operation, new AbstractFieldAdapter[]{source});
                }

                private void updateEditActions() {
                    List<Element> selectedElements = getSelectedElements(mTextSelectionHandler.getTextSelection());
                    mActionManager.updateEditActions(null, mCurrentPart, mUserRoles, selectedElements);
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues,
                        Object[] oldValues) {
                    // An empty sources array does nothing. newValues and oldValues must be at
                    // least as long as sources.
                    if (sources.length > 0) {
                        // All changes are combined into one operation, so they are executed
                        // together.
                        ComplexOperation op = new ComplexOperation(false);
                        op.setInstantiate(true);
                        for (int i = 0; i < sources.length; i++) {
                            op.addOperation(createFieldValueChangeOperation(sources[i], newValues[i], oldValues[i]));
                        }
                        executeWithSpinner(op.unwind(), sources);
                    }
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues,
                        Object[] oldValues, Stack<Runnable> callbacks) {
                    if (sources.length > 0) {
                        ComplexOperation op = new ComplexOperation(false);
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

                public void executeWithSpinner(Operation op, AbstractFieldAdapter<?>[] sources,
                        Stack<Runnable> callbacks) {
                    long instantiateFormatDuration = DurationProvider.getDuration();
                    // The overlay is used only when a threshold is set, is not -1, and the
                    // measured duration exceeds it. With the threshold at 1000, a duration of 1500
                    // shows the overlay, while 1000 or 800 does not.
                    boolean shouldUseSpinner = mShowSpinnerThreshold != null && mShowSpinnerThreshold.longValue() != -1L
                            ? instantiateFormatDuration > mShowSpinnerThreshold.longValue() : false;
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
                    // After the operation, the documents, edit actions and last changed field are
                    // updated.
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
                    // source must not be null here, since its data node is read.
                    DataNodeResetValueOperation resetOperation = new DataNodeResetValueOperation(source.getDataNode(),
                            oldValue);
                    // A reset has no source adapters, so null is passed as the sources.
                    executeWithSpinner(resetOperation, null);
                }
            };
        }
        return mValueChangedHandler;
    }

    protected void handleOperationWithLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        boolean busy = asynchExecutor.isBusy();
        // The executor is initialised only when idle, so an operation arriving during a running
        // batch is queued onto it instead of starting a new one.
        if (!busy) {
            asynchExecutor.init();
        }
        // Callbacks run after the operation, popped from the stack, so the last one pushed runs
        // first. A null or empty stack runs nothing.
        asynchExecutor.addPromise(() -> handleOperation.run()).then(() -> {
            if (!Utils.isEmpty(callbacks)) {
                while (!callbacks.empty()) {
                    Runnable callback = callbacks.pop();
                    callback.run();
                }
            }
        });
        try {
            // only the caller that started the executor runs it
            if (!busy) {
                asynchExecutor.execute();
            }
        } catch (Exception e) {
            getLogger().warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    protected void handleOperationWithoutLoadingOverlay(Runnable handleOperation, Stack<Runnable> callbacks) {
        AsyncResourceLoadingExecutor asynchExecutor = getAsynchExecutor();
        boolean busy = asynchExecutor.isBusy();
        if (!busy) {
            asynchExecutor.init();
        }
        asynchExecutor.addPromise(() -> handleOperation.run()).then(() -> {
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

    protected Operation createFieldValueChangeOperation(AbstractFieldAdapter<?> source, Object newValue,
            Object oldValue) {
        // Part selector adapters treat both values as Boolean; any other value type fails the
        // cast.
        if (source instanceof IAbstractPartSelectorInputAreaFieldAdapter) {
            return ((IAbstractPartSelectorInputAreaFieldAdapter) source).getPartSelectorChildInstance()
                    .changeSelectedInEditor((Boolean) newValue, (Boolean) oldValue);
        }
        return new FieldValueChangeOperation(source, newValue, oldValue);
    }

    // only the outermost validation bracket reaches the validation manager
    private void beginValidation(Operation operation, boolean preserveValidationErrors,
            boolean preserveFormattingErrors) {
        // The counter lets brackets nest; only the outermost begin and end reach the validation
        // manager. Every begin must be paired with an end, or the manager is never called again.
        mValidationNesting++;
        if (mValidationManager != null && mValidationNesting == 1) {
            mValidationManager.beginValidation(operation, preserveValidationErrors, preserveFormattingErrors);
        }
    }

    private void beginValidation(Operation operation, boolean preserveValidationErrors) {
        beginValidation(operation, preserveValidationErrors, false);
    }

    private void endValidation(Operation operation) {
        if (mValidationManager != null && mValidationNesting == 1) {
            if (mDocument != null) {
                mValidationManager.updateValidationState(mDocument.getRoot());
            }
            mValidationManager.endValidation(operation);
        }
        // The decrement comes after the check, so the outermost end still sees a nesting of 1.
        mValidationNesting--;
    }

    public void beginValidation() {
        beginValidation(null);
    }

    /**
     * The same flag preserves both validation and formatting errors.
     */
    public void beginValidation(boolean preserveErrors) {
        beginValidation(null, preserveErrors, preserveErrors);
    }

    private void beginValidation(Operation operation) {
        beginValidation(operation, false);
    }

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
        // Returns true when the error state has flipped since the caller recorded hadErrors.
        return mValidationManager.hasErrors() != hadErrors;
    }

    protected final void reinstantiateDocument() {
        reinstantiateDocument(InstantiateVisitor.Change.forDataChanged());
    }

    /**
     * Reinstantiates the document with the given change for partial instantiation.
     *
     * @param change the modifications of the document since last instantiate call
     */
    protected void reinstantiateDocument(InstantiateVisitor.Change change) {
        // mReformatRunning is shared with formatting, so a reinstantiation requested while
        // formatting or reinstantiating is skipped silently.
        if (mReformatRunning) {
            return;
        }
        mReformatRunning = true;
        try {
            if (mDocument != null) {
                loadDocumentLanguage(mDocument.getRoot());
                ContextExceptionCollector handler = null;
                // A collector is pushed only when no handler is registered. An existing handler
                // receives the exceptions instead, and only a handler pushed here is popped again.
                if (ContextRegistry.getInstance().get(ContextExceptionHandler.class) == null) {
                    handler = new ContextExceptionCollector();
                    ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
                }
                try {
                    DurationProvider.instantiate(mDocument, change);
                    // The language is loaded again after instantiation as well as before.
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
                // These run only when instantiation and validation complete without throwing.
                updateUIContribution(mDocument);
                fireInstantiationFinished();
            }
        } finally {
            // The flag is reset in finally so that a failed instantiation does not block later
            // reformats.
            mReformatRunning = false;
        }
    }

    /**
     * Reformats the whole document.
     *
     * @param showCaret true to show the caret (in editor mode)
     */
    public void reformatDocument(boolean showCaret) {
        reformatDocument(showCaret, true);
    }

    /**
     * Reformats the whole document and renders it only if autoRender is set to true.
     *
     * @param showCaret true to show the caret (in editor mode)
     * @param autoRender render the document if true.
     */
    protected void reformatDocument(boolean showCaret, boolean autoRender) {
        if (mDocument == null) {
            return;
        }
        if (mReformatRunning) {
            return;
        }
        // While the model preview popup is showing, only the preview is refreshed and no
        // formatting takes place.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            mModelPreview.refresh();
            return;
        }

        // The output of the previous format is cleared before the new format starts.
        clearFormatterOutput();

        fireReformattingStarted(true);
        // prepareFormat sets mReformatRunning. The collector is null when a handler is already
        // registered and handleFormattingErrors returns false.
        ContextExceptionCollector collector = prepareFormat(false);
        // This is read after prepareFormat, so it reflects any collector that was just pushed.
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        try {
            formatDocumentQuietly(false);
            checkFormattingSuccessful(collector);
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (Throwable e) {
            // Any other throwable, including errors, is wrapped so that it goes through the common
            // exception handling.
            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // These always run, so the collector is popped and mReformatRunning is cleared even
            // after an exception.
            mFormatterListener.finishReformat();
            finishFormat(collector);
        }
        fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);

        // With autoRender false, rendering, special characters, the selection check and the caret
        // are all left to the caller.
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

    /**
     * Method to delegate the decision on whether the formatting errors shall be handled.
     *
     * @return <code>true</code> if the formatting errors shall be handled,
     *         <code>false</code> otherwise.
     */
    protected boolean handleFormattingErrors() {
        return true;
    }

    private void formatDocumentQuietly(boolean partial) throws FormatterException {
        // Validation errors are preserved across formatting.
        beginValidation(null, true);
        try {
            // An existing view is passed for reuse only on a full format with view recycling
            // enabled; a partial format always passes null.
            mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, !partial && mViewRecycling ? mDocumentView : null, partial);
        } finally {
            endValidation(null);
        }
    }

    /**
     * Prepares the exception handling and logging method calls for full or partial formatting
     *
     * @param partially if <tt>true</tt> the exception handling is prepared for partial formatting
     * @return a instance of ContextExceptionCollector or <tt>null</tt>
     */
    private ContextExceptionCollector prepareFormat(boolean partially) {
        // When a format is already running, nothing is pushed and null is returned. finishFormat
        // then skips the pop but still clears the flag.
        if (mReformatRunning) {
            return null;
        }
        mReformatRunning = true;
        DelegatingExceptionCollector exceptionCollector = null;
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // The delegating collector is installed when no handler exists or when this class handles
        // formatting errors. It forwards to the existing handler, which may be null.
        if (contextExceptionHandler == null || handleFormattingErrors()) {
            // A partial format keeps the existing formatting errors; they are merged later in
            // checkPartialFormattingSuccessful.
            if (mValidationManager != null && !partially) {
                if (mViewRecycling) {
                    // With view recycling, the previous formatting errors are handed to the
                    // listener before they are cleared.
                    mFormatterListener.setFormattingErrorsToReuse(mValidationManager.getFormattingErrors());
                }
                mValidationManager.clearFormattingErrors();
            }
            exceptionCollector = new DelegatingExceptionCollector(contextExceptionHandler) {
                @Override
                public void handleUncategorizedException(Exception e) {
                    String activeParId = getFormatter().getParIdProvider().provideActiveParId();
                    // the paragraph being formatted becomes the source of the exception
                    if (activeParId != null && (e instanceof ISourceIdException)) {
                        ((ISourceIdException) e).setSourceId(activeParId);
                    }
                    super.handleUncategorizedException(e);
                }
            };
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);
        }
        return exceptionCollector;
    }

    private void finishFormat(ContextExceptionCollector collector) {
        if (collector != null) {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
        mReformatRunning = false;
    }

    protected void checkPartialFormattingSuccessful(DocumentView originalFormattedDoc, ContextExceptionCollector collector, List<String> reformatIds) {
        if (collector != null) {
            if (mValidationManager != null) {
                // Merges errors after a partial format. The result holds the new errors plus those
                // previous errors whose source id was not reformatted. For example, with previous
                // errors on p1 and p2 and reformatIds [p2], the p1 error stays and the p2 error is
                // replaced by whatever the collector reported. In this branch, previous errors
                // that are not ISourceIdException are dropped, while those with an empty source id
                // are kept.
                List<Exception> formattingErrors = mValidationManager.getFormattingErrors();
                // add new errors to the document
                if (shouldReportExceptions(collector, null)) {
                    List<Exception> newFormattingErrors = new ArrayList<>();

                    // add all New Formatting Errors
                    newFormattingErrors.addAll((Collection) collector.getAllExceptions());

                    // get all parids which are formatted in partial formatting.
                    if (Utils.isNotEmpty(reformatIds)) {
                        // readd all exceptions for parids not reformatted in partial formatting
                        for (Exception exception : formattingErrors) {
                            if (exception instanceof ISourceIdException) {
                                String exceptionElementId = ((ISourceIdException) exception).getSourceId();
                                //we throw out all exceptions linked to elements that where affected by the partial rendering
                                if (!Utils.isEmpty(exceptionElementId) && reformatIds.contains(exceptionElementId)) {
                                    continue;
                                }
                                newFormattingErrors.add(exception);
                            }
                        }
                    } else {
                        // without reformatIds all previous errors are kept
                        newFormattingErrors.addAll(formattingErrors);
                    }

                    // clear old/faulty formatting errors
                    mValidationManager.clearFormattingErrors();
                    // add only the new formatting errors
                    mValidationManager.addFormattingErrors(newFormattingErrors);
                } else {
                    // If the exceptions are not to be reported, all formatting errors are cleared,
                    // including the previous ones.
                    mValidationManager.clearFormattingErrors();
                }
                mValidationManager.showMessages();
            }
            if (collector.hasExceptions()) {
                mLogger.error(collector.constructErrorMessage("There were errors while partially formatting the document ", "... and more"));
            }
            // The view from before the partial format is restored when it is given.
            if (originalFormattedDoc != null) {
                mDocumentView = originalFormattedDoc;
            }
            // This is called even when no exceptions occurred; it reverts only on fatal errors.
            handleUnsuccessfulFormatting(collector, false);
        }
    }

    protected void checkFormattingSuccessful(ContextExceptionCollector collector) {
        // A null collector, or one without exceptions, leaves the validation state untouched.
        if (collector != null && collector.hasExceptions()) {
            if (mValidationManager != null) {
                if (shouldReportExceptions(collector, null)) {
                    // add only the new formatting errors
                    mValidationManager.addFormattingErrors(collector.getAllExceptions());
                    mValidationManager.showMessages();
                }
            }
            mLogger.error(collector.constructErrorMessage("There were errors while formatting the document ", "... and more"));
            handleUnsuccessfulFormatting(collector, false);
        }
    }

    /**
     * Reverts the current operation, if it has produced a fatal exception.
     *
     * @param collector a collector containing the occurred exceptions
     * @param render    automatic rendering after reverting current operation
     * @return the info of the reverted operation or <code>null</code>
     */
    protected UndoManager.OperationInfo handleUnsuccessfulFormatting(ContextExceptionCollector collector, boolean render) {
        // A revert happens only when no formatter requests are pending and the collector holds
        // fatal errors. Otherwise null is returned and nothing changes.
        if (!hasPendingFormatterRequests() && collector != null && collector.hasFatalErrors()) {
            try {
                List<Exception> fatalExceptions = new ArrayList<>();
                // Fatal exceptions are gathered before the revert and reported in the finally
                // block, so they reach the validation manager even if the revert throws.
                boolean operationSet = mUndoManager.isCurrentOperationSet();
                if (operationSet) {
                    for (Exception exception : collector.getAllExceptions()) {
                        if (exception instanceof DOMVisitorException && ((DOMVisitorException) exception).isFatal()) {
                            fatalExceptions.add(exception);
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
                handleException(e, collector);
            }
        }
        return null;
    }

    protected UndoManager.OperationInfo revertCurrentOperation(boolean render) throws OperationFailedException, UnsupportedPartialFormattingException {
        // Falls back to the temporary operation when no current operation can be reverted.
        UndoManager.OperationInfo info = mUndoManager.revertCurrentOperation(mDocument);
        if (info == null) {
            info = mUndoManager.revertTemporaryOperation(mDocument);
        }
        if (info != null) {
            // The flag is cleared here because this path is reached from inside a running format,
            // and reinstantiateDocument and reformatDocument below return at once while it is set.
            mReformatRunning = false;
            // The caret visibility is saved here and restored at the end, because the reformat
            // below may change it.
            boolean show = mCaret.isShow();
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
                    // An unsupported partial format falls back to a full reformat.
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
            // The exception is also recorded in the collector, so the fatal-error check below can
            // see it.
            collector.handleUncategorizedException(e);
        }
        handleUnsuccessfulFormatting(collector, false);
    }

    /**
     * Logs the given exception and passes it to the exception handler, unless the internal
     * exception collector is used ({@link #mUseInternalExceptionCollector}).
     *
     * @param e                         the exception to handle
     * @param contextExceptionHandler null or an exception handler to display the exception to the user
     */
    protected void handleException(Exception e, ContextExceptionHandler contextExceptionHandler) {
        mLogger.warn(e.getMessage(), e);
        // With the internal collector in use, the exception is only logged.
        if (!mUseInternalExceptionCollector && contextExceptionHandler != null) {
            contextExceptionHandler.handleUncategorizedException(e);
        }
    }

    /**
     * Partially formats the document at the given position and renders it.
     *
     * @param position the position to reformat
     * @param showCaret {@code true} if the caret should be shown after reformatting
     * @throws UnsupportedPartialFormattingException if the partial formatting cannot be executed.
     */
    protected void reformatDocumentPartially(TreePosition position, boolean showCaret) throws UnsupportedPartialFormattingException {
        reformatDocumentPartially(position, showCaret, true);
    }

}
