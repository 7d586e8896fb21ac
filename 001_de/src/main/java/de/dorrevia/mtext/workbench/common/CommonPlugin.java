package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mspell.DictionaryNotFoundException;
import de.dorrevia.mspell.DictionaryProvider;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.i18n.ModelResourceBundle;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;
import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;
import de.dorrevia.mtext.workbench.common.handlers.IUpdateReferencesHandler;
import de.dorrevia.mtext.workbench.common.nature.MTextModelManager;
import de.dorrevia.mtext.workbench.common.preferences.MarkerType;
import de.dorrevia.mtext.workbench.common.preferences.PreferenceConstants;
import de.dorrevia.mtext.workbench.common.property.descriptionindex.DescriptionIndex;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceServerSideProvider;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscDpySyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscGuiStyleInfoSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgCheckboxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgComboItemSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgLabelSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgListItemSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgMessageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgPushButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgRadioButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImgRadioGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomInitialFieldValueSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomMsgSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextLineSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelPreviewSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.common.util.LanguagesUtils;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.wizard.ProjectConfigurationXMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.jface.util.Policy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.osgi.framework.BundleContext;
import org.xml.sax.SAXException;

/**
 * The activator of the common workbench plug-in. It holds what the other workbench plug-ins
 * share: the workspace resource provider and its caches, the syntax analysis helper, the
 * translation files of models and resources, the message dialogs and the logging.
 */
