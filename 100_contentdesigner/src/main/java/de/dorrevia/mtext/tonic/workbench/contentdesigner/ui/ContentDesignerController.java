package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.ForceLoadReferenceResourcesContext;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleCollectionLoadHandlerContext;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.AutoCorrectionConfigProvider;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ControllerFormatterListener;
import de.dorrevia.mtext.tonic.editor.controller.TemporaryRegionContainers;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.controls.SWTFieldAdapter;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplatesManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DefaultStyleCollectionObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.dnd.Clipboard;

public class ContentDesignerController extends Controller implements OperationExecutor {
	/** element types whose views may be highlighted directly. */
	private static final List<Class> HIGHLIGHTABLE_ELEMENT_TYPES = new ArrayList<>();
	static {
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Document.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Section.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Container.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(StaticContainer.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(OptionalContainer.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Table.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(TableHeader.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(TableFooter.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Row.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Cell.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Image.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Par.class);
		HIGHLIGHTABLE_ELEMENT_TYPES.add(Span.class);
	}
	private ContentDesigner mContentDesigner;
	/**
	 * Region containers look up element info through this controller's getElementInfo.
	 */
	private TemporaryRegionContainers mTemporaryRegionContainers = new TemporaryRegionContainers(this::getElementInfo);
	private CaretPositionInfo mCaretPositionInfo;
    ContentDesignerExceptionHandler mFormatExceptionHandler;
	private Clipboard mStructureTreeClipboard;
    private SWTFieldAdapter.FieldSelectionHandler mInlineFieldSelectionHandler;
    private Map<StyleCollection, DefaultStyleCollectionObject> mDefaultStylesResourceObjectMap = new HashMap<>();
	private ContentDesignerModelLockingManager mModelLockingManager;
	private Integer mActivatingSpanItemInProgress = null;
	/** flag if script editor is active. */
	private boolean mScriptEdited = false;
    private ForceLoadReferenceResourcesContext mScriptEditedForceContext = null;
	/** flag if a formatter operation is executed. */
	private boolean mFormattingInProgress = false;
	private IPropertyChangeListener mPropertyChangeListener;
	private ModelEditingTemplatesManager mModelEditingTemplatesManager;
	private MultipleEditorUIContributionOperationHandler mMultipleEditorUIContributionOperationHandler;


	public ContentDesignerController(FormatterFactory formatterFactory, FormatterConfiguration formatterConfiguration, Logger logger,
			ActionManager actionManager, ResourceLoader resourceLoader, EventLogger eventLogger, LocalizedStrings messages,
			AutoCorrectionConfigProvider autoCorrectionConfigProvider) {
		super(formatterFactory, formatterConfiguration, logger, actionManager, resourceLoader, eventLogger, messages,
			autoCorrectionConfigProvider);
		setUseOwnExceptionCollector(false);
        String[] roles = {"_ALLOW_ALL_ROLE_"};
        setUserRoles(roles);
		Locale userLanguage = CommonPlugin.getInstance().getTestUserLocale();
		Localizator.setLocale(userLanguage); 
		// The user language is derived from Locale.toString, for example a German/Germany locale
		// gives "de_DE". Localizator and the controller get the same locale.
		setUserLanguage(Language.fromString(userLanguage.toString()));
		mModelLockingManager = new ContentDesignerModelLockingManager(this);
		IPreferenceStore prefs = ContentDesignerPlugin.getDefault().getPreferenceStore();
		// Re-applies the text insertion check options whenever the "validateTextInsertion"
		// preference changes. Other property changes are ignored.
		mPropertyChangeListener = evt -> {
			if("validateTextInsertion".equals(evt.getProperty())) {
				mTextInsertionChecker.setOptions(ContentDesignerPlugin.getDefault().getTextInsertionCheckOption());
			}
		};
		prefs.addPropertyChangeListener(mPropertyChangeListener);
		mStructureTreeClipboard = new Clipboard(null);
		mModelEditingTemplatesManager = new ModelEditingTemplatesManager(this);
	}

    public void setContentDesigner(ContentDesigner contentDesigner) {
        mContentDesigner = contentDesigner;

        // A null designer is accepted. The format exception handler and template manager are then
        // not initialised, and mFormatExceptionHandler keeps its previous value.
        if (mContentDesigner != null) {
            mFormatExceptionHandler = mContentDesigner.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.FORMAT);
			mModelEditingTemplatesManager.init();
        }
    }

	public void beginScriptEditation() {
		// Repeated calls keep the existing accumulated context rather than starting a new empty
		// one.
		if(!mScriptEdited) {
			mScriptEdited = true;
			mScriptEditedForceContext = new ForceLoadReferenceResourcesContext(Collections.emptyList());
		}
	}

	protected ControllerFormatterListener createFormatterEventListener() {
		return new ControllerFormatterListener() {

			// Every element and view is watched, so formatter events are never filtered by view.
			protected boolean isWatchedView(Element currentElement) {
				return true;
			}

			protected boolean isWatchedView(ParentedView currentElement) {
				return true;
			}

		};
	}
	
	public AbstractDocumentEditorUI.UILoadingListener newUILoadingListener() {
		return new ControllerUILoadingListener(this) {
			
			@Override
			public void onUILoaded(AbstractDocumentEditorUI contentDesignerEditorUI) {
				super.onUILoaded(contentDesignerEditorUI);
				// Options are also applied once the UI has loaded, so they are in effect before
				// any preference change occurs.
				mTextInsertionChecker.setOptions(ContentDesignerPlugin.getDefault().getTextInsertionCheckOption());
			}
		};
	}

	public void finishScriptEditation() {
		if(mScriptEdited) {
			mScriptEdited = false;
			// The accumulated context is visible only during this instantiate call. The pop in
			// finally removes it even if instantiation fails.
			ContextRegistry.getInstance().push(ForceLoadReferenceResourcesContext.class, mScriptEditedForceContext);
			try {
				mContentDesigner.instantiate(getRoot());
			} finally {
				ContextRegistry.getInstance().pop(ForceLoadReferenceResourcesContext.class);
			}
			reformatDocument();
			mContentDesigner.getDesignerPage().reloadStructureTree(null);
			// Cleared only after reformatting and reloading, so a failure before this point leaves
			// the accumulated context in place.
			mScriptEditedForceContext = null;
		}
	}
	public boolean isScriptEdited() {
		return mScriptEdited;
	}
	
	public void updateProperties() {
		mActionManager.updateProperties();
	}
	
	public void setRootElement(Element element) {
		mActionManager.setRootElement(element);
	}
	
	protected Element getRoot() {
		return mContentDesigner.getDesignerPage().getRootObject().getElement();
	}
	
	public void selectElements(List<Element> elements) {
		if(elements != null && !elements.isEmpty()) {
			// set the caret to a position which is contained by
			// one of the selected elements.
			Element element = elements.get(0);
			// The caret is never placed on a SpanItem or Column, so the walk climbs to the nearest
			// other ancestor. If none exists, element becomes null and the caret is left
			// unchanged.
			while(element instanceof SpanItem || element instanceof Column) {
				element = element.getParent();
			}
			if(element != null) {
				TreePosition treePosition = new TreePosition(element);
				resetCaret();
				setCaretPosition(treePosition, true);
			}
			
			// if AbstractInlineField, focus it
			element = elements.get(0);
			if(element instanceof AbstractInlineField) {
				ContentDesignerEditor contentDesignerEditor = (ContentDesignerEditor) mContentDesigner.getDesignerPage().getSWTEditor();
				// The field id combines the field and the current instance, for example field 12
				// in instance 3 gives "12.3".
				String id = Long.toString(((AbstractInlineField) element).getGeneratedId()) + "." + getCurrentInstance().getGeneratedId();
				contentDesignerEditor.getContentRenderer().focusInlineField(id);
			}
			// highlight
			highlightElements(elements, true);
			
			// hide caret if not hooked into editor but structure viewer.
			ContentDesignerEditorContentRenderer editor = (ContentDesignerEditorContentRenderer) mRenderer;
			// A selection made from the structure viewer leaves the editor unfocused, so the caret
			// is hidden and listeners are told focus was lost.
			if(!editor.hasFocus()) {
				getCaret().setHidden(true);
				fireEditorFocusLost();
			}
		}
	}

	@Override
	protected void reinstantiateDocument(InstantiateVisitor.Change change) {
		// Runs before the script-editing check, so force-visibility positions are refreshed even
		// when instantiation is deferred.
		getContentDesigner().getDesignerPage().getTestCaseManager().updateForceVisibilityPositions();
        
        // are we in script editing mode?
		if(isScriptEdited()) {
			// just store the ForceLoadReferenceResourceContext which may 
			// have been changed for force loading particular reference resources 
			ForceLoadReferenceResourcesContext forceLoadReferenceResourcesContext = (ForceLoadReferenceResourcesContext) ContextRegistry.getInstance()
				.get(ForceLoadReferenceResourcesContext.class);
			if(forceLoadReferenceResourcesContext != null) {
				mScriptEditedForceContext.add(forceLoadReferenceResourcesContext);
			}
			return;
		}
		
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		ContentDesignerExceptionHandler handler = mContentDesigner.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.INSTANTIATE);
		handler.init(mContentDesigner.getCurrentTemplateFile());
		contextRegistry.push(ContextExceptionHandler.class, handler);
		ResourceLoaderContext resourceLoaderContext = mContentDesigner.getResourceLoaderContext();
		contextRegistry.push(ResourceLoaderContext.class, resourceLoaderContext);
		contextRegistry.push(StyleCollectionLoadHandlerContext.class, getStyleCollectionResourceContext());
		contextRegistry.push(DesignModeContext.class, mContentDesigner.getDesignerPage().createInstantiateListener());
		try {
			// instantiate
			super.reinstantiateDocument(change);
			
		} finally {
			// Pops run in the reverse order of the pushes and sit in finally, so the registry
			// stays balanced even if instantiation throws. handleErrors runs only after the
			// handler has been popped.
			contextRegistry.pop(DesignModeContext.class);
			contextRegistry.pop(StyleCollectionLoadHandlerContext.class);
			contextRegistry.pop(ResourceLoaderContext.class);
			contextRegistry.pop(ContextExceptionHandler.class);
			handleErrors(handler);
		}
	}

	protected void executeOperationAsynch(Operation operation) {
		executeOperation(operation, false);
	}
	
	@Override
	protected void operationExecuted(Operation operation, TreePosition treePosition) {
		super.operationExecuted(operation, treePosition);
	}	

	@Override
	protected void doExecuteUndoRedo(final Operation operation, final boolean partially, final boolean undo) {
		super.doExecuteUndoRedo(operation, partially, undo);
	}
	
	public void selectSpanItemParentElements(List<Element> parentElements, boolean resetHighlighting, boolean selectInEditor) {
		// Null or empty input is a no-op. With selectInEditor false, only highlighting changes and
		// the caret is untouched.
		if(parentElements != null && !parentElements.isEmpty()) {
			if(selectInEditor) {
				// set the caret to a position which is contained by
				// the first selected element.
				Element parentElement = parentElements.get(0);
				if(parentElement != null) {
					TreePosition treePosition = new TreePosition(parentElement);
					resetCaret();
					// The caret position is calculated from the tree position before it is set,
					// unlike selectElements, which sets the tree position directly.
					CaretPosition pos = calculateCaretPosition(treePosition, true, -1);
					setCaretPosition(pos, false);
				}
				// hide caret if not hooked into editor but structure viewer.
				ContentDesignerEditorContentRenderer editor = (ContentDesignerEditorContentRenderer) mRenderer;
				if(!editor.hasFocus()) {
					getCaret().setHidden(true);
					fireEditorFocusLost();
				}
			}
			// highlight
			highlightElements(parentElements, resetHighlighting);
		}
	}

    /**
     * Pars, Spans, parts, extension definitions and Columns are handled by kind. Only other
     * element types whose exact class is listed are highlighted directly.
     */
    public <E extends Element> void highlightElements(List<E> elements, boolean reset) {
		if(reset) {
			// reset highlighting
			resetHighlighting();
		}
		// map the paragraphs of selected elements whose spans shall be highlighted
		Map<Par, List<Span>> paragraphs = new HashMap<>();
		// process selected elements
		for (Element e : elements) {
			// A selected Par gets an empty span list, so its whole paragraph is highlighted and no
			// spans are marked inactive. A Span of the same Par selected later reuses this entry.
			if(e instanceof Par) {
				Par par = (Par) e;
				if(!paragraphs.containsKey(par)) {
					paragraphs.put(par, new ArrayList<>());
				}
				continue;
			} else if(e instanceof Span) {
				// if e is a span, get the span's par container and
				// add this span to the list of spans below this container
				Span span = (Span)e;
				// Expects the span's content parent to be a Par and its direct parent a
				// ParElement. Any other parent fails the cast.
				Par par = (Par) span.getParentContentElement();
				List<Span> spans = paragraphs.get(par);
				if(spans == null) {
					spans = new ArrayList<>();
					paragraphs.put(par, spans);
				}
				spans.add((Span)e);
				/*
				 * Add all sibling Spans of this ParElement as well
				 */
				ParElement parent = (ParElement)span.getParent();
				// Sibling Spans under the same ParElement are highlighted together with the
				// selected one. The contains check keeps each Span in the list once.
				for (Object child : parent.getChildren()) {
					if(child instanceof Span && !spans.contains(child)) {
						spans.add((Span)child);
					}
				}
				
				continue;
			} else if(e instanceof AbstractPart || e instanceof ExtensionDef) {
				List<Element> list = new ArrayList<Element>();
				getHighlightableChildren(e, list);
				// reset is false so highlighting already added in this pass is kept. Each nested
				// call also renders the document once.
				highlightElements(list,false);
				continue;
			} else if(e instanceof Column) {
				// mark all cells of this column
				Column column = (Column) e;
				Table table = (Table) column.getParent();
				// A Column has no view of its own, so every cell with the column's index in the
				// parent table is highlighted instead.
				List<Cell> cells = ElementFinder.getCellsByColumnIndex(table, column.getIndex());
				// keep highlight info
				highlightElements(cells, false);
				
				continue;
			}
		    // highlight non-span
			if (isHighlightableElement(e)) {
				List<ParentedView> views = getElementViews(e);
				ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer) mRenderer;
				for (ParentedView v : views) {
					renderer.addActiveElement(v);
				}
			}
		}
	    
	    // process par of selected spans 
		for (Par par : paragraphs.keySet()) {
			List<Span> spans = paragraphs.get(par);
			highlightParagraph(par, spans);
		}
	    
		// Renders once after all active and inactive marks for this call are set.
		renderDocument(null, false);
	}

