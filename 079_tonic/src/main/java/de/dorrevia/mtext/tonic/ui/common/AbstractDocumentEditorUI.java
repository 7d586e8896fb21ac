/*
 * Loads the editor layout as a resource, parses it into a UI, applies its properties, tells the
 * registered listeners and then layers optional modifications on top: one XML file and two
 * scripts, applied only once all three have arrived or failed. A load can be pending, so listeners
 * registered with the resource loader finish the work later through the same methods that a
 * synchronous load calls. A visibility updater chooses which property areas to show and activate
 * as the caret, text selection or context menu moves. The language action's values are built from
 * the spellchecking .bin files found in the configuration folder.
 */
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

public abstract class AbstractDocumentEditorUI extends ActionBasedUI {
	/**
	 * The three modification resources are read from the project's "ui" folder; the language
	 * script's name is the prefix, the language's string form and the suffix.
	 */
	private static final String UI_MODIFICATIONS_XML_NAME = "editor.layout.modifications.xml";
	private static final String UI_MODIFICATIONS_JS_NAME = "editor.layout.modifications.js";
	private static final String UI_MODIFICATIONS_LANG_JS_PREFIX = "editor.layout.modifications_";
	private static final String UI_MODIFICATIONS_LANG_JS_SUFIX = ".js";

	public static final DocumentName DEFAULT_EDITOR_LAYOUT_XML = new DocumentName(FolderName.fromPath("\\\\Configuration\\ui"), "default.editor.layout.xml");
	protected static final Logger LOGGER = StaticLoggerFactory.getLogger(AbstractDocumentEditorUI.class);

	private final List<UILoadingListener> mListeners = new ArrayList<UILoadingListener>();
	protected final ResourceLoader mResourceLoader;

	private final I18N mI18n;
	private final DialogUIProvider mDialogUI;
	/**
	 * UI.EMPTY marks a layout not yet loaded; applyUIModifications does nothing while this is
	 * still set.
	 */
	private UI mUI = UI.EMPTY;
	/**
	 * Gathers the modification resources as they arrive; it is set by
	 * applyUIModifications(Controller, ...) and set back to null once they have been applied.
	 */
	private UIModificationResourceContainer mUIModifications;

	public AbstractDocumentEditorUI(UIActionManager actionManager, ResourceLoader resourceLoader, I18N i18n, DialogUIProvider dialogUI) {
		super(actionManager);
		mResourceLoader = resourceLoader;
		mI18n = i18n;
		mDialogUI = dialogUI;
	}

	public void init() {
		init(UI.EMPTY);
	}

	/**
	 * Passing UI.EMPTY starts an asynchronous-capable load of the layout resource; any other UI is
	 * installed directly.
	 */
	public void init(UI ui) {
		if (ui == UI.EMPTY) {
			loadEditorLayout();
		} else {
			setUI(ui);
		}
	}

	/**
	 * Listeners learn of the new UI through fireUILoaded before any modifications are applied, so
	 * onUIModified always follows onUILoaded. A version mismatch is only logged and the UI is
	 * still used.
	 */
	private void setUI(UI ui) {
		mUI = ui;
		int expectedVersion = getUILayoutVersion();
		if (ui.getVersion() != expectedVersion) {
			LOGGER.warn("Unexpected version of " + getUILayoutName().getName() + " - version " + ui.getVersion() + " found, but current version is " + expectedVersion);
		}
		loadProperties(ui);

		applyProperties(ui);
		applyDialogProperties(ui);
		fireUILoaded();

		// Covers the case where the modification resources were all delivered before the layout
		// itself finished loading.
		applyUIModifications();
	}

