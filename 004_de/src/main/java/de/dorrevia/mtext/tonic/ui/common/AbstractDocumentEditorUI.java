package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.editor.controller.CaretListener;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.ContextMenuParameter;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionListener;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Abstract controller for a document editor. Concrete implementations react on user actions or automatic controller events.
 * <p>
 * The layout is loaded from an XML file: {@link #DEFAULT_EDITOR_LAYOUT_XML}
 */
public abstract class AbstractDocumentEditorUI extends ActionBasedUI {
	private final static String UI_MODIFICATIONS_XML_NAME = "editor.layout.modifications.xml";
	private final static String UI_MODIFICATIONS_JS_NAME = "editor.layout.modifications.js";
	private final static String UI_MODIFICATIONS_LANG_JS_PREFIX = "editor.layout.modifications_";
	private final static String UI_MODIFICATIONS_LANG_JS_SUFIX = ".js";

	private static enum UIModificationResource {
		UI_MODIFICATIONS_XML, UI_MODIFICATIONS_JS, UI_MODIFICATIONS_LANGUAGE_JS
	}

	public static final DocumentName DEFAULT_EDITOR_LAYOUT_XML = new DocumentName(FolderName.fromPath("\\\\Configuration\\ui"), "default.editor.layout.xml");

	protected static final Logger LOGGER = StaticLoggerFactory.getLogger(AbstractDocumentEditorUI.class);

	private final List<UILoadingListener> mListeners;
	protected final ResourceLoader mResourceLoader;
	private final I18N mI18n;
	private final DialogUIProvider mDialogUI;
	private UI mUI;
	private UIModificationResourceContainer mUIModifications;

	/**
	 * Default constructor.
	 * @param actionManager action manager performing actions
	 * @param resourceLoader loader for resources required by this user interface
	 * @param i18n provides access to localized strings displayed in the user interface
	 * @param dialogUI provides access to optional user interfaces for dialogs
	 */
	public AbstractDocumentEditorUI(UIActionManager actionManager, ResourceLoader resourceLoader, I18N i18n, DialogUIProvider dialogUI) {
		super(actionManager);

		mListeners = new ArrayList<UILoadingListener>();
		mUI = UI.EMPTY;
		mResourceLoader = resourceLoader;
		mI18n = i18n;
		mDialogUI = dialogUI;
	}

	/**
	 * Initializes the user interface. 
	 * Calls {@link #init(UI) init(UI.EMPTY)}.
	 */
	public void init() {
		init(UI.EMPTY);
	}

	/**
	 * Initializes the user interface with an already loaded UI or loads the UI (if the param {@link UI} is empty).
	 * @param ui UI e.g. from {@link #DEFAULT_EDITOR_LAYOUT_XML} or empty in which case the UI is loaded from {@link #getUILayoutName()}
	 */
	public void init(UI ui) {
		// This is an identity check against the shared empty instance. Any other UI object, even
		// an empty one, is set directly and not loaded.
		if (ui == UI.EMPTY) {
			loadEditorLayout();
		} else {
			setUI(ui);
		}
	}

	/**
	 * mUI is assigned before anything else so that getters used by applyProperties and the
	 * listeners already see the new layout. onUILoaded fires before any onUIModified. A version
	 * mismatch is only logged and the layout is still used.
	 */
	private void setUI(UI ui) {
		mUI = ui;
		int expectedVersion = getUILayoutVersion();
		if (ui.getVersion() != expectedVersion) {
			LOGGER.warn("Unexpected version of " + getUILayoutName().getName() + " - version " + ui.getVersion()
					+ " found, but current version is " + expectedVersion);
		}
		loadProperties(ui);
		applyProperties(ui);
		applyDialogProperties(ui);
		fireUILoaded();
		applyUIModifications();
	}

	/**
	 * Retrieves the UI modifications (if any).
	 * @param controller used for {@link #executeScript(Controller, Resource) executing a javascript resource}, displaying error dialogs
	 * and updating the UI modifications
	 * @param project project used by the resource loader.
	 * @param language document language
	 */
	@SuppressWarnings("boxing")
	public void applyUIModifications(Controller controller, FolderName project, Language language) {
		// This replaces any container from an earlier call. Resources reported to an older
		// listener then go into the new container.
		mUIModifications = new UIModificationResourceContainer(controller, language);

		FolderName uiFolder = FolderName.fromPath("ui");

		// The language file name uses the language's string form. A language printing as de gives
		// editor.layout.modifications_de.js.
		DocumentName[] uiModNames = new DocumentName[] { new DocumentName(uiFolder, UI_MODIFICATIONS_XML_NAME),
				new DocumentName(uiFolder, UI_MODIFICATIONS_JS_NAME), new DocumentName(uiFolder, UI_MODIFICATIONS_LANG_JS_PREFIX + language + UI_MODIFICATIONS_LANG_JS_SUFIX) };

		// This array runs parallel to uiModNames. The listener pairs them by index, so the order
		// of the two arrays must match.
		UIModificationResource[] uiModTypes = new UIModificationResource[] { UIModificationResource.UI_MODIFICATIONS_XML, UIModificationResource.UI_MODIFICATIONS_JS,
				UIModificationResource.UI_MODIFICATIONS_LANGUAGE_JS };

		UIModificationsLoadListener listener = new UIModificationsLoadListener(uiModNames, uiModTypes);
		// The listener is added before loading so that pending loads report to it. Synchronous
		// results are forwarded to it by hand below, so checkDone counts every name and the
		// listener removes itself after the third.
		mResourceLoader.addPendingLoadListener(listener);

		try {
			for (DocumentName resName : uiModNames) {
				try {
					Resource resource = mResourceLoader.loadResource(project, resName, null);
					listener.afterLoadSucceeded(resName.getFolderName(), resName, null, resource);
				} catch (ResourceLoadPendingException pex) {
					// do nothing; listener is waiting!
				} catch (ResourceNotFoundException rex) {
					// A missing file is recorded as a null resource. It still counts toward
					// containsAll, and executeScript and the XML step skip null.
					listener.afterLoadFailed(resName.getFolderName(), resName, null, rex);
				}
			}
		} catch (final ResourceLoaderException ex) {
			// Any other loader error drops the listener. Names not yet recorded never arrive, so
			// the script and XML step does not run for this call.
			mResourceLoader.removePendingLoadListener(listener);
			// do nothing; UI Modification is optional!
		}
	}

	private void readUIModificationResource(UIModificationResource type, Resource resource) {
		mUIModifications.put(type, resource);
		applyUIModifications();
	}

	protected void applyUIModifications() {
		// Until a layout is set, nothing is applied and the collected resources are kept. setUI
		// calls this again once the layout exists, so modifications that load before the layout
		// still take effect.
		if (UI.EMPTY == mUI) {
			return;
		}

		// The flag is cleared only when the XML was read and its real modification was fired.
		// Otherwise listeners get one empty onUIModified whenever localize reports a change or all
		// resources arrived without an XML file.
		boolean needsEmptyNotification = false;
		if (mUIModifications != null && mUIModifications.getLanguage() != null) {
			needsEmptyNotification = mUI.localize(mUIModifications.getLanguage());
		}
		// containsAll() is true only once every UIModificationResource key has been put, whether
		// its value is a resource or null for a missing file. So the scripts and the XML run only
		// after all three loads have reported, and never on a partial set.
		if (mUIModifications != null && mUIModifications.containsAll()) {
			needsEmptyNotification = true;
			final Controller controller = mUIModifications.getController();
			// The base context pushed through the controller is popped in the finally block
			// through ContextRegistry. These two calls must stay paired on every path, including
			// when a script or the XML reading throws.
			controller.pushBaseContext();
			try {
				// execute UI modifications script first; then modify UI
				executeScript(controller, mUIModifications.get(UIModificationResource.UI_MODIFICATIONS_JS));
				// execute UI modifications per language script second
				executeScript(controller, mUIModifications.get(UIModificationResource.UI_MODIFICATIONS_LANGUAGE_JS));

				Resource uiModXml = mUIModifications.get(UIModificationResource.UI_MODIFICATIONS_XML);
				if (uiModXml != null) {
					Input input = uiModXml.getRepresentation(Input.INPUT);
					final Reader reader = new Reader();
					final UIModification mods = reader.read(input, UIModification.class);
					// load UI modifications ...
					final UIModificationBinding binding = new UIModificationBinding(mUI, mDialogUI, mods);
					// bind modifications that are sensitive to a given validation state to the validation state access
					// listener of the controller
					controller.setUIModificationsValidationStateAccessHandler(new ValidationStateAccessHandler(binding, controller, mods));
					// update now!
					binding.update(controller);
					// notify the listeners about the applied modifications
					fireUIModified(mods);
					// make sure that the modifications are reloaded after the editor instance has been instantiated
					controller.addControllerEventListener(new AbstractControllerEventListener() {
						@Override
						public void instantiationFinished() {
							binding.update(controller);
							fireUIModified(mods);
						}
					});

					needsEmptyNotification = false;
				}
				// release memory
				mUIModifications = null;
				mUI.resolveCustomIcons();
			} catch (SerializationException e) {
				LOGGER.warn(e.getMessage(), e);
				EditorMessagesService editorMessagesService = EditorMessagesService.Instance.get();
				// Only a failure to read the XML reaches the user as a dialog. Loader errors from
				// the scripts or the XML are only logged.
				controller.showErrorDialog(editorMessagesService.uiModificationExecution_Failed(e.getMessage()));
			} catch (ResourceLoaderException e) {
				LOGGER.info(e.getMessage(), e);
			} finally {
				ContextRegistry.getInstance().pop(BaseContext.class);
			}
		}
		if (needsEmptyNotification) {
			// notify the listeners with an empty modification so the current UI is pushed anyway
			fireUIModified(new UIModification(Collections.<Enum> emptyList(), Collections.<String> emptyList(), Collections.<Enum> emptyList(), null, null, null, null));
		}
	}

	/**
	 * Executes the Java script code given via a Resource.
	 * @param controller used for executing the code
	 * @param uiJs resource containing the java script code.
	 * @throws ResourceLoaderException if the resource cannot be loaded
	 */
	public void executeScript(final Controller controller, final Resource uiJs) throws ResourceLoaderException {
		if (uiJs != null) {
			// A null resource stands for an absent file and is skipped.
			String js = uiJs.getRepresentation(Resource.CONTENT);
			controller.safePerformAction(ActionCode.EXECUTE_SCRIPT, js);
		}
	}

	/**
	 * Add some listeners to the controller.
	 * @param controller to which the listeners will be added.
	 * @return {@link HandlerRegistration}s of the added listeners
	 */
	public List<HandlerRegistration> registerListeners(final Controller controller) {
		List<HandlerRegistration> registrations = new ArrayList<HandlerRegistration>();
		PropertyPages pages = getPropertyPages();
		// Nothing is registered when the layout has no property pages. The caller owns the
		// returned registrations and must remove them.
		if (pages != null && !pages.isEmpty()) {
			final PropertyAreaVisibilityUpdater pageVisibilityUpdater = createPropertyAreaVisibilityUpdater(pages);
			registerListeners(pageVisibilityUpdater, controller, registrations);
		}
		return registrations;
	}

	protected PropertyAreaVisibilityUpdater createPropertyAreaVisibilityUpdater(PropertyPages pages) {
		return new PropertyAreaVisibilityUpdater(pages);
	}

	/**
	 * Used by {@link #registerListeners(Controller)} to register some listeners.
	 * @param pageVisibilityUpdater to be added caret, text and controller event listener
	 * @param controller to which the listeners will be added.
	 * @param registrations to be filled with handler registrations.
	 */
	protected void registerListeners(final PropertyAreaVisibilityUpdater pageVisibilityUpdater, final Controller controller, List<HandlerRegistration> registrations) {
		registrations.add(controller.addCaretListener(pageVisibilityUpdater));
		registrations.add(controller.getTextSelectionHandler().addTextSelectionListener(pageVisibilityUpdater));
		registrations.add(controller.addControllerEventListener(pageVisibilityUpdater));
	}

	/**
	 * @return I18N instance to access localized strings
	 */
	public I18N getI18n() {
		return mI18n;
	}

	/**
	 * @return current UI
	 */
	public UI getUI() {
		return mUI;
	}

	/**
	 * Retrieves the toolbars of the current UI.
	 * @return toolbars
	 */
	public Toolbars getToolbars() {
		return mUI.getToolbars();
	}

	/**
	 * Retrieves the property pages of the current UI.
	 * @return property pages
	 */
	public PropertyPages getPropertyPages() {
		return mUI.getPropertyPages();
	}

	/**
	 * @return current editor areas descriptor
	 */
	public EditorAreas getEditorAreas() {
		return mUI.getEditorAreas();
	}

	/**
	 * @return context menu of the current UI
	 */
	public ContextMenu getContextMenu() {
		return mUI.getContextMenu();
	}

	/**
	 * @return the color picker with the given name or the first found color picker 
	 * if none matches.
	 * @param name color picker name; may be null to get the first color picker 
	 */
	protected ColorPicker getColorPicker(Object name) {
		PredefinedColors colors = getPredefinedColors();
		if (colors != null) {
			ColorPicker first = null;
			for (ColorPicker colorPicker : colors) {
				// A null name matches the first picker. An unknown name falls back to the first
				// picker. The result is null only when there are no predefined colors or the list
				// is empty.
				if (name == null || name.equals(colorPicker.getName())) {
					return colorPicker;
				}
				if (first == null) {
					first = colorPicker;
				}
			}
			return first;
		}
		return null;
	}

	/**
	 * @return predefined colors of the ui
	 */
	public PredefinedColors getPredefinedColors() {
		return mUI.getPredefinedColors();
	}

	/**
	 * Retrieves the value, name and icon of a property.
	 * @param code
	 *            property code of property 
	 * @param parameter
	 *            property parameter of property; may be null
	 * @param i18n access to localized strings
	 * @return value, name and icon of the property
	 */
	public LocalizedUIPropertyValue getUIPropertyValue(Enum code, Object parameter, I18N i18n) {
		// value is used for the key; parameter is used for the mapping
		String name = i18n.getPropertyValueProperty(code, parameter, LocalizedUIPropertyValue.NAME);
		String icon = i18n.getPropertyValueProperty(code, parameter, LocalizedUIPropertyValue.SMALL_ICON);
		return new LocalizedUIPropertyValue(name, icon, parameter);
	}

	/**
	 * Retrieves an action element of the current UI.
	 * If no action with the given code and parameter is found in the current UI (or if the ui is empty),
	 * the action with the given code and parameter is searched in the dialog UI.
	 * @param code code of the searched action
	 * @param parameter parameter of the searched action
	 * @return matching Action or null if none is found
	 */
	@Override
	public Action getAction(Enum code, Object parameter) {
		Action action = super.getAction(code, parameter);
		// The dialog UI is consulted only when it reports that it has the action. Otherwise null
		// is returned.
		if (action == null && mDialogUI.hasAction(code, parameter)) {
			action = mDialogUI.getAction(code, parameter);
		}
		return action;
	}

	/**
	 * Add a listener which is called when the document editor user interface was loaded.
	 * @param l listener
	 */
	public void addUILoadingListener(UILoadingListener l) {
		mListeners.add(l);
	}

	/**
	 * Removes a listener which is called when the document editor user interface was loaded.
	 * @param l listener
	 */
	public void removeUILoadingListener(UILoadingListener l) {
		mListeners.remove(l);
	}

	protected void loadProperties(UI ui) {
		Action action = ui.findAction(ActionCode.CHANGE_LANGUAGE, Action.ANY_PARAMETER);
		loadLanguageValues(action);
	}

	private void loadLanguageValues(final Action action) {
		if (action != null) {
			HyphenationResourceListPendingLoadListener listener = new HyphenationResourceListPendingLoadListener(action);
			try {
				listener.listResources();
			} catch (ResourceLoadPendingException pex) {
				// the listener takes care of it
				mResourceLoader.addPendingLoadListener(listener);
			} catch (ResourceLoaderException ex) {
				listener.handleFailure(ex);
			}
		}
	}

	protected abstract void applyProperties(UI ui);

	protected void applyDialogProperties(UI ui) {
		Action dialogAction = mDialogUI.getAction(ActionCode.DOCUMENT_SAVE_AS, Action.ANY_PARAMETER);
		if (dialogAction != null) {
			Action action = ui.findAction(ActionCode.DOCUMENT_SAVE_AS, Action.ANY_PARAMETER);
			// The Save As action of the dialog UI is shown only if the main layout has a visible
			// Save As action. A layout without that action hides it.
			dialogAction.setProperty(UIElement.VISIBLE, (action != null && action.isVisible()));
		}
	}

	protected void fireUILoaded() {
		// The loop runs backwards so that a listener may remove itself during the callback without
		// another listener being skipped. The most recently added listener is notified first.
		for (int i = mListeners.size() - 1; i >= 0; --i) {
			mListeners.get(i).onUILoaded(this);
		}
	}

	/**
	 * Fires an UIModified event with the given {@link UIModification} object for a modified UI.
	 * @param modification UI modification
	 */
	public void fireUIModified(UIModification modification) {
		for (int i = mListeners.size() - 1; i >= 0; --i) {
			mListeners.get(i).onUIModified(modification);
		}
	}

	protected void fireUILoadingFailed(Exception error) {
		for (int i = mListeners.size() - 1; i >= 0; --i) {
			mListeners.get(i).onUILoadingFailed(error);
		}
	}

	/**
	 * Path to an XML file containing the default UI of the mtext editor.
	 * @return path to default xml file
	 */
	protected DocumentName getUILayoutName() {
		return DEFAULT_EDITOR_LAYOUT_XML;
	}

	/**
	 * The expected version of the UI layout; a warning is logged if the loaded layout has a different version.
	 * For custom UIs, this method can be overridden.
	 * @return expected value of the version-property inside the ui xml file.
	 */
	protected int getUILayoutVersion() {
		// A layout with a different version is still used. Only a warning is logged.
		return 25;
	}

	private void loadEditorLayout() {
		DocumentName name = getUILayoutName();
		EditorLayoutLoadListener listener = new EditorLayoutLoadListener(name);
		// The listener must be registered before loadResource, because a pending result is
		// delivered only to registered listeners. It is removed on every synchronous outcome and
		// kept only while the load is pending.
		mResourceLoader.addPendingLoadListener(listener);

		try {
			Resource resource = mResourceLoader.loadResource(name.getFolderName().getProjectFolder(), name, null);
			readUIResource(resource);
			mResourceLoader.removePendingLoadListener(listener);
		} catch (InvalidFolderNameException fnex) {
			mResourceLoader.removePendingLoadListener(listener);
			fireUILoadingFailed(fnex);
		} catch (ResourceLoadPendingException ex) {
			// do nothing; wait for notification
		} catch (ResourceNotFoundException rex) {
			mResourceLoader.removePendingLoadListener(listener);
			fireUILoadingFailed(rex);
		} catch (ResourceLoaderException ex) {
			LOGGER.warn(ex.getMessage(), ex);
			mResourceLoader.removePendingLoadListener(listener);
			fireUILoadingFailed(ex);
		}
	}

	private void readUIResource(Resource resource) {
		try {
			Input input = resource.getRepresentation(Input.INPUT);
			final Reader reader = new Reader();
			// Any exception, including one thrown from setUI by applyProperties or a listener, is
			// reported as a loading failure.
			setUI(reader.read(input, UI.class));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			fireUILoadingFailed(e);
		}
	}

	/**
	 * Returns {@link UIPropertyValue} to a language-value.
	 * @param language for which the {@link UIPropertyValue} will be created.
	 * @return {@link UIPropertyValue} for the language.
	 */
	public UIPropertyValue getLanguagePropertyValue(final Language language) {
		LocalizedUIPropertyValue value = getUIPropertyValue(DocumentEditorUI.Properties.LANGUAGE, language, mI18n);
		// Fallback chain: name of the full language, then the parent's name plus the variant, then
		// the grandparent's (or parent's) name plus the country, then the bare language.
		if (isEmptyProperty(value)) {
			// no name for the language with variant; use the name of the parent and add the variant to it
			Language parentLanguage = language;
			if (language.hasVariant()) {
				parentLanguage = language.getParent();
				value = getCombinedLanguageName(language, parentLanguage, language.getVariant());
			}
			// no name for the language with country; use the name of the parent and add the country to it
			if (isEmptyProperty(value) && language.hasCountry()) {
				// With no variant, parentLanguage is still the language itself, so this step uses
				// its direct parent.
				parentLanguage = parentLanguage.getParent();
				value = getCombinedLanguageName(language, parentLanguage, language.getCountry());
			}
		}
		// nothing found; use name of language
		if (isEmptyProperty(value)) {
			String caption = language.getLanguage();
			if (language.hasCountry()) {
				caption += " (" + language.getCountry() + ")";
			}
			value = new LocalizedUIPropertyValue(caption, null, language);
		}
		return value;
	}

	private boolean isEmptyProperty(LocalizedUIPropertyValue value) {
		// An empty result is null, has a null name, or has an empty name.
		if (value == null || value.getPropertyName() == null || value.getPropertyName().isEmpty()) {
			return true;
		}
		return false;
	}

	private LocalizedUIPropertyValue getCombinedLanguageName(Language originalLanguage, Language propertyLanguage, String variant) {
		LocalizedUIPropertyValue value = getUIPropertyValue(DocumentEditorUI.Properties.LANGUAGE, propertyLanguage, mI18n);
		// If the parent has no name, the value is returned unchanged and is still empty for the
		// caller's next check.
		if (value != null && value.getPropertyName() != null) {
			String caption = value.getPropertyName();
			// The suffix is inserted before the last ')', or appended in brackets if there is
			// none. "English (UK)" with "X" gives "English (UK X)", and "English" with "US" gives
			// "English (US)".
			int idx = caption.lastIndexOf(')');
			if (idx > -1) {
				caption = caption.substring(0, idx) + " " + variant + caption.substring(idx);
			} else {
				caption += " (" + variant + ")";
			}
			value.setProperty(LocalizedUIPropertyValue.NAME, caption);
			// keep the original language as the value
			value.setProperty(LocalizedUIPropertyValue.VALUE, originalLanguage);
		}
		return value;
	}

	/**
	 * Listener for loading certain resources.
	 */
	abstract protected class WaitForLoadListener implements ResourceLoader.PendingLoadListener {
		private final ArrayList<DocumentName> mWaitFor;

		protected WaitForLoadListener(DocumentName waitFor) {
			mWaitFor = new ArrayList<DocumentName>();
			mWaitFor.add(waitFor);
		}

		WaitForLoadListener(DocumentName... waitFor) {
			mWaitFor = new ArrayList<DocumentName>();
			for (DocumentName documentName : waitFor) {
				mWaitFor.add(documentName);
			}
		}

		/**
		 * Calls {@link #loadSucceeded(DocumentName, Resource)} and {@link #checkDone(DocumentName)}.
		 */
		@Override
		public void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, Resource loadedResource) {
			// Names this listener does not wait for still reach checkDone. Removing an unknown
			// name there is a no-op.
			if (mWaitFor.contains(resourceName)) {
				loadSucceeded(resourceName, loadedResource);
			}
			checkDone(resourceName);
		}

		/**
		 * To be implemented.
		 * @param resourceName name of successful loaded resource.
		 * @param loadedResource loaded resource
		 */
		protected abstract void loadSucceeded(DocumentName resourceName, Resource loadedResource);

		/**
		 * @param base irrelevant
		 * @param resourceName name of unsuccessful loaded resource.
		 * @param validAt irrelevant
		 * @param error passed to {@link #loadFailed(DocumentName, ResourceLoaderException)}
		 */
		@Override
		public void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException error) {
			if (mWaitFor.contains(resourceName)) {
				LOGGER.info(resourceName + " not found");
				loadFailed(resourceName, error);
			}
			checkDone(resourceName);
		}

		/**
		 * If the list of resource names is empty this method remove the listener.
		 * @param resourceName name of the resource to remove.
		 */
		public void checkDone(DocumentName resourceName) {
			// Each report removes one occurrence of the name. A name given twice must be reported
			// twice before the listener unregisters itself.
			mWaitFor.remove(resourceName);
			if (mWaitFor.isEmpty()) {
				mResourceLoader.removePendingLoadListener(this);
			}
		}

		/**
		 * To be implemented.
		 * @param resourceName name of unsuccessful loaded resource.
		 * @param error the load error
		 */
		protected abstract void loadFailed(DocumentName resourceName, ResourceLoaderException error);

		/**
		 * Does nothing.
		 */
		@Override
		public void afterAllLoadsFinished() {
			//
		}
	}

	/**
	 * Listener for loading the editor layout.
	 */
	private class EditorLayoutLoadListener extends WaitForLoadListener {
		EditorLayoutLoadListener(DocumentName name) {
			super(name);
		}

		@Override
		protected void loadSucceeded(DocumentName resourceName, final Resource resource) {
			readUIResource(resource);
		}

		@Override
		protected void loadFailed(DocumentName resourceName, ResourceLoaderException error) {
			fireUILoadingFailed(error);
		}
	}

	/**
	 * Listener for loading resources needed for UI modification.
	 */
	private class UIModificationsLoadListener extends WaitForLoadListener {

		private final HashMap<DocumentName, UIModificationResource> mTypes;

		UIModificationsLoadListener(DocumentName[] waitFor, UIModificationResource[] types) {
			super(waitFor);
			this.mTypes = new HashMap<DocumentName, UIModificationResource>();
			for (int i = 0; i < waitFor.length; i++) {
				// Names map to types by index, so types must be at least as long as waitFor. A
				// duplicate name keeps the last type.
				this.mTypes.put(waitFor[i], types[i]);
			}
		}

		/**
		 * Used to read the UI modification resources.
		 */
		@Override
		protected void loadSucceeded(DocumentName resourceName, final Resource resource) {
			readUIModificationResource(mTypes.get(resourceName), resource);
		}

		/**
		 * @param resourceName name of the resource that could not be loaded.
		 * @param error don't care.
		 */
		@Override
		protected void loadFailed(DocumentName resourceName, ResourceLoaderException error) {
			// A failed load is stored as null so that containsAll can still become true.
			readUIModificationResource(mTypes.get(resourceName), null);
		}
	}

	/**
	 * Controller callback of the document editor user interface. 
	 * Defines the callback for {@link #onUILoaded(AbstractDocumentEditorUI)}, {@link #onUILoadingFailed(Exception)}
	 * and {@link #onUIModified(UIModification)}.
	 */
	public interface UILoadingListener {
		/**
		 * Called when the editor user interface was successfully loaded.
		 * Retrieve {@link UI} from the passed {@link AbstractDocumentEditorUI} object using {@link AbstractDocumentEditorUI#getUI()}.
		 * @param ui source of the {@link UI}-object
		 */
		void onUILoaded(AbstractDocumentEditorUI ui);

		/**
		 * Called when loading the document editor user interface has failed.
		 * @param error exception thrown by the loading mechanism
		 */
		void onUILoadingFailed(Exception error);

		/**
		 * Called when the current document editor user interface was modified.
		 * @param modification UI modification
		 */
		void onUIModified(UIModification modification);
	}

	protected static class PropertyAreaVisibilityUpdater extends AbstractControllerEventListener implements CaretListener, TextSelectionListener {
		private final PropertyPages mPages;
		private EditableView mCurrent;
		private boolean mLayoutTable = false;

		/**
		 * Default constructor.
		 * @param pages Available property pages.
		 */
		public PropertyAreaVisibilityUpdater(PropertyPages pages) {
			mPages = pages;
		}

		@Override
		public void caretPositionChanged(CaretPosition position, boolean autoScroll) {
			setCurrentView(position.getContentView());
		}

		@Override
		public void imageSelected(ImageView view, boolean autoScroll) {
			mCurrent = null;
			setCurrentView(view);
		}

		/**
		 * Clears the path to the currently selected view.
		 */
		protected void clearCurrentView() {
			mCurrent = null;
		}

		/**
		 * Updates the property areas for the given view if it differs from the current one.
		 * @param view selected view.
		 */
		private void setCurrentView(EditableView view) {
			// The identity check avoids recomputing for the same view. imageSelected clears
			// mCurrent first, so selecting the same image again still refreshes.
			if (mCurrent == view) {
				return;
			}

			// The flag is reset because computeCategories sets it only when it meets a cell.
			mLayoutTable = false;

			mCurrent = view;
			// The view must be a ParentedView or null. Any other EditableView fails this cast.
			Collection<PropertyAreaCategory> categories = computeCategories((ParentedView) mCurrent);
			updateCategories(categories);
		}

		/**
		 * Activate specific property pages by its categories.
		 * @param categories Collection containing the active categories.
		 */
		protected void updateCategories(Collection<PropertyAreaCategory> categories) {
			// This is read before the loop changes visibility. It tells whether the table area was
			// showing for the previous selection.
			boolean wasInTable = isAreaVisible(PropertyAreaCategory.TABLE);

			for (PropertyArea propertyArea : mPages) {
				final Enum category = propertyArea.getProperty(PropertyArea.CATEGORY);
				propertyArea.setProperty(PropertyArea.ACTIVE, false);
				propertyArea.setProperty(UIElement.VISIBLE, categories.contains(category));
			}

			checkImageAreaEnabledState(categories.contains(PropertyAreaCategory.IMAGE), PropertyAreaCategory.IMAGE);
			checkImageAreaEnabledState(categories.contains(PropertyAreaCategory.BARCODE), PropertyAreaCategory.BARCODE);
			checkImageAreaEnabledState(categories.contains(PropertyAreaCategory.ATTACHMENT), PropertyAreaCategory.ATTACHMENT);

			// If the table area was visible before and still is, every area stays inactive after the loop.
			if (wasInTable && categories.contains(PropertyAreaCategory.TABLE)) {
				return;
			}

			if (mLayoutTable || !categories.contains(PropertyAreaCategory.TABLE)) {
				activateNonTableArea(categories);
			} else {
				// Inside a table that is not a layout table the TABLE area is activated.
				activatePropertyArea(PropertyAreaCategory.TABLE);
			}
		}

		private void checkImageAreaEnabledState(boolean areaVisible, PropertyAreaCategory category) {
			if (areaVisible) {
				PropertyArea area = mPages.getPropertyArea(category);
				if (area != null && !area.isEnabled()) {
					List<Action> actions = area.getActions();
					// An image-like area is enabled when its first action is enabled. It is never
					// disabled here.
					if (!Utils.isEmpty(actions) && actions.get(0).isEnabled()) {
						area.setProperty(PropertyArea.ENABLED, true);
					}
				}
			}
		}

		private boolean isAreaVisible(PropertyAreaCategory category) {
			PropertyArea area = mPages.getPropertyArea(category);
			return (area != null && area.isVisible());

		}

		private void activateNonTableArea(Collection<PropertyAreaCategory> categories) {
			PropertyAreaCategory category = null;
			if (categories.contains(PropertyAreaCategory.TEXT)) {
				category = PropertyAreaCategory.TEXT;
			} else if (categories.contains(PropertyAreaCategory.IMAGE)) {
				category = PropertyAreaCategory.IMAGE;
			} else if (categories.contains(PropertyAreaCategory.BARCODE)) {
				category = PropertyAreaCategory.BARCODE;
			} else if (categories.contains(PropertyAreaCategory.ATTACHMENT)) {
				category = PropertyAreaCategory.ATTACHMENT;
			}
			activatePropertyArea(category);
		}

		private void activatePropertyArea(PropertyAreaCategory category) {
			if (category != null) {
				PropertyArea area = mPages.getPropertyArea(category);
				if (area != null && area.isVisible()) {
					area.setProperty(PropertyArea.ACTIVE, true);
				}
			}
		}

		/**
		 * Computes a collection of categories by determining the path to the view belonging to the current caret position.
		 * @param view View of the cell or image the caret points too.
		 * @return The categories belonging to the caret position.
		 */
		private Collection<PropertyAreaCategory> computeCategories(ParentedView view) {
			// DOCUMENT is always included.
			Set<PropertyAreaCategory> result = EnumSet.noneOf(PropertyAreaCategory.class);
			result.add(PropertyAreaCategory.DOCUMENT);

			while (view != null) {
				// The walk stops at the first cell or at the document view, so content above a
				// cell adds nothing.
				if (view instanceof CellView) {
					result.add(PropertyAreaCategory.TABLE);
					result.add(PropertyAreaCategory.CELL);
					mLayoutTable = ViewFinder.getParentView(view, TableView.class).isLayoutTable();
					break;
				} else if (view instanceof ContentView) {
					result.add(PropertyAreaCategory.TEXT);
				} else if (view instanceof ImageView) {
					String imageType = ViewPropertiesHandler.getImageType(view);
					// An attachment image counts as ATTACHMENT instead of IMAGE, while a barcode
					// counts as both IMAGE and BARCODE.
					if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")) {
						result.add(PropertyAreaCategory.ATTACHMENT);
					} else {
						result.add(PropertyAreaCategory.IMAGE);
					}
					if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.barcode")) {
						result.add(PropertyAreaCategory.BARCODE);
					}
				} else if (view instanceof DocumentView) {
					break;
				}
				view = view.getParent();
			}

			return result;
		}

		/**
		 * Updates the property areas for the selected text.
		 */
		@Override
		public void textSelected(TextSelection selection, Document document) {
			// A text selection always yields DOCUMENT and TEXT. TABLE and CELL are added only for
			// a selection in or across a table, and mCurrent is left unchanged.
			mLayoutTable = false;

			Set<PropertyAreaCategory> categories = EnumSet.noneOf(PropertyAreaCategory.class);
			categories.add(PropertyAreaCategory.DOCUMENT);
			categories.add(PropertyAreaCategory.TEXT);
			if (selection.isTableSelection(document) || selection.isInsideTable(document)) {
				de.dorrevia.mtext.tonic.dom.Element element = selection.getStartPosition().resolve(document);
				Table table = ElementFinder.getParentElement(element, Table.class);
				mLayoutTable = table.isLayoutTable();

				categories.add(PropertyAreaCategory.TABLE);
				categories.add(PropertyAreaCategory.CELL);
			}

			updateCategories(categories);
		}

		/**
		 * Unused.
		 */
		@Override
		public void textSelectionRemoved() {
			//
		}

		@Override
		public void editorAction(ActionCode actionCode, Object data) {
			if (ActionCode.CONTEXT_MENU == actionCode) {
				// Opening a context menu selects the view it was opened on.
				setCurrentView(((ContextMenuParameter) data).getView());
			}
		}
	}

	private static class UIModificationResourceContainer {

		private final Controller mController;
		private final HashMap<UIModificationResource, Resource> mResources;
		private final Language mLanguage;

		UIModificationResourceContainer(Controller controller, Language language) {
			this.mResources = new HashMap<UIModificationResource, Resource>();
			this.mController = controller;
			this.mLanguage = language;
		}

		void put(UIModificationResource key, Resource resource) {
			this.mResources.put(key, resource);
		}

		/**
		 * A key counts as present even when its value is null.
		 */
		boolean contains(UIModificationResource key) {
			return this.mResources.containsKey(key);
		}

		Resource get(UIModificationResource key) {
			return this.mResources.get(key);
		}

		boolean containsAll() {
			for (UIModificationResource r : UIModificationResource.values()) {
				if (!contains(r)) {
					return false;
				}
			}
			return true;
		}

		Controller getController() {
			return mController;
		}

		Language getLanguage() {
			return mLanguage;
		}
	}

	private class HyphenationResourceListPendingLoadListener implements ResourceLoader.PendingLoadListener {
		private final Action mAction;

		HyphenationResourceListPendingLoadListener(Action action) {
			mAction = action;
		}

		@Override
		public void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, Resource loadedResource) {
			// do nothing
		}

		private void listResources() throws ResourceLoadPendingException, ResourceLoaderException {
			DocumentName[] names = mResourceLoader.listProjectResources(FolderName.fromPath("\\\\Configuration"), DocumentName.fromPath("spellchecking\\"));
			listResources(names);
		}

		private void listResources(DocumentName[] names) {
			List<Object> values = new ArrayList<Object>();
			for (DocumentName name : names) {
				String resourceName = name.getName();
				// The endsWith check guarantees a '.', so lastIndexOf never returns -1. For
				// example, en_US.bin is parsed as Language.fromString("en_US").
				if (resourceName.endsWith(".bin")) {
					Language language = Language.fromString(resourceName.substring(0, resourceName.lastIndexOf('.')));
					values.add(getLanguagePropertyValue(language));
				}
			}
			// The action's value list is replaced as a whole on each listing.
			mAction.setProperty(Action.VALUES, values);
		}

		@Override
		public void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException error) {
			handleFailure(error);
		}

		private void handleFailure(Exception e) {
			LOGGER.warn("Failed to load the hyphenation resource list.", e);
		}

		/**
		 * The listing is retried once the pending loads settle, and the listener removes itself
		 * only after a listing succeeds. Single successes are ignored in favor of this retry.
		 */
		@Override
		public void afterAllLoadsFinished() {
			try {
				listResources();
				mResourceLoader.removePendingLoadListener(this);
			} catch (ResourceLoadPendingException pex) {
				// do nothing; we listen to the load!
			} catch (ResourceLoaderException ex) {
				handleFailure(ex);
			}
		}
	}

	/**
	 * Class which provides access to the {@link UIModificationBinding} for modifications which are sensitive towards validation state changes.
	 */
	public class ValidationStateAccessHandler {
		private UIModificationBinding mUIModificationBinding;
		private Controller mController;
		private UIModification mUIModification;

		/**
		 * Default constructor.
		 * @param binding UIModificationBinding
		 * @param controller invoking binding update call
		 * @param mods UIModification
		 */
		public ValidationStateAccessHandler(UIModificationBinding binding, Controller controller, UIModification mods) {
			mUIModificationBinding = binding;
			mController = controller;
			mUIModification = mods;
		}

		/**
		 * Tells whether the {@link UIModificationBinding} instance accessed the validation state.
		 * @return true if the validation state was accessed while applying the UI modifications; false otherwise
		 */
		public boolean validationStateAcessed() {
			return mUIModificationBinding.isValidationStateAccessed();
		}

		/**
		 * Applies the UI modifications.
		 */
		public void update() {
			mUIModificationBinding.update(mController);
			fireUIModified(mUIModification);
		}
	}
}
