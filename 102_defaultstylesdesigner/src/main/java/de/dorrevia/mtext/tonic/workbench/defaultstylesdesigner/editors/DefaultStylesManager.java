/*
 * Coordinates editing in the default styles designer. Each operation is executed, recorded for
 * undo and redo, and broadcast to the operation listeners, and then the page's global actions are
 * refreshed. The manager also owns a single preview target, a style or a style variant, which the
 * preview renderer draws into an image for the page. That renderer's style provider reads a
 * one-slot list that setDefaultStyleCollection overwrites. A listener installed at construction
 * re-renders the preview asynchronously when a finished operation touches the previewed element.
 * The resize listener does the same when the preview area is resized. Around each render, a
 * constants context built from the referenced collections is pushed and then popped.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.editor.controller.OperationListener;
import de.dorrevia.mtext.tonic.format.FopFontService;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.compiler.DefaultStylesDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.preview.StylePreviewRenderer;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.AbstractDefaultStyleComposite;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStyleVariantComposite;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStylesComposite;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.fop.apps.FOPException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class DefaultStylesManager extends AbstractStyleManager<DefaultStylesComposite> {
	/**
	 * Collection being edited; null until setDefaultStyleCollection runs, which handleFocus and
	 * areConstantsEnabled check for.
	 */
	private StyleCollection mDefaultStyleCollection;

	/**
	 * Notified in registration order, so the page's listener from installListeners runs before the
	 * preview-refresh listener.
	 */
	private final List<OperationListener> mOperationListeners = new ArrayList<OperationListener>();

	private DefaultStylesDesignerPage mDefaultStylesDesignerPage;

	private UndoRedoManager mUndoManager;

	private PredefinedColorsProvider mPredefinedColorsProvider;

	private List<StyleCollection> mDefaultStyleCollections;

	private StylePreviewRenderer mStylePreviewRenderer;

	/**
	 * Single-slot list handed to the renderer's DefaultStylesProvider; replacing slot 0 lets the
	 * renderer see a new collection without being rebuilt.
	 */
	private List<StyleCollection> mPreviewStyles;

	/**
	 * Style or variant currently previewed, or null when nothing is, for example after
	 * constantsSelected.
	 */
	private IStyleElement mPreviewStyleElement;

	private ListenerList<DefaultStylesManagerListener> mDefaultStylesManagerListeners = new ListenerList<DefaultStylesManagerListener>();

	private Listener mResizeListener;

	private DefaultStylesDesignerExceptionHandler mLoopReferenceExceptionHandler = new DefaultStylesDesignerExceptionHandler(
			DefaultStylesDesignerExceptionHandler.ExceptionHandlerType.LOOP_REFERENCE);

	public DefaultStylesManager(DefaultStylesDesignerPage defaultStylesDesignerPage) {
		mDefaultStylesDesignerPage = defaultStylesDesignerPage;
		// init reads the page for its operation listener and resource provider, so the page field
		// must be assigned first.
		init();
	}

	private void init() {
		installListeners();

		mUndoManager = new UndoRedoManager();
		mPredefinedColorsProvider = new PredefinedColorsProvider();

		DestinationConfigurationHelper configHelper = new DestinationConfigurationHelper(
				mDefaultStylesDesignerPage.getResourceProvider());
		FopFontService fs = null;
		// If the "preview" font service cannot be loaded, a warning is logged and the font metrics
		// manager is built with a null service.
		try {
			fs = configHelper.getFontService("preview");
		} catch (FOPException | ConfigurationException e) {
			Class clazz = getClass();
			ServerLoggerFactory.get().getLogger()
					.warn(clazz.getSimpleName() + " font service load failed. " + e.getMessage());
		}
		AwtFontMetricsManager fontManager = new AwtFontMetricsManager(fs);
		mPreviewStyles = new ArrayList<StyleCollection>();
		// At construction this adds null, but it creates slot 0, which setDefaultStyleCollection
		// replaces with set(0, ...); on an empty list that call would throw
		// IndexOutOfBoundsException.
		mPreviewStyles.add(mDefaultStyleCollection);
		mStylePreviewRenderer = new StylePreviewRenderer(new FormatterFactory(fontManager, new HyphenationManager(null)),
				new HashSet<>(), new DefaultStylesProvider(mPreviewStyles));
	}

	public void setDefaultStyleCollection(StyleCollection defaultStyleCollection) {
		mDefaultStyleCollection = defaultStyleCollection;
		// Replaces rather than appends, so the preview list always keeps exactly one element.
		mPreviewStyles.set(0, defaultStyleCollection);
	}

	public StyleCollection getDefaultStyleCollection() {
		return mDefaultStyleCollection;
	}

	/**
	 * Operations are executed with a null argument. Only a successful execution is pushed on the
	 * undo stack and announced. An OperationFailedException is logged, and the operation is
	 * neither recorded nor sent to listeners.
	 */
	public void executeOperation(Operation operation) {
		try {
			operation.execute(null);
			mUndoManager.addUndo(operation);

			// Executed is fired before finished; the finished callback is the one that schedules
			// the preview refresh.
			fireOperationExecuted(operation);
			fireOperationFinished(operation);

			mDefaultStylesDesignerPage.updateGlobalActions();
		} catch (OperationFailedException e) {
			CommonPlugin.logError(getClass(), "Operation failed", e);
		}
	}

	public void addOperationListener(OperationListener l) {
		mOperationListeners.add(l);
	}

	public void removeOperationListener(OperationListener l) {
		mOperationListeners.remove(l);
	}

	public void removeOperationListeners() {
		mOperationListeners.clear();
	}

	/**
	 * The action code, action parameter and result are always passed as null.
	 */
	private void fireOperationFinished(Operation operation) {
		for (OperationListener l : mOperationListeners) {
			l.operationFinished(null, null, operation, null);
		}
	}

	private void fireOperationExecuted(Operation operation) {
		for (OperationListener l : mOperationListeners) {
			l.operationExecuted(operation, null);
		}
	}

	private void installListeners() {
		addOperationListener(mDefaultStylesDesignerPage.getOperationListener());
		addOperationListener(new OperationListener() {
			public void operationExecuted(Operation operation, TreePosition result) {
			}

			public void operationFinished(Enum actionCode, Object actionParameter, final Operation operation,
					TreePosition result) {
				// asyncExec defers the re-render until after the current UI event.
				// Display.getCurrent returns null off the SWT UI thread, so this callback must
				// arrive on that thread.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						if (mPreviewStyleElement != null) {
							// A style operation re-renders only when the previewed element is a
							// style and isDefinedIn links it to the changed style. A variant
							// operation re-renders only when its variant equals the previewed
							// element. Any other operation leaves the preview as it is.
							if (operation instanceof AbstractStyle.StyleOperation
									&& (mPreviewStyleElement instanceof AbstractStyle)) {
								AbstractStyle operationStyle = ((AbstractStyle.StyleOperation) operation).getStyle();
								if (StyleHelper.isDefinedIn((AbstractStyle) mPreviewStyleElement, operationStyle)) {
									createPreviewForStyleElement(mPreviewStyleElement);
								}
							} else if (operation instanceof StyleVariantOperation) {
								if (((StyleVariantOperation) operation).getStyleVariant().equals(mPreviewStyleElement)) {
									createPreviewForStyleElement(mPreviewStyleElement);
								}
							}
						}
					}
				});
			}

			public void beforeExecuteOperation() {
			}

			public void afterExecuteOperation() {
			}
		});
	}

	public boolean canRedo() {
		return mUndoManager.hasRedo();
	}

	public boolean canUndo() {
		return mUndoManager.hasUndo();
	}

	public void undo() {
		handleUndo();
	}

	public void redo() {
		handleRedo();
	}

	public String getUndoTitle() {
		return mUndoManager.getUndoTitle();
	}

	public String getRedoTitle() {
		return mUndoManager.getRedoTitle();
	}

	private void handleUndo() {
		if (mUndoManager.hasUndo()) {
			// An empty stack makes undo a no-op; redo below behaves the same way.
			executeUndoRedo(mUndoManager.popUndo(), true);
		}
	}

	private void handleRedo() {
		if (mUndoManager.hasRedo()) {
			executeUndoRedo(mUndoManager.popRedo(), false);
		}
	}

	/**
	 * Replays the stored operation backwards or forwards and notifies the listeners just as
	 * executeOperation does, so the preview and global actions refresh after undo and redo too. An
	 * entry with a null operation is skipped silently.
	 */
	private void executeUndoRedo(UndoRedoManager.OperationInfo operationInfo, boolean undo) {
		Operation operation = operationInfo.getOperation();
		try {
			if (operation != null) {
				if (undo) {
					operation.undo(null);
				} else {
					operation.redo(null);
				}
				fireOperationExecuted(operation);
				fireOperationFinished(operation);

				mDefaultStylesDesignerPage.updateGlobalActions();
			}
		} catch (OperationFailedException e) {
			CommonPlugin.logError(getClass(), "Operation undo/redo opration failed", e);
		}
	}

	public void scrollToItem(Tree stylesTree, TreeItem item) {
		mDefaultStylesDesignerPage.scrollToItem(stylesTree, item);
	}

	public List<StyleTreePath> getTreeState(IStyleElement styleElement) {
		return mDefaultStylesDesignerPage.getTreeState(styleElement);
	}

	public void storeTreeState(IStyleElement styleElement, List<StyleTreePath> expandedTreePaths) {
		mDefaultStylesDesignerPage.storeTreeState(styleElement, expandedTreePaths);
	}

	public PredefinedColors getPredefinedColors() {
		return mPredefinedColorsProvider.getPredefinedColors();
	}

	public List<StyleCollection> getDefaultStyleCollections() {
		return mDefaultStyleCollections;
	}

	public void setDefaultStyleCollections(List<StyleCollection> defaultStyleCollections) {
		mDefaultStyleCollections = defaultStyleCollections;
	}

	/**
	 * The preview target is replaced even if nothing can be rendered for it. Listeners are told
	 * about the change after the render attempt.
	 */
	public void createPreviewForStyleElement(IStyleElement styleElement) {
		mPreviewStyleElement = styleElement;
		createPreview(mDefaultStylesDesignerPage.getPreviewSize());
		firePreviewStyleElementChange();
	}

	/**
	 * A style is rendered directly. For a variant, the style builder registered for its parent's
	 * class builds a new style from the variant's properties, so the variant is previewed as a
	 * standalone style. Any other element type renders nothing and keeps the previous image.
	 */
	private void createPreview(Point size) {
		AbstractStyle style = null;

		if (mPreviewStyleElement instanceof AbstractStyle) {
			style = (AbstractStyle) mPreviewStyleElement;
		} else if (mPreviewStyleElement instanceof AbstractStyleVariant) {
			AbstractStyleVariant abstractStyleVariant = (AbstractStyleVariant) mPreviewStyleElement;
			Class<AbstractStyle<ContentElement>> parentStyleClazz = (Class<AbstractStyle<ContentElement>>) ((Object) abstractStyleVariant
					.getParent()).getClass();
			AbstractStyle.Builder<AbstractStyle<ContentElement>, AbstractStyle.Builder, ContentElement> styleBuilder = StyleMaps
					.getStyleBuilder(parentStyleClazz);
			style = (AbstractStyle) styleBuilder.setProperties(abstractStyleVariant.getProperties()).build();
		}

		if (style != null) {
			// The context is pushed only for the render and popped in finally, so a failing render
			// cannot leave it on the registry. The image is handed to the page only when rendering
			// returns normally.
			ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, createConstantsContext());

			final Image previewImage;
			try {
				previewImage = mStylePreviewRenderer.renderPreview(style.getName(), style, size);
			} finally {
				ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
			}
			mDefaultStylesDesignerPage.setPreviewImage(previewImage);
		}
	}

	public Constants.StyleConstantsContext createConstantsContext() {
		// The context spans all referenced collections, and then the edited collection's own
		// constants are added on top.
		Constants.DefaultStyleConstantsContext styleConstantsContext = Constants.createContext(mDefaultStyleCollections);
		styleConstantsContext.addConstants(getConstants());
		return styleConstantsContext;
	}

	public Listener getPreviewResizeListener() {
		// Built once and cached, so every caller gets the same instance and can add and remove it
		// symmetrically.
		if (mResizeListener == null) {
			mResizeListener = new Listener() {
				public void handleEvent(Event event) {
					if (mPreviewStyleElement != null) {
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								// The preview is re-rendered at the new size, and then the
								// previewed element's composite refreshes its selection state.
								createPreview(mDefaultStylesDesignerPage.getPreviewSize());
								AbstractDefaultStyleComposite styleComposite = mDefaultStylesDesignerPage
										.getStyleElementComposite(mPreviewStyleElement);
								if (styleComposite != null) {
									styleComposite.selectionChanged();
								}
							}
						});
					}
				}
			};
		}
		return mResizeListener;
	}

	public boolean isPreview(IStyleElement styleElement) {
		// Returns false whenever either side is null; otherwise equality decides.
		if (styleElement != null && mPreviewStyleElement != null) {
			return styleElement.equals(mPreviewStyleElement);
		}
		return false;
	}

	public void changePreview(IStyleElement styleElement) {
		changePreview(styleElement, mStylesComposite.getStyleElementComposite(styleElement));
	}

	/**
	 * The previously previewed composite is looked up before the target changes, so after the
	 * switch both the old and new composites can refresh their selection state.
	 */
	private void changePreview(IStyleElement styleElement, AbstractDefaultStyleComposite selectedComposite) {
		AbstractDefaultStyleComposite previousComposite = null;
		if (mPreviewStyleElement != null) {
			previousComposite = mDefaultStylesDesignerPage.getStyleElementComposite(mPreviewStyleElement);
		}
		createPreviewForStyleElement(styleElement);
		if (previousComposite != null) {
			previousComposite.selectionChanged();
		}
		if (selectedComposite != null) {
			selectedComposite.selectionChanged();
		}
	}

	public IProject getCurrentProject() {
		return mDefaultStylesDesignerPage.getCurrentProject();
	}

	/**
	 * Walks from the given style up through its style parents until the renderer supports a class,
	 * then previews that style unless it already is the preview. For example, if an unsupported
	 * style has a supported style as its parent, the parent becomes the preview. If the walk
	 * reaches a parent that is not a style, the preview is left unchanged.
	 */
	public void changePreviewToClosestSupportedStyle(AbstractStyle<? extends ContentElement> style) {
		while (style != null) {
			if (!mStylePreviewRenderer.isStyleClassSupported(style.getClass())) {
				StyleInfo styleInfo = mStylesComposite.getInfoProvider().getStyleInfo(style);
				StyleParent<?> parent = styleInfo.getStyleParent();
				if (parent instanceof AbstractStyle) {
					style = (AbstractStyle) parent;
				} else {
					style = null;
				}
			} else {
				if (!isPreview(style)) {
					changePreview(style);
				}
				break;
			}
		}
	}

	/**
	 * Acts only when nothing is previewed. It picks the first top-level style for which
	 * getFirstSupportedStyle returns non-null and previews that top-level style itself, not the
	 * returned one. The loop stops there even if no composite exists for that style.
	 */
	public void handleFocus() {
		if (mPreviewStyleElement == null) {
			if (mDefaultStyleCollection != null) {
				for (Style<?> style : mDefaultStyleCollection.getChildren()) {
					Style<?> supportedStyle = mStylePreviewRenderer.getFirstSupportedStyle(style);
					if (supportedStyle != null) {
						AbstractDefaultStyleComposite styleComposite = mStylesComposite
								.getStyleElementComposite((AbstractStyle) style);
						if (styleComposite != null) {
							changePreview((AbstractStyle) style, styleComposite);
						}
						break;
					}
				}
			}
		}
	}

	public DefaultStylesDesignerExceptionHandler getLoopReferenceExceptionHandler() {
		return mLoopReferenceExceptionHandler;
	}

	public IFile getCurrentFile() {
		return mDefaultStylesDesignerPage.getCurrentFile();
	}

	public void editNewPropertyIfRequired() {
		// These fields are inherited rather than declared here. Both are cleared after use, so a
		// pending new-property edit runs at most once.
		if (mVariantForNewProperty == null) {
			return;
		}

		AbstractDefaultStyleComposite variantComposite = mStylesComposite
				.getStyleElementComposite(mVariantForNewProperty);

		if (variantComposite instanceof DefaultStyleVariantComposite) {
			((DefaultStyleVariantComposite) variantComposite).addNewStyleProperty();
		}

		mStyleForNewProperty = null;
		mVariantForNewProperty = null;
	}

	public void addDefaultStylesManagerListener(DefaultStylesManagerListener listener) {
		mDefaultStylesManagerListeners.add(listener);
	}

	public void removeDefaultStylesManagerListener(DefaultStylesManagerListener listener) {
		mDefaultStylesManagerListeners.remove(listener);
	}

	private void firePreviewStyleElementChange() {
		// Returning early when no one listens also skips the composite lookup.
		if (mDefaultStylesManagerListeners == null || mDefaultStylesManagerListeners.isEmpty()) {
			return;
		}
		final AbstractDefaultStyleComposite styleElementComposite = mDefaultStylesDesignerPage
				.getStyleElementComposite(mPreviewStyleElement);
		// The composite is captured when the event is fired, while the preview element is read
		// live each time the getter is called.
		PreviewStyleElementEvent event = new PreviewStyleElementEvent() {
			public IStyleElement getPreviewStyleElement() {
				return mPreviewStyleElement;
			}

			public AbstractDefaultStyleComposite getStyleElementComposite() {
				return styleElementComposite;
			}
		};
		for (DefaultStylesManagerListener listener : mDefaultStylesManagerListeners) {
			listener.previewStyleElementChanged(event);
		}
	}

	public void constantsSelected() {
		if (mPreviewStyleElement != null) {
			AbstractDefaultStyleComposite previousComposite = mDefaultStylesDesignerPage
					.getStyleElementComposite(mPreviewStyleElement);
			// The preview is cleared only when its composite is found, so that composite can
			// redraw itself as unselected. The page is told about the constants selection in every
			// case.
			if (previousComposite != null) {
				mPreviewStyleElement = null;
				previousComposite.selectionChanged();
			}
		}
		mDefaultStylesDesignerPage.constantsSelected();
	}

	public IStyleElement getPreviewStyleElement() {
		return mPreviewStyleElement;
	}

	protected int getPreviewStyleIndex() {
		StyleCollection styleCollection = getDefaultStyleCollection();
		if (styleCollection == null) {
			return -1;
		}
		Iterable<Style> children = styleCollection.getChildren();
		return getPreviewStyleIndex(children);
	}

	/**
	 * Depth-first search in which the counter only counts siblings at the current level, and a
	 * nested match returns its own level's index. Example: top-level styles [A, B], where B has
	 * children [C, D] and D is previewed. A's children give -1 and i becomes 1, then B's children
	 * return 1 for D.
	 */
	private int getPreviewStyleIndex(Iterable<Style> children) {
		int i = 0;
		for (Style style : children) {
			AbstractStyle abstractStyle = (AbstractStyle) style;
			if (isPreview(abstractStyle)) {
				return i;
			}
			Iterable styles = abstractStyle.getChildElementsStyles();

			int wantedIndex = getPreviewStyleIndex(styles);
			if (wantedIndex != -1) {
				return wantedIndex;
			}
			i++;
		}
		return -1;
	}

	protected StyleParent getStyleParent(AbstractStyle style) {
		StyleInfo styleInfo = ((DefaultStylesComposite) getStylesViewComposite()).getInfoProvider().
				getStyleInfo(style);
		StyleParent<?> parent = styleInfo.getStyleParent();
		return parent;
	}

	/**
	 * Counts variants only when the parent is a style whose variants are exposed as a List;
	 * anything else yields 0.
	 */
	public int getVariantsSize(StyleParent styleParent) {
		if (styleParent instanceof AbstractStyle) {
			Iterable variants = ((AbstractStyle) styleParent).getVariants();
			if (variants instanceof List) {
				return ((List) variants).size();
			}
		}
		return 0;
	}

	public Constants getConstants() {
		return mDefaultStyleCollection.getConstants();
	}

	/**
	 * True exactly when a collection to edit has been set.
	 */
	public boolean areConstantsEnabled() {
		if (mDefaultStyleCollection != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no referenced collections were set, but an empty list when they were set
	 * and none has constants. Collections without constants are skipped.
	 */
	public List<Constants> getRefConstants() {
		if (mDefaultStyleCollections != null) {
			List<Constants> result = new ArrayList<>();
			for (StyleCollection styleCollection : mDefaultStyleCollections) {
				Constants constants = styleCollection.getConstants();
				if (constants != null) {
					result.add(constants);
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Passed to DefaultStylesManagerListener when the preview target changes; see
	 * firePreviewStyleElementChange for when each value is read.
	 */
	public interface PreviewStyleElementEvent {
		public IStyleElement getPreviewStyleElement();

		public AbstractDefaultStyleComposite getStyleElementComposite();
	}

	public interface DefaultStylesManagerListener {
		void previewStyleElementChanged(PreviewStyleElementEvent event);
	}
}
