/*
 * Embeds the form.io builder web page in an Eclipse editor page through one JxBrowser engine that
 * all pages share, and passes form data between the page and the data provider in both directions.
 * Each page's browser is registered in a static map. The engine-wide HTTP interceptor uses that
 * map to send form list and form content requests to the page that made them; it answers from the
 * project's form resources and from local web page files. HTTPS requests to two CDN domains are
 * answered from local copies when those copies exist. After the first frame load, the page gets a
 * Java callback object on window, custom scripts and stylesheets are injected, and the provider
 * data is pushed in through tonicReloadBuilder; the changes the page reports are passed to the
 * provider. Workbench key bindings pressed inside the browser run as editor actions, and the
 * engine is closed once the last page's browser is disposed.
 */
package de.dorrevia.mtext.tonic.workbench.formiodesigner.editors;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.view.swt.BrowserView;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.formiodesigner.FormIODesignerPlugin;
import de.dorrevia.mtext.util.ChromiumUtilities;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.URIEscaper;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.MessageHelper;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.IKeyLookup;
import org.eclipse.jface.bindings.keys.KeyLookupFactory;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.part.EditorPart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

public class FormIODesignerDesignPage extends EditorPart {

	/**
	 * Folder inside the plugin bundle that holds the bundled builder page; copyFormIOWebPage syncs
	 * it into the plugin state location.
	 */
	private static final String FORMIO_WEB_PAGE_RESOURCE_FOLDER_LOCATION =
			"resources/formIOWebPage/formIO";
	private static final String START_HTML_PAGE_NAME = "formIOBuilder.html";

	/**
	 * Subfolder of the plugin state location that receives the copied web page; the CDN copies are
	 * looked up below it as well.
	 */
	private static final String METADATA_PLUGIN_FORMIO_WEB_PAGE_FOLDER_NAME = "FormIOWebPage";
	private static final String JXBROWSER_FOLDER_NAME = "JxBrowser";
	/**
	 * JxBrowser log and user data folders, both below the plugin state location under the
	 * JxBrowser folder.
	 */
	private static final String METADATA_PLUGIN_FORMIO_JXBROWSER_LOG_FOLDER_PATH =
			JXBROWSER_FOLDER_NAME + "/Log";
	private static final String METADATA_PLUGIN_FORMIO_JXBROWSER_USERDATA_FOLDER_PATH =
			JXBROWSER_FOLDER_NAME + "/UserData";

	private static final String FORMIO_WEB_ROOT_PATH = "/mtext/formio";
	private static final String HTTP_SERVER_URL = "http://localhost:4567";
	private static final String HTTP_SERVER_FORMIO_WEB_ROOT = HTTP_SERVER_URL + FORMIO_WEB_ROOT_PATH;

	/**
	 * Base URL of the form API requests that the builder sends; the three patterns below recognise
	 * its list, single-form and submission requests.
	 */
	private static final String FORMIO_BASE_URL_PATH = "/mtext/app/formio";
	private static final String FORMIO_BASE_URL = HTTP_SERVER_URL + FORMIO_BASE_URL_PATH;

	/**
	 * The limit group is captured but never read; only formTitlePrefix from the title__regex
	 * parameter is used, and it may be empty.
	 */
	private static final String LIST_URI_PARAM_LIMIT_REGEX = "limit=(?<limit>[0-9]+)";
	private static final String LIST_URI_PARAM_TITLE_PREFIX_REGEX = "title__regex=(?<formTitlePrefix>[^&]*|)";
	/**
	 * Ends in a starred group and is used with find(), so any URL containing the base URL followed
	 * by "/form" matches, including single-form URLs; this is why FORM_URI_PATTERN is tested
	 * first. For ".../form?limit=100&title__regex=Add", formTitlePrefix is "Add".
	 */
	private static final String LIST_URI_REGEX = FORMIO_BASE_URL + "/form(?:(?:[?]|[&])("
			+ "(?:" + LIST_URI_PARAM_LIMIT_REGEX + ")"
			+ "|(?:select=(?:[^&]*))"
			+ "|(?<titleRegex>" + LIST_URI_PARAM_TITLE_PREFIX_REGEX + ")"
			+ "|(?:[\\w]+[=][^&]*)"
			+ "))*";
	private static final Pattern LIST_URI_PATTERN = Pattern.compile(LIST_URI_REGEX);

	// GET request for the content of a single form
	private static final String FORM_URI_REGEX = FORMIO_BASE_URL + "/form/(?<formTitle>[^?]+)[?]live=[0-9]";
	private static final Pattern FORM_URI_PATTERN = Pattern.compile(FORM_URI_REGEX);

	// POST of a form submission
	private static final String FORM_URI_SUBMISSION_REGEX = FORMIO_BASE_URL + "/form/(.+)/submission";
	private static final Pattern FORM_URI_SUBMISSION_PATTERN = Pattern.compile(FORM_URI_SUBMISSION_REGEX);

	private static final String CDN_DOMAIN = "https://cdn.form.io";
	private static final Pattern CDN_PATTERN = Pattern.compile(CDN_DOMAIN + "(?<path>/.*)");
	private static final String CDN_LOCAL_LOCATION = "/cdn.form.io";

	/**
	 * Second CDN domain, mapped the same way to its own subfolder.
	 */
	private static final String CDN_DOMAIN2 = "https://stackpath.bootstrapcdn.com";
	private static final Pattern CDN_PATTERN2 = Pattern.compile(CDN_DOMAIN2 + "(?<path>/.*)");
	private static final String CDN_LOCAL_LOCATION2 = "/stackpath.bootstrapcdn.com";

	/**
	 * Resource bundle whose keys and values become the form.io i18n options in genFormioOptions.
	 */
	private static final String FORMIO_BUILDER_OPTIONS_TRANSLATE_BUNDLE_NAME =
			"de.dorrevia.mtext.tonic.workbench.formiodesigner.editors.formioBuilderOptionsI18n";

	/**
	 * Workbench actions whose key bindings are checked, in this order, for each key pressed in the
	 * browser; the first one that matches wins.
	 */
	private static final ActionFactory[] ACTIONS = new ActionFactory[] {ActionFactory.UNDO, ActionFactory.REDO,
			ActionFactory.CLOSE, ActionFactory.CLOSE_ALL, ActionFactory.NEW, ActionFactory.SAVE, ActionFactory.SAVE_ALL,
			ActionFactory.SAVE_AS};

	/**
	 * VM Parameter. Name of the log file of the jxbrowser log statements.
	 * Default file name is jxbrowser.log
	 */
	private static final String JXBROWSER_LOGGING_FILE_PROP = "jxbrowser.logging.file";