public class CommonPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.common";

	/**
	 * Persistent property of a workspace file that holds its description.
	 */
	public static final QualifiedName DESCRIPTION_QUALIFIED_NAME = new QualifiedName(PLUGIN_ID, "description");

	/**
	 * The properties of a syntax element class whose texts go into the translation files; these
	 * are the texts that are looked up in the translations when a model runs.
	 */
	public static final Map<Class<?>, String[]> TRANSLATABLE;

	/**
	 * Classes that are translated only when their parent is an instance of the mapped class.
	 */
	public static final Map<Class<?>, Class<?>> TRANSLATABLE_PARENT;

	/**
	 * Classes of which only the first instance in a model is translated, since only that one is
	 * used.
	 */
	public static final Set<Class<?>> TRANSLATABLE_SINGLETONS;

	static {
		Map<Class<?>, String[]> translatable = new HashMap<Class<?>, String[]>();
		translatable.put(AtomModelSyntax.class, new String[] { "title" });
		translatable.put(AtomDscSyntax.class, new String[] { "description" });
		translatable.put(AtomDscDpySyntax.class, new String[] { "description" });
		translatable.put(AtomDscGuiStyleInfoSyntax.class, new String[] { "displayName" });
		translatable.put(AtomMsgSyntax.class, new String[] { "message" });
		translatable.put(AtomImageSyntax.class, new String[] { "description" });
		translatable.put(AtomImgMessageSyntax.class, new String[] { "message" });
		translatable.put(AtomImgLabelSyntax.class, new String[] { "label" });
		translatable.put(AtomImgPushButtonSyntax.class, new String[] { "caption" });
		translatable.put(AtomImgCheckboxSyntax.class, new String[] { "caption", "trueText", "falseText" });
		translatable.put(AtomImgRadioGroupSyntax.class, new String[] { "caption" });
		translatable.put(AtomImgRadioButtonSyntax.class, new String[] { "value" });
		translatable.put(AtomImgComboItemSyntax.class, new String[] { "value", "description" });
		translatable.put(AtomImgListItemSyntax.class, new String[] { "value", "description" });
		translatable.put(AtomInitialFieldValueSyntax.class, new String[] { "expression" });
		translatable.put(AtomTextLineSyntax.class, new String[] { "lineText" });
		TRANSLATABLE = Collections.unmodifiableMap(translatable);

		Map<Class<?>, Class<?>> translatableParent = new HashMap<Class<?>, Class<?>>();
		translatableParent.put(AtomInitialFieldValueSyntax.class, AbstractEditFieldSyntax.class);
		translatableParent.put(AtomTextLineSyntax.class, ModelPreviewSyntax.class);
		TRANSLATABLE_PARENT = Collections.unmodifiableMap(translatableParent);

		Set<Class<?>> translatableSingletons = new HashSet<Class<?>>();
		translatableSingletons.add(AtomModelSyntax.class);
		translatableSingletons.add(AtomDscSyntax.class);
		translatableSingletons.add(AtomDscDpySyntax.class);
		TRANSLATABLE_SINGLETONS = Collections.unmodifiableSet(translatableSingletons);
	}

	/** Prefix of a text that still has to be translated. */
	private static final String TRANSLATE_PREFIX = "TRANSLATE: ";

	/** Resource keys are "%Label" with a four digit index, e.g. "%Label0001". */
	private static final String RESOURCE_KEY_PREFIX = "%Label";

	/** Project whose folders hold the MethLib spell checking and hyphenation dictionaries. */
	private static final String CONFIGURATION_PROJECT = "Configuration";

	private static final String SINGLE_PAGE_CONTRIBUTORS_EXTENSION_POINT = PLUGIN_ID + ".singlePageActionBarContributors";

	private static final String UPDATE_REFERENCES_EXTENSION_POINT = PLUGIN_ID + ".updateReferencesHandlers";

	private static final String TEMPLATES_KEY = PLUGIN_ID + ".templates";

	// The shared instance
	private static CommonPlugin plugin;

	private ResourceCaches mResourceCaches;
	private DefaultResourceProvider mResourceProvider;
	private SyntaxAnalysisHelper mSyntaxAnalysisHelper;
	private WorkspaceServerSideProvider mServerSideProvider;
	private MetadataLoader mMetadataLoader;
	private RuntimeProjectInformationCache mProjectInformationCache;
	private TemplateStore mTemplateStore;
	private DocumentUserInformationProvider mDummyUserInformationProvider;
	private List<SinglePageActionBarContributorFactory> mContributorFactories;
	private IDataModelResolver mDataModelResolver;
	private IModelSourceIndexer mModelSourceIndexer;
	private final List<IDebugListener> mDebugListeners = new CopyOnWriteArrayList<IDebugListener>();
	private JavaScriptCore mJavaScriptCore;

	/**
	 * The constructor
	 */
	public CommonPlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// the workbench signs in to the servers through its OIDC support
		de.dorrevia.mtext.oidc.OIDCAuthSupportInstance.getInstance().set(
				new de.dorrevia.mtext.workbench.common.oidcauth.OIDCAuthSupportImpl());
		MTextModelManager.getMTextModelManager().startup();
		// JSDT core, which this plug-in carries, runs as part of it
		mJavaScriptCore = new JavaScriptCore();
		mJavaScriptCore.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		mJavaScriptCore.stop(context);
		MTextModelManager.getMTextModelManager().shutdown();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, null before the plug-in is started.
	 */
	public static CommonPlugin getInstance() {
		return plugin;
	}

	// ----- Logging -----

	public static void logError(Class<?> clazz, String message) {
		logError(clazz, message, null);
	}

	public static void logError(Class<?> clazz, String message, Throwable ex) {
		log(IStatus.ERROR, getName(clazz), message, ex);
	}

	public static void logError(String className, String message) {
		logError(className, message, null);
	}

	public static void logError(String className, String message, Throwable ex) {
		log(IStatus.ERROR, className, message, ex);
	}

	public static void logWarning(Class<?> clazz, String message) {
		log(IStatus.WARNING, getName(clazz), message, null);
	}

	public static void logTrace(Class<?> clazz, String message) {
		logTrace(clazz, message, null);
	}

	/**
	 * Written only when the plug-in runs with its debug option.
	 */
	public static void logTrace(Class<?> clazz, String message, Throwable ex) {
		if (plugin != null && plugin.isDebugging()) {
			log(IStatus.INFO, getName(clazz), message, ex);
		}
	}

	private static String getName(Class<?> clazz) {
		return clazz == null ? null : clazz.getName();
	}

	/**
	 * The message is prefixed with the name, e.g. "de.dorrevia.X: failed". Before the plug-in is
	 * started the JFace log is used.
	 */
	private static void log(int severity, String name, String message, Throwable ex) {
		String text = name == null ? String.valueOf(message) : name + ": " + message;
		IStatus status = new Status(severity, PLUGIN_ID, text, ex);
		if (plugin != null) {
			plugin.getLog().log(status);
		}
		else {
			Policy.getLog().log(status);
		}
	}

	// ----- Messages and the UI thread -----

	/**
	 * Logs the error of the class and shows it in an error dialog.
	 */
	public static void errorMessage(Class<?> clazz, String title, String message) {
		errorMessage(clazz, null, title, message, (Throwable) null);
	}

	public static void errorMessage(Class<?> clazz, Shell shell, String title, String message) {
		errorMessage(clazz, shell, title, message, (Throwable) null);
	}

	public static void errorMessage(Class<?> clazz, Shell shell, String title, String message, Throwable ex) {
		logError(clazz, message, ex);
		displayErrorMessage(shell, title, message);
	}

	public static void errorMessage(Class<?> clazz, String title, String message, IStatus status) {
		errorMessage(clazz, null, title, message, status);
	}

	/**
	 * Logs the status and shows it with its details in an error dialog.
	 */
	public static void errorMessage(Class<?> clazz, final Shell shell, final String title, final String message,
			final IStatus status) {
		logError(clazz, message, status == null ? null : status.getException());
		syncExec(() -> ErrorDialog.openError(getShell(shell), title, message, status));
	}

	public static void displayMessage(final Shell shell, final String title, final String message) {
		syncExec(() -> MessageDialog.openInformation(getShell(shell), title, message));
	}

	public static void displayErrorMessage(final Shell shell, final String title, final String message) {
		syncExec(() -> MessageDialog.openError(getShell(shell), title, message));
	}

	public static void displayWarningMessage(final Shell shell, final String title, final String message) {
		syncExec(() -> MessageDialog.openWarning(getShell(shell), title, message));
	}

	public static boolean questionMessage(String title, String message) {
		return questionMessage(null, title, message);
	}

	/**
	 * @return true if the user answered Yes
	 */
	public static boolean questionMessage(Shell shell, String title, String message) {
		return openMessage(shell, title, message, MessageDialog.QUESTION) == 0;
	}

	public static boolean questionYesNoMessage(String title, String message) {
		return questionYesNoMessage(null, title, message);
	}

	/**
	 * @return true if the user answered Yes
	 */
	public static boolean questionYesNoMessage(Shell shell, String title, String message) {
		return openMessage(shell, title, message, MessageDialog.QUESTION, IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL) == 0;
	}

	/**
	 * @return TRUE for Yes, FALSE for No and null for Cancel or a closed dialog
	 */
	public static Boolean questionYesNoCancelMessage(String title, String message) {
		int answer = openMessage(null, title, message, MessageDialog.QUESTION, IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL);
		return answer == 0 ? Boolean.TRUE : answer == 1 ? Boolean.FALSE : null;
	}

	public static boolean questionOkCancelMessage(String title, String message) {
		return questionOkCancelMessage(null, title, message);
	}

	/**
	 * @return true if the user pressed OK
	 */
	public static boolean questionOkCancelMessage(Shell shell, String title, String message) {
		return openMessage(shell, title, message, MessageDialog.CONFIRM) == 0;
	}

	/**
	 * @return true if the user pressed OK
	 */
	public static boolean confirmMessage(String title, String message) {
		return openMessage(null, title, message, MessageDialog.CONFIRM) == 0;
	}

	/**
	 * Returns the index of the pressed button, or -1 if the dialog was closed otherwise.
	 */
	private static int openMessage(final Shell shell, final String title, final String message, final int kind,
			final String... buttons) {
		final int[] result = { -1 };
		syncExec(() -> {
			MessageDialog dialog = buttons.length == 0
					? new MessageDialog(getShell(shell), title, null, message, kind, 0, getDefaultLabels(kind))
					: new MessageDialog(getShell(shell), title, null, message, kind, 0, buttons);
			result[0] = dialog.open();
		});
		return result[0];
	}

	private static String[] getDefaultLabels(int kind) {
		if (kind == MessageDialog.QUESTION) {
			return new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
		}
		return new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
	}

	/**
	 * @return the text entered, or null if the dialog was cancelled
	 */
	public static String inputDialog(final String title, final String message, final String initialValue,
			final IInputValidator validator) {
		final String[] result = { null };
		syncExec(() -> {
			InputDialog dialog = new InputDialog(getActiveShell(), title, message, initialValue, validator);
			if (dialog.open() == Window.OK) {
				result[0] = dialog.getValue();
			}
		});
		return result[0];
	}

	/**
	 * Runs the operation with a busy cursor; a progress dialog opens if it takes longer. A failure
	 * is logged and shown with the title.
	 *
	 * @return true if the operation ran to its end, false if it failed or was cancelled
	 */
	public static boolean busyCursorWhile(Shell shell, String title, IRunnableWithProgress runnable) {
		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
			return true;
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			logError(CommonPlugin.class, cause.getLocalizedMessage(), cause);
			displayErrorMessage(shell, title, cause.getLocalizedMessage());
			return false;
		}
		catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * The shell of the active workbench window, or the active shell of the display. Null off the
	 * UI thread.
	 */
	public static Shell getActiveShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				return window.getShell();
			}
		}
		Display display = Display.getCurrent();
		return display == null ? null : display.getActiveShell();
	}

	private static Shell getShell(Shell shell) {
		return shell != null ? shell : getActiveShell();
	}

	private static Display getDisplay() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
	}

	/**
	 * Runs the runnable later on the UI thread.
	 */
	public static void asyncExec(Runnable runnable) {
		Display display = getDisplay();
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	/**
	 * Runs the runnable on the UI thread and waits until it is done.
	 */
	public static void syncExec(Runnable runnable) {
		Display display = getDisplay();
		if (!display.isDisposed()) {
			display.syncExec(runnable);
		}
	}

	/**
	 * Asks the team provider or the file system whether the file may be written.
	 */
	public static IStatus validateEdit(IFile file) {
		Shell shell = Display.getCurrent() == null ? null : getActiveShell();
		Object context = shell != null ? shell : IWorkspace.VALIDATE_PROMPT;
		return ResourcesPlugin.getWorkspace().validateEdit(new IFile[] { file }, context);
	}

	public static String getPropertiesViewID() {
		return IPageLayout.ID_PROP_SHEET;
	}

	/**
	 * Opens the properties view in the active page and gives it the focus.
	 */
	public static void showAndFocusPropertyEditor() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page != null) {
			try {
				page.showView(getPropertiesViewID());
			}
			catch (PartInitException e) {
				logError(CommonPlugin.class, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Scales a size given for 100% to the zoom of the monitor, e.g. 20 gives 30 at 150%.
	 */
	public static int autoScaleUpUsingNativeDPI(int size) {
		return Math.round(size * DPIUtil.getNativeDeviceZoom() / 100f);
	}

	// ----- Images -----

	public static EditorPluginImageHelper getResourceHelper() {
		return EditorPluginImageHelper.getInstance(PLUGIN_ID);
	}

	/**
	 * Returns the image of the file at the plug-in relative path, e.g. "icons/add.gif".
	 */
	public static Image getImage(String path) {
		return getResourceHelper().getImage(path);
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	// ----- Resources and services -----

	/**
	 * The provider of the workspace resources that the workbench plug-ins share.
	 */
	public static IResourceProvider getWorkbenchResourceProvider() {
		return getInstance().getResourceProvider();
	}

	public synchronized IResourceProvider getResourceProvider() {
		if (mResourceProvider == null) {
			mResourceProvider = new DefaultResourceProvider(getResourceCaches());
		}
		return mResourceProvider;
	}

	public synchronized ResourceCaches getResourceCaches() {
		if (mResourceCaches == null) {
			// the caches are used from jobs and the UI thread
			mResourceCaches = new ResourceCaches(true);
		}
		return mResourceCaches;
	}

	public synchronized SyntaxAnalysisHelper getSyntaxAnalysisHelper() {
		if (mSyntaxAnalysisHelper == null) {
			mSyntaxAnalysisHelper = new SyntaxAnalysisHelper(getResourceProvider());
		}
		return mSyntaxAnalysisHelper;
	}

	public synchronized WorkspaceServerSideProvider getServerSideProvider() {
		if (mServerSideProvider == null) {
			mServerSideProvider = new WorkspaceServerSideProvider();
		}
		return mServerSideProvider;
	}

	public synchronized MetadataLoader getMetadataLoader() {
		if (mMetadataLoader == null) {
			mMetadataLoader = new MetadataLoader();
		}
		return mMetadataLoader;
	}

	public DescriptionIndex getDescriptionIndex() {
		return DescriptionIndex.getInstance();
	}

	/**
	 * The runtime information of the project's ".project.configuration", or null if it cannot be
	 * read.
	 */
	public synchronized RuntimeProjectInformationBase getProjectInformation(IProject project) {
		if (mProjectInformationCache == null) {
			mProjectInformationCache = new RuntimeProjectInformationCache();
		}
		return mProjectInformationCache.get(project);
	}

	/**
	 * The templates contributed to the editors templates extension point, with the user's changes
	 * kept in the preference store.
	 */
	public synchronized TemplateStore getTemplateStore() {
		if (mTemplateStore == null) {
			mTemplateStore = new ContributionTemplateStore(getPreferenceStore(), TEMPLATES_KEY);
			try {
				mTemplateStore.load();
			}
			catch (IOException e) {
				logError(getClass(), e.getLocalizedMessage(), e);
			}
		}
		return mTemplateStore;
	}

	/**
	 * The destination chosen on the test destination preference page, or null if none is chosen
	 * or it cannot be read from the formatter configuration.
	 */
	public Destination getFormatterDestination() {
		IPreferenceStore store = getPreferenceStore();
		String name = store.getString("testDocumentDestinationName");
		if (!store.getBoolean("testDocumentUseOmsDestination") || name == null || name.length() == 0) {
			return null;
		}
		try {
			return UI.getInstance().getFormatterConfiguration(null).getDestination(name);
		}
		catch (ConfigurationException e) {
			logError(getClass(), "Unable to read rendering destination configuration " + name, e);
			return null;
		}
	}

	/**
	 * Drops the formatter configuration, so that it is read again on its next use.
	 */
	public void resetFormatterConfiguration() {
		UI.getInstance().resetFormatterConfiguration();
	}

	/**
	 * The user information service of the workbench; a dummy user when no plug-in provides one.
	 */
	public DocumentUserInformationProvider getDocumentUserInformationProvider() {
		DocumentUserInformationProvider result = null;
		if (PlatformUI.isWorkbenchRunning()) {
			result = PlatformUI.getWorkbench().getService(DocumentUserInformationProvider.class);
		}
		if (result == null) {
			synchronized (this) {
				if (mDummyUserInformationProvider == null) {
					mDummyUserInformationProvider = new DummyUserInformationProvider();
				}
				result = mDummyUserInformationProvider;
			}
		}
		return result;
	}

	/**
	 * The locale of the language of the current (test) user.
	 */
	public Locale getTestUserLocale() {
		ExtendedDocumentUserInformation current = getDocumentUserInformationProvider().getCurrent();
		return UserLanguage.getLanguageLocale(current == null ? null : current.getLanguage());
	}

	/**
	 * Returns the dictionaries for the spell checking languages.
	 *
	 * @param mSpellDictionaries
	 *            include the installed M/SPELL dictionaries
	 * @param methLibDictionaries
	 *            include the spell checking and hyphenation dictionaries in the folders
	 *            "spellchecking" and "hyphenation" of the project "Configuration"
	 */
	public DictionaryProvider getSpellDictionaryProvider(final boolean mSpellDictionaries,
			final boolean methLibDictionaries) {
		final DictionaryProvider mSpell = mSpellDictionaries ? UI.getInstance().getSpellDictionaryProvider() : null;
		return new DictionaryProvider() {
			public File getDictionary(Locale locale) throws MSpellException {
				if (mSpell == null) {
					throw new DictionaryNotFoundException("No dictionary found for locale '" + locale + "'.");
				}
				return mSpell.getDictionary(locale);
			}

			public Set<Locale> getInstalledDictionaries() throws MSpellException {
				Set<Locale> result = new HashSet<Locale>();
				if (mSpell != null) {
					result.addAll(mSpell.getInstalledDictionaries());
				}
				if (methLibDictionaries) {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(CONFIGURATION_PROJECT);
					addMethLibLocales(project.getFolder(LanguagesUtils.SPELLCHECKING_FOLDER_NAME), false, result);
					addMethLibLocales(project.getFolder(LanguagesUtils.HYPHENATION_FOLDER_NAME), true, result);
				}
				return result;
			}
		};
	}

	/**
	 * Adds the locales named by the dictionary files of the folder, e.g. "de_DE.bin" gives de_DE.
	 */
	private static void addMethLibLocales(IFolder folder, boolean hyphenation, Set<Locale> result) {
		if (!folder.isAccessible()) {
			return;
		}
		try {
			for (IResource member : folder.members()) {
				if (member.getType() == IResource.FILE && (hyphenation ? LanguagesUtils.isHyphenationFile(member)
						: LanguagesUtils.isSpellCheckFile(member))) {
					String name = member.getName();
					result.add(LanguagesUtils.getLocaleFromString(name.substring(0, name.lastIndexOf('.'))));
				}
			}
		}
		catch (CoreException e) {
			logError(CommonPlugin.class, e.getLocalizedMessage(), e);
		}
	}

	public IDataModelResolver getDataModelResolver() {
		return mDataModelResolver;
	}

	public void setDataModelResolver(IDataModelResolver resolver) {
		mDataModelResolver = resolver;
	}

	/**
	 * The source index, or null until a plug-in has set one.
	 */
	public IModelSourceIndexer getModelSourceIndexer() {
		return mModelSourceIndexer;
	}

	public void setModelSourceIndexer(IModelSourceIndexer indexer) {
		mModelSourceIndexer = indexer;
	}

	// ----- Debugging -----

	public void addDebugListener(IDebugListener listener) {
		mDebugListeners.add(listener);
	}

	public void removeDebugListener(IDebugListener listener) {
		mDebugListeners.remove(listener);
	}

	/**
	 * Tells the listeners of the debugged model about new variable values. The listeners are
	 * called on the UI thread, while the debugger waits.
	 */
	public void notifyVariablesChanged(final IDebugListener.IVariableValueProvider values, String modelName) {
		for (final IDebugListener listener : getDebugListeners(modelName)) {
			syncExec(() -> listener.variablesChanged(values));
		}
	}

	/**
	 * Tells the listeners of the debugged model that the debugging session has ended.
	 */
	public void notifyDebuggingEnded(String modelName) {
		for (final IDebugListener listener : getDebugListeners(modelName)) {
			syncExec(() -> listener.debuggingEnded());
		}
	}

	private List<IDebugListener> getDebugListeners(String modelName) {
		List<IDebugListener> result = new ArrayList<IDebugListener>();
		if (modelName != null) {
			for (IDebugListener listener : mDebugListeners) {
				if (modelName.equalsIgnoreCase(listener.getDebugModelFileName())) {
					result.add(listener);
				}
			}
		}
		return result;
	}

	// ----- Preferences -----

	public boolean isCodeCompletionShowDeprecated() {
		return getPreferenceStore().getBoolean(PreferenceConstants.SHOW_DEPRECATED_COMMANDS);
	}

	public boolean isCodeCompletionAutoInsertSingleProposals() {
		return getPreferenceStore().getBoolean(PreferenceConstants.AUTO_INSERT_SINGLE);
	}

	public boolean isSolveDeprecatedResourcesMarker() {
		return isSolveDeprecatedResourcesMarker(getPreferenceStore());
	}

	/**
	 * True if references to deprecated resources or deprecated data model nodes are marked, so the
	 * deprecation of the referenced resources has to be known.
	 */
	public boolean isSolveDeprecatedResourcesMarker(IPreferenceStore store) {
		String none = MarkerType.NONE.toString();
		return !none.equals(store.getString(PreferenceConstants.DEPRECATED_RESOURCES_MARKER))
				|| !none.equals(store.getString(PreferenceConstants.REFERENCE_TO_DEPRECATED_DATAMODEL_NODE_MARKER));
	}

	// ----- Contributions of other plug-ins -----

	/**
	 * Creates new instances of the handlers contributed to the extension point
	 * "de.dorrevia.mtext.workbench.common.updateReferencesHandlers".
	 */
	public List<IUpdateReferencesHandler> getUpdateReferencesHandlers() {
		List<IUpdateReferencesHandler> result = new ArrayList<IUpdateReferencesHandler>();
		for (Object handler : createExtensions(UPDATE_REFERENCES_EXTENSION_POINT)) {
			if (handler instanceof IUpdateReferencesHandler) {
				result.add((IUpdateReferencesHandler) handler);
			}
		}
		return result;
	}

	/**
	 * Registers with the contributor an action bar contributor for each editor class of the
	 * factories contributed to the extension point
	 * "de.dorrevia.mtext.workbench.common.singlePageActionBarContributors".
	 */
	public void createSinglePageActionBarContributors(AbstractMultipageEditorContributor contributor) {
		List<SinglePageActionBarContributorFactory> factories;
		synchronized (this) {
			if (mContributorFactories == null) {
				mContributorFactories = new ArrayList<SinglePageActionBarContributorFactory>();
				for (Object factory : createExtensions(SINGLE_PAGE_CONTRIBUTORS_EXTENSION_POINT)) {
					if (factory instanceof SinglePageActionBarContributorFactory) {
						mContributorFactories.add((SinglePageActionBarContributorFactory) factory);
					}
				}
			}
			factories = mContributorFactories;
		}
		for (SinglePageActionBarContributorFactory factory : factories) {
			for (Class<?> editorClass : factory.getContributedEditorClasses()) {
				contributor.registerActionBarContributor(editorClass, factory.createContributor(editorClass));
			}
		}
	}

	/**
	 * Creates the "class" of each element of the extension point. A contribution that cannot be
	 * created is logged and skipped.
	 */
	private static List<Object> createExtensions(String extensionPointId) {
		List<Object> result = new ArrayList<Object>();
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(extensionPointId);
		if (point != null) {
			for (IConfigurationElement element : point.getConfigurationElements()) {
				try {
					result.add(element.createExecutableExtension("class"));
				}
				catch (CoreException e) {
					logError(CommonPlugin.class, "Failed to create the extension of " + element.getContributor().getName(), e);
				}
			}
		}
		return result;
	}

	// ----- Translations -----

	/**
	 * A translation file of a resource, e.g. "Order_de.translation" for "Order.mtxm" and the
	 * locale name "de".
	 */
	public static class TranslationFileInfo {
		private final IFile mFile;
		private final String mLocaleName;

		TranslationFileInfo(IFile file, String localeName) {
			mFile = file;
			mLocaleName = localeName;
		}

		public IFile getFile() {
			return mFile;
		}

		public String getLocaleName() {
			return mLocaleName;
		}

		public Locale getLocale() {
			return LanguagesUtils.getLocaleFromString(mLocaleName);
		}
	}

	/**
	 * Marks the text as still to be translated: "Name" gives "TRANSLATE: Name".
	 */
	public static String formatToBeTranslatedLabel(String text) {
		return TRANSLATE_PREFIX + text;
	}

	public static boolean isToBeTranslatedPrefix(String value) {
		return value != null && value.startsWith(TRANSLATE_PREFIX);
	}

	public static String stripTranslatePrefix(String value) {
		return Localizator.stripTranslatePrefix(value);
	}

	public static String escapeForMessageFormat(String value) {
		return Localizator.escapeForMessageFormat(value);
	}

	/**
	 * The key of a label "%Label0001;Text", here "%Label0001", or null if the text has none.
	 */
	public static String getResourceKey(String label) {
		return InternationalLabel.extractResourceKey(label);
	}

	/**
	 * The text of a label without its key: "%Label0001;Text" gives "Text".
	 */
	public static String trimResourceKeyLabel(String label) {
		return InternationalLabel.extractDefaultValue(label);
	}

	/**
	 * The resource key of the index: 1 gives "%Label0001".
	 */
	public static String formatResourceKey(int index) {
		return RESOURCE_KEY_PREFIX + String.format("%04d", index);
	}

	/**
	 * The index of the key of a label, "%Label0012;Text" gives 12; -1 if the text has no key.
	 */
	public static int getResourceKeyIndex(String label) {
		String key = getResourceKey(label);
		if (key != null && key.startsWith(RESOURCE_KEY_PREFIX)) {
			try {
				return Integer.parseInt(key.substring(RESOURCE_KEY_PREFIX.length()));
			}
			catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * The translation file of the resource for the locale, beside the resource: "\p\Order" and
	 * de give "/p/Order_de.translation", "\p\Order.dataBinding" gives
	 * "/p/Order.dataBinding_de.translation". The file need not exist.
	 */
	public IFile getTranslationPropertyFile(DocumentName name, Locale locale) {
		return getTranslationFile(name, locale.toString());
	}

	private static IFile getTranslationFile(DocumentName name, String localeName) {
		IPath path = PathUtil.fromDocumentName(getTranslationBaseName(name.getFullName()) + "_" + localeName
				+ LocalizedStringResolver.TRANSLATION_EXTENSION, null);
		return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
	}

	/**
	 * Models are translated under their name without the extension, all other resources under
	 * their full name, the way translations are read at run time.
	 */
	private static String getTranslationBaseName(String name) {
		for (String extension : ResourceType.MODEL.getDefaultExtensions()) {
			if (name.toLowerCase().endsWith(extension)) {
				return name.substring(0, name.length() - extension.length());
			}
		}
		return name;
	}

	/**
	 * The locales of the existing translation files of the resource.
	 */
	public List<Locale> getAvailableTranslations(DocumentName name) throws CoreException {
		IPath path = PathUtil.fromDocumentName(getTranslationBaseName(name.getFullName()), null);
		List<Locale> result = new ArrayList<Locale>();
		for (TranslationFileInfo info : findTranslations(getContainer(path.removeLastSegments(1)), path.lastSegment())) {
			result.add(info.getLocale());
		}
		return result;
	}

	/**
	 * The existing translation files of the file.
	 *
	 * @param extension
	 *            the extension of the kind of resource, e.g. ".mtxm"; null or "" for any kind. Only
	 *            the model extension is left out of the translation file names.
	 */
	public List<TranslationFileInfo> getAvailableTranslations(IFile file, String extension) throws CoreException {
		String name = file.getName();
		String baseName = getTranslationBaseName(name);
		if (extension != null && extension.length() > 0 && !name.toLowerCase().endsWith(extension.toLowerCase())) {
			baseName = name;
		}
		return findTranslations(file.getParent(), baseName);
	}

	/**
	 * The locales of the existing translation files, followed by the other languages of the
	 * resource's project.
	 */
	public List<Locale> getAllTranslations(DocumentName name) throws CoreException {
		List<Locale> result = getAvailableTranslations(name);
		for (Locale locale : getProjectLanguages(name)) {
			if (!result.contains(locale)) {
				result.add(locale);
			}
		}
		return result;
	}

	/**
	 * Files named baseName_ll.translation or baseName_ll_CC.translation in the container.
	 */
	private static List<TranslationFileInfo> findTranslations(IContainer container, String baseName)
			throws CoreException {
		List<TranslationFileInfo> result = new ArrayList<TranslationFileInfo>();
		if (container == null || !container.isAccessible()) {
			return result;
		}
		String prefix = baseName + "_";
		String suffix = LocalizedStringResolver.TRANSLATION_EXTENSION;
		for (IResource member : container.members()) {
			String name = member.getName();
			if (member.getType() == IResource.FILE && name.startsWith(prefix) && name.endsWith(suffix)
					&& name.length() > prefix.length() + suffix.length()) {
				String localeName = name.substring(prefix.length(), name.length() - suffix.length());
				if (localeName.matches("[a-zA-Z]{2}(_[a-zA-Z]{2})?")) {
					result.add(new TranslationFileInfo((IFile) member, localeName));
				}
			}
		}
		return result;
	}

	private static IContainer getContainer(IPath path) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (path.segmentCount() == 0) {
			return root;
		}
		if (path.segmentCount() == 1) {
			return root.getProject(path.segment(0));
		}
		return root.getFolder(path);
	}

	/**
	 * The languages of the project of the resource.
	 */
	public List<Locale> getProjectLanguages(DocumentName name) {
		String projectName = name.getFolderName().getProjectName();
		if (projectName == null || projectName.length() == 0) {
			return new ArrayList<Locale>();
		}
		return getProjectLanguages(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
	}

	/**
	 * The languages configured in the project's ".project.configuration". A project without
	 * languages of its own has those of the projects it references.
	 */
	public List<Locale> getProjectLanguages(IProject project) {
		try {
			return getProjectLanguages(project, new HashSet<IProject>());
		}
		catch (CoreException | IOException | SAXException e) {
			logError(getClass(), e.getLocalizedMessage(), e);
			return new ArrayList<Locale>();
		}
	}

	private List<Locale> getProjectLanguages(IProject project, Set<IProject> visited)
			throws CoreException, IOException, SAXException {
		visited.add(project);
		if (!project.isAccessible()) {
			return new ArrayList<Locale>();
		}
		ProjectConfigurationXMLReader reader = ProjectConfigurationXMLReader.create(project);
		if (reader != null && reader.hasLanguagesNode() != null) {
			return getProjectLanguages(reader);
		}
		for (IProject referenced : project.getReferencedProjects()) {
			if (!visited.contains(referenced)) {
				List<Locale> result = getProjectLanguages(referenced, visited);
				if (!result.isEmpty()) {
					return result;
				}
			}
		}
		return new ArrayList<Locale>();
	}

	/**
	 * The languages of the configuration.
	 */
	public List<Locale> getProjectLanguages(ProjectConfigurationXMLReader reader) throws IOException {
		return new ArrayList<Locale>(LanguagesUtils.getLocalesFromReader(reader));
	}

	/**
	 * True if the project's ".project.configuration" names languages of its own.
	 */
	public boolean isProjectLanguagesConfigured(IProject project) throws CoreException, IOException, SAXException {
		ProjectConfigurationXMLReader reader = ProjectConfigurationXMLReader.create(project);
		return reader != null && reader.hasLanguagesNode() != null;
	}

	/**
	 * Reads the translation file; translation files are UTF-8.
	 */
	public ModelResourceBundle readResourceBundle(IFile file, Locale locale) throws CoreException, IOException {
		InputStream in = file.getContents();
		try {
			return new ModelResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8), locale);
		}
		finally {
			in.close();
		}
	}

	/**
	 * The translations of the resource for the locale, looked up like at run time: the country
	 * file, then the language file and, if useDefaultTranslation is set, the "_default" file.
	 *
	 * @return the bundle, or null if none of these files exists
	 */
	public ResourceBundle getTranslationResourceBundle(DocumentName name, Locale locale, boolean useDefaultTranslation)
			throws CoreException {
		Locale languageLocale = new Locale(locale.getLanguage());
		ModelResourceBundle result = readTranslation(getTranslationFile(name, languageLocale.toString()), languageLocale);
		ModelResourceBundle root = result;
		if (locale.getCountry().length() > 0) {
			ModelResourceBundle countryBundle = readTranslation(getTranslationFile(name, locale.toString()), locale);
			if (countryBundle != null) {
				countryBundle.setParent(result);
				result = countryBundle;
				if (root == null) {
					root = countryBundle;
				}
			}
		}
		if (useDefaultTranslation) {
			ModelResourceBundle defaultBundle = readTranslation(getTranslationFile(name, "default"), languageLocale);
			if (root != null) {
				root.setParent(defaultBundle);
			}
			else {
				result = defaultBundle;
			}
		}
		return result;
	}

	private ModelResourceBundle readTranslation(IFile file, Locale locale) throws CoreException {
		if (!file.exists()) {
			return null;
		}
		try {
			return readResourceBundle(file, locale);
		}
		catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getLocalizedMessage(), e));
		}
	}

	/**
	 * Sets the values of the keys in the translation file and keeps its other entries.
	 */
	public void updateTranslationFile(IProgressMonitor monitor, IFile file, Map<String, String> values)
			throws CoreException, IOException {
		InternationalLabelList list = new InternationalLabelList();
		if (file.exists()) {
			list.load(readResourceBundle(file, ResourceTypeUtil.localeFromTranslationFilename(file.getName())));
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String value = entry.getValue() == null ? "" : entry.getValue();
			InternationalLabel label = list.findLabelKey(entry.getKey());
			if (label == null) {
				list.add(new InternationalLabel(entry.getKey(), value));
			}
			else {
				label.setDefaultValue(value);
			}
		}
		updateTranslationFile(monitor, file, list);
	}

	/**
	 * Writes the labels as the whole content of the translation file, which is created if needed.
	 * An existing file is written only if validateEdit allows it.
	 */
	public void updateTranslationFile(IProgressMonitor monitor, IFile file, InternationalLabelList list)
			throws CoreException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		list.write(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		if (file.exists()) {
			IStatus status = validateEdit(file);
			if (!status.isOK()) {
				throw new CoreException(status);
			}
			file.setContents(in, true, true, monitor);
		}
		else {
			file.create(in, true, monitor);
		}
	}

	/**
	 * The first resource key not used in the model, e.g. "%Label0003" if 1 and 2 are used.
	 */
	public String getFreeTranslationResourceKey(IRootSyntaxElement root) {
		return getFreeTranslationResourceKey(root, new HashSet<String>());
	}

	/**
	 * The first resource key used neither in the model nor in addedKeys; it is added to addedKeys.
	 */
	public String getFreeTranslationResourceKey(IRootSyntaxElement root, Collection<String> addedKeys) {
		Set<String> used = new HashSet<String>(addedKeys);
		gatherTranslatedKeys(root, used);
		int index = 1;
		while (used.contains(formatResourceKey(index))) {
			index++;
		}
		String result = formatResourceKey(index);
		addedKeys.add(result);
		return result;
	}

	/**
	 * Adds the resource keys of the translatable texts of the element and its children.
	 */
	public void gatherTranslatedKeys(ISyntaxElement element, Collection<String> result) {
		Set<InternationalLabel> labels = new HashSet<InternationalLabel>();
		gatherTranslatedEntries(element, labels);
		for (InternationalLabel label : labels) {
			result.add(label.getResourceKey());
		}
	}

	/**
	 * Adds the translatable texts of the element and its children that have a resource key.
	 */
	public void gatherTranslatedEntries(ISyntaxElement element, Collection<InternationalLabel> result) {
		if (element == null) {
			return;
		}
		String[] properties = TRANSLATABLE.get(element.getClass());
		if (properties != null) {
			for (String property : properties) {
				Object value = element.getPropertyValue(property);
				if (value != null) {
					InternationalLabel label = new InternationalLabel(value.toString());
					if (label.getResourceKey() != null) {
						result.add(label);
					}
				}
			}
		}
		for (int i = 0; i < element.getChildCount(); i++) {
			gatherTranslatedEntries(element.getChild(i), result);
		}
	}
}
