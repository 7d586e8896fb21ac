package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mspell.DefaultDictionaryProvider;
import de.dorrevia.mspell.DictionaryNotFoundException;
import de.dorrevia.mspell.DictionaryProvider;
import de.dorrevia.mspell.MSpell;
import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mspell.MSpellFactory;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.client.TemplateSelectionExtensionServiceProvider;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider;
import de.dorrevia.mtext.config.AutoCorrectionConfiguration;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.project.ModelSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.domdiff.DOMDiffUtil;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.java2d.Java2DFontManager;
import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.FOPPreview;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.PreviewReaderException;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.ui.datamapping.DataMappingProvider;
import de.dorrevia.mtext.editor.ui.datamapping.DataMappingResult;
import de.dorrevia.mtext.editor.ui.datamapping.IDataMappingUI;
import de.dorrevia.mtext.editor.ui.dialog.IInputDialog;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.HyphenationMarkHyphenationEngine;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.config.ResourceProviderAutoCorrectionConfigurationProvider;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRenderer;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.statics.ImagePreloaderStaticSection;
import de.dorrevia.mtext.render.IPreviewRenderer;
import de.dorrevia.mtext.render.PreviewDocumentHandler;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.runtime.SystemEnvironment;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.DorreViaContext;
import de.dorrevia.mtext.util.options.DorreViaContextException;
import de.dorrevia.mtext.util.options.Option;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.mtext.util.options.PropertyFileOptionStorage;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.fop.afp.util.CharsetTool;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.util.DelegatingContentHandler;
import org.xml.sax.SAXException;

public abstract class UI extends UIHolder {

	/**
	 * Key of the sub-storage, under the UI option storage, that holds the printer list options;
	 * internalGetPrinterOptions loads from it and storePrinterOptions writes to it, so both must
	 * use this same key.
	 */
	private final static String PRINTERS_OPTION_SUBSTORAGE = "printers";

	private final static String ERROR_MSPELL_INIT_UNKNOWN_ERROR = "Unable to initialize MSpell.";

	private final static String ERROR_PROVIDER_NOT_SET = "Unable to create new folder on server. Server side provider not set.";

	private final static String ERROR_LOAD_DESTINATION_PREVIEW = "Formatter configuration doesn't contain destination 'preview', using default values.";

	//the prefix for the M/TEXT CS configuration file (properties)
	public final static String MTEXT_CS_PROPERTY_FILE_PREFIX = "mtext.cs";
	
	/**
	 * Procedure interpret type that the constructor registers and that executeMTextProcedure
	 * passes on; getProcedureInterpret looks factories up by exactly this string.
	 */
	public final static String MTEXT_PROCEDURE_TYPE = "mtext";

	static final String MTEXT_XCOM_SECTION = "XCOM";

	/**
	 * Holds the same value as MTEXT_XCOM_SECTION.
	 */
	static final String MTEXT_PROCEDURE_SECTION = "XCOM";
	
	static final String MTEXT_PROCEDURE_GROUP = "EXEC";

	/**
	 * Built once in the static block from the section and group names, each preceded by a
	 * backslash; it stays null if FolderName rejects the name, because that exception is only
	 * reported.
	 */
	static final FolderName MTEXT_PROCEDURE_FOLDERNAME;

	//the name of the logger used during the initialization
	static String LOGGER_NAME;

	static {
		// Starting from null lets the final field be assigned exactly once after the try, whether
		// or not the FolderName constructor throws.
		FolderName folderName = null;
		try {
			folderName = new FolderName("\\"
					+ MTEXT_XCOM_SECTION + "\\"
					+ MTEXT_PROCEDURE_GROUP);
		} catch (InvalidFolderNameException e) {
			Debug.reportException("Invalid Folder Name", e);
		}

		MTEXT_PROCEDURE_FOLDERNAME = folderName;
		// Debug is initialised with this logger name when the class loads, before any constructor
		// runs, so the version messages logged by the constructor already go to this logger.
		LOGGER_NAME = "MTextClient";
		Debug.init(LOGGER_NAME);
	}

	//the ui options for this user
	private volatile UIOptions mUIOptions;

	/**
	 * Built lazily with double-checked locking in internalGetPrinterOptions; volatile makes the
	 * instance, once published, visible fully loaded to other threads.
	 */
	private volatile PrinterListConfigurationOptions mPrinterOptions;

	//the resource requirements, initialize to the empty set
	private ResourceRequirements mResourceRequirements = new ResourceRequirements(
			null);

	/**
	 * Position of mCurrentWindow in mWindowList, or -1 when no window has focus; the window-list
	 * listener keeps both fields in step, and focusNextWindow and focusPrevWindow step from this
	 * index.
	 */
	private int mCurrentWindowIndex = -1;

	private IEditorWindow mCurrentWindow;

	//the global editor configuration object
	private EditorConfiguration mConfiguration;

	//the option storage used for the mtext client
	private OptionStorage mOptionStorage;

	/**
	 * Created in getSharedOptionStorage: either a zip file storage or the very same object as
	 * mOptionStorage when no shared file is configured.
	 */
	private OptionStorage mSharedOptionStorage;

	//map used for the image resolving (per mtextclient)
	private final ConcurrentHashMap<MTextClient, BitmapImageResolver> mImageResolvers = new ConcurrentHashMap<>();

	//list used for the image resolving (for check purposes)
	private final List<BitmapImageResolver> mImageResolverList = new ArrayList<>();

	/**
	 * Kept until the barcode engine of the preview destination differs from the one it was built
	 * with; getBarcodeResolver then rebuilds it.
	 */
	private BarcodeImageResolver mBarcodeResolver;

	private WindowList mWindowList;

	/**
	 * When true, closeAllWindows(IEditorWindow, boolean) returns without closing anything.
	 */
	private boolean mInWorkbench;

	/**
	 * Notified on the event dispatch thread each time setFavourites runs.
	 */
	private final List<IFavouritesLoadedListener> mFavouriteListeners = 
		new ArrayList<>();

	/**
	 * Maps a procedure type string to its ProcedureInterpretFactory; the map is untyped, so
	 * getProcedureInterpret casts on read.
	 */
	private HashMap mProcedureInterprets = new HashMap();
	
	/**
	 * Locale and comparator are replaced together in setLocale, so lexical sorting always follows
	 * the current UI locale.
	 */
	private Locale mLocale;

	private Comparator mComparator;

	/**
	 * Monitor for disconnectDocumentDatabase, which cleans up the database provider and detaches
	 * the resource provider factory.
	 */
	private final Object mDocumentDatabaseLock = new Object();

	/**
	 * getNewDocumentName increments this before use, so the first new document is numbered 1, the
	 * second 2, and so on.
	 */
	private int mNewDocumentCounter;

	/**
	 * Password the user last typed into the password dialog of handleStorageException;
	 * prepareDocumentPreview starts its retry parameters from it.
	 */
	private String mCurrentDocumentPassword = ""; //$NON-NLS-1$

	/**
	 * Loaded by getFavourites while holding mFavouriteLoadLock and replaced only through
	 * setFavourites.
	 */
	private FavouriteRootFolder mFavourites;

	private final Object mFavouriteLoadLock = new Object();

	/**
	 * Created by the first addDocumentStorageListener call; while it is null the notify methods do
	 * nothing.
	 */
	private ArrayList mDocumentStorageListeners = null;

	/**
	 * Created by the first addFolderChangeListener call; null means no listener was ever added.
	 */
	private List<IFolderChangeListener> mFolderChangeListeners = null;

	/**
	 * When set, removing the last window from the window list calls shutdown.
	 */
	private boolean mAutoTerminate;

	private DictionaryProvider mSpellDictionaryProvider;

	private boolean mInsideApplet;

	private DialogConfiguration mDialogConfiguration;

	//cache for the default toolbar height (used for the toolbar layout)
	private int mDefaultToolbarRowHeight = java.lang.Integer.MIN_VALUE;

	//the client cache file password 
	private String mClientCachePassword;

	//the mtx writer configuration object
	private MTextDocumentWriter6Configuration mWriterConfiguration;

	/**
	 * Built lazily by getAutoCorrectionConfiguration with double-checked locking on
	 * mAutoCorrectionConfigurationLock; resetFormatterConfiguration sets it back to null.
	 */
	private volatile AutoCorrectionConfiguration mAutoCorrectionConfiguration;

	private final Object mAutoCorrectionConfigurationLock = new Object();

	/**
	 * Built lazily by getAutoCorrectionConfigurationProvider under its own lock; the resource
	 * provider it was built with decides, in mtextClientClosed, whether closing a client resets
	 * the formatter configuration.
	 */
	private volatile ResourceProviderFormatterConfigurationProvider mAutoCorrectionConfigurationProvider;

	private final Object mAutoCorrectionConfigurationProviderLock = new Object();

	/**
	 * Per service interface, the providers found by getExtensionServiceProviders; all access holds
	 * this map's monitor.
	 */
	private final HashMap<Class<?>, List<?>> mExtensionProviders = new HashMap<Class<?>, List<?>>();

	private ServiceLoader<ImportFilterProvider> mImportFilterProviders;

	/**
	 * Typed as Iterable rather than ServiceLoader so addExportFilterProviders can replace it with
	 * a plain list.
	 */
	private Iterable<ExportFilterProvider> mExportFilterProviders;

	/**
	 * When set, favourites are persisted through this external storage and the shared-option
	 * locking methods do nothing.
	 */
	private FavouritesPersistence mFavouritesStorage;

	private ServiceLoader<TemplateSelectionExtensionServiceProvider> mTemplateSelectionExtensionProviders;

	private ServiceLoader<InplaceEditorFactory> mInplaceEditorFactories;

	//attachment service providers
	private ServiceLoader<AttachmentServiceProvider> mAttachmentServices;

	/**
	 * Created lazily by getFormatterFactory and dropped by resetFormatterConfiguration, so the
	 * next request rebuilds it with the fresh configuration.
	 */
	private MTextFormatterFactory mFormatterFactory;
	
	/**
	 * Created lazily by getDatabaseProvider and cleared by disconnectDocumentDatabase.
	 */
	private DerbyDocumentDatabaseProvider mDocumentDatabaseProvider;

	/**
	 * Logs the editor version at two debug levels, captures the JVM default locale and its
	 * comparator, creates the window list with the focus-tracking listener, and registers the
	 * built-in procedure interpret.
	 */
	UI() {
		
		Debug.message("M/TEXT Editor " + Editor.getImplementationVersion(), 4); //$NON-NLS-1$
		
		Debug.message("M/TEXT Editor " + Editor.getImplementationVersion(), 0);
		
		mLocale = Locale.getDefault();
		mComparator = createComparator(mLocale);
		mClientCachePassword = "";

		mWindowList = new WindowList();
		// The listener is attached before any window is registered, so every focus and removal
		// event updates mCurrentWindow and mCurrentWindowIndex.
		mWindowList.addWindowListListener(getWindowListener());

		registerProcedureInterpret(MTEXT_PROCEDURE_TYPE, new MTextProcedureInterpretFactory());
	}

