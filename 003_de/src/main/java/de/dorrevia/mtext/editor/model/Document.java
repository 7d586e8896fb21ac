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
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.device.ImageData;
import java.util.StringTokenizer;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import java.io.IOException;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.localization.UserLanguage;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;
import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;
import java.io.OutputStream;
import java.util.function.Predicate;
import de.dorrevia.mtext.util.StringUtilities;
import java.util.Iterator;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.util.UnitConvert;
import de.dorrevia.mtext.util.MultiProperties;
import java.text.MessageFormat;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import java.io.InputStream;
import java.text.Normalizer;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Root element of the tree. It has no parent element, starts at offset zero, reports character
 * zero and uses the default font as its own. It also resolves inline barcode URIs from the map
 * this class keeps.
 */
public class Document extends AbstractDocumentElement implements
        Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver  {
    /**
     * mSections, die Teile des Dokumentes
     */
    private ArrayList mSections = new ArrayList();

    /**
     * A value of -1 means the length is unknown. getLength recomputes the sum and stores it,
     * sizeChanged shifts a known value by each delta, and resetCachedLength or clearContent set it
     * back to -1. It is guarded by synchronized(this) rather than by the read-write lock, because
     * getLength reads it before taking that lock.
     */
    private int mCachedLength = -1;

    /**
     * Counter behind newPartId. Each call returns the current value and then increments it, so ids
     * start at 0 and are unique within one document instance.
     */
    private int mPartIdGenerator = 0;

    /**
     * Shared boxed zero, used as the stored default and the fallback for the inset properties.
     */
    private static final Integer ZERO = Integer.valueOf(0);
    /**
     * Ten times the twips of one millimetre. adjustImageSize subtracts it from the available
     * height as a margin when an image is too tall for the page.
     */
    private static final int ONE_CM = 10 * Constants.mmToTwipsI(1.0);

    /**
     * Protection flag for the whole document, read under the read lock by isProtected. While it is
     * set, both isOperationAllowed overloads refuse every operation before any other check.
     */
    boolean mProtected;
    /**
     * Supplies shared letter leaves for a character and font pair. insertChar and
     * insertSpecialChar take their elements from this cache instead of constructing new ones.
     */
    private final LetterCache mLetterCache = new LetterCache();
    /**
     * Listeners for structural, name and spelling events. They are added and removed under the
     * write lock; the fire methods read the list by index without taking a lock.
     */
    private final ArrayList mChangeListeners = new ArrayList();
    /**
     * Listeners told only when the modified state flips; see checkModified.
     */
    private final ArrayList mModifiedListeners = new ArrayList();
    /**
     * An anonymous subclass that calls checkModified after every addUndo, undo and redo, so the
     * reported modified state follows the size of the undo list.
     */
    private final UndoManager mUndoManager;
    private IInternalDebugger mDebugger;

	/**
	 * List of all commands in the document
	 */
	private CommandList mCommands;
    /**
     * Protection start and end marks paired in arrival order by addProtectionMark. A region may
     * hold only one mark while its partner is still to be added or after the partner was removed.
     */
    private final ArrayList<ProtectionRegion> mProtectedRegions = new ArrayList<>();
    /**
     * Include start and end marks paired by addIncludeMark. isInsideProtectedSection treats every
     * position inside such a region as protected.
     */
    private final ArrayList<IncludeRegion> mIncludedRegions = new ArrayList<>();
	
	/**
	 * List of all models found in the document
	 */
	private final ModelList mModels;
    /**
     * Insertion point start and end marks, registered as they are inserted.
     * isInsideProtectedSection checks their ranges before any protection or include region.
     */
    private final InsertionPointList mInsertionPoints = new InsertionPointList();
    /**
     * Plain-text commands, added and removed through plainTextCommandInserted and
     * plainTextCommandRemoved. getPlainTextCommands returns them in the list's sort order.
     */
    private final SortedObjectList<CommandPlainText> mPlainTextCommands = new SortedObjectList<CommandPlainText>();
    /**
     * Current document name. A null name makes isModified return false, and a new-document name
     * makes it return true whatever was edited.
     */
    private DocumentName mDocumentName;
    /**
     * Created on first write. setPropertyValue removes the key for a null value, so a missing key
     * and a null value mean the same, and getPropertyValue then returns the caller's default.
     */
    private HashMap mProperties;
    /**
     * Created only when a property is first flagged as set from a model. Only Boolean.TRUE is
     * stored as a value; clearing the flag removes the key.
     */
    private HashMap mPropertiesSetFromModel;
    /**
     * Built on the first getBookmarks call by loadBookmarks and kept until loadBookmarks runs
     * again; no edit method in this class rebuilds it.
     */
    private List<Bookmark> mBookmarks;

    /**
     * Nesting depth of beginUpdate. While it is positive, part-changed, update-finished and
     * spell-state events are held back and the spelling engine is paused.
     */
    private int mUpdating = 0;
    /**
     * Nesting depth of beginLoad, counted separately from mUpdating. isLoading reads it, so
     * commands registered during a load are flagged as loaded and setUserDefinedProperty defers
     * updateFinished.
     */
    private int mLoading = 0;

    /**
     * Raw edit flag set by modified(). isModified combines it with a comparison of undo list
     * sizes, so an edit followed by undoing back to the saved state can count as unmodified.
     */
    private boolean mModified;
    /**
     * Last state reported to the modified listeners. checkModified fires only when a newly
     * computed state differs from it.
     */
    private boolean mWasModified;

    /**
     * Created on first request by getVisibilityFilter.
     */
    private VisibilityFilter mVisibilityFilter = null;
    private final Spelling mSpelling;
    /**
     * Online spelling as the user requested it. beginUpdate pauses the Spelling engine without
     * changing this flag, so that endUpdate knows whether to switch the engine back on.
     */
    private boolean mOnlineSpelling;
    /**
     * Lock behind readLock and writeLock. In single-thread mode none of the helpers touches it.
     */
    private final RWLock mLock;
    /**
     * Fallback locale, taken from the global settings or the JVM default. getLocale prefers the
     * metadata locale whenever one is set.
     */
    private Locale mLocale;

	/**
	 * Current bitmap resolver. setBitmapResolver, setBase and setEmbeddedObjects rewrap its
	 * resource provider so that embedded objects are looked up first.
	 */
	private transient BitmapImageResolver mBitmapResolver;
    private transient BarcodeImageResolver mBarcodeResolver;
	/**
	 * Created by the first insertSignature. A null list and an empty list both count as unsigned.
	 */
	private ArrayList mSignatures;
    private final FontData mDefaultFont;
    /**
     * When set, insertImage reports each new image, and the paragraph the part asks to be visited,
     * to this handler right away.
     */
    private transient IncrementalVisitorHandler mVisitorHandler;

	/**
	 * Non-null while a header, footer, watermark, note or table header or footer instance is being
	 * loaded. getPartAtPosition, getSectionAtPosition, setColumnCount and resetParagraphProperties
	 * then work inside that instance instead of the main sections.
	 */
	private transient AbstractDocumentSection mLoadedHeaderInstance;

	/**
	 * Saves the active instance when insertNoteInstance switches to a note. endLoadHeaderInstance
	 * pops it back, or clears the active instance when the stack is empty.
	 */
	private Stack<AbstractDocumentSection> mLoadedHeaderInstanceStack = new Stack<AbstractDocumentSection>();
    /**
     * Fixed at construction. Its negation is passed to the CommandList constructor, and several
     * command insert methods return 1 only when it is true.
     */
    private final transient boolean mInsertCommands;
    /**
     * When true, every lock helper does nothing, and isLocked and isLockedInCurrentThread report
     * false.
     */
    private final transient boolean mSingleThread;
    private transient CommandFactory mCommandFactory;


    /**
     * Explicit base folder. While it is null, getBase falls back to the folder of the document
     * name. setFragments derives a fragment-qualified base from whichever of the two is current.
     */
    private FolderName mBase;
    private final ParagraphStyleManager mStyles = new ParagraphStyleManager();
    private final DocumentUserInformationProvider mUserProvider;
    private DataProviderManager mDataProviderManager;
    /**
     * addError drops errors silently while no context is set.
     */
    private FormattingErrorContext mErrorContext;
    /**
     * Archive of embedded images, models and data providers. setEmbeddedObjects replaces it as a
     * whole and re-registers the providers it holds.
     */
    private EmbeddedObjects mEmbeddedObjects = new EmbeddedObjects();
    /**
     * Holds the user defined properties returned by getUserDefinedProperties. setDocumentMetadata
     * stores a clone of what it is given.
     */
    private DocumentMetadata mDocumentMetadata;

    private IInternalDebugger.IDebugContext mDebugContext;

    private SerialDef mSerialDef;

	// variables whose values are assigned later
	private List<DelayedVariable> mDelayedVariables = new ArrayList<>();
    /**
     * Created lazily. It copies mBase once when created and receives later resolver changes
     * through setBitmapResolver.
     */
    private BitmapImageResolverProviderImpl mBitmapImageResolverProvider;

	// display information per style name
	private HashMap<String, StyleDisplayInfo> mStyleDisplayNames;
    /**
     * setPropertyValueContextProvider passes it to the properties of every top-level
     * DocumentSection present at that time.
     */
    private PropertyValueContextProvider mPropertyValueContextProvider;
	
	/**
	 * Set of names of embedded images used in document.
	 */
	private final Set<DocumentName> mUsedEmbeddedImages = new HashSet<DocumentName>();
	/**
	 * Names of all header variables found in document.
	 */
	private final Set<String> mHeaderVariables = new HashSet<String>();
    /**
     * Names collected by addHeaderDataProviders; no method in this class removes them.
     */
    private final Set<String> mHeaderDataProviders = new HashSet<>();
    /**
     * Created on first use by getInsertionPointRulesCache.
     */
    private InsertionPointRulesCache mInsertionPointRulesCache;
	/**
	 * Undo list size recorded at the last point the document was marked unmodified.
	 * irreversibleChangePerformed stores -1, which never equals a real size, so the document stays
	 * modified until the next save point.
	 */
	private int mUndoListSize = 0;
    private List<UsesDef> mUsesDefs = new ArrayList<>();
    private List<ScriptDef> mScriptDefs = new ArrayList<>();

	// the document can contain multiple sections with different layouts
	private SectionLayoutManager mSectionLayoutManager = new SectionLayoutManager();

    /**
     * getIndentsAt swaps it temporarily, and insertNoteInstance reads the current page number from
     * it.
     */
    private PageNumberProvider mPageNumberProvider;
	// true if all images that are not yet embedded should be embedded into the model.
	private boolean mNeedEmbedImages;

	// all the images used in the document
	private final Set<Image> mImages = new HashSet<>();
    /**
     * Cache for getMetadataLocale. Null means not yet looked up, and NO_HYPHENATION_LOCALE means
     * looked up with no language set. setUserDefinedProperty resets it when the document language
     * property changes.
     */
    private Locale mMetadataLocale;

	// footnotes and endnotes
	private final NoteManager mNoteManager = new NoteManager();

	// event handlers
	private ArrayList<FormObj> mJsEvents;
    /**
     * Fragment list set by setFragments. clearContent sets it to null only when the base is reset.
     */
    private ArrayList<String> mFragments;
    private String mFragmentDef;
    /**
     * Flag stored for callers; nothing in this class reads it.
     */
    private boolean mAllowParagraphEditing;
    private Integer mCaretPosition;
    /**
     * Memo for containsExpresionStringVariable: maps an upper-case expression to the variable
     * names it references. It is filled on first lookup and never cleared.
     */
    private Map<String, List<String>> mResolvedExpressions = new HashMap<>();
    /**
     * Barcode definitions keyed by URI. A later definition under the same URI replaces the earlier
     * one, and getInlineBarcode throws for a URI that is not registered.
     */
    private Map<String, BarcodeImageData> mInlineBarcodes = new HashMap<>();

    /**
     * Bit flags for containsText; they can be combined. containsNonBlankText maps its boolean to
     * TEXT_FLAG_MODEL_PARAGRAPHS or to no flag.
     */
    public static final int TEXT_FLAG_MODEL_PARAGRAPHS = 1;
    public static final int TEXT_FLAG_REPORT_WHITESPACE = 2;
    public static final int TEXT_FLAG_PROTECTED = 4;
    public static final int TEXT_FLAG_NOT_PROTECTED = 8;

	/**
	 * Metadata keys that the editor itself writes. When no data model node exists for one of them,
	 * setMetadataValue ignores the write instead of throwing; only the presence of a key is
	 * checked, not its data type.
	 */
	private static HashMap<String, DataModelNode.DataModelNodeDataType> AUTO_CREATE_METADATA_NODES = new HashMap<String, DataModelNode.DataModelNodeDataType>();
	static
	{
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Models.Deleted", DataModelNode.DataModelNodeDataType.BOOLEAN);
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Models.Inserted", DataModelNode.DataModelNodeDataType.BOOLEAN);
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Models.Resolved", DataModelNode.DataModelNodeDataType.BOOLEAN);
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Freetext.Modified", DataModelNode.DataModelNodeDataType.BOOLEAN);
	}

	/**
	 * Shared results. NONMODIFIED_NONSEARCHABLE keeps the user properties unchanged;
	 * NONMODIFIED_SEARCHABLE lets the caller copy the value into the user properties although no
	 * metadata node changed.
	 */
	private static final SetMetadataResult NONMODIFIED_NONSEARCHABLE = new SetMetadataResult(false, false);
	private static final SetMetadataResult NONMODIFIED_SEARCHABLE = new SetMetadataResult(true, false);

	/**
	 * Folder names inside the embedded objects archive. The public forms carry a leading and a
	 * trailing slash.
	 */
	private static final String EMBEDED_IMAGES = "images";
	public static final String EMBEDDED_IMAGES_FOLDER = "/" + EMBEDED_IMAGES + "/";
	private static final String EMBEDDED_MODELS = "models";
	public static final String EMBEDDED_MODELS_FOLDER = "/" + EMBEDDED_MODELS + "/";

    /**
     * Convenience constructor with real locking, commands inserted into the tree and no fixed
     * date.
     */
    public Document(DocumentUserInformationProvider documentUserProvider, DocumentName documentName, FontData defaultFont,
            GlobalSettings globalSettings, String localEncoding) {
        this(documentUserProvider, documentName, defaultFont, globalSettings, localEncoding, false, true, null);
    }

    /**
     * The order of the steps matters. Metadata and the data provider manager must exist before the
     * default properties are stored, and the first empty section is added before the lock and the
     * undo manager are created.
     */
    public Document(DocumentUserInformationProvider documentUserProvider, DocumentName documentName, FontData defaultFont,
            GlobalSettings globalSettings, String localEncoding, boolean singleThread, boolean insertCommands, Date fixedDate) {
        mDocumentMetadata = new DocumentMetadata(documentName);
        mUserProvider = documentUserProvider;
        mDataProviderManager = new DataProviderManager(documentUserProvider);
        // Runs while mDocumentName is still null. The modified() inside setProperty therefore sees
        // isModified return false, fires no listener and never reaches the undo manager, which
        // does not exist yet.
        setGlobalSettingsDefaults(globalSettings);
        // One empty section without a parent, so the tree is never empty. Its paragraphs come
        // later, for example through insertInitialContent.
        addSection(0, new DocumentSection(this, null, defaultFont));
        mLock = new RWLock();
        mUndoManager = new UndoManager(this) {
            @Override
            public void addUndo(UndoRedoOperation op) {
                super.addUndo(op);
                // Recomputes the state after the undo list changed, so listeners learn when undo
                // or redo returns the document to its saved size.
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
        // The command list receives the negation of insertCommands, together with the factory and
        // the optional fixed date used in place of the current date.
        mCommands = new CommandList(this, globalSettings, localEncoding, !isInsertCommands(), mCommandFactory, fixedDate);
        mSpelling = new Spelling(this);
        mOnlineSpelling = false;
        // Without settings the JVM default locale is used.
        mLocale = globalSettings == null ? Locale.getDefault() : globalSettings.getDefaultLocale();
        mModels = new ModelList();
        mDefaultFont = defaultFont;
        mLoadedHeaderInstance = null;
        mSingleThread = singleThread;
        mJsEvents = new ArrayList<>();
    }

    /**
     * Fires modified listeners only on a transition. Two edits in a row fire once (from false to
     * true), and a later setModified(false) fires once more.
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
     * Walks every element in tree order and tracks nesting depth. Model marks and protection marks
     * must alternate strictly start, end, start: a second start before an end (depth 2) or an end
     * without a start (depth -1) fails and is logged. A start still open at the end of the walk
     * passes, because only the transitions are checked.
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
     * The undo operation is built from the section's offset before the section is removed, while
     * it still has a place in the tree.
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
     * Registration takes the write lock so it cannot interleave with an edit in progress.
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

    /**
     * Called from setName while the write lock is held. Unlike part events it fires even during
     * updates.
     */
    void fireDocumentNameChanged(DocumentName oldName, DocumentName newName) {
        int size = mChangeListeners.size();
        for (int i = 0; i < size; ++i) {
            DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
            listener.documentNameChanged(this, oldName, newName);
        }
    }

    /**
     * Held back entirely while updating; listeners get updateFinished when the outermost endUpdate
     * runs instead. A null part stands for a change to the whole document, as sent for signatures
     * and visibility filter changes.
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

    /**
     * Unlike part-changed events, these fire even during updates. The updating flag is passed
     * along so listeners can postpone their work.
     */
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

    /**
     * Only fires outside updates. endUpdate calls it once the depth has dropped to zero.
     */
    void fireUpdateFinished() {
        if (!isUpdating()) {
            int size = mChangeListeners.size();
            for (int i = 0; i < size; ++i) {
                DocumentChangeListener listener = (DocumentChangeListener) mChangeListeners.get(i);
                listener.updateFinished(this);
            }
        }
    }

    /**
     * Held back during updates, like part changes.
     */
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
     * Takes the write lock and keeps it until the matching endUpdate, so the two calls must pair
     * up on the same thread. Only the outermost call (depth becomes 1) pauses the spelling engine;
     * the user flag mOnlineSpelling stays as it is.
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
     * Releases the lock before the depth-zero work. Re-enabling spelling, queuing the whole
     * document (0 to getLength) for checking and firing updateFinished therefore run outside this
     * update's write lock.
     */
    public void endUpdate() {
        mUpdating--;
        mCommands.endUpdate();
        writeUnlock();
        if (mUpdating == 0) {
            if (mOnlineSpelling) {
                mSpelling.setOnlineSpelling(true);
                mSpelling.addDamage(0, getLength());
            }
            fireUpdateFinished();
        }
    }

    /**
     * Clears all error marks and queues the full length for checking again. Does nothing when
     * online spelling is off.
     */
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
     * Only the outermost load sets the resource provider for data model scripts, and only when a
     * bitmap resolver supplies one. Every call also opens an update, so each beginLoad needs a
     * matching endLoad.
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
     * The outermost endLoad clears the script resource provider, even if beginLoad found none to
     * set. It then closes the update that beginLoad opened.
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
     * The fast path returns the cached value under the object monitor. On a miss the section
     * lengths are summed under the read lock and stored; for example, sections of length 10 and 5
     * cache 15.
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

    /**
     * Keeps a known cached length in step: a cached 15 with a change of -3 becomes 12. An unknown
     * value (-1) stays unknown and is recomputed on the next getLength.
     */
    @Override
    public void sizeChanged(int fromIndex, int length) {
        synchronized (this) {
            if (mCachedLength != -1)
                mCachedLength += length;
        }
        super.sizeChanged(fromIndex, length);
    }

    /**
     * Walks the sections from last to first. Each start is the running end minus the section
     * length, and the first section whose half-open range [start, end) holds the position handles
     * the lookup. With lengths 10 and 5 and end 15 the ranges are [10,15) and [0,10), so position
     * 10 goes to the second section. Positions at or past the end, and negative positions, yield
     * null.
     */
    public AbstractDocumentPart getPartAtPosition(int position) {
        readLock();
        try {
            // While a header-like instance is loading, offsets refer to that instance and not to
            // the main body.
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
     * Scans backwards inside the paragraph, starting at the child index of the position (the
     * offset minus the paragraph start, stepped back by one if it points past the last child). The
     * first child whose font carries no hyperlink ends the search with null. The first
     * HyperlinkMarker reached is returned only if its hyperlink text is non-empty.
     */
    public HyperlinkMarker getHyperlinkMarkerStartAtPosition(int position) {
        readLock();
        try {
            AbstractDocumentPart partAtPosition = getPartAtPosition(position);
            if (partAtPosition instanceof Paragraph) {
                int start = partAtPosition.getStartOffset();
                int end = position - start;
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
     * Scans forward from the position and crosses into following parts through their end offsets,
     * skipping parts that are not paragraphs. The first HyperlinkMarker met decides: one without
     * hyperlink text is returned as the end, and one that carries text makes the result null.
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
                position = partAtPosition.getEndOffset();
                partAtPosition = getPartAtPosition(position);
            }
            return null;
        }
        finally {
            readUnlock();
        }
    }

    /**
     * Deletes from the start marker through the end marker inclusive, hence the +1; markers at 20
     * and 27 remove 8 elements. Nothing happens unless both markers are found. The deletion is
     * recorded for undo, but the user-action metadata flags are not updated.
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

    /**
     * (-1, -1) means the position is not inside a paragraph.
     */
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
     * Accepts every character from space upward, plus carriage return (used as a line break) and
     * tab. All other control characters, including newline, are rejected so callers can handle
     * them separately.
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
            // The document is marked modified only after a part was found, so a lookup that fails
            // leaves the modified state alone.
            modified();
            if (undoable) {
                getUndoManager().addUndo(new UndoInsertChar(false,  position, c, font));
            }
            // Special characters come from their own cache entry instead of getLetter, so they
            // skip the isInsertableCharacter filter.
            part.insertLetter(position, getLetterCache().getSpecialCharacter(c, font));
            // An undoable insertion also sets the free-text-modified metadata flag; see
            // textModified.
            textModified(undoable);
        }
        finally {
            writeUnlock();
        }
        return 1;
    }

    /**
     * No undo record is created, and the given tab element is inserted as it is rather than taken
     * from the letter cache.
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

    /**
     * Unlike most inserts this does not call modified(). The marker is created for the located
     * part with the given font.
     */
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
     * Gives image data the base folder and the bitmap resolver. The base is copied once when the
     * provider is created; the resolver is pushed in again whenever the document replaces it.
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

    /**
     * Pairs an include start mark with its end mark. Either side may be null while marks are being
     * added or removed.
     */
    private static class IncludeRegion {
        private IncludeStartMark mStart;

        private IncludeEndMark mEnd;

        public IncludeRegion(IncludeStartMark start, IncludeEndMark end) {
            mStart = start;
            mEnd = end;
        }

        /**
         * A region without a start protects nothing. A start at offset 0 protects from the
         * document start; any other start protects only positions after it. With no end,
         * everything after the start is protected; otherwise positions up to and including the end
         * offset are. For example, start 5 and end 12 protect positions 6 to 12. The operation
         * argument is not consulted here.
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
     * Selects what isInsideProtectedSection tests. For insertion points, edit and attachments use
     * the text-insertion rule, and the other values (and null) use the model-insertion rule.
     * getCheck supplies the operation a protection region may explicitly allow; null means no
     * exception applies.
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

    /**
     * Result of isInInnerSection, naming the innermost container found around a position.
     */
    public enum InnerSectionType {
        None,
        Table,
        TextFrame
    }

    /**
     * The comma-separated id list is split and each id may be wrapped in single quotes, so
     * "'n1','n2'" gives n1 and n2. Every id must name an existing note definition, otherwise an
     * MTextFormatException is thrown that reports the full list. The undo record is added before
     * the ids are checked, and the document is not marked modified here.
     */
    public int insertNoteReference(int textPosition, FontData font, String referencedNoteIds, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertNoteReference(false, textPosition, font, referencedNoteIds));
            }
            ArrayList<NoteReferenceMarker.ReferencedNoteItem> referencedNoteItems = new ArrayList<NoteReferenceMarker.ReferencedNoteItem>();
            StringTokenizer stringTokenizer = new StringTokenizer(referencedNoteIds, ",");
            while (stringTokenizer.hasMoreTokens()) {
                String noteId = stringTokenizer.nextToken();
                // ids may be enclosed in single quotes
                if (noteId.charAt(0) == '\'' && noteId.charAt(noteId.length() - 1) == '\'') {
                    noteId = noteId.substring(1, noteId.length() -1);
                }
                Note note = this.getNoteManager().getNoteDefition(noteId);
                if (note == null) {
                    throw new MTextFormatException(MTextFormattingErrorType.NOTE_DEFINITION_NOT_FOUND, "Note definition with ID '" + referencedNoteIds + "' not found", Localizator.formatMessage("NOTE_DEFINITION_NOT_FOUND", new String[] { referencedNoteIds }));
                }
                String noteNumber = note.getNumber();
                NoteReferenceMarker.ReferencedNoteItem referencedNoteItem = new NoteReferenceMarker.ReferencedNoteItem(noteId, noteNumber, note.getType());
                referencedNoteItems.add(referencedNoteItem);
            }
            NoteReferenceMarker noteReferenceMarker = new NoteReferenceMarker(part, font, referencedNoteItems, referencedNoteIds, this.getNoteManager());
            part.insertNoteReference(textPosition, noteReferenceMarker);
            return 1;
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * No undo record; the label mark goes in as a leaf that has a parent.
     */
    public int insertNoteLabel(int textPosition, FontData font, String noteLabel) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            NoteLabelMarker noteLabelMarker = new NoteLabelMarker(noteLabel, part, font);
            part.insertParentedLeafMark(textPosition, noteLabelMarker);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * Unlike most inserts, the undo record is added after the tree has changed.
     */
    public int insertHyperlink(int textPosition, FontData font, String hyperlink, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            HyperlinkMarker hyperlinkMark = new HyperlinkMarker(hyperlink, part, font);
            part.insertParentedLeafMark(textPosition, hyperlinkMark);
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertHyperlinkMark(false, textPosition, font, hyperlink));
            }
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * Public entry without preloaded image data.
     */
    public int insertInlineImage(int textPosition, FontData font, InlineImageProperties properties, boolean undoable) {
        return this.insertInlineImage(textPosition, font, properties, null, undoable);
    }

    int insertInlineImage(int textPosition, FontData font, InlineImageProperties properties, ImageData imageData, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            InlineImage inlineImage = new InlineImage(part, font, properties, imageData);
            // Runs before the insertion, so the image data already has its resolver, or its
            // embedded usage recorded, when the element enters the tree.
            this.setupImageData(part, inlineImage.getImageData());
            part.insertParentedLeafMark(textPosition, inlineImage);
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertInlineImage(false, textPosition, font, properties, imageData));
            }
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * Printable characters become cached letter leaves, and newline becomes a paragraph break. Any
     * other control character is dropped and 0 is returned. modified() runs before this check, so
     * even a dropped character marks the document modified.
     */
    public int insertChar(int textPosition, char c, FontData font, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (Document.isInsertableCharacter(c)) {
                if (undoable) {
                    this.getUndoManager().addUndo(new UndoInsertChar(false, textPosition, c, font));
                }
                part.insertLetter(textPosition, this.getLetterCache().getLetter(c, font));
                this.textModified(undoable);
                return 1;
            }
            return this.handleNonPrintableCharacter(c, textPosition, undoable);
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * Only newline has a meaning here: it becomes a paragraph break, counted as one inserted
     * element. Other characters insert nothing.
     */
    private int handleNonPrintableCharacter(char c, int textPosition, boolean undoable) {
        if (c == '\n') {
            this.insertParagraphBreak(textPosition, undoable);
            return 1;
        }
        return 0;
    }

    /**
     * The marker builds its own undo operation for the target offset.
     */
    int insertParagraphStartMarker(int textPosition, ParagraphStartMarker paragraphStartMarker, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(paragraphStartMarker.newUndoInsertOperation(textPosition));
            }
            part.insertLetter(textPosition, paragraphStartMarker);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * No undo record is created for this marker.
     */
    int insertTopLineDistanceMarker(int textPosition, TopLineDistanceMarker topLineDistanceMarker) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            part.insertLetter(textPosition, topLineDistanceMarker);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * Undoable edits count as user edits: they set the free-text metadata property with an undo
     * record and may trigger updateFinished. Once the flag already reads "true",
     * setUserDefinedProperty sees no change, so only the first such edit records it.
     */
    void textModified(boolean undoable) {
        if (undoable) {
            this.setUserDefinedProperty("Metadata.Editor.Freetext.Modified", Boolean.TRUE.toString(), true, false, true);
        }
    }

    // characters of the Unicode specials block are replaced by a space
    private char mapChar(char c) {
        // For example U+FFF5 becomes a space, which is then inserted as normal text.
        if (c >= '\ufff0' && c <= '\uffff') {
            return ' ';
        }
        return c;
    }

    /**
     * Collects runs of insertable characters and flushes each run to the current part in one
     * insertString call. Each newline flushes the run, inserts a paragraph break and looks up the
     * part again at the new offset. Other control characters are dropped. For "ab\ncd" the parts
     * receive "ab", then a break, then "cd"; the result is the sum of what the calls report.
     */
    public int insertString(int textPosition, String text, FontData font, boolean undoable) {
        int counter = 0;
        this.writeLock();
        try {
            int pos;
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return counter;
            }
            this.modified();
            StringBuffer stringBuffer = new StringBuffer();
            int len = text.length();
            for (pos = 0; pos < len; ++pos) {
                char c = this.mapChar(text.charAt(pos));
                if (Document.isInsertableCharacter(c)) {
                    stringBuffer.append(c);
                    continue;
                }
                if (c != '\n') continue;
                if (stringBuffer.length() > 0) {
                    counter += part.insertString(textPosition + counter, stringBuffer.toString(), font, undoable);
                    stringBuffer.setLength(0);
                }
                counter += this.insertParagraphBreak(textPosition + counter, undoable);
                // The break created a new part, so it is looked up again at the shifted offset. A
                // null part ends the loop, and any text after it is not inserted.
                part = this.getPartAtPosition(textPosition + counter);
                if (part == null) {
                    break;
                }
            }
            if (stringBuffer.length() > 0 && part != null) {
                counter += part.insertString(textPosition + counter, stringBuffer.toString(), font, undoable);
            }
            // The free-text flag is set once for the whole string.
            this.textModified(undoable);
        }
        finally {
            this.writeUnlock();
        }
        return counter;
    }

    /**
     * All steps share one undo group. The part overwrites the overlapping characters and returns
     * the font to extend with. A longer word inserts its tail after the replaced span, and a
     * shorter one deletes the surplus. Replacing 5 characters with a 7-letter word inserts the
     * last 2 at textPosition + 5; with a 3-letter word it deletes 2 at textPosition + 3. Equal
     * lengths return 0.
     */
    public int replaceWord(int textPosition, int deleteCount, String newWord, boolean undoable) {
        int counter = 0;
        this.writeLock();
        try {
            AbstractDocumentPart part;
            if ((part = this.getPartAtPosition(textPosition)) != null) {
                this.modified();
                UndoManager undoManager = this.getUndoManager();
                undoManager.beginUpdate();
                try {
                    FontData fontData = part.replaceWord(textPosition, deleteCount, newWord, undoable);
                    int newLen = newWord.length();
                    if (newLen > deleteCount) {
                        if (fontData != null) {
                            int length = textPosition + deleteCount;
                            counter = this.insertString(length, newWord.substring(deleteCount), fontData, false);
                        }
                    } else if (newLen < deleteCount) {
                        // The undo flag also decides whether the user-action metadata flags are
                        // updated.
                        counter = this.delete(undoable, textPosition + newLen, deleteCount - newLen, undoable);
                    }
                }
                finally {
                    undoManager.endUpdate();
                }
            }
        }
        finally {
            this.writeUnlock();
        }
        return counter;
    }

    /**
     * The command list is passed so the part can register the variable field; value is an optional
     * preset value.
     */
    public int insertVariable(int textPosition, VariableName variableName, FontData font, boolean undoable, String value) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertVariable(false, textPosition, variableName, font, value));
            }
            part.insertVariable(textPosition, variableName, this.mCommands, font, value);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    /**
     * Callbacks from parts: fields leaving or entering the tree are mirrored in the command list.
     */
    void commandRemoved(Field field) {
        this.mCommands.remove(field);
    }

    void commandInserted(Field field) {
        // Fields registered during a load are flagged as such through isLoading.
        this.mCommands.add(field, this.isLoading());
    }

    void localVariableInserted(LocalVariableValue localVariableValue) {
        this.mCommands.addLocalVariable(localVariableValue.getFieldName(), localVariableValue);
    }

    /**
     * The overloads pass no left operand expression and, in the shortest form, no holder for the
     * created command.
     */
    public int insertArithmeticCommand(int startOffset, FontData font, MTextCommand commandType, VariableName resultName, String leftOperandName, String rightOperandName, boolean undoable) {
        return this.insertArithmeticCommand(startOffset, font, commandType, resultName, leftOperandName, rightOperandName, null, undoable, null);
    }

    public int insertArithmeticCommand(int startOffset, FontData font, MTextCommand commandType, VariableName resultName, String leftOperandName, String rightOperandName, boolean undoable, Command[] commandHolder) {
        return this.insertArithmeticCommand(startOffset, font, commandType, resultName, leftOperandName, rightOperandName, null, undoable, commandHolder);
    }

    /**
     * No part lookup is needed; the command factory creates and places the field. The undo record
     * also notes whether the factory is in temporary-command mode.
     */
    public int insertArithmeticCommand(int startOffset, FontData font, MTextCommand commandType, VariableName resultName, String leftOperandName, String rightOperandName, Expression leftOperand, boolean undoable, Command[] commandHolder) {
        this.writeLock();
        try {
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertArithmeticCommand(false, startOffset, font, commandType, false, false, resultName, leftOperandName, rightOperandName, leftOperand, this.mCommandFactory.isInTemporaryCommands()));
            }
            Command command = this.mCommandFactory.createCommandField(startOffset, font, commandType, resultName, leftOperandName, rightOperandName, leftOperand);
            if (commandHolder != null) {
                commandHolder[0] = command;
            }
            // Returns 1 only when the command is kept in the list, either because commands are
            // inserted or because the command must always be stored.
            boolean stored = this.isInsertCommands() || command.isAlwaysStoreInList();
            return stored ? 1 : 0;
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * Creates the with-provider, registers it with the data provider manager under the name of the
     * position variable and, when commands are inserted, resets the commands that follow it.
     */
    int insertWithCommand(int startOffset, FontData font, DataProvider parentDataProvider, DataProvider baseDataProvider, VariableName listExpressionName, VariableName withDataProviderName, VariableName positionVariableName, CommandWith.Foreach foreach, boolean undoable) {
        this.writeLock();
        try {
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertWithCommand(false, startOffset, font, parentDataProvider, baseDataProvider, listExpressionName, withDataProviderName, positionVariableName, foreach));
            }
            DataProvider dataProvider = this.mCommandFactory.createWithProvider(startOffset, font, parentDataProvider, baseDataProvider, listExpressionName, withDataProviderName, positionVariableName, foreach, true);
            this.mDataProviderManager.addDataProvider(positionVariableName.getName(), dataProvider);
            if (this.isInsertCommands()) {
                this.mCommands.resetCommandsAfter((CommandWith)dataProvider);
            }
        }
        finally {
            this.writeUnlock();
        }
        // The count is computed after the lock is released and reflects only the insert-commands
        // mode.
        return this.isInsertCommands() ? 1 : 0;
    }

    /**
     * Inserted as a command inside the located part; returns 0 without a part.
     */
    public int insertBoxCommand(int startOffset, FontData font, CommandBox.BoxCommandType type, int[] parameters, String text, boolean undoable) {
        Command command = null;
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(startOffset);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertBoxCommand(false, startOffset, font, type, parameters, text));
            }
            command = new CommandBox(part, font, type, parameters, text);
            part.insertCommand(startOffset, command, font);
        }
        finally {
            this.writeUnlock();
        }
        return 1;
    }

    public int insertBoxCommand(int startOffset, FontData font, String text, boolean undoable) {
        return this.insertBoxCommand(startOffset, font, null, null, text, undoable);
    }

    /**
     * Always returns 0: the factory creates the system field, and it is not counted as an inserted
     * element.
     */
    public int insertPageSystemField(int position, int pagFieldFlags, boolean repeatIfParaMoved, boolean repeatAlways) {
        this.writeLock();
        try {
            this.mCommandFactory.createPageSystemField(position, pagFieldFlags, repeatIfParaMoved, repeatAlways);
        }
        finally {
            this.writeUnlock();
        }
        return 0;
    }

    /**
     * Always returns 0, like insertPageSystemField.
     */
    public int insertNumberingSystemField(int type, String listId) {
        this.writeLock();
        try {
            this.mCommandFactory.createNumberingSystemField(type, listId);
        }
        finally {
            this.writeUnlock();
        }
        return 0;
    }

    /**
     * Also called at the start of every undoable delete.
     */
    public void clearPageSystemFields() {
        this.writeLock();
        try {
            this.mCommands.clearPageSystemFields();
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * Checks in order: whole-document protection refuses everything; a signed document allows only
     * the sign operation (code 4); an unsigned one allows signing anywhere. For operation code 2,
     * extra guards keep the document from losing its last paragraph. Otherwise the part at the
     * position decides, and a missing part refuses.
     */
    public boolean isOperationAllowed(int position, DocumentOperation docOperation, Object param) {
        if (this.isProtected()) {
            return false;
        }
        byte operation = docOperation.getOperation();
        boolean isSignOp = operation == 4;
        // a signed document only allows signing
        if (this.isSigned()) {
            return isSignOp;
        }
        if (isSignOp) {
            return true;
        }
        this.readLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            // An empty paragraph (length 1) may not take code 2 if it is the only child of a
            // DocumentSection, or if it spans from the effective section start to the document
            // end. A model at offset 0 that must come first moves that start past the model end.
            // With the model ending at 3 and shifted, the start becomes 4, so an empty paragraph
            // [4,8) in a document of length 8 is refused.
            if (operation == 2) {
                if (part instanceof Paragraph && part.getLength() == 1) {
                    AbstractDocumentPart parent = part.getParent();
                    if (parent instanceof DocumentSection && parent.getChildCount() == 1) {
                        return false;
                    }
                    int sectionStart = parent.getStartOffset();
                    ModelRange range = this.getModelAt(0);
                    if (range != null && ElementPosition.FIRST.equals(range.getRequiredPosition())) {
                        int min = range.getY();
                        if (range.isShiftedModelEnd()) {
                            ++min;
                        }
                        if (min > sectionStart) {
                            sectionStart = min;
                        }
                    }
                    int sectionEnd = this.getLength() - 1;
                    if (part.getStartOffset() <= sectionStart && part.getEndOffset() >= sectionEnd) {
                        return false;
                    }
                }
                // With a single section, code 2 is allowed only when the section holds a second
                // paragraph, a non-empty paragraph or a nested section. The children are checked
                // in order, and an image starting exactly at the position decides by its own
                // protection flag.
                if (this.getChildCount() == 1) {
                    Element section = this.getChild(0);
                    boolean mayDelete = false;
                    boolean foundParagraph = false;
                    for (int i = 0; i < section.getChildCount(); i = i + 1) {
                        Element element = section.getChild(i);
                        if (element instanceof Paragraph) {
                            if (foundParagraph || element.getChildCount() > 0) {
                                mayDelete = true;
                                break;
                            }
                            foundParagraph = true;
                        }
                        if (element instanceof Image) {
                            Image image = (Image)element;
                            if (image.getStartOffset() == position) {
                                return !image.isProtected();
                            }
                        }
                        if (!(element instanceof AbstractDocumentSection)) continue;
                        mayDelete = true;
                        break;
                    }
                    if (!mayDelete) {
                        return false;
                    }
                }
            }
            if (part == null) {
                return false;
            }
            return part.isOperationAllowed(position, docOperation, param);
        }
        finally {
            this.readUnlock();
        }
    }

    /**
     * The default requires every part in the range to allow the operation.
     */
    public boolean isOperationAllowed(int startPosition, int endPosition, DocumentOperation docOperation, Object param) {
        return this.isOperationAllowed(startPosition, endPosition, docOperation, param, false);
    }

    /**
     * Checks part by part from start to end. With checkAny false the result starts true and is
     * ANDed, returning at the first refusal; with checkAny true it starts false and is ORed,
     * returning at the first permission. Positions without a part are skipped one at a time, and
     * the cursor also moves on by one when a part's end does not advance it, so the loop ends.
     * Parts [0,5) and [5,9) checked from 2 to 7 are asked about 2..5 and 5..7.
     */
    public boolean isOperationAllowed(int startPosition, int endPosition, DocumentOperation docOperation, Object param, boolean checkAny) {
        if (this.isProtected()) {
            return false;
        }
        byte operation = docOperation.getOperation();
        boolean isSignOp = operation == 4;
        if (this.isSigned()) {
            return isSignOp;
        }
        if (isSignOp) {
            return true;
        }
        boolean result = checkAny == false;
        this.readLock();
        try {
            int position = startPosition;
            while (position < endPosition) {
                AbstractDocumentPart part = this.getPartAtPosition(position);
                if (part == null) {
                    ++position;
                    continue;
                }
                boolean allowed = part.isOperationAllowed(position, Math.min(part.getEndOffset(), endPosition), docOperation, param, checkAny);
                result = checkAny != false ? (result |= allowed) : (result &= allowed);
                if (checkAny == result) {
                    return result;
                }
                int nextPosition = part.getEndOffset();
                if (nextPosition < position) {
                    position = position + 1;
                    continue;
                }
                if (nextPosition == position) {
                    position = position + 1;
                    continue;
                }
                position = nextPosition;
            }
            return result;
        }
        finally {
            this.readUnlock();
        }
    }

    /**
     * False for any position that is not inside a paragraph.
     */
    public boolean isInsideText(int position) {
        this.readLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            if (!(part instanceof Paragraph)) {
                return false;
            }
            Paragraph paragraph = (Paragraph)part;
            boolean insideText = paragraph.isInsideText(position);
            return insideText;
        }
        finally {
            this.readUnlock();
        }
    }

    public int insertParagraphBreak(int position, boolean ignorePendingParagraphStyle, FontData paragraphMark, boolean undoable) {
        return this.insertParagraphBreak(position, ignorePendingParagraphStyle, null, paragraphMark, undoable);
    }

    /**
     * The target can be lifted to an ancestor of the given section class before it is split. For
     * undo, a paragraph supplies the properties to restore when the break is undone. The result is
     * what the part reports as inserted.
     */
    public int insertParagraphBreak(int position, boolean ignorePendingParagraphStyle, Class<? extends AbstractDocumentSection> restrictedToParentClass, FontData paragraphMark, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            part = this.findPartOfClass(restrictedToParentClass, part);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                HashMap restoreProperties = null;
                if (part instanceof Paragraph) {
                    restoreProperties = ((Paragraph)part).getUndoInsertBreakRestoreProperties(position);
                }
                this.getUndoManager().addUndo(new UndoInsertBreak(false, position, BreakType.PARAGRAPH_BREAK, ignorePendingParagraphStyle, paragraphMark, 1, restoreProperties, restrictedToParentClass));
            }
            return part.insertParagraphBreak(position, ignorePendingParagraphStyle, paragraphMark);
        }
        finally {
            this.writeUnlock();
        }
    }

    // walks up to the nearest part of the given class; a part whose parent already matches is kept
    private AbstractDocumentPart findPartOfClass(Class<? extends AbstractDocumentSection> restrictedToParentClass, AbstractDocumentPart part) {
        // Without a restriction the part is returned unchanged.
        if (restrictedToParentClass != null) {
            AbstractDocumentPart originalPart = part;
            // A part that is not a section and sits directly in a matching parent is kept as it
            // is, for example a paragraph inside a cell when cells are requested.
            if (part != null && !(part instanceof AbstractDocumentSection)) {
                AbstractDocumentPart parent = part.getParent();
                if (parent != null && restrictedToParentClass.isAssignableFrom(parent.getClass())) {
                    return part;
                }
            }
            // Otherwise climbs to the nearest matching ancestor, or the part itself if it matches.
            // When none exists the original part is used, so a restriction never makes the
            // insertion fail.
            while (part != null && !restrictedToParentClass.isAssignableFrom(part.getClass())) {
                part = part.getParent();
            }
            if (part == null) {
                part = originalPart;
            }
        }
        return part;
    }

    public int insertParagraphBreak(int position, boolean ignorePendingParagraphStyle, boolean undoable) {
        return this.insertParagraphBreak(position, ignorePendingParagraphStyle, null, undoable);
    }

    public int insertParagraphBreak(int position, boolean undoable) {
        return this.insertParagraphBreak(position, false, undoable);
    }

    /**
     * Same pattern as paragraph breaks, with a column break type and no paragraph mark.
     */
    public int insertColumnBreak(int position, boolean undoable) {
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(position);
            if (part == null) {
                return 0;
            }
            this.modified();
            if (undoable) {
                this.getUndoManager().addUndo(new UndoInsertBreak(false, position, BreakType.COLUMN_BREAK, false, null, 1));
            }
            return part.insertColumnBreak(position);
        }
        finally {
            this.writeUnlock();
        }
    }

    /**
     * -1 for height and descent lets the internal overload derive them; the image is unprotected,
     * and z-relative placement and template preview are off.
     */
    public int insertImage(int position, ImageData imageData, ImagePropertyMap imageProperties, boolean undoable) {
        return this.insertImage(position, imageData, -1, -1, imageProperties, false, undoable, false, false);
    }

    /**
     * Returns the position kind the part reports in newPosition[0], or 0 when no image was
     * created.
     */
    int insertImage(int textPosition, ImageData imageData, int imageHeight, int lineDescent, ImagePropertyMap imageProperties, boolean protectedImage, boolean undoable, boolean zRelative, boolean templatePreview) {
        Image image = null;
        this.writeLock();
        try {
            AbstractDocumentPart part = this.getPartAtPosition(textPosition);
            if (part == null) {
                return 0;
            }
            this.modified();
            // A non-positive height is replaced by the line spacing of the first element with a
            // font at or after the position.
            if (imageHeight <= 0) {
                imageHeight = this.getLineHeightAt(textPosition);
            }
            UndoManager undoManager = null;
            if (undoable) {
                undoManager = this.getUndoManager();
                // Opens an undo group, so the insertion and any later size adjustment undo
                // together.
                undoManager.beginUpdate(true);
            }
            try {
                int[] newPosition = new int[1];
                AbstractDocumentPart.InsertImageResult insertImageResult = part.insertImage(textPosition, imageData, imageHeight, lineDescent, newPosition, imageProperties, zRelative, templatePreview);
                image = insertImageResult.getImage();
                if (image != null) {
                    image.setProtected(protectedImage);
                    this.setupImageData(image, imageData);
                    image.firePartChanged();
                    if (undoable) {
                        int newStartOffset = textPosition;
                        // When the part reports 1, the undo record uses the image's actual start
                        // offset rather than the requested one.
                        if (newPosition[0] == 1) {
                            newStartOffset = image.getStartOffset();
                        }
                        this.getUndoManager().addUndo(new UndoInsertImage(false, newStartOffset, imageData, imageHeight, lineDescent, imageProperties, protectedImage, newPosition[0], templatePreview));
                        // Only for undoable images that are not attachment-page images: a missing
                        // size is derived to fit the section before the properties are applied.
                        if (!image.isAttachmentPageImage()) {
                            this.adjustImageSize(textPosition, imageData, imageProperties);
                        }
                    }
                    // Applies the properties, possibly size-adjusted, without another undo record.
                    image.setImageProperties(imageProperties, false);
                    // An incremental visitor sees the new image at once, and the paragraph the
                    // part reports for visiting is opened after it.
                    if (this.mVisitorHandler != null) {
                        this.mVisitorHandler.startImage(image);
                        this.mVisitorHandler.endImage(image);
                        Paragraph paragraphToVisit = insertImageResult.getParagraphToVisit();
                        if (paragraphToVisit != null) {
                            this.mVisitorHandler.startParagraph(paragraphToVisit);
                        }
                    }
                    return newPosition[0];
                }
            }
            finally {
                if (undoManager != null) {
                    undoManager.endUpdate();
                }
            }
        }
        finally {
            this.writeUnlock();
        }
        return 0;
    }

	/**
	 * Bitmap data gets the shared resolver provider. When a resolver exists, images from an
	 * embedded folder, or every image while embedding is requested, are recorded as used. In that
	 * mode images not yet embedded are copied into the archive, and on an IOException the usage
	 * record is withdrawn. Barcodes receive the barcode resolver, and vector images rebind their
	 * used variables to the owning part.
	 */
	private void setupImageData(AbstractDocumentPart imageDataParent, ImageData imageData) {
		if(imageData instanceof BitmapImageData) {
			((BitmapImageData)imageData).setResolverProvider(getBitmapImageResolverProvider());
			if(mBitmapResolver != null) {
				DocumentName imageName = DocumentNameUriUtil.fromUri(((BitmapImageData)imageData).getImageUri());
				if(imageName != null && (imageName.getFolderName().isEmbeddedFolder() || mNeedEmbedImages)) {
					mUsedEmbeddedImages.add(imageName);
					// automatically embed any image data that is not yet embedded
					if(mNeedEmbedImages && !imageName.getFolderName().isEmbeddedFolder()) {
						try {
							addToEmbeddedObjects(imageName.getFullName(), "", ((BitmapImageData)imageData).getImageData());
						} catch(IOException e) {
							Debug.message(e.toString(), 2);
							mUsedEmbeddedImages.remove(imageName);
						}
					}
				}
			}
		} else if(imageData instanceof BarcodeImageData) {
			((BarcodeImageData)imageData).setResolver(getBarcodeResolver());
		} else if(imageData instanceof VectorImageData) {
			VectorImageData vectorData = (VectorImageData) imageData;
			vectorData.updateUsedVariablesParent(imageDataParent);
		}
	}

	/**
	 * Runs only when no explicit size is set. The image is first shrunk to the section's inner
	 * width, keeping its aspect ratio. If it is then still taller than the page height minus the
	 * header height, it is shrunk to that height less one centimetre. A 2000 by 1000 image with
	 * 1500 available width becomes 1500 by 750.
	 */
	private void adjustImageSize(int position, ImageData imageData, ImagePropertyMap properties) {
		if(properties.getSize() == null) {
			DocumentSection section = getSectionAtPosition(position);
			Integer headerHeight = section.getHeaderHeight();
			int pageHeight = section.getPageHeight();
			double availableWidth = section.getInnerWidth();
			double availableHeight = pageHeight - headerHeight.intValue();
			// Das Bild soll in Punkten so gross wie sein Inhalt sein, daher bei Bitmaps width bzw.
			// height
			double imageWidth = imageData.getWidth();
			double imageHeight = imageData.getHeight();
			boolean adjustSize = false;
			// Width first: the height follows the width through the ratio of width to height.
			if(imageWidth > availableWidth) {
				double ratio = imageWidth / imageHeight;
				imageHeight = availableWidth / ratio;
				imageWidth = availableWidth;
				adjustSize = true;
			}
			// Then height: the limit shrinks by ONE_CM and the width is recomputed from the
			// current ratio, so a ratio of 2 gives a width twice the new height. The size is
			// written only if either step changed it.
			if(imageHeight > availableHeight) {
				availableHeight -= ONE_CM;
				double ratio = imageWidth / imageHeight;
				imageWidth = availableHeight * ratio;
				imageHeight = availableHeight;
				adjustSize = true;
			}
			if(adjustSize) {
				Point p = new Point(imageWidth, imageHeight);
				properties.setSize(p);
			}
		}
	}

	/**
	 * Created on first use and reused afterwards, so every image shares one provider.
	 */
	public BitmapImageResolverProvider getBitmapImageResolverProvider() {
		if(mBitmapImageResolverProvider == null) {
			mBitmapImageResolverProvider = new BitmapImageResolverProviderImpl(this);
		}
		return mBitmapImageResolverProvider;
	}

	/**
	 * Each getElementAt call takes the read lock on its own. Past the end the default line spacing
	 * in twips is used.
	 */
	private int getLineHeightAt(int position) {
		int size = getLength();
		for(; position < size; position++) {
			Element e = getElementAt(position);
			if(e != null && e.getFont() != null) {
				return e.getFont().getLineSpacing();
			}
		}
		return Constants.DEFAULT_LINE_SPACING_TWIPS;
	}

	/**
	 * A line break is the carriage return character inserted as an ordinary letter.
	 */
	public int insertLineBreak(int position, FontData font, boolean undoable) {
		return insertChar(position, '\r', font, undoable);
	}

	public int insertPageBreak(int position, boolean undoable, BreakType pageBreakType) {
		return insertPageBreak(position, undoable, false, pageBreakType);
	}

	/**
	 * fromModel is passed to the part; undoable breaks also set the free-text flag.
	 */
	public int insertPageBreak(int position, boolean undoable, boolean fromModel, BreakType pageBreakType) {
		writeLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			if(part == null) {
				return 0;
			}
			modified();
			if(undoable) {
				getUndoManager().addUndo(new UndoInsertBreak(false, position, pageBreakType, false, null, 1));
			}
			part.insertPageBreak(position, fromModel, pageBreakType);
			textModified(undoable);
			return 1;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Three cases: an empty document gets a first section only at position 0; a position inside a
	 * part lets that part split off the new section; a position at or past the end appends a new
	 * section. The result is null when no case applies.
	 */
	public DocumentSection insertDocumentSection(int position, boolean undoable) {
		writeLock();
		DocumentSection result = null;
		UndoManager um = null;
		if(undoable) {
			um = getUndoManager();
			um.beginUpdate();
		}
		boolean initialSection = false;
		try {
			// First section or first document position?
			if(getChildCount() == 0) {
				initialSection = true;
				if(position == 0) {
					if(um != null) {
						um.addUndo(new UndoInsertBreak(false, position, BreakType.SECTION_BREAK, false, null, 1));
					}
					result = new DocumentSection(this, null, mDefaultFont);
					addSection(0, result);
				}
			} else {
				AbstractDocumentPart part = getPartAtPosition(position);
				if(part != null) {
					modified();
					result = part.insertDocumentSection(position, undoable);
				} else if(position >= getLength()) {
					if(um != null) {
						um.addUndo(new UndoInsertBreak(false, position, BreakType.SECTION_BREAK, false, null, 1));
					}
					result = new DocumentSection(this, null, mDefaultFont);
					addSection(getChildCount(), result);
				}
			}
		} finally {
			writeUnlock();
			if(um != null) {
				um.endUpdate();
			}
			// Drops the cached length so the next getLength recounts with the new section. This
			// happens after the lock and the undo group have been released.
			resetCachedLength();
		}
		// The initial section of an empty document fires no part change.
		if(result != null && !initialSection) {
			result.firePartChanged();
		}
		return result;
	}

	/**
	 * Climbs from the part at the position to the child of the current section that contains it,
	 * and inserts the frame right after that child. Without such a child the frame goes at the end
	 * of the section.
	 */
	public DocumentSection insertTextFrame(int position, FontData font, PropertyValues properties, boolean undoable) {
		writeLock();
		try {
			DocumentSection currentSection = getSectionAtPosition(position);
			AbstractDocumentPart currentPart = getPartAtPosition(position);
			while(currentPart != null && currentPart.getParent() != currentSection) {
				currentPart = currentPart.getParent();
			}
			// A position inside the child at index 2 inserts at index 3. The undo record stores
			// insertAt - 1, the index of the preceding child.
			int insertAt = currentPart == null ? currentSection.getChildCount() : currentSection.getChildIndex(currentPart) + 1;
			DocumentSection section = new DocumentSection(getDocument(), currentSection, font);
			currentSection.addSection(insertAt, section);
			section.setProperties(properties, false);
			if(undoable) {
				getUndoManager()
						.addUndo(new UndoInsertInnerSection(false, position, currentSection, insertAt - 1, font, properties));
			}
			return section;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Returns only the number of elements inserted before the table, for example by a paragraph
	 * split, and not the table's length.
	 */
	public int insertTable(int position, FontData font, int leftInset, int rows, int cols, int[] colWidths, boolean undoable) throws DocumentOperationException {
		AbstractDocumentPart.InsertTableResult insertResult = insertTableEx(position, true, font, leftInset, 0, 0, rows, cols, colWidths, undoable, false);
		return insertResult == null ? 0 : insertResult.getElementsInsertedBefore();
	}

	/**
	 * Builds the table in place. The part creates an empty table; then columns, rows and cells,
	 * each with one paragraph, are added without undo records of their own, and one
	 * UndoInsertTable covers the whole structure. Throws DocumentOperationException when no part
	 * exists at the position.
	 */
	public AbstractDocumentPart.InsertTableResult insertTableEx(int position, boolean splitAtParagraphEnd, FontData font, int leftInset, int spaceBefore, int spaceAfter, int rows, int cols, int[] colWidths, boolean undoable, boolean isInModel) throws DocumentOperationException {
		writeLock();
		try {
			beginUpdate();
			AbstractDocumentPart part = getPartAtPosition(position);
			if(part != null) {
				modified();
				AbstractDocumentPart.InsertTableResult insertResult = part.insertTable(position, font, false, splitAtParagraphEnd, isInModel);
				Table table = insertResult.getTable();
				TableCellBorders borders = TableBorderStyle.SIMPLE_BORDERS;
				TableHeader header = table.getHeader();
				AbstractDocumentSection section = null;
				AbstractDocumentPart p = part;
				table.setOuterLeft(leftInset);
				table.setSpaceBefore(spaceBefore, false);
				table.setSpaceAfter(spaceAfter, false);
				// Default column width is given by
				// (inner width - left inset - default char width) / number of columns
				while(p != null) {
					if(p instanceof AbstractDocumentSection) {
						section = (AbstractDocumentSection) p;
						break;
					}
					p = p.getParent();
				}
				// With inner width 9000, left inset 300, default character width 100 and 4
				// columns, each column gets (9000-300-100)/4 = 2150. Without an enclosing section,
				// or with zero columns, the header's default width is used.
				int width =
						section != null && cols > 0 ? (section.getInnerWidth() - leftInset - Constants.DEFAULT_CHAR_WIDTH_TWIPS) / cols :
								header.getDefaultColumnWidth();
				for(int c = 0; c < cols; c++) {
					TableColumn col = header.addColumn();
					if(colWidths != null && colWidths.length > c) {
						col.setWidth(colWidths[c]);
					} else {
						col.setWidth(width);
					}
				}
				// Explicit widths are used where the array has an entry and the default elsewhere;
				// the header flag is set whenever an array was passed at all.
				header.setExplicitColumnWidths(colWidths != null);
				for(int r = 0; r < rows; r++) {
					TableRow row = table.addRow(font, false);
					for(int c = 0; c < cols; c++) {
						TableCell cell = row.addCell(borders, font, false);
						cell.addParagraph(0, font, false);
					}
				}
				// Listeners are told the table length plus the elements inserted before it.
				int len = table.getLength() + insertResult.getElementsInsertedBefore();
				if(undoable) {
					UndoManager um = getUndoManager();
					um.addUndo(new UndoInsertTable(false, table.getStartOffset(),
							splitAtParagraphEnd, font, leftInset, spaceBefore, spaceAfter, rows, cols, colWidths, null));
				}
				fireElementsInserted(part, position, len);
				firePartChanged(part);
				textModified(undoable);
				return insertResult;
			}
		} finally {
			// endUpdate releases the hold taken by beginUpdate, then writeUnlock releases the
			// outer one; both are nested holds of the same lock.
			endUpdate();
			writeUnlock();
		}
		throw new DocumentOperationException(null, "Table insertion not possible at position " + position);
	}

	/**
	 * Sets inner cell borders in all selected table cells (between <code>from</code> and
	 * <code>to</code>).
	 *
	 * @param borders  border effect parts to apply
	 */
	public void setCellBorders(int from, int to, TableCellBorders borders, boolean undoable) {
		writeLock();
		try {
			int size = getChildCount();
			modified();
			for(int i = 0; i < size; i++) {
				AbstractDocumentSection section = getSection(i);
				int start = section.getStartOffset();
				int end = section.getEndOffset();
				// Only sections whose range intersects [from, to] apply the borders; the others
				// are skipped.
				if(AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
					section.setCellBorders(from, to, borders, undoable);
				}
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Liefert die Zellenraender in der Tabelle an der angegebenen Position (die in einer Tabelle
	 * liegen muss).
	 *
	 * @return TableCellBorders or <code>null</code> if position is not in a table cell.
	 */
	public TableCellBorders getCellBorders(int position) {
		readLock();
		try {
			int size = getChildCount();
			for(int i = 0; i < size; i++) {
				AbstractDocumentSection section = getSection(i);
				// The first section containing the position answers.
				if(section.getStartOffset() <= position && section.getEndOffset() > position) {
					return section.getCellBorders(position);
				}
			}
			return null;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Determines if the given position is within a table.
	 *
	 * @return true = position is within a table, false otherwise.
	 */
	public boolean isPositionInTable(int position) {
		readLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			// Climbs from the part at the position; any cell, row or table ancestor counts.
			while(part != null) {
				if(part instanceof TableCell)
					return true;
				else if(part instanceof TableRow)
					return true;
				else if(part instanceof Table)
					return true;
				part = part.getParent();
			}
			return false;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Determines if the given position is within a table or text frame or neither of them.
	 *
	 * @return the kind of inner section, where the position lies
	 */
	public InnerSectionType isInInnerSection(int position) {
		readLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			// The innermost container wins: a table inside a text frame reports Table, because
			// ancestors are checked from the position upward.
			while(part != null) {
				if(part instanceof TableCell)
					return InnerSectionType.Table;
				else if(part instanceof TableRow)
					return InnerSectionType.Table;
				else if(part instanceof Table)
					return InnerSectionType.Table;
				else if(part instanceof DocumentSection && ((DocumentSection) part).isTextFrame()) {
					return InnerSectionType.TextFrame;
				}
				part = part.getParent();
			}
			return InnerSectionType.None;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Plain lookups climb parents only.
	 */
	public Table getTableAtPosition(int position) {
		return this.getTablePartAtPosition(position, Table.class, null);
	}

	public TableRow getTableRowAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableRow.class, null);
	}

	public TableCell getTableCellAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableCell.class, null);
	}

	/**
	 * The nearest variants also move to following siblings while the current part sits directly in
	 * the given parent class, so a position between table parts resolves to the next row or cell.
	 */
	public TableRow nearestTableRowAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableRow.class, Table.class);
	}

	public TableCell nearestTableCellAtPosition(int position) {
		return this.getTablePartAtPosition(position, TableCell.class, TableRow.class);
	}

	/**
	 * Walks from the part at the position toward the root until it finds an instance of partClass.
	 * When a parentClass is given and the current part's parent is of that class, the walk moves
	 * to the next sibling instead of the parent. The result is null when the walk runs out.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getTablePartAtPosition(int documentPosition, Class<T> partClass, Class<?> parentClass) {
		readLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(documentPosition);
			while(part != null && partClass != null) {
				if(partClass.isAssignableFrom(part.getClass())) {
					return (T) part;
				}
				AbstractDocumentPart parent = part.getParent();
				if(parentClass != null && parent != null && parentClass.isAssignableFrom(parent.getClass())) {
					AbstractDocumentElement next = part.getNext();
					if(next == null || next instanceof AbstractDocumentPart) {
						part = (AbstractDocumentPart) next;
					}
				} else {
					part = parent;
				}
			}
			return null;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Tracks section starts cumulatively instead of asking each section, and lets every
	 * intersecting section append its cells to one list.
	 */
	public List getTableCells(int from, int to) {
		List result = new ArrayList();
		readLock();
		try {
			int size = getChildCount();
			int start = 0;
			for(int i = 0; i < size; i++) {
				AbstractDocumentSection section = getSection(i);
				int length = section.getLength();
				int end = start + length;
				if(AbstractDocumentPart.testIntervalIntersection(from, to, start, end)) {
					section.getTableCells(from, to, result);
				}
				start = end;
			}
			return result;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Default: after the current row, cells cascaded, no colour, no header or footer membership,
	 * no binding and no style.
	 */
	public int insertTableRow(int position, FontData font, boolean insertBefore, int[] widths, boolean undoable) {
		return insertTableRow(position, font, insertBefore, widths, undoable, true, null, false, false, false, false, null);
	}

	/**
	 * Result of splitting a table paragraph for an insertion: the index in the
	 * parent at which the insertion must take place and the number of elements
	 * added by the split.
	 */
	static class SplitParagraphResult {

		/**
		 * The index in the parent at which the insertion must take place.
		 */
		private final int mInsertAt;

		/**
		 * The number of elements added by the split.
		 */
		private final int mAdded;

		SplitParagraphResult(int insertAt, int added) {
			this.mInsertAt = insertAt;
			this.mAdded = added;
		}

		/**
		 * Get the index at which the insertion must take place.
		 *
		 * @return the index at which the insertion must take place.
		 */
		public int getInsertAt() {
			return mInsertAt;
		}

		/**
		 * Get the number of elements added by the split.
		 *
		 * @return the number of elements added by the split.
		 */
		public int getAdded() {
			return mAdded;
		}
	}

	/**
	 * If the part at the position sits directly in the expected parent, its index there is the
	 * insertion point. A paragraph at that place is split first, shifting the index by the number
	 * of elements the split added. -1 means no insertion point was found.
	 */
	protected SplitParagraphResult splitTableParagraphForInsertion(int position,
			Class<? extends AbstractDocumentSection> tablePartClass,
			Class<? extends AbstractDocumentSection> parentClass) {
		AbstractDocumentPart part = getPartAtPosition(position);
		AbstractDocumentPart parent = part.getParent();
		int insertAt = -1;
		int added = 0;
		if(parentClass.isAssignableFrom(parent.getClass())) {
			insertAt = parent.getChildIndex(part);
			if(part instanceof Paragraph) {
				added = ((Paragraph) part).splitParagraphForInsertion(position);
				insertAt += added;
			}
		} else {
			// Otherwise the enclosing part of the given class is found, and its index within its
			// own parent is used, without splitting.
			part = getTablePartAtPosition(position, tablePartClass, parentClass);
			if(part != null) {
				parent = part.getParent();
				if(parent != null) {
					insertAt = parent.getChildIndex(part);
				}
			}
		}
		return new SplitParagraphResult(insertAt, added);
	}

	/**
	 * Fuegt vor oder hinter der Tabellenzeile, die die gegebene Position enthaelt, eine leere
	 * Tabellenzeile ein.
	 *
	 * @return int Anzahl der eingefuegten Elemente (Anzahl Tabellenzellen + 1)
	 */
	public int insertTableRow(int position, FontData font, boolean insertBefore, int[] widths, boolean undoable,
			boolean cascade, Color backgroundColor, boolean inHeader, boolean inFooter, boolean bindWithNext,
			boolean bindWithPrevious, String paragraphStyle) {
		// We must not allow other modifications between cell and row insertion
		// Especially, borders of other sections might be changed by other threads during this operation
		writeLock();
		try {
			int result = 0;
			modified();
			Table table = getTableAtPosition(position);
			if(table != null) {
				UndoManager um = null;
				if(undoable) {
					um = getUndoManager();
					um.beginUpdate();
				}
				try {
					// Finds the index of the row at the position; the new row goes after it unless
					// inserting before.
					SplitParagraphResult splitResult = splitTableParagraphForInsertion(position, TableRow.class, Table.class);
					int partIndex = splitResult.getInsertAt();
					result += splitResult.getAdded();
					// A -1 index is passed on to addRow unchanged.
					if(partIndex >= 0 && !insertBefore) {
						partIndex++;
					}
					TableRow newRow = table.addRow(partIndex, font);
					newRow.setBackgroundColor(backgroundColor, false);
					if(inHeader) {
						table.setHeaderRows(table.getHeaderRowCount() + 1, false);
					}
					if(inFooter) {
						table.setFooterRows(table.getFooterRowsCount() + 1, false);
					}
					if(bindWithNext) {
						newRow.setBindWithNext(Boolean.TRUE);
					}
					if(bindWithPrevious) {
						newRow.setBindWithPrevious(Boolean.TRUE);
					}
					if(paragraphStyle != null) {
						newRow.setParagraphStyleValue(getStyle(paragraphStyle));
					}
					if(um != null) {
						um.addUndo(new UndoInsertTableRow(false, position, font, insertBefore, newRow.getStartOffset(),
								backgroundColor, inHeader, inFooter, bindWithNext, bindWithPrevious, paragraphStyle));
					}
					// Cascading copies defaults from the neighbours. The background comes from the
					// next row when inserting before, otherwise from the previous row, unless a
					// colour was given. Each new cell takes properties from the cell at the same
					// column in the previous row (applied with true), then from the next row
					// (applied with the insertBefore flag).
					if(cascade) {
						// Get previous and next rows to find default values
						int rowIndex = table.getRowIndex(newRow);
						TableRow prevRow = rowIndex > 0 ? table.getRow(rowIndex - 1) : null;
						TableRow nextRow = rowIndex + 1 < table.getRowCount() ? table.getRow(rowIndex + 1) : null;
						TableHeader header = table.getHeader();
						if(backgroundColor == null) {
							if(insertBefore && nextRow != null) {
								newRow.setBackgroundColor(nextRow.getBackgroundColor(), false);
							} else if(prevRow != null) {
								newRow.setBackgroundColor(prevRow.getBackgroundColor(), false);
							}
						}
						// The number of columns comes from the widths array if given, otherwise
						// from the header.
						int cols = widths == null ? header.getColumnCount() : widths.length;
						int pointer = newRow.getStartOffset();
						for(int c = 0; c < cols; c++) {
							InsertCellProperties props = new InsertCellProperties();
							if(prevRow != null && prevRow.getCellCount() > c) {
								TableCell prevCell = prevRow.getCell(c);
								props.assignFromCell(prevCell, true);
							}
							if(nextRow != null && nextRow.getCellCount() > c) {
								TableCell nextCell = nextRow.getCell(c);
								props.assignFromCell(nextCell, insertBefore);
							}
							int width = widths == null ? header.getColumnWidth(c) : widths[c];
							// Each cell is inserted at a running pointer that advances by the new
							// cell's length, so the cells end up in column order.
							TableCell newCell = insertTableCell(pointer, true, width, undoable, cascade, props);
							pointer += newCell.getLength();
						}
					}
					// The result adds the elements from the paragraph split to the new row's total
					// length, including its cells.
					result += newRow.getLength();
					fireElementsInserted(newRow, position, result);
					firePartChanged(table);
				} finally {
					if(um != null) {
						um.endUpdate();
					}
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Cascading to every row is the default.
	 */
	public int insertTableColumn(int position, FontData font, boolean insertBefore, int columnWidth, boolean undoable) {
		return insertTableColumn(position, font, insertBefore, columnWidth, undoable, true);
	}

	/**
	 * Fuegt vor oder hinter der Tabellenspalte, die die gegebene Position enthaelt, eine leere
	 * Tabellenspalte ein.
	 *
	 * @return int Anzahl der eingefuegten Elemente (Anzahl Zeilen + 1)
	 */
	public int insertTableColumn(int position, FontData font, boolean insertBefore, int columnWidth, boolean undoable, boolean cascade) {
		// We must not allow other modifications between cell and row insertion
		// Especially, borders of other sections might be changed by other threads during this operation
		writeLock();
		try {
			int result = 0;
			TableCell cell = nearestTableCellAtPosition(position);
			Table table = getTableAtPosition(position);
			if(table != null) {
				modified();
				UndoManager um = null;
				if(undoable) {
					um = getUndoManager();
					um.beginUpdate();
				}
				try {
					// The column index comes from the nearest cell's position in its row. Without
					// a cell it falls back to the table's column count.
					int columnIndex = 0;
					if(cell != null) {
						TableRow row = cell.getRow();
						columnIndex = row.getCellIndex(cell);
						table = (Table) row.getParent();
					} else {
						columnIndex = table.getColumnCount();
					}
					result = insertTableColumnInternal(position, font, insertBefore, table, columnWidth, columnIndex, undoable, um, cascade);
				} finally {
					if(um != null) {
						um.endUpdate();
					}
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * The document itself is always visible; filtering applies to its parts.
	 */
	@Override
	public boolean isVisible() {
		return true;
	}

	/**
	 * Adds the header column at columnIndex, or at the next index when inserting after. With
	 * cascade, one cell is then added per row. Inserting after column 1 in rows of 3 cells gives
	 * cIndex 2: each new cell copies from cell 1 and goes in before the old cell 2.
	 */
	private int insertTableColumnInternal(int position, FontData font,
			boolean insertBefore, Table table, int columnWidth,
			int columnIndex, boolean undoable, UndoManager um,
			boolean cascade) {
		TableHeader header = table.getHeader();
		int result = 0;
		// A non-positive width takes the header's default column width.
		int width = columnWidth > 0 ? columnWidth : header.getDefaultColumnWidth();
		int cIndex = columnIndex;
		if (!insertBefore) {
			++cIndex;
		}
		TableColumn column = header.addColumn(cIndex);
		column.setWidth(width);

		UndoInsertTableColumn undoInsCol = null;
		if (um != null) {
			undoInsCol = new UndoInsertTableColumn(false, position, font,
					insertBefore, width, position, columnIndex);
			um.addUndo(undoInsCol);
		}

		if (cascade) {
			for (int i = 0; i < table.getRowCount(); i++) {
				TableRow row = table.getRow(i);
				int cellCount = row.getCellCount();
				InsertCellProperties props = new InsertCellProperties();

				// The cell on the left exists only when cIndex > 0; rows shorter than cIndex use
				// their last cell instead.
				if (cIndex > 0) {
					// take property of cell to the 'left' (which exists only if cIndex > 0!!)
					int prevCellIdx = (cIndex < cellCount) ? cIndex - 1 : cellCount - 1;
					TableCell prevCell = row.getCell(prevCellIdx);
					props.assignFromCell(prevCell, true);
				}

				int insertPosition;
				// The displaced cell also contributes its properties, and its left border becomes
				// the new cell's right border.
				if (cIndex < cellCount) {
					TableCell cell = row.getCell(cIndex);
					insertPosition = cell.getStartOffset();
					// take property of cell to the 'right' (which exists)
					TableCell nextCell = row.getCell(cIndex);
					props.assignFromCell(nextCell, insertBefore);
					TableCellBorders nextBorders = nextCell.getBorders();
					props.setRight(nextBorders.getLeft());
				} else {
					// Rows with no cell at that index get the new cell appended after their last
					// cell, or at the row start when the row is empty.
					insertPosition = (cellCount == 0)
							? row.getStartOffset()
							: row.getCell(cellCount - 1).getEndOffset();
				}
				TableCell newCell = insertTableCell(insertPosition, true, width, undoable, cascade, props);
				// the undo deletes the column starting at the first inserted cell
				if (i == 0 && undoInsCol != null) {
					undoInsCol.updateDeletionPosition(newCell.getStartOffset());
				}

				int len = newCell.getLength();
				// Listeners get one insertion event per new cell.
				fireElementsInserted(table, newCell.getStartOffset(), len);
				result += len;
			}
		}

		// table size changed (ensures new column will be rendered)
		firePartChanged(table);
		return result;

	}

	/**
	 * Insert a table cell immediately before or after the cell at the position
	 * indicated.
	 *
	 * @param position the position
	 * @param insertBefore true if before, false otherwise
	 * @param cellWidth the width or 0 to take the default
	 * width/MIN_VALUE if no width should be set
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascadeInsert true to also insert a paragraph into the new cell
	 * @param props the properties to set for the new cell
	 * @return the inserted cell or null
	 */
	public TableCell insertTableCell(int position, boolean insertBefore,
			int cellWidth, boolean undoable, boolean cascadeInsert,
			InsertCellProperties props) {
		writeLock();
		try {
			TableCell result = null;
			// Only rows are searched, moving to the next sibling row where needed; without a row
			// nothing is inserted and null is returned.
			TableRow row = nearestTableRowAtPosition(position);
			if (row != null) {
				modified();
				UndoManager um = null;
				if (undoable) {
					um = getUndoManager();
					um.beginUpdate();
				}
				try {
					SplitParagraphResult splitResult = splitTableParagraphForInsertion(
							position, TableCell.class,
							TableRow.class);
					// The index of the part at the position; inserting after uses the next index.
					int partIndex = splitResult.getInsertAt();
					// inserting after the found part needs the next index
					if (partIndex >= 0 && !insertBefore) {
						++partIndex;
					}

					// -50 becomes 0, which means the default width, while Integer.MIN_VALUE passes
					// through to mean no width at all.
					int width = cellWidth <= 0 && cellWidth != Integer.MIN_VALUE ? 0 : cellWidth;
					TableHeader header = ((Table) row.getParent()).getHeader();

					/**
					 * we have to 'seed' width for an undo so the redo will have
					 * the 'correct' width to act on. Otherwise the table width
					 * would be dependent on the current cell insertion position
					 * and would change if cells are inserted from right to left
					 *
					 */
					if (undoable && width == 0) {
						TableCell cell = nearestTableCellAtPosition(position);
						if (cell != null) {
							int columnIndex = row.getCellIndex(cell);
							width = header.getColumnWidth(columnIndex);
						}
					}

					TableCell newCell = row.addCell(partIndex,
							props.getBorders(),
							props.getCellFont(),
							-1,
							false);

					// The width is set before the property set is applied, so the properties can
					// override it.
					newCell.setOuterWidth(width);

					props.applyCellProperties(this, newCell);
					if (cascadeInsert) {
						Paragraph par = newCell.addParagraph(0,
								props.getCellFont(), false);
						props.applyParagraphProperties(par);
					}

					result = newCell;
					if (um != null) {
						// The undo record stores the cell's actual start offset, which may differ
						// from the requested position.
						int pos = result.getStartOffset();

						um.addUndo(new UndoInsertTableCell(false,
								position, insertBefore, width, pos,
								cascadeInsert, props));
					}
				} finally {
					if (um != null) {
						um.endUpdate();
					}
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Delete a complete table. A convenience method that actually removes all
	 * rows of the table. The rows are removed in reverse.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTable(int position, boolean undoable) {
		writeLock();
		try {
			int result = 0;
			UndoManager um = null;

			if (undoable) {
				um = getUndoManager();
				// Starts a fresh undo level so this deletion does not merge with earlier edits.
				um.newUndoLevel();
				um.beginUpdate();
			}
			try {
				// A table at the position is assumed. Rows are deleted from last to first, and
				// deleting the final row also removes the emptied table.
				Table table = getTableAtPosition(position);
				modified();

				// delete rows in reverse to minimize parent's re-arranging effort
				for (int i = table.getRowCount() - 1; i >= 0; i--) {
					TableRow row = table.getRow(i);
					result += deleteTableRow(row.getStartOffset(), undoable);
				}
			} finally {
				if (um != null) {
					um.endUpdate();
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Delete the table row at the position indicated. This is a delegate method
	 * that assumes cascading deletion of elements.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTableRow(int position, boolean undoable) {
		// Deletes cells too, and removes the table once its last row is gone.
		return deleteTableRow(position, undoable, true);
	}

	/**
	 * Delete the table row at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @return the number of deleted elements.
	 */
	public int deleteTableRow(int position, boolean undoable, boolean cascade) {
		// Always cleans up an emptied table.
		return deleteTableRowInternal(position, undoable, cascade, true);
	}

	/**
	 * Delete the table row at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @param cleanEmpty delete parent if row was the last one in the list
	 * @return the number of deleted elements.
	 */
	public int deleteTableRowInternal(int position, boolean undoable,
			boolean cascade, boolean cleanEmpty) {
		writeLock();
		try {
			int result = 0;

			TableRow row = getTableRowAtPosition(position);
			if (row != null) {
				modified();
				UndoManager um = null;

				if (undoable) {
					um = getUndoManager();
					um.newUndoLevel();
					um.beginUpdate();
				}

				// the insertion position for the undo is determined
				// independently of the deletion position
				int insertionPosition = -1;
				int deletionPosition = -1;
				boolean insertBefore = true;
				try {
					// Insertion and deletion offsets start at the row start; the undo may later
					// choose a different insertion offset.
					insertionPosition = row.getStartOffset();
					deletionPosition = insertionPosition;
					int colCount = row.getCellCount();
					FontData font = null;

					Table table = (Table) row.getParent();
					// Cells are removed right to left. The font of the first non-empty cell met is
					// kept for the undo record.
					if (cascade) {
						for (int i = colCount - 1; i >= 0; i--) {
							TableCell cell = row.getCell(i);
							if (font == null && cell.getChildCount() > 0) {
								font = ((AbstractDocumentPart) cell.getChild(0)).getElementFont();
							}
							result += deleteTableCell(cell.getStartOffset(),
									undoable, true);
						}
					}

					// In a table of 3 rows, deleting row index 2 (the last) makes the undo insert
					// after row 1 instead of before the deleted row's old place.
					int rowCount = table.getChildCount();
					int rowIndex = table.getChildIndex(row);
					if (um != null) {
						insertionPosition = row.getDocumentOffset();
						insertBefore = true;
						if (rowCount > 1 && rowIndex == rowCount - 1) {
							int prevRowIndex = rowIndex - 1;
							Element child = table.getChild(prevRowIndex);
							if (child instanceof ParentedElement) {
								ParentedElement previous = (ParentedElement) child;
								insertionPosition = previous.getDocumentOffset();
								insertBefore = false;
							}
						}

						if (font == null) {
							font = table.getElementFont();
						}

						// the row may have no style
						ParagraphStyle style = row.getParagraphStyleValue();
						um.addUndo(new UndoInsertTableRow(true,
								insertionPosition, font, insertBefore,
								deletionPosition, row.getBackgroundColorValue(),
								row.isInHeader(), row.isInFooter(),
								row.getBindWithNext(), row.getBindWithPrevious(),
								style == null ? null : style.getName()));
					}

					// The row itself is removed only once it has no cells left.
					if (row.getChildCount() == 0) {
						result += row.getLength();
						table.removeSectionChild(rowIndex);
					}

					// remove the table itself once its last row is gone
					if (cleanEmpty && table.getChildCount() == 0) {
						// The undo recreates an empty table (0 rows) with the old column count,
						// widths, insets, spacing and properties.
						int tabInsPosition = table.getStartOffset();
						if (um != null) {
							TableHeader header = table.getHeader();
							um.addUndo(new UndoInsertTable(true, tabInsPosition,
									true, font,
									table.getOuterLeft(),
									table.getSpaceBefore(),
									table.getSpaceAfter(),
									0, colCount,
									header.getColumnWidths(),
									table.getProperties()));
						}

						// The table is removed from the section that contains it.
						AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
						section.removeSectionChild(section.getChildIndex(table));

						result += table.getLength();
					}
				} finally {
					if (um != null) {
						um.endUpdate();
					}
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Delete the table column from the header of the table at the position
	 * indicated.
	 *
	 * @param position the position
	 * @param columnIndex the column index
	 */
	public void deleteTableColumn(int position, int columnIndex) {
		// Only the header column is removed; the cells stay, and there is no undo record, no
		// modified flag and no lock.
		Table table = getTableAtPosition(position);

		if (table != null) {
			TableHeader header = table.getHeader();
			header.removeColumn(columnIndex);
		}
	}

	/**
	 * Delete the table column for the table at the position indicated. Removes
	 * the cell at the given index from all of the table's rows.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTableColumn(int position, boolean undoable) {
		return deleteTableColumn(position, undoable, true);
	}

	/**
	 * Delete cell at column index for the table at the position indicated.
	 * Deletes the cell at the given index from all of the table's rows. If rows
	 * are empty after the cell deletion (e.g. if the table has only one column)
	 * the row will be deleted as well. If the table itself is empty after the
	 * last row deletion it will be deleted as well.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @return the number of deleted elements.
	 */
	public int deleteTableColumn(int position, boolean undoable, boolean cascade) {
		writeLock();
		try {
			int result = 0;

			// Nothing happens unless the position is inside a cell.
			TableCell cell = getTableCellAtPosition(position);

			if (cell != null) {
				modified();
				UndoManager um = null;

				if (undoable) {
					um = getUndoManager();
					um.newUndoLevel();
					um.beginUpdate();
				}

				try {
					int deletionPosition = -1;
					int insertionPosition = -1;

					TableRow row = cell.getRow();
					Table table = (Table) row.getParent();
					FontData font = cell.getFont();
					int columnIndex = row.getChildIndex(cell);

					int rows = table.getRowCount();
					if (cascade) {
						// Rows are processed bottom to top. A row without a cell at that index is
						// skipped when getCell throws IndexOutOfBoundsException.
						for (int i = rows - 1; i >= 0; i--) {
							row = table.getRow(i);
							try {
								cell = row.getCell(columnIndex);
							} catch (IndexOutOfBoundsException e) {
								// the row has no cell at this column
								continue;
							}

							deletionPosition = cell.getStartOffset();
							insertionPosition = deletionPosition;
							result += deleteTableCell(deletionPosition, undoable, true);

							// A row left empty is deleted without removing the table; that is
							// checked once at the end.
							if (row.getChildCount() == 0) {
								result += deleteTableRowInternal(deletionPosition, undoable, cascade, false);
							}
						}
					}

					// The header column goes after the cells, and its width is kept for the undo
					// record.
					TableHeader header = table.getHeader();
					int width = header.getColumnWidth(columnIndex);
					header.removeColumn(columnIndex);

					if (um != null) {
						boolean insertBefore = true;
						int colCount = row.getCellCount();
						// The undo placement uses the cell count left in the last row visited; if
						// the column was that row's last, the undo re-inserts after the previous
						// cell.
						if (colCount > 1 && columnIndex == colCount - 1) {
							int prevColIndex = columnIndex - 1;
							TableCell prevCell = row.getCell(prevColIndex);
							insertionPosition = prevCell.getDocumentOffset();
							insertBefore = false;
						} else {
							insertBefore = true;
						}

						um.addUndo(new UndoInsertTableColumn(true, insertionPosition,
								font, insertBefore, width, deletionPosition, columnIndex));
					}

					// A table with no rows left is removed, with an undo that recreates it empty.
					if (table.getChildCount() == 0) {
						int tabInsPosition = table.getStartOffset();
						if (um != null) {
							um.addUndo(new UndoInsertTable(true, tabInsPosition, true,
									font,
									table.getOuterLeft(),
									table.getSpaceBefore(),
									table.getSpaceAfter(),
									0, 0, null, table.getProperties()));
						}

						AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
						section.removeSectionChild(section.getChildIndex(table));

						result += table.getLength();
					}
				} finally {
					if (um != null) {
						um.endUpdate();
					}
				}
			}

			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Delete the table cell for the table at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @return the number of deleted elements.
	 */
	public int deleteTableCell(int position, boolean undoable) {
		return deleteTableCell(position, undoable, true);
	}

	/**
	 * Delete the table cell for the row at the position indicated.
	 *
	 * @param position the position
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 * @param cascade true if the deletion of elements is cascaded, otherwise
	 * false.
	 * @return the number of deleted elements.
	 */
	public int deleteTableCell(int position, boolean undoable,
			boolean cascade) {
		writeLock();
		try {
			int result = 0;
			TableCell cell = getTableCellAtPosition(position);

			if (cell == null) {
				return result;
			}

			modified();
			UndoManager um = null;

			if (undoable) {
				um = getUndoManager();
				um.newUndoLevel();
				um.beginUpdate();
			}

			try {
				TableRow row = cell.getRow();
				int columnIndex = row.getChildIndex(cell);
				int columnCount = row.getChildCount();
				int insertPosition = cell.getDocumentOffset();
				int deletionPosition = insertPosition;
				int width = cell.getOuterWidth();
				boolean insertBefore = true;

				// With cascade the cell's content is deleted in steps until at most two elements
				// remain; those last elements go with the cell itself.
				if (cascade) {
					if (cell.getChildCount() != 0) {
						// delete the cell's content down to its last two elements
						for (;;) {
							// A cell of length 10 loses 8 elements in the first step.
							int len = cell.getLength();
							if (len <= 2) {
								break;
							}

							int del = delete(undoable, cell.getStartOffset(), len - 2, undoable);
							result += del;

							// stop if nothing more could be deleted
							if (del == 0) {
								return result;
							}
						}
					} else {
						// For an empty cell cascade is turned off, so the undo does not add a
						// paragraph to the re-created cell.
						cascade = false;
					}
				}

				// After the removal the cell is detached but its length and children can still be
				// read for the result and the undo.
				row.removeSectionChild(columnIndex);
				result += cell.getLength();

				// The undo first restores the first paragraph's properties and then re-inserts the
				// cell.
				if (um != null) {
					if (cell.getChildCount() > 0
							&& cell.getChild(0) instanceof Paragraph) {
						Paragraph par = (Paragraph) cell.getChild(0);

						// remember the first paragraph's properties for the undo
						um.addUndo(new UndoSetInitialParagraphProperties(true, deletionPosition, par));

						// The only cell is re-inserted at the row start; the last of several goes
						// after its previous neighbour.
						if (columnCount == 1) {
							insertPosition = row.getStartOffset();
						} else if (columnIndex == columnCount - 1) {
							Element child = row.getChild(columnIndex - 1);
							if (child instanceof ParentedElement) {
								ParentedElement previous = (ParentedElement) child;
								insertPosition = previous.getDocumentOffset();
								insertBefore = false;
							}
						}
					}

					// Captures borders, font and other cell properties for the re-inserted cell.
					InsertCellProperties props = new InsertCellProperties();
					props.assignFromCell(cell, true);

					um.addUndo(new UndoInsertTableCell(true,
							insertPosition, insertBefore, width,
							deletionPosition, cascade, props));
				}
			} finally {
				if (um != null) {
					um.endUpdate();
				}
			}
			return result;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * The public form never deletes the last remaining section.
	 */
	public int delete(boolean updateUserActionProperties, int position,
			int count, boolean undoable) {
		return delete(updateUserActionProperties, position, count, false, undoable);
	}

	/**
	 * Deletes part by part from the same position, since each deletion shifts later content down.
	 * It stops when count is used up, a part deletes nothing, no part is found, or only one
	 * element is left (unless deleteLastSection). Deleting 12 from offset 5 across parts holding 7
	 * and 9 from there deletes 7 and then 5, both at offset 5.
	 */
	int delete(boolean updateUserActionProperties, int position,
			int count, boolean deleteLastSection, boolean undoable) {
		writeLock();
		try {

			UndoManager um = null;
			if (undoable) {
				um = getUndoManager();
				um.beginUpdate();
			}

			beginUpdate();
			try {
				int modelCount = 0;

				// Undoable deletes drop page system fields first and remember the model count, to
				// detect deleted models afterwards.
				if (undoable) {
					clearPageSystemFields();
					modelCount = mModels.count();
				}

				int totalDeleted = 0;
				boolean updateTextModifiedProperty = updateUserActionProperties;

				// prevent to delete the last remaining section unless it's requested
				// explicitly
				while (count > 0 && (deleteLastSection || getLength() > 1)) {
					// Looked up again each round, because the previous step may have removed or
					// merged parts.
					AbstractDocumentPart part = getPartAtPosition(position);
					if (part == null) {
						break;
					}

					// Parts are asked to set the free-text flag only while it is not yet set; once
					// it is, the request stays off for the rest of the loop.
					if (updateTextModifiedProperty) {
						updateTextModifiedProperty = !isFreeTextModified();
					}

					int deleted = part.delete(position, count, undoable ? um
							: null, updateTextModifiedProperty);
					// A step that deletes nothing ends the loop.
					if (deleted == 0) {
						break; // avoid endless loop if something went wrong
					}
					count -= deleted;
					totalDeleted += deleted;
				}
				if (totalDeleted > 0) {
					modified();
				}
				// A drop in the model count during a user-initiated delete sets the models-deleted
				// metadata flag.
				if (updateUserActionProperties && modelCount != mModels.count()) {
					setUserDefinedProperty("Metadata.Editor.Models.Deleted",
							Boolean.TRUE.toString(), true, false, true);
				}
				return totalDeleted;
			} finally {
				if (um != null) {
					um.endUpdate();
				}
				endUpdate();
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Removes all document contents (e.g. everything between the 'body' tags
	 * but without the tags itself).
	 *
	 * @param resetBase true to reset the document path.
	 */
	public void clearContent(boolean resetBase) {
		writeLock();
		try {
			beginUpdate();
			try {
				// The sections are cleared directly rather than through removeChild. The document
				// is left with no sections, so content must be added, for example with
				// insertInitialContent, before offsets can be resolved again.
				mSections.clear();
				mCachedLength = -1;
				mModels.clear();
				mInsertionPoints.clear();
				mPlainTextCommands.clear();
				mCommands.clear();
				mProtectedRegions.clear();
				mIncludedRegions.clear();

				mStyles.clear();
				mStyleDisplayNames = null;

				mJsEvents.clear();
				// Fragments, the base folder and uses and script definitions survive unless
				// resetBase is true.
				if (resetBase) {
					mFragments = null;
					mFragmentDef = null;
				}
				// Signatures are removed without undo. Embedded objects, metadata and other
				// document properties are kept; only the blank line position property is cleared.
				removeSignatures(false);
				setProperty(DocumentProperty.BLANK_LINE_POSITION, null, false);
				if (resetBase) {
					mBase = null;
					clearUsesDefs();
					clearScriptDefs();
				}

				// Locally registered data providers are dropped.
				mDataProviderManager.removeLocalProviders();
				mDelayedVariables.clear();
				mHeaderVariables.clear();
				if (mCommands != null) {
					mCommands.clearFieldsDefinedBeforeHeader();
				}

				mImages.clear();
				mNoteManager.clear();
				mSectionLayoutManager = new SectionLayoutManager();
				mInlineBarcodes.clear();
			} finally {
				endUpdate();
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Insert default content (one empty left aligned paragraph) if the
	 * document is empty.
	 *
	 * @param undoable true to set a corresponding undo operation, otherwise
	 * false
	 */
	public void insertInitialContent(boolean undoable) {
		// Adds content only to an empty document (see addDefaultSection); the undo record covers
		// the number of elements reported as added.
		int insertedSize = addDefaultSection(true);

		if (undoable && insertedSize > 0) {
			getUndoManager().addUndo(new UndoInsertInitialContent(false,
					insertedSize));
		}
	}

	/**
	 * Appends a new default section with one left aligned paragraph.
	 *
	 * @return the number of inserted elements.
	 */
	public int addDefaultSection() {
		return addDefaultSection(false);
	}

	/**
	 * With onlyWhenEmpty a section is added only when none exists, and a paragraph only when there
	 * is exactly one section and no protection region. Without it both steps always run on the
	 * last section. Returns 0, 1 or 2.
	 */
	private int addDefaultSection(boolean onlyWhenEmpty) {
		int insertedSize = 0;
		if (mSections.size() == 0 || !onlyWhenEmpty) {
			addChild(mSections.size(),
					new DocumentSection(this, null, mDefaultFont));
			insertedSize++;
		}

		// The paragraph is added only if the chosen section has no children.
		if ((mProtectedRegions.size() == 0 && mSections.size() == 1)
				|| !onlyWhenEmpty) {
			DocumentSection section = (DocumentSection) getSection(mSections.size() - 1);
			if (section.getChildCount() == 0) {
				section.addParagraph(0, mDefaultFont, true);
				// Left alignment is applied over offsets 0 to 1.
				setAlignment(0, 1, ParagraphAlign.ALIGN_LEFT, false);
				insertedSize++;
			}
		}
		return insertedSize;
	}

	public LetterCache getLetterCache() {
		return mLetterCache;
	}

	/**
	 * Join the given part with its next sibling.
	 *
	 * @param part The part to join with next sibling part.
	 * @param deleteCount shall be 1 normally
	 * @param undoable true to add undo-operations to the current undo/redo
	 * level.
	 *
	 * @return the result of the join, 0 if nothing was joined
	 */
	int joinWithNextSibling(AbstractDocumentPart part, int deleteCount,
			boolean undoable) {
		writeLock();
		try {
			int size = getChildCount();
			for (int i = 0; i < size; i++) {
				AbstractDocumentPart sibling = getSection(i);
				// Only a top-level section that has a following sibling can be joined.
				if (sibling == part && i + 1 < size) {
					sibling = getSection(i + 1);
					int siblingLen = sibling.getLength();
					int result = part.joinWith(sibling, deleteCount, undoable);
					// On success the absorbed sibling is removed from the list directly, and
					// sizeChanged reports its length as removed: a sibling of length 40 gives
					// sizeChanged(-1, -40).
					if (result > 0) {
						mSections.remove(i + 1);
						sizeChanged(-1, -siblingLen);
					}
					return result;
				}
			}
			return 0;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Returns true if the given part may get joined with its next sibling.
	 *
	 * @param part The part to join with next sibling part.
	 * @return true if the part can be joined, also if it has no next sibling
	 */
	boolean canJoinWithNextSibling(AbstractDocumentPart part) {
		readLock();
		try {
			int size = getChildCount();
			for (int i = 0; i < size; i++) {
				AbstractDocumentPart sibling = getSection(i);
				if (sibling == part && i + 1 < size) {
					sibling = getSection(i + 1);
					return part.canJoinWith(sibling);
				}
			}
		} finally {
			readUnlock();
		}

		// Also true when the part is not a top-level section or is the last one.
		return true;
	}

	@Override
	public Element getChild(int index) {
		return (Element) mSections.get(index);
	}

	@Override
	public int getChildCount() {
		return mSections.size();
	}

	@Override
	public ElementType getType() {
		return ElementType.DOCUMENT;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Returns null when no part holds the position.
	 */
	public Element getElementAt(int position) {
		readLock();
		try {
			try {
				AbstractDocumentPart part = getPartAtPosition(position);
				if (part == null) {
					return null;
				}
				return part.getElementAt(position);
			} catch (ArrayIndexOutOfBoundsException e) {
				// may indicate a corrupted document structure
				Debug.message(
						"Inconsistent DOM state encountered", 3);
				// An ArrayIndexOutOfBoundsException is taken as inconsistent cached state. The
				// content is logged, the cached length is reset and each section's panick runs
				// without taking the write lock, since the read lock is already held.
				debugDocumentContent();
				panickNoLocks();
				Debug.message("After an attempt to fix it", 5);
				debugDocumentContent();

				// try again
				AbstractDocumentPart part = getPartAtPosition(position);
				// The lookup is retried once; a second failure is thrown to the caller.
				return (part == null) ? null : part.getElementAt(position);
			}
		} finally {
			readUnlock();
		}
	}

	@Override
	public boolean isProtected() {
		readLock();
		try {
			return mProtected;
		} finally {
			readUnlock();
		}
	}

    /**
     * Check if a position in the document is protected.
     * 
     * @param x the position to check.
     * @param op the kind of check to perform, may be null.
     * 
     * @return true, if the position is protected.
     */
	public boolean isInsideProtectedSection(int x, ProtectionCheckType op)
		{
		readLock();
		try
			{
			// Insertion points take precedence. The last registered range whose interior (start,
			// end] holds x decides alone. Edit and attachment checks ask whether text may be
			// inserted there, and other checks, including null, ask whether models may be
			// inserted.
			if (!mInsertionPoints.isEmpty())
				{
				List<InsertionPointRange> ips = mInsertionPoints.getInsertionPointRanges();
				for (int i = ips.size() - 1; i >= 0; i--)
					{
					InsertionPointRange ip = ips.get(i);
					if (ip.getX() < x && ip.getY() >= x)
						{						
						if (ProtectionCheckType.edit.equals(op) || ProtectionCheckType.attachments.equals(op))
							{
							return !ip.isTextInsertionAllowed();
							}
						else
							{
							return !ip.isInsertModelsAllowed();
							}
						}
					}
				}
			
			// Otherwise any protection or include region covering x protects it. Protection
			// regions that explicitly allow the requested operation are skipped.
			int count = mProtectedRegions.size();
			AllowedOperation checkAllowed = op == null ? null : op.getCheck();
	        for (int i = count - 1; i >= 0; i--)
	            {
	            ProtectionRegion region = mProtectedRegions.get(i);
	            if (region.isPositionProtected(x, checkAllowed))
	                return true;
	            }

			// The allowed-operation argument is passed to include regions as well.
			int incCount = mIncludedRegions.size();
			for (int i = incCount - 1; i >= 0; i--)
				{
				IncludeRegion region = mIncludedRegions.get(i);
	            if (region.isPositionProtected(x, checkAllowed))
	                return true;
				}
			
			return false;
			}
		finally
			{
			readUnlock();
			}
		}

	
    /**
     * Starts from each protection region's [start, end] span, with an open end reported as
     * Integer.MAX_VALUE. Then editable ranges are cut out of those spans: text-insertion points,
     * and models inside model-insertion points.
     */
    public Point[] getProtectedRegions()
		{
		readLock();
		try
			{
			int count = mProtectedRegions.size();
			ArrayList<Point> result = new ArrayList<Point>(count);
	        for (int i = 0; i < count; i++)
	            {
	            ProtectionRegion region = mProtectedRegions.get(i);
	            Point next = region.getRegion();
	            if (next != null)
	            	{
		    		int pos = next.getY();
		    		// An open-ended region is not extended.
		    		if (pos < Integer.MAX_VALUE)
		    			{
		    			Element e = getElementAt(pos +1);
		    			if (e != null && e.isProtected() && e.getCharacter() == '\n')
		    				{
		    				// handle newlines at the end of protected regions,
		    				// which do not belong to the protected region itself
		    				next = new Point(next.getX(), pos+1);
		    				}
		    			}
	            	result.add(next);
	            	}
	            }

			// Collects ranges that permit editing and later removes them from the protected spans.
			if (!mInsertionPoints.isEmpty())
				{
				List<InsertionPointRange> ips = mInsertionPoints.getInsertionPointRanges();
				List<Point> nonprots = new ArrayList<Point>();
				for (int i = 0; i < ips.size(); i++)
					{
					InsertionPointRange ip = ips.get(i);
					// Insertion points that allow text are cut out completely; those that allow
					// only models have just the models inside them cut out.
					if (ip.isTextInsertionAllowed())
						{
						nonprots.add(ip);
						}
					else if ( ip.isInsertModelsAllowed())
						{
						// add all models inside
						List<ModelRange> ranges = getModelPositions();
						for (int j = 0; j < ranges.size(); j++)
							{
							ModelRange range = ranges.get(j);
							if (AbstractDocumentPart.testIntervalIntersection(ip.getX(), ip.getY(), range.getX(), range.getY()))
								nonprots.add(range);
							}
						}
					}

				// Each editable range is compared against every protected span.
				for (int i = 0; i < nonprots.size(); i++)
					{
					Point np = nonprots.get(i);
					// The editable start is moved back by one so the start mark stays protected. A
					// span (0,50) against an editable (10,20) gives npx 9 and splits into (0,9)
					// and (20,50).
					int npx = np.getX() - 1, npy = np.getY();
					for (int j = 0; j < result.size(); j++)
						{
						Point r = result.get(j);
						// for non prots, use the insertion point start character
						// and the newline character for protected elements
						if (AbstractDocumentPart.testIntervalIntersection(npx, npy, r.getX(), r.getY()))
							{
							result.remove(j);
							boolean added = false;
							if (r.getX() < npx)
								{
								result.add(j, new Point(r.getX(), npx));
								added = true;
								}
							if (r.getY() > npy)
								{
								if (added)
									j++;
								result.add(j, new Point(npy, r.getY()));
								added = true;
								}
							// A span lying wholly inside the editable range is dropped, and j
							// steps back so the entry shifted into its place is not skipped.
							if (!added)
								j--;
							}
						}
					}
				}
			
			return result.toArray(new Point[result.size()]);
			}
		finally
			{
			readUnlock();
			}
		}

	/**
	 * Sets whole-document protection under the write lock; isOperationAllowed then refuses
	 * everything.
	 */
	public void setProtected(boolean value)
		{
		writeLock();
		try
			{
			this.mProtected = value;
			}
		finally
			{
			writeUnlock();
			}
		}
	
	/**
	 * Checks if element is the start character of a protected region.
	 */
    @Override
    public boolean isProtectionStart()
		{
		return false;
		}

    /**
	 * Checks if element is the end character of a protected region.
	 */
    @Override
    public boolean isProtectionEnd()
		{
		return false;
		}

	/**
	 * No allowed operations are passed, so the region allows no exceptions.
	 */
	public int insertProtectionMark(int topPosition, FontData dataLocal, ProtectionMarkType markValue, boolean undo)
		{
		return insertProtectionMark(topPosition, dataLocal, markValue, undo, null);
		}
	
    /**
     * Insert protection mark at cursor position.
     */
    public int insertProtectionMark(int topPosition, FontData dataLocal, ProtectionMarkType markValue, 
    	boolean undo, AllowedOperation[] allowedOperations)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return 0;
            
            ProtectionMark mark = null;
            // Type value 1 creates a start mark carrying the allowed operations, and 2 an end
            // mark; any other value throws. This does not call modified(), and the undo record is
            // added before the tree insertion.
            switch (markValue.getValue())
            	{
            	case 1:
            		mark = new ProtectionMarkStart(part, dataLocal);
            		((ProtectionMarkStart) mark).setAllowedOperation(allowedOperations);
            		break;
            	case 2:
            		mark = new ProtectionMarkEnd(part, dataLocal);
            		break;
            	default:
            		throw new RuntimeException("Unexpected protection mark type");
            	}
        	 // The undo keeps the allowed operations so that redo rebuilds the same start mark.
        	 if (undo)
        	 	{
                 UndoInsertProtectionMark undoMark = new UndoInsertProtectionMark(false, 
                     topPosition, dataLocal, markValue, allowedOperations);
                 getUndoManager().addUndo(undoMark);
        	 	}
        	 
            // insert in element tree
             part.insertProtectionMark(topPosition, mark, dataLocal);
            }
        finally
            {
            writeUnlock();
            }
        return 1;
        }

    /**
     * The rules for the XML are loaded, and cached, first; loading errors are thrown before
     * anything is inserted.
     */
    InsertionPointStart insertInsertionPointStart(int topPosition, FontData dataLocal, String insertionPointXml, String presentationTextAttribute, 
    	boolean presentationTextTranslated, boolean undo) 
    	throws InvalidFolderNameException, ProviderException, ParserConfigurationException, SAXException, IOException
    	{
    	InsertionPointRules rules = loadInsertionPoint(insertionPointXml, presentationTextTranslated);
    	return insertInsertionPointStart(topPosition, dataLocal, insertionPointXml, presentationTextAttribute, rules, undo); 
    	}
    
    /**
     * Rules are loaded in the presentation locale chosen by getPresentationLocale.
     */
    InsertionPointRules loadInsertionPoint(String insertionPointXml, boolean presentationTextTranslated) 
    	throws ProviderException, ParserConfigurationException, SAXException, IOException
		{
		Locale locale = getPresentationLocale(presentationTextTranslated);
		return getInsertionPointRulesCache().loadInsertionPoint(getBase(), insertionPointXml, locale);
		}

    /**
     * A null locale falls back to the untranslated presentation locale.
     */
    InsertionPointRules loadInsertionPoint(String insertionPointXml, Locale locale) 
    	throws ProviderException, ParserConfigurationException, SAXException, IOException
		{
    	if (locale == null)
    		locale = getPresentationLocale(false);
		return getInsertionPointRulesCache().loadInsertionPoint(getBase(), insertionPointXml, locale);
		}

	/**
	 * Uses the metadata locale unless translated text is requested or no metadata locale exists.
	 * In that case the current user's language is tried, and the JVM default is the last fallback.
	 */
	Locale getPresentationLocale(boolean presentationTextTranslated)
		{
		// get locale used for translation
		Locale locale = getMetadataLocale();
		// With translated text and a user whose language is "fr", the French locale wins even when
		// the metadata names another language.
		if (presentationTextTranslated || locale == null)
			{
			DocumentUserInformationProvider userProvider = getUserProvider();
			if (userProvider != null)
				{
				ExtendedDocumentUserInformation user = userProvider.getCurrent();
				if (user != null)
					{
					locale = UserLanguage.getLanguageLocale(user.getLanguage());
					}
				}
			}
		// if cannot be determined, take the default locale
		if (locale == null)
			locale = Locale.getDefault();
		return locale;
		}

	/**
	 * Created on first use with the resource provider the bitmap resolver has at that moment, or
	 * null without a resolver. The cache is kept after that.
	 */
	private InsertionPointRulesCache getInsertionPointRulesCache()
		{
		if (mInsertionPointRulesCache == null)
			{
			BitmapImageResolver bitmapResolver = getBitmapResolver();
			mInsertionPointRulesCache = new InsertionPointRulesCache(bitmapResolver == null ? null : bitmapResolver.getResourceProvider());
			}
		return mInsertionPointRulesCache;
		}
	
	/**
	 * Does nothing before the cache exists.
	 */
	public void reloadInsertionPoints()
		{
		if (mInsertionPointRulesCache != null)
			mInsertionPointRulesCache.reloadFilterLists();
		}
	
	/**
	 * Inserts the start mark like a protection mark and registers it, so isInsideProtectedSection
	 * sees it at once.
	 */
	InsertionPointStart insertInsertionPointStart(int topPosition, FontData dataLocal, String insertionPointXml, String presentationTextAttribute, 
    	InsertionPointRules rules, boolean undo)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return null;
            
        	 InsertionPointStart mark = new InsertionPointStart(part, dataLocal, insertionPointXml, presentationTextAttribute, rules);
        	 if (undo)
        	 	{
                 UndoInsertInsertionPoint undoMark = new UndoInsertInsertionPoint(false, 
                     topPosition, dataLocal, insertionPointXml, presentationTextAttribute, rules);
                 getUndoManager().addUndo(undoMark);
        	 	}
        	 
            // insert in element tree
             part.insertProtectionMark(topPosition, mark, dataLocal);
             // Registration happens after the tree insertion, so the mark already has an offset
             // when it is added.
             mInsertionPoints.add(mark);
             return mark;
            }
        finally
            {
            writeUnlock();
            }
        }
    
    /**
     * The end mark is registered the same way as the start mark.
     */
    InsertionPointEnd insertInsertionPointEnd(int topPosition, FontData dataLocal, boolean undo)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return null;
            
            // insert in element tree
        	 InsertionPointEnd mark = new InsertionPointEnd(part, dataLocal);
        	 if (undo)
        	 	{
                 // The undo record for an end mark carries null for the XML, the presentation text
                 // and the rules.
                 UndoInsertInsertionPoint undoMark = new UndoInsertInsertionPoint(false, 
                     topPosition, dataLocal, null, null, null);
                 getUndoManager().addUndo(undoMark);
        	 	}
             part.insertProtectionMark(topPosition, mark, dataLocal);
             mInsertionPoints.add(mark);
             return mark;
            }
        finally
            {
            writeUnlock();
            }
        }
    
   /**
    * No undo record and no modified flag.
    */
   int insertMleMark(int topPosition, FontData dataLocal, ProtectionMarkType markValue)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return 0;
            
            ProtectionMark mark = null;
            // The values map the opposite way from insertProtectionMark: 1 creates an end mark and
            // 2 a start mark.
            switch (markValue.getValue())
            	{
            	case 1:
            		mark = new MleMarkEnd(part, dataLocal);
            		break;
            	case 2:
            		mark = new MleMarkStart(part, dataLocal);
            		break;
            	default:
            		throw new RuntimeException("Unexpected protection mark type");
            	}
        	 
            // insert in element tree
             part.insertProtectionMark(topPosition, mark, dataLocal);
            }
        finally
            {
            writeUnlock();
            }
        return 1;
        }
    
    /**
     * No modified() call; the undo record is added before the mark is inserted.
     */
    public int insertHyphenationMark(int topPosition, FontData dataLocal, HyphenationMarkType markValue, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			
			HyphenationMark mark = null;
			// 1 forbids hyphenation and 2 adds a hyphenation hint; any other value throws.
			switch (markValue.getValue())
				{
				case 1:
					mark = new HyphenationForbid(part, dataLocal);
					break;
				case 2:
					mark = new HyphenationHint(part, dataLocal);
					break;
				default:
					throw new RuntimeException("Unexpected hyphenation mark type");
				}
			if (undo)
				{
				UndoInsertHyphenation undoMark = new UndoInsertHyphenation(false,
					markValue, topPosition, dataLocal);
				this.getUndoManager().addUndo(undoMark);
				}
			
			part.insertHyphenationMark(topPosition, dataLocal, mark);
			return 1;
			}
		finally
			{
			writeUnlock();
			}
		}

	/**
	 * Callback from the tree when a model start mark leaves it.
	 */
	void modelRemoved(ModelStartMark model)
		{
		mModels.removeModel(model);
		}

	/**
	 * Implicitly inserted models are included by default.
	 */
	public List<ModelRange> getModelPositions()
    	{
    	return getModelPositions(true);
    	}
    
    /**
     * The list comes from the model list under the read lock.
     */
    public List<ModelRange> getModelPositions(boolean implicit)
    	{
    	readLock();
    	try
    		{
    		return mModels.getModelPositions(implicit);
    		}
    	finally
    		{
    		readUnlock();
    		}
    	}
    
    
    public List<ModelRange> getModelPositions(int from, int to, boolean implicit)
    	{
    	readLock();
    	try
    		{
    		return mModels.getModelPositions(from, to, implicit);
    		}
    	finally
    		{
    		readUnlock();
    		}
    	}
    
	/**
	 * Null when no model covers the position.
	 */
	public ModelRange getModelAt(int position)
		{
		readLock();
		try
			{
			return mModels.getModelAt(position);
			}
		finally
			{
			readUnlock();
			}
		}

	/**
	 * Asks the model list whether any model lies within the range.
	 */
	public boolean containsModels(int from, int to)
		{
		readLock();
		try
			{
			return mModels.checkRangeContainsModels(from, to);
			}
		finally
			{
			readUnlock();
			}
		}

    public List<ModelStartMark> getModels()
    	{
    	readLock();
    	try
    		{
    		return mModels.getModels();
    		}
    	finally
    		{
    		readUnlock();
    		}
    	}
    
    public List<ModelMarkInfo> getModelInfos()
		{
		readLock();
		try
			{
			return mModels.getModelInfos();
			}
		finally
			{
			readUnlock();
			}
		}

    /**
     * Get model mark info for a document position.
     */
	public ModelMarkInfo getModelInfoAt(int documentPosition)
		{
		readLock();
		try
			{
			return mModels.getModelInfoAt(documentPosition);
			}
		finally
			{
			readUnlock();
			}
		}
	
	public List<InsertionPoint> getInsertionPoints()
		{
		readLock();
		try
			{
			return mInsertionPoints.asList();
			}
		finally
			{
			readUnlock();
			}
		}

	public List<CommandPlainText> getPlainTextCommands()
		{
		readLock();
		try
			{
			return mPlainTextCommands.asList();
			}
		finally
			{
			readUnlock();
			}
		}

	public ModelMarkInfo getLastModel()
		{
		readLock();
		try
			{
			return mModels.getLastModel();
			}
		finally
			{
			readUnlock();
			}
		}
	
	/**
	 * Reads the model list without taking the lock.
	 */
	public int findModelEnd(ModelStartMark model)
		{
		return mModels.findModelEnd(model);
		}
	

	/**
	 * For each position, the index of the ModelStartMark found there, or -1. Positions [3, 8]
	 * where only 8 holds a start mark give -1 for the first and that model's index for the second.
	 */
	public int[] getModelIndexes(int[] positions, boolean implicit)
		{
		readLock();
		try
			{
			int[] result = new int[positions.length];
			for (int i = 0; i < positions.length; i++)
				{
				Element e = getElementAt(positions[i]);
				if (e instanceof ModelStartMark)
					result[i] = mModels.getModelIndex((ModelStartMark) e, implicit);
				else
					result[i] = -1;
				}
			return result;
			}
		finally
			{
			readUnlock();
			}
		}

	/**
	 * The model name is parsed from the full path, and the model may be placed anywhere.
	 */
	public int insertModel(int topPosition, FontData dataLocal, String modelFullName, String modelLine, boolean undo)
		{
		DocumentName dname = DocumentName.fromPath(modelFullName);
		return insertModel(topPosition, dataLocal, dname, modelFullName, modelLine, ElementPosition.ANY, undo);
		}

	/**
	 * Inserts the start mark at the position and the end mark right behind it, so the new model is
	 * empty and takes two elements. Both marks share the command factory's temporary flag. Always
	 * returns 2 once a part is found.
	 */
	public int insertModel(int topPosition, FontData dataLocal, DocumentName dName, String modelFullName, 
		String modelLine, ElementPosition requiredPosition, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			this.modified();
			
			// Models created while the factory is in temporary-command mode are marked as
			// temporary.
			boolean temporary = this.getCommandFactory().isInTemporaryCommands();
			ModelStartMark modelStart = new ModelStartMark(part, dataLocal, dName, 
				modelFullName, modelLine, temporary, requiredPosition);
			ModelEndMark modelEnd = new ModelEndMark(part, dataLocal, undo, temporary, requiredPosition);
			
			if (undo)
				{
				UndoManager um = getUndoManager();
				um.beginUpdate();
				try
					{
					UndoInsertModelMark undoModelStart = new UndoInsertModelMark(false, 
							topPosition, dataLocal, modelFullName, modelLine, requiredPosition);
					um.addUndo(undoModelStart);
					// The models-inserted flag joins the same undo group and does not trigger
					// updateFinished.
					setUserDefinedProperty("Metadata.Editor.Models.Inserted", Boolean.TRUE.toString(), true, false, false);
					}
				finally
					{
					um.endUpdate();
					}
				}
			// The end mark goes at position + 1, right after the start mark just inserted, and
			// only then are both registered together.
			part.insertProtectionMark(topPosition, modelStart, dataLocal);
			part.insertProtectionMark(topPosition+1, modelEnd, dataLocal);
			mModels.addModel(modelStart, modelEnd);
			}
		finally
			{
			writeUnlock();
			}
		return 2; 
		}

	/**
	 * Starts a series of models at position.
	 * 
	 * @param topPosition start position.
	 * @param dataLocal local font data.
	 * @param modelStartLines list of model start lines
	 */
	public int insertModels(int topPosition, FontData dataLocal, List modelStartLines, boolean undo)
		{
		writeLock();
		try
			{
			beginUpdate();
			UndoManager um = getUndoManager();
			if (undo)
				um.beginUpdate();
			try
				{
				int res = 0;
				int cnt = modelStartLines.size();
				for (int i = 0; i < cnt; i++)
					{
					String modelLine = (String) modelStartLines.get(i);
					String modelName = KernelConstants.getModelName(modelLine);
					// Each model goes after the previous pair, advancing by the 2 returned per
					// model. Three lines at 10 place start marks at 10, 12 and 14 and return 6.
					res += insertModel(topPosition + res, dataLocal, modelName, modelLine, undo);
					}
				return res;
				}
			finally
				{
				if (undo)
					um.endUpdate();
				endUpdate();
				}
			}
		finally
			{
			writeUnlock();
			}
		}

    /**
     * Replaces a registration only if the original was registered.
     */
    void updateModelMark(ModelStartMark markOrig, ModelStartMark markNew, ModelEndMark endNew)
    	{
		if (mModels.removeModel(markOrig))
			mModels.addModel(markNew, endNew);
    	}
    
    /**
     * Used when marks arrive one at a time. After inserting the start mark it walks the whole tree
     * to find it, then pairs it with the next ModelEndMark if one comes before any other start
     * mark. Otherwise this call registers no model.
     */
    int insertModelStart(int topPosition, FontData dataLocal, ModelStartMark.ModelProperties properties, ElementPosition requiredPosition, boolean lineContinuation)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part != null)
				{
				ModelStartMark modelStart = new ModelStartMark(part, dataLocal, properties, requiredPosition);
				modelStart.setLineContinuation(lineContinuation);
				part.insertProtectionMark(topPosition, modelStart, dataLocal);
				
				// A full tree walk: locating the mark costs time proportional to the document
				// size.
				DocumentTreeWalker walker = new DocumentTreeWalker(this);
				boolean startFound = false;
				while(walker.next())
					{
					Element e = walker.getCurrentChild();
					if (e.equals(modelStart))
						{
						startFound = true;
						continue;
						}
					else if (startFound && e instanceof ModelStartMark)
						{
						break;
						}
					else if (startFound && e instanceof ModelEndMark)
						{
						ModelEndMark endFound = (ModelEndMark) e;
						mModels.addModel(modelStart, endFound);
						break;
						}
					}
				return 1;
				}
			}
		finally
			{
			writeUnlock();
			}
		return 0; 
		}

	/**
	 * Inserts only the end mark; registration is left to insertModelStart, which pairs a start
	 * with the end that follows it.
	 */
	int insertModelEnd(int topPosition, FontData dataLocal, boolean shifted, ElementPosition requiredPosition, boolean lineContinuation)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			ModelEndMark modelEnd = new ModelEndMark(part, dataLocal, false, false, requiredPosition);
			modelEnd.setShifted(shifted);
			modelEnd.setLineContinuation(lineContinuation);
			part.insertProtectionMark(topPosition, modelEnd, dataLocal);
			}
		finally
			{
			writeUnlock();
			}
		return 1; 
		}

	/**
	 * Inserts an empty include region: a start mark with document name, description and password,
	 * and the end mark right after it. Returns 2.
	 */
	public int insertIncludeDocument(int topPosition, FontData dataLocal, String docName, String docDescription, String password, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			this.modified();
			IncludeStartMark includeStart = new IncludeStartMark(part, dataLocal, docName, docDescription, password);
			IncludeEndMark includeEnd = new IncludeEndMark(part, dataLocal);
			
			if (undo)
				{
				UndoManager um = getUndoManager();
				UndoInsertIncludeDocument undoIncludeStart = new UndoInsertIncludeDocument(false, 
					topPosition, dataLocal, includeStart.getProperties(), true);
				um.addUndo(undoIncludeStart);
				}
			part.insertProtectionMark(topPosition, includeStart, dataLocal);
			part.insertProtectionMark(topPosition+1, includeEnd, dataLocal);
			}
		finally
			{
			writeUnlock();
			}
		return 2; 
		}

	/**
	 * Includes a document as region.
	 * 
	 * @param topPosition position to insert the include marks.
	 * @param dataLocal font data to use for marks.
	 * @param properties properties of the included document.
	 */
	int insertIncludeDocument(int topPosition, FontData dataLocal, IncludeStartMark.IncludeProperties properties, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			this.modified();
			IncludeStartMark includeStart = new IncludeStartMark(part, dataLocal, properties);
			IncludeEndMark includeEnd = new IncludeEndMark(part, dataLocal);
			
			if (undo)
				{
				UndoManager um = getUndoManager();
				UndoInsertIncludeDocument undoIncludeStart = new UndoInsertIncludeDocument(false, 
					topPosition, dataLocal, properties, true);
				um.addUndo(undoIncludeStart);
				}
			part.insertProtectionMark(topPosition, includeStart, dataLocal);
			part.insertProtectionMark(topPosition+1, includeEnd, dataLocal);
			}
		finally
			{
			writeUnlock();
			}
		return 2; 
		}

	/**
	 * Inserts only the start mark, without undo; no modified flag.
	 */
	int insertIncludeDocumentStart(int topPosition, FontData fd, IncludeStartMark.IncludeProperties properties)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			// The document name is used as both name and description.
			IncludeStartMark modelStart = new IncludeStartMark(part, fd, properties.getDocumentName(), properties.getDocumentName(), properties.getPassword());
			part.insertProtectionMark(topPosition, modelStart, fd);
			}
		finally
			{
			writeUnlock();
			}
		return 1; 
		}

	/**
	 * Null when no region exists.
	 */
	private IncludeRegion getLastInclude()
		{
		int size = mIncludedRegions.size();
		return size == 0 ? null : mIncludedRegions.get(size -1);
		}
	
	/**
	 * Pairs marks in arrival order. A start fills the last region if that region lacks a start,
	 * otherwise it opens a new region; an end closes the last region if it lacks an end, otherwise
	 * it opens a region with only an end. Start A, end A, start B gives (A, A) and (B, null).
	 */
	void addIncludeMark(IncludeMark mark)
		{
		IncludeRegion last = getLastInclude();
		if (mark instanceof IncludeStartMark)
			{
			IncludeStartMark startMark = (IncludeStartMark) mark; 
			if (last != null && last.getStart() == null)
				last.setStart(startMark);
			else
				mIncludedRegions.add(new IncludeRegion(startMark, null));
			}
		else
			{
			IncludeEndMark endMark = (IncludeEndMark) mark;
			if (last != null && last.getEnd() == null)
				last.setEnd(endMark);
			else
				mIncludedRegions.add(new IncludeRegion(null, endMark));
			}
		}

  /**
   * Inserts only the end mark, without undo or modified flag.
   */
  int insertIncludeDocumentEnd(int pPos, FontData pFont)
  {
    writeLock();

    try
    {
      AbstractDocumentPart part = getPartAtPosition(pPos);

      if(part == null)
      {
        return 0;
      }

      IncludeEndMark new_end = new IncludeEndMark(part, pFont);

      part.insertProtectionMark(pPos, new_end, pFont);
    }
    finally
    {
      writeUnlock();
    }

    return 1;
  }

  /**
   * The undo manager lives as long as the document.
   */
  public UndoManager getUndoManager()
  {
    return mUndoManager;
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int pPosition)
  {
    // do not return an undo for document deletion somewhere inside it
    throw new DocumentOperationException(null, "PANICK, newUndoDeleteOperation of document called.");
  }


  /**
   * Carets are registered with the undo manager so it can move them when it undoes or redoes
   * changes.
   */
  public void registerCaret(CaretPosition pCaret)
  {
    getUndoManager().registerCaret(pCaret);
  }

  public void unregisterCaret(CaretPosition pCaret)
  {
    getUndoManager().unregisterCaret(pCaret);
  }

  /**
   * Searches forward from the position until some part reports a font, up to and including the
   * document length; null if none does.
   */
  public FontInformation getFontAt(int pPosition)
  {
    readLock();

    FontInformation result = null;
    int                  len    = -1;

    try
    {
      do
      {
        AbstractDocumentPart part = getPartAtPosition(pPosition);

        if(part != null)
        {
          result = part.getFontAt(pPosition);
        }

        if (result != null)
        {
          break;
        }

        // The length is computed only on the first miss.
        if (len == -1)
        {
          len = getLength();
        }
      }
      while(++pPosition <= len);
    }
    finally
    {
      readUnlock();
    }

    return result;
  }

  /**
   * Starts from the font at pFrom, or the default font, and lets each intersecting section clear
   * the attributes that change within the range. The result holds only what is common to the whole
   * selection.
   */
  public FontInformation getFontAt(int pFrom, int pTo)
  {
    readLock();

    try
    {
     FontInformation result = getFontAt(pFrom);

     if (result == null)
     {
       result = new FontInformation(getDefaultFont());
     }

     result = new ExtendedFontInformation(result);

     final int size = getChildCount();

     for (int i = 0; i < size; i++)
     {
       AbstractDocumentSection part      = getSection(i);
       int                     part_from = part.getStartOffset();
       int                     part_to   = part.getEndOffset();

       if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
       {
         continue;
       }

       // Each section removes from the result the attributes that vary inside its part of the
       // range.
       part.clearChangedAttributes(pFrom, pTo, result);
     }

     return result;
    }
    finally
    {
      readUnlock();
    }
  }


  /**
   * Null when no part holds the position.
   */
  public ParagraphStyle getStyleAt(int pPosition)
  {
    readLock();

    try
    {
      ParagraphStyle result = null;

      AbstractDocumentPart part = getPartAtPosition(pPosition);

      if(part != null)
      {
        result = part.getStyleAt(pPosition);
      }

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Compares the style at pFrom with each intersecting section's style. Any mismatch, or a section
   * with a style when pFrom has none, yields null.
   */
  public ParagraphStyle getStyleAt(int pFrom, int pTo)
  {
    readLock();

    try
    {
      boolean        same  = true;
      final int      size  = getChildCount();
      ParagraphStyle style = getStyleAt(pFrom);

      for (int i = 0; i < size; i++)
       {
         AbstractDocumentSection part      = getSection(i);
         int                     part_from = part.getStartOffset();
         int                     part_to   = part.getEndOffset();

         if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
         {
           continue;
         }

         ParagraphStyle other = part.getStyleAt(pFrom, pTo);

         // Once a mismatch is found it stays, but the loop still runs through the remaining
         // sections.
         if (style != null)
         {
           same = same && style.compare(other);
         }
         else if(other != null)
         {
           same = false;
           break;
         }
       }

      ParagraphStyle result = same ? style : null;

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Uses the paragraph's explicit BULLET_FONT property when present. Otherwise it copies the text
   * font at the position and clears the style bits of the fixed mask 111.
   */
  public ExtendedFontInformation getBulletFontAt(final int pPosition)
  {
    readLock();

    try
    {
      ParagraphProperties dp = getParagraphProperties(pPosition);
      ExtendedFontInformation font;

      if (dp != null)
      {
        FontData df = (FontData) dp.getPropertyValue("BULLET_FONT");

        if (df != null)
        {
          font = new ExtendedFontInformation(df);
        }
        else
        {
          font = new ExtendedFontInformation(getFontAt(pPosition));
          // Same mask as the branch below without paragraph properties.
          font.clearStyles(111);
        }
      }
      else
      {
        font = new ExtendedFontInformation(getFontAt(pPosition));
        font.clearStyles(111);
      }

      return font;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Begins with the bullet font at pFrom and lets every intersecting section clear the bullet
   * attributes that differ within the range.
   */
  public ExtendedFontInformation getBulletFontAt(int pFrom, int pTo)
  {
    readLock();

    try
    {
      ExtendedFontInformation font = getBulletFontAt(pFrom);
      final int               size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.clearChangedBulletAttributes(pFrom, pTo, font);
      }

      return font;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * One UndoStyleChange collects the changes of all intersecting sections and is added only if
   * they recorded something. modified() runs even when nothing changes.
   */
  public void setStyleAt(int           pFrom,
                         int           pTo,
                         ParagraphStyle pStyle,
                         boolean       onlyIfDifferent,
                         StyleDisplayInfo displayInfo,
                         Predicate<Paragraph> condition,
                         boolean       pUndoable)
  {
    writeLock();

    try
    {
      final int     size = getChildCount();
      UndoStyleChange undo = (pUndoable ? new UndoStyleChange(false, pFrom, pTo, pStyle, onlyIfDifferent, displayInfo) : null);

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int             part_from = part.getStartOffset();
        int             part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setStyleAt(pFrom, pTo, pStyle, onlyIfDifferent, displayInfo, condition, undo);
      }

      // An undo that recorded no changes is dropped.
      if ((undo != null) && (undo.getSize() > 0))
      {
        getUndoManager().addUndo(undo);
      }
    }
    finally
    {
      writeUnlock();
    }
  }


  /**
   * Same pattern as setStyleAt: one UndoFontChange shared by all sections, kept only when
   * non-empty.
   */
  public void setFontAt(int            pFrom,
                        final int            pTo,
                        FontInformation font,
                        int           pChangeStyles,
                        boolean        pUndoable)
  {
    writeLock();

    try
    {
      final int       size = getChildCount();
      UndoFontChange undo = (pUndoable ? new UndoFontChange(false, pFrom, pTo, font, pChangeStyles) : null);

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setFontAt(pFrom, pTo, font, pChangeStyles, undo);
      }

      if (undo != null && (undo.getSize() > 0))
      {
        getUndoManager().addUndo(undo);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  /**
   * Undo is left to each section through the flag, unlike setStyleAt.
   */
  public void setAlignment(final int            pFrom,
                           final int            pTo,
                           ParagraphAlign align,
                           boolean        pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setAlignment(pFrom, pTo, align, pUndoable);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  /**
   * Same structure as setAlignment, with tab stops.
   */
  public void setTabs(int          pFrom,
                      final int          pTo,
                      List<TabStop> pTabs,
                      boolean      pUndoable)
  {
    writeLock();

    try
    {
      int size = getChildCount();

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setTabs(pFrom, pTo, pTabs, pUndoable);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  /**
   * Without row mode the first intersecting section decides.
   */
  public ParagraphAlign getAlignmentAt(int pFrom, int pTo)
  {
    return getAlignmentAt(pFrom, pTo, false);
  }
  
  /**
   * In row mode answers are merged. A null from any section ends with null, differing alignments
   * give null, equal ones are kept: LEFT and LEFT give LEFT, LEFT and RIGHT give null.
   */
  public ParagraphAlign getAlignmentAt(int     pFrom,
                                    int     pTo,
                                    boolean pRowMode)
  {
    readLock();

    try
    {
      final int size = getChildCount();
      ParagraphAlign result = null;

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        ParagraphAlign part_result = part.getAlignmentAt(pFrom, pTo, pRowMode);

        // Outside row mode the first intersecting section's answer is final, even if it is null.
        if (!pRowMode || (part_result == null))
        {
          result = part_result;
          break;
        }
        else if (result == null)
        {
          result = part_result;
        }
        else if (!result.equals(part_result))
        {
          result = null;
          break;
        }
      }

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Same structure as setAlignment, with a paragraph box.
   */
  public void setBox(int            pFrom,
                     final int            pTo,
                     ParagraphBox box,
                     boolean        pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setBox(pFrom, pTo, box, pUndoable);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  /**
   * A given size also sets the fixed-size flag to false. Null arguments leave position or size as
   * they are.
   */
  public boolean setImageLocation(int pPosition, Point pPosition2, Point pSize, boolean pUndoable)
  {
    ImagePropertyMap props = new ImagePropertyMap();
    if (pPosition2 != null)
    {
      props.setPosition(pPosition2);
    }
    if (pSize != null)
    {
      props.setSize(pSize);
      props.setSizeFix(Boolean.FALSE);
    }
    return setImageProperties(pPosition, props, pUndoable);
  }

  /**
   * Works only when the part at the position is itself an Image; otherwise it returns false
   * without marking the document modified.
   */
  public boolean setImageProperties(int pPosition, ImagePropertyMap pProperties, boolean pUndoable)
  {
    writeLock();

    try
    {
      AbstractDocumentPart part = getPartAtPosition(pPosition);
      
      if(!(part instanceof Image))
      {
        return false;
      }

      modified();

      Image img = (Image) part;

      img.setImageProperties(pProperties, pUndoable);

      return true;
    }
    finally
    {
      writeUnlock();
    }
  }


  /**
   * Debug form: the section strings wrapped in a d tag, then a line break and the model list.
   */
  @Override
  public String toString()
  {
    readLock();

    try
    {
      StringBuffer result = new StringBuffer();

      result.append("<");

      result.append("d");

      result.append(">");

      for (int i = 0; i < getChildCount(); i++)
      {
        Element part = getChild(i);

        result.append(part.toString());
      }

      result.append("</");

      result.append("d");

      result.append(">");

      result.append("\r\n");
      result.append(mModels.toString());

      return result.toString();
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Uses the system line separator and turns tabs into spaces.
   */
  public int getAsText(int pFrom, int pTo, boolean pLineFeedAtEnd, StringBuffer pResult)
  {
    return getAsText(pFrom, pTo, pLineFeedAtEnd, pResult, Constants.getSystemLineSeparator(), true);
  }

  /**
   * Appends the text of every intersecting section to pResult and returns the position reported by
   * the first of them, or -1 if none intersects.
   */
  public int getAsText(int pFrom, int pTo, boolean pLineFeedAtEnd, StringBuffer pResult, String pLineSeparator, boolean pReplaceTabsWithSpaces)
  {
    readLock();

    int result = -1;

    try
    {
      int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        // Each section is called with true for the line feed flag, whatever pLineFeedAtEnd says.
        int pos = part.getAsText(pFrom, pTo, true, pResult, pLineSeparator, pReplaceTabsWithSpaces);

        if (result < 0)
        {
          result = pos;
        }
      }

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Uses the system separator and keeps tabs.
   */
  public String getAsText(int pFrom, int pTo)
  {
    return getAsText(new int[]{pFrom}, new int[]{pTo}, Constants.getSystemLineSeparator(), false);
  }

  public String getAsText(final int  pFrom, final int      pTo,
                          final String pLineSeparator,
                          final boolean  pReplaceTabsWithSpaces)
  {
    return getAsText(new int[]{pFrom}, new int[]{pTo}, pLineSeparator, pReplaceTabsWithSpaces);
  }

  /**
   * Joins the ranges in the given order, each through all intersecting sections, to serve
   * multi-selections. Sections get false for the line feed flag here.
   */
  private String getAsText(final int[]  pFrom, final int[] pTo,
                           final String pLineSeparator,
                           final boolean  pReplaceTabsWithSpaces)
  {
    readLock();

    try
    {
      StringBuffer result = new StringBuffer();

      int size = getChildCount();

      for (int j = 0; j < pFrom.length; j++)
      {
        for (int i = 0; i < size; i++)
        {
          AbstractDocumentSection part      = getSection(i);
          int                     part_from = part.getStartOffset();
          int                     part_to   = part.getEndOffset();

          if (!AbstractDocumentPart.testIntervalIntersection(pFrom[j], pTo[j], part_from, part_to))
          {
            continue;
          }

          part.getAsText(pFrom[j], pTo[j], false, result, pLineSeparator, pReplaceTabsWithSpaces);
        }
      }

      return result.toString();
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Stops at the first intersecting section that reports text under the given flags.
   */
  public boolean containsText(final int pFrom, final int pTo, final int pFlags)
  {
    readLock();

    try
    {
      int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        if (part.hasAnyText(pFrom, pTo, pFlags)) return true;
      }

      return false;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Reporting model paragraphs maps to TEXT_FLAG_MODEL_PARAGRAPHS; otherwise no flag is set.
   */
  public boolean containsNonBlankText(int pFrom, int pTo, boolean pReportModelParagraphs)
  {
    return containsText(pFrom, pTo, pReportModelParagraphs ? 1 : 0);
  }


  public Word getWordAt(int pStartFrom)
  {
    return getWordAt(pStartFrom, null, false);
  }

  /**
   * The section containing pStartFrom returns the word there without advancing.
   */
  public Word getWordAt(int pStartFrom, SpellcheckerEngine pSpell, boolean pCheckBlacklist)
  {
    readLock();

    Word result;

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        result = part.getNextWord(pStartFrom, false, pSpell, pCheckBlacklist);

        return result;
      }

      // Past all sections an empty word at the document end, in the document locale, is returned.
      int len = getLength();

      result = new Word(len, len, "", 0, false, getLocale());

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Same lookup as getWordAt, returning the text chunk at the position.
   */
  public Word getTextChunkAt(int pStartFrom)
  {
    Word result = null;
    readLock();

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        result = part.getNextTextChunk(pStartFrom);

        return result;
      }

      int len = getLength();

      result = new Word(len, len, "", 0, false, getLocale());

      return result;
    }
    finally
    {
      readUnlock();
    }

  }

  /**
   * Null when no section holds the position.
   */
  public Paragraph.SpellingError getSpellingErrorAt(final int pIndex)
  {
    Paragraph.SpellingError result = null;
    readLock();

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pIndex, pIndex, part_from, part_to))
        {
          continue;
        }

        result = part.getSpellingErrorAt(pIndex);

        return result;
      }

      return null;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * tests the whole document for blacklisted words
   *
   * @param pSpell the spell engine to use
   * @return true if a blacklisted word was found
   */
  public boolean containsBlacklistError(SpellcheckerEngine pSpell)
  {
    // Walks the document chunk by chunk from its start, without holding the lock between chunks;
    // each getTextChunkAt takes it on its own.
    int pos = getStartOffset();
    int to  = getEndOffset();
    Word next;

    // Ends at the end offset, or when a chunk reports a negative next start.
    while(pos < to && pos > -1)
    {
      next = getTextChunkAt(pos);
      Locale wordLocale = next.getLocale();
      String text = next.getText();
      if(text != null && text.length() > 0)
      {
        // Each chunk is checked in its own locale, or the document locale, and the first
        // blacklisted hit returns true.
        List<MSpellBlacklistResult> res = pSpell.checkForBlacklistedWords(wordLocale == null ? getLocale() : wordLocale, text, false);
        if(res.isEmpty())
        {
          pos = next.getNextWordStart();
          continue;
        }
        return true;
      }
      pos = next.getNextWordStart();
    }
    return false;

  }

  public Word getNextWord(int pStartFrom)
  {
    return getNextWord(pStartFrom, null, false);
  }

  /**
   * Asks the section holding pStartFrom for the next word. An empty word moves the start to its
   * next-word start and the search goes on in later sections, so an empty result at a section end
   * rolls over. An empty word at the document end means nothing was found.
   */
  public Word getNextWord(int pStartFrom, SpellcheckerEngine pSpell, boolean pCheckBlacklist)
  {
    readLock();

    Word result;

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        result = part.getNextWord(pStartFrom, true, pSpell, pCheckBlacklist);
        // The start is updated before the length check, so the next section continues from there.
        pStartFrom = result.getNextWordStart();

        if(result.length() <= 0)
        {
          continue;
        }

        return result;
      }

      int len = getLength();

      result = new Word(len, len, "", 0, false, getLocale());

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public Word getPreviousWord(int pStartFrom)
  {
    return getPreviousWord(pStartFrom, null, false);
  }

  /**
   * Scans sections from the last one. A start beyond a section is moved to that section's last
   * position: start 50 with a section [30,40) becomes 39. An empty word moves the start to its
   * word start and the search continues in earlier sections.
   */
  public Word getPreviousWord(int pStartFrom, SpellcheckerEngine pSpell, boolean pCheckBlacklist)
  {
    readLock();

    try
    {
      final int size = getChildCount();

      for (int i = size - 1; i >= 0; i--)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        // Clamping brings positions after the section back inside it before the intersection test.
        if (pStartFrom >= part_to)
        {
          pStartFrom = part_to - 1;
        }

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        Word result = part.getPreviousWord(pStartFrom, pSpell, pCheckBlacklist);
        pStartFrom = result.getWordStart();

        if (result.length() <= 0)
        {
          continue;
        }

        return result;
      }
    }
    finally
    {
      readUnlock();
    }

    // An empty word at offset 0 means no previous word exists.
    Word result = new Word(0, 0, "", 0, false, getLocale());

    return result;
  }

  public boolean getAsFormat(final int pFrom, int pTo, ClipboardFormat pFormat, OutputStream pResult) throws IOException
  {
    return getAsFormat(new int[]{pFrom}, new int[]{pTo}, pFormat, pResult, null);
  }

  public boolean getAsFormat(final int pFrom, int pTo, ClipboardFormat pFormat, OutputStream pResult, MultiSelectionMetadata pMetadata) throws IOException
  {
    return getAsFormat(new int[]{pFrom}, new int[]{pTo}, pFormat, pResult, pMetadata);
  }

  /**
   * Plain text is written as UTF-8 with system line separators and tabs replaced by spaces. The
   * two serialized clipboard formats go through the XML document writer, one with a binary object
   * writer and one with a UTF-8 XML writer. Any other format returns false without writing.
   */
  public boolean getAsFormat(final int[] pFrom, final int[] pTo, ClipboardFormat pFormat, final OutputStream pResult, final MultiSelectionMetadata pMetadata) throws IOException
  {
    if(ClipboardFormat.PLAIN_TEXT.equals(pFormat))
    {
      String res = getAsText(pFrom, pTo, Constants.getSystemLineSeparator(), true);
      pResult.write(res.getBytes("UTF-8"));
      return true;
    }
    else if(ClipboardFormat.JEDI_SERIALIZED.equals(pFormat))
    {
      JediXmlWriter writer = new JediXmlWriter();
      ClipboardObjectWriter resultWriter = new SerializationClipboardObjectWriter(pResult);
      writer.storeDocument(this, pFrom, pTo, resultWriter, pMetadata);
      return true;
    }
    else if(ClipboardFormat.JEDI_XML.equals(pFormat))
    {
      JediXmlWriter writer = new JediXmlWriter();
      ClipboardObjectWriter resultWriter = new XmlWriter(CharsetHelper.newOutputStreamWriter(pResult, "UTF-8"));
      writer.storeDocument(this, pFrom, pTo, resultWriter, pMetadata);
      return true;
    }

    return false;
  }

  /**
   * The command list doubles as the source of variable values.
   */
  public VariableValues getVariableValues()
  {
    return mCommands;
  }

  public CommandList getCommands()
  {
    return mCommands;
  }

  /**
   * Only the field changes; the command factory keeps the list it was built with.
   */
  public void setCommands(CommandList pCommands)
  {
    mCommands = pCommands;
  }

  public MTextConfiguration getMTextConfiguration()
  {
    return mCommands;
  }

  /**
   * Computes indents with a temporary page number provider fixed to the page of pFrom, which
   * reports a middle page that is not an empty back page. Page-dependent values then resolve the
   * same way for every section.
   */
  public void getIndentsAt(final int pFrom, final int pTo, final int pColumns, ParagraphIndents pResult)
  {
    readLock();

    final int pageNumber = getCommands().getPageNumberAt(pFrom);

    PageNumberProvider oldPageNumberProvider = getPageNumberProvider();

    try
    {
      // The anonymous provider captures the page number computed above.
      setPageNumberProvider(new PageNumberProvider()
      {
        @Override
        public int getPageNumber()
        {
          return pageNumber;
        }

        @Override
        public boolean isCurrentPageEmptyBackPage()
        {
          return false;
        }

        @Override
        public PagePosition getPagePosition()
        {
          return PagePosition.MIDDLE;
        }
      });
      pResult.clear();
      pResult.setDifferentInMultiselect(false);
      final int size = getChildCount();
      for(int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if(!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.getIndentsAt(pFrom, pTo, pColumns, pResult);
      }
    }
    finally
    {
      // The previous provider is restored even if a section throws.
      setPageNumberProvider(oldPageNumberProvider);
      readUnlock();
    }
  }

  /**
   * modified() is called once per intersecting section, and all section changes share one undo
   * group.
   */
  public void setIndentAt(final int pFrom, final int pTo, ParagraphIndents pIndents, boolean pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();

      if(pUndoable)
      {
        getUndoManager().beginUpdate();
      }

      try
      {
        for(int i = 0; i < size; i++)
        {
          AbstractDocumentSection part      = getSection(i);
          int                     part_from = part.getStartOffset();
          int                     part_to   = part.getEndOffset();

          if(!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
          {
            continue;
          }

          // Marks modified only when at least one section intersects.
          modified();

          part.setIndentsAt(pFrom, pTo, pIndents, pUndoable);
        }
      }
      finally
      {
        if(pUndoable)
        {
          getUndoManager().endUpdate();
        }
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  /**
   * Only top-level DocumentSections change, and each records its previous landscape state before
   * it changes.
   */
  public void setLandscape(int pFrom, final int pTo, boolean pValue, boolean pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();


      for(int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if(!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to) || !(part instanceof DocumentSection))
        {
          continue;
        }

        modified();

        DocumentSection docSection = (DocumentSection)part;

        if(pUndoable)
        {
          // The undo record holds the old set flag and value, followed by the new state (set,
          // pValue).
          UndoRedoOperation undo = new UndoSetLandscape(false, part_from, docSection.isLandscapeSet(), docSection.isLandscape(), true, pValue);
          getUndoManager().addUndo(undo);
        }

        docSection.setLandscape(pValue);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

    /**
     * Clears the explicit landscape setting of each intersecting DocumentSection.
     */
    public void unsetLandscape(int startOffset,int endOffset,boolean undoRedoRecord) {
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd) && 
					section instanceof DocumentSection) {
					modified();
				    DocumentSection docSection=(DocumentSection)section;
				    // The undo record stores the section's landscape state from before the
				    // clearing.
				    if (undoRedoRecord) {
				        UndoRedoOperation undo=new UndoSetLandscape(true,sectionStart,false,false,
				                                    				docSection.isLandscapeSet(),docSection.isLandscape());
				        getUndoManager().addUndo(undo);
				    }
					docSection.unsetLandscape();
				}
			}
		}
		finally {
			writeUnlock();
		}
    }

	/**
	 * Asks the first DocumentSection containing the position; false otherwise.
	 */
	public boolean isLandscape(int position) {
		readLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(position,position,
											 sectionStart,sectionEnd) &&
					section instanceof DocumentSection) {
					return ((DocumentSection)section).isLandscape();
				}
			}
		}
		finally {
			readUnlock();
		}
		return false;
	}
    
    /**
     * -1 when no DocumentSection contains the offset.
     */
    public int getColumnCount(int startOffset) {
        
        int columnCount=-1;
        readLock();
    	try {
            int cnt=getChildCount();
            for (int i=0;i<cnt;i++) {
                AbstractDocumentSection child=getSection(i);
                if (child instanceof DocumentSection) {
                    int childStart=child.getStartOffset();
                    int childEnd=child.getEndOffset();
                    if (AbstractDocumentPart.testIntervalIntersection(startOffset,startOffset,childStart,childEnd)) {
                        columnCount=((DocumentSection)child).getColumnCount();
                        break;
                    }
                }
            }
		}
		finally {
			readUnlock();
		}
        return columnCount;
    }

    public void setColumnCount(int startOffset,int endOffset,
    						   int columnCount,int[] columnBorders,
							   boolean undoRedoRecord) {
    	setColumnCount(startOffset,endOffset,columnCount,columnBorders,
    			       false,undoRedoRecord);
    }

    /**
     * While a header instance is loading, its sections change instead of the body's.
     */
    public void setColumnCount(int startOffset,int endOffset,
    						   int columnCount,int[] columnBorders,
    						   boolean useManualColumnBreak,
    						   boolean undoRedoRecord) {
    	
        writeLock();
    	try {
	    	UndoManager undoManager=null;
	    	if (undoRedoRecord) {
	    		undoManager=getUndoManager();
	    		undoManager.beginUpdate();
	    	}
	    	try {
		        // The count and the children come from the instance being loaded when there is
		        // one.
		        int cnt=isLoadingHeaderInstance()
		                ? mLoadedHeaderInstance.getChildCount()
		                : getChildCount();
		        for (int i=0;i<cnt;i++) {
		            AbstractDocumentSection child=isLoadingHeaderInstance()
		                                            ? (AbstractDocumentSection)mLoadedHeaderInstance.getChild(i)
		                                            : getSection(i);
		            if (child instanceof DocumentSection) {
		            	// modified() is called for every DocumentSection, including those outside
		            	// the range.
		            	modified();
		                DocumentSection docSection=(DocumentSection)child;
		                int childStart=child.getStartOffset();
		                int childEnd=child.getEndOffset();
		                if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
		                                             childStart,childEnd)) {
		                	PropertyValues undoProperties=null;
		                	UndoSetColumnCount undoSetColumnCount=null;
		                	if (undoManager!=null) {
		                		// The old properties are cloned before the change, so the undo
		                		// group can restore them together with the manual column break
		                		// flag.
		                		undoProperties=docSection.getProperties().clone();
		                		undoSetColumnCount=new UndoSetColumnCount(docSection,useManualColumnBreak,
				                			  							  docSection.isManualColumnBreak());
		                	}
		                    docSection.setColumnCount(columnCount,columnBorders,undoRedoRecord);
		                    docSection.setManualColumnBreak(useManualColumnBreak);
			                if (undoManager!=null) {
			                	UndoGroup undoGroup=new UndoGroup();
			                	undoGroup.add(new UndoSetSectionProperties(false,
			                				  	   	   docSection,
			                				  	   	   undoProperties,
			                				  	   	   docSection.getProperties()));
			                	undoGroup.add(undoSetColumnCount);
			                    undoManager.addUndo(undoGroup);
			                }
		                }
		            }
		        }
	    	}
	        finally {
	        	if (undoManager!=null) undoManager.endUpdate();
	        }
		}
		finally {
			writeUnlock();
		}
    }

	/**
	 * The public form marks nothing as set from a model.
	 */
	public void setParagraphProperties(int startOffset,int endOffset,
									   java.util.HashMap properties,
									   boolean undoRedoRecord) {
		setParagraphProperties(startOffset, endOffset,
							   properties,null,undoRedoRecord);
	}
    
	/**
	 * Each intersecting section applies the properties and records which of them came from a
	 * model.
	 */
	void setParagraphProperties(int startOffset,int endOffset,
							    java.util.HashMap properties,
							    java.util.HashMap propertiesSetFromModel,
							    boolean undoRedoRecord) {
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					modified();
					section.setParagraphProperties(startOffset,endOffset,
											  	   properties,propertiesSetFromModel,
											  	   undoRedoRecord);
					
				}
			}
		}
		finally {
			writeUnlock();
		}
	}
    
	public void setTableProperties(int startOffset,int endOffset,
			   					   java.util.HashMap properties,
			   					   boolean undoRedoRecord) {
		setTableProperties(startOffset,endOffset,properties,null,
				   		   undoRedoRecord);
	}
	
	void setTableProperties(int startOffset,int endOffset,
							java.util.HashMap properties,
							java.util.HashMap propertiesSetFromModel,
							boolean undoRedoRecord) {
		writeLock();
		try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					modified();
					section.setTableProperties(startOffset, endOffset,
											   properties,propertiesSetFromModel,
											   undoRedoRecord);
				}
			}
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * Returns the total change count reported by the intersecting sections.
	 */
	public int prepareParagraphPropertiesChange(int startOffset,int endOffset,
											    boolean undoRedoRecord) {
	    
		int changeCount=0;
		writeLock();
    	try {
	        int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
	                                         sectionStart,sectionEnd)) {
	            	modified();
	                changeCount=changeCount+section.prepareParagraphPropertiesChange(startOffset,
	                										 endOffset,undoRedoRecord);
	            }
	        }
		}
		finally {
			writeUnlock();
		}
        return changeCount;
    }
    
	/**
	 * Prepares only a paragraph at the position; true when it reports MODIFIED.
	 */
	public boolean prepareParagraphPropertiesChange(int position,boolean undoRedoRecord) {
	    boolean modified=false;
		writeLock();
    	try {
		    AbstractDocumentPart part=getPartAtPosition(position);
		    if (part instanceof Paragraph) {
		    	PreparePropertiesChangeResult rc=((Paragraph)part).
		    	     prepareParagraphPropertiesChange(undoRedoRecord);
		    	modified=PreparePropertiesChangeResult.MODIFIED.equals(rc);
		    }
		}
		finally {
			writeUnlock();
		}
        return modified;
    }
	
    /**
     * Only top-level DocumentSections take the properties.
     */
    public void setSectionProperties(int startOffset,int endOffset,
    								 PropertyValues props,boolean undoRedoRecord) {
    	
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				if (section instanceof DocumentSection) {
					int sectionStart=section.getStartOffset();
					int sectionEnd=section.getEndOffset();
					if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
												 sectionStart,sectionEnd)) {
						modified();
						((DocumentSection)section).setProperties(props,undoRedoRecord);
					}
				}
			}
		}
		finally {
			writeUnlock();
		}
    }

    public void removeSectionProperties(int startOffset,int endOffset,
    								 	PropertyValues props,boolean undoRedoRecord) {
    	
		writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				if (section instanceof DocumentSection) {
					int sectionStart=section.getStartOffset();
					int sectionEnd=section.getEndOffset();
					if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
												 sectionStart,sectionEnd)) {
						modified();
						((DocumentSection)section).resetProperties(props,undoRedoRecord);
					}
				}
			}
		}
		finally {
			writeUnlock();
		}
    }

	/**
	 * The public form marks nothing as set from a model.
	 */
	public void resetTableProperties(int startSelectedOffset,
								 	 int endSelectedOffset,
								 	 HashMap properties,
								 	 boolean undoRedoRecord) {
		resetTableProperties(startSelectedOffset,endSelectedOffset,
							 properties,null,undoRedoRecord);
	}
	
    void resetTableProperties(int startSelectedOffset,int endSelectedOffset, 
							  HashMap properties,
							  HashMap propertiesSetFromModel,
							  boolean undoRedoRecord) {
    	writeLock();
    	try {
			int cnt=getChildCount();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startSelectedOffset,endSelectedOffset,
							                 sectionStart,sectionEnd)) {
					modified();
				    section.resetTableProperties(startSelectedOffset,endSelectedOffset,
                                                 properties,propertiesSetFromModel,
                                                 undoRedoRecord);
				}
			}
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * The public form always enforces defaults and treats the map as the properties to reset.
	 */
	public void resetParagraphProperties(int startSelectedOffset,int endSelectedOffset, 
							    		 HashMap alignHashMap,
							    		 boolean undoRedoRecord) {
		resetParagraphProperties(startSelectedOffset,endSelectedOffset,
								 true,alignHashMap,null,undoRedoRecord);
	}
    
    /**
     * Like setColumnCount, this works inside a loading header instance when one is active.
     */
    void resetParagraphProperties(int startSelectedOffset,int endSelectedOffset, 
								  boolean enforceDefaults,
								  HashMap propertiesToReset,
								  HashMap propertiesSetFromModel,
								  boolean undoRedoRecord) {
    	writeLock();
    	try {
            int cnt=isLoadingHeaderInstance()
                    ? mLoadedHeaderInstance.getChildCount()
                    : getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=isLoadingHeaderInstance()
	                                                ? (AbstractDocumentSection)mLoadedHeaderInstance.getChild(i)
	                                                : getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(startSelectedOffset,endSelectedOffset,
	                                         sectionStart,sectionEnd)) {
	            	modified();
	                section.resetParagraphProperties(startSelectedOffset,endSelectedOffset,
	                								enforceDefaults,
	                      			   				propertiesToReset,
	                      			   				propertiesSetFromModel,
	                      			   				undoRedoRecord);
	            }
	        }
		}
		finally {
			writeUnlock();
		}
	}

	/**
	 * Wraps the merged property map of all intersecting sections.
	 */
	public ParagraphProperties getParagraphProperties(int startOffset,int endOffset) {
		readLock();
    	try {
			return new ParagraphPropertiesMap(getParagraphPropertiesInternal(
											startOffset,endOffset,false));
		}
		finally {
			readUnlock();
		}
	}
    
	/**
	 * The common variant keeps only values shared by the whole range.
	 */
	public ParagraphProperties getCommonParagraphProperties(int startOffset,int endOffset) {
		readLock();
    	try {
			return new ParagraphPropertiesMap(getParagraphPropertiesInternal(
											startOffset,endOffset,true));
		}
		finally {
			readUnlock();
		}
	}

    /**
     * Copies the current properties under the read lock and releases it before resetting, since
     * the reset takes the write lock itself.
     */
    public void resetAllParagraphProperties(int startOffset,int endOffset,boolean undoRedoRecord) {
	    HashMap rp=new HashMap();
		readLock();
		try {
		    HashMap pp=getParagraphPropertiesInternal(startOffset,endOffset,false);
			if (pp!=null) {
				Iterator entries=pp.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry e=(Map.Entry)entries.next();
					Object key=e.getKey();
					Object value=e.getValue();
					rp.put(key,value);
				}
			}
        }
        finally {
			readUnlock();
		}
		// The copied map lists every property found, so all of them are reset, with defaults
		// enforced.
		resetParagraphProperties(startOffset,endOffset,rp,undoRedoRecord);
    }
    
	/**
	 * The caller must hold the read lock.
	 */
	private HashMap getParagraphPropertiesInternal(int startOffset,int endOffset,boolean common) {
	
	    HashMap result=new HashMap();
		int cnt=getChildCount();
		// The common variant first gathers property names over all intersecting sections, then
		// collects values for those names.
		if (common) {
            HashSet names=new HashSet();
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					section.getParagraphPropertyNames(startOffset,endOffset,true,names);
				}
			}
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					section.getParagraphPropertyValues(startOffset,endOffset,names,result);
				}
			}
			return result;
		}
		else {
			for (int i=0;i<cnt;i++) {
				AbstractDocumentSection section=getSection(i);
				int sectionStart=section.getStartOffset();
				int sectionEnd=section.getEndOffset();
				if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
											 sectionStart,sectionEnd)) {
					section.getParagraphProperties(startOffset,endOffset,common,true,result);
				}
			}
		}
		return result;
	}
	
    /**
     * One entry per value the sections report for the property in the range.
     */
    public Object[] getParagraphProperty(String name, int startOffset,int endOffset) {
        ArrayList result=new ArrayList();
		readLock();
    	try {
	    	int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(startOffset,endOffset,
	                                         sectionStart,sectionEnd)) {
	                section.getParagraphProperty(name,startOffset,endOffset,result);
	            }
	        }
	        return result.toArray();
		}
		finally {
			readUnlock();
		}
    }

	/**
	 * The part itself is the properties object when it implements ParagraphProperties; otherwise
	 * null.
	 */
	public ParagraphProperties getParagraphProperties(int startOffset) {
		ParagraphProperties result=null;
		readLock();
    	try {
	    	AbstractDocumentPart part=getPartAtPosition(startOffset);
	    	if (!(part instanceof ParagraphProperties)) return null;
	    	result=(ParagraphProperties)part;
		}
		finally {
			readUnlock();
		}
		return result;
	}

    /**
     * Looks backwards through the siblings, starting with the part at the position itself, and the
     * first paragraph that decides wins.
     */
    public boolean canContinueNumbering(int position) {
        boolean result=true;
        readLock();
        try {
            AbstractDocumentPart part=getPartAtPosition(position);
            if (part!=null) {
                AbstractDocumentPart parent=part.getParent();
                if (parent!=null) {
                    int index=parent.getChildIndex(part);
                    loop:while (true) {
                        if (part instanceof Paragraph) {
                            Paragraph para=(Paragraph)part;
                            BulletType paraBullet=para.getBulletType();
                            // A plain or graphic bullet forbids continuing; any other type except
                            // NONE allows it.
                            if (paraBullet!=null && !BulletType.NONE.equals(paraBullet)) {
                                if (BulletType.BULLET.equals(paraBullet) ||
                                    BulletType.GRAPHICS.equals(paraBullet)) {
                                    result=false;
                                }
                                break loop;
                            }
                            // A paragraph without a bullet but with text forbids continuing;
                            // reaching the first sibling allows it.
                            if (para.containsAnyText(true)) {
                                result=false;
                                break loop;
                            }
                        }
                        index--;
                        if (index<0) {
                            break loop;
                        }
                        part=(AbstractDocumentPart)parent.getChild(index);
                    }
                }
            }
        }
        finally {
            readUnlock();
        }
        return result;
    }
    
	/**
	 * Searches the part and then its earlier siblings for a paragraph with the given bullet type,
	 * or with any type except NONE when bulletType is null. The result carries the paragraph with
	 * its start and end offsets, or is null.
	 */
	public GetParagraphPropertiesResult getBulletParagraphProperties(int position,BulletType bulletType,boolean exact) {
		GetParagraphPropertiesResult result=null;
		readLock();
		try {
			AbstractDocumentPart part=getPartAtPosition(position);
			if (part!=null) {
				AbstractDocumentPart parent=part.getParent();
				if (parent!=null) {
					int index=parent.getChildIndex(part);
					loop:while (true) {
						if (part instanceof Paragraph) {
							Paragraph para=(Paragraph)part;
							BulletType paraBullet=para.getBulletType();
							if (bulletType!=null) {
								if (bulletType.equals(paraBullet)) {
									result=new GetParagraphPropertiesResult(para,para.getStartOffset(),para.getEndOffset());
									break loop;
								}
							}
							else if (!BulletType.NONE.equals(paraBullet)) {
								result=new GetParagraphPropertiesResult(para,para.getStartOffset(),para.getEndOffset());
								break loop;
							}
						}
						// exact limits the search to the part at the position.
						if (exact) break loop;
						index--;
						if (index<0) {
							break loop;
						}
						part=(AbstractDocumentPart)parent.getChild(index);
					}
				}
			}
		}
		finally {
			readUnlock();
		}
		return result;
	}

	/**
	 * Searches the part and its earlier siblings for a bulleted paragraph whose list level equals
	 * bulletLevel.
	 */
	public ParagraphProperties getBulletParagraphProperties(int position,int bulletLevel) {
		ParagraphProperties result=null;
		readLock();
		try {
			AbstractDocumentPart part=getPartAtPosition(position);
			if (part!=null) {
				AbstractDocumentPart parent=part.getParent();
				if (parent!=null) {
					int index=parent.getChildIndex(part);
					loop:while (true) {
						if (part instanceof Paragraph) {
							Paragraph para=(Paragraph)part;
							if (!BulletType.NONE.equals(para.getBulletType())) {
								Integer listLevel=para.getBulletLevel();
								if (listLevel!=null && listLevel.intValue()==bulletLevel) {
									result=para;
									break loop;
								}
							}
						}
						index--;
						if (index<0) {
							break loop;
						}
						part=(AbstractDocumentPart)parent.getChild(index);
					}
				}
			}
		}
		finally {
			readUnlock();
		}
		return result;
	}
	
	public FolderName getFolderName() {return mDocumentName.getFolderName();}
	
	public String getDocumentName() {return mDocumentName.getName();}
	
	public DocumentName getName() {return mDocumentName;}
	
	/**
	 * Updates the fields that show the document name before telling listeners, all under the write
	 * lock.
	 */
	public void setName(DocumentName name) {
	    writeLock();
	    try {
		    DocumentName oldName=mDocumentName;
		    mDocumentName=name;
		    mCommands.updateDocumentNameFields(name);
		    fireDocumentNameChanged(oldName,mDocumentName);
	    }
	    finally {
	        writeUnlock();
	    }
	}

	/**
	 * The iterator runs in the direction given by the search options, and the lock is held for the
	 * whole search.
	 */
	public Point findString(String strToSearch,SearchOptions options) {
		try {
			readLock();
			return options.findString(strToSearch,new DocumentTreeIterator(this,!options.isBackwards()));
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * Created on first request. Every filter change fires a part change for the whole document
	 * (null part).
	 */
	public VisibilityFilter getVisibilityFilter() {
		if (mVisibilityFilter==null) {
			mVisibilityFilter=new VisibilityFilter();
			mVisibilityFilter.addChangeListener(new VisibilityFilter.FilterChangeListener() {
				@Override
				public void filterSettingsChanged(VisibilityFilter sender) {
					Document.this.firePartChanged(null);
				}
			});
		}
		return mVisibilityFilter;
	}
	
	/**
	 * The first section containing the offset stores the error.
	 */
	void addSpellingError(int documentOffset,int length,List<String> suggestions,boolean isBlacklistError) {
	    writeLock();
	    try {
	    	// Ignored when online spelling is off.
	    	if (!isOnlineSpelling()) return;
	        int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(documentOffset,documentOffset,sectionStart,sectionEnd)) {
	                section.addSpellingError(documentOffset,length,suggestions,isBlacklistError);
	                return;
	            }
	        }
	    }
	    finally {
	        writeUnlock();
	    }
	}
	
	public void removeSpellingError(int documentOffset,int length) {
	    writeLock();
	    try {
	    	if (!isOnlineSpelling()) return;
	        int cnt=getChildCount();
	        for (int i=0;i<cnt;i++) {
	            AbstractDocumentSection section=getSection(i);
	            int sectionStart=section.getStartOffset();
	            int sectionEnd=section.getEndOffset();
	            if (AbstractDocumentPart.testIntervalIntersection(documentOffset,documentOffset,sectionStart,sectionEnd)) {
	                section.removeSpellingError(documentOffset,length);
	                return;
	            }
	        }
	    }
	    finally {
	        writeUnlock();
	    }
	}
	
	Spelling getSpelling() {return mSpelling;}
	
	public boolean isOnlineSpelling() {
		return mOnlineSpelling;
	}

	/**
	 * Turning it on queues the whole document for checking; turning it off clears all marks and
	 * fires a spell-state change over the full length.
	 */
	public void setOnlineSpelling(boolean value) {
		writeLock();
		try {
			mOnlineSpelling=value;
			mSpelling.setOnlineSpelling(value);
			if (value) {
				mSpelling.addDamage(0,getLength());
			}
			else {
				removeSpellingErrors();
			}
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * The caller holds the write lock; the event covers offset 0 to the current length.
	 */
	private void removeSpellingErrors() {
	    int cnt=getChildCount();
	    for (int i=0;i<cnt;i++) {
	        getSection(i).removeAllSpellingErrors();
	    }
	    fireSpellCheckStateChanged(0,getLength());
	}
	
	/**
	 * Hands out increasing ids starting at 0.
	 */
	int newPartId() {return mPartIdGenerator++;}
	
	/**
	 * In single-thread mode the lock helpers do nothing.
	 */
	void readLock() {
	    if (!isSingleThread()) mLock.readLock();
	}
	
	void readUnlock() {
	    if (!isSingleThread()) mLock.readUnlock();
	}

	private void writeLock() {
	    if (!isSingleThread()) mLock.writeLock();
	}
	
	private void writeUnlock() {
	    if (!isSingleThread()) mLock.writeUnlock();
	}
	
	/**
	 * Reports whether any thread holds the write lock; always false in single-thread mode.
	 */
	public boolean isLocked() {
	    return isSingleThread()?false:mLock.isWriteLocked();
	}
    
	/**
	 * True only when the current thread is the one holding the write lock.
	 */
	public boolean isLockedInCurrentThread() {
	    return isSingleThread()?false:mLock.getWriteLockThread()==Thread.currentThread();
	}

    /** @return The metadata locale if one is set, otherwise the document locale */
    public Locale getLocale() {
    	Locale metadataLocale=getMetadataLocale();
    	if (metadataLocale!=null) return metadataLocale;
        return mLocale;
    }

    /**
     * Resolves the document-language metadata once and caches it. An empty value caches
     * NO_HYPHENATION_LOCALE as a marker, which is reported as null. setUserDefinedProperty clears
     * the cache when the language property changes.
     */
    public Locale getMetadataLocale() {
    	if (mMetadataLocale==null) {
    		String metadataDocumentLanguage=getCommands().valueOf(VariableName.newDataProviderName(CommandList.METADATA_DOCUMENT_LANGUAGE),0,null);
    		if (!StringUtilities.isEmpty(metadataDocumentLanguage)) {
    			mMetadataLocale=UserLanguage.getLanguageLocale(metadataDocumentLanguage);
    		}
    		else {
    			// Default for not set metadata language
    			mMetadataLocale=Constants.NO_HYPHENATION_LOCALE;
    		}
    	}
    	// The marker becomes null for callers, so getLocale falls back to the document locale.
    	return Constants.NO_HYPHENATION_LOCALE.equals(mMetadataLocale)?null:mMetadataLocale;
    }

    public void setLocale(Locale locale) {
        mLocale=locale;
    }

    /**
     * Resolved per position: the paragraph's locale wins; otherwise a non-empty
     * $Metadata.documentLanguage value evaluated at the position becomes a Locale ("fr" gives new
     * Locale("fr")); otherwise the document locale.
     */
    Locale getLocale(int position) {
        ParagraphProperties props=getParagraphProperties(position);
        if (props!=null) {
            return props.getLocale();
        }
        // This evaluates the variable each time instead of using the cached metadata locale.
        String metadataDocumentLanguage=getCommands().valueOf(VariableName.newDataProviderName("$Metadata.documentLanguage"),position,null);
        if (metadataDocumentLanguage!=null && !metadataDocumentLanguage.equals("")) {
            return new Locale(metadataDocumentLanguage);
        }
        return mLocale;
    }

    
    public BitmapImageResolver getBitmapResolver() {
        return mBitmapResolver;
    }

	/**
	 * Wraps the new resolver so embedded objects are consulted first, then hands the result to the
	 * resolver provider if one already exists.
	 */
	public void setBitmapResolver(BitmapImageResolver aBitmapResolver)
	{
		mBitmapResolver = aBitmapResolver;
		wrapBitmapResolver();
		if (mBitmapImageResolverProvider != null)
		{
			mBitmapImageResolverProvider.setBitmapResolver(mBitmapResolver);
		}
	}

	public BarcodeImageResolver getBarcodeResolver()
	{
		return mBarcodeResolver;
	}

	public void setBarcodeResolver(BarcodeImageResolver aBarcodeResolver)
	{
		mBarcodeResolver = aBarcodeResolver;
	}

	/**
	 * A document counts as signed once it holds at least one signature.
	 */
	public boolean isSigned()
	{
		if (getSignatureCount() > 0)
		{
			return true;
		}
		return false;
	}

	public int getSignatureCount()
	{
		readLock();
		try
		{
			return mSignatures == null ? 0 : mSignatures.size();
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * Throws IndexOutOfBoundsException both when no list exists and when the index is out of
	 * range.
	 */
	public Signature getSignature(int aIndex)
	{
		readLock();
		try
		{
			if (mSignatures == null)
			{
				throw new IndexOutOfBoundsException("Document has no signatures");
			}
			return (Signature) mSignatures.get(aIndex);
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * The undo record lists just this signature.
	 */
	public boolean insertSignature(Signature aSignature, boolean aAddUndo)
	{
		if (aAddUndo)
		{
			ArrayList list = new ArrayList();
			list.add(aSignature);
			getUndoManager().addUndo(new UndoInsertSignatures(false, list));
		}
		// New signatures go in at index 0, so the newest comes first.
		return insertSignature(0, aSignature);
	}

	/**
	 * Fires a part change for the whole document after marking it modified.
	 */
	boolean insertSignature(int aBeforeThis, Signature aSignature)
	{
		writeLock();
		try
		{
			if (mSignatures == null)
			{
				mSignatures = new ArrayList();
			}
			mSignatures.add(aBeforeThis, aSignature);
			modified();
			firePartChanged(null);
		}
		finally
		{
			writeUnlock();
		}
		return true;
	}

	/**
	 * The undo record holds a shallow clone of the list taken before clearing. Nothing happens if
	 * no list was ever created.
	 */
	public void removeSignatures(boolean aAddUndo)
	{
		writeLock();
		try
		{
			if (mSignatures != null)
			{
				if (aAddUndo)
				{
					getUndoManager().addUndo(new UndoInsertSignatures(true, (List) mSignatures.clone()));
				}
				mSignatures.clear();
				modified();
				firePartChanged(null);
			}
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Removes each given signature by equality; no lock, event or modified flag.
	 */
	void removeSignatures(List aSignatures)
	{
		if (mSignatures != null)
		{
			int count = aSignatures.size();
			for (int i = 0; i < count; i++)
			{
				mSignatures.remove(aSignatures.get(i));
			}
		}
	}

	/**
	 * Null without a user provider.
	 */
	public DocumentUserInformation getDocumentUser()
	{
		return mUserProvider != null ? mUserProvider.getCurrent() : null;
	}

	/**
	 * A stored null cannot occur, since setPropertyValue removes the key, so a missing entry
	 * always returns the default.
	 */
	public Object getPropertyValue(DocumentProperty aPropertyName, Object aDefaultValue)
	{
		if (mProperties == null)
		{
			return aDefaultValue;
		}
		Object result = mProperties.get(aPropertyName);
		return result == null ? aDefaultValue : result;
	}

	public boolean isVersioning()
	{
		Boolean result = (Boolean) getPropertyValue(DocumentProperty.VERSIONING, Boolean.FALSE);
		return result.booleanValue();
	}

	/**
	 * Empty string when no password is set.
	 */
	public String getPassword()
	{
		return (String) getPropertyValue(DocumentProperty.PASSWORD, "");
	}

	/**
	 * Sets the passed value as the new value of the passed document
	 * property.
	 * 
	 * This method does not set isModified to true!
	 * 
	 * @param aPropertyName
	 * @param aValue
	 */
	private void setPropertyValue(DocumentProperty aPropertyName, Object aValue)
	{
		// Avoids creating the map only to remove something from it.
		if (aValue == null && mProperties == null)
		{
			return;
		}
		if (mProperties == null)
		{
			mProperties = new HashMap();
		}
		if (aValue == null)
		{
			mProperties.remove(aPropertyName);
		}
		else
		{
			mProperties.put(aPropertyName, aValue);
		}
	}

	public void setPassword(String aPassword, boolean aAddUndo)
	{
		setProperty(DocumentProperty.PASSWORD, aPassword, aAddUndo, false);
	}

	public String getDescription()
	{
		return (String) getPropertyValue(DocumentProperty.DESCRIPTION, "");
	}

	public void setDescription(String aDescription, boolean aAddUndo)
	{
		setProperty(DocumentProperty.DESCRIPTION, aDescription, aAddUndo, false);
	}

	/**
	 * False when no property was ever flagged as set from a model.
	 */
	boolean isPropertySetFromModel(DocumentProperty aProperty)
	{
		if (mPropertiesSetFromModel == null)
		{
			return false;
		}
		return mPropertiesSetFromModel.containsKey(aProperty);
	}

	void setPropertySetFromModel(DocumentProperty aProperty, boolean aSetFromModel)
	{
		// Like setPropertyValue, the map is created only for a true flag.
		if (mPropertiesSetFromModel == null)
		{
			if (!aSetFromModel)
			{
				return;
			}
			mPropertiesSetFromModel = new HashMap();
		}
		if (aSetFromModel)
		{
			mPropertiesSetFromModel.put(aProperty, Boolean.TRUE);
		}
		else
		{
			mPropertiesSetFromModel.remove(aProperty);
		}
	}

	/**
	 * The defaults fall back to zero; the constructor normally stores them from the global
	 * settings.
	 */
	public Integer getDefaultLeftInset()
	{
		return (Integer) getPropertyValue(DocumentProperty.DEFAULT_LEFT_INSET, ZERO);
	}

	public Integer getDefaultTopInset()
	{
		return (Integer) getPropertyValue(DocumentProperty.DEFAULT_TOP_INSET, ZERO);
	}

	public Integer getDefaultEscapeOptions()
	{
		return (Integer) getPropertyValue(DocumentProperty.DEFAULT_ESCAPE_OPTIONS, Integer.valueOf(0));
	}

	/**
	 * By default the undo list must differ from the saved size.
	 */
	public boolean isModified()
	{
		return isModified(true);
	}

	/**
	 * A document without a name is never modified, and one with a new-document name always is.
	 * Otherwise the edit flag counts, and with aUndoListMustHaveChanges only if the undo list size
	 * differs from the saved one. An edit that is undone back to the saved size leaves mModified
	 * true but isModified(true) false.
	 */
	public boolean isModified(boolean aUndoListMustHaveChanges)
	{
		if (mDocumentName == null)
		{
			return false;
		}
		if (mModified && (!aUndoListMustHaveChanges || isUndoChanged()) || mDocumentName.isNewDocumentName())
		{
			// Document was modified or is a newly created document
			return true;
		}
		return false;
	}

	/**
	 * Compares with the size recorded at the last save point. After irreversibleChangePerformed
	 * the stored -1 differs from any real size.
	 */
	public boolean isUndoChanged()
	{
		if (mUndoListSize != mUndoManager.getUndoListSize())
		{
			return true;
		}
		return false;
	}

	public void setModified(boolean aModified)
	{
		setModified(aModified, true);
	}

	/**
	 * Marks that an irreversible change was done which does not increase the undo list size.
	 */
	public void irreversibleChangePerformed()
	{
		// Forces isUndoChanged to report a change until setModified(false) records a new save
		// point.
		mUndoListSize = -1;
	}

	/**
	 * Clearing the flag records the current undo list size as the save point and starts a new undo
	 * level, so later edits do not merge into steps before it.
	 */
	public void setModified(boolean aModified, boolean aUndoListMustHaveChanges)
	{
		mModified = aModified;
		checkModified(aUndoListMustHaveChanges);
		// The listener check runs before the save point is stored, and with the flag already
		// cleared it reports unmodified unless the name is new.
		if (!aModified)
		{
			mUndoListSize = mUndoManager.getUndoListSize();
			mUndoManager.newUndoLevel();
		}
	}

	/**
	 * Called by every mutator before or after its change; listeners hear only about transitions.
	 */
	private void modified()
	{
		mModified = true;
		checkModified();
	}

	/**
	 * Public form under the write lock; nothing is recorded as set from a model.
	 */
	public void setProperty(DocumentProperty aProperty, Object aValue, boolean aAddUndo)
	{
		writeLock();
		try
		{
			setProperty(aProperty, aValue, aAddUndo, false);
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * The undo record keeps the new and the previous value; the model flag is set or cleared to
	 * match aSetFromModel.
	 */
	void setProperty(DocumentProperty aProperty, Object aValue, boolean aAdUndo, boolean aSetFromModel)
	{
		if (aAdUndo)
		{
			getUndoManager().addUndo(new UndoSetDocumentProperty(false, aProperty, aValue, getPropertyValue(aProperty, null)));
		}
		modified();
		setPropertyValue(aProperty, aValue);
		setPropertySetFromModel(aProperty, aSetFromModel);
	}

	public FontData getDefaultFont()
	{
		return mDefaultFont;
	}

	/**
	 * Sets the default insets and escape options from the passed global settings,
	 * or fallback defaults if no settings are given.
	 * 
	 * @param aGlobalSettings
	 */
	private void setGlobalSettingsDefaults(GlobalSettings aGlobalSettings)
	{
		// Lengths from the settings are converted to view units before they are stored.
		if (aGlobalSettings != null)
		{
			int left = UnitConvert.areaLengthToView(aGlobalSettings.getDefaultTextOffsetLeft());
			setProperty(DocumentProperty.DEFAULT_LEFT_INSET, Integer.valueOf(left), false, false);
			int top = UnitConvert.areaLengthToView(aGlobalSettings.getDefaultTextOffsetTop());
			setProperty(DocumentProperty.DEFAULT_TOP_INSET, Integer.valueOf(top), false, false);
			int escapeOptions = aGlobalSettings.getEscapeSettings();
			setProperty(DocumentProperty.DEFAULT_ESCAPE_OPTIONS, Integer.valueOf(escapeOptions), false, false);
		}
		else
		{
			// Without settings the insets are zero and the escape options -1.
			setProperty(DocumentProperty.DEFAULT_LEFT_INSET, ZERO, false, false);
			setProperty(DocumentProperty.DEFAULT_TOP_INSET, ZERO, false, false);
			setProperty(DocumentProperty.DEFAULT_ESCAPE_OPTIONS, Integer.valueOf(-1), false, false);
		}
	}

	/**
	 * Returns the decimal separator used at the specified position.
	 */
	public char getDecimalSeparator(int aPosition)
	{
		return mCommands.getDecimalSeparator(aPosition);
	}

	/**
	 * Taken from the command list at the position, like the decimal separator.
	 */
	public char getThousandSeparator(int aPosition)
	{
		return mCommands.getThousandSeparator(aPosition);
	}

	/**
	 * The root has no character of its own.
	 */
	@Override
	public char getCharacter()
	{
		return 0;
	}

	/**
	 * The root reports the default font.
	 */
	@Override
	public FontData getFont()
	{
		return getDefaultFont();
	}

	/**
	 * Returns all user defined meta data properties.
	 * 
	 * It is not allowed to modify this set of properties - use
	 * setUserDefinedProperties instead!
	 */
	public MultiProperties getUserDefinedProperties()
	{
		return mDocumentMetadata.getUserDefinedProperties();
	}

	/**
	 * Allows you to set user defined properties to be stored in the document.
	 * 
	 * After you modified the result of getUserDefinedProperties use this method
	 * to set them on the document.
	 * 
	 * You can pass null to remove all properties from the document.
	 * 
	 * @param aUserDefinedProperties
	 */
	public void setUserDefinedProperties(MultiProperties aUserDefinedProperties)
	{
		this.writeLock();
		try
		{
			// Variables for the old properties are removed before the set is cleared, then the new
			// set is copied in and loaded into the command list.
			this.mCommands.removeUserDefinedProperties(getUserDefinedProperties());
			getUserDefinedProperties().clear();
			// Passing null clears the properties without marking the document modified.
			if (aUserDefinedProperties != null)
			{
				getUserDefinedProperties().putAll(aUserDefinedProperties);
				this.mCommands.loadUserDefinedProperties(aUserDefinedProperties);
				modified();
			}
		}
		finally
		{
			this.writeUnlock();
		}
	}

	/**
	 * True only for the exact string "true".
	 */
	boolean isFreeTextModified()
	{
		MultiProperties props = this.getUserDefinedProperties();
		return Boolean.TRUE.toString().equals(props.getProperty("Metadata.Editor.Freetext.Modified"));
	}

	/**
	 * Updating user defined property for the passed data model node instance.
	 * 
	 * However, only update the property if the according data model node is a searchable one!
	 * 
	 * @param aNodeInstance
	 *            the instance of the data model which shall be updated
	 * @param aDataModelNode
	 *            the underlying data model node instance which shall be updated
	 * @param aNewValue
	 *            the new value to set or null to delete
	 */
	void updateUserDefinedProperty(DataModelNodeInstance aNodeInstance, DataModelNode aDataModelNode, String aNewValue)
	{
		updateUserDefinedProperty(mCommands, this.getUserDefinedProperties(), aNodeInstance, aDataModelNode, aNewValue);
	}

	/**
	 * Nodes that are not searchable are ignored. For a multiple node, the instance index selects
	 * the indexed variable, and deleting sets that index to an empty string instead of removing
	 * it. A single node's property is reset.
	 */
	void updateUserDefinedProperty(CommandList aCommands, MultiProperties aUserDefinedProperties, DataModelNodeInstance aNodeInstance, DataModelNode aDataModelNode, String aNewValue)
	{
		if (aDataModelNode.isSearchable())
		{
			String propertyName = aNodeInstance.getMetadataKey();
			String propertyVariableName = CommandList.getUserDefinedPropertyVariable(propertyName);
			if (aDataModelNode.isMultiple())
			{
				int index = aDataModelNode.getInstanceIndex();
				VariableName variableName = VariableName.newVariableName(propertyVariableName, index);
				// Removing the indexed field while keeping an empty entry keeps the other indexes
				// in place.
				if (aNewValue == null)
				{
					aCommands.removeFieldByName(variableName.toMTextString());
					aUserDefinedProperties.setProperty(propertyName, index, "");
				}
				else
				{
					aCommands.setSystemFieldValue(variableName, aNewValue);
					aUserDefinedProperties.setProperty(propertyName, index, aNewValue);
				}
			}
			else
			{
				// A single-valued property is removed from the field list and reset in the user
				// properties.
				if (aNewValue == null)
				{
					aCommands.removeFieldByName(propertyVariableName);
					aUserDefinedProperties.resetProperty(propertyName);
				}
				else
				{
					aCommands.setSystemFieldValue(propertyVariableName, aNewValue);
					aUserDefinedProperties.setProperty(propertyName, aNewValue, true);
				}
			}
		}
	}

	/**
	 * Allows a single property to be updated on the user defined document properties.
	 * The change is also written to the according system field.
	 * 
	 * @param aPropertyName
	 *            name of property to update
	 * @param aNewValue
	 *            new value of property or null to delete
	 * @param aAddToUndo
	 *            add this change to the undo log
	 * @param aGroupForward
	 *            add the undo step to the previous undo object
	 * @param aUpdateReformat
	 *            fire the update finished notification after a change
	 * @return false if the value did not change
	 */
	public boolean setUserDefinedProperty(String aPropertyName, String aNewValue, boolean aAddToUndo, boolean aGroupForward, boolean aUpdateReformat)
	{
		boolean fireUpdateFinished = false;
		this.writeLock();
		try
		{
			MultiProperties props = getUserDefinedProperties();

			// The old value is read before anything changes, for the no-change test and for the
			// undo record.
			String original = props.getProperty(aPropertyName);
			// Returns false without side effects when nothing changes, including null to null.
			if (original == null)
			{
				if (aNewValue == null)
				{
					return false; // no change
				}
			}
			else if (original.equals(aNewValue))
			{
				return false; // no change
			}

			// aGroupForward is passed to the undo record unchanged.
			if (aAddToUndo)
			{
				getUndoManager().addUndo(new UndoSetUserDefinedProperty(false, aPropertyName, original, aNewValue, aGroupForward));
			}

			// The system field always receives the value, with null written as an empty string.
			this.mCommands.setSystemFieldValue(CommandList.getUserDefinedPropertyVariable(aPropertyName), aNewValue == null ? "" : aNewValue);

			// Writes the metadata node; an unknown key with the metadata prefix makes this throw
			// MTextFormatException.
			SetMetadataResult meta = setMetadataValue(aPropertyName, -1, aNewValue);

			// A change to the document language makes getMetadataLocale resolve again.
			if (CommandList.METADATA_DOCUMENT_LANGUAGE_NAME.equalsIgnoreCase(aPropertyName))
			{
				this.mMetadataLocale = null;
			}

			// Only searchable outcomes are mirrored into the user properties.
			if (meta.isSearchable())
			{
				if (aNewValue == null)
				{
					props.resetProperty(aPropertyName);
				}
				else
				{
					props.setProperty(aPropertyName, aNewValue, true);
				}
			}
			if (meta.isSearchable() || meta.isModified())
			{
				modified();
				// updateFinished is deferred until after the lock and skipped during updates or
				// loads, where the outer endUpdate fires it instead.
				if (!isUpdating() && !isLoading())
				{
					fireUpdateFinished = true;
				}
			}
		}
		finally
		{
			this.writeUnlock();
		}
		// Fired outside the write lock, and only when the caller asked for reformatting.
		if (aUpdateReformat && fireUpdateFinished)
		{
			fireUpdateFinished();
		}
		// Returns true even when the metadata outcome was neither searchable nor modified.
		return true;
	}

	/**
	 * Updates the user defined property at the passed index, adding it to the model
	 * if it does not yet exist.
	 * 
	 * @param aVariableName
	 * @param aIndex
	 * @param aValue
	 * @param aAddToUndo
	 * @param aGroupForward
	 * @param aUpdateReformat
	 */
	boolean setUserDefinedProperty(String aVariableName, int aIndex, String aValue, boolean aAddToUndo, boolean aGroupForward, boolean aUpdateReformat)
	{
		boolean fireUpdateFinished = false;
		this.writeLock();
		try
		{
			Object prev = null;
			if (aAddToUndo)
			{
				MultiProperties props = getUserDefinedProperties();
				String original;
				// An index beyond the current entries counts as having no previous value.
				try
				{
					original = props.getPropertyValue(aVariableName, aIndex);
				}
				catch (IndexOutOfBoundsException e)
				{
					original = null;
				}
				getUndoManager().addUndo(new UndoSetUserDefinedProperty(false, aVariableName, aIndex, original, aValue, aGroupForward));
			}

			this.mCommands.setSystemFieldValue(VariableName.newVariableName(CommandList.getUserDefinedPropertyVariable(aVariableName), aIndex),
					aValue == null ? "" : aValue);

			SetMetadataResult meta = setMetadataValue(aVariableName, aIndex, aValue);

			// Only searchable outcomes update the indexed user property; prev keeps the value
			// replaced there.
			if (meta.isSearchable())
			{
				MultiProperties props = getUserDefinedProperties();
				prev = props.setProperty(aVariableName, aIndex, aValue);
			}
			if (meta.isSearchable() || meta.isModified())
			{
				modified();
				if (!isUpdating() && !isLoading())
				{
					fireUpdateFinished = true;
				}
			}

			// Reports whether the user property changed: a null previous value counts as a change
			// when a value is given, otherwise equals decides. Non-searchable results always leave
			// prev null, so they report a change whenever a value is given.
			return prev == null ? aValue != null : !prev.equals(aValue);
		}
		finally
		{
			this.writeUnlock();
			// Unlike the named variant, updateFinished fires inside finally, after the lock is
			// released.
			if (aUpdateReformat && fireUpdateFinished)
			{
				fireUpdateFinished();
			}
		}
	}

	/**
	 * Outcome of writing a metadata node: whether the node is searchable, so the user properties
	 * mirror it, and whether a stored value actually changed.
	 */
	private static final class SetMetadataResult
	{
		private final boolean mSearchable;
		private final boolean mModified;

		public SetMetadataResult(boolean searchable, boolean modified)
		{
			super();
			mSearchable = searchable;
			mModified = modified;
		}

		public boolean isSearchable()
		{
			return mSearchable;
		}

		public boolean isModified()
		{
			return mModified;
		}
	}

	/**
	 * Looks up the metadata node instances for the key and index and writes the value to the
	 * chosen instance.
	 */
	private SetMetadataResult setMetadataValue(String aMetadataKey, int aIndex, String aNewValue)
	{
		DataModelNode.DataModelNodeDataType createDataType = AUTO_CREATE_METADATA_NODES.get(aMetadataKey);
		List<DataModelNodeInstance> dataModels = this.mEmbeddedObjects.findMetadataNodes(aMetadataKey, aIndex);
		// Editor-written keys without a node are ignored and reported as not searchable.
		if (dataModels.isEmpty() && createDataType != null)
		{
			return NONMODIFIED_NONSEARCHABLE;
		}
		else if (dataModels.isEmpty())
		{
			// Any other missing key throws when it carries the metadata prefix, and otherwise
			// counts as searchable without change.
			if (aMetadataKey.toLowerCase().startsWith(KernelConstants.METADATA_PROPERTY_PREFIX_LOWERCASE))
			{
				throw new MTextFormatException(MTextFormattingErrorType.METADATA_NOT_FOUND, MessageFormat.format("Metadata {0} does not exist in this document.", aMetadataKey),
						MessageFormat.format(Localizator.getMessage("METADATA_NOT_FOUND"), aMetadataKey));
			}
			return NONMODIFIED_SEARCHABLE;
		}

		int cnt = dataModels.size();
		// A negative index keeps only the first instance, removing the rest from their parents,
		// and then writes index 0.
		if (aIndex < 0)
		{
			// keep only the first instance
			for (int i = cnt - 1; i > 0; i--)
			{
				DataModelNodeInstance target = dataModels.get(i);
				target.getParent().remove(target);
				dataModels.remove(i);
			}
			aIndex = 0;
			cnt = 1;
		}
		// An existing index is written in place.
		if (aIndex < cnt)
		{
			// change existing entry
			DataModelNodeInstance target = dataModels.get(aIndex);
			boolean modified = assignProviderValue(target, aNewValue);
			return new SetMetadataResult(target.getNode().isSearchable(), modified);
		}
		else if (cnt > 0)
		{
			// create new entries
			DataModelNodeInstance target = dataModels.get(cnt - 1);
			// A higher index extends a multiple leaf node: two instances and index 4 create
			// instances 2, 3 and 4, the first two empty and the last holding the value.
			if (target.getNode().isMultiple() && target.getNode().getChildLength() == 0)
			{
				// Each new instance is created from the same node definition under the same
				// parent.
				for (int i = cnt; i < aIndex + 1; i++)
				{
					WritableDataProvider newNode = target.getParent().createChildFromNode(target.getNode());
					assignProviderValue(newNode, i == aIndex ? aNewValue : "");
				}
				return new SetMetadataResult(target.getNode().isSearchable(), true);
			}
			// Any other index past the end throws for prefixed keys and is otherwise ignored.
			if (aMetadataKey.toLowerCase().startsWith(KernelConstants.METADATA_PROPERTY_PREFIX_LOWERCASE))
			{
				throw new MTextFormatException(MTextFormattingErrorType.METADATA_NOT_FOUND, MessageFormat.format("Metadata {0} does not exist in this document.", aMetadataKey),
						MessageFormat.format(Localizator.getMessage("METADATA_NOT_FOUND"), aMetadataKey));
			}
			return NONMODIFIED_SEARCHABLE;
		}
		else
		{
			return NONMODIFIED_SEARCHABLE;
		}
	}

	/**
	 * Data model nodes parse the value into their own form first. The value is written, and the
	 * node flagged as value-modified, only when it differs; the result tells whether a new value
	 * was stored.
	 */
	private boolean assignProviderValue(WritableDataProvider target, String aNewValue)
	{
		if (target instanceof DataModelNodeInstance)
		{
			DataModelNode targetNode = ((DataModelNodeInstance) target).getNode();
			aNewValue = DataModelNodeValueParser.parse(targetNode, aNewValue);
		}
		// Compared after parsing, so input that parses to the stored value reports no change.
		if (!aNewValue.equals(target.getValue()))
		{
			target.setValue(aNewValue);
			if (target instanceof DataModelNodeInstance)
			{
				((DataModelNodeInstance) target).setValueModified(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Drops the cached length and lets every section panick, under the write lock.
	 */
	public void panick()
	{
		writeLock();
		try
		{
			panickNoLocks();
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * The lock-free variant used by the recovery path in getElementAt, which already holds the
	 * read lock.
	 */
	private void panickNoLocks()
	{
		resetCachedLength();
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			getSection(i).panick();
		}
	}

	/**
	 * Runs through the document to finally call {@link ModelVisitor#handleDocumentEnd(Document, ModelVisitorResult)}
	 * 
	 * @param aHandler
	 * @throws ModelVisitorException
	 */
	public ModelVisitorResult visit(ModelVisitor aHandler) throws ModelVisitorException
	{
		// The helper collects exceptions raised while children are visited.
		VisitorHelper visitorHelper = new VisitorHelper();
		ModelVisitorResult result = aHandler.handleDocumentStart(this);
		try
		{
			result = visitorHelper.visitChildren(result, this, aHandler);
		}
		finally
		{
			// handleDocumentEnd always runs, even when visiting the children threw.
			try
			{
				// An ABORT result is kept even if the end handler returns something else.
				if (ModelVisitorResult.ABORT.equals(result))
				{
					aHandler.handleDocumentEnd(this, result);
				}
				else
				{
					result = aHandler.handleDocumentEnd(this, result);
				}
			}
			catch (ModelVisitorException ex)
			{
				// An exception collected during the child visit takes precedence over one from the
				// end handler; the helper is asked to rethrow again after a normal end.
				visitorHelper.rethrowException();
				throw ex;

			}
			catch (RuntimeException ex)
			{
				visitorHelper.rethrowException();
				throw ex;
			}
			visitorHelper.rethrowException();
		}

		return result;
	}

	/**
	 * Identity or equality lookup among the top-level sections; -1 when absent.
	 */
	public int indexOf(Element aElement)
	{
		return mSections.indexOf(aElement);
	}

	/**
	 * The handler is stored as given; insertImage notifies it when it is set.
	 */
	IncrementalVisitorHandler getVisitorHandler()
	{
		return mVisitorHandler;
	}

	void setVisitorHandler(IncrementalVisitorHandler aHandler)
	{
		mVisitorHandler = aHandler;
	}

	ModelVisitorResult endVisit(ModelVisitor aVisitor, ModelVisitorResult aCurrentResult) throws ModelVisitorException
	{
		return aVisitor.handleDocumentEnd(this, aCurrentResult);
	}

	ModelVisitorResult startVisit(ModelVisitor aVisitor) throws ModelVisitorException
	{
		return aVisitor.handleDocumentStart(this);
	}

	/**
	 * True while a header-like instance is the loading target.
	 */
	boolean isLoadingHeaderInstance()
	{
		if (mLoadedHeaderInstance != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the loading target directly, without touching the saved stack.
	 */
	public void setLoadingHeaderInstance(AbstractDocumentSection aHeaderInstance)
	{
		mLoadedHeaderInstance = aHeaderInstance;
	}

	/**
	 * Same backward walk as getPartAtPosition, but returns the top-level section itself.
	 */
	public DocumentSection getSectionAtPosition(int position)
	{
		readLock();
		try
		{
			if (isLoadingHeaderInstance())
			{
				return mLoadedHeaderInstance.getSectionAtPosition(position);
			}

			int end = getEndOffset();
			int size = getChildCount();
			for (int i = size - 1; i >= 0; i--)
			{
				AbstractDocumentPart part = (AbstractDocumentPart) getChild(i);
				int length = part.getLength();
				int start = end - length;

				if (start <= position && end > position)
				{
					// Null when that section is not a DocumentSection.
					return part instanceof DocumentSection ? (DocumentSection) part : null;
				}

				end = start;
			}

			return null;
		}
		finally
		{
			readUnlock();
		}
	}
	
	/**
	 * A logical document ends before the next DocumentSection that sets its own page number start.
	 * With sections A, B and C where C sets a start, a position inside A resolves to B's end minus
	 * one.
	 */
	public int getLogicalDocumentEnd(int position)
	{
		DocumentSection section = getSectionAtPosition(position);
		int index = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (section == getChild(i))
			{
				index = i;
				break;
			}
		}
		// Sections that are not DocumentSections are stepped over without ending the logical
		// document.
		for (int i = index + 1; i < getChildCount(); i++)
		{
			AbstractDocumentSection kid = getSection(i);
			if (kid instanceof DocumentSection)
			{
				DocumentSection ds = (DocumentSection) kid;
				if (ds.isPageNumberStartSet())
				{
					break;
				}
				section = ds;
			}
		}
		// Without a section the last document offset is returned.
		return section == null ? (getLength() - 1) : section.getEndOffset() - 1;
	}
	
	/**
	 * Walks back from the section at the position to the nearest DocumentSection that sets a page
	 * number start and returns that start. The default is 1 when none does or when no section
	 * holds the position.
	 */
	public int getPageNumberStart(int position)
	{
		DocumentSection section = getSectionAtPosition(position);
		int index = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (section == getChild(i))
			{
				index = i;
				break;
			}
		}
		if (index > -1)
		{
			for (int i = index; i >= 0; i--)
			{
				AbstractDocumentSection kid = getSection(i);
				if (kid instanceof DocumentSection)
				{
					DocumentSection ds = (DocumentSection) kid;
					if (ds.isPageNumberStartSet())
					{
						return ds.getPageNumberStart();
					}
					section = ds;
				}
			}
		}
		else
		{
			return 1;
		}
		return 1;
	}
	
	/**
	 * Models that are singletons per physical document are collected from every model. Those that
	 * are singletons per logical document count only when they lie in the same logical document as
	 * the position, meaning they share the nearest earlier section that starts page numbering.
	 */
	public HashSet<DocumentName> getSingletons(int position)
	{
		List<ModelStartMark> modelsInDocument = getModels();
		HashSet<DocumentName> singletons = new HashSet<DocumentName>();
		MTextModelSingletonType singletonType;
		for (ModelStartMark modelStartMark : modelsInDocument)
		{
			singletonType = modelStartMark.getSingleton();
			if (MTextModelSingletonType.PHYSICALDOCUMENT.equals(singletonType))
			{
				singletons.add(modelStartMark.getFullName());
			}
			// Compared by section identity.
			if (MTextModelSingletonType.LOGICALDOCUMENT.equals(singletonType))
			{
				DocumentSection modelStartLogicalDocumentSection =
					getLogicalDocumentSection(modelStartMark.getDocumentOffset());
				DocumentSection currentLogicalDocumentSection = getLogicalDocumentSection(position);
				if (modelStartLogicalDocumentSection == currentLogicalDocumentSection)
				{
					singletons.add(modelStartMark.getFullName());
				}
			}
		}
		return singletons;		
	}
	
	/**
	 * Returns the nearest section at or before the position's section that sets a page number
	 * start, or the position's own section when none does.
	 */
	private DocumentSection getLogicalDocumentSection(int position)
	{
		DocumentSection section = getSectionAtPosition(position);
		DocumentSection lds = section;
		int index = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (section == getChild(i))
			{
				index = i;
				break;
			}
		}
		if (index > -1)
		{
			for (int i = index; i >= 0; i--)
			{
				AbstractDocumentSection kid = getSection(i);
				if (kid instanceof DocumentSection)
				{
					DocumentSection ds = (DocumentSection) kid;
					if (ds.isPageNumberStartSet())
					{
						lds = ds;
						break;
					}
					section = ds;
				}
			}
			return lds;
		}
		else
		{
			return lds;
		}
	}

	/**
	 * Creates a header or footer instance in the section at the position and makes it the loading
	 * target. A fresh DocumentSection inside the instance copies landscape and the physical page
	 * size overrides from the host section.
	 */
	DocumentSection insertAbstractPageHeaderInstance(int position, boolean header)
	{
		writeLock();
		try
		{
			AbstractPageHeaderInstance instance = null;
			AbstractDocumentPart part = getSectionAtPosition(position);
			if (part == null)
			{
				return null;
			}

			if (header)
			{
				instance = part.insertPageHeaderInstance(position);
			}
			else
			{
				instance = part.insertPageFooterInstance(position);
			}

			// From here on, offset lookups resolve inside the instance until
			// endLoadHeaderInstance.
			mLoadedHeaderInstance = instance;

			DocumentSection section =
				new DocumentSection(this, instance, instance.getElementFont());

			// The host is known to be a DocumentSection, because getSectionAtPosition returns only
			// those.
			section.setLandscape(((DocumentSection) part).getLandscape());
			section.setCurrentPhysicalPageHeightOverride(((DocumentSection) part).getCurrentPhysicalPageHeightOverride());
			section.setCurrentPhysicalPageWidthOverride(((DocumentSection) part).getCurrentPhysicalPageWidthOverride());

			instance.addSection(0, section);

			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Restores the instance saved by insertNoteInstance, or clears the loading target when nothing
	 * was saved. Header, footer and watermark instances push nothing, so ending them returns to
	 * the body unless a note is still open.
	 */
	public void endLoadHeaderInstance(boolean needEvaluateCommandsAfter)
	{
		mLoadedHeaderInstance = mLoadedHeaderInstanceStack.isEmpty() ?
			null : mLoadedHeaderInstanceStack.pop();
		if (needEvaluateCommandsAfter)
		{
			// Commands reset after the header are evaluated again when the caller asks; the cached
			// length is dropped either way.
			mCommands.evaluateCommnadsResetAfterHeader();
		}
		resetCachedLength();
	}

	PageHeaderInstance insertPageHeaderInstance(int position)
	{
		return (PageHeaderInstance) insertAbstractPageHeaderInstance(position, true);
	}

	PageFooterInstance insertPageFooterInstance(int position)
	{
		return (PageFooterInstance) insertAbstractPageHeaderInstance(position, false);
	}

	/**
	 * Like header instances, but only landscape is copied from the host section.
	 */
	WatermarkInstance insertWatermarkInstance(int position)
	{
		writeLock();
		try
		{
			WatermarkInstance instance = null;
			AbstractDocumentPart part = getSectionAtPosition(position);
			if (part == null)
			{
				return instance;
			}

			instance = part.insertWatermarkInstance(position);

			mLoadedHeaderInstance = instance;

			DocumentSection section =
				new DocumentSection(this, instance, instance.getElementFont());

			section.setLandscape(((DocumentSection) part).getLandscape());

			instance.addSection(0, section);

			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Requires a page number provider, which supplies the page the note instance is registered
	 * for.
	 */
	NoteInstance insertNoteInstance(int position, int columnNr, Note note)
	{
		writeLock();
		try
		{
			DocumentSection part = getSectionAtPosition(position);
			if (part == null)
			{
				return null;
			}

			NoteInstance instance =
				new NoteInstance(this, part, part.getFont(), position, note);

			// The active instance is saved first, so a note can be loaded while a header or
			// another note is active.
			mLoadedHeaderInstanceStack.push(mLoadedHeaderInstance);
			mLoadedHeaderInstance = instance;

			// Registered with the note manager under the current page number, the column number
			// and the note id.
			getNoteManager().addNoteInstance(getPageNumberProvider().getPageNumber(),
				columnNr, note.getId(), instance);
			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Uses the table at the position as host.
	 */
	AbstractTableHeaderFooterInstance insertTableHeaderFooterInstance(int position,
																	  boolean header)
	{
		writeLock();
		try
		{
			AbstractTableHeaderFooterInstance instance = null;
			AbstractDocumentPart part = getTableAtPosition(position);
			if (part == null)
			{
				return null;
			}

			if (header)
			{
				instance = part.insertTableHeaderInstance(position);
			}
			else
			{
				instance = part.insertTableFooterInstance(position);
			}

			// The loading target changes without saving the previous one on the stack.
			mLoadedHeaderInstance = instance;
			
			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}
	
	/**
	 * One protected span between a start and an end mark; either may be null while regions are
	 * built or taken apart. A region marked as at document start protects from offset 0 wherever
	 * its start mark sits.
	 */
	private static class ProtectionRegion
	{
		private ProtectionMarkStart mStart;
		private ProtectionMarkEnd mEnd;
		private boolean mAtDocumentStart;

		ProtectionRegion(ProtectionMarkStart start)
		{
			mStart = start;
		}

		/**
		 * A missing start, or an operation the start mark explicitly allows, means unprotected.
		 */
		boolean isPositionProtected(int position, AllowedOperation op)
		{
			if (mStart == null)
			{
				return false;
			}

			if (op != null && mStart.isAllowed(op))
			{
				return false;
			}

			// The span is (start, end], counted from 0 at document start, and a missing end
			// reaches to the end of the document. Start 10 and end 20 protect 11 to 20; with the
			// document-start flag they protect 0 to 20.
			int start = isAtDocumentStart() ? 0 : mStart.getDocumentOffset();
			if (start != 0 && start >= position)
			{
				return false;
			}

			if (mEnd == null)
			{
				return true;
			}

			if (mEnd.getDocumentOffset() >= position)
			{
				return true;
			}

			return false;
		}

		ProtectionMarkEnd getEnd()
		{
			return mEnd;
		}

		void setEnd(ProtectionMarkEnd end)
		{
			mEnd = end;
		}

		ProtectionMarkStart getStart()
		{
			return mStart;
		}

		void setStart(ProtectionMarkStart start)
		{
			mStart = start;
		}

		/**
		 * Returns (start offset, end offset), with Integer.MAX_VALUE as the end when open; null
		 * without a start mark.
		 */
		Point getRegion()
		{
			if (mStart == null)
			{
				return null;
			}

			return new Point(mStart.getDocumentOffset(),
				(mEnd == null ? Integer.MAX_VALUE : mEnd.getDocumentOffset()));
		}

		void setAtDocumentStart(boolean value)
		{
			mAtDocumentStart = true;
		}

		boolean isAtDocumentStart()
		{
			return mAtDocumentStart;
		}
	}

	/**
	 * Marks the first region as starting at the document start. When its start mark lies after
	 * offset 0, a font change with the fixed style value 16 is applied to offsets 0 up to that
	 * mark, without undo.
	 */
	void markProtectionAtDocumentStart()
	{
		if (mProtectedRegions.size() > 0)
		{
			ProtectionRegion region = mProtectedRegions.get(0);
			if (!region.isAtDocumentStart())
			{
				region.setAtDocumentStart(true);
				ProtectionMarkStart start = region.getStart();
				if (start != null)
				{
					int to = start.getDocumentOffset();
					if (to > 0)
					{
						// Applied only once; the flag check above stops repeats.
						setFontAt(0, to, new FontInformation(null, null, null, 0.0, null, null,
							16), 16, false);
					}
				}
			}
		}
	}

	/**
	 * The start mark of the first region, but only when that region is at document start.
	 */
	ProtectionMarkStart getDocumentProtectionMark()
	{
		if (mProtectedRegions.size() > 0)
		{
			ProtectionRegion region = mProtectedRegions.get(0);
			if (region.isAtDocumentStart())
			{
				return region.getStart();
			}
		}
		return null;
	}

	/**
	 * A start mark completes the latest region that has only an end, provided that end lies after
	 * the mark. Otherwise it opens a new region.
	 */
	void addProtectionMark(ProtectionMark protectionMark)
	{
		if (protectionMark.isProtectionStart())
		{
			int count = mProtectedRegions.size();
			for (int i = count - 1; i >= 0; i--)
			{
				ProtectionRegion region = mProtectedRegions.get(i);
				ProtectionMarkEnd regionEnd = region.getEnd();

				// Searched from the newest region backwards.
				if (region.getStart() == null && regionEnd != null &&
					regionEnd.getDocumentOffset() > protectionMark.getDocumentOffset())
				{
					region.setStart((ProtectionMarkStart) protectionMark);
					return;
				}
			}
			ProtectionRegion region = new ProtectionRegion((ProtectionMarkStart) protectionMark);
			mProtectedRegions.add(region);
			// The very first region counts as at document start when its mark sits just behind a
			// model that must come first. A start at 7 looks for a model at 5.
			if (count == 0)
			{
				int ofs = protectionMark.getDocumentOffset();
				if (ofs > 1)
				{
					// The model is looked up two offsets before the mark.
					ModelRange model = getModelAt(ofs - 2);
					if (model != null && ElementPosition.FIRST.equals(model.getRequiredPosition()))
					{
						region.setAtDocumentStart(true);
					}
					return;
				}
			}
		}
		else
		{
			// An end mark closes the latest open region whose start lies before it.
			int count = mProtectedRegions.size();
			for (int i = count - 1; i >= 0; i--)
			{
				ProtectionRegion region = mProtectedRegions.get(i);
				ProtectionMarkStart regionStart = region.getStart();

				if (region.getEnd() == null && regionStart != null &&
					regionStart.getDocumentOffset() < protectionMark.getDocumentOffset())
				{
					region.setEnd((ProtectionMarkEnd) protectionMark);
					return;
				}
			}

			// With no such region, the end starts a region of its own that has no start yet.
			ProtectionRegion newRegion = new ProtectionRegion(null);
			newRegion.setEnd((ProtectionMarkEnd) protectionMark);

			mProtectedRegions.add(newRegion);
		}
	}

	/**
	 * Detaches the mark from the first region holding it, compared by identity, and drops the
	 * region once both sides are null.
	 */
	void removeProtectionMark(ProtectionMark protectionMark)
	{
		int count = mProtectedRegions.size();
		for (int i = 0; i < count; i++)
		{
			ProtectionRegion region = mProtectedRegions.get(i);
			if (region.getStart() == protectionMark)
			{
				region.setStart(null);
				if (region.getEnd() == null)
				{
					mProtectedRegions.remove(i);
				}
				return;
			}

			if (region.getEnd() == protectionMark)
			{
				region.setEnd(null);
				if (region.getStart() == null)
				{
					mProtectedRegions.remove(i);
				}
				return;
			}
		}
	}
	
	/**
	 * Same handling as removeProtectionMark, for include regions.
	 */
	void removeIncludeMark(ProtectionMark protectionMark)
	{
		int count = mIncludedRegions.size();
		for (int i = 0; i < count; i++)
		{
			IncludeRegion region = mIncludedRegions.get(i);
			if (region.getStart() == protectionMark)
			{
				region.setStart(null);
				if (region.getEnd() == null)
				{
					mIncludedRegions.remove(i);
				}
				return;
			}

			if (region.getEnd() == protectionMark)
			{
				region.setEnd(null);
				if (region.getStart() == null)
				{
					mIncludedRegions.remove(i);
				}
				return;
			}
		}
	}

	/**
	 * The root is its own document and has no parent element.
	 */
	@Override
	public Document getDocument()
	{
		return this;
	}

	@Override
	public AbstractDocumentElement getParentElement()
	{
		return null;
	}

	@Override
	public int getStartOffset()
	{
		return 0;
	}

	/**
	 * Returns the live section list, not a copy.
	 */
	@Override
	protected List getChildren()
	{
		return mSections;
	}

	/**
	 * Runs only when tracing is enabled. A visitor dumps styles, sections, paragraphs, images and
	 * table structure at debug level 5, under the read lock.
	 */
	public void debugDocumentContent()
	{
		if (!Debug.isTraceEnabled())
		{
			return;
		}

		// Each handler only logs and returns CONTINUE, so the whole tree is visited.
		ModelVisitor visitor = new ModelVisitor() {

			@Override
			public ModelVisitorResult handleDocumentEnd(Document element,
														ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("</d>", 5);
				Debug.message(Document.this.mModels.toString(), 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element,
															   ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("</s>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleDocumentSectionStart(DocumentSection element)
				throws ModelVisitorException
			{
				element.debugDocumentContent(5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleDocumentStart(Document element)
				throws ModelVisitorException
			{
				Debug.message("<d>", 5);
				Debug.message("<Styles>", 5);
				Iterator<ParagraphStyle> styles = Document.this.getStyles();
				while (styles.hasNext())
				{
					ParagraphStyle next = styles.next();
					next.debugDocumentContent(5);
				}
				Debug.message("</Styles>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleImageEnd(Image element, ModelVisitorResult res)
				throws ModelVisitorException
			{
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleImageStart(Image element)
				throws ModelVisitorException
			{
				Debug.message(element.toString(), 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleParagraphEnd(Paragraph element,
														 ModelVisitorResult res)
				throws ModelVisitorException
			{
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleParagraphStart(Paragraph element)
				throws ModelVisitorException
			{
				element.debugDocumentContent(5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableCellEnd(TableCell element,
														 ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("<tc/>", 5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableCellStart(TableCell element)
				throws ModelVisitorException
			{
				Debug.message("<tc>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableEnd(Table element, ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("<t/>", 5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableRowEnd(TableRow element,
														ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("<tr/>", 5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableRowStart(TableRow element)
				throws ModelVisitorException
			{
				Debug.message("<tr>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableStart(Table element)
				throws ModelVisitorException
			{
				Debug.message("<t>", 5);
				return ModelVisitorResult.CONTINUE;
			}
		};

		// Visitor failures are logged, not thrown.
		readLock();
		try
		{
			visit(visitor);
		}
		catch (ModelVisitorException e)
		{
			Debug.message(e.toString(), 2);
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * The tree position lists child indexes from the leaf up, so the last entry picks the section
	 * and earlier entries descend. [2, 0, 1] means section 1, its child 0, then that element's
	 * child 2.
	 */
	Element getElementAt(IntArray treePosition)
	{
		int treeDepth = treePosition.size() - 1;
		Element result = getChild(treePosition.get(treeDepth));
		for (int i = treeDepth - 1; i >= 0; i--)
		{
			int idx = treePosition.get(i);
			// An index out of range stops the descent at the deepest valid element.
			if (idx > -1 && idx < result.getChildCount())
			{
				result = result.getChild(idx);
			}
			else
			{
				break;
			}
		}
		return result;
	}

	public boolean isInsertCommands()
	{
		return mInsertCommands;
	}

	boolean isSingleThread()
	{
		return mSingleThread;
	}

	/**
	 * No lock and no undo; the factory creates the local variable. Returns 1 only when commands
	 * are inserted into the tree.
	 */
	public int insertLocalVariableValue(int position, FontData fontData,
										VariableName variable,
										String value,
										boolean defaultLocalVariable)
	{
		mCommandFactory.createLocalVariable(position, fontData, variable,
			value, defaultLocalVariable);
		return isInsertCommands() ? 1 : 0;
	}
	
	/**
	 * Falls back to the document name's folder when no base is set.
	 */
	public FolderName getBase()
	{
		if (mBase == null)
		{
			return mDocumentName.getFolderName();
		}
		return mBase;
	}

	/**
	 * The bitmap resolver is wrapped again, so its base follows the new folder.
	 */
	public void setBase(FolderName baseFolderName)
	{
		mBase = baseFolderName;
		wrapBitmapResolver();
	}

	/**
	 * Builds the base from the current base, or the document folder, with the fragments applied;
	 * the bitmap resolver is not wrapped again here.
	 */
	public void setFragments(ArrayList<String> fragments)
	{
		mFragments = fragments;
		if (mBase != null)
		{
			mBase = mBase.getWithFragments(fragments);
		}
		else
		{
			mBase = mDocumentName.getFolderName().getWithFragments(fragments);
		}
	}
	
	public ArrayList<String> getFragments()
	{
		return mFragments;
	}

	public boolean isBaseSet()
	{
		if (mBase != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Evaluates the system variable *90 at offset 0 under the write lock; an evaluation failure
	 * gives an empty string.
	 */
	public String getVariable90Value()
	{
		writeLock();
		try
		{
			return mCommands.valueOf(VariableName.newVariableName("*90", ""), 0, null);
		}
		catch (FieldEvaluationException e)
		{
			return "";
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Each key becomes a system field holding its property value; null is ignored.
	 */
	public void setPrintParams(MultiProperties value)
	{
		if (value == null)
		{
			return;
		}
		writeLock();
		try
		{
			for (Object key : value.keySet())
			{
				String keyString = key.toString();
				mCommands.setSystemFieldValue(keyString, value.getProperty(keyString));
			}
		}
		finally
		{
			writeUnlock();
		}
	}
	
	/**
	 * Null is stored as an empty string.
	 */
	public void setVariable90Value(String value)
	{

		if (value == null)
		{
			value = "";
		}
		writeLock();
		try
		{
			mCommands.setSystemFieldValue("*90", value);
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Looks the style up by name under the read lock.
	 */
	@Override
	public ParagraphStyle getStyle(String name)
	{
		readLock();
		try
		{
			return mStyles.getStyle(name);
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * Lists the style names in use at a position.
	 */
	public Iterator<String> getDefinedStyleNames(int position)
	{
		readLock();
		try
		{
			Iterator<ParagraphStyle> styles = mStyles.getStyles();
			HashSet<String> result = new HashSet<String>();
			ParagraphStyle next;
			while (styles.hasNext())
			{
				next = styles.next();
				// User-defined styles, meaning those neither model-generated, built-in nor
				// automatic, are always listed.
				if (!next.isModelGenerated() && !next.isBuiltIn() && !next.isAutomatic())
				{
					result.add(next.getName());
				}
			}

			// Styles named by model start marks are added when the style's position lies before
			// the given position, or when it is 0 and the model starts before it. At position 100
			// a model style with position 40 is listed and one with 120 is not.
			Iterator<ModelMarkInfo> models = mModels.iterator();
			while (models.hasNext())
			{
				ModelMarkInfo model = models.next();
				ModelStartMark modelStart = model.getModelStart();
				int styleCnt = modelStart.getStyleNameCount();
				for (int j = 0; j < styleCnt; j++)
				{
					String styleName = modelStart.getStyleName(j);
					ParagraphStyle paragraphStyle = getStyle(styleName);
					// Each name is expected to resolve to a defined style.
					if ((paragraphStyle.getPosition() == 0 &&
						 model.getStartOffset() < position) ||
						paragraphStyle.getPosition() < position
					)
					{
						result.add(styleName);
					}
				}
			}

			return result.iterator();
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * Throws if a style with that name already exists; this overload does not mark the document
	 * modified.
	 */
	public ParagraphStyle defineStyle(ParagraphStyle parent, String name)
		throws ParagraphStyleManager.ParagraphStyleAlreadyExists
	{
		return defineStyle(parent, name, false, 0);
	}

	/**
	 * Creates the style under the write lock, with its model origin and position.
	 */
	ParagraphStyle defineStyle(ParagraphStyle parent, String name, boolean modelGenerated, int postition) throws ParagraphStyleManager.ParagraphStyleAlreadyExists {
		writeLock();
		try {		
			return mStyles.createStyle(parent, name, modelGenerated, postition);
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * The overloads with explicit values mark the document modified.
	 */
	@SuppressWarnings("rawtypes")
	public ParagraphStyle defineStyle(ParagraphStyle parent, String name, ParagraphAlign align, List tabStops, HashMap properties) {
		return defineStyle(parent, name, align, tabStops, properties, false, 0);
	}

	@SuppressWarnings("rawtypes")
	ParagraphStyle defineStyle(ParagraphStyle parent, String name, ParagraphAlign align, List tabStops, HashMap properties, boolean modelGenerated, int position) {
		writeLock();
		try {
			modified();
			return mStyles.createStyle(parent, name, align, tabStops, properties, modelGenerated, position);
		}
		finally {
			writeUnlock();
		}
	}

	/**
	 * The value object creates the style in the manager itself.
	 */
	ParagraphStyle defineStyle(ParagraphStyle.ParagraphStyleValues style) {
		writeLock();
		try {
			modified();
			return style.create(mStyles);
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * Also resets the section layouts and the display names.
	 */
	void clearStyles() {
		writeLock();
		try {
			modified();
			mStyles.clear();
			mSectionLayoutManager = new SectionLayoutManager();
			mStyleDisplayNames = null;
		}
		finally {
			writeUnlock();
		}
	}

	@Override
	public Iterator<ParagraphStyle> getStyles() {
		return mStyles.getStyles();
	}
	
	public CommandFactory getCommandFactory() {
		return this.mCommandFactory;
	}
	
	public DocumentUserInformationProvider getUserProvider() {
		return mUserProvider;
	}
	
	public DataProviderManager getDataProviderManager() {
		return mDataProviderManager;
	}
	
	public void setDataProviderManager(DataProviderManager manager) {
		mDataProviderManager = manager;
	}

	/**
	 * Add a format error to the current formatting context.
	 */
	public void addError(MTextFormatException ex) {
		// Nothing is recorded without an error context.
		if (mErrorContext != null) {
			mErrorContext.addError(ex);
		}
	}

	/**
	 * callErrorModel is passed on to the context.
	 */
	public void addError(MTextFormatException ex, boolean callErrorModel) {
		if (mErrorContext != null) {
			mErrorContext.addError(ex, callErrorModel);
		}
	}

	FormattingErrorContext getErrorContext() {
		return mErrorContext;
	}

	void setErrorContext(FormattingErrorContext errorContext) {
		mErrorContext = errorContext;
	}

	/**
	 * Adds a data provider to the list of embedded objects
	 * and registers provider with provider manager
	 */
	public void addDataProvider(DataProvider provider) {
		writeLock();
		try {
			mEmbeddedObjects.addDataProvider(provider);
			mDataProviderManager.addDataProvider(provider.getName(), provider);
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * Get a data provider 
	 */
	public DataProvider getDataProvider(String name) {
		readLock();
		try {
			// Resolved by name at offset 0 through the provider manager, with the command list as
			// context.
			return mDataProviderManager.getDataProvider(0, name, mCommands, null);
		}
		finally {
			readUnlock();
		}
	}

	/**
	 * Puts the embedded objects in front of the resolver's resource provider and rebuilds the
	 * resolver with a base URI made from the base folder with forward slashes.
	 */
	private void wrapBitmapResolver() {
		if (mBitmapResolver != null) {
			IResourceProvider resourceProvider = mBitmapResolver.getResourceProvider();
			if (resourceProvider != null) {
				resourceProvider = wrapResourceProvider(resourceProvider);
				// Backslashes from the folder's string form become forward slashes in the URI.
				String base = "mtx:" + getBase().toMTextString(true).replace("\\", "/");
				mBitmapResolver = mBitmapResolver.setResourceProvider(base, resourceProvider);
				if (mBitmapImageResolverProvider != null) {
					mBitmapImageResolverProvider.setBitmapResolver(mBitmapResolver);
				}
			}
			// The embedded image cache is cleared whether or not a provider was rewrapped, so
			// images are read again from the current source.
			mBitmapResolver.clearEmbededImages();
		}		
	}

	/**
	 * Null without a bitmap resolver.
	 */
	public IResourceProvider getResourceProvider() {
		return mBitmapResolver == null ? null : mBitmapResolver.getResourceProvider();
	}
	
	/**
	 * A provider that already serves this document's embedded objects is returned as it is, so
	 * repeated wrapping never stacks layers.
	 */
	public IResourceProvider wrapResourceProvider(IResourceProvider resourceProvider) {
		if (resourceProvider instanceof EmbeddedObjectsResourceProvider &&
				((EmbeddedObjectsResourceProvider)resourceProvider).getEmbeddedObjects() == mEmbeddedObjects) {
			return resourceProvider;
		}
		// The embedded objects come first, and the given provider is consulted after them.
		EmbeddedObjectsResourceProvider provider = new EmbeddedObjectsResourceProvider(mEmbeddedObjects);
		return ResourceProviderDecorator.decorate(provider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST);
	}
	
	/**
	 * Takes the archive from loaded content and installs it.
	 */
	public void readEmbeddedObjects(SourceContent content) {
		EmbeddedObjects embeddedObjects = content.getEmbeddedObjects();
		setEmbeddedObjects(embeddedObjects);
	}
	
	/**
	 * The old archive's providers are unregistered by name before the new archive replaces it, and
	 * the resolver is wrapped again to read from the new archive.
	 */
	public void setEmbeddedObjects(EmbeddedObjects embeddedObjects) {
		writeLock();
		try {
			// First clear old providers
			if (mEmbeddedObjects != null) {
				for (DataProvider provider : mEmbeddedObjects.getDataProvidersIterable()) {
					mDataProviderManager.removeProvider(provider.getName(), provider);
				}
			}
			// Set new embedded objects
			mEmbeddedObjects = embeddedObjects;
			wrapBitmapResolver();

			// now add new providers 
			for (DataProvider provider : mEmbeddedObjects.getDataProvidersIterable()) {
				// clear the validation handler of the loaded provider before registering it
				mDataProviderManager.clearValidationHandler(provider);
				mDataProviderManager.addDataProvider(provider.getName(), provider);
			}
		}
		finally {
			writeUnlock();
		}
	}

	/**
	 * Passes this document's archive object to the content.
	 */
	public void writeEmbeddedObjects(SourceContent result) {
		readLock();
		try {
			result.setEmbeddedObjects(mEmbeddedObjects);
		}
		finally {
			readUnlock();
		}
	}
	
	public EmbeddedObjects getEmbeddedObjects() {
		return mEmbeddedObjects;
	}

	/**
	 * Normalises the name before looking up the entry.
	 */
	public InputStream getEmbeddedImage(String name) {
		readLock();
		try {
			String entry = normalizeImageEntryName(name);
			return getEmbeddedObject(entry);
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * Reads an entry by its exact archive name.
	 */
	public InputStream getEmbeddedObject(String name)  {
		readLock();
		try {
			return mEmbeddedObjects.getEntryStream(name);
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * Checks existence after the same name normalisation as getEmbeddedImage.
	 */
	public boolean isImageEmbedded(String name) {
		readLock();
		try {
			String entry = normalizeImageEntryName(name);
			return mEmbeddedObjects.hasEntry(entry);
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * Strips a leading \embedded or \library prefix, turns backslashes into slashes and drops a
	 * leading tilde, then makes sure the name is in the /images/ folder.
	 */
	private String normalizeImageEntryName(String name) {
		if (name.startsWith("\\embedded")) {
			name = name.substring("\\embedded".length());
		}
		if (name.startsWith("\\library")) {
			name = name.substring("\\library".length());
		}
		name = name.replace('\\', '/');
		if (name.startsWith("~")) {
			name = name.substring(1);
		}

		// "~\images\logo.png" becomes "/images/logo.png", and "\embedded\a\b.png" becomes
		// "/images/a/b.png".
		if (name.startsWith("/images/")) {
			return name;
		}
		else {
			while (name.startsWith("/")) {
				name = name.substring(1);
			}
			return "/images/"+name;
		}
	}
	
	/**
	 * Names are returned relative to the /images/ folder.
	 */
	public Iterator<String> getEmbeddedImageNames() {
		readLock();
		try {
			ArrayList<String> result = new ArrayList<String>();
			Iterator<String> names = mEmbeddedObjects.getEntryNames();
			while (names.hasNext()) {
				String next = names.next();
				if (next.startsWith("/images/")) {
					result.add(next.substring("/images/".length()));
				}
			}
			return result.iterator();
		}
		finally {
			readUnlock();
		}
	}

	public Iterator<String> getEmbeddedObjectNames() {
		readLock();
		try {
			return mEmbeddedObjects.getEntryNames();
		}
		finally {
			readUnlock();
		}
	}

	/**
	 * Reads the whole stream and always closes it, then overwrites any entry with the same name.
	 */
	public String setEmbeddedImage(String name, InputStream data) throws IOException {
		String entry = normalizeImageEntryName(name);
		ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
		try {
			stream.readFrom(data);
		}
		finally {
			data.close();
		}
		// The embedded image cache is cleared after the write so the new data is read.
		mEmbeddedObjects.setEntry(entry, stream.toByteArray());
		BitmapImageResolver bitmapResolver = getBitmapResolver();
		if (bitmapResolver != null) {
			bitmapResolver.clearEmbededImages();
		}
		// Returns the document-relative name with a tilde and backslashes: data stored as
		// /images/logo.png returns "~\images\logo.png".
		return "~\\"+entry.substring(1).replace('/', '\\');
	}
	
	/**
	 * Removal uses the normalised image entry name.
	 */
	public boolean removeEmbeddedImage(String name) {
		String entry = normalizeImageEntryName(name);
		return removeEmbeddedObject(entry);
	}
	
	public boolean removeEmbeddedObject(String name) {
		return mEmbeddedObjects.removeEntry(name);
	}
	
	/**
	 * Overwrites any model of the same name.
	 */
	public void insertEmbeddedModel(String modelName, byte[] data) {
		mEmbeddedObjects.setEntry("/models/"+modelName, data);
	}

	/**
	 * Stores the data under a unique name and inserts a bitmap image that refers to it.
	 */
	public int insertEmbeddedImage(int position, String imageName, InputStream imageData, ImagePropertyMap props, boolean undoable) throws IOException {
		String embeddedResourceName = addToEmbeddedObjects(imageName, "/images/", imageData);
		return insertImage(position, new BitmapImageData(embeddedResourceName), -1, -1, props, false, undoable, false, false);
	}
	
	/**
	 * Sets the URL property to the stored name, creating a property set if none is given.
	 */
	public int insertEmbeddedInlineImage(int position, FontData font, String imageName, InputStream imageData, InlineImageProperties props, boolean undoable) throws IOException {
		String embeddedResourceName = addToEmbeddedObjects(imageName, "/images/", imageData);
		if (props == null) {
			props = new InlineImageProperties();
		}
		props.set(InlineImageProperties.URL, InlineImageProperties.URL.createValue(embeddedResourceName));
		return insertInlineImage(position, font, props, null, undoable);
	}
	
	/**
	 * Adds the data under a unique name in the images folder and returns its document-relative
	 * name.
	 */
	public String addToEmbeddedImages(String imageName, InputStream imageData) throws IOException {
		return addToEmbeddedObjects(imageName, "/images/", imageData);
	}
	
	/**
	 * Never overwrites: the NFC-normalised name gets a counter before its extension until the
	 * entry is free, giving logo.png, then logo1.png, then logo2.png.
	 */
	private String addToEmbeddedObjects(String imageName, String imageNameFolder, InputStream imageData) throws IOException {
		String embeddedResourceName = Normalizer.normalize(imageName, Normalizer.Form.NFC);
		int counter = 1;
		int dotIndex = embeddedResourceName.lastIndexOf('.');
		String suffix = "";
		String original = embeddedResourceName;
		if (dotIndex > -1) {
			suffix = embeddedResourceName.substring(dotIndex);
			original = embeddedResourceName.substring(0, dotIndex);
		}
		// The free-name test uses the same entry name conversion as the write below.
		while (mEmbeddedObjects.hasEntry(EmbeddedObjects.toEntryName(imageNameFolder+embeddedResourceName))) {
			embeddedResourceName = original+counter++ + suffix;
		}
		ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
		try {
			stream.readFrom(imageData);
		}
		finally {
			imageData.close();
		}
		String entryName = EmbeddedObjects.toEntryName(imageNameFolder+embeddedResourceName);
		mEmbeddedObjects.setEntry(entryName, stream.toByteArray());
		// The returned name always carries the ~\images\ prefix, whatever folder was given.
		embeddedResourceName = "~\\images\\"+embeddedResourceName;
		BitmapImageResolver bitmapResolver = getBitmapResolver();
		if (bitmapResolver != null) {
			bitmapResolver.clearEmbededImages();
		}
		embeddedResourceName = embeddedResourceName.replace('/', '\\');
		return embeddedResourceName;
	}
	
	/**
	 * Checks if the document has editable text. If not, a paragraph is reset to
	 * not loaded and initial.
	 */
	public void ensureEditable() {
		// Acts only when the document has no non-blank text.
		ModelMarkInfo lastModel = mModels.getLastModel();
		boolean isEditable = containsNonBlankText(0, getLength() - 1, false);
		// The paragraph holding an implicitly inserted model start that must come last is reset if
		// it is not protected for editing; a protected one is left as it is and no other paragraph
		// is tried.
		if (!isEditable) {
			if (lastModel != null) {
				ModelStartMark modelStartMark = lastModel.getModelStart();
				if (modelStartMark != null && modelStartMark.isImplicitlyInserted()
						&& ElementPosition.LAST.equals(modelStartMark.requiredPosition())) {
					// use the paragraph of the implicitly inserted last model start
					Paragraph p = (Paragraph) modelStartMark.getParent();
					// Resetting the paragraph marks it as not loaded and initial.
					if (!isInsideProtectedSection(p.getStartOffset(), ProtectionCheckType.edit)) {
						p.setLoaded(false);
						p.setInitial(true);
					}
					return;
				}
			}
			// otherwise use the last paragraph found, searching sections from the end
			for (int i = mSections.size() - 1; i >= 0; i--) {
				// Otherwise the last paragraph found among the sections' direct children, scanning
				// from the end, is reset.
				AbstractDocumentSection section = getSection(i);
				for (int j = section.getChildCount() - 1; j >= 0; j--) {
					Element child = section.getChild(j);
					if (child instanceof Paragraph) {
						((Paragraph) child).setLoaded(false);
						((Paragraph) child).setInitial(true);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Stores a clone, so later changes by the caller do not reach the document.
	 */
	public void setDocumentMetadata(DocumentMetadata docMetadata) {
		mDocumentMetadata = docMetadata == null ? null : (DocumentMetadata)docMetadata.clone();
	}
	
	/**
	 * Returns the stored metadata itself, not a copy.
	 */
	public DocumentMetadata getDocumentMetadata() {
		return mDocumentMetadata;
	}
	
	/**
	 * Get the debugger for a document.
	 * 
	 * @return debugger for document.
	 */
	IInternalDebugger getDebugger() {
		return mDebugger;
	}
	
	void setDebugger(IInternalDebugger debugger) {
		mDebugger = debugger;
	}

	IInternalDebugger.IDebugContext getDebugContext() {
		return mDebugContext;
	}
	
	void setDebugContext(IInternalDebugger.IDebugContext debugContext) {
		mDebugContext = debugContext;
	}
	
	/**
	 * Get full keys definition of document
	 * 
	 * @return Iterator of KeyValuePair instances.
	 */
	public Iterator<KeyValuePair> getKeys() {
		return getKeys(null, 0, getEndOffset(), false).iterator();
	}
	/**
	 * Get the keys defined in the given range, optionally restricted to a scope.
	 * 
	 * @return KeyValuePair instances. 
	 */
	public Iterable<KeyValuePair> getKeys(KeyValuePair.KeyScope scope, int fromPosition, int toPosition, boolean emptyBackPage) {
		readLock();
		try {
			List<KeyValuePair> result = new ArrayList<KeyValuePair>();
			List<CommandKey> commands = mCommands.findKeyCommands(fromPosition, toPosition, emptyBackPage);
			Iterator<CommandKey> iterator = commands.iterator();
			while (iterator.hasNext()) {
				final CommandKey keyCommand = iterator.next();
				// Key commands found in the range are filtered by scope; a null scope keeps all of
				// them.
				if (scope != null && !scope.equals(keyCommand.getKeyValuePair().getScope())) {
					continue;
				}
				result.add(keyCommand.getKeyValuePair());
			}
			return result;
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * Stored as given.
	 */
	public void setSerialDef(SerialDef serialDef) {
		mSerialDef = serialDef;
	}
	
	public SerialDef getSerialDef() {
		return mSerialDef;
	}
	
	/**
	 * Sets the "break before" property of a table row while holding the write lock.
	 */
	public void setTableRowBreakBefore(TableRow row, BreakType value, boolean undoable) {
		writeLock();
		try {
			// The row records its own undo when asked; the document is marked modified afterwards.
			row.setBreakBefore(value, undoable);
			modified();
		}
		finally {
			writeUnlock();
		}
	}

	/**
	 * The provider last set, or null.
	 */
	public PropertyValueContextProvider getPropertyValueContextProvider() {
		return mPropertyValueContextProvider;
	}

	/**
	 * Also hands the provider to the properties of every existing top-level DocumentSection.
	 */
	public void setPropertyValueContextProvider(PropertyValueContextProvider propertyValueContextProvider) {
		mPropertyValueContextProvider = propertyValueContextProvider;
		for (int i = 0; i < mSections.size(); i++) {
			AbstractDocumentSection section = getSection(i);
			if (section instanceof DocumentSection) {
				((DocumentSection)section).getProperties().setContextProvider(propertyValueContextProvider);
			}
		}
	}
		
	/**
	 * Inserts a key command with the specified key data.
	 * @return the number of inserted commands.
	 */
	public int insertKeyCommand(int position, FontData font, KeyValuePair keyValue) {
		// No undo record is created for key commands.
		Command cmd = null;
		writeLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			if (part == null) {
				return 0;
			}
			modified();
			cmd = new CommandKey(part, font, keyValue);
			part.insertCommand(position, cmd, font);
		}
		finally {
			writeUnlock();
		}
		return 1;
	}


	/**
	 * Registers the variable for the whole document and, while a page header instance is loading,
	 * with that instance too.
	 */
	public void delayedVariableAdded(DelayedVariable result) {
		mDelayedVariables.add(result);
		// A page header instance of a document maintains its own list of DelayedVariable nodes
		if (mLoadedHeaderInstance != null && (mLoadedHeaderInstance instanceof AbstractPageHeaderInstance)) {
			((AbstractPageHeaderInstance)mLoadedHeaderInstance).delayedVariableAdded(result);
		}
	}
	
	/**
	 * Resets each registered variable; the list is kept.
	 */
	public void resetDelayedVariables() {
		Iterator iterator = mDelayedVariables.iterator();
		while (iterator.hasNext()) {
			DelayedVariable var = (DelayedVariable)iterator.next();
			var.reset();
		}
	}
	
	/**
	 * Before any display info is set, a new info with the style name is returned each time, except
	 * null for the default style.
	 */
	public StyleDisplayInfo getStyleDisplayInfo(String styleName) {
		readLock();
		try {
			if (mStyleDisplayNames == null) {
				if ("default".equalsIgnoreCase(styleName)) {
					return null;
				}
				return new StyleDisplayInfo(styleName);
			}
			// After that, missing names are created once and cached, while an explicit null entry
			// and the default style give null. The map is synchronized because this runs under the
			// shared read lock and may insert.
			synchronized (mStyleDisplayNames) {
				StyleDisplayInfo result = mStyleDisplayNames.get(styleName);
				if (result == null && !mStyleDisplayNames.containsKey(styleName) && !"default".equalsIgnoreCase(styleName)) {
					result = new StyleDisplayInfo(styleName);
					mStyleDisplayNames.put(styleName, result);
				}
				return result;
			}
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * The map is created on first use.
	 */
	public void setStyleDisplayInfo(String styleName, StyleDisplayInfo info) {
		writeLock();
		try {
			if (mStyleDisplayNames == null) {
				mStyleDisplayNames = new HashMap<String, StyleDisplayInfo>();
			}
			mStyleDisplayNames.put(styleName, info);
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * Returns the live map, possibly null.
	 */
	HashMap<String, StyleDisplayInfo> getStyleDisplayNames() {
		return mStyleDisplayNames;
	}
	
	/**
	 * Get set of used embedded images.
	 */
	public Set<DocumentName> getUsedEmbeddedImages() {
		return mUsedEmbeddedImages;
	}
	
	/**
	 * Names starting with *MT-Metadata. (any case) are skipped.
	 */
	public void addHeaderVariables(List<String> variableNames) {
		for (String name : variableNames) {
			if (name.regionMatches(true, 0, "*MT-Metadata.", 0, "*MT-Metadata.".length())) {
				continue;
			}
			// Each other name is announced to the command list only the first time it is seen.
			if (mCommands != null && !mHeaderVariables.contains(name)) {
				mCommands.checkHeaderVariableCommand(name);
			}
			mHeaderVariables.add(name);
		}
	}
	
	/**
	 * Adds the names to a set, so duplicates are kept once.
	 */
	public void addHeaderDataProviders(List<String> dataProviderNames) {
		mHeaderDataProviders.addAll(dataProviderNames);
	}
	
	public Set<String> getHeaderVariables() {
		return mHeaderVariables;
	}
	
	public Set<String> getHeaderDataProviders() {
		return mHeaderDataProviders;
	}
		
	
	/**
	 * Null when no insertion point covers the position.
	 */
	public InsertionPointRange getInsertionPointAt(int documentPosition) {
		readLock();
		try {
			return mInsertionPoints.getInsertionPointAt(documentPosition);
		}
		finally {
			readUnlock();
		}
	}

	/**
	 * Callbacks from the tree keep the registries in step.
	 */
	void insertionPointRemoved(InsertionPoint ip) {
		mInsertionPoints.remove(ip);
	}
	
	/**
	 * Callbacks that keep the plain-text command list in step with the tree.
	 */
	void plainTextCommandRemoved(CommandPlainText cmd) {
		mPlainTextCommands.remove(cmd);
	}
	
	void plainTextCommandInserted(CommandPlainText cmd) {
		mPlainTextCommands.add(cmd);
	}
	
	/**
	 * Definitions are kept in insertion order; clearContent drops them only when the base is
	 * reset.
	 */
	public void addUsesDef(UsesDef usesDef) {
		mUsesDefs.add(usesDef);
	}
	
	public void clearUsesDefs() {
		mUsesDefs.clear();
	}
	
	public List<UsesDef> getUsesDefs() {
		return mUsesDefs;
	}
	
	public void addScriptDef(ScriptDef scriptDef) {
		mScriptDefs.add(scriptDef);
	}
	
	public void clearScriptDefs() {
		mScriptDefs.clear();
	}
	
	public List<ScriptDef> getScriptDefs() {
		return mScriptDefs;
	}

    /**
     * Returns 1 only when commands are inserted into the tree.
     */
    int insertUsesCommand(int position, FontData font, UsesDef def, boolean undoable) {
        writeLock();
        try {
            modified();

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertUsesCommand(false, position, font, def));
            }

            mCommandFactory.createUsesCommand(position, font, def);
        } finally {
            writeUnlock();
        }

        if (isInsertCommands()) {
            return 1;
        }

        return 0;
    }


    /**
     * Same pattern as insertUsesCommand, for script definitions.
     */
    int insertScriptCommand(int position, FontData font, ScriptDef def, boolean undoable) {
        writeLock();
        try {
            modified();

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertScriptCommand(false, position, font, def));
            }

            mCommandFactory.createScriptCommand(position, font, def);
        } finally {
            writeUnlock();
        }

        if (isInsertCommands()) {
            return 1;
        }

        return 0;
    }


    /**
     * Local variables become LocalVariable elements.
     */
    public Variable createVariableElement(AbstractDocumentPart parent, int position, VariableName name, FontData font, String predefinedValue) {
        CommandList commands = getCommands();
        if (commands.isLocalVariable(name)) {
            return new LocalVariable(parent, name, commands, font);
        }

        if (predefinedValue != null) {
            // With a predefined value and eager evaluation, an index that names a variable
            // (starting with '*') is resolved now: an index "*i" that evaluates to "3" is replaced
            // by "3".
            if (name.isIndexed() && commands.requiresEagerEvaluation()) {
                // Evaluate right at generation time the iterator index value
                if (name.getIndex().startsWith("*")) {
                    String resolvedIndex = commands.valueOf(VariableName.newVariableName(name.getIndex(), null), position, parent);
                    name = VariableName.newVariableName(name.getName(), resolvedIndex);
                }
            }
            // A predefined value creates a DelayedVariable registered for later reset; otherwise a
            // plain Variable is created.
            DelayedVariable result = new DelayedVariable(parent, name, commands, font, predefinedValue);
            delayedVariableAdded(result);
            return result;
        }

        return new Variable(parent, name, commands, font);
    }

    /**
     * A redefinition replaces the old layout and is only logged; the result is whatever putLayout
     * returns.
     */
    public SectionLayout defineSectionLayout(String name, SectionLayout parentLayout, PropertyValues properties, boolean modelGenerated) {
        SectionLayout layout = new SectionLayout(name, parentLayout, properties, modelGenerated);
        if (mSectionLayoutManager.getLayout(name) != null) {
            Debug.message("Found section layout redefinition when building " + getName() + " for layout " + name, 5);
        }

        return mSectionLayoutManager.putLayout(name, layout);
    }

    public SectionLayout getSectionLayout(String layoutName) {
        return mSectionLayoutManager.getLayout(layoutName);
    }

    public SectionLayoutManager getSectionLayoutManager() {
        return mSectionLayoutManager;
    }

    public Iterator<SectionLayout> getSectionLayouts() {
        return mSectionLayoutManager.getLayouts();
    }

    public PageNumberProvider getPageNumberProvider() {
        return mPageNumberProvider;
    }

    public void setPageNumberProvider(PageNumberProvider pageNumberProvider) {
        mPageNumberProvider = pageNumberProvider;
    }

    /**
     * Walks up to the root; any page header or watermark instance on the way excludes the part.
     */
    private boolean isMainDocumentContent(AbstractDocumentPart root) {
        if (root instanceof AbstractPageHeaderInstance) {
            return false;
        }

        if (root instanceof WatermarkInstance) {
            return false;
        }

        if (root.getParent() == null) {
            return true;
        }

        return isMainDocumentContent(root.getParent());
    }

    /**
     * Images in headers, footers or watermarks are not collected.
     */
    void addImage(Image image) {
        if (isMainDocumentContent(image.getParent())) {
            writeLock();
            try {
                mImages.add(image);
            } finally {
                writeUnlock();
            }
        }
    }

    /**
     * Removal takes the write lock, like addImage.
     */
    void removeImage(Image image) {
        writeLock();
        try {
            mImages.remove(image);
        } finally {
            writeUnlock();
        }
    }

    /**
     * A read-only view of the live set, not a snapshot.
     */
    public Set<Image> getImages() {
        readLock();
        try {
            return Collections.unmodifiableSet(mImages);
        } finally {
            readUnlock();
        }
    }

    /**
     * Takes effect for images set up afterwards in setupImageData.
     */
    public void setNeedEmbedImages(boolean needEmbedImages) {
        mNeedEmbedImages = needEmbedImages;
    }

    public boolean isNeedEmbedImages() {
        return mNeedEmbedImages;
    }

    /**
     * Groups the cells by row and merges each group into its rightmost cell, working from right to
     * left. Cell widths of 1000, 1500 and 2000 leave a target of 4500.
     */
    public void mergeTableCells(TableCell[] cells, boolean undoable) {
        HashMap<TableRow, List<TableCell>> selectedCells = new HashMap<TableRow, List<TableCell>>();

        for (TableCell cell : cells) {
            List<TableCell> list = selectedCells.get(cell.getRow());
            if (list == null) {
                list = new ArrayList<TableCell>();
                selectedCells.put(cell.getRow(), list);
            }

            list.add(cell);
        }

        // Marked modified before the lock is taken.
        modified();
        writeLock();
        beginUpdate();
        UndoManager um = null;
        if (undoable) {
            um = getUndoManager();
            um.beginUpdate();
        }
        try {
            for (List<TableCell> rowCells : selectedCells.values()) {
                // Right to left cell merges
                if (rowCells.size() > 1) {
                    // Sorted by start offset, so the last entry is the rightmost cell.
                    Collections.sort(rowCells, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            TableCell c1 = (TableCell) o1;
                            TableCell c2 = (TableCell) o2;
                            return c1.getStartOffset() - c2.getStartOffset();
                        }
                    });

                    // A target holding only a blank paragraph has that paragraph deleted after the
                    // merge.
                    TableCell target = rowCells.get(rowCells.size() - 1);
                    boolean removeTargetParagraph = false;
                    if (containsOneNonTextParagraph(target)) {
                        // Inner paragraph will be replaced. No worries about paragraph related font formatting
                        removeTargetParagraph = true;
                    }

                    // Sources are merged from the nearest to the farthest.
                    for (int i = rowCells.size() - 2; i >= 0; i--) {
                        TableCell source = rowCells.get(i);

                        boolean moveContent = true;
                        if (containsOneNonTextParagraph(source)) {
                            // Inner paragraph will be replaced. No worries about paragraph related font formatting
                            moveContent = false;

                            // A source holding only a blank paragraph is emptied by deletion
                            // instead of having its content moved.
                            delete(false, source.getDocumentOffset(), source.getLength(), true);
                        }

                        if (um != null) {
                            um.addUndo(new UndoMergeTableCells(false, source, target, moveContent));
                        }

                        if (moveContent) {
                            source.moveContentTo(target);
                        }
                        // Each source's width is added to the target, and the source width is set
                        // to Integer.MIN_VALUE.
                        target.setOuterWidth(target.getOuterWidth() + source.getOuterWidth());
                        source.setOuterWidth(Integer.MIN_VALUE);
                    }

                    // The target's last child paragraph is deleted when the target started blank.
                    if (removeTargetParagraph) {
                        // Cell's content was replaced by the other paragraphs. The empty paragraph must be deleted.
                        Element child = target.getChild(target.getChildCount() - 1);
                        if (child instanceof Paragraph) {
                            Paragraph targetPar = (Paragraph) child;
                            delete(false, targetPar.getStartOffset(), targetPar.getLength(), true);
                        }
                    }
                }
            }
        } finally {
            if (um != null) {
                um.endUpdate();
            }
            endUpdate();
            writeUnlock();
        }
    }

    /**
     * True for a cell with exactly one paragraph that has no non-blank text.
     */
    private boolean containsOneNonTextParagraph(TableCell cell) {
        if (cell.getChildCount() == 1) {
            Element child = cell.getChild(0);
            if (child instanceof Paragraph) {
                final Paragraph paragraph = (Paragraph) child;
                if (!paragraph.containsNonBlankText()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits a cell in two, either by widening an empty-width left neighbour or by adding a new
     * column.
     */
    public void splitCell(FontData font, TableCell cell, boolean undoable) {
        modified();
        writeLock();
        beginUpdate();
        UndoManager um = null;
        if (undoable) {
            um = getUndoManager();
            um.beginUpdate();
        }
        final int width = cell.getOuterWidth();
        try {
            final TableRow row = cell.getRow();
            final Table table = row.getTable();

            int idx = row.getCellIndex(cell);
            InsertCellProperties props = new InsertCellProperties(font, cell.getBorders());
            // Only a left neighbour can take part of the width.
            if (idx > 0) {
                TableCell leftCell = row.getCell(idx-1);
                // When the left cell has zero width, this cell's width is shared with it, the
                // floor going left and the ceiling staying here: 1001 becomes 500 and 501.
                if (leftCell.getOuterWidth() == 0) {
                    //Left cell has zero width. Do not replicate the table structure but to expand the left cell to
                    //cover the splitted area.

                    int originalLeftWidth = 0;

                    int originalCellWidth = cell.getOuterWidth();
                    double newWidth = originalCellWidth / 2.0;

                    leftCell.setOuterWidth((int) Math.floor(newWidth));
                    cell.setOuterWidth((int) Math.ceil(newWidth));

                    // An empty left cell receives this cell's content, and this cell gets a fresh
                    // paragraph.
                    if (leftCell.getChildCount() == 0) {
                        cell.moveContentTo(leftCell);

                        final Paragraph par = cell.addParagraph(0, props.getCellFont(), false);
                        props.applyParagraphProperties(par);

                        if (um != null) {
                            um.addUndo(new UndoMoveContentTo(false, cell, leftCell));

                            um.addUndo(new UndoSetInitialParagraphProperties(false, cell.getStartOffset(), par));
                            um.addUndo(new UndoInsertBreak(false, cell.getStartOffset(), BreakType.PARAGRAPH_BREAK, false, par.getFont(), 1, null));
                        }
                    }

                    if (um != null) {
                        um.addUndo(new UndoSetCellWidth(false, idx-1, leftCell, originalLeftWidth, leftCell.getOuterWidth(), true));
                        um.addUndo(new UndoSetCellWidth(false, idx, cell, originalCellWidth, cell.getOuterWidth(), true));
                    }

                    return;
                }
            }

            // Otherwise a new cell of half the width (floor) is inserted after this one, and this
            // cell keeps the ceiling.
            insertTableCell(cell.getStartOffset(), false, (int) Math.floor(width / 2.0), undoable, true, props);

            int originalCellWidth = cell.getOuterWidth();
            cell.setOuterWidth((int) Math.ceil(width / 2.0));

            if (um != null) {
                um.addUndo(new UndoAddHeaderColumn(false, table, idx, 0));
                um.addUndo(new UndoSetCellWidth(false, idx, cell, originalCellWidth, cell.getOuterWidth(), true));
            }

            // A zero-width header column is added for the new cell.
            table.getHeader().addColumn(idx, 0);

            // Every other row gets a cell without width at that column index, so the table stays
            // rectangular.
            for (int i = 0; i < table.getRowCount(); i++) {
                TableRow next = table.getRow(i);
                if (next != row) {
                    // Rows shorter than the index get the new cell at their start.
                    int insertAt = next.getCellCount() > idx ? next.getCell(idx).getStartOffset() : next.getStartOffset();

                    insertTableCell(insertAt, true, Integer.MIN_VALUE, undoable, false, props);
                }
            }
        } finally {
            if (um != null) {
                um.endUpdate();
            }
            endUpdate();
            writeUnlock();
        }
    }

    /**
     * Sets the width of one cell, sharing it with the header column where they agree.
     */
    public void setCellWidth(int column, TableCell cell, int outerWidth, boolean undoable) {
        modified();
        writeLock();
        try {
            if (undoable) {
                getUndoManager().addUndo(new UndoSetCellWidth(false, column, cell, cell.getOuterWidth(), outerWidth, false));
            }

            // When the cell width matches its header column, the header takes the new width and
            // the cell is reset to 0, so it follows the header.
            if (cell.getTable().getColumnCount() > column) {
                TableColumn headerColumn = cell.getTable().getHeader().getColumn(column);
                if (headerColumn.getWidth() == cell.getOuterWidth()) {
                    headerColumn.setWidth(outerWidth);
                    outerWidth = 0;
                }
            }
            // Otherwise the cell gets an explicit inner width, the outer width minus both insets:
            // 3000 with insets 100 and 120 gives 2780. Zero or negative values pass through
            // unchanged.
            final int innerWidth = outerWidth > 0 ? outerWidth - cell.getLeftInset() - cell.getRightInset() : outerWidth;
            cell.setInnerWidth(innerWidth);

            cell.firePartChanged();
        } finally {
            writeUnlock();
        }
    }

    /**
     * Column indexes beyond the header are ignored, but a part change for the table is still
     * fired.
     */
    public void setTableHeaderColumnWidth(int column, Table table, int outerWidth, boolean undoable) {
        modified();
        writeLock();
        try {
            if (table.getColumnCount() > column) {
                TableColumn headerColumn = table.getHeader().getColumn(column);
                if (undoable) {
                    getUndoManager().addUndo(new UndoSetTableHeaderColumnWidth(false, column, table, headerColumn.getWidth(), outerWidth));
                }
                headerColumn.setWidth(outerWidth);
            }

            table.firePartChanged();
        } finally {
            writeUnlock();
        }
    }

    /**
     * No undo record; endCommand marks the closing command.
     */
    public int insertSetContentCommand(int position, FontData font, VariableName variable, boolean endCommand) {
        Command cmd = null;

        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null) {
                return 0;
            }

            modified();
            cmd = new SetContentCommand(part, font, endCommand, variable);
            part.insertCommand(position, cmd, font);
        } finally {
            writeUnlock();
        }

        return 1;
    }

    /**
     * No undo record is created for static model marks.
     */
    public int insertStaticModelMark(int position, String staticSectionUri, FontData font) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null) {
                return 0;
            }

            modified();
            StaticModelMark mark = new StaticModelMark(part, staticSectionUri, font);
            part.insertParentedLeafMark(position, mark);
        } finally {
            writeUnlock();
        }

        return 1;
    }

    /**
     * Rebuilds the list by walking the tree. A run of letters whose font is marked as bookmark
     * becomes an unnamed bookmark, from its first letter to the first following letter that is
     * not.
     */
    public void loadBookmarks() {
        mBookmarks = new ArrayList<Bookmark>();

        DocumentTreeWalker documentWalker = new DocumentTreeWalker(this);
        boolean inBookmark = false;
        int startPosition = -1;
        while (documentWalker.next()) {
            Element e = documentWalker.getCurrentChild();

            // Letters drive unnamed runs: the first bookmarked letter opens a run and the first
            // plain letter closes it.
            if (e instanceof Letter) {
                Letter l = (Letter) e;

                boolean isBookmark = l.getFont().isBookmark();
                if (isBookmark) {
                    if (!inBookmark) {
                        inBookmark = true;
                        startPosition = documentWalker.getDocumentPosition();
                    }
                } else {
                    if (inBookmark) {
                        if (startPosition >= 0) {
                            int endPosition = documentWalker.getDocumentPosition();
                            mBookmarks.add(new UnnamedBookmark(startPosition, endPosition));
                        }
                    }

                    inBookmark = false;
                    startPosition = -1;
                }
            } else if (e instanceof NamedBookmark) {
                // Named bookmark elements are added directly and suppress unnamed runs until the
                // next plain letter.
                startPosition = -1;
                inBookmark = true;
                mBookmarks.add((NamedBookmark) e);
            } else {
                // A paragraph, or another element whose font is not a bookmark, also ends an open
                // run; a run still open at the end of the document is not added.
                if (inBookmark) {
                    if (startPosition >= 0) {
                        if (e instanceof Paragraph || !e.getFont().isBookmark()) {
                            int endPosition = documentWalker.getDocumentPosition();
                            mBookmarks.add(new UnnamedBookmark(startPosition, endPosition));
                            inBookmark = false;
                            startPosition = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Built on first request.
     */
    public List<Bookmark> getBookmarks() {
        if (mBookmarks == null) {
            loadBookmarks();
        }
        return mBookmarks;
    }

    /**
     * The undo record is added after the insertion.
     */
    public int insertNamedBookmark(int position, String name, FontData font, boolean undoable) {
        writeLock();
        try {
            AbstractDocumentPart part = getPartAtPosition(position);
            if (part == null) {
                return 0;
            }

            modified();

            NamedBookmark bookmark = new NamedBookmark(part, font, name);
            part.insertParentedLeafMark(position, bookmark);

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertNamedBookmark(false, position, font, name));
            }
        } finally {
            writeUnlock();
        }

        return 1;
    }

    /**
     * The live list, emptied by clearContent.
     */
    public ArrayList<FormObj> getJsEvents() {
        return mJsEvents;
    }

    /**
     * Reports every error of every model with the model's resolved name and its index in the model
     * list.
     */
    public void getModelErrors(ModelErrorConsumer consumer) {
        List<ModelStartMark> models = getModels();
        for (int i = 0; i < models.size(); i++) {
            ModelStartMark model = models.get(i);
            for (int j = 0; j < model.getErrorCount(); j++) {
                ModelError error = model.getError(j);
                consumer.consume(model.getResolvedModelName(), i, error);
            }
        }
    }

    /**
     * Always a new empty attribute set.
     */
    public AttributeSet getAttributes() {
        return new SimpleAttributeSet();
    }

    public NoteManager getNoteManager() {
        return mNoteManager;
    }

    /**
     * True once setFragments stored a non-null list.
     */
    public boolean isFragmentSet() {
        if (mFragments != null) {
            return true;
        }
        return false;
    }

    public void setFragmentDef(String fragmentDef) {
        mFragmentDef = fragmentDef;
    }

    public String getFragmentDef() {
        return mFragmentDef;
    }

    /**
     * The names of the embedded data providers, copied into a new list.
     */
    public Iterator<String> getDataProvidersNames() {
        readLock();
        try {
            ArrayList<String> result = new ArrayList<String>();
            final Iterator<DataProvider> iter = mEmbeddedObjects.getDataProviders();
            while (iter.hasNext()) {
                final DataProvider dataProvider = iter.next();
                result.add(dataProvider.getName());
            }
            return result.iterator();
        } finally {
            readUnlock();
        }
    }

    /**
     * Flag stored for callers; nothing in this class reads it.
     */
    public void setAllowParagraphEditing(boolean value) {
        mAllowParagraphEditing = value;
    }

    public boolean isParagraphEditingAllowed() {
        return mAllowParagraphEditing;
    }


    /**
     * Stored as given.
     */
    public void setCaretPosition(Integer caretPosition) {
        mCaretPosition = caretPosition;
    }

    public Integer getCaretPosition() {
        return mCaretPosition;
    }

    /**
     * Only paragraphs can hold corrections; no lock is taken.
     */
    public AutoCorrectionRecord.AutoCorrectionsNode getCorrection(int position, AutoCorrectionRecord.AutoCorrectionsNode corrections) {
        final AbstractDocumentPart part = getPartAtPosition(position);
        if (part instanceof Paragraph) {
            return ((Paragraph) part).getCorrectionForPosition(position, corrections);
        }

        return null;
    }

    /**
     * Caches the variable names referenced by each upper-case expression; a later call with the
     * same text only checks membership by name.
     */
    public boolean containsExpresionStringVariable(String upperCaseExpression, VariableName variable) {
        List<String> variables = mResolvedExpressions.get(upperCaseExpression);
        if (variables == null) {
            variables = EditSet.resolveVariableNames(upperCaseExpression, false);
            mResolvedExpressions.put(upperCaseExpression, variables);
        }

        if (variables.isEmpty()) {
            return false;
        } else {
            return variables.contains(variable.getName());
        }
    }

    /**
     * Keeps the embedded entry while the current section still shows it visibly, or while any
     * other section refers to the same URL.
     */
    public void checkRemoveEmbeddedAttachment(boolean undo, String url, DocumentSection currentSection) {
        if (url.equals(currentSection.getAttachmentURL()) && currentSection.hasVisibleAttachment()) {
            return;
        }
        // Every top-level section is treated as a DocumentSection here.
        for (int i = 0; i < mSections.size(); i++) {
            DocumentSection section = (DocumentSection) mSections.get(i);
            if (section.equals(currentSection)) {
                continue;
            }

            final String sectionUrl = section.getAttachmentURL();
            if (url.equals(sectionUrl)) {
                return;
            }
        }

        // With undo, an inline operation is registered: redo saves and removes the entry, and undo
        // puts the saved entry back. Without undo the entry is removed directly through the image
        // path.
        if (undo) {
            final String archiveUrl = normalizeImageEntryName(url);

            // Undoable removal of the embedded entry; redo removes it, undo restores the saved entry
            final UndoRedoOperation op = new AbstractUndoOperation(false) {
                private AbstractContentData mEntry;

                public int internalGetUndoGroup() {
                    return 2;
                }

                public void executeUndo(Document document) {
                    if (mEntry != null) {
                        Document.this.getEmbeddedObjects().setEntry(archiveUrl, mEntry);
                    }
                }

                public void executeRedo(Document document) {
                    final AbstractContentData entry = Document.this.getEmbeddedObjects().getEntry(archiveUrl);
                    if (entry != null) {
                        this.mEntry = entry;
                        Document.this.getEmbeddedObjects().removeEntry(archiveUrl);
                    }
                }
            };
            getUndoManager().addUndo(op);
            // Running redo at once performs the removal and keeps the entry for a later undo.
            op.redo(getDocument());
        } else {
            removeEmbeddedImage(url);
        }
    }

    /**
     * Registers a barcode definition; the undo record is added first.
     */
    int insertBarcodeDefinition(int position, FontData font, BarcodeImageData barcode, boolean undoable) {
        writeLock();
        try {
            modified();

            if (undoable) {
                getUndoManager().addUndo(new UndoInsertBarcodeDefinition(position, font, barcode, false));
            }

            // An inline barcode gets a URI if it has none, is registered under it and handed to
            // the command factory; the result is 1 when a definition was inserted.
            if (barcode.getOriginal().isInline()) {
                // make sure the barcode has a uri
                String uri = barcode.checkUri();

                mInlineBarcodes.put(uri, barcode);

                boolean inserted = mCommandFactory.createInlineBarcodeDefinition(position, font, barcode);
                return inserted ? 1 : 0;
            } else {
                // A barcode that is not inline is registered only when it already has a non-empty
                // URI, and the method returns 0.
                String uri = barcode.getUri();
                if (uri != null && uri.length() > 0) {
                    mInlineBarcodes.put(uri, barcode);
                }
            }

        } finally {
            writeUnlock();
        }

        return 0;
    }

    /**
     * Throws RESOURCE_NOT_FOUND for an unregistered URI.
     */
    public BarcodeImageData getInlineBarcode(String url) throws MTextFormatException {
        BarcodeImageData result = mInlineBarcodes.get(url);

        if (result == null) {
            throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, url);
        }

        return result;
    }

    /**
     * Removes the registration only if it still belongs to this barcode, so a newer definition
     * under the same URI stays.
     */
    void removeBarcodeDefinition(Barcode barcode) {
        String uri = BarcodeImageData.getUri(barcode);

        if (uri != null) {
            final BarcodeImageData barcodeImageData = mInlineBarcodes.get(uri);
            if (barcodeImageData != null && barcodeImageData.getOriginal() == barcode) {
                mInlineBarcodes.remove(uri);
            }
        }
    }

    /**
     * Callback that receives each model error together with the model name and index.
     */
    public interface ModelErrorConsumer {

        void consume(String modelName, int modelIndex, ModelError error);
    }

}
