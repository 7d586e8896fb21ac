/*
 * Acts as the editor controller of the content designer, extending the generic Controller so that
 * editing, formatting and caret handling work together with the designer page, its structure tree,
 * the property sheet and the UI contribution editors. Operations run through the overridden
 * executeOperation, which stores caret information before caret-sensitive operations and refreshes
 * the designer page afterwards. Every formatting pass is bracketed by setupFormatting and
 * finishFormatting, which push the format exception handler into the ContextRegistry and report
 * its errors at the end. Caret state is captured in a CaretPositionInfo before structure-changing
 * work and restored afterwards by walking the stored chain of enclosing parts. Further helpers
 * highlight selected elements in the renderer, wrap elements or text into parts, build data-driven
 * tables, delete or paste structure tree objects and route UI contribution moves to their editors,
 * batching changes from both editors into one operation.
 */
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
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionHandler;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSourceEditor;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import org.eclipse.ui.views.properties.PropertySheet;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.swt.viewpainter.ActivatedViewManager;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import java.util.Stack;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.INoteContainer;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.ElementParentFinder;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.CommentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableRowObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationItemsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.eclipse.jface.action.IAction;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDND;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.TonicPropertySheetPage;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.InsertUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveDownAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveUpAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.dnd.Transfer;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.editor.controller.ActionStateManager;
import de.dorrevia.mtext.tonic.editor.controller.ResponsiveReformatHandler;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.swt.EditorContentRenderer;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.ModelParametersDialogContent;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.LanguageListSelectionDialog;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