	private List<Element> getHighlightableChildren(Element parent, List<Element> list) {
		// Descent stops at the first highlightable element on each branch, so its own descendants
		// are not added separately.
		for (Object child : parent.getChildren()) {
			if(child instanceof Element) {
				Element childElement = (Element) child;
				if(isHighlightableElement(childElement)) {
					list.add(childElement);
				} else {
					getHighlightableChildren(childElement, list);
				}
			}
		
		}
		// Results are collected into list. The return value is always null, so callers must read
		// list.
		return null;
	}

	private boolean isHighlightableElement(Element e) {
		// Matches the exact runtime class only, because List.contains compares Class objects by
		// equality. A subclass of a listed type is not highlightable unless it is added to
		// HIGHLIGHTABLE_ELEMENT_TYPES itself.
		if(e != null && HIGHLIGHTABLE_ELEMENT_TYPES.contains(e.getClass())) {
			return true;
		}
		return false;
	}

	private void highlightParagraph(Par par, List<Span> spans) {
		List<ParentedView> parViews = getElementViews((Element) par);
		List<ParentedView> spanViews = new ArrayList<>();
		for(Span s : spans) {
			spanViews.addAll(getSpanViews(s));
		}
		ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer) mRenderer;
		for (ParentedView v : parViews) {
			if (v instanceof ParView) {
				ParView parView = (ParView)v;
				renderer.addActiveElement(parView);
				// When some selected spans lie inside this paragraph view, every other span view
				// in it is marked inactive. With none selected, the paragraph stays fully active.
				List<ParentedView> activeChildren = getHighlightedSpanViews(parView, spanViews);
				if(activeChildren != null && !activeChildren.isEmpty()) {
					// mark unselected spans as inactive
					parView.accept(new ViewVisitorAdapter() {
						public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
							if(activeChildren.indexOf(element) == -1) {
								renderer.addInactiveElement(element);
							}
							return super.visitSpanStart(element, userData);
						}
					}, null);
				}
			}
		}
	}

	private List<ParentedView> getHighlightedSpanViews(ParView parent, List<ParentedView> spanViews) {
		List<ParentedView> result = new ArrayList<>();
		for(ParentedView v : spanViews) {
			if(isChildOf(parent, v)) {
				result.add(v);
			}
		}
		return result;
	}

	private boolean isChildOf(ParView parent, ParentedView child) {
		// Starts at the child's parent, so a view is never its own child. The walk goes all the
		// way to the root.
		for (ParentedView p = child.getParent(); p != null; p = p.getParent() ) {
			if(p.equals(parent)) {
				return true;
			}
		}
		return false;
	}

	private void resetHighlighting() {
		ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer) mRenderer;
		renderer.clear();
	}

	@Override
	public void executeOperation(Operation operation) {
		// store the caret position info before caret position aware operations
		boolean caretPositionAwareOperation = isCaretPositionAwareOperation(operation);
		if(caretPositionAwareOperation) {
			storeCaretPositionInfo();
		}
		super.executeOperation(operation);
		// The designer page is updated after every operation, whether or not it is caret-position
		// aware.
		getContentDesigner().getDesignerPage().update();
	}

	public void setShowElementOutline(boolean value) {
		ContentDesignerEditorContentRenderer contentRenderer = (ContentDesignerEditorContentRenderer) mRenderer;
		contentRenderer.setShowElementOutline(value);
	}

	public boolean wrapElements(List<Element> elements, AbstractPartObject.PartObjectType partObjectType) throws OperationFailedException {
		if(elements != null && !elements.isEmpty()) {
			
			// build the common parent
			AbstractElement commonParent = (AbstractElement) StructureTreeUtils.getCommonParentElement(elements, true);
			// No common parent means the elements cannot be wrapped together, so nothing is built
			// or executed.
			if(commonParent == null) {
				return false;
			}
			
			if(AbstractPartObject.PartObjectType.PART_SELECTOR.equals(partObjectType)) {
				// Every element must be a PartSelectorChild. The check happens before the selector
				// is built, so a rejected selection creates nothing.
				for(Element element : elements) {
					if(!(element instanceof PartSelectorChild)) {
						return false;
					}
				}
				
				// build the partSelector below the common parent
				PartSelector partSelector = buildPartSelector(commonParent);
				if(partSelector == null) {
					return false;
				}
				
				// Operation
		    	WrapElementsPartSelectorOperation operation = new WrapElementsPartSelectorOperation(
		    		elements, commonParent, partSelector, getElementOperator());
        		executeOperation(operation);
		    	
			} else {
				// build the part below the common parent
				Part part = buildPart(commonParent, partObjectType);
				if(part == null) {
					return false;
				}
				
				// Operation
		    	WrapElementsWPartOperation operation = new WrapElementsWPartOperation(
		    		elements, commonParent, part, partObjectType, getElementOperator());
        		executeOperation(operation);
			}
			
		} else {
			return false;
		}
		// True means a wrap operation was issued. Building or checking failures return false
		// before any operation runs.
		return true;
	}

	

}