	static {
		// Configures the JxBrowser log file. A relative file name is placed in the
		// JxBrowser log folder below the plugin state location.
		String loggingFilename = System.getProperty(JXBROWSER_LOGGING_FILE_PROP);
		// A missing or empty system property falls back to jxbrowser.log.
		if(Utils.isEmpty(loggingFilename)) {
			loggingFilename = "jxbrowser.log";
		}
		loggingFilename = loggingFilename.trim();
		File loggingFile = new File(loggingFilename);
		// A relative name is resolved against the log folder and written back to the system
		// property, so createEngine later reads the absolute path; "my.log" becomes
		// <state>/JxBrowser/Log/my.log.
		if(!loggingFile.isAbsolute()) {
			IPath logFolderLocation = getWorkspaceJxBrowserLogFolderLocation();
			String logFolderLocationString = logFolderLocation.toString();
			File logFolder = new File(logFolderLocationString);
			if(!logFolder.exists()) {
				logFolder.mkdirs();
			}
			IPath newLoggingFilePath = logFolderLocation.append(loggingFilename);
			loggingFilename = newLoggingFilePath.toString();
			loggingFile = new File(loggingFilename);
			System.setProperty(JXBROWSER_LOGGING_FILE_PROP, loggingFilename);
		}
		// For an absolute name given by the user, only its parent folder needs creating here.
		File parentFile = loggingFile.getParentFile();
		if(parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
	}

	/**
	 * True until the UI of the editor is created the first time.
	 * In that case the Form IO web page is copied from the plugin.
	 */
	private static boolean mFirstEditorCreate = true;

	/**
	 * Shared by every page; created lazily by checkBrowserEngine and closed and nulled by
	 * disposeBrowser once no page remains registered.
	 */
	private static Engine mEngine;

	/**
	 * The interceptors only see the request's browser, so this map leads them from a browser to
	 * its page. Every access holds the class lock because requests arrive on engine threads.
	 */
	private static final Map<Browser,FormIODesignerDesignPage> mOpenedBrowserPages = new HashMap<>();

	/**
	 * Cached result of getWorkspaceFolderLocation(), computed once under the class lock.
	 */
	private static IPath mWorkspaceFolderLocation;

	/**
	 * Static and set by each loadContent call, so every browser is served from the folder that the
	 * most recent loadContent chose, either a custom builder folder or the state copy.
	 */
	private static String mLocationWebFiles;

	private Browser mBrowser;
	/**
	 * Set by loadContent; cleared by the first FrameLoadFinished that sees more than one history
	 * entry.
	 */
	private boolean mBrowserLoading = false;
	/**
	 * Recreated on each registerCallback and published to the page as window.tonicCallbacks.
	 */
	private TonicBrowserCallbacks mCallbacks;
	/**
	 * Set by changeData just before it pushes data into the page; the next onChange callback
	 * resets it instead of forwarding the JSON to the provider.
	 */
	boolean mInternalChange;

	FormIODesignerDataProvider mProvider;

	private Composite mBrowserComposite;

	/**
	 * Set by getWorkspaceWebPageFolderLocation when /Configuration/formio/builder exists; with a
	 * custom builder, injection happens only if the page head asks for it.
	 */
	private boolean mHasCustomBuilder;

	/**
	 * Only index 0, the FrameLoadFinished listener added in createJxBrowserSWT, is unsubscribed.
	 */
	private final List<Subscription> mNavigationFinishedSubscription = new ArrayList<>();

	/**
	 * Describes how injectHeadElement builds each element and which file extension
	 * collectCustomResourcesFromFolder accepts; a null extension accepts every file.
	 */
	private enum CustomScriptType {
		/**
		 * Script content is set as the element's text, and the element is removed again right
		 * after it is appended.
		 */
		SCRIPT("script", false, null),
		/**
		 * Style content goes into a text node appended to a style element of type text/css, and
		 * the element stays in the head.
		 */
		CSS("style", true, "css");

		private final String mElementType;
		private final boolean mNeedTextNode;
		private final String mExtension;

		private CustomScriptType(String elementType, boolean needTextNode, String extension){
			mElementType = elementType;
			mNeedTextNode = needTextNode;
			mExtension = extension;
		}

		public String getElementType() {
			return mElementType;
		}

		public String getFileExtension() {
			return mExtension;
		}

		public boolean needTextNode() {
			return mNeedTextNode;
		}
	}

	// map for find the form IO files in the current repository.
	// It contains the resource information from provider.
	// The map key is the lower-case, URL-encoded document path without extension
	// using the "\" character as separator.
	private Map<String, NestedFormData> mNestedFormMap = null;

	/**
	 * Creates the FormIO designer GUI.
	 *
	 * @param provider manager class of the file content used by this page
	 */
	public FormIODesignerDesignPage(FormIODesignerDataProvider provider) {
		// The engine must exist before createPartControl creates this page's browser.
		mProvider = provider;
		checkBrowserEngine();
	}

	/**
	 * Double-checked under the class lock, so concurrent constructors create only one engine; its
	 * user data lives in the JxBrowser/UserData state folder.
	 */
	private void checkBrowserEngine() {
		if(mEngine == null) {
			synchronized (FormIODesignerDesignPage.class) {
				if(mEngine == null) {
					IPath userDataFolderLocation = getWorkspaceJxBrowserUserDataFolderLocation();
					mEngine = createEngine(userDataFolderLocation.toString());
				}
			}
		}
	}

	/**
	 * Builds the engine with an HTTP interceptor that serves the builder files and form data, and
	 * an HTTPS interceptor that serves local CDN copies. It also adds the Chromium switches taken
	 * from the dorrevia.chromium.switches property and sets the UI language when the default
	 * locale has a matching JxBrowser language.
	 */
	private static Engine createEngine(String userDataDir) {
		String chromiumSwitches = System.getProperty("dorrevia.chromium.switches");
		String diskCache = null;

		IPath logFolderLocation = getWorkspaceJxBrowserLogFolderLocation();
		String logFolderLocationString = logFolderLocation.toString();
		File logFolder = new File(logFolderLocationString);
		if(!logFolder.exists()) {
			logFolder.mkdirs();
		}

		// The static initializer has already turned this property into an absolute path, so the
		// file has a parent folder.
		String loggingFilename = System.getProperty(JXBROWSER_LOGGING_FILE_PROP);
		File loggingFile = new File(loggingFilename);
		File loggingDir = loggingFile.getParentFile();
		if(!loggingDir.exists()) {
			loggingDir.mkdirs();
		}

		List<String> switches = new ArrayList<>();
		// ChromiumUtilities fills the switches list from the property; the disk cache value it
		// returns is only written to the trace log and is not passed to the engine.
		if(chromiumSwitches != null && !chromiumSwitches.isEmpty()) {
			diskCache = ChromiumUtilities.processChromiumSwitches(chromiumSwitches, switches, null);
			if(diskCache != null) {
				if(Debug.isTraceEnabled()) {
					Debug.message("Setting Chromium data dir to " + diskCache, 5);
				}
			}
			if(!switches.isEmpty()) {
				String[] switchArray = switches.toArray(new String[switches.size()]);
				if(Debug.isTraceEnabled()) {
					Debug.message("Setting Chromium switches " + Arrays.deepToString(switchArray),
							5);
				}
			}
		}

		// Serves three GET kinds: files under the web root, a single form's JSON and the form
		// list. Any other request, any non-http URL and all POSTs proceed to the network.
		InterceptUrlRequestCallback interceptCallback = new InterceptUrlRequestCallback() {
			@Override
			public Response on(Params params) {
				UrlRequest urlRequest = params.urlRequest();
				String method = urlRequest.method();
				String url = urlRequest.url();

				// Looks up the page that owns the requesting browser, under the same lock that
				// createNewBrowser and disposeBrowser use.
				Optional<Browser> browserOpt = urlRequest.browser();
				Browser browser = browserOpt.get();
				FormIODesignerDesignPage page;
				synchronized (FormIODesignerDesignPage.class) {
					page = mOpenedBrowserPages.get(browser);
				}

				if(url.startsWith("http")) {
					// local resources starting with file:/// will be not processed
					Matcher matcher = null;
					if("GET".equals(method)) {
						// The rest of the URL is appended to mLocationWebFiles as a file path; a
						// file that is missing or unreadable still gets a 200 response with an
						// empty body.
						if(url.startsWith(HTTP_SERVER_FORMIO_WEB_ROOT)) {
							// e.g.: formio.full.min.js
							String requestURIstring = url;
							String location = mLocationWebFiles + requestURIstring.substring(HTTP_SERVER_FORMIO_WEB_ROOT.length());
							File file = new File(location);
							byte[] responseData = FileUtils.readFile(file);
							if(responseData == null) {
								responseData = new byte[0];
							}
							if(Debug.isTraceEnabled()) {
								Debug.message(
										"RequestCallback - RETURN-GET-1: url: " + url + ", location: " + location + ", file.exists(): " +
												file.exists(), 5);
							}
							UrlRequestJob urlRequestJob = createURLResponse(params, responseData, null);
							return InterceptUrlRequestCallback.Response.intercept(urlRequestJob);
						} else if((matcher = FORM_URI_PATTERN.matcher(url)).matches()) {
							String formTitle = matcher.group("formTitle");
							// A form that is unknown or fails to load is answered with 200 and an
							// empty JSON body.
							byte[] responseData = page.getFormContent(formTitle);
							if(responseData == null) {
								responseData = new byte[0];
							}
							if(Debug.isTraceEnabled()) {
								Debug.message("RequestCallback - RETURN-GET-2:", 5);
							}
							UrlRequestJob urlRequestJob = createURLResponse(params, responseData, "application/json");
							return InterceptUrlRequestCallback.Response.intercept(urlRequestJob);
						} else if((matcher = LIST_URI_PATTERN.matcher(url)).find()) {
							String formTitlePrefix = matcher.group("formTitlePrefix");
							// The prefix arrives URL-encoded, so "My%20Form" is decoded to "My
							// Form" before the prefix comparison.
							String nameprefix = formTitlePrefix == null ? "" : URLDecoder.decode(formTitlePrefix);

							List<NestedFormData> forms = page.selectForms(nameprefix);

							String responseJSON = toJson(forms);
							byte[] responseData = responseJSON.getBytes(Charset.forName("UTF-8"));
							if(Debug.isTraceEnabled()) {
								Debug.message("RequestCallback - RETURN-GET-3: responseJSON: " + responseJSON,
										5);
							}
							UrlRequestJob urlRequestJob = createURLResponse(params, responseData, "application/json");
							return InterceptUrlRequestCallback.Response.intercept(urlRequestJob);
						}
					} else if("POST".equals(method)) {
						if((matcher = FORM_URI_SUBMISSION_PATTERN.matcher(url)).matches()) {
							if(Debug.isTraceEnabled()) {
								Debug.message("RequestCallback - RETURN-POST1:", 5);
							}
							return InterceptUrlRequestCallback.Response.proceed();
						}
					}
					return InterceptUrlRequestCallback.Response.proceed();
				} else {
					return InterceptUrlRequestCallback.Response.proceed();
				}
			}
		};

		// Answers CDN GETs from local copies below the state web page folder; when no local file
		// exists, the request proceeds to the real CDN.
		InterceptUrlRequestCallback interceptCallbackHttps =  params -> {
				UrlRequest urlRequest = params.urlRequest();
				String method = urlRequest.method();
				String url = urlRequest.url();

				if(Debug.isTraceEnabled()) {
					Debug.message("RequestCallback: method: " + method + ", url: " + url, 5);
				}

				if(url.startsWith("http")) {
					// local resources starting with file:/// will be not processed
					Matcher matcher = null;
					if("GET".equals(method)) {
						String path = null;
						String localLocation = "";
						if((matcher = CDN_PATTERN.matcher(url)).matches()) {
							path = matcher.group("path");
							localLocation = CDN_LOCAL_LOCATION;
						} else if((matcher = CDN_PATTERN2.matcher(url)).matches()) {
							path = matcher.group("path");
							localLocation = CDN_LOCAL_LOCATION2;
						}
						if(path != null) {
							// The query string is dropped so that versioned URLs map onto the same
							// local file.
							int queryPos = path.indexOf('?');
							if(queryPos > -1) {
								path = path.substring(0, queryPos);
							}

							IPath workspaceFolderLocation = getWorkspaceFolderLocation();
							String fullpath = workspaceFolderLocation.toOSString() + localLocation + path;
							File file = new File(fullpath);
							if(Debug.isTraceEnabled()) {
								Debug.message(
										"RequestCallback - RETURN-GET-11: url: " + url + ", location: " + fullpath +
												", file.exists(): " + file.exists(), 5);
							}
							if(file.exists()) {
								// Only .js files get an explicit Content-Type; other files are
								// sent without one.
								boolean isJSFile = file.getName().endsWith(".js");
								byte[] responseData = FileUtils.readFile(file);
								UrlRequestJob urlRequestJob = createURLResponse(params, responseData,
										isJSFile ? "application/javascript" : null);
								return InterceptUrlRequestCallback.Response.intercept(urlRequestJob);
							}
						}
					}
					return InterceptUrlRequestCallback.Response.proceed();
				} else {
					return InterceptUrlRequestCallback.Response.proceed();
				}
			};

			// Incognito mode, plus one interceptor each for the HTTP and HTTPS schemes.
			EngineOptions.Builder engineBuilder = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
					.userDataDir(Paths.get(userDataDir))
					.enableIncognito()
					.addScheme(Scheme.HTTP, interceptCallback)
					.addScheme(Scheme.HTTPS, interceptCallbackHttps)
					.licenseKey(
							"YOUR_JXBROWSER_LICENSE_KEY");
			for(String string : switches) {
				engineBuilder.addSwitch(string);
			}

			// Chromium's UI language follows the JVM default locale when JxBrowser knows it;
			// otherwise the engine keeps its own default.
			Locale locale = Locale.getDefault();
			Optional<Language> languageOpt = Language.of(locale);
			Language language = languageOpt.orElse(null);
			if(language != null) {
				engineBuilder.language(language);
			}

			Engine engine = Engine.newInstance(engineBuilder.build());
			return engine;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	private FormToolkit getFormToolkit() {
		// Each call creates a new toolkit on the current display.
		FormToolkit formToolkit = new FormToolkit(Display.getCurrent());
		formToolkit.setBorderStyle(SWT.BORDER);
		return formToolkit;
	}

	@Override
	public void createPartControl(Composite parent) {
		FormToolkit formToolkit = getFormToolkit();
		Composite mainComposite = formToolkit.createComposite(parent);
		mainComposite.setLayout(new GridLayout());
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		mBrowserComposite = createJxBrowserSWT(mainComposite);
		mBrowserComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		if(mFirstEditorCreate) {
			// Seite nur bei erstmaligen Laden des Editors kopieren
			try {
				copyFormIOWebPage();
			} catch (IOException e) {
				CommonPlugin.logError(FormIODesignerDesignPage.class, e.getLocalizedMessage(), e);
				throw new RuntimeException(e);
			}
			// Static flag, so later editors in the same session skip the copy.
			mFirstEditorCreate = false;
		}
		mBrowserComposite.layout(true, true);
	}

	/**
	 * Creates this page's browser and view and wires three handlers: the first frame load starts
	 * the data hand-over, key presses are matched to workbench actions, and console output is
	 * logged.
	 */
	private Composite createJxBrowserSWT(Composite parent) {
		checkBrowserEngine();
		createNewBrowser();
		BrowserView browserView = BrowserView.newInstance(parent, mBrowser);
		browserView.setLayoutData(new GridData(16777232, SWT.CENTER, true, true));

		// The handler runs only once, because the listener unsubscribes itself at its end.
		mNavigationFinishedSubscription.add(mBrowser.navigation().on(FrameLoadFinished.class, event -> {
			registerCallback();
			int entryCount = mBrowser.navigation().entryCount();
			// The entry count must be above one, so that the history never loses its only entry.
			if(mBrowserLoading && entryCount > 1) {
				// nach erfolgreichen load sich selber als geladenen Eintrag aus der Navigationshistorie entfernen
				mBrowserLoading = false;
				mBrowser.navigation().removeEntryAtIndex(0);
			}
			// Runs later on the UI thread: scripts and styles go in first, then the provider's
			// current data is pushed, so the builder reloads with the custom head elements already
			// present.
			CommonPlugin.asyncExec(new Runnable() {
				@Override
				public void run() {
					injectCustomScripts();
					injectCustomStylesheets();
					String data = mProvider.getData();
					changeData(data);
				}
			});
			mNavigationFinishedSubscription.get(0).unsubscribe();
		}));

		// Every key press still reaches the page; a matching, enabled workbench action is also run
		// asynchronously on the UI thread.
		mBrowser.set(PressKeyCallback.class, (PressKeyCallback)params -> {
			// collect data from the event
			KeyPressed event = params.event();
			KeyModifiers keyModifiers = event.keyModifiers();
			boolean control = keyModifiers.isControlDown();
			boolean shift = keyModifiers.isShiftDown();
			boolean alt = keyModifiers.isAltDown();
			int keyCode = event.keyCode().getNumber();

			IAction globalActionHandler = null;
			// Stops at the first ACTIONS entry whose active binding matches the pressed key and
			// modifiers.
			for(ActionFactory actionFactory : ACTIONS) {
				globalActionHandler = findGlobalAction(actionFactory, control, shift, alt, keyCode);
				if(globalActionHandler != null) {
					break;
				}
			}
			if(globalActionHandler != null && globalActionHandler.isEnabled()) {
				IAction action = globalActionHandler;

				CommonPlugin.asyncExec(new Runnable() {
					@Override
					public void run() {
						action.run();
					}
				});
				return PressKeyCallback.Response.proceed();
			} else {
				return PressKeyCallback.Response.proceed();
			}
		});


		// Browser console output is written to the JxBrowser log at info level, prefixed with
		// "CONSOLE" and the level name with any "LEVEL_" prefix removed.
		mBrowser.on(ConsoleMessageReceived.class, event -> {
			ConsoleMessage consoleMessage = event.consoleMessage();
			String message = consoleMessage.message();
			ConsoleMessageLevel level = consoleMessage.level();
			message = "CONSOLE " + getLevelName(level) + " " + message;
			Logger.info(message);
		});

		return browserView;
	}

	/**
	 * Does nothing if a browser already exists. The engine lock serialises browser creation, and
	 * the class lock makes the registration visible to the interceptors.
	 */
	private void createNewBrowser() {
		if(mBrowser == null) {
			synchronized (mEngine) {
				mBrowser = mEngine.newBrowser();
			}
			synchronized (FormIODesignerDesignPage.class) {
				mOpenedBrowserPages.put(mBrowser, this);
			}
		}
	}

	private static final String LEVEL_PREFIX = "LEVEL_";
	private String getLevelName(ConsoleMessageLevel level) {
		String name = level.name();
		if(name.startsWith(LEVEL_PREFIX)) {
			name = name.substring(LEVEL_PREFIX.length());
		}
		return name;
	}

	/**
	 * Builds the map once per page from every TONIC_FORM_IO resource in the editor's project. A
	 * provider error leaves the map empty. When two ids differ only in case, the first one listed
	 * is kept.
	 */
	private void loadNestedFormMap() {
		if(mNestedFormMap == null) {
			IFile editorFile = getEditorFile();
			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();

			String projectName = editorFile.getProject().getName();
			FolderName projectFolderName = FolderName.fromProjectName(projectName);

			List<ResourceInfo> resourceInfos = new ArrayList<>();
			try {
				resourceProvider.listResources(resourceInfos, projectFolderName, null, ResourceType.TONIC_FORM_IO);
			} catch (ProviderException e) {
				// ignore. not ressource found
			}
			mNestedFormMap = new HashMap<>();
			for(ResourceInfo resourceInfo : resourceInfos) {
				NestedFormData nestedFormData = new NestedFormData(resourceInfo);
				String key = nestedFormData.getIdJson().toLowerCase();
				if(mNestedFormMap.containsKey(key)) {
					continue;
				}
				mNestedFormMap.put(key, nestedFormData);
			}
		}
	}

	/**
	 * Returns the forms for the builder's list: every project form except the editor's own,
	 * optionally filtered by a case-insensitive prefix of the form name and sorted by form name
	 * with case-sensitive compareTo. With prefix "add", "Address" and "addon" are kept but "MyAdd"
	 * is not.
	 */
	private List<NestedFormData> selectForms(String namePrefix) {
		IFile editorFile = getEditorFile();
		String editorFilePath = editorFile.getFullPath().toString();
		editorFilePath = PathUtil.toMTextPath(editorFile.getFullPath());

		// load the nested form data map if not yet done
		loadNestedFormMap();

		boolean namePrefixSet = !StringUtilities.isEmpty(namePrefix);
		String namePrefixSearch = namePrefix.toLowerCase();
		List<NestedFormData> result = new ArrayList<>(StringUtilities.isEmpty(namePrefix) ? mNestedFormMap.size() : 16);
		for(NestedFormData nestedFormData : mNestedFormMap.values()) {
			String fullName = nestedFormData.getFullName();
			String formName = nestedFormData.getFormName();
			// The editor's own form is left out, so a form cannot be picked as a nested form
			// inside itself.
			if(fullName.equals(editorFilePath)) {
				// skip the own form
				continue;
			}
			if(namePrefixSet && !formName.toLowerCase().startsWith(namePrefixSearch)) {
				continue;
			}
			result.add(nestedFormData);
		}
		result.sort(new Comparator<NestedFormData>() {
			@Override
			public int compare(NestedFormData o1, NestedFormData o2) {
				String formName1 = o1.getFormName();
				String formName2 = o2.getFormName();
				return formName1.compareTo(formName2);
			}
		});

		return result;
	}

	/**
	 * Resolves a form id sent by the builder to its resource and returns its raw bytes. A trailing
	 * ".formio" is removed regardless of case before the lookup. The result is null for an unknown
	 * id, a provider failure or a read error.
	 */
	private byte[] getFormContent(String id) {
		loadNestedFormMap();
		IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
		if(id.toLowerCase().endsWith(".formio".toLowerCase())) {
			id = id.substring(0, id.length() - ".formio".length());
		}
		NestedFormData nestedFormData = searchFormData(id);
		if(nestedFormData == null) {
			CommonPlugin.logWarning(getClass(), "unknown formio model: "+id);
			return null;
		}
		ResourceInfo resourceInfo = nestedFormData.getResourceInfo();
		FolderName base = resourceInfo.getBase();
		DocumentName fullName = resourceInfo.getFullName();
		IResource resource;
		try {
			resource = resourceProvider.loadResource(base, fullName, ResourceType.TONIC_FORM_IO);
		} catch (ProviderException e) {
			return null;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
		try (InputStream inputStream = resource.getStream()) {
			StreamUtilities.copy(inputStream, outputStream);
			byte[] formContent = outputStream.toByteArray();
			outputStream.close();
			return formContent;
		} catch (IOException e) {
			// ignore. provide no data if error occurs
		}

		return null;
	}

	/**
	 * Case-insensitive lookup in the nested form map; loadNestedFormMap must have run first, or
	 * the map is still null.
	 */
	private NestedFormData searchFormData(String id) {
		NestedFormData nestedFormData;
		String idLower = id.toLowerCase();
		nestedFormData = mNestedFormMap.get(idLower);
		if(nestedFormData != null) {
			return nestedFormData;
		}
		return null;
	}

	/**
	 * Produces the JSON list of {"_id", "title"} objects that the builder expects, indented by two
	 * spaces; an empty list gives "[]".
	 */
	private static String toJson(List<NestedFormData> forms) {
		JSONArray resultJSON = new JSONArray();
		for(NestedFormData form : forms) {
			String title = form.getTitle();
			String id = form.getIdJson();
			JSONObject object = new JSONObject();
			object.put("_id", id);
			object.put("title", title);
			resultJSON.put(object);
		}
		String result = resultJSON.toString(2);
		return result;
	}

	/**
	 * Null when the editor input is not backed by a workspace file.
	 */
	private IFile getEditorFile() {
		IEditorInput editorInput = getEditorInput();
		if(editorInput instanceof IFileEditorInput) {
			return ((IFileEditorInput)editorInput).getFile();
		}
		return null;
	}

	/**
	 * Answers a request with status 200 and the header Access-Control-Allow-Origin *, plus
	 * Content-Type when one is given, then writes the whole body and completes the job. A
	 * RuntimeException at either step is logged with its stack trace at debug level 4 and
	 * rethrown.
	 */
	private static UrlRequestJob createURLResponse(InterceptUrlRequestCallback.Params params, byte[] responseData, String contentType) {
		UrlRequestJob urlRequestJob;
		try {
			UrlRequestJob.Options.Builder addHttpHeader = UrlRequestJob.Options.newBuilder(HttpStatus.OK).addHttpHeader(HttpHeader.of("Access-Control-Allow-Origin", "*"));
			if(contentType != null) {
				addHttpHeader = addHttpHeader.addHttpHeader(HttpHeader.of("Content-Type", contentType));
			}
			UrlRequestJob.Options options = addHttpHeader.build();
			urlRequestJob = params.newUrlRequestJob(options);
			urlRequestJob.write(responseData);
		} catch(RuntimeException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			try {
				e.printStackTrace(pw);
				Debug.message("createURLResponse() - ERROR" + e.getLocalizedMessage(), 4);
				Debug.message("  stackTrace: " + sw.toString(), 4);
			} finally {
				pw.close();
				try {
					sw.close();
				} catch(Exception e2) {
					// ignore
				}
			}
			throw e;
		}

		try {
			urlRequestJob.complete();
			return urlRequestJob;
		} catch(RuntimeException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			try {
				e.printStackTrace(pw);
				Debug.message("createURLResponse() - ERROR job.complete()" + e.getLocalizedMessage(), 4);
				Debug.message("  stackTrace: " + sw.toString(), 4);
			} finally {
				pw.close();
				try {
					sw.close();
				} catch(Exception e2) {
					// ignore
				}
			}
			throw e;
		}
	}

	/**
	 * JavaScript files of any extension below /Configuration/formio/js are run in the page.
	 */
	final void injectCustomScripts() {
		injectCustomHeadElements("/Configuration/formio/js", CustomScriptType.SCRIPT);
	}

	/**
	 * Only files ending in .css below /Configuration/formio/css are added as style elements.
	 */
	final void injectCustomStylesheets() {
		injectCustomHeadElements("/Configuration/formio/css", CustomScriptType.CSS);
	}

	/**
	 * Injects the custom resources of the given workspace folder into the document head.
	 * With a custom builder this is only done if the head of the builder page carries the
	 * attribute data-tonic-builder-inject-scripts.
	 *
	 * @param folder workspace folder containing the custom resources.
	 * @param scriptType type of the resources to include.
	 */
	private void injectCustomHeadElements(String folder, CustomScriptType scriptType) {
		// Without a custom builder, injection always takes place; with one, it takes place only
		// when the page head opts in.
		if (!mHasCustomBuilder || needsInjectCustomScripts()) {
			org.eclipse.core.resources.IResource customResource = ResourcesPlugin.getWorkspace().getRoot().findMember(folder);
			List<IFile> customResources = new ArrayList<>();
			if (customResource instanceof IFolder && customResource.exists()) {
				IFolder customScriptsFolder = (IFolder) customResource;
				collectCustomResourcesFromFolder(customScriptsFolder, customResources, scriptType.getFileExtension());
			}
			// Sorted by absolute file system path, so the injection order is fixed: ".../a/x.js"
			// comes before ".../b.js".
			Collections.sort(customResources, (IFile file1, IFile file2) -> file1.getLocation().toOSString().compareTo(file2.getLocation().toOSString()));
			for (IFile customScript : customResources) {
				String location = customScript.getLocation().toOSString();
				File file = new File(location);
				byte[] scriptData = FileUtils.readFile(file);
				try {
					// Decoded with the file's workspace charset; an error is logged at trace level
					// and skips only that file.
					String resourceContent = new String(scriptData, customScript.getCharset());
					injectHeadElement(resourceContent, scriptType);
				} catch (CoreException | UnsupportedEncodingException e) {
					CommonPlugin.logTrace(getClass(), "Error loading form.io custom resource " +location, e);
				}
			}
		}
	}

	/**
	 * False when there is no main frame or no head; otherwise the result of head.hasAttribute for
	 * the opt-in attribute.
	 */
	private boolean needsInjectCustomScripts() {
		Boolean result = false;
		if (mBrowser.mainFrame().isPresent()) {
			JsObject head = (JsObject) mBrowser.mainFrame().get().executeJavaScript("window.document.head");
			if (head != null) {
				JsFunction hasAttribute = (JsFunction) head.property("hasAttribute").get();
				result = (Boolean) hasAttribute.invoke(head, new Object[] { "data-tonic-builder-inject-scripts" });
			}
		}
		return result;
	}

	/**
	 * Walks the folder recursively and depth first, adding files whose extension equals
	 * fileExtension exactly and case-sensitively, without the dot. A CoreException is logged and
	 * skips the rest of that folder.
	 */
	protected void collectCustomResourcesFromFolder(IFolder customScriptsFolder, List<IFile> customResourceLocations, String fileExtension) {
		try {
			for (org.eclipse.core.resources.IResource member : customScriptsFolder.members()) {
				if (member instanceof IFile && member.exists() && (fileExtension == null || fileExtension.equals(member.getFileExtension()))) {
					customResourceLocations.add((IFile) member);
				} else if (member instanceof IFolder && member.exists()) {
					collectCustomResourcesFromFolder((IFolder) member, customResourceLocations, fileExtension);
				}
			}
		} catch (CoreException e) {
			CommonPlugin.logTrace(getClass(), "Error loading form.io custom scripts", e);
		}
	}

	/**
	 * Creates the element through JavaScript in the main frame. For CSS, the text node is attached
	 * after the style element has been appended to the head. Nothing happens if there is no main
	 * frame or no head.
	 */
	private void injectHeadElement(String scriptContent, CustomScriptType scriptType) {
		if (mBrowser.mainFrame().isPresent()) {
			Frame frame = mBrowser.mainFrame().get();
			JsObject head = (JsObject) frame.executeJavaScript("window.document.head");
			JsObject headElement = (JsObject) frame.executeJavaScript("window.document.createElement(\"" + scriptType.getElementType() + "\")");
			JsObject textNode = null;
			if(headElement != null) {
				if (scriptType.needTextNode()) {
					textNode = (JsObject) frame.executeJavaScript("window.document.createTextNode('')");
					headElement.putProperty("type", "text/css");
					textNode.putProperty("nodeValue", scriptContent);
				} else {
					headElement.putProperty("text", scriptContent);
				}
			}
			if(head != null) {
				JsFunction appendChild = (JsFunction) head.property("appendChild").get();
				if(headElement != null) {
					appendChild.invoke(head, new Object[]{headElement});
					if (scriptType.needTextNode()) {
						JsFunction appendTextNode = (JsFunction) headElement.property("appendChild").get();
						appendTextNode.invoke(headElement, new Object[]{textNode});
					} else {
						// the script has run once appended, so the element is removed again
						JsObject parentNode = (JsObject) headElement.property("parentNode").get();
						JsFunction removeChild = (JsFunction) headElement.property("removeChild").get();
						removeChild.invoke(parentNode, new Object[]{headElement});
					}
				}
			}
		}
	}

	/**
	 * Liefert das in der Eclipse Workbench registrierte Actionobjekt, welches sich auf folgende
	 * Key-Combination angemeldet hat
	 * @param actionFacory
	 * @param ctrl
	 * @param shift
	 * @param alt
	 * @param keyCode
	 * @return the matching action or null
	 */
	private IAction findGlobalAction(ActionFactory actionFacory, boolean ctrl, boolean shift, boolean alt, int keyCode) {
		IKeyLookup lookup = KeyLookupFactory.getDefault();
		IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		TriggerSequence bestActiveBindingFor = bindingService.getBestActiveBindingFor(actionFacory.getCommandId());
		if(bestActiveBindingFor instanceof KeySequence) {
			KeySequence keySequence = (KeySequence) bestActiveBindingFor;
			KeyStroke keyStroke = keySequence.getKeyStrokes()[0];
			int modifierKeys = keyStroke.getModifierKeys();
			int naturalKey = keyStroke.getNaturalKey();
			boolean isControlEq = (!ctrl ^ ((modifierKeys & lookup.getCtrl()) != 0));
			boolean isShiftEq = (!shift ^ ((modifierKeys & lookup.getShift()) != 0));
			boolean isAltEq = (!alt ^ ((modifierKeys & lookup.getAlt()) != 0));
			// The JxBrowser key code number is compared directly with the SWT natural key of the
			// binding.
			boolean isKey = naturalKey == keyCode;
			if(isControlEq && isShiftEq && isAltEq && isKey) {
				if(actionFacory.equals(ActionFactory.SAVE)) {
					return new Action() {
						@Override
						public void run() {
							mProvider.doSave();
						}
					};
				}
				if(actionFacory.equals(ActionFactory.SAVE_ALL)) {
					return new Action() {
						@Override
						public void run() {
							mProvider.doSaveAll();
						}
					};
				}
				if(actionFacory.equals(ActionFactory.CLOSE)) {
					return new Action() {
						@Override
						public void run() {
							mProvider.doClose();
						}
					};
				}
				if(actionFacory.equals(ActionFactory.CLOSE_ALL)) {
					return new Action() {
						@Override
						public void run() {
							mProvider.doCloseAll();
						}
					};
				}
				IAction globalActionHandler = getEditorSite().getActionBars().getGlobalActionHandler(actionFacory.getId());
				return globalActionHandler;
			}
		}
		return null;
	}

	/**
	 * Chooses the folder the interceptor serves from, marks the browser as loading and loads the
	 * start page. The NavigationFinished listener only logs error pages with their net error.
	 */
	void loadContent() {
		IPath workspaceWebPageFolderLocation = getWorkspaceWebPageFolderLocation();
		mLocationWebFiles = workspaceWebPageFolderLocation.toString();

		String browserURL = HTTP_SERVER_FORMIO_WEB_ROOT+"/"+START_HTML_PAGE_NAME;
		mBrowserLoading = true;
		Navigation navigation = mBrowser.navigation();
		navigation.on(NavigationFinished.class, (NavigationFinished event) -> {
			boolean isErrorPage = event.isErrorPage();
			if(Debug.isTraceEnabled()) {
				Debug.message(
						"FormIODesignerDesignPage.loadUrl() - FINISH - " + browserURL + ", error: " + isErrorPage,
						5);
			}
			if(isErrorPage) {
				NetError error = event.error();
				Descriptors.EnumValueDescriptor valueDescriptor = error.getValueDescriptor();
				CommonPlugin.logError(getClass(),
						"Error loading FormIO designer html content: " + error + "; valueDescriptor: " +
								valueDescriptor);
			}
		});
		if(Debug.isTraceEnabled()) {
			Debug.message("FormIODesignerDesignPage.loadUrl() - " + browserURL,
					5);
		}
		// The start page's loads then pass through the HTTP interceptor above.
		navigation.loadUrl(browserURL);
	}


	@Override
	public void setFocus() {
		mBrowserComposite.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// nothing to do. The data of the Page are stored in the data object which
		// is the source of the data never the current page
	}

	@Override
	public void doSaveAs() {
		// nothing to do. no "Save as" support for designer
	}

	/**
	 * Called after a frame of the page is loaded
	 */
	private void registerCallback() {
		// Publishes a new callback object as window.tonicCallbacks in the main frame. Its change
		// reports are moved onto the UI thread, where the first report after a changeData push is
		// swallowed.
		mBrowser.mainFrame().ifPresent(frame -> {
			JsObject window = (JsObject) frame.executeJavaScript("window");
			if(window != null) {
				// injizieren eines Java Proxy Objektes in das Javascript,
				// über das Builder methoden die Model Daten übergeben bekommt. Das Model muss aktualisiert
				// und das Form Dokument in den Eclipse Editor Eintrag als "modified" gesetzt werden.
				mCallbacks = new TonicBrowserCallbacks();
				mCallbacks.addChangeListener(new TonicBrowserCallbacks.ChangeListener(){
					@Override
					public void onChange(String json) {
						CommonPlugin.asyncExec(new Runnable() {
							@Override
							public void run() {
								if(!mInternalChange) {
									onDataChange(json);
								} else {
									mInternalChange = false;
								}
							}
						});
					}
				});
				window.putProperty("tonicCallbacks", mCallbacks);
			}
		});
	}

	// hook method used by jxbrowser callback by data changes of the current document
	final void onDataChange(String json) {
		// Gives the JSON edited in the builder to the provider, which owns the document state.
		mProvider.changeData(json);
	}

	// changes the data of the web page. The event "internal change" will not be fired by this
	void changeData(String json) {
		// Calls window.tonicReloadBuilder(json, options). The options are null for English or when
		// the translation bundle is missing. Any Throwable from the call is logged.
		mBrowser.mainFrame().ifPresent(frame -> {
			JsFunction value = (JsFunction)frame.executeJavaScript("window.tonicReloadBuilder");
			if(value != null) {
				try {
					// Set before the call, so the change report that the reload itself causes is
					// not sent back to the provider as an edit.
					mInternalChange = true;
					Locale locale = Locale.getDefault();
					String options = genFormioOptions(locale);
					value.invoke(null, new Object[] { json, options });
				} catch (Throwable e) {
					CommonPlugin.logError(getClass(), "Error reloading FormIO designer", e);
				}
			} else {
				CommonPlugin.logError(getClass(),
						"Error reloading FormIO designer: function tonicReloadBuilder(json) not found in the builder page");
			}
		});
	}

	/**
	 * Kopiert die Web-Seite aus dem Plugin in den workspace
	 *
	 * @throws IOException
	 */
	private void copyFormIOWebPage() throws IOException {
		// Syncs the bundled page folder into the state folder. If the bundle URL cannot become a
		// URI, the error is logged and no copy is made.
		File workspaceWebPageFolder = getWorkspaceWebPageFolder();
		File sourceWebPageFolder;
		try {
			sourceWebPageFolder = getSourceWebPageFolder();
		} catch (URISyntaxException e) {
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return;
		}

		FileUtils.syncDirectory(sourceWebPageFolder, workspaceWebPageFolder, true);
	}

	/**
	 * Resolves subPath below this plugin's state location, for example "JxBrowser/Log".
	 */
	private static IPath getWorkspaceFolderLocation(String subPath) {
		IPath stateLocation = FormIODesignerPlugin.getInstance().getStateLocation();
		IPath folderLocation = stateLocation.append(subPath);
		return folderLocation;
	}

	/**
	 * Double-checked under the class lock so the location is computed once; it is the state copy
	 * of the web page, never the custom builder folder.
	 */
	private static IPath getWorkspaceFolderLocation() {
		if (mWorkspaceFolderLocation == null) {
			synchronized (FormIODesignerDesignPage.class) {
				if (mWorkspaceFolderLocation == null) {
					mWorkspaceFolderLocation = getWorkspaceFolderLocation(
							METADATA_PLUGIN_FORMIO_WEB_PAGE_FOLDER_NAME);
				}
			}
		}
		return mWorkspaceFolderLocation;
	}

	/**
	 * A custom builder folder in the workspace takes precedence over the state copy, and finding
	 * one sets mHasCustomBuilder as a side effect.
	 */
	private IPath getWorkspaceWebPageFolderLocation() {
		IPath customBuilderFolder = getCustomBuilderFolder();
		if (customBuilderFolder != null) {
			mHasCustomBuilder = true;
			return customBuilderFolder;
		}
		return getWorkspaceFolderLocation();
	}

	private IPath getCustomBuilderFolder() {
		// Returns the file system location of /Configuration/formio/builder, or null when that
		// folder does not exist.
		org.eclipse.core.resources.IResource customBuilderFolder = ResourcesPlugin.getWorkspace().getRoot().findMember("/Configuration/formio/builder");
		if (customBuilderFolder != null && customBuilderFolder.exists()) {
			return customBuilderFolder.getLocation();
		}
		return null;
	}

	private static IPath getWorkspaceJxBrowserLogFolderLocation() {
		return getWorkspaceFolderLocation(METADATA_PLUGIN_FORMIO_JXBROWSER_LOG_FOLDER_PATH);
	}

	private static IPath getWorkspaceJxBrowserUserDataFolderLocation() {
		return getWorkspaceFolderLocation(METADATA_PLUGIN_FORMIO_JXBROWSER_USERDATA_FOLDER_PATH);
	}

	private static File getWorkspaceWebPageFolder() {
		IPath workspaceWebPageFolderLocation = getWorkspaceFolderLocation();
		File file = workspaceWebPageFolderLocation.toFile();
		return file;
	}

	private File getSourceWebPageFolder() throws IOException, URISyntaxException {
		return getPluginResource(FORMIO_WEB_PAGE_RESOURCE_FOLDER_LOCATION);
	}

	/**
	 * FileLocator.toFileURL turns the bundle URL into a file: URL, extracting the content if
	 * needed; the string is escaped into a URI so that a File can be built from it.
	 */
	private File getPluginResource(String path) throws IOException, URISyntaxException {
		Bundle bundle = FormIODesignerPlugin.getInstance().getBundle();
		URL resourceURL = bundle.getResource(path);
		URL fileURL = FileLocator.toFileURL(resourceURL);
		String urlString = fileURL.toString();
		URI uri = URIEscaper.toUri(urlString);
		File file = new File(uri);
		return file;
	}

	@Override
	public void dispose() {
		disposeBrowser();
	}

	private void disposeBrowser() {
		// Runs only for an open browser. Removal from the map and the emptiness check share the
		// class lock, so a new page either finds the engine or creates a new one through
		// checkBrowserEngine.
		if(mBrowser != null) {
			if(!mBrowser.isClosed()) {
				mBrowser.close();
				synchronized (FormIODesignerDesignPage.class) {
					mOpenedBrowserPages.remove(mBrowser);
					if(mEngine != null && !mEngine.isClosed()) {
						if(mOpenedBrowserPages.isEmpty()) {
							mEngine.close();
							mEngine = null;
						}
					}
				}
				mBrowser = null;
			}
		}
	}

	/**
	 * Generates the formio options content from the translation bundle of the builder options
	 *
	 * @param locale locale whose language is used
	 * @return null if no options should be used
	 */
	private String genFormioOptions(Locale locale) {
		String language = locale.getLanguage();
		if(language == null || "en".equals(language)) {
			// no translation file needed for english,
			// because english is the standard language of formio
			return null;
		}
		MessageHelper helper;
		try {
			helper = new MessageHelper(
					ResourceBundle.getBundle(FORMIO_BUILDER_OPTIONS_TRANSLATE_BUNDLE_NAME, locale));
		} catch(Exception e) {
			return null;
		}

		// creathe the content of the options file used for the translation of the
		// formio builter screen
		JSONObject translate = new JSONObject();
		Set<String> keySet = new TreeSet<>(helper.getBundle().keySet());
		for(String key : keySet) {
			String string = helper.getString(key);
			translate.put(key, string);
		}
		JSONObject i18n = new JSONObject();
		i18n.put(language, translate);
		JSONObject options = new JSONObject();
		options.put("language", language);
		options.put("i18n", i18n);
		String result = options.toString(4);
		return result;
	}

	/**
	 * Describes one form in the project list. If a document name resolves to the path
	 * sub/Address.formio, the form name is "Address", the id is "sub\Address" URL-encoded to
	 * "sub%5CAddress", and the title is "Address [<folder of the full name, with \ separators>]".
	 */
	private static class NestedFormData {
		private final String mTitle;
		private final String mFormName;
		private final ResourceInfo mResourceInfo;
		private final String mIdJson;

		public NestedFormData(ResourceInfo resourceInfo) {
			mResourceInfo = resourceInfo;
			DocumentName docFullName = resourceInfo.getFullName();
			DocumentName docName = resourceInfo.getName();
			IPath fullpath = PathUtil.fromDocumentName(docFullName, ResourceType.TONIC_FORM_IO);
			IPath pathWithoutFile = fullpath.removeLastSegments(1);
			String filepathStr = PathUtil.toMTextPath(pathWithoutFile, true).replace('/', '\\');
			IPath docpath = PathUtil.fromDocumentName(docName, ResourceType.TONIC_FORM_IO);
			IPath docpathWithoutExt = docpath.removeFileExtension();
			String docpathWithoutExtStr = docpathWithoutExt.toString();
			String id = docpathWithoutExtStr.replace('/', '\\');
			String encodedId;
			try {
				encodedId = URLEncoder.encode(id, StandardCharsets.UTF_8.name());
			} catch(UnsupportedEncodingException e) {
				// Fallback that escapes only backslashes; the UTF-8 branch above is the normal
				// path.
				encodedId = id.replace("\\", "%5C");
			}
			this.mFormName = FileUtils.extractFilenameWithoutExt(docName.getName());
			this.mTitle = mFormName + " [" + filepathStr + "]";
			mIdJson = encodedId;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getFormName() {
			return mFormName;
		}

		public ResourceInfo getResourceInfo() {
			return mResourceInfo;
		}

		/**
		 * The full document name as an m-text path; selectForms compares it with the editor file's
		 * path to skip the editor's own form.
		 */
		public String getFullName() {
			DocumentName fullNameDocName = mResourceInfo.getFullName();
			String fullName = fullNameDocName.getFullName();
			return fullName;
		}

		public String getIdJson() {
			return mIdJson;
		}
	}
}
