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
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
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
    /**
     * These are zoom percentages offered to the action manager. The initial mCurrentZoom of 100 is
     * one of them.
     */
    private static final int[] ZOOM_RANGE = new int[] {30, 50, 75, 100, 125, 150, 200, 250, 300};
    private final LocalizedStrings mMessages;
    private Logger mLogger;
    private Language mUserLanguage;
    private ContributionLanguage mContributionLanguage = null;
    private String[] mUserRoles = UserRolesContext.EMPTY;
    protected Document mDocument;
    private DocumentView mDocumentView;
    private final FormatterFactory mFormatterFactory;
    private final List<ControllerEventListener> mControllerListeners = new ArrayList<ControllerEventListener>();
    private final List<CaretListener> mCaretListeners = new ArrayList<CaretListener>();
    private TreePosition mCaretPositionBeforePreview = null;
    private final List<ImageSelectionListener> mImageSelectionListeners = new ArrayList<ImageSelectionListener>();
    private final List<OperationListener> mOperationListeners = new ArrayList<OperationListener>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<PartChangeListener> mPartChangeListeners = new ArrayList<PartChangeListener>();
    /**
     * Field initializers run before the constructor body. An override of
     * createFormatterEventListener or createServiceEventListener therefore cannot rely on fields
     * set later in a constructor.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    private final ServiceListenerImpl mServiceListener = createServiceEventListener();
    protected ContentRenderer mRenderer;
    private SpellCheckManager mSpellCheckManager;
    protected final UndoManager mUndoManager;
    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<SpecialCharacter>();
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    private Part mCurrentPart;
    private Part mCurrentExtensionParentPart;
    private Formatter mFormatter;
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
    private Enum mCurrentAction;
    private Object mCurrentActionParameter;
    
    protected boolean mShowingModelPreview;
    private boolean mValidationPending;
    private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;
    protected ISettingsConsumer mSettingConsumer;
    private final AutoCorrectionSupport mAutoCorrection;
    private FavouritesManager mFavouritesManager;
    protected TextInsertionChecker mTextInsertionChecker;
    private boolean mForceOpenDocument = false;
    
    private AbstractModelPreviewManager mModelPreview;
    private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;

    private Long mShowSpinnerThreshold = 1000L;
    private boolean mAllowSaveAnywayInConflict;
    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<Operation, RepeatedViewIndexInfo>();
    private boolean mRunValidationAfterAttachInEditorUI = true;
    private boolean mOpenInResponsiveMode;
    protected InsertModelHighlightInfo mInsertModelHighlightInfo;
    public SupportModelHighlight mSupportModelHighlight;
    private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;
    
    public AsyncResourceLoadingExecutor getAsynchExecutor() {
        return mAsynchExecutor;
    }
    
    public void forceOpenDocument() {
        mForceOpenDocument = true;
    }
    
    public Controller(
            FormatterFactory formatterFactory, FormatterConfiguration configuration, Logger logger, ActionManager actionManager, ResourceLoader resourceLoader, EventLogger eventLogger, LocalizedStrings messages, AutoCorrectionConfigProvider autoCorrectionConfigProvider) {
        this.mFormatterFactory = formatterFactory;
        this.mFormatterConfiguration = configuration;
        // The passed configuration object itself is switched to editor mode.
        this.mFormatterConfiguration.setEditorMode(true);
        this.mMessages = messages;
        this.mResourceLoader = resourceLoader;
        final FontMetricsManager fontManager = formatterFactory.getFontMetricsManager();
        this.mTextInsertionChecker = new TextInsertionChecker(fontManager);
        final FontService fontService = fontManager.getFontService();
        // Font and hyphenation services may be absent. The listener is registered only on those
        // that exist.
        if (fontService != null) {
            fontService.addFontServiceListener(mServiceListener);
        }
        final HyphenationLoaderService hyphenationService = formatterFactory.getHyphenationManager().getHyphenationService();
        if (hyphenationService != null) {
            hyphenationService.addListener(mServiceListener);
        }
        this.mLogger = logger;
        mEventLogger = eventLogger;
        this.mActionHandler = new ControllerActionHandler();
        this.mActionManager = createActionStateManager(actionManager);
        addPartChangeListener(mActionManager);
        this.mTextSelectionHandler.addTextSelectionListener(mActionManager);
        this.mUndoManager = new UndoManager(mActionManager);
        this.mUndoManager.setUndoAffectedRefResourcesProvider(this);
        // Undo treats the document as being in a temporary state for as long as it is new.
        this.mUndoManager.setDocumentTemporaryStateProvider(new UndoManager.DocumentTemporaryStateProviderProvider() {

            @Override
            public boolean isDocumentInTemporaryState() {
                return Controller.this.isDocumentNew();
            }

        });
        actionManager.addActions(ActionCode.values());
        this.mActionManager.setAvailableZoomPercentages(ZOOM_RANGE, mCurrentZoom);
        mDocumentSelection = new DocumentSelectionManager();
        // By default each load and asynch operation collects exceptions in its own collector.
        mUseInternalExceptionCollector = true;
        mAsynchExecutor = new AsyncResourceLoadingExecutor(mResourceLoader);
        registerResourceLoadListeners(formatterFactory);
        this.mAutoCorrection = new AutoCorrectionSupport(autoCorrectionConfigProvider);
        this.mInsertModelHighlightInfo = new InsertModelHighlightInfoImpl();
    }

    protected ActionStateManager createActionStateManager(ActionManager actionManager) {
        return new ActionStateManager(actionManager);
    }
    
    public void documentCloseNoQuestion() {
        // TRUE asks to close without the save question.
        fireDocumentAction(ActionCode.DOCUMENT_CLOSE, Boolean.TRUE);
    }

    /**
     * This does nothing without a document. A modified document gets the SAVE dialog first;
     * otherwise it closes directly.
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

    /**
     * The previous manager's listeners are removed before the switch, so they are not notified
     * twice. A null manager only detaches.
     */
    public void setSpellCheckManager(SpellCheckManager manager) {
        if (mSpellCheckManager != null) {
            // remove listeners
            mSpellCheckManager.removeListener(mActionManager);
            removeControllerEventListener(mSpellCheckManager.getControllerEventListener());
            removeCaretListener(mSpellCheckManager.getCaretListener());
        }
        this.mSpellCheckManager = manager;
        if (mSpellCheckManager != null) {
            // register listeners
            mSpellCheckManager.addListener(mActionManager);
            addControllerEventListener(mSpellCheckManager.getControllerEventListener());
            addCaretListener(mSpellCheckManager.getCaretListener());
        }
    }

    public void initFonts() {
        mActionManager.updateAvailableFonts(mFormatterFactory.getFontMetricsManager().getAvailableFonts());
    }
    
    @Override
    public ActionHandler<ActionCode> getActionHandler() {
        return mActionHandler;
    }
    
    public ActionStateManager getActionManager() {
        return this.mActionManager;
    }
    
    ControllerFormatterListener getFormatterEventListener() {
        return mFormatterListener;
    }

    protected ControllerFormatterListener createFormatterEventListener() {
        return new ControllerFormatterListener();
    }

    protected ServiceListenerImpl createServiceEventListener() {
        return new ServiceListenerImpl();
    }

    public Formatter getFormatter() {
        return this.mFormatter;
    }

    /**
     * This resets all per-document state before loading: selection, caret, undo history, last
     * save, repeated-view info and pending close actions. Responsive mode is switched off before
     * the formatter is created, so the new formatter is built from a non-responsive configuration.
     */
    void openDocument(Document document) throws FormatterException, SerializationException {
        this.mDocument = document;
        loadDocumentLanguage(document.getRoot());
        mFormatterConfiguration.setResponsivePageMode(false);
        mActionManager.setActionSelectedState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, false);        
        this.mFormatter = mFormatterFactory.createFormatter(mFormatterConfiguration);
        mFormatterListener.init(mLogger, document);
        mSpecialCharacters.clear();
        mTextSelectionHandler.clearTextSelection();
        mCaret.setPosition(TreePosition.EMPTY);
        clearUndoManager();
        clearLastSave();
        mOperationRepeatedViewIndexInfo.clear();
        this.mActionManager.setCurrentDocument(document);
        this.mOnCloseActionLinkQueue = null;
        ContextExceptionCollector problems = new ContextExceptionCollector();
        // The internal collector is pushed only here and popped only in the finally block below.
        // This keeps the ContextRegistry stack balanced even when loading throws.
        if (mUseInternalExceptionCollector) {
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }
        try {
            beginValidation();
            // An empty default means the document carries no stored validation state. That case is
            // treated as unknown.
            final String validationState = document.getRoot().getMetadata(Metadata.VALIDATION_STATE, "");
            boolean unknownValidationState = validationState.isEmpty();
            loadDocument(document, false);
            if (mValidationManager != null) {
                // Java binds && before ||, so this reads (state known and no revalidation wanted)
                // or (validation state never accessed). Either way one load is enough. Otherwise
                // the state is updated and the document is loaded a second time.
                if (!unknownValidationState && !shouldRevalidate(validationState.equals("ERROR")) || !mValidationManager.isValidationStateAccessed()) {
                    updateValidationStateOnLoad(document);
                } else {
                    // The second pass must start from an empty result, so the validation messages
                    // and the exceptions collected so far are dropped first. The same problems
                    // then are not reported twice.
                    updateValidationStateOnLoad(document);
                    mValidationManager.clear();
                    if (!mUseInternalExceptionCollector) {
                        ContextExceptionHandler injectedHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
                        if (injectedHandler instanceof ContextExceptionCollector) {
                            ((ContextExceptionCollector) injectedHandler).clearExceptions(); // clear current and add again on second run
                        }
                    } else {
                        problems.clearExceptions();
                    }
                    // The second pass always instantiates and marks the ValidationState metadata
                    // node as changed. Values that depend on it are then recomputed.
                    loadDocument(document, true);
                }
            }
        } finally {
            // This closes the beginValidation above, and must run even if loading fails.
            endValidation();
            if (mUseInternalExceptionCollector) {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            } else {
                // With an injected collector, its exceptions are reported instead of the local,
                // unused one.
                ContextExceptionHandler handler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
                if (handler instanceof ContextExceptionCollector) {
                    problems = (ContextExceptionCollector) handler;
                }
            }
            mActionManager.setEndUserEditor(isEndUserEditor());
        }
        // This is reported after the registry pop, so the collector is no longer the active
        // handler while its messages are shown.
        reportExceptions(problems);
    }
    
    /**
     * Without an editor this counts as an end-user editor.
     */
    protected boolean isEndUserEditor() {
        if (mEditor != null && !mEditor.isEndUserEditor()) {
            return false;
        }
        return true;
        
    }
    
    /**
     * This runs twice when revalidating. The first call builds UI contributions and preloads
     * resources. The second (afterValidationStateUpdate) only updates the contributions.
     */
    private void loadDocument(Document document, boolean afterValidationStateUpdate) {
        try {
            // Instantiation happens when there is no root part instance yet, or on the second
            // pass.
            if (afterValidationStateUpdate || needInstantiateAtLoad(document)) {
                InstantiateVisitor.Change dataChange = InstantiateVisitor.Change.forNoChange();
                if (afterValidationStateUpdate) {
                    List<DataNode> dataNodes = mDocument.getRoot().findDataNodes("Metadata", "ValidationState");
                    // Only the first matching data node is reported as changed. With no match the
                    // change stays "no change".
                    if (Utils.isNotEmpty(dataNodes)) {
                        dataChange = InstantiateVisitor.Change.forDataChanged(Arrays.asList(new DataChange[] { new DataNodeValueChange(dataNodes.get(0)) }));
                    }
                }
                DurationProvider.instantiate(this.mDocument, dataChange);
                forceInsertionPointLoad(this.mDocument.getRoot());
            }
        } finally {
            Language userLanguage = getUserLanguage();
            mActionManager.setDefaultStyles(((RootPart) document.getParent()).getDefaultStyles(), userLanguage);
        }
        document.getRoot().validate();
        // This records whether resources are still loading, so validation can be completed once
        // they arrive.
        mValidationPending = mResourceLoader.hasPendingLoads();
        if (!afterValidationStateUpdate) {
            loadUIContribution(document);
            preloadFormatterResources();
        } else {
            updateUIContribution(document);
        }
        // With formatter requests still pending, the reformat is left to resource loading. The
        // service listener takes the currently active exception handler, so late errors land in
        // the same collector.
        if (!mDocumentReformatHandler.hasPendingFormatterRequests()) {
            if (needReformatOnReload()) {
                reformatDocument(true);
            }
        } else {
            // we won't perform a reformat immediately, adapt exception collector to include new exceptions during resource loading
            mServiceListener.setContextExceptionHandler(ContextRegistry.getInstance().get(ContextExceptionHandler.class));
        }
    }
    
    protected void updateValidationStateOnLoad(Document document) {
        mValidationManager.updateValidationState(document.getRoot());
    }
    
    protected void preloadFormatterResources() {
    }
    
    protected boolean needInstantiateAtLoad(Document document) {
        if (document.getRoot().getRootPartInstance() == null) {
            return true;
        }
        return false;
    }
    
    protected boolean needReformatOnReload() {
        return true;
    }

    /**
     * Returns true only when the resolved language differs from the current one. A null result
     * leaves the language unchanged.
     */
    protected boolean loadDocumentLanguage(Root root) {
        Language documentLanguage = loadDefaultDocumentLanguage(root);
        if (documentLanguage != null && !documentLanguage.equals(getDocumentLanguage())) {
            setDocumentLanguage(documentLanguage);
            return true;
        }
        return false;
    }

    protected Language loadDefaultDocumentLanguage(Root root) {
        return root.getMetadata(Metadata.DOCUMENT_LANGUAGE, mDefaultDocumentLanguage);
    }
    
    /**
     * Falls back to the user language when no document language is set.
     */
    public Language getDocumentLanguage() {
        return mDocumentLanguage == null ? getUserLanguage() : mDocumentLanguage;
    }
    
    /**
     * Exceptions are passed on only when any exist and a validation manager is attached.
     */
    public void reportExceptions(ContextExceptionCollector problems) {
        if (problems.hasExceptions() && mValidationManager != null && shouldReportExceptions(problems, null)) {
            mValidationManager.addExceptions(problems.getAllExceptions());
            mValidationManager.showMessages();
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
     * Pop order is the reverse of the push order in pushLoadUIContributionContext.
     */
    private void popLoadUIContributionContext() {
        ContextRegistry.getInstance().pop(DataExceptionHandler.class);
        ContextRegistry.getInstance().pop(LanguageContext.class);
    }

    /**
     * This pushes LanguageContext, then DataExceptionHandler. popLoadUIContributionContext pops
     * them in reverse, so every push must be matched by that pop in a finally block.
     */
    private void pushLoadUIContributionContext() {
        // add handler to prevent handling of exceptions
        ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(getDocumentLanguage()));
        ContextRegistry.getInstance().push(DataExceptionHandler.class, new DataExceptionHandler() {
            
            @Override
            public void handleUncategorizedException(Exception e) {
                // suppress
            }
            
            @Override
            public void handleDataException(DataException e) {
                // suppress
            }
        });
    }
    
    /**
     * The run and then functions are chained onto the asynch executor. If the executor is already
     * busy, the promise is appended to the running chain without init or execute. The collector is
     * still set as custom handler in both cases.
     */
    protected void handleAsynchOperation(Promise.FunctionParam run, Promise.FunctionParam then) {
        ContextExceptionCollector problems = new ContextExceptionCollector();
        if (mUseInternalExceptionCollector) {
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
        }
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) {
            mAsynchExecutor.init();
        }
        mAsynchExecutor.setCustomExceptionHandler(problems);
        // The registry pop and the report happen in doFinally, so they pair with the push above
        // whether the promise succeeds or fails.
        mAsynchExecutor.addPromise(run).then(then).doFinally(() -> {
            if (mUseInternalExceptionCollector) {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
            reportExceptions(problems);
            if (problems.hasExceptions()) {
    			mLogger.error(problems.constructErrorMessage("There were errors while executing operation ", "... and more"));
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
