package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.asynch.Promise;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.ParProcessor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.favourite.FavouritesManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
    UndoManager.UndoAffectedRefResourcesProvider {

    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();

    protected InsertModelHighlightInfo mInsertModelHighlightInfo;

    /**
     * Supported text zoom factors in percent.
     */
    private static final int[] ZOOM_RANGE = { 30, 50, 75, 100, 125, 150, 200, 250, 300 };

    private final LocalizedStrings mMessages;
    protected ISettingsConsumer mSettingConsumer;

    private Logger mLogger;

    private Language mUserLanguage;

    private ContributionLanguage mContributionLanguage = null;

    /**
     * Starts with no user roles instead of null.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;
    private DocumentView mDocumentView;
    private final FormatterFactory mFormatterFactory;
    private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();
    private final List<CaretListener> mCaretListeners = new ArrayList<>();

    private TreePosition mCaretPositionBeforePreview = null;
    private final List<ImageSelectionListener> mImageSelectionListeners = new ArrayList<>();
    private final List<OperationListener> mOperationListeners = new ArrayList<>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<>();
    private final List<PartChangeListener> mPartChangeListeners = new ArrayList<>();

    /**
     * This field is initialised by an overridable method before any subclass field is assigned. An
     * override must not read subclass fields.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    private final ServiceListenerImpl mServiceListener = createServiceEventListener();

    protected ContentRenderer mRenderer;
    private SpellCheckManager mSpellCheckManager;
    protected final UndoManager mUndoManager;

    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();

    private final Caret mCaret = new Caret();

    private ContentView mCurrentView;

    private Part mCurrentPart;

    private Part mCurrentExtensionParentPart;
    private Formatter mFormatter;

    /**
     * true while a reformat is running
     */
    private boolean mReformatRunning;

    protected final FormatterConfiguration mFormatterConfiguration;

    private AbstractEditor mEditor;

    private SpanStyle.Builder mChangeStyleValue;

    private KeyboardEventHandler mKeyboardHandler;
    private FocusEventHandler mFocusHandler;
    private MouseEventHandler mMouseHandler;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    private final ActionHandler<ActionCode> mActionHandler;
    protected final ActionStateManager mActionManager;

    private ElementOperator mElementOperator;

    private final DocumentSelectionManager mDocumentSelection;

    /**
     * Normal zoom factor (100%), zoom equal to font-size from document
     */
    private int mCurrentZoom = 100;

    private ReformatManager.ReformatType mLastReformatType;

    private boolean mIsPartialUpdateEnabled = true;
    private boolean mViewRecyclingEnabled = true;
    protected boolean mViewRecycling;

    private final EventLogger mEventLogger;
    private boolean mIsEventLoggerEnabled = false;

    private AbstractClipboardManager mClipboardManager;
    protected AbstractUIContributionManager mUIContributionManager;
    protected AbstractValidationManager mValidationManager;

    private AbstractPart mSelectedPartElement;

    private boolean mUseInternalExceptionCollector;

    private boolean mUndoRedoExecuting;
    protected Operation mPartResolveOperation;
    private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;
    private AbstractFieldAdapter.ValueChangeHandler mValueChangedHandler;

    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);

    private Language mDocumentLanguage;
    private Language mDefaultDocumentLanguage;

    private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;
    private CellProcessor mCellProcessor;
    private ParProcessor mParProcessor;
    private final ResourceLoader mResourceLoader;
    private int mValidationNesting;
    private boolean mUndoExecutedFlag = false;

    private AsyncResourceLoadingExecutor mAsynchExecutor;

    private boolean mReadOnly;

    private EditorExpressionContextFactory mEditorExpressionContextFactory;

    private IDialogManager mDialogManager;

    private boolean mDocumentNew = false;

    private Enum mCurrentAction; // running DocumentAction action
    private Object mCurrentActionParameter;

    protected boolean mShowingModelPreview;

    private boolean mValidationPending;

    private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;

    private final AutoCorrectionSupport mAutoCorrection;

    private FavouritesManager mFavouritesManager;

    protected TextInsertionChecker mTextInsertionChecker;

    private boolean mForceOpenDocument = false;

    private AbstractModelPreviewManager mModelPreview;

    private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;

    private Long mShowSpinnerThreshold = 1000L;

    private boolean mAllowSaveAnywayInConflict;

    public AsyncResourceLoadingExecutor getAsynchExecutor() {
        return mAsynchExecutor;
    }

    public void forceOpenDocument() {
        mForceOpenDocument = true;
    }

    public Controller(FormatterFactory formatterFactory, FormatterConfiguration formatterConfiguration, Logger logger,
        ActionManager actionManager, ResourceLoader resourceLoader, EventLogger eventLogger,
        LocalizedStrings messages, AutoCorrectionConfigProvider autoCorrectionConfigProvider) {
        mFormatterFactory = formatterFactory;
        mFormatterConfiguration = formatterConfiguration;
        // The configuration is switched to editor mode for every formatter this controller creates
        // later.
        mFormatterConfiguration.setEditorMode(true);
        mMessages = messages;
        mResourceLoader = resourceLoader;

        FontMetricsManager fontMetricsManager = formatterFactory.getFontMetricsManager();
        mTextInsertionChecker = new TextInsertionChecker(fontMetricsManager);
        FontService fontService = fontMetricsManager.getFontService();
        // Either service may be absent. Listeners are only registered with the services that
        // exist.
        if (fontService != null) {
            fontService.addFontServiceListener(mServiceListener);
        }
        HyphenationLoaderService hyphenationService = formatterFactory.getHyphenationManager()
            .getHyphenationService();
        if (hyphenationService != null) {
            hyphenationService.addListener(mServiceListener);
        }
        mLogger = logger;
        mEventLogger = eventLogger;
        mActionHandler = new ControllerActionHandler();
        // The action state manager must exist before the undo manager, which is built on it, and
        // before it is registered as part and selection listener.
        mActionManager = createActionStateManager(actionManager);
        addPartChangeListener(mActionManager);
        mTextSelectionHandler.addTextSelectionListener(mActionManager);
        mUndoManager = new UndoManager(mActionManager);
        mUndoManager.setUndoAffectedRefResourcesProvider(this);
        // The undo manager treats a new document as being in a temporary state.
        mUndoManager.setDocumentTemporaryStateProvider(new UndoManager.DocumentTemporaryStateProviderProvider() {

            @Override
            public boolean isDocumentInTemporaryState() {
                return isDocumentNew();
            }
        });
        actionManager.addActions(ActionCode.values());
        // mCurrentZoom starts at 100, which is one of the ZOOM_RANGE values.
        mActionManager.setAvailableZoomPercentages(ZOOM_RANGE, mCurrentZoom);
        mDocumentSelection = new DocumentSelectionManager();
        mUseInternalExceptionCollector = true;
        mAsynchExecutor = new AsyncResourceLoadingExecutor(mResourceLoader);
        registerResourceLoadListeners(formatterFactory);
        mAutoCorrection = new AutoCorrectionSupport(autoCorrectionConfigProvider);

        mInsertModelHighlightInfo = new InsertModelHighlightInfoImpl();
    }

    protected ActionStateManager createActionStateManager(ActionManager actionManager) {
        return new ActionStateManager(actionManager);
    }

    public void documentCloseNoQuestion() {
        fireDocumentAction(ActionCode.DOCUMENT_CLOSE, Boolean.TRUE);
    }

    /**
     * Without an open document this does nothing. A modified document asks via the SAVE dialog, an
     * unmodified one closes at once.
     */
    public void documentClose() {
        if (mDocument != null) {
            if (isDocumentModified()) {
                showDialog(DialogCode.SAVE, null);
            } else {
                documentClose(null);
            }
        }
    }

    public void setContentRenderer(ContentRenderer renderer) {
        mRenderer = renderer;
    }

    public void setSpellCheckManager(SpellCheckManager manager) {
        // The old manager's listeners are removed before the new one is attached. Passing null
        // only detaches.
        if (mSpellCheckManager != null) {
            mSpellCheckManager.removeListener(mActionManager);
            removeControllerEventListener(mSpellCheckManager.getControllerEventListener());
            removeCaretListener(mSpellCheckManager.getCaretListener());
        }
        mSpellCheckManager = manager;
        if (mSpellCheckManager != null) {
            mSpellCheckManager.addListener(mActionManager);
            addControllerEventListener(mSpellCheckManager.getControllerEventListener());
            addCaretListener(mSpellCheckManager.getCaretListener());
        }
    }

    public void initFonts() {
        mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
    }

    /**
     * All controller actions are handled by this handler
     * 
     * @return controller action handler
     */
    @Override
    public ActionHandler<ActionCode> getActionHandler() {
        return mActionHandler;
    }

    /**
     * For each ActionCode, an ActionState is stored in the ActionManager
     * 
     * @return manager for controller ActionStates
     */
    public ActionStateManager getActionManager() {
        return mActionManager;
    }

    ControllerFormatterListener getFormatterEventListener() {
        return mFormatterListener;
    }

    /**
     * Create a new FormatterEventListener (a new class instance that extends ControllerFormatterListener)
     * 
     * @return new formatter event listener
     */
    protected ControllerFormatterListener createFormatterEventListener() {
        return new ControllerFormatterListener();
    }

    /**
     * Create a new ServiceListener (a new class instance that extends ServiceListenerImpl)
     * 
     * @return new service listener
     */
    protected ServiceListenerImpl createServiceEventListener() {
        return new ServiceListenerImpl();
    }

    public Formatter getFormatter() {
        return mFormatter;
    }

    /**
     * The formatter is created only after responsive page mode is switched off, so it starts in
     * normal page mode. The toggle action is set to match.
     */
    void openDocument(Document document) throws FormatterException, SerializationException {
        mDocument = document;
        loadDocumentLanguage(document.getRoot());
        mFormatterConfiguration.setResponsivePageMode(false); // start in normal page mode

        mActionManager.setActionSelectedState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, false);
        mFormatter = mFormatterFactory.createFormatter(mFormatterConfiguration);
        mFormatterListener.init(mLogger, document);
        // State left over from the previous document is reset before loading: special characters,
        // selection, caret, undo history, last save, per-operation index info, and pending
        // on-close actions.
        mSpecialCharacters.clear();
        mTextSelectionHandler.clearTextSelection();
        mCaret.setPosition(TreePosition.EMPTY);
        clearUndoManager();
        clearLastSave();
        mOperationRepeatedViewIndexInfo.clear();
        mActionManager.setCurrentDocument(document);
        mOnCloseActionLinkQueue = null;

        // A fresh collector is made for every open. With the internal collector it is pushed as
        // the current ContextExceptionHandler, so problems from both load passes end up here.
        // Otherwise the registered handler is looked up again in the finally block.
        ContextExceptionCollector problems = new ContextExceptionCollector();
        if (mUseInternalExceptionCollector) {
            // push problems context to handle exceptions
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }

        try {
            // Paired with endValidation in the finally block, so the nesting stays balanced when
            // loading throws.
            beginValidation();

            // A missing validation-state entry yields the empty default, which is taken as
            // "unknown".
            String validationState = (String) document.getRoot().getMetadata(Metadata.VALIDATION_STATE, "");
            boolean unknownValidationState = validationState.isEmpty();
            loadDocument(document, false);

            if (mValidationManager != null) {
                // The document is loaded a second time only when it has no stored validation
                // state, or shouldRevalidate says so for the stored state, and only if loading
                // actually read the validation state. If nothing read it, a second pass would
                // change nothing, so the state is just updated.
                if ((unknownValidationState || shouldRevalidate(validationState.equals("ERROR")))
                    && mValidationManager.isValidationStateAccessed()) {
                    // validation state is unknown or the document has to be revalidated, and the
                    // validation state was accessed: update it and load the document again
                    updateValidationStateOnLoad(document);
                    // Validation messages and collected exceptions from the first pass are
                    // discarded before reloading. Otherwise every problem would be reported twice,
                    // once per pass.
                    mValidationManager.clear();
                    if (!mUseInternalExceptionCollector) {
                        ContextExceptionHandler injectedHandler = (ContextExceptionHandler) ContextRegistry
                            .getInstance().get(ContextExceptionHandler.class);
                        if (injectedHandler instanceof ContextExceptionCollector) {
                            ((ContextExceptionCollector) injectedHandler).clearExceptions();
                        }
                    } else {
                        problems.clearExceptions();
                    }
                    loadDocument(document, true);
                } else {
                    updateValidationStateOnLoad(document);
                }
            }
        } finally {
            endValidation();

            // The pop must mirror the push above and run even if loading throws, or the registry
            // keeps a stale handler for later operations. With an injected handler, its collected
            // exceptions are reported instead. If it is not a collector, the local collector is
            // reported, and that one is empty.
            if (mUseInternalExceptionCollector) {
                // pop problems context
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            } else {
                ContextExceptionHandler handler = (ContextExceptionHandler) ContextRegistry.getInstance()
                    .get(ContextExceptionHandler.class);
                if (handler instanceof ContextExceptionCollector) {
                    problems = (ContextExceptionCollector) handler;
                }
            }
            mActionManager.setEndUserEditor(isEndUserEditor());
        }
        // Reporting happens after the context is popped, so exceptions raised while showing
        // messages do not land in this collector.
        reportExceptions(problems);
    }

    /**
     * Having no editor counts as the end-user editor.
     */
    protected boolean isEndUserEditor() {
        return mEditor == null || mEditor.isEndUserEditor();
    }

    private void loadDocument(Document document, boolean afterValidationStateUpdate) {
        try {
            // Instantiation runs when the root has no part instance yet, and always on the second
            // pass.
            if (afterValidationStateUpdate || needInstantiateAtLoad(document)) {
                InstantiateVisitor.Change dataChange = InstantiateVisitor.Change.forNoChange();
                // After the validation state was written, the Metadata/ValidationState data node
                // is passed on as changed, so instantiation re-evaluates whatever depends on it.
                // Only the first match is used. If no node matches, the no-change default stays in
                // place.
                if (afterValidationStateUpdate) {
                    List<DataNode> dataNodes = mDocument.getRoot().findDataNodes(new String[] { "Metadata",
                        "ValidationState" });
                    if (Utils.isNotEmpty(dataNodes)) {
                        dataChange = InstantiateVisitor.Change
                            .forDataChanged(Arrays.<DataChange> asList(new DataNodeValueChange(dataNodes.get(0))));
                    }
                }
                DurationProvider.instantiate(mDocument, dataChange);
                forceInsertionPointLoad(mDocument.getRoot());
            }
        } finally {
            // Default styles are set in finally, so the action state gets styles even when
            // instantiation throws.
            Language userLanguage = getUserLanguage();
            mActionManager.setDefaultStyles(
                ((RootPart) document.getParent()).getDefaultStyles(), userLanguage);
        }
        document.getRoot().validate();
        // Remembered so validation can wait until resource loads started by validate() have
        // finished.
        mValidationPending = mResourceLoader.hasPendingLoads();
        // UI contributions are created only on the first pass. The second pass updates the
        // existing ones instead of creating duplicates.
        if (!afterValidationStateUpdate) {
            loadUIContribution(document);
            preloadFormatterResources();
        } else {
            updateUIContribution(document);
        }
        // A synchronous reformat runs only when no formatter request is pending. Otherwise the
        // currently registered exception handler is handed to the service listener, so problems
        // from the later reformat still reach the collector of this open.
        if (!mDocumentReformatHandler.hasPendingFormatterRequests()) {
            if (needReformatOnReload()) {
                reformatDocument(true);
            }
        } else {
            mServiceListener
                .setContextExceptionHandler((ContextExceptionHandler) ContextRegistry.getInstance().get(
                    ContextExceptionHandler.class));
        }
    }

    protected void updateValidationStateOnLoad(Document document) {
        mValidationManager.updateValidationState(document.getRoot());
    }

    protected void preloadFormatterResources() {}

    protected boolean needInstantiateAtLoad(Document document) {
        return document.getRoot().getRootPartInstance() == null;
    }

    protected boolean needReformatOnReload() {
        return true;
    }

    protected boolean loadDocumentLanguage(Root root) {
        Language language = loadDefaultDocumentLanguage(root);
        // Returns true only when the stored or default language differs from the current one. A
        // null language leaves the current one unchanged.
        if (language != null && !language.equals(getDocumentLanguage())) {
            setDocumentLanguage(language);
            return true;
        }
        return false;
    }

    protected Language loadDefaultDocumentLanguage(Root root) {
        return (Language) root.getMetadata(Metadata.DOCUMENT_LANGUAGE, mDefaultDocumentLanguage);
    }

    public Language getDocumentLanguage() {
        // Until a document language is set, the user language is used.
        return mDocumentLanguage == null ? getUserLanguage() : mDocumentLanguage;
    }

    public void reportExceptions(ContextExceptionCollector problems) {
        // Without a validation manager, collected exceptions are not reported here.
        if (problems.hasExceptions() && mValidationManager != null) {
            if (shouldReportExceptions(problems, null)) {
                mValidationManager.addExceptions(problems.getAllExceptions());
                mValidationManager.showMessages();
            }
        }
    }

    protected boolean shouldReportExceptions(ContextExceptionCollector collector, Operation operation) {
        return true;
    }

    private void loadUIContribution(Document element) {
        if (mUIContributionManager != null) {
            pushLoadUIContributionContext();
            try {
                mUIContributionManager.loadAndCreateUIContributions(element, getUIContributionLanguage());
                mUIContributionManager.setValueChangeHandler(getValueChangeHandler());
            } finally {
                popLoadUIContributionContext();
            }
        }
    }

    private void updateUIContribution(Document document) {
        if (mUIContributionManager != null) {
            pushLoadUIContributionContext();
            try {
                mUIContributionManager.updateUIContribution(document, getUIContributionLanguage());
            } finally {
                popLoadUIContributionContext();
            }
        }
    }

    /**
     * Pops happen in reverse order of the pushes in pushLoadUIContributionContext. Both must be
     * called as a pair, in try/finally as the callers do.
     */
    private void popLoadUIContributionContext() {
        ContextRegistry.getInstance().pop(DataExceptionHandler.class);
        ContextRegistry.getInstance().pop(LanguageContext.class);
    }

    private void pushLoadUIContributionContext() {
        ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(getDocumentLanguage()));
        // Data exceptions raised while loading UI contributions are swallowed by this handler.
        ContextRegistry.getInstance().push(DataExceptionHandler.class, new DataExceptionHandler() {

            @Override
            public void handleUncategorizedException(Exception e) {
            }

            @Override
            public void handleDataException(DataException e) {
            }
        });
    }

    protected void handleAsynchOperation(Promise.FunctionParam run, Promise.FunctionParam then) {
        ContextExceptionCollector problems = new ContextExceptionCollector();
        if (mUseInternalExceptionCollector) {
            // push fresh collector to collect exceptions only for current operation
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }
        // If the executor is already running, this promise is queued onto the running batch. Only
        // an idle executor is initialised and started, and starting it twice would run the batch
        // twice.
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) {
            mAsynchExecutor.init();
        }
        mAsynchExecutor.setCustomExceptionHandler(problems);
        // The collector pushed above is popped here and not at the end of this method. It has to
        // stay current until the promise chain finishes, including resource loads the operation
        // triggers.
        mAsynchExecutor.addPromise(run).then(then).doFinally(() -> {
            if (mUseInternalExceptionCollector) {
                // pop collector that collected exceptions occurred during current operation
                // or resource loads caused by it
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
            reportExceptions(problems);
            if (problems.hasExceptions()) {
                mLogger.error(problems.constructErrorMessage("There were errors while executing operation ",
                    "... and more"));
            }
        });
        try {
            if (!busy) {
                mAsynchExecutor.execute();
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }
}