	/**
	 * The container is replaced on every call, so resources gathered for an earlier language are
	 * dropped.
	 */
	public void applyUIModifications(Controller controller, FolderName project, Language language) {
		mUIModifications = new UIModificationResourceContainer(controller, language);

		FolderName uiFolder = FolderName.fromPath("ui");

		DocumentName[] uiModNames = {
				new DocumentName(uiFolder, UI_MODIFICATIONS_XML_NAME),
				new DocumentName(uiFolder, UI_MODIFICATIONS_JS_NAME),
				new DocumentName(uiFolder, UI_MODIFICATIONS_LANG_JS_PREFIX + language + UI_MODIFICATIONS_LANG_JS_SUFIX)
		};
		// Kept index-aligned with uiModNames; the listener maps each name to the type at the same
		// index.
		UIModificationResource[] uiModTypes = {
			UIModificationResource.UI_MODIFICATIONS_XML,
			UIModificationResource.UI_MODIFICATIONS_JS,
			UIModificationResource.UI_MODIFICATIONS_LANGUAGE_JS
		};

		// Registered before loading so that pending loads can report back; loads that finish at
		// once are fed to the same listener by hand.
		UIModificationsLoadListener listener = new UIModificationsLoadListener(uiModNames, uiModTypes);
		mResourceLoader.addPendingLoadListener(listener);
		try {
			for(DocumentName resName : uiModNames) {
				try {
					Resource resource = mResourceLoader.loadResource(project, resName, null);
					// Feeding a synchronous result through the listener removes the name from its
					// wait list, so the listener unregisters itself once all three are settled.
					listener.afterLoadSucceeded(resName.getFolderName(), resName, null, resource);
				} catch(ResourceLoadPendingException e) {
					// nothing to do
				} catch(ResourceNotFoundException e) {
					// A missing file counts as settled: the listener stores null for its type, so
					// containsAll can still become true.
					listener.afterLoadFailed(resName.getFolderName(), resName, null, e);
				}
			}
		} catch(ResourceLoaderException e) {
			// Any other loader error stops the loop and unregisters the listener; resources stored
			// up to then remain in the container.
			mResourceLoader.removePendingLoadListener(listener);
		}
	}

	/**
	 * Each arrival tries to apply the modifications, but they only take effect once all three
	 * types are present and the layout is loaded.
	 */
	private void readUIModificationResource(UIModificationResource type, Resource resource) {
		mUIModifications.put(type, resource);
		applyUIModifications();
	}

	/**
	 * Localization runs whenever a language is known. Scripts and XML run only once every type has
	 * a container entry, even when that entry is null.
	 */
	protected void applyUIModifications() {
		if(UI.EMPTY == mUI) {
			return;
		}
		boolean needsEmptyNotification = false;

		// localize the UI
		if(mUIModifications != null && mUIModifications.getLanguage() != null) {
			// localize's result decides whether listeners must get an empty modification, which is
			// sent when no XML follows.
			needsEmptyNotification = mUI.localize(mUIModifications.getLanguage());
		}

		if(mUIModifications != null && mUIModifications.containsAll()) {
			needsEmptyNotification = true;
			final Controller controller = mUIModifications.getController();
			// The base context pushed here is popped in the finally block, so the scripts and XML
			// see it only for the duration of this step.
			controller.pushBaseContext();
			try {
				// The general script runs before the language script; a null entry, left by a
				// failed load, is skipped inside executeScript.
				executeScript(controller, mUIModifications.get(UIModificationResource.UI_MODIFICATIONS_JS));
				executeScript(controller, mUIModifications.get(UIModificationResource.UI_MODIFICATIONS_LANGUAGE_JS));
	
				Resource uiModXml = mUIModifications.get(UIModificationResource.UI_MODIFICATIONS_XML);
				if(uiModXml != null) {
					Input input = uiModXml.getRepresentation(Input.INPUT);
					Reader reader = new Reader();
					UIModification mods = reader.read(input, UIModification.class);
					final UIModificationBinding binding = new UIModificationBinding(mUI, mDialogUI, mods);
					// The controller gets a handler through which it can check whether the binding
					// accessed the validation state and ask for a new update.
					controller.setUIModificationsValidationStateAccessHandler(new ValidationStateAccessHandler(binding, controller, mods));
					binding.update(controller);
					fireUIModified(mods);
					// Each instantiation of the document recomputes the binding and reports the
					// same modifications again; every call through this path adds another such
					// listener.
					controller.addControllerEventListener(new AbstractControllerEventListener() {
						@Override
						public void instantiationFinished() {
							binding.update(controller);
							fireUIModified(mods);
						}
					});
					// Listeners already got the real modifications, so the empty notification is
					// no longer needed.
					needsEmptyNotification = false;
				}
	
				// at the end clear the mUIModifications to prevent repeated application of them,
				// if the language is changed
				mUIModifications = null;
	
				// after all translations were done, it is time to resolve local icon references
				mUI.resolveCustomIcons();
			} catch(SerializationException e) {
				LOGGER.warn(e.getMessage(), e);
				EditorMessagesService editorMessagesService = EditorMessagesService.Instance.get();
				controller.showErrorDialog(editorMessagesService.uiModificationExecution_Failed(e.getMessage()));
				
			} catch(ResourceLoaderException e) {
				LOGGER.info(e.getMessage(), e);
			} finally {
				// this context is assigned in pushBaseContext()
				ContextRegistry.getInstance().pop(BaseContext.class);
			}
		}
		// Sent when localization asked for it or all resources were present without XML; the empty
		// lists and null fields describe no modification.
		if(needsEmptyNotification) {
			fireUIModified(new UIModification(
					Collections.EMPTY_LIST,
					Collections.EMPTY_LIST,
					Collections.EMPTY_LIST,
					null,
					null,
					null,
					null));
		}
	}

