/*
 * Shows the cascade of one configuration stack in an embedded browser page and keeps it in step
 * with an open configuration editor. Editor text is hashed, parsed into a StackCascadesFactory,
 * serialized to JSON for the chosen stack and passed to the page's render call. Every script goes
 * through runInBrowser, which holds scripts in a queue until the page has finished loading. A
 * stack the user clicks in the page comes back through the onStackSelect browser function into
 * selectionChanged, which selects that stack in the editor by XPath. The last rendered stack name
 * and text hash, shared by all update paths, let repeated events skip re-rendering.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.cascades;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.viewmodel.stackcascade.StackCascadesFactory;
import de.dorrevia.moms.configuration.viewmodel.stackcascade.json.StackCascadeJsonSerializer;
import de.dorrevia.moms.stackcascades.view.StackCascadesViewProvider;
import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.stackdesigner.ILinkableView;
import de.dorrevia.mtext.workbench.stackdesigner.Messages;
import de.dorrevia.mtext.workbench.stackdesigner.views.StackView;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.stream.Collectors;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;

public class StackCascadesView extends ViewPart implements ISelectionListener, IResourceChangeListener, IPartListener,
		ILinkableView {

	public static final String ID = "de.dorrevia.mtext.workbench.stackcascades.StackCascadesViewPart";

	/**
	 * Name under which the Java callback is exposed to the page; it is also passed to render so
	 * the page can call it when a stack is picked.
	 */
	private static final String ON_STACK_SELECT_BROWSER_FUNCTION_REF = "onStackSelect";

	private Browser mBrowser;
	private Path mScvWebIndexHtml;

	/**
	 * Both flags are read from the command toggle states in createPartControl;
	 * linkedWithEditorSelection gates selectionChanged, partActivated and setLinkWithEditor.
	 */
	private boolean linkedWithEditorSelection;
	private boolean autoLayout;

	private SelectConfigurationElementInBrowser mSelectConfigurationElementInBrowser;

	/**
	 * "" and -1 mean nothing is rendered yet; updateView compares against both and resets them
	 * after a failed serialization so the next call retries.
	 */
	private String mMostRecentStackName = "";
	private int mMostRecentConfigHash = - 1;
	/**
	 * Rebuilt each time the editor text hash changes; while the hash is unchanged its
	 * configuration is reused for stack lookups.
	 */
	private StackCascadesFactory mStackCascadesFactory;
	/**
	 * Set by updateViewFromEditorState and cleared by partClosed and dispose; when null, a page
	 * selection is sent to any open configuration editor instead.
	 */
	private XMLMultiPageEditor mEditorOfOrigin;

	/**
	 * Callback the page JavaScript can invoke; its arguments become a selection whose first
	 * element is the first argument and which is empty when none is given.
	 */
	public class SelectConfigurationElementInBrowser extends BrowserFunction {

		private ISelectionListener mSelectionListener;
		private IWorkbenchPart mViewPart;

		public SelectConfigurationElementInBrowser(final Browser browser, final String name,
				final ISelectionListener selectionListener, final IWorkbenchPart viewPart) {
			super(browser, name);
			this.mSelectionListener = selectionListener;
			this.mViewPart = viewPart;
		}

		public Object function(final Object[] arguments) {
			final boolean ok = true;
			// Only getFirstElement and isEmpty are overridden; other methods act on the empty
			// selection the no-argument constructor creates.
			mSelectionListener.selectionChanged(mViewPart, new StructuredSelection() {
				@Override
				public Object getFirstElement() {
					return arguments.length > 0 ? arguments[0] : null;
				}

				@Override
				public boolean isEmpty() {
					if (arguments.length == 0) {
						return true;
					}
					return false;
				}
			});
			// The page always receives true; the listener runs synchronously before this returns.
			return ok;
		}

	}

	@Override
	public void createPartControl(final Composite parent) {

		try {
			// On IOException the trace is printed and setup continues.
			mScvWebIndexHtml = ScvWebAssets.ensureIndexExtracted(StackCascadesViewProvider.class);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		mBrowser = new Browser(parent, SWT.EDGE);
		// The function is registered before the page loads, so it is available to the page's
		// scripts once they run.
		mSelectConfigurationElementInBrowser = new SelectConfigurationElementInBrowser(mBrowser,
				ON_STACK_SELECT_BROWSER_FUNCTION_REF, this, this);
		mStackCascadesFactory = new StackCascadesFactory();
		// Toggle states are restored before the first render so the render script carries the
		// right autoLayout value.
		restoreLinkWithEditorState();
		restoreToggleAutoLayoutState();
		// Queues the page init script; every render requested below queues behind it.
		initHtmlView(Locale.getDefault().getLanguage());

		initializeToolBar();
		initializeMenu();

		final IEditorPart activeEditor = getViewSite().getPage().getActiveEditor();
		if (StackView.isMomsConfigurationEditor(activeEditor)) {
			updateViewFromEditorState(activeEditor);
		} else {
			renderMessageInBrowser(Messages.getString("CascadesView.openConfigurationEditorToShowView"));
		}

		// Listeners are added after the first render and removed again in dispose.
		getViewSite().getPage().addSelectionListener(this);
		getViewSite().getPage().addPartListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	private void restoreLinkWithEditorState() {

		final ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		final Command command = service
				.getCommand("de.dorrevia.mtext.workbench.stackdesigner.cascadesview.commands.linkWithSelection"); //$NON-NLS-1$

		final State state = command
				.getState("de.dorrevia.mtext.workbench.stackdesigner.cascadesview.linkWithSelectionState"); //$NON-NLS-1$
		// The cast expects the command state to hold a Boolean.
		linkedWithEditorSelection = (Boolean) state.getValue();
	}

	private void restoreToggleAutoLayoutState() {

		final ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		final Command command = service
				.getCommand("de.dorrevia.mtext.workbench.stackdesigner.cascadesview.commands.toggleAutoLayout"); //$NON-NLS-1$

		final State state = command
				.getState("de.dorrevia.mtext.workbench.stackdesigner.cascadesview.toggleAutoLayoutState"); //$NON-NLS-1$
		autoLayout = (Boolean) state.getValue();
	}

	private void renderMessageInBrowser(final String message) {
		// The message sits inside a double-quoted JavaScript literal, hence the escaping.
		runInBrowser("cascadesView.render({\"message\":\"" + escapeForJsString(message) + "\"});");
	}

	// escapes text for use inside a double-quoted JavaScript string literal
	private static String escapeForJsString(final String text) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example a"b becomes a\"b, and null becomes the text null.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n",
				"\\n");
	}

	private String getSelectedStackFromEditor(final XMLMultiPageEditor momsConfigEditor) {
		return StackView.getCurrentStackNameFromNode(momsConfigEditor.getCurrentElement());
	}

	private void renderCascadeInBrowser(final String cascade) {
		// The cascade is inserted unescaped as a JavaScript expression; renderResult is declared
		// with var so the later setAutoLayout script can reach the same object.
		runInBrowser("var renderResult = cascadesView.render(" + cascade + ", " + ON_STACK_SELECT_BROWSER_FUNCTION_REF
				+ ");renderResult.setAutoLayout(" + autoLayout + ");");
	}

	/**
	 * False while the page is loading; runInBrowser then queues instead of executing.
	 */
	private boolean mBrowserIsReady = false;
	private Queue<String> mScriptsQueue = new LinkedList<>();

	private void runInBrowser(final String script) {
		if (mBrowserIsReady) {
			mBrowser.execute(script);
		} else {
			mScriptsQueue.add(script);
		}
	}

	private void initHtmlView(final String locale) {
		// JavaScript is enabled before the page is loaded
		mBrowser.setJavascriptEnabled(true);
		// Loads the index page from the extracted file through its file URI.
		mBrowser.setUrl(mScvWebIndexHtml.toUri().toString());
		// Queued before anything else, so cascadesView exists before any render script runs.
		mScriptsQueue.add("var cascadesView = StackCascadesView.init('" + locale.toLowerCase() + "');");
		mBrowser.addProgressListener(new ProgressListener() {
			@Override
			public void changed(final ProgressEvent event) {
				// Any progress on a load marks the page as not ready, so scripts issued meanwhile
				// are queued.
				mBrowserIsReady = false;
			}

			@Override
			public void completed(final ProgressEvent event) {
				// Drains the queue in insertion order before marking the page ready, keeping init
				// ahead of renders.
				while (mScriptsQueue.peek() != null) {
					final String script = mScriptsQueue.poll();
					mBrowser.execute(script);
				}
				mBrowserIsReady = true;
			}
		});
	}

	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}

	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {

		// Two sources are handled: a selection in a configuration editor, and a stack picked in
		// this view's own page.
		if (linkedWithEditorSelection) {
			if (StackView.isMomsConfigurationEditor(part)) {

				if (!selection.isEmpty()) {
					final String currentStackNameFromMomsEditorSelection = StackView
							.getCurrentStackNameFromMomsEditorSelection(selection);
					// Re-renders only when the editor points to a different stack than the one
					// last rendered.
					if (currentStackNameFromMomsEditorSelection != null
							&& !currentStackNameFromMomsEditorSelection.equals(mMostRecentStackName)) {

						final String momsConfigAsStringFromEditor = getMomsConfigAsStringFromEditor(
								(XMLMultiPageEditor) part);
						updateView(currentStackNameFromMomsEditorSelection, momsConfigAsStringFromEditor, part);

					}
				}

			} else if (part == this && selection instanceof IStructuredSelection) {
				// The page passes the stack name as the first argument.
				final String cascadesViewSelectPath = (String) ((IStructuredSelection) selection).getFirstElement();
				final String xPath = mapCascadeSelectToXPath(cascadesViewSelectPath);
				// findAny takes any matching editor; getEditor(false) does not restore editors
				// that are not yet created.
				XMLMultiPageEditor momsConfigEditor = mEditorOfOrigin == null
						? Arrays
								.asList(getSite().getWorkbenchWindow().getActivePage().getEditorReferences()).stream()
								.filter(ep -> StackView.isMomsConfigurationEditor(ep.getEditor(false))).findAny()
								.map(ep -> (XMLMultiPageEditor) ep.getEditor(false)).get()
						: mEditorOfOrigin;
				// The editor is moved to the picked stack, then the view renders that stack from
				// the editor's current text.
				momsConfigEditor.selectElementByXPath(xPath);
				final String momsConfigAsStringFromEditor = getMomsConfigAsStringFromEditor(momsConfigEditor);
				updateView(cascadesViewSelectPath, momsConfigAsStringFromEditor, momsConfigEditor);

			}
		}
	}

	private String mapCascadeSelectToXPath(final String cascadesViewSelectPath) {
		return "/*[(local-name()='Configuration')]/*[(local-name()='Stacks')]/*[@name="
				+ toXPathLiteral(String.valueOf(cascadesViewSelectPath)) + "]";
	}

	// quotes a value as an XPath string literal, splitting around apostrophes with concat
	private static String toXPathLiteral(final String value) {
		// XPath 1.0 literals cannot escape quotes, so a value without apostrophes is simply
		// single-quoted.
		if (!value.contains("'")) {
			return "'" + value + "'";
		}
		// Example: O'Neil becomes concat('O', "'", 'Neil').
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}

	/**
	 * Visitor to act on resource deltas.
	 */
	private class ResourceDeltaVisitor implements IResourceDeltaVisitor {

		private IEditorPart mEditor;
		private String mFullPathFromEditor;

		ResourceDeltaVisitor(final IEditorPart editor) {
			this.mEditor = editor;
			// The cast expects the editor input to be backed by a workspace file.
			mFullPathFromEditor = ((IFileEditorInput) mEditor.getEditorInput()).getFile().getFullPath().toString();
		}

		@Override
		public boolean visit(final IResourceDelta delta) throws CoreException {
			final org.eclipse.core.resources.IResource resource = delta.getResource();

			if (resource != null && resource.getType() == org.eclipse.core.resources.IResource.FILE) {
				final String fullPathFromResource = resource.getFullPath().toString();
				if (fullPathFromResource.equals(mFullPathFromEditor) && isChanged(delta)) {
					// Deferred to the display thread because the browser and editor are UI objects
					// and resource events may arrive on other threads.
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
						// An editor closed meanwhile, e.g. saved on closing, has no document left.
						if (mBrowser.isDisposed() || ((XMLMultiPageEditor) mEditor).getDocument() == null) {
							return;
						}
						final String momsConfigAsStringFromEditor = getMomsConfigAsStringFromEditor(
								(XMLMultiPageEditor) mEditor);
						// Unchanged text is not re-rendered; the last stack name is kept for the
						// new render.
						if (mMostRecentConfigHash != momsConfigAsStringFromEditor.hashCode()) {
							updateView(mMostRecentStackName, momsConfigAsStringFromEditor, mEditor);
						}
					});
					// the editor's file is handled, stop visiting
					return false;
				}
			}
			return true;
		}

		private boolean isChanged(final IResourceDelta delta) {
			if (delta != null) {
				final int kind = delta.getKind();
				final int flags = delta.getFlags();
				// Only content changes count; added or removed files and changes without the
				// CONTENT flag are ignored.
				if (IResourceDelta.CHANGED == kind
						&& (flags & IResourceDelta.CONTENT) != 0) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	@Override
	public void resourceChanged(final IResourceChangeEvent event) {

		final IResourceDelta resourceDelta = event.getDelta();

		if (resourceDelta != null) {
			// Only the active editor's file is checked; changes to other files have no effect.
			final IEditorPart editor = getSite().getPage().getActiveEditor();
			if (!StackView.isMomsConfigurationEditor(editor)) {
				// Handle only MOMS configuration editors
				return;
			}
			final ResourceDeltaVisitor visitor = new ResourceDeltaVisitor(editor);

			try {
				resourceDelta.accept(visitor);
			} catch (final CoreException e) {
				CommonPlugin.logError(this.getClass(), e.getMessage(), e);
			}
		}
	}

	@Override
	public void dispose() {
		// Listeners are removed first so no callback reaches the disposed browser; the browser
		// function is disposed before its browser.
		getViewSite().getPage().removeSelectionListener(this);
		getViewSite().getPage().removePartListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		mSelectConfigurationElementInBrowser.dispose();
		mBrowser.dispose();
		mEditorOfOrigin = null;
		super.dispose();
	}

	@Override
	public void setLinkWithEditor(final boolean value) {
		linkedWithEditorSelection = value;
		// Turning the link on re-syncs at once with the active configuration editor; turning it
		// off only stops following.
		if (value) {
			final IEditorPart activeEditor = getViewSite().getPage().getActiveEditor();
			if (StackView.isMomsConfigurationEditor(activeEditor)) {
				updateViewFromEditorState(activeEditor);
			}
		}
	}

	public void setAutoLayout(final boolean value) {
		autoLayout = value;
		// Calls renderResult from the last render script; queued like any script while the page
		// loads.
		runInBrowser("renderResult.setAutoLayout(" + autoLayout + ");");
	}

	/**
	 * Resolves the editor's file to a resource name, loads it as a CONFIGURATION resource through
	 * the workbench provider and parses it to DOM; returns null for other parts or on any
	 * exception, which is logged.
	 */
	private Document loadDocumentFromPart(final IWorkbenchPart part) {
		Document result = null;
		if (StackView.isMomsConfigurationEditor(part)) {

			final XMLMultiPageEditor editor = (XMLMultiPageEditor) part;

			final IFile iFile = ((IFileEditorInput) editor.getEditorInput()).getFile();

			BaseDefaultResourceProvider resourceProvider = (BaseDefaultResourceProvider) CommonPlugin
					.getWorkbenchResourceProvider();

			final IPath fileFullPath = iFile.getFullPath();
			final String mTextPath = PathUtil.toMTextPath(fileFullPath, true);
			final DocumentName confDocumentName = DocumentName.fromResourceName(mTextPath);
			try {
				final IResource synteticConfigurationResource = resourceProvider.loadResource(null, confDocumentName,
						ResourceType.CONFIGURATION);
				result = DOMUtils.loadDocument(synteticConfigurationResource.getSource());
			} catch (final Exception e) {
				CommonPlugin.logError(StackView.class,
						"Failed to load configuration data from file '" + iFile.getFullPath().toOSString() + "'.", e);
			}
		}
		return result;
	}

	/**
	 * Flow: no text shows an error and clears the view; the factory is rebuilt only for new text;
	 * an unknown stack falls back to the default; rendering happens only if the stack or the text
	 * differ from the last render.
	 */
	private void updateView(String stackName, final String momsConfStr, final IWorkbenchPart part) {
		if (momsConfStr == null) {
			// show message
			renderMessageInBrowser(Messages.getString("CascadesView.problemLoadingConfig"));
			// reset table
			renderCascadeInBrowser("{}");
			return;
		}
		try {

			final int confHash = momsConfStr.hashCode();

			if (confHash != mMostRecentConfigHash) {
				// prefer the DOM document loaded through the resource provider
				Document document = loadDocumentFromPart(part);

				// A fresh factory per changed text keeps no state from the previous configuration.
				mStackCascadesFactory = new StackCascadesFactory();
				if (document != null) {
					mStackCascadesFactory.setConfiguration(document.getDocumentElement());
				} else {
					// fallback parses the editor text
					final BufferedInputStream momsConfIS = new BufferedInputStream(
							new ByteArrayInputStream(momsConfStr.getBytes(StandardCharsets.UTF_8)));
					mStackCascadesFactory.setConfiguration(momsConfIS);
				}
			}

			if (!isValidStackNameForConf(stackName, mStackCascadesFactory.getConfiguration())) {
				// A null or unknown name falls back to the alphabetical first stack; with stacks
				// beta and Alpha the case-insensitive sort picks Alpha.
				stackName = getDefaultStackNameForConf(mStackCascadesFactory.getConfiguration());
				if (stackName == null) {
					// show message
					renderMessageInBrowser(Messages.getString("CascadesView.problemSelectingStack"));
					// reset table
					renderCascadeInBrowser("{}");
					return;
				}
			}

			// stackName is non-null here, since it either passed validation or came from a
			// non-null default.
			if (!(stackName.contentEquals(mMostRecentStackName) && confHash == mMostRecentConfigHash)) {
				// Recorded before serializing; the catch below restores the "nothing rendered"
				// markers so this combination is retried next time.
				mMostRecentStackName = stackName;
				mMostRecentConfigHash = confHash;

				final ByteArrayOutputStream os = new ByteArrayOutputStream();

				try {

					StackCascadeJsonSerializer.serializeStackCascade(mStackCascadesFactory.createStack(stackName), os);

				} catch (final Exception e) {
					e.printStackTrace();
					mMostRecentStackName = "";
					mMostRecentConfigHash = -1;
					// Rethrown so the outer catch shows the error in the page.
					throw e;
				}

				// Serialization succeeded here, so the stream holds the cascade text.
				final String stackCascadeJson = wrapCascadeInCascadesViewsModel(stackName, os);

				// Reset message
				renderMessageInBrowser("");
				// Update model
				renderCascadeInBrowser(stackCascadeJson);

			}

		} catch (final Exception e) {
			// With no cause the text starts with null, followed by the exception message; the
			// cascade is cleared.
			renderMessageInBrowser(e.getCause() + ": " + e.getMessage());
			renderCascadeInBrowser("{}");
		}
	}

	private String wrapCascadeInCascadesViewsModel(final String stackName, final ByteArrayOutputStream os) {
		// Builds a JavaScript object literal; the serialized bytes are read as UTF-8 and lines are
		// joined with \n, dropping a trailing line break; for stack Main: { stackCascade: ...,
		// selectedStackId: "Main"}.
		return "{ stackCascade: "
				+ new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(os.toByteArray()), StandardCharsets.UTF_8))
								.lines().collect(Collectors.joining("\n"))
				+ ", selectedStackId: \"" + escapeForJsString(stackName) + "\"}";
	}

	private String getDefaultStackNameForConf(final Configuration configuration) {
		// Null when there is no configuration or it has no stacks.
		return configuration == null ? null
				: configuration.getStacks().stream().sorted((Stack a, Stack b) -> a.getName().compareToIgnoreCase(b.getName()))
						.map(stack -> stack.getName()).findFirst().orElse(null);
	}

	private boolean isValidStackNameForConf(final String stackName, final Configuration configuration) {
		// The name must match a stack name exactly, including case.
		if (stackName != null && configuration != null
				&& configuration.getStacks().stream().anyMatch(stack -> stack.getName().equals(stackName))) {
			return true;
		}
		return false;
	}

	private String getMomsConfigAsStringFromEditor(final XMLMultiPageEditor part) {
		// The full editor text, used both for the change hash and as fallback parse input.
		return part.getDocument().get();
	}

	private void updateViewFromEditorState(final IWorkbenchPart part) {
		// Recorded before rendering so stacks picked in the page are later selected in this
		// editor.
		mEditorOfOrigin = (XMLMultiPageEditor) part;
		final String selectedStackFromEditor = getSelectedStackFromEditor((XMLMultiPageEditor) part);
		final String momsConfStr = getMomsConfigAsStringFromEditor((XMLMultiPageEditor) part);
		updateView(selectedStackFromEditor, momsConfStr, part);
	}

	// -----------------IPartListener-------------------------

	@Override
	public void partActivated(final IWorkbenchPart part) {
		// Follows the activated editor only while linking is on.
		if (StackView.isMomsConfigurationEditor(part) && linkedWithEditorSelection) {
			updateViewFromEditorState(part);
		}
	}

	@Override
	public void partBroughtToTop(final IWorkbenchPart part) {
		// Updates whenever a configuration editor comes to the top, whether or not linking is on.
		if (StackView.isMomsConfigurationEditor(part)) {
			updateViewFromEditorState(part);
		}
	}

	@Override
	public void partClosed(final IWorkbenchPart part) {
		// Cleared so page selections no longer target a closed editor.
		if (part == mEditorOfOrigin) {
			mEditorOfOrigin = null;
		}
	}

	@Override
	public void partDeactivated(final IWorkbenchPart part) {
		// nothing to do
	}

	@Override
	public void partOpened(final IWorkbenchPart part) {
		// nothing to do
	}

}
