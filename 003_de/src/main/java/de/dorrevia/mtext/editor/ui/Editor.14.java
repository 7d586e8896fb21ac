package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.DocumentTreeWalker;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextExplainCanceledException;
import de.dorrevia.mtext.editor.model.MleMarkEnd;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParentedElement;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.SpellcheckerEngineListener;
import de.dorrevia.mtext.editor.model.SpellcheckerRunnable;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.ui.dialog.IBulletSettingsDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFieldDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFontDialog;
import de.dorrevia.mtext.editor.ui.dialog.IParagraphDialog;
import de.dorrevia.mtext.editor.ui.dialog.IPictureDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.ISymbolDialog;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.ViewFactoryColors;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.NamedThread;
import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class Editor
    extends AbstractWindow
    implements IEditorWindow, IProgressParent, IFavouritesLoadedListener
{
    /**
     * Background timer that triggers auto-save; it is started by createAutoSaveThread and stopped
     * by disposeAutoSaveThread.
     */
    private class AutoSaveThread
        extends NamedThread
    {
        private final long mAutoSaveInterval;

        public AutoSaveThread(long autoSaveInterval) {
            mAutoSaveInterval = autoSaveInterval;
        }

        public void run() {
            try {
                // Posts one AutoSaveRunnable to the event queue per interval, in milliseconds, and
                // runs until the thread is interrupted. Saving itself happens on the event thread,
                // not here.
                while (true) {
                    Thread.sleep(mAutoSaveInterval);
                    EventQueue.invokeLater(new AutoSaveRunnable());
                }
            }
            catch (InterruptedException ie) {
            }
        }
    }

    /** Set once MLE mode has been entered. */
    private boolean mDirtyFromMle;

    EditorView mEditorView;
    private EditorInput mEditorInput;
    private Ruler mHorzRuler;
   protected IParagraphDialog mParagraphDialog;
    private ParagraphIndents mCurrentIndents = new ParagraphIndents();

    private IFontDialog mFontDialog;
    private ISearchDialog mSearchDialog;
    private ISearchDialogListener mSearchDialogListener;
    private IFieldDialog mFieldDialog;
    private IBulletSettingsDialog mBulletDialog;
    private IPictureDialog mPictureDialog;
    private ISymbolDialog mSymbolDialog;

    /** Default cursor of the frame. */
    private CursorShape mCursorShape = CursorShape.DEFAULT_CURSOR;
    private SpellcheckerRunnable mSpellcheck;

    private volatile ArrayList mListeners;

    private SpellcheckerEngineListener mSpellEngineListener = new SpellcheckerListener();

    /** Stores the last configured document. Used to detect whether formatting options have
     * to be reapplied to document. */
    private Document mLastConfigured = null;

    /** File that belongs to the edited document, if any. */
    File mEditedFile;

    private IEditorExtension mEditorExtension;
    private IPreviewExtension mPreviewExtension;

    /** Thread that performs actions that should be executed asynchronously. */
    private AsyncActionQueueThread mAsyncActionsThread;
    
    /** Access rights for the current document. */
    protected FolderAccessRights mAccessRights;

    /** When document is set from MLE, then it contains the postion where it has to be reopened
     * in MLE mode. */
    private Point mReopenPosition;

    /** Stores global settings. */
    GlobalSettings mGlobalSettings;

    /** Aliases for the configured font names. */
    Map mFontNameAliases;

    /** Options of the editor window. */
    EditorOptions mOptions;
    
    /** Resources that are used by this editor. */
    ResourceBundle mResources;

    /** Updates the style list. */
    private StyleListUpdater mStyleListUpdater;

    private AutoSaveThread mAutoSaveThread;

    /** Statusline fields. */
    protected StatusLine mStatusLine;
    protected StatusLineFont mStatusLineFont;
    protected StatusLineModified mStatusLineModified;
    protected StatusLinePageNumber mStatusLinePageNumber;
    protected StatusLineAccessMode mStatusLineAccessMode;
    protected StatusLineBullets mStatusLineBullets;
    protected StatusLineLabel mStatusLineMessage;

    /** All the actions that must be disabled when in MLE mode. */
    private static final HashMap DISABLED_MLE_ACTIONS = new HashMap();

    /** All actions that are forbidden and must stay disabled. */
    private final HashSet mForbiddenEditorActions = new HashSet();

    /** Configuration of the document writer. */
    private MTextDocumentWriter6Configuration mWriterConfiguration;

    /** Engine for hyphenation. */
    private HyphenationEngine mHyphenationEngine;

    private SpellcheckerEngine mSpellcheckerEngine;

    private boolean mDocumentStructureVisible = false;
    private boolean mBookmarkListVisible = false;
    private static final ElementType[] ALL_ELEMENTS;
    private static final String[] ALL_ELEMENTS_OPTION_NAMES;
    
    /** Set when the window has been disposed. */
    private boolean mDisposed;

    /** Set when the editor was exited while in MLE mode; <code>null</code> otherwise. */
    private Boolean mExitAfterMLE;

    private boolean hasSpaceBeforeAt(Document document, int x) {
        // False when there are no paragraph properties or no space-before value; only a value
        // above 0 counts.
        ParagraphProperties props = document.getParagraphProperties(x);
        if (props == null) {
            return false;
        }

        Integer value = props.getSpaceBefore();
        return value == null ? false : value.intValue() > 0;
    }

    public void installEditorExtensionActions() {
        // Only applet extensions install actions; other extensions install nothing.
        if (mEditorExtension instanceof IAppletEditorExtension) {
            ((IAppletEditorExtension) mEditorExtension).installActions(this);
        }
    }

    public void showAction(EditorAction action, Object parameter,
            ActionDependentComponents changeComponents, boolean show) {
        showAction(false, action, parameter, changeComponents, show);
    }

    void documentStructureUpdateActions(Document document, Element[] selection) {
        boolean allowDelete = true;
        boolean allowResolve = false;
        boolean allowExplain = false;
        boolean hadModel = false;
        boolean hadText = false;
        boolean hadAttachment = false;
        
        // allowDelete can only be lowered. Any selected element that is not a model, text or
        // attachment disables delete and cut for the whole selection.
        for (int i = 0; i < selection.length; i++) {
            Element element = selection[i];
            if (element instanceof ModelStartMark) {
                hadModel = true;
                
                int documentPosition = ((ModelStartMark) element).getDocumentOffset();
                boolean mayDelete = document.isOperationAllowed(documentPosition,
                    DocumentOperation.DELETE_MODEL, null);
                allowDelete &= mayDelete;
                
                InsertionPointRange ip = document.getInsertionPointAt(documentPosition);
                // A model can be resolved only if it may be deleted and text may be inserted at
                // its position, or no insertion point exists there.
                if (ip == null || ip.isTextInsertionAllowed()) {
                    allowResolve |= mayDelete && !((ModelStartMark) element).isResolveDisabled();
                }

                // Explain needs just one selected model outside a protected section, while delete
                // needs all of them to be deletable.
                allowExplain |= !document.isInsideProtectedSection(documentPosition,
                    Document.ProtectionCheckType.explain);
            } else if (element instanceof SwingDocumentTreeModel.TextElement) {
                SwingDocumentTreeModel.TextElement text = (SwingDocumentTreeModel.TextElement) element;
                int documentOffset = text.getDocumentOffset();
                // Text is checked over its whole range, offset to offset plus length.
                boolean mayDelete = document.isOperationAllowed(documentOffset,
                    documentOffset + text.getLength(),
                    DocumentOperation.DELETE_MODEL, null);
                allowDelete &= mayDelete;
                hadText = true;
            } else if ((element instanceof SwingDocumentTreeModel.AttachmentElement)
                    || (element instanceof de.dorrevia.mtext.editor.model.Image)) {
                hadAttachment = true;
                int offset = ((ParentedElement) element).getDocumentOffset();
                // Attachments and images are checked with DELETE at their offset, not
                // DELETE_MODEL.
                allowDelete &= document.isOperationAllowed(offset, DocumentOperation.DELETE, null);
            }
            else {
                allowDelete = false;
            }
        }

        enableAction(EditorAction.EXPLAIN_IN_DOCUMENT_STRUCTURE, null, allowExplain && hadModel);
        // With an empty selection allowDelete stays true, but every "had" flag is false, so all
        // these actions are disabled.
        enableAction(EditorAction.DELETE_IN_DOCUMENT_STRUCTURE, null, allowDelete &&
            (hadModel || hadText || hadAttachment));
        enableAction(EditorAction.RESOLVE_IN_DOCUMENT_STRUCTURE, null, allowResolve &&
            hadModel);
        enableAction(EditorAction.RESOLVE_ALL_IN_DOCUMENT_STRUCTURE, null, allowResolve &&
            hadModel);
        enableAction(EditorAction.CUT_IN_DOCUMENT_STRUCTURE, null, allowDelete &&
            (hadModel || hadText));
        // Copy ignores deletion rights, and both copy and cut leave out attachments.
        enableAction(EditorAction.COPY_IN_DOCUMENT_STRUCTURE, null, hadModel || hadText);
    }

    protected void forbidAction(EditorAction action) {
        mForbiddenEditorActions.add(action);
        // A forbidden action is only recorded here; the set is consulted through
        // isActionForbidden.
        enableAction(action, null, false);
    }

    protected void forbidAction(ParametrizedEditorAction action) {
        mForbiddenEditorActions.add(action);
        enableAction(action.getAction(), action.getParameter(), false);
    }

    protected void allowAction(EditorAction action) {
        // Removes the forbid and enables the action, whatever state it had before it was
        // forbidden.
        mForbiddenEditorActions.remove(action);
        enableAction(action, null, true);
    }

    protected void allowAction(ParametrizedEditorAction action) {
        mForbiddenEditorActions.remove(action);
        enableAction(action.getAction(), action.getParameter(), true);
    }

    protected boolean isActionForbidden(EditorAction action, Object parameter) {
        if (parameter != null) {
            // The lookup builds a new ParametrizedEditorAction, so it matches a stored one only
            // through its equals and hashCode.
            ParametrizedEditorAction paramAction = new ParametrizedEditorAction(action, parameter);
            return mForbiddenEditorActions.contains(paramAction);
        }

        return mForbiddenEditorActions.contains(action);
    }

    protected void clearForbiddenActions() {
        mForbiddenEditorActions.clear();
    }

    public abstract void enableAction(EditorAction action, Object parameter,
        boolean enable);

    /** Determine whether the action is enabled or not. */
    abstract boolean isActionEnabled(EditorAction action, Object parameter);

    public abstract void showToolbar(ToolbarEnum buttonGroup, boolean show);

    public void setActionProperty(EditorAction action, Object parameter,
            ActionDependentComponents changeComponents, String property, Object value) {
        setActionProperty(false, action, parameter, changeComponents, property, value);
    }

    public EditorActionProperties getActionValues(EditorAction action, Object parameter,
            ActionDependentComponents component) {
        return getActionValues((AbstractUIAction)
            action, parameter, component);
    }

    abstract void selectAction(EditorAction action, Object parameter, boolean select);

    public void dispose() throws OperationFailedException {
        // The document is released first, while the view, listeners and status line still exist.
        if (getDocument() != null) {
            setDocument(null, null, false);
        }

        getUI().removeFavouritesLoadedListener(this);

        unregisterExtensionListeners();

        if (mSpellcheck != null) {
            mSpellcheck.terminate();
            mSpellcheck = null;
        }

        // The view is disposed before its reference is cleared.
        mEditorView.dispose();
        setView(null);

        if (mAsyncActionsThread != null) {
            mAsyncActionsThread.interrupt();
            mAsyncActionsThread = null;
        }

        disposeAutoSaveThread();

        mEditorInput = null;
        // The spellchecker engine must be set here; the listener is removed before both references
        // are dropped.
        mSpellcheckerEngine.removeSpellcheckerEngineListener(mSpellEngineListener);
        mSpellcheckerEngine = null;
        mSpellEngineListener = null;
        mWriterConfiguration = null;
        mGlobalSettings = null;
        mFontNameAliases = null;
        mEditedFile = null;
        mEditorExtension = null;
        mPreviewExtension = null;
        mEditorViewListener = null;
        mHorzRuler = null;
        mParagraphDialog = null;
        mCurrentIndents = null;
        mFontDialog = null;
        mFieldDialog = null;
        mBulletDialog = null;
        mPictureDialog = null;
        mSymbolDialog = null;

        // The search listener is removed only when a search dialog exists.
        if (mSearchDialog != null) {
            mSearchDialog.removeSearchListener(mSearchDialogListener);
            mSearchDialog = null;
            mSearchDialogListener = null;
        }

        mListeners = null;
        mOptions = null;
        mResources = null;
        mStatusLineMessage = null;

        if (mStatusLine != null) {
            mStatusLine.dispose();
            mStatusLine = null;
        }

        mStatusLineFont = null;
        mStatusLineModified = null;
        mStatusLinePageNumber = null;
        mStatusLineAccessMode = null;
        mStatusLineBullets = null;
        mUndoListener = null;
        mStyleListUpdater = null;
        mHyphenationEngine = null;
        mDisposed = true;

        // mDisposed is set before the superclass disposes the window.
        super.dispose();
    }

    private void disposeAutoSaveThread() {
        if (mAutoSaveThread != null) {
            mAutoSaveThread.interrupt();
            mAutoSaveThread = null;
        }
    }

    protected void createAutoSaveThread(long interval) {
        // Replaces any earlier reference without interrupting that thread; applyOptions calls this
        // only while no thread exists.
        mAutoSaveThread = new AutoSaveThread(interval);
        mAutoSaveThread.start();
    }

    public void close(boolean showDialog) throws OperationFailedException {
        performClose(showDialog, true);
    }

    /**
     * Return the available editor fonts, sorted with the lexical comparator of the UI.
     *
     * @return all available fonts
     */
    public List<String> listFontNames() {
        // A new sorted list is built on every call, so callers may change it.
        List<String> result = new ArrayList<String>();
        getGlobalSettings().getAvailableEditorFonts(result);
        Collections.sort(result, getUI().getLexicalComparator());
        return result;
    }

    GlobalSettings getGlobalSettings() {
        return mGlobalSettings;
    }

    abstract void showPopupMenu(int x, int y);

    public void setDefaultCursor(CursorShape cursor) {
        mCursorShape = cursor;
        updateCursor();
    }

    /* Returns the default cursor shape. */
    public CursorShape getDefaultCursorShape() {
        return mCursorShape;
    }

    /**
     * Update cursor according to default cursor shape.
     */
    void updateCursor() {
        changeCursor(mCursorShape);
    }

    abstract void changeCursor(CursorShape cursor);

    /**
     * Return editor options, but do not return a deep copy.
     *
     * @return internal options object which can be modified.
     */
    EditorOptions internalGetOptions() {
        // Changes made through this object are neither stored nor applied until applyOptions runs,
        // and formatting changes also need mLastConfigured to be cleared.
        return mOptions;
    }

    /**
     * Return editor options.
     *
     * @return deep copy of internal options object
     * @see #setOptions(EditorOptions)
     */
    public EditorOptions getOptions() {
        return mOptions.createCopy();
    }

    /**
     * Set the given options and make changes visible.
     *
     * @see #getOptions
     */
    public void setOptions(EditorOptions value) {
        // Copied so that later changes to the caller's object do not reach the editor unapplied.
        mOptions = value.createCopy();
        mOptions.store(getOptionStorage());
        // Clearing this forces applyFormattingOptions to configure the current document again even
        // though it has not changed.
        mLastConfigured = null;
        applyOptions();
    }

    /**
     * Apply options regarding document formatting.
     */
    void applyFormattingOptions(Document document) {
        // Formatting options are only applied once per document.
        if (document != mLastConfigured) {
            // Batches all filter and resolver changes into one update; endUpdate runs even if a
            // step throws.
            document.beginUpdate();
            try {
                // Hide variables when they cannot be toggled from the menus
                UI ui = getUI();
                if (!isWorkbenchMode() && !isActionVisible(EditorAction.TOGGLE_VISIBILITY,
                        ElementType.VARIABLE, ActionDependentComponents.MENUS)) {
                    // This changes the editor's own options object, so later documents also hide
                    // variables even though nothing is stored.
                    mOptions.setShowVariables(false);
                }

                document.setBitmapResolver(ui.getBitmapResolver(getMTextClient()));
                document.setBarcodeResolver(ui.getBarcodeResolver());

                VisibilityFilter filter = document.getVisibilityFilter();
                // ALL_ELEMENTS and ALL_ELEMENTS_OPTION_NAMES are read by the same index and must
                // have the same length. The filter value is the negation of the show option.
                for (int i = 0; i < ALL_ELEMENTS.length; i++) {
                    setFilterValue(filter, ALL_ELEMENTS[i],
                        !mOptions.getBooleanOption(ALL_ELEMENTS_OPTION_NAMES[i]));
                }
                setFilterValue(filter, ElementType.IMAGE, !mOptions.isShowImages());
                getEditorView().setFormatPagebreaks(mOptions.isFormatPagebreaks());

                ViewFactoryColors colors = getEditorView().getColors();
                Color colorProtectedText = mOptions.getColorProtectedText();
                colors.setProtectedTextColor(colorProtectedText, false);
                // The background is derived from the foreground only when a color is set; with
                // null, only the foreground is reset and the previous background stays.
                if (colorProtectedText != null) {
                    Color backgroundProtectedText = colorProtectedText.blend().invert();
                    colors.setProtectedTextColor(backgroundProtectedText, true);
                }
                colors.setVariableColor(mOptions.getColorVariables());
                colors.setHighlightBgColor(mOptions.getColorHighlightText(), false);
                colors.setSpellcheckColor(mOptions.getColorSpellcheck());
                colors.setBookmarkColor(mOptions.getColorBookmark());
                colors.setEditorBackgroundColor(mOptions.getColorEditorBackground());
                colors.setCursorColor(mOptions.getCursorColor());

                getEditorView().setHandlePlainMarkers(isHandlePlainMarkers());

                // Apply color options
                getEditorView().setColors(colors);
                // Recorded only after every step succeeded, so after an exception the next call
                // configures the same document again.
                mLastConfigured = document;
            }
            finally {
                document.endUpdate();
            }
        }
    }

    protected boolean isHandlePlainMarkers() {
        return false;
    }

    void applyOptions() {
        Document document = getDocument();
        // Without a document nothing is applied, including toolbars, zoom and auto-save.
        if (document == null) {
            return;
        }

        applyDetachableToolbarsOption(getUI().internalGetUIOptions().isDetachableToolbars());
        setFavouritesEnabled(mOptions.isFavouritesEnabled());
        setDocumentStructureVisible(mOptions.isShowDocumentStructure());
        setBookmarkListVisible(mOptions.isShowBookmarkList());
        updateCaption();
        setOnlineSpellcheck(mOptions.isOnlineSpellcheck());
        applyFormattingOptions(document);
        // The zoom option is in percent, e.g. 150 gives a factor of 1.5.
        setZoom(mOptions.getZoom() / 100.0);

        // The thread is started only once, and only while a document is set. A later change of the
        // interval does not restart it, and an interval of 0 does not stop it.
        if (mOptions.getAutosaveInterval() > 0 && mAutoSaveThread == null) {
            createAutoSaveThread(mOptions.getAutosaveInterval());
        }
    }

    EditorConfiguration getConfiguration() {
        return getUI().getConfiguration();
    }

    /**
     * Return whether document structure view is currently visible or not.
     * 
     * @return true if document structure is shown
     */
    boolean isDocumentStructureVisible() {
        return mDocumentStructureVisible;
    }

    /**
     * Set visibility for document structure view.
     */
    void setDocumentStructureVisible(boolean documentStructureVisible) {
        mDocumentStructureVisible = documentStructureVisible;
        showDocumentStructure(mDocumentStructureVisible);
    }

    boolean isBookmarkListVisible() {
        return mBookmarkListVisible;
    }

    void setBookmarkListVisible(boolean visible) {
        mBookmarkListVisible = visible;
        showBookmarkList(mBookmarkListVisible);
    }

    public IProcedureTargetWindow getProcedureTarget() {
        // Each call returns a new EditorProcedureTarget.
        return new EditorProcedureTarget(getUI(), this, getMTextClient());
    }

    public IProcedureContext getProcedureContext() {
        return new EditorProcedureTarget(getUI(), this, getMTextClient());
    }

    abstract void setRulerVisible(boolean visible);
    
    void showCuaItem(String key, boolean show) {
        // Keys are compared ignoring case; unknown keys are ignored.
        if ("FAVOALL".equalsIgnoreCase(key)) {
            setFavouritesEnabled(show);
        }
        else if ("FLOATTOOLB".equalsIgnoreCase(key)) {
            getUI().internalGetUIOptions().setDetachableToolbars(show);
            applyDetachableToolbarsOption(show);
        }
        else if ("RULER".equalsIgnoreCase(key)) {
            setRulerVisible(show);
        }
    }

    /**
     * Determine version of editor from the implementation version of its package.
     */

    public static String getImplementationVersion() {
        // Falls back to "<unknown>" when the package has no implementation version, e.g. when no
        // manifest provides one.
        String result = "<unknown>";
        String res = Editor.class.getPackage().getImplementationVersion();
        if (res != null) {
            result = res;
        }
        return result;
    }

    /**
     * Upate toolbars before showing MLE mode.
     */
    public void beforeShowMleMode() {
        enableToolbars(true);
    }

    /**
     * Eventually restore toolbars after showing MLE mode has finished.
     */
    public void afterShowMleMode() {
        enableToolbars(false);
    }

    /**
     * Determine whether an action must be disabled in mle mode or not.
     */
    public boolean isActionDisabledInMle(EditorAction action) {
        // Only the keys of the map are consulted.
        return DISABLED_MLE_ACTIONS.containsKey(action);
    }

    /**
     * Show existing document in MLE mode.
     *
     * @param optionalContent if <code>null</code>, then existing document is loaded from storage. Otherwise,
     * this is the content that is put into the window.
     */
    void showMleMode(Reader optionalContent, int documentPosition, ArrayList result) {
        beforeShowMleMode();
        Document document = getDocument();
        
        // Forbid the actions that must be disabled in MLE mode.
        for (Iterator i = DISABLED_MLE_ACTIONS.keySet().iterator(); i.hasNext();) {
            // Keys that are neither EditorAction nor ParametrizedEditorAction are ignored. The
            // finally block walks the same keys and allows them again, which also lifts a forbid
            // that was set on one of them before MLE mode.
            Object next = i.next();
            if (next instanceof EditorAction) {
                forbidAction((EditorAction) next);
            }
            else if (next instanceof ParametrizedEditorAction) {
                forbidAction((ParametrizedEditorAction) next);
            }
        }
        
        // Set before the temporary document is installed and not cleared by this method.
        mDirtyFromMle = true;

        int caretPosition = -1;
        int modelCount = 0;
        
        // MLE mode works on a temporary document; the original document is restored afterwards.
        final Document tempDocument = new Document(document.getUserProvider(), document.getName(),
            document.getDefaultFont(), getGlobalSettings(), getConfiguration().getEncoding());
        
        // Must transfer embedded objects to temp doc.
        tempDocument.setEmbeddedObjects(document.getEmbeddedObjects());
        // The temporary document is shown with the same access rights; the finally block always
        // switches back to the original document.
        internalSetDocument(tempDocument, mAccessRights);

        // ProviderException, IOException and OperationFailedException are only reported; the
        // finally block still runs and puts the original document back.
        try {
            // Load the stored document unless content was given.
            Reader input = optionalContent == null
                ? getResourceProvider().loadDocument(tempDocument.getName(), null).getTextContent()
                : optionalContent;
            mergeExplainResult(tempDocument, input, documentPosition, false, null, null);
            // Cleared after loading, so the isModified check below sees only changes made while
            // MLE mode was shown.
            tempDocument.setModified(false);
            
            // The modification check and the save run as soon as this returns.
            internalShowMleMode();
            
            if (tempDocument.isModified()) {
                // If document was changed in MLE mode, then the result must be written to result
                MleResultWriter writer = new MleResultWriter(result);
                saveDocument(writer, false);
            }

            // Save the results of MLE mode so they can be merged into the original document.

            ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
            String encoding = getConfiguration().getEncoding();
            // The content is written and read back below with the same configured encoding. The
            // two must match or the merge reads the wrong characters.
            saveDocument(output, encoding);
            
            // Ends up one past the last ModelEndMark seen before the MleMarkEnd, or -1 if none was
            // seen; modelCount counts only those models.
            int modelEnd = -1;
            DocumentTreeWalker walker = new DocumentTreeWalker(tempDocument);
            while (walker.next()) {
                Element current = walker.getCurrentChild();
                if (current instanceof MleMarkEnd) {
                    // The walk stops at the first MleMarkEnd, so models after it are neither
                    // counted nor used for modelEnd.
                    caretPosition = walker.getDocumentPosition() - 1;
                    break;
                }
                if (current instanceof ModelEndMark) {
                    modelCount++;
                    modelEnd = walker.getDocumentPosition() + 1;
                }
            }
            
            // Make the caret position relative to the end of the last model before it.
            if (caretPosition > -1) {
                // The caret becomes an offset from modelEnd. With a ModelEndMark at 40 and the
                // MleMarkEnd at 50, modelEnd is 41 and caretPosition is 49 - 41 = 8. With no model
                // before the mark, modelEnd stays -1, so a mark at 10 gives 9 + 1 = 10.
                caretPosition -= modelEnd;
            }
            
            ByteArrayInputStream content = output.toInputStream();
            // The original document gets the current bitmap and barcode resolvers before the MLE
            // result is merged into it.
            document.setBitmapResolver(getUI().getBitmapResolver(getMTextClient()));
            document.setBarcodeResolver(getUI().getBarcodeResolver());
            
            // Merge the MLE result back into the original document.
            mergeExplainResult(document, CharsetHelper.newInputStreamReader(content, getConfiguration().getEncoding()),
                -1, true, null, null);
            
        }
        catch (ProviderException ex) {
            Debug.reportException(ex.toString(), ex);
        }
        catch (IOException ex) {
            Debug.reportException(ex.toString(), ex);
        }
        catch (OperationFailedException ex) {
            Debug.reportException(ex.toString(), ex);
        }
        finally {
            // Now restore those actions that have been disabled
            for (Iterator i = DISABLED_MLE_ACTIONS.keySet().iterator(); i.hasNext();) {
                Object next = i.next();
                if (next instanceof EditorAction) {
                    allowAction((EditorAction) next);
                }
                else if (next instanceof ParametrizedEditorAction) {
                    allowAction((ParametrizedEditorAction) next);
                }
            }
            
            // Always restore the original document
            internalSetDocument(document, mAccessRights);

            // mReopenPosition stores the number of models before the mark and the relative caret
            // offset. It is only replaced when an MleMarkEnd was found, so a run without one keeps
            // the previous value.
            if (caretPosition > -1) {
                // Remember where MLE mode has to be reopened.
                mReopenPosition = new Point(modelCount, caretPosition);
            }

            afterShowMleMode();

            // This is thrown from the finally block after the original document, the actions and
            // the toolbars have been restored. Any unchecked exception still leaving the try block
            // is replaced by it.
            if (mExitAfterMLE != null) {
                // The editor was exited while in MLE mode
                throw new MTextExplainCanceledException("Explain canceled", "Explain canceled");
            }
        }
    }

    abstract void internalShowMleMode();

    abstract boolean isMleMode();

    void closeMleMode() {
        internalCloseMleMode();
    }

    abstract void internalCloseMleMode();

    SpellcheckerEngine getSpellcheckerEngine() {
        return mSpellcheckerEngine;
    }

    /**
     * Return current editor extension.
     * <p>
     * May return <code>null</code>.
     * 
     * @return editor extension - may be <code>null</code>
     */
    public IEditorExtension getEditorExtension() {
        return mEditorExtension;
    }

    /**
     * Set an editor extension and install its actions.
     */
    public void setEditorExtension(IEditorExtension editorExtension) {
        mEditorExtension = editorExtension;
        // Only an IAppletEditorExtension marks the UI as inside an applet; null or other
        // extensions clear it.
        getUI().setInsideApplet(mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension);
        installEditorExtensionActions();
    }

    public IPreviewExtension getPreviewExtension() {
        return mPreviewExtension;
    }
}