	/**
	 * Compares arbitrary objects by their toString value with a Collator for the given locale, so
	 * lists are ordered by the language's rules rather than by the raw UTF-16 code units
	 * String.compareTo uses.
	 */
	private Comparator createComparator(Locale locale) {
		final Collator collator = Collator.getInstance(locale);
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				return collator.compare(o1.toString(), o2.toString());
			}
		};
	}

	abstract Localizator getLocalizator();

	/**
	 * Retrieve the initial context object.
	 * 
	 * @return The callers application context, or <code>null</code> when a
	 *         required configuration cannot be read.
	 */
	private IContext getContext() {
		// Returns a new context when it can be built; on failure the resource requirements decide
		// between null (failure reported) and an empty context (failure only logged).
		try {
			return new DorreViaContext();
		} catch (DorreViaContextException e) {
			// With the INI configuration required, returning null makes getConfiguration keep its
			// defaults without reading any context.
			if (getResourceRequirements().isRequiredINIConfiguration()) {
				Debug.reportException("Cannot read the configuration from serie_m.ini", //$NON-NLS-1$
						e);
				return null;
			} else
				Debug
						.message(
								"Cannot read the configuration from serie_m.ini, default configuration will be used instead.", //$NON-NLS-1$
								3);
		} catch (NoClassDefFoundError e) {
			if (getResourceRequirements().isRequiredComponents()) {
				Debug
						.reportException(
								"Cannot read the configuration. Context component not found. ", //$NON-NLS-1$
								e);
				return null;
			} else
				Debug
						.message(
								"Cannot read the configuration from serie_m.ini, default configuration will be used instead.", //$NON-NLS-1$
								3);
		}
		// Reached only after a tolerated failure; the empty context lets callers read their
		// configuration and fall back to defaults.
		return new EmptyContext();
	}

	public String formatMessage(String messageId) {
		return getLocalizator().getString(messageId);
	}

	public String formatMessage(String messageId, Object[] params) {
		// The parameterised form passes true to getString and then lets MessageFormat fill the
		// placeholders; for example a pattern "Document {0} not found" with the parameter "A"
		// gives "Document A not found".
		return MessageFormat.format(getLocalizator().getString(messageId, true),
				params);
	}

	public String formatMessage(String messageId, Object param) {
		// Wraps the single parameter in a one-element array; a null parameter becomes an array
		// holding null, not an empty array.
		return formatMessage(messageId, new Object[] { param });
	}

	private WindowListListener getWindowListener() {
		return new WindowListListener() {

			public void windowAdded(WindowList sender, IEditorWindow window) {
			}

			// When the focused window goes, focus state is cleared; otherwise the index is looked
			// up again because removal shifts positions, e.g. a focused window at index 3 moves to
			// 2 when window 1 is removed.
			public void windowRemoved(WindowList sender, IEditorWindow window) {
				if (window.equals(mCurrentWindow)) {
					mCurrentWindow = null;
					mCurrentWindowIndex = -1;
				} else
					mCurrentWindowIndex = findWindow(mCurrentWindow);

				// With auto-terminate set, closing the last window shuts the UI down.
				if (isAutoTerminate() && getWindowCount() == 0)
					shutdown();
			}

			public void windowUpdated(WindowList sender, IEditorWindow window) {
			}

			public void windowFocused(WindowList sender, IEditorWindow window) {
				// The index is found before the window is stored; an unregistered window gets
				// index -1 while still becoming the current window.
				mCurrentWindowIndex = findWindow(window);
				mCurrentWindow = window;
			}
		};
	}

	/**
	 * Releases holder resources, then the document database, then empties both resolver caches
	 * together under their shared monitor.
	 */
	public void shutdown() {
		release();
		disconnectDocumentDatabase();

		synchronized (mImageResolvers) {
			mImageResolverList.clear();
			mImageResolvers.clear();
		}
	}

	/**
	 * Cleans up and forgets the provider, then passes null as client and factory to the manager;
	 * does nothing when no provider was created.
	 */
	private void disconnectDocumentDatabase() {
		synchronized (mDocumentDatabaseLock) {
			if (mDocumentDatabaseProvider != null) {
				mDocumentDatabaseProvider.cleanup();
				mDocumentDatabaseProvider = null;
				ResourceProviderManager.getInstance().setResourceProviderFactory(null, null);
			}
		}
	}

	public abstract void waitForEditor(Editor editor, DocumentName name,
			boolean contentsChanged) throws OperationFailedException;

	public abstract void waitForWindows(MTextClient mtextClient)
			throws OperationFailedException;

	public abstract void waitForPreview(PreviewWindow previewWindow)
			throws OperationFailedException;

	public abstract PreviewWindow showPreviewWindow(
			ShowWindowConfiguration configuration, DocumentName name,
			IPreview preview, boolean front, MTextClient client)
			throws OperationFailedException;

	public abstract void printDocumentPreview(IPreview preview,
			String printer, boolean skipNewer, boolean showPrinterConfiguration,
			String documentInfo) throws OperationAbortedException,
			OperationFailedException;

	/**
	 * Each call yields a fresh number from the localized NEW_DOCUMENT_NAME pattern, e.g. the third
	 * call formats it with 3. With mayBeChanged true the name is a NewDocumentName, otherwise a
	 * plain DocumentName.
	 */
	public DocumentName getNewDocumentName(FolderName folder,
			boolean mayBeChanged) {
		mNewDocumentCounter++;

		Integer cnt = Integer.valueOf(mNewDocumentCounter);
		return mayBeChanged ? new NewDocumentName(folder, formatMessage(
				"NEW_DOCUMENT_NAME", cnt)) : //$NON-NLS-1$
		new DocumentName(folder, formatMessage("NEW_DOCUMENT_NAME", cnt)); //$NON-NLS-1$
	}

	/**
	 * Runs the data-mapping wizard for a parent window and opens its outcome: a new document built
	 * from the chosen template, a Tonic document in the document list, or an editor loaded from
	 * the wizard's open data. Returns null when the wizard result is non-zero or the Tonic branch
	 * runs.
	 */
	public Editor showDatamappingWizard(IEditorWindow parent, ShowWindowConfiguration config,
			FolderName targetFolder, FolderAccessRights rights, MTextClient client)
			throws OperationFailedException {
		final IDataMappingUI datamappingUI = parent.getDialogFactory().newDatamappingUI(parent.getWindow(),
				getOptionStorage(), parent.getMTextClient());
		DataMappingProvider prov = new DataMappingProvider(getServerSideProvider(client), getResourceProvider(), null, null);
		// When no target folder is given, the return value of executeWizard is not kept, so result
		// stays 0 and the wizard's outcome is processed as a success.
		int result = 0;
		// Activated resources of the client's server-side provider are reset before the wizard
		// starts.
		resetActivatedResources(client);
		if (targetFolder == null)
			datamappingUI.executeWizard(prov);
		else
			result = datamappingUI.executeWizard(prov, targetFolder);

		DataMappingResult dataMappingResult = datamappingUI.getResult();
		
		if (result == 0) {
			EditorActionOpenData data = dataMappingResult.getEditorActionOpenData();
			SelectionResult selectionResult = dataMappingResult.getSelectionResult();
			IDocumentTemplate template = selectionResult.getTemplate();
			// Without open data the wizard picked a template, so a new document is built from it
			// in the chosen folder and shown with its explain step.
			if (data == null) {
				FolderName folder = dataMappingResult.getFolder();
				Document document = createNewDocumentFromTemplate(folder, parent, selectionResult);
				return showEditorWindowInternal(config, rights, true, document, client);
			}
			else {
				// Tonic templates are not opened in an editor; the parent is cast to
				// DocumentListWindow, so this branch needs the wizard to be started from a
				// document list window. The template title falls back to its simple name when null
				// or empty.
				if (template != null && ResourceType.TONIC_TEMPLATE.equals(template.getResourceType())) {
					FolderName projectName = selectionResult.getProjectName();
					String title = template.getTitle();
					if (title == null || title.isEmpty())
						title = template.getSimpleName();
					((DocumentListWindow)parent).createTonicDoc(projectName, title, 
							data.getContent(), data.getDocumentPropertiesMap());
				}
				else {
					// Any other open data is shown in a new editor window through the open-data
					// overload.
					return showEditorWindowInternal(config, true, data, client);
				}
			}
		}
		return null;
	}

	/**
	 * Runs the data-mapping wizard from an existing editor and loads the result into that editor
	 * instead of opening a new window; the server-side provider comes from the editor itself.
	 */
	public void runDatamappingFromEditor(Editor editor, FolderName targetFolder,
			FolderAccessRights rights) throws OperationFailedException {
		IDataMappingUI datamappingUI = editor.getDialogFactory().newDatamappingUI(editor.getWindow(),
				getOptionStorage(), editor.getMTextClient());
		DataMappingProvider prov = new DataMappingProvider(editor.getServerSideProvider(), getResourceProvider(), null, null);

		int result = 0;
		if (targetFolder == null)
			datamappingUI.executeWizard(prov);
		else
			result = datamappingUI.executeWizard(prov, targetFolder);

		DataMappingResult dataMappingResult = datamappingUI.getResult();
		
		if (result == 0) {
			EditorActionOpenData data = dataMappingResult.getEditorActionOpenData();
			// Open data replaces the editor's content directly; otherwise a new document from the
			// template is set with the given rights. Both paths then run AUTOEXEC and the explain
			// step.
			if (data != null) {
				editor.openDocument(data);
				postShowEditorWindow(editor, true);
			} else {
				FolderName folder = dataMappingResult.getFolder();
				Document document = createNewDocumentFromTemplate(folder, editor, dataMappingResult.getSelectionResult());
				editor.setDocument(document, rights, true);
				postShowEditorWindow(editor, true);
			}
		}
	}

	/**
	 * Builds a new document from the wizard's template selection, or returns null when there is no
	 * selection. The template is loaded from the resource provider by name or, without a name,
	 * synthesised as minimal source text; the empty document is then reloaded from it.
	 */
	Document createNewDocumentFromTemplate(FolderName folderName,
			IEditorWindow parent, SelectionResult selectionResult)
			throws OperationFailedException { 
		if (selectionResult == null)
			return null;
		
		Document result;
		// The project name is both the new document's base and the value of the synthetic .BASE
		// line, where getProjectName is called on it.
		FolderName base = selectionResult.getProjectName();
		result = createEmptyDocument(folderName, parent.getUserInformation(), parent.getMTextClient(), base, true);
		IDocumentResource template;
		DocumentName templateName = selectionResult.getDocumentName();
		if (templateName != null) {
			try {
				// Provider failures are wrapped so callers only see OperationFailedException.
				template = getResourceProvider().loadDocument(templateName, null);
			} catch (ProviderException ex) {
				throw new OperationFailedException(ex);
			}
		} else {
			
			// The synthetic template has a ".BASE <project>" line, an optional font line and a
			// ".PAR" line, each ended with the system line separator.
			StringBuffer text = new StringBuffer();
			text.append(".BASE "); //$NON-NLS-1$
			text.append(base.getProjectName());
			text.append(Constants.getSystemLineSeparator());
			
			GlobalSettings globalSettings = getGlobalSettings(parent.getMTextClient());
			String[] availableEditorFonts = globalSettings.getAvailableEditorFonts();
			// The font line is written only when the global settings list at least one editor
			// font; the first listed font is used.
			if(availableEditorFonts.length > 0) {
				String fontName = availableEditorFonts[0];
				String fontNameUpper;
				Map fontNameAliases = getFontNameAliases(parent.getMTextClient());
				// The alias map is keyed by upper-cased names; if no alias exists the configured
				// name is used, e.g. "Arial" with no "ARIAL" entry stays "Arial". An empty name
				// leaves both values null.
				if (fontName != null && fontName.length() != 0) {
					fontNameUpper = (String) fontNameAliases.get(fontName.toUpperCase());
					if (fontNameUpper == null)
						fontNameUpper = fontName;
				} else {
					fontName = null;
					fontNameUpper = null;
				}
				// Size 12 in black, with the alias in the first two positions and the configured
				// name in the third.
				FontInformation fontInformation = new FontInformation(fontNameUpper, fontNameUpper, fontName, 12, Color.BLACK, null, 0);
				FontData font = getFontManager().getFont(fontInformation);
				text.append(font.toMTextString(0, false));
				text.append(Constants.getSystemLineSeparator());
			}
			
			text.append(".PAR "); //$NON-NLS-1$
			text.append(Constants.getSystemLineSeparator());
			
			DocumentContent textContent;
			try {
				// The text is encoded as UTF-8 and the resource below declares UTF-8 as its
				// charset, so the reader decodes with the matching charset.
				textContent = new DocumentContent(DocumentContentType.MTX,
						text.toString().getBytes("UTF-8"), Compression.NONE);  //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				//should never happen
				throw new OperationFailedException(e);
			}
			
			// In-memory resource named "EmptyTemplate" inside the base project, passing -1 for the
			// two numeric fields, empty text and the current date.
			template = new DocumentResource(ResourceType.DOCUMENT, new DocumentName(base, "EmptyTemplate"), -1, null, "", 
					textContent, "UTF-8", -1, 
					new Date(), null);
		}
		
		try {
			
			MTextDocumentReaderConfiguration config = newReaderConfiguration(parent.getMTextClient());
			MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(getResourceProvider(), 
					null, false, true, null, null, null);
			SourceContent content = new SourceContent(template, getResourceProvider());
			// Embedded objects of the template are read into the document before its text is
			// reloaded.
			result.readEmbeddedObjects(content);
			// reloadDocument collects format problems into this list instead of throwing; -1 and
			// false are passed through as they stand.
			List errors = new ArrayList();
			reader.reloadDocument(result, config, getGlobalSettings(parent.getMTextClient()),
					content.getDocumentContent(), errors, -1, false, null);
			// Errors are shown in a dialog parented on the active window, or with no parent when
			// none is active, and the document is still returned.
			if (!errors.isEmpty()) {
				MTextFormatException[] errorArray = new MTextFormatException[errors.size()];
				for (int i = 0; i < errorArray.length; i++) {
					errorArray[i] = (MTextFormatException) errors.get(i);
				}
				IEditorWindow activeWindow = getActiveWindow();
				IWindow window = null;
				if (activeWindow != null)
					window = activeWindow.getWindow();

				parent.getDialogFactory().showErrorsDialog(window, errorArray);
			}
		} catch (UnsupportedEncodingException ex) {
				throw new OperationFailedException(ex);
		} catch (IOException ex) {
				throw new OperationFailedException(ex);
		}
		return result;
	}

	/**
	 * Builds an unsaved document with the next new-document name, the default font, the client's
	 * global settings and the configured encoding. Clearing the modified flag after inserting the
	 * initial content keeps a fresh document from counting as changed.
	 */
	private Document createEmptyDocument(FolderName folderName,
			DocumentUserInformationProvider documentUser, MTextClient client, FolderName base, boolean newDocument) {
		Document document = new Document(documentUser,
				getNewDocumentName(folderName, newDocument), getFontManager()
						.getFont(getDefaultFont()), getGlobalSettings(client),
				getConfiguration().getEncoding());

		document.insertInitialContent(false);
		document.setModified(false);
		document.setBase(base);
		document.setLocale(getLocale());
		return document;
	}

	/**
	 * Opens an editor on an empty document with no base; the explain step runs only when
	 * selectTemplate is true.
	 */
	public Editor showEditorWindow(DocumentUserInformationProvider documentUser,
			ShowWindowConfiguration configuration, FolderName folder,
			FolderAccessRights accessRights, boolean selectTemplate, boolean newDocument, MTextClient client) throws OperationFailedException {

		Document document = createEmptyDocument(folder, documentUser, client, null, newDocument);

		return showEditorWindowInternal(configuration, accessRights,
				selectTemplate, document, client);
	}

	/**
	 * A null document, such as createNewDocumentFromTemplate returns for no selection, aborts the
	 * operation. Otherwise activated resources are reset, the subclass shows the window, and
	 * AUTOEXEC plus the optional explain step follow.
	 */
	protected Editor showEditorWindowInternal(
			ShowWindowConfiguration configuration,
			FolderAccessRights accessRights, boolean doExplain,
			Document document, MTextClient client)
			throws OperationAbortedException, OperationFailedException {
		if (document == null)
			throw new OperationAbortedException();

		resetActivatedResources(client);
		Editor editor = showEditorWindow(configuration, document,
				accessRights, client);
		postShowEditorWindow(editor, doExplain);
		return editor;
	}

	/**
	 * Runs AUTOEXEC for the document's base when a base is set; procedure errors are only logged
	 * at level 3 so the window still opens. With doExplain the cursor is first moved to an
	 * editable position so EXPLAIN starts there.
	 */
	private void postShowEditorWindow(Editor editor, boolean doExplain) throws OperationFailedException {
		try {
			//execute AUTOEXEC
			Document document = editor.getDocument();
			FolderName base = document.getBase();
			if (document.isBaseSet()) {
				editor.executeAutoexec(base, null, null);
			}
		} catch (ProcedureInterpretException e) {
			//ignore
			Debug.message(e.getMessage(), 3);
		}
		if (doExplain) {
			editor.performAction(EditorAction.LOCATE_POSITION, LocatePosition.EDITABLE_POSITION);
			editor.performAction(EditorAction.EXPLAIN, null);
		}
	}

	/**
	 * Open-data variant of the method above: same abort on null, reset, show and post steps,
	 * without folder access rights.
	 */
	protected Editor showEditorWindowInternal(
			ShowWindowConfiguration configuration,
			boolean doExplain, EditorActionOpenData document, MTextClient client)
			throws OperationAbortedException, OperationFailedException {
		if (document == null)
			throw new OperationAbortedException();
		resetActivatedResources(client);
		Editor editor = showEditorWindow(configuration, document, client);
		postShowEditorWindow(editor, doExplain);
		return editor;
	}

	/**
	 * Only providers implementing IActivatingServerSideProvider track activated resources; for any
	 * other provider, or none, this does nothing.
	 */
	private void resetActivatedResources(MTextClient client) {
		IServerSideProvider prov = getServerSideProvider(client);
		if(prov instanceof IActivatingServerSideProvider){
			((IActivatingServerSideProvider)prov).resetActivatedResources();
		}
	}

	abstract Editor showEditorWindow(ShowWindowConfiguration configuration,
			Document document, FolderAccessRights accessRights, MTextClient client) throws OperationFailedException;

	public abstract Editor showEditorWindow(ShowWindowConfiguration configuration,
			EditorActionOpenData data, MTextClient client) throws OperationFailedException;

	/**
	 * The configured non-proportional font name is looked up as is, without upper-casing, in the
	 * alias map; a hit uses the alias with the name, while a miss, a null map or an empty name
	 * falls back to the default lookup in Constants.
	 */
	public FontData getNonProportionalFont(Map aFontNameAliases, FontManager fontManager) {
		String fontName = getConfiguration().getNonProportionalFontName();
		if (aFontNameAliases != null && fontName != null && fontName.length() != 0) {
			String oclName = (String) aFontNameAliases.get(fontName);
			if (oclName == null) {
				return Constants.getNonProportionalFont(fontManager, aFontNameAliases);
			} else {
				return Constants.getNonProportionalFont(oclName, fontName, fontManager);
			}
		} else {
			return Constants.getNonProportionalFont(fontManager, aFontNameAliases);
		}
	}

	public IResourceRequirements getResourceRequirements() {
		return mResourceRequirements;
	}

	/**
	 * Set the resource requirements.
	 * 
	 * @param source
	 *            The required resources or, alternatively, <code>null</code>
	 *            to set the empty set.
	 */
	public void setResourceRequirements(Map source) {
		// Replaces the requirements object; null gives the empty set.
		mResourceRequirements = new ResourceRequirements(source);
	}

	/**
	 * Return the global configuration object.
	 * 
	 * @return The editor configuration.
	 */
	public EditorConfiguration getConfiguration() {
		// Built once; the context is read only if getContext returns one, otherwise the defaults
		// stay. getContext itself consults the resource requirements, so they affect this only if
		// set before the first call.
		if (mConfiguration == null) {
			mConfiguration = new EditorConfiguration();

			IContext ctx = getContext();
			if (ctx != null)
				mConfiguration.readFrom(ctx);

		}
		return mConfiguration;
	}

	public IPreview preparePreview(MTextClient client, InputStream content,
			List<MTextFormatException> errors) throws IOException,
			PreviewReaderException {

		// The on-screen handler takes the preview destination's FOP configuration and has text
		// antialiasing switched on.
		PreviewDocumentHandler previewDocumentHandler = new PreviewDocumentHandler(
				getFontManager(), getDestinationPreview(client).getFOPConfig(), TextAntialiasingMethod.on);
		previewDocumentHandler.setRenderOnScreen(true, null);
		return preparePreview(client, content, errors, previewDocumentHandler);
	}

	public IPreview preparePreview(MTextClient client, InputStream content,
			List<MTextFormatException> errors,
			PreviewDocumentHandler previewDocumentHandler) throws IOException,
			PreviewReaderException {

		// The stream is closed once rendering ends, whether it succeeds or throws.
		try {
			// renderMFD fills the handler, which then serves as the renderer behind the FOPPreview
			// along with the collected errors, project and document name.
			renderMFD(client, content, previewDocumentHandler, null, false);
			
			IPreviewRenderer previewRenderer = previewDocumentHandler;
			
			return new FOPPreview(previewRenderer, 
					errors, 
					previewDocumentHandler.getOriginalProject(), 
					previewDocumentHandler.getDocumentName());
		} catch (SAXException e) {
			// Rendering and configuration failures are rethrown as PreviewReaderException;
			// IOException passes through unchanged.
			throw new PreviewReaderException(e);
		} catch (ConfigurationException e) {
			throw new PreviewReaderException(e);
		} catch (IFException e) {
			throw new PreviewReaderException(e);
		} finally {
			content.close();
		}
	}

	/**
	 * Wraps the target handler in a CommonDocumentHandler marked as target-format and preview
	 * producer, creates the renderer for the "preview" destination, and renders the stream into
	 * it. xmlInput and the optional delegating handler are set before setupHandler runs.
	 */
	public void renderMFD(MTextClient mTextClient, InputStream content,
			IFDocumentHandler previewDocumentHandler,
			DelegatingContentHandler delegatingContentHandler, boolean xmlInput)
			throws ConfigurationException, FOPException, IFException,
			IOException, SAXException {
		CommonDocumentHandler commonDocumentHandler = new CommonDocumentHandler(
				previewDocumentHandler);
		commonDocumentHandler.setTargetFormatProducer(true);
		commonDocumentHandler.setPreviewProducer(true);

		// register the formatter factory provider at the image preloader
		ImagePreloaderStaticSection
				.setFormatterFactoryProvider(new ImagePreloaderStaticSection.FormatterFactoryProvider() {
					public MTextFormatterFactory getFormatterFactory()
							throws IllegalStateException {
						return UI.this.getFormatterFactory();
					}
				});

		MTextIFRendererFactory factory = getIFRendererFactory(mTextClient);
		MTextIFRenderer ifRenderer = factory
				.newRenderer("preview");
		ifRenderer.setXmlInput(xmlInput);
		ifRenderer.setDelegatingContentHandler(delegatingContentHandler);
		ifRenderer.setupHandler(commonDocumentHandler);
		ifRenderer.render(content, commonDocumentHandler);
	}

	/**
	 * Built on first use from the font manager, resource provider, barcode resolver, a new
	 * hyphenation engine, the null-client formatter configuration and the configured encoding.
	 */
	public MTextFormatterFactory getFormatterFactory() {
		if (mFormatterFactory == null) {
			mFormatterFactory = new MTextFormatterFactory(getFontManager(),
					getResourceProvider(), getBarcodeResolver(),
					createHyphenationEngine(), 
					getAutoCorrectionConfiguration(null),
					getConfiguration().getEncoding());
		}
		return mFormatterFactory;
	}

	/**
	 * Loads only the "editor" sub-storage and keeps just the flag for using the user language in
	 * model dialogs.
	 */
	private void readEditorOptions() {
		synchronized (this) {
			EditorOptions options = new EditorOptions();
			OptionStorage stg = getOptionStorage();
			options.load(stg.getSubStorage("editor"));
			setUseUserLanguageInModelDialogs(options
					.isUseUserLanguageInModelDialogs());
		}
	}

	/**
	 * A null Boolean means the options were not read yet; the first call reads them.
	 */
	private boolean isUseUserLanguageInModelDialogs() {
		if (mUseUserLanguageInModelDialogs == null)
			readEditorOptions();
		return mUseUserLanguageInModelDialogs.booleanValue();
	}

	private void setUseUserLanguageInModelDialogs(boolean value) {
		mUseUserLanguageInModelDialogs = Boolean.valueOf(value);
	}

	public MTextIFRendererFactory getIFRendererFactory(MTextClient mTextClient)
			throws ConfigurationException {
		return ResourceProviderManager.getInstance().getIFRendererFactory(this, mTextClient);
	}

	public DocumentListWindow showDocumentListWindow(
			ShowWindowConfiguration configuration, FolderName name, MTextClient client)
			throws OperationFailedException {
		return showDocumentListWindow(configuration, name, null, client, null);
	}

	/**
	 * Reuses the first document list window of the same client (compared by identity), applying
	 * the configuration and focusing it; otherwise the subclass creates one. The filter is applied
	 * in both cases.
	 */
	public DocumentListWindow showDocumentListWindow(
			ShowWindowConfiguration configuration, FolderName name,
			DocumentListFilterCondition filter, MTextClient client, WindowListener windowListener)
			throws OperationFailedException {
		int count = getWindowCount();
		DocumentListWindow result = null;
		for (int i = 0; i < count; i++) {
			IEditorWindow window = getWindow(i);
			if (window instanceof DocumentListWindow && window.getMTextClient() == client) {
				applyDocumentListWindowConfiguration(configuration,
						(DocumentListWindow) window, false);
				window.getWindow().requestFocus();
				result = (DocumentListWindow) window;
				break;
			}
		}
		if(result == null){
			result = createDocumentListWindow(configuration, name, client, windowListener);
		}
		if (filter != null)
			result.setFilterOn(filter);
		return result;
	}

	abstract void applyDocumentListWindowConfiguration(
			ShowWindowConfiguration configuration, DocumentListWindow window,
			boolean doExplain);

	/**
	 * Takes the largest x and the largest y over all windows, each plus 20; windows at (10, 50)
	 * and (40, 30) give (60, 70), and no windows give (20, 20).
	 */
	Point getNextFramePosition() {
		int count = getWindowCount();
		int mx = 0;
		int my = 0;
		for (int i = 0; i < count; i++) {
			IEditorWindow window = getWindow(i);
			Point p = window.getLocation();
			if (p.getX() > mx)
				mx = p.getX();
			if (p.getY() > my)
				my = p.getY();
		}
		mx += 20;
		my += 20;

		return new Point(mx, my);
	}

	abstract DocumentListWindow createDocumentListWindow(
			ShowWindowConfiguration configuration, FolderName name, MTextClient client,
			final WindowListener windowListener) throws OperationFailedException;

	/**
	 * Chooses an editor font from the configuration: ARIAL, else SANS, matched ignoring case, else
	 * the first available font, else the literal "ARIAL" when the list is empty. The result is
	 * size 12, black on no background colour.
	 */
	public FontInformation getDefaultFont() {
		FormatterConfiguration conf = getAutoCorrectionConfiguration(null);
		String fontName = findAvailableFont("ARIAL", conf); //$NON-NLS-1$
		if (fontName == null) {
			fontName = findAvailableFont("SANS", conf); //$NON-NLS-1$
		}
		if (fontName == null) {
			String[] availableFonts = conf.getGlobal().getAvailableEditorFonts();
			if(availableFonts.length == 0){
				fontName = "ARIAL"; //$NON-NLS-1$
			}
			else{
				fontName =availableFonts[0]; 
			}
		}
		return new FontInformation(fontName, fontName, fontName, 12, Color.BLACK, Color.NONE, 0);
	}

	/**
	 * Returns the name spelled as in the configuration, e.g. a listed "Arial" matches "ARIAL" and
	 * "Arial" is returned; null when nothing matches.
	 */
	private String findAvailableFont(String name, FormatterConfiguration conf) {
		for (String fontName : conf.getGlobal().getAvailableEditorFonts()) {
			if (fontName.equalsIgnoreCase(name))
				return fontName;
		}
		return null;
	}

	public abstract FontManager getFontManager();

	/**
	 * Created once under this object's monitor as a property file storage using the file prefix,
	 * the context and the configured property storage.
	 */
	public OptionStorage getOptionStorage() {
		synchronized (this) {
			if (mOptionStorage == null)
				mOptionStorage = new PropertyFileOptionStorage(true, null,
						getContext(), MTEXT_CS_PROPERTY_FILE_PREFIX,
						getConfiguration().getPropertyStorage());
		}
		return mOptionStorage;
	}

	/**
	 * Returns the shared options storage.
	 * 
	 * @return The storage, never <code>null</code>.
	 */
	public OptionStorage getSharedOptionStorage() {
		// Uses a zip file storage when a shared property file is configured; otherwise the client
		// storage itself, so shared options fall back to local ones.
		synchronized (this) {
			if (mSharedOptionStorage == null) {
				File file = getConfiguration().getSharedPropertyStorage();
				if (file != null) {
					mSharedOptionStorage = new ZipFileOptionStorage(true, null,
							getContext(), MTEXT_CS_PROPERTY_FILE_PREFIX, file);
				} else
					mSharedOptionStorage = getOptionStorage();
			}
		}
		return mSharedOptionStorage;
	}

	/**
	 * Return whether the shared options have been changed. If a favourites
	 * storage has been set, its status will be checked, otherwise the client
	 * side storage status is used.
	 * 
	 * @param provider
	 *            The resource provider used by the favourites storage.
	 * @return <code>true</code> when the shared options have been changed,
	 *         <code>false</code> otherwise.
	 */
	public boolean checkSharedOptionsChanged(IResourceProvider provider)
			throws OperationFailedException {
		// An external favourites storage decides on its own; otherwise only a storage implementing
		// ISharedOptionStorage can report changes, and any other storage gives false.
		if (isExternalFavouriteStorageSet())
			return mFavouritesStorage.isChanged(provider);
		OptionStorage storage = getSharedOptionStorage();
		if (storage instanceof ISharedOptionStorage) {
			ISharedOptionStorage shared = (ISharedOptionStorage) storage;
			return shared.isChanged();
		}
		return false;
	}

	/**
	 * Try to lock the shared options. The locking is used only for client side
	 * shared options. The server side options will not be locked.
	 * 
	 * @param documentUser
	 *            The user to acquire the lock.
	 * @return <code>true</code> when the lock was acquired, <code>false</code>
	 *         otherwise.
	 */
	public boolean lockSharedOptions(DocumentUserInformation documentUser) {
		// Returns true whenever no lock applies, that is with an external favourites storage or a
		// storage that is not shared, so callers can proceed unconditionally.
		if (!isExternalFavouriteStorageSet()) {
			OptionStorage storage = getSharedOptionStorage();
			if (storage instanceof ISharedOptionStorage) {
				ISharedOptionStorage shared = (ISharedOptionStorage) storage;
				return shared.tryLock(documentUser);
			}
		}
		return true;
	}

	/**
	 * Also true when no lock applies.
	 */
	public boolean isSharedOptionsLockValid() {
		if (!isExternalFavouriteStorageSet()) {
			OptionStorage storage = getSharedOptionStorage();
			if (storage instanceof ISharedOptionStorage) {
				ISharedOptionStorage shared = (ISharedOptionStorage) storage;
				return shared.isLockValid();
			}
		}
		return true;
	}

	/**
	 * Null when no lock applies or no shared storage is in use.
	 */
	public String getSharedOptionsLockUser() {
		if (!isExternalFavouriteStorageSet()) {
			OptionStorage storage = getSharedOptionStorage();
			if (storage instanceof ISharedOptionStorage) {
				return ((ISharedOptionStorage) storage).getLockUser();
			}
		}
		return null;
	}

	/**
	 * Does nothing with an external favourites storage or a storage that is not shared.
	 */
	public void unlockSharedOptions() {
		if (!isExternalFavouriteStorageSet()) {
			OptionStorage storage = getSharedOptionStorage();
			if (storage instanceof ISharedOptionStorage)
				((ISharedOptionStorage) storage).releaseLock();
		}
	}

	/**
	 * Marks the shared storage as changed so other clients' checkSharedOptionsChanged calls report
	 * it; same no-op cases as unlockSharedOptions.
	 */
	public void updateSharedOptions() {
		if (!isExternalFavouriteStorageSet()) {
			OptionStorage storage = getSharedOptionStorage();
			if (storage instanceof ISharedOptionStorage)
				((ISharedOptionStorage) storage).setChanged();
		}
	}

	/**
	 * Hands out a copy so callers cannot change the cached options behind the UI's back.
	 */
	public UIOptions getUIOptions() {
		return internalGetUIOptions().createCopy();
	}

	/**
	 * Keeps a copy of the value; when the new value turns SaveOptionsOnExit off, only that option
	 * is written and stored right away, while the other changes stay in memory until storeOptions
	 * runs.
	 */
	public void setUIOptions(UIOptions value) {
		mUIOptions = value.createCopy();
		if (!value.isSaveOptionsOnExit()) {
			Option opt = mUIOptions.getOption("SaveOptionsOnExit");
			getUIOptionStorage().saveOption(opt);
			getUIOptionStorage().store();
		}
	}

	public PrinterListConfigurationOptions getPrinterOptions() {
		return internalGetPrinterOptions().createCopy();
	}
	
	/**
	 * Keeps the given instance itself, not a copy.
	 */
	void setPrinterOptions(PrinterListConfigurationOptions options) {
		mPrinterOptions = options;		
	}
	
	/**
	 * Builds the printer options from the UI options' printer name search and replace patterns,
	 * then loads them from the printers sub-storage; the volatile field is assigned only after
	 * loading, so no thread sees a half-loaded instance.
	 */
	PrinterListConfigurationOptions internalGetPrinterOptions() {
		if (mPrinterOptions == null) {
			synchronized (this) {
				if (mPrinterOptions == null) {
					UIOptions opt = internalGetUIOptions();
					PrinterListConfigurationOptions printerOptions = new PrinterListConfigurationOptions(
							opt.getPrinterNameSearchPattern(), opt
									.getPrinterNameReplacePattern());

					printerOptions
							.load(getUIOptionStorage().getSubStorage(true,
									PRINTERS_OPTION_SUBSTORAGE));
					mPrinterOptions = printerOptions;
				}
			}
		}
		return mPrinterOptions;
	}

	/**
	 * Returns the shared cached instance, not a copy; it is loaded once under this object's
	 * monitor.
	 */
	public UIOptions internalGetUIOptions() {
		if (mUIOptions == null) {
			synchronized (this) {
				if (mUIOptions == null) {
					UIOptions uiOptions = new UIOptions();
					uiOptions.load(getUIOptionStorage());
					mUIOptions = uiOptions;
				}
			}
		}
		return mUIOptions;
	}

	private OptionStorage getUIOptionStorage() {
		return getOptionStorage();
	}

	/**
	 * Writes UI options only if they were loaded, puts printer options into their sub-storage
	 * without storing it separately, then stores the whole option storage once.
	 */
	void storeOptions() {
		if (mUIOptions != null)
			mUIOptions.store(getUIOptionStorage());
		storePrinterOptions(false);
		getOptionStorage().store();
	}

	/**
	 * The sub-storage is stored on its own only when storeImmediately is true; otherwise the
	 * caller's later store of the whole storage persists it.
	 */
	void storePrinterOptions(boolean storeImmediately) {
		if (mPrinterOptions != null) {
			OptionStorage printerOptionsStorage = getUIOptionStorage()
					.getSubStorage(true, PRINTERS_OPTION_SUBSTORAGE);
			mPrinterOptions.store(printerOptionsStorage);
			if (storeImmediately)
				printerOptionsStorage.store();
		}
	}

	public BitmapImageResolver getBitmapResolver() {
		return getBitmapResolver(null);
	}

	/**
	 * A non-null client gets its own resolver, created on first request and remembered in the map
	 * and the list. A null client gets the most recently added resolver, e.g. B's after resolvers
	 * for clients A then B were created, or a newly created one when none exists.
	 */
	public BitmapImageResolver getBitmapResolver(MTextClient client) {
		synchronized (mImageResolvers) {
			BitmapImageResolver resolver = null;
			if (client != null) {
				resolver = mImageResolvers.get(client);
				if (resolver == null) {
					resolver = initializeBitmapResolver(client);
					mImageResolvers.put(client, resolver);
				}
			}
			if (resolver != null) {
				// The contains check keeps each resolver in the list only once.
				if (mImageResolverList.contains(resolver) == false)
					mImageResolverList.add(resolver);

				return resolver;
			} else {
				int size = mImageResolverList.size();
				if (size > 0)
					return mImageResolverList.get(size - 1);

				// Reached only for a null client with no resolver yet; the new resolver is kept in
				// the list only, not in the map.
				resolver = initializeBitmapResolver(client);
				mImageResolverList.add(resolver);
				return resolver;
			}
		}
	}

	/**
	 * Removes the client's resolver from both collections, so null-client callers stop getting it
	 * too.
	 */
	private void removeBitmapResolver(MTextClient client) {
		synchronized (mImageResolvers) {
			BitmapImageResolver resolver = mImageResolvers.remove(client);
			if (resolver != null) {
				mImageResolverList.remove(resolver);
			}
		}
	}

	abstract BitmapImageResolver initializeBitmapResolver(MTextClient client);

	/**
	 * Rebuilt on first use and whenever the preview destination's barcode engine no longer equals
	 * the one the cached resolver uses.
	 */
	public BarcodeImageResolver getBarcodeResolver() {
		if (mBarcodeResolver == null
				|| !mBarcodeResolver.getBarcodeEngine().equals(
						getBarcodeEngine())) {
			mBarcodeResolver = initializeBarcodeResolver();
		}
		return mBarcodeResolver;
	}

	abstract BarcodeImageResolver initializeBarcodeResolver();

	void setBarcodeResolver(BarcodeImageResolver resolver) {
		mBarcodeResolver = resolver;
	}

	public void registerWindow(IEditorWindow window) {
		mWindowList.addWindow(window);
	}

	public void unregisterWindow(IEditorWindow window) {
		mWindowList.removeWindow(window);
	}

	public void updateWindow(IEditorWindow window) {
		mWindowList.updateWindow(window);
	}

	protected void focusWindow(IEditorWindow window) {
		mWindowList.focusWindow(window);
	}

	/**
	 * Out-of-range indexes wrap around: with three windows, -1 or less selects 2 and 3 or more
	 * selects 0; with no windows nothing happens.
	 */
	public void setFocusToWindow(int idx) {
		if (idx <= -1)
			idx = mWindowList.size() - 1;
		if (idx >= mWindowList.size())
			idx = 0;
		if (mWindowList.size() > 0) {
			mWindowList.setFocusToWindow(idx);
		}
	}

	public void setFocusToWindow(IEditorWindow window) {
		window.setFocus();
	}

	String[] getWindowNames() {
		return mWindowList.getWindowNames();
	}

	public int getWindowCount() {
		return getWindowCount(null);
	}

	/**
	 * A null client counts every window; otherwise windows whose client equals the given one,
	 * compared with equals.
	 */
	public int getWindowCount(MTextClient client) {
		if (client == null)
			return mWindowList.size();

		int result = 0;

		for (int i = 0; i < mWindowList.size(); i++) {
			IEditorWindow window = mWindowList.getWindow(i);
			if (window != null && client.equals(window.getMTextClient()))
				result++;
		}
		return result;
	}

	IEditorWindow getWindow(int index) {
		return mWindowList.getWindow(index);
	}

	String getWindowName(int idx) {
		return mWindowList.getWindowName(idx);
	}

	/**
	 * Returns the first editor whose document name equals the given name; editors without a
	 * document are skipped, and name must not be null.
	 */
	public Editor findEditorWindow(DocumentName name) {
		int count = getWindowCount();
		for (int i = 0; i < count; i++) {
			IEditorWindow window = getWindow(i);
			if (window instanceof Editor
					&& ((Editor) window).getDocument() != null) {
				Editor editor = (Editor) window;
				DocumentName doc = editor
						.getDocument().getName();
				if (name.equals(doc))
					return editor;
			}
		}
		return null;
	}

	/**
	 * Returns the first preview window showing the given document name, or null.
	 */
	public PreviewWindow findPreviewWindow(DocumentName name) {
		int count = getWindowCount();
		for (int i = 0; i < count; i++) {
			IEditorWindow window = getWindow(i);
			if (window instanceof PreviewWindow) {
				PreviewWindow preview = (PreviewWindow) window;
				DocumentName doc = preview.getDocumentName();
				if (name.equals(doc))
					return preview;
			}
		}
		return null;
	}

	/**
	 * Returns the first document list window regardless of its client.
	 */
	DocumentListWindow findDocumentListWindow() {
		int count = getWindowCount();
		for (int i = 0; i < count; i++) {
			IEditorWindow window = getWindow(i);
			if (window instanceof DocumentListWindow)
				return (DocumentListWindow) window;
		}
		return null;
	}

	void closeWindow(int idx, boolean showDialog)
			throws OperationFailedException {
		mWindowList.closeWindow(idx, showDialog);
	}

	public void addWindowListListener(WindowListListener listener) {
		mWindowList.addWindowListListener(listener);
	}

	public void removeWindowListListener(WindowListListener listener) {
		mWindowList.removeWindowListListener(listener);
	}

	/**
	 * -1 when no window has focus.
	 */
	public int getActiveWindowIndex() {
		return mCurrentWindowIndex;
	}

	public IEditorWindow getActiveWindow() {
		return mCurrentWindow;
	}

	public void closeActiveWindow(boolean showDialog)
			throws OperationFailedException {
		// Passes -1 when no window has focus; what happens then rests on WindowList.closeWindow.
		closeWindow(getActiveWindowIndex(), showDialog);
	}

	/**
	 * Linear search with equals; -1 for a null or unregistered window.
	 */
	protected int findWindow(IEditorWindow window) {
		if (window != null) {
			for (int i = 0; i < mWindowList.size(); i++) {
				if (window.equals(mWindowList.getWindow(i)))
					return i;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Steps past the last window wrap to the first; with no focused window (-1) this selects index
	 * 0.
	 */
	public void focusNextWindow() {
		setFocusToWindow(mCurrentWindowIndex + 1);
	}

	/**
	 * With no focused window this passes -2, which setFocusToWindow turns into the last window.
	 */
	public void focusPrevWindow() {
		setFocusToWindow(mCurrentWindowIndex - 1);
	}

	/**
	 * Whether a password is required for signing, as configured in the global
	 * settings.
	 * 
	 * @param client
	 *            The client whose settings are used.
	 * @return <code>true</code> when the signature password is checked.
	 */
	public boolean isSignaturePasswordRequired(MTextClient client) {
		// Reads the sign-password flag from the client's global settings.
		return getGlobalSettings(client).isSignPasswordChecked();

	}

	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * Returns a new NumberFormat for the UI locale on each call.
	 */
	public NumberFormat getNumberFormat() {
		return NumberFormat
				.getNumberInstance(getLocale());
	}

	/**
	 * Set the locale for the U/I. <code>null</code> selects the default
	 * locale of the JVM.
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		// Updates the comparator and the model localizator together with the locale; in a server
		// environment the JVM default locale is left untouched and only a debug message is logged.
		if (locale == null)
			locale = Locale.getDefault();

		mLocale = locale;
		mComparator = createComparator(locale);
		de.dorrevia.mtext.editor.model.Localizator.setLocale(locale);
		
		if (de.dorrevia.mtext.runtime.SystemEnvironment.isServerEnvironment()) {
			
			Debug.message("Client api used in server environment. Default locale of the JVM will not be set.", 
					4);
		} else {
			
			Locale.setDefault(locale);
		}
	}

	/**
	 * A later registration for the same type replaces the earlier factory.
	 */
	void registerProcedureInterpret(String type, ProcedureInterpretFactory interpretFactory) {
		mProcedureInterprets.put(type, interpretFactory);
	}

	/**
	 * Creates a new interpret for the target on every call; an unknown type raises a
	 * ProcedureInterpretException carrying the localized message.
	 */
	AbstractProcedureInterpret getProcedureInterpret(String type, IProcedureTargetWindow target)
			throws ProcedureInterpretException {
		ProcedureInterpretFactory interpret = (ProcedureInterpretFactory)
				mProcedureInterprets.get(type);
		if (interpret == null)
			throw new ProcedureInterpretException("Unknown procedure interpret type " + type,  //$NON-NLS-1$ //$NON-NLS-2$
					formatMessage("ERROR_UKNOWN_PROCEDURE_TYPE",  //$NON-NLS-1$
					type), "");  //$NON-NLS-1$ //$NON-NLS-2$
		return interpret.createInterpret(target);
	}

	/**
	 * Global settings come from the formatter configuration, which is shared by all clients once
	 * loaded.
	 */
	public GlobalSettings getGlobalSettings(MTextClient client) {
		return getAutoCorrectionConfiguration(client).getGlobal();
	}
	
	public GlobalSettings getGlobalSettings() {
		return getGlobalSettings(null);
	}

	public Map<String, String> getFontNameAliases() {
		return getFontNameAliases(null);
	}

	/**
	 * Returns the alias map of the preview destination's font set, or an empty immutable map when
	 * the configuration yields no preview destination.
	 */
	public Map<String, String> getFontNameAliases(MTextClient client) {
			if (getDestinationPreview(client) != null){
				return getDestinationPreview(client).getFontSet().getFontNameAliases();
			}
			else{
				return Collections.<String, String>emptyMap();
			}
	}

	public MTextDocumentReaderConfiguration newReaderConfiguration(MTextClient client) {
		return newReaderConfiguration(client, null);
	}

	public MTextDocumentReaderConfiguration newReaderConfiguration() {
		return newReaderConfiguration(null, null);
	}

	/**
	 * Gathers everything the document reader needs: fonts and aliases, global settings, the
	 * configured destination names, the non-proportional font, text-work settings, encoding,
	 * barcode engine, optional debugger and the model-dialog language flag. The barcode engine
	 * always comes from the null client's preview destination.
	 */
	public MTextDocumentReaderConfiguration newReaderConfiguration(MTextClient client,
			IInternalDebugger debugger) {
		FontManager fontManager = getFontManager();
		Map fontNameAliases = getFontNameAliases(client);
		return new MTextDocumentReaderConfiguration(fontManager, 
				getGlobalSettings(client), fontNameAliases,
				getAutoCorrectionConfiguration(client).getDestinationNames(), 
				getNonProportionalFont(fontNameAliases, fontManager),
				getConfiguration().getTextWork(),
				getConfiguration().getEncoding(), 
				getBarcodeEngine(),
				debugger, 
				isUseUserLanguageInModelDialogs());
	}

	/**
	 * Created on first use from the configured data folder, the client cache password, the shared
	 * persistent cache flag and the document store name.
	 */
	public IDocumentDatabaseProvider getDatabaseProvider() {
		if (mDocumentDatabaseProvider == null) {
			mDocumentDatabaseProvider = new DerbyDocumentDatabaseProvider(
					getConfiguration().getDocStoreDataFolder(),
					getClientCachePassword(), 
					getConfiguration().getSharedPersistentCache(),
					getConfiguration().getDocStoreName());
		}
		return mDocumentDatabaseProvider;
	}

	/**
	 * Only a different name has an effect; the database is disconnected first, so the next
	 * getDatabaseProvider opens the new store.
	 */
	public void setDocStoreName(String name) {
		synchronized (this) {
			if (StringUtilities.equals(name, getConfiguration().getDocStoreName()) == false) {
				disconnectDocumentDatabase();
				getConfiguration().setDocStoreName(name);
			}
		}
	}

	String getDocStoreName() {
		return getConfiguration().getDocStoreName();
	}

	public boolean isInWorkbench() {
		return mInWorkbench;
	}

	public void setInWorkbench(boolean value) {
		mInWorkbench = value;
	}

	/**
	 * Closes windows from the last index down, so the indexes of the remaining windows stay valid
	 * while closing; the first failure, such as a cancelled save dialog, stops the loop and leaves
	 * the rest open.
	 */
	void closeAllWindows(IEditorWindow editorWindow, boolean showDialog) {
		if(isInWorkbench()){
			return;
		}
		//close all windows
		int i = getWindowCount() -1;
		while (i >= 0) {
			try {
				closeWindow(i, showDialog);
				i--;
			} catch (OperationFailedException e) {
				//a dialog normally was shown. So stop here.
				return;
			}
		}
		

	}

	
	/**
	 * Closes only windows of the given client, compared by identity, walking backwards for the
	 * same reason; returns false at the first failure.
	 */
	public boolean closeAllWindows(MTextClient client, boolean checkUnsavedChanges) {
		for (int i = getWindowCount() - 1; i >= 0; i--) {
			try {
				IEditorWindow window = getWindow(i);
				if (window != null && window.getMTextClient() == client)
					window.close(checkUnsavedChanges);
			} catch (OperationFailedException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects window contexts for the client's windows in reverse list order; each such window
	 * must be an AbstractWindow.
	 */
	public UIWindowContext[] getWindows(MTextClient client) {
		ArrayList<UIWindowContext> result = new ArrayList<UIWindowContext>();
		for (int i = getWindowCount() - 1; i >= 0; i--) {
			IEditorWindow window = getWindow(i);
			if (window != null && window.getMTextClient() == client) {
				result.add(((AbstractWindow) window).createWindowContext());
			}
		}
		return result.toArray(new UIWindowContext[result.size()]);
	}

	public abstract IHelpSystemProvider getHelpSystem();

	/**
	 * Builds the dictionary provider from the configured spell data; on failure it logs and caches
	 * a provider with no dictionaries, so later calls do not retry.
	 */
	public DictionaryProvider getSpellDictionaryProvider() {
		if (mSpellDictionaryProvider == null) {
			try {
				File file = getConfiguration().getSpellData();
				mSpellDictionaryProvider = new DefaultDictionaryProvider(file);
			} catch (MSpellException e) {
				Debug.message("M/Spell initialization exception: " + e.getMessage(), 3); //$NON-NLS-1$
				mSpellDictionaryProvider = new DictionaryProvider() {
					public File getDictionary(Locale locale) throws MSpellException {
						return null;
					}

					public Set<Locale> getInstalledDictionaries() throws MSpellException {
						return Collections.emptySet();
					}
				};
			}
		}
		return mSpellDictionaryProvider;
	}

	void setSpellDictionaryProvider(DictionaryProvider spellProvider) {
		mSpellDictionaryProvider = spellProvider;
	}

	/**
	 * Locales known to have no dictionary; getMSpell returns null for them without asking the
	 * factory again.
	 */
	private HashSet<Locale> mNonExisting = new HashSet<Locale>();

	/**
	 * One model search tree factory per client; all access holds this map's monitor.
	 */
	private final HashMap<MTextClient, ModelSearchTreeFactoryBase> mModelSearchTreeFactory = new HashMap<MTextClient, ModelSearchTreeFactoryBase>();

	private volatile Boolean mUseUserLanguageInModelDialogs;

	private Java2DFontManager mJava2DFontManager = new Java2DFontManager();

	private boolean mHelpSystemOptional;

	/**
	 * Printer info per printer name, filled by getCentralLocalPrinterInfo and emptied by
	 * resetFormatterConfiguration.
	 */
	private final Map<String, LocalPrinterInfo> mLocalPrinterInfos = new ConcurrentHashMap<String, LocalPrinterInfo>();

	
	/**
	 * Returns null for locales already known to lack a dictionary. A missing dictionary marks the
	 * locale so it is not tried again; any other MSpell error is reported and null returned, but
	 * the locale stays unmarked and is retried on the next call.
	 */
	public MSpell getMSpell(Locale locale) {
		if (mNonExisting.contains(locale))
			return null;

		MSpell result = null;
		try {
			result = MSpellFactory.get(locale, getSpellDictionaryProvider(),
					getResourceProvider(), getSpellConfiguration());
		} catch (DictionaryNotFoundException e) {
			Debug.message(e.getMessage(), 3);
			mNonExisting.add(locale);
		} catch (MSpellException e) {
			Debug.reportException(ERROR_MSPELL_INIT_UNKNOWN_ERROR, e);
		}
		return result;
	}

	/**
	 * Lists installed dictionary locales sorted by their display names in the UI locale; an error
	 * yields an empty array.
	 */
	Locale[] getSpellLanguages() {
		Set<Locale> result;
		try {
			result = getSpellDictionaryProvider()
					.getInstalledDictionaries();
		} catch (MSpellException e) {
			return new Locale[0];
		}
		Locale[] ret = result.toArray(new Locale[result.size()]);
		Arrays.sort(ret, createLocaleComparator(getLocale()));

		return ret;
	}

	/**
	 * Compares locales by display name in the given locale with a collator; with a German UI
	 * locale, German ("Deutsch") sorts before English ("Englisch").
	 */
	private Comparator createLocaleComparator(Locale locale) {
		final Collator collator = Collator.getInstance(locale);
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				Locale l1 = (Locale) o1;
				Locale l2 = (Locale) o2;
				return collator.compare(l1.getDisplayName(locale), l2
						.getDisplayName(locale));
			}
		};
	}

	/**
	 * Without a server-side provider this logs at level 2 and throws with the localized
	 * internal-error message.
	 */
	void createFolder(IServerSideProvider provider, IDocumentFolder inFolder,
			String newFolderName) throws OperationFailedException {
		if (provider != null)
			provider.createFolder(inFolder, newFolderName);
		else {
			Debug.message(ERROR_PROVIDER_NOT_SET, 2);
			throw new OperationFailedException(ERROR_PROVIDER_NOT_SET,
					formatMessage("INTERNAL_ERROR", ERROR_PROVIDER_NOT_SET)); //$NON-NLS-1$
		}
	}

	/**
	 * Same null-provider handling as createFolder.
	 */
	void deleteFolder(IServerSideProvider provider, IDocumentFolder folder)
			throws OperationFailedException {
		if (provider != null)
			provider.deleteFolder(folder);
		else {
			Debug.message(ERROR_PROVIDER_NOT_SET, 2);
			throw new OperationFailedException(ERROR_PROVIDER_NOT_SET,
					formatMessage("INTERNAL_ERROR", ERROR_PROVIDER_NOT_SET)); //$NON-NLS-1$
		}
	}

	/**
	 * Shows the right dialog or message for a storage failure and decides whether the caller
	 * retries. Returns true after the user chose read-only, entered a password or chose an
	 * overwrite answer, all recorded in params; false means the caller rethrows. Cancelling a
	 * multi-document overwrite throws OperationAbortedException.
	 */
	boolean handleStorageException(StorageOperation operation,
			IErrorDialogProvider window, StorageOperationParameters params,
			DocumentStorageException exception)
			throws OperationAbortedException {
		// The exception's show-error flag is cleared before any dialog is shown here.
		exception.setShowError(false);

		// A locked document can be reopened read-only only when it was being opened read-write;
		// for other operations only an error is shown.
		if (exception instanceof DocumentLockedException) {
			//check for read-only
			if (StorageOperation.OPEN_READ_WRITE.equals(operation)) {
				if (window.yesNoConfirm(exception.getLocalizedMessage() + "\n" //$NON-NLS-1$
						+ formatMessage("CONFIRM_DOCUMENT_LOCKED"), //$NON-NLS-1$
						"confirmdocumentlocked.htm", 2)) { //$NON-NLS-1$
					params.setReadOnly(true);
					return true;
				}
			} else
				window.errorMessage(exception.getLocalizedMessage(),
						"errordocumentlocked.htm"); //$NON-NLS-1$
		} else if (exception instanceof DocumentPasswordProtectedException) {
			// A confirmed password dialog (result 1) stores the password both in params for the
			// retry and in mCurrentDocumentPassword for later previews.
			IInputDialog dlg = window.getDialogFactory().newPasswordDialog(
					window.getWindow(), 129);
			dlg.setMessage(formatMessage("CONFIRM_PASSWORD_PROTECTED", //$NON-NLS-1$
					params.getDocumentName()));
			dlg.setCaption(formatMessage("PASSWORD_DIALOG_CAPTION")); //$NON-NLS-1$
			if (dlg.execute() == 1) {
				mCurrentDocumentPassword = dlg.getText();
				params.setPassword(dlg.getText());
				return true;
			}
		} else if (exception instanceof DocumentNotFoundException)
			window.errorMessage(formatMessage("DOCUMENT_NOT_FOUND", //$NON-NLS-1$
					params.getDocumentName()), "errordocumentnotfound.htm"); //$NON-NLS-1$
		else if (exception instanceof DocumentFolderNotFoundException)
			window.errorMessage(formatMessage("FOLDER_NOT_FOUND", //$NON-NLS-1$
					params.getDocumentName().getFolder()), "foldernotfound.htm"); //$NON-NLS-1$
		else if (exception instanceof DocumentOpenRightsException) {
			// For a read-write open, system documents may fall back to read-only while other
			// documents only get an error; save-as messages depend on which permission is missing,
			// and rename and other operations get their own messages.
			if (StorageOperation.OPEN_READ_WRITE.equals(operation)) {
				if (((DocumentOpenRightsException) exception)
						.isSystemDocument()) {
					if (window
							.yesNoConfirm(
									formatMessage(
											"CONFIRM_OPEN_SYTEM_DOCUMENT_RIGHTS", //$NON-NLS-1$
											params.getDocumentName()),
									"systemdocumentsnoteditable.htm", 2)) { //$NON-NLS-1$
						params.setReadOnly(true);
						return true;
					}
				} else
					window
							.errorMessage(
									formatMessage(
											"CONFIRM_OPEN_DOCUMENT_RIGHTS", //$NON-NLS-1$
											params.getDocumentName()),
									"errordocumentrights.htm"); //$NON-NLS-1$
			} else if (StorageOperation.SAVEAS.equals(operation)) {
				DocumentOpenRightsException rightsException = (DocumentOpenRightsException) exception;
				AccessPermission permission = rightsException
						.getAccessPermission();
				if (AccessPermission.READ_DOCUMENTS.equals(permission)) {
					// A missing read right during save-as is not reported while a procedure is
					// executing.
					if (!params.isProcedureExecution())
						window
								.errorMessage(
										formatMessage(
												"CONFIRM_SAVEAS_READ_DOCUMENT_RIGHTS", //$NON-NLS-1$
												params.getDocumentName()
														.getFolder()),
										"errordocumentrights.htm"); //$NON-NLS-1$
				} else if (AccessPermission.REMOVE_DOCUMENTS
						.equals(permission)) {
					window.errorMessage(formatMessage(
							"CONFIRM_SAVEAS_REMOVE_DOCUMENT_RIGHTS", //$NON-NLS-1$
							params.getDocumentName()),
							"errordocumentrights.htm"); //$NON-NLS-1$
				} else {
					// shouldn't happen at all
					Debug.message("Missing right for opening " //$NON-NLS-1$
							+ params.getDocumentName() + ":" + permission, //$NON-NLS-1$
							3);
					window.errorMessage(formatMessage(
							"CONFIRM_SAVEAS_DOCUMENT_RIGHTS", //$NON-NLS-1$
							params.getDocumentName()),
							"errordocumentrights.htm"); //$NON-NLS-1$
				}
			} else if (StorageOperation.RENAME.equals(operation)) {
				window.errorMessage(formatMessage(
						"CONFIRM_RENAME_DOCUMENT_RIGHTS", //$NON-NLS-1$
						params.getDocumentName()), "errordocumentrights.htm"); //$NON-NLS-1$
			} else {
				window.errorMessage(formatMessage(
						"CONFIRM_READ_DOCUMENT_RIGHTS", //$NON-NLS-1$
						params.getDocumentName()), "errordocumentrights.htm"); //$NON-NLS-1$
			}
		} else if (exception instanceof DocumentAlreadyExistsException) {
			// Overwrite question for an existing target; with several documents the answer may
			// apply to all remaining ones.
			String message = formatMessage("CONFIRM_OVERWRITE", //$NON-NLS-1$
					params.getTargetDocumentName());
			if (params.isMultipleDocuments()) {
				int res;
				// Overwrite-for-all reuses the earlier answer without a dialog: 2 for overwrite or
				// 8 for skip, with 0x400 set so the all-flag stays on. With a previous skip-all,
				// res = 8 | 0x400 = 0x408; the flag stays set and res & 255 = 8 gives overwrite
				// false and a retry.
				if (params.isOverwriteForAll()) {
					res = params.isOverwrite() ? 2 : 8;
					res |= 0x400;
				} else {
					res = window.getDialogFactory().yesNoCancelAll(
							"confirmdocumentoverwrite.htm", //$NON-NLS-1$
							window.getWindow(), message, null);
				}
				params.setOverwriteForAll((res & 0x400) > 0);
				// 2 overwrites, 8 skips, 128 aborts the whole operation; any other value falls
				// through to return false.
				switch (res & 255) {
				case 2:
					params.setOverwrite(true);
					return true;
				case 8:
					params.setOverwrite(false);
					return true;
				case 128:
					throw new OperationAbortedException(operation
							+ " canceled by the user."); //$NON-NLS-1$
				}
			} else if (window.yesNoConfirm(message,
					"confirmdocumentoverwrite.htm", 8)) { //$NON-NLS-1$
				params.setOverwrite(true);
				return true;
			}
		} else
			window.errorMessage(exception.getLocalizedMessage(),
					"unknownerror.htm"); //$NON-NLS-1$
		return false;
	}

	/**
	 * Retries the open until it succeeds or handleStorageException declines. The operation is
	 * recomputed each time because params may change between tries, e.g. after choosing read-only
	 * on a lock the next failure is handled as OPEN_READ_ONLY.
	 */
	EditorActionOpenData openDocument(IServerSideProvider provider,
			IErrorDialogProvider window, StorageOperationParameters params)
			throws OperationFailedException {
		EditorActionOpenData data = null;
		while (true) {
			try {
				data = provider.openDocument(params.getDocumentName(), params
						.getPassword(), params.isReadOnly());
				break;
			} catch (DocumentStorageException e) {
				StorageOperation op = params.isReadOnly() ? StorageOperation.OPEN_READ_ONLY
						: StorageOperation.OPEN_READ_WRITE;
				if (!handleStorageException(op, window, params, e))
					throw e;
			}
		}
		return data;
	}

	/**
	 * Starts with the password stored in the print configuration and writes the password finally
	 * used back into it, so later prints of the same configuration reuse it.
	 */
	void printDocumentRemote(IServerSideProvider serverSideProvider,
			IErrorDialogProvider window, DocumentName documentName,
			RemotePrintConfiguration data, MultiProperties printParams)
			throws OperationFailedException {
		StorageOperationParameters params = new StorageOperationParameters(
				documentName, false);
		params.setPassword(data.getPassword());
		while (true) {
			try {
				serverSideProvider.printDocument(
						data.getDestinationName(), 
						data.getAdditionalDestinationsNames(),
						params.getPassword(), 
						printParams, 
						documentName,
						null);
				break;
			} catch (DocumentStorageException ex) {
				if (!handleStorageException(
						StorageOperation.OPEN_READ_ONLY, window, params, ex))
					throw ex;
			}
		}
		data.setPassword(params.getPassword());
	}

	/**
	 * Fetches the print list with the last entered document password, retrying through
	 * handleStorageException, then renders it into a preview; returns null when no print list was
	 * obtained.
	 */
	IPreview prepareDocumentPreview(IEditorWindow window, DocumentName documentName,
			DocumentVersion version, String mfdDestination, 
			String[] additionalDestinations, MultiProperties printParams,
			IInternalDebugger debugger)
			throws OperationFailedException {
		RetrievePrintLstResult lst = null;
		StorageOperationParameters params = new StorageOperationParameters(
				documentName, true, getCurrentDocumentPassword(), false, false);

		while (true) {
			try {
				lst = getServerSideProvider(window.getMTextClient()).retrievePrintLst(documentName, version, 
						mfdDestination, additionalDestinations, printParams, 
						params.getPassword(),
						debugger);
				break;
			} catch (DocumentStorageException e) {
				if (!handleStorageException(
						StorageOperation.OPEN_READ_ONLY, window, params, e))
					throw e;
			}
		}
		IPreview preview = null;
		if (lst != null) {
			try {
				preview = preparePreview(window.getMTextClient(), lst.getLstStream(), lst
						.getErrors());
			} catch (IOException e) {
				throw new OperationFailedException("Unable to create document preview", e); //$NON-NLS-1$
			} catch (PreviewReaderException e) {
				throw new OperationFailedException("Unable to create document preview", e); //$NON-NLS-1$
			}
		}
		return preview;
	}

	/**
	 * Loads both versions with one params object, so a password entered for the old version is
	 * reused for the new one; load errors go to one shared list that the diff step checks.
	 */
	IPreview prepareDocumentDiff(IEditorWindow window, DocumentName documentName,
			DocumentVersion versionOld, DocumentVersion versionNew, DocumentUserInformationProvider userInformationProvider, MTextClient client)
			throws OperationFailedException {
		try {
			StorageOperationParameters params = new StorageOperationParameters(
					documentName, false);
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();

			Document documentOld = internalLoadDOM(getServerSideProvider(window.getMTextClient()), window, 
					documentName, versionOld, userInformationProvider, params, errors, client);
			Document documentNew = internalLoadDOM(getServerSideProvider(window.getMTextClient()), window, 
					documentName, versionNew, userInformationProvider, params, errors, client);
			
			return prepareDocumentDiff(window, documentName, client, errors,
					documentOld, documentNew);
		} catch (FileNotFoundException e) {
			Debug.reportException("Unable to create document version diff. ", e); //$NON-NLS-1$
			throw new OperationFailedException("Unable to create document version diff. ", e); //$NON-NLS-1$
		} catch (IOException e) {
			Debug.reportException("Unable to create document version diff. ", e); //$NON-NLS-1$
			throw new OperationFailedException("Unable to create document version diff. ", e); //$NON-NLS-1$
		} catch (PreviewReaderException e) {
			Debug.reportException("Error reading formatted document. ", e); //$NON-NLS-1$
			throw new OperationFailedException("Error reading formatted document. ", e); //$NON-NLS-1$
		}

	}

	/**
	 * Variant comparing a stored version with unsaved content: only the old version goes through
	 * the retry loop.
	 */
	IPreview prepareDocumentDiff(IEditorWindow window, DocumentName documentName,
			DocumentVersion versionOld, SourceContent contentNew, DocumentUserInformationProvider userInformationProvider, MTextClient client)
			throws OperationFailedException {
		try {
			StorageOperationParameters params = new StorageOperationParameters(
					documentName, false);
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();

			Document documentOld = internalLoadDOM(getServerSideProvider(window.getMTextClient()), window, 
					documentName, versionOld, userInformationProvider, params, errors, client);
			Document documentNew = loadDOMForDiff(documentName,
					contentNew, userInformationProvider, errors, client, null);
			return prepareDocumentDiff(window, documentName, client, errors,
					documentOld, documentNew);
		} catch (FileNotFoundException e) {
			Debug.reportException("Unable to create document version diff. ", e); //$NON-NLS-1$
			throw new OperationFailedException("Unable to create document version diff. ", e); //$NON-NLS-1$
		} catch (IOException e) {
			Debug.reportException("Unable to create document version diff. ", e); //$NON-NLS-1$
			throw new OperationFailedException("Unable to create document version diff. ", e); //$NON-NLS-1$
		} catch (PreviewReaderException e) {
			Debug.reportException("Error reading formatted document. ", e); //$NON-NLS-1$
			throw new OperationFailedException("Error reading formatted document. ", e); //$NON-NLS-1$
		}

	}

	/**
	 * Aborts with an IOException listing all collected load errors joined by CRLF. Otherwise diff
	 * information is added to the new document, which is written out as source text with CRLF line
	 * ends, sent with its embedded objects to the server for a print list, and rendered as a
	 * preview.
	 */
	public IPreview prepareDocumentDiff(IEditorWindow window,
			DocumentName documentName, MTextClient client, List<MTextFormatException> errors,
			Document documentOld, Document documentNew) throws IOException,
			OperationFailedException, PreviewReaderException {
		if (!errors.isEmpty()) {
			StringBuilder errorMessage = new StringBuilder();
			for (int i = 0; i < errors.size(); i++) {
				if (i > 0)
					errorMessage.append("\r\n"); //$NON-NLS-1$
				errorMessage.append(errors.get(i).getMessage());
			}
			throw new IOException(errorMessage.toString());
		}

		// Diff markers are written into documentNew by comparing it with documentOld.
		DOMDiffUtil.addDiffInfo(documentNew, documentOld, getFontManager());

		CharArrayReaderWriter writer = new CharArrayReaderWriter();

		String encoding = getConfiguration().getEncoding();
		MTextDocumentWriter6Configuration config = new MTextDocumentWriter6Configuration(
				encoding, getGlobalSettings(client), "\r\n");
		MTextRawDocumentWriter mtextRawDocumentWriter = createRawWriter(config);
		mtextRawDocumentWriter.saveDocument(documentNew, writer);
		// Flushed before toReader so all written characters are visible to the reader.
		writer.flush();

		SourceContent content = new SourceContent(writer.toReader());
		content.setEmbeddedObjects(documentNew
				.getEmbeddedObjects());

		IServerSideProvider serverSideProvider = getServerSideProvider(window.getMTextClient());
		RetrievePrintLstResult lst = serverSideProvider
				.retrievePrintLst(documentName, null, null, documentNew.getUserDefinedProperties(),
						content, null, null);

		IPreview preview = preparePreview(window.getMTextClient(), lst.getLstStream(), lst
				.getErrors());

		return preview;
	}

	private Document internalLoadDOM(IServerSideProvider serverSideProvider, IErrorDialogProvider window, 
			DocumentName documentName, DocumentVersion version, DocumentUserInformationProvider userInformationProvider, 
			StorageOperationParameters params, List<MTextFormatException> errors, MTextClient client)
			throws OperationFailedException, IOException {
		// Every try uses the password stored in params, which handleStorageException may update
		// before a retry. The loop ends only on success or when handleStorageException declines.
		while (true) {
			try {
				SourceContent content = serverSideProvider
						.openDocumentVersion(documentName, version, params.getPassword()).getContent();
				return loadDOMForDiff(documentName, content, userInformationProvider, errors, client, null);
			} catch (DocumentStorageException e) {
				if (!handleStorageException(
						StorageOperation.OPEN_READ_ONLY, window, params, e))
					throw e;
			}
		}

	}

	/**
	 * Convenience overload that uses the default resource provider and the client's global
	 * settings.
	 */
	public Document loadDOMForDiff(DocumentName documentName,
			SourceContent content, DocumentUserInformationProvider userInformationProvider, List<MTextFormatException> errors, 
			MTextClient client, Date fixedDate) throws IOException { 
		return loadDOMForDiff(documentName, content, userInformationProvider, 
				errors, client, getResourceProvider(), getGlobalSettings(client), fixedDate);
	}

	/**
	 * Parses source content into a Document in two passes over the same text: loadDocument builds
	 * the document, then resolveModels runs with variable resolution on. The content is first
	 * copied into memory because a reader can be consumed only once.
	 */
	public Document loadDOMForDiff(DocumentName documentName,
			SourceContent content, DocumentUserInformationProvider userInformationProvider, List<MTextFormatException> errors,
			MTextClient client, IResourceProvider resourceProvider, GlobalSettings globalSettings, Date fixedDate) throws IOException {
		CharArrayReaderWriter original = new CharArrayReaderWriter();
		original.loadFrom(content.getDocumentContent());
		// The content object now reads from the in-memory copy, leaving original available for the
		// second pass.
		content.setDocumentContent(original.toReader());
		
		MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(
				resourceProvider, 
				null, false, true, null, null, fixedDate);
		// The document uses the non-proportional font and the fixed date, which is also passed to
		// both readers.
		Document document = new Document(
				userInformationProvider, 
				documentName,
				getNonProportionalFont(getFontNameAliases(client), getFontManager()), globalSettings, 
				getConfiguration().getEncoding(), false, true, fixedDate);
		document.setBitmapResolver(getBitmapResolver(client));
		MTextDocumentReaderConfiguration readerConfiguration = newReaderConfiguration(client);

		reader.loadDocument(document,
				readerConfiguration,
				globalSettings, 
				documentName,
				content, 
				errors, 
				-1, 
				null);

		// The second-pass source is ".XON FORCE" plus a line separator followed by the original
		// text.
		CharArrayReaderWriter rw = new CharArrayReaderWriter();
		rw.write(".XON FORCE"); //$NON-NLS-1$
		rw.write(Constants.getSystemLineSeparator());
		rw.loadFrom(original.toReader());

		// A fresh reader is used for the second pass, with variable resolution switched on.
		reader = new MTextFormattingDocumentReader(resourceProvider, 
				null, false, true, null, null, fixedDate);
		reader.setResolveVariables(true);
		reader.resolveModels(document, readerConfiguration, globalSettings,
				rw.toReader(), true, false, null);
		
		return document;
	}

	/**
	 * Exports with the same retry pattern; params start without a password and get one only
	 * through the password dialog.
	 */
	void exportDocument(IServerSideProvider serverSideProvider,
			IErrorDialogProvider window, DocumentName documentName,
			MultiProperties printParams, String format, PageRange pageRange,
			OutputStream target) throws OperationFailedException {
		StorageOperationParameters params = new StorageOperationParameters(
				documentName, false);
		while (true) {
			try {
				serverSideProvider.exportDocument(documentName, printParams,
						params.getPassword(), format, target, pageRange);
				break;
			} catch (DocumentStorageException ex) {
				if (!handleStorageException(
						StorageOperation.OPEN_READ_ONLY, window, params, ex))
					throw ex;
			}
		}
	}

	/**
	 * Exports supplied content with explicit metadata, retrying through handleStorageException on
	 * storage failures.
	 */
	public void exportDocumentContent(IServerSideProvider serverSideProvider,
			IErrorDialogProvider window, DocumentName documentName,
			DocumentMetadata documentMetadata,
			MultiProperties printParams, String format, PageRange pageRange,
			OutputStream target, SourceContent content) throws OperationFailedException {
		StorageOperationParameters params = new StorageOperationParameters(
				documentName, false);
		while (true) {
			try {
				serverSideProvider.exportDocumentContent(documentName, printParams,
						documentMetadata, content, format, target,
						pageRange, null);
				break;
			} catch (DocumentStorageException ex) {
				if (!handleStorageException(
						StorageOperation.OPEN_READ_ONLY, window, params, ex))
					throw ex;
			}
		}
	}

	/**
	 * Same as the overload above, with metadata built from the document name.
	 */
	public void exportDocumentContent(IServerSideProvider serverSideProvider,
			IErrorDialogProvider window, DocumentName documentName,
			MultiProperties printParams, String format, PageRange pageRange,
			OutputStream target, SourceContent content) throws OperationFailedException {
		StorageOperationParameters params = new StorageOperationParameters(
				documentName, false);
		while (true) {
			try {
				serverSideProvider.exportDocumentContent(documentName, printParams,
						new DocumentMetadata(documentName),
						content, format, target,
						pageRange, null);
				break;
			} catch (DocumentStorageException ex) {
				if (!handleStorageException(
						StorageOperation.OPEN_READ_ONLY, window, params, ex))
					throw ex;
			}
		}
	}

	/**
	 * Always throws, with the procedure name and the provider's localized message filled into the
	 * ERROR_READING_PROCEDURE text.
	 */
	void handleProcedureProviderException(DocumentName procedureName,
			ProviderException e) throws ProcedureInterpretException {
		throw new ProcedureInterpretException(e.getMessage(), formatMessage(
				"ERROR_READING_PROCEDURE", new Object[] { //$NON-NLS-1$
				procedureName.toString(), e.getLocalizedMessage() }),
				procedureName.toString());
	}

	/**
	 * Rejects a null or empty name, loads the PROCEDURE resource by name and hands it to the
	 * resource-based overload; provider failures become ProcedureInterpretException.
	 */
	void executeMTextProcedure(IProcedureTargetWindow target,
			DocumentName procedureName, ExecuteParameters params)
			throws ProcedureInterpretException {
		if (procedureName == null || procedureName.getName().length() == 0)
			throw new ProcedureInterpretException(
					"Name of procedure to execute is missing.", //$NON-NLS-1$
					formatMessage("PROCEDURE_NAME_MISSING"), "");  //$NON-NLS-1$//$NON-NLS-1$
		else {
			try {
				IDocumentResource procedure = (IDocumentResource)
						getResourceProvider().loadResource(null, procedureName,
								ResourceType.PROCEDURE);
				executeMTextProcedure(target, procedure, params);
			} catch (ProviderException e) {
				handleProcedureProviderException(procedureName, e);
			}
		}
	}

	/**
	 * The reader is closed in finally even when execution throws; read failures become
	 * ProcedureInterpretException with the procedure name.
	 */
	public void executeMTextProcedure(IProcedureTargetWindow target,
			IDocumentResource procedure, ExecuteParameters params)
			throws ProcedureInterpretException {
		DocumentName procedureName = procedure.getName();
		try {
			Reader reader = procedure.getTextContent();
			try {
				executeProcedure(target, MTEXT_PROCEDURE_TYPE, procedureName.getFolderName(),
						procedureName, reader, params);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new ProcedureInterpretException(e.getMessage(), formatMessage(
					"ERROR_READING_PROCEDURE", new Object[] //$NON-NLS-1$
					{ procedureName.toString(), e.getLocalizedMessage() }),
					procedureName.toString(), e);
		}
	}

	/**
	 * Runs the procedure through a new interpret of the given type; if it set a result folder that
	 * is not a project subfolder, every document list window of the same client, compared by
	 * identity, switches to that folder.
	 */
	public void executeProcedure(IProcedureTargetWindow target, String type,
			FolderName base, DocumentName procedureName, Reader procedure,
			ExecuteParameters parameters) throws ProcedureInterpretException {
		AbstractProcedureInterpret interpret = getProcedureInterpret(type, target);
		interpret.execute(base, procedureName, procedure, parameters);

		FolderName resultFolder = interpret.getResultFolder();
		if (resultFolder != null && !resultFolder.isProjectSubfolder()) {
			MTextClient client = target.getMTextClient();
			int cnt = getWindowCount();
			for (int i = 0; i < cnt; i++) {
				IEditorWindow window = getWindow(i);
				if (window instanceof DocumentListWindow && window.getMTextClient() == client)
					((DocumentListWindow)window).setCurrentFolder(resultFolder, FolderOrigin.physical);
			}
		}
	}

	public String getCurrentDocumentPassword() {
		return mCurrentDocumentPassword;
	}

	public abstract WidgetFactory getWidgetFactory();

	/**
	 * Loads favourites when none are loaded or the shared options changed, holding
	 * mFavouriteLoadLock throughout. On a first load from an external storage with an empty
	 * personal folder and no shared property file, personal favourites are copied from the local
	 * option storage and stored back to the external storage.
	 */
	public FavouriteRootFolder getFavourites(
			ExtendedDocumentUserInformation currentUser, IResourceProvider provider)
			throws OperationFailedException {
		synchronized (mFavouriteLoadLock) {
			boolean refresh = checkSharedOptionsChanged(provider);
			if (mFavourites == null || refresh) {
				FavouritesPersistence storage = getFavouritesStorage();
				FavouriteRootFolder favourites = storage.load(currentUser, provider);

				if (!refresh && isExternalFavouriteStorageSet()) {
					FavouriteFolder personalFolder = favourites
							.getPersonalFolder();
					if (personalFolder.isEmpty()
							&& getConfiguration()
									.getSharedPropertyStorage() == null) {
						storage = new FavouritesOptionStoragePersistence(
								getOptionStorage());
						FavouriteRootFolder localFolder = storage.load(
								currentUser, provider);
						personalFolder.assign(localFolder
								.getPersonalFolder());
						mFavouritesStorage.store(favourites, provider);
					}
				}
				setFavourites(favourites);
			}
		}
		return mFavourites;
	}

	/**
	 * True once favourites were loaded or set.
	 */
	boolean isFavouritesLoaded(){
		if(mFavourites != null){
			return true;
		}
		return false;
	}

	/**
	 * Stores the folder, then schedules listener notification on the event dispatch thread. The
	 * runnable reads mFavourites when it runs, so it reports the latest value, and a null value
	 * notifies nobody.
	 */
	void setFavourites(FavouriteRootFolder folder) {
		mFavourites = folder;

		Runnable r = new Runnable() {
			public void run() {
				FavouriteRootFolder favo = mFavourites;
				if (favo != null) {
					int cnt = mFavouriteListeners.size();
					for (int i = 0; i < cnt; i++) {
						IFavouritesLoadedListener l = mFavouriteListeners
								.get(i);
						if (l != null)
							l.reloadFavourites(favo);
					}
				}
			}
		};
		EventQueue.invokeLater(r);
	}

	/**
	 * Re-sends the current favourites to all listeners.
	 */
	public void refreshFavourites() {
		setFavourites(mFavourites);
	}

	void addFavouritesLoadedListener(IFavouritesLoadedListener l) {
		mFavouriteListeners.add(l);
	}

	void removeFavouritesLoadedListener(IFavouritesLoadedListener l) {
		mFavouriteListeners.remove(l);
	}

	/**
	 * Stores only when favourites are loaded and the shared-options lock was obtained; otherwise
	 * nothing is written. The lock is released in finally, and updateSharedOptions marks the
	 * change for other clients.
	 */
	public void storeFavourites(IResourceProvider provider, DocumentUserInformation documentUser)
			throws OperationFailedException {
		if (mFavourites != null && lockSharedOptions(documentUser)) {
			try {
				FavouritesPersistence pers = getFavouritesStorage();
				pers.store(mFavourites, provider);
				updateSharedOptions();
			} finally {
				unlockSharedOptions();
			}
		}
	}

	/**
	 * With cascading on, the window list picks a free position; otherwise the given position, or
	 * (0, 0) for null, is returned.
	 */
	public Point findAvailableScreenPosition(Point defaultPosition) {
		if (internalGetUIOptions().isCascadeWindows()) {
			return mWindowList.findAvailableScreenPosition(defaultPosition);
		} else {
			if (defaultPosition == null)
				defaultPosition = new Point(0, 0);

			return defaultPosition;
		}
	}

	public boolean isAutoTerminate() {
		return mAutoTerminate;
	}

	public void setAutoTerminate(boolean autoTerminate) {
		mAutoTerminate = autoTerminate;
	}

	public void addDocumentStorageListener(DocumentStorageListener listener) {
		if (mDocumentStorageListeners == null)
			mDocumentStorageListeners = new ArrayList();
		mDocumentStorageListeners.add(listener);
	}

	public void removeDocumentStorageListener(DocumentStorageListener listener) {
		if (mDocumentStorageListeners != null)
			mDocumentStorageListeners.remove(listener);
	}

	/**
	 * Each notify method reads the list size once and calls listeners in registration order.
	 */
	void notifyDocumentDeleted(DocumentName name) {
		if (mDocumentStorageListeners != null) {
			int size = mDocumentStorageListeners.size();
			for (int i = 0; i < size; i++) {
				DocumentStorageListener l = (DocumentStorageListener) mDocumentStorageListeners
						.get(i);
				l.documentDeleted(name);
			}
		}
	}

	void notifyDocumentRenamed(DocumentName originalName, DocumentName renamed) {
		if (mDocumentStorageListeners != null) {
			int size = mDocumentStorageListeners.size();
			for (int i = 0; i < size; i++) {
				DocumentStorageListener l = (DocumentStorageListener) mDocumentStorageListeners
						.get(i);
				l.documentRenamed(originalName, renamed);
			}
		}
	}
	

	public void notifyDocumentCreated(DocumentName document) {
		if (mDocumentStorageListeners != null) {
			int size = mDocumentStorageListeners.size();
			for (int i = 0; i < size; i++) {
				DocumentStorageListener l = (DocumentStorageListener) mDocumentStorageListeners
						.get(i);
				l.documentCreated(document);
			}
		}
	}

	public void notifyDocumentSaved(DocumentName name, String description,
			String assignee, String groupAssignee) {
		if (mDocumentStorageListeners != null) {
			int size = mDocumentStorageListeners.size();
			for (int i = 0; i < size; i++) {
				DocumentStorageListener l = (DocumentStorageListener) mDocumentStorageListeners
						.get(i);
				l.documentSaved(name, description, assignee, groupAssignee);
			}
		}
	}


	void addFolderChangeListener(IFolderChangeListener listener) {
		if (mFolderChangeListeners == null)
			mFolderChangeListeners = new ArrayList<IFolderChangeListener>();
		
		mFolderChangeListeners.add(listener);
	}

	void removeFolderChangeListener(IFolderChangeListener listener) {
		if (mFolderChangeListeners != null)
			mFolderChangeListeners.remove(listener);
	}

	void notifyFolderChanged() {
		if (mFolderChangeListeners != null) {
			for (IFolderChangeListener l : mFolderChangeListeners) {
				l.folderChanged();
			}
		}
	}

	public Comparator getLexicalComparator() {
		return mComparator;
	}

	public boolean isInsideApplet() {
		return mInsideApplet;
	}

	public void setInsideApplet(boolean insideApplet) {
		mInsideApplet = insideApplet;
	}

	/**
	 * Built once; the font size increment read at that first call is kept.
	 */
	public DialogConfiguration getDialogConfiguration() {
		if (mDialogConfiguration == null) {
			mDialogConfiguration = new DialogConfiguration(internalGetUIOptions()
					.getFontSizeIncrement());
		}
		return mDialogConfiguration;
	}

	/**
	 * Computed once as 20 plus the UI font size increment, raised to the minimal height of edit,
	 * spinner and combo controls; an increment of 2 gives 22, and a minimal height of 24 would
	 * raise it to 24.
	 */
	int getDefaultToolbarRowHeight() {
		if(mDefaultToolbarRowHeight < 0){
			mDefaultToolbarRowHeight = 20;
			mDefaultToolbarRowHeight += internalGetUIOptions().getFontSizeIncrement();
			
			int minimalHeight = SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.EDIT, 
					SwingUtil.ControlType.SPINNER, SwingUtil.ControlType.COMBO);
			if(minimalHeight > mDefaultToolbarRowHeight){
				mDefaultToolbarRowHeight = minimalHeight;
			}
			
		}
		
		return mDefaultToolbarRowHeight;
	}

	/**
	 * Always taken from the preview destination of the null client.
	 */
	public BarcodeEngine getBarcodeEngine() {
		return getDestinationPreview(null).getBarcodeEngine();
	}

	/**
	 * Stored for providers created later and forwarded to an existing provider.
	 */
	public void setClientCachePassword(String clientCachePassword) {
		this.mClientCachePassword = clientCachePassword;
		if(mDocumentDatabaseProvider != null){
			mDocumentDatabaseProvider.setClientCachePassword(clientCachePassword);
		}
	}

	/**
	 * 
	 * @return The client cache file password.
	 * 
	 */
	public String getClientCachePassword() {
		return mClientCachePassword;
	}

	public MTextRawDocumentWriter createRawWriter() {
		return createRawWriter((MTextClient) null);
	}

	/**
	 * The configuration is cached on first use with CRLF line ends; each call still returns a new
	 * writer.
	 */
	public MTextRawDocumentWriter createRawWriter(MTextClient client) {
		if (mWriterConfiguration == null) {
			String encoding = getConfiguration().getEncoding();
			mWriterConfiguration = new MTextDocumentWriter6Configuration(
					encoding, getGlobalSettings(client), "\r\n");
		}
		return createRawWriter(mWriterConfiguration);
	}

	public MTextRawDocumentWriter createRawWriter(
			MTextDocumentWriter6Configuration config) {
		return new MTextDocumentWriter6(config);
	}
	
	/**
	 * Looks up the "preview" destination; on a configuration error it warns and returns a default
	 * Destination.
	 */
	public Destination getDestinationPreview(MTextClient client) {
		try {
			return getAutoCorrectionConfiguration(client).getDestination("preview");
		} catch (ConfigurationException e) {
			Debug.warnException(ERROR_LOAD_DESTINATION_PREVIEW, e);
			return new Destination();
		}

	}
	
	/**
	 * Pairs the regular and bitmap font info of a destination.
	 */
	public static class DestinationFonts {
		
		private final FontInfo mFontInfo;
		private final FontInfo mBitmapFontInfo;

		public DestinationFonts(FontInfo fontInfo, FontInfo bitmapFontInfo) {
			this.mFontInfo = fontInfo;
			this.mBitmapFontInfo = bitmapFontInfo;
		}

		public FontInfo getFontInfo() {
			return mFontInfo;
		}
		
		public FontInfo getBitmapFontInfo() {
			return mBitmapFontInfo;
		}
		
	}
	
	/**
	 * Sets up the preview destination's fonts on a fresh preview handler and returns the factory's
	 * regular, bitmap and complete bitmap font info. Returns null if the FOP factory cannot be
	 * obtained; font setup errors are only reported and the container is still built.
	 */
	public FontInfoContainer getDestinationPreviewFonts(MTextClient client) {
			
		MTextIFRendererFactory factory;
		FopFactory fopFactory;
		try {
			factory = getIFRendererFactory(client);
			fopFactory = factory
					.getFopFactory("preview");
		} catch (FOPException e) {
			Debug.reportException("Failed to get the fop renderer factory", e); //$NON-NLS-1$
			return null;
		} catch (ConfigurationException e) {
			Debug.reportException("Failed to get the fop renderer factory", e); //$NON-NLS-1$
			return null;
		}
		FOUserAgent ua = fopFactory.newFOUserAgent();
		
		PreviewDocumentHandler previewDocumentHandler = new PreviewDocumentHandler(
				getFontManager(), getDestinationPreview(client).getFOPConfig(), TextAntialiasingMethod.on);
		
		previewDocumentHandler.setContext(new IFContext(ua));

		// The strict-validation setting is saved before it is switched off and restored in
		// finally, so the factory keeps its setting even if font setup throws.
		final boolean strict = fopFactory.validateUserConfigStrictly();	
		try {
			fopFactory.setStrictUserConfigValidation(false);
			factory.setupFonts(previewDocumentHandler,
					"preview");
		} catch (FOPException e) {
			Debug
					.reportException(
							"Failed to setup fonts from destination Preview", e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			Debug
					.reportException(
							"Failed to setup fonts from destination Preview", e); //$NON-NLS-1$
		}finally{
			fopFactory.setStrictUserConfigValidation(strict);
		}
		return new FontInfoContainer(
				factory.getFontInfo("preview"),
				factory.getBitmapFontInfo("preview"),
				factory.getCompleteBitmapFontInfo("preview")
				);
	}


	/**
	 * Created once with server info warnings suppressed and extension classes not required; the
	 * resource provider passed matters only for that first creation.
	 */
	private ResourceProviderFormatterConfigurationProvider getAutoCorrectionConfigurationProvider(
			MTextClient client, IResourceProvider resourceProvider) {
		ResourceProviderFormatterConfigurationProvider result = this.mAutoCorrectionConfigurationProvider;
		if (result != null)
			return result;

		synchronized (mAutoCorrectionConfigurationProviderLock) {
			if (this.mAutoCorrectionConfigurationProvider == null) {
				ResourceProviderAutoCorrectionConfigurationProvider provider = new ResourceProviderAutoCorrectionConfigurationProvider(
						resourceProvider);
				provider.setSuppressServerInfoWarnings(true);
				provider.setRequireExtensionClasses(false);
				this.mAutoCorrectionConfigurationProvider = provider;
			}
			return this.mAutoCorrectionConfigurationProvider;
		}
	}

	/**
	 * Drops the formatter configuration and its provider, printer infos, codepage charsets, the
	 * formatter factory, the image resolvers and the manager's formatter state; the next accessors
	 * rebuild from fresh configuration.
	 */
	public void resetFormatterConfiguration() {
		synchronized (mAutoCorrectionConfigurationLock) {
			mAutoCorrectionConfiguration = null;
		}
		synchronized (mAutoCorrectionConfigurationProviderLock) {
			mAutoCorrectionConfigurationProvider = null;
		}
		mLocalPrinterInfos.clear();
		CharsetTool.clearCodepageCharsets();
		mFormatterFactory = null;
		synchronized (mImageResolvers) {
			mImageResolvers.clear();
			mImageResolverList.clear();
		}
		ResourceProviderManager.getInstance().resetFormatterConfiguration();
	}

	public FormatterConfiguration getFormatterConfiguration() {
		return getAutoCorrectionConfiguration(null);
	}

	public FormatterConfiguration getFormatterConfiguration(MTextClient client) {
		return getAutoCorrectionConfiguration(client);
	}

	/**
	 * The fast path reads the volatile field without locking. Otherwise the configuration is
	 * loaded through the client's resource provider, falling back to a default on error, and a
	 * font resolver for that provider is installed. The result is shared by all clients until
	 * reset.
	 */
	public AutoCorrectionConfiguration getAutoCorrectionConfiguration(MTextClient client) {
		AutoCorrectionConfiguration result = this.mAutoCorrectionConfiguration;
		if (result != null)
			return result;

		IResourceProvider resourceProvider = getResourceProvider(client);
		synchronized (mAutoCorrectionConfigurationLock) {
			if (this.mAutoCorrectionConfiguration == null) {
				try {
					this.mAutoCorrectionConfiguration = (AutoCorrectionConfiguration) getAutoCorrectionConfigurationProvider(client, 
							resourceProvider).getFormatterConfiguration();
				} catch (ConfigurationException e) {
					Debug
							.warnException(
									"Error loading formatter configuration, using default configuration", //$NON-NLS-1$
									e);
					this.mAutoCorrectionConfiguration = new AutoCorrectionConfiguration();
				}
				// The field is assigned before this line, so the nested getDestinationPreview call
				// returns through the fast path instead of loading again.
				mJava2DFontManager.setResolver(new ResourceProviderFontResourceResolver(resourceProvider, 
						getDestinationPreview(client), false));
			}
			return this.mAutoCorrectionConfiguration;
		}
	}

	/**
	 * Returns an unmodifiable view, or an empty list when the settings have none.
	 */
	public List<String> getSymbolicPaperSourceNames() {
		List<String> result = getAutoCorrectionConfiguration(null).getGlobal().getSymbolicPaperSourceNames();
		return result == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(result);
	}

	/**
	 * Updates the configured database server name only when it differs.
	 */
	public void setServerDatabaseName(String databaseName) {
		synchronized (this) {
			if (StringUtilities.equals(databaseName, getConfiguration().getDatabaseServerName()) == false) {
				getConfiguration().setDatabaseServerName(databaseName);
			}
		}
	}
	
	public MSpellConfiguration getSpellConfiguration() {
		return getConfiguration().getSpellConfiguration();
	}

	/**
	 * Each call builds a new engine that wraps MSpell hyphenation with hyphenation-mark handling.
	 */
	public HyphenationEngine createHyphenationEngine() {
		MSpellHyphenationEngine hyphenEngine = new MSpellHyphenationEngine(getSpellDictionaryProvider(),
				getResourceProvider(), getSpellConfiguration());
		return new HyphenationMarkHyphenationEngine(hyphenEngine);
	}
	
	/**
	 * Loads service providers of the given interface through a class loader over the Configuration
	 * project's resources, with the thread's context loader as parent, and caches them per
	 * interface. Both caught failures happen before a list is cached, so the next call tries again
	 * with an empty iterator returned meanwhile.
	 */
	public <S> Iterator<S> getExtensionServiceProviders(Class<S> clazz) {
		List<S> list;
		
		synchronized (mExtensionProviders) {
			list = (List<S>) mExtensionProviders.get(clazz);
			if (list == null) {
				try {
					ServiceLoader<S> loader = ServiceLoader.load(clazz, 
							ResourceClassLoaderFactory.getInstance(getResourceProvider(), 
									FolderName.fromProjectName("Configuration"), Thread.currentThread().getContextClassLoader())); //$NON-NLS-1$
					
					list = new ArrayList<S>();
					mExtensionProviders.put(clazz, list);

					Iterator<S> it = loader.iterator();
					while(it.hasNext()){
						list.add(it.next());
					}
				} catch (InvalidFolderNameException e) {
					Debug.warnException("Configuration project not found.", e);
					return Collections.<S>emptyList().iterator();
				} catch (IOException e) {
					Debug.reportException("Cannot load resource EditorServiceProviders.", e);
					return Collections.<S>emptyList().iterator();
				}
			}
		}
		return list.iterator();
	}
	
	/**
	 * The loader is cached, so repeated iterations reuse providers already created by it.
	 */
	Iterator<ImportFilterProvider> getImportFilterProviders() {
		if(mImportFilterProviders == null){
			mImportFilterProviders = ServiceLoader.load(ImportFilterProvider.class);
		}
		return mImportFilterProviders.iterator();
	}

	Iterator<ExportFilterProvider> getExportFilterProviders() {
		if(mExportFilterProviders == null){
			mExportFilterProviders = ServiceLoader.load(ExportFilterProvider.class);
		}
		return mExportFilterProviders.iterator();
	}

	/**
	 * Merges the current providers with the given ones into a plain list that replaces the loader;
	 * later calls add to this merged list.
	 */
	public void addExportFilterProviders(Iterator<ExportFilterProvider> providers) {
		List<ExportFilterProvider> all = new ArrayList<ExportFilterProvider>();
		Iterator<ExportFilterProvider> current = getExportFilterProviders();
		while(current.hasNext()){
			all.add(current.next());
		}
		while(providers.hasNext()){
			all.add(providers.next());
		}
		mExportFilterProviders = all;
	}

	/**
	 * Only the style named "default", in any letter case, is hidden.
	 */
	public static boolean isStyleHiddenInUI(String styleName) {
		return "default".equalsIgnoreCase(styleName); //$NON-NLS-1$
	}

	public SpellcheckerEngine createSpellcheckerEngine() {
		return new MSpellSpellcheckerEngine(this);
	}
	
	/**
	 * Reuses the client's factory while its locale and roles match; otherwise builds and caches a
	 * new one.
	 */
	public ModelSearchTreeFactoryBase getModelSearchTreeFactory(String[] roles, Locale locale, MTextClient client) {
		synchronized(mModelSearchTreeFactory) {
			ModelSearchTreeFactoryBase result = mModelSearchTreeFactory.get(client);
			if(result == null || !result.checkEqualLocaleAndRoles(locale, roles)) {
				result = new ModelSearchTreeFactoryBase(
						getResourceProvider(client), roles, locale, ResourceType.MODEL);
				mModelSearchTreeFactory.put(client, result);
			}
			return result;
		}
	}

	/**
	 * Without an external storage, each call returns a new persistence over the shared option
	 * storage.
	 */
	public FavouritesPersistence getFavouritesStorage() {
		if (mFavouritesStorage == null)
			return new FavouritesOptionStoragePersistence(getSharedOptionStorage());
		else
			return mFavouritesStorage;
	}

	public void setFavouritesStorage(FavouritesPersistence favouritesStorage) {
		mFavouritesStorage = favouritesStorage;
	}

	public boolean isExternalFavouriteStorageSet() {
		if (mFavouritesStorage != null)
			return true;
		else
			return false;
	}

	public Iterator<TemplateSelectionExtensionServiceProvider> getTemplateSelectionServiceProviders() {
		if(mTemplateSelectionExtensionProviders == null){
			mTemplateSelectionExtensionProviders = ServiceLoader.load(TemplateSelectionExtensionServiceProvider.class);
		}
		return mTemplateSelectionExtensionProviders.iterator();
	}

	/**
	 * Starts from the edit control font, with its size divided by the Swing scale and raised to at
	 * least 9. A configured image font overrides the size if positive, the name if non-empty and
	 * the style if not negative, and the size is scaled back and rounded.
	 */
	public DialogFont getDefaultModelDialogFont() {
		Font defaultFont = SwingUtil.getControlFont(SwingUtil.ControlType.EDIT);
		float defaultFontSize = (float) Math.max(9, defaultFont.getSize2D() / SwingFontData.SWING_FONT_SIZE_SCALE);
		String fontName = defaultFont.getFamily();
		String fontFamily = fontName;
		int fontStyle = 0;
		
		boolean imgFontSet = mConfiguration.isImgFontSet();
		if (imgFontSet) {
			if (mConfiguration.getImgFontSize() > 0) {
				defaultFontSize = (float) mConfiguration.getImgFontSize();
			}
			if (mConfiguration.getImgFontName().length() > 0) {
				fontName = mConfiguration.getImgFontName();
				fontFamily = fontName;
			}
			if (mConfiguration.getImgFontStyle() > -1) {
				fontStyle = mConfiguration.getImgFontStyle();
			}
		}
		
		final int fntSize = (int) Math.round((defaultFontSize
				* SwingFontData.SWING_FONT_SIZE_SCALE));
		return new DialogFont(fontFamily, fontName, fntSize, fontStyle);
	}

	/**
	 * These methods delegate provider registration and lookup to the ResourceProviderManager
	 * singleton.
	 */
	public void setResourceProviderFactory(MTextClient client,
			IResourceProviderFactory resourceProviderFactory) {
		ResourceProviderManager.getInstance().setResourceProviderFactory(client, resourceProviderFactory);
	}

	public void setRemoteResourceProviderFactory(MTextClient client, IResourceProviderFactory resourceProviderFactory) {
		ResourceProviderManager.getInstance().setRemoteResourceProviderFactory(client, resourceProviderFactory);
	}

	public void setServerSideProvider(IServerSideProvider serverSideProvider) {
		ResourceProviderManager.getInstance().setServerSideProvider(serverSideProvider);
	}

	public IServerSideProvider getServerSideProvider(MTextClient client) {
		return ResourceProviderManager.getInstance().getServerSideProvider(client);
	}

	public IResourceProvider getResourceProvider(MTextClient client) {
		return ResourceProviderManager.getInstance().getResourceProvider(client);
	}

	public IResourceProvider getResourceProvider() {
		return ResourceProviderManager.getInstance().getResourceProvider(null);
	}

	public IResourceProviderFactory getResourceProviderFactory(MTextClient client) {
		return ResourceProviderManager.getInstance().getResourceProviderFactory(client);
	}

	public boolean isServerSiderProviderSet() {
		return ResourceProviderManager.getInstance().isServerSiderProviderSet();
	}

	public void setSandboxMode() {
		ResourceProviderManager.getInstance().setSandboxMode();
	}

	/**
	 * Captures the client's resource provider before removing the client, then drops its bitmap
	 * resolver and model search tree factory. If that provider backs the shared formatter
	 * configuration, the configuration is reset and the font resolver cleared; the nested lock in
	 * resetFormatterConfiguration is reentrant on this thread.
	 */
	public void mtextClientClosed(MTextClient client) {
		ResourceProviderManager manager = ResourceProviderManager.getInstance();
		IResourceProvider resourceProvider = manager.getResourceProvider(client, false);
		manager.removeMTextClient(client);
		removeBitmapResolver(client);
		synchronized(mModelSearchTreeFactory) {
			mModelSearchTreeFactory.remove(client);
		}

		synchronized (mAutoCorrectionConfigurationLock) {
			if(mAutoCorrectionConfigurationProvider != null) {
				if (resourceProvider != null && resourceProvider.equals(mAutoCorrectionConfigurationProvider.getResourceProvider())) {
					resetFormatterConfiguration();
					mJava2DFontManager.setResolver(null);
				}
			}
		}
	}

	public Java2DFontManager getJava2DFontManager() {
		return mJava2DFontManager;
	}

	protected boolean isHelpSystemOptional() {
		return mHelpSystemOptional;
	}

	public void setHelpSystemOptional(boolean helpSystemOptional) {
		mHelpSystemOptional = helpSystemOptional;
	}

	/**
	 * Returns the first inplace editor factory found, or null when none is installed.
	 */
	InplaceEditorFactory getAnnotationEditorFactory() {
		if(mInplaceEditorFactories == null){
			mInplaceEditorFactories = ServiceLoader.load(InplaceEditorFactory.class);
		}
		Iterator<InplaceEditorFactory> it = mInplaceEditorFactories.iterator();
		if (it.hasNext())
			return it.next();
		else
			return null;
	}

	/**
	 * Caches printer info per name after the first server lookup; the provider must return
	 * non-null, since ConcurrentHashMap rejects null values.
	 */
	public LocalPrinterInfo getCentralLocalPrinterInfo(IServerSideProvider serverSideProvider, String printerName) {
		LocalPrinterInfo localPrinterInfo = mLocalPrinterInfos.get(printerName);
		if(localPrinterInfo == null){
			localPrinterInfo = serverSideProvider.getLocalPrinterInfo(printerName);
			mLocalPrinterInfos.put(printerName, localPrinterInfo);
		}
		return localPrinterInfo;
	}

	public Iterable<AttachmentServiceProvider> getAttachmentServices() {
		if(mAttachmentServices == null){
			mAttachmentServices = ServiceLoader.load(AttachmentServiceProvider.class);
		}
		return mAttachmentServices; 
	}

	/**
	 * UNKNOWN when the configuration cannot supply the destination.
	 */
	public Destination.DestinationType getDestinationType(MTextClient client, String destinationName) {
		 Destination destination;
		try {
			destination = getAutoCorrectionConfiguration(client)
			 	.getDestination(destinationName);
		} catch (ConfigurationException e) {
			return Destination.DestinationType.UNKNOWN;
		}
		return destination.getDestinationType();
	}
	
	/**
	 * Returns the client configuration's corrections for the locale, or null when there is no
	 * configuration.
	 */
	public AutoCorrectionRecord.AutoCorrectionsRoot getAutoCorrections(MTextClient client, Locale locale) {
		AutoCorrectionConfiguration conf= getAutoCorrectionConfiguration(client); 
		if(conf != null) {
			return conf.getCorrections(locale);
		}
		return null;
	}
	
	public abstract void waitForDocumentListWindow(DocumentListWindow dw);
}
