package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViews;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import java.util.List;

/**
 * Coordinates the document model, the formatted view tree built from it, the caret and text
 * selection, and rendering. Most state here is derived from the current document and view tree, so
 * replacing one means refreshing the others.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

    private Logger mLogger;

    /**
     * The user language.
     */
    private Language mUserLanguage;

    /**
     * The user roles.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    /**
     * The document.
     */
    protected Document mDocument;

    /**
     * The document view.
     */
    private DocumentView mDocumentView;

    /**
     * The formatter factory.
     */
    private final FormatterFactory mFormatterFactory;

    /**
     * Delegation of formatter events.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    /**
     * The renderer to be used.
     */
    protected ContentRenderer mRenderer;

    /**
     * The spell check manager.
     */
    private SpellCheckManager mSpellCheckManager;

    /**
     * The undo manager.
     */
    protected final UndoManager mUndoManager;


    /**
     * The caret. The current cursor position within the document
     * is internally represented by this caret.
     */
    private final Caret mCaret = new Caret();

    /**
     * The current view (content view) at caret position.
     */
    private ContentView mCurrentView;

    /**
     * The formatter.
     */
    private Formatter mFormatter;

    /**
     * The configuration to be used with the formatter.
     */
    protected final FormatterConfiguration mFormatterConfiguration;

    /**
     * The editor based on the current document view.
     */
    private AbstractEditor mEditor;

    /**
     * The temporary style of the next typed character.
     */
    private SpanStyle.Builder mChangeStyleValue;

    /**
     * The mouse handler.
     */
    private MouseEventHandler mMouseHandler;

    /**
     * The text selection handler.
     */
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    /**
     * The action state manager.
     */
    protected final ActionStateManager mActionManager;

    /**
     * The element operator to resolve element tree positions.
     */
    private ElementOperator mElementOperator;

    /**
     * The document selection manager
     */
    private final DocumentSelectionManager mDocumentSelection;

    /**
     * Partial update flag.
     */
    private boolean mIsPartialUpdateEnabled = true;

    /**
     * Recycling toggle for partial updates.
     */
    private boolean mViewRecyclingEnabled = true;

    /**
     * The event logger.
     */
    private final EventLogger mEventLogger;

    /**
     * Event logging flag.
     */
    private boolean mIsEventLoggerEnabled = false;

    /**
     * The validation manager.
     */
    protected AbstractValidationManager mValidationManager;

    /**
     * The current document language.
     */
    private Language mDocumentLanguage;

    /**
     * Default document language.
     */
    private Language mDefaultDocumentLanguage;

    /**
     * The flag for read/only.
     */
    private boolean mReadOnly;

    /**
     * Flag if the current document is new (e.g. one created using "add document").
     */
    private boolean mDocumentNew = false;



    /**
     * The selected action (allows to identify the action which has triggered a dialog)
     */
    private Enum mCurrentAction;

    /**
     * The parameter of the selected action (allows to identify the action which has triggered a dialog).
     */
    private Object mCurrentActionParameter;

    /**
     * The autocorrection support.
     */
    private final AutoCorrectionSupport mAutoCorrection;

    // ### ACTIONS ###


    protected void reformatDocumentPartially(TreePosition position, boolean showCaret, boolean autoRender)
            throws UnsupportedPartialFormattingException {

        Element element = position.resolve(mDocument);
        // Partial reformatting is anchored on the first span under the changed element. Without a
        // span it cannot be done, and the exception lets the caller handle it another way.
        Span modifiedSpan = ElementFinder.findFirstSpan(element);
        if (modifiedSpan == null) {
            throw new UnsupportedPartialFormattingException("Current operation did not modify a span");
        }
        ReformatManager reformatManager = mFormatter.getReformatManager();

        // Formatting replaces mDocumentView with a freshly built tree. The original is kept so the
        // re-laid-out views can be copied into it, and it is restored as the document view below.
        DocumentView originalFormattedDoc = mDocumentView;

        // prepare re-format.
        PartialReformatHelper.prepareReformatManager(reformatManager, modifiedSpan,
                originalFormattedDoc, mViewRecyclingEnabled);

        // Set language context while unregistering the paragraph.
        Par par = modifiedSpan.getParentContentElement();
        // The paragraph's views are unregistered under its own language. The context is only
        // pushed when a language is found, and the pop in the finally block mirrors that condition
        // so the registry stack stays balanced even if unregistering throws.
        Language language = ElementFinder.getElementLanguage(par, getCurrentInstance());
        if (language != null) {
            LanguageContext languageContext = new LanguageContext(language);
            ContextRegistry.getInstance().push(LanguageContext.class, languageContext);
        }
        try {
            mFormatterListener.unregisterParSpans(par);
            mFormatterListener.unregisterElement(par);
        } finally {
            if (language != null) {
                ContextRegistry.getInstance().pop(LanguageContext.class);
            }
        }
        // Matched by the finished event in the inner finally block, so listeners always get a
        // finished event, whether formatting succeeds or fails.
        fireReformattingStarted(false);

        ModifiedViews modifiedViews = new ModifiedViews();

        ContextExceptionCollector collector = prepareFormat(true);
        // Fetched before formatting because the catch blocks below need it after the format run.
        ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        if (mMouseHandler != null) {
            // reset text selection start (drag start).
            mMouseHandler.resetTextSelectionStart();
        }
        try {
            try {
                formatDocumentQuietly(true);

                // Copies only the re-laid-out views from the new tree into the original one and
                // collects them into modifiedViews for partial rendering. With no spell check
                // manager, no replacement callback is passed.
                PartialReformatHelper.replaceModifiedViews(reformatManager, originalFormattedDoc, mDocumentView, modifiedViews,
                        mSpellCheckManager == null ? null : mSpellCheckManager::fireParagraphViewReplaced);
                checkPartialFormattingSuccessful(originalFormattedDoc, collector, (List) reformatManager.getReformatIds());
            } finally {
                // Always disabled and cleaned, so a failed partial run leaves no reformat state
                // behind for the next format.
                reformatManager.disable();
                reformatManager.cleanAfterReformat();
                // reset document view to the original.
                mDocumentView = originalFormattedDoc;
                fireReformattingFinished(ReformatManager.ReformatType.PARTIAL_REFORMAT);
            }
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (RuntimeException e) {
            // Unexpected runtime errors come out as the declared exception, so callers see one
            // failure type for partial reformatting.
            throw new UnsupportedPartialFormattingException(e.getMessage(), e);
        } catch (Throwable e) {
            // The declared exception is rethrown unchanged. Any other throwable is wrapped and
            // reported instead.
            if (e instanceof UnsupportedPartialFormattingException) {
                throw e;
            }
            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // Always pairs with prepareFormat above, whatever the outcome.
            finishFormat(collector);
        }

        // When autoRender is false, the caller is left to render and place the caret. Here the
        // caret is initialized only after the modified views are rendered.
        if (autoRender) {
            renderDocument(modifiedViews, true);
            resolveSpecialCharacters(false);
            initCaret(showCaret);
        }
    }

    private void changePartialUpdateMode() {
        // The toggle's selected state mirrors the flag.
        mIsPartialUpdateEnabled = !mIsPartialUpdateEnabled;
        mLogger.info("Partial update mode: " + mIsPartialUpdateEnabled);
        mActionManager.setActionSelectedState(ActionCode.PARTIAL_UPDATE, mIsPartialUpdateEnabled);
    }

    private void changeEventLoggingMode() {
        // The flag flips even without an event logger. The action's selected state is only updated
        // when one exists.
        mIsEventLoggerEnabled = !mIsEventLoggerEnabled;
        mLogger.info("Event logging mode: " + mIsEventLoggerEnabled);
        if (mEventLogger != null) {
            mEventLogger.setEnable(mIsEventLoggerEnabled);
            mActionManager.setActionSelectedState(ActionCode.EVENT_PERFORMANCE_LOGGING, mIsEventLoggerEnabled);
        } else {
            mLogger.warn("Event logger is not available.");
        }
    }


    /**
     * Initialize caret.
     */
    protected void initCaret(boolean showCaret) {
        // Both null and EMPTY mean no caret yet, so a fresh initial position is placed.
        if (mCaret.getPosition() != null && !mCaret.getPosition().equals(TreePosition.EMPTY)) {
            // A position already exists. Check if it is part of the new view and update.
            handleCaret(showCaret);
        } else {
            // Place initial caret.
            setInitialCaretPosition();
        }
    }

    /**
     * Update the caret for the current document view. When the caret is visible, it should also
     * be scrolled into viewport.
     * When a text selection is available, it is updated according to the changed document.
     * @param showCaret             {@code true} if the caret is shown, {@code false} if not.
     */
    protected void handleCaret(boolean showCaret) {
        // The new cursor position is found before the selection is adjusted, and is then used for
        // scrolling.
        ViewTreePosition viewTreePosition = findNewCursorPosition();

        // update text selection. As operations extend/reduce positions of text selections
        // they have to be updated according to the positions at caret.
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        if (showCaret && selection != null) {
            // when the caret is hidden, it means that the view will not be scrolled into
            // viewport. In this case, the selection model has to be left unchanged.
            mTextSelectionHandler.handleTextSelection(selection);
        }

        // scroll to caret position.
        scrollTo(viewTreePosition, showCaret);
        if (showCaret) {
            showInitialCaretPosition();
        }
    }

    /**
     * Set the caret to the beginning of document view.
     */
    protected void setInitialCaretPosition() {
        // Only main content is searched. If there is no line, or the line has no start view, the
        // caret is set to EMPTY rather than left at a stale position.
        LineView line = ViewFinder.findFirstView(mDocumentView, LineView.class, VisitorTarget.MAIN_CONTENT);
        ContentView view = (line != null) ? getLineStart(line) : null;
        if (view != null) {
            placeCaretAtViewStartEnd(view, true);
        } else {
            mCaret.setPosition(TreePosition.EMPTY);
        }
    }


    protected void placeCaretAtViewStartEnd(ContentView view, boolean start) {
        if (view != null) {
            // In right-to-left views the visual start is the logical end, so the side is flipped.
            if (view.isRtl()) {
                start = !start;
            }
            if (start) {
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, 0) : new CaretPosition(view, 0, 0);
                position.setForceEditorFocus(true);
                setCaretPosition(position, false);
            } else {
                // Integer.MAX_VALUE asks for the position after the last character. Hyphen views
                // are given offset 0 even for the end.
                int offsetPT = view.isHyphenView() ? 0 : Integer.MAX_VALUE;
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, offsetPT) : calculateCaretPosition(view, offsetPT, true);
                // If no position can be calculated, the caret is left unchanged.
                if (position != null) {
                    position.setForceEditorFocus(true);
                    setCaretPosition(position, false);
                }
            }
        }
    }

    /**
     * Display the caret at the first position.
     */
    protected void showInitialCaretPosition() {
        showCaret(true);
    }

    protected void placeCaret() {

    }
    /**
     * Reset the caret.
     * This method migh be overriden by subclasses.
     */
    @SuppressWarnings("WeakerAccess")
    protected void resetCaret() {
        // remove any text and image selection
        mTextSelectionHandler.clearTextSelection();
        fireImageSelectionRemoved();
        // Clears the cached horizontal offset, table row and repeated view index, so the next
        // vertical move recomputes them from the new position.
        mCaret.resetInitialOffset();
        mCaret.resetRowIndex();
        mCaret.resetRepeatedViewIndex();
    }

    /**
     * Render the given document view.
     * Ths method may be overriden by subclasses.
     * @param modifiedViews The modified views.
     */
    protected void renderDocument(ModifiedViews modifiedViews, boolean reformat) {
        if (mRenderer != null) {
            // mark the renderer as pending while rendering
            mRenderer.setPending(true);

            mRenderer.setReadOnly(mReadOnly);
            if (mDocumentView != null && !mFormatterFactory.getFontMetricsManager().hasPendingRequests()) {
                if (modifiedViews != null) {
                    mEditor = mRenderer.renderPartially(mDocumentView, modifiedViews);
                } else {
                    mEditor = mRenderer.render(mDocumentView);
                }
                mActionManager.setEndUserEditor(isEndUserEditor());

                // fire an event that the document has been rendered
                fireDocumentRendered(mEditor);
                mRenderer.setPending(false);

                // Spell checking runs only after a reformat. Passing a null modifiedViews to it
                // covers a full render.
                if (reformat && mSpellCheckManager != null) {
                    mSpellCheckManager.check(mDocumentView, modifiedViews);
                }
            } else if (mDocumentView == null) {
                mRenderer.handleNullDocumentView();
            }
        }
    }


    // ### PUBLIC API


    /**
     * Sets the documents and opens the active one.
     * @param documents The document provider.
     */
    public void setDocuments(DocumentProvider documents) {
        // The provider must be set before the active document is opened, and the action state is
        // refreshed last.
        mDocumentSelection.setDocuments(documents);
        openSelectedDocument(mDocumentSelection.getActiveDocument());
        updateAvailableDocuments();
    }

    /**
     * Update available documents.
     */
    public void updateAvailableDocuments() {
        mActionManager.updateAvailableDocuments(mDocumentSelection.getDocumentProvider());
    }

    /**
     * Return the document provider.
     */
    public DocumentProvider getDocumentProvider() {
        return mDocumentSelection.getDocumentProvider();
    }


    /**
     * Return the user language.
     * @return The Language the user is using or NULL if no explicit language is set and the default should be applied.
     */
    public Language getUserLanguage() {
        return mUserLanguage;
    }

    /**
     * Set the user language.
     * @param userLanguage The Language to be applied or NULL if no explicit language is set and the default should be applied.
     */
    public void setUserLanguage(Language userLanguage) {
        mUserLanguage = userLanguage;
    }


    /**
     * Set the document default language. The language will be applied in case
     * the document does not yet have a language set.
     * @param language The language to be applied if necessary.
     */
    public void setDefaultDocumentLanguage(Language language) {
        mDefaultDocumentLanguage = language;
        // The default is always stored, but it only replaces the document language when none is
        // set yet.
        if (mDocumentLanguage == null) {
            setDocumentLanguage(language);
        }
    }

    /**
     * Set the document language.
     * @param language The document language.
     *                 If this parameter is not {@code null} the language is applied.
     */
    protected void setDocumentLanguage(Language language) {
        // A null language is ignored and the current language stays in effect.
        if (language != null) {
            mDocumentLanguage = language;
            mFormatterConfiguration.setDefaultLanguage(language);
            updateValidationLanguage();
            // The configuration is changed first and then pushed to an existing formatter. Without
            // a formatter, the configuration alone carries the change.
            if (mFormatter != null) {
                mFormatter.updateConfiguration(mFormatterConfiguration);
            }
            mAutoCorrection.preload(language);
        }
    }

    /**
     * Update validation language, if available.
     */
    private void updateValidationLanguage() {
        if (mValidationManager != null) {
            // Validation uses the UI contribution language, which need not be the language just
            // set.
            mValidationManager.setLanguage(getUIContributionLanguage());
        }
    }

    /**
     * Gets the roles of the current user (i.e. for context specific rendering / document handling).
     * @return The roles of the current user.
     */
    public String[] getUserRoles() {
        return mUserRoles;
    }

    /**
     * Set the user's roles.
     * @param userRoles The roles of the current user or NULL if nu user roles ar set.
     */
    public void setUserRoles(String[] userRoles) {
        // The field falls back to EMPTY for null, but the context and listeners receive the
        // argument as passed.
        mUserRoles = userRoles == null ? UserRolesContext.EMPTY : userRoles;
        // Popping before pushing replaces the roles context, so repeated calls do not stack
        // entries.
        ContextRegistry.getInstance().pop(UserRolesContext.class);
        ContextRegistry.getInstance().push(UserRolesContext.class, new UserRolesContext(userRoles));
        fireUserRolesLoaded(userRoles);
    }

    /**
     * Returns if the current documents has been modified since the last "save" command.
     * @return {@code true} if the document has been changed, {@code false} if it hasn't changed.
     */
    public boolean isDocumentModified() {
        // A new document counts as modified even when there is nothing to undo.
        if (!isDocumentNew() && !mUndoManager.isDocumentModified()) {
            return false;
        }
        return true;
    }

    /**
     * Returns if the document is new, e.g. just has been created using "add document".
     * @return {@code true} if the current document is new, {@code false} if it is an existing document.
     */
    public boolean isDocumentNew() {
        return mDocumentNew;
    }

    /**
     * Returns the title of the next undo action depending on the current state.
     * @return An i18n title (e.g. "undo add table").
     */
    public String getUndoTitle() {
        return mUndoManager.getUndoTitle();
    }

    /**
     * Returns the title of the next redo action depending on the current state.
     * @return An i18n title (e.g. "redo add table").
     */
    public String getRedoTitle() {
        return mUndoManager.getRedoTitle();
    }

    /**
     * Returns the document.
     * @return The document.
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * Returns the element root of the document or NULL if no document is loaded.
     * @return The root.
     */
    protected Element getRoot() {
        return mDocument == null ? null : mDocument.getRoot();
    }

    /**
     * Returns the document view.
     * @return The document view.
     */
    public DocumentView getDocumentView() {
        return mDocumentView;
    }

    /**
     * Returns the document's editor or NULL if no editor is available.
     * @return The editor.
     */
    protected AbstractEditor getEditor() {
        return mEditor;
    }

    /**
     * Returns the current view (content view) or NULL if no current view exists.
     * @return The current view.
     */
    public ContentView getCurrentView() {
        return mCurrentView;
    }

    /**
     * Returns the line view at the current caret position or NULL if no caret position is set.
     * @return the line view at caret.
     */
    public LineView getCurrentLine() {
        return ViewFinder.getParentLineView(mCurrentView);
    }

    /**
     * @return The logger.
     */
    protected Logger getLogger() {
        return mLogger;
    }

    /**
     * @return The caret.
     */
    protected Caret getCaret() {
        return mCaret;
    }

    /**
     * Returns the current action (e.g. applied when a dialog should be shown.
     * @return The current action or NULL if no action has been set.
     */
    protected Enum getCurrentAction() {
        return mCurrentAction;
    }

    /**
     * Returns the current action's parameter.
     * @return The parameter of the current action or NULL if no action parameter has been sed.
     */
    protected Object getCurrentActionParameter() {
        return mCurrentActionParameter;
    }

    /**
     * Sets the current action to be applied.
     * @param action The action to select.
     * @param parameter The action's parameter (may be NULL).
     */
    protected void setCurrentAction(Enum action, Object parameter) {
        mCurrentAction = action;
        mCurrentActionParameter = parameter;
    }

    /**
     * Return spell check manager instance.
     * @return The spell check manager or {@code null} if none is available.
     */
    public SpellCheckManager getSpellCheckManager() {
        return mSpellCheckManager;
    }


    /**
     * Return the element operator to be used by the controller.
     * A new operator is created if none exists or the existing one is outdated.
     * @return The element operator.
     */
    protected ElementOperator getElementOperator() {
        // The cached operator is rebuilt when none exists or it no longer fits the current
        // document.
        if (shouldCreateElementOperator()) {
            mElementOperator = createElementOperator(mDocument, getRoot(), isResolvingEnabled());
        }
        return mElementOperator;
    }


    private boolean shouldCreateElementOperator() {
        if (mElementOperator == null) {
            return true;
        }
        if (mElementOperator.isOutDated(mDocument)) {
            return true;
        }
        return false;
    }

    protected ElementOperator createElementOperator(Document document, Element root, boolean resolveParts) {
        return new ElementOperator(document, root, resolveParts);
    }


    /**
     * Returns the span at the current caret position or NULL if no current span exists.
     * @return The span at current position.
     */
    protected Span getCurrentSpan() {
        Element result = getCurrentElement();
        return (result instanceof Span) ? (Span) result : null;
    }

    /**
     * Returns the element at the current caret position.
     * @return The element at current position.
     */
    public Element getCurrentElement() {
        TreePosition position = mCaret.getPosition();
        if (position != null) {
            return position.resolve(mDocument, true);
        }
        return null;
    }


    /**
     * Return if the caret is shown or not.
     * @return {@code true} if the caret is hidden, {@code false} if the caret is visible.
     */
    boolean isCaretHidden() {
        return mCaret.isHidden();
    }

    /**
     * Return if the focus is on the editor content. The focus could also be in the
     * table cell editor or any other edit field or field content.
     * @return {@code true} if the editor's body has the focus.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isEditorContentFocused() {
        return getFocusHandler().isEditorFocused();
    }

    /**
     * Returns if an image is selected.
     * @return <code>true</code> if an image is selected, <code>false</code> if not.
     */
    protected boolean isImageSelected() {
        if (!isDocumentAvailable()) {
            return false;
        }
        return mCaret.isImageSelected(mDocument);
    }


    /**
     * Display the caret, e.g. when the user clicked on a text position.
     * @param autoScroll Flag indicating if the caret position should be scrolled into view.
     */
    protected void showCaret(boolean autoScroll) {
        // Acts only when there is a position and the caret is hidden. The existing selection is
        // kept while the caret is re-placed.
        if (!mCaret.getPosition().equals(TreePosition.EMPTY) && mCaret.isHidden()) {
            mCaret.setHidden(false);
            mCaret.setAutoScroll(autoScroll);
            setCaretPosition(mCaret.getPosition(), mTextSelectionHandler.isSelected());
        }
    }


    /**
     * Returns the cached horizontal offset of the caret relative to the parent valid position.
     * The initial offset within the cursor is cached in order to have it equal when the cursor goes up/down.
     * @return the offset in pt of the caret in the current position.
     *         If no cached offset exists and no current view exists, 0 is returned.
     */
    int evaluateInitialCaretOffset() {
        int result = 0;
        // -1 means no cached offset. The offset is the view's absolute left plus the width of the
        // text before the caret. For example, a left of 72pt plus 15pt of text caches 87. If the
        // view cannot be resolved, 0 is returned and nothing is cached, so the next call tries
        // again.
        if (mCaret.getInitialOffset() == -1) {
            ParentedView view = mCaret.getViewPosition().resolve(mDocumentView);
            if (view != null) {
                result = ViewPropertiesHandler.getAbsoluteLeft(view);
                if (view instanceof ContentView) {
                    result += calculateStringWidth((ContentView) view, 0, mCaret.getViewPosition().getOffset());
                }
                mCaret.setInitialOffset(result);
            }
        } else {
            result = mCaret.getInitialOffset();
        }
        return result;
    }

    /**
     * Returns the cached row index within a table of the caret.
     * @return the row index within the table or -1 if no position exists or the caret is not in a table.
     */
    int evaluateCaretRowIndex() {
        Table.TablePosition result = null;
        CellView cell = ViewFinder.getParentCellView(mCurrentView);
        if (cell != null) {
            TableView parent = ViewFinder.getParentTableView(cell);
            if (mCaret.getTablePosition() == null) {
                result = parent.getCellPosition(cell);
            } else {
                // A missing row span counts as 1.
                Integer rowSpan = cell.getProperty(FormatterStyleProperties.ROW_SPAN);
                if (rowSpan == null) {
                    rowSpan = 1;
                }
                // Inside a cell spanning several rows, the cached position is kept instead of the
                // cell's own position, so moving up or down through the merged cell keeps the row
                // the caret came from.
                if (rowSpan > 1) {
                    result = mCaret.getTablePosition();
                } else {
                    result = parent.getCellPosition(cell);
                }
            }
        }
        // Outside a table, null is stored, which clears the cached position, and -1 is returned.
        mCaret.setTablePosition(result);
        return (result == null) ? -1 : result.getRow();
    }


    @Override
    public ElementInfo getElementInfo(ParentedView view) {
        return mFormatterListener.getElementInfo(view);
    }

    /**
     * Compare two views if they relate to the same element within view tree.
     * @param first     the first view.
     * @param second    the second view.
     * @return      {@code true} if element is same, {@code false} if the are different elements or
     *              if one of the given arguments is {@code null}.
     */
    protected boolean isSameElement(ParentedView first, ParentedView second) {
        if (first == null || second == null) {
            return false;
        } else {
            // Compares element identity, not equality.
            if (getElementInfo(first).getElement() == getElementInfo(second).getElement()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns all views of a given span.
     * @param span The span to be used.
     * @return The views (aka text snippets) of the span.
     */
    public List<ParentedView> getSpanViews(Span span) {
        // Uses the caret's repeated view index, so results follow the part instance the caret is
        // in.
        return getSpanViews(span, mCaret.getRepeatedViewIndex());
    }

    /**
     * Returns all views of a given span.
     * @param span The span to be used.
     * @param repeatedViewIndex The repeated view index.
     * @return The views (aka text snippets) of the span.
     */
    protected List<ParentedView> getSpanViews(Span span, int repeatedViewIndex) {
        return mFormatterListener.getSpanViews(span, repeatedViewIndex);
    }

    /**
     * Returns all views of a given element.
     * @param element The element to be used.
     * @return The views (aka text snippets) of the element.
     */
    public List<? extends ParentedView> getElementViews(Element element) {
        return  mFormatterListener.getElementViews(element, null);
    }

    /**
     * Returns all views of a given element.
     * @param element the element to be used.
     * @param instance  the part instance.
     * @return The views (aka text snippets) of the element.
     */
    public List<? extends ParentedView> getElementViews(Element element, AbstractPartInstance instance) {
        return  mFormatterListener.getElementViews(element, instance);
    }
    /**
     * Returns the content views (metadata for strings) which belong to the same span (e.g. splitted as
     * line break occurred).
     * @param original The view to consider.
     * @return The views.
     */
    protected List<? extends ParentedView> getViews(ParentedView original) {
        return mFormatterListener.getViews(original);
    }

    /**
     * Returns the inline object view for a given content view.
     * @param original The content view.
     * @return The inline object view or NULL if no inline object view exists.
     */
    protected InlineObjectView getInlineObjectView(ParentedView original) {
       return mFormatterListener.getInlineObjectView(original);
    }


    /**
     * Returns the index of a given line view within all views.
     * @param view the line view to be retrieved.
     * @return The index of the view.
     */
    int getElementViewIndex(ParentedView view) {
        return mFormatterListener.getElementViewIndex(view);
    }


    /**
     * Returns the content view index of a given view within the line.
     * @param contentView The content view to be retrieved.
     * @return The index of the view within all content views of line (including inline object views)
     *         or -1 if the index could not be retrieved.
     */
    int getContentViewIndex(ContentView contentView) {
        return mFormatterListener.getContentViewIndex(contentView);
    }


    /**
     * Returns the last content view of a span regarding all last views of latest part instance.
     * @param span                  the span to be found.
     * @return  The last view of the span or {@code null} if no text was found in span.
     */
    public ContentView getSpanLastView(Span span) {
        return mFormatterListener.getSpanLastView(span);
    }

    /**
     * Turns the pending style for the next typed character into a real span at the caret. Without
     * a pending style this does nothing and returns the parent operation as given.
     */
    Operation applySelectedStyles(Operation parentOperation) {
        if (mChangeStyleValue != null) {
            // The span is built with no parent and is only attached by the insert operation below.
            // The style builder must know its span before it is built.
            Span.Builder spanBuilder = Span.builder(null);
            mChangeStyleValue.setElement((Span) spanBuilder.getBuiltInstance());
            Span span = (Span) spanBuilder.setStyle((Style) mChangeStyleValue.build()).build();
            // The new span gets an empty text child so it has somewhere for the typed character to
            // go.
            Text.builder(span).build();
            try {
                if (parentOperation == null) {
                    // With no parent operation, the insert is not executed here. The unwound
                    // operation is handed to the caller to execute.
                    ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span, getCurrentInstance());
                    return operation.unwind();
                } else {
                    ComplexOperation result;
                    if (parentOperation instanceof ComplexOperation) {
                        result = (ComplexOperation) parentOperation;
                    } else {
                        // A non-complex parent is wrapped. If the parent has already run, the
                        // wrapper is executed on the document before the parent is added, so the
                        // wrapper's executed state matches its content.
                        result = new ComplexOperation(false);
                        if (parentOperation.isExecuted()) {
                            result.execute(mDocument);
                            result.addOperation(parentOperation);
                        }
                    }
                    // Once the combined operation has run, the insert must run at once and the
                    // caret must move to its after-position. Otherwise the caret would point into
                    // the tree as it was before the insert.
                    if (result.isExecuted()) {
                        ComplexOperation operation =
                                getElementOperator().insertSpan(mCaret.getPosition(), span, getCurrentInstance());
                        // Records the caret position from before the insertion on the insert
                        // operation.
                        operation.setBefore(getCaretPosition());
                        operation.execute(mDocument);
                        mCaret.setPosition(operation.getAfterPosition());
                        result.addOperation(operation);
                    } else {
                        // If nothing has run yet, the insert is only queued and runs later with
                        // the rest of the combined operation.
                        ComplexOperation operation =
                                getElementOperator().insertSpan(mCaret.getPosition(), span, getCurrentInstance());
                        operation.setBefore(getCaretPosition());
                        result.addOperation(operation);
                    }
                    return result;
                }
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }
        return parentOperation;
    }

}
