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
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Hyperlink;
import de.dorrevia.mtext.editor.model.HyperlinkMarker;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.LinkStyle;
import de.dorrevia.mtext.editor.model.Signature;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InteractiveFieldHandler;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.LocalVariableValue;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ModelMarkInfo;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.PositionInfo;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.util.MultiProperties;
import java.io.FileInputStream;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.model.DocumentModelWriter;
import de.dorrevia.mtext.editor.model.FormattingObjectsWriter;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.OpenDocumentWriter;
import de.dorrevia.mtext.editor.model.PreviewReaderException;
import de.dorrevia.mtext.editor.ui.dialog.IChangeUserPasswordDialog;
import de.dorrevia.mtext.editor.ui.dialog.IFavouritesDialogListener;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.util.StringUtilities;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.ModelVisitor;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.ui.dialog.IMessageDialog;
import de.dorrevia.mtext.editor.view.IncrementalFormatter;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.model.DocumentTreeWalker;
import de.dorrevia.mtext.editor.model.HyphenationMarkType;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.MTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.Variable;
import java.io.CharArrayReader;
import java.io.Reader;
import java.util.Arrays;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletStyleUtil;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.ParagraphBox;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.dialog.AttachmentDialogOptions;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import java.awt.Window;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.attachment.AttachmentContentProvider;
import de.dorrevia.mtext.api.editor.attachment.AttachmentContext;
import de.dorrevia.mtext.api.editor.attachment.AttachmentEditingService;
import de.dorrevia.mtext.api.editor.attachment.AttachmentInsertionService;
import de.dorrevia.mtext.api.editor.attachment.AttachmentProperties;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider2;
import de.dorrevia.mtext.api.editor.attachment.AttachmentValidationService;
import de.dorrevia.mtext.docstore.resource.ImageResource;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.StringTokenizer;
import javax.xml.transform.stream.StreamSource;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.InvalidCommandNestingException;
import de.dorrevia.mtext.editor.model.InvalidMTextCommandException;
import de.dorrevia.mtext.editor.model.SearchOptions;
import de.dorrevia.mtext.editor.ui.dialog.DocumentProperties;
import de.dorrevia.mtext.editor.ui.dialog.IBausteinDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.ImportFileDialogCallback;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.Selectable;
import java.net.URISyntaxException;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.FieldElement;
import de.dorrevia.mtext.editor.model.MTextDateFormat;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues;
import de.dorrevia.mtext.editor.ui.dialog.ColumnsDialogInput;
import de.dorrevia.mtext.editor.ui.dialog.ColumnsDialogResults;
import de.dorrevia.mtext.editor.ui.dialog.IConfigurationDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.TriState;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues.CellSide;
import de.dorrevia.mtext.editor.ui.dialog.CellSettings;
import de.dorrevia.mtext.editor.ui.dialog.CellSpacing;
import de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog;
import de.dorrevia.mtext.editor.view.TableCellView;
import java.util.EnumSet;
import java.util.Map.Entry;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.FieldEvaluationException;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.NoCaseCorrectionMarker;
import de.dorrevia.mtext.editor.model.TableSelectionMetadata;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.editor.model.MTextExplainCanceledException;
import de.dorrevia.mtext.editor.model.MleMarkEnd;
import de.dorrevia.mtext.editor.model.ParentedElement;
import de.dorrevia.mtext.editor.view.ViewFactoryColors;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.ui.dialog.IOpenDialog;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import java.io.FileNotFoundException;
import de.dorrevia.mtext.api.editor.EditorExtensionServiceProvider;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.util.options.Option;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.api.editor.ExportFormat;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.editor.ui.dialog.ISaveAsDialog;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.LocalDataProvider;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider;
import de.dorrevia.mtext.format.util.SpecialCharacterEscaper;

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

  /**
   * The old document is closed before the new one is set. If closing throws, the new document is
   * never set and the exception propagates.
   */
  public final void setDocument(Document document, FolderAccessRights rights,
    final boolean showDialog) throws OperationFailedException
  {
    Document oldDocument = getDocument();
    DocumentName oldName = null;
    if (oldDocument != null)
    {
      oldName = oldDocument.getName();
      try
      {
        // The last argument is true when the same document is being set again.
        fireDocumentClosed(oldDocument, showDialog, document == oldDocument);
      }
      catch (final OperationFailedException e)
      {
        // Only open error dialog for error here...
        if (e.isShowError())
        {
          errorMessage(e.getLocalizedMessage(), "errorclosingdocument.htm", e
            .getMessageType());
          // The error dialog has already been shown, so the flag is cleared to keep callers from
          // showing it a second time.
          e.setShowError(false);
        }
        throw e;
      }
    }
    internalSetDocument(document, rights);
    if (document != null)
    {
      fireDocumentOpened(document, document == oldDocument);
      // This fires whenever a document replaces any previous one, not only when the same document
      // is reopened.
      if (oldName != null)
      {
        fireOnDocumentReopen(oldName, document.getName());
      }
    }

  }

  /**
   * Moves listeners and per-document state to the new document. A null document leaves no rights
   * and skips spellcheck, done models and action setup.
   */
  void internalSetDocument(Document document, FolderAccessRights rights)
  {
    Document prev = getDocument();
    if (prev != null)
    {
      // The previous document must be detached, or it would keep triggering undo and updateActions
      // callbacks here.
      prev.getUndoManager().removeUndoManagerListener(mUndoListener);
      prev.removeDocumentModifiedListener(mModifiedListener);
      disposeAutoSaveThread();
    }
    if (document != mLastConfigured)
    {
      // Document has been changed. Force reconfigure of view.
      mLastConfigured = null;
    }
    if (document == null)
    {
      mAccessRights = AccessRights.NO_RIGHTS;
      return;
    }
    mAccessRights = rights;
    document.getUndoManager().addUndoManagerListener(mUndoListener);
    document.addDocumentModifiedListener(mModifiedListener);

    // Starten des Rechtschreibpruefungsthreads
    if (mSpellcheck != null)
    {
      // At most one spellcheck runs at a time. The old one is terminated before a new one is
      // created for this document.
      mSpellcheck.terminate();
      mSpellcheck = null;
    }
    // mSpellcheckerEngine must be set before any document is assigned.
    if (mSpellcheckerEngine.isInitialized())
    {
      mSpellcheck = new SpellcheckerRunnable(document, mSpellcheckerEngine);
      // Initialization of spelling engine can be slow - to not block
      // UI which document is being opened, initialize engine outside 
      // UI thread.
      Runnable r = new Runnable()
      {
        public void run()
        {
          Thread spellingThread = new Thread(null, mSpellcheck, "Editor Background Worker - Spellcheck");
          spellingThread.setDaemon(true);
          // The spellcheck thread runs one step below the priority of the thread that starts it.
          spellingThread.setPriority(spellingThread.getPriority() - 1);
          spellingThread.start();
        }
      };
      EventQueue.invokeLater(r);
    }
    else
    {
      // Without an initialized engine, online spelling is switched off so the document does not
      // expect spellcheck results.
      document.setOnlineSpelling(false);
    }

    document.setAllowParagraphEditing(mModelParagraphEditing);

    // Lade alle Model-Beschreibungen f√ºr das geladene Dokument
    loadDoneModels(document);

    // Setting up the bookmark listener
    setupBookmarkListener(document);

    boolean removeDoc = mAccessRights
      .isPermissionGranted(AccessPermission.REMOVE_DOCUMENTS);
    boolean printDoc = mAccessRights
      .isPermissionGranted(AccessPermission.PRINT_DOCUMENTS);
    enableAction(EditorAction.PRINT, null, printDoc);
    enableAction(EditorAction.PRINT_DIALOG, null, printDoc);
    enableAction(EditorAction.PRINT_REMOTE, null, printDoc);
    enableAction(EditorAction.PREVIEW, null, printDoc);
    enableAction(EditorAction.PDF_EXPORT, null, printDoc);
    enableAction(EditorAction.PRINT_LOCAL_OMS, null, printDoc);
    // The document-structure actions always start disabled for a newly set document.
    enableAction(EditorAction.EXPLAIN_IN_DOCUMENT_STRUCTURE, null, false);
    enableAction(EditorAction.DELETE_IN_DOCUMENT_STRUCTURE, null, false);
    enableAction(EditorAction.RESOLVE_IN_DOCUMENT_STRUCTURE, null, false);
    enableAction(EditorAction.RESOLVE_ALL_IN_DOCUMENT_STRUCTURE, null, false);
    // Deleting needs both the REMOVE_DOCUMENTS right and an unprotected document.
    enableAction(EditorAction.DELETE_DOCUMENT, null, removeDoc
      && !document.isProtected());
    // Signature insertion is decided once, for position 0, and is not re-checked per caret
    // position here.
    boolean maySign = document.isOperationAllowed(
      0,
      DocumentOperation.INSERT_SIGNATURE, null);
    final EditorAction [] actions =
    {
      EditorAction.INSERT_SIGNATURE, EditorAction.INSERT_SIGNATURE_DIALOG
    };
    for (EditorAction action: actions)
    {
      enableAction(action, null, maySign);
    }

  }

  abstract void setupBookmarkListener(Document document);
  
  // Method for loading done and onClose models
  private void loadDoneModels(Document document)
  {
    mDoneModels = new ArrayList<ResourceInfo>();
    mOnCloseDoneModel = null;
    ArrayList<ResourceInfo> allDoneModels = new ArrayList<ResourceInfo>();
    String state = document.getUserDefinedProperties().getProperty(
      "Metadata.State");
    if (state != null && state.length() > 0)
    {
      try
      {
        // Get all done models that exist for current document state
        getResourceProvider().listResources(allDoneModels, document.getBase(),
          KernelConstants.formatDoneModelNamePrefix(state),
          ResourceType.MODEL, null, true, getUI().getLocale());
        // Sort list according to name
        Collections.sort(allDoneModels, new Comparator<ResourceInfo>()
          {
            public int compare(ResourceInfo o1, ResourceInfo o2)
            {
              return o1.getName().getName().compareTo(o2.getName().getName());
            }
          }
        );

        // Remove duplicate named models.
        HashMap<String, DocumentName> included = new HashMap<String, DocumentName>();
        for (ResourceInfo resourceInfo: allDoneModels)
        {
          DocumentName currentFullName = resourceInfo.getFullName();
          String name = currentFullName.getName();
          if (included.containsKey(name))
          {
            DocumentName previous = included.get(name);
            FolderName previousBase = previous.getFolderName().getProjectFolder();
            FolderName currentBase = currentFullName.getFolderName().getProjectFolder();
            // Same-named models from different projects are dropped without a message. Only
            // same-project clashes are logged.
            if (previousBase.equals(currentBase))
            {
              Debug.message(MessageFormat.format(
                "Two done models with the same name found in the same " +
                "project. Only \"{0}\" will be used, \"{1}\" will be discarded.",
                previous, currentFullName), 3);
            }
          }
          else
          {
            mDoneModels.add(resourceInfo);
            included.put(name, currentFullName);
          }
        }
      }
      catch (ProviderException e)
      {
        // After a provider failure the list may be partly filled. The on-close lookup and the UI
        // update still run on whatever was added.
        Debug.reportException("Failed to read done model list", e);
      }
      String onClose = KernelConstants.formatOnCloseModelName(state);
      for (int i = 0; i < mDoneModels.size(); i++)
      {
        ResourceInfo modelInfo = mDoneModels.get(i);
        DocumentName modelName = modelInfo.getName();
        if (modelName.getName().equals(onClose))
        {
          mOnCloseDoneModel = modelInfo;
          // The on-close model is kept apart from the shown list. Only the first match is taken.
          mDoneModels.remove(i);
          break;
        }
      }
    }
    showDoneModelsUI(mDoneModels);
  }

  abstract void showDoneModelsUI(List<ResourceInfo> doneModels);

  /**
   * Return the caret of the underlying edit control.
   *
   * @return The caret.
   */
  public Caret getCaret()
  {
    return mEditorInput.getCaret();
  }

  public FontManager getFontManager()
  {
    return getUI().getFontManager();
  }

  private void performFontDialog()
  {
    // The dialog is created lazily and reused. It is re-initialized on every call with the current
    // insertion font.
    if (mFontDialog == null)
    {
      mFontDialog = getDialogFactory().newFontDialog(getWindow(),
        isWorkbenchMode());
    }
    mFontDialog.initialize(getGlobalSettings(), mFontNameAliases,
      getCaret().getInsertionFont());
    if (mFontDialog.execute() == 1)
    {
      ExtendedFontInformation font = mFontDialog.getResult();
      setSelectionFont(font);
    }
  }

  private void performInsertTableDialog() throws OperationFailedException
  {
    if (mTableDialog == null)
    {
      mTableDialog = getDialogFactory().newTableDialog(getWindow());
    }
    if (mTableDialog.execute() == 1)
    {
      // X holds the column count and Y the row count. A zero in either means no table is inserted.
      Point p = new Point(mTableDialog.getColumnCount(), mTableDialog
        .getRowCount());
      if (p.getX() > 0 && p.getY() > 0)
      {
        performInsertTable(p);
      }
    }
  }

  /**
   * Set the paragraph style of the selected text.
   *
   * @param styleName The name of the style.
   */
  private void setSelectionStyle(String styleName)
  {
    Document document = getDocument();
    ParagraphStyle style = document.getStyle(styleName);
    if (style != null)
    {
      Caret caret = getCaret();
      // The updater is reset before the style changes. An unknown style name changes nothing.
      mStyleListUpdater.reset();
      caret.setSelectionStyle(style);
    }
  }

  /**
   * Set the character font of the selected text.
   *
   * @param font The font.
   */
  private void setSelectionFont(ExtendedFontInformation font)
  {
    Caret caret = getCaret();
    Iterator it = caret.getActiveRangeIterator();
    while (it.hasNext())
    {
      Point range = (Point) it.next();
      getDocument().setFontAt(
        range.getX(),
        range.getY(),
        font,
        0xfef & (4095 - font.getUndefinedAttributes()), true);
    }
    caret.setInsertionFont(font);
  }

  /**
   * Set/reset an attribute (bold, italic, ...)
   *
   * @param attribute A Font attribute.
   * @see FontInformation#clearStyles(int)
   */
  private void setSelectionFontAttribute(int attribute)
  {
    Caret caret = getCaret();

    Document document = getDocument();
    FontInformation font = caret.getInsertionFont();

    // The toggle state comes from the insertion font, not the selected text. Every range then gets
    // the same new state.
    if ((font.getStyle() & attribute) > 0)
    {
      font.clearStyles(attribute);
    }
    else
    {
      font.setStyles(attribute);
    }

    Iterator it = caret.getActiveRangeIterator();
    while (it.hasNext())
    {
      Point range = (Point) it.next();
      document.setFontAt(range.getX(), range.getY(), font, attribute, true);
    }
    caret.setInsertionFont(font);

    // bookmark attribute
    if (attribute == 128)
    {
      refreshBookmarkList(document);
    }
  }

  private void performInsertNamedBookmark()
  {
    final Caret caret = getCaret();
    // The position is taken before the dialog opens, so it refers to the selection at the time of
    // the call.
    int pos = caret.isSomethingSelected() ?
        caret.getSelectionStart() : caret.getDocumentPosition();
    StringBuffer bookmarkName = new StringBuffer();
    if (getDialogFactory().inputQuery("isertnamedbookmarkdialog.htm", getWindow(),
      formatMessage("BOOKMARK_NAME_DIALOG_TITLE"),
      formatMessage("BOOKMARK_NAME_DIALOG_TEXT"), bookmarkName))
    {
      if (bookmarkName.length() > 0)
      {
        final Document document = getDocument();
        // The attribute change and the bookmark insert form one undo step. endUpdate runs even if
        // either throws.
        document.getUndoManager().beginUpdate();
        try
        {
          setSelectionFontAttribute(128);
          FontData font = getFontManager().getFont(caret.getInsertionFont());
          font = font.getModifiedStyle(128, 0);
          document.insertNamedBookmark(pos, bookmarkName.toString(), font, true);
        }
        finally
        {
          document.getUndoManager().endUpdate();
        }
      }
    }
  }

  private void setSelectionFontName(String name)
  {
    Caret caret = getCaret();
    FontInformation font = caret.getInsertionFont();
    String previousFont = font.getMTextName();
    // If the name is unchanged, the ranges are not rewritten, but the insertion font is still set
    // again.
    if (previousFont == null || !previousFont.equals(name))
    {
      // mFontNameAliases must be non-null here. A name without an alias is used as given.
      String fontName = (String) mFontNameAliases.get(name);
      if (fontName == null)
      {
        fontName = name;
      }
      font.setFontNames(fontName, fontName, name);
      font.clearStyles(512);
      font.setDensity(0);
      Iterator it = caret.getActiveRangeIterator();
      while (it.hasNext())
      {
        Point range = (Point) it.next();
        getDocument().setFontAt(range.getX(), range.getY(), font,
          512, true);
      }
    }
    caret.setInsertionFont(font);
  }

  private void setSelectionFontSize(Number size)
  {
    Caret caret = getCaret();
    FontInformation font = caret.getInsertionFont();
    double previousSize = font.getPointSize();
    double newSize = size.doubleValue();
    // A size of zero or below is ignored completely, and the insertion font is left alone.
    if (newSize <= 0)
    {
      return;
    }
    font.setPointSize(newSize);
    // Line spacing and density are reset even when the size is unchanged. Only the rewrite of the
    // ranges depends on the size changing.
    font.setLineSpacing(0);
    font.setDensity(0);
    if (previousSize <= 0 || previousSize != newSize)
    {
      Iterator it = caret.getActiveRangeIterator();
      while (it.hasNext())
      {
        Point range = (Point) it.next();
        getDocument().setFontAt(range.getX(), range.getY(), font, 0, true);
      }
    }
    caret.setInsertionFont(font);
  }

  void setAlignment(ParagraphAlign alignment)
  {
    getCaret().setSelectionAlignment(alignment);
  }

  public AbstractRuler getHorizontalRuler()
  {
    return mHorzRuler;
  }

  void setHorizontalRuler(Ruler value)
  {
    mHorzRuler = value;
  }

  VerticalRuler getVerticalRuler()
  {
    return mVertRuler;
  }

  void setVerticalRuler(VerticalRuler value)
  {
    if (mVertRuler != null)
    {
      // The listener is moved from the old ruler to the new one so that only the current ruler
      // reports changes.
      mVertRuler.removeVerticalRulerListener(getVerticalRulerListener());
    }
    mVertRuler = value;
    if (value != null)
    {
      mVertRuler.addVerticalRulerListener(getVerticalRulerListener());
      if (mEditorView != null)
      {
        // The current insertion positions are pushed right away so the new ruler matches the view
        // without waiting for the next caret move.
        mEditorViewListener.insertionPointPositionsChanged(mEditorView,
          mEditorView.getInsertionPointPositions());
      }
    }
  }

  public ActionQueue.Action performActionAsync(EditorAction action, Object data)
  {
    boolean recording = isRecording();
    if (recording && action.isRecordable())
    {
      mRecorder.recordPerformActionAsync(action, data);
    }
    // The lock makes sure only one consumer thread is started, however many callers push at the
    // same time.
    synchronized (mAsyncActions)
    {
      if (mAsyncActionsThread == null)
      {
        mAsyncActionsThread = new AsyncActionQueueThread(mAsyncActions);
        mAsyncActionsThread.start();
      }
    }
    ActionQueue.Action result = mAsyncActions.push(action, data);
    if (recording && action.isRecordable())
    {
      // leaveMethod closes the recording opened above. It runs only when recording is on and the
      // action is recordable.
      mRecorder.leaveMethod();
    }
    return result;
  }

  abstract void safePerformAction(final AbstractUIAction action, final Object data);

  public Object performAction(EditorAction action, Object data)
    throws OperationFailedException
  {
    // In MLE mode the operation-in-progress check is skipped.
    return performAction(action, data, !isMleMode());
  }

  public void performUIThreadAction(final EditorAction action, final Object data,
    final boolean checkOperationInProgress)
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          // Failures are reported here and never thrown to the caller of performUIThreadAction.
          performAction(action, data, checkOperationInProgress && !isMleMode());
        }
        catch (OperationFailedException e)
        {
          if (e.isShowError())
          {
            Debug
              .reportException("Operation failed. (" + action.toString() + ")", e);
            errorMessage(e.getLocalizedMessage(), "unknownerror.htm", e
              .getMessageType());
          }
        }
        catch (Exception ex)
        {
          Debug.reportException("Operation failed. (" + action.toString() + ")",
            ex);
          String msg = ex.getLocalizedMessage();
          if (msg == null)
          {
            // Some exceptions have no message, so toString() keeps the error dialog from being
            // empty.
            msg = ex.toString();
          }
          errorMessage(msg, "unknownerror.htm");
        }
      }
    };
    SwingUIUpdate.modifyUI(r, false, true);
  }

  public Object performAction(EditorAction action, Object data,
    boolean checkOperationInProgress)
    throws OperationFailedException
  {
    return performAction(action, data, checkOperationInProgress, false);
  }

  public Object performAction(EditorAction action, Object data,
    boolean checkOperationInProgress, boolean force)
    throws OperationFailedException
  {
    // Each action first restores the permanent status message and replaces any transient one.
    setStatusMessage(getPermanentStatusMessage());
    if (checkOperationInProgress && isEditorUpdating())
    {
      getEditorInput().beep();
      // Diese Variante wird nur in der Nachricht der Exception
      // niedergelegt.
      throw new OperationAbortedException(
          "Operations in progress, cannot perform action. ",
          formatMessage("ERROR_OPERATION_IN_PROGRESS"));
    }
    // force skips the enabled check. A disabled action returns null, the same as an action whose
    // result is null.
    if (force || isActionEnabled(action, data))
    {
      Object result = internalPerformAction(action, data);
      // This runs only after internalPerformAction returns normally.
      afterPerformAction(action, data, result);
      return result;
    }
    return null;
  }

  private boolean isEditorUpdating()
  {
    Document document = getDocument();
    if (isUpdating() || (document != null && document.isUpdating()))
    {
      return true;
    }
    return false;
  }

  boolean isOperationInProgress()
  {
    // In MLE mode this is always false, which matches performAction skipping the check there.
    if (isEditorUpdating() && !isMleMode())
    {
      return true;
    }
    return false;
  }

  abstract void afterPerformAction(final EditorAction action, final Object data,
    final Object result);

	/**
	 * Runs one editor action by its ident and returns its result, or null for actions without one.
	 * Recordable actions are recorded before they run, so an action that fails is still recorded.
	 * A RuntimeException or NoClassDefFoundError comes back as an OperationFailedException, while
	 * an OperationFailedException thrown by a perform method passes through unchanged. Unknown
	 * idents do nothing but still go through recording and the availability refresh.
	 */
	private Object internalPerformAction(EditorAction action, Object actionParam) throws OperationFailedException {
		// The recording state is read once, so the finally block calls leaveMethod only when
		// recordPerformAction ran, even if this action starts or stops recording.
		boolean recording = isRecording();

		if (recording) {
			if (action.isRecordable()) {
				mRecorder.recordPerformAction(action, actionParam);
			}
		}

		// value handed back to the caller; stays null for actions without a result
		Object result = null;
		try {
			// dispatch on the numeric ident of the editor action
			switch (action.getIdent()) {
			// The attribute values passed here are single-bit flags that do not follow the ident
			// order (3 gives 4, 4 gives 256). Keep each pairing as it stands.
			case 1:
				setSelectionFontAttribute(1);
				break;
			case 2:
				setSelectionFontAttribute(2);
				break;
			case 3:
				setSelectionFontAttribute(4);
				break;
			case 4:
				setSelectionFontAttribute(256);
				break;
			case 5:
				setSelectionFontAttribute(128);
				break;
			case 7:
				setSelectionFontAttribute(64);
				break;
			case 8:
				setSelectionFontAttribute(32);
				break;
			case 9:
				getEditorInput().undo();
				break;
			case 10:
				getEditorInput().redo();
				break;
			case 11:
				performClipboardCut();
				break;
			case 12:
				performClipboardCopy();
				break;
			case 13:
				performClipboardPaste();
				break;
			case 14:
				getEditorInput().paste(PasteOption.PLAIN, isInsertImagesAllowed());
				break;
			case 15:
				getEditorInput().paste(PasteOption.FORMATED, isInsertImagesAllowed());
				break;
			case 16:
				checkParamType(action, actionParam, String.class);
				setSelectionFontName((String) actionParam);
				break;
			case 17:
				// Unlike most cases, a parameter of the wrong type is silently ignored here
				// instead of failing.
				if (actionParam instanceof Number) {
					setSelectionFontSize((Number) actionParam);
				}
				break;
			case 18:
				setAlignment(ParagraphAlign.ALIGN_LEFT);
				break;
			case 19:
				setAlignment(ParagraphAlign.ALIGN_RIGHT);
				break;
			case 20:
				setAlignment(ParagraphAlign.ALIGN_JUSTIFY);
				break;
			case 21:
				setAlignment(ParagraphAlign.ALIGN_CENTER);
				break;
			case 22:
				checkParamType(action, actionParam, Double.class);
				performSetZoom((Double) actionParam);
				break;
			case 23:
				performZoom(true);
				break;
			case 24:
				performZoom(false);
				break;
			case 25:
				performNewDocument();
				break;
			case 26:
				// With no parameter the plain save runs. Any other parameter must be
				// EditorActionSaveData.
				if (actionParam == null) {
					performSave();
				} else {
					checkParamType(action, actionParam, EditorActionSaveData.class);
					performSave((EditorActionSaveData) actionParam);
				}
				break;
			case 27:
				checkParamType(action, actionParam, StorageOperationParameters.class);
				performSaveAs((StorageOperationParameters) actionParam);
				break;
			case 28:
				if (actionParam == null) {
					performExport();
				} else {
					checkParamType(action, actionParam, ExportFileInformation.class);
					performExport((ExportFileInformation) actionParam, true);
				}
				break;
			case 30:
				checkParamType(action, actionParam, EditorActionOpenData.class);
				performOpen((EditorActionOpenData) actionParam);
				break;
			case 31:
				performOpenDialog();
				break;
			case 32:
				checkParamType(action, actionParam, EditorActionOpenData.class);
				performReopen((EditorActionOpenData) actionParam);
				break;
			case 33:
				if (actionParam instanceof ExplainData) {
					ExplainData e = (ExplainData) actionParam;
					result = performExplain(e.getModelsToExplain(), e.isForceDocumentRefresh());
				} else {
					checkParamType(action, actionParam, int[].class);
					result = performExplain((int[]) actionParam, false);
				}
				break;
			case 34:
				if (actionParam instanceof ExplainData) {
					ExplainData e = (ExplainData) actionParam;
					result = performExplainByIndex(e.getModelsToExplain(), e.isForceDocumentRefresh());
				} else {
					checkParamType(action, actionParam, int[].class);
					result = performExplainByIndex((int[]) actionParam, false);
				}
				break;
			case 35:
				performFontDialog();
				break;
			case 36:
				performSearchDialog();
				break;
			case 37:
				checkParamType(action, actionParam, PrintCommandParameters.class);
				// The print dialog is shown only when no parameters are passed and the UI options
				// ask for printing with a dialog.
				performPrint((PrintCommandParameters) actionParam,
						actionParam == null && getUI().internalGetUIOptions().isPrintWithDialog());
				break;
			case 38:
				checkParamType(action, actionParam, PrintCommandParameters.class);
				performPrint((PrintCommandParameters) actionParam, true);
				break;
			case 39:
				checkParamType(action, actionParam, RemotePrintConfiguration.class);
				performRemotePrint((RemotePrintConfiguration) actionParam);
				break;
			case 40:
				performPDFExport();
				break;
			case 41:
				checkParamType(action, actionParam, PrintCommandParameters.class);
				performPrint((PrintCommandParameters) actionParam, true);
				break;
			case 42:
				setSelectionFontAttribute(8);
				break;
			case 43:
				checkParamType(action, actionParam, List.class);
				performInsertModels((List<?>) actionParam);
				break;
			case 44:
				performInsertModelDialog();
				break;
			case 45:
				performParagraphSettingsDialog();
				break;
			case 46:
				checkParamType(action, actionParam, Boolean.class);
				performInsertTableRow((Boolean) actionParam);
				break;
			case 47:
				performDeleteTableRow();
				break;
			case 48:
				checkParamType(action, actionParam, Boolean.class);
				performInsertTableColumn((Boolean) actionParam);
				break;
			case 49:
				performDeleteTableColumn();
				break;
			case 50:
				performSetCellBordersDialog();
				break;
			case 51:
				checkParamType(action, actionParam, ElementType.class);
				performToggleVisibility((ElementType) actionParam);
				break;
			case 52:
				performEditCurrentField();
				break;
			case 53:
				performInsertField();
				break;
			case 54:
				checkParamType(action, actionParam, Point.class);
				performInsertTable((Point) actionParam);
				break;
			case 55:
				performDeleteTable();
				break;
			case 56:
				performAbout();
				break;
			case 57:
				performConfigurationDialog();
				break;
			case 58:
				performSpellcheckDialog(false);
				break;
			case 59:
				performToggleOnlineSpellcheck();
				break;
			case 60:
				checkParamType(action, actionParam, BulletType.class);
				performToggleBullet((BulletType) actionParam);
				break;
			case 61:
				performPreview();
				break;
			case 62:
				// A null parameter means true. A non-Boolean fails on the cast and is reported as
				// an unexpected exception.
				boolean checkSaveChanges = true;
				if (actionParam != null) {
					checkSaveChanges = (Boolean) actionParam;
				}
				performClose(checkSaveChanges, true);
				break;
			case 63:
				// This variable is declared in case 62 and shares the switch scope. It is assigned
				// again here, so no value carries over.
				checkSaveChanges = true;
				if (actionParam != null) {
					checkSaveChanges = (Boolean) actionParam;
				}
				performExit(checkSaveChanges);
				break;
			case 64:
				performIncreaseIndents();
				break;
			case 65:
				performDecreaseIndents();
				break;
			case 66:
				performBulletSettingsDialog();
				break;
			case 67:
				performInsertImageResource(false);
				break;
			case 68:
				checkParamType(action, actionParam, de.dorrevia.mtext.editor.model.Image.class);
				performSetupImageDialog((de.dorrevia.mtext.editor.model.Image) actionParam);
				break;
			case 69:
				checkParamType(action, actionParam, Signature.class);
				performSignDocument((Signature) actionParam);
				break;
			case 70:
				checkParamType(action, actionParam, SignatureType.class);
				performSignDocumentDialog((SignatureType) actionParam);
				break;
			case 71:
				performDocumentPropertiesDialog();
				break;
			case 72:
				performSelectAll();
				break;
			case 73:
				performInsertPageBreak();
				break;
			case 74:
				performColumnSetupDialog();
				break;
			case 75:
				performInsertColumnBreak();
				break;
			case 76:
				performDeleteWordRight();
				break;
			case 77:
				performDeleteWordLeft();
				break;
			case 78:
				performDebugDocumentContent(null);
				break;
			case 79:
				// A multi-selection in the document structure takes precedence over the current
				// position.
				if (isDocumentStructureMultiSelection()) {
					result = performExplainSelectedInDocumentStructure();
				} else {
					result = performExplainCurrent();
				}
				break;
			case 80:
				result = performExplainSelectedInDocumentStructure();
				break;
			case 81:
				performDeleteSelectedInDocumentStructure(false);
				break;
			case 82:
				performResolveInDocumentStructure(false);
				break;
			case 83:
				performResolveInDocumentStructure(true);
				break;
			case 84:
				performCopyInDocumentStructure();
				break;
			case 85:
				performCutInDocumentStructure();
				break;
			case 86:
				performToggleFullDocumentStructure();
				break;
			case 87:
				performResolveCurrent(false);
				break;
			case 88:
				performResolveCurrent(true);
				break;
			case 89:
				performResolveAll(true);
				break;
			case 90:
				performResolveVariable();
				break;
			case 91:
				performToggleDocumentStructure();
				break;
			case 92:
				performToggleBookmarkList();
				break;
			case 93:
				performDeleteCurrentModel();
				break;
			case 95:
				checkParamType(action, actionParam, String.class);
				performHelp((String) actionParam);
				break;
			case 96:
				performSymbolDialog();
				break;
			case 97:
				performSaveOptions();
				break;
			case 99:
				checkParamType(action, actionParam, LocatePosition.class);
				performLocatePosition((LocatePosition) actionParam);
				break;
			case 100:
				performCloseMleMode();
				break;
			case 101:
				performRefreshDataModels(false);
				break;
			case 102:
				checkParamType(action, actionParam, SuggestionData.class);
				performSpellReplaceWord((SuggestionData) actionParam);
				break;
			case 103:
				checkParamType(action, actionParam, Boolean.class);
				// A null parameter counts as true.
				result = performRefresh(actionParam == null ? true : (Boolean) actionParam, null);
				break;
			case 104:
				performSaveAndClose();
				break;
			case 105:
				// Confirmation is asked unless a Boolean false is passed.
				boolean confirmDialog = true;
				if (actionParam != null) {
					checkParamType(action, actionParam, Boolean.class);
					confirmDialog = ((Boolean) actionParam).booleanValue();
				}
				performDeleteDocument(confirmDialog);
				break;
			case 106:
				result = performShowDocumentList(getDocument().getFolderName());
				break;
			case 107:
				performRecordMacro();
				break;
			case 108:
				performStopRecordMacro();
				break;
			case 109:
				performReplayMacro();
				break;
			case 110:
				checkParamType(action, actionParam, OutputStream.class);
				performSaveMacro((OutputStream) actionParam);
				break;
			case 111:
				checkParamType(action, actionParam, InputStream.class);
				performLoadMacro((InputStream) actionParam);
				break;
			case 112:
				checkParamType(action, actionParam, ActiveHelpExecutionData.class);
				result = performActiveHelp((ActiveHelpExecutionData) actionParam);
				break;
			case 113:
				checkParamType(action, actionParam, ExecuteProcedureActionData.class);
				performExecuteProcedure((ExecuteProcedureActionData) actionParam, false);
				break;
			case 114:
				checkParamType(action, actionParam, ExecuteProcedureActionData.class);
				performExecuteProcedure((ExecuteProcedureActionData) actionParam, true);
				break;
			case 116:
				checkParamType(action, actionParam, ProgramExecutionData.class);
				performExecuteProgram(getDocument().getFolderName(), (ProgramExecutionData) actionParam);
				break;
			case 117:
				checkParamType(action, actionParam, String.class);
				performSearchString((String) actionParam);
				break;
			case 118:
				performSearchAgain();
				break;
			case 119:
				performSearchBookmark(actionParam, true);
				break;
			case 120:
				checkParamType(action, actionParam, ModelSearchData.class);
				performSearchModel((ModelSearchData) actionParam);
				break;
			case 121:
				performInsertTableDialog();
				break;
			case 122:
				performTest();
				break;
			case 123:
				performCuaInfoDialog();
				break;
			case 124:
				performInsertFavourite((Favourite) actionParam);
				break;
			case 125:
				performOrganizeFavouritesDialog(false);
				break;
			case 126:
				performFavouriteFromSelectionDialog();
				break;
			case 127:
				performInsertFavouriteDialog();
				break;
			case 128:
				performInsertHyphenationMark(false);
				break;
			case 129:
				performInsertHyphenationMark(true);
				break;
			case 130:
				performToggleShowDocumentStructureTooltip();
				break;
			case 131:
				performCheckSaveChanges();
				break;
			case 132:
				performFocusMenu();
				break;
			case 133:
				checkParamType(action, actionParam, Locale.class);
				performSetHyphenation((Locale) actionParam);
				break;
			case 134:
				result = performImportContent();
				break;
			case 135:
				checkParamType(action, actionParam, String.class);
				setSelectionStyle((String) actionParam);
				break;
			case 136:
				performInsertImageFile(false);
				break;
			case 137:
				performGotoSourceLine(false, true);
				break;
			case 138:
				performGotoSourceLine(false, false);
				break;
			case 139:
				performGotoSourceLine(true, true);
				break;
			case 140:
				performOpenInplaceEditor();
				break;
			case 141:
				performInsertProtectedBlank();
				break;
			case 142:
				performNewFolder(actionParam);
				break;
			case 143:
				performRemoveFolder(actionParam);
				break;
			case 144: {
				if (isDocumentStructureMultiSelection()) {
					performDuplicateSelectedInDocumentStructure();
				} else {
					performDuplicateCurrent();
				}
				break;
			}
			case 145: {
				performDuplicateSelectedInDocumentStructure();
				break;
			}
			case 146:
				performToggleRestartNumbering();
				break;
			case 147:
				performContinuePreviousNumbering();
				break;
			case 148:
				performCreateModel();
				break;
			case 149:
				checkParamType(action, actionParam, ResourceInfo.class);
				performExecuteDoneModel((ResourceInfo) actionParam, false);
				break;
			case 150:
				performChangeUserPassword();
				break;
			case 151:
				performToggleNoCaseCorrectionMark();
				break;
			case 153:
				performOpenNextDocument(true);
				break;
			case 154:
				performOpenNextDocument(false);
				break;
			case 155:
				checkParamType(action, actionParam, de.dorrevia.mtext.editor.model.Image.class);
				performSetupAttachmentDialog((de.dorrevia.mtext.editor.model.Image) actionParam);
				break;
			case 156:
				performSetupAttachmentViaService(null);
				break;
			case 157:
				checkParamType(action, actionParam, AttachmentServiceProvider.class);
				performInsertAttachmentResource((AttachmentServiceProvider) actionParam);
				break;
			case 158:
				performInsertAttchmentFile();
				break;
			case 159:
				checkParamType(action, actionParam, AttachmentServiceProvider.class);
				performInsertAttachmentResource((AttachmentServiceProvider) actionParam);
				break;
			case 160:
				performMergeTableCells();
				break;
			case 161:
				performSplitTableCell();
				break;
			case 162:
				checkParamType(action, actionParam, ImageView.class);
				performOpenAnnotationEditor((ImageView) actionParam);
				break;
			case 163:
				performOpenPopupMenu();
				break;
			case 164:
				performInsertNamedBookmark();
				break;
			case 165:
				result = performExplainInsertionPoint();
				break;
			case 166:
				performApplyChanges2Style();
				break;
			case 167:
				checkParamType(action, actionParam, List.class);
				performInsertHyperlinkDialog();
				break;
			case 168:
				checkParamType(action, actionParam, List.class);
				performEditHyperlinkDialog();
				break;
			case 169:
				performToggleFormFocus();
				break;
			case 172:
				performInsertImageResource(true);
				break;
			case 173: {
				checkParamType(action, actionParam, InlineImage.class);
				performSetupImageDialog((InlineImage) actionParam);
			}
				break;
			case 174:
				performInsertImageFile(true);
				break;
			case 175:
				performShowVersionsDialog();
				break;
			case 176:
				performPreviousVersionDiff();
				break;
			// An ident not listed here is ignored and yields null, without an error.
			default:
				break;
			}
		} catch (NoClassDefFoundError ex) {
			String msg = "NoClassDefFoundError in performAction";
			Debug.reportException(msg, ex);
			throw new OperationFailedException(msg, formatMessage("ERROR_CLASS_NOT_FOUND", new Object[] {
					action.toString(), ex.getMessage() }), ex);
		} catch (RuntimeException ex) {
			String msg = "Action " + action + " executed with parameter " + actionParam
					+ " produced an unexpected exception.";
			Debug.reportException(msg, ex);
			throw new OperationFailedException(msg, formatMessage("ERROR_UNEXPECTED", new Object[] {
					action.toString(), actionParam, ex.getMessage() }), ex);
		} finally {
			// Paired with recordPerformAction above under the same two conditions, so enter and
			// leave stay balanced.
			if (recording) {
				if (action.isRecordable()) {
					mRecorder.leaveMethod();
				}
			}
			// Action availability is recomputed after every action, including failed ones. It is
			// skipped while the editor or the document is updating, when there is no document, and
			// after a copy in the document structure.
			Document document = getDocument();
			if (document != null) {
				if ((!isUpdating()) && (!document.isUpdating())) {
					if (!EditorAction.COPY_IN_DOCUMENT_STRUCTURE.equals(action)) {
						updateActions(); // update action availability
					}
				}
			}
		}

		return result;
	}

	protected void performClipboardPaste() throws OperationFailedException {
		// When the view hands the paste to an interactive field handler, the document paste is
		// skipped entirely.
		if (getEditorView().forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction.PASTE)) {
			return;
		}
		// Depending on the option, pasting takes only M/TEXT-formatted content or formatted
		// content. This path never pastes plain text.
		getEditorInput().paste(
				mOptions.isPasteOnlyMTextFormated() ? PasteOption.ONLY_MTEXT_FORMATED : PasteOption.FORMATED,
				isInsertImagesAllowed());
	}

	/**
	 * As with paste, a cut taken over by the view's field handler does not touch the document
	 * selection.
	 */
	protected void performClipboardCut() {
		if (getEditorView().forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction.CUT)) {
			return;
		}

		getEditorInput().cutSelection();
	}

	/**
	 * Inserts a new hyperlink at the start of the selection, or at the caret when nothing is
	 * selected. Nothing here removes the selected text.
	 */
	private void performInsertHyperlinkDialog() throws OperationFailedException {
		Caret caret = getCaret();

		int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();

		List<Bookmark> bookmarks = getDocument().getBookmarks();

		mInsertHyperlinkDialog = getDialogFactory().newHyperlinkDialog(getWindow(), getUI().getOptionStorage(),
				bookmarks);

		// Only a result of 1 with a non-null hyperlink changes the document. Any other outcome
		// leaves it untouched.
		if (mInsertHyperlinkDialog.execute() == 1) {
			Hyperlink hyperlink = mInsertHyperlinkDialog.getHyperlink();
			if (hyperlink != null) {
				// The caret's insertion font is used for the markers, and a hyperlink-modified
				// copy of it for the link text.
				FontData font = getFontManager().getFont(caret.getInsertionFont());
				insertHyperlink(hyperlink, pos, font);
			}
		}
	}

	/**
	 * Replaces the hyperlink at the caret or selection start with the edited one. The old link
	 * text, from start marker to end marker, prefills the dialog.
	 */
	private void performEditHyperlinkDialog() throws OperationFailedException {
		Caret caret = getCaret();

		int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();

		HyperlinkMarker hyperlinkMarkerStart = getDocument().getHyperlinkMarkerStartAtPosition(pos);
		HyperlinkMarker hyperlinkMarkerEnd = getDocument().getHyperlinkMarkerEndAtPosition(pos);

		// Both a start and an end marker must be found at the position; otherwise this is a no-op.
		if ((hyperlinkMarkerStart == null) || (hyperlinkMarkerEnd == null)) {
			return;
		}

		String text = getDocument().getAsText(hyperlinkMarkerStart.getDocumentOffset(),
				hyperlinkMarkerEnd.getDocumentOffset());

		Hyperlink hyperlink = new Hyperlink(text, hyperlinkMarkerStart.getHyperlink());

		List<Bookmark> bookmarks = getDocument().getBookmarks();

		mInsertHyperlinkDialog = getDialogFactory().editHyperlinkDialog(getWindow(), getUI().getOptionStorage(),
				bookmarks, hyperlink);

		if (mInsertHyperlinkDialog.execute() == 1) {
			Hyperlink newHyperlink = mInsertHyperlinkDialog.getHyperlink();
			if (newHyperlink != null) {
				FontData font = getFontManager().getFont(caret.getInsertionFont());
				// The start offset is taken before the old link is deleted, so the replacement
				// goes where the old link began even if pos was inside it.
				int start = hyperlinkMarkerStart.getDocumentOffset();
				getDocument().deleteHyperlinkMarkerAtPosition(pos);
				insertHyperlink(newHyperlink, start, font);
			}
		}
	}

	/**
	 * Writes start marker, text and end marker at pos. pos is advanced by each insert's return
	 * value, so every piece follows the previous one. The inserts run between beginUpdate and
	 * endUpdate of the undo manager, and the finally keeps that pair balanced if an insert throws.
	 */
	private void insertHyperlink(Hyperlink hyperlink, int pos, FontData font) {
		getDocument().getUndoManager().beginUpdate();
		try {
			// determine font data for hyperlink
			FontData hyperlinkFontData = font.getModifiedHyperlink(hyperlink.getLink());
			LinkStyle linkStyle = getLinkStyle();
			// Each LinkStyle field may be null, and a null field keeps the value from
			// getModifiedHyperlink. Only when there is no link style at all are underline and blue
			// forced.
			if (linkStyle != null) {
				if (linkStyle.isUnderlined() != null)
					hyperlinkFontData.getFontInformation().setUnderlined(linkStyle.isUnderlined());
				if (linkStyle.getColor() != null)
					hyperlinkFontData.getFontInformation().setColor(linkStyle.getColor());
			} else {
				hyperlinkFontData.getFontInformation().setUnderlined(true);
				hyperlinkFontData.getFontInformation().setColor(Color.BLUE);
			}

			// insert start marker
			pos += getDocument().insertHyperlink(pos, font, hyperlink.getLink(), true);

			// insert hyperlink text
			pos += getDocument().insertString(pos, hyperlink.getText(), hyperlinkFontData, true);

			// insert end marker
			pos += getDocument().insertHyperlink(pos, font, null, true);
		} finally {
			getDocument().getUndoManager().endUpdate();
		}
	}

	/**
	 * The paragraph's own LINK_STYLE wins over its style's, and the result is null when neither
	 * has one. A value of another type fails on the cast.
	 */
	private LinkStyle getLinkStyle() {
		Object result = getCurrentPararaph().getPropertyValue("LINK_STYLE");
		if ((result == null) && (getCurrentPararaph().getStyle(true) != null)) {
			result = getCurrentPararaph().getStyle(true).getPropertyValue("LINK_STYLE");
		}
		return (LinkStyle) result;
	}

    public Paragraph getCurrentPararaph() {
        Caret caret = getCaret();

        // With a selection, the paragraph at the selection start is used, not the one at the
        // caret.
        int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();
        Document document = getDocument();
        AbstractDocumentPart paragraph = document.getPartAtPosition(pos);
        if (paragraph instanceof Paragraph) {
            return (Paragraph)paragraph;
        }
        // Returns null when the part at that position is not a Paragraph.
        return null;
    }

    private void performApplyChanges2Style() {
        Paragraph currentPararaph = getCurrentPararaph();
        if (currentPararaph != null) {
            applyChanges2Style(currentPararaph.getStyleAt(0));
        }
    }

    protected abstract void performOpenPopupMenu();

    private void performOpenAnnotationEditor(ImageView data) throws OperationFailedException {
        InplaceEditorFactory factory = getUI().getAnnotationEditorFactory();
        if (factory != null) {
            // The editor is placed over the image using its absolute coordinates and size; without
            // a factory nothing opens.
            Rectangle bounds = new Rectangle(data.getAbsLeft(), data.getAbsTop(), data.getWidth(), data.getHeight());
            mAnnotationEditor = factory.open(bounds, getDevice(), getFontManager());
        }
    }

    boolean isAnnotationEditorActive() {
        if (mAnnotationEditor != null) {
            return true;
        }
        return false;
    }

    void performCloseAnnotationEditor() {
        if (mAnnotationEditor != null) {
            mAnnotationEditor.dispose();
            // Clearing the field makes isAnnotationEditorActive report false.
            mAnnotationEditor = null;
        }
    }

    protected abstract Device getDevice();

    private void performOpenNextDocument(boolean forward) throws OperationFailedException {
        Document document = getDocument();
        FolderName folder = document.getFolderName();
        UI ui = getUI();
        DocumentListWindow docList = ui.findDocumentListWindow();
        DocumentName next = null;
        // The document list is used only if it shows the same folder and contains this document;
        // otherwise the server is asked for the neighbour.
        if (docList != null && folder.equals(docList.getCurrentFolder()) && docList.findDocument(document.getName().getName(), null) > -1) {
            next = docList.getNextDocument(document.getName(), forward);
        }
        else {
            next = getServerSideProvider().getNextDocument(document.getName(), forward);
        }
        if (next != null) {
            CursorShape cursor = getCursor();
            setCursor(CursorShape.WAIT_CURSOR);
            try {
                setStatusMessage(MessageFormat.format("Opening Document \"{0}\" ...", next));
                StorageOperationParameters params = new StorageOperationParameters(next, false);
                params.setPassword(ui.getCurrentDocumentPassword());
                // The next document opens read-only whenever the current one is protected, and
                // reuses the current document password.
                params.setReadOnly(document.isProtected());
                EditorActionOpenData openData = ui.openDocument(getServerSideProvider(), this, params);
                performOpen(openData);
            } finally {
                setStatusMessage("");
                setCursor(cursor);
            }
        }
        else {
            // With no further document in that direction the editor closes.
            performClose(false, true);
        }
    }

    private void performToggleNoCaseCorrectionMark() throws OperationAbortedException {
        mEditorInput.toggleNoCaseCorrectionMark();
    }

    /**
     * Builds a script from .XOF, the saved document, .PRO OFF, .XON and the model reference, then
     * runs it through performExplain.
     */
    private void performExecuteDoneModel(ResourceInfo data, boolean closing) throws OperationFailedException {
        CharArrayReaderWriter out = new CharArrayReaderWriter();
        out.append(".XOF");
        out.append(Constants.getSystemLineSeparator());
        saveDocument(out, false);
        DocumentName model = new DocumentName(data.getBase(), data.getName().toString());
        out.append(".PRO OFF");
        out.append(Constants.getSystemLineSeparator());
        out.append(".XON");
        out.append(Constants.getSystemLineSeparator());
        out.append(model.toReference());
        out.append(Constants.getSystemLineSeparator());

        Document document = getDocument();
        boolean documentProtected = document.isProtected();
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        ExplainResult result;
        try {
            progress.start();
            // The document stays protected while the script runs; the finally block restores the
            // previous state on every path, including the abort below.
            document.setProtected(true);
            result = performExplain(false, true, document, out, documentProtected || document.isSigned());
            if (result != null && result.isResult() == false) {
                // On a failed result the document is restored and refreshed only if the run
                // modified it, and the operation is then aborted.
                if (document.isModified(false)) {
                    document.setProtected(documentProtected);
                    internalSetDocument(document, mAccessRights);
                    performRefresh(true, null);
                }
                throw new OperationAbortedException();
            }
        } finally {
            document.setProtected(documentProtected);
            progress.stop();
        }

        // The override holds this run's validation-warning option while processExplainResult runs,
        // and the finally block puts back the previous value, so nested runs do not leak their
        // setting.
        ExplainResult.DoneOption showValidationErrors = mShowValidationErrorsOverride;
        mShowValidationErrorsOverride = result == null ? ExplainResult.DoneOption.UNDEFINED : result.getDoneValidationWarning();
        try {
            processExplainResult(document.getBase(), document, result);
            // Nothing further happens if the editor is closing or processing has replaced the
            // current document.
            if (isClosing() == false && getDocument() == document) {
                boolean needRefresh = result != null ? result.isPendingRefresh() : false;
                // A document that was protected before the run is never saved; a null result means
                // save.
                boolean doSave = documentProtected ? false : result == null ? true : result.isDoneSave();
                ExplainResult.DoneOption doClose = result == null ? ExplainResult.DoneOption.UNDEFINED : result.getDoneClose();

                if (doSave && document.isModified(false)) {
                    performSave();
                    needRefresh = true;
                }
                boolean undoable = result == null ? true : !result.isIrreversibleChange();

                // FALSE keeps the document open. When called during closing, the abort cancels
                // that close.
                if (ExplainResult.DoneOption.FALSE.equals(doClose)) {
                    internalSetDocument(document, mAccessRights);
                    if (needRefresh) {
                        performRefresh(undoable, null);
                        if (!undoable) {
                            document.irreversibleChangePerformed();
                        }
                    }
                    if (closing) {
                        throw new OperationAbortedException();
                    }
                }
                else if (closing == false) {
                    boolean reopen = false;
                    // With no explicit close option, the document stays open only if it is
                    // assigned to the current user's GUID or to one of the user's roles; otherwise
                    // it is closed.
                    if (ExplainResult.DoneOption.UNDEFINED.equals(doClose)) {
                        MultiProperties properties = document.getUserDefinedProperties();
                        String assignee = properties.getProperty("Metadata.Assignee");
                        ExtendedDocumentUserInformation currentUser = getUserInformation().getCurrent();
                        if (assignee != null && assignee.equals(currentUser.getGuid())) {
                            reopen = true;
                        }
                        else {
                            String groupAssignee = properties.getProperty("Metadata.GroupAssignee");
                            if (groupAssignee != null) {
                                for (String role : currentUser.getUserRoles()) {
                                    if (role.equals(groupAssignee)) {
                                        reopen = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (reopen) {
                        internalSetDocument(document, mAccessRights);
                        if (needRefresh) {
                            performRefresh(undoable, null);
                            if (!undoable) {
                                document.irreversibleChangePerformed();
                            }
                        }
                    }
                    else {
                        performClose(true, false);
                    }
                }
            }
        } finally {
            mShowValidationErrorsOverride = showValidationErrors;
        }
    }

    private boolean isParentPartiallySelected(int from, int to, final AbstractDocumentPart parent) {
        if (parent instanceof AbstractDocumentSection) {
            // A section counts only if one of its bounds lies strictly inside from..to, or if it
            // spans exactly from to to + 1. For from=10, to=20, a section starting at 15 returns
            // true, while one covering 5..30 returns false.
            if (parent.getStartOffset() > from && parent.getStartOffset() < to || parent.getEndOffset() > from
                    && parent.getEndOffset() < to || parent.getStartOffset() == from && parent.getEndOffset() == to + 1)
                return true;
            else
                return false;
        }
        return false;
    }

    private void performCreateModel() throws OperationFailedException {
        Caret caret = getCaret();
        Document document = getDocument();
        int from = caret.getActivePosition(), to = caret.getActivePositionEnd();
        int lenFrom, lenTo;

        ModelRange model = document.getModelAt(from);
        if (model != null) {
            from = model.getX();
        }
        Point parPos = document.getParagraphAt(from);

        // When document.containsText finds no text between the paragraph start and from, the range
        // is pulled back to the paragraph start.
        if (parPos.getX() > -1 && !document.containsText(parPos.getX(), from, 2)) {
            from = parPos.getX();
        }
        model = document.getModelAt(to);
        if (model != null) {
            // The end is moved one past the model's last position so the whole model lies inside
            // the range.
            to = model.getY() + 1;
        }
        FontData font = getFontManager().getFont(caret.getInsertionFont());
        boolean modified = document.isModified();
        AbstractDocumentPart parent = document.getPartAtPosition(from);

        // Walks from the innermost part up to the root and widens from..to over every section it
        // cuts into, so the model markers never split a section.
        while (parent != null) {
            if (isParentPartiallySelected(from, to, parent)) {
                if (to < parent.getEndOffset())
                    to = parent.getEndOffset() - 1;
                if (from > parent.getStartOffset())
                    from = parent.getStartOffset();
            }
            parent = parent.getParent();
        }

        // A second walk starts from the part at to, because the end may lie in sections that the
        // walk from from never visits.
        parent = document.getPartAtPosition(to);
        // Steps back until a part exists at to; nothing has been inserted yet, so returning here
        // leaves the document untouched.
        while (parent == null) {
            if (--to < 0)
                return;
            else {
                parent = document.getPartAtPosition(to);
            }
        }

        while (parent != null) {
            if (isParentPartiallySelected(from, to, parent)) {
                if (to < parent.getEndOffset())
                    to = parent.getEndOffset() - 1;
                if (from > parent.getStartOffset())
                    from = parent.getStartOffset();
            }
            parent = parent.getParent();
        }

        // The closing marker goes in at the end first so that the later insert at from, which
        // never lies after to, cannot shift the position at to; inserting at from first would
        // leave to pointing lenFrom characters too early.
        lenTo = document.insertArithmeticCommand(to, font, MTextCommand.DSC, null,
                "===== Inplace Plain Model Content ===", null, false);
        lenFrom = document.insertArithmeticCommand(from, font, MTextCommand.DSC, null,
                "===== Inplace Plain Model Content ===", null, false);

        CharArrayReaderWriter textContent = new CharArrayReaderWriter();
        saveDocument(textContent, false);

        Content content = new Content();
        try {
            content.setMainContent(textContent.toReader(), "UTF-8");
            document.getEmbeddedObjects().saveToContent(content);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }
        if (createModelFromSelection(content) == false) {
            // Deleting in reverse order: removing the from marker first moves the to marker back
            // to its recorded offset, so both deletes use the offsets captured before insertion.
            document.delete(false, from, lenFrom, false);
            document.delete(false, to, lenTo, false);
            // Restores the modified flag from before the markers were inserted, so a declined
            // model creation leaves the document reported as unchanged.
            document.setModified(modified);
        }
    }

    protected boolean createModelFromSelection(Content content) {
        return false;
    }

    protected boolean applyChanges2Style(ParagraphStyle paragraphStyle) {
        return false;
    }

    protected boolean isInplaceEditingSupported() {
        return false;
    }

    protected boolean isApplyChanges2StyleSupported() {
        return false;
    }

    protected boolean isInplaceEditingSupported(MTextModelType modelType) {
        return false;
    }

    private void performGotoSourceLine(boolean imgPosition, boolean openModelInExactPosition) {
        if (isSourceLocationSupported()) {
            Caret caret = getCaret();
            PositionInfo info;
            MTextModelType modelType = null;
            int documentPosition = caret.getDocumentPosition();
            if (imgPosition) {
                info = mPositionsMap.findPositionInfo(mLastImgUnderCursorOffset);
            }
            else {
                Document document = getDocument();
                ModelRange model = document.getModelAt(documentPosition);
                if (model == null) {
                    // With no model at the caret, the first model in the active range is used and
                    // its start becomes the lookup position; no model means nothing is opened.
                    List<ModelRange> models = document.getModelPositions(caret.getActivePosition(), caret
                            .getActivePositionEnd(), false);
                    if (models.isEmpty()) {
                        return;
                    }
                    model = models.get(0);
                    documentPosition = model.getX();
                }
                modelType = model.getModelType();
                info = findModelPositionInfo(documentPosition, document);
            }
            if (openModelInExactPosition) {
                openModelSource(info, modelType);
            }
            else {
                // Without exact positioning only the resource name is kept, together with the
                // document position, so the source opens without a line.
                info = new PositionInfo(-1, "", info.getResourceName(), documentPosition);
                openModelSource(info, modelType);
            }
        }
    }

    private PositionInfo findModelPositionInfo(int documentPosition, Document document) {
        // Skips model start marks and local variable values so the position lookup hits the first
        // position after them.
        for (;;) {
            Element e = document.getElementAt(documentPosition);
            if (e instanceof ModelStartMark || e instanceof LocalVariableValue) {
                documentPosition++;
            }
            else {
                break;
            }
        }
        PositionInfo info = mPositionsMap.findPositionInfo(documentPosition);
        return info;
    }

    private void performOpenInplaceEditor() {
        if (isSourceLocationSupported()) {
            Caret caret = getCaret();
            MTextModelType modelType = null;
            int documentPosition = caret.getDocumentPosition();
            ModelRange model = getDocument().getModelAt(documentPosition);
            if (model == null) {
                List<ModelRange> models = getDocument().getModelPositions(caret.getActivePosition(),
                        caret.getActivePositionEnd(), false);
                if (models.isEmpty()) {
                    return;
                }
                model = models.get(0);
                documentPosition = model.getX();
            }
            // A position on the model's start mark is moved one forward before the lookup.
            if (documentPosition == model.getX()) {
                documentPosition++;
            }
            modelType = model.getModelType();
            PositionInfo info = findModelPositionInfo(documentPosition, getDocument());
            openInplaceEditor(info, modelType);
        }
    }

    protected void openModelSource(PositionInfo info, MTextModelType modelType) {
        // do nothing as default
    }

    protected void openInplaceEditor(PositionInfo info, MTextModelType modelType) {
        // do nothing as default
    }

    private void performZoom(boolean closer) {
        // The zoom factor is truncated to a percentage (1.234 becomes 123) and matched to the
        // nearest entry in ZOOM_LEVELS; on a tie the lower index wins because the comparison is
        // strict.
        int zoom = (int)(100. * getZoom());
        int index = 0;
        int dif = Integer.MAX_VALUE;
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            int x = Math.abs(zoom - ZOOM_LEVELS[i]);
            if (x < dif) {
                dif = x;
                index = i;
            }
        }

        if (closer)
            index++;
        else
            index--;

        // Stepping beyond either end of ZOOM_LEVELS leaves the zoom unchanged.
        if (index > -1 && index < ZOOM_LEVELS.length)
            performSetZoom(ZOOM_LEVELS[index] / 100.);
    }

    abstract ExportFileInformation selectImportFile();

    private List<MTextFormatException> performImportContent() throws OperationFailedException {
        ExportFileInformation selected = selectImportFile();
        if (selected != null) {
            IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
            progress.start();
            try {
                File filename = selected.getFile();
                ExportFileFormat format = selected.getFormat();
                SourceContent content = null;
                Document document = getDocument();
                FolderName base = document.getBase();
                try {
                    content = importContent(filename, format);
                    document.setEmbeddedObjects(content.getEmbeddedObjects());
                    List<MTextFormatException> result = mergeExplainResult(document, content.getDocumentContent(), -1,
                            false, null, null);
                    // The import replaces embedded objects and merges content, and is then marked
                    // irreversible.
                    document.irreversibleChangePerformed();
                    return result;
                } catch (IOException ex) {
                    String message = formatMessage("ERROR_FILE_OPEN", ex.getLocalizedMessage());
                    errorMessage(message, "importcannotread.htm");
                    Debug.reportException("File not found", ex);
                    // A read failure is reported to the user and yields an empty error list
                    // instead of an exception.
                    return Collections.emptyList();
                } finally {
                    // Puts back the base captured before the import if the import left the
                    // document without one.
                    if (!document.isBaseSet()) {
                        document.setBase(base);
                    }
                    if (content != null) {
                        try {
                            content.close();
                        } catch (IOException e) {
                            // failure on close is ignored
                        }
                    }
                }
            } finally {
                progress.stop();
            }
        }
        return Collections.emptyList();
    }

    public SourceContent importContent(File filename, ExportFileFormat format) throws IOException,
            OperationFailedException {
        SourceContent content = null;
        // A missing or ALL_FILES format is detected from the file; if detection fails the user
        // chooses, and cancelling aborts the import.
        if (format == null || ExportFileFormat.ALL_FILES.equals(format)) {
            format = ExportFileFormat.fromExistingFile(filename);
            if (format == null) {
                format = selectFileFormat();
                if (format == null) {
                    throw new OperationAbortedException();
                }
            }
        }
        if (!format.isImportFormat()) {
            throw new OperationFailedException(MessageFormat.format(
                    "Import of the file format \"{0}\" is not supported ({1}).", format.getName(), filename),
                    formatMessage("UNSUPPORTED_IMPORT_FILE_FORMAT", format.getName()));
        }
        if (format.isExternalFormat()) {
            UI ui = getUI();
            FontData defaultFont = ui.getNonProportionalFont(ui.getFontNameAliases(getMTextClient()), ui
                    .getFontManager());
            Iterator<ImportFilterProvider> providers = ui.getImportFilterProviders();
            while (providers.hasNext()) {
                ImportFilterProvider provider = providers.next();
                // The first provider that supports the MIME type does the conversion; the rest are
                // not asked.
                if (provider.isFormatSupported(format.getMimeType())) {
                    content = provider.convert(new FileInputStream(filename), format.getMimeType(),
                            FolderName.fromProjectName("Configuration"), getUserInformation(), defaultFont, ui
                                    .getGlobalSettings(getMTextClient()), ui.getFontNameAliases(getMTextClient()));
                    break;
                }
            }
            if (content == null) {
                throw new OperationFailedException("Do not know how to convert " + format.getMimeType(),
                        MessageFormat.format(
                                "Installation problem: Converter for the type {0} is not installed.", format
                                        .getMimeType()));
            }
        }
        else {
            String encoding = format.getDefaultEncoding();
            if (encoding == null) {
                encoding = getConfiguration().getEncoding();
            }
            content = new SourceContent(filename, encoding, getResourceProvider());
        }

        // Content with a /content.xml embedded entry is rejected after conversion, whatever format
        // was chosen.
        if (content.getEmbeddedObjects().hasEntry("/content.xml")) {
            throw new OperationFailedException(
                    "The selected file contains a TONIC document and cannot be imported in M/TEXT Classic Editor",
                    getLocalizator().getString("CANNOT_IMPORT_TONIC"));
        }
        return content;
    }

    private void performSetHyphenation(Locale data) {
        // Only the locale is set in the map, so the selection's other paragraph properties are
        // left as they are.
        ParagraphPropertiesMap setProperties = new ParagraphPropertiesMap();
        setProperties.setLocale(data);
        getCaret().setSelectionParagraphProperties(setProperties);
    }

    private void performSearchModel(ModelSearchData data) throws OperationFailedException {
        List models = getDocument().getModelInfos();
        String modelName = data.getModelName();
        int cnt = models.size();
        int foundCount = 0;

        for (int i = 0; i < cnt; i++) {
            ModelMarkInfo model = (ModelMarkInfo)models.get(i);
            if (modelName != null) {
                String modelNameFound = model.getModelStart().getResolvedModelName();
                if (modelNameFound.equals(modelName)) {
                    foundCount++;
                }
            }
            else {
                foundCount++;
            }
            // data.getIndex() is a 1-based count over matching models, or over all models when no
            // name is given; if fewer models match, the caret is not moved.
            if (foundCount == data.getIndex()) {
                if (ModelSearchData.POSITION_BEFORE.equals(data.getResultSelection())) {
                    getCaret().setDocumentPosition(model.getStartOffset(), Drift.TOP);
                }
                else if (ModelSearchData.POSITION_AFTER.equals(data.getResultSelection())) {
                    // The shifted end offset plus one places the caret just after the model.
                    getCaret().setDocumentPosition(model.getShiftedEndOffset() + 1, Drift.BOTTOM);
                }
                else {
                    getCaret().setDocumentPosition(model.getEndOffset(), Drift.BOTTOM);
                    getCaret().setSelection(model.getStartOffset(), model.getShiftedEndOffset() + 1, true);
                }
                getCaret().scrollToView(true);
                return;
            }
        }
    }

    abstract void performFocusMenu() throws OperationFailedException;

    private void performInsertHyphenationMark(boolean insertAtWordStart) throws OperationAbortedException {
        getEditorInput().insertHyphenationMark(insertAtWordStart);
    }

    private void performClipboardCopy() {
        // An interactive field handler gets the copy first; the selection is copied only if the
        // handler does not take it.
        if (getEditorView().forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction.COPY)) {
            return;
        }
        getEditorInput().copySelection();
    }

    private void performFavouriteFromSelectionDialog() {
        // The dialog opens only if the copy succeeded; confirmation is asked only when the option
        // is on and the selection contains models.
        if (getEditorInput().copySelection()) {
            if (internalGetOptions().isConfirmAddModelToFavourites() && getCaret().isSelectionContainsModels()) {
                String message;
                if (isDocumentStructureVisible()) {
                    message = formatMessage("CONFIRM_ADD_MODELS_TO_FAVOURITE_SEE_STRUCTURE");
                }
                else {
                    message = formatMessage("CONFIRM_ADD_MODELS_TO_FAVOURITE");
                }
                if (!yesNoConfirm(message, "confirmaaddmodelstofavourites.htm", 2)) {
                    return;
                }
            }
            getDialogFactory().showAddSelectedAsFavouriteDialog(getWindow(), getOptionStorage(), getResourceProvider(),
                    getFavourites(), true, createFavouritesDialogListener(), getUserInformation().getCurrent());
        }
    }

	protected FavouriteRootFolder getFavourites() {
		UI ui = getUI();
		try {
			if (ui.isFavouritesLoaded()) {
				return ui.getFavourites(getUserInformation().getCurrent(), getResourceProvider());
			} else {
				// Favourites are not loaded yet, so loading starts on a background thread and the
				// caller gets an empty root right away. Failures on that thread are shown through
				// EventQueue.invokeLater so the message dialog runs on the event dispatch thread.
				Runnable loadFavo = new Runnable() {

					@Override
					public void run() {
						try {
							getUI().getFavourites(getUserInformation().getCurrent(), getResourceProvider());
						} catch (final OperationFailedException e) {
							Debug.reportException(e.getMessage(), e);
							Runnable errorMessage = new Runnable() {

								@Override
								public void run() {
									errorMessage(e.getLocalizedMessage(), "errorloadingfavourites.htm",
											e.getMessageType());
								}
							};
							EventQueue.invokeLater(errorMessage);
						}
					}

				};
				Thread t = new Thread(loadFavo);
				t.setName("Load favourites");
				t.start();

				return new FavouriteRootFolder();
			}
		} catch (OperationFailedException e) {
			Debug.reportException(e.getMessage(), e);
			errorMessage(e.getLocalizedMessage(), "errorloadingfavourites.htm", e.getMessageType());
			return new FavouriteRootFolder();
		}
	}

	private IFavouritesDialogListener createFavouritesDialogListener() {
		return new IFavouritesDialogListener() {

			@Override
			public void applyChanges(FavouriteRootFolder root) throws OperationFailedException {
				UI ui = getUI();
				ui.setFavourites(root);
				ui.storeFavourites(getResourceProvider(), getUserInformation().getCurrent());
			}

			@Override
			public int getFavouritesLimit() {
				return getConfiguration().getFavouritesLimit();
			}

			@Override
			public boolean isConfirmAddModelToFavourites() {
				EditorOptions options = internalGetOptions();
				return options.isConfirmAddModelToFavourites();
			}

			@Override
			public void errorMessage(String message, String helpId) {
				Editor.this.errorMessage(message, helpId);
			}

		};
	}

	private void performOrganizeFavouritesDialog(boolean createFromClipboard) {
		getDialogFactory().showOrganizeFavouritesDialog(getWindow(), getOptionStorage(), getResourceProvider(),
				getFavourites(), createFromClipboard, createFavouritesDialogListener(),
				getUserInformation().getCurrent());
	}

	private void performInsertFavourite(Favourite favourite) {
		// A null favourite opens the favourites popup instead. A favourite with null or empty
		// contents inserts nothing.
		if (favourite == null) {
			showFavouritePopup();
		} else {
			byte[] bytes = favourite.getContents(getResourceProvider());
			if (bytes != null && bytes.length > 0) {
				ByteArrayInputStream data = new ByteArrayInputStream(bytes);
				getEditorInput().paste(data, favourite.getContentType(getResourceProvider()), true);
			}
		}
	}

	private void performInsertFavouriteDialog() {
		Favourite fav = getDialogFactory().showInsertFavouriteDialog(getWindow(), getOptionStorage(),
				getResourceProvider(), getFavourites(), createFavouritesDialogListener(),
				getUserInformation().getCurrent());

		if (fav != null) {
			performInsertFavourite(fav);
		}
	}

	private void performChangeUserPassword() throws OperationFailedException {
		boolean supported = getServerSideProvider().isChangeUserPasswordSupported();
		if (supported) {
			boolean cont = true;
			// The dialog is shown again after every failed change, so the user can correct the
			// input. The loop ends only on a successful change or when the dialog is not
			// confirmed.
			while (cont) {
				try {
					final IChangeUserPasswordDialog mPasswdDialog;
					mPasswdDialog = getDialogFactory().newChangeUserPasswordDialog(getWindow(),
							getServerSideProvider());

					// 1 means the dialog was confirmed
					if (mPasswdDialog.execute() == 1) {
						final char[] oldPassword = mPasswdDialog.getOldPassword();
						final char[] newPassword = mPasswdDialog.getNewPassword();
						getServerSideProvider().changeUserPassword(String.valueOf(oldPassword),
								String.valueOf(newPassword));
						cont = false;
					} else {
						cont = false;
					}
				} catch (final OperationFailedException ex) {
					Debug.message("Operation failed. (ChangeUserPassword)", 2);
					Debug.message(ex.getLocalizedMessage(), 2);
					errorMessage(ex.getLocalizedMessage(), "unknownerror.htm", ex.getMessageType());
					cont = true;
				}
			}
		}
	}

	abstract void appendAdditionalCuaInfo(List list);

	private void performCuaInfoDialog() {
		List list = AbstractCuaMap.getCuaInfoList(0, this);
		appendAdditionalCuaInfo(list);
		// The dialog is created once and reused, while its data is rebuilt on every call.
		if (mCuaInfoDialog == null) {
			mCuaInfoDialog = getDialogFactory().newCuaInfoDialog(getWindow());
		}
		mCuaInfoDialog.setData(list);
		mCuaInfoDialog.execute();
	}

	/**
	 * Gets the source contents stream <b>including</b> embedded objects of
	 * document being edited by this window.
	 * 
	 * @return Source contents stream <b>including</b> embedded objects of
	 *         document being edited by this window.
	 * @throws OperationFailedException
	 *             if writing source contents to an internal memory data buffer
	 *             fails.
	 */
	public SourceContent getDocumentSourceContent() throws OperationFailedException {
		// The text is written to memory first, then the embedded objects are added, so image names
		// referenced in the source can be resolved.
		CharArrayReaderWriter text = new CharArrayReaderWriter();
		saveDocument(text);
		SourceContent documentContent = new SourceContent(text.toReader());
		getDocument().writeEmbeddedObjects(documentContent);
		return documentContent;
	}

	/**
	 * Exports this window's document to a specified output stream.
	 * 
	 * @param exportInfo
	 *            information concerning export type and destination.
	 * @throws OperationFailedException
	 *             if export fails.
	 */
	void performExport(final OutputStream stream, ExportFileInformation exportInfo) throws OperationFailedException {
		// A missing format or one without a MIME type falls back to the format derived from the
		// file name, and then to the raw document format. After this block, format is never null.
		ExportFileFormat format = exportInfo.getFormat();
		File file = exportInfo.getFile();
		if (format == null || StringUtilities.isEmpty(format.getMimeType())) {
			format = null;
			if (file != null) {
				format = ExportFileFormat.fromFileName(file.getName());
			}
			if (format == null) {
				format = ExportFileFormat.MTEXT_RAW_DOCUMENT;
			}
		}

		Document document = getDocument();
		try {
			switch (format.getIdent()) {
			case -1:
			case 6: {
				/*
				 * Document must be saved together with embedded objects,
				 * otherwise references image names in source may not be found.
				 */
				SourceContent documentContent = getDocumentSourceContent();
				ProcedureExecutionEnvironment executionEnvironment = getExecutionEnvironment();
				String targetFormat = exportInfo.getDestination();
				if (targetFormat == null) {
					targetFormat = format.getMimeType();
				}
				getServerSideProvider().exportDocumentContent(document.getName(),
						executionEnvironment.getPrintParams(), document.getDocumentMetadata(), documentContent,
						targetFormat, stream, exportInfo.getPages(),
						exportInfo.getTestDocumentFontMetricsDestination()/*
																		 * Printing
																		 * or
																		 * export
																		 * for
																		 * font
																		 * metrics
																		 * test.
																		 */);

			}
				break;
			case 1:
			case 7:
			case 8:
			case 9: {
				// The format's own default encoding wins, and the configured encoding is used only
				// when the format has none.
				String encoding = format.getDefaultEncoding();
				if (encoding == null) {
					// Derive encoding from configuration.
					encoding = getConfiguration().getEncoding();
				}
				MTextRawDocumentWriter rawWriter = createRawWriter();
				rawWriter.saveDocument(document, CharsetHelper.newOutputStreamWriter(stream, encoding));
			}
				break;
			case 2: {
				OpenDocumentWriter odtWriter = new OpenDocumentWriter();
				odtWriter.write(document, getEditorView(), stream);
			}
				break;
			case 3: {
				FormattingObjectsWriter writer = new FormattingObjectsWriter();
				writer.write(document, getEditorView(), stream);
			}
				break;
			case 4: {
				// The print list comes from the current print view and uses the configured
				// encoding, not the format default.
				String lstEncoding = getConfiguration().getEncoding();
				/*
				 * Retrieve printlist locally from current print view in
				 * document editor.
				 */
				getEditorView().writePrintLst(stream, lstEncoding);
			}
				break;
			case 5: {
				DocumentModelWriter domWriter = new DocumentModelWriter();
				domWriter.write(document, stream);
			}
				break;
			// Writes the compressed content form in UTF-8, including embedded objects.
			case 11:
				saveDocument(stream, "UTF-8", true);
				break;
			default: {
				if (format.isExternalFormat()) {
					// Only the first provider that supports the MIME type converts the document.
					// If no provider matches, nothing is written to the stream.
					final Iterator<ExportFilterProvider> providers = getUI().getExportFilterProviders();
					while (providers.hasNext()) {
						final ExportFilterProvider provider = providers.next();
						if (provider.isFormatSupported(format.getMimeType())) {
							provider.convert(format.getMimeType(), document, stream);
							break;
						}
					}
				}
			}
				break;
			}
			// Opening runs only after the switch has written the export. Both checked and runtime
			// failures from the desktop call, such as a platform without desktop support, become
			// the same OperationFailedException.
			if (exportInfo.isOpen()) {
				try {
					Desktop.getDesktop().open(file);
				} catch (final IOException e) {
					throw new OperationFailedException("File " + file + " exported, but attempt to open it in viewer failed.",
							formatMessage("ERROR_PDF_SHELLEXEC", file), e);
				} catch (RuntimeException e) {
					throw new OperationFailedException("File " + file + " exported, but attempt to open it in viewer failed.",
							formatMessage("ERROR_PDF_SHELLEXEC", file), e);
				}
			}
		} catch (final DocumentExportException e) {
			// When the export collected reasons, they are shown in a dialog and the operation is
			// reported as aborted rather than failed, so the caller does not report them again.
			// With no reasons the original exception propagates unchanged.
			Exception[] reasons = e.getReasons();
			if (reasons.length != 0) {
				getDialogFactory().showErrorsDialog(getWindow(),
						formatMessage("MESSAGE_EXPORT_ERRORS", document.getName()), reasons);
				throw new OperationAbortedException(e);
			} else {
				throw e;
			}
		} catch (final ViewVisitorException e) {
			throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
		} catch (final ModelVisitorException e) {
			throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
		} catch (final UnsupportedEncodingException ex) {
			errorMessage(ex.getMessage(), "exportfailedunsupportedencoding.htm");
			String what = file == null ? "Stream" : file.getAbsolutePath();
			String msg = "Cannot write file " + what;
			Debug.reportException(msg, ex);
			throw new OperationFailedException(ex.toString(),
					formatMessage("ERROR_WRITE_FILE_ENCODING_NOT_FOUND", what), ex, false);
		} catch (final IOException e) {
			throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	private void performSetZoom(Double value) {
		setZoom(value);
	}

	private void performSaveMacro(OutputStream stream) throws OperationFailedException {
		try {
			// A null stream means ask the user. A null from the dialog means the user cancelled,
			// so nothing is written.
			if (stream == null) {
				stream = showSaveMacroDialog();
			}
			if (stream == null) {
				return;
			}
			mRecorder.writeTo(1, stream);
		} catch (final IOException e) {
			throw new OperationFailedException(e.getMessage(),
					formatMessage("ERROR_WRITE_FILE", e.getMessage()), e);
		}
	}

	abstract InputStream showOpenMacroDialog() throws IOException;

	abstract OutputStream showSaveMacroDialog() throws IOException;

	abstract void showFavouritePopup();

	private void performLoadMacro(InputStream stream) throws OperationFailedException {
		try {
			// A null stream means ask the user, and a null from the dialog ends the load quietly.
			// The loaded data goes into the shared recorder, which is created on first use.
			if (stream == null) {
				stream = showOpenMacroDialog();
			}
			if (stream == null) {
				return;
			}
			createRecorder();
			mRecorder.readFrom(1, stream);
			// Replay and save become available only if the loaded data is ready.
			enableRecording(false, mRecorder.isDataReady());
		} catch (final IOException e) {
			Debug.reportException(e.getMessage(), e);
			throw new OperationFailedException(e.getMessage(),
					formatMessage("ERROR_READING_FILE", e.getMessage()), e);
		}
	}

	private void performReplayMacro() {
		if (mRecorder != null) {
			mRecorder.replay(this);
		}
	}

	private void createRecorder() {
		if (mRecorder == null) {
			mRecorder = new Recorder();
		}
	}

	private void performRecordMacro() {
		EditorInput editorInput = getEditorInput();
		if (editorInput instanceof RecordingEditorInput) {
			createRecorder();
			RecordingEditorInput recordingInput = (RecordingEditorInput) editorInput;
			// A recorder already attached to the input is kept, so recording continues into it
			// rather than into mRecorder.
			if (recordingInput.getRecorder() == null) {
				recordingInput.setRecorder(mRecorder);
			}
			enableRecording(true, false);
			mRecorder.startRecording();
		}
	}

	void setFavouritesEnabled(boolean enabled) {
		// The caller's flag is narrowed by the user's permission to use favourites. Organizing and
		// creating from a selection also need the modify permission.
		enabled &= getUserInformation().getCurrent().getPrincipalAttributes().isUseFavouritesAllowed();
		boolean modify = getUserInformation().getCurrent().getPrincipalAttributes().isModifyFavouritesAllowed();
		enableAction(EditorAction.ORGANIZE_FAVOURITES_DIALOG, null, enabled && modify);
		showAction(EditorAction.FAVOURITE_FROM_SELECTION_DIALOG, null, ActionDependentComponents.ALL, enabled && modify);
		showAction(EditorAction.INSERT_FAVOURITE, null, ActionDependentComponents.ALL, enabled);
		showAction(EditorAction.INSERT_FAVOURITE_DIALOG, null, ActionDependentComponents.ALL, enabled);
		showAction(EditorAction.ORGANIZE_FAVOURITES_DIALOG, null, ActionDependentComponents.ALL, enabled && modify);
	}

	/**
	 * Replay and save need recorded data and are blocked while recording. Record and stop are
	 * mutually exclusive in both visibility and enablement.
	 */
	private void enableRecording(boolean isRecording, boolean hasRecordedData) {
		showAction(EditorAction.RECORD_MACRO, null, ActionDependentComponents.ALL, !isRecording);
		showAction(EditorAction.STOP_RECORD_MACRO, null, ActionDependentComponents.ALL, isRecording);
		enableAction(EditorAction.RECORD_MACRO, null, !isRecording);
		enableAction(EditorAction.REPLAY_MACRO, null, !isRecording && hasRecordedData);
		enableAction(EditorAction.STOP_RECORD_MACRO, null, isRecording);
		enableAction(EditorAction.LOAD_MACRO, null, !isRecording);
		enableAction(EditorAction.SAVE_MACRO, null, !isRecording && hasRecordedData);
	}

	private void performStopRecordMacro() {
		EditorInput editorInput = getEditorInput();
		if (editorInput instanceof RecordingEditorInput) {
			if (mRecorder != null) {
				mRecorder.finishRecording();
				enableRecording(false, mRecorder.isDataReady());
			}
		}
	}

	/**
	 * Without a recorder this is always false.
	 */
	boolean isRecording() {
		if (mRecorder != null && mRecorder.isRecording()) {
			return true;
		}
		
		return false;
	}

	private void performSpellReplaceWord(SuggestionData suggestionData) {
		Document document = getDocument();
		document.replaceWord(suggestionData.getStartFrom(), suggestionData.getLength(),
				suggestionData.getSuggestion(), true);
	}

	private void performLocatePosition(LocatePosition position) {
		// Only identifiers 0 to 3 move the caret. Any other position is ignored.
		switch (position.getIdent()) {
		case 0: {
			getEditorInput().moveDocumentStart(false);
		}
			break;
		case 1: {
			getEditorInput().moveDocumentEnd(false);
		}
			break;
		case 2: {
			getEditorInput().moveToEditablePosition(false);
		}
			break;
		case 3: {
			getEditorInput().moveToBlankLinePosition(false);
		}
			break;
		}
	}

	private void performToggleFullDocumentStructure() {
		// The action's selected state is updated before the structure view changes, so both show
		// the same value.
		boolean value = !isFullDocumentStructure();
		selectAction(EditorAction.TOGGLE_FULL_DOCUMENT_STRUCTURE, null, value);
		setFullDocumentStructure(value);
	}

	private void performToggleDocumentStructure() {
		boolean nextState = !isDocumentStructureVisible();
		setDocumentStructureVisible(nextState);
		// The new visibility is also stored in the options, so it is kept when the options are
		// saved.
		mOptions.setShowDocumentStructure(nextState);
	}

	private void performToggleBookmarkList() {
		boolean nextState = !isBookmarkListVisible();
		setBookmarkListVisible(nextState);
		mOptions.setShowBookmarkList(nextState);
	}

	private void performToggleShowDocumentStructureTooltip() {
		setDocumentStructureTooltipVisible(!isDocumentStructureTooltipVisible());
	}

	void setDocumentStructureTooltipVisible(boolean value) {
		setActionProperty(false, EditorAction.TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP, null,
				ActionDependentComponents.ALL, "selected", value);
	}

	boolean isDocumentStructureTooltipVisible() {
		return internalGetOptions().isShowDocumentStructureTooltip();
	}

	abstract void showDocumentStructure(boolean visible);

	abstract void showBookmarkList(boolean visible);

	abstract boolean isFullDocumentStructure();

	abstract void setFullDocumentStructure(boolean value);

	private void performNewDocument() throws OperationFailedException {
		if (getDocument() != null) {
			// The close-done model runs and unsaved changes are checked before mEditedFile is
			// cleared. The new document's data mapping uses the folder of the current document and
			// that folder's access rights.
			performExecuteOnCloseDoneModel();
			performCheckSaveChanges();
		}
		mEditedFile = null;
		DocumentName oldName = getDocument().getName();
		FolderName folderName = oldName.getFolderName();
		IDocumentFolder folder = getServerSideProvider().getRootDocumentFolder().getFolderByName(folderName);
		FolderAccessRights rights = folder.getAccessRights();
		getUI().runDatamappingFromEditor(this, folderName, rights);
	}

	private void performSave(EditorActionSaveData output) throws OperationFailedException {
		saveDocument(output.getWriter());
	}

	@Override
	void performSaveOptions() {
		// The options object is first brought up to date from the window, so the stored values
		// match what is shown.
		updateOptions();
		OptionStorage stg = getOptionStorage();
		mOptions.store(stg);
		getUI().storeOptions();
	}

	abstract void updateOptions();

	/**
	 * Saves this window's document to the specified output.
	 * 
	 * @param output
	 *            Output where document will be written to. <b>This is compiled
	 *            source code.</b> If you intend to save raw data <b>without
	 *            interpreting styles</b>, you must use {@link Writer} version
	 *            of this method.
	 * @param encoding
	 *            encoding to use for writing document.
	 * @throws OperationFailedException
	 *             if I/O error occurs.
	 */
	public void saveDocument(OutputStream output, String encoding) throws OperationFailedException {
		MTextRawDocumentWriter writer = createRawWriter();
		try {
			writer.saveDocument(getDocument(), output, encoding);
		} catch (final IOException ex) {
			throw new OperationFailedException(ex);
		}
	}

	/**
	 * Only the compressed form bundles the embedded objects. The uncompressed form writes the raw
	 * document text alone.
	 */
	public void saveDocument(OutputStream output, String encoding, boolean compressed)
			throws OperationFailedException {
		if (compressed) {
			MTextRawDocumentWriter writer = createRawWriter();
			try {
				// The document is buffered in memory first because Content takes the main text as
				// a complete byte array before the embedded objects are added.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				Document document = getDocument();
				writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(data, encoding));
				Content content = new Content();
				content.setMainContentBytes(data.toByteArray());
				document.getEmbeddedObjects().saveToContent(content);
				content.saveContent(output);
			} catch (final IOException ex) {
				throw new OperationFailedException(ex);
			} catch (Content.ContentCompressionException e) {
				throw new OperationFailedException(e);
			}

		} else {
			saveDocument(output, encoding);
		}

	}

	/**
	 * Saves this window's document and including <b>embedded objects.</b> Only
	 * use this method to save compiled source contents. If you intend to save
	 * raw data <b>without interpreting styles</b>, you must use {@link Writer}
	 * version of this method.
	 * 
	 * @param output
	 *            None compressed output.
	 * @throws OperationFailedException
	 *             if I/O writing to <i>output</i> failed, or an exception
	 *             occurred, when embedded objects where added to output.
	 */
	public void saveDocumentWithEmbeddedObjects(OutputStream output, String encoding) throws OperationFailedException {
		try {
			// Data models are refreshed before the text is written, so the saved source reflects
			// current data. The text is buffered because Content reads it back as an input stream.
			performRefreshDataModels(false);
			ByteArrayInputOutputStream documentOuput = new ByteArrayInputOutputStream();
			saveDocument(documentOuput, encoding);
			Content content = new Content(documentOuput.toInputStream());
			getDocument().getEmbeddedObjects().saveToContent(content);
			content.saveContent(output);
		} catch (final IOException e) {
			throw new OperationFailedException(e);
		} catch (Content.ContentCompressionException e) {
			throw new OperationFailedException(e);
		}
	}

	public void saveDocument(Writer output) throws OperationFailedException {
		saveDocument(output, true);
	}

	/**
	 * Only the Writer overloads refresh data models. The OutputStream overloads write the document
	 * as it stands.
	 */
	private void saveDocument(Writer output, boolean refreshDataModels) throws OperationFailedException {
		if (refreshDataModels) {
			performRefreshDataModels(false);
		}
		MTextRawDocumentWriter writer = createRawWriter();
		try {
			writer.saveDocument(getDocument(), output);
		} catch (final IOException ex) {
			throw new OperationFailedException(ex);
		}
	}

	protected IPreview preparePreview() throws OperationFailedException {
		return preparePreview(null, null);
	}

	/**
	 * 
	 * @param mfdDestination
	 *            only print block of given MFD
	 * @param additionalDestinationsNames
	 *            only print block of given additional destinations.
	 * @return the prepared preview
	 * @throws OperationFailedException
	 */
	protected IPreview preparePreview(String mfdDestination, String[] additionalDestinationsNames)
			throws OperationFailedException {
		// The document is written and read back in the same encoding, UTF-8, so the source content
		// the server receives matches the saved text.
		performRefreshDataModels(false);
		ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
		String encoding = "UTF-8";
		saveDocument(output, encoding);

		ByteArrayInputStream content = output.toInputStream();
		RetrievePrintLstResult lst;
		try {
			output.close();
			InputStreamReader contentReader = CharsetHelper.newInputStreamReader(content, encoding);
			Document doc = getDocument();
			SourceContent documentContent = new SourceContent(contentReader);

			doc.writeEmbeddedObjects(documentContent);
			IServerSideProvider serverSideProvider = getServerSideProvider();
			lst = serverSideProvider.retrievePrintLst(doc.getName(), mfdDestination, additionalDestinationsNames,
					doc.getUserDefinedProperties(), documentContent, getExecutionEnvironment().getPrintParams(),
					getDebugger());

		} catch (final IOException e) {
			Debug.reportException("Error retrieving formatted document. ", e);
			throw new OperationFailedException(e);
		} finally {
			try {
				content.close();
			} catch (IOException e) {
				// ignored
			}
		}
		// lst is always assigned here, because every failure in the block above leaves the method
		// by throwing.
		try {
			IPreview preview = getUI().preparePreview(getMTextClient(), lst.getLstStream(), lst.getErrors());
			return preview;
		} catch (final IOException e) {
			Debug.reportException("Error reading formatted document. ", e);
			throw new OperationFailedException(e);
		} catch (final PreviewReaderException e) {
			Debug.reportException("Error reading formatted document. ", e);
			throw new OperationFailedException(e);
		}
	}

	private void performPreview() throws OperationFailedException {
		IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try {
			progress.start();
			boolean doPreview = true;
			// An applet extension may show the preview itself. When showDocumentPreview returns
			// true, the built-in preview is skipped.
			if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
				IAppletEditorExtension applet = (IAppletEditorExtension) mEditorExtension;
				doPreview = !applet.showDocumentPreview(this);
			}
			if (doPreview) {
				IPreview preview = preparePreview();
				if (preview != null) {
					showPreviewWindow(getDocument().getName(), preview);

				}
			}
		} finally {
			progress.stop();
		}

	}

    /**
     * Shows a preview window for the given preview, hands it this editor's preview extension and
     * runs the preview autoexec procedure in it.
     */
    protected PreviewWindow showPreviewWindow(DocumentName name, IPreview preview) throws OperationFailedException {
        UI ui = getUI();
        ShowWindowConfiguration config = new ShowWindowConfiguration();
        config.setDocumentUserInformation(getUserInformation());
        PreviewWindow wnd = ui.showPreviewWindow(config, name, preview, true, getMTextClient());
        // The window's preview extension is replaced only when it differs from this editor's.
        if (mPreviewExtension != null && mPreviewExtension != wnd.getPreviewExtension()) {
            wnd.setPreviewExtension(mPreviewExtension);
        }
        wnd.setOpenFromStandaloneUI(isOpenFromStandaloneUI());
        String autoexec = getPreviewAutoexecProcedure();
        Object arguments[] = getPreviewAutoexecParameters();
        // A failing autoexec procedure is only logged, and the preview window is still returned.
        try {
            wnd.executeAutoexec(preview.getOriginalProject(), autoexec, arguments);
        } catch (ProcedureInterpretException e) {
            Debug.reportException("Execute procedure failed. ", e);
        }
        return wnd;
    }

    private void performPrint(PrintCommandParameters parameters, boolean showDialog) throws OperationFailedException {
        setMetadataViolationBlacklist(getDocument());
        
        EditorProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            
            performRefreshDataModels(false);
            
            boolean doPrint = true;
            
            // do in extension:
            if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
                // The extension returns true when it has handled printing itself, and then the
                // normal print path is skipped.
                doPrint = !((IAppletEditorExtension) mEditorExtension).printDocument(this);
            } 
            
            if (doPrint) {
                IPreview preview = parameters == null ? preparePreview()
                    : preparePreview(parameters.getMfdDestinationName(), parameters.getAdditionalDestinationsNames());
                if (preview != null) {
                    // With showPreview the print is done from the preview window, and the error
                    // check below is not applied.
                    if (parameters != null && parameters.isShowPreview()) {
                        PreviewWindow wnd = showPreviewWindow(getDocument().getName(), preview);
                        wnd.performAction(showDialog ? PreviewAction.PRINT_DIALOG : PreviewAction.PRINT, parameters);
                    } else {
                        // Formatting errors abort printing after they have been listed in the
                        // errors dialog, so nothing is printed from a faulty preview.
                        if (preview.getErrors() != null) {
                            List<MTextFormatException> errors = preview.getErrors();
                            if (errors != null && errors.size() > 0) {
                                MTextFormatException errorArray[] = new MTextFormatException[errors.size()];
                                errorArray = errors.toArray(errorArray);
                                getDialogFactory().showErrorsDialog(getWindow(), errorArray);
                            }
                            
                            throw new OperationAbortedException(MessageFormat.format("Error formatting document {0} for printing.", getDocument().getName()),
                                    formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", getDocument().getName()));
                        }
                        
                        print(preview, parameters, showDialog, progress);
                    }
                }
            }
            
        } finally {
            progress.stop();
        }
        // Reached only when printing did not throw; the progress has already been stopped by the
        // finally block.
        String messageId = hasAdditionalDestinations(parameters) ? "MESSAGE_PRINT_AND_PRINT_REMOTE_SUCCESS" : "MESSAGE_PRINT_SUCCESS";
        setStatusMessage(formatMessage(messageId, new String[] { getDocument().getName().getName() }));
        
    }

    /**
     * True only when at least one additional destination name is given.
     */
    private boolean hasAdditionalDestinations(PrintCommandParameters parameters) {
        if (parameters == null) {
            return false;
        }
        String[] destinations = parameters.getAdditionalDestinationsNames();
        if (destinations == null || destinations.length == 0) {
            return false;
        }
        return true;
    }

    private void performRemotePrint(RemotePrintConfiguration config) throws OperationFailedException {
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            
            boolean doPrint = true;
            // do in extension:
            if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
                doPrint = !((IAppletEditorExtension) mEditorExtension).printDocumentRemote(this);
            }
            
            if (doPrint) {
                
                String localPrinterName = config.getLocalPrinterName();
                // A printer chosen in the dialog replaces the configured one. A null choice means
                // the user cancelled, and the choice is stored as the default for next time.
                if (config.isShowDialog()) {
                    UIOptions uiOptions = getUIOptions();
                    localPrinterName = getDialogFactory().showPrinterSelectionDialog(getWindow(), uiOptions.getLastSelectedOmsLocalPrinter());
                    if (localPrinterName == null) {
                        throw new OperationAbortedException();
                    }
                    uiOptions.setLastSelectedOmsLocalPrinter(localPrinterName);
                }

                // The document is written and read back as UTF-8; both charsets must match, or
                // non-ASCII text is garbled in the printed source.
                ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
                saveDocument(output, "UTF-8");
                ByteArrayInputStream content = output.toInputStream();
                try {
                    InputStreamReader contentReader = CharsetHelper.newInputStreamReader(content, "UTF-8");
                    SourceContent source = new SourceContent(contentReader);
                    
                    // write embedded objects into the source content
                    Document doc = getDocument();
                    doc.writeEmbeddedObjects(source);
                    try {
                        MultiProperties props = getExecutionEnvironment().getPrintParams();
                        // The selected printer is passed as a print parameter. A property set is
                        // created only when there are no print params but a printer is known.
                        if (localPrinterName != null) {
                            if (props == null) {
                                props = new MultiProperties();
                            }
                            props.setProperty("*MT-SELECTED-PRINTER", localPrinterName);
                        }
                        
                        getServerSideProvider().printDocumentContent(
                                config.getDestinationName(),
                                config.getAdditionalDestinationsNames(),
                                doc,
                                doc.getName(),
                                props,
                                doc.getDocumentMetadata(), source,
                                getDebugger());
                    } catch (RemotePrintFailedException e) {
                        List<MTextFormatException> errors = e.getErrors();
                        
                        // With formatting errors the user sees them and the print is aborted. Any
                        // other remote failure is rethrown unchanged.
                        if (errors != null && errors.size() > 0) {
                            MTextFormatException errorArray[] = new MTextFormatException[errors.size()];
                            errorArray = errors.toArray(errorArray);
                            getDialogFactory().showErrorsDialog(getWindow(), errorArray);

                            throw new OperationAbortedException(MessageFormat.format("Error formatting document {0} for printing.", getDocument().getName()),
                                    formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", getDocument().getName()));
                        }
                        throw e;
                    }
                } catch (IOException e) {
                    Debug.reportException("Error printing document. ", e);
                    throw new OperationFailedException(e);
                } finally {
                    // Errors while closing the in-memory streams are ignored so that they do not
                    // hide the print result or failure.
                    try {
                        content.close();
                        output.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                }                
            }            
        } finally {
            progress.stop();
        }
        setStatusMessage(formatPrintSuccessMessage(getDocumentName(), config));
    }

    /**
     * Prints the prepared preview.
     */
    abstract void print(IPreview preview, PrintCommandParameters parameters, boolean showDialog, IProgress progress)
            throws OperationFailedException;

    @SuppressFBWarnings("SECPTI")
    private void performPDFExport() throws OperationFailedException {
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);

        File textWork = getConfiguration().getTextWork();
        if (!textWork.exists()) {
            textWork.mkdirs();
        }
        
        // The export goes to the text work directory under the escaped document name. For a
        // document named "Letter" the file is "Letter.pdf", and the range 1 to Integer.MAX_VALUE
        // covers all pages.
        File exportFileName = new File(textWork, FilenameEscaper.escape(getDocument().getName().getName()) + ".pdf");
        ExportFileInformation exportInfo = new ExportFileInformation(
                exportFileName, ExportFileFormat.PDF, new PageRange(1, Integer.MAX_VALUE), true);
        try {
            progress.start();
            performExport(exportInfo, true);
        } finally {
            progress.stop();
        }
    }

    /**
     * Shows the save-confirm dialog for a modified document with errors.<br/>
     * The dialog is shown only for a modified, unprotected document.
     * 
     * @return result of the dialog, 2 if no dialog was shown
     */
    public int showSaveConfirmErrorsDialog() {
        Document d = getDocument();
        if (d != null && !d.isProtected() && d.isModified()) {
            SaveConfirmErrorsRunnable r = new SaveConfirmErrorsRunnable();
            SwingUIUpdate.modifyUI(r, true);
            return r.getResult();
        }
        // 2 is returned when no dialog is needed, which is the same code the dialog uses for
        // saving.
        return 2;
    }

    /**
     * Lists each model that has errors, with one indented line per message. For a model "A" with
     * two errors the result is "A:\n     msg1\n     msg2\n".
     */
    private String getFormattedModelErrors() {
        List<ModelStartMark> models = getDocument().getModels();
        StringBuilder sb = new StringBuilder();
        for (ModelStartMark model : models) {
            int errorCount = model.getErrorCount();
            if (errorCount > 0) {
                sb.append(model.getModelName() + ":");
                for (int i = 0; i < model.getErrorCount(); i++) {
                    String msg = model.getError(i).getMessage();
                    sb.append("\n");
                    sb.append("     ");
                    sb.append(msg);
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Shows the save-confirm dialog for saving changes.
     * 
     * @return result of the executed dialog
     */
    public int showSaveConfirmationDialog(boolean showCancel) {
        SaveConfirmationRunnable r = new SaveConfirmationRunnable(showCancel);
        SwingUIUpdate.modifyUI(r, true);
        return r.getResult();
    }

    void performCheckSaveChanges() throws OperationFailedException {
        performCheckSaveChanges(true);
    }

    /**
     * Asks the user whether to save the changes of the current document and
     * acts on the answer.
     */
    void performCheckSaveChanges(boolean showCancel) throws OperationFailedException {
        Document document = getDocument();
        if (document == null) {
            return;
        }
        setMetadataViolationBlacklist(document);
        // A refresh before the dialog lets the dialog reflect the current validation state, but
        // only after a failed validation and only when this is enabled.
        if (mValidationError && mRevalidateBeforeSave) {
            performRefresh(true, null);
        }
        int rc = showSaveConfirmationDialog(showCancel);
        // Dialog codes: 2 saves, 8 discards, 32 opens the spellcheck dialog and then aborts the
        // save, 128 aborts the close. Any other code does nothing.
        switch (rc) {
        case 2:
            performSave(false);
            break;
        case 8:
            // Clearing the modified flag keeps later checks from asking about the discarded
            // changes again.
            document.setModified(false);
            break;
        case 32:
            performSpellcheckDialog(true);
            throw new OperationAbortedException("Save canceled.");
        case 128:
            throw new OperationAbortedException("Editor close canceled.");
        default:
            break;
        }
    }

    public boolean confirmModelDeletion(boolean cut) {
        Document d = getDocument();
        if (d != null) {
            // With confirmation turned off in the options, deletion proceeds without asking.
            if (!mOptions.isConfirmModelDeletion()) {
                // no need to confirm deletion - proceed
                return true;
            }
            IMessageDialog dlg = getDialogFactory().newMessageDialog(cut ? "confirmcutmodel.htm" : "confirmdeletemodel.htm", getWindow(), 1, 10);
            String messageId;
            if (cut) {
                if (isDocumentStructureVisible()) {
                    messageId = "CONFIRM_CUT_MODELS_TEXT_SEE_STRUCTURE";
                } else {
                    messageId = "CONFIRM_CUT_MODELS_TEXT";
                }
            } else if (isDocumentStructureVisible()) {
                messageId = "CONFIRM_DELETE_MODELS_TEXT_SEE_STRUCTURE";
            } else {
                messageId = "CONFIRM_DELETE_MODELS_TEXT";
            }
            dlg.setMessage(formatMessage(messageId, getDocument().getName().getName()));
            dlg.setCaption(formatMessage("CONFIRM_DELETE_MODELS_TITLE"));
            dlg.setDefaultButton(2);
            dlg.setCancelButton(8);
            // Button 2 confirms. Button 8, any other result and a missing document all refuse the
            // deletion.
            int rc = dlg.execute();
            switch (rc) {
            case 2:
                return true;
            case 8:
                return false;
            }
        }
        return false;
    }

    /**
     * Internal method to perform a close of the editor with the
     * default close save changes flag. 
     * To override the condition in a specific implementation call
     * {@link #performClose(boolean, boolean, boolean)}
     * @param checkSaveChanges
     * @param executeOnClose
     * @throws OperationFailedException
     */
    public void performClose(boolean checkSaveChanges, boolean executeOnClose) throws OperationFailedException {
        performClose(checkSaveChanges, executeOnClose, MAY_CANCEL_EDITOR_ON_EXIT);
    }
    
    /**
     * Internal method to perform a close of the editor with a given close save-changes flag
     * @param checkSaveChanges
     * @param executeOnClose
     * @param mayCancel
     * @throws OperationFailedException
     */
    public void performClose(boolean checkSaveChanges, boolean executeOnClose, boolean mayCancel) throws OperationFailedException {
        // In mle mode only the mle editing is closed; the window stays open and the extension is
        // not notified.
        if (isMleMode()) {
            closeMleMode();
        } else {
            // A close that is already running, or an explain in progress, makes a second close a
            // no-op.
            if (isClosing() || isExplaining()) {
                return;
            }
            IAppletEditorExtension appletEditorExtension = null;
            if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
                appletEditorExtension = (IAppletEditorExtension) mEditorExtension;
            } 
            // Order matters. The extension is told before the on-close model and the save check
            // run. If either throws, for example when the user cancels, closeEditor and dispose
            // are skipped and the editor stays open.
            if (appletEditorExtension != null) {
                // notify extension to prepare close:
               appletEditorExtension.preCloseEditor(this);
            }
            if (executeOnClose) {
                performExecuteOnCloseDoneModel();
            }
            if (checkSaveChanges) {
                performCheckSaveChanges(mayCancel);
            }
            if (appletEditorExtension != null) {
                // notify extension that close is done:
                appletEditorExtension.closeEditor(this);
            }
            dispose();
        }
    }

    /**
     * Executes the on done model, if set.
     */
    private void performExecuteOnCloseDoneModel() throws OperationFailedException {
        // The flag blocks re-entry while the model runs. The model is cleared only after a normal
        // return, so if it throws it stays set and runs again on the next close or open.
        if (!mOnCloseExecuting && mOnCloseDoneModel != null) {
            mOnCloseExecuting = true;
            try {
                performExecuteDoneModel(mOnCloseDoneModel, true);
            } finally {
                mOnCloseExecuting = false;
            }
            // execute only once:
            mOnCloseDoneModel = null;
        }
    }

    /**
     * Exits the editor; in mle mode only the mle editing is closed and the
     * exit request is remembered.
     */
    void performExit(boolean showDialog) throws OperationFailedException {
        if (isMleMode()) {
            closeMleMode();
            // A null value means no exit is pending. Otherwise it holds the showDialog flag for
            // the exit requested during mle editing.
            mExitAfterMLE = Boolean.valueOf(showDialog);
        } else {
            UI ui = getUI();
            
            // The close runs the on-close model and the save check. If it throws, for example on
            // cancel, the application exit below is skipped.
            performClose(true, true);
            
            super.performExit(ui, showDialog);
        }
    }

    /**
     * Performs a close of the MLE editing mode. Is only allowed, when
     * mle editing is active.
     * @throws OperationFailedException
     */
    private void performCloseMleMode() throws OperationFailedException {
        if (isMleMode()) {
            closeMleMode();
        } else {
            throw new OperationFailedException("Close MLE failed, because the editor is not in mle mode.", formatMessage("ERROR_NOT_IN_MLE_MODE"));
        }
    }

    void performRefreshDataModels(boolean refocus) throws OperationFailedException {
        // The refresh runs only when saving the interactive form succeeds. The focused field is
        // remembered by name and focused again after the refresh.
        if (getEditorView().saveInteractiveForm()) {
            String focusField = null;
            if (refocus) {
                focusField = getEditorView().getFocusedInteractiveField();
            }
            performRefresh(true, null);
            if (focusField != null) {
                getEditorView().focusInteractiveField(focusField);
            }
        }
    }

    abstract void performToggleFormFocus();

    /**
     * Builds a new document from the open data and loads the content into it. An
     * mleEditingPosition of -1 is the plain, non-mle open.
     */
    private Document openDocumentStream(EditorActionOpenData data, int mleEditingPosition, ModelVisitor incrementalFormatter, List openErrors)
            throws OperationFailedException {
        IInternalDebugger debugger = createCheckOpenInTimeDebugger(mHyphenationEngine, mMaxReloadDocumentTime);
        MTextDocumentReaderConfiguration config = getUI().newReaderConfiguration(getMTextClient(), debugger);
        MTextFormattingDocumentReader reader = createFormattingDocumentReader();
        List errors = openErrors == null ? new ArrayList() : openErrors;
        try {
            GlobalSettings globalSettings = getGlobalSettings();
            SourceContent content = data.getContent();
            Document result = new Document(getUserInformation(), data.getDocName(), config.getNonProportionalFont(), globalSettings, getConfiguration().getEncoding());
            applyFormattingOptions(result);
            result.setPrintParams(data.getPrintParams());
            assignDocumentProperties(data, result);
            result = reader.loadDocument(result, config, globalSettings, data.getDocName(), content, errors, mleEditingPosition, incrementalFormatter);
            content.close();
            result.setProtected(data.isReadOnly());
            // With a caller-supplied list the load errors are only collected for the caller.
            // Without one they are shown here in an errors dialog.
            if (openErrors == null && !errors.isEmpty()) {
                MTextFormatException errorArray[] = new MTextFormatException[errors.size()];
                for (int i = 0; i < errorArray.length; i++) {
                    errorArray[i] = (MTextFormatException) errors.get(i);
                }
                IWindow window = getWindow();
                // Without a window of its own, for example before the editor is shown, the dialog
                // is parented to the active editor window, or to none if there is none.
                if (window == null) {
                    IEditorWindow activeWindow = getUI().getActiveWindow();
                    if (activeWindow != null) {
                        window = activeWindow.getWindow();
                    }
                }
                getDialogFactory().showErrorsDialog(window, errorArray);
            }
            List<MTextFormatException> dialogErrors = reader.getDialogErrors();
            // Dialog errors from the reader also count as a validation failure, while
            // document-level errors are looked for only in the load errors.
            setMetadataValidationState(!errors.isEmpty() || !dialogErrors.isEmpty(), hasDocumentLevelError(errors), result);
            // The debugger is created with the reload time limit. If it terminated during loading,
            // the open is aborted even though a document was built, after any error dialog has
            // already been shown.
            if (debugger.isTerminated()) {
                // debugger triggered while reading the document into the editor:
                // opening did not complete in time
                throw new OperationAbortedException("Opening the document did not complete in time.", getLocalizator().getString("DOCUMENT_OPEN_DID_NOT_COMPLETE"));
            }
            return result;
        } catch (UnsupportedEncodingException ex) {
            throw new OperationFailedException(ex);
        } catch (IOException ex) {
            throw new OperationFailedException(ex);
        } catch (MTextFormatException ex) {
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Opens the document in the data source.
     * @param source data source providing document
     * @throws OperationFailedException if an error occurs
     */
    public void openDocument(DocumentSource source) throws OperationFailedException {
        // the opened document is not tied to an edited file
        mEditedFile = null;
        // A document already built by the source is used as it is. Otherwise the source's document
        // data is read as a plain, non-mle open.
        Document document = source.getDocument();
        if (document != null) {
            document.ensureEditable();
            setDocument(document, source.getDocumentData().getAccessRights(), true);
            List openErrors = source.getOpenErrors();
            List errors = openErrors == null ? new ArrayList() : openErrors;
            setMetadataValidationState(!errors.isEmpty(), hasDocumentLevelError(errors), document);
        } else {
            openDocument(source.getDocumentData(), -1);
        }
    }

    /**
     * Opens the document contained in the input stream.
     * 
     * @param data
     *            data source for defining document to open
     * @throws OperationFailedException
     *             if an error occurs
     */
    public void openDocument(EditorActionOpenData data) throws OperationFailedException {
        // the opened document is not tied to an edited file
        mEditedFile = null;
        openDocument(data, -1);
    }

    void openDocument(EditorActionOpenData data, int mleEditingPosition) throws OperationFailedException {
        IncrementalFormatter incrementalFormatter = getIncrementalFormatter();
        Document document = openDocumentStream(data, mleEditingPosition, incrementalFormatter, data.getOpenErrors());
        // Online spelling is turned on only when the option is set and the spellchecker engine is
        // initialized.
        document.setOnlineSpelling(mOptions.isOnlineSpellcheck() && mSpellcheckerEngine.isInitialized());
        document.setModified(false);
        setDocument(document, data.getAccessRights(), true);
    }

    private IncrementalFormatter getIncrementalFormatter() {
        IncrementalFormatter incrementalFormatter = null;
        if (mEditorView != null) {
            incrementalFormatter = new IncrementalFormatter(mEditorView.getViewFactory(), mEditorView.getHyphenationEngine(), true);
        }
        return incrementalFormatter;
    }

    private void performOpen(EditorActionOpenData data) throws OperationFailedException {
        // Before the current document is replaced, its on-close model runs and the user may save.
        // Cancelling here aborts the open.
        if (getDocument() != null) {
            performExecuteOnCloseDoneModel();
            performCheckSaveChanges();
        }

        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            openDocument(data);
            Document document = getDocument();
            assignDocumentProperties(data, document);
            document.setModified(false);
        } finally {
            progress.stop();
        }
        try {
            // A failing autoexec procedure is only logged, so the opened document stays open.
            executeAutoexec(getDocument().getBase(), null, null);
        } catch (ProcedureInterpretException e) {
            Debug.message(e.getMessage(), 3);
        }
        performLocatePosition(LocatePosition.EDITABLE_POSITION);
    }

    /**
     * Collects the model indices, the x of each position, from all selection parts. With no
     * selection the range at the active caret position is used.
     */
    private int[] getSelectedModels() {
        Caret caret = getCaret();
        MultiSelection selection = caret.getSelection();
        List toExplain = null;
        Document document = getDocument();
        for (int i = 0; i < selection.getSelectionCount(); i++) {
            Selection selPart = selection.getSelection(i);
            int from = selPart.getStart();
            int to = selPart.getEnd();
            if (toExplain == null) {
                toExplain = document.getModelPositions(from, to, false);
            } else {
                List next = document.getModelPositions(from, to, false);
                toExplain.addAll(next);
            }
        }
        if (toExplain == null) {
            // no selection - use the active caret position
            int from = caret.getActivePosition();
            int to = caret.getActivePositionEnd();
            toExplain = document.getModelPositions(from, to, false);
        }

        int[] modelsToExplain = new int[toExplain.size()];

        for (int i = 0; i < toExplain.size(); i++) {
            Point p = (Point) toExplain.get(i);
            modelsToExplain[i] = p.getX();
        }
        return modelsToExplain;
    }

    /**
     * Collects every model in the document, from offset 0 to the end offset.
     */
    private int[] getAllModels() {
        Document document = getDocument();
        List toExplain = document.getModelPositions(0, document.getEndOffset(), false);
        int[] modelsToExplain = new int[toExplain.size()];
        for (int i = 0; i < toExplain.size(); i++) {
            Point p = (Point) toExplain.get(i);
            modelsToExplain[i] = p.getX();
        }
        return modelsToExplain;
    }

    /**
     * Executes the explain command with the models of the current selection.
     * 
     * @return result of explain execution
     * @throws OperationFailedException
     *             if an error occurs
     */
    private EditorExplainResult performExplainCurrent() throws OperationFailedException {
        int[] modelsToExplain = getSelectedModels();
        return performExplain(modelsToExplain, false);
    }

    abstract int[] getSelectedDocumentStructureModels();

    abstract boolean isDocumentStructureMultiSelection();

    private EditorExplainResult performExplainSelectedInDocumentStructure() throws OperationFailedException {
        int[] selected = getSelectedDocumentStructureModels();
        // With nothing selected in the document structure, a result without models is returned
        // instead of running explain.
        if (selected != null && selected.length > 0) {
            return performExplain(selected, false);
        } else {
            return new EditorExplainResult(null);
        }
    }
	
	private EditorExplainResult performExplainInsertionPoint() throws OperationFailedException
	{
		InsertionPointRange ip = locateInsertionPoint( getCaret().getActivePosition(), false);
		InsertionPointRules rules;
		try
		{
			rules = getInsertionPointRules(getExplainLocale(), ip);
		}
		catch (ProviderException e)
		{
			throw new OperationFailedException(e);
		}
		// Without insertion point rules, an empty result is returned.
		if (rules == null)
		{
			return new EditorExplainResult(null);
		}
		// Only insertion points that allow models are explained, using the start offsets of all
		// models found there.
		if ( rules.isModelInsertionAllowed())
		{
			List<ModelRange> modelPositions = getDocument().getModelPositions(ip.getX(), ip.getY(), false);
			if ( ! modelPositions.isEmpty())
			{
				int[] modelOffsets = new int[modelPositions.size()];
				for ( int i = 0; i < modelPositions.size(); i++)
				{
					modelOffsets[i] = modelPositions.get(i).getX();
				}
				return performExplain( modelOffsets, false);
			}
		}
		return new EditorExplainResult(null);
	}

  private boolean isVariableSelected(Document document, int start, int end)
  {
  	// The end is inclusive.
  	for (int i = start; i <= end; i++)
  	{
  		Element e = document.getElementAt(i);
			if ( e instanceof Variable)
			{
			  return true;	
			}
  	}
    return false;
  }

  private void performResolveVariable()
		throws OperationFailedException
  {
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try
    {
			progress.start();
      Document document = getDocument();
      UndoManager um = document.getUndoManager();
			um.newUndoLevel();
			um.beginUpdate();
			resolveVariables( document);
			um.endUpdate();
    }
    finally
    {
      progress.stop();
    }
  }

	private void resolveVariables(Document document)
  {
	  Caret caret = getCaret();
		int position = caret.getDocumentPosition();
		MultiSelection selection = caret.getSelection();
		if ( ! selection.isEmpty())
  	{
			// Selections are resolved from last to first, so length changes in later parts don't
			// move the offsets of earlier ones. The caret position is passed through each step.
			for ( int i = selection.getSelectionCount() - 1; i >= 0; i--)
			{
				Selection selPart = selection.getSelection(i);
				// The selection end is exclusive, but the resolve range is inclusive, hence the -
				// 1.
				position = resolveVariablesRange( selPart.getStart(), selPart.getEnd() - 1, document, position);
			}
		}
		else
		{
	  	// Without a selection, only the element just before the caret is resolved.
	  	position = resolveVariablesRange( position - 1, position - 1, document, position);
		}
	  caret.setDocumentPosition( position, Drift.BOTTOM);
  }

	private int resolveVariablesRange(int from, int to, Document document, int originalPosition)
  {
	  int positionChange = 0;
		// Walks from the high end down, so deleting and inserting at j never shifts the positions
		// still to be visited.
		for (int j = to; j >= from; j--)
	  {
	  	Element e = document.getElementAt(j);
			if ( e instanceof Variable)
			{
		  	Letter[] value = ((Variable) e).getLetters();
		  	positionChange -= document.delete( false, j, 1, true);
		    // The letters are inserted back to front at the same index j, so they end up in their
		    // original order. For example, "abc" is inserted as c, then b, then a, all at j.
		    for ( int l = value.length - 1; l >= 0; l--)
		    {
				  char character = value[l].getCharacter();
					switch (character)
					{
						case '\uf021' :
					    positionChange += document.insertHyphenationMark( j, value[l].getFont(), HyphenationMarkType.HYPHENATION_HINT, true);
					    break;
						case '\uf022' :
					    positionChange += document.insertHyphenationMark( j, value[l].getFont(), HyphenationMarkType.HYPHENATION_FORBID, true);
					    break;
						default :
							positionChange += document.insertChar( j, character, value[l].getFont(), true);
					    break;
					}
		    }
			}
	  }
    // Only a caret lying after the resolved range is shifted by the net length change. For
    // example, with the caret at 20 and one variable at 10 replaced by four letters, it moves by 4
    // - 1 to 23. A caret at or before the range keeps its value.
    return originalPosition > to ? originalPosition + positionChange : originalPosition;
  }

  private void performResolveInDocumentStructure( boolean resolveRecursively) throws OperationFailedException
  {
    int[] selected = getSelectedDocumentStructureModels();
    if ((selected != null) && (selected.length > 0))
    {
      performResolve(selected, resolveRecursively);
    }
  }

	private void performResolveCurrent( boolean resolveRecursively) throws OperationFailedException
  {
    int[] selected = getSelectedModels();
    if ((selected != null) && (selected.length > 0))
    {
      performResolve(selected, resolveRecursively);
    }
  }

  private void performResolveAll( boolean resolveRecursively) throws OperationFailedException
  {
    int[] modelsToResolve = getAllModels();
    if ((modelsToResolve != null) && (modelsToResolve.length > 0))
    {
      performResolve(modelsToResolve, resolveRecursively);
    }
  }

   private void performResolve( int[] modelPositions, boolean resolveRecursively)
											throws OperationFailedException
   {
     IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		 Document document;
		 try
     {
			progress.start();
       document = getDocument();
			 MTextDocumentReaderConfiguration config =
					 getUI().newReaderConfiguration(getMTextClient(), getDebugger());

			 ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
			 int cnt = modelPositions.length;
	     for ( int i = 0; i < modelPositions.length; i++)
	     {
	     	// Models may not allow resolving, then just resolve the allowed models.
		    InsertionPointRange ip = document.getInsertionPointAt(modelPositions[i]);
		    boolean resolveDisabled = false;
		    if ((ip != null) && (!ip.isTextInsertionAllowed()))
		    {
		    	resolveDisabled = true;
		    }
		    else
		    {
		    	Element e = document.getElementAt( modelPositions[i]);
		    	if ( (e instanceof ModelStartMark) && (((ModelStartMark) e).isResolveDisabled()))
		    	{
		    		resolveDisabled = true;
		    	}
		    }
		    if (resolveDisabled)
		    {
	    		// Models that may not be resolved are marked with -1 and counted out of cnt. For
	    		// example, {10, 40, 70} with 40 disabled becomes {10, 70}.
	    		modelPositions[i] = -1;
	    		cnt--;
		    }
	     }
	     if (cnt < modelPositions.length)
	     {
	     	int[] corrected = new int[cnt];
	     	int j=0;
		    for ( int i = 0; i < modelPositions.length; i++)
		    {
	    		if ( modelPositions[i] > -1)
	    		{
	    			corrected[j] = modelPositions[i];
	    			j++;
	    		}
		    }
		    modelPositions = corrected;
	     }
			 // The models to resolve are set only for this one save and reset in the finally
			 // block. Later saves must write the whole document normally.
			 mWriterConfiguration.setModelsToExplain( modelPositions);
			 try
			 {
				 saveDocument( output, "UTF-8");
			 }
			 finally
			 {
				 mWriterConfiguration.setModelsToExplain( null);
			 }
       ByteArrayInputStream content = output.toInputStream();

			 MTextFormattingDocumentReader reader = createFormattingDocumentReader();
       UndoManager um = document.getUndoManager();
       // Each resolve is one undo step. The matching endUpdate sits in the finally block, so it
       // runs even when reading fails.
       um.newUndoLevel();
       um.beginUpdate();
       try
       {
			   getEditorView().dropCaches();
			   debugDocumentContent("Document content before resolve");
         try
         {
					 // Must use the same encoding the document was saved with above.
					 Reader input = CharsetHelper.newInputStreamReader(content, "UTF-8");
         	 reader.resolveModels( document, config, getGlobalSettings(), input,
																	 resolveRecursively, true, getIncrementalFormatter());
           // If every model was filtered out, the caret is left where it is.
           if ( modelPositions.length > 0)
           {
             getCaret().setDocumentPosition(modelPositions[0], Drift.BOTTOM);
           }
         }
         finally
         {
			     debugDocumentContent("Document content after resolve");
         }
       }
      catch (UnsupportedEncodingException ex)
      {
        throw new OperationFailedException(ex);
      }
      catch (IOException ex)
      {
        throw new OperationFailedException(ex);
      }
      finally
      {
        um.endUpdate();
      }
    }
    finally
    {
      progress.stop();
    }
  }

	private MTextFormattingDocumentReader createFormattingDocumentReader()
	{
		MTextFormattingDocumentReader result = 
			 new MTextFormattingDocumentReader( getResourceProvider(), null, false, true, mPositionsMap, null, null);
		if ( mMaxIterationCount != null)
		{
			result.setMaxIterationCount( mMaxIterationCount);
		}
		return result;
	}
  
	void performDeleteSelectedInDocumentStructure( boolean cut)
		throws OperationFailedException
	{
		// Checked updating is switched off while the selection is deleted and restored afterwards.
		mEditorInput.setCheckedUpdating( false);
		try
		{
		  mEditorInput.checkDeleteSelection( false, true, cut, true);
		}
		finally
		{
		  // Checked updating is switched back on even if the delete throws.
		  mEditorInput.setCheckedUpdating( true);
		}
	}


	private EditorExplainResult performExplainByIndex(int[] modelsToExplain, boolean forceRefresh)
		throws OperationFailedException
	{
    int[] explainPositions = null;
    Document document = getDocument();
    if ( modelsToExplain != null)
    {
			explainPositions = new int[modelsToExplain.length];
			Arrays.fill( explainPositions, -1);
	    List models = document.getModelPositions();
	    Iterator mods = models.iterator();
	    int idx = 0;
	    while (mods.hasNext())
	    {
	    	// The index is raised before the comparison, so modelsToExplain holds 1-based model
	    	// indexes. For example, {2} picks the start of the second model. Indexes that match no
	    	// model stay -1.
	    	idx++;
	    	Point pos = (Point) mods.next();
				for ( int i = 0; i < modelsToExplain.length; i++)
	      {
					if ( modelsToExplain[i] == idx)
					{
						explainPositions[i] = pos.getX();
					}
	      }
	    }
    }
    return performExplain( explainPositions, forceRefresh);
	}

  private void performTest() throws OperationFailedException
  {
  }
	
	private List<MTextFormatException> performRefresh( boolean undoable, int[] insertedModelIndexes)
		throws OperationFailedException
	{
		return performRefresh( true, undoable, insertedModelIndexes);
	}
	
	private List<MTextFormatException> performRefresh( boolean clearSelection, boolean undoable, int[] insertedModelIndexes) 
		throws OperationFailedException
	{
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		Document document = getDocument();
		if ( document == null)
		{
			// A null document returns an empty list before the progress is started.
			return Collections.EMPTY_LIST;
		}
		try
    {
	    getEditorView().saveInteractiveForm();
		  // A non-undoable refresh drops the whole undo history before merging.
		  if ( ! undoable)
		  {
		  	UndoManager um = document.getUndoManager();
		  	if (um != null)
		  	{
		  		um.clear();
		  	}
		  }
      // The modified flag is taken before the merge and restored after it, so a refresh by itself
      // never marks the document as changed.
      boolean wasModified = document.isModified( false);
      progress.start();
      CharArrayReaderWriter output = new CharArrayReaderWriter();
      saveDocument( output, false);
      CharArrayReader content = output.toReader();
      try
      {
				List<MTextFormatException> errors = mergeExplainResult( document, content, -1, undoable, insertedModelIndexes, null);
				document.setModified( wasModified, false);
				updateCaption();
				return errors;
      }
      catch (Exception ex)
      {
        Debug.reportException("MergeExplainResult failed.", ex);
        throw new OperationFailedException(ex.getMessage(),
                                           formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
      }
      catch (Error ex)
      {
        Debug.reportException("MergeExplainResult failed.", ex);
        throw new OperationFailedException(ex.getMessage(),
                                           formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
      }
    }
    finally
    {
      progress.stop();
    }
	}
	
	private boolean isMaximized()
	{
		IWindow window = getWindow();
		return window == null ? false : window.isMaximized();
	}
	
  private EditorExplainResult performExplain( int[] modelsToExplain, boolean forceRefresh)
    throws OperationFailedException
  {
    Document document = getDocument();
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
    // Protected and signed documents are explained read-only.
    boolean readOnly = document.isProtected() || document.isSigned();
    // The undo update must end in the finally block, even if saving or explaining throws.
    document.getUndoManager().beginUpdate();
    // The state is compared after the explain. If it changed, the done models are reloaded.
    String state = document.getUserDefinedProperties().getProperty( "Metadata.State");
    ExplainResult result;
    try
    {
      progress.start();
      notifyExplainStart(document.getName());
      CharArrayReaderWriter output = new CharArrayReaderWriter();
      mWriterConfiguration.setModelsToExplain( modelsToExplain);
      try
      {
        saveDocument( output, false);
      }
      finally
      {
        mWriterConfiguration.setModelsToExplain( null);
      }
      result = performExplain( forceRefresh, false, document, output, readOnly);
      String newState = document.getUserDefinedProperties().getProperty( "Metadata.State");
      if (!StringUtilities.equals(state, newState))
      {
      	// The model state changed, reload done models.
      	loadDoneModels( document);
      }
      if (result == null)
      {
        return new EditorExplainResult(null);
      }
    }
    finally
    {
      document.getUndoManager().endUpdate();
      notifyExplainEnd( document.getName());
      progress.stop();
    }
    processExplainResult( document.getBase(), document, result);
    // An exit requested while explaining is held here. Null means no exit is pending, and the
    // value tells whether to show the dialog. The field is cleared before performExit runs.
    if ( mExitAfterMLE != null)
    {
    	// An exit requested while explaining is performed now.
    	boolean showDialog = mExitAfterMLE.booleanValue();
    	mExitAfterMLE = null;
    	performExit(showDialog);
    }
    return new EditorExplainResult(result);
  }

	@Override
	void processExplainResult( FolderName base, Document document, ExplainResult explainResult)
		throws OperationFailedException
  {
		// Restore the caret position remembered for reopening.
		if (mReopenPosition != null)
		{
			// x counts ModelEndMarks in tree order. The caret goes y positions behind the end mark
			// with that count. For example, x = 3 and y = 5 gives the third end mark's position +
			// 1 + 5. With fewer end marks the caret is left alone, but the stored position is
			// still cleared.
			int modelCount    = mReopenPosition.getX();
			int caretPosition = -1;
			DocumentTreeWalker walker = new DocumentTreeWalker( document);
			int i = 0;
			while (walker.next())
			{
				Element current = walker.getCurrentChild();
				if ((current instanceof ModelEndMark) && (++i == modelCount))
				{
					caretPosition = walker.getDocumentPosition() + 1 + mReopenPosition.getY();
					break;
				}
			}
			mReopenPosition = null;
			if (caretPosition > -1)
			{
				Caret caret = getCaret();
				caret.setDocumentPosition(caretPosition, Drift.BOTTOM, false);
				caret.moveLeft( 0, false);
				explainResult.setCaretPositionUpdated(true);
			}
		}
		// The base processing runs inside one update bracket, which is closed in the finally
		// block.
		beginUpdate();
		try
		{
    	super.processExplainResult( base, document, explainResult);
		}
		finally
		{
			endUpdate();
		}
  }

	protected Locale getExplainLocale()
	{
    return getExplainLocale(getDocument());
	}

	protected Locale getCurrentUserLocale()
	{
    return getEditorView().getLocale();
	}

	protected Locale getExplainLocale( Document document)
	{
	  // The user's locale wins if the options ask for it. Otherwise the document's locale is used,
	  // or the JVM default when there is no document.
	  if (internalGetOptions().isUseUserLanguageInModelDialogs())
	  {
	  	return getCurrentUserLocale();
	  }
	  else
	  {
	    return document == null ? Locale.getDefault() : document.getLocale();
	  }
	}

	private ExplainResult performExplain( boolean forceRefresh, boolean doneModel, Document document, CharArrayReaderWriter output,
                               				  boolean readOnly)
    throws OperationFailedException
  {
    Device device = getDevice();
    // The device alignment may be changed for a maximized window. It is restored in the finally
    // block.
    Device.Align originalAlign = device.getHorizontalAlign();
    CharArrayReader content = output.toReader();
    // Reset so that only edits in this explain's model line editors count as changes.
    mDirtyFromMle = false;
    setMetadataViolationBlacklist( document);
		// Saving a pending interactive form makes the merge happen even when the explain result is
		// unchanged.
		if (getEditorView().saveInteractiveForm())
		{
			forceRefresh = true;
		}
		MTextDocumentExplainReader explainReader = new MTextDocumentExplainReader(getMTextClient());
		explainReader.setEscapeSpecialCharacters(internalGetOptions().getEscapeInModelDialogs());
		if (internalGetOptions().isUseUserLanguageInModelDialogs())
		{
			explainReader.setExplainLocale( getCurrentUserLocale());
		}
		if ( mMaxIterationCount != null)
		{
			explainReader.setMaxIterationCount( mMaxIterationCount);
		}
    ArrayList errors  = new ArrayList();
		ExplainResult result;
		try
    {
      if (isMaximized())
      {
        DialogLocation modelDialogLocation = getOptions().getModelDialogLocation();
        if (DialogLocation.ParentRight.equals(modelDialogLocation) || DialogLocation.ParentTopRight.equals(modelDialogLocation))
        {
          device.setHorizontalAlign( Device.Align.LEFT_HALF);
        }
      }
      // The value is swapped only for the duration of the explain call and always put back in the
      // finally block.
      String previousVariable90Value   = document.getVariable90Value();
      document.setVariable90Value( getExecutionEnvironment().getExplain90Value());
      try
      {
				UI ui = getUI();
        this.setExplaining(true);
			  result = explainReader.explainDocument(document,
																						   ui.newReaderConfiguration(getMTextClient()),
                                               readOnly,
					        															 getResourceProvider(),
                                               createDialogSetupFactory(),
                                               content,
                                               errors,
					        															 getDebugger());
      }
      finally
      {
        this.setExplaining(false);
        document.setVariable90Value( previousVariable90Value);
      }
      // For a done model the document is only marked as modified with a refresh pending; nothing
      // is merged here.
      if (doneModel)
      {
        if ( mDirtyFromMle || result.isDataProviderChanged() ||
        		 result.resultChanged(output.toReader()))
        {
          document.setModified(true);
          result.setPendingRefresh(true);
        }
      }
      else if ( ! (document.isProtected() || document.isSigned()))
      {
        if ( mDirtyFromMle || forceRefresh || result.isDataProviderChanged() ||
        		 result.resultChanged(output.toReader()))
        {
          Reader newContent = result.getNewContent();
          try
          {
						// Undo is recorded only when the explain reports no irreversible change.
						mergeExplainResult( document, newContent, -1, ! result.isIrreversibleChange(), null, result);
			      if (result.isIrreversibleChange())
			      {
			        document.irreversibleChangePerformed();
			      }
          }
          catch (Exception ex)
          {
            Debug.reportException("MergeExplainResult failed.", ex);
            throw new OperationFailedException(ex.getMessage(),
                                               formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
          }
          catch (Error ex)
          {
            Debug.reportException("MergeExplainResult failed.", ex);
            throw new OperationFailedException(ex.getMessage(),
                                               formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new OperationFailedException(e.getLocalizedMessage(), e.getMessage(), e);
    }
    finally
    {
      device.setHorizontalAlign(originalAlign);
    }
		return result;
  }

	private void performToggleRestartNumbering()
  {
  	getEditorInput().toggleRestartNumbering();
  }

	private void performContinuePreviousNumbering()
	{
		getEditorInput().continuePreviousNumbering();
	}

  private void performDuplicateCurrent() throws OperationFailedException
	{
    int[] modelsToExplain = getSelectedModels();
		performDuplicate(modelsToExplain);
	}

	private void performDuplicateSelectedInDocumentStructure() throws OperationFailedException
	{
    int[] selected = getSelectedDocumentStructureModels();
    if ((selected != null) && (selected.length > 0))
    {
			performDuplicate(selected);
    }
	}

  private void performDuplicate( int[] modelsToDuplicate)
  {
  	Document document = getDocument();
  	// Sorts the caller's array in place. Copies are made from the highest model down, so pasting
  	// behind a model never moves the positions still to be handled.
  	Arrays.sort( modelsToDuplicate);
		for ( int i = modelsToDuplicate.length - 1; i >= 0 ; i--)
		{
			int pos = modelsToDuplicate[i];
			List<ModelRange> models = document.getModelPositions( pos, pos, true);
			if ( ! models.isEmpty())
			{
				ModelRange p = models.get(0);
				ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
				try
				{
				  // Copies from the model start up to and including its end position. The copy is
				  // then pasted directly behind the original.
				  document.getAsFormat(new int[]{p.getX()}, new int[]{p.getY() + 1}, CLIPBOARD_FORMAT, data, null);
				}
				catch (IOException e)
				{
				  // A failing copy is logged, not thrown.
				  Debug.warnException("Error in duplicate", e);
				}
				getCaret().setDocumentPosition( p.getY() + 1, Drift.BOTTOM);
				getEditorInput().paste( data.toInputStream(), CLIPBOARD_FORMAT, false);
			}
		}
  }
  
  private EditorExplainResult performActiveHelp( ActiveHelpExecutionData data) throws OperationFailedException
  {
  	return performActiveHelp( data.getBase(), getDocument().getName(), data.getModelName());
  }
  
	private void performReopen( EditorActionOpenData data) 
		throws OperationFailedException
	{
		mergeExplainResult( getDocument(), data.getContent().getDocumentContent(), -1, true, null, null);
	}

  private List<MTextFormatException> mergeExplainResult( Document document, Reader newContent, int mleEditingPosition,
																			                   boolean undoable, int[] insertedModelIndexes, ExplainResult explainResult)
  throws OperationFailedException
  {
    MTextDocumentReaderConfiguration config =
				    getUI().newReaderConfiguration( getMTextClient(),
                                            createCheckOpenInTimeDebugger( mHyphenationEngine, mMaxReloadDocumentTime));
    MTextFormattingDocumentReader reader = createFormattingDocumentReader();
    reader.setInsertedModelIndexes( insertedModelIndexes);

    // Models are not resolved while the explain result is merged.
    config.setResolveModels(Boolean.FALSE);
    getEditorView().dropCaches();
    if (undoable)
    {
      document.getUndoManager().newUndoLevel();
    }
    List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
	  try
	  {
        debugDocumentContent("=== Document content before merge explain result ===");
        try
        {
					IncrementalFormatter incrementalFormatter = getIncrementalFormatter();
					reader.reloadDocument(document, config, getGlobalSettings(), newContent, errors,
																mleEditingPosition, undoable, incrementalFormatter);
        }
        finally
        {
          debugDocumentContent("=== Document content after merge explain result ===");
        }
	  }
   	catch (UnsupportedEncodingException ex)
   	{
   		throw new OperationFailedException(ex);
   	}
   	catch (IOException ex)
   	{
   		throw new OperationFailedException(ex);
   	}
	  finally
	  {
	  	// Always called, also when reloading the document fails.
	  	mergeExplainResultFinished();
	  }
		updateAttachmentServices();
	  List<MTextFormatException> dialogErrors = reader.getDialogErrors();
	  // The document counts as having a validation error if either the reader or a dialog reported
	  // one.
	  setMetadataValidationState( ! errors.isEmpty() || ! dialogErrors.isEmpty(),
	                              hasDocumentLevelError(errors), document);
		int caretPosition = reader.getXCaretPosition();
		// The caret is moved only for merges of an explain result, and only when the reader
		// reported a position; -1 means none.
		if ((explainResult != null) && (caretPosition != -1))
		{
			Caret caret = getCaret();
			caret.setDocumentPosition(caretPosition, Drift.BOTTOM, false);
			caret.moveLeft( 0, false);
			explainResult.setCaretPositionUpdated(true);
		}
		return errors;
  }

	/**
	 * True if any exception is document level. An empty list gives false.
	 */
	private boolean hasDocumentLevelError(List<MTextFormatException> exceptions)
	{
		for(MTextFormatException e: exceptions)
		{
			if (e.isDocumentLevelError())
				return true;
		}
		return false;
	}
	
	/**
	 * The flags are always stored. The state is written into the document only when both the
	 * metadata provider and its validation-state sub-provider are DataModelNodeInstance.
	 */
	private void setMetadataValidationState(boolean error, boolean revalidateBeforeSave, Document doc) 
	{
		mValidationError = error;
		mRevalidateBeforeSave = revalidateBeforeSave;
		String validationState;
		if (error) 
		{
			validationState = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_ERROR;
		} 
		else 
		{
			validationState = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_OK;
		}
		DataProvider dataProvider = doc.getDataProvider("metadata");			
		if (dataProvider instanceof DataModelNodeInstance) 
		{
			DataProvider validation = dataProvider.getSubProvider(MetadataNode.METADATA_VALIDATION_STATE_NAME);
			if (validation instanceof DataModelNodeInstance) 
			{			
				doc.setUserDefinedProperty("metadata." + MetadataNode.METADATA_VALIDATION_STATE_NAME, validationState, false, false, false);
			}
		}
	}

	/**
	 * Nothing happens when the blacklist for the document locale is empty. mBlacklistError then
	 * keeps its previous value.
	 */
	private void setMetadataViolationBlacklist(Document doc) 
	{
		if(!mSpellcheckerEngine.isBlackListEmpty(doc.getLocale())) 
		{
			mBlacklistError = doc.containsBlacklistError(mSpellcheckerEngine);
			String violationBlacklist;
			if (mBlacklistError) 
			{
				violationBlacklist = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_ERROR;				
			} 
			else 
			{
				violationBlacklist = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_OK;				
			}
			DataProvider dataProvider = doc.getDataProvider("metadata");			
			if (dataProvider instanceof DataModelNodeInstance) 
			{
				DataProvider validation = dataProvider.getSubProvider(MetadataNode.METADATA_EDITOR_NAME);			
				if (validation instanceof DataModelNodeInstance) 
				{			
					// Property path is "metadata.", then the editor node name, a dot, and the
					// blacklist violation name.
					doc.setUserDefinedProperty("metadata." + MetadataNode.METADATA_EDITOR_NAME + "." + MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST_NAME, violationBlacklist, false, false, false);
				}
			}
		}
	}
	
	// Override this method to prepare time dependant Debugging.
	protected CheckOpenInTimeDebugger createCheckOpenInTimeDebugger(HyphenationEngine hyphenationEngine, int maxReloadDocumentTime) 
	{
		return new CheckOpenInTimeDebugger(this, hyphenationEngine, maxReloadDocumentTime);
	}
	
	void mergeExplainResultFinished() 
	{		
	}	
	
	/**
	 * Returns null when the style is null or no style in the chain qualifies.
	 */
	ParagraphStyle findNonAutomaticStyle(ParagraphStyle style) 
	{
		/* Walks up the parent chain to the first style that is neither
		 * automatic nor built in.
		 */
		if (style != null) 
		{
			do 
			{
				if (!style.isAutomatic() && !style.isBuiltIn()) 
					return style;
				style = style.getParent();
			} 
			while (style != null);
		}
		return style;
	}
	
	/**
	 * Opens the paragraph dialog with the values at the caret and applies the
	 * chosen settings to the selection.
	 */
	private void performParagraphSettingsDialog() 
	{
		if (mParagraphDialog == null) 
		{		
			mParagraphDialog = getDialogFactory().newParagraphDialog(getWindow(), getSpellcheckerEngine(), isWorkbenchMode());
		}
		ParagraphIndents indents = new ParagraphIndents();
		Caret caret = getCaret();
		caret.getSelectionIndents(indents);
		ParagraphAlign align = caret.getAlignment();
		ParagraphProperties selectionProperties = caret.getSelectionProperties();
		ParagraphProperties defaultProperties = caret.getActiveProperties();
		HashMap disabledProperties = new HashMap();
		Document document = getDocument();
		// A disabled property is keyed by its own name, which is also the value.
		if (!caret.isOperationAllowed(de.dorrevia.mtext.editor.model.DocumentOperation.MODIFY_PARAGRAPH,	"SPACE_AFTER")) 
		{
			disabledProperties.put("SPACE_AFTER", "SPACE_AFTER");
		}
		ParagraphStyle originalStyle = findNonAutomaticStyle(document.getStyleAt(caret.getActivePosition()));
		// True when the caret position resolves to a user style but the selection reports no
		// single style.
		boolean styleIndeterminate = (originalStyle != null && caret.getSelectionStyle() == null) ? true : false; 
		mParagraphDialog.setParagraphAttributes(indents, align, selectionProperties, defaultProperties, disabledProperties, listStyles(), originalStyle, styleIndeterminate, document);
		// Settings are applied only when execute returns 1. Any other result leaves the document
		// unchanged.
		if (mParagraphDialog.execute() == 1) 
		{		
			// The undo update is nested inside the document update, and both finally blocks close
			// them in reverse order even if a setter throws.
			document.beginUpdate();
			try 
			{
				UndoManager um = document.getUndoManager();
				um.beginUpdate();
				try 
				{				
					String style = mParagraphDialog.getParagraphStyle();
					// The style is set only when one was chosen and it differs from the original,
					// or the original was mixed or absent. Indents and the other properties below
					// are always written.
					if (style != null && (styleIndeterminate || originalStyle == null || !style.equals(originalStyle.getName())))
					{
						caret.setSelectionStyle(document.getStyle(style));
					}				
					caret.setSelectionIndents(mParagraphDialog.getParagraphIndents());
					ParagraphAlign al = mParagraphDialog.getParagraphAlign();
					if (al != null) 
					{
						caret.setSelectionAlignment(al);
					}
					ParagraphBox box = mParagraphDialog.getParagraphBox();
					if (box != null) 
					{
						caret.setSelectionBox(box);
					}
					ParagraphPropertiesMap setProperties = new ParagraphPropertiesMap();
					mParagraphDialog.getParagraphProperties(setProperties);
					caret.setSelectionParagraphProperties(setProperties);
				} 
				finally 
				{
					um.endUpdate();
				}
			} 
			finally 
			{
				document.endUpdate();
			}
		}
	}
	/**
	 * Opens the bullet dialog with the bullet values at the current caret
	 * position and applies the chosen settings to the selection.
	 */
	private void performBulletSettingsDialog() 
	{	
		// The style lists are gathered only when the dialog is first built. Styles added to the
		// document later do not reach the reused dialog.
		if (mBulletDialog == null) 
		{	
			ArrayList<ParagraphStyle> bulletStyles = new ArrayList<ParagraphStyle>();
			ArrayList<ParagraphStyle> graphicStyles = new ArrayList<ParagraphStyle>();
			ArrayList<ParagraphStyle> numberingStyles = new ArrayList<ParagraphStyle>();
						
			boolean hasBulletStyles = false;
			for (Iterator<ParagraphStyle> it = getDocument().getStyles(); it.hasNext();) 
			{
				ParagraphStyle style = it.next();				
				// A plain bullet style name sets the flag even if it fits none of the lists below,
				// so the lists can be empty but not null.
				if ((!hasBulletStyles) && BulletStyleUtil.isBulletStyleName(style.getName())) 
				{
					hasBulletStyles = true;
				}
				// Only idents 1, 2 and 7 are collected. Styles with any other ident are skipped.
				switch (BulletStyleUtil.isBulletDialogStyleName(style.getName()).getIdent()) 
				{
					case 1: 
					{
						bulletStyles.add(style);
						hasBulletStyles = true;
						break;
					}					
					case 2: 
					{
						numberingStyles.add(style);
						hasBulletStyles = true;
						break;
					}					
					case 7: 
					{
						graphicStyles.add(style);
						hasBulletStyles = true;
						break;
					}					
				}
			}
			if (hasBulletStyles) 
			{
				// Orders styles by the number in their name. For example, numbers 3 and 1 give 3 -
				// 1 = 2, so the style numbered 1 sorts first.
				Comparator<ParagraphStyle> comparator = (ParagraphStyle s1, ParagraphStyle s2) -> (BulletStyleUtil.findBulletDialogStyleNumber(s1.getName()) - BulletStyleUtil.findBulletDialogStyleNumber(s2.getName()));
				bulletStyles.sort(comparator);
				graphicStyles.sort(comparator);
				numberingStyles.sort(comparator);
			} 
			else 
			{
				// With no bullet style in the document, the dialog gets null lists rather than
				// empty ones.
				bulletStyles = null;
				graphicStyles = null;
				numberingStyles = null;
			}
			mBulletDialog = getDialogFactory().newBulletDialog(getWindow(), getEditorInput(), getGlobalSettings(), mFontNameAliases, getUI().getOptionStorage(), isWorkbenchMode(), bulletStyles, graphicStyles, numberingStyles);
		}
		Caret caret = getCaret();
		ParagraphProperties selectionProp = caret.getSelectionProperties();
		// With no selection and numbering that cannot continue, the number is reset to 1 on a new
		// map built from the caret's properties, so the caret's own properties object is left
		// unchanged.
		if (!caret.isSomethingSelected() && !getEditorInput().canContinueNumbering()) 
		{
			selectionProp = new ParagraphPropertiesMap(selectionProp.toHashMap());
			((ParagraphPropertiesMap) selectionProp).setBulletNumberValue(1);
		}
		ExtendedFontInformation fi = caret.getBulletFont();
		HashMap disabledProperties = new HashMap();
		if (!caret.isOperationAllowed(de.dorrevia.mtext.editor.model.DocumentOperation.MODIFY_PARAGRAPH, "SPACE_AFTER")) 
		{
			disabledProperties.put("SPACE_AFTER", "SPACE_AFTER");
		}
		mBulletDialog.setParagraphProperties(selectionProp, caret.getActiveProperties(), disabledProperties, fi);		
		mBulletDialog.setParagraphAlign(caret.getAlignment());		
		if (mBulletDialog.execute() == 1) 
		{			
			ParagraphPropertiesMap properties = (ParagraphPropertiesMap)mBulletDialog.getParagraphProperties();
			ParagraphStyle style = mBulletDialog.getParagraphStyle();
			if (style != null) 
			{
				// A style is recorded in the defaults only when a style was chosen and the bullet
				// type maps to a document style.
				ParagraphStyle bulletButtonStyle = BulletStyleUtil.getBulletStyle(properties.getBulletType(), getDocument());	
				if (bulletButtonStyle != null) 
				{
		 			// the bullet defaults keep the style name, not the style object
	 				HashMap<Integer, Object> bulletDefaults = new HashMap<Integer, Object>();
	 				bulletDefaults.put(-1, bulletButtonStyle.getName());
	 				properties.setBulletDefaults(bulletDefaults);
				}	
	 		}	
			// Bullet defaults are updated from the chosen properties before they are applied to
			// the selection.
			getEditorInput().updateBulletDefaults(properties);
			caret.setSelectionParagraphProperties(properties);
	 		ParagraphAlign align = mBulletDialog.getParagraphAlign();
	 		if (align != null) 
	 		{
	 			caret.setSelectionAlignment(align);
	 		}		
		}
	}

	private void setElementTypeVisibility(ElementType what, boolean hidden)	
	{
		Document document = getDocument();
		VisibilityFilter filter = document.getVisibilityFilter();
		setFilterValue(filter, what, hidden);		
	}
	
	private void performInsertImageResource(boolean inline) throws OperationFailedException 
	{	
		FolderName base = getDocument().getBase();
		BitmapImageResolver resolver = getDocument().getBitmapResolver();
		try 
		{
			IResourceInfo resource = getDialogFactory().showBrowseImageDialog(getWindow(), base, resolver, getLocalizator().getString("IMAGE_RESOURCE_DIALOG_TITLE"));
			if (resource != null) 
			{
				String fullName = resource.getFullName();
				getEditorInput().insertImage(fullName, inline);
			}
		} 
		catch (ProviderException ex) 
		{
			Debug.reportException("Insert image failed.", ex);
		}
		// Images are made visible even when the browse dialog was cancelled or the provider
		// failed.
		setElementTypeVisibility(ElementType.IMAGE, false);
	}

	/**
	 * Integer division truncates. For example, 1023 gives "1023B", 1536 gives "1kB", and 5000000
	 * gives 5000000 / 1024 / 1024 = 4, so "4MB".
	 */
	private String formatLimitSize(long limitSize) 
	{
		if (limitSize < 1024) 
		{
			return String.valueOf(limitSize) + "B";
		} 
		else 
		{
			if (limitSize < (1024 * 1024)) 
			{
				return String.valueOf(limitSize / 1024) + "kB";
			} 
			else 
			{
				return String.valueOf((limitSize / 1024) / 1024) + "MB";
			}
		}
	}
	
	private void performInsertImageFile(boolean inline) throws OperationFailedException 
	{
		HashSet<ExportFileFormat> formats = new HashSet<>();
		formats.add(ExportFileFormat.EMBEDDED_IMAGE_FILE);
		File selectedFile = selectFile(formats, ExportFileFormat.EMBEDDED_IMAGE_FILE);
		if (selectedFile != null) 
		{
			long fileSize = selectedFile.length();
			long limitSize = getConfiguration().getImgLimitSize();
			boolean canInsert = true;
			// A limit of zero or less never asks. A file exactly at the limit passes without
			// asking.
			if (limitSize > 0 && fileSize > limitSize) 
			{
				canInsert = yesNoConfirm(formatMessage("CONFIRM_IMAGE_SIZE", new String[] {
					String.valueOf(formatLimitSize(limitSize)) }), "confirmimagesize.htm", 8);
			}
			if (canInsert) 
			{
				// Drops the cached picture dialog, so handlePictureDialog builds a new one on its
				// next call.
				mPictureDialog = null;
				try 
				{
					mEditorInput.insertImageFile(selectedFile, inline);
				} 
				catch (IOException e) 
				{
					// On failure the IOException is wrapped, and image visibility is left as it
					// was.
					throw new OperationFailedException(e.getMessage(), e
						.getLocalizedMessage(), e);
				}
				setElementTypeVisibility(ElementType.IMAGE, false);
			}
		}
	}

	protected abstract File selectFile(HashSet<ExportFileFormat> formats, ExportFileFormat defaultFormat);
	
	private void performSymbolDialog() throws OperationAbortedException 
	{
		FontInformation fi = getCaret().getInsertionFont();
		if (mSymbolDialog == null) 
		{
			mSymbolDialog = getDialogFactory().newSymbolDialog(getWindow(), getGlobalSettings(), mFontNameAliases, fi);
		} 
		else 
		{
			mSymbolDialog.resetDialog(fi);
		}
		if (mSymbolDialog.execute() == 1) 
		{
			String mtextFontName = mSymbolDialog.getFontName();
			// Aliases are looked up by the upper-cased font name. Without an alias, the font name
			// is used as it is.
			String fontName = (String) mFontNameAliases.get(mtextFontName.toUpperCase());
			if (fontName == null) 
			{
				fontName = mtextFontName;
			}
			// The first two names get the resolved name, and the third keeps the name picked in
			// the dialog.
			fi.setFontNames(fontName, fontName, mtextFontName);
			mEditorInput.inputSpecialCharacter(mSymbolDialog.getCharacter(), getFontManager().getFont(fi));
		}
	}

	private void performDeleteWordLeft() throws OperationAbortedException 
	{
		mEditorInput.deleteWordLeft();
	}

	private void performDeleteWordRight() throws OperationAbortedException 
	{
		mEditorInput.deleteWordRight();
	}
	
	/**
	 * Throws only when components are required. Otherwise the message is logged and the method
	 * returns normally.
	 */
	protected void checkJAIRequired(Exception e) throws OperationFailedException 
	{
		String message = "Java Advanced Imaging component not found. " + e.toString();
		if (UI.getInstance().getResourceRequirements().isRequiredComponents()) 
		{
			Debug.message(message, 2);
			throw new OperationFailedException(message, e);
		} 
		else 
		{
			Debug.message(message, 3);
		}
	}
	
	private <T extends ImageInfo> void performSetupImageDialog(T image) throws OperationFailedException 
	{
		// checkImage may return null. instanceof is then false, and the method returns before any
		// dialog opens.
		image = checkImage(image);
		boolean inlineImage = (image instanceof InlineImage);
		if (image == null) 
		{
			return;
		}
		if (inlineImage) 
		{
			handleInlinePictureDialog((InlineImage)image);			
		}
		else 
		{
			handlePictureDialog((de.dorrevia.mtext.editor.model.Image)image);
		}
	}

	private void handlePictureDialog(de.dorrevia.mtext.editor.model.Image image) throws OperationFailedException 
	{
		FolderName base = getDocument().getBase();
		BitmapImageResolver resolver = getDocument().getBitmapResolver();
		if (mPictureDialog == null) 
		{
			try 
			{
				mPictureDialog = getDialogFactory().newPictureDialog(getWindow(), base, resolver, getOptionStorage());
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
		}
		ImageData imageData = image.getImageData();
		// Image data other than bitmap or barcode opens no dialog.
		if (imageData instanceof BitmapImageData || imageData instanceof BarcodeImageData) 
		{
			String imageName = extractImageName(imageData);	
			try 
			{
				mPictureDialog.setValues(imageName, image);
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
			// The protected flag is set on every call because the dialog instance is reused.
			if (image.isProtected()) 
			{
				mPictureDialog.setProtected(true);
			} 
			else 
			{
				mPictureDialog.setProtected(false);
			}
			if (mPictureDialog.execute() == 1) 
			{
				// Barcodes are rebuilt from their existing data. Bitmaps are modified by the name
				// chosen in the dialog.
				if(imageData instanceof BarcodeImageData) 
				{
					getEditorInput().modifyBarcode(image.getStartOffset(), ((BarcodeImageData)imageData), mPictureDialog.getValues());
				} 
				else 
				{
					getEditorInput().modifyImage(image.getStartOffset(), mPictureDialog.getName(), mPictureDialog.getValues());
				}
			}
		}
	}
	
	private String extractImageName(ImageData imageData) 
	{
		String imageName;
		if (imageData instanceof BitmapImageData) 
		{
			imageName = ((BitmapImageData)imageData).getName();
		} 
		else 
		{
			// Any data that is not bitmap is cast to barcode. The callers reach here only for
			// these two types.
			BarcodeImageData barcode = (BarcodeImageData)imageData;
			imageName = barcode.getOriginal().getProps().getId();
		}
		return imageName;
	}
	
	private void handleInlinePictureDialog(InlineImage image) throws OperationFailedException 
	{
		FolderName base = getDocument().getBase();
		BitmapImageResolver resolver = getDocument().getBitmapResolver();
		if (mInlinePictureDialog == null) 
		{
			try 
			{
				mInlinePictureDialog = getDialogFactory().newInlinePictureDialog(getWindow(), base, resolver, getOptionStorage());
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
		}
		ImageData imageData = image.getImageData();
		if (imageData instanceof BitmapImageData || imageData instanceof BarcodeImageData) 
		{
			String imageName = extractImageName(imageData);	
			try 
			{
				mInlinePictureDialog.setValues(imageName, image);
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
			if (image.isProtected()) 
			{
				mInlinePictureDialog.setProtected(true);
			} 
			else 
			{
				mInlinePictureDialog.setProtected(false);
			}
			if (mInlinePictureDialog.execute() == 1) 
			{	
				// The image's current URL is passed back, so the dialog's values are built against
				// it.
				String url = image.getProperties().getValue(InlineImageProperties.URL);
				getEditorInput().modifyInlineImage(image.getStartOffset(), mInlinePictureDialog.getName(), mInlinePictureDialog.getInlineImageValues(url));
			}
		}
	}

	/**
	 * A null or empty URL is replaced by the localized default name. The page range "*" and a page
	 * break before the section are always set. Header and footer are set to NONE only when they
	 * are not kept, and are otherwise left unset.
	 */
	PropertyValues getAttachmentPropertyValues(String url) 
	{
		PropertyValues properties = new PropertyValues();
		if (url == null || url.length() == 0) 
		{
			url = getLocalizator().getString("DEFAULT_ATTACHMENT_NAME");
		}
		properties.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, new PageRange("*"));
		properties.setValue(DocumentSectionProperty.ATTACHMENT_URL, url);
		AttachmentDialogOptions options = getAttachmentDialogOptions();
		properties.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, Boolean.valueOf(options.isUseAttachmentPageSizes()));
		if (!options.isKeepPageHeader()) 
		{
			properties.setValue(DocumentSectionProperty.HEADER, PageHeader.NONE);
		}
		if (!options.isKeepPageFooter() ) 
		{
			properties.setValue(DocumentSectionProperty.FOOTER, PageFooter.NONE);
		}
		properties.setValue(DocumentSectionProperty.BREAK_BEFORE, BreakType.PAGE_BREAK);
		return properties;
	}

	private AttachmentDialogOptions getAttachmentDialogOptions() 
	{
		OptionStorage optionStorage = getAttachmentDialogOptionStorage();
		// Refreshed before loading, so each call reads the currently stored options rather than a
		// cached copy.
		optionStorage.refresh();
		AttachmentDialogOptions options = new AttachmentDialogOptions();
		options.load(optionStorage);
		return options;
	}

	private OptionStorage getAttachmentDialogOptionStorage() 
	{
		return getUI().getOptionStorage().getSubStorage("AttachmentDialog");
	}
	abstract Window getDialogParent();
  
  /**
   * Used to signal the internal performing of an action if the action should be
   * performed, will be performed later or will be ignored.
   *
   */
  private static enum BlockClose
  {
    /** The action should be performed as soon as possible. */
    PERFORM,
    /** The action should be performed later. */
    POSTPONE,
    /** The action should be ignored. */
    IGNORE
  }

  /**
   * Types of attachment validations.
   * 
   *
   */
  private static enum AttachmentValidationType
  {
    BEFORE_INSERT, 
    AFTER_INSERT, 
    BEFORE_EDIT, 
    AFTER_EDIT
  }
	
	/**
	 * Uses the given service provider to execute an operation for inserting an attachment resource.
	 * If the service provider is null, the old default behaviour (for importing a simple image resource)
	 * is applied.
	 * 
	 * @param serviceProvider The service provider. Can be null.
	 * @throws OperationFailedException In case the operation fails.
	 */
	private void performInsertAttachmentResource(AttachmentServiceProvider serviceProvider) throws OperationFailedException
	{
		AttachmentInsertionService attachmentService = null;
		String serviceProviderId = null;
		EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
		if(serviceProvider != null)
		{
			attachmentService = serviceProvider.newAttachmentInsertionService(editorContext);
			serviceProviderId = serviceProvider.getId();
		}
		Document document = getDocument();
		FolderName base = document.getBase();
		BitmapImageResolver resolver = document.getBitmapResolver();
		// The new attachment section goes near the end of the document, so the header and footer
		// are those in effect at the last child.
		AttachmentContext attachmentContext = new AttachmentContextImpl(getHeaderFooter(document, false, getDocument().getChildCount() - 1));
		AttachmentPropertiesImpl attachmentProperties = createDefaultAttachmentProperties(serviceProviderId);
		try
		{
			// A validator may throw here, which aborts the insert before any dialog is shown. The
			// finally block still disposes the properties.
			fireAttachmentValidation(AttachmentValidationType.BEFORE_INSERT, getDialogParent(), editorContext, attachmentContext, attachmentProperties);
			// now call the service to create the attachment property values
			if(attachmentService != null)
			{
				// Nothing is inserted unless the service reports success and also supplies new
				// content.
				if(attachmentService.createAttachment(getDialogParent(), editorContext, attachmentContext, attachmentProperties) && attachmentProperties.getNewContent() != null)
				{
					fireAttachmentValidation(AttachmentValidationType.AFTER_INSERT, getDialogParent(), editorContext, attachmentContext, attachmentProperties);
					PropertyValues selected = getAttachmentPropertyValues(attachmentProperties.getName());
					DocumentSection newSection = createNewSection();
					performInsertAttachment(serviceProviderId, selected, attachmentProperties, newSection);
				}
			}
			else // fall-back to the old behaviour: simple image selection and creation of generic PropertyValues
			{
				try
				{
					final IResourceInfo resource = getDialogFactory().showBrowseImageDialog(getWindow(), base, resolver, getLocalizator().getString(
							"ATTACHMENT_RESOURCE_DIALOG_TITLE"));
					if(resource != null)
					{
						// No URL is passed, so the content is read through the document's own
						// resolver.
						attachmentProperties.setNewContent(this.createAttachmentStreamProvider(document, DocumentName.fromPath(resource.getFullName()), null));
						fireAttachmentValidation(AttachmentValidationType.AFTER_INSERT, getDialogParent(), editorContext, attachmentContext, attachmentProperties);
						PropertyValues selected = getAttachmentPropertyValues(resource.getFullName());
						DocumentSection newSection = createNewSection();
						// Passing null properties sends performInsertAttachment down the plain
						// import path. Dialog options and custom properties are then not stored.
						performInsertAttachment(null, selected, null, newSection);
					}
				}
				catch (ProviderException ex)
				{
					throw new OperationFailedException(ex.getMessage(), ex.getLocalizedMessage(), ex);
				}
			}
		}
		finally
		{
			// Disposed on every path, including validation failures and a cancelled dialog.
			attachmentProperties.dispose();
		}
	}
	
	/**
	 * Creates a default instance of the attachment properties implementation.
	 * 
	 * @return The default attachment properties. 
	 */
	private AttachmentPropertiesImpl createDefaultAttachmentProperties(String serviceProviderId)
	{
		AttachmentPropertiesImpl attachmentProperties = new AttachmentPropertiesImpl(serviceProviderId);
		AttachmentDialogOptions options = getAttachmentDialogOptions();
		attachmentProperties.setPrintHeader(options.isKeepPageHeader());
		attachmentProperties.setPrintFooter(options.isKeepPageFooter());
		attachmentProperties.setUseAttachmentPageSize(options.isUseAttachmentPageSizes());
		// The dialog factory is put into the custom properties under its class name so that
		// services receiving these properties can reach it.
		attachmentProperties.setCustomProperty(DialogFactory.class.getName(), getDialogFactory());
		return attachmentProperties;
	}
	
	private void performInsertAttchmentFile() throws OperationFailedException
	{
		Document document = getDocument();
		AttachmentContext attachmentContext = new AttachmentContextImpl(getHeaderFooter(document, false, getDocument().getChildCount() - 1));
		AttachmentPropertiesImpl attachmentProperties = createDefaultAttachmentProperties(null);
		try
		{
			fireAttachmentValidation(AttachmentValidationType.BEFORE_INSERT, getDialogParent(), getEditorContext(getDocumentName(), BlockClose.IGNORE), attachmentContext, attachmentProperties);
			HashSet<ExportFileFormat> formats = new HashSet<ExportFileFormat>();
			EditorOptions options = internalGetOptions();
			String allowedFormats = options.getAttachmentFormats();
			// Tokens are compared case-insensitively but are not trimmed, so " pdf" does not
			// match. Unknown tokens are ignored, which can leave the set empty.
			if(allowedFormats != null && allowedFormats.length() > 0)
			{
				StringTokenizer tok = new StringTokenizer(allowedFormats, ",");
				while(tok.hasMoreElements())
				{
					String fmt = tok.nextToken();
					if(ExportFileFormat.PDF.getName().equalsIgnoreCase(fmt))
					{
						formats.add(ExportFileFormat.PDF);
					}
					else if("image".equalsIgnoreCase(fmt))
					{
						formats.add(ExportFileFormat.EMBEDDED_IMAGE_FILE);
					}
					else if(ExportFileFormat.AFP.getName().equalsIgnoreCase(fmt))
					{
						formats.add(ExportFileFormat.AFP);
					}
				}
			}
			else
			{
				// A missing or empty setting allows all three formats.
				formats.add(ExportFileFormat.AFP);
				formats.add(ExportFileFormat.PDF);
				formats.add(ExportFileFormat.EMBEDDED_IMAGE_FILE);
			}
	
			// Falls back to embedded image unless the stored default names PDF or AFP.
			ExportFileFormat defaultFormat = ExportFileFormat.EMBEDDED_IMAGE_FILE;
			if(ExportFileFormat.PDF.getName().equalsIgnoreCase(options.getDefaultAttachmentFormat()))
			{
				defaultFormat = ExportFileFormat.PDF;
			}
			else if(ExportFileFormat.AFP.getName().equalsIgnoreCase(options.getDefaultAttachmentFormat()))
			{
				defaultFormat = ExportFileFormat.AFP;
			}
			
			File file = selectFile(formats, defaultFormat);
			if(file != null)
			{
				long fileSize = file.length();
				long limitSize = getConfiguration().getAttachmentLimitSize();
				
				// The extension of the chosen file becomes the next default. Any other extension
				// stores "", which falls back to embedded image next time.
				if(file.getName().toLowerCase().endsWith(".pdf"))
				{
					options.setDefaultAttachmentFormat(ExportFileFormat.PDF.getName());
				}
				else if(file.getName().toLowerCase().endsWith(".afp"))
				{
					options.setDefaultAttachmentFormat(ExportFileFormat.AFP.getName());
				}
				else
				{
					options.setDefaultAttachmentFormat("");
				}
				boolean canInsert = true;
				
				// ask for confirmation if the file exceeds the configured size limit
				if(limitSize > 0 && fileSize > limitSize)
				{
					canInsert = yesNoConfirm(formatMessage("CONFIRM_ATTACHMENT_SIZE", new String[] { String.valueOf(formatLimitSize(limitSize)) }), "confirmattachmentsize.htm", 8);
				}
				if(canInsert)
				{
					URI uri = file.toURI();
					try
					{
						URL url = uri.toURL();
						String attachmentUrl = url.toString();
						PropertyValues selected = getAttachmentPropertyValues(attachmentUrl);
						// The content is read from the chosen file's URL, not from the document
						// resolver.
						attachmentProperties.setNewContent(this.createAttachmentStreamProvider(document, DocumentName.fromPath(file.getName()), url));
						fireAttachmentValidation(AttachmentValidationType.AFTER_INSERT, getDialogParent(), getEditorContext(getDocumentName(), BlockClose.IGNORE), attachmentContext, attachmentProperties);
						// Opened before createNewSection runs, so the new section and its property
						// changes sit inside one update bracket.
						document.getUndoManager().beginUpdate();
						try
						{
							performInsertAttachment(null, selected, null, createNewSection());
						}
						finally
						{
							document.getUndoManager().endUpdate();
						}
					}
					catch(MalformedURLException ex)
					{
						throw new OperationFailedException(ex.getMessage(), ex.getLocalizedMessage(), ex);
					}
				}
			}
		}
		finally
		{
			attachmentProperties.dispose();
		}
	}
	
	/**
	 * Inserts the given attachment (normally generated by an attachment service provider) to the document.
	 * 
	 * @param serviceId Optional attachment service identifier.
	 * @param properties Property values used for the creation of attachment reference section (filled by the attachment services).
	 * @param attm The attachment properties created by the attachment service. May be null.
	 * @param newSection The new section created to hold the attachment reference section.
	 * @throws OperationFailedException In case the operation fails.
	 */
	private void performInsertAttachment(String serviceId, PropertyValues properties, AttachmentPropertiesImpl attm, DocumentSection newSection) throws OperationFailedException
	{
		Document document = getDocument();
		document.getUndoManager().beginUpdate();
		PropertyValues toRemove = new PropertyValues();
		try
		{
			// Without service properties the file is imported directly. Otherwise the content is
			// imported, its custom properties are remembered under the returned image name, and
			// the header, footer and page-size choices are saved as the next defaults.
			if(attm == null)
			{
				importAttachmentFile(properties);
			}
			else
			{
				HeaderFooterContainer cont = getHeaderFooter(document, false, document.getChildCount() - 1);
				String imageName = importAttachment(properties, attm.getNewContent(), serviceId, attm.getName());
				if(imageName != null)
				{
					// Read back in performSetupAttachmentViaService under the section's attachment
					// URL.
					mAttachmentMap.put(imageName, attm.getCustomProperties());
				}
				AttachmentDialogOptions options = getAttachmentDialogOptions();
				options.setKeepPageHeader(attm.isPrintHeader());
				options.setKeepPageFooter(attm.isPrintFooter());
				options.setUseAttachmentPageSizes(attm.isUseAttachmentPageSize());
				options.store(getAttachmentDialogOptionStorage());
				attm.apply(properties, toRemove, null, cont);
			}
			// Start and end are the same offset, so only the new section receives the properties.
			document.setSectionProperties(newSection.getStartOffset(), newSection.getStartOffset(), properties, true);
			if(!toRemove.isEmpty())
			{
				document.removeSectionProperties(newSection.getStartOffset(), newSection.getStartOffset(), toRemove, true);
			}
			performRefresh(false, true, null);
		}
		finally
		{
			document.getUndoManager().endUpdate();
		}
	}
	
	/**
	 * Creates a new section that can be used for inserting a new attachment.
	 * 
	 * @return The new section.
	 */
	private DocumentSection createNewSection()
	{
		Document doc = getDocument();
		
		// The new section is inserted one before the document length, ahead of the final character
		// position.
		int insertOffset = doc.getLength() - 1;

		DocumentSection newSection = doc.insertDocumentSection(insertOffset, true);		
		return newSection;
	}
	
	/**
	 * Performs the setup of attachment properties by displaying a dialog.
	 * @param image The image identifying the attachment section with the properties.
	 */
	private void performSetupAttachmentDialog(de.dorrevia.mtext.editor.model.Image image) throws OperationFailedException
	{
		image = checkImage(image);
		
		Document document = getDocument();
		FolderName base = document.getBase();
		BitmapImageResolver resolver = document.getBitmapResolver();
		DocumentSection section = (DocumentSection)image.getParent();
		int startOffset = section.getStartOffset();
		String attachmentUrl = section.getAttachmentURL();
		PropertyValue<String> attachmentProp = section.getProperties().get(DocumentSectionProperty.ATTACHMENT_URL);
		// Read-only if the document is protected, the URL comes from the model, or the section
		// lies inside a protected area for attachments.
		boolean readOnly = (document.isProtected() || attachmentProp.isFromModel() || document.isInsideProtectedSection(startOffset, Document.ProtectionCheckType.attachments));
		PropertyValues toRemove = new PropertyValues();
		// The dialog fills toRemove with the properties to clear. A null result means it was
		// cancelled and nothing changes.
		PropertyValues selected = getDialogFactory().showAttachmentConfigurationDialog(getWindow(), getUI().getOptionStorage(), getImportFileDialogCallback(), base, resolver, section.getProperties(), image.getAttachmentPage(), readOnly, toRemove, getHeaderFooter(document, true, document.indexOf(section)));
		if(selected != null)
		{
			document.getUndoManager().beginUpdate();
			try
			{
				importAttachmentFile(selected);
				document.setSectionProperties(startOffset, startOffset, selected, true);
				document.removeSectionProperties(startOffset, startOffset, toRemove, true);
				// Only URLs with the "~\" prefix are passed to the embedded-attachment cleanup,
				// using the URL as it was before the dialog.
				if(attachmentUrl != null && attachmentUrl.startsWith("~\\"))
				{
					document.checkRemoveEmbeddedAttachment(true, attachmentUrl, section);
				}
				
				performRefresh(false, true, null);
			}
			finally
			{
				document.getUndoManager().endUpdate();
			}
		}
	}
	
	private String extractAttachmentServiceId(String attachmentUrl)
	{
		final DocumentName docName = DocumentName.fromPath(attachmentUrl);
		FolderName folder = docName.getFolderName();
		if(!folder.isEmbeddedFolder())
		{
			return "";
		}
		
		String[] pathElements = folder.getPathElements();
		if(pathElements.length < 3)
		{
			return "";
		}
		// Returns the last path element of an embedded folder with at least three elements; any
		// other URL gives an empty id.
		return pathElements[pathElements.length - 1];
	}
	
	private void fireAttachmentValidation(AttachmentValidationType type, Window parent, EditorContext editorContext, AttachmentContext attachmentContext, AttachmentProperties attachment) throws OperationFailedException
	{
		for(AttachmentServiceProvider p : getUI().getAttachmentServices())
		{
			// A provider takes part only if it supports validation in general and, for
			// AttachmentServiceProvider2, also for this context. All such providers are called in
			// order, and an exception from one stops the ones after it.
			if(p.isAttachmentValidationSupported() && (!(p instanceof AttachmentServiceProvider2) || ((AttachmentServiceProvider2)p).isAttachmentValidationSupported(editorContext)))
			{
				AttachmentValidationService validation = p.newAttachmentValidationService(editorContext);
				if(validation != null)
				{
					switch(type)
					{
						case BEFORE_INSERT:
							validation.beforeInsertAttachment(parent, editorContext, attachmentContext, attachment);
							break;
						case AFTER_INSERT:
							validation.afterInsertAttachment(parent, editorContext, attachmentContext, attachment);
							break;
						case BEFORE_EDIT:
							validation.beforeEditAttachment(parent, editorContext, attachmentContext, attachment);
							break;
						case AFTER_EDIT:
							validation.afterEditAttachment(parent, editorContext, attachmentContext, attachment);
							break;
					}
				}
			}
		}
	}
	
	private void performSetupAttachmentViaService(de.dorrevia.mtext.editor.model.Image image) throws OperationFailedException
	{
		image = checkImage(image);
		if(image == null)
		{
			return;
		}
		
		Document document = getDocument();
		BitmapImageData imageData = (BitmapImageData)image.getImageData();
		DocumentSection section = (DocumentSection)image.getParent();
		String imgName = section.getProperties().getValue(DocumentSectionProperty.ATTACHMENT_URL);
		String serviceId = extractAttachmentServiceId(imgName);
		String name = getClearAttachmentName(imageData);
		EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
		
		// Throws when no provider can handle the attachment. This happens before the try, so there
		// are no properties to dispose yet.
		AttachmentEditingService service = findAttachmentEditingService(editorContext, imgName, serviceId, name);
		int startOffset = section.getStartOffset();
		PropertyValue<String> attachmentProp = section.getProperties().get(DocumentSectionProperty.ATTACHMENT_URL);
		try
		{
			// Null when nothing has been stored under this name.
			HashMap<String, Object> attachmentInfo = mAttachmentMap.get(imgName);
			AttachmentContentProvider originalContentProvider = this.createAttachmentStreamProvider(document, DocumentName.fromPath(imageData.getResolvedName()), null);
			boolean readOnly = (document.isProtected() || attachmentProp.isFromModel() || document.isInsideProtectedSection(startOffset, Document.ProtectionCheckType.attachments));
			HeaderFooterContainer cont = getHeaderFooter(document, true, document.indexOf(section));
			AttachmentContextImpl attachmentContext = new AttachmentContextImpl(cont);
			PropertyValues values = section.getProperties();
			AttachmentPropertiesImpl attachmentProperties = new AttachmentPropertiesImpl(name, serviceId, originalContentProvider, values, attachmentInfo);
			attachmentProperties.setCustomProperty(DialogFactory.class.getName(), getDialogFactory());
			Window dialogParent = getDialogParent();
			try
			{
				// Read-only attachments are only shown: no validation runs and the section is not
				// changed.
				if(readOnly)
				{
					service.showAttachment(dialogParent, editorContext, attachmentContext, attachmentProperties);
				}
				else
				{
					fireAttachmentValidation(AttachmentValidationType.BEFORE_EDIT, dialogParent, editorContext, attachmentContext, attachmentProperties);
					// Section changes are applied only when the service reports that the edit
					// succeeded.
					if(service.editAttachment(dialogParent, editorContext, attachmentContext, attachmentProperties))
					{
						fireAttachmentValidation(AttachmentValidationType.AFTER_EDIT, dialogParent, editorContext, attachmentContext, attachmentProperties);
						try
						{
							mAttachmentMap.put(imgName, attachmentProperties.getCustomProperties());
							PropertyValues toSet = new PropertyValues();
							PropertyValues toRemove = new PropertyValues();
							if(attachmentProperties.getNewContent() != null)
							{
								// New content replaces the embedded image, and the section URL is
								// set to the name the document returns.
								String resourceName = document.setEmbeddedImage(imageData.getResolvedName(), attachmentProperties.getNewContent());
								toSet.setValue(DocumentSectionProperty.ATTACHMENT_URL, resourceName);
							}

							// The current section values are passed so that apply can decide what
							// to set and what to remove.
							attachmentProperties.apply(toSet, toRemove, values, cont);
							document.setSectionProperties(startOffset, startOffset, toSet, true);
							if(!toRemove.isEmpty())
							{
								document.removeSectionProperties(startOffset, startOffset, toRemove, true);
							}
						}
						catch(IOException e)
						{
							throw new OperationFailedException(e.getMessage(), e);
						}
						performRefresh(false, true, null);
					}
				}
			}
			finally
			{
				attachmentProperties.dispose();
			}
		}
		catch(InvalidFolderNameException e)
		{
			throw new OperationFailedException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a stream provider that supports supplying a new input stream for a document resource.
	 * 
	 * @param document The document which contains the resource.
	 * @param docName The name of the resource in the document.
	 * @param url If not null then the stream will originate from this URL instead of using the document resolver.
	 * @return A stream provider for accessing a document resource.
	 */
	private AttachmentContentProvider createAttachmentStreamProvider(final Document document, final DocumentName docName, final URL url)
	{
		return new AttachmentContentProvider()
		{
			@Override
			@SuppressFBWarnings({"SECSSSRFUC"})
			public InputStream createInputStream() throws OperationFailedException
			{
				// A URL, when given, takes precedence over the document resolver. Each call opens
				// a new stream.
				if(url != null)
				{
					try
					{
						return url.openStream();
					}
					catch (IOException e)
					{
						throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
					}
				}
				FolderName base = document.getBase();
				BitmapImageResolver resolver = document.getBitmapResolver();
				ImageResource resource;
				try
				{
					// Loaded as an IMAGE resource relative to the document base. Provider errors
					// are rethrown as OperationFailedException.
					resource = (ImageResource) resolver.getResourceProvider().loadResource(base, docName, ResourceType.IMAGE);
				}
				catch(ProviderException e)
				{
					throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
				}
				StreamSource source = (StreamSource) resource.getSource();
				return source.getInputStream();
			}
			
			// Nothing to release, because streams are opened per call.
			@Override
			public void dispose()
			{
			}
		};
	}
	
	
	/**
	 * Tries to find an attachment editing service for a given attachment.
	 * 
	 * @param editorContext The editor context.
	 * @param imgName The attachment image name
	 * @param serviceId Optional service identifier of the attachment.
	 * @param name The original attachment name.
	 * @return The editing service that overtook ownership of this attachment.
	 * @throws OperationFailedException In case no appropriate editing service could be found.
	 */
	private AttachmentEditingService findAttachmentEditingService(EditorContext editorContext, String imgName, String serviceId, String name) throws OperationFailedException
	{
		AttachmentEditingService service = null;
		AttachmentEditingService defaultService = null;
		for(AttachmentServiceProvider provider : getUI().getAttachmentServices())
		{
			// AttachmentServiceProvider2 instances decide per editor context; other providers use
			// their general flag.
			boolean supported = provider instanceof AttachmentServiceProvider2 ? ((AttachmentServiceProvider2)provider).isAttachmentEditingSupported(editorContext) : provider.isAttachmentEditingSupported();
			if(supported)
			{
				AttachmentEditingService svc = provider.newAttachmentEditingService(editorContext);
				if(svc != null)
				{
					// The first provider that answers WANT_TO_HANDLE wins over any CAN_HANDLE
					// answer. A CAN_HANDLE provider is used only when no provider answers
					// WANT_TO_HANDLE, and then the first one in provider order.
					switch(svc.canHandleAttachment(serviceId, name))
					{
						case CAN_HANDLE:
							if(defaultService == null)
							{
								defaultService = svc;
							}
							break;
						case WANT_TO_HANDLE:
							if(service == null)
							{
								service = svc;
							}
							break;
					}
				}
			}
		}
		// check if only default service can handle this attachment.
		if(service == null)
		{
			service = defaultService;
			// none of the service providers have reported to be able to handle this attachment
			if(service == null)
			{
				throw new OperationFailedException(MessageFormat.format("Did not find any attachment service implementation that can handle the attachment \"{0}\"", imgName), getLocalizator().formatString("NO_SERVICE_FOUND", imgName));
			}
		}
		return service;
	}

	/**
	 * Tries to determine a clear attachment name that does not contain other parts such as part numbers, attrs.
	 * This is only a helper implementation and not guaranteed to be generally valid for all attachments.
	 * 
	 * @param imageData The image data of the attachment instance in the document.
	 * @return A clear name of the attachment in the document.
	 */
	private String getClearAttachmentName(BitmapImageData imageData)
	{
		String name = imageData.getName();
		// Start of the bare name, one past the last slash; 0 when there is no slash. For
		// "img/foo.pdf#2" the slash is at 3, so the name starts at 4.
		int lastIndexOfSlash = name.lastIndexOf("/") + 1;
		if(lastIndexOfSlash < 0)
		{
			lastIndexOfSlash = 0;
		}
		// A '#' marks the end of the bare name; a '?' is used only when there is no '#', and the
		// full length when there is neither. In "img/foo.pdf#2" the '#' at 11 gives "foo.pdf".
		int lastIndexOfHashmark = name.lastIndexOf("#");
		if(lastIndexOfHashmark < 0)
		{
			lastIndexOfHashmark = name.lastIndexOf("?");
		}
		if(lastIndexOfHashmark < 0)
		{
			lastIndexOfHashmark = name.length();
		}
		// The name is cut only when the marker lies after the last slash. For "a#b/c" the marker
		// (1) is before the start (4), so the name is returned whole.
		if(lastIndexOfHashmark > lastIndexOfSlash && lastIndexOfSlash >= 0)
		{
			name = name.substring(lastIndexOfSlash, lastIndexOfHashmark);
		}
		return name;
	}

	
	/**
	 * Returns the page header/footer for a section at a given point.
	 * 
	 * @param document The document.
	 * @param edit If the header/footer info is for editing. This might influence the result, especially if header/footer is changed in the current section.
	 * @param currentSection The currently selected section index.
	 * @return The header footer container.
	 */
	private HeaderFooterContainer getHeaderFooter(Document document, boolean edit, int currentSection)
	{
		PageHeader header = null;
		PageFooter footer = null;
		SectionLayoutProperty layout = null;
		// Walks back from the given section to the first child, so the nearest section that sets a
		// header, footer or layout wins for each of them. Children that are not sections are
		// skipped. With an index of -1 the loop never runs and all three stay null.
		for(int i = currentSection; i >= 0; i--)
		{
			final Element child = document.getChild(i);
			if(child instanceof DocumentSection)
			{
				DocumentSection previousSection = (DocumentSection)child;
				PropertyValues properties = previousSection.getProperties();
				if(header == null)
				{
					header = properties.getValue(DocumentSectionProperty.HEADER);
					// When editing, a "none" header on the current section itself is ignored, so
					// the search goes on to earlier sections.
					if(edit && i == currentSection && header != null && header.isNone())
					{
						header = null;
					}
				}
				if(footer == null)
				{
					footer = properties.getValue(DocumentSectionProperty.FOOTER);
					if(edit && i == currentSection && footer != null && footer.isNone())
					{
						// Same rule as for the header: a "none" footer on the current section is
						// ignored when editing.
						footer = null;
					}
				}
				if(layout == null)
				{
					layout = properties.getValue(DocumentSectionProperty.LAYOUT);
				}
			}
		}
		return new HeaderFooterContainer(header, footer, layout);
	}

  private <T extends ImageInfo> T checkImage(T image)
  {
    // With no image given, the element of a selected block or inline image view is used. The
    // result can still be null.
    if (image == null)
    {
      Caret caret = getCaret();
      Selection sel = caret.getSelection();
      if (sel != null)
      {
        Selectable view = sel.getSelectedObject();
        if (view != null && view instanceof ImageView)
        {
          return (T) ((ImageView) view).getElement();
        }
        else if (view != null && view instanceof InlineImageView)
        {
          return (T) ((InlineImageView) view).getElement();
        }
      }
    }
    return image;
  }

  @SuppressFBWarnings("SECPTI")
  private void importAttachmentFile(PropertyValues selected) throws OperationFailedException
  {
    String url = selected.getValue(DocumentSectionProperty.ATTACHMENT_URL);
    // Only file: URLs are imported. Any other value, or null, leaves the property unchanged
    // without error.
    if (url != null && url.startsWith("file:"))
    {
      try
      {
        File importFile = new File(new URI(url));
        InputStream data = new FileInputStream(importFile);
        String attachmentName = importFile.getName();
        importAttachment(selected, data, null, attachmentName);
      }
      catch (URISyntaxException e)
      {
        throw new OperationFailedException("Failed to import '" + url + "'. " + e.getMessage(), formatMessage(
                "IMPORT_ERROR", url) + "\n" + e.getLocalizedMessage(), e);
      }
      catch (IOException e)
      {
        throw new OperationFailedException("Failed to import '" + url + "'. " + e.getMessage(), formatMessage(
                "IMPORT_ERROR", url) + "\n" + e.getLocalizedMessage(), e);
      }
    }
  }

  private String importAttachment(PropertyValues selected, InputStream data, String serviceId,
      String attachmentName) throws OperationFailedException
  {
    String imageName = null;
    try
    {
      // A non-empty service id prefixes the name, for example "svc" and "a.png" give "svc/a.png".
      // The embedded name returned then replaces the attachment URL.
      if (serviceId != null && serviceId.length() > 0)
      {
        attachmentName = serviceId + "/" + attachmentName;
      }
      imageName = getDocument().addToEmbeddedImages(attachmentName, data);
      selected.setValue(DocumentSectionProperty.ATTACHMENT_URL, imageName);
    }
    catch (IOException e)
    {
      throw new OperationFailedException("Failed to import '" + attachmentName + "'. " + e.getMessage(),
          MessageFormat.format("Error importing \"{0}\" ", attachmentName), e);
    }
    return imageName;
  }

  abstract ImportFileDialogCallback getImportFileDialogCallback();

  private void performDocumentPropertiesDialog() throws OperationFailedException
  {
    Document doc = getDocument();
    setMetadataViolationBlacklist(doc);
    if (doc != null)
    {
      DocumentProperties props = new DocumentProperties(doc);
      // Changes are written back and the view refreshed only if the dialog was confirmed and
      // something changed.
      if (getDialogFactory().showDocumentPropertiesDialog(getWindow(), getUI().getOptionStorage(), props,
          getGlobalSettings(), getServerSideProvider().getDocumentVersions(doc.getName()), getVersionListCallback(),
          doc.isProtected(), getServerSideProvider()) && props.hasChanges())
      {
        props.writeToDocument(doc);
        performRefresh(true, null);
      }
    }
  }

  private void performShowVersionsDialog() throws OperationFailedException
  {
    Document doc = getDocument();
    setMetadataViolationBlacklist(doc);
    if (doc != null)
    {
      DocumentProperties props = new DocumentProperties(doc);
      // Unlike the properties dialog, a confirmed versions dialog writes back without checking for
      // changes and without a refresh.
      if (getDialogFactory().showVersionsDialog(getWindow(), getUI().getOptionStorage(), props,
          getServerSideProvider().getDocumentVersions(doc.getName()), getVersionListCallback(), doc.isProtected()))
      {
        props.writeToDocument(doc);
      }
    }
  }

  /**
   * Throws when no earlier version is known. With exactly one stored version, that version itself
   * becomes the diff base.
   */
  private void performPreviousVersionDiff() throws OperationFailedException
  {
    Document doc = getDocument();
    DocumentName name = doc.getName();
    IPreview preview = null;
    determinePreviousVersion(name);
    if (mPreviousVersion != null)
    {
      preview = getUI().prepareDocumentDiff(this, name, mPreviousVersion, getDocumentSourceContent(),
          getUserInformation(), getMTextClient());
      showPreviewWindow(name, preview);
    }
    else
    {
      throw new OperationFailedException("The document does not have multiple versions yet. ",
          formatMessage("MESSAGE_NO_PREVIOUS_VERSION"));
    }
  }

  /**
   * Determines the previous document version if not already set.
   *
   * @throws OperationFailedException
   */
  private void determinePreviousVersion(DocumentName name) throws OperationFailedException
  {
    if (mPreviousVersion == null)
    {
      DocumentVersion versions[] = getServerSideProvider().getDocumentVersions(name);
      int length = versions.length;
      if (length > 1)
      {
        mPreviousVersion = versions[length - 2];
      }
      else if (length > 0)
      {
        mPreviousVersion = versions[length - 1];
      }
    }
  }

  /**
   * Executes a bookmark search. A String is used as search string, an Integer as number of
   * repetitions. If data is null, the search starts from the cursor and shows confirmations.
   *
   * @param data null, search string or repetition count
   */
  public int performSearchBookmark(Object data, boolean requestFocus)
  {
    if (mSearchDialog == null)
    {
      setupSearchDialog();
    }
    int count = 0;
    SearchDialogOptions opt = new SearchDialogOptions();
    opt.setFontStyle(128);
    opt.setFontStyleMask(128);
    opt.setSearchFromCursor(data == null);
    opt.setShowConfirmation(data == null);
    String search = "";
    int repeat = 1;
    if (data instanceof String)
    {
      search = (String) data;
    }
    else if (data instanceof Integer)
    {
      repeat = ((Integer) data).intValue();
    }
    for (int i = 0; i < repeat; ++i)
    {
      count = mSearchDialogListener.search(search, opt);
      if (count == 0)
      {
        break;
      }
    }
    if (requestFocus)
    {
      requestFocus();
    }
    return count;
  }

  /**
   * Searches for the specified string. If the search dialog has not been set up yet and null is
   * passed, the search dialog is shown instead.
   *
   * @param value null or search string
   */
  private void performSearchString(String value)
  {
    if (mSearchDialog == null)
    {
      setupSearchDialog();
      if (value == null)
      {
        performSearchDialog();
        return;
      }
    }
    mSearchDialog.searchString(value);
  }

  private void performSearchAgain()
  {
    performSearchString(null);
  }

  private void performSearchDialog()
  {
    if (mSearchDialog == null)
    {
      setupSearchDialog();
    }
    // A selection containing any control character other than tab, such as a line break, is not
    // used to prefill the dialog.
    String selection = getCaret().getSelectionText();
    for (int i = 0; i < selection.length(); i++)
    {
      char c = selection.charAt(i);
      if (c < 32 && c != '\t')
      {
        selection = "";
      }
    }
    mSearchDialog.show(selection);
  }

  private void setupSearchDialog()
  {
    mSearchDialogListener = createSearchDialogListener();
    mSearchDialog = getDialogFactory().newSearchDialog(getWindow());
    mSearchDialog.addSearchListener(mSearchDialogListener);
  }

  private ISearchDialogListener createSearchDialogListener()
  {
    return new ISearchDialogListener()
    {
      protected SearchOptions createSearchOptions(SearchDialogOptions options)
      {
        Caret caret = getCaret();
        int docStart = 0;
        int docCursor = caret.getDocumentPosition();
        int docEnd = getDocument().getLength();
        return options.createSearchOptions(docStart, docEnd, docCursor);
      }

      @Override
      public int replace(String searchString, String replaceString, SearchDialogOptions options)
      {
        Caret caret = getCaret();
        int oldSelStart = caret.getSelectionStart();
        int oldSelEnd = caret.getSelectionEnd();
        // Position where a wrapped replace-all has to stop: the active end for backward search,
        // the active start for forward search.
        int breakAt = options.isBackwardSearch() ? caret.getActivePositionEnd() : caret.getActivePosition();
        // The caret is moved in front of the current selection (or just past it when searching
        // backwards), so the next search finds the selected match again and it can be replaced.
        if (caret.getSelectionLength() != 0)
        {
          if (options.isBackwardSearch())
          {
            caret.setDocumentPosition(oldSelEnd + 1, Drift.BOTTOM);
          }
          else
          {
            caret.setDocumentPosition(oldSelStart, Drift.BOTTOM);
          }
        }
        Document document = getDocument();
        boolean replaceAll = options.isReplaceAll();
        int replaceCounter = 0;
        int result = 0;
        getUndoManager().beginUpdate();
        boolean lastTime = false;
        boolean originalFromCursor = options.isSearchFromCursor();
        boolean again = false;
        // Runs at most one wrap-around per call, tracked by lastTime. Results are 0 for no match,
        // 1 for a match whose deletion is allowed, and 2 for a protected match, which is selected
        // but never replaced.
        do
        {
          again = replaceAll;
          SearchOptions searchOptions = createSearchOptions(options);
          // Every search after the first continues from the caret, whatever the dialog setting
          // was. The original setting is restored only before asking to wrap.
          options.setSearchFromCursor(true);
          result = searchInternal(document, searchString, searchOptions);
          if (result != 0)
          {
            int selStart = caret.getSelectionStart();
            int selEnd = caret.getSelectionEnd();
            int selLen = caret.getSelectionLength();
            // Make sure to avoid endless loops.
            if (lastTime && replaceAll)
            {
              if (options.isBackwardSearch() ? selStart < breakAt : selEnd > breakAt)
              {
                break;
              }
            }
            // Without replace-all, the first match is only selected. It is replaced only if it is
            // the selection the user already had.
            boolean selectIsSame = (oldSelStart == selStart && oldSelEnd == selEnd) || replaceAll;
            int replaceLen = selLen;
            if (result == 1 && selectIsSame)
            {
              document.replaceWord(selStart, selLen, replaceString, true);
              replaceLen = replaceString.length();
              ++replaceCounter;
            }
            if (options.isBackwardSearch())
            {
              searchOptions.setStart(selStart);
            }
            else
            {
              // The look-ahead continues after the inserted text so that the replacement itself is
              // not found again. Example: a 3-character match at 10 replaced by 5 characters gives
              // start 15.
              searchOptions.setStart(selStart + replaceLen);
            }
            // Break loop if no further match has been found
            if (!replaceAll && selectIsSame)
            {
              result = searchInternal(document, searchString, searchOptions);
              if (result == 0)
              {
                if (lastTime)
                {
                  again = false;
                }
                else
                {
                  again = repeatSearch(options);
                  lastTime = true;
                }
              }
            }
          }
          else
          {
            again = false;
            if (!lastTime)
            {
              options.setSearchFromCursor(originalFromCursor);
              again = repeatSearch(options);
              lastTime = true;
            }
          }
        }
        while (again);
        if (replaceAll && replaceCounter != 0)
        {
          showReplaceFinishedMessage(replaceCounter);
        }
        else if (result == 0)
        {
          showSearchFinishedMessage(searchString);
        }
        mSearchDialog.activate();
        // The undo manager groups all replacements of this call, so a replace-all is undone in one
        // step.
        getUndoManager().endUpdate();
        getUndoManager().newUndoLevel();
        return result;
      }

      @Override
      public int search(String text, SearchDialogOptions options)
      {
        Document document = getDocument();
        boolean lastTime = false;
        boolean showNotFoundMessage = true;
        boolean again;
        int result;
        do
        {
          again = false;
          SearchOptions searchOptions = createSearchOptions(options);
          result = searchInternal(document, text, searchOptions);
          if (result == 0)
          {
            if (lastTime)
            {
              again = false;
            }
            else
            {
              again = repeatSearch(options);
              // If the user declines the wrap, the extra "not found" message is suppressed.
              if (!again && options.isSearchFromCursor())
              {
                showNotFoundMessage = false;
              }
              lastTime = true;
            }
          }
          else
          {
            // A hit resets lastTime so that a later miss can offer the wrap-around again.
            lastTime = false;
          }
        }
        while (again);
        if (result == 0 && options.isShowConfirmation() && showNotFoundMessage)
        {
          showSearchFinishedMessage(text);
          mSearchDialog.activate();
        }
        return result;
      }

      /**
       * Repeats search with adapted start index that reenables finding an occurrence in the forward or backward direction, if it is wrapped around.
       *
       * @return true, if search shall be repeated
       */
      protected boolean repeatSearch(SearchDialogOptions options)
      {
        if (!options.isSearchFromCursor())
        {
          return false;
        }
        if (!options.isShowConfirmation())
        {
          return false;
        }
        if (showSearchLimitReached(options.isBackwardSearch()))
        {
          if (options.isBackwardSearch())
          {
            getCaret().moveDocumentEnd(false);
          }
          else
          {
            getCaret().moveDocumentStart(false);
          }
          return true;
        }
        else
        {
          return false;
        }
      }

      private int searchInternal(Document document, String text, SearchOptions searchOptions)
      {
        // pos holds the start of the match in X and its end in Y. The caret is left at the far end
        // in search direction, so the next search continues past this match.
        Point pos = document.findString(text, searchOptions);
        if (pos != null)
        {
          if (searchOptions.isBackwards())
          {
            getCaret().setDocumentPosition(pos.getX(), Drift.BOTTOM);
          }
          else
          {
            getCaret().setDocumentPosition(pos.getY(), Drift.BOTTOM);
          }
          getCaret().setSelection(pos.getX(), pos.getY(), true);
          return document.isOperationAllowed(pos.getX(), pos.getY(), DocumentOperation.DELETE, null) ? 1 : 2;
        }
        else
        {
          getCaret().clearSelection();
          return 0;
        }
      }

      public void cancelFilter()
      {
        // ignore cancel
      }

      public void close()
      {
        getCaret().clearSelection();
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  IBausteinDialogListener createBausteinDialogListener()
  {
    return new IBausteinDialogListener()
    {
      public void addModelsToFavourites(IWindow parent, IResourceInfoList models)
      {
        performAddModelsToFavourites(parent, models);
      }
    };
  }

  /**
   * Adds selected text components as favourites.
   */
  protected void performAddModelsToFavourites(IWindow parent, IResourceInfoList models)
  {
    if (getEditorInput().copyModelsToClipboard(models))
    {
      getDialogFactory().showAddSelectedAsFavouriteDialog(parent, getOptionStorage(), getResourceProvider(),
          getFavourites(), true, createFavouritesDialogListener(), getUserInformation().getCurrent());
    }
  }

  /**
   * Shows model search dialog and implements the
   * {@link IEditorWindow#showModelSearchDialog(FolderName, Locale, String, String[])}
   * method.
   */
  public IResourceInfoList showModelSearchDialog(FolderName base, Locale locale, String initialFilter,
      String[] searchTreeRoot) throws OperationFailedException
  {
    ModelSearchDialogExecution r = new ModelSearchDialogExecution(base, initialFilter, searchTreeRoot, locale);
    // An exception raised inside the dialog execution is stored there and rethrown on this
    // caller's thread.
    SwingUIUpdate.modifyUI(r, true);
    if (r.getException() != null)
    {
      throw r.getException();
    }
    else
    {
      return r.getResult();
    }
  }

  /**
   * Displays a dialog for searching and inserting models.
   *
   * @throws OperationFailedException
   */
  private Boolean performInsertModelDialog() throws OperationFailedException
  {
    FolderName base = getDocument().getBase();
    Locale locale = getExplainLocale();
    InsertionPointRules ipRules;
    try
    {
      ipRules = getCurrentInsertionPointRules(locale);
    }
    catch (ProviderException e)
    {
      throw new OperationFailedException(e);
    }
    Caret caret = getCaret();
    prepareModelSearchDialog(base, locale, mOptions.isFavouritesEnabled(), null, getBausteinSearchFolderRoot(),
        getBausteinSearchFolderSelection(), ipRules, getDocument().getSingletons(caret.getDocumentPosition()));
    // Only execute result 1 leads to insertion. Any other result returns FALSE.
    if (mBausteinSearchDialog.execute() == 1)
    {
      IResourceInfoList selected = mBausteinSearchDialog.getResult();
      ArrayList modelNames = new ArrayList();
      for (int i = 0; i < selected.getCount(); i++)
      {
        IResourceInfo info = selected.getInfo(i);
        modelNames.add(formatModelLine(info));
      }
      return (Boolean) internalPerformAction(EditorAction.INSERT_MODELS, modelNames);
    }
    else
    {
      return Boolean.FALSE;
    }
  }

  private String formatModelLine(IResourceInfo info)
  {
    String name = info.getProjectRelativeName();
    DocumentName ref;
    // The base is kept only for models found through a reference, and only while the option to
    // insert without base is off.
    if (info.isFromReference() && !mOptions.isInsertModelWithoutBase())
    {
      ref = new DocumentName(info.getBase(), name);
    }
    else
    {
      ref = new DocumentName(name);
    }
    return ref.toReference();
  }

  private EditorExplainResult performInsertModels(List modelNames) throws OperationFailedException
  {
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
    Document document = getDocument();
    // Snapshot of the document taken before insertion. It is used to restore the content if the
    // models turn out to be invalid at this position.
    CharArrayReaderWriter safeCopy = new CharArrayReaderWriter();
    saveDocument(safeCopy, false);
    UndoManager um = document.getUndoManager();
    um.beginUpdate();
    int[] positions;
    try
    {
      progress.start();
      EditorInput.InsertModelsResult imr = getEditorInput().insertModels(modelNames);
      positions = imr.getPositions();
      // Model indexes are kept because the character positions shift when the document is
      // refreshed. Positions are recomputed from the current model list after each change.
      int[] models = document.getModelIndexes(positions, false);
      List<MTextFormatException> errors = performRefresh(true, models);
      List currentModels = document.getModelPositions(false);
      for (int i = 0; i < models.length; i++)
      {
        Point pos = (Point) currentModels.get(models[i]);
        positions[i] = pos.getX();
      }
      if (!errors.isEmpty())
      {
        boolean cannotInsertHere = false;
        for (int i = 0; i < errors.size(); i++)
        {
          MTextFormatException e = errors.get(i);
          if (e instanceof InvalidCommandNestingException)
          {
            MTextCommand cmd = ((InvalidMTextCommandException) e).getCommand();
            // Only nesting errors on table, row, cell, text frame or MOV commands reject the
            // insertion. Other refresh errors are ignored here.
            if (MTextCommand.TABLE.equals(cmd) || MTextCommand.ROW.equals(cmd) || MTextCommand.CELL.equals(cmd) ||
                MTextCommand.TEXTFRAME.equals(cmd) || MTextCommand.MOV.equals(cmd))
            {
              cannotInsertHere = true;
              break;
            }
          }
        }
        if (cannotInsertHere)
        {
          // The grouped undo entry is dropped and the snapshot merged back, so the failed
          // insertion leaves no trace before the error is thrown.
          um.dropLastUndo();
          mergeExplainResult(document, safeCopy.toReader(), -1, false, null, null);
          String message;
          String localized;
          if (modelNames.size() == 1)
          {
            message = "Model " + modelNames.get(0) + " cannot be inserted at this position.";
            localized = formatMessage("CANNOT_INSERT_MODEL", modelNames.get(0));
          }
          else
          {
            message = "The selected models cannot be inserted at this position.";
            localized = formatMessage("CANNOT_INSERT_MODELS");
          }
          throw new OperationFailedException(message, localized);
        }
      }
      // An automatically inserted paragraph break in front of the first model is removed again
      // unless that paragraph is model-aligned and as long as deleting backwards is allowed there.
      // Positions are then refreshed because they all moved by one.
      if (imr.isEnterInserted() && positions.length > 0)
      {
        ParagraphProperties props = document.getParagraphProperties(positions[0]);
        if (!Boolean.TRUE.equals(props.getModelAligned()))
        {
          if (document.isOperationAllowed(positions[0], DocumentOperation.DELETE_BACKWARDS, null))
          {
            document.delete(false, positions[0] - 1, 1, true);
            currentModels = document.getModelPositions(false);
            for (int i = 0; i < models.length; i++)
            {
              Point pos = (Point) currentModels.get(models[i]);
              positions[i] = pos.getX();
            }
          }
        }
      }
    }
    finally
    {
      um.endUpdate();
      progress.stop();
      safeCopy.close();
    }
    EditorExplainResult result = null;
    try
    {
      result = performExplain(positions, false);
    }
    finally
    {
      // If explaining did not position the caret (including when it threw), the caret is moved
      // past the inserted models, but not while the editor is closing.
      if ((result == null || !result.isCaretPositionUpdated()) &&
          positions.length > 0 && !isClosing())
      {
        getEditorInput().skipModels(positions[0], positions.length);
      }
    }
    return result;
  }

  /**
   * Deletes the document, optionally after user confirmation.
   *
   * @param confirmationDialog if true, the confirmation dialog will be shown
   * @throws OperationFailedException
   */
  private void performDeleteDocument(boolean confirmationDialog) throws OperationFailedException
  {
    // Protected documents are rejected before the user is asked for confirmation.
    if (getDocument().isProtected())
    {
      throw new OperationFailedException("Cannot delete readonly document.", formatMessage("ERROR_DELETE_READONLY_DOCUMENT",
          getDocument().getName().getName()));
    }
    if (confirmationDialog)
    {
      if (!yesNoConfirm(formatMessage("CONFIRM_DELETE_DOCUMENT", new String[]
      {getDocument().getName().getName()}), "confirmdeletedocument.htm", 8))
      {
        throw new OperationAbortedException();
      }
    }
    // The extension is told that the deletion comes from the GUI before the window is disposed.
    IEditorExtension edExtension = getEditorExtension();
    if (edExtension != null)
    {
      edExtension.setDeleteInGUI(this, true);
    }
    dispose();
  }

  /**
   * Deletes the current model.
   *
   * @throws OperationFailedException
   */
  private void performDeleteCurrentModel() throws OperationFailedException
  {
    mEditorInput.checkDeleteSelection(false, true, false);
  }

  private void performInsertTableRow(boolean insertBefore) throws OperationFailedException
  {
    // Each table operation reports failure through its return value, which is turned into an
    // OperationFailedException with a localized message.
    if (!getEditorInput().insertTableRow(insertBefore))
    {
      String message = "Cannot insert table row at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_INSERT_TABLE_ROW"));
    }
  }

  private void performInsertTable(Point size) throws OperationFailedException
  {
    if (!getEditorInput().insertTable(size))
    {
      String message = "Cannot insert table at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_INSERT_TABLE"));
    }
  }

  private void performDeleteTable() throws OperationFailedException
  {
    if (!getEditorInput().deleteTable())
    {
      String message = "Cannot delete table at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_DELETE_TABLE"));
    }
  }

  private void performInsertTableColumn(boolean insertBefore) throws OperationFailedException
  {
    if (!getEditorInput().insertTableColumn(insertBefore))
    {
      String message = "Cannot insert table column at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_INSERT_TABLE_COL"));
    }
  }

  private void performDeleteTableColumn() throws OperationFailedException
  {
    if (!getEditorInput().deleteTableColumn())
    {
      String message = "Table column at current position cannot be removed.";
      throw new OperationFailedException(message, formatMessage("ERROR_DELETE_TABLE_COL"));
    }
  }

  private void performDeleteTableRow() throws OperationFailedException
  {
    if (!getEditorInput().deleteTableRow())
    {
      String message = "Table row at current position cannot be removed.";
      throw new OperationFailedException(message, formatMessage("ERROR_DELETE_TABLE_ROW"));
    }
  }

   /**
    * Holds the dialog's choice so that it can be read after the runnable has been run through
    * SwingUIUpdate.
    */
   private class SignDocumentDialogRunnable implements Runnable
   {
      private SignatureType mResult;
      private final SignatureType mDefaultType;
      private final DocumentUserInformation mUserInfo;

      public SignDocumentDialogRunnable(DocumentUserInformation userInfo, SignatureType defaultType)
      {
         mUserInfo = userInfo;
         mDefaultType = defaultType;
      }

      @Override
      public void run()
      {
         mResult = getDialogFactory().showSignatureDialog(getWindow(), mUserInfo, mDefaultType,
               getUI().isSignaturePasswordRequired(getMTextClient()));
      }

      public SignatureType getResult()
      {
         return mResult;
      }
   }

   private void setFilterValue(VisibilityFilter filter, ElementType what, boolean hidden)
   {
      if (hidden)
      {
         filter.addHidden(what);
         // Include marks follow model marks in both directions, so the two are never left in
         // different states by this method.
         if (ElementType.MODEL_MARK.equals(what))
            filter.addHidden(ElementType.INCLUDE_MARK);
      }
      else
      {
         filter.removeHidden(what);
         if (ElementType.MODEL_MARK.equals(what))
            filter.removeHidden(ElementType.INCLUDE_MARK);
      }
      // A selected per-type action means the type is visible.
      selectAction(EditorAction.TOGGLE_VISIBILITY, what, !hidden);
   }

   /**
    * Toggle the visibility of elements of the given type. If <code>what</code>
    * equals <code>null</code>, then all elements get toggled.
    * 
    * @param what The element type to be toggled, or <code>null</code>.
    */
   private void performToggleVisibility(ElementType what) throws OperationFailedException
   {
      Document document = getDocument();

      // Every return in the try block still runs endUpdate in finally, so the document update is
      // always closed.
      document.beginUpdate();
      try
      {
         VisibilityFilter filter = document.getVisibilityFilter();
         if (what == null)
         {
            // Toggle-all rule: if any type is hidden, everything is shown. Everything is hidden
            // only when no type is hidden yet.
            boolean value = true;
            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
               ElementType t = ALL_ELEMENTS[i];
               if (filter.isHidden(t))
               {
                  value = false;
                  break;
               }
            }
            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
               setFilterValue(filter, ALL_ELEMENTS[i], value);
            }
            selectAction(EditorAction.TOGGLE_VISIBILITY, null, !value);
            return;
         }
         else
         {
            boolean newValue = !filter.isHidden(what);
            setFilterValue(filter, what, newValue);

            // The toggle-all action is selected only while no type in ALL_ELEMENTS is hidden.
            boolean value = true;
            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
               ElementType t = ALL_ELEMENTS[i];
               if (filter.isHidden(t))
               {
                  value = false;
                  break;
               }
            }
            selectAction(EditorAction.TOGGLE_VISIBILITY, null, value);
            return;
         }
      }
      finally
      {
         document.endUpdate();
      }
   }

   /**
    * Toggle the online spellcheck property.
    */
   private void performToggleOnlineSpellcheck()
   {
      setOnlineSpellcheck(!mOptions.isOnlineSpellcheck());
   }

   private void setOnlineSpellcheck(boolean value)
   {
      Document document = getDocument();
      if (value != mOptions.isOnlineSpellcheck())
      {
         mOptions.setOnlineSpellcheck(value);
         // The option is persisted only when its value actually changes.
         getOptionStorage().saveOption(mOptions.getOption("OnlineSpellcheck"));
      }
      if (value != document.isOnlineSpelling())
         document.setOnlineSpelling(value && mSpellcheckerEngine.isInitialized());
      selectAction(EditorAction.TOGGLE_ONLINE_SPELLCHECK, null, value);
   }

   private boolean isPreviousNumbering()
   {
      return getEditorInput().isPreviousNumbering();
   }

   /**
    * Toggle the paragraph's bullet style to <code>type</code>.
    * 
    * @param type the bullet type
    */
   private void performToggleBullet(BulletType type)
   {
      getEditorInput().toggleBullet(type);
   }

   /**
    * Increase indents for all marked paragraphs.
    */
   private void performIncreaseIndents()
   {
      getEditorInput().increaseIndents();
   }

   /**
    * Decrease indents for all marked paragraphs.
    */
   private void performDecreaseIndents()
   {
      getEditorInput().decreaseIndents();
   }

   private void performEditCurrentField()
   {
      Caret caret = getCaret();
      // With a selection, the field is looked up at the selection start instead of the caret
      // position.
      int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();
      Document document = getDocument();
      Element element = document.getElementAt(pos);
      if (element instanceof FieldElement)
      {
         // One field dialog is created lazily and shared by editing and inserting fields.
         if (mFieldDialog == null)
            mFieldDialog = getDialogFactory().newFieldDialog(getWindow(),
                  getUI().getOptionStorage());
         CommandList vars = (CommandList) getDocument().getVariableValues();
         mFieldDialog.setPosition(pos, document.getPartAtPosition(pos));
         mFieldDialog.setVariables(vars);
         if (mFieldDialog.execute() == 1)
         {
            VariableName[] varName = mFieldDialog.getResult();
            // Only the first chosen variable replaces the field. An empty result changes nothing.
            if (varName != null && varName.length > 0)
            {
               getEditorInput().replaceVariable(pos, varName[0]);
            }
         }
      }
   }

   private void performInsertField() throws OperationAbortedException
   {
      Caret caret = getCaret();
      int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();
      if (mFieldDialog == null)
         mFieldDialog = getDialogFactory().newFieldDialog(getWindow(),
               getUI().getOptionStorage());
      CommandList vars = (CommandList) getDocument().getVariableValues();
      mFieldDialog.setPosition(pos, getDocument().getPartAtPosition(pos));
      mFieldDialog.setVariables(vars);
      mFieldDialog.setTreeContent(getDocument().getDataProviderManager());
      if (mFieldDialog.execute() == 1)
      {
         VariableName[] varName = mFieldDialog.getResult();
         if (varName != null)
         {
            for (int i = 0; i < varName.length; i++)
            {
               // Several variables are separated by single spaces, with none before the first.
               if (i > 0)
                  getEditorInput().input(' ', 0);
               getEditorInput().insertVariable(varName[i]);
            }
         }
      }
   }

   private void performConfigurationDialog()
   {
      IConfigurationDialog dialog = getDialogFactory().newConfigurationDialog(getWindow());
      UI ui = getUI();
      OptionStorage stg = ui.getOptionStorage().getSubStorage("list");
      DocumentListOptions documentListOptions = new DocumentListOptions();
      documentListOptions.load(stg);
      dialog.setOptions(getUIOptions(), getOptions(), null, documentListOptions, ui.getPrinterOptions());
      if (dialog.execute() == 1)
      {
         setOptions(dialog.getEditorOptions());
         DocumentListWindow documentListWindow = ui.findDocumentListWindow();
         // An open list window takes the new list options. Otherwise they are stored directly in
         // the "list" sub-storage.
         if (documentListWindow != null)
            documentListWindow.setOptions(dialog.getDocumentListOptions());
         else
            dialog.getDocumentListOptions().store(stg);
         ui.setUIOptions(dialog.getUIOptions());
         ui.setPrinterOptions(dialog.getPrinterOptions());
         ui.storePrinterOptions(true);
      }
   }

   private void performSpellcheckDialog(boolean showOnlyBlackListErrors)
   {
      // An existing visible dialog is reused only to hide it; otherwise a new one is created.
      if (mSpellCheckDialog != null && mSpellCheckDialog.isVisible())
      {
         // An open dialog is hidden again, so the action toggles it.
         mSpellCheckDialog.setVisible(false);
      }
      else
      {
         mSpellCheckDialog = getDialogFactory().newSpellcheckDialog(getWindow(),
               mSpellcheckerEngine, getOptionStorage(), showOnlyBlackListErrors);
         mSpellCheckDialog.setDocument(new SpellDocumentAdapter(getDocument()));
         mSpellCheckDialog.setCaret(new SpellCaretAdapter(getCaret()));
         mSpellCheckDialog.addSpellcheckDialogListener(new ISpellcheckDialogListener()
         {
            @Override
            public void windowClosed(ISpellcheckDialog window)
            {
               // The action state is not touched while the editor itself is closing.
               if (!isClosing())
                  setActionProperty(false, EditorAction.SPELLCHECK_DIALOG, null, ActionDependentComponents.ALL,
                        "selected", Boolean.FALSE);
               // The listener detaches itself and clears the field, so the next call builds a
               // fresh dialog.
               window.removeSpellcheckDialogListener(this);
               mSpellCheckDialog = null;
            }

            @Override
            public void windowOpened(ISpellcheckDialog window)
            {
               setActionProperty(false, EditorAction.SPELLCHECK_DIALOG, null, ActionDependentComponents.ALL,
                     "selected", Boolean.TRUE);
            }
         });
         // Any result other than 1 is reported as a finished check, and the dialog reference is
         // dropped.
         if (mSpellCheckDialog.execute() != 1)
         {
            mSpellCheckDialog = null;
            showMessage(formatMessage("MESSAGE_SPELLCHECK_FINISHED"), "spellchecknoerrorsfound.htm");
         }
      }
   }

   private void performHelp(String topic)
   {
      getDialogFactory().showHelpWindow(getWindow(), "diearbeitsumgebung.htm");
   }

   private void performSignDocumentDialog(SignatureType defaultType) throws OperationFailedException
   {
      DocumentUserInformation userInfo = getUserInformation().getCurrent();
      SignDocumentDialogRunnable r = new SignDocumentDialogRunnable(userInfo, defaultType);
      SwingUIUpdate.modifyUI(r, true);
      SignatureType type = r.getResult();
      // A null result means the signature dialog was cancelled, which aborts the operation.
      if (type == null)
         throw new OperationAbortedException();
      Signature signature = new Signature(userInfo.getLoginName(), userInfo.getPresentationName(), type,
            MTextDateFormat.fromDateFormat(getGlobalSettings().getDateFormat()));
      performSignDocument(signature);
   }

   private void performSignDocument(Signature signature) throws OperationFailedException
   {
      Document document = getDocument();
      // Permission to sign is checked at document offset 0.
      if (document.isOperationAllowed(0, DocumentOperation.INSERT_SIGNATURE, null))
      {
         getDocument().insertSignature(signature, true);
         performRefresh(true, null);
      }
      else
         throw new OperationFailedException("Cannot sign document", formatMessage("ERROR_SIGN_DOCUMENT")); //$NON-NLS-1$
   }

   private void performColumnSetupDialog() throws OperationFailedException
   {
      int pos = getCaret().getActivePosition();

      // Get the current value from the document.
      ParagraphIndents indents = new ParagraphIndents();
      Document document = getDocument();
      document.getIndentsAt(pos, pos, -1, indents);

      // The whole-document target is offered only if section changes are allowed across the entire
      // text, from 0 to length - 1.
      boolean allowWholeDocument = document.isOperationAllowed(0, document.getLength() - 1,
            DocumentOperation.MODIFY_SECTION, null);

      // Build the initial Dialog values.
      int enabledButtons, selectedTarget;
      if (getCaret().isSomethingSelected())
      {
         // The button masks use the same values as the use-on choices below: 1 is the whole
         // document, 2 the current section and 4 the selection. So 7 enables all three, 3 enables
         // document and section, and 2 enables the section only.
         enabledButtons = 7;
         selectedTarget = 4;
         if (!allowWholeDocument)
         {
            // Going from 7 to 6 removes only the whole-document bit (1), leaving section and
            // selection.
            enabledButtons--;
         }
      }
      else if (allowWholeDocument)
      {
         enabledButtons = 3;
         selectedTarget = 1;
      }
      else
      {
         enabledButtons = 2;
         selectedTarget = 2;
      }

      // Open Dialog.
      ColumnsDialogInput initialValues = new ColumnsDialogInput(
            document.getColumnCount(pos),
            selectedTarget, enabledButtons);
      ColumnsDialogResults res = getDialogFactory().showColumnDialog(getWindow(), initialValues);

      // And process the user input.
      if (res != null)
      {
         // Count columns and calculate them.
         document.beginUpdate();
         try
         {
            int colCount = res.getColumnCount();
            int[] cols = new int[colCount];
            int width = indents.getSectionWidth();
            // The dialog must return at least one column; a count of 0 would throw
            // ArithmeticException here.
            int step = width / colCount;
            int val = 0;
            for (int i = 0; i < colCount; i++)
            {
               cols[i] = val;
               val += step;
            }

            // Since the width cannot be divided exactly,
            // the remainder of the division is kept apart
            int remainder = 0;
            if (colCount > 1)
            {
               // The width covered by the evenly spaced columns
               int roundedWidth = 2 * cols[colCount - 1] - cols[colCount - 2];
               remainder = width - roundedWidth;
               width = roundedWidth;
            }

            // Do the actual work.
            UndoManager undoManager = document.getUndoManager();
            undoManager.beginUpdate();
            try
            {
               switch (res.getUseOn())
               {
                  case 1:
                  {
                     // For the whole document we set the right indent accordingly.
                     int oldColCount = document.getColumnCount(pos);
                     // Sections are ignored, the column count applies to the
                     // whole document.
                     document.setColumnCount(0, document.getLength() - 1, colCount, cols,
                           true);
                     // Indents are reset only when the column count grows. Shrinking keeps the
                     // existing indents.
                     if (oldColCount < colCount)
                     {
                        document.setIndentAt(0, document.getLength() - 1,
                              getDefaultIndentsAfterColumnNumberChange(width, remainder), true);
                     }
                     break;
                  }
                  case 2:
                  {
                     // For only the current section.
                     insertMulticolumnSection(pos, document, colCount, cols, width,
                           remainder, false);
                     break;
                  }
                  case 4:
                  {
                     // For the selected region we are mostly like in the section
                     // case, but a new section is inserted at the end of the
                     // selection if it does not end there already.
                     int end = getCaret().getActivePositionEnd();
                     // The section holding the last selected character is used. A section break is
                     // inserted at the selection end unless that section already ends there, so
                     // the change stops at the selection.
                     DocumentSection section = document.getSectionAtPosition(end - 1);
                     int endOffset = section.getEndOffset();
                     if (endOffset != end)
                     {
                        document.insertDocumentSection(end, true);
                     }
                     insertMulticolumnSection(pos, document, colCount, cols, width,
                           remainder, true);
                     break;
                  }
               }
            }
            finally
            {
               undoManager.endUpdate();
            }
         }
         finally
         {
            document.endUpdate();
         }
      }
   }

   private ParagraphIndents getDefaultIndentsAfterColumnNumberChange(int sectionWidth,
         int remainder)
   {
      ParagraphIndents indents = new ParagraphIndents();
      // The leftover width that the columns cannot cover is taken off the default right indent.
      indents.setRight(DEFAULT_RIGHT_INDENT - remainder);
      // A negative section width leaves the section width and the column untouched, so only the
      // right indent is applied.
      if (sectionWidth > -1)
      {
         indents.setSectionWidth(sectionWidth);
         indents.setColumn(-1);
      }
      return indents;
   }

   private void insertMulticolumnSection(int pos, Document document, int colCount, int[] cols,
         int sectionWidth, int remainder, boolean selectResult)
   {
      // This nests inside the caller's undo update, so the section insert and the column change
      // undo as one step.
      getUndoManager().beginUpdate();
      try
      {
         DocumentSection section = document.getSectionAtPosition(pos);
         // Columns apply from a section start. If pos lies inside a section, a new section is
         // split off at pos and pos moves to its start.
         if (section.getStartOffset() != pos)
         {
            section = document.insertDocumentSection(pos, true);
            pos = section.getStartOffset();
         }
         int oldColCount = document.getColumnCount(pos);
         document.setColumnCount(pos, pos, colCount, cols, true);
         if (oldColCount < colCount)
         {
            document.setIndentAt(section.getStartOffset(), section.getEndOffset() - 1,
                  getDefaultIndentsAfterColumnNumberChange(sectionWidth, remainder), true);
         }
         else if (colCount == 1)
         {
            // When going back to one column, the right indent absorbs the difference between the
            // section's inner width and the width being used. Example: an inner width of 10000
            // with a width of 10000 leaves exactly DEFAULT_RIGHT_INDENT.
            int right = section.getInnerWidth() - sectionWidth + DEFAULT_RIGHT_INDENT;
            ParagraphIndents indents = new ParagraphIndents();
            indents.setRight(right);
            document.setIndentAt(section.getStartOffset(), section.getEndOffset() - 1, indents, true);
         }
         // If "selectResult" is true, then select the inserted multicolumn
         // section and scroll to view. Otherwise put the cursor and scroll
         // to view too.
         if (selectResult)
            getCaret().setDocumentPosition(section.getEndOffset(), Drift.BOTTOM);
         getCaret().setDocumentPosition(pos, Drift.BOTTOM, selectResult);
         getCaret().scrollToView(true);
      }
      finally
      {
         getUndoManager().endUpdate();
      }
   }

   /**
    * SET and CLEAR pick their border with the given inset. Any other state yields null.
    */
   private Border getBorderValue(Border set, Border clear, TriState which, int inset)
   {
      if (TriState.SET.equals(which))
         return Border.getBorder(set, inset);
      if (TriState.CLEAR.equals(which))
         return Border.getBorder(clear, inset);
      return null;
   }

   private Border getBorder(TableCell cell, CellBordersDialogValues.CellSide cellBorderIndex)
   {
      switch (cellBorderIndex)
      {
         case VERTICAL_LEFT:
            return cell.getBorders().getLeft();
         case VERTICAL_RIGHT:
            return cell.getBorders().getRight();
         case HORIZONTAL_TOP:
            return cell.getBorders().getTop();
         case HORIZONTAL_BOTTOM:
            return cell.getBorders().getBottom();
         default:
            return null;
      }
   }

   /**
    * The first value for a name is stored. A later different value replaces it with null to mark a
    * mixed value. Once null, the entry stays null, and a null first value also stays null.
    */
   private void setCellProperty(HashMap<String, Object> props, String name, Object value)
   {
      if (!props.containsKey(name))
      {
         props.put(name, value);
      }
      else
      {
         Object oldValue = props.get(name);
         if (oldValue != null && !oldValue.equals(value))
         {
            props.put(name, null);
         }
      }
   }

   private void performMergeTableCells() throws OperationFailedException
   {
      Document document = getDocument();
      Caret caret = getCaret();
      if (caret.isSomethingSelected())
      {
         MultiSelection multiselection = caret.getSelection();
         ArrayList<TableCell> cells = new ArrayList<TableCell>();
         for (int i = 0; i < multiselection.getSelectionCount(); i++)
         {
            Selection selection = multiselection.getSelection(i);
            TableCell cell = getSelectedTableCell(document, selection);
            // Selections outside a table are skipped, so the merge can receive an empty array.
            if (cell != null)
               cells.add(cell);
         }
         document.mergeTableCells(cells.toArray(new TableCell[cells.size()]), true);
      }
   }

   private void performSplitTableCell() throws OperationFailedException
   {
      Document document = getDocument();
      Caret caret = getCaret();
      if (caret.isSomethingSelected())
      {
         ArrayList<TableCell> cells = new ArrayList<TableCell>();
         MultiSelection multiselection = caret.getSelection();
         for (int i = 0; i < multiselection.getSelectionCount(); i++)
         {
            Selection selection = multiselection.getSelection(i);
            TableCell cell = getSelectedTableCell(document, selection);
            // Cells reporting Integer.MIN_VALUE as outer width are not split.
            if (cell != null && cell.getOuterWidth() != Integer.MIN_VALUE)
               cells.add(cell);
         }
         // A single cell is split with the caret's insertion font. With several cells, each one
         // uses the font found at its own start offset.
         if (cells.size() == 1)
         {
            document.splitCell(getFontManager().getFont(caret.getInsertionFont()),
                  cells.get(0), true);
         }
         else if (cells.size() > 1)
         {
            UndoManager um = document.getUndoManager();
            // Both updates are opened so that all splits form one document update and one undo
            // step. They are closed in reverse order below.
            document.beginUpdate();
            um.beginUpdate();
            try
            {
               for (int i = 0; i < cells.size(); i++)
               {
                  TableCell cell = cells.get(i);
                  document.splitCell(getFontManager().getFont(document.getFontAt(cell.getStartOffset())),
                        cell, true);
               }
            }
            finally
            {
               um.endUpdate();
               document.endUpdate();
            }
         }
      }
      else
      {
         // Without a selection, the cell under the caret is split, if there is one.
         TableCell cell = document.getTableCellAtPosition(caret.getActivePosition());
         if (cell != null)
         {
            document.splitCell(getFontManager().getFont(caret.getInsertionFont()), cell,
                  true);
         }
      }
   }

    /**
     * Selected cells of one table row, kept in the order added. firstCell and lastCell throw if no
     * cell was added.
     */
    private static class RowSelection {
        private final int mRowIndex;
        private final ArrayList<TableCell> mCells = new ArrayList<TableCell>();

        public RowSelection(int rowIndex) {
            mRowIndex = rowIndex;
        }

        public int getRowIndex() {
            return mRowIndex;
        }

        public int count() {
            return mCells.size();
        }

        public void add(TableCell cell) {
            mCells.add(cell);
        }

        public TableCell get(int idx) {
            return mCells.get(idx);
        }


        /**
         * The first cell in the row selection.
         *
         * @return first cell
         */
        public TableCell firstCell() {
            return get(0);
        }

        /**
         * The last cell in the row selection.
         *
         * @return last cell
         */
        public TableCell lastCell() {
            return get(count() - 1);
        }
    }

    /**
     * Show the cell borders dialog and apply the chosen settings.
     *
     * @throws OperationFailedException if no table cell was found
     */
    void performSetCellBordersDialog()
        throws OperationFailedException
    {
        Document document = getDocument();
        Caret caret = getCaret();
        CellBordersDialogValues values = new CellBordersDialogValues();
        HashMap<String,Object> oldProps = new HashMap<String, Object>();
        ICellBordersDialog dialog =
            getDialogFactory().newCellBordersDialog(getWindow(),isWorkbenchMode());
        TableSelection tableSelection = new TableSelection();
        CellSpacing originalCellSpacing = new CellSpacing();
        EnumSet<CellSide> preset = EnumSet.noneOf(CellSide.class);
        boolean wholeRow = true;
        boolean wholeTable = true;
        Table table = null;

        if (caret.isSomethingSelected())
        {
            MultiSelection multiselection = caret.getSelection();

            for( int i = 0; i < multiselection.getSelectionCount(); i++ )
            {
                Selection selection = multiselection.getSelection(i);
                TableCell cell = getSelectedTableCell(document,selection);

                // Cells with zero outer width are skipped, so they never count towards the
                // selection or its border values.
                if (cell != null && cell.getOuterWidth() > 0) {
                    table = cell.getTable();
                    tableSelection.add(cell.getRow().getRowIndex(),cell);
                }
            }

            for (int i = 0; i < tableSelection.count(); i++)
            {
                RowSelection rowSelection = tableSelection.get(i);

                // wholeTable needs the first selected row to be row 0 and the last to be the
                // table's last row. These checks treat entry 0 as the top row and the final entry
                // as the bottom row, and do not look for gaps between them.
                if (i == 0 && rowSelection.getRowIndex() > 0)
                    wholeTable = false;
                if (table != null && i == tableSelection.count()-1 &&
                    rowSelection.getRowIndex() < table.getRowCount()-1)
                    wholeTable = false;

                for( int j = 0; j < rowSelection.count(); j++ )
                {
                    TableCell cell = rowSelection.get(j);

                    // wholeRow turns false once any row misses its first or last cell, and a
                    // partial row also rules out wholeTable.
                    if (wholeRow) {
                        TableRow row = cell.getRow();
                        if (j == 0 && cell.getCellIndex() > 0) {
                            wholeRow = false;
                            wholeTable = false;
                        }
                        if (j == rowSelection.count()-1 && cell.getCellIndex() < row.getCellCount()-1) {
                            wholeRow = false;
                            wholeTable = false;
                        }
                    }

                    setCellProperty(oldProps,"BACKGROUND_COLOR",cell.getBackgroundColor());
                    setCellProperty(oldProps,"VERTICAL_ALIGNMENT",cell.getVAlign());

                    // Outer edges read the cell's own side. Inner edges feed the matching CENTER
                    // entry from that cell's side, so one entry stands for all inner borders in
                    // that direction.
                    if (i == 0)
                        setBorder(values,preset,cell,CellSide.HORIZONTAL_TOP);
                    else
                        setBorder(values,preset,CellSide.HORIZONTAL_CENTER,cell.getBorders().getTop());
                    if (i == tableSelection.count()-1)
                        setBorder(values,preset,cell,CellSide.HORIZONTAL_BOTTOM);
                    else
                        setBorder(values,preset,CellSide.HORIZONTAL_CENTER,cell.getBorders().getBottom());
                    if (j == 0)
                        setBorder(values,preset,cell,CellSide.VERTICAL_LEFT);
                    else
                        setBorder(values,preset,CellSide.VERTICAL_CENTER,cell.getBorders().getLeft());
                    if (j == rowSelection.count()-1)
                        setBorder(values,preset,cell,CellSide.VERTICAL_RIGHT);
                     else
                        setBorder(values,preset,CellSide.VERTICAL_CENTER,cell.getBorders().getRight());

                    // Each cell hands its four insets to originalCellSpacing, which the dialog
                    // shows as the starting spacing.
                    setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_LEFT);
                    setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_RIGHT);
                    setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_BOTTOM);
                    setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_TOP);
                }
            }
        }
        else
        {
            // Without a selection only the caret's cell is edited, so row- and table-level writes
            // are off.
            wholeTable = false;
            wholeRow = false;

            TableCell cell = document.getTableCellAtPosition(caret.getActivePosition());
            if (cell != null)
            {
                table = cell.getTable();
                tableSelection.add(cell.getRow().getRowIndex(),cell);

                setCellProperty(oldProps,"BACKGROUND_COLOR",cell.getBackgroundColor());
                setCellProperty(oldProps,"VERTICAL_ALIGNMENT",cell.getVAlign());

                setBorder(values,preset,cell,CellSide.HORIZONTAL_TOP);
                setBorder(values,preset,cell,CellSide.HORIZONTAL_BOTTOM);
                setBorder(values,preset,cell,CellSide.VERTICAL_LEFT);
                setBorder(values,preset,cell,CellSide.VERTICAL_RIGHT);

                setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_LEFT);
                setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_RIGHT);
                setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_BOTTOM);
                setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_TOP);

                // A single cell has no inner edges, so both CENTER entries are set to NOCHANGE
                // with no border.
                values.setSingleBorderAttributes(CellSide.VERTICAL_CENTER,TriState.NOCHANGE,null);
                values.setSingleBorderAttributes(CellSide.HORIZONTAL_CENTER,TriState.NOCHANGE,null);

                oldProps.put("BACKGROUND_COLOR",cell.getBackgroundColor());
                oldProps.put("VERTICAL_ALIGNMENT",cell.getVAlign());
            }
        }

        // Raised before the dialog opens. table stays null when no selected cell with positive
        // width was found or, without a selection, when the caret is not in a cell.
        if (table == null)
            throw new OperationFailedException("No table cell found at current position.",
                formatMessage("ERROR_NO_TABLE_CELL_FOUND"));

        dialog.setValues(values);

        CellSettings cellSettings = dialog.getCellBackgroundSettings();
        cellSettings.setBackgroundColor((Color)oldProps.get("BACKGROUND_COLOR"));
        cellSettings.setVAlign((VerticalAlignment)oldProps.get("VERTICAL_ALIGNMENT"));
        cellSettings.setCellSpacing(originalCellSpacing);

        cellSettings.setHeaderRows(table.getHeaderRowCount());
        cellSettings.setFooterRows(table.getFooterRowsCount());
        cellSettings.setBindWithNext(table.getBindWithNext());
        cellSettings.setBindWithPrev(table.getBindWithPrevious());
        cellSettings.setBindLines(table.getBindLines());
        cellSettings.setOrphans(table.getOrphans());
        cellSettings.setWidows(table.getWidows());

        // Header-on-first-page comes from the first header row found from the top.
        // Footer-on-last-page below comes from the last footer row found from the bottom.
        if (table.getHeaderRowCount() > 0)
            for (int i = 0; i < table.getRowCount(); i++)
            {
                TableRow row = table.getRow(i);

                if (row.isInHeader())
                {
                    cellSettings.setHeaderOnFirstPage(row.getOnFirstLastPage());
                    break;
                }
            }

        if (table.getFooterRowsCount() > 0)
            for (int i = table.getRowCount()-1; i >= 0; i--)
            {
                TableRow row = table.getRow(i);

                if (row.isInFooter())
                {
                    cellSettings.setFooterOnLastPage(row.getOnFirstLastPage());
                    break;
                }
            }

        dialog.setCellBackgroundSettings(cellSettings);

        // Only a result of 1 applies anything; any other result leaves the document unchanged.
        if (dialog.execute() == 1)
        {
            cellSettings = dialog.getCellBackgroundSettings();
            CellSpacing cellSpacing = cellSettings.getCellSpacing();

            HashMap<String,Object> props = new HashMap<String, Object>();

            Color newBgColor = cellSettings.getBackgroundColor();
            // A null colour or alignment means no change, so props holds only the values chosen in
            // the dialog and may be empty.
            if (newBgColor != null)
                props.put("BACKGROUND_COLOR",newBgColor);

            VerticalAlignment newVAlign = cellSettings.getVAlign();
            if (newVAlign != null)
                props.put("VERTICAL_ALIGNMENT",newVAlign);

            // If the table itself holds a value for any chosen property, the row-level write is
            // dropped and the values go to the cells instead.
            if ((wholeRow) && (!props.isEmpty()))
                for (String prop : props.keySet())
                    if (table.getPropertyValue(prop) != null)
                        wholeRow = false;

            // clear is handed to getBorderValue together with each side's dialog state. A side can
            // come back null, which the neighbour passes below test for.
            Border clear = Border.getBorder(0,BorderType.NONE,Color.BLACK,Integer.MIN_VALUE);
            values = dialog.getValues();

            CellBordersDialogValues.BorderAttributes attrs =
                values.get(CellBordersDialogValues.CellSide.VERTICAL_LEFT);
            Border left = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.VERTICAL_CENTER);
            Border vmid = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.VERTICAL_RIGHT);
            Border right = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);

            attrs = values.get(CellBordersDialogValues.CellSide.HORIZONTAL_TOP);
            Border top = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.HORIZONTAL_CENTER);
            Border hmid = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.HORIZONTAL_BOTTOM);
            Border bottom = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            TableSelection borderSelection = tableSelection;

            // Border scope and cell-property scope are chosen separately, and either may grow to
            // every cell of the table. wholeRow and wholeTable still describe the original
            // selection.
            if (dialog.isWholeTableBorders())
            {
                borderSelection = new TableSelection();

                for( int i = 0; i < table.getRowCount(); i++ )
                {
                    TableRow row = table.getRow(i);
                    for( int j = 0; j < row.getCellCount(); j++ )
                        borderSelection.add(i,row.getCell(j));
                }
            }

            TableSelection cellSelection = tableSelection;

            if (dialog.isWholeTableCell())
            {
                cellSelection = new TableSelection();

                for( int i = 0; i < table.getRowCount(); i++ )
                {
                    TableRow row = table.getRow(i);
                    for( int j = 0; j < row.getCellCount(); j++ )
                        cellSelection.add(i,row.getCell(j));
                }
            }

            // Everything below is grouped between begin and end update on both the undo manager
            // and the document. The finally block ends both even when a setter throws.
            UndoManager um = getUndoManager();
            um.beginUpdate();
            document.beginUpdate();

            try {
                // The table-level settings are written back every time the dialog is accepted,
                // whether changed or not.
                table.setHeaderRows(cellSettings.getHeaderRows(),true);
                table.setFooterRows(cellSettings.getFooterRows(),true);
                table.setBindWithNext(cellSettings.isBindWithNext(),true);
                table.setBindWithPrevious(cellSettings.isBindWithPrev(),true);
                table.setHeaderOnFirstPage(cellSettings.isHeaderOnFirstPage(),true);
                table.setFooterOnLastPage(cellSettings.isFooterOnLastPage(),true);
                table.setBindLines(cellSettings.isBindLines(),true);
                table.setOrphans(cellSettings.getOrphans(),true);
                table.setWidows(cellSettings.getWidows(),true);

                for (int i = 0; i < borderSelection.count(); i++)
                {
                    RowSelection rowSelection = borderSelection.get(i);

                    // Outer edges of the selection take top, bottom, left and right, and inner
                    // edges take hmid and vmid. In a 2x3 block, row 0 gets top above and hmid
                    // below, and the middle cell of each row gets vmid on both sides.
                    Border rowTopBorder = (i == 0) ? top : hmid;
                    Border rowBottomBorder = (i == borderSelection.count()-1) ? bottom : hmid;

                    for( int j = 0; j < rowSelection.count(); j++ )
                    {
                        TableCell c = rowSelection.get(j);

                        // j counts selected cells, not cell indices, so any gaps within a row are
                        // treated as adjacent cells.
                        TableCellBorders newBorders = new TableCellBorders(
                            (j == 0) ? left : vmid,
                            rowTopBorder,
                            (j == rowSelection.count()-1) ? right : vmid,
                            rowBottomBorder);

                        int ofs = c.getStartOffset();
                        document.setCellBorders(ofs,ofs,newBorders,true);
                    }
                }

                // Set the top borders below the table selection
                // and the bottom borders above the table selection

                RowSelection firstRow = borderSelection.firstRow();
                // The selection is never empty here, because table is only set once a cell has
                // been added, so firstRow and lastRow always have a row to return.
                int minRow = firstRow.getRowIndex();

                // Skipped when the selection starts in row 0 or top is null, so a null border
                // leaves the shared edge above untouched.
                if (minRow > 0 && top != null)
                {
                    TableRow prevRow = table.getRow(minRow-1);

                    Point px = getSelectedCellStretch(table,minRow,
                        firstRow.firstCell(),firstRow.lastCell());

                    for( int j = 0; j < prevRow.getCellCount(); j++ )
                    {
                        TableCell c = prevRow.getCell(j);

                        // Only cells lying wholly inside the horizontal span of the first selected
                        // row take the new top as their bottom border. With a span of 100..300, a
                        // cell above at 50..150 keeps its border, while one at 120..200 gets it.
                        if (c.getOuterLeft() >= px.getX() &&
                            c.getOuterLeft()+c.getOuterWidth() <= px.getY())
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                borders.getLeft(),borders.getTop(),borders.getRight(),top);

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }
                }

                RowSelection lastRow = borderSelection.lastRow();
                int maxRow = lastRow.getRowIndex();

                // Mirrors the pass above for the row below: matching cells take bottom as their
                // top border.
                if (maxRow < table.getRowCount()-1 && bottom != null)
                {
                    TableRow nextRow = table.getRow(maxRow+1);
                    Point px = getSelectedCellStretch(table,maxRow,
                        lastRow.firstCell(),lastRow.lastCell());

                    for( int j = 0; j < nextRow.getCellCount(); j++ )
                    {
                        TableCell c = nextRow.getCell(j);

                        if (c.getOuterLeft() >= px.getX() &&
                            c.getOuterLeft()+c.getOuterWidth() <= px.getY())
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                borders.getLeft(),bottom,borders.getRight(),borders.getBottom());

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }
                }

                // Set the left border to the right of the selection
                // and the right border to the left of the selection

                for (int i = 0; i < borderSelection.count(); i++)
                {
                    RowSelection rowSelection = borderSelection.get(i);

                    TableRow row = table.getRow(rowSelection.getRowIndex());
                    int idx, minCol = rowSelection.firstCell().getCellIndex();

                    if (minCol > 0 && left != null)
                    {
                        idx = minCol-1;
                        TableCell c = row.getCell(idx);

                        // Zero-width cells are passed over when looking for the left neighbour. If
                        // every cell to the left has zero width, no neighbour is changed.
                        while (c.getOuterWidth() == 0)
                        {
                            if (--idx < 0)
                            {
                                c = null;
                                break;
                            }

                            c = row.getCell(idx);
                        }

                        if (c != null)
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                borders.getLeft(),borders.getTop(),left,borders.getBottom());

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }

                    int maxCol = rowSelection.lastCell().getCellIndex();

                    if (maxCol < row.getCellCount()-1 && right != null)
                    {
                        idx = maxCol+1;
                        TableCell c = row.getCell(idx);

                        // Same walk to the right; it stops at the end of the row without changing
                        // anything.
                        while (c.getOuterWidth() == 0)
                        {
                            if (++idx >= row.getCellCount())
                            {
                                c = null;
                                break;
                            }

                            c = row.getCell(idx);
                        }

                        if (c != null)
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                right,borders.getTop(),borders.getRight(),borders.getBottom());

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }
                }

                for (int i = 0; i < cellSelection.count(); i++)
                {
                    RowSelection rowSelection = cellSelection.get(i);

                    TableRow row = table.getRow(rowSelection.getRowIndex());

                    // A whole-table selection clears the property on each row and cell and sets it
                    // on the table. A whole-row selection sets it on the row and clears it on the
                    // cells. Otherwise each cell gets the value directly.
                    if ((!props.isEmpty()) && (wholeTable))
                        for (Entry<String,Object> e : props.entrySet())
                        {
                            String prop = e.getKey();
                            row.setPropertyValue(prop,null,true);
                        }
                    else
                    if ((!props.isEmpty()) && (wholeRow))
                        for (Entry<String,Object> e : props.entrySet())
                        {
                            String prop = e.getKey();
                            row.setPropertyValue(prop,e.getValue(),true);
                        }

                    for (int j = 0; j < rowSelection.count(); j++)
                    {
                        TableCell c = rowSelection.get(j);

                        // This runs after the border passes and reads the cell's borders at this
                        // point, so spacing is rebuilt on the borders written above. Cells outside
                        // cellSelection keep their spacing.
                        setCellSpacing(document,cellSpacing,c);

                        if (!props.isEmpty())
                            for (Entry<String,Object> e : props.entrySet())
                            {
                                String prop = e.getKey();

                                if (wholeTable || wholeRow)
                                    c.setPropertyValue(prop,null,true);
                                else
                                    c.setPropertyValue(prop,e.getValue(),true);
                            }
                    }
                }

                if ((wholeTable) && (!props.isEmpty()))
                {
                    for (Entry<String,Object> e : props.entrySet())
                    {
                        String prop = e.getKey();
                        table.setPropertyValue(prop,e.getValue(),true);
                    }

                    if (props.containsKey("BACKGROUND_COLOR"))
                        table.setPropertyValue("COLUMN_COLORS",null,true);
                    if (props.containsKey("PARAGRAPH_STYLE"))
                        table.setPropertyValue("COLUMN_PARAGRAPH_STYLES",null,true);
                }
            }
            finally
            {
                um.endUpdate();
                document.endUpdate();
            }
        }
    }

    /**
     * Rebuilds all four borders of c. Each side whose spacing is non-null gets that value in
     * INTERNAL units, truncated to int, as its inset; sides with null spacing keep their border as
     * is.
     */
    private void setCellSpacing(Document document, CellSpacing cellSpacing, TableCell c) {
        TableCellBorders borders = c.getBorders();
        UnitValue leftSpacing = cellSpacing.getLeft();
        UnitValue rightSpacing = cellSpacing.getRight();
        UnitValue topSpacing = cellSpacing.getTop();
        UnitValue bottomSpacing = cellSpacing.getBottom();

        Border newLeft = borders.getLeft();
        Border newRight = borders.getRight();
        Border newTop = borders.getTop();
        Border newBottom = borders.getBottom();

        if (leftSpacing != null)
            newLeft = Border.getBorder(borders.getLeft(),
                (int)leftSpacing.getValue(UnitValue.INTERNAL,0));

        if (rightSpacing != null)
            newRight = Border.getBorder(borders.getRight(),
                (int)rightSpacing.getValue(UnitValue.INTERNAL,0));

        if (topSpacing != null)
            newTop = Border.getBorder(borders.getTop(),
                (int)topSpacing.getValue(UnitValue.INTERNAL,0));

        if (bottomSpacing != null)
            newBottom = Border.getBorder(borders.getBottom(),
                (int)bottomSpacing.getValue(UnitValue.INTERNAL,0));

        TableCellBorders newBorders = new TableCellBorders(newLeft,newTop,newRight,newBottom);

        int ofs = c.getStartOffset();
        document.setCellBorders(ofs,ofs,newBorders,true);
    }

    /**
     * The cell must have a border on this side with a non-null inset, since the inset is unboxed.
     */
    private void setCellSpacing(CellSpacing cellSpacing, TableCell cell, CellSide cellSide) {
        Border border = getBorder(cell,cellSide);
        Integer inset = border.getInset();
        UnitValue unitValue = new UnitValue( (int) inset,UnitValue.INTERNAL);

        cellSpacing.setSpacing(cellSide,unitValue);
    }

    private void setBorder( CellBordersDialogValues values, EnumSet<CellSide> preset,
        TableCell cell, CellSide side )
    {
        Border border = getBorder(cell,side);
        setBorder(values,preset, side, border);
    }

    /**
     * The first non-null border seen for a side fixes its state (CLEAR for type NONE, SET
     * otherwise) and is recorded in preset. Later borders for the same side are only passed to
     * checkModified, and a null border is ignored.
     */
    private void setBorder(CellBordersDialogValues values, EnumSet<CellSide> preset,
                           CellSide side, Border border) {
        if (border != null)
        {
            if (!preset.contains(side))
            {
                TriState value = ((border.getType() == BorderType.NONE) ?
                    TriState.CLEAR : TriState.SET);

                values.setSingleBorderAttributes(side,value,border);

                preset.add(side);
            }
            else
                values.checkModified(side,border);
        }
    }

    /**
     * x is the outer left of firstCell and y the outer right of lastCell. Cells at 100 with width
     * 80 and at 260 with width 40 give 100..300.
     */
    private Point getSelectedCellStretch( Table table, int row, TableCell firstCell,
        TableCell lastCell )
    {
        Point px = new Point(firstCell.getOuterLeft(),
            lastCell.getOuterLeft()+lastCell.getOuterWidth());
        return px;
    }

    /**
     * A selected cell view yields its own cell. Any other selection resolves to the cell at its
     * start, which may be null outside a table, and a null selection gives null.
     */
    private TableCell getSelectedTableCell(Document document, Selection selection)
    {
        if (selection != null)
        {
            Selectable selectable = selection.getSelectedObject();
            if (selectable instanceof TableCellView)
            {
                TableCellView view = (TableCellView)selectable;
                TableCell cell = (TableCell)view.getElement();
                return cell;
            }

            return document.getTableCellAtPosition(selection.getStart());
        }

        return null;
    }

    private void performInsertPageBreak()
        throws OperationAbortedException
    {
        getEditorInput().insertPageBreak(1);
    }

    private void performInsertColumnBreak()
        throws OperationAbortedException
    {
        getEditorInput().insertColumnBreak(1);
    }

    private void performInsertProtectedBlank()
        throws OperationAbortedException
    {
        getEditorInput().insertProtectedBlankChar();
    }
  
  /**
   * Types for images.
   *
   */
  private static enum ImageType
  {
    /** Simple case. The cursor is not on an image. */
    NONE,
    /** The cursor is on an image. */
    IMAGE,
    /** The cursor is on an attachment. */
    ATTACHMENT
  }

	private void performSelectAll() {
		// An interactive field that takes select-all itself ends the action here.
		if (getEditorView().forwardStandardUIAction(
				InteractiveFieldHandler.StandardUIAction.SELECT_ALL)) {
			return;
		}
		Document document = getDocument();
		int from = 0;
		ModelRange firstModel = document.getModelAt(0);
		// A model pinned to the first position is left out: the selection starts at its end.
		if (firstModel != null
				&& ElementPosition.FIRST.equals(firstModel
						.getRequiredPosition())) {
			from = firstModel.getY();
		}
		int to = document.getLength();
		ModelRange lastModel = document.getModelAt(to);
		// A model pinned to the last position is left out: the selection ends at its start.
		if (lastModel != null
				&& ElementPosition.LAST.equals(lastModel.getRequiredPosition())) {
			to = lastModel.getX();
		}
		getCaret().setSelection(from, to, true);
	}

	protected boolean showSearchLimitReached(boolean backwards) {
		String messageId;
		if (backwards) {
			messageId = "MESSAGE_SEARCH_START_REACHED";
		} else {
			messageId = "MESSAGE_SEARCH_END_REACHED";
		}
		IMessageDialog dlg = getDialogFactory().newMessageDialog(
				"editorsearchlimitreached.htm", getWindow(),
				1,
				10);
		dlg.setMessage(formatMessage(messageId));
		dlg.setCaption(formatMessage("CONFIRM_SEARCH_LIMIT_TITLE"));
		dlg.setDefaultButton(2);
		dlg.setCancelButton(8);
		int rc = dlg.execute();
		// Returns true only when the dialog returns 2, the same value set as its default button.
		if (rc == 2) {
			return true;
		} else {
			return false;
		}
	}

	protected void showSearchFinishedMessage(String searchString) {
		String message;
		// An empty search string means a bookmark search. searchString must not be null.
		if (searchString.length() == 0) {
			message = formatMessage("MESSAGE_SEARCH_BOOKMARK_NOT_FOUND");
		} else {
			message = formatMessage("MESSAGE_SEARCH_NOT_FOUND",
					new Object[] { searchString });
		}
		showMessage(message, "editorsearchnotfound.htm");
	}

	protected void showReplaceFinishedMessage(int count) {
		showMessage(formatMessage("MESSAGE_OCCURENCES_REPLACED", new Object[] { count }), "editorreplaceoccurences.htm");
	}

	abstract void selectNodeInDocumentStructure(int activePosition, MultiSelection selection);

	boolean isInsideTable() {
		// A null state counts as outside a table.
		if (mActionState.mInsideTable != null && mActionState.mInsideTable) {
			return true;
		}
		return false;
	}

	@Override
	public void updateActions() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Re-entrancy guard. A call that arrives while an update is already running
				// returns at once instead of nesting. The flag is read and set under the
				// mActionState lock.
				synchronized (mActionState) {
					if (mUpdatingActions) {
						return;
					}
					mUpdatingActions = true;
				}
				try {
					_updateActions();
				} catch (RuntimeException e) {
					Document document = getDocument();
					if (document != null) {
						Debug.reportException("Unexpected exception in updateActions", e);
						// panick runs later on the event queue. The document is read again there
						// because it may have been replaced or dropped by then.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								Document document = getDocument();
								if (document != null) {
									document.panick();
								}
							}
						});
					}
				} finally {
					// The flag is always cleared, even after an exception, so later updates are
					// not blocked for good.
					synchronized (mActionState) {
						mUpdatingActions = false;
					}
				}
			}

		};
		UI ui = getUI();
		ui.getWidgetFactory().modifyUI(r, false);
	}

	abstract void selectBookmark(Bookmark bookmark);

	abstract void refreshBookmarkList(Document document);

	/**
	 * Indicates, whether embedding of files is allowed. The default
	 * implementation allows embedding of files.
	 */
	protected boolean isFileEmbeddingAllowed() {
		return true;
	}

	private void _updateActions() {
		// The message label is hidden as null for the whole pass and put back in the finally
		// block. It is restored on every early return and on exceptions as well.
		StatusLineLabel statusLineMessage = mStatusLineMessage;
		mStatusLineMessage = null;
		try {
			if (mEditorInput == null || isClosing()) {
				// The editor is not yet initialized or is already closing
				return;
			}
			Document document = getDocument();
			if (document == null) {
				return;
			}
			// A document locked by another thread is left alone. Actions keep their previous state
			// until a later update.
			if (document.isLocked() && !document.isLockedInCurrentThread()) {
				return;
			}
			// Signed documents are read-only for editing, but saving depends only on protection
			// and modification.
			boolean readOnly = document.isProtected() || document.isSigned();
			mActionState.maySave(!document.isProtected()
					&& document.isModified());
			if (mStatusLineModified != null) {
			    mStatusLineModified.setModified(document.isModified());
			}
			Caret caret = getCaret();
			if (caret == null) {
				return;
			}
			boolean mayInsert = getEditorInput().isOperationAllowed(
					DocumentOperation.INSERT_ELEMENT);
			int pos = caret.getDocumentPosition();
			Document.InnerSectionType innerSection = document.isInInnerSection(pos);
			boolean insideTable = Document.InnerSectionType.Table.equals(innerSection);
			boolean insideTextFrame = Document.InnerSectionType.TextFrame.equals(innerSection);
			// With a selection, the table state holds only if the whole selection lies inside the
			// table.
			if (insideTable && caret.isSomethingSelected())
				insideTable = caret.isSelectionInsideTable();
			boolean insideField = document.getElementAt(pos) instanceof FieldElement;
			// Hyperlinks are looked up at the selection start if something is selected, otherwise
			// at the caret.
			boolean insideHyperlink = document
					.getHyperlinkMarkerStartAtPosition(getCaret()
							.isSomethingSelected() ? getCaret()
							.getSelectionStart() : getCaret()
							.getDocumentPosition()) != null;
			// Attachment insertion depends on the protection of the document's last position.
			boolean mayInsertAttachment = !readOnly && !document.isInsideProtectedSection(document.getLength()-1, Document.ProtectionCheckType.attachments);
			mActionState.mayInsert(!readOnly && mayInsert, insideTable, mayInsertAttachment, isFileEmbeddingAllowed());
			Selection sel = caret.getSelection();
			boolean allowEditTable = false;
			boolean allowMerge = false;
			if (insideTable) {
				allowEditTable = getEditorInput().isOperationAllowed(
						DocumentOperation.MODIFY_TABLE);
				if (sel instanceof MultipleSelection) {
					MultiSelectionMetadata metadata = ((MultipleSelection) sel)
							.getMetadata();
					if (metadata instanceof TableSelectionMetadata) {
						int colCount = ((TableSelectionMetadata) metadata).getColCount();
						// Merging needs a table selection that spans more than one column.
						if (colCount > 1) {
							allowMerge = true;
						}
					}
				}
			}
			mActionState.insideTable(insideTable, allowEditTable, allowMerge);
			enableAction(EditorAction.EDIT_FIELD, null, insideField);
			enableAction(
					EditorAction.EDIT_HYPERLINK,
					null,
					document.getModelAt(pos) == null
							&& insideHyperlink);
			caret.getSelectionIndents(mCurrentIndents);
			mHorzRuler.setRulerMark(mCurrentIndents);
			boolean maySetParagraph = true;
			boolean mayChangeAttributes = true;
			boolean hasCurrentModel = false;
			boolean mayExplainCurrent = false;
			boolean hasSingleCurrentModel = false;
			MTextModelType singleCurrentModelType = null;
			boolean mayResolveVariable = false;
			boolean highlightSet = false;
			ImageType insideImage = ImageType.NONE;
			if (sel != null) {
				Selectable view = sel.getSelectedObject();
				if (view != null && view instanceof ImageView) {
					insideImage = ((ImageView)view).isAttachmentPageImage() ? ImageType.ATTACHMENT : ImageType.IMAGE;
					// Do not allow paragraph operations if an embedded image is selected
					maySetParagraph = false;
				}
			}
			mActionState.insideImage(insideImage);
			ParagraphAlign align;
			ParagraphProperties props;
			boolean mayChangeFont;
			boolean mayDeleteCurrentModel;
			boolean mayResolveCurrentModel;
			boolean mayInsertColumnBreak;
			if (caret.isSomethingSelected()) {
				boolean mayDelete = !document.isUpdating() && getEditorInput().mayDeleteSelection();
				enableAction(EditorAction.CUT, null, mayDelete);
				enableAction(EditorAction.CREATE_MODEL, null, mayDelete);
				mActionState.mayCopySelection(true);
				int start = caret.getSelectionStart();
				int end = caret.getSelectionEnd();
				align = document.getAlignmentAt(pos, end);
				MultiSelection selection = caret.getSelection();
				// The selection end is exclusive, so the last included position is end - 1.
				props = document.getCommonParagraphProperties(start, end - 1);
				insideTextFrame |= Document.InnerSectionType.TextFrame.equals(document.isInInnerSection(end));
				// Do not allow span formatting in readOnly areas
				mayChangeFont = !readOnly;
				// Only the last loop iteration's start and end survive, and they feed
				// getModelPositions below. mayResolveVariable is overwritten each pass, so the
				// last range decides it.
				if (selection != null) {
					for (int i = 0; i < selection.getSelectionCount(); i++) {
						start = selection.getSelection(i).getStart();
						end = selection.getSelection(i).getEnd();
						maySetParagraph &= document.isOperationAllowed(start,
								end, DocumentOperation.MODIFY_PARAGRAPH, null);
						mayChangeAttributes &= document.isOperationAllowed(
								start, end, DocumentOperation.MODIFY, null);
						// Font changes are checked with the extra flag only once plain
						// modification is denied. Once mayChangeFont is false, later ranges skip
						// the check.
						if (mayChangeFont && !mayChangeAttributes) {
							mayChangeFont = document.isOperationAllowed(start, end,
									DocumentOperation.MODIFY, null, true);
						}
						mayResolveVariable = isVariableSelected(document, start, end);
					}
				} else {
					maySetParagraph = document.isOperationAllowed(start, end,
							DocumentOperation.MODIFY_PARAGRAPH, null);
					mayChangeAttributes = document.isOperationAllowed(start,
							end, DocumentOperation.MODIFY, null);
					if (mayChangeFont && !mayChangeAttributes) {
						mayChangeFont = document.isOperationAllowed(start, end,
								DocumentOperation.MODIFY, null, true);
					}
				}
				List<ModelRange> models = document.getModelPositions(start,
						end - 1, false);
				if (models.size() > 0) {
					mayDeleteCurrentModel = !readOnly
							&& !document.isUpdating() && mEditorInput.mayDeleteSelection();
					mayResolveCurrentModel = mayDeleteCurrentModel;
					// Resolving is allowed if at least one model starts at a point without an
					// insertion point, or one that allows text, and its start mark does not
					// disable resolving.
					if (mayResolveCurrentModel) {
						mayResolveCurrentModel = false;
						for (int i = 0; i < models.size(); i++) {
							ModelRange p = models.get(i);
							InsertionPointRange ip = document.getInsertionPointAt(p
									.getX());
							if (ip == null || ip.isTextInsertionAllowed()) {
								Element e = document.getElementAt(p.getX());
								if (e instanceof ModelStartMark
										&& !((ModelStartMark) e)
												.isResolveDisabled()) {
									mayResolveCurrentModel = true;
									break;
								}
							}
						}
					}
					// Explaining is allowed if any model lies outside an explain-protected
					// section.
					for (int i = 0; i < models.size(); i++) {
						ModelRange p = models.get(i);
						mayExplainCurrent |= !document
								.isInsideProtectedSection(p.getX(),
										Document.ProtectionCheckType.explain);
					}
					hasCurrentModel = true;
					hasSingleCurrentModel = models.size() == 1;
					ModelRange p1 = models.get(0);
					ModelRange p2 = models.get(models.size() - 1);
					if (hasSingleCurrentModel) {
						singleCurrentModelType = p1.getModelType();
					}
					int x = p1.getX();
					Element e1 = document.getElementAt(x + 1);
					// If the model's start mark is followed directly by a line break with no space
					// before it, the highlight starts after both, at x + 2.
					if (e1.getCharacter() == '\n' && !hasSpaceBeforeAt(document, x)) {
						x = x + 2;
					}
					int y = p2.getY();
					getCaret().setHighlightRange(x, y);
					highlightSet = true;
				} else {
					mayDeleteCurrentModel = false;
					mayResolveCurrentModel = false;
				}
				mayInsertColumnBreak = false;
			} else {
				props = document.getParagraphProperties(pos);
				mayChangeFont = mayInsert;
				align = document.getAlignmentAt(pos, pos);
				// Paragraph changes are always allowed while model paragraph editing is active,
				// whatever the position allows.
				maySetParagraph = mModelParagraphEditing || document
						.isOperationAllowed(pos,
								DocumentOperation.MODIFY_PARAGRAPH, null);
				mayChangeAttributes = document.isOperationAllowed(pos,
						DocumentOperation.MODIFY, null);
				List<ModelRange> modelPositions = document.getModelPositions(
						pos, pos, false);
				mayDeleteCurrentModel = !readOnly && !document.isUpdating()
						&& modelPositions.size() > 0
						&& mEditorInput.mayDeleteSelection();
				mayResolveCurrentModel = false;
				mayInsertColumnBreak = document.getColumnCount(pos) > 1;
				// Resolving a variable applies to the element just before the caret.
				Element e = document.getElementAt(caret.getDocumentPosition() - 1);
				mayResolveVariable = e instanceof Variable;
				if (modelPositions.size() > 0) {
					ModelRange p = modelPositions.get(0);
					mayExplainCurrent |= !document.isInsideProtectedSection(p
							.getX(), Document.ProtectionCheckType.explain);
					int x = p.getX();
					int y = p.getY();
					Element modelStart = document.getElementAt(x);
					Element e1 = document.getElementAt(x + 1);
					if (e1.getCharacter() == '\n' && !hasSpaceBeforeAt(document, x)) {
						x = x + 2;
					}
					Element e2 = document.getElementAt(y + 1);
					// A protected line break right after the model end is included in the
					// highlight.
					if (e2 != null && e2.isProtected() && e2.getCharacter() == '\n' && !hasSpaceBeforeAt(document, y)) {
						y = y + 1;
					}
					getCaret().setHighlightRange(x, y);
					highlightSet = true;
					hasCurrentModel = true;
					hasSingleCurrentModel = true;
					singleCurrentModelType = p.getModelType();
					if (mayDeleteCurrentModel) {
						InsertionPointRange ip = document.getInsertionPointAt(p
								.getX());
						if (ip == null
								|| ip.isTextInsertionAllowed()) {
							if (modelStart instanceof ModelStartMark) {
								mayResolveCurrentModel = !((ModelStartMark) modelStart)
										.isResolveDisabled();
							}
						}
					}
					enableAction(EditorAction.CUT, null, mayDeleteCurrentModel);
					mActionState.mayCopySelection(true);
				} else {
					enableAction(EditorAction.CUT, null, false);
					mActionState.mayCopySelection(false);
				}
				enableAction(EditorAction.CREATE_MODEL, null, false);
			}
			selectNodeInDocumentStructure(caret.getActivePosition(), caret
					.getSelection());
			// -1, -1 clears any highlight left over from an earlier pass.
			if (!highlightSet) {
				caret.setHighlightRange(-1, -1);
			}
			BulletType bullet = null;
			if (props != null) {
				bullet = props.getBulletType();
				Integer bulletNumberValue = props.getBulletNumberValue();
				if (bulletNumberValue == null) {
					mActionState.selectResetNumbering(false);
				} else {
					mActionState.selectResetNumbering(true);
				}
				// The style action is updated only for Paragraph properties. Otherwise it keeps
				// its previous state.
				if (props instanceof Paragraph) {
					ParagraphStyle styleAt = ((Paragraph)props).getStyleAt(0);
					enableAction(EditorAction.APPLY_CHANGES_2_STYLE, null, styleAt != null && styleAt.isAutomatic());
				}
			}
			if (bullet == null) {
				bullet = BulletType.NONE;
			}
			if (isBookmarkListVisible()) {
				int position = caret.getActivePosition();
				if (caret.getSelectionFont().isBookmark()) {
					List<Bookmark> bookmarks = document.getBookmarks();
					// Every bookmark starting at or before the caret is selected in list order, so
					// the last such one ends up selected.
					for (Bookmark bookmark : bookmarks) {
						int bookmarkPosition = bookmark.getStartPosition();
						if (bookmarkPosition <= position) {
							selectBookmark(bookmark);
						}
					}
				} else {
					selectBookmark(null);
				}
			}
			boolean insideNumberedParagraph = false;
			// Only these four bullet types count as numbering. Reset numbering and continue
			// numbering depend on this.
			if (BulletType.LETTER.equals(bullet)
					|| BulletType.NUMBER.equals(bullet)
					|| BulletType.ROMAN.equals(bullet)
					|| BulletType.ROMAN_LOWCASE.equals(bullet)) {
				insideNumberedParagraph = true;
			}
			mActionState.insideNumberedParagraph(maySetParagraph && insideNumberedParagraph);
			mActionState.afterNumberedParagraph(maySetParagraph && isPreviousNumbering() && !insideNumberedParagraph);
			enableNoCaseCorrection();
			if (align == null) {
				align = ParagraphAlign.ALIGN_LEFT;
			}
			mActionState.maySetParagraph(maySetParagraph, !insideTable && !insideTextFrame);
			mActionState.mayDeleteCurrentModel(mayDeleteCurrentModel);
			mActionState.mayResolveCurrentModel(mayResolveCurrentModel);
			mActionState.mayResolveVariable(mayResolveVariable);
			// The explain entry appears in popups whenever a model is current, but it is enabled
			// only if one is explainable.
			enableAction(EditorAction.EXPLAIN_CURRENT, null, hasCurrentModel
					&& mayExplainCurrent);
			showAction(EditorAction.EXPLAIN_CURRENT, null,
					ActionDependentComponents.POPUPS, hasCurrentModel);
			if (isSourceLocationSupported()) {
				enableAction(EditorAction.GOTO_SOURCE_LINE, null, hasSingleCurrentModel);
				showAction(EditorAction.GOTO_SOURCE_LINE, null,
						ActionDependentComponents.POPUPS, hasSingleCurrentModel);
				enableAction(EditorAction.OPEN_MODEL_SOURCE, null, hasSingleCurrentModel);
				showAction(EditorAction.OPEN_MODEL_SOURCE, null,
						ActionDependentComponents.POPUPS, hasSingleCurrentModel);
			}
			enableAction(EditorAction.OPEN_INPLACE_EDITOR, null, hasSingleCurrentModel && isInplaceEditingSupported(singleCurrentModelType));
			showAction(EditorAction.OPEN_INPLACE_EDITOR, null,
					ActionDependentComponents.POPUPS, hasSingleCurrentModel);
			mActionState.mayChangeFont(mayChangeFont);
			boolean mayInsertModel = !readOnly
					&& (mayDeleteCurrentModel || getEditorInput()
							.isOperationAllowed(
									DocumentOperation.INSERT_MODEL));
			// With no selection, a position that accepts model insertion via INSERT_MODEL_ENTER
			// can allow insertion even without the general permission.
			if (!mayInsertModel && !readOnly && !caret.isSomethingSelected()) {
				// Check whether the content at the caret position allows insertion
				mayInsertModel = document.isOperationAllowed(caret.getActivePosition(), DocumentOperation.INSERT_MODEL_ENTER, null);
			}
			mActionState.mayInsertModel(mayInsertModel);
			enableAction(EditorAction.INSERT_COLUMNBREAK, null,
					mayInsertColumnBreak);
			mActionState.mayChangeAttributes(mayChangeAttributes);
			mActionState.selectBullet(bullet);
			mActionState.selectAlign(align);
			showAction(EditorAction.EXIT, null, ActionDependentComponents.ALL, !isInsideApplet());
			showAction(EditorAction.CHANGE_USER_PASSWORD, null, ActionDependentComponents.ALL, getServerSideProvider().isChangeUserPasswordSupported());
			if (mStatusLineFont != null) {
				mStatusLineFont.setFont(getCaret().getInsertionFont());
			}
			Document doc = getDocument();
			if (doc != null) {
				if (mStatusLineAccessMode != null) {
					if (doc.isProtected()) {
						mStatusLineAccessMode
								.setMode(0);
					} else {
						mStatusLineAccessMode
								.setMode(1);
					}
				}
				if (mStatusLineBullets != null) {
					mStatusLineBullets.setBulletType(bullet);
					// Level 0 is shown when there is no bullet or no level is set.
					int bulletLevel = 0;
					if (!BulletType.NONE.equals(bullet) && props != null) {
						Integer level = props.getBulletLevel();
						if (level != null) {
							bulletLevel = level;
						}
					}
					mStatusLineBullets.setLevel(bulletLevel);
				}
				
				if (mStatusLinePageNumber != null) {
					int currentNumber;
					int totalPages;
					// The current page is resolved at the caret, and the total at the logical
					// document end. Any resolve or parse failure sets both to -1.
					try {
						String val = EditSet.resolveValue(doc.getVariableValues(), doc.getDataProviderManager(), pos,
								"*MT-PAGENUM", EditSet.ResolveVariableOption.RESOLVE_ALL, null, false, null);
						currentNumber =  Integer.parseInt(val);
						int lastPagePos = doc.getLogicalDocumentEnd(pos);
						val = EditSet.resolveValue(doc.getVariableValues(), doc.getDataProviderManager(), lastPagePos,
								"*MT-PAGENUM", EditSet.ResolveVariableOption.RESOLVE_ALL, null, false, null);
						totalPages = Integer.parseInt(val);
					} catch (InvalidVariableNameException | NumberFormatException | FieldEvaluationException e) {
						// Page numbers could not be resolved
						currentNumber = -1;
						totalPages = -1;
					}
					mStatusLinePageNumber.setNumbers(currentNumber, totalPages);
				}
				
			}
		} finally {
			mStatusLineMessage = statusLineMessage;
		}
	}

	private void enableNoCaseCorrection() {
		boolean noCaseCorrection = false;
		int pos = getCaret().getActivePosition();
		int wordStart = getDocument().getNextWord(pos).getWordStart();
		// The case-correction toggle reflects a marker placed directly before the start of the
		// word at the caret.
		Element previous = getDocument().getElementAt(wordStart - 1);
		if (previous instanceof NoCaseCorrectionMarker) {
			noCaseCorrection = true;
		}
		mActionState.selectNoCaseCorrection(noCaseCorrection);
	}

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
    
    /**
     * Returns the implicit export file format which is used when no explicit format is
     * defined.
     */
    @Override
    protected ExportFileFormat getImplicitExportFormat() {
        // Raw format is the default. The compound format is chosen only when the document has at
        // least one embedded object, because the raw writer does not store them.
        ExportFileFormat result = ExportFileFormat.MTEXT_RAW_DOCUMENT;
        Document document = getDocument();
        if (document != null) {
            EmbeddedObjects embeddedObjects = document.getEmbeddedObjects();
            if (embeddedObjects != null && !embeddedObjects.isEmpty()) {
                result = ExportFileFormat.MTEXT_COMPOUND_DOCUMENT;
            }
        }
        return result;
    }
    
    public void setPreviewExtension(IPreviewExtension previewExtension) {
        mPreviewExtension = previewExtension;
    }
    
    abstract File showSaveFileDialog();

    abstract ExportFileInformation showExportFileDialog();

    public void performExport(ExportFileInformation exportInfo, boolean closeOutputStream)
            throws OperationFailedException {
        // Data models are refreshed before the stream is opened, so the export writes the current
        // state even when opening the file fails afterwards.
        performRefreshDataModels(false);
        OutputStream output;
        try {
            output = exportInfo.openStream();
        } catch (FileNotFoundException e) {
            File file = exportInfo.getFile();
            String formatedMessage = formatMessage("ERROR_FILE_SAVE", e.getLocalizedMessage());
            errorMessage(formatedMessage, "exportfilewriteerror.htm");
            String msg = "Cannot write file " + file.getAbsolutePath();
            Debug.reportException(msg, e);
            throw new OperationFailedException(e.getMessage(), formatedMessage, e, false);
        }
        
        // The file is read only after the stream opened. A null file just skips the success
        // message below.
        File file = exportInfo.getFile();
        try {
            performExport(output, exportInfo);
        } catch (OutOfMemoryError e) {
            Debug.reportException("Out of memory: ", e);
            throw e;
        } catch (OperationAbortedException e) {
        	// Caught ahead of OperationFailedException so a cancellation is passed on without
        	// being logged as a failure.
        	throw e;
        } catch (OperationFailedException e) {
            Throwable reason = e.getCause();
            Debug.reportException("Operation failed. Reason: ", reason);
            throw e;
        } finally {
            // The stream is closed here only when the caller handed over ownership. If closing
            // fails, the new OperationFailedException replaces any exception already on its way
            // out.
            try {
                if (closeOutputStream)
                    output.close();
            } catch (IOException ex) {
                Debug.reportException("IO Exception", ex, 2);
                throw new OperationFailedException(ex.toString(), formatMessage(
                        "ERROR_WRITE_FILE", file.getAbsolutePath()), ex, false);
            }
        }
        // No success message is shown for exports that have no target file.
        if (file != null) {
            setStatusMessage(formatMessage("MESSAGE_EXPORT_SUCCESS", new String[] {
                    getDocument().getName().getName(), file.toString() }));
        }
    }

    private void performSave() throws OperationFailedException {
        performSave(true);
    }

    /**
     * Validates the document if necessary and returns after the user has performed a
     * respective action (i.e. save anyway). Throws an OperationAbortedException, if the
     * save operation has been canceled.
     * @throws OperationFailedException Thrown if the document contains errors and the user
     *         canceled the save operation.
     */
    private void checkValidationErrors() throws OperationFailedException {
        // determine black listed entries
        setMetadataViolationBlacklist(getDocument());
        // Full revalidation runs only when the last validation found an error and a revalidation
        // before save was requested. A clean document is not checked again.
        if (mValidationError && mRevalidateBeforeSave) {
            performRefresh(true, null);
        }
        // Results 8 and 128 cancel the save. 32 opens the spellcheck dialog and also cancels. Any
        // other result lets the save go on despite the errors.
        if (isCheckDocumentErrorWhenSave() && (mValidationError || mBlacklistError)) {
            int result = showSaveConfirmErrorsDialog();
            switch (result) {
                case 8 : // fall through
                case 128 :
                    throw new OperationAbortedException("Save canceled.");
                case 32 :
                    performSpellcheckDialog(true);
                    throw new OperationAbortedException("Save canceled.");
            }
        }
    }

    private void performSave(boolean checkValidationErrors) throws OperationFailedException {
        Document doc = getDocument();
        if (doc == null)
            return;
        
        // A new document with no local file has no place to be saved yet, so this becomes Save As.
        if (mEditedFile == null && doc.getName().isNewDocumentName()) {
            performSaveAs(null);
            return;
        }
        // A protected document returns without saving and without any message.
        if (doc.isProtected())
            return;        
        
        
        // The previous version is kept only for versioned documents. It is looked up once, only
        // when the diff action is visible, and reused until it is reset.
        if (!doc.isVersioning()) {
            mPreviousVersion = null;
        } else {
            if (isActionVisible(EditorAction.PREVIOUS_VERSION_DIFF, null, ActionDependentComponents.ALL)) {
                if (mPreviousVersion == null) {
                    determinePreviousVersion(doc.getName());
                }
            }
        }
        
        // Refreshing before the validation check lets the check see the current data.
        performRefreshDataModels(false);
        
        if (checkValidationErrors)
            checkValidationErrors();
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            fireEditorListenersBeforeSave(getDocumentName());
            // The extension saves only when no local file is set. The modified flag is cleared
            // only if it reports success.
            if (mEditorExtension != null && mEditedFile == null) {
                if (mEditorExtension.saveDocument(this))
                    getDocument().setModified(false);
            } else {
                if (mEditedFile == null) {
                    mEditedFile = showSaveFileDialog();
                }
                // Cancelling the file dialog aborts the save. The document stays modified.
                if (mEditedFile == null)
                    throw new OperationAbortedException("Save canceled.");
                
                ExportFileFormat fmt =
                        ExportFileFormat.fromFileName(mEditedFile.getName());
                // If a name such as one ending in the raw extension maps to the raw format, it is
                // replaced by the implicit format. That can become compound when embedded objects
                // exist. A name with no known format also falls back to the implicit format.
                if (isPreferImplicitExportFormat()) {
                    // use the implicit format instead of the raw format in this case
                    if (fmt == ExportFileFormat.MTEXT_RAW_DOCUMENT) {
                        fmt = null;
                    }
                }
                performExport(new ExportFileInformation(mEditedFile,
                        fmt == null ? getImplicitExportFormat() : fmt, null), true);
                getDocument().setModified(false);
            }
        } finally {
            progress.stop();
        }
    }

    /** Checks a possible save and tells all external listeners about this event. */
    private void fireEditorListenersBeforeSave(DocumentName documentName)
            throws OperationFailedException {
        // Runs before both save paths. Input is blocked while the listeners run, and the context
        // is closed in the finally block, whatever the outcome.
        if (mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            if (cnt > 0) {
                CursorShape cursor = disableUserInput();
                EContext editorContext = null;
                try {
                    editorContext = getEditorContext(documentName, BlockClose.POSTPONE);
                    for (int i = 0; i < cnt; i++) {
                        EditorExtensionListener listener = mExtensionListeners.get(i);
                        try {
                            // An OperationFailedException stops the loop and aborts the save. It
                            // is shown here once and then marked as shown so callers do not show
                            // it again. A RuntimeException is only logged, and the next listener
                            // still runs.
                            listener.beforeDocumentSaved(editorContext);
                        } catch (OperationFailedException e) {
                            if (e.isShowError()) {
                                errorMessage(e.getLocalizedMessage(), "unknownerror.htm", e
                                        .getMessageType());
                                e.setShowError(false);
                            }
                            throw e;
                        } catch (RuntimeException e) {
                            Debug.reportException("The Editor Extension Listener "
                                    + listener + " threw a runtime exception in"
                                    + " beforeDocumentSaved().", e);
                        }
                    }
                } finally {
                    enableUserInput(cursor);
                    if (editorContext != null) {
                        editorContext.fireCloseEvent();
                    }
                }
            }
        }
    }

    /**
     * Restore user input operations; called after execution of an extension listener
     * to enable any further UI interaction.
     */
    private void enableUserInput(CursorShape cursor) {
        // This undoes disableUserInput in reverse order. endUpdate must pair with its beginUpdate,
        // or isUpdating stays true.
        endUpdate();
        enableMouseInput(true);
        enableToolbars(true);
        setCursor(cursor);
    }

    /**
     * Stop any active user interface processing to avoid any inference with executing
     * activity in the background.
     */
    private CursorShape disableUserInput() {
        // The current cursor is returned so that enableUserInput can restore it.
        CursorShape cursor = getCursor();
        setCursor(CursorShape.WAIT_CURSOR);
        enableToolbars(false);
        enableMouseInput(false);
        beginUpdate();
        return cursor;
    }

    /** Called when a document was saved under a new name. */
    private void fireOnDocumentReopen(DocumentName oldName, DocumentName newName)
            throws OperationFailedException {
        // Each listener gets the old and the new name. A runtime exception from one listener is
        // logged, and the others are still called.
        if (mInternalExtensionListeners != null) {
            int cnt = mInternalExtensionListeners.size();
            for (int i = 0; i < cnt; i++) {
                InternalEditorExtensionListener listener =
                        mInternalExtensionListeners.get(i);
                try {
                    listener.onDocumentReopen(oldName, newName);
                } catch (RuntimeException e) {
                    Debug.reportException("The InternalEditorExtensionListener threw a"
                            + " runtime exception in onDocumentNameChanged().", e);
                }
            }
        }
    }

    abstract void updateCaption();

    /**
     * Create the specified document on the server.
     * @param params The STorageOperationParameters
     * @param document The document
     * @return the open data of the new document.
     */
    private EditorActionOpenData createDocument(StorageOperationParameters params,
            Document document) throws DocumentStorageException,
            OperationAbortedException, OperationFailedException {
        // The loop retries as long as the UI storage exception handler returns true, for example
        // after it has changed the parameters. Otherwise the storage exception is thrown. An
        // IOException ends the loop as a failure.
        for (;;) {
            try {
                MTextRawDocumentWriter rawWriter = createRawWriter();
                CharArrayReaderWriter readerWriter = new CharArrayReaderWriter();
                rawWriter.saveDocument(document, readerWriter);
                Content content = new Content();
                // The raw text becomes the main content in UTF-8, and the embedded objects are
                // stored next to it in the same content.
                content.setMainContent(readerWriter.toReader(), "UTF-8");
                document.getEmbeddedObjects().saveToContent(content);
                
                return getServerSideProvider().createDocument(
                        (String) document.getPropertyValue(
                                DocumentProperty.TEMPORARY_DOCUMENT_KEY, null),
                        document.getBase(), params.getDocumentName(), document
                                .getDescription(), content, document.getUserDefinedProperties(),
                                params.getPassword(), params.isOverwrite(), document.isVersioning());
            } catch (DocumentStorageException e) {
                if (!getUI().handleStorageException(StorageOperation.SAVEAS, this,
                        params, e)) {
                    throw e;
                }
            } catch (IOException e) {
                throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * A null result means the dialog was cancelled.
     */
    private StorageOperationParameters showSaveAsDialog() {
        ShowSaveAsDialogRunnable r = new ShowSaveAsDialogRunnable();
        SwingUIUpdate.modifyUI(r, true);
        return r.getResult();
    }

    /**
     * With a server: input form, validation, listeners under the new name, create, close in reopen
     * mode, rename, reopen. The extension close and open callbacks are skipped because of the
     * reopen flags. Internal listeners hear about the rename last, once the document is usable
     * under the new name.
     */
    private void performSaveAs(StorageOperationParameters params)
            throws OperationFailedException {
        getEditorView().saveInteractiveForm();
        checkValidationErrors();
        if (getServerSideProvider() != null) {
            if (params == null)
                params = showSaveAsDialog();
            if (params == null)
                throw new OperationAbortedException("Save canceled.");
            Document doc = getDocument();
            DocumentName oldName = doc.getName();

            fireEditorListenersBeforeSave(params.getDocumentName());

            EditorActionOpenData data = createDocument(params, doc);
            fireDocumentClosed(doc, false, true);

            doc.setName(data.getDocName());
            // The newly created document is never left protected, even if the old one was.
            doc.setProtected(false);
            assignDocumentProperties(data, doc);

            // notify the listeners in reopen mode
            fireDocumentOpened(doc, true);
            updateCaption();
            performRefresh(true, null);
            // The modified flag is cleared only after the refresh, so the refresh does not leave
            // the document marked as changed.
            doc.setModified(false);
            fireOnDocumentReopen(oldName, data.getDocName());
        } else {
            // Without a server provider, Save As only picks a local file and then runs the normal
            // save.
            if (mEditedFile == null)
                mEditedFile = showSaveFileDialog();
            if (mEditedFile == null)
                throw new OperationAbortedException("Save canceled.");
            performSave();
        }
    }

    private void performOpenDialog() throws OperationFailedException {
        IServerSideProvider serverSideProvider = getServerSideProvider();
        if (serverSideProvider != null) {
            IOpenDialog dlg = null;
            try {
                UI ui = getUI();
                IProgress progress = new EditorProgress(this,
                        ProgressOptions.OPTIONS_WAIT_CURSOR);
                try {
                    progress.start();
                    dlg = getDialogFactory().newOpenDialog(this, getWindow(), ui,
                            serverSideProvider,
                            getDocument().getName().getFolderName());
                } finally {
                    progress.stop();
                }
                // Any dialog result other than 1 cancels the operation.
                if (dlg.execute() != 1) {
                    throw new OperationAbortedException("Save canceled.");
                }
                StorageOperationParameters params = new StorageOperationParameters(dlg
                        .getDocumentName(), false);
                params.setPassword(ui.getCurrentDocumentPassword());
                params.setReadOnly(dlg.isReadOnly());
                EditorActionOpenData openData = ui.openDocument(serverSideProvider,
                        this, params);
                performOpen(openData);
            } finally {
                // The dialog is destroyed on every path, including cancel and failure.
                if (dlg != null)
                    dlg.destroy();
            }
        }
    }

    /**
     * The editor is closed only after a successful save. A failure leaves it open. The error is
     * shown only when the exception asks for it, and it is not passed on.
     */
    private void performSaveAndClose() throws OperationFailedException {
        if (isMleMode()) {
            performCloseMleMode();
        } else {
            try {
                performSave();
                performClose(false, true);
            } catch (OperationFailedException ex) {
                if (ex.isShowError()) {
                    Debug.reportException("Operation failed.", ex);
                    errorMessage(ex.toString(), "unknownerror.htm", ex.getMessageType());
                }
            }
        }
    }

    private void performExport() throws OperationFailedException {
        ExportFileInformation exportFile = showExportFileDialog();
        if (exportFile != null) {
            IProgress progress = new EditorProgress(this,
                    ProgressOptions.OPTIONS_WAIT_CURSOR);
            try {
                progress.start();
                performExport(exportFile, true);
            } finally {
                progress.stop();
            }
        }
    }

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    void setStatusLine(StatusLine statusLine) {
        mStatusLine = statusLine;        
    }
    
    /**
     * Returns the list of available bullet symbol fonts, by default only including
     * bullets which are likely to be shown correctly.
     */
    HashMap readDefaultGraphicsBulletProperties() {
        FolderName base = getDocument().getBase();
        return MTextBulletsSettingsReader.readDefaultGraphicsBulletProperties(
                getResourceProvider(), getConfiguration(), base
            );
    }

    /**
     * Returns the list of available bullet symbol fonts, by default only including
     * bullets which are likely to be shown correctly.
     */
    HashMap readDefaultBulletProperties() {
        FolderName base = getDocument().getBase();
        return MTextBulletsSettingsReader.readDefaultBulletProperties(
                getResourceProvider(), getConfiguration(), base
            );
    }

    /** Returns the editor's view zoom.*/
    public double getZoom() {
        return getEditorView().getZoom();
    }

    /** Sets the editor's view zoom.*/
    public void setZoom(double value) {
        // Nothing happens when the zoom is unchanged. The vertical ruler may be absent, but the
        // horizontal ruler must exist.
        if (value != getEditorView().getZoom()) {
            getEditorView().setZoom(value);
            mHorzRuler.repaint();
            if (mVertRuler != null)
                mVertRuler.repaint();
            // The option stores a whole percentage, truncated: 1.25 gives 125 and 0.333 gives 33.
            // It is written to storage only when that percentage changes.
            int optionValue = (int)(100.0 * value);
            if (optionValue != mOptions.getZoom()) {
                mOptions.setZoom(optionValue);
                getOptionStorage().saveOption(mOptions.getOption("Zoom"));
            }
        }
    }
    
    /**
     * Adds the specified editor lifecycle listener.
     * @param listener The listener to add.
     */
    public void addEditorListener(IEditorListener listener) {
        // A null listener is ignored. The list is created on first use.
        if (listener == null) {
            return;
        }
        if (mListeners == null) {
            mListeners = new ArrayList();
        }
        mListeners.add(listener);
    }
    
    /**
     * Removes the specified listener.
     * @param listener The listener to be removed.
     */
    public void removeEditorListener(IEditorListener listener) {
        // A local copy of the field, so one reference is used for both the null check and the
        // removal.
        ArrayList listeners = mListeners;
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }
    
    
    /**
     * Fires the "document opened" notification for all registered listeners.
     * @param document The newly opened document.
     */
    void fireDocumentOpened(Document document, boolean reopened) {
        if (mListeners != null) {
            // Iterating over a copy lets listeners add or remove listeners during the
            // notification.
            ArrayList listeners = (ArrayList) mListeners.clone();
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                IEditorListener listener = (IEditorListener) listeners.get(i);
                listener.documentOpened(this, document);
            }
        }
        
        DocumentName name = document.getName();
        IServerSideProvider provider = getServerSideProvider();
        if (provider != null) {
            // The editor extension is set up after the lifecycle listeners and before the
            // extension listeners are told.
            provider.setupEditorExtension(this, name);
            
        }
        // On a reopen after Save As, the extension listeners are not told again.
        if (!reopened && mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            if (cnt > 0) {
                CursorShape cursor = disableUserInput();
                try {
                    EditorContext editorContext = getEditorContext(document.getName(), BlockClose.PERFORM);
                    for (int i = 0; i < cnt; i++) {
                        EditorExtensionListener listener = mExtensionListeners.get(i);
                        try {
                            listener.afterDocumentOpened(editorContext);
                        } catch (RuntimeException e) {
                            Debug.reportException("The Editor Extension Listener "
                                    + listener + " threw a runtime exception in"
                                    + " afterDocumentOpened().", e);
                        }
                    }
                } finally {
                    enableUserInput(cursor);
                }
            }
        }
        
        // The resource provider is wrapped per document and is set back to null when the document
        // closes.
        setResourceProvider(document.wrapResourceProvider(getResourceProvider()));
        Caret caret = getCaret();
        caret.fireDocumentOpened();
        
        updateAttachmentServices();
    }

    private void updateAttachmentServices() {
        DocumentName documentName = getDocumentName();
        if (documentName != null) {
            // Attachment services are updated only when a document name is available.
            updateAttachmentServices(getEditorContext(documentName, BlockClose.IGNORE));
        }
    }

    /** Update the attachment services. */
    abstract void updateAttachmentServices(EditorContext context);

    /**
     * Fires the "document closed" notification for all registered listeners.
     * @param document The closed document.
     */
    void fireDocumentClosed(Document document, boolean showDialog, boolean willReopen)
            throws OperationFailedException {
        // On a reopen, extension listeners are not told about the close, matching
        // fireDocumentOpened. Their runtime exceptions are logged and do not stop the close.
        if (!willReopen && mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            if (cnt > 0) {
                CursorShape cursor = disableUserInput();
                try {
                    EditorContext editorContext = getEditorContext(document.getName(), BlockClose.IGNORE);
                    for (int i = 0; i < cnt; i++) {
                        EditorExtensionListener listener = mExtensionListeners.get(i);
                        try {
                            listener.beforeDocumentClosed(editorContext);
                        } catch (RuntimeException e) {
                            Debug.reportException("The Editor Extension Listener "
                                    + listener + " threw a runtime exception in"
                                    + " beforeDocumentClosed().", e);
                        }
                    }
                } finally {
                    enableUserInput(cursor);
                }
            }
        }
        
        if (mSpellCheckDialog != null) {
            mSpellCheckDialog.setVisible(false);
        }

        // Per-document dialogs and cached search folders are dropped so the next document builds
        // them again.
        mBausteinSearchDialog = null;
        mPictureDialog = null;
        mBausteinSearchFolderRoot = null;
        mBausteinSearchFolderSelection = null;
        
        if (mListeners != null) {
            ArrayList listeners = (ArrayList) mListeners.clone();
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                IEditorListener listener = (IEditorListener) listeners.get(i);
                try {
                    // A failure from one listener is shown if requested, and the remaining
                    // listeners are still notified.
                    listener.documentClosed(this, document);
                } catch (OperationFailedException e) {
                    if (e.isShowError()) {
                        errorMessage(e.getLocalizedMessage(),
                                "errorclosingdocument.htm", e.getMessageType());
                    }
                }
            }
        }
        // Extensions belong to the closed document. The next open sets them up again.
        mEditorExtension = null;
        mPreviewExtension = null;
        
        // The matching preview window is closed only when the auto-close option is set.
        if (internalGetOptions().isAutoClosePreview()) {
            PreviewWindow wnd = getUI().findPreviewWindow(document.getName());
            if (wnd != null)
                wnd.close(showDialog);
        }
        if (mStyleListUpdater != null)
            mStyleListUpdater.reset();

        setResourceProvider(null);
        getExecutionEnvironment().reset();
    }

    public String[] getBausteinSearchFolderRoot() {
        // Evaluated lazily from the options. A null result is not cached, so the options are read
        // again on the next call.
        if (mBausteinSearchFolderRoot == null) {
            mBausteinSearchFolderRoot = 
                evaluateBausteinSearchFolderOption(mOptions.getBausteinSearchTreeRoot());
        }
        return mBausteinSearchFolderRoot;
    }

    public String[] getBausteinSearchFolderSelection() {
        if (mBausteinSearchFolderSelection == null) {
            mBausteinSearchFolderSelection = 
                evaluateBausteinSearchFolderOption(mOptions.getBausteinSearchTreeSelection());
        }
        return mBausteinSearchFolderSelection;
    }

    private String[] evaluateBausteinSearchFolderOption(String value) {
        // A null or empty option gives null, not an empty array.
        if (value == null || value.length() == 0) {
            return null;
        }
        // The value is split on single backslashes. For the text A\B\\C the result is {"A", "B",
        // "C"}, because empty parts are dropped.
        StringTokenizer tok = new StringTokenizer(value, "\\");
        ArrayList array = new ArrayList();
        while (tok.hasMoreTokens()) {
            String next = tok.nextToken();
            if (next.length() > 0) {
                array.add(next);
            }
        }
        return (String[]) array.toArray(new String[array.size()]);
        
    }

    public void setBausteinSearchFolderRoot(String[] bausteinSearchFolderRoot) {
        mBausteinSearchFolderRoot = bausteinSearchFolderRoot;
    }

    public void setBausteinSearchFolderSelection(String[] bausteinSearchFolderSelection) {
        mBausteinSearchFolderSelection = bausteinSearchFolderSelection;
    }

    public boolean isConfirmSaveChanges() {
        return internalGetOptions().isConfirmSaveChanges();
    }

    public void setConfirmSaveChanges(boolean value) {
        internalGetOptions().setConfirmSaveChanges(value);
    }
    
    public boolean isCheckDocumentErrorWhenSave() {
        // A temporary override takes precedence. Only UNDEFINED falls back to the stored option.
        switch (mShowValidationErrorsOverride) {
            case UNDEFINED:
                return internalGetOptions().isCheckDocumentErrorWhenSave();
            case TRUE:
                return true;
            case FALSE:
                return false;
        }
        return internalGetOptions().isCheckDocumentErrorWhenSave();
    }

    @Override
    void procedureExecutionFinished() {
        super.procedureExecutionFinished();
        // The search root is cleared after a procedure runs, so it is read again from the options
        // on the next use.
        mBausteinSearchFolderRoot = null;
    }

    abstract void applyDetachableToolbarsOption(boolean newValue);

    /** Called to signal the start of an update. */
    @Override
    public void beginUpdate() {
        // Calls nest. Each beginUpdate needs one endUpdate, and an update is in progress while the
        // count is above zero.
        mUpdating++;
    }

    /** Called to signal the end of an update. */
    @Override
    public void endUpdate() {
        mUpdating--;
    }

    /** Returns true if an update is in progress. */
    @Override
    public boolean isUpdating() {
        if (mUpdating > 0)
            return true;
        return false;
    }

    public void setEditedFile(File editedFile) {
        mEditedFile = editedFile;
    }

    /** Implementation of the abstract method. */
    @Override
    AbstractUIAction actionByName(String prefix, String name) {
        // Only the prefixes Action and EditorAction are resolved, in any letter case. Any other
        // prefix gives null.
        if (("Action".equalsIgnoreCase(prefix)
                || "EditorAction".equalsIgnoreCase(prefix))) {
            return (EditorAction.fromName(name));
        }
        return (null);
    }

    FolderAccessRights getDocumentAccessRights() {
        return mAccessRights;
    }

    abstract void performCopyInDocumentStructure() throws OperationFailedException;

    abstract void performCutInDocumentStructure() throws OperationFailedException;

    @Override
    protected AutoexecProcedureTargetType getAutoexecProcedureTargetType() {
        return AutoexecProcedureTargetType.EDITOR;
    }

    public void setStatusMessage(String value) {
        if (mStatusLineMessage != null)
            mStatusLineMessage.setText(value);
    }

    public String getStatusMessage() {
        // With no status label, an empty string is returned instead of null.
        return mStatusLineMessage == null ? "" : mStatusLineMessage.getText();
    }
    
    public Document loadDocumentStream(DocumentUserInformationProvider user, DocumentName documentName, SourceContent input, 
    		String variable90Value, java.util.List loadErrors) 
    			throws OperationFailedException {
    	IncrementalFormatter incrementalFormatter = getIncrementalFormatter();	
        MTextDocumentReaderConfiguration config = newReaderConfiguration();
        MTextFormattingDocumentReader reader = createFormattingDocumentReader();
        
        // With a null loadErrors the errors go into a local list that this method never returns to
        // the caller.
        List errors = loadErrors == null ? new ArrayList() : loadErrors;
        
    	try {
	    	GlobalSettings globalSettings = getGlobalSettings();        	
			Document result = new Document(user, documentName, 
					config.getNonProportionalFont(), globalSettings, getConfiguration().getEncoding());
			
			// Formatting options are applied to the empty document before the reader fills it, so
			// the loaded content is read with these settings.
			applyFormattingOptions(result);
			
	    	result.setVariable90Value(variable90Value);
			
			// The reader returns the document to use from here on; result is replaced by it, not
			// edited in place.
			result = reader.loadDocument(result, config, globalSettings,
					documentName, input, errors, -1, incrementalFormatter);
	        
	        if (loadErrors == null && !errors.isEmpty()) {
	            MTextFormatException[] errorArray = new MTextFormatException[errors.size()];
	            for (int i = 0; i < errorArray.length; i++) {
	                errorArray[i] = (MTextFormatException) errors.get(i);
	            }
	        }
	        
	        // The document is marked unmodified only after loading, so a freshly loaded document
	        // never starts out as modified.
	        result.setModified(false);
	        
	        return result;
		} catch (UnsupportedEncodingException ex) {
			throw new OperationFailedException(ex);
		} catch (IOException ex) {
			throw new OperationFailedException(ex);
		}
    }
    
    MTextDocumentReaderConfiguration newReaderConfiguration() {
    	return getUI().newReaderConfiguration(getMTextClient());
    }
    
	@Override
	void setOptionValue(String option, OptionStorage storage, Object value) {
		Option opt = mOptions.getOption(option);
		// Names not known to mOptions are ignored.
		if (opt != null) {
			opt.setValue(value);
		}
	}

    protected boolean isSourceLocationSupported() {
		if (mPositionsMap != null) {
			return true;
		}
		return false;
	}
    
    public abstract Iterator<StyleListListener.StyleInfo> listStyles();

	public void addStyleListListener(StyleListListener listener) {
		Caret caret = getCaret();
		
		// The updater is created once and registered on the caret once. Later listeners share it.
		if (mStyleListUpdater == null) {
			mStyleListUpdater = new StyleListUpdater();
			caret.addCaretListener(mStyleListUpdater);
		}
		mStyleListUpdater.addStyleListListener(listener);
		
		// A new listener gets the current selection or caret position right away, with -1 as
		// previous positions, instead of waiting for the next caret move.
		if (getDocument() != null) {
			if (caret.isSomethingSelected()) {
				mStyleListUpdater.selectionChanged(caret, 
						getDocument(), -1, -1, caret.getSelectionStart(), caret.getSelectionEnd());
			} else {
				mStyleListUpdater.positionChanged(caret, getDocument(),
						-1, caret.getActivePosition());
			}
		}
	}

    public void addLayoutListListener(LayoutListListener listener) {
        Caret caret = getCaret();
        
        if (mLayoutListUpdater == null) {
            mLayoutListUpdater = new LayoutListUpdater();
            caret.addCaretListener(mLayoutListUpdater);
        }
        mLayoutListUpdater.addLayoutListListener(listener);
        
        // Like addStyleListListener, but only the caret position is pushed, never the selection.
        if (getDocument() != null) {
            mLayoutListUpdater.positionChanged(caret, getDocument(),
                    -1, caret.getActivePosition());
        }
    }
	
	public void removeStyleListListener(StyleListListener listener) {
		if (mStyleListUpdater != null) {
			mStyleListUpdater.removeStyleListListener(listener);
		}
	}

    public void removeLayoutListListener(LayoutListListener listener) {
        if (mLayoutListUpdater != null) {
            mLayoutListUpdater.removeLayoutListListener(listener);
        }
    }
    
    @Override
    public boolean isDisposed() {
		return mDisposed;
	}

	public int getMaxReloadDocumentTime() {
		return mMaxReloadDocumentTime;
	}

	public void setMaxReloadDocumentTime(int maxReloadDocumentTime) {
		// When the system property dorrevia.env.debug is "true", the stored value is -1 whatever is
		// passed in. The default is 15000.
		boolean debug = "true".equals(System.getProperty("dorrevia.env.debug"));
		if (debug) {
			mMaxReloadDocumentTime = -1;
		} else {
			mMaxReloadDocumentTime = maxReloadDocumentTime;
		}
	}

	private void registerExtensionListeners() {
		Iterator<EditorExtensionServiceProvider> providers = getUI().getExtensionServiceProviders(
				EditorExtensionServiceProvider.class);
		
		synchronized(getUI()) {
			// The listener lists are created only when at least one provider exists. Otherwise
			// they stay null, and the notify and unregister methods check for that. One shared
			// context with BlockClose.IGNORE is given to every listener.
			if (providers.hasNext()) {
				mExtensionListeners = new ArrayList<EditorExtensionListener>();
				mInternalExtensionListeners = new ArrayList<InternalEditorExtensionListener>();
				mExplainListeners = new ArrayList<EditorExplainListener>();
				
				EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
				while (providers.hasNext()) {
					EditorExtensionServiceProvider next = providers.next();
					
					// za kazdeho providera pouzijem jeho EditorExtensionListener
					EditorExtensionListener listener = next.newEditorExtensionListener();
					// A provider may return no listener; it is skipped. One listener can end up in
					// both the internal list and the explain list.
					if (listener != null) {
						mExtensionListeners.add(listener);
						
						listener.register(editorContext);
						
						if (listener instanceof InternalEditorExtensionListener) {
							mInternalExtensionListeners.add(
								(InternalEditorExtensionListener) listener);
						}
						
						if (listener instanceof EditorExplainListener) {
							mExplainListeners.add((EditorExplainListener) listener);
						}
					}
				}
			}
		}
	}
	
    private void unregisterExtensionListeners() {
        if (mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            
            // Listeners are unregistered with an IGNORE context. Removing them from the internal
            // and explain lists stops further explain notifications to them.
            EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
            for (int i = 0; i < cnt; i++) {
                EditorExtensionListener listener = mExtensionListeners.get(i);
                
                listener.unregister(editorContext);
                
                if (listener instanceof InternalEditorExtensionListener) {
                    mInternalExtensionListeners.remove(
                        (InternalEditorExtensionListener) listener);
                }
                
                if (listener instanceof EditorExplainListener) {
                    mExplainListeners.remove(
                        (EditorExplainListener) listener);
                }
            }
        }
    }
	
    private EContext getEditorContext(
    		DocumentName documentName, BlockClose blockClose) {
        return new EContext(documentName, blockClose);
    }
	
    /**
     * Each call creates a new context. This one uses BlockClose.PERFORM, unlike the IGNORE and
     * POSTPONE contexts used for extension listeners.
     */
    EditorContext getEditorContext() {
    	return new EContext(getDocumentName(), BlockClose.PERFORM);
    }
    
    @Override
	protected UIWindowContext createWindowContext() {
		return getEditorContext();
	}
    
    List<ResourceInfo> getDoneModels() {
    	return mDoneModels;
    }
    
    
    /*
     * Vrati true, ak je vykonavanie prave v onClose ovladaci.
     */ 
    public boolean isOnCloseExecuting() {                          
		return mOnCloseExecuting;
	}
    
    private InsertionPointRules getCurrentInsertionPointRules(Locale locale) throws ProviderException {
    	int documentPosition = getEditorInput().getCaret().getActivePosition();
    	return getInsertionPointRules(locale, documentPosition);
    }
   
    protected InsertionPointRules getInsertionPointRules(Locale locale, int documentPosition) throws ProviderException {
    	Document document = getDocument();

    	return getInsertionPointRules(locale, document.getInsertionPointAt(documentPosition));
    }

    protected InsertionPointRules getInsertionPointRules(Locale locale, InsertionPointRange ip) throws ProviderException {
    	InsertionPointRules ipRules = null;
    	// A null range gives null rules. Otherwise the rules filter is loaded for the current
    	// user's roles and the locale, with values resolved from the start X of the range.
    	if (ip != null) {
        	ipRules = ip.getRules();
        	Document document = getDocument();        	
        	ipRules.loadFilter(document.getBase(), 
    			getResourceProvider(), document.getUserProvider().getCurrent().getUserRoles(),
    			locale, new EditorInsertionPointValueResolver(
    					document.getVariableValues(), ip.getX(),
    					document.getDataProviderManager()));
        }
    	return ipRules;
    }
    
    public boolean isExplaining() {
		return mExplaining;
	}
    
    protected void setExplaining(boolean explaining) {
		// Toolbars are disabled for as long as explaining is on.
		this.mExplaining = explaining;
		enableToolbars(!explaining);
	}

    protected abstract void enableToolbars(boolean enable);
	
	protected void enableMouseInput(boolean enable) {
    	mMouseInputEnabled = enable;
    }
    
    public boolean isMouseInputEnabled() {
		return mMouseInputEnabled;
	}

	public boolean isOpenFromStandaloneUI() {
		return mOpenFromStandaloneUI;
	}

	public void setOpenFromStandaloneUI(boolean openFromStandaloneUI) {
		// Nothing happens unless the value changes. Next and previous document actions are shown
		// and enabled only for editors opened from the standalone UI.
		if (openFromStandaloneUI != mOpenFromStandaloneUI) {
			this.mOpenFromStandaloneUI = openFromStandaloneUI;
			
			showAction(EditorAction.NEXT_DOCUMENT, null, ActionDependentComponents.ALL, openFromStandaloneUI);
			enableAction(EditorAction.NEXT_DOCUMENT, null, openFromStandaloneUI);

			showAction(EditorAction.PREVIOUS_DOCUMENT, null, ActionDependentComponents.ALL, openFromStandaloneUI);
			enableAction(EditorAction.PREVIOUS_DOCUMENT, null, openFromStandaloneUI);
			
		}
	}
	
	ModelDialogFactory.BookmarkSearchCallback getBookmarkSearchCallback() {
		return new ModelDialogFactory.BookmarkSearchCallback() {
			
			@Override
			public void locateBookmark(String name) {
				performSearchBookmark(name, false);
				
				getCaret().scrollToView(true);
			}
		};
	}

	public void setStatusLinePageNumber(StatusLinePageNumber component) {
		this.mStatusLinePageNumber = component;
	}

    public void setStatusLineFont(StatusLineFont statusLineFont) {
        this.mStatusLineFont = statusLineFont;
    }

    public void setStatusLineModified(StatusLineModified statusLineModified) {
        this.mStatusLineModified = statusLineModified;
    }

    public void setStatusLineAccessMode(StatusLineAccessMode statusLineAccessMode) {
        this.mStatusLineAccessMode = statusLineAccessMode;
    }
    
    public void setStatusLineBullets(StatusLineBullets statusLineBullets) {
        this.mStatusLineBullets = statusLineBullets;
    }
    
    public void setStatusLineMessage(StatusLineLabel statusLineMessage) {
        this.mStatusLineMessage = statusLineMessage;
    }
    
    boolean isAppletExtensionConfigured() {
    	return mEditorExtension instanceof IAppletEditorExtension;
    }
    
    public VerticalRulerListener getVerticalRulerListener() {
    	// Created on first request; every later call returns the same instance.
    	if (mVerticalRulerListener == null) {
    		mVerticalRulerListener = createVerticalRulerListener();
    	}
		return mVerticalRulerListener;
	}

	abstract boolean isInsertImagesAllowed();

    abstract void showInsertionPointPopupMenu(
    		VerticalRuler source, int x, int y, boolean showHelp, boolean explain);
    
	private InsertionPointRange locateInsertionPoint(int documentPosition, boolean force) {
		Caret caret = getCaret();
		
		InsertionPointRange ip = getDocument().getInsertionPointAt(documentPosition);
		
		// The caret moves only when forced, or when it lies outside the range X..Y of the
		// insertion point. A caret already inside it stays where the user put it. The range is
		// returned even when the caret did not move, and null when there is no insertion point at
		// the position.
		if (ip != null && (force || (ip.getX() > caret.getActivePosition()) || (ip.getY() < caret.getActivePosition()))) {
			caret.setDocumentPosition(documentPosition, Drift.BOTTOM);
			caret.scrollToView(false);
		}
		return ip;
	}
	
	private VerticalRulerListener createVerticalRulerListener() {
		return new VerticalRulerListener() {

			@Override
			public void insertionPointSelected(VerticalRuler source, int documentPosition, int modifiers) {
				// The ruler reports a position one below the one looked up in the document. With
				// Ctrl held the caret is not forced onto the insertion point.
				locateInsertionPoint(documentPosition + 1, 
						!isInsertModelModifier(modifiers));
			}

			@Override
			public void insertionPointClicked(VerticalRuler source, int documentPosition, int clickCount, 
					int modifiers) {
			    
			    InsertionPointRange ip = locateInsertionPoint(documentPosition + 1, 
						!isInsertModelModifier(modifiers));
				
				if (ip != null && ip.isInsertModelsAllowed()) {
			    	List<ModelRange> modelPositions = getDocument().getModelPositions(ip.getX(), ip.getY(), false);				

					// Ctrl or an insertion point with no models opens the insert dialog. A double
					// click on one that already holds models explains it instead. A single plain
					// click only places the caret.
					if (modelPositions.isEmpty() || isInsertModelModifier(modifiers)) {
					    safePerformAction(EditorAction.INSERT_MODEL_DIALOG, null);
					} else if (!modelPositions.isEmpty() && clickCount > 1) {
						safePerformAction(EditorAction.EXPLAIN_INSERTION_POINT, null);
					} 
				} 
			}

			private boolean isInsertModelModifier(int modifiers) {
				return MouseEventModifiers.isCtrl(modifiers);
			}

			@Override
			public void showPopupMenu(VerticalRuler source, int documentPosition, int x, int y) {
				InsertionPointRange ip = locateInsertionPoint(documentPosition + 1, false);
				
				InsertionPointRules rules;
				try {
					// A provider failure or an absent insertion point shows no popup at all. Rules
					// are only non-null when ip is non-null, so ip is set below.
					rules = getInsertionPointRules(getExplainLocale(), ip);
				} catch (ProviderException e) {
					return;
				}
				
				if (rules == null) {
					return;
				}
				
				if (rules.isModelInsertionAllowed()) {
					List<ModelRange> modelPositions = getDocument().getModelPositions(ip.getX(), ip.getY(), false);
					// The explain entry is offered only when models already sit in the insertion
					// point.
					showInsertionPointPopupMenu(source, x, y, true, !modelPositions.isEmpty());
				}
			}

			@Override
			public void showHint(VerticalRuler source, int documentPosition, int x, int y) {
				String description = null;
				// On a provider failure the hint is still shown, with a null description, the same
				// as cancelHint.
				try {
					InsertionPointRules rules = getInsertionPointRules(getExplainLocale(), documentPosition + 1);
					if (rules != null) {
						description = rules.getDescription();
					}
				} catch (ProviderException e) {
				}
				showInsertionPointHint(source, x, y, description);
			}

			@Override
			public void cancelHint(VerticalRuler source, int x, int y) {
				showInsertionPointHint(source, x, y, null);
			}		
		};
	}
	
	/**
	 * Povoli alebo zakaze aj paragraph editovanie v klientza modelu.
	 */
	public void setModelParagraphEditing(boolean enable) {
		mModelParagraphEditing = enable;
		
		// The flag is kept for later use, and is applied to the current document too when one is
		// loaded. Actions are refreshed after either change.
		Document document = getDocument();
		if (document != null) {
			document.setAllowParagraphEditing(enable);
		}

		updateActions();
	}
	
	abstract void showInsertionPointHint(VerticalRuler source, int x, int y, String description);

	public boolean isModelParagraphEditing() {
		return mModelParagraphEditing;
	}
    
	
    private void notifyExplainStart(DocumentName documentName) {
		if (mExplainListeners != null) {
			int cnt = mExplainListeners.size();
			if (cnt > 0) {
				// zakazem uzivatelovy vstup cez GUI
				CursorShape cursor = disableUserInput();
				
				EContext editorContext = null;
				try {
					editorContext = getEditorContext(documentName, BlockClose.POSTPONE);
					
					for (int i = 0; i < cnt; i++) {
						EditorExplainListener listener = mExplainListeners.get(i);
						listener.beforeExplain(editorContext);
					}
				} finally {
					// znova povolit GUI
					enableUserInput(cursor);
					
					if (editorContext != null) {
						editorContext.fireCloseEvent();
					}
				}
			}
		}
	}
    
    private void notifyExplainEnd(DocumentName documentName) throws OperationFailedException {
		if (mExplainListeners != null) {
			int cnt = mExplainListeners.size();
			if (cnt > 0) {
				// zakazem uzivatelovy vstup cez GUI
				CursorShape cursor = disableUserInput();
				
				EContext editorContext = null;
				try {
					editorContext = getEditorContext(documentName, BlockClose.POSTPONE);
					
					for (int i = 0; i < cnt; i++) {
						EditorExplainListener listener = mExplainListeners.get(i);
						listener.afterExplain(editorContext);
					}
				} finally {
					// znova povolit GUI
					enableUserInput(cursor);
					
					if (editorContext != null) {
						editorContext.fireCloseEvent();
					}
				}
			}
		}
	}

    private static class TableSelection {
        private final ArrayList<RowSelection> mRows = new ArrayList<RowSelection>();
        private RowSelection mLastAdded = null;

        public int count() {
            return mRows.size();
        }

        private void createRow(int row) {
            mLastAdded = new RowSelection(row);
            mRows.add(mLastAdded);
        }

        /**
         * Cells go to the row with the same index, even when that row was selected earlier.
         * mLastAdded is only a shortcut for consecutive cells of one row. Rows keep the order in
         * which they were first seen, not their index order.
         */
        public void add(int row, TableCell cell) {
            if (mLastAdded == null) {
                createRow(row);
            } else if (mLastAdded.getRowIndex() != row) {
                mLastAdded = null;
                for (int i = 0; i < count(); i++) {
                    RowSelection r = get(i);
                    if (r.getRowIndex() == row) {
                        mLastAdded = r;
                        break;
                    }
                }
                if (mLastAdded == null) {
                    createRow(row);
                }
            }
            mLastAdded.add(cell);
        }

        public RowSelection get(int idx) {
            return mRows.get(idx);
        }

        /**
         * Throws IndexOutOfBoundsException when nothing has been added yet. Callers must check
         * count() first.
         */
        public RowSelection firstRow() {
            return get(0);
        }

        public RowSelection lastRow() {
            return get(count() - 1);
        }
    }

    private class ShowSaveAsDialogRunnable implements Runnable {
        StorageOperationParameters mResult;

        @Override
        public void run() {
            ISaveAsDialog dlg = null;
            // The outer finally destroys the dialog even when execute() throws. If creating the
            // dialog fails, dlg stays null and the exception propagates.
            try {
                UI ui = getUI();
                IProgress progress = new EditorProgress(Editor.this,
                        ProgressOptions.OPTIONS_WAIT_CURSOR);
                try {
                    progress.start();
                    Document document = getDocument();
                    DocumentName documentName = document.getName();
                    if (documentName.isNewDocumentName()) {
                        // Initialwert aus Variablen ermitteln
                        DataProvider defaultName = document
                                .getDataProvider("$Metadata."
                                        + MetadataNode.METADATA_EDITOR_NAME
                                        + "."
                                        + MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME);
                        // A missing or empty metadata value keeps the new-document name as it is.
                        // Otherwise the value has its variables resolved and is unescaped.
                        // Characters not allowed in a document name are replaced by a space, and
                        // the original folder is kept.
                        if (defaultName != null
                                && defaultName.getValue().length() > 0) {
                            String defaultNameValue = EditSet.resolveVariables(
                                    document.getVariableValues(),
                                    document.getDataProviderManager(),
                                    MTextCommand.UNKNOWN,
                                    defaultName.getValue(),
                                    0,
                                    EditSet.ResolveVariableOption.RESOLVE_ALL,
                                    null);
                            defaultNameValue = SpecialCharacterEscaper
                                    .unescapeSpecialCharacters(defaultNameValue);
                            defaultNameValue = DocumentNameValidator
                                    .makeValidDocumentName(defaultNameValue,
                                            ' ');
                            documentName = new DocumentName(
                                    documentName.getFolderName(),
                                    defaultNameValue);
                        }
                    }
                    dlg = getDialogFactory().newSaveAsDialog(Editor.this,
                            getWindow(), ui, getServerSideProvider(),
                            documentName, false);
                } finally {
                    // The wait cursor is stopped before the modal dialog runs, so it only covers
                    // building the default name and the dialog.
                    progress.stop();
                }
                // mResult stays null unless the dialog returns 1, so a null result means the
                // dialog was dismissed.
                if (dlg.execute() == 1) {
                    mResult = new StorageOperationParameters(
                            dlg.getDocumentName(), false);
                    mResult.setOverwrite(dlg.isOverwriteConfirmed());
                    mResult.setPassword(ui.getCurrentDocumentPassword());
                }
            } finally {
                if (dlg != null) {
                    dlg.destroy();
                }
            }
        }

        public StorageOperationParameters getResult() {
            return mResult;
        }
    }

    private class SaveConfirmationRunnable implements Runnable {
        private final boolean mShowCancel;
        private int mResult;

        public SaveConfirmationRunnable(boolean showCancel) {
            mShowCancel = showCancel;
        }

        /**
         * Returns 8 when no dialog is needed: changes are ignored on exit, there is no document,
         * it is protected or it is unmodified. The parameter, not mShowCancel, decides the cancel
         * button, so run() and direct callers can differ.
         */
        public int execute(boolean showCancel) {
            Document d = getDocument();
            int rc = 8;
            if (!isIgnoreChangesOnExit() && d != null && !d.isProtected()
                    && d.isModified()) {
                // The error flags only force a question when checking errors on save is enabled.
                // Otherwise they are ignored here.
                boolean confirmValidationError = isCheckDocumentErrorWhenSave()
                        && (mValidationError || mBlacklistError);
                if (isConfirmSaveChanges() || confirmValidationError) {
                    int buttons = 10;
                    if (showCancel) {
                        // Adds the cancel button only on request. Its value 128 is the one set
                        // below as the cancel button, so dismissing the dialog without cancel
                        // allowed returns a value from the base buttons.
                        buttons |= 0x80;
                    }
                    IMessageDialog dlg = getDialogFactory()
                            .newErrorSaveMessageDialog(
                                    "confirmsavechanges.htm", getWindow(),
                                    1, buttons,
                                    mBlacklistError);
                    String msg = formatMessage("CONFIRM_CLOSE_TEXT", getDocument()
                            .getName().getName());
                    // With both reasons the text is the errors header, the close question, then
                    // the model errors and the blacklist note. With only the error reason it is
                    // the error question plus model errors; a blacklist-only error then shows no
                    // blacklist note in the text.
                    if (confirmValidationError) {
                        if (isConfirmSaveChanges()) {
                            msg = formatMessage("DOCUMENT_ERRORS_TEXT")
                                    + '\n' + msg + '\n';
                            if (mValidationError) {
                                msg = msg + getFormattedModelErrors();
                            }
                            if (mBlacklistError) {
                                msg = msg
                                        + formatMessage("ERROR_CONTAINS_BLACKLIST_WORDS");
                            }
                        } else {
                            msg = formatMessage("CONFIRM_DOCUMENT_ERRORS_TEXT")
                                    + "\n" + getFormattedModelErrors();
                        }
                    }
                    dlg.setMessage(msg);
                    dlg.setCaption(formatMessage("CONFIRM_CLOSE_TITLE"));
                    dlg.setDefaultButton(2);
                    dlg.setCancelButton(128);
                    rc = dlg.execute();
                } else {
                    // no confirmation wanted: answer as if the user agreed
                    rc = 2;
                }
            }
            return rc;
        }

        @Override
        public void run() {
            mResult = execute(mShowCancel);
        }

        public int getResult() {
            return mResult;
        }
    }

    private class SaveConfirmErrorsRunnable implements Runnable {
        private int mResult;

        /**
         * Returns 2, the same value as the default button, when there is nothing to confirm: no
         * document, a protected one or an unmodified one. Unlike SaveConfirmationRunnable it does
         * not check the confirm-on-save options, and no cancel bit is added.
         */
        public int execute() {
            Document d = getDocument();
            int rc = 2;
            if (d != null && !d.isProtected() && d.isModified()) {
                int buttons = 10;
                IMessageDialog dlg = getDialogFactory()
                        .newErrorSaveMessageDialog(null, getWindow(),
                                1, buttons,
                                mBlacklistError);
                String message = formatMessage("CONFIRM_DOCUMENT_ERRORS_TEXT") + '\n';
                if (mValidationError) {
                    message = message + getFormattedModelErrors();
                }
                if (mBlacklistError) {
                    message = message
                            + formatMessage("ERROR_CONTAINS_BLACKLIST_WORDS");
                }
                dlg.setMessage(message);
                dlg.setCaption(formatMessage("CONFIRM_DOCUMENT_ERRORS_TITLE"));
                dlg.setDefaultButton(2);
                dlg.setCancelButton(8);
                rc = dlg.execute();
            }
            return rc;
        }

        @Override
        public void run() {
            mResult = execute();
        }

        public int getResult() {
            return mResult;
        }
    }

  /**
   * Constants for setting the paragraph attributes.
   *
   */
  private static enum MaySetParagraph
  {
    /** Setting paragraph attributes is not allowed. */
    NOTHING,
    /** Setting of paragraph attributes is allowed. */
    PARAGRAPH,
    /** Setting of paragraph and section attributes is allowed. */
    ALL
  }

    static class ParametrizedEditorAction {
        private final Object mParameter;
        private final EditorAction mAction;

        public ParametrizedEditorAction(EditorAction action, Object parameter) {
            mAction = action;
            mParameter = parameter;
        }

        public Object getParameter() {
            return mParameter;
        }

        public EditorAction getAction() {
            return mAction;
        }

        /**
         * Hash and equality both use the action and the parameter, either of which may be null, so
         * equal pairs hash the same and can serve as map keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mAction == null) ? 0 : mAction.hashCode());
            result = prime * result
                    + ((mParameter == null) ? 0 : mParameter.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so an instance of a subclass never equals an instance of
            // this class.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ParametrizedEditorAction other = (ParametrizedEditorAction) obj;
            if (mAction == null) {
                if (other.mAction != null) {
                    return false;
                }
            } else if (!mAction.equals(other.mAction)) {
                return false;
            }
            if (mParameter == null) {
                if (other.mParameter != null) {
                    return false;
                }
            } else if (!mParameter.equals(other.mParameter)) {
                return false;
            }
            return true;
        }
    }

    private class ModelSearchDialogExecution implements Runnable {
        private final FolderName mBase;
        private final String mInitialFilter;
        private final String[] mSearchTreeRoot;
        private final Locale mLocale;
        private IResourceInfoList mResult;
        private OperationFailedException mException;

        ModelSearchDialogExecution(final FolderName base,
                String initialFilter, String[] searchTreeRoot, Locale locale) {
            mBase = base;
            mInitialFilter = initialFilter;
            mSearchTreeRoot = searchTreeRoot;
            mLocale = locale;
        }

        @Override
        public void run() {
            // The result is reset so a run that is cancelled or fails never returns an earlier
            // selection.
            mResult = null;
            try {
                InsertionPointRules ipRules = getCurrentInsertionPointRules(mLocale);
                Caret caret = getCaret();
                prepareModelSearchDialog(mBase, mLocale, mOptions.isFavouritesEnabled(),
                        mInitialFilter, mSearchTreeRoot == null ? getBausteinSearchFolderRoot()
                                : mSearchTreeRoot, null, ipRules,
                        getDocument().getSingletons(
                                caret.getDocumentPosition()));
            } catch (OperationFailedException e) {
                mException = e;
            } catch (ProviderException e) {
                mException = new OperationFailedException(e);
            }
            if (mSearchTreeRoot != null) {
                // Ordnerstruktur aufgeklappt?
                mBausteinSearchDialog.setSearchTreeVisible(true);
            }
            if (mBausteinSearchDialog.execute() == 1) {
                mResult = mBausteinSearchDialog.getResult();
            }
        }

        IResourceInfoList getResult() {
            return mResult;
        }

        OperationFailedException getException() {
            return mException;
        }
    }

    private static class EModelLine implements ModelLine {
        private final String mModelName;
        private final String[] mArgs;

        public EModelLine(String value) {
            int idx = value.indexOf(';');
            if (idx >= 0) {
                mModelName = value.substring(0, idx);
                ArrayList<String> args = new ArrayList<String>();
                // Splits "name;arg1;arg2" at every ';'. For "a;b;c" the model is "a" and the
                // arguments are ["b", "c"]. Empty pieces are kept: "a;;b" gives ["", "b"] and "a;"
                // gives [""].
                for (int next = value.indexOf(';', idx + 1); next > -1; next = value
                        .indexOf(';', idx + 1)) {
                    args.add(value.substring(idx + 1, next));
                    idx = next;
                }
                // Always true, because idx is the position of a ';' inside value. The text after
                // the last ';' is therefore always added, even when it is empty.
                if (idx < value.length()) {
                    args.add(value.substring(idx + 1));
                }
                mArgs = args.toArray(new String[args.size()]);
            } else {
                mModelName = value;
                mArgs = new String[0];
            }
        }

        @Override
        public Object[] getArguments() throws JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentTransportedException {
            // Returns a copy so callers cannot change this line's arguments. All setters throw, so
            // the line is a read-only snapshot.
            return (Object[]) mArgs.clone();
        }

        @Override
        public Object getArguments(int index) throws IndexOutOfBoundsException,
                JobTerminatedException, DocumentClosedException,
                MTextInstanceClosedException, DocumentTransportedException {
            return mArgs[index];
        }

        @Override
        public String getModelName() throws JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentTransportedException {
            return mModelName;
        }

        @Override
        public void setArguments(Object[] arguments)
                throws DocumentReadOnlyException, JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentSignedException, DocumentEditedException,
                DocumentTransportedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setArguments(int index, Object[] arguments)
                throws JobTerminatedException, IndexOutOfBoundsException,
                DocumentReadOnlyException, DocumentClosedException,
                MTextInstanceClosedException, DocumentEditedException,
                DocumentSignedException, DocumentTransportedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setModelName(String name) throws JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentReadOnlyException, IllegalArgumentException,
                DocumentSignedException, DocumentEditedException,
                DocumentTransportedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer(mModelName);
            for (int i = 0; i < mArgs.length; i++) {
                result.append(';');
                result.append(mArgs[i]);
            }
            return result.toString();
        }
    }

    private class EContext extends WindowContext implements EditorContext {
        private final DocumentName mDocumentName;
        private final BlockClose mBlockClose;
        private Boolean mCloseScheduled;

        public EContext(DocumentName documentName, BlockClose blockClose) {
            mDocumentName = documentName;
            mBlockClose = blockClose;
        }

        @Override
        public Configuration getConfiguration() {
            return getApiConfiguration();
        }

        @Override
        public DocumentName getDocumentName() {
            return mDocumentName;
        }

        @Override
        public boolean isModified() {
            return getDocument().isModified();
        }

        @Override
        public boolean isReadOnly() {
            return getDocument().isProtected();
        }

        @Override
        public DataProvider getDataProvider(String name) {
            return getDocument().getDataProvider(name);
        }

        @Override
        public Iterator<KeyValuePair> getKeys() {
            return getDocument().getKeys();
        }

        @Override
        public void exportDocument(OutputStream result) throws IOException,
                OperationFailedException {
            exportDocument(ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, result);
        }

        private void exportDocument(ExportFileFormat format, OutputStream result)
                throws IOException, OperationFailedException {
            try {
                performExport(new ExportFileInformation(result, format, null), false);
            } catch (OperationFailedException e) {
                Throwable reason = e.getCause();
                if (reason instanceof IOException) {
                    throw (IOException)reason;
                }
                throw e;
            }
        }

        @Override
        public void exportDocument(ExportFormat format, OutputStream result)
                throws IOException, OperationFailedException {
            // Formats other than these two write nothing and raise no error.
            switch (format) {
            case MTEXT_COMPOUND_DOCUMENT:
                exportDocument(ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, result);
                break;

            case PDF:
                exportDocument(ExportFileFormat.PDF, result);
                break;

            default:
                break;
            }

        }

        @Override
        public Iterator<String> getDataProviderNames() {
            DataProviderManager manager = getDocument()
                    .getDataProviderManager();
            RootDataProvider root = manager.getRoot();
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < root.count(); i++) {
                DataProvider dataProvider = root.get(i);
                // Local data providers are left out; only the names of the other top-level
                // providers are listed.
                if (!(dataProvider instanceof LocalDataProvider)) {
                    result.add(dataProvider.getName());
                }
            }
            // The iterator is read-only; remove() throws UnsupportedOperationException.
            return Collections.unmodifiableList(result).iterator();
        }

        @Override
        public Iterator<ModelLine> getModelLines() {
            ArrayList<ModelLine> result = new ArrayList<ModelLine>();
            List<ModelStartMark> values = getDocument().getModels();
            int cnt = values.size();
            for (int i = 0; i < cnt; i++) {
                ModelStartMark model = values.get(i);
                // Models inserted implicitly are not reported, so callers see only the model lines
                // that were requested.
                if (!model.isImplicitlyInserted()) {
                    result.add(new EModelLine(model.getModelLine()));
                }
            }
            return Collections.unmodifiableList(result).iterator();
        }

        @Override
        public void focusEditor() {
            Editor.this.setFocus();
        }

        @Override
        public void closeEditor(boolean showDialog)
                throws OperationFailedException {
            // PERFORM closes now unless the editor is explaining. POSTPONE only records the
            // request for fireCloseEvent. IGNORE drops it.
            switch (mBlockClose) {
            case PERFORM:
                if (!Editor.this.isExplaining()) {
                    Editor.this.close(showDialog);
                }
                break;
            case POSTPONE:
                mCloseScheduled = Boolean.valueOf(showDialog);
                break;
            default:
                break;
            }
        }

        @Override
        public boolean closeWindow(boolean checkSaveChanges)
                throws OperationFailedException {
            switch (mBlockClose) {
            case PERFORM:
                return super.closeWindow(checkSaveChanges);
            case POSTPONE:
                // Reports success although the window is not closed yet. The close happens later
                // through fireCloseEvent, which calls close() with this flag, not closeWindow().
                mCloseScheduled = Boolean.valueOf(checkSaveChanges);
                return true;
            default:
                return false;
            }
        }

        @Override
        protected boolean canClose() {
            return !Editor.this.isExplaining();
        }

        @Override
        public boolean isExplaining() {
            return Editor.this.isExplaining();
        }

        /**
         * Does nothing unless a close was postponed. invokeLater runs the close on the event
         * thread after the current callback has returned. A failure there is only logged, because
         * there is no caller left to receive it.
         */
        void fireCloseEvent() {
            if (mCloseScheduled != null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Editor.this.close(mCloseScheduled.booleanValue());
                        } catch (OperationFailedException e) {
                            Debug.reportException(
                                    "Failed to close the window from a callback",
                                    e);
                        }
                    }
                });
            }
        }
    }
  
  /**
   * Save procedure used by the auto save mechanism.
   *
   */
  private class AutoSaveRunnable implements Runnable
  {
    /**
     * Runs on the event dispatch thread. It skips the save rather than failing whenever the
     * document is not in a state to be saved.
     */
    public void run()
    {
      Document doc = Editor.this.getDocument();
      
      if (doc == null)
        return;
      
      // A new document that has no edited file yet is not auto saved. It stays unsaved until it
      // gets a name.
      if (mEditedFile == null && doc.getName().isNewDocumentName())
        return;
      
      // No save happens while the editor or the document is updating, or while in MLE mode.
      // Otherwise an intermediate state could be written.
      if (isMleMode() || isUpdating() || doc.isUpdating())
        return;
      
      // Goes through safePerformAction with no extra data, the same path as an explicit save
      // action.
      safePerformAction(EditorAction.SAVE, null);
    }
  }
  
 
  /**
   * Keeps the information about the current state of actions. The returned 
   * values are used to enable or disable actions.
   * 
   *
   */
  private class ActionState
  {
    /** Indicates whether the cursor is inside a table. */
    private Boolean mInsideTable = null;
    /** Indicates whether editing a table is allowed. */
    private Boolean mAllowEditTable = null;
    /** Indicates whether the font may be changed. */
    private Boolean mMayChangeFont = null;
    /** Indicates whether the paragraph attributes may be changed. */
    private MaySetParagraph mMaySetParagraph = null;
    /** Combination of the insert flags last applied. */
    private Integer mMayInsert = null;
    /** Indicates whether launching an insert model dialog is allowed. */
    private Boolean mMayInsertModel = null;
    /** Current bullet type. */
    private BulletType mBulletType = null;
    /** Current paragraph alignment. */
    private ParagraphAlign mAlign = null;
    /** The cursor is inside a model text that may be resolved. */
    private Boolean mMayResolveCurrentModel = null;
    /** The cursor is inside a model text that may be deleted. */
    private Boolean mMayDeleteCurrentModel = null;
    /** The cursor is on a variable that can be resolved. */
    private Boolean mMayResolveVariable = null;
    /** Indicates whether some text is selected that can be copied. */
    private Boolean mMayCopySelection = null;
    /** Indicates whether the cursor is on an image or an attachment. */
    private ImageType mInsideImage = null;
    /** Indicates whether saving is allowed in the current mode. */
    private Boolean mMaySave = null;
    /** Indicates the cursor is on a paragraph with a numbering. */
    private Boolean mInsideNumberedParagraph = null;
    /** Indicates whether the cursor is after a numbered paragraph. */
    private Boolean mAfterNumberedParagraph = null;
    /** Indicates the current selection for if/if not case correction. */
    private Boolean mNoCaseCorrection = null;
    /** Indicates whether attributes, i.e. values of fields, on a document may be changed. */
    private Boolean mMayChangeAttributes = null;
    
    /**
     * Updates the actions depending on whether saving is allowed or not.
     * 
     * @param maySave <code>true</code> if saving is allowed.
     */
    void maySave(boolean maySave)
    {
      // Every field of ActionState starts as null, meaning "never applied". The first call
      // therefore always pushes the state to the UI, and later calls touch the actions only when
      // the value changes.
      if (mMaySave == null || mMaySave != maySave)
      {
        enableAction(EditorAction.SAVE, null, maySave);
        mMaySave = maySave;
      }
    }
    
    void insideTable(boolean insideTable, boolean allowEdit, boolean allowMerge)
    {
      // The cache key is insideTable and allowEdit only. allowMerge is left out, which is why the
      // merge action is enabled after this block on every call.
      if (mInsideTable == null || mInsideTable != insideTable || mAllowEditTable == null || mAllowEditTable != allowEdit)
      {
        enableAction(EditorAction.DELETE_TABLE, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_DELETE_ROW, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_ROW, Boolean.TRUE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_ROW, Boolean.FALSE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_DELETE_COLUMN, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.TRUE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.FALSE, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_CELL_BORDERS_DIALOG, null, insideTable && allowEdit);
        enableAction(EditorAction.TABLE_SPLIT_CELL, null, insideTable && allowEdit);
        
        // Visibility follows insideTable alone. Table actions stay visible inside a table even
        // when editing it is not allowed, and then they are only disabled.
        showAction(EditorAction.DELETE_TABLE, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_DELETE_ROW, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_ROW, Boolean.TRUE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_ROW, Boolean.FALSE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_DELETE_COLUMN, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.TRUE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.FALSE, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_CELL_BORDERS_DIALOG, null, ActionDependentComponents.ALL, insideTable);
        // Merge is shown here together with the other table actions, but its enable state is set
        // below.
        showAction(EditorAction.TABLE_MERGE_CELLS, null, ActionDependentComponents.ALL, insideTable);
        showAction(EditorAction.TABLE_SPLIT_CELL, null, ActionDependentComponents.ALL, insideTable);
        
        showToolbar(ToolbarEnum.TABLE_TOOLBAR, insideTable);
        
        mInsideTable = insideTable;
        mAllowEditTable = allowEdit;
      }

      // Re-evaluated on every call, because the merge possibility depends on the current cell
      // selection and not only on the cached flags.
      enableAction(EditorAction.TABLE_MERGE_CELLS, null, insideTable && allowMerge && allowEdit);
    }
    
    void mayChangeFont(boolean mayChangeFont)
    {
      if (mMayChangeFont == null || (mMayChangeFont == true) != mayChangeFont)
      {
        enableAction(EditorAction.FONT_BOLD, null, mayChangeFont); 
        enableAction(EditorAction.FONT_ITALIC, null, mayChangeFont); 
        enableAction(EditorAction.FONT_REVERSED, null, mayChangeFont); 
        enableAction(EditorAction.FONT_UNDERLINED, null, mayChangeFont);
        enableAction(EditorAction.FONT_STRIKEOUT, null, mayChangeFont);
        enableAction(EditorAction.FONT_SUPERSCRIPT, null, mayChangeFont);
        enableAction(EditorAction.FONT_SUBSCRIPT, null, mayChangeFont);
        enableAction(EditorAction.FONT_BOOKMARK, null, mayChangeFont);
        enableAction(EditorAction.FONT_DIALOG, null, mayChangeFont);
        enableAction(EditorAction.FONT_NAME, null, mayChangeFont);
        enableAction(EditorAction.FONT_SIZE, null, mayChangeFont);

        mMayChangeFont = mayChangeFont;
      }
    }
    
    /**
     * If not already done updates the action for paragraph settings.
     * 
     * @param maySetParagraph paragraph attributes may be changed.
     * @param mayCreateSections sections may be created.
     */
    void maySetParagraph(boolean maySetParagraph, boolean mayCreateSections)
    {
      // The two flags collapse into one value. When maySetParagraph is false, mayCreateSections is
      // irrelevant and the result is NOTHING, since column setup needs both flags.
      MaySetParagraph value = maySetParagraph ? (mayCreateSections ? MaySetParagraph.ALL : MaySetParagraph.PARAGRAPH) : MaySetParagraph.NOTHING;
      
      if (mMaySetParagraph == null || mMaySetParagraph != value)
      {
        enableAction(EditorAction.ALIGNMENT_LEFT, null, maySetParagraph);
        enableAction(EditorAction.ALIGNMENT_CENTERED, null, maySetParagraph);
        enableAction(EditorAction.ALIGNMENT_JUSTIFY, null, maySetParagraph);
        enableAction(EditorAction.ALIGNMENT_RIGHT, null, maySetParagraph);
        enableAction(EditorAction.PARAGRAPH_SETTINGS_DIALOG, null, maySetParagraph);
        enableAction(EditorAction.BULLET_SETTINGS_DIALOG, null, maySetParagraph);
        enableAction(EditorAction.COLUMN_SETUP_DIALOG, null, maySetParagraph && mayCreateSections);
        enableAction(EditorAction.HYPHENATION_LANGUAGE, null, maySetParagraph);
        enableAction(EditorAction.STYLE, null, maySetParagraph);

        // The ruler is a component rather than an action, so it is switched directly.
        getHorizontalRuler().setEnabled(maySetParagraph);
        
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.BULLET, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.NUMBER, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.LETTER, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.ROMAN, maySetParagraph);
        enableAction(EditorAction.TOGGLE_BULLET, BulletType.MULTILEVEL, maySetParagraph);
        
        enableAction(EditorAction.INC_INDENT, null, maySetParagraph);
        enableAction(EditorAction.DEC_INDENT, null, maySetParagraph);
        
        mMaySetParagraph = value;
      }
    }
    
    /**
     * If not already done updates the actions for insert operations.
     * 
     * @param mayInsert inserting is allowed.
     * @param insideTable the cursor is inside a table.
     * @param mayInsertAttachment inserting attachments is allowed.
     * @param mayEmbedFile embedding files is allowed.
     */
    void mayInsert(boolean mayInsert, boolean insideTable, boolean mayInsertAttachment, boolean mayEmbedFile)
    {
      // Packs the four flags into a bit set so that one cached Integer can detect a change in any
      // of them. Example: mayInsert and mayInsertAttachment give 1 + 4 = 5; adding insideTable
      // gives 7.
      int ins = 0;
      
      if (mayInsert) ins += 1;
      if (insideTable) ins += 2;
      if (mayInsertAttachment) ins += 4;
      if (mayEmbedFile) ins += 8;
      
      if (mMayInsert == null || mMayInsert != ins)
      {
        enableAction(EditorAction.INSERT_FIELD, null, mayInsert);
        // Tables cannot be inserted into a table, so both table insert actions also need the
        // cursor to be outside one.
        enableAction(EditorAction.INSERT_TABLE, null, mayInsert && !insideTable);
        enableAction(EditorAction.INSERT_TABLE_DIALOG, null, mayInsert && !insideTable);
        enableAction(EditorAction.INSERT_IMAGE_DIALOG, null, mayInsert);
        enableAction(EditorAction.INSERT_IMAGE_FILE, null, mayInsert && mayEmbedFile);
        enableAction(EditorAction.INSERT_INLINE_IMAGE_DIALOG, null, mayInsert);
        enableAction(EditorAction.INSERT_INLINE_IMAGE_FILE, null, mayInsert && mayEmbedFile);
        // Attachment actions depend on mayInsertAttachment and not on mayInsert. Actions that take
        // a file from disk additionally need mayEmbedFile.
        enableAction(EditorAction.INSERT_ATTACHMENT_DIALOG, null, mayInsertAttachment);
        enableAction(EditorAction.INSERT_ATTACHMENT_FILE, null, mayInsertAttachment && mayEmbedFile);
        enableAction(EditorAction.INSERT_ATTACHMENT_SERVICE_DIALOG, null, mayInsertAttachment && mayEmbedFile);
        enableAction(EditorAction.INSERT_PAGEBREAK, null, mayInsert);
        enableAction(EditorAction.INSERT_FIELD, null, mayInsert);
        enableAction(EditorAction.INSERT_HYPERLINK, null, mayInsert);
        enableAction(EditorAction.SYMBOL_DIALOG, null, mayInsert);
        enableAction(EditorAction.PASTE, null, mayInsert);
        enableAction(EditorAction.PASTE_AS_TEXT, null, mayInsert);
        enableAction(EditorAction.PASTE_AS_FORMATED, null, mayInsert);
        // Favourite insertion also needs the favourites option to be enabled.
        enableAction(EditorAction.INSERT_FAVOURITE, null, mayInsert && mOptions.isFavouritesEnabled());
        enableAction(EditorAction.INSERT_FAVOURITE_DIALOG, null, mayInsert && mOptions.isFavouritesEnabled());
        enableAction(EditorAction.INSERT_HYPHENATION_MARK, null, mayInsert);
        enableAction(EditorAction.INSERT_NOHYPHENATION_MARK, null, mayInsert);
        enableAction(EditorAction.INSERT_PROTECTED_BLANK, null, mayInsert);
        enableAction(EditorAction.TOGGLE_NO_CASECORRECTION_MARK, null, mayInsert);
        
        mMayInsert = ins;
      }
    }
    
    void mayInsertModel(boolean mayInsertModel)
    {
      if (mMayInsertModel == null || mMayInsertModel != mayInsertModel)
      {
        enableAction(EditorAction.INSERT_MODEL_DIALOG, null, mayInsertModel);
        enableAction(EditorAction.INSERT_MODELS, null, mayInsertModel);
        
        mMayInsertModel = mayInsertModel;
      }
    }
    
    void mayDeleteCurrentModel(boolean mayDeleteCurrentModel)
    {
      if (mMayDeleteCurrentModel == null || mMayDeleteCurrentModel != mayDeleteCurrentModel)
      {
        enableAction(EditorAction.DELETE_CURRENT_MODEL, null, mayDeleteCurrentModel);
        // The duplicate actions share the delete permission, so all three appear and disappear
        // together.
        enableAction(EditorAction.DUPLICATE_IN_DOCUMENT_STRUCTURE, null, mayDeleteCurrentModel);
        enableAction(EditorAction.DUPLICATE_CURRENT, null, mayDeleteCurrentModel);
        
        showAction(EditorAction.DUPLICATE_CURRENT, null, ActionDependentComponents.ALL, mayDeleteCurrentModel);
        showAction(EditorAction.DELETE_CURRENT_MODEL, null, ActionDependentComponents.ALL, mayDeleteCurrentModel);
        
        mMayDeleteCurrentModel = mayDeleteCurrentModel;
      }
    }

    void mayResolveCurrentModel(boolean mayResolveCurrentModel)
    {
      if (mMayResolveCurrentModel == null || mMayResolveCurrentModel != mayResolveCurrentModel)
      {
        enableAction(EditorAction.RESOLVE_CURRENT, null, mayResolveCurrentModel);
        enableAction(EditorAction.RESOLVE_ALL_CURRENT, null, mayResolveCurrentModel);
        showAction(EditorAction.RESOLVE_CURRENT, null, ActionDependentComponents.ALL, mayResolveCurrentModel);
        showAction(EditorAction.RESOLVE_ALL_CURRENT, null, ActionDependentComponents.ALL, mayResolveCurrentModel);
        
        mMayResolveCurrentModel = mayResolveCurrentModel;
      }
    }

    void mayResolveVariable(boolean mayResolveVariable)
    {
      if (mMayResolveVariable == null || mMayResolveVariable != mayResolveVariable)
      {
        enableAction(EditorAction.RESOLVE_VARIABLE, null, mayResolveVariable);
        showAction(EditorAction.RESOLVE_VARIABLE, null, ActionDependentComponents.ALL, mayResolveVariable);
        
        mMayResolveVariable = mayResolveVariable;
      }
    }

    /**
     * Updates the enable state of actions that change attributes of a document, i.e. the value of a field.
     * 
     * @param mayChangeAttributes <code>true</code> if attributes may be changed.
     */
    void mayChangeAttributes(boolean mayChangeAttributes)
    {
      if (mMayChangeAttributes == null || mMayChangeAttributes != mayChangeAttributes)
      {
        enableAction(EditorAction.SPELL_SUGGESTION, null, mayChangeAttributes);
        enableAction(EditorAction.INSERT_NAMED_BOOKMARK, null, mayChangeAttributes);
        
        mMayChangeAttributes = mayChangeAttributes;
      }
    }

    /**
     * Sets the selected bullet type.
     * @param bulletType the bullet type to set.
     */
    void selectBullet(BulletType bulletType)
    {
      // A null bullet type is stored as null. Every later call with null therefore applies the
      // selection again.
      if (mBulletType == null || !mBulletType.equals(bulletType))
      {
        Document document = getDocument();
        // Each toolbar button is selected when the bullet type configured for it in this document
        // is the current one. A button need not map to its own BulletType.
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.BULLET, BulletStyleUtil.getConfiguredButtonType(BulletType.BULLET, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.NUMBER, BulletStyleUtil.getConfiguredButtonType(BulletType.NUMBER, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.LETTER, BulletStyleUtil.getConfiguredButtonType(BulletType.LETTER, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.ROMAN, BulletStyleUtil.getConfiguredButtonType(BulletType.ROMAN, document) == bulletType);
        selectAction(EditorAction.TOGGLE_BULLET, BulletType.MULTILEVEL, BulletStyleUtil.getConfiguredButtonType(BulletType.MULTILEVEL, document) == bulletType);
        
        mBulletType = bulletType;
      }
    }
    
    /**
     * Sets the selected constant for proofing/case correction depending on the 
     * specified value.
     * 
     * @param value the value of the selection.
     */
    void selectNoCaseCorrection(boolean value)
    {
      if (mNoCaseCorrection == null || mNoCaseCorrection != value)
      {
        selectAction(EditorAction.TOGGLE_NO_CASECORRECTION_MARK, null, value);
        mNoCaseCorrection = value;
      }
    }
    
    /**
     * Updates the tool bar with the current alignment.
     * 
     * @param align the current alignment.
     */
    void selectAlign(ParagraphAlign align)
    {
      // As with bullets, a null alignment deselects all four buttons and is applied again on each
      // call.
      if (mAlign == null || !mAlign.equals(align))
      {
        selectAction(EditorAction.ALIGNMENT_LEFT, null, ParagraphAlign.ALIGN_LEFT.equals(align));
        selectAction(EditorAction.ALIGNMENT_CENTERED, null, ParagraphAlign.ALIGN_CENTER.equals(align));
        selectAction(EditorAction.ALIGNMENT_JUSTIFY, null, ParagraphAlign.ALIGN_JUSTIFY.equals(align));
        selectAction(EditorAction.ALIGNMENT_RIGHT, null, ParagraphAlign.ALIGN_RIGHT.equals(align));
        
        mAlign = align;
      }
    }

    void mayCopySelection(boolean value)
    {
      if (mMayCopySelection == null || mMayCopySelection != value)
      {
        enableAction(EditorAction.COPY, null, value);
        enableAction(EditorAction.FAVOURITE_FROM_SELECTION_DIALOG, null, value && mOptions.isFavouritesEnabled());
        
        mMayCopySelection = value;
      }
    }

    void insideImage(ImageType value)
    {
      // value is dereferenced here, so it must not be null; NONE stands for "not on an image".
      if (mInsideImage == null || !value.equals(mInsideImage))
      {
        enableAction(EditorAction.SETUP_IMAGE_DIALOG, null, ImageType.IMAGE.equals(value));
        enableAction(EditorAction.ATTACHMENT_DIALOG, null, ImageType.ATTACHMENT.equals(value));
        showAction(EditorAction.ATTACHMENT_DIALOG, null, ActionDependentComponents.ALL, ImageType.ATTACHMENT.equals(value));
        
        // Each attachment service has its own dialog action, keyed by the service. All of them
        // follow the attachment state.
        for (AttachmentServiceProvider service : getUI().getAttachmentServices())
          enableAction(EditorAction.ATTACHMENT_SERVICE_DIALOG, service, ImageType.ATTACHMENT.equals(value));
        
        mInsideImage = value;
      }
    }
    
    void insideNumberedParagraph(boolean value)
    {
      if (mInsideNumberedParagraph == null || mInsideNumberedParagraph != value)
      {
        enableAction(EditorAction.TOGGLE_RESTART_NUMBERING, null, value);
        showAction(EditorAction.TOGGLE_RESTART_NUMBERING, null, ActionDependentComponents.ALL, value);
        
        mInsideNumberedParagraph = value;
      }
    }
    
    void selectResetNumbering(boolean value)
    {
      // Not cached. The selection is applied on every call.
      selectAction(EditorAction.TOGGLE_RESTART_NUMBERING, null, value);
    }
    
    /**
     * Enables continuing the numbering of a preceding numbered paragraph. The action is hidden
     * when there is none.
     */
    void afterNumberedParagraph(boolean value)
    {
      if (mAfterNumberedParagraph == null || mAfterNumberedParagraph != value)
      {
        enableAction(EditorAction.CONTINUE_PREVIOUS_NUMBERING, null, value);
        showAction(EditorAction.CONTINUE_PREVIOUS_NUMBERING, null, ActionDependentComponents.ALL, value);
        
        mAfterNumberedParagraph = value;
      }
    }
  }
}
