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

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    private Logger mLogger;
    private Language mUserLanguage;
    private String[] mUserRoles = UserRolesContext.EMPTY;
    protected Document mDocument;
    private DocumentView mDocumentView;
    private final FormatterFactory mFormatterFactory;
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    protected ContentRenderer mRenderer;
    private SpellCheckManager mSpellCheckManager;
    protected final UndoManager mUndoManager;
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    private Formatter mFormatter;
    protected final FormatterConfiguration mFormatterConfiguration;
    private AbstractEditor mEditor;
    private SpanStyle.Builder mChangeStyleValue;
    private MouseEventHandler mMouseHandler;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    protected final ActionStateManager mActionManager;
    private ElementOperator mElementOperator;
    private final DocumentSelectionManager mDocumentSelection;
    /**
     * Partial reformatting is on by default; changePartialUpdateMode switches it.
     */
    private boolean mIsPartialUpdateEnabled = true;
    private boolean mViewRecyclingEnabled = true;
    private final EventLogger mEventLogger;
    private boolean mIsEventLoggerEnabled = false;
    protected AbstractValidationManager mValidationManager;
    private Language mDocumentLanguage;
    private Language mDefaultDocumentLanguage;
    private boolean mReadOnly;
    private boolean mDocumentNew = false;
    private Enum mCurrentAction;
    private Object mCurrentActionParameter;
    private final AutoCorrectionSupport mAutoCorrection;

    /**
     * Reformats only around the first span under the position, then merges the changed views into
     * the current document view. With autoRender false, rendering, special characters and the
     * caret are left to the caller.
     */
    protected void reformatDocumentPartially(TreePosition position, boolean showCaret, boolean autoRender)
            throws UnsupportedPartialFormattingException {
        final Element element = position.resolve(mDocument);
        final Span modifiedSpan = ElementFinder.findFirstSpan(element);
        // A change that leaves no span below the position cannot be reformatted partially.
        if (modifiedSpan == null) {
            throw new UnsupportedPartialFormattingException("Current operation did not modify a span");
        }

        final ReformatManager reformatManager = mFormatter.getReformatManager();
        final DocumentView originalFormattedDoc = mDocumentView;
        PartialReformatHelper.prepareReformatManager(reformatManager, modifiedSpan, originalFormattedDoc,
                mViewRecyclingEnabled);
        // drop the registered views of the paragraph containing the modified span, in its language context
        final Par par = (Par) modifiedSpan.getParentContentElement();
        final Language elementLanguage = ElementFinder.getElementLanguage(par, getCurrentInstance());
        // The language context is pushed only when the paragraph has a language, and the pop in
        // the finally block uses the same test, so the registry stack stays balanced when
        // unregistering fails.
        if (elementLanguage != null) {
            LanguageContext languageContext = new LanguageContext(elementLanguage);
            ContextRegistry.getInstance().push(LanguageContext.class, languageContext);
        }
        try {
            mFormatterListener.unregisterParSpans(par);
            mFormatterListener.unregisterElement(par);
        } finally {
            if (elementLanguage != null) {
                ContextRegistry.getInstance().pop(LanguageContext.class);
            }
        }

        fireReformattingStarted(false);

        final ModifiedViews modifiedViews = new ModifiedViews();
        final ContextExceptionCollector collector = prepareFormat(true);
        final ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // The views a mouse selection started from may be replaced by the reformat, so the stored
        // selection start is dropped.
        if (mMouseHandler != null) {
            mMouseHandler.resetTextSelectionStart();
        }

        try {
            try {
                formatDocumentQuietly(true);
                PartialReformatHelper.replaceModifiedViews(reformatManager, originalFormattedDoc, mDocumentView,
                        modifiedViews, mSpellCheckManager == null ? null : mSpellCheckManager::fireParagraphViewReplaced);
                checkPartialFormattingSuccessful(originalFormattedDoc, collector, (List) reformatManager.getReformatIds());
            } finally {
                reformatManager.disable();
                reformatManager.cleanAfterReformat();
                // The partial result has been merged into the original view tree, so the
                // controller keeps pointing at that tree, even when formatting or the success
                // check throws.
                mDocumentView = originalFormattedDoc;

                // Listeners get the finished event from the finally block, so every started event
                // from this method is matched even when formatting throws.
                fireReformattingFinished(ReformatManager.ReformatType.PARTIAL_REFORMAT);
            }
        } catch (FormatterException e) {
            handleFormatterException(e, contextExceptionHandler, collector);
        } catch (RuntimeException e) {
            // Unexpected runtime failures are turned into the checked exception this method
            // declares, so the caller sees them the same way as an unsupported change.
            throw new UnsupportedPartialFormattingException(e.getMessage(), e);
        } catch (Throwable e) {
            // An UnsupportedPartialFormattingException raised inside the try is passed on
            // unchanged; every other Throwable is reported through the context exception handler
            // and not rethrown.
            if (e instanceof UnsupportedPartialFormattingException) {
                throw e;
            }

            handleException(new FormatterThrowableException(e), contextExceptionHandler);
        } finally {
            // Always pairs with prepareFormat(true), also after an exception has been handled.
            finishFormat(collector);
        }

        if (autoRender) {
            renderDocument(modifiedViews, true);
            resolveSpecialCharacters(false);
            initCaret(showCaret);
        }
    }

    private void changePartialUpdateMode() {
        mIsPartialUpdateEnabled = !mIsPartialUpdateEnabled;
        mLogger.info("Partial update mode: " + mIsPartialUpdateEnabled);
        mActionManager.setActionSelectedState(ActionCode.PARTIAL_UPDATE, mIsPartialUpdateEnabled);
    }

    private void changeEventLoggingMode() {
        // The flag is toggled even when no event logger exists; the action state is updated only
        // when one does.
        mIsEventLoggerEnabled = !mIsEventLoggerEnabled;
        mLogger.info("Event logging mode: " + mIsEventLoggerEnabled);
        if (mEventLogger != null) {
            mEventLogger.setEnable(mIsEventLoggerEnabled);
            mActionManager.setActionSelectedState(ActionCode.EVENT_PERFORMANCE_LOGGING, mIsEventLoggerEnabled);
        } else {
            mLogger.warn("Event logger is not available.");
        }
    }

    protected void initCaret(boolean showCaret) {
        // A caret with no position or the EMPTY position is placed at the start of the first
        // main-content line; otherwise it is kept and shown again.
        if (mCaret.getPosition() != null && !mCaret.getPosition().equals(TreePosition.EMPTY)) {
            handleCaret(showCaret);
        } else {
            setInitialCaretPosition();
        }
    }

    protected void handleCaret(boolean showCaret) {
        ViewTreePosition viewTreePosition = findNewCursorPosition();
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        // The text selection is re-applied only when the caret is to be shown.
        if (showCaret && selection != null) {
            mTextSelectionHandler.handleTextSelection(selection);
        }

        scrollTo(viewTreePosition, showCaret);
        if (showCaret) {
            showInitialCaretPosition();
        }
    }

    protected void setInitialCaretPosition() {
        LineView line = ViewFinder.findFirstView(mDocumentView, LineView.class, VisitorTarget.MAIN_CONTENT);
        ContentView view = line == null ? null : getLineStart(line);
        if (view != null) {
            placeCaretAtViewStartEnd(view, true);
        } else {
            // With no line to place it in, the caret gets the EMPTY position, which showCaret then
            // ignores.
            mCaret.setPosition(TreePosition.EMPTY);
        }
    }

    protected void placeCaretAtViewStartEnd(final ContentView view, final boolean start) {
        if (view != null) {
            boolean atViewStart = start;
            // In a right-to-left view the logical start and end swap, so the requested side is
            // flipped.
            if (view.isRtl()) {
                atViewStart = !atViewStart;
            }
            if (atViewStart) {
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, 0) : new CaretPosition(view, 0, 0);
                position.setForceEditorFocus(true);
                setCaretPosition(position, false);
            } else {
                // Integer.MAX_VALUE asks for the position after the last character; hyphen views
                // use offset 0 for the end too.
                int offsetPT = view.isHyphenView() ? 0 : Integer.MAX_VALUE;
                CaretPosition position = view.maintainsFocus() ?
                        CaretPosition.fromInlineObject(view, offsetPT) :
                        calculateCaretPosition(view, offsetPT, true);
                // calculateCaretPosition may return null, in which case the caret stays where it
                // was.
                if (position != null) {
                    position.setForceEditorFocus(true);
                    setCaretPosition(position, false);
                }
            }
        }
    }

    protected void showInitialCaretPosition() {
        showCaret(true);
    }

    protected void placeCaret() {
    }

    protected void resetCaret() {
        mTextSelectionHandler.clearTextSelection();
        fireImageSelectionRemoved();
        mCaret.resetInitialOffset();
        mCaret.resetRowIndex();
        mCaret.resetRepeatedViewIndex();
    }

    protected void renderDocument(final ModifiedViews modifiedViews, final boolean reformat) {
        if (mRenderer != null) {
            mRenderer.setPending(true);
            mRenderer.setReadOnly(mReadOnly);

            // While there is no document view or font metrics are still pending, nothing is
            // rendered and the renderer stays pending.
            if (mDocumentView == null || mFormatterFactory.getFontMetricsManager().hasPendingRequests()) {
                if (mDocumentView == null) {
                    mRenderer.handleNullDocumentView();
                }
            } else {
                // A null modifiedViews means a full render; otherwise only the changed views are
                // rendered.
                if (modifiedViews != null) {
                    mEditor = mRenderer.renderPartially(mDocumentView, modifiedViews);
                } else {
                    mEditor = mRenderer.render(mDocumentView);
                }

                mActionManager.setEndUserEditor(isEndUserEditor());
                fireDocumentRendered(mEditor);
                mRenderer.setPending(false);
                // Spell checking runs only after a reformat, not after a plain re-render.
                if (reformat && mSpellCheckManager != null) {
                    mSpellCheckManager.check(mDocumentView, modifiedViews);
                }
            }
        }
    }

    public void setDocuments(DocumentProvider documents) {
        mDocumentSelection.setDocuments(documents);
        openSelectedDocument(mDocumentSelection.getActiveDocument());
        updateAvailableDocuments();
    }

    public void updateAvailableDocuments() {
        mActionManager.updateAvailableDocuments(mDocumentSelection.getDocumentProvider());
    }

    public DocumentProvider getDocumentProvider() {
        return mDocumentSelection.getDocumentProvider();
    }

    public Language getUserLanguage() {
        return mUserLanguage;
    }

    public void setUserLanguage(Language userLanguage) {
        mUserLanguage = userLanguage;
    }

    public void setDefaultDocumentLanguage(Language language) {
        mDefaultDocumentLanguage = language;

        // Only called with a null current language here, so an explicitly set document language is
        // never overwritten.
        if (mDocumentLanguage == null) {
            // the default is only applied while no document language has been set
            setDocumentLanguage(language);
        }
    }

    protected void setDocumentLanguage(Language language) {
        // A null language is ignored and the current language kept.
        if (language != null) {
            mDocumentLanguage = language;

            mFormatterConfiguration.setDefaultLanguage(language);
            updateValidationLanguage();
            // The formatter only exists after a document has been formatted; before that, the
            // configuration alone carries the language.
            if (mFormatter != null) {
                mFormatter.updateConfiguration(mFormatterConfiguration);
            }

            mAutoCorrection.preload(language);
        }
    }

    private void updateValidationLanguage() {
        if (mValidationManager != null) {
            mValidationManager.setLanguage(getUIContributionLanguage());
        }
    }

    public String[] getUserRoles() {
        return mUserRoles;
    }

    public void setUserRoles(String[] userRoles) {
        // The field never holds null; null is stored as UserRolesContext.EMPTY.
        mUserRoles = userRoles == null ? UserRolesContext.EMPTY : userRoles;

        // The previous roles context is popped before the new one is pushed, so repeated calls
        // replace the context instead of stacking it.
        ContextRegistry.getInstance().pop(UserRolesContext.class);
        ContextRegistry.getInstance().push(UserRolesContext.class, new UserRolesContext(userRoles));
        fireUserRolesLoaded(userRoles);
    }

    public boolean isDocumentModified() {
        // A new document counts as modified even with an empty undo history.
        return isDocumentNew() || mUndoManager.isDocumentModified();
    }

    public boolean isDocumentNew() {
        return mDocumentNew;
    }

    public String getUndoTitle() {
        return mUndoManager.getUndoTitle();
    }

    public String getRedoTitle() {
        return mUndoManager.getRedoTitle();
    }

    public Document getDocument() {
        return mDocument;
    }

    protected Element getRoot() {
        return mDocument == null ? null : mDocument.getRoot();
    }

    public DocumentView getDocumentView() {
        return mDocumentView;
    }

    public ContentView getCurrentView() {
        return mCurrentView;
    }

    public LineView getCurrentLine() {
        return ViewFinder.getParentLineView(mCurrentView);
    }

    protected AbstractEditor getEditor() {
        return mEditor;
    }

    protected Logger getLogger() {
        return mLogger;
    }

    protected Caret getCaret() {
        return mCaret;
    }

    protected Enum getCurrentAction() {
        return mCurrentAction;
    }

    protected Object getCurrentActionParameter() {
        return mCurrentActionParameter;
    }

    protected void setCurrentAction(Enum action, Object parameter) {
        mCurrentAction = action;
        mCurrentActionParameter = parameter;
    }

    public SpellCheckManager getSpellCheckManager() {
        return mSpellCheckManager;
    }

    protected ElementOperator getElementOperator() {
        // The operator is created lazily and rebuilt whenever it reports itself out of date for
        // the current document.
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

    protected ElementOperator createElementOperator(final Document document, final Element root,
                                                    final boolean resolveParts) {
        return new ElementOperator(document, root, resolveParts);
    }

    protected Span getCurrentSpan() {
        Element result = getCurrentElement();
        return result instanceof Span ? (Span) result : null;
    }

    public Element getCurrentElement() {
        TreePosition position = mCaret.getPosition();
        if (position != null) {
            return position.resolve(mDocument, true);
        }
        return null;
    }

    boolean isCaretHidden() {
        return mCaret.isHidden();
    }

    boolean isEditorContentFocused() {
        return getFocusHandler().isEditorFocused();
    }

    protected boolean isImageSelected() {
        if (!isDocumentAvailable()) {
            return false;
        } else {
            return mCaret.isImageSelected(mDocument);
        }
    }

    protected void showCaret(boolean autoScroll) {
        // Acts only on a hidden caret with a real position, so repeated calls do nothing.
        if (!mCaret.getPosition().equals(TreePosition.EMPTY) && mCaret.isHidden()) {
            mCaret.setHidden(false);
            mCaret.setAutoScroll(autoScroll);
            setCaretPosition(mCaret.getPosition(), mTextSelectionHandler.isSelected());
        }
    }

    int evaluateInitialCaretOffset() {
        final int result;
        // -1 marks the offset as not yet computed; once computed it is cached until resetCaret
        // clears it. Example: view left 120 and text before the caret 40 wide give 160.
        if (mCaret.getInitialOffset() == -1) {
            ParentedView view = mCaret.getViewPosition().resolve(mDocumentView);
            if (view != null) {
                int left = ViewPropertiesHandler.getAbsoluteLeft(view);
                if (view instanceof ContentView) {
                    int width = calculateStringWidth(
                            (ContentView) view,
                            0,
                            mCaret.getViewPosition().getOffset()
                    );
                    left += width;
                }

                result = left;
                mCaret.setInitialOffset(result);
            } else {
                result = 0;
            }

        } else {
            result = mCaret.getInitialOffset();
        }

        return result;
    }

    /**
     * Returns the caret's table row and stores the table position in the caret; outside a table
     * the stored position becomes null and -1 is returned.
     */
    int evaluateCaretRowIndex() {
        final Table.TablePosition result;
        CellView cell = ViewFinder.getParentCellView(mCurrentView);
        if (cell != null) {
            TableView parent = ViewFinder.getParentTableView(cell);
            if (mCaret.getTablePosition() == null) {
                result = parent.getCellPosition(cell);
            } else {
                Integer rowSpan = (Integer) cell.getProperty(FormatterStyleProperties.ROW_SPAN);
                if (rowSpan == null) {
                    rowSpan = 1;
                }

                // A cell spanning several rows keeps the stored table position instead of the
                // cell's own position; a missing ROW_SPAN counts as one row.
                if (rowSpan > 1) {
                    result = mCaret.getTablePosition();
                } else {
                    result = parent.getCellPosition(cell);
                }
            }
        } else {
            result = null;
        }

        mCaret.setTablePosition(result);
        return result == null ? -1 : result.getRow();
    }

    @Override
    public ElementInfo getElementInfo(ParentedView view) {
        return mFormatterListener.getElementInfo(view);
    }

    protected boolean isSameElement(ParentedView first, ParentedView second) {
        if (first == null || second == null) {
            return false;
        }
        // Compares by identity: two views match only if they come from the very same element; a
        // null view never matches.
        return getElementInfo(first).getElement() == getElementInfo(second).getElement();
    }

    /**
     * Uses the caret's repeated view index to pick the views of the span.
     */
    public List<ParentedView> getSpanViews(Span span) {
        return getSpanViews(span, mCaret.getRepeatedViewIndex());
    }

    protected List<ParentedView> getSpanViews(Span span, int repeatedViewIndex) {
        return mFormatterListener.getSpanViews(span, repeatedViewIndex);
    }

    public List<? extends ParentedView> getElementViews(Element element) {
        return mFormatterListener.getElementViews(element, null);
    }

    public List<? extends ParentedView> getElementViews(Element element, AbstractPartInstance instance) {
        return mFormatterListener.getElementViews(element, instance);
    }

    protected List<? extends ParentedView> getViews(ParentedView view) {
        return mFormatterListener.getViews(view);
    }

    protected InlineObjectView getInlineObjectView(ParentedView original) {
        return mFormatterListener.getInlineObjectView(original);
    }

    int getElementViewIndex(ParentedView view) {
        return mFormatterListener.getElementViewIndex(view);
    }

    int getContentViewIndex(ContentView view) {
        return mFormatterListener.getContentViewIndex(view);
    }

    public ContentView getSpanLastView(Span span) {
        return mFormatterListener.getSpanLastView(span);
    }

    /**
     * Inserts a span carrying the pending style at the caret, if one is set. Without a parent
     * operation the insertion is returned unwound; otherwise it is added to the parent, or to a
     * new ComplexOperation that wraps it.
     */
    Operation applySelectedStyles(Operation parentOperation) {
        Operation result = parentOperation;
        if (mChangeStyleValue != null) {
            Span.Builder spanBuilder = Span.builder(null);
            // The style gets its element set before the span is built, so it refers to the span
            // that will carry it.
            mChangeStyleValue.setElement((Span) spanBuilder.getBuiltInstance());
            Span span = spanBuilder.setStyle(mChangeStyleValue.build()).build();
            Text.builder(span).build();

            try {
                if (parentOperation == null) {
                    ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span,
                            getCurrentInstance());
                    result = operation.unwind();
                } else {
                    final ComplexOperation complexOperation;
                    if (parentOperation instanceof ComplexOperation) {
                        complexOperation = (ComplexOperation) parentOperation;
                    } else {
                        complexOperation = new ComplexOperation(false);
                        if (parentOperation.isExecuted()) {
                            // Executing the empty wrapper marks it executed, so that it matches
                            // the already executed parent before the parent is added to it.
                            complexOperation.execute(mDocument);
                            complexOperation.addOperation(parentOperation);
                        }
                    }

                    // An executed wrapper runs the insertion right away and moves the caret after
                    // it; a wrapper that is not executed only queues it with its before position.
                    if (complexOperation.isExecuted()) {
                        ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span,
                                getCurrentInstance());
                        operation.setBefore(getCaretPosition());
                        operation.execute(mDocument);
                        mCaret.setPosition(operation.getAfterPosition());

                        complexOperation.addOperation(operation);
                    } else {
                        ComplexOperation operation = getElementOperator().insertSpan(mCaret.getPosition(), span,
                                getCurrentInstance());
                        operation.setBefore(getCaretPosition());
                        complexOperation.addOperation(operation);
                    }
                    result = complexOperation;

                }
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }
        return result;
    }
}