	/**
	 * A null resource, as stored for a load that failed, is ignored; otherwise its content is run
	 * through the EXECUTE_SCRIPT action.
	 */
	public void executeScript(Controller controller, Resource uiJs) throws ResourceLoaderException {
		if(uiJs != null) {
			String js = uiJs.getRepresentation(Resource.CONTENT);
			controller.safePerformAction(ActionCode.EXECUTE_SCRIPT, js);
		}
		
	}

	/**
	 * Returns the registrations so the caller can remove the listeners later; the list stays empty
	 * when the UI has no property pages.
	 */
	public List<HandlerRegistration> registerListeners(Controller controller) {
		List<HandlerRegistration> registrations = new ArrayList<HandlerRegistration>();

		PropertyPages pages = getPropertyPages();
		if (pages != null && !pages.isEmpty()) {
			PropertyAreaVisibilityUpdater updater = createPropertyAreaVisibilityUpdater(pages);
			registerListeners(updater, controller, registrations);
		}
		return registrations;
	}

	protected PropertyAreaVisibilityUpdater createPropertyAreaVisibilityUpdater(PropertyPages pages) {
		return new PropertyAreaVisibilityUpdater(pages);
	}

	/**
	 * One updater listens to caret moves, text selections and controller events, so it holds the
	 * single notion of the current view.
	 */
	protected void registerListeners(PropertyAreaVisibilityUpdater pageVisibilityUpdater, Controller controller, List<HandlerRegistration> registrations) {
		registrations.add(controller.addCaretListener(pageVisibilityUpdater));
		registrations.add(controller.getTextSelectionHandler().addTextSelectionListener(pageVisibilityUpdater));
		registrations.add(controller.addControllerEventListener(pageVisibilityUpdater));
	}

	public I18N getI18n() {
		return mI18n;
	}

	public UI getUI() {
		return mUI;
	}

	public Toolbars getToolbars() {
		return mUI.getToolbars();
	}

	public PropertyPages getPropertyPages() {
		return mUI.getPropertyPages();
	}

	public EditorAreas getEditorAreas() {
		return mUI.getEditorAreas();
	}

	public ContextMenu getContextMenu() {
		return mUI.getContextMenu();
	}

	/**
	 * Returns the picker whose name equals the given name, else the first picker; a null name
	 * takes the first one. With pickers A and B, "B" gives B, "C" gives A. Returns null without
	 * predefined colors.
	 */
	protected ColorPicker getColorPicker(Object name) {
		PredefinedColors colors = getPredefinedColors();
		if (colors != null) {
			ColorPicker first = null;
			for (ColorPicker colorPicker : colors) {
				if (name == null || name.equals(colorPicker.getName())) {
					return colorPicker;
				} else {
					if (first == null) {
						first = colorPicker;
					}
				}
			}
			return first;
		}
		return null;
	}

