package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.PropertyValueContextProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class Document extends AbstractDocumentElement implements
        Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver  {
    /**
     * mSections, die Teile des Dokumentes
     */
    private ArrayList mSections = new ArrayList();

    /**
     * -1 marks the length as not yet computed.
     */
    private int mCachedLength = -1;

    private int mPartIdGenerator = 0;

    private static final Integer ZERO = Integer.valueOf(0);
    /**
     * Ten times the twips in one millimetre.
     */
    private static final int ONE_CM = 10 * Constants.mmToTwipsI(1.0);

    boolean mProtected;
    private final LetterCache mLetterCache = new LetterCache();
    private final ArrayList mChangeListeners = new ArrayList();
    private final ArrayList mModifiedListeners = new ArrayList();
    private final UndoManager mUndoManager;
    private IInternalDebugger mDebugger;
    private CommandList mCommands;
    private final ArrayList<ProtectionRegion> mProtectedRegions = new ArrayList<>();
    private final ArrayList<IncludeRegion> mIncludedRegions = new ArrayList<>();
    private final ModelList mModels;
    private final InsertionPointList mInsertionPoints = new InsertionPointList();
    private final SortedObjectList<CommandPlainText> mPlainTextCommands = new SortedObjectList<CommandPlainText>();
    private DocumentName mDocumentName;
    private HashMap mProperties;
    private HashMap mPropertiesSetFromModel;
    private List<Bookmark> mBookmarks;

    /**
     * Nesting depths of beginUpdate and beginLoad. Zero means outside any update or load.
     */
    private int mUpdating = 0;
    private int mLoading = 0;

    private boolean mModified;
    private boolean mWasModified;

    private VisibilityFilter mVisibilityFilter = null;
    private final Spelling mSpelling;
    private boolean mOnlineSpelling;
    private final RWLock mLock;
    private Locale mLocale;
    private transient BitmapImageResolver mBitmapResolver;
    private transient BarcodeImageResolver mBarcodeResolver;
    private ArrayList mSignatures;
    private final FontData mDefaultFont;
    private transient IncrementalVisitorHandler mVisitorHandler;
    private transient AbstractDocumentSection mLoadedHeaderInstance;
    private Stack<AbstractDocumentSection> mLoadedHeaderInstanceStack = new Stack<>();
    private final transient boolean mInsertCommands;
    private final transient boolean mSingleThread;
    private transient CommandFactory mCommandFactory;


    private FolderName mBase;
    private final ParagraphStyleManager mStyles = new ParagraphStyleManager();
    private final DocumentUserInformationProvider mUserProvider;
    private DataProviderManager mDataProviderManager;
    private FormattingErrorContext mErrorContext;
    private EmbeddedObjects mEmbeddedObjects = new EmbeddedObjects();
    private DocumentMetadata mDocumentMetadata;

    private IInternalDebugger.IDebugContext mDebugContext;

    private SerialDef mSerialDef;
    private List<DelayedVariable> mDelayedVariables = new ArrayList<>();
    private BitmapImageResolverProviderImpl mBitmapImageResolverProvider;
    private HashMap<String, StyleDisplayInfo> mStyleDisplayNames;
    private PropertyValueContextProvider mPropertyValueContextProvider;
    private final Set<DocumentName> mUsedEmbeddedImages = new HashSet<>();
    private final Set<String> mHeaderVariables = new HashSet<>();
    private final Set<String> mHeaderDataProviders = new HashSet<>();
    private InsertionPointRulesCache mInsertionPointRulesCache;
    private int mUndoListSize = 0;
    private List<UsesDef> mUsesDefs = new ArrayList<>();
    private List<ScriptDef> mScriptDefs = new ArrayList<>();

    private SectionLayoutManager mSectionLayoutManager = new SectionLayoutManager();

    private PageNumberProvider mPageNumberProvider;
    private boolean mNeedEmbedImages;
    private final Set<Image> mImages = new HashSet<>();
    private Locale mMetadataLocale;
    private final NoteManager mNoteManager = new NoteManager();
    private ArrayList<FormObj> mJsEvents;
    private ArrayList<String> mFragments;
    private String mFragmentDef;
    private boolean mAllowParagraphEditing;
    private Integer mCaretPosition;
    private Map<String, List<String>> mResolvedExpressions = new HashMap<>();
    private Map<String, BarcodeImageData> mInlineBarcodes = new HashMap<>();

    /**
     * Bit flags, powers of two, so they can be combined with |, e.g. 1 | 4 = 5.
     */
    public static final int TEXT_FLAG_MODEL_PARAGRAPHS = 1;
    public static final int TEXT_FLAG_REPORT_WHITESPACE = 2;
    public static final int TEXT_FLAG_PROTECTED = 4;
    public static final int TEXT_FLAG_NOT_PROTECTED = 8;

    public Document(DocumentUserInformationProvider documentUserProvider, DocumentName documentName, FontData defaultFont,
            GlobalSettings globalSettings, String localEncoding) {
        // Defaults are: not single-threaded, commands inserted, and no fixed date.
        this(documentUserProvider, documentName, defaultFont, globalSettings, localEncoding, false, true, null);
    }

    public Document(DocumentUserInformationProvider documentUserProvider, DocumentName documentName, FontData defaultFont,
            GlobalSettings globalSettings, String localEncoding, boolean singleThread, boolean insertCommands, Date fixedDate) {
        mDocumentMetadata = new DocumentMetadata(documentName);
        mUserProvider = documentUserProvider;
        mDataProviderManager = new DataProviderManager(documentUserProvider);
        setGlobalSettingsDefaults(globalSettings);
        // The document is created with one section at index 0, so section 0 always exists after
        // construction.
        addSection(0, new DocumentSection(this, null, defaultFont));
        mLock = new RWLock();
        // Each undo, redo and new undo entry re-evaluates the modified state, so listeners hear
        // when undoing returns the document to an unmodified state.
        mUndoManager = new UndoManager(this) {
            @Override
            public void addUndo(UndoRedoOperation op) {
                super.addUndo(op);
                Document.this.checkModified();
            }

            @Override
            public void undo() {
                super.undo();
                Document.this.checkModified();
            }

            @Override
            public void redo() {
                super.redo();
                Document.this.checkModified();
            }
        };
        mDocumentName = documentName;
        mInsertCommands = insertCommands;
        mCommandFactory = new CommandFactory();
        mCommandFactory.setDocument(this);
        mCommands = new CommandList(this, globalSettings, localEncoding, !isInsertCommands(), mCommandFactory, fixedDate);
        mSpelling = new Spelling(this);
        mOnlineSpelling = false;
        mLocale = globalSettings.getDefaultLocale();
        mModels = new ModelList();
        mDefaultFont = defaultFont;
        mLoadedHeaderInstance = null;
        mSingleThread = singleThread;
        mJsEvents = new ArrayList<>();
    }

    /**
     * mWasModified holds the last state reported. Listeners are told only when the state flips,
     * not on every check.
     */
    public void checkModified(boolean checkUndo) {
        boolean isModified = isModified(checkUndo);
        if (isModified != mWasModified) {
            mWasModified = isModified;
            fireModified(isModified);
        }
    }

    public void checkModified() {
        checkModified(true);
    }

    public AbstractDocumentSection getSection(int index) {
        return (AbstractDocumentSection) mSections.get(index);
    }

    void addSection(int index, AbstractDocumentSection section) {
        addChild(index, section);
    }

    /**
     * Returns false as soon as a model or protection mark nests inside another of its kind or an
     * end mark comes without a start. For example, start, start gives level 2 and fails; a lone
     * end gives level -1 and fails. A start left open at the end of the walk is not reported.
     */
    public boolean checkDocumentConsistency() {
        DocumentTreeWalker documentWalker = new DocumentTreeWalker(this);
        int protLevel = 0;
        int modelLevel = 0;
        while (documentWalker.next()) {
            Element e = documentWalker.getCurrentChild();
            if (e instanceof ModelStartMark) {
                if (++modelLevel != 1) {
                    Debug.message("Model level " + modelLevel, 2);
                    return false;
                }
            }
            else if (e instanceof ModelEndMark) {
                if (--modelLevel != 0) {
                    Debug.message("Model level " + modelLevel, 2);
                    return false;
                }
            }
            else if (e instanceof ProtectionMarkStart) {
                if (++protLevel != 1) {
                    Debug.message("Protection level " + protLevel, 2);
                    return false;
                }
            }
            else if (e instanceof ProtectionMarkEnd) {
                if (--protLevel != 0) {
                    Debug.message("Protection level " + protLevel, 2);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The offset is read before removeChild, while the section still sits at its place, because
     * the undo operation needs it to reinsert there.
     */
    void removeSection(AbstractDocumentSection section, boolean undoable) {
        int offset = section.getDocumentOffset();
        if (undoable) {
            getUndoManager().addUndo(section.newUndoDeleteOperation(offset));
        }
        removeChild(section);
    }

    int getChildIndex(AbstractDocumentPart part) {
        return indexOf(part);
    }

    /**
     * Listener lists are changed under the write lock. The fire methods take no lock themselves.
     */
    public void addDocumentChangeListener(DocumentChangeListener listener) {
        writeLock();
        try {
            mChangeListeners.add(listener);
        }
        finally {
            writeUnlock();
        }
    }

    public void removeDocumentChangeListener(DocumentChangeListener listener) {
        writeLock();
        try {
            mChangeListeners.remove(listener);
        }
        finally {
            writeUnlock();
        }
    }

    public void addDocumentModifiedListener(DocumentModifiedListener listener) {
        writeLock();
        try {
            mModifiedListeners.add(listener);
        }
        finally {
            writeUnlock();
        }
    }

    public void removeDocumentModifiedListener(DocumentModifiedListener listener) {
        writeLock();
        try {
            mModifiedListeners.remove(listener);
        }
        finally {
            writeUnlock();
        }
    }

    void fireDocumentNameChanged(DocumentName oldName, DocumentName newName) {
        int size = mChangeListeners.size();
        for (int i = 0; i < size; ++i) {
            DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
            listener.documentNameChanged(this, oldName, newName);
        }
    }

    /**
     * Part-changed, update-finished and spell-check events are suppressed during an update.
     * Inserted and removed events always fire and carry the updating flag instead.
     */
    void firePartChanged(AbstractDocumentPart part) {
        if (!isUpdating()) {
            int size = mChangeListeners.size();
            for (int i = 0; i < size; ++i) {
                DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
                listener.documentPartChanged(this, part);
            }
        }
    }

    void fireElementsInserted(AbstractDocumentPart part, int offset, int length) {
        boolean updating = isUpdating();
        int size = mChangeListeners.size();
        for (int i = 0; i < size; ++i) {
            DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
            listener.elementsInserted(this, updating, part, offset, length);
        }
    }

    void fireElementsRemoved(AbstractDocumentPart part, int offset, int length) {
        boolean updating = isUpdating();
        int size = mChangeListeners.size();
        for (int i = 0; i < size; ++i) {
            DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
            listener.elementsRemoved(this, updating, part, offset, length);
        }
    }

    void fireUpdateFinished() {
        if (!isUpdating()) {
            int size = mChangeListeners.size();
            for (int i = 0; i < size; ++i) {
                DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
                listener.updateFinished(this);
            }
        }
    }

    void fireSpellCheckStateChanged(int offset, int length) {
        if (!isUpdating()) {
            int size = mChangeListeners.size();
            for (int i = 0; i < size; ++i) {
                DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
                listener.spellCheckStateChanged(this, offset, length);
            }
        }
    }

    void fireModified(boolean modified) {
        int size = mModifiedListeners.size();
        for (int i = 0; i < size; ++i) {
            DocumentModifiedListener listener = (DocumentModifiedListener) mModifiedListeners.get(i);
            listener.documentModified(this, modified);
        }
    }

    /**
     * Calls nest. The write lock is taken on every call. Online spelling is switched off only on
     * the outermost call, so nested updates do not toggle it.
     */
    public void beginUpdate() {
        writeLock();
        mUpdating++;
        mCommands.beginUpdate();
        if (mUpdating == 1 && mOnlineSpelling) {
            mSpelling.setOnlineSpelling(false);
        }
    }

    /**
     * Must pair with beginUpdate. Only the outermost endUpdate turns online spelling back on,
     * marks the whole document (0 to getLength) for rechecking, and fires updateFinished.
     */
    public void endUpdate() {
        writeUnlock();
        mUpdating--;
        mCommands.endUpdate();
        if (mUpdating == 0) {
            if (mOnlineSpelling) {
                mSpelling.setOnlineSpelling(true);
                mSpelling.addDamage(0, getLength());
            }
            fireUpdateFinished();
        }
    }

    public void updateSpelling() {
        if (mOnlineSpelling) {
            removeSpellingErrors();
            mSpelling.addDamage(0, getLength());
        }
    }

    public boolean isUpdating() {
        if (mUpdating > 0)
            return true;
        return false;
    }

    /**
     * Loading nests like updating. The resource provider for data model scripts is set only on the
     * outermost call, and every call also opens an update, so a load holds the write lock.
     */
    public void beginLoad() {
        mLoading++;

        if (mLoading == 1) {
            // document is loaded the first time
            // set current resource provider for data model scripts
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null)
                DataModelScriptManager.getInstance().setCurrentResourceProvider(resourceProvider);
        }

        beginUpdate();
    }

    /**
     * Clears the script resource provider only when the outermost load ends, then closes the
     * matching update.
     */
    public void endLoad() {
        mLoading--;

        if (mLoading == 0)
            DataModelScriptManager.getInstance().clearCurrentResourceProvider();

        endUpdate();
    }

    boolean isLoading() {
        if (mLoading > 0)
            return true;
        return false;
    }


    /**
     * The cache is checked under the object monitor, not the read lock, so a hit costs no lock. On
     * a miss, the section lengths are summed under the read lock and the sum is stored. -1 means
     * no cached value.
     */
    @Override
    public int getLength() {
        synchronized (this) {
            if (mCachedLength > -1) {
                return mCachedLength;
            }
        }
        readLock();
        try {
            int result = 0;
            for (int i = 0, cnt = getChildCount(); i < cnt; ++i)
                result += getSection(i).getLength();

            synchronized (this) {
                mCachedLength = result;
            }

            return result;
        }
        finally {
            readUnlock();
        }
    }

    private void resetCachedLength() {
        synchronized (this) {
            mCachedLength = -1;
        }
    }

    @Override
    public void sizeChanged(int fromIndex, int length) {
        // The cached total is only adjusted when one exists. An invalid cache stays -1 so the next
        // getLength recomputes it.
        synchronized (this) {
            if (mCachedLength != -1)
                mCachedLength += length;
        }
        super.sizeChanged(fromIndex, length);
    }

    /**
     * While a header instance is being loaded, lookups go to that instance instead of the
     * sections. Otherwise children are walked from the last one backwards, deriving each start
     * from the previous end. Each part covers [start, end), so a position equal to the end offset
     * matches no part and yields null.
     */
    public AbstractDocumentPart getPartAtPosition(int position) {
        readLock();
        try {
            if (isLoadingHeaderInstance()) {
                return mLoadedHeaderInstance.getPartAtPosition(position);
            }
            int end = getEndOffset();
            int size = getChildCount();
            for (int i = size - 1; i >= 0; i--) {
                AbstractDocumentPart part = (AbstractDocumentPart) getChild(i);
                int length = part.getLength();
                int start = end - length;
                if (start <= position && end > position) {
                    return part.getPartAtPosition(position);
                }
                end = start;
            }

            return null;
        }
        finally {
            readUnlock();
        }
    }

    /**
     * Scans backwards from the position within its paragraph. It gives up as soon as a child's
     * font carries no hyperlink, so the marker is found only if every letter in between is linked.
     * A start marker with a null or empty hyperlink counts as none.
     */
    public HyperlinkMarker getHyperlinkMarkerStartAtPosition(int position) {
        readLock();
        try {
            AbstractDocumentPart partAtPosition = getPartAtPosition(position);
            if (partAtPosition instanceof Paragraph) {
                int start = partAtPosition.getStartOffset();
                int end = position - start;
                // A position at the paragraph end would index one past the last child, so it is
                // pulled back by one.
                if (end >= partAtPosition.getChildCount())
                    end--;
                for (int i = end; i >= 0; i--) {
                    Element child = partAtPosition.getChild(i);
                    if (child.getFont().getHyperlink() == null)
                        return null;
                    if (child instanceof HyperlinkMarker) {
                        HyperlinkMarker hyperlinkMarker = (HyperlinkMarker) child;
                        if (hyperlinkMarker.getHyperlink() == null || hyperlinkMarker.getHyperlink().length() <= 0)
                            return null;
                        else
                            return hyperlinkMarker;
                    }
                }
            }
            return null;
        }
        finally {
            readUnlock();
        }
    }

    /**
     * End markers are the markers whose hyperlink is null. The forward scan continues into
     * following parts until one is found. Reaching a marker that has a hyperlink (the next link's
     * start) ends the search with null.
     */
    public HyperlinkMarker getHyperlinkMarkerEndAtPosition(int position) {
        readLock();
        try {
            AbstractDocumentPart partAtPosition = getPartAtPosition(position);
            while (partAtPosition != null) {
                if (partAtPosition instanceof Paragraph) {
                    int start = partAtPosition.getStartOffset();
                    for (int i = position - start; i < partAtPosition.getChildCount(); i++) {
                        Element child = partAtPosition.getChild(i);
                        if (child instanceof HyperlinkMarker) {
                            if (((HyperlinkMarker) child).getHyperlink() == null)
                                return (HyperlinkMarker) child;
                            else
                                return null;
                        }
                    }
                }
                position = partAtPosition.getEndOffset() + 1;
                partAtPosition = getPartAtPosition(position);
            }
            return null;
        }
        finally {
            readUnlock();
        }
    }

    /**
     * Nothing is deleted unless both markers are found. The range includes both markers, for
     * example start 10 and end 15 delete 6 elements.
     */
    public void deleteHyperlinkMarkerAtPosition(int position) {
        HyperlinkMarker startMarker = getHyperlinkMarkerStartAtPosition(position);
        if (startMarker != null) {
            HyperlinkMarker endMarker = getHyperlinkMarkerEndAtPosition(position);
            if (endMarker != null) {
                int start = startMarker.getDocumentOffset();
                int end = endMarker.getDocumentOffset();
                delete(false, start, end - start + 1, true);
            }
        }
    }

    public Point getParagraphAt(int position) {
        AbstractDocumentPart part = getPartAtPosition(position);
        if (part instanceof Paragraph)
            return new Point(part.getStartOffset(), part.getEndOffset());
        else
            return new Point(-1, -1);
    }

    public Point getTextStartEndAt(int position) {
        AbstractDocumentPart part = getPartAtPosition(position);
        if (part instanceof Paragraph)
            return ((Paragraph) part).getTextStartEnd();
        else
            return new Point(-1, -1);
    }

    /**
     * Control characters below a space are rejected except carriage return and tab. A line feed is
     * therefore not insertable.
     */
    public static boolean isInsertableCharacter(char c) {
        if (c < ' ' && c != '\r' && c != '\t')
            return false;
        return true;
    }

    /**
     * Fügt einen Buchstaben an einer bestimmten Position ein.
     *
     * @param position  pos
     * @param c         c
     * @param undoable  undoable
     * @param font      font
     * @return 1 falls erfolgreich eingefügt, 0 sonst
     */
    public int insertSpecialChar(int position, char c, FontData font, boolean undoable) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null) {
                return 0;
            }
            modified();
            if (undoable) {
                getUndoManager().addUndo(new UndoInsertChar(false,  position, c, font));
            }
            part.insertLetter(position, getLetterCache().getSpecialCharacter(c, font));
            textModified(undoable);
        }
        finally {
            writeUnlock();
        }
        return 1;
    }

    /**
     * Unlike insertSpecialChar, this records no undo entry and does not call textModified.
     */
    public int insertInlineTab(int position, InlineTab inlineTab) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null)
                return 0;
            modified();
            part.insertLetter(position, inlineTab);
        }
        finally {
            writeUnlock();
        }
        return 1;
    }

    public int insertNoCaseCorrection(int position, FontData font, boolean undoable) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null)
                return 0;
            if (undoable)
                getUndoManager().addUndo(new UndoInsertNoCaseCorrection(false, position, font));
            part.insertNoCaseCorrection(position, new NoCaseCorrectionMarker(part, font));
        }
        finally {
            writeUnlock();
        }
        return 1;
    }

    /**
     * Copies the document's base folder and bitmap resolver at construction. Later changes to the
     * document's fields are not seen; only setBitmapResolver replaces the resolver.
     */
    private static final class BitmapImageResolverProviderImpl implements BitmapImageResolverProvider {
        private final FolderName mBase;
        private BitmapImageResolver mResolver;

        public BitmapImageResolverProviderImpl(Document document) {
            mBase = document.mBase;
            mResolver = document.mBitmapResolver;
        }

        @Override
        public FolderName getBase() {
            return mBase;
        }

        @Override
        public BitmapImageResolver getBitmapResolver() {
            return mResolver;
        }

        public void setBitmapResolver(BitmapImageResolver resolver) {
            mResolver = resolver;
        }
    }

    private static class IncludeRegion {
        private IncludeStartMark mStart;

        private IncludeEndMark mEnd;

        public IncludeRegion(IncludeStartMark start, IncludeEndMark end) {
            mStart = start;
            mEnd = end;
        }

        /**
         * A start mark at offset 0 also protects position 0. Any other start protects only
         * positions strictly after it. The end mark's own offset is protected, and without an end
         * mark the region runs to the document end.
         */
        boolean isPositionProtected(int position, AllowedOperation op) {
            if (mStart == null)
                return false;

            int start = mStart.getDocumentOffset();
            if (start != 0) {
                if (start >= position)
                    return false;
            }

            if (mEnd == null)
                return true;
            else {
                if (mEnd.getDocumentOffset() >= position)
                    return true;
                else
                    return false;
            }
        }

        public IncludeStartMark getStart() {
            return mStart;
        }

        public void setStart(IncludeStartMark start) {
            mStart = start;
        }

        public IncludeEndMark getEnd() {
            return mEnd;
        }

        public void setEnd(IncludeEndMark end) {
            mEnd = end;
        }
    }

    /**
     * edit and editModel return no operation to check, while explain and attachments each map to
     * their AllowedOperation.
     */
    public enum ProtectionCheckType {
        edit {
            @Override
            AllowedOperation getCheck() {
                return null;
            }
        },
        explain {
            @Override
            AllowedOperation getCheck() {
                return AllowedOperation.EXPLAIN;
            }
        },
        editModel {
            @Override
            AllowedOperation getCheck() {
                return null;
            }
        },
        attachments {
            @Override
            AllowedOperation getCheck() {
                return AllowedOperation.ATTACHMENTS;
            }
        };

        abstract AllowedOperation getCheck();
    }

    public enum InnerSectionType {
        None,
        Table,
        TextFrame
    }

}