/**
 * Implements OperationExecutor, and its executeOperation override adds caret bookkeeping and a
 * designer page refresh around the base execution.
 */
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
	 * Holds the regions created so that empty region containers can be shown and edited; it
	 * receives getElementInfo so it can map views back to their elements, and
	 * removeTemporaryRegions uses isEmpty to decide whether a reformat is needed at all.
	 */
	private TemporaryRegionContainers mTemporaryRegionContainers = new TemporaryRegionContainers(this::getElementInfo);
	/**
	 * Non-null only between storeCaretPositionInfo and applyCaretPositionInfo. While set, a
	 * further store call keeps the first snapshot and the TreePosition overload of
	 * setCaretPosition leaves the caret where it is, so nested reformats cannot move the caret
	 * before it is restored.
	 */
	private CaretPositionInfo mCaretPositionInfo;
    /**
     * Taken from the content designer in setContentDesigner and null until then; it is pushed as
     * the ContextExceptionHandler during formatting and while performAction runs.
     */
    ContentDesignerExceptionHandler mFormatExceptionHandler;
	/**
	 * Created in the constructor and released in dispose, which also sets it to null so
	 * getStructureTreeClipboardContent returns null afterwards.
	 */
	private Clipboard mStructureTreeClipboard;
    /**
     * Created lazily by getFieldSelectionHandler and reused for every later call.
     */
    private SWTFieldAdapter.FieldSelectionHandler mInlineFieldSelectionHandler;
    /**
     * Filled by the style collection load handler, one entry per loaded collection, cleared when a
     * new load starts, and read by isDefaultStyleCollectionLocked to find the file behind a
     * collection.
     */
    private Map<StyleCollection, DefaultStyleCollectionObject> mDefaultStylesResourceObjectMap = new HashMap<>();
	private ContentDesignerModelLockingManager mModelLockingManager;
	/**
	 * Holds a span item id only while activateSpanItem places the caret; calculateTreePosition
	 * copies it into the computed tree position, and it is reset to null in a finally block.
	 */
	private Integer mActivatingSpanItemInProgress = null;
	/** flag if script editor is active. */
	private boolean mScriptEdited = false;
    /**
     * Created by beginScriptEditation and extended by reinstantiateDocument while the script
     * editor is active; finishScriptEditation pushes it for the one deferred instantiation and
     * then drops it.
     */
    private ForceLoadReferenceResourcesContext mScriptEditedForceContext = null;
	/** flag if a formatter operation is executed. */
	private boolean mFormattingInProgress = false;
	/**
	 * Kept as a field so dispose can remove exactly this listener from the plugin preference
	 * store.
	 */
	private IPropertyChangeListener mPropertyChangeListener;
	private ModelEditingTemplatesManager mModelEditingTemplatesManager;
	/**
	 * Created on first use by getMultipleEditorUIContributionOperationHandler.
	 */
	private MultipleEditorUIContributionOperationHandler mMultipleEditorUIContributionOperationHandler;


	public ContentDesignerController(FormatterFactory formatterFactory, FormatterConfiguration formatterConfiguration, Logger logger,
			ActionManager actionManager, ResourceLoader resourceLoader, EventLogger eventLogger, LocalizedStrings messages,
			AutoCorrectionConfigProvider autoCorrectionConfigProvider) {
		super(formatterFactory, formatterConfiguration, logger, actionManager, resourceLoader, eventLogger, messages,
			autoCorrectionConfigProvider);
		// The controller does not use its own exception collector; errors are routed to the
		// designer's exception handlers pushed into the ContextRegistry.
		setUseOwnExceptionCollector(false);
        // The controller always runs with this one fixed role string, which is passed on to
        // role-dependent operations through the base class.
        String[] roles = {"_ALLOW_ALL_ROLE_"};
        setUserRoles(roles);
		// The test user locale drives both the Localizator and the controller's user language;
		// Language is parsed from Locale.toString, so a locale like de_DE yields the language for
		// "de_DE".
		Locale userLanguage = CommonPlugin.getInstance().getTestUserLocale();
		Localizator.setLocale(userLanguage); 
		setUserLanguage(Language.fromString(userLanguage.toString()));
		mModelLockingManager = new ContentDesignerModelLockingManager(this);
		IPreferenceStore prefs = ContentDesignerPlugin.getDefault().getPreferenceStore();
		// Reacts only to the "validateTextInsertion" preference and then rereads the text
		// insertion check options, so a change in the preferences takes effect in an open editor
		// without reloading it.
		mPropertyChangeListener = evt -> {
			if("validateTextInsertion".equals(evt.getProperty())) {
				mTextInsertionChecker.setOptions(ContentDesignerPlugin.getDefault().getTextInsertionCheckOption());
			}
		};
		prefs.addPropertyChangeListener(mPropertyChangeListener);
		// The clipboard holds structure tree objects only; it is separate from the text clipboard
		// used by the base paste handling.
		mStructureTreeClipboard = new Clipboard(null);
		// The templates manager is created here but initialised only when setContentDesigner
		// receives a non-null designer.
		mModelEditingTemplatesManager = new ModelEditingTemplatesManager(this);
	}

    /**
     * Must be called before any method that dereferences mContentDesigner; passing null leaves the
     * exception handler and the templates manager untouched.
     */
    public void setContentDesigner(ContentDesigner contentDesigner) {
        mContentDesigner = contentDesigner;

        if (mContentDesigner != null) {
            mFormatExceptionHandler = mContentDesigner.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.FORMAT);
			mModelEditingTemplatesManager.init();
        }
    }

	/**
	 * Idempotent: only the first call of a script editing session creates the empty force-load
	 * context, so later calls keep the resource references collected so far.
	 */
	public void beginScriptEditation() {
		if(!mScriptEdited) {
			mScriptEdited = true;
			mScriptEditedForceContext = new ForceLoadReferenceResourcesContext(Collections.emptyList());
		}
	}

	/**
	 * Every element and every view is reported as watched, so the formatter listener tracks
	 * element information for the whole document rather than for a subset.
	 */
	protected ControllerFormatterListener createFormatterEventListener() {
		return new ControllerFormatterListener() {

			protected boolean isWatchedView(Element currentElement) {
				return true;
			}

			protected boolean isWatchedView(ParentedView currentElement) {
				return true;
			}

		};
	}
	
	/**
	 * After the base listener has run, the text insertion options are read from the plugin so they
	 * match the current preferences once the UI is loaded.
	 */
	public AbstractDocumentEditorUI.UILoadingListener newUILoadingListener() {
		return new ControllerUILoadingListener() {
			
			@Override
			public void onUILoaded(AbstractDocumentEditorUI contentDesignerEditorUI) {
				super.onUILoaded(contentDesignerEditorUI);
				mTextInsertionChecker.setOptions(ContentDesignerPlugin.getDefault().getTextInsertionCheckOption());
			}
		};
	}

	/**
	 * Does nothing outside script editing mode. The collected force-load context is pushed so the
	 * single deferred instantiation also loads the references gathered while editing, popped in
	 * finally even if instantiation fails, and only then the document is reformatted, the
	 * structure tree reloaded and the context discarded.
	 */
	public void finishScriptEditation() {
		if(mScriptEdited) {
			mScriptEdited = false;
			ContextRegistry.getInstance().push(ForceLoadReferenceResourcesContext.class, mScriptEditedForceContext);
			try {
				mContentDesigner.instantiate(getRoot());
			} finally {
				ContextRegistry.getInstance().pop(ForceLoadReferenceResourcesContext.class);
			}
			reformatDocument();
			mContentDesigner.getDesignerPage().reloadStructureTree(null);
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
	
	/**
	 * Requires a content designer with a designer page; the root is the element behind the page's
	 * root object, not necessarily the document.
	 */
	protected Element getRoot() {
		return mContentDesigner.getDesignerPage().getRootObject().getElement();
	}
	
	/**
	 * Does nothing for a null or empty list. The caret goes into the first element, climbing out
	 * of span items and columns because neither can hold the caret; for example a Text inside a
	 * Marker inside a Span climbs to the Span.
	 */
	public void selectElements(List<Element> elements) {
		if(elements != null && !elements.isEmpty()) {
			// set the caret to a position which is contained by
			// one of the selected elements.
			Element element = elements.get(0);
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
				// The id is the field's generated id, a dot, and the current part instance's
				// generated id, such as "42.7"; getFieldSelectionHandler splits it at the first
				// dot to find the element again.
				String id = Long.toString(((AbstractInlineField) element).getGeneratedId()) + "." + getCurrentInstance().getGeneratedId();
				contentDesignerEditor.getContentRenderer().focusInlineField(id);
			}
			// highlight
			highlightElements(elements, true);
			
			// hide caret if not hooked into editor but structure viewer.
			ContentDesignerEditorContentRenderer editor = (ContentDesignerEditorContentRenderer) mRenderer;
			// When focus is in the structure tree rather than the editor, the caret is hidden and
			// focus-lost listeners are notified, so the editor does not show a blinking caret it
			// does not own.
			if(!editor.hasFocus()) {
				getCaret().setHidden(true);
				fireEditorFocusLost();
			}
		}
	}

	@Override
	protected void reinstantiateDocument(InstantiateVisitor.Change change) {
		// Force-visibility positions of the test case manager are refreshed before anything else,
		// including the early return in script editing mode.
		getContentDesigner().getDesignerPage().getTestCaseManager().updateForceVisibilityPositions();
        
        // are we in script editing mode?
		if(isScriptEdited()) {
			// just store the ForceLoadReferenceResourceContext which may 
			// have been changed for force loading particular reference resources 
			ForceLoadReferenceResourcesContext forceLoadReferenceResourcesContext = (ForceLoadReferenceResourcesContext) ContextRegistry.getInstance()
				.get(ForceLoadReferenceResourcesContext.class);
			// The registry may hold a context that was set up to force loading particular
			// references; it is merged into the stored one so finishScriptEditation can apply it
			// later.
			if(forceLoadReferenceResourcesContext != null) {
				mScriptEditedForceContext.add(forceLoadReferenceResourcesContext);
			}
			return;
		}
		
		// Four contexts are pushed for the base instantiation: the instantiate exception handler
		// initialised for the current template file, the resource loader context, the style
		// collection load handler and the design mode listener; they are popped in reverse order
		// in finally.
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
			contextRegistry.pop(DesignModeContext.class);
			contextRegistry.pop(StyleCollectionLoadHandlerContext.class);
			contextRegistry.pop(ResourceLoaderContext.class);
			contextRegistry.pop(ContextExceptionHandler.class);
			// Errors are handed to the designer even when the base instantiation throws, because
			// this runs inside the finally block after the contexts are popped.
			handleErrors(handler);
		}
	}

	protected void executeOperationAsynch(Operation operation) {
		executeOperation(operation, false);
	}
	
	@Override
	protected void operationExecuted(Operation operation, TreePosition treePosition) {
		super.operationExecuted(operation, treePosition);
		// Every executed operation, undo and redo included, has changed the content.
		fireEditorAction(ActionCode.CONTENT_CHANGED, operation);
	}	

	@Override
	protected void doExecuteUndoRedo(final Operation operation, final boolean partially, final boolean undo) {
		// Only delegates; performUndoRedo calls this with the partial-formatting flag taken from
		// the operation.
		super.doExecuteUndoRedo(operation, partially, undo);
	}
	
	/**
	 * Unlike selectElements, the caret is placed only when selectInEditor is true, through
	 * calculateCaretPosition with -1 as the third argument; highlighting happens in either case,
	 * with or without resetting the previous highlight.
	 */
	public void selectSpanItemParentElements(List<Element> parentElements, boolean resetHighlighting, boolean selectInEditor) {
		if(parentElements != null && !parentElements.isEmpty()) {
			if(selectInEditor) {
				// set the caret to a position which is contained by
				// the first selected element.
				Element parentElement = parentElements.get(0);
				if(parentElement != null) {
					TreePosition treePosition = new TreePosition(parentElement);
					resetCaret();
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
     * Groups the selection before marking views: a Par is registered with an empty span list, a
     * Span is registered under its paragraph together with every sibling Span of the same
     * ParElement, parts and extension definitions recurse into their highlightable descendants,
     * and a Column recurses into its cells. Recursive calls pass reset false so earlier highlights
     * stay, and each call ends with its own render.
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
			// A Par already present keeps its span list, so selecting a paragraph and a span
			// inside it still highlights only the listed spans of that paragraph.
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
				// Assumes the parent content element of a span is a Par; the span is grouped under
				// that paragraph.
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
				// Selecting one span therefore highlights every span of the same ParElement, for
				// example all three spans of a paragraph element when only the middle one was
				// selected.
				for (Object child : parent.getChildren()) {
					if(child instanceof Span && !spans.contains(child)) {
						spans.add((Span)child);
					}
				}
				
				continue;
			} else if(e instanceof AbstractPart || e instanceof ExtensionDef) {
				List<Element> list = new ArrayList<Element>();
				getHighlightableChildren(e, list);
				highlightElements(list,false);
				continue;
			} else if(e instanceof Column) {
				// mark all cells of this column
				Column column = (Column) e;
				// The column's parent must be the Table; ElementFinder collects the cells at this
				// column's index, across the table's rows.
				Table table = (Table) column.getParent();
				List<Cell> cells = ElementFinder.getCellsByColumnIndex(table, column.getIndex());
				// keep highlight info
				highlightElements(cells, false);
				
				continue;
			}
		    // highlight non-span
			if (isHighlightableElement(e)) {
				// Only elements whose exact class is in HIGHLIGHTABLE_ELEMENT_TYPES reach the
				// renderer here; every view of the element is activated, since one element can be
				// laid out as several views, for instance across pages.
				List<? extends ParentedView> views = getElementViews(e);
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
	    
		renderDocument(null, false);
	}

	/**
	 * Depth-first: a highlightable child is added and its subtree is not visited; other children
	 * are searched further down. Results go into the supplied list, which is what the caller uses.
	 */
	private List<Element> getHighlightableChildren(Element parent, List<Element> list) {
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
		return null;
	}

	private boolean isHighlightableElement(Element e) {
		if(e != null && HIGHLIGHTABLE_ELEMENT_TYPES.contains(e.getClass())) {
			return true;
		}
		return false;
	}

	/**
	 * Every ParView of the paragraph is activated. When some of the selected span views lie inside
	 * that ParView, every other SpanView in it is marked inactive so only the selected spans stand
	 * out; with an empty span list, as for a whole selected Par, no span is dimmed.
	 */
	private void highlightParagraph(Par par, List<Span> spans) {
		List<? extends ParentedView> parViews = getElementViews((Element) par);
		List<ParentedView> spanViews = new ArrayList<>();
		for(Span s : spans) {
			spanViews.addAll(getSpanViews(s));
		}
		ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer) mRenderer;
		for (ParentedView v : parViews) {
			if (v instanceof ParView) {
				ParView parView = (ParView)v;
				renderer.addActiveElement(parView);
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

	/**
	 * Returns the subset of span views located inside the given paragraph view, keeping their
	 * order; the list is empty, never null.
	 */
	private List<ParentedView> getHighlightedSpanViews(ParView parent, List<ParentedView> spanViews) {
		List<ParentedView> result = new ArrayList<>();
		for(ParentedView v : spanViews) {
			if(isChildOf(parent, v)) {
				result.add(v);
			}
		}
		return result;
	}

	/**
	 * Walks the parent chain starting at the child's parent, so a view is not its own child;
	 * comparison uses equals.
	 */
	private boolean isChildOf(ParView parent, ParentedView child) {
		for (ParentedView p = child.getParent(); p != null; p = p.getParent() ) {
			if(p.equals(parent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the renderer's active and inactive marks; the next render shows no highlight.
	 */
	private void resetHighlighting() {
		ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer) mRenderer;
		renderer.clear();
	}

	@Override
	public void executeOperation(Operation operation) {
		// store the caret position info before caret position aware operations
		boolean caretPositionAwareOperation = isCaretPositionAwareOperation(operation);
		// The snapshot is taken before the operation so applyCaretPositionInfo can later find the
		// same place even when the operation adds or removes part instances; a snapshot already
		// stored is kept.
		if(caretPositionAwareOperation) {
			storeCaretPositionInfo();
		}
		super.executeOperation(operation);
		// The designer page is updated after every operation executed through this method.
		getContentDesigner().getDesignerPage().update();
	}

	public void setShowElementOutline(boolean value) {
		ContentDesignerEditorContentRenderer contentRenderer = (ContentDesignerEditorContentRenderer) mRenderer;
		contentRenderer.setShowElementOutline(value);
	}

	/**
	 * Returns false and changes nothing for a null or empty list, when no common parent exists,
	 * when a part selector is requested but an element is not a PartSelectorChild, or when no part
	 * or selector can be built; otherwise the wrap runs as one operation and true is returned.
	 */
	public boolean wrapElements(List<Element> elements, AbstractPartObject.PartObjectType partObjectType) throws OperationFailedException {
		if(elements != null && !elements.isEmpty()) {
			
			// build the common parent
			AbstractElement commonParent = (AbstractElement) StructureTreeUtils.getCommonParentElement(elements, true);
			if(commonParent == null) {
				return false;
			}
			
			if(AbstractPartObject.PartObjectType.PART_SELECTOR.equals(partObjectType)) {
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
		return true;
	}

	private static volatile int[] $SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode;

	/**
	 * The builder class is derived from the parent's element type, so the new part fits that
	 * parent. ELSE sets the visibility condition to "else" and SWITCH_ELSE sets the case script to
	 * "else"; other types build a plain part. Returns null when the built instance is not a Part.
	 */
	protected Part buildPart(Element parentElement, AbstractPartObject.PartObjectType type) {
		AbstractElement.Builder<?, ?, ?>  builder = ContentDesignerDOMUtils.createElementBuilder(TonicDOMUtils.findPartElementClass((AbstractElement) parentElement));
		if (AbstractPartObject.PartObjectType.ELSE.equals(type)) {
			((Part.Builder)builder).setVisibleIf("else");
		}
		if (AbstractPartObject.PartObjectType.SWITCH_ELSE.equals(type)) {
			((Part.Builder)builder).setCase(Script.fromString("else"));
		}
		builder.build();
		Object part = builder.getBuiltInstance();
		return part instanceof Part ? (Part) part : null;
	}
	
	/**
	 * Same pattern as buildPart for a part selector; returns null when the built instance is not a
	 * PartSelector.
	 */
	protected PartSelector buildPartSelector(Element parentElement) {
		AbstractElement.Builder<?, ?, ?>  builder = ContentDesignerDOMUtils.createElementBuilder(TonicDOMUtils.findPartSelectorClass((AbstractElement) parentElement));
		builder.build();
		Object part = builder.getBuiltInstance();
		return part instanceof PartSelector ? (PartSelector) part : null;
	}
	/**
	 * A table selection is judged by its selected cells, any other selection by its spans;
	 * wrapping is possible when these share a common parent.
	 */
	public boolean canWrapTextSelection() {
		TextSelectionHandler textSelectionHandler = getTextSelectionHandler();
		TextSelection textSelection = textSelectionHandler.getTextSelection();
		Document document = getDocument();
		if (textSelection.isTableSelection(document)) {
			List<Cell> selectedCells = textSelection.getSelectedCells(document);
			Element parentElement = StructureTreeUtils.getCommonParentElement(selectedCells, true);
			return parentElement != null;
		}
		List<Span> spansInSelection = textSelectionHandler.getSelectedSpans(textSelection);
		Element parentElement = StructureTreeUtils.getCommonParentElement(spansInSelection, true);
		return parentElement != null;
	}

	/**
	 * Wraps the spans in the current text selection into a part.
	 * @param type the type of part to add
	 * @throws OperationFailedException if the operation fails
	 */
	public void wrapTextSelection(AbstractPartObject.PartObjectType type) throws OperationFailedException {
		wrapTextSelection(getTextSelectionHandler().getTextSelection(), type, true);
	}
	
	/**
	 * Builds one undoable step from two pieces: the first half prepares the structure (splitting
	 * text at the selection edges, or an empty operation for a table selection) and the second
	 * wraps the resulting spans or cells into a new part. Both are executed directly on the
	 * document, recorded with addExecutedOperation and finished with finishOperation; listeners
	 * get before and after events even when an exception is thrown.
	 */
	public void wrapTextSelection(TextSelection textSelection, AbstractPartObject.PartObjectType type, boolean setNewTextSelection) throws OperationFailedException {
		Document document = getDocument();
		fireBeforeOperationExecute();
		try {
			TextSelection textSel = textSelection;
			ComplexOperation complexOperation;
			List<? extends Element> spansInSelection = null;
			if (textSel.isTableSelection(document)) {
				complexOperation = new ComplexOperation(false, textSel, textSel);
				complexOperation.execute(document); // create structure for finding spans to add
				spansInSelection = textSel.getSelectedCells(document);
			}
			else {
				// splitText splits spans at the selection borders so the selection covers whole
				// spans, and returns its updated selection, which is then used to find those
				// spans.
				Operation operation = getElementOperator().splitText(textSel);
				complexOperation = (ComplexOperation) operation;
				textSel = complexOperation.getTextSelection();
				spansInSelection = getTextSelectionHandler().getSelectedSpans(textSel);
			}
			// Nothing is recorded when the elements have no common parent or when no part can be
			// built for that parent.
			Element parentElement = StructureTreeUtils.getCommonParentElement(spansInSelection, true);
			if (parentElement != null) {
				Part part = buildPart(parentElement, type);
				if (part != null) {
					Operation operation = new WrapElementsWPartOperation(spansInSelection, (AbstractElement)parentElement, part, type, getElementOperator());
					operation.execute(document); // create the structure
					complexOperation.addOperation(operation);
					TreePosition treePosition = new TreePosition(part);
					// Split and wrap are registered together, with the new part's position as tree
					// position, so one undo reverts both.
					addExecutedOperation(complexOperation, treePosition, false, true);
					if (setNewTextSelection) {
						// The new selection spans the wrapped elements and must be set on the
						// operation before finishOperation uses it.
						TextSelection newTextSelection = getTextSelection(spansInSelection);
						complexOperation.setTextSelectionAfter(newTextSelection);
					}
					finishOperation(complexOperation, treePosition);
				}
			}
		}
		finally {
			fireAfterOperationExecute();
		}
	}
	
	@Override
	public boolean handleInsertion(Object insertionObject, ComplexOperation parentOperation, boolean setSelection,
			TreePosition inheritStylePosition) throws OperationFailedException {
		return super.handleInsertion(insertionObject, parentOperation, setSelection, inheritStylePosition);
	}
	
	/**
	 * Try to fill all empty regions that are in the given root element or one of its children and if necessary redraw the document.
	 * @param root the root
	 */
	public boolean fillEmptyRegions(Element root, boolean resetMapAdapterInstances) {
		// Model references other than document part references are not filled, and without a
		// document nothing can be done; both cases return false.
		if (root instanceof PartRef && !(root instanceof DocumentPartRef)) {
			return false;
		}
		if (getDocument() == null) {
			return false;
		}
		// Caret info is restored only when this call stored it, so an outer caller that already
		// holds a snapshot keeps control of restoring it.
		boolean storedCaretPosition = storeCaretPositionInfo();
		try {
			// Previously created temporary regions are removed first so that regions are recreated
			// from the current layout rather than added on top of old ones.
			boolean removedTemporaryRegions = removeTemporaryRegions();
		    boolean regionsCreated = mTemporaryRegionContainers.fillEmptyRegions(root, getDocumentView(), mContentDesigner.getDesignerPage().isDesignModeEnabled());
		    if (regionsCreated) {
		    	// Expression value caches are cleared before the reformat so the new regions are
		    	// evaluated freshly.
		    	root.getRoot().getRootPartInstance().clearExpressionValuesCaches(true);
		        reformatDocument(resetMapAdapterInstances);
				getContentDesigner().getDesignerPage().reloadStructureTree(null);
		    }
		    // True when anything changed, for example false plus true after first removing nothing
		    // and then creating regions.
		    return removedTemporaryRegions || regionsCreated;
		}
		finally {
			if (storedCaretPosition) {
				applyCaretPositionInfo();
			}
		}
	}
	
	/**
	 * Remove all regions that were created to display missing region containers.
	 */
	private boolean removeTemporaryRegions() {
		// Reformat and structure tree reload happen only when temporary regions existed, so
		// calling this on a clean document costs nothing.
		if (!mTemporaryRegionContainers.isEmpty()) {
			mTemporaryRegionContainers.removeTemporaryRegionContainers();
			reformatDocument();
			getContentDesigner().getDesignerPage().reloadStructureTree(null);
			return true;
		}
		return false;
	}
	
	/**
	 * Without a region view the whole document is filled; otherwise only the container enclosing
	 * the clicked view is filled. The structure tree is reloaded in both cases.
	 */
	protected void handleUneditableRegion(RegionView regionView, ParentedView clickedObject) {
		if (regionView == null) {
			fillEmptyRegions((Element) mDocument, false);
		}
		else {
			ContainerView containerView = (ContainerView) ViewFinder.getParentView(clickedObject, ContainerView.class);
			AbstractContainer container = (AbstractContainer) getElementFromView(containerView);
			fillEmptyContainer(container);
		}
		getContentDesigner().getDesignerPage().reloadStructureTree(null);
	}

	@Override
	public void performAction(ActionCode action, Object value) throws OperationFailedException {
		super.performAction(action, value);
	}

	@Override
	public void performAction(ActionCode action, Object value, boolean checkEnabled) throws OperationFailedException {
		// With checkEnabled set, a disabled action returns silently before any context is pushed.
		if (checkEnabled) {
			if (!isActionEnabled(action, value)) {
				return;
			}
		}
		// The format exception handler is active for the whole action, since many actions
		// reformat, and is popped in finally.
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, mFormatExceptionHandler);
		try {
			switch (action) {
				case TOGGLE_RESPONSIVE_PAGE_MODE:
					super.performAction(action, value, checkEnabled);
					// The base call toggles the mode first, so this reads the new state: turning
					// responsive mode on fills empty regions with a reset, turning it off drops
					// the temporary containers and reloads the tree from the root.
					if (mFormatterConfiguration.isResponsivePageMode()) {
						fillEmptyRegions((Element) getDocument(), true);
					}
					else {
						mTemporaryRegionContainers.removeTemporaryRegionContainers();
						getContentDesigner().getDesignerPage().reloadStructureTree(getRoot());
					}
					break;
				case FOCUS_PROPERTY_AREA:
				case FOCUS_PARAGRAPH_STYLE:
					// The property sheet is activated before listeners are told, so they find the
					// view open.
					activatePropertyView();
					fireEditorAction(action, value);
					break;

				case SHOW_SPECIAL_CHARACTERS:
					super.performAction(action, value, checkEnabled);
					// handle whitespace characters
					ContentDesignerSourceEditor sourceEditor = mContentDesigner.getSourceEditor();
					// The value must be a Boolean; the source editor's whitespace display follows
					// the same setting as the editor.
					sourceEditor.showWhitespaceCharacters((Boolean) value);
					break;
				case SHOW_INSERT_DATA_MODEL_NODE_POPUP:
					// Only listeners are notified; the base class does not handle this action
					// here.
					fireEditorAction(action, value);
					break;
				default:
					super.performAction(action, value, checkEnabled);
					break;
			}
		}
		finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
	}

	public PropertySheet activatePropertyView() {
		// Activates the standard Eclipse Properties view by its id and casts the result to
		// PropertySheet.
		return (PropertySheet) EclipseUtils.activateView("org.eclipse.ui.views.PropertySheet", true);
	}

	@Override
	public void reformatDocument(boolean resetMapAdapters) {
		// Formatting is set up before the try, so finishFormatting in finally always pops what was
		// pushed here.
		setupFormatting(false);
		boolean caretSet = false;
		try {
			// While the designer page reports an operation in progress, no caret snapshot is taken
			// here; otherwise the caret is stored and restored around the full reformat.
			if (!getContentDesigner().getDesignerPage().isOperationInProgress()) {
				caretSet = storeCaretPositionInfo();
			}
			super.reformatDocument(resetMapAdapters);
		} finally {
			if (caretSet) {
				applyCaretPositionInfo();
			}
			// A full reformat always reports its errors.
			finishFormatting(true);
		}
	}

	@Override
	protected void reformatDocumentPartially(TreePosition position, boolean resetMapAdapters)
			throws UnsupportedPartialFormattingException {
		// hasFatalErrors starts as true so that any failure other than unsupported partial
		// formatting still reports errors in finishFormatting.
		setupFormatting(true);
		boolean hasFatalErrors = true;
		try {
			super.reformatDocumentPartially(position, resetMapAdapters);
		} catch (UnsupportedPartialFormattingException e) {
			// Unsupported partial formatting is rethrown to the caller, but its errors are not
			// reported here.
			hasFatalErrors = false; // partial formatting not supported not a fatal error
			throw e;
		} finally {
			finishFormatting(hasFatalErrors);
		}
	}

	public void reformatDocument() {
		reformatDocument(false);
	}

	private void setupFormatting(boolean isPartial) {
		mFormattingInProgress = true;
		// With view recycling, the errors of the previous pass are handed to the formatter
		// listener before init resets the handler, so views carrying known errors can be reused.
		if (mViewRecycling) {
			mFormatterListener.setFormattingErrorsToReuse((List) mFormatExceptionHandler.getAllExceptions());
		}
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, mFormatExceptionHandler);
		// The second argument is true for a full pass and false for a partial one.
		mFormatExceptionHandler.init(getCurrentTemplateFile(), !isPartial);
		FontMetricsManager fontManager = (FontMetricsManager) getFormatterFactory().getFontMetricsManager();
		// Missing fonts are reset so that each pass reports only the fonts missing in that pass.
		fontManager.resetMissingFonts();

		// Pushed here and popped in finishFormatting, so both calls must stay paired.
		mContentDesigner.pushMomsContext();
	}

	/**
	 * Overridden with an empty body, so calls to this check have no effect in the designer.
	 */
	protected void checkFormattingSuccessful(ContextExceptionCollector formatExceptionHandler) {
	}

	/**
	 * Overridden with an empty body, like checkFormattingSuccessful.
	 */
	protected void checkPartialFormattingSuccessful(DocumentView originalFormattedDoc, ContextExceptionCollector exceptionHandler, List<String> currentErrorIds) {
	}

	/**
	 * Acts only when the format handler holds fatal errors: it reverts the current operation,
	 * which reformats and replaces the handler's previous errors, so a copy is taken first and put
	 * back afterwards. Returns null when there are no fatal errors or the revert itself failed, in
	 * which case the failure goes to handleException.
	 */
	protected UndoManager.OperationInfo handleUnsuccessfulFormatting(ContextExceptionCollector formatExceptionHandler, boolean isPartial) {
		if (mFormatExceptionHandler.hasFatalErrors()) {
			List<TonicErrorMarkerInfo> oldErrors = new ArrayList<TonicErrorMarkerInfo>(mFormatExceptionHandler.getPreviousErrors());
			try {
				UndoManager.OperationInfo result = revertCurrentOperation(isPartial);
				mFormatExceptionHandler.setPreviousErrors(oldErrors);
				return result;
			}
			catch (OperationFailedException | UnsupportedPartialFormattingException e) {
				handleException(e, mFormatExceptionHandler);
			}
		}
		return null;
	}

	private void finishFormatting(boolean hasFatalErrors) {
		// Pops in the reverse order of setupFormatting; the flag is cleared last so the responsive
		// handler does not start a reformat while errors are still being handled.
		ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		if (hasFatalErrors) {
			handleErrors(mFormatExceptionHandler);
		}
		mContentDesigner.popMomsContext();
		mFormattingInProgress = false;
	}
	
	protected boolean hasPendingFormatterRequests() {
		// Reports no pending formatter requests.
		return false;
	}

	/**
	 * A DataChangeOperation remembers whether it was formatted partially, so its undo or redo can
	 * use the same mode; any other operation passes false.
	 */
	public void performUndoRedo(Operation operation, boolean undo) {
		boolean formattedPartially = false;
		if (operation instanceof DataChangeOperation) {
			DataChangeOperation dcOperation = (DataChangeOperation) operation;
			formattedPartially = dcOperation.isFormattedPartially();
		}
		doExecuteUndoRedo(operation, formattedPartially, undo);
	}

	@Override
	protected Span findFirstSpanStartingAt(TreePosition startPosition, Element rootPart) {
		TreePosition docPosition = new TreePosition((Element) mDocument);
		// When the start position lies above the document, for example at the root part, the
		// search starts at the document element instead.
		if (startPosition.isInParentTreeOf(docPosition)) {
			return ElementFinder.findFirstSpanStartingAt((Element) mDocument);
		}
		return super.findFirstSpanStartingAt(startPosition, rootPart);
	}
	
	public void switchContainer(AbstractSectionContainer sectionContainer, Class newContainerType) throws OperationFailedException {
		// A fresh ElementOperator bound to the current document is used here rather than
		// getElementOperator().
		ElementOperator elementOperator = new ElementOperator(mDocument);
		try {
			SwitchContainerOperation switchContainerOperation = new SwitchContainerOperation(sectionContainer, elementOperator, newContainerType);
			executeOperation(switchContainerOperation);
		} catch (OperationFailedException e) {
			throw e;
		}
	}

	/**
	 * Returns null when there is no caret or when the caret's element is not a Span.
	 */
	public Span getSpanAtCaretPosition() {
		TreePosition currentPosition = getCaretPosition();
		if (currentPosition != null) {
			Element elem = currentPosition.resolve((Element)mDocument);
			if (elem instanceof Span) {
				return (Span) elem;
			}
		}
		return null;
		
	}
	
	/**
	 * Paths are taken in the order of the given objects and inserted through insertDataNodePaths.
	 */
	public void insertDataObjects(List<AbstractDataNodeObject> objects, boolean intoLoop) throws OperationFailedException {
		List<String> paths = new ArrayList<String>();
		for (AbstractDataNodeObject object : objects) {
			paths.add(object.getPath());
		}
		insertDataNodePaths(paths, intoLoop);
	}
	
	public void insertDataNodePaths(List<String> dataNodePaths, boolean intoLoop) throws OperationFailedException {
		insertDataNodePaths(dataNodePaths, null, intoLoop);
	}

	/**
	 * Builds a table with one column per data node, a header row of node names, a TablePart
	 * repeated by a ForEach over the multiple parent's definition path with one body row, and a
	 * footer row. For nodes "amount" (NUMBER) and "name" the body has data cells, the first
	 * wrapped in a marker, and the footer sums "amount" and leaves "name" empty. The table is
	 * inserted with selection.
	 */
	public void insertDynamicTable(AbstractDataNodeObject multipleParent, List<AbstractDataNodeObject> objects, TableStyle style) throws OperationFailedException {
		Table.Builder tb = Table.builder(null);
		if (style != null) {
			// The style is a TableStyle whose element is the new table and whose parent is the
			// chosen style, so the table uses a style derived from that choice.
			TableStyle.Builder tsb = (TableStyle.Builder) ((TableStyle.Builder) TableStyle.builder().setElement((Table) tb.getBuiltInstance())).setParent((Style) style);
			Style newStyle = (Style) tsb.build();
			tb.setStyle(newStyle);
		}
		Table table = (Table) tb.getBuiltInstance();

		createDynamicTableColumns(objects, tb, table);

		createDynamicTableHeaders(objects, table, multipleParent);
		TablePart.Builder tpb = TablePart.builder(table);
		// The ForEach script is the definition path of the multiple parent with no parent scope,
		// so the body row repeats once per item of that node.
		tpb.setForEach((ForEach) ForEach.builder().setScript(multipleParent.getDefinitionPath(null)).build());
		Row.Builder rb = Row.builder((TableElement) tpb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeObject object : objects) {
			createTableCell(row, object, multipleParent);
		}

		createDynamicTableFooters(objects, table, multipleParent);
		
		handleInsertion(tb.build(), null, true);
	}

	/**
	 * Same structure as the list-based overload, built from the children of a dialog object
	 * container.
	 */
	public void insertDynamicTable(AbstractDataNodeDialogObject multipleParent, DataNodeDialogObjectContainer objectContainer, TableStyle style) throws OperationFailedException {
		Table.Builder tb = Table.builder(null);
		if (style != null) {
			TableStyle.Builder tsb = (TableStyle.Builder) ((TableStyle.Builder) TableStyle.builder().setElement((Table) tb.getBuiltInstance())).setParent((Style) style);
			Style newStyle = (Style) tsb.build();
			tb.setStyle(newStyle);
		}
		Table table = (Table) tb.getBuiltInstance();

		createDynamicTableColumns(objectContainer, tb, table);

		createDynamicTableHeaders(objectContainer, table, multipleParent);
		TablePart.Builder tpb = TablePart.builder(table);
		tpb.setForEach((ForEach) ForEach.builder().setScript(multipleParent.getDefinitionPath(null)).build());
		Row.Builder rb = Row.builder((TableElement) tpb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeDialogObject object : objectContainer.getChildren()) {
			createTableCell(row, object, multipleParent);
		}

		createDynamicTableFooters(objectContainer, table, multipleParent);

		handleInsertion(tb.build(), null, true);
	}

	/**
	 * One header row; each cell holds a Text with the node's name, in the order of the objects.
	 */
	protected void createDynamicTableHeaders(List<AbstractDataNodeObject> objects, Table table, AbstractDataNodeObject multipleParent) {
		TableHeader.Builder thb = TableHeader.builder(table);
		Row.Builder rb = Row.builder((TableElement) thb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeObject object : objects) {
			Span span = createCell(row);
			Text.Builder textBuilder = Text.builder(span);
			textBuilder.setText(object.getName());
			textBuilder.build();
		}
	}

	protected void createDynamicTableHeaders(DataNodeDialogObjectContainer objectContainer, Table table, AbstractDataNodeDialogObject multipleParent) {
		TableHeader.Builder thb = TableHeader.builder(table);
		Row.Builder rb = Row.builder((TableElement) thb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeDialogObject object : objectContainer.getChildren()) {
			Span span = createCell(row);
			Text.Builder textBuilder = Text.builder(span);
			textBuilder.setText(object.getName());
			textBuilder.build();
		}
	}

   /**
    * Creates the table footer rows for a DynamicTable
    */
   protected void createDynamicTableFooters(List<AbstractDataNodeObject> children, Table table,
         AbstractDataNodeObject parent)
   {
      // One footer row with one cell per node: a NUMBER node gets a marker reference that sums
      // every earlier occurrence of the same-named marker within the table, other nodes get an
      // empty Text.
      TableFooter.Builder tfb = TableFooter.builder(table);
      Row.Builder rb = Row.builder(tfb.build());
      Row row = rb.build();

      for (AbstractDataNodeObject child : children)
      {
         Span span = createCell(row);

         AbstractDataNodeDef definition = child.getDataNode().getDefinition();
         if (DataType.NUMBER.equals(definition.getDataType()))
         {
            // Create marker with sum operation
            MarkerRef.Builder mrBuilder = MarkerRef.builder(span);
            // The name matches the Marker created in createTableCell for the same node and parent,
            // which is what the sum refers to.
            mrBuilder.setName(getMarkerName(child, parent));
            mrBuilder.setDataType(definition.getDataType());
            mrBuilder.setOccurrence(MarkerOccurrence.ALL_BEFORE);
            mrBuilder.setScope(MarkerScope.TABLE);
            mrBuilder.setOperation(MarkerOperation.SUM);
            mrBuilder.build();
         }
         else
         {
            // Create empty text
            Text.Builder textBuilder = Text.builder(span);
            textBuilder.build();
         }
      }
   }

   /**
    * Creates the table footer rows for a DynamicTable
    */
   protected void createDynamicTableFooters(DataNodeDialogObjectContainer container, Table table,
         AbstractDataNodeDialogObject parent)
   {
      // Same footer logic as the list-based overload, reading the data type from the dialog object
      // itself.
      TableFooter.Builder tfb = TableFooter.builder(table);
      Row.Builder rb = Row.builder(tfb.build());
      Row row = rb.build();

      for (AbstractDataNodeDialogObject child : container.getChildren())
      {
         Span span = createCell(row);
         if (DataType.NUMBER.equals(child.getDataType()))
         {
            // Create marker with sum operation
            MarkerRef.Builder mrBuilder = MarkerRef.builder(span);
            mrBuilder.setName(getMarkerName(child, parent));
            mrBuilder.setDataType(child.getDataType());
            mrBuilder.setOccurrence(MarkerOccurrence.ALL_BEFORE);
            mrBuilder.setScope(MarkerScope.TABLE);
            mrBuilder.setOperation(MarkerOperation.SUM);
            mrBuilder.build();
         }
         else
         {
            // Create empty text
            Text.Builder textBuilder = Text.builder(span);
            textBuilder.build();
         }
      }
   }

   /**
    * Creates the table columns of a DynamicTable
    */
   protected void createDynamicTableColumns(List<AbstractDataNodeObject> children, Table.Builder tb, Table table)
   {
      // Each column id is the node name, so two nodes with the same name produce two columns with
      // the same id.
      for (AbstractDataNodeObject child : children)
      {
         Column.Builder cb = Column.builder(table);
         cb.setId(child.getName());
         tb.addColumn(cb.build());
      }
   }

   /**
    * Creates the table columns of a DynamicTable
    */
   protected void createDynamicTableColumns(DataNodeDialogObjectContainer container, Table.Builder tb, Table table)
   {
      for (AbstractDataNodeDialogObject child : container.getChildren())
      {
         Column.Builder cb = Column.builder(table);
         cb.setId(child.getName());
         tb.addColumn(cb.build());
      }
   }

   /**
    * Creates a cell in the given row of a table.
    * @return the span inside the new cell
    */
   protected Span createCell(Row row)
   {
      // Builds the chain cell, container, paragraph, span and returns the span, since cell content
      // is placed into a span.
      Cell.Builder cellBuilder = Cell.builder(row);
      Container.Builder containerBuilder = Container.builder(cellBuilder.build());
      Par.Builder parBuilder = Par.builder(containerBuilder.build());
      Span.Builder spanBuilder = Span.builder(parBuilder.build());
      return spanBuilder.build();
   }

   /**
    * Creates a table cell referencing the data definition of the specified node
    * @param row the table row to add the cell to
    * @param construct the data definition construct with data type NUMBER or other
    * @param parent the construct parent scope, or null
    */
   protected void createTableCell(Row row, AbstractDataNodeObject construct, AbstractDataNodeObject parent)
   {
      // For a NUMBER node the data item is wrapped in a Marker named after the node, so the
      // footer's marker reference can sum it; the data expression is the node's definition path
      // relative to the parent.
      SpanItemParent spanItemParent = createCell(row);

      AbstractDataNodeDef definition = construct.getDataNode().getDefinition();
      if (DataType.NUMBER.equals(definition.getDataType()))
      {
         // Assign marker to cell content
         Marker.Builder mb = Marker.builder(spanItemParent);
         String markerName = getMarkerName(construct, parent);
         mb.setName(markerName);
         spanItemParent = mb.build();
      }
      Data.Builder dataBuilder = Data.builder(spanItemParent);
      dataBuilder.setExpression(construct.getDefinitionPath(parent));
      dataBuilder.build();
   }


   /**
    * Creates a table cell referencing the data definition of the specified node
    * @param row the table row to add the cell to
    * @param construct the data definition construct with data type NUMBER or other
    * @param parent the construct parent scope, or null
    */
   protected void createTableCell(Row row, AbstractDataNodeDialogObject construct, AbstractDataNodeDialogObject parent)
   {
      // Dialog-object variant of createTableCell with the same marker rule.
      SpanItemParent spanItemParent = createCell(row);

      if (DataType.NUMBER.equals(construct.getDataType()))
      {
         // Assign marker to cell content
         Marker.Builder mb = Marker.builder(spanItemParent);
         String markerName = getMarkerName(construct, parent);
         mb.setName(markerName);
         spanItemParent = mb.build();
      }
      Data.Builder dataBuilder = Data.builder(spanItemParent);
      dataBuilder.setExpression(construct.getDefinitionPath(parent));
      dataBuilder.build();
   }

   /**
    * Strips one leading "$" from the definition path, so "$amount" becomes "amount"; a path
    * without it is returned unchanged.
    */
   private String getMarkerName(AbstractDataNodeObject definition, AbstractDataNodeObject parent)
   {
      String expr = definition.getDefinitionPath(parent);
      // strip leading "$"
      return expr.startsWith("$") ? expr.substring(1) : expr;
   }

   private String getMarkerName(AbstractDataNodeDialogObject definition, AbstractDataNodeDialogObject parent)
   {
      String expr = definition.getDefinitionPath(parent);
      // strip leading "$"
      return expr.startsWith("$") ? expr.substring(1) : expr;
   }

   private boolean isCaretPositionAwareOperation(Operation operation)
   {
      // Decorators are unwrapped first; data value changes, part modifications, multi-value item
      // operations and data definition operations count as caret-aware, and a PropertyOperation is
      // judged by the operation it wraps.
      operation = AbstractOperationDecorator.getBaseOperation(operation);
      if (operation instanceof DataNodeValueChangeOperation || isPartModificationOperation(operation)
            || operation instanceof AbstractMultiValueNodeItemOperation
            || operation instanceof Part.IDataDefinitionOperation)
      {
         return true;
      }
      if (operation instanceof PropertyOperation)
      {
         return isCaretPositionAwareOperation(((PropertyOperation)operation).getWrapped());
      }
      return false;
   }

   private boolean isPartModificationOperation(Operation operation)
   {
      // Only property changes whose operation names are the part's forEach, forEach alias or
      // visibility condition count, since these can change how many part instances exist.
      return
         operation instanceof AbstractElement.SetPropertyOperation &&
         (operation.name().equals("AbstractPart.ForEach") ||
         operation.name().equals("AbstractPart.ForEachAlias") ||
         operation.name().equals("AbstractPart.VisibleIf"));
   }

   /**
    * Stores a copy of the current caret position information, unless one is already stored.
    * The caret position is determined using the following priority:
    * <ol>
    * <li>The current text caret position if not null
    * <li>The currently selected element
    * </ol>
    * @return true: position info stored, false: no position to be stored
    */
   public boolean storeCaretPositionInfo()
   {
      // In doubt between editor and tree, the editor caret is used when an editor view exists and
      // the structure tree was not the last active panel, or when it was but nothing is selected
      // there; otherwise the element of the selected tree object is used. Nothing is stored and
      // false is returned without a current part instance or without a position.
      if (mCaretPositionInfo == null)
      {
         AbstractPartInstance instance = getCurrentInstance();
         TreePosition position = null;
         ContentDesignerPage page = getContentDesigner().getDesignerPage();
         ContentDesignerPage.ContextType contextType = page.getContextType();
         ContentDesignerPage.PagePanel lastActivePagePanel = page.getLastActivePagePanel();
         ContentView currentView = getCurrentView();
         boolean editorPosition =
            (currentView != null && lastActivePagePanel != ContentDesignerPage.PagePanel.STRUCTURE_TREE);
         if (!editorPosition && lastActivePagePanel == ContentDesignerPage.PagePanel.STRUCTURE_TREE)
         {
            // Nothing selected in the structure tree, but an editor view exists:
            // use the editor caret position
            AbstractObject selectedObject = page.getSelectedObject();
            if (selectedObject == null && currentView != null)
            {
               editorPosition = true;
            }
         }
         if (editorPosition)
         {
            position = getCaretPosition();
            contextType = ContentDesignerPage.ContextType.EDITOR;
         }
         else
         {
            AbstractObject selectedObject = page.getSelectedObject();
            Object object = selectedObject != null ? selectedObject.getElement() : null;
            if (object instanceof Element)
            {
               position = new TreePosition((Element)object);
               contextType = ContentDesignerPage.ContextType.TREE;
            }
         }

         // The renderer's caret point is kept as a fallback: applyCaretPositionInfo clicks there
         // when the part path no longer matches.
         ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer)(Object)mRenderer;
         if (instance != null && position != null)
         {
            Point caretPositionMpt = renderer.getCaretPositionMpt();
            mCaretPositionInfo = new CaretPositionInfo(position, instance, caretPositionMpt, contextType);
            return true;
         }
      }
      return false;
   }
   
   /**
    * Applies the caret position info stored using {@link #storeCaretPositionInfo()} and clears it.
    * The stored part path is walked to find the innermost part that is still in the document
    * and has instances:
    * <ul>
    * <li>if the whole path is still valid, the instance with the stored index is used and the
    * caret is placed at the stored element, the stored position or the first span of the part;
    * in tree context the element is selected in the structure tree instead
    * <li>otherwise a mouse click is simulated at the stored caret location
    * </ul>
    */
   public void applyCaretPositionInfo()
   {
      // Must follow a successful storeCaretPositionInfo; without stored info it does nothing. The
      // snapshot is cleared in finally, even when restoring throws, so the next store starts
      // fresh.
      if (mCaretPositionInfo != null)
      {
         try
         {
            // Locate the closest matching part instance
            List<? extends AbstractPart> parts = ElementFinder.getParts((Element)mDocument.getRoot(), true, false);
            // The stack pops the outermost part first; the loop stops at the first part no longer
            // in the document, and part and instances keep the innermost part found so far that
            // still has instances. For parts P1 containing P2 containing P3 with P3 removed, the
            // result is P2 with fullMatch false.
            Stack<Part> partPath = mCaretPositionInfo.mPartPath;
            Part part = null;
            AbstractPartInstance[] instances = null;
            boolean fullMatch = true;
            while (!partPath.isEmpty())
            {
               Part p = partPath.pop();
               if (!parts.contains(p))
               {
                  fullMatch = false;
                  break;
               }
               AbstractPartInstance[] pInstances = p.getPartInstanceIndex().getPartInstances(p);
               if (pInstances != null && pInstances.length > 0)
               {
                  part = p;
                  instances = pInstances;
               }
            }
            
            // When no part on the path still has instances, the caret is left unchanged.
            if (part != null && instances != null)
            {
               AbstractPartInstance instance = null;
               TreePosition position = null;
               Element selectedElement = null;
               // A full match restores the exact place; a partial match falls back to a simulated
               // click at the stored renderer point, letting the normal mouse handling pick the
               // nearest position.
               if (fullMatch)
               {
                  // Locate the previous selected instance
                  int instanceIndex = mCaretPositionInfo.mInstanceIndex;
                  // The stored index is clamped into range: -1 becomes 0 and an index past the end
                  // becomes the last one, so stored index 5 with 3 instances selects index 2.
                  instanceIndex = instanceIndex == -1 ? 0
                        : (instanceIndex >= instances.length ? instances.length - 1 : instanceIndex);
                  instance = instances[instanceIndex];

                  // Drop the preferred selected element if it is no longer attached to its ancestors
                  selectedElement = mCaretPositionInfo.mSelectedElement;
                  // Walks up from the stored element; if any parent no longer lists the child
                  // among its elements, the element was detached and is dropped.
                  Element parent = selectedElement != null ? selectedElement.getParent() : null; 
                  Element child = selectedElement;
                  while (parent != null)
                  {
                     int childIndex = parent.getChildElementIndex(child);
                     if (childIndex < 0)
                     {
                        selectedElement = null;
                        break;
                     }
                     child = parent;
                     parent = parent.getParent();
                  }

                  // Try to locate a matching position
                  if (selectedElement != null && selectedElement.getRoot() != null)
                  {
                     // The element is still attached, so the caret goes into it at the stored
                     // offset.
                     position = new TreePosition(selectedElement, mCaretPositionInfo.mCaretPosition.getOffset());
                  }
                  else
                  {
                     try
                     {
                        // Try to resolve the previous position within the part
                        // If this fails, select the first span within the part
                        selectedElement = mCaretPositionInfo.mCaretPosition.resolve(part);
                        // Resolving the old position within the part may fail when the structure
                        // changed; the catch then falls back to the part's first span.
                        position = mCaretPositionInfo.mCaretPosition;
                     }
                     catch (Exception e)
                     {
                        selectedElement = ElementFinder.findFirstSpan(part);
                        position = new TreePosition(selectedElement);
                     }
                  }
                  
                  if (mCaretPositionInfo.mContextType == ContentDesignerPage.ContextType.TREE)
                  {
                     // Selection context - select the element in the structure tree
                     ContentDesignerPage page = getContentDesigner().getDesignerPage();
                     // In tree context only the structure tree selection is restored; the editor
                     // caret is left as it is.
                     page.selectElement(selectedElement);
                  }
                  else
                  {
                     // Editor context
                     CaretPosition pos = calculateCaretPosition(position, true, instance);
                     // An existing text selection keeps the caret in selection mode.
                     boolean selection = getTextSelectionHandler().getTextSelection() != null;
                     setCaretPosition(pos, selection);
                  }
               }
               else
               {
                  // The part path no longer matches the document: simulate a click
                  // at the stored caret location
                  getMouseHandler().mouseClick(
                     mCaretPositionInfo.mCaretPositionMpt.getX(), mCaretPositionInfo.mCaretPositionMpt.getY(),
                     1, 1, -1);
               }
            }
         }
         finally
         {
            mCaretPositionInfo = null;
         }
      }
   }

   @Override
   public void resetCaret()
   {
      super.resetCaret();
   }

   /**
    * Override to set the caret at the first image, barcode or attachment section, if the specified
    * position has no span; the caret is not moved while a caret position info is stored
    * @param position the caret position
    * @param selection true: selection, false: no selection
    */
   @Override
   public void setCaretPosition(TreePosition position, boolean selection)
   {
      // When the resolved element has no span, the caret moves to its first image, else its first
      // barcode, else its first attachment section; with none of these the position is used
      // unchanged.
      Element element = position.resolveDefaultElement((Element)mDocument);
      Span span = ElementFinder.findFirstSpan(element, false);
      if (span == null)
      {
         // Move caret to first image if any
         Image image = ElementFinder.findFirstDomElement(element, Image.class);
         if (image != null)
         {
            position = new TreePosition(image);
         }
         else
         {
            // Move caret to the first Barcode if any
            ContentDesignerPage.Barcode barcode = ElementFinder.findFirstDomElement(element, ContentDesignerPage.Barcode.class);
            if (barcode != null)
            {
               position = new TreePosition(barcode);
            }
            else
            {
                // Move caret to the first attachment section
                AttachmentSection attachmentSection = ElementFinder.findFirstDomElement(element, AttachmentSection.class);
                if (attachmentSection != null)
                {
                    position = new TreePosition(attachmentSection);
                }
            }
         }
      }
      // While a caret snapshot is stored, caret changes through this overload are suppressed so
      // applyCaretPositionInfo decides the final position.
      if (mCaretPositionInfo == null)
      {
         super.setCaretPosition(position, selection);
      }
   }
   
   @Override
   protected TreePosition checkSpanEnd(TreePosition position, ContentView view, int offset)
   {
      ActivatedViewManager manager = mContentDesigner.getDesignerPage().
         getContentDesignerEditor().getContentRenderer().getActivatedViewManager();
      // While views are being activated, or for an empty view, the position is kept as it is.
      if (manager.checkActivating() || view.isEmpty())
      {
         return position;
      }
      else
      {
         // At offset 0 with no previous view or an empty one, there is no earlier span end to snap
         // to, so the position is kept.
         if (offset == 0)
         {
            ContentView previousView = (ContentView)ViewFinder.findNextView(view.getParent(), view, false);
            if (previousView == null || previousView.isEmpty())
            {
               return position;
            }
         }
         return super.checkSpanEnd(position, view, offset);
      }
   }

   /**
    * Finds the next content view, skipping formatter based content and empty views
    * in the line of the original view
    * @param original the original content view
    * @param next the next line? true:next, false; previous
    * @return the next available content view, or null if there is none
    */
   protected ContentView getNextAvailableContentView(ContentView original, boolean next)
   {
      // Steps left or right through content views, skipping formatter-generated content and empty
      // views on the same line; an empty view on another line is accepted. Returns null at the end
      // of the document.
      ContentView currentView = original;
      while (true)
      {
         currentView = ViewFinder.findNextContentView(currentView,
               next ? ViewFinder.Direction.RIGHT : ViewFinder.Direction.LEFT);
         if (currentView == null)
         {
            return null;
         }
         if (!currentView.isFormatterBasedContent() &&
            (!currentView.isEmpty() ||
            ViewFinder.getParentView(currentView, LineView.class) != ViewFinder.getParentView(original, LineView.class)))
         {
            break;
         }
      }
      return currentView;
   }

   /**
    * Overrides the default implementation for empty views belonging to an element, so that
    * keyboard navigation does not stop within such a view.
    * @param currentPosition the original content view
    * @param currentTextView the content view found next
    * @param currentOffset the text offset in the original view
    * @param crossLines true: stay at the offset of the original view, false: move to the next view
    * @param next true:next, false: previous
    * @return the resolved position
    */
   @Override
   protected ViewTreePosition resolveNextTextPosition(ContentView currentPosition, ContentView currentTextView,
         int currentOffset, boolean crossLines, boolean next)
   {
      // Only views that belong to a tracked element get this handling; all others use the base
      // implementation.
      ElementInfo elementInfo = getElementInfo(currentTextView);
      if (elementInfo != null)
      {
         if (currentPosition.isEmpty())
         {
            // Within the same line, stop before the last offset of the next view
            crossLines = ViewFinder.getParentView(currentTextView, LineView.class) != ViewFinder.getParentView(currentPosition, LineView.class);
            // The crossLines flag is recomputed from the real line views. Stepping back within a
            // line stops one before the end, across lines at the end: for a view of length 5, the
            // offsets are 4 and 5.
            int offset = 0;
            if (!crossLines)
            {
               offset = next ? 0 : (currentTextView.length(false) - 1);
            }
            else
            {
               offset = next ? 0 : currentTextView.length(false);
            }
            return new ViewTreePosition(currentTextView, offset);
         }
         else if (currentTextView.isEmpty())
         {
            // An empty next view is skipped across lines by staying at the current offset; on the
            // same line the caret enters the empty view.
            if (crossLines)
            {
               return new ViewTreePosition(currentPosition, currentOffset);
            }
            else
            {
               return new ViewTreePosition(currentTextView);
            }
         }
      }
      return super.resolveNextTextPosition(currentPosition, currentTextView, currentOffset, crossLines, next);
   }
   

   /**
    * Skips editor field positions in the position determined by the base implementation
    * @param position the caret position in the document view model
    * @return the corrected new position
    */
   @Override
   protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next, boolean ignoreHeadersFooters)
   {
      // The base result is corrected afterwards so the caret does not stop inside editor field
      // positions.
      position = super.getNextTextPosition(position, next, ignoreHeadersFooters);
      return skipEditorFieldPosition(position);
   }

   @Override
   protected ViewTreePosition getNextWordPosition(ViewTreePosition position, boolean next)
   {
      // Same correction as getNextTextPosition, for word-wise movement.
      position = super.getNextWordPosition(position, next);
      return skipEditorFieldPosition(position);
   }

   @Override
   public void setDefaultDocumentLanguage(Language language)
   {
      super.setDefaultDocumentLanguage(language);
   }

   /*
    * Extracts a model from the provided elements; only elements that are direct
    * children of their common parent are extracted.
    */
   public boolean extractModel(List<Element> elements, Class parentType, String modelPackage, String modelName)
         throws OperationFailedException
   {
      // Returns false without changes for a null or empty list or when no common parent exists.
      if (elements == null || elements.isEmpty())
      {
         return false;  
      }
     
      AbstractElement commonParent = (AbstractElement) StructureTreeUtils.getCommonParentElement(elements, false);
      if (commonParent == null)
      {
         return false;  
      }
      
      List<Element> invalidElements = new ArrayList<Element>();
      for (Element element : elements)
      {
         // Elements that are not direct children of the common parent are removed from the
         // caller's list itself, so the caller sees the filtered list afterwards.
         if (element.getParent() != commonParent)
         {
            invalidElements.add(element);  
         }
      }
      elements.removeAll(invalidElements);
      
      // The extraction runs as one operation through executeOperation, so it can be undone in one
      // step.
      ExtractModelOperation operation = new ExtractModelOperation(elements, commonParent, getElementOperator(), 
         parentType, modelPackage, modelName, mContentDesigner);  
      executeOperation(operation);
      return true;
   }
   
   /*
    * Extracts output settings.
    */
   public boolean extractOutputSettings(OutputSettings outputSettings, String modelPackage, String modelName)
         throws OperationFailedException
   {
      // A null argument returns false; otherwise the extraction runs as one operation and true is
      // returned.
      if (outputSettings == null)
      {
         return false;  
      }
     
      ExtractOutputSettingsOperation operation = new ExtractOutputSettingsOperation(outputSettings, modelPackage, 
            modelName, mContentDesigner);  
      executeOperation(operation);
      return true;
   }
   
   public boolean resolveModel(PartRef modelRef)
         throws OperationFailedException
   {
      if (modelRef == null)
      {
         return false;  
      }
     
      // The reference produces the resolving operation itself; running it through executeOperation
      // keeps it undoable.
      Operation operation = modelRef.resolve();
      executeOperation(operation);
      return true;
   }
   
   public String getViewHint(EditableView view)
   {
      // Only span views with span element info get a hint; any other view gets an empty string.
      if (view instanceof SpanView)
      {
         ElementInfo elementInfo = mFormatterListener.getElementInfo((SpanView)view);
         if (elementInfo instanceof SpanElementInfo)
         {
            Span span = (Span)elementInfo.getElement();
            try
            {
               // The span item is located by the view's span item id, searching nested items
               // depth-first.
               SpanItem item = findSpanItem(span, ((SpanView)view).getSpanItemId());
               if (item == null)
               {
                  return "";
               }
               else if (item instanceof AbstractMarkerRef)
               {
                  // Marker references use the message key built from the item's simple class name
                  // plus ".Hint", filled with the marker name.
                  return Messages.format(
                     item.getClass().getSimpleName() + ".Hint",  //$NON-NLS-1$
                     ((AbstractMarkerRef)item).getName());
               }
               else
               {
                  String hint = "";
                  // For other items, a directly enclosing Marker contributes its hint and a Data
                  // item adds its expression on a new line, so data "$amount" inside marker
                  // "amount" yields the marker hint, a line break, then "$amount".
                  SpanItemParent parent = getSpanItemParent(span, item);
                  if (parent instanceof Marker)
                  {
                     hint = Messages.format(
                        parent.getClass().getSimpleName() + ".Hint",  //$NON-NLS-1$
                        ((Marker)parent).getName());
                  }
                  if (item instanceof Data)
                  {
                     if (!hint.isEmpty())
                     {
                        hint += "\n";  //$NON-NLS-1$
                     }
                     hint += ((Data)item).getExpression();
                  }
                  return hint; 
               }
            }
            catch (IndexOutOfBoundsException e)
            {
               // The element is outdated: simply return an empty hint
               return "";  //$NON-NLS-1$
            }
         }
      }
      return "";  //$NON-NLS-1$
   }

	/**
	 * Depth-first search for the nearest parent whose items contain the item by equals; returns
	 * null when the item is not below currentParent.
	 */
	private SpanItemParent getSpanItemParent(SpanItemParent currentParent, SpanItem item)
	{
		for(SpanItem child : currentParent.getItems())
		{
			if(item.equals(child))
				return currentParent;
			if(child instanceof SpanItemParent)
			{
				SpanItemParent result = getSpanItemParent((SpanItemParent) child, item);
				if(result != null)
					return result;
			}
		}

		return null;
	}
	
	/**
	 * Depth-first search returning the first item with the id, checking an item before its
	 * children; null when no item matches.
	 */
	private SpanItem findSpanItem(SpanItemParent parent, int spanItemId)
	{
		for(SpanItem item : parent.getItems())
		{
			if(item.getSpanItemId() == spanItemId)
				return item;
			if(item instanceof SpanItemParent)
			{
				SpanItem result = findSpanItem((SpanItemParent) item, spanItemId);
				if(result != null)
					return result;
			}
		}
		
		return null;
	}
		
	public void insertSpanItem(SpanItem spanItem, SpanItemParent spanItemParent, int index) throws OperationFailedException 
	{
		// The insertion is built inside a ComplexOperation and passed through unwind before
		// execution.
		ComplexOperation insertOperation = new ComplexOperation(false);
		insertOperation.addOperation(getElementOperator().insertSpanItem(spanItem, spanItemParent, index, getCurrentInstance()));
		executeOperation(insertOperation.unwind());
	}
	
	public void deleteObjects(List<AbstractObject> modelObjects) throws OperationFailedException
	{
		List<AbstractObject> objectsToDelete = new ArrayList<AbstractObject>();
		// The list must not be empty; its first object decides whether deletion is delegated to a
		// UI contribution editor, in which case the rest of the list is not inspected.
		AbstractObject firstObject = modelObjects.get(0);
		if (firstObject instanceof AbstractInputAreaContributionObject || firstObject instanceof UIContributionObject)
		{
			UIContributionEditor uiContributionEditorInput = mContentDesigner.getDesignerPage().getUIContributionEditorInput();
			fireUIContributionEditorDelete(uiContributionEditorInput);
			return;
		}
		if(firstObject instanceof AbstractGuideAreaContributionObject)
		{
			UIContributionEditor uiContributionEditorGuide = mContentDesigner.getDesignerPage().getUIContributionEditorGuide();
			fireUIContributionEditorDelete(uiContributionEditorGuide);
			return;
		}
		// Separate execution is used only when every kept object is a table row.
		boolean executeSeparately = true;

		for (AbstractObject modelObject : modelObjects)
		{
			AbstractObject parent = modelObject.getParent();

			// skip objects whose ancestor is deleted as well
			boolean add = true;
			// Objects whose ancestor is also selected are skipped, since deleting the ancestor
			// removes them too.
			while (parent != null)
			{
				if (modelObjects.contains(parent))
				{
					add = false;
					break;
				}
				parent = parent.getParent();
			}
			if(add)
			{
				// Kept objects are prepended, so they are deleted in reverse selection order; rows
				// r1, r2, r3 are removed as r3, r2, r1, leaving earlier rows in place while later
				// ones go.
				objectsToDelete.add(0, modelObject);
				executeSeparately = executeSeparately && modelObject instanceof TableRowObject;
			}
		}
		deleteObjects(objectsToDelete, executeSeparately);
	}

	private void deleteObjects(List<AbstractObject> objectsToDelete, boolean executeSeparately) throws OperationFailedException
	{
		ComplexOperation deleteComplexOperation = new ComplexOperation(false);
		Root root = mContentDesigner.getDesignerPage().getRoot();

		// In separate mode each deletion runs as soon as it is added; the complex operation is
		// executed first, while still empty, so it is in executed state before its parts join it.
		if (executeSeparately)
			deleteComplexOperation.execute(root);
		String[] userRoles = UserRolesContext.getUserRolesFromContext();
		Operation delete;
		for(AbstractObject objectToDelete : objectsToDelete)
		{
			if(objectToDelete instanceof AbstractElementObject)
			{
				AbstractElement element = (AbstractElement) objectToDelete.getElement();
				// A row detached by an earlier deletion in this batch is skipped.
				if(executeSeparately && !element.isAttached())
					continue;

				if (element instanceof INoteContainer)
				{
					// Note containers are removed through their parent Section, which must be the
					// direct parent.
					addDeleteOperation(deleteComplexOperation, getElementOperator().removeNoteContainer((Section) element.getParent(), (INoteContainer) element), executeSeparately);
				}
				else
				{
					if (element instanceof InlineImage)
					{
						addDeleteOperation(deleteComplexOperation, getElementOperator().deleteImage(new TreePosition(element), (InlineImage) element, getCurrentInstance()), executeSeparately);
					}
					else if (element instanceof Translation && element.getParent() instanceof Par)
					{
						Element parent = element.getParent();
						// A translation directly inside a paragraph is removed through the
						// paragraph, selected by its language.
						Operation deleteTranslationOp = ((Par) parent).removeTranslation(((Translation)element).getLanguage());
						addDeleteOperation(deleteComplexOperation, deleteTranslationOp, executeSeparately);
					}
					else if (element instanceof Note)
					{
						delete = element.delete();
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
					else
					{
						if (objectToDelete instanceof ExtensionDefObject)
						{
							// For an extension definition the extension is deleted first, then the
							// definition element itself.
							Extension extension = ((ExtensionDefObject) objectToDelete).getElement().getExtension();
							if (extension != null)
								addDeleteOperation(deleteComplexOperation, extension.delete(), executeSeparately);
						}
						TreePosition pos = new TreePosition(element);
						delete = getElementOperator().delete(pos, element, true);
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
				}
			}
			else if(objectToDelete instanceof AbstractSpanItemObject)
			{
				SpanItem spanItem = (SpanItem) objectToDelete.getElement();
				Object e = objectToDelete.getParent().getElement();
				SpanItemParent parent = (SpanItemParent) e;
				if (parent instanceof Span)
				{
					Span span = (Span) parent;

					if (spanItem instanceof Marker)
					{
						// Deleting a Marker from a span unwraps its items rather than deleting
						// them, so the marked content stays in the span.
						delete = span.unwrapMarkerItems((Marker) spanItem, getCurrentInstance(), userRoles);
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
					else
					{
						delete = span.deleteSpanItem(parent.getItems().indexOf(spanItem), getCurrentInstance(), userRoles);
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
				}
				else if (parent instanceof Marker)
				{
					Marker marker = (Marker) parent;
					addDeleteOperation(deleteComplexOperation, marker.deleteSpanItem(marker.getItems().indexOf(spanItem), getCurrentInstance()), executeSeparately);
				}
			}
			else if(objectToDelete instanceof TargetObject)
			{
				Target target = (Target) objectToDelete.getElement();
				// A target's output settings holder is its grandparent.
				OutputSettingsHolder parentElement = (OutputSettingsHolder) target.getParent().getParent();
				delete = parentElement.getOutputSettings().deleteTarget(target);
				addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
			}
			else if(objectToDelete instanceof OutputSettingsObject)
			{
				OutputSettings outputSettings = (OutputSettings) objectToDelete.getElement();
				OutputSettingsHolder parentElement = (OutputSettingsHolder) outputSettings.getParent();
				delete = parentElement.deleteOutputSettingsInline(outputSettings);
				addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
			}
			else if (objectToDelete instanceof OutputSettingsRefObject)
			{
				OutputSettingsRef outputSettingsRef = (OutputSettingsRef) objectToDelete.getElement();
				OutputSettingsHolder parentElement = (OutputSettingsHolder) outputSettingsRef.getParent();
				delete = parentElement.deleteOutputSettingsRef(outputSettingsRef);
				addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
			}
			else if(objectToDelete instanceof TranslationItemsObject)
			{
				List<AbstractObject> children = objectToDelete.getChildren();
				// Translations are removed from the last child to the first.
				for(int i=children.size()-1; i>=0; i--)
				{
					Object parent = children.get(i).getParent().getParent().getElement();
					if (parent instanceof Par)
					{
						Operation deleteTranslationOp = ((Par) parent).removeTranslation(((TranslationObject)children.get(i)).getLanguage());
						addDeleteOperation(deleteComplexOperation, deleteTranslationOp, executeSeparately);
					}
				}
			}
			else if(objectToDelete instanceof CommentObject)
			{
				AbstractElement e = (AbstractElement) objectToDelete.getParent().getElement();
				Comment comment = (Comment)objectToDelete.getElement();
				addDeleteOperation(deleteComplexOperation, e.removeComment(comment), executeSeparately);
			}
		}
		// All collected deletions become one undo step; when the document has forEach markers and
		// a marker was deleted, the operation is flagged to instantiate.
		Operation deleteOperation = deleteComplexOperation.unwind();
		if (getDocument().containsForEachMarker() && StructureTreeUtils.containsMarker(objectsToDelete))
		{
			((AbstractOperation) deleteOperation).setInstantiate(true);
		}
		if(executeSeparately)
		{
			// The operations already ran, so the step is only registered; its position is the
			// parent of the first deletion's position, or null when nothing was deleted.
			TreePosition position = deleteComplexOperation.isEmpty() ? null : ((Operation) deleteComplexOperation.getOperationList().get(0)).getPosition();
			if(position != null)
			{
				position = new TreePosition(position.resolveParent(root));
			}
			addExecutedOperation(deleteOperation, position);
		}
		else
			executeOperation(deleteOperation);
	}

	/**
	 * With execute set, the operation runs at once against the page root, wrapped in before and
	 * after events; it is added to the complex operation in either case.
	 */
	private void addDeleteOperation(ComplexOperation complex, Operation operation, boolean execute) throws OperationFailedException
	{
		if(execute)
		{
			fireBeforeOperationExecute();
			try
			{
				operation.execute(mContentDesigner.getDesignerPage().getRoot());
			}
			finally
			{
				fireAfterOperationExecute();
			}
		}
		complex.addOperation(operation);
	}
		
	private void fireUIContributionEditorDelete(
			UIContributionEditor uiContributionEditorInput) {
		// Relies on the editor offering an action with the id "delete"; the editor's own action
		// performs the deletion.
		IAction deleteAction = uiContributionEditorInput.getAction("delete");
		deleteAction.run();
	}
	
	@Override
	public void paste()
	{
		// The contexts of the document's parent are pushed for the base paste so pasted content is
		// resolved like the document's own content, and popped in finally.
		List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts((ContextSource) mDocument.getParent());
		try
		{
			super.paste();
		}
		finally
		{
			ContextRegistry.getInstance().popContexts(contexts);
		}
	}
	
	/**
	 * Inserts an section, table, marker or image. The image will replace the current paragraph.
	 * @param toInsert Might be a {@link Section}, {@link Marker}, {@link Table} or {@link Image}.
	 * @throws OperationFailedException
	 */
	public void insert(Object toInsert) throws OperationFailedException
	{
		// Inserts without instantiation.
		insert(toInsert, false);
	}
	
	/**
	 * Inserts an section, table, marker or image. The image will replace the current paragraph.
	 * @param toInsert Might be a {@link Section}, {@link Marker}, {@link Table} or {@link Image}.
	 * @throws OperationFailedException
	 */
	public void insert(Object toInsert, boolean instantiate) throws OperationFailedException
	{
		// The caret position is needed in the Section branch to find a parent that can hold the
		// section.
		TreePosition start = getCaretPosition();
		if (toInsert instanceof Section)
		{
			Element parent = new ElementParentFinder().findParent(start.resolve(mDocument), (Element) toInsert);
			insertElement((Element)(Section) toInsert, parent, true);
		}
		else if(toInsert instanceof Table)
		{
			// A toolbar table always starts with one body row, three columns, one header and one
			// footer, after removing a temporary paragraph at the insertion point.
			int rows = 1;
			int cols = 3;
			int headers = 1;
			int footers = 1;
			insertTable(rows, cols, headers, footers, deleteTemporaryParagraph());
		}
		else if(toInsert instanceof Marker)
		{
			handleMarkerInsertion((Marker)toInsert);
		}
		else
		{
			ComplexOperation del = null;
			if (toInsert instanceof Image)
				del = deleteTemporaryParagraph();
			// Only the generic branch uses the instantiate flag; for a model reference the
			// parameter dialog follows the insertion.
			boolean insertingModel = toInsert instanceof PartRef;
			Operation result = handleInsertion(toInsert, del, instantiate, insertingModel);
			if (insertingModel)
			{
				handleModelInsertionDialog((PartRef)toInsert, result, null);
			}
		}

	}
	
	protected Operation setupDeleteOperation(Element toInsert)
	{
		// Used by the base class to remove a temporary element before inserting.
		return createInsertElementDeletionOperation(toInsert);
	}
	
	protected void setupInsertOperation(AbstractOperation insertOperation)
	{
		// Section container insertions are told not to handle temporary elements.
		if(ContentDesignerPage.isInsertSectionContainer(insertOperation))
			insertOperation.setHandleTemporaryElements(false);
	}
	
	public void insertElement(Element element, Element parent) throws OperationFailedException	{
		insertElement(element, parent, false);
	}
	
	public void insertElement(Element element, Element parent, boolean initialPosition) throws OperationFailedException
	{
		// Each insertElement variant first builds the deletion of a temporary element at the
		// target and passes it with the insertion.
		Operation deletion = createInsertElementDeletionOperation(element);
		
		insertElement(element, parent, deletion, initialPosition);
	}

	public void insertElement(Element element, Element parent, int indexPosition) throws OperationFailedException
	{
		Operation deletion = createInsertElementDeletionOperation(element);
		
		insertElement(element, parent, deletion, indexPosition);
	}

	public void pasteOperation(AbstractObject[] objects, Object parent, int position, boolean move) throws OperationFailedException
	{
		// The target decides the kind of paste: a span item parent takes span items, a BasicModel
		// takes UI contributions, a list starting with a CommentObject takes comments, and
		// anything else takes elements.
		if(parent instanceof SpanItemParent)
			pasteSpanItems(objects, (SpanItemParent)parent, position, move);
		else if (parent instanceof BasicModel)
		{
			pasteContributionModels(objects, (BasicModel)parent, position, move);
		}
		else if (Utils.isNotEmpty(objects) && objects[0] instanceof CommentObject)
		{
			pasteComments(objects, (AbstractElement)parent, position, move);
		}
		else
		{
			pasteElements(objects, (Element) parent, position, move);
		}
	}

	public void pasteUIContributionOperation(AbstractObject[] objects, BasicModel parent, int inputAreaTargetIndex, int guideTargetIndex) throws OperationFailedException
	{
		// Pastes UI contributions as copies, with separate target indexes for the input area and
		// the guide area.
		pasteContributionModels(objects, parent, inputAreaTargetIndex, guideTargetIndex, false);
	}
	
	private void pasteSpanItems(AbstractObject[] objects, SpanItemParent parent, int position, boolean move) throws OperationFailedException
	{
		// Items and their source parents are kept in two lists matched by index; objects whose
		// element is not a SpanItem are ignored, and nothing happens when none remain.
		List<SpanItem> items = new ArrayList<SpanItem>();
		List<SpanItemParent> parents = new ArrayList<SpanItemParent>();
		for(AbstractObject ao : objects)
		{
			Object aoe = ao.getElement();
			if(aoe instanceof SpanItem)
			{
				items.add((SpanItem)aoe);
				AbstractObject parentObj = ao.getParent();
				parents.add((SpanItemParent)parentObj.getElement());
			}
		}
		if(!items.isEmpty())
			pasteSpanItems(items, parents, parent, position, move);
	}
	
	private void pasteComments(AbstractObject[] objects, AbstractElement parent, int position, boolean move) throws OperationFailedException
	{
		// Same pairing as pasteSpanItems, for comments and the elements that own them.
		List<Comment> comments = new ArrayList<Comment>();
		List<AbstractElement> parents = new ArrayList<AbstractElement>();
		for(AbstractObject ao : objects)
		{
			Object aoe = ao.getElement();
			if(aoe instanceof Comment)
			{
				comments.add((Comment) aoe);
				AbstractObject parentObj = ao.getParent();
				parents.add((AbstractElement) parentObj.getElement());
			}
		}
		if(!comments.isEmpty())
			pasteComments(comments, parents, parent, position, move);
	}
	
	private void pasteContributionModels(AbstractObject[] objects, BasicModel parent, int position, boolean move)
	{
		if(Utils.isEmpty(objects))
			return;
		
		// The first object decides which area gets the position; the other index stays -1, so
		// guide objects at position 2 give input -1 and guide 2.
		int inputAreaTargetIndex = -1;
		int guideTargetIndex = -1;
		
		if(objects[0] instanceof AbstractInputAreaContributionObject)
			inputAreaTargetIndex = position;
		else if(objects[0] instanceof AbstractGuideAreaContributionObject)
			guideTargetIndex = position;
		
		ArrayList<AbstractUIContributionModel> selectedModels = new ArrayList<>();
		prepareModelsToPaste(objects, selectedModels);
		
		if(!Utils.isEmpty(selectedModels))
		{
			moveUIContributions(selectedModels, parent, inputAreaTargetIndex, guideTargetIndex, move);
		}
	}
	
	private void pasteContributionModels(AbstractObject[] objects, BasicModel parent, int inputAreaTargetIndex, int guideTargetIndex, boolean move)
	{
		ArrayList<AbstractUIContributionModel> selectedModels = new ArrayList<>();
		prepareModelsToPaste(objects, selectedModels);
		
		if(!Utils.isEmpty(selectedModels))
		{
			moveUIContributions(selectedModels, parent, inputAreaTargetIndex, guideTargetIndex, move);
		}
	}
	

	private void prepareModelsToPaste(AbstractObject[] objects, ArrayList<AbstractUIContributionModel> modelsToPaste)
	{
		// Only objects backed by a UI contribution model are collected.
		for(AbstractObject childObject: objects)
		{
			Object element = childObject.getElement();
			if(element instanceof AbstractUIContributionModel)
			{
				modelsToPaste.add((AbstractUIContributionModel) element);
			}
		}
	}
	
	private void pasteElements(AbstractObject[] objects, Element parent, int position, boolean move) throws OperationFailedException
	{
		// Objects that are not element objects are ignored; nothing happens when no elements
		// remain.
		List<AbstractElement> elements = Stream.of(objects)
				.filter(AbstractElementObject.class::isInstance)
				.map(object -> (AbstractElement) ((AbstractElementObject)object).getElement())
				.collect(Collectors.toList());
		if(!elements.isEmpty())
		{
			pasteElements(elements, parent, position, move);
		}
	}

	public void insertTableHeaderFooter(Table parent, boolean header, int newElementIndex) throws OperationFailedException
	{
		addTableHeaderFooter(header, parent, newElementIndex);
	
	}
	
	public void insertTableRow(TableElement parent) throws OperationFailedException
	{
		// Appends an empty row to the table element, using the caret position and the current part
		// instance.
		Operation operation = getElementOperator().appendEmptyRow(getCaretPosition(), parent, getCurrentInstance());
		executeOperation(operation);
		
	}

    public void insertTableRow(TableElement parent, int targetIndex) throws OperationFailedException
    {
        // Same as the appending variant, placing the new row at targetIndex.
        Operation operation = getElementOperator().insertEmptyRow(getCaretPosition(), parent, targetIndex,
                getCurrentInstance());
        executeOperation(operation);
    }

    @Override
    protected void handleNewPar(BreakType breakType)
    {
        // When the page's root element is a ParChild, no new paragraph is created.
        if (mContentDesigner.getDesignerPage().getRootObject().getElement() instanceof ParChild)
        {
            return;
        }
        super.handleNewPar(breakType);
    }

    public PageView getCurrentPageView()
    {
        // Returns the page containing the current view; without a current view it falls back to
        // the first page of the document view, and null when there is no page at all.
        ContentView currentView = getCurrentView();
        if (currentView != null)
        {
            ParentedView parent = currentView.getParent();
            while (parent != null)
            {
                if (parent instanceof PageView)
                {
                    return (PageView)parent;
                }
                parent = parent.getParent();
            }
        }
        DocumentView documentView = getDocumentView();
        if (documentView != null && documentView.getChildCount() > 0)
        {
            return (PageView)documentView.getChild(0);
        }
        return null;
    }

    public void insertUIContribution(Element element, UIContribution uiContribution) throws OperationFailedException
    {
        handleUIContributionInsertion(element, uiContribution);
    }

    public SWTFieldAdapter.FieldSelectionHandler getFieldSelectionHandler()
    {
        // Created once and reused.
        if (mInlineFieldSelectionHandler == null)
        {
            mInlineFieldSelectionHandler = new SWTFieldAdapter.FieldSelectionHandler()
            {

                public void onSelect(Object object)
                {
                    String inlineFieldId = (String)object;
                    // The selected id must contain a dot; the part before the first dot, "42" for
                    // "42.7", is the element's generated id set in selectElements.
                    String elementId = inlineFieldId.substring(0, inlineFieldId.indexOf("."));

                    Element elementToSelect = findElementByGeneratedId(elementId);
                    mContentDesigner.getDesignerPage().selectElement(elementToSelect);
                    // After selection the data view switches its current instance.
                    mContentDesigner.getDesignerPage().changeDataViewCurrentInstance(false);
                }

                public void onFocus()
                {
                    mContentDesigner.getDesignerPage().inlineFieldFocused();
                }
            };
        }

        return mInlineFieldSelectionHandler;
    }

    public void insertElseCondition(Element conditionElement, boolean switchElse) throws OperationFailedException
    {
        Element parent = conditionElement.getParent();
        Part part;
        // The builder class comes from the parent's type, so the else part has the same kind as
        // its condition sibling.
        Part.Builder builder = (Part.Builder)ContentDesignerDOMUtils
                .createElementBuilder(TonicDOMUtils.findPartElementClass((AbstractElement)parent));
        if (switchElse)
        {
            builder.setCase(Script.fromString("else"));
        }
        else
        {
            builder.setVisibleIf("else");
        }
        // An empty text is inserted into the part before it is built, so the new branch has
        // editable content.
        ContentDesignerDOMUtils.insertEmptyText((Part)builder.getBuiltInstance());
        part = (Part)builder.build();

        // The else part goes directly after the condition element, at index 3 for a condition at
        // index 2.
        Operation operation = getElementOperator().insertElement(new TreePosition(parent), (Element)part,
                parent.getChildren().indexOf(conditionElement) + 1);
        executeOperation(operation);
    }

    public void insertCase(Part switchPart) throws OperationFailedException
    {
        Part part;
        Part.Builder builder = (Part.Builder)ContentDesignerDOMUtils
                .createElementBuilder(TonicDOMUtils.findPartElementClass((AbstractElement)switchPart));
        // The new case part also gets an empty text; InsertLogicOperation with type CASE decides
        // where it goes in the switch.
        ContentDesignerDOMUtils.insertEmptyText((Part)builder.getBuiltInstance());
        part = (Part)builder.build();
        Operation operation = new InsertLogicOperation((AbstractElement)switchPart, part,
                AbstractPartObject.PartObjectType.CASE, getElementOperator());
        executeOperation(operation);
    }

    public void handleErrors(ContentDesignerExceptionHandler exceptionHandler)
    {
        mContentDesigner.handleErrors(exceptionHandler);
    }

    public IFile getCurrentFile()
    {
        return mContentDesigner.getCurrentFile();
    }

    public IFile getCurrentTemplateFile()
    {
        return mContentDesigner.getCurrentTemplateFile();
    }

    public ContentDesigner getContentDesigner()
    {
        return mContentDesigner;
    }

    @Override
    public DocumentView getDocumentView()
    {
        return super.getDocumentView();
    }

    public void moveUpDownUIContributions(List<BasicModel> uiContributions, boolean moveUp)
            throws OperationFailedException
    {
        // The first model decides the editor; a list starting with a model of any other type does
        // nothing.
        BasicModel firstUIContribution = uiContributions.get(0);
        if (firstUIContribution instanceof InputAreaContributionModel)
        {
            UIContributionEditor uiContributionEditorInput = mContentDesigner.getDesignerPage()
                    .getUIContributionEditorInput();
            fireUIContributionEditorMoveUpDown(uiContributionEditorInput, moveUp);
        }
        else if (firstUIContribution instanceof GuideContributionModel)
        {
            UIContributionEditor uiContributionEditorGuide = mContentDesigner.getDesignerPage()
                    .getUIContributionEditorGuide();
            fireUIContributionEditorMoveUpDown(uiContributionEditorGuide, moveUp);
        }
    }

    private void fireUIContributionEditorMoveUpDown(UIContributionEditor uiContributionEditorInput, boolean moveUp)
    {
        // Relies on the editor providing the move-up and move-down actions under these ids.
        String actionID = moveUp ? MoveUpAction.MOVE_UP_ACTION_ID : MoveDownAction.MOVE_DOWN_ACTION_ID;
        IAction moveAction = uiContributionEditorInput.getAction(actionID);
        moveAction.run();
    }

    public void moveUIContributions(List<AbstractUIContributionModel> uiContributions, BasicModel newParent,
            int inputAreaTargetIndex, int guideTargetIndex, boolean move)
    {
        List<AbstractUIContributionModel> inputAreaModels = new ArrayList<AbstractUIContributionModel>();
        List<AbstractUIContributionModel> guideModels = new ArrayList<AbstractUIContributionModel>();

        // divide into both models
        for (AbstractUIContributionModel model : uiContributions)
        {
            if (model instanceof InputAreaContributionModel)
            {
                inputAreaModels.add(model);
            }
            else
            {
                guideModels.add(model);
            }
        }
        MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = getMultipleEditorUIContributionOperationHandler();
        // Only when both editors are involved, batch mode collects their changes in the handler's
        // operation, so the move becomes one executed operation instead of one per editor.
        if (Utils.isNotEmpty(inputAreaModels) && Utils.isNotEmpty(guideModels))
        {
            multipleEditorUIContributionOperationHandler.startMultipleEditorExecution();
        }
        try
        {
            if (Utils.isNotEmpty(inputAreaModels))
            {
                UIContributionEditor uiContributionEditorInput = mContentDesigner.getDesignerPage()
                        .getUIContributionEditorInput();
                fireUIContributionEditorMove(uiContributionEditorInput, inputAreaModels, newParent,
                        inputAreaTargetIndex, move);
            }
            if (Utils.isNotEmpty(guideModels))
            {
                UIContributionEditor uiContributionEditorGuide = mContentDesigner.getDesignerPage()
                        .getUIContributionEditorGuide();
                fireUIContributionEditorMove(uiContributionEditorGuide, guideModels, newParent, guideTargetIndex, move);
            }
        }
        finally
        {
            // The batch is executed and reset in finally, so an exception in an editor action
            // still closes the batch.
            if (multipleEditorUIContributionOperationHandler.isMultipleEditorExecutionActive())
            {
                executeOperation(multipleEditorUIContributionOperationHandler.getOperation());
                multipleEditorUIContributionOperationHandler.endMultipleEditorExecution();
            }
        }
    }

    private void fireUIContributionEditorMove(UIContributionEditor uiContributionEditor,
            List<AbstractUIContributionModel> movingModels, BasicModel newParent, int targetIndex, boolean move)
    {
        // move relocates the models; otherwise they are inserted at the target, as for paste.
        if (move)
        {
            MoveUIContributionAction moveAction = uiContributionEditor.createMoveAction(movingModels, newParent,
                    targetIndex);
            moveAction.run();
        }
        else
        {
            InsertUIContributionAction insertAction = uiContributionEditor.createInsertAction(movingModels, newParent,
                    targetIndex);
            insertAction.run();
        }
    }

    /**
     * The document is not instantiated when loaded.
     */
    protected boolean needInstantiateAtLoad(Document document)
    {
        return false;
    }

    /**
     * No reformat is requested when the document is reloaded.
     */
    protected boolean needReformatOnReload()
    {
        return false;
    }

    public boolean resolveDocumentLanguage(Root root)
    {
        // Only a changed language updates the designer and the default styles of the root part;
        // the return value tells whether that happened.
        boolean languageChanged = loadDocumentLanguage(root);
        if (languageChanged)
        {
            Language language = getDocumentLanguage();
            mContentDesigner.setLanguage(language);
            updateActionManagerDefaultStyles(root.getRootPart().getDefaultStyles());
        }
        return languageChanged;
    }

    public List<Integer> getIUContributionSelectionIndexes(boolean input)
    {
        ContentDesignerPage contentDesignerPage = mContentDesigner.getDesignerPage();
        // The flag picks the input area editor or the guide editor; the indexes come from that
        // editor's selection manager.
        UIContributionEditor contributionEditor = input ? contentDesignerPage.getUIContributionEditorInput()
                : contentDesignerPage.getUIContributionEditorGuide();
        return contributionEditor.getSelectionManager().generateIndexes();
    }

    public void activateElement(Element element)
    {
        // A container element without content is filled first, in its first container or else in
        // its enclosing one, so the caret has somewhere to go; the structure tree is then
        // reloaded.
        if (element instanceof NonLeafContentElement && !ElementFinder.hasContent(element, true))
        {
            ContainerElement container = ElementFinder.findFirstContainerElement(element);
            if (container == null)
            {
                container = ElementFinder.getParentContainerElement(element);
            }
            fillEmptyContainer(container);
            getContentDesigner().getDesignerPage().reloadStructureTree(null);
        }

        ContentDesignerEditorContentRenderer contentRenderer = mContentDesigner.getDesignerPage()
                .getContentDesignerEditor().getContentRenderer();
        // The renderer gets focus and activates the element, then the document is rendered before
        // the caret is placed.
        contentRenderer.setFocus();
        contentRenderer.activate((AbstractElement)element);
        renderDocument(null, false);

        setCaretPosition(new TreePosition(element), false);
    }

    public void activateSpanItem(Span span, SpanItem spanItem)
    {
        ContentDesignerEditorContentRenderer contentRenderer = mContentDesigner.getDesignerPage()
                .getContentDesignerEditor().getContentRenderer();
        contentRenderer.setFocus();
        contentRenderer.activate((AbstractElement)span);
        renderDocument(null, false);

        List<ParentedView> spanViews = getSpanViews(span, 0);

        // Views exist for leaf items, so a parent item such as a Marker is replaced by its first
        // leaf child when there is one.
        if (spanItem instanceof SpanItemParent)
        {
            SpanItem firstLeafItem = ContentDesignerDOMUtils.getFirstLeafChildItem((SpanItemParent)spanItem);
            if (firstLeafItem != null)
            {
                spanItem = firstLeafItem;
            }
        }

        for (ParentedView parentedView : spanViews)
        {
            if (parentedView instanceof ContentView)
            {
                int viewSpanItemId = ((ContentView)parentedView).getSpanItemId();
                if (viewSpanItemId == spanItem.getSpanItemId())
                {
                    // While the caret is placed, calculateTreePosition stamps this span item id
                    // into the computed position; the field is cleared in finally.
                    mActivatingSpanItemInProgress = viewSpanItemId;
                    try
                    {
                        setCaretPosition((ContentView)parentedView, 0);
                    }
                    finally
                    {
                        mActivatingSpanItemInProgress = null;
                    }
                    return;
                }
            }
        }

        // When no view matches the item, the caret goes to the start of the span.
        setCaretPosition(new TreePosition((Element)span), false);
    }

    @Override
    protected TreePosition calculateTreePosition(CaretPosition caretPosition)
    {
        TreePosition calculatedTreePosition = super.calculateTreePosition(caretPosition);
        if (mActivatingSpanItemInProgress != null)
        {
            // Only set during activateSpanItem; all other calls return the base result unchanged.
            calculatedTreePosition.setSpanItemId(mActivatingSpanItemInProgress);
        }
        return calculatedTreePosition;
    }

    public AbstractElement getElementFromView(ParentedView view)
    {
        AbstractElement result = null;
        // Returns null when the formatter listener has no element information for the view.
        Controller.ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
        if (elementInfo != null)
        {
            result = (AbstractElement)elementInfo.getElement();
        }
        return result;
    }

    public StyleCollectionLoadHandlerContext getStyleCollectionResourceContext()
    {
        // Returns a new handler on each call. A load calls loadStarted once, styleCollectionLoaded
        // for each collection and loadFinished once.
        return new StyleCollectionLoadHandlerContext()
        {
            @Override
            public void styleCollectionLoaded(StyleCollection styleCollection, Resource styleCollectionResource,
                    DocumentName docName)
            {
                // The workspace file is looked up in the project of the current file; any failure
                // leaves it null, and the collection is still recorded.
                IPath path = PathUtil.fromDocumentName(docName, ResourceType.STYLE_COLLECTION);
                IFile file = null;
                try
                {
                    IProject project = getContentDesigner().getCurrentFile().getProject();
                    file = WorkspaceResourceUtils.getResourceFile(project, path, ResourceType.STYLE_COLLECTION);
                }
                catch (Exception e)
                {
                }
                getDefaultStyleCollectionObjectMap().put(styleCollection,
                        new DefaultStyleCollectionObject(docName, file, getContentDesigner()));
            }

            @Override
            public void loadStarted()
            {
                // Old entries are dropped when a new load starts, so the map describes only the
                // current load.
                disposeDefaultStyleCollectionInfoMap();

                // to force even already existing elements to reset their style
                // properties to the currently loaded ones
                if (mDocument != null)
                {
                    // Existing elements reset their style properties so they pick up the newly
                    // loaded styles.
                    mDocument.resetChildElementStyleProperties();
                }
            }

            @Override
            public void loadFinished()
            {
                // The document's parent must be a RootPart; its default styles are passed to the
                // action manager.
                updateActionManagerDefaultStyles(((RootPart)getDocument().getParent()).getDefaultStyles());

                ContentDesigner contentDesigner = getContentDesigner();
                if (contentDesigner != null)
                {
                    TonicPropertySheetPage propertySheetPage = getContentDesigner().getDesigner().getPropertySheetPage();
                    if (propertySheetPage != null)
                    {
                        // The property sheet is refreshed only when a designer and its property
                        // sheet page exist.
                        propertySheetPage.refreshPropertyAreaSize();
                    }
                }
            }
        };
    }

    public Map<StyleCollection, DefaultStyleCollectionObject> getDefaultStyleCollectionObjectMap()
    {
        return mDefaultStylesResourceObjectMap;
    }

    public void disposeDefaultStyleCollectionInfoMap()
    {
        getDefaultStyleCollectionObjectMap().clear();
    }

    public void setStructuredTreeClipboardContent(AbstractObject[] content)
    {
        // Each object is cloned before it is put on the clipboard, so later edits of the originals
        // do not reach the clipboard content.
        AbstractObject[] deepCopiedContent = deepCopyArray(content);
        mStructureTreeClipboard.setContents(new Object[] { deepCopiedContent },
                new Transfer[] { getStructureTreeElementTransfer() });
    }

    private AbstractObject[] deepCopyArray(AbstractObject[] content)
    {
        AbstractObject[] copy = new AbstractObject[content.length];
        for (int i = 0; i < content.length; i++)
        {
            copy[i] = content[i].clone();
        }
        return copy;
    }

    public Transfer getStructureTreeElementTransfer()
    {
        return ContentDesignerDND.StructureTreeElementTransfer.getInstance();
    }

    public Object getStructureTreeClipboardContent()
    {
        if (mStructureTreeClipboard != null)
        {
            // Returns null once the clipboard has been disposed.
            return mStructureTreeClipboard.getContents(getStructureTreeElementTransfer());
        }
        return null;
    }

    public ExtensionDef getCurrentExtensionDefinition()
    {
        // Returns null without a caret, when the caret's element is not an AbstractElement, or
        // when the stored position no longer resolves.
        TreePosition position = getCaretPosition();
        if (position != null)
        {
            try
            {
                Element element = position.resolve((Element)mDocument);
                if (element instanceof AbstractElement)
                {
                    return ((AbstractElement)element).getExtensionDefParent();
                }
            }
            catch (IndexOutOfBoundsException e)
            {
            }
        }
        return null;
    }

    /**
     * Collector marked as a priority handler; it is pushed around root instantiation in
     * handleModelInsertionDialog to collect the exceptions raised there.
     */
    private static class ExceptionCollector extends ContextExceptionCollector implements PriorityExceptionHandler {
        public ExceptionCollector() {}
    }

	public void insertTranslations(Element element) throws OperationFailedException
	{
		// check for existing project languages
		IFile currentFile = mContentDesigner.getCurrentFile();
		// Nothing happens without a current file, since languages are read from its project.
		if (currentFile == null)
		{
			return;
		}
		List<Locale> projectLanguages = CommonPlugin.getInstance().getProjectLanguages(
				currentFile.getProject());
		Shell shell = mContentDesigner.getDesignerPage().getShell();
		// Without project languages the user is asked; on yes the project wizard runs, and after
		// it finishes with OK the languages are read again.
		if (projectLanguages.isEmpty())
		{
			if (!CommonPlugin.questionYesNoMessage(shell, Messages.getString("AddTranslations.NoLanguagesTitle"), //$NON-NLS-1$
					Messages.getString("AddTranslations.NoLanguagesMessage") //$NON-NLS-1$
			))
			{
				return;
			}
			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard("de.dorrevia.mtext.workbench.project.wizard1"); //$NON-NLS-1$
			if (descriptor != null)
			{
				IWorkbenchWizard wizard;
				try
				{
					wizard = descriptor.createWizard();
				}
				catch (CoreException e)
				{
					throw new OperationFailedException(e.getLocalizedMessage());
				}
				wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(currentFile
						.getProject()));
				WizardDialog wd = new WizardDialog(shell, wizard);
				wd.setTitle(wizard.getWindowTitle());
				// Cancelling the wizard aborts the whole insertion.
				if (wd.open() != Window.OK) // wizard was canceled
				{
					return;
				}
				projectLanguages = CommonPlugin.getInstance().getProjectLanguages(
						currentFile.getProject());
			}
		}
		// Locales become Languages through their string form, one per project language.
		Language[] languages = new Language[projectLanguages.size()];
		for (int i = 0; i < languages.length; i++)
		{
			languages[i] = Language.fromString(projectLanguages.get(i).toString());
		}
		LanguageListSelectionDialog selectionDialog = new LanguageListSelectionDialog(shell,
				Messages.getString("AddTranslations.SelectLanguagesTitle"), //$NON-NLS-1$
				Messages.getString("AddTranslations.SelectLanguagesMessage"), languages); //$NON-NLS-1$
		if (selectionDialog.open() == Window.OK)
		{
			Language[] selected = selectionDialog.getResult();
			if (selected.length > 0)
			{
				// The chosen languages and a fixed prefix string are passed to the operator, which
				// reports the operation and how many paragraphs it changed.
				ElementOperator.InsertTranslationsResult insertionResult = getElementOperator().insertTranslations(
						element, "TRANSLATE: ", selected); //$NON-NLS-1$
				Operation op = insertionResult.getOperation();
				// A null operation means no translation was added; the user is told so instead.
				if (op != null)
				{
					executeOperation(op);
					String message;
					int count = insertionResult.getModifiedParagraphs();
					// Exactly one changed paragraph uses the singular message; any other count is
					// formatted into the plural one.
					if (count == 1)
					{
						message = Messages.getString("AddTranslations.Completed1Paragraph"); //$NON-NLS-1$
					}
					else
					{
						message = MessageFormat.format(Messages.getString("AddTranslations.CompletedMoreParagraphs"), //$NON-NLS-1$
								Integer.valueOf(count) );
					}
					CommonPlugin.displayMessage(shell, Messages.getString("AddTranslations.CompletedTitle"), //$NON-NLS-1$
							message				
					);
				}
				else
				{
					CommonPlugin.displayMessage(shell, Messages.getString("AddTranslations.NoTranslationAddedTitle"), //$NON-NLS-1$
							Messages.getString("AddTranslations.NoTranslationAddedMessage") //$NON-NLS-1$
					);
				}
			}
		}
	}

	public void insertTableColumn(Table parent, Column selectedColumn, boolean after)
			throws OperationFailedException
	{
		// Inserts a column before or after the selected one, depending on after.
		Operation operation = getElementOperator().insertColumn(parent, selectedColumn, after,
				getCurrentInstance());
		executeOperation(operation);
	}

	public void deriveTableColumns(Table table) throws OperationFailedException
	{
		// Columns are derived for the table in the current part instance.
		Operation operation = getElementOperator().deriveTableColumns(table, getCurrentInstance());
		executeOperation(operation);
	}
	
	public void deleteColumn(Column selectedColumn, boolean deleteCells)
			throws OperationFailedException
	{
		// deleteCells decides whether the column's cells are removed as well.
		Operation operation = getElementOperator().deleteColumn(selectedColumn, deleteCells,
				getCurrentInstance());
		executeOperation(operation);
	}

	@Override
	public void moveElements(boolean moveUp, List<Element> elements)
			throws OperationFailedException
	{
		// When the first element is a Column, only that column moves and its cells stay; other
		// lists use the base move.
		if (!elements.isEmpty() && elements.get(0) instanceof Column)
		{
			moveColumn(moveUp, (Column) elements.get(0), false);
		}
		else
		{
			super.moveElements(moveUp, elements);
		}
	}

	public void moveColumn(boolean moveUp, Column column, boolean moveCells)
			throws OperationFailedException
	{
		// moveCells decides whether the cells follow the column.
		Operation moveColumnOperation = getElementOperator().moveColumn(column, moveUp, moveCells,
				getCurrentInstance());
		executeOperation(moveColumnOperation);
	}

	public void insertNoteContainer(Section section, INoteContainer noteContainer)
			throws OperationFailedException
	{
		// Adds the note container to the section as one operation.
		Operation insertNoteContainerOperation = getElementOperator().insertNoteContainer(section,
				noteContainer);
		executeOperation(insertNoteContainerOperation);
	}

	protected boolean handleFormattingErrors()
	{
		// Reports formatting errors as not handled here.
		return false;
	}

	public void handleMultiReferencedModel(List<PartRef> partRefs)
	{
		// Force-loads exactly the given references during reinstantiation together with the design
		// mode listener; both contexts are popped in reverse order in finally, and then the
		// document is fully reformatted with reset and the tree reloaded.
		ContextRegistry.getInstance().push(ForceLoadReferenceResourcesContext.class,
				new ForceLoadReferenceResourcesContext(partRefs));
		ContextRegistry.getInstance().push(DesignModeContext.class,
				mContentDesigner.getDesignerPage().createInstantiateListener());
		try
		{
			reinstantiateDocument();
		}
		finally
		{
			ContextRegistry.getInstance().pop(DesignModeContext.class);
			ContextRegistry.getInstance().pop(ForceLoadReferenceResourcesContext.class);
		}
		reformatDocument(true);
		// structure tree
		mContentDesigner.getDesignerPage().reloadStructureTree(null);
	}

	public boolean isPartLocked(AbstractPart abstractPart)
	{
		// Lock decisions are delegated to the locking manager.
		return mModelLockingManager.isPartLocked(abstractPart);
	}

	public boolean isElementLocked(Element element)
	{
		return mModelLockingManager.isElementLocked(element);
	}

	public boolean isDefaultStyleCollectionLocked(StyleCollection defaultStyleCollection)
	{
		// Without a mapped object or without a referenced file the collection counts as unlocked.
		DefaultStyleCollectionObject defaultStyleCollectionObject = mDefaultStylesResourceObjectMap
				.get(defaultStyleCollection);
		if (defaultStyleCollectionObject != null)
		{
			IFile referencedFile = defaultStyleCollectionObject.getReferencedFile();
			if (referencedFile != null)
			{
				return mModelLockingManager.isFileLocked(referencedFile);
			}
		}
		return false;
	}

	public void changeModelsLockState()
	{
		mModelLockingManager.changeModelsLockState();
	}

	public ContentDesignerModelLockingManager getModelLockingManager()
	{
		return mModelLockingManager;
	}

	protected void updateEditActionsState()
	{
		((ContentDesignerActionStateManager) mActionManager).updateEditActionsState();
	}

	protected ActionStateManager createActionStateManager(ActionManager actionManager)
	{
		return new ContentDesignerActionStateManager(actionManager, this);
	}

	public void addLockStateListener(ContentDesignerModelLockingManager.ILockStateListener lockStateListener, int index)
	{
		// An index of -1 appends the listener; any other index inserts it at that position.
		if (index == -1)
		{
			getModelLockingManager().addLockStateListener(lockStateListener);
		}
		else
		{
			getModelLockingManager().addLockStateListener(lockStateListener, index);
		}
	}

	public void removeLockStateListener(ContentDesignerModelLockingManager.ILockStateListener lockStateListener)
	{
		getModelLockingManager().removeLockStateListener(lockStateListener);
	}

	protected void placeCaret()
	{
		// Applies the caret's own position again with the current selection state, through the
		// overridden setCaretPosition.
		setCaretPosition(getCaret().getPosition(), mTextSelectionHandler.isSelected());
	}

	protected void handleUndo()
	{
		// Pops one undo step, runs it, and tells the designer page which resources that undo
		// affected.
		if (mUndoManager.hasUndo())
		{
			UndoManager.OperationInfo undo = mUndoManager.popUndo();
			executeUndoRedo(undo, true);
			getContentDesigner().getDesignerPage().setUndoAffectedResources(undo, mUndoManager);
		}
	}

	public Set<String> getAffectedRefResources()
	{
		// Uses the OperationContext currently in the registry; without one the set is empty.
		OperationContext operationContext = (OperationContext) ContextRegistry.getInstance().get(
				OperationContext.class);
		Set<String> resources = new HashSet<String>();
		if (operationContext == null)
		{
			return resources;
		}
		for (Element element : operationContext.getChangedElements())
		{
			// Only changed elements inside a model reference count; each is mapped to the
			// referenced file's location URI string, and the set keeps each path once.
			PartRef parentPartRef = ElementFinder.getParentPartRef(element);
			if (parentPartRef != null)
			{
				IFile file = ContentDesignerDOMUtils.findFile(parentPartRef,
						getContentDesigner());
				if (file != null)
				{
					String path = file.getLocationURI().toString();
					if (!resources.contains(path))
					{
						resources.add(path);
					}
				}
			}
		}
		return resources;
	}

	public void showDialog(DialogCode code, Object parameter)
	{
		// Shows the dialog with a null third argument.
		showDialog(code, parameter, null);
	}

	/**
	 * Calls the onDocumentSaved method of the super class
	 */
	public void onSave()
	{
		// Only forwards to the base document-saved handling.
		super.onDocumentSaved();
	}

	public ResponsiveReformatHandler createResponsiveReformatHandler()
	{
		// needReformat and handleReformat work as a pair: the first records whether the available
		// width changed, the second only acts when that flag was set.
		return new ResponsiveReformatHandler()
		{
			// Set by needReformat; handleReformat fills empty containers only while it is true.
			private boolean mFillEmptyContainers = false;
			// The media query of each page before the reformat, in page order.
			private List<MediaQuery> mSizes = new ArrayList<MediaQuery>();

			@SuppressWarnings("unchecked")
			public void handleReformat()
			{
				if (mFillEmptyContainers)
				{
					getFormatter().getConfiguration().isResponsivePageMode();
					mSizes.clear();
					DocumentView documentView = getDocumentView();
					if (documentView != null)
					{
						// Each page's responsive layout is recorded before the full reformat so
						// the layouts can be compared afterwards.
						for (PageView pageView : (List<PageView>) documentView.getChildren())
						{
							ResponsiveLayout responsiveLayout = (ResponsiveLayout) pageView
									.getProperty(FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT);
							mSizes.add(responsiveLayout.getMediaQuery());
						}
					}
					// reformat entire document
					reformatDocument(true);
					// Empty regions are filled only when some page got a different media query,
					// such as a page moving to a narrower layout.
					Boolean fill = false;
					documentView = getDocumentView();
					if (documentView != null)
					{
						int i = 0;
						for (PageView pageView : (List<PageView>) documentView.getChildren())
						{
							ResponsiveLayout responsiveLayout = (ResponsiveLayout) pageView
									.getProperty(FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT);
							if (mSizes.get(i) != responsiveLayout.getMediaQuery())
							{
								fill = true;
								mSizes.clear();
								break;
							}
							i++;
						}
					}
					if (fill)
					{
						// fill responsive page containers in pageViews
						fillEmptyRegions((Element) getDocument(), true);
						// structure tree
						getContentDesigner().getDesignerPage().reloadStructureTree(null);
					}
				}
			}

			public boolean needReformat(int avaiableContentWidthMpt)
			{
				// A reformat is requested only in responsive page mode, outside a running format,
				// when the first page's width differs from the available width, for example 800
				// against 600.
				if (!mFormattingInProgress && getFormatterConfiguration().isResponsivePageMode())
				{
					PageView pageView = (PageView) ViewFinder.findFirstView(
							getDocumentView(), PageView.class);
					if (pageView != null
							&& pageView.getSize().getX() != avaiableContentWidthMpt)
					{
						mFillEmptyContainers = true;
						return true;
					}
				}
				mFillEmptyContainers = false;
				return false;
			}

		};
	}

	public EditorContentRenderer.ContentDesignerResponsiveContentSizeProvider getResponsiveContentSizeProvider()
	{
		// The renderer must be the designer's content renderer.
		return ((ContentDesignerEditorContentRenderer) mRenderer)
				.getResponsiveContentSizeProvider();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.dorrevia.mtext.tonic.editor.controller.Controller#fireInstantiationFinished()
	 */
	@Override
	public void fireInstantiationFinished()
	{
		// Only forwards to the base class.
		super.fireInstantiationFinished();
	}

	/**
	 * Overridden with an empty body, so no resource load listeners are registered here.
	 */
	protected void registerResourceLoadListeners(FormatterFactory formatterFactory)
	{
	}
	
	protected void updateValidationStateOnLoad(Document document)
	{
		// nothing here
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dorrevia.mtext.tonic.editor.controller.Controller#dispose()
	 */
	@Override
	public void dispose()
	{
		// The preference listener is removed and the clipboard disposed before the base dispose;
		// setting both to null makes a repeated call skip these steps.
		if (mPropertyChangeListener != null)
		{
			IPreferenceStore prefs = ContentDesignerPlugin.getDefault().getPreferenceStore();
			prefs.removePropertyChangeListener(mPropertyChangeListener);
			mPropertyChangeListener = null;
		}
		if (mStructureTreeClipboard != null)
		{
			mStructureTreeClipboard.dispose();
			mStructureTreeClipboard = null;
		}
		super.dispose();
	}

	public void insertModel(PartRef partRef, Element parent, int index)
	{
		// Builds the deletion of a temporary element and the insertion; an insertion that is a
		// ComplexOperation supplies the position after insertion.
		Operation deleteOperation = createInsertElementDeletionOperation(partRef);
		Operation insertOperation = createInsertElementOperation(partRef, parent, index);
		TreePosition after = (insertOperation instanceof ComplexOperation ? ((ComplexOperation) insertOperation)
				.getAfterPosition() : null);
		// An empty complex operation flagged to instantiate is executed first, so the later parts
		// are added to an operation that is already executed.
		ComplexOperation operation = new ComplexOperation(false);
		operation.setInstantiate(true);
		executeOperationQuietly(operation);
		if (deleteOperation != null)
		{
			if (!((AbstractOperation) deleteOperation).isExecuted())
			{
				executeOperationQuietly(deleteOperation);
			}
			operation.addOperation(deleteOperation);
		}
		// Parts not yet executed are run quietly; when the insertion gave no after position, the
		// one returned by its execution is used.
		if (!((AbstractOperation) insertOperation).isExecuted())
		{
			TreePosition afterInsertion = executeOperationQuietly(insertOperation);
			after = (after == null ? afterInsertion : after);
		}
		operation.addOperation(insertOperation);
		operation.setAfterPosition(after);
		ContentDesignerPage designerPage = mContentDesigner.getDesignerPage();
		AbstractElementObject rootObject = designerPage.getRootObject();
		Root root = designerPage.getRoot();
		AbstractElementObject changedElementObj = (AbstractElementObject) rootObject
				.findByElement(parent);
		// The designer is told that the parent's object changed before the parameter dialog opens.
		getContentDesigner().contentModified(root, changedElementObj);
		// create and show the dialog for model parameters
		handleModelInsertionDialog(partRef, operation, changedElementObj);
	}

	/**
	 * Run the dialog for model parameter settings and handle user interaction
	 * @param partRef new inserted part reference 
	 * @param performedOperation the operation that has been performed for inserting this part reference
	 * @param objectForUpdate the edit object that has to be updated if user cancels dialog or <b>null</b>
	 */
	private void handleModelInsertionDialog(PartRef partRef, Operation performedOperation, AbstractElementObject objectForUpdate)
	{
		// The root is instantiated with a collecting handler first, so the new model already has
		// part instances when the dialog looks for one.
		Root root = getRoot().getRoot();
		ContextRegistry.getInstance().push(ContextExceptionHandler.class,
				new ExceptionCollector());
		try
		{
			root.instantiate();
		}
		finally
		{
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
		ComplexOperation operation;
		// A plain operation is wrapped in a new, already executed complex operation flagged to
		// instantiate, so undo and registration handle one unit.
		if (performedOperation instanceof ComplexOperation)
		{
			operation = (ComplexOperation) performedOperation;
		}
		else
		{
			operation = new ComplexOperation(false);
			operation.setInstantiate(true);
			executeOperationQuietly(operation);
			operation.addOperation(performedOperation);
		}
		// find part instance
		AbstractPartInstance partInstance = null;
		// The dialog works on the first instance of the reference; with no instance index or no
		// instances it receives null.
		PartInstanceIndex partInstanceIndex = partRef.getPartInstanceIndex();
		if (partInstanceIndex != null)
		{
			List<AbstractPartInstance> modelInstances = partInstanceIndex
					.getPartInstanceList(partRef);
			if (!modelInstances.isEmpty())
			{
				partInstance = modelInstances.get(0);
			}
		}
		ModelParametersDialogContent dialogContent = mContentDesigner.getDesignerPage()
				.handleParametersDialog(partInstance, mContentDesigner.getLanguage());
		int dialogResult = -1;
		if (dialogContent != null)
		{
			dialogResult = dialogContent.getDialogResult();
		}
		// -1 means no dialog content and is treated like OK without parameters. Cancel undoes the
		// whole insertion and instantiates again; any other non-OK result leaves the operation
		// neither undone nor registered.
		if (dialogResult != Window.OK && dialogResult != -1)
		{
			if (dialogResult == Window.CANCEL)
			{
				try
				{
					operation.undo((Element) mDocument);
					if (objectForUpdate != null)
					{
						getContentDesigner().contentModified(root, objectForUpdate);
					}
					ContextRegistry.getInstance().push(ContextExceptionHandler.class,
							new ExceptionCollector());
					try
					{
						root.instantiate();
					}
					finally
					{
						ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
					}
				}
				catch (OperationFailedException e)
				{
					CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				}
			}
		}
		else
		{
			// On OK the parameter changes run quietly and join the insertion, so one undo step
			// removes both.
			if (dialogResult == Window.OK && dialogContent != null)
			{
				Operation setOperation = dialogContent.getSetOperation();
				executeOperationQuietly(setOperation);
				operation.addOperation(setOperation);
			}
			fireBeforeOperationExecute();
			try
			{
				// The operations already ran, so the step is only registered, within before and
				// after events.
				addExecutedOperation(operation, operation.getAfterPosition());
			}
			finally
			{
				fireAfterOperationExecute();
			}
		}
	}

	public ModelEditingTemplatesManager getModelEditingTemplatesManager()
	{
		return mModelEditingTemplatesManager;
	}

	/**
	 * Returns the action state manager of the content designer.
	 * @return the action state manager of the content designer
	 */
	@Override
	public ContentDesignerActionStateManager getActionManager()
	{
		return (ContentDesignerActionStateManager) mActionManager;
	}

	public MultipleEditorUIContributionOperationHandler getMultipleEditorUIContributionOperationHandler()
	{
		// Created once and reused.
		if (mMultipleEditorUIContributionOperationHandler == null)
		{
			mMultipleEditorUIContributionOperationHandler = new MultipleEditorUIContributionOperationHandler();
		}
		return mMultipleEditorUIContributionOperationHandler;
	}

    /**
     * Keeps two independent modes: an execution batch that gathers operations from both UI
     * contribution editors into one operation, and a selection batch that gathers models to select
     * afterwards.
     */
    public class MultipleEditorUIContributionOperationHandler {
        private ChangeUIContributionMultipleEditorOperation mOperation;
        private boolean mMultipleEditorExecutionActive;
        private boolean mMultipleEditorSelectionActive;
        private List<BasicModel> mModelsToSelect = new ArrayList<>();

        /**
         * Private, so only the enclosing controller creates it; a fresh operation is ready from
         * the start.
         */
        private MultipleEditorUIContributionOperationHandler() {
            initOperation();
        }

        private void initOperation() {
            mOperation = new ChangeUIContributionMultipleEditorOperation(false);
        }

        /**
         * Private, so only moveUIContributions starts a batch.
         */
        private void startMultipleEditorExecution() {
            mMultipleEditorExecutionActive = true;
        }

        /**
         * A new empty operation replaces the executed one, so the next batch starts clean.
         */
        public void endMultipleEditorExecution() {
            mMultipleEditorExecutionActive = false;
            initOperation();
        }

        public void startMultipleEditorSelection() {
            mMultipleEditorSelectionActive = true;
        }

        /**
         * Leaves selection mode and forgets the collected models.
         */
        public void endMultipleEditorSelection() {
            mMultipleEditorSelectionActive = false;
            mModelsToSelect.clear();
        }

        public ChangeUIContributionMultipleEditorOperation getOperation() {
            return mOperation;
        }

        public void addOperation(Operation operation) {
            mOperation.addOperation(operation);
        }

        public boolean isMultipleEditorExecutionActive() {
            return mMultipleEditorExecutionActive;
        }

        public boolean isMultipleEditorSelectionActive() {
            return mMultipleEditorSelectionActive;
        }

        public List<BasicModel> getModelsToSelect() {
            return mModelsToSelect;
        }

        public void addModelsToSelect(List<BasicModel> modelsToselect) {
            mModelsToSelect.addAll(modelsToselect);
        }

        /**
         * Selects all collected models in the structure tree, searching from the page's root
         * object.
         */
        public void handleMultipleEditorSelection() {
            AbstractElementObject rootObject = mContentDesigner.getDesignerPage().getRootObject();
            BasicModel[] modelsToSelectArray = mModelsToSelect.toArray(new BasicModel[mModelsToSelect.size()]);
            mContentDesigner.getDesignerPage().selectUIContributionObjects(modelsToSelectArray, rootObject);
        }
    }

    /**
     * A ComplexOperation that reports a fixed name key instead of the base name.
     */
    public static class ChangeUIContributionMultipleEditorOperation extends ComplexOperation {
        public static final String NAME = "ChangeUIContributionMultipleEditorOperation.Name";

        public ChangeUIContributionMultipleEditorOperation(boolean inverted) {
            super(inverted);
        }

        @Override
        public String name() {
            return NAME;
        }
    }

    /**
     * Snapshot taken by storeCaretPositionInfo: the element at the caret, the caret position, the
     * index of the part instance, the chain of enclosing parts, the renderer caret point and the
     * context the caret came from.
     */
    public static class CaretPositionInfo {
        private Element mSelectedElement;
        private TreePosition mCaretPosition;
        private Stack<Part> mPartPath = new Stack<Part>();
        private int mInstanceIndex;
        private Point mCaretPositionMpt;
        private ContentDesignerPage.ContextType mContextType;

        public CaretPositionInfo(TreePosition caretPosition, AbstractPartInstance instance, Point caretScreenPosition,
                                 ContentDesignerPage.ContextType contextType) {
            try {
                // The element is resolved against the instance's root; if resolution fails it
                // stays null and restoring falls back to the stored position.
                mSelectedElement = caretPosition.resolve((Element) instance.getRoot());
            } catch (Exception e) {
                mSelectedElement = null;
            }
            mCaretPosition = caretPosition;
            mCaretPositionMpt = caretScreenPosition;
            mContextType = contextType;

            PartInstanceIndex partInstanceIndex = instance.getPartInstanceIndex();
            AbstractPart part = instance.getPart();
            // The instance's index among all instances of its part; -1 when the part has no
            // instance list or the instance is not in it.
            List<AbstractPartInstance> list = partInstanceIndex.getPartInstanceList(part);
            mInstanceIndex = list != null ? list.indexOf(instance) : -1;

            // Collect the part and all enclosing parts, innermost first
            Element element = (Element) part;
            // Only Part elements are pushed, innermost first, so applyCaretPositionInfo pops them
            // outermost first: for P3 inside P2 inside P1 the pushes are P3, P2, P1 and the pops
            // P1, P2, P3.
            while (element != null) {
                if (element instanceof Part) {
                    mPartPath.push((Part) element);
                }
                element = element.getParent();
            }
        }
    }

	

}