	public PredefinedColors getPredefinedColors() {
		return mUI.getPredefinedColors();
	}

	public LocalizedUIPropertyValue getUIPropertyValue(Enum code, Object parameter, I18N i18n) {
		String name = i18n.getPropertyValueProperty(code, parameter, LocalizedUIPropertyValue.NAME);
		String icon = i18n.getPropertyValueProperty(code, parameter, LocalizedUIPropertyValue.SMALL_ICON);
		return new LocalizedUIPropertyValue(name, icon, parameter);
	}

	/**
	 * Actions the main UI does not know are looked up in the dialog UI, but only if the dialog UI
	 * reports having them.
	 */
	@Override
	public Action getAction(Enum code, Object parameter) {
		Action action = super.getAction(code, parameter);
		if (action == null && mDialogUI.hasAction(code, parameter)) {
			action = mDialogUI.getAction(code, parameter);
		}
		return action;
	}

	public void addUILoadingListener(UILoadingListener l) {
		mListeners.add(l);
	}

	public void removeUILoadingListener(UILoadingListener l) {
		mListeners.remove(l);
	}

	/**
	 * Only the language action's values are loaded here; subclasses may add more.
	 */
	protected void loadProperties(UI ui) {
		loadLanguageValues(ui.findAction(ActionCode.CHANGE_LANGUAGE, Action.ANY_PARAMETER));
	}

	/**
	 * If the resource list is still pending, the listener is registered and lists again after all
	 * loads finish.
	 */
	private void loadLanguageValues(Action action) {
		if (action != null) {
			HyphenationResourceListPendingLoadListener listener = new HyphenationResourceListPendingLoadListener(action);
			try {
				listener.listResources();
			} catch (ResourceLoadPendingException e) {
				mResourceLoader.addPendingLoadListener(listener);
			} catch (ResourceLoaderException e) {
				listener.handleFailure(e);
			}
		}
	}

	protected abstract void applyProperties(UI ui);

	/**
	 * Save-as in the dialog UI is shown only when the layout has a visible save-as action; a
	 * missing one hides it.
	 */
	protected void applyDialogProperties(UI ui) {
		Action dialogAction = mDialogUI.getAction(ActionCode.DOCUMENT_SAVE_AS, Action.ANY_PARAMETER);
		if (dialogAction != null) {
			Action action = ui.findAction(ActionCode.DOCUMENT_SAVE_AS, Action.ANY_PARAMETER);
			dialogAction.setProperty(UIElement.VISIBLE, action != null && action.isVisible());
		}
	}

