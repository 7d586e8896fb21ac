package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.EditorExplainListener;
import de.dorrevia.mtext.api.editor.EditorExtensionListener;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentModifiedListener;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.SpellcheckerEngineListener;
import de.dorrevia.mtext.editor.model.SpellcheckerRunnable;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.UndoManagerListener;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;
import de.dorrevia.mtext.editor.ui.dialog.IBulletSettingsDialog;
import de.dorrevia.mtext.editor.ui.dialog.ICuaInfoDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFieldDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFontDialog;
import de.dorrevia.mtext.editor.ui.dialog.IHyperlinkDialog;
import de.dorrevia.mtext.editor.ui.dialog.IParagraphDialog;
import de.dorrevia.mtext.editor.ui.dialog.IPictureDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISymbolDialog;
import de.dorrevia.mtext.editor.ui.dialog.ITableDialog;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.IEditorViewListener;
import de.dorrevia.mtext.editor.view.InsertionPointPositionInfo;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import de.dorrevia.mtext.util.misc.NamedThread;
import de.dorrevia.mtext.util.options.OptionStorage;
import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class Editor extends AbstractWindow
		implements IEditorWindow, IProgressParent, IFavouritesLoadedListener {

	/**
	 * Called when the spellchecker's exception list changes. The open document is spell-checked
	 * again, and nothing happens if no document is shown.
	 */
	private class SpellcheckerListener implements SpellcheckerEngineListener {
		public void exceptionListUpdated() {
			Document document = getDocument();
			if (document != null)
				document.updateSpelling();
		}
	}

	/** Stoesst in festen Abstaenden das automatische Speichern an */
	private class AutoSaveThread extends NamedThread {
		private final long mAutoSaveInterval;

		public AutoSaveThread(long autoSaveInterval) {
			mAutoSaveInterval = autoSaveInterval;
		}

		@Override
		public void run() {
			try {
				while (true) {
					// The interval is in milliseconds. Saving is not done on this thread: each
					// tick posts an AutoSaveRunnable to the AWT event queue, so the save itself
					// runs on the event dispatch thread.
					Thread.sleep(mAutoSaveInterval);
					EventQueue.invokeLater(new AutoSaveRunnable());
				}
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Arbeitet die Aktionen der Warteschlange nacheinander ab */
	private class AsyncActionQueueThread extends NamedThread {
		private final ActionQueue mQueue;

		AsyncActionQueueThread(ActionQueue queue) {
			mQueue = queue;
			// As a daemon, this thread does not keep the JVM alive once only it is left.
			setDaemon(true);
		}

		@Override
		public void run() {
			ActionQueue.Action action;
			// The loop ends only when pop returns null. A failing action is reported and skipped,
			// so the actions after it still run in queue order.
			while ((action = mQueue.pop()) != null) {
				try {
					internalPerformAction(action.getEditorAction(), action.getData());
				}
				catch (OperationFailedException e) {
					Debug.reportException("Async action failed.", e);
				}
			}
		}
	}

	/**
	 * This is 15 * 1000 = 15000 ms. The constructor always overwrites mMaxReloadDocumentTime, with
	 * -1 or with the option value, so this default only holds until construction finishes.
	 */
	private static final int MAX_OPEN_DOCUMENT_TIME = 15 * 1000;
	/**
	 * This is two default character widths in twips. With a width of 120 twips, the indent would
	 * be 240 twips.
	 */
	private static final int DEFAULT_RIGHT_INDENT = (2 * Constants.DEFAULT_CHAR_WIDTH_TWIPS);
	public static final DataFlavor CLIPBOARD_DATA_FLAVOR = SwingClipboardData.JEDI_XML_FLAVOR;
	public static final ClipboardFormat CLIPBOARD_FORMAT = ClipboardFormat.JEDI_XML;
	public static boolean MAY_CANCEL_EDITOR_ON_EXIT = true;
	private static final String NO_TABLE_CELL_FOUND_AT_CURRENT_POSITION = "No table cell found at current position.";
	private static final String CANNOT_SIGN_DOCUMENT = "Cannot sign document";
	private static final String TABLE_COLUMN_AT_CURRENT_POSITION_CANNOT_BE_REMOVED = "Table column at current position cannot be removed.";
	private static final String TABLE_ROW_AT_CURRENT_POSITION_CANNOT_BE_REMOVED = "Table row at current position cannot be removed.";
	private static final String CANNOT_INSERT_TABLE_COLUMN_AT_CURRENT_POSITION = "Cannot insert table column at current position.";
	private static final String CANNOT_INSERT_TABLE_AT_CURRENT_POSITION = "Cannot insert table at current position.";
	private static final String CANNOT_DELETE_TABLE_AT_CURRENT_POSITION = "Cannot delete table at current position.";
	private static final String CANNOT_INSERT_TABLE_ROW_AT_CURRENT_POSITION = "Cannot insert table row at current position.";
	private static final String CANNOT_DELETE_READONLY_DOCUMENT = "Cannot delete readonly document.";
	private static final String ERROR_MERGE_EXPLAIN_RESULT_FAILED = "MergeExplainResult failed.";
	private static final String ERROR_NOT_IN_MLE_MODE = "Close MLE failed, because the editor is not in mle mode.";
	private static final String CANNOT_WRITE_FILE = "Cannot write file ";
	private static final String ERROR_SAVE_CANCELED = "Save canceled.";
	public static final String OPTION_STORAGE_NAME = "editor";

	EditorView mEditorView;
	private EditorInput mEditorInput;
	private Ruler mHorzRuler;
	private VerticalRuler mVertRuler;
	protected IParagraphDialog mParagraphDialog;
	private ParagraphIndents mCurrentIndents = new ParagraphIndents();
	private IFontDialog mFontDialog;
	private ISearchDialog mSearchDialog;
	private ISearchDialogListener mSearchDialogListener;
	private IFieldDialog mFieldDialog;
	private IHyperlinkDialog mInsertHyperlinkDialog;
	private IBulletSettingsDialog mBulletDialog;
	private IPictureDialog mPictureDialog;
	private IPictureDialog mInlinePictureDialog;
	private ISymbolDialog mSymbolDialog;
	private ITableDialog mTableDialog;
	private ICuaInfoDialog mCuaInfoDialog;

	private CursorShape mCursorShape = CursorShape.DEFAULT_CURSOR;
	private SpellcheckerRunnable mSpellcheck;
	private Recorder mRecorder;
	private volatile ArrayList mListeners;
	private String[] mBausteinSearchFolderRoot = null;
	private String[] mBausteinSearchFolderSelection = null;
	private int mUpdating;
	private int mMaxReloadDocumentTime = MAX_OPEN_DOCUMENT_TIME;

	private SpellcheckerEngineListener mSpellEngineListener = new Editor.SpellcheckerListener();

	private boolean mValidationError = false;

	private boolean mRevalidateBeforeSave = false;

	private boolean mBlacklistError = false;

	private ExplainResult.DoneOption mShowValidationErrorsOverride = ExplainResult.DoneOption.UNDEFINED;

	private DocumentVersion mPreviousVersion;

	private boolean mDirtyFromMle;

	private Document mLastConfigured = null;

	File mEditedFile;

	private IEditorExtension mEditorExtension;

	private IPreviewExtension mPreviewExtension;

	/** Warteschlange für asynchrone Aktionen */
	private final ActionQueue mAsyncActions = new ActionQueue();

	/** arbeitet die oben beschriebene Warteschlange ab */
	private AsyncActionQueueThread mAsyncActionsThread;

	protected FolderAccessRights mAccessRights;

	/** Position, die nach dem Reopen des Editors positioniert werden soll */
	private Point mReopenPosition;

	GlobalSettings mGlobalSettings;

	Map mFontNameAliases;

	EditorOptions mOptions;

	ResourceBundle mResources;

	private boolean mIgnoreChangesOnExit;

	private StyleListUpdater mStyleListUpdater;

	private LayoutListUpdater mLayoutListUpdater;

	private ArrayList<EditorExtensionListener> mExtensionListeners;

	private ArrayList<EditorExplainListener> mExplainListeners;

	private ArrayList<InternalEditorExtensionListener> mInternalExtensionListeners;

	//Flag, ob Editor aus der Standalone-UI aufgemacht wurde
	private boolean mOpenFromStandaloneUI;

	private AutoSaveThread mAutoSaveThread;

	private boolean mPreferImplicitExportFormat;

	private VerticalRulerListener mVerticalRulerListener;

	//Statuszeile 
	protected StatusLine mStatusLine;

	protected StatusLineFont mStatusLineFont;

	protected StatusLineModified mStatusLineModified;

	protected StatusLinePageNumber mStatusLinePageNumber;

	protected StatusLineAccessMode mStatusLineAccessMode;

	protected StatusLineBullets mStatusLineBullets;

	protected StatusLineLabel mStatusLineMessage;

	/** Aktionen, die im MLE-Modus gesperrt sind */
	private static final HashMap DISABLED_MLE_ACTIONS = new HashMap<>();

	private final HashSet mForbiddenEditorActions = new HashSet<>();

	/**
	 * Undo and redo are enabled or disabled to match the undo manager's state.
	 */
	private UndoManagerListener mUndoListener = new UndoManagerListener() {
		@Override
		public void undoStateChanged(UndoManager sender, boolean state) {
			enableAction(EditorAction.UNDO, null, state);
		}

		@Override
		public void redoStateChanged(UndoManager sender, boolean state) {
			enableAction(EditorAction.REDO, null, state);
		}
	};

	/**
	 * Every change of the modified flag, in either direction, re-evaluates all actions.
	 */
	private DocumentModifiedListener mModifiedListener = new DocumentModifiedListener() {
		@Override
		public void documentModified(Document document, boolean modified) {
			updateActions();
		}
	};

	private MTextDocumentWriter6Configuration mWriterConfiguration;

	private HyphenationEngine mHyphenationEngine;

	private SpellcheckerEngine mSpellcheckerEngine;

	private boolean mDocumentStructureVisible = false;

	private boolean mBookmarkListVisible = false;

	private IEditorViewListener mEditorViewListener = new IEditorViewListener() {
		@Override
		public void reformatFinished(EditorView editorView) {
			updateActions();
		}

		@Override
		public void insertionPointPositionsChanged(EditorView source, InsertionPointPositionInfo[] positions) {
			// The vertical ruler may not exist yet, so it is checked when the runnable runs rather
			// than when the positions arrive.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (mVertRuler != null) {
						mVertRuler.setInsertionPoints(positions);
					}
				}
			};
			SwingUIUpdate.modifyUI(r, false, true);
		}
	};

	private ISpellcheckDialog mSpellCheckDialog;

	protected int mLastImgUnderCursorOffset;

	protected PositionsMap mPositionsMap;

	private boolean mExplaining;

	private boolean mOnCloseExecuting;

	private HashMap<String, HashMap<String, Object>> mAttachmentMap;

	static final int[] ZOOM_LEVELS;

	private static final ElementType[] ALL_ELEMENTS;

	private static final String[] ALL_ELEMENTS_OPTION_NAMES;

	private final ActionState mActionState = new ActionState();

	private boolean mUpdatingActions;

	private boolean mDisposed;

	private static final String VERSION_UNKNOWN = "<unknown>";

	private ArrayList<ResourceInfo> mDoneModels;

	private ResourceInfo mOnCloseDoneModel;

	private InplaceEditor mAnnotationEditor;

	private Boolean mExitAfterMLE;

	private boolean mModelParagraphEditing;

	private boolean mMouseInputEnabled = true;

	static {
		// The map is only used for its keys. Every value is null.
		DISABLED_MLE_ACTIONS.put(EditorAction.EXPLAIN, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXPLAIN_BY_INDEX, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXPLAIN_CURRENT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXPLAIN_IN_DOCUMENT_STRUCTURE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXPLAIN_INSERTION_POINT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.NEW, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.INSERT_MODELS, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.INSERT_MODEL_DIALOG, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.OPEN_DIALOG, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.REFRESH, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.SAVE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.DELETE_DOCUMENT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.PRINT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.PRINT_DIALOG, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.PRINT_LOCAL_OMS, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.PRINT_REMOTE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.PREVIEW, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.INSERT_SIGNATURE_DIALOG, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.DELETE_CURRENT_MODEL, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.DELETE_IN_DOCUMENT_STRUCTURE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.RESOLVE_IN_DOCUMENT_STRUCTURE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.RESOLVE_ALL_IN_DOCUMENT_STRUCTURE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.RESOLVE_ALL_CURRENT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.RESOLVE_ALL_MODELS, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.RESOLVE_CURRENT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.RESOLVE_VARIABLE, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.SAVE_AS, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXPORT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.IMPORT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.IMPORT_CONTENT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.PDF_EXPORT, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXECPROC, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXECCOMMAND, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXECPROCDLG, null);
		DISABLED_MLE_ACTIONS.put(EditorAction.EXECUTE_PROGRAM, null);
		// Each default procedure of the application toolbar and the Extras menu is also entered as
		// EXECPROC together with its action data, so these parametrized calls are blocked in MLE
		// mode as well as plain EXECPROC.
		for (int i = 0; i < DefaultProcedureActionData.APP_TOOLBAR_ACTIONS.length; i++) {
			DISABLED_MLE_ACTIONS.put(new ParametrizedEditorAction(EditorAction.EXECPROC,
					DefaultProcedureActionData.APP_TOOLBAR_ACTION_DATA[i]), null);
		}
		for (int i = 0; i < DefaultProcedureActionData.MENU_EXTRAS_ACTIONS.length; i++) {
			DISABLED_MLE_ACTIONS.put(new ParametrizedEditorAction(EditorAction.EXECPROC,
					DefaultProcedureActionData.MENU_EXTRAS_ACTION_DATA[i]), null);
		}
		// Zoom steps in ascending order.
		ZOOM_LEVELS = new int[] { 50, 80, 100, 130, 150 };
		// ALL_ELEMENTS and ALL_ELEMENTS_OPTION_NAMES are parallel arrays: index i pairs an element
		// type with its option name. Both must keep the same length and order.
		ALL_ELEMENTS = new ElementType[] { ElementType.COMMAND, ElementType.MODEL_MARK, ElementType.PARAGRAPH,
				ElementType.VARIABLE };
		ALL_ELEMENTS_OPTION_NAMES = new String[] { "ShowFields", "ShowModelNames", "ShowParagraphMarks",
				"ShowVariables" };
	}

	public boolean isPreferImplicitExportFormat() {
		return mPreferImplicitExportFormat;
	}

	public void setPreferImplicitExportFormat(boolean preferImplicitExportFormat) {
		mPreferImplicitExportFormat = preferImplicitExportFormat;
	}

	public boolean isIgnoreChangesOnExit() {
		return mIgnoreChangesOnExit;
	}

	public void setIgnoreChangesOnExit(boolean ignoreChangesOnExit) {
		mIgnoreChangesOnExit = ignoreChangesOnExit;
	}

	Editor(UI ui, DocumentUserInformationProvider userInformation, DialogFactory dialogFactory,
			PositionsMap positionsMap, MTextClient client) throws ConfigurationException, IOException {
		// The positions map is assigned only after the whole delegated constructor has run, so it
		// is still null during that construction.
		this(ui, userInformation, dialogFactory, client);
		mPositionsMap = positionsMap;
	}

	Editor(UI ui, DocumentUserInformationProvider userInformation, DialogFactory dialogFactory,
			MTextClient client) throws ConfigurationException, IOException {
		super(dialogFactory, ui, userInformation, client);
		// Resources are loaded for the UI's locale.
		mResources = ResourceBundle.getBundle(EditorComponentResource.class
				.getName(), ui.getLocale());
		mOptions = new EditorOptions();

		final Device device = getDevice();
		// Only a Swing screen device is registered for option changes. Other devices are not told
		// when options change.
		if (device instanceof SwingScreenDevice) {
			mOptions.addOptionsListener((SwingScreenDevice)device);
		}

		mGlobalSettings = ui.getGlobalSettings(client);

		mFontNameAliases = ui.getFontNameAliases(client);
		String encoding = getConfiguration().getEncoding();

		// Documents are written with the configured encoding and with CRLF as the line separator.
		mWriterConfiguration = new MTextDocumentWriter6Configuration(encoding,
																															getGlobalSettings(),
																															"\r\n");

		ui.addFavouritesLoadedListener(this);
		mHyphenationEngine = ui.createHyphenationEngine();

		mSpellcheckerEngine = new MSpellSpellcheckerEngine(ui);
		mSpellcheckerEngine.addSpellcheckerEngineListener(mSpellEngineListener);

		loadOptions(getOptionStorage());

		// Debug-Mode erkennen
		boolean debug = "true".equals(System.getProperty("dorrevia.env.debug"));
		// With the system property dorrevia.env.debug set to exactly "true", the timeout is switched
		// off (-1) and the option is not read at all.
		if (debug) { // no timeout when debugging
			mMaxReloadDocumentTime = -1;
		}
		else { // use Options-Value as timeout
			mMaxReloadDocumentTime = mOptions.getMaxDocumentOpenTime();

			// The option is read in seconds. Any value below 1 switches the timeout off by storing
			// -1, and anything else is converted to milliseconds, so 30 becomes 30000.
			if (mMaxReloadDocumentTime < 1) { // 0 -> disable timeout
				mMaxReloadDocumentTime = -1;
			}
			else { // value in seconds -> convert it to millis
				mMaxReloadDocumentTime = mMaxReloadDocumentTime * 1000;
			}
		}

		mAttachmentMap = new HashMap<>();

		registerExtensionListeners();
	}

	public MTextRawDocumentWriter createRawWriter() {
		return getUI().createRawWriter(mWriterConfiguration);
	}

	private OptionStorage getOptionStorage() {
		OptionStorage stg = getUI().getOptionStorage();

		// Editor options live in the "editor" sub-storage of the UI's option storage.
		return stg.getSubStorage(OPTION_STORAGE_NAME);
	}

	private void loadOptions(OptionStorage stg) {
		if (!isWorkbenchMode()) {
			mOptions.getOption("ShowVariables")
					.setPersistent(false);
		}
		// ShowVariables is marked non-persistent before loading, outside workbench mode, so its
		// stored value is not applied there.
		mOptions.load(stg);
		// This runs after load, so fields start hidden whatever the storage holds.
		mOptions.setShowFields(false);
	}

	protected boolean isWorkbenchMode() {
		return false;
	}

	void debugDocumentContent(final String message) {
	}

	/**
	 * This needs a shown document: d is dereferenced without a null check. Level 2 is used for the
	 * inconsistency message, level 0 for the others.
	 */
	private void performDebugDocumentContent(String message) {
		Document d = getDocument();
		if (message != null)
			Debug.message(message, 0);
		Debug.message("Document size is " + d.getLength(), 0);

		d.debugDocumentContent();
		if (!d.checkDocumentConsistency()) {
			Debug.message("Document is inconsistent!", 2);
		}
	}

	void setView(EditorView editorView) {
		// Listener and hyphenation engine are taken off the old view first, so the replaced view
		// no longer reports to this editor. Passing null leaves the editor without a view, and
		// getDocument then returns null.
		if (mEditorView != null) {
			mEditorView.removeEditorViewListener(mEditorViewListener);
			mEditorView.setHyphenationEngine(null);
		}
		mEditorView = editorView;
		if (mEditorView != null) {
			// The engine is set before the listener is added, so the view already has it when it
			// first reports back.
			mEditorView.setHyphenationEngine(mHyphenationEngine);
			mEditorView.addEditorViewListener(mEditorViewListener);
		}
	}

	void setInput(EditorInput editorInput) {
		mEditorInput = editorInput;
	}

	EditorView getEditorView() {
		return mEditorView;
	}

	public EditorInput getEditorInput() {
		return mEditorInput;
	}

	/**
	 * Returns null when there is no view or no document.
	 */
	public UndoManager getUndoManager() {
		Document doc = getDocument();
		return doc == null ? null : doc.getUndoManager();
	}

	/**
	 * Null whenever no view is set. Callers must handle that.
	 */
	public Document getDocument() {
		return mEditorView == null ? null : mEditorView.getDocument();
	}

	/**
	 * Liefert den Namen des aktuellen Dokuments
	 */
	public DocumentName getDocumentName() {
		// Null when no document is shown.
		Document document = getDocument();
		return document == null ? null : document.getName();
	}
}