	/**
	 * Walks the list backwards so a listener may remove itself during its callback without another
	 * being skipped.
	 */
	protected void fireUILoaded() {
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).onUILoaded(this);
		}
	}

	public void fireUIModified(UIModification modification) {
		for(int i=mListeners.size()-1; i>=0; i--) {
			mListeners.get(i).onUIModified(modification);
		}
	}

	protected void fireUILoadingFailed(Exception error) {
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).onUILoadingFailed(error);
		}
	}

	protected DocumentName getUILayoutName() {
		return DEFAULT_EDITOR_LAYOUT_XML;
	}

	protected int getUILayoutVersion() {
		return 25;
	}

	/**
	 * On success or definite failure the listener is removed here; only a pending load leaves it
	 * registered to call readUIResource later.
	 */
	private void loadEditorLayout() {
		DocumentName name = getUILayoutName();
		EditorLayoutLoadListener listener = new EditorLayoutLoadListener(name);
		mResourceLoader.addPendingLoadListener(listener);
		try {
			Resource resource = mResourceLoader.loadResource(name.getFolderName().getProjectFolder(), name, null);
			readUIResource(resource);
			mResourceLoader.removePendingLoadListener(listener);
		} catch (InvalidFolderNameException e) {
			mResourceLoader.removePendingLoadListener(listener);
			fireUILoadingFailed(e);
		} catch (ResourceLoadPendingException e) {
			// will be informed after successful loading
		} catch (ResourceNotFoundException e) {
			mResourceLoader.removePendingLoadListener(listener);
			fireUILoadingFailed(e);
		} catch (ResourceLoaderException e) {
			LOGGER.warn(e.getMessage(), e);
			mResourceLoader.removePendingLoadListener(listener);
			fireUILoadingFailed(e);
		}
	}

	/**
	 * Any error while reading or installing the layout, including one thrown by a subclass's
	 * applyProperties, is logged and reported as a loading failure.
	 */
	private void readUIResource(Resource resource) {
		try {
			Input input = resource.getRepresentation(Input.INPUT);
			Reader reader = new Reader();
			setUI(reader.read(input, UI.class));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			fireUILoadingFailed(e);
		}
	}

	/**
	 * Falls back in steps when I18N has no caption: the parent language with the variant inserted,
	 * then the next parent with the country, then the raw language code with the country in
	 * parentheses, e.g. code "xx" with country "YY" gives "xx (YY)".
	 */
	public UIPropertyValue getLanguagePropertyValue(Language language) {
		LocalizedUIPropertyValue value = getUIPropertyValue(DocumentEditorUI.Properties.LANGUAGE, language, mI18n);
		if (isEmptyProperty(value)) {
			Language parentLanguage = language;
			if (language.hasVariant()) {
				parentLanguage = language.getParent();
				value = getCombinedLanguageName(language, parentLanguage, language.getVariant());
			}
			if (isEmptyProperty(value) && language.hasCountry()) {
				// Starts from the variant's parent if one was taken above, so for a language with
				// variant and country this reaches the grandparent.
				parentLanguage = parentLanguage.getParent();
				value = getCombinedLanguageName(language, parentLanguage, language.getCountry());
			}
		}
		if (isEmptyProperty(value)) {
			String caption = language.getLanguage();
			if (language.hasCountry()) {
				caption = caption + " (" + language.getCountry() + ")";
			}
			value = new LocalizedUIPropertyValue(caption, null, language);
		}
		return value;
	}

	private boolean isEmptyProperty(LocalizedUIPropertyValue value) {
		return value == null || value.getPropertyName() == null || value.getPropertyName().isEmpty();
	}

	/**
	 * Inserts the extra part before the last ')' of the parent caption: "Name (A)" with "B" gives
	 * "Name (A B)", while "Name" gives "Name (B)". VALUE is set to the original language so
	 * selecting the entry picks it, not the parent.
	 */
	private LocalizedUIPropertyValue getCombinedLanguageName(Language originalLanguage, Language propertyLanguage, String variant) {
		LocalizedUIPropertyValue value = getUIPropertyValue(DocumentEditorUI.Properties.LANGUAGE, propertyLanguage, mI18n);
		// An empty caption passes this check and yields " (variant)", which isEmptyProperty does
		// not treat as empty.
		if (value != null && value.getPropertyName() != null) {
			String caption = value.getPropertyName();
			int idx = caption.lastIndexOf(')');
			if (idx > -1) {
				caption = caption.substring(0, idx) + " " + variant + caption.substring(idx);
			} else {
				caption = caption + " (" + variant + ")";
			}
			value.setProperty(LocalizedUIPropertyValue.NAME, caption);
			value.setProperty(LocalizedUIPropertyValue.VALUE, originalLanguage);
		}
		return value;
	}

	private enum UIModificationResource {
		UI_MODIFICATIONS_XML,
		UI_MODIFICATIONS_JS,
		UI_MODIFICATIONS_LANGUAGE_JS
	}

	/**
	 * A type stored with a null resource still counts as present, which marks a failed load as
	 * settled.
	 */
	private static class UIModificationResourceContainer {
		private final Controller mController;
		private final HashMap<UIModificationResource, Resource> mResources = new HashMap<UIModificationResource, Resource>();
		private final Language mLanguage;

		UIModificationResourceContainer(Controller controller, Language language) {
			mController = controller;
			mLanguage = language;
		}

		void put(UIModificationResource key, Resource resource) {
			mResources.put(key, resource);
		}

		boolean contains(UIModificationResource key) {
			return mResources.containsKey(key);
		}

		Resource get(UIModificationResource key) {
			return mResources.get(key);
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

	public interface UILoadingListener {
		void onUILoaded(AbstractDocumentEditorUI editorUI);
		void onUILoadingFailed(Exception error);
		void onUIModified(UIModification modification);
	}

	/**
	 * Holds the names still awaited and removes itself from the loader once none remain; notices
	 * for other names pass through without action.
	 */
	protected abstract class WaitForLoadListener implements ResourceLoader.PendingLoadListener {
		private final ArrayList<DocumentName> mWaitFor = new ArrayList<DocumentName>();

		protected WaitForLoadListener(DocumentName waitFor) {
			super();
			mWaitFor.add(waitFor);
		}

		WaitForLoadListener(DocumentName... waitFor) {
			super();
			for (DocumentName documentName : waitFor) {
				mWaitFor.add(documentName);
			}
		}

		public void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, Resource loadedResource) {
			if (mWaitFor.contains(resourceName)) {
				loadSucceeded(resourceName, loadedResource);
			}
			checkDone(resourceName);
		}

		protected abstract void loadSucceeded(DocumentName resourceName, Resource loadedResource);

		public void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException error) {
			if (mWaitFor.contains(resourceName)) {
				LOGGER.info(resourceName + " not found");
				loadFailed(resourceName, error);
			}
			checkDone(resourceName);
		}

		/**
		 * Public so that a name can be settled from outside; removing a name not in the list
		 * changes nothing.
		 */
		public void checkDone(DocumentName resourceName) {
			mWaitFor.remove(resourceName);
			if (mWaitFor.isEmpty()) {
				mResourceLoader.removePendingLoadListener(this);
			}
		}

		protected abstract void loadFailed(DocumentName resourceName, ResourceLoaderException error);

		public void afterAllLoadsFinished() {
		}
	}

	private class EditorLayoutLoadListener extends WaitForLoadListener {
		EditorLayoutLoadListener(DocumentName name) {
			super(name);
		}

		@Override
		protected void loadSucceeded(DocumentName resourceName, Resource loadedResource) {
			readUIResource(loadedResource);
		}

		@Override
		protected void loadFailed(DocumentName resourceName, ResourceLoaderException error) {
			fireUILoadingFailed(error);
		}
	}

	/**
	 * The name arrays and type arrays passed in must have equal length and matching order.
	 */
	private class UIModificationsLoadListener extends WaitForLoadListener {
		private final HashMap<DocumentName, UIModificationResource> mTypes = new HashMap<DocumentName, UIModificationResource>();

		UIModificationsLoadListener(DocumentName[] waitFor, UIModificationResource[] types) {
			super(waitFor);
			for (int i = 0; i < waitFor.length; i++) {
				mTypes.put(waitFor[i], types[i]);
			}
		}

		@Override
		protected void loadSucceeded(DocumentName resourceName, Resource resource) {
			readUIModificationResource(mTypes.get(resourceName), resource);
		}

		@Override
		protected void loadFailed(DocumentName resourceName, ResourceLoaderException error) {
			// Stores null for the type so that the other resources can still be applied.
			readUIModificationResource(mTypes.get(resourceName), null);
		}
	}

	/**
	 * Tracks the current view and recomputes which property areas are visible and active from its
	 * ancestors or from the text selection.
	 */
	protected static class PropertyAreaVisibilityUpdater extends AbstractControllerEventListener implements CaretListener, TextSelectionListener {
		private final PropertyPages mPages;
		private EditableView mCurrent;
		private boolean mLayoutTable = false;

		public PropertyAreaVisibilityUpdater(PropertyPages pages) {
			mPages = pages;
		}

		public void caretPositionChanged(CaretPosition position, boolean autoScroll) {
			setCurrentView(position.getContentView());
		}

		public void imageSelected(ImageView view, boolean autoScroll) {
			// Cleared first so that selecting the same image again still recomputes the areas.
			mCurrent = null;
			setCurrentView(view);
		}

		protected void clearCurrentView() {
			mCurrent = null;
		}

		/**
		 * The layout-table flag is reset before computeCategories, which sets it again only when a
		 * cell is found. The view must also be a ParentedView.
		 */
		private void setCurrentView(EditableView view) {
			if (mCurrent == view) {
				return;
			}
			mLayoutTable = false;

			mCurrent = view;
			Collection<PropertyAreaCategory> categories = computeCategories((ParentedView) mCurrent);
			updateCategories(categories);
		}

		/**
		 * wasInTable is read before visibility is changed. Moving within a table activates no area.
		 * Outside a table or in a layout table the first of TEXT, IMAGE, BARCODE, ATTACHMENT is
		 * chosen; otherwise the table area is chosen. The chosen area must be visible to become
		 * active.
		 */
		protected void updateCategories(Collection<PropertyAreaCategory> categories) {
			boolean wasInTable = isAreaVisible(PropertyAreaCategory.TABLE);
			for (PropertyArea propertyArea : mPages) {
				Enum category = propertyArea.getProperty(PropertyArea.CATEGORY);
				// deactivate all areas at first
				propertyArea.setProperty(PropertyArea.ACTIVE, false);
				// hide areas which are not needed
				propertyArea.setProperty(UIElement.VISIBLE, categories.contains(category));
			}
			// A visible image, barcode or attachment area that is disabled is enabled when its
			// first action is enabled.
			checkImageAreaEnabledState(categories.contains(PropertyAreaCategory.IMAGE), PropertyAreaCategory.IMAGE);
			checkImageAreaEnabledState(categories.contains(PropertyAreaCategory.BARCODE), PropertyAreaCategory.BARCODE);
			checkImageAreaEnabledState(categories.contains(PropertyAreaCategory.ATTACHMENT), PropertyAreaCategory.ATTACHMENT);
			if (!wasInTable || !categories.contains(PropertyAreaCategory.TABLE)) {
				if (mLayoutTable || !categories.contains(PropertyAreaCategory.TABLE)) {
					activateNonTableArea(categories);
				} else {
					// the area for the table should be activated
					activatePropertyArea(PropertyAreaCategory.TABLE);
				}
			}
		}

		private void checkImageAreaEnabledState(boolean areaVisible, PropertyAreaCategory category) {
			if (areaVisible) {
				PropertyArea area = mPages.getPropertyArea(category);
				if (area != null && ! area.isEnabled()) {
					List<Action> actions = area.getActions();
					if (! Utils.isEmpty(actions)) {
						if (actions.get(0).isEnabled()) {
							area.setProperty(PropertyArea.ENABLED, true);
						}
					}
				}
			}
		}

		private boolean isAreaVisible(PropertyAreaCategory category) {
			PropertyArea area = mPages.getPropertyArea(category);
			return area != null && area.isVisible();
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
		 * Walks up from the view to the first cell or document view, so a view nested inside a
		 * cell gets its enclosing table's categories. Text in a cell gives DOCUMENT, TEXT, TABLE
		 * and CELL. A barcode image gives both IMAGE and BARCODE; an attachment gives ATTACHMENT
		 * without IMAGE.
		 */
		private Collection<PropertyAreaCategory> computeCategories(ParentedView view) {
			Set<PropertyAreaCategory> result = EnumSet.noneOf(PropertyAreaCategory.class);
			result.add(PropertyAreaCategory.DOCUMENT);
			while (view != null) {
				if (view instanceof CellView) {
					// if the view is between a cell and the related table
					// the table is treated just like the cell
					result.add(PropertyAreaCategory.TABLE);
					result.add(PropertyAreaCategory.CELL);
					mLayoutTable = ViewFinder.getParentView(view, TableView.class).isLayoutTable();
					break;
				} else if (view instanceof ContentView) {
					result.add(PropertyAreaCategory.TEXT);
				} else if (view instanceof ImageView) {
					String imageType = ViewPropertiesHandler.getImageType(view);
					if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")) {
						result.add(PropertyAreaCategory.ATTACHMENT);
					} else {
						result.add(PropertyAreaCategory.IMAGE);
					}
					if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.barcode")) {
						result.add(PropertyAreaCategory.BARCODE);
					}
				} else if(view instanceof DocumentView) {
					// the DocumentView encloses all view under the root view.
					break;
				}
				view = view.getParent();
			}
			return result;
		}

		/**
		 * Text selections do not change the current view; TEXT is always offered, and table
		 * categories are added when the selection touches a table, with the layout flag taken from
		 * the table at the selection's start.
		 */
		public void textSelected(TextSelection selection, Document document) {
			mLayoutTable = false;

			Set<PropertyAreaCategory> categories = EnumSet.noneOf(PropertyAreaCategory.class);
			categories.add(PropertyAreaCategory.DOCUMENT);
			categories.add(PropertyAreaCategory.TEXT);
			if (selection.isTableSelection(document) || selection.isInsideTable(document)) {
				Table table = ElementFinder.getParentElement(selection.getStartPosition().resolve(document), Table.class);
				mLayoutTable = table.isLayoutTable();
				categories.add(PropertyAreaCategory.TABLE);
				categories.add(PropertyAreaCategory.CELL);
			}
			updateCategories(categories);
		}

		public void textSelectionRemoved() {
		}

		@Override
		public void editorAction(ActionCode actionCode, Object data) {
			// A context menu makes its view current, so the areas follow the element that was
			// right-clicked.
			if (ActionCode.CONTEXT_MENU == actionCode) {
				setCurrentView(((ContextMenuParameter) data).getView());
			}
		}
	}

	/**
	 * Given to the controller so it can ask whether the binding accessed the validation state and
	 * then recompute the binding and notify listeners again.
	 */
	public class ValidationStateAccessHandler {
		private UIModificationBinding mUIModificationBinding;
		private Controller mController;
		private UIModification mUIModification;
		
		public ValidationStateAccessHandler(UIModificationBinding binding, Controller controller, UIModification mods) {
			mUIModificationBinding = binding;
			mController = controller;
			mUIModification = mods;
		}
		
		public boolean validationStateAcessed() {
			return mUIModificationBinding.isValidationStateAccessed();
		}
		
		public void update() {
			mUIModificationBinding.update(mController);
			fireUIModified(mUIModification);
		}
	}
	
	private class HyphenationResourceListPendingLoadListener implements ResourceLoader.PendingLoadListener {

		private final Action mAction;

		HyphenationResourceListPendingLoadListener(Action action) {
			mAction = action;
		}

		public void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, Resource loadedResource) {
		}

		/**
		 * Lists the project's spellchecking folder under the configuration folder; this throws
		 * ResourceLoadPendingException while the list is still being fetched.
		 */
		private void listResources() throws ResourceLoadPendingException, ResourceLoaderException {
			DocumentName[] names = mResourceLoader.listProjectResources(FolderName.fromPath("\\\\Configuration"), DocumentName.fromPath("spellchecking\\"));
			listResources(names);
		}

		private void listResources(DocumentName[] names) {
			List<Object> values = new ArrayList<Object>();
			for (DocumentName name : names) {
				String resourceName = name.getName();
				// Only .bin files count; the text before the last dot is parsed as the language,
				// so "x.bin" gives "x".
				if (resourceName.endsWith(".bin")) {
					Language language = Language.fromString(resourceName.substring(0, resourceName.lastIndexOf('.')));
					values.add(getLanguagePropertyValue(language));
				}
			}
			// The action's values are replaced as a whole, so an empty folder leaves it with an
			// empty list.
			mAction.setProperty(Action.VALUES, values);
		}

		public void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException error) {
			handleFailure(error);
		}

		private void handleFailure(Exception e) {
			LOGGER.warn("Failed to load the hyphenation resource list.", e);
		}

		/**
		 * Lists again after the loader finishes its loads; the listener stays registered while the
		 * list is still pending and is removed after a success.
		 */
		public void afterAllLoadsFinished() {
			try {
				listResources();
				mResourceLoader.removePendingLoadListener(this);
			} catch (ResourceLoadPendingException e) {
				// nothing to do
			} catch (ResourceLoaderException e) {
				handleFailure(e);
			}
		}
	}
}
