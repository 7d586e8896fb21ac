package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractContentDesignerAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.InsertActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ContentDesignerSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.DelegateSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.EditorSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.InlineFieldSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.StructureTreeSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * An editor page that combines the structure tree, the content editor and two UI contribution
 * editors. It listens for actions and lock-state changes, and it supplies data for the searchable
 * tree.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {
    
    private ContentDesignerGraphicalEditor mParentEditor;
    
    private SashFormKW mContentDesignerSashForm;
    private TreeViewer mStructureTree;
    private ContentDesignerEditor mContentDesignerEditor;
    
    private List<ActionHandler> mGlobalHandlers = new ArrayList<ActionHandler>();
    private Map<String, AbstractAction> mGlobalActions = new HashMap<String, AbstractAction>();
    
    private DataViewProvider mDataViewProvider;
    
    private UIContributionEditor mUIContributionEditorInput;
    private UIContributionEditor mUIContributionEditorGuide;
    
    private IPreferenceStore mPreferenceStore;
    
    /**
     * Maps an element class to the actions of its Insert popup. Span, Container and Document are
     * filled below, and extensions may add more keys.
     */
    private final HashMap<Class<? extends Element>, List<IAction>> mInsertPopup
            = new HashMap<Class<? extends Element>, List<IAction>>();
	private final List<IAction> mSpanSecondaryPopupActions = new ArrayList<IAction>();
    private final List<IAction> mSpanSecondaryPopupMarkerActions = new ArrayList<IAction>();
    private final List<IAction> mSpanSecondaryPopupNoteActions = new ArrayList<IAction>();
    private final List<IAction> mSpanSecondaryPopupInlineFieldActions = new ArrayList<IAction>();
                
    private StyleViewManager mStyleViewManager;
    
    // Placeholder action marking a separator in the popup action lists
    private final IAction SEPARATOR = new Action() {};
    
    StructureTreeSelectionProvider mStructureTreeSelectionProvider;
    
    private HandlerRegistration mSiteSelectionProviderRegistration;
    
    private Composite mTreeComposite;
    private Section mTreeSection;
    
    private void initialize(ContentDesignerFocusDispatcher focusDispatcher) {
        mPreferenceStore = ContentDesignerPlugin.getDefault().getPreferenceStore();
        
        // A single column with the margins cleared, so the form fills the page edge to edge.
        GridLayout gridLayout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        setLayout(gridLayout);
        
        ////
        // Create UI
        ////
        createForm(focusDispatcher);
        
        createActions();
        
        // The section's preferred size is read only after createForm and createActions have run,
        // because mTreeSection only exists after createForm. The -1 arguments are SWT.DEFAULT, so
        // no size hint is given. The sash then cannot shrink the tree pane below the section's
        // natural width.
        Point sectionSize = mTreeSection.computeSize(-1, -1);
        mContentDesignerSashForm.setMinimumControlSize(mTreeComposite, sectionSize.x);
        
        ////
        // Set selection providers
        ////
        mStructureTreeSelectionProvider = new StructureTreeSelectionProvider(mStructureTree,
                PagePanel.STRUCTURE_TREE);
        
        // One compound provider sits over every panel of the page. The same
        // mStructureTreeSelectionProvider instance is passed both here and to
        // InlineFieldSelectionProvider, so both share one structure tree selection.
        ContentDesignerSelectionProvider compoundSelectionProvider = new ContentDesignerSelectionProvider(this,
                mStructureTreeSelectionProvider,
                new EditorSelectionProvider(mContentDesignerEditor, mStructureTree, PagePanel.EDITOR),
                new DelegateSelectionProvider(mUIContributionEditorInput.getControl(),
                        mUIContributionEditorInput.getSelectionProvider(),
                    PagePanel.UI_CONTRIBUTOR_EDITOR_INPUT),
                new DelegateSelectionProvider(mUIContributionEditorGuide.getControl(),
                        mUIContributionEditorGuide.getSelectionProvider(),
                    PagePanel.UI_CONTRIBUTOR_EDITOR_GUIDE),
                new InlineFieldSelectionProvider(
                        ((ContentDesignerEditor)getSWTEditor()).getContentRenderer().getInlineFieldManager(),
                        mStructureTreeSelectionProvider,
                        PagePanel.INLINE_FIELD));
        IWorkbenchPartSite site = mParentEditor.getSite();
        site.setSelectionProvider(compoundSelectionProvider);
        // This registration undoes the setSelectionProvider call just above by resetting the
        // site's provider to null. It is stored so it can be removed later.
        mSiteSelectionProviderRegistration = () -> site.setSelectionProvider(null);
        
        ContentDesigner contentDesinger = getContentDesigner();
        // The language is read once here, when the page is initialized.
        mDataViewProvider = new ContentDesignerPageDataViewProvider(this, contentDesinger.getLanguage());
        // This must follow the creation of mDataViewProvider, because the validation manager is
        // built on it.
        getController().setValidationManager(new ContentDesignerValidationManager(mDataViewProvider));
        
        mStyleViewManager = new StyleViewManager(this);
        
        ////
        // Setup Insert popups
        ////
        // For Span
        ArrayList<IAction> spanActions = new ArrayList<IAction>();
        
        spanActions.add(createEditorInsertAction(Data.class, Messages.getString("Data.Label"),
                InsertActionCode.INSERT_DATA));
        
        // Ctrl+Enter inserts a page break. The null argument means no text is passed with the
        // action.
        spanActions.add(createEditorAction(ActionCode.INSERT_PAGE_BREAK, null,
                SWT.CTRL | SWT.CR));
        
        // Insert line break
        spanActions.add(createEditorAction(ActionCode.INSERT_CHARACTER,
                String.valueOf(Symbol.LINE_FEED.getChar()), SWT.SHIFT | SWT.CR));
        
        // Shift+Space inserts a no-break space.
        spanActions.add(createEditorAction(ActionCode.INSERT_CHARACTER,
                "" + Symbol.NO_BREAK_SPACE.getChar(), SWT.SHIFT | ' '));
        
        // Insert soft hyphen
        spanActions.add(createEditorAction(ActionCode.INSERT_CHARACTER,
                String.valueOf(Symbol.SOFT_HYPHEN.getChar()), SWT.NONE));
        
        mInsertPopup.put(Span.class, spanActions);
        
        // For secondary "Insert Span" popup
        mSpanSecondaryPopupActions.add(createEditorInsertAction(PageNumber.class,
                Messages.getString("PageNumber.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupActions.add(createEditorInsertAction(PageCount.class,
                Messages.getString("PageCount.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mSpanSecondaryPopupMarkerActions.add(SEPARATOR);
        // Markers
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(Marker.class,
                Messages.getString("Marker.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(MarkerRef.class,
                Messages.getString("MarkerRef.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(MarkerPageRef.class,
                Messages.getString("MarkerPageRef.Label"), InsertActionCode.INSERT_ELEMENT));
        mSpanSecondaryPopupMarkerActions.add(createEditorInsertAction(MarkerNumberingRef.class,
                Messages.getString("MarkerNumberingRef.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mSpanSecondaryPopupNoteActions.add(SEPARATOR);
        // Notes
        mSpanSecondaryPopupNoteActions.add(createEditorInsertAction(NoteRef.class,
                Messages.getString("NoteRef.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mSpanSecondaryPopupInlineFieldActions.add(SEPARATOR);
        // InlineField
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineField.class,
                Messages.getString("InlineField.Label"), InsertActionCode.INSERT_INLINE_DATANODE_FIELD));
        // InlineField is listed twice here with different action codes. The element class alone
        // does not identify which popup action was chosen.
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineField.class,
                Messages.getString("InlineCombField.Label"), InsertActionCode.INSERT_INLINE_COMB_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineRadioButton.class,
                Messages.getString("InlineRadioButton.Label"), InsertActionCode.INSERT_INLINE_DATANODE_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlinePushButton.class,
                Messages.getString("InlinePushButton.Label"), InsertActionCode.INSERT_INLINE_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineSignature.class,
                Messages.getString("InlineSignature.Label"), InsertActionCode.INSERT_INLINE_FIELD));
        mSpanSecondaryPopupInlineFieldActions.add(SEPARATOR);
        //InlineImage
        mSpanSecondaryPopupInlineFieldActions.add(createEditorInsertAction(InlineImage.class,
                Messages.getString("InlineImage.Label"), InsertActionCode.INSERT_INLINE_FIELD));
        
        ////
        // For Container
        ArrayList<IAction> containerActions = new ArrayList<IAction>();
        containerActions.add(createEditorInsertAction(Table.class,
                Messages.getString("Table.Label"), InsertActionCode.INSERT_TABLE));
        containerActions.add(createEditorInsertAction(Image.class,
                Messages.getString("Image.Label"), InsertActionCode.INSERT_ELEMENT));
        containerActions.add(createEditorInsertAction(Container.class,
                Messages.getString("Container.Label"), InsertActionCode.INSERT_ELEMENT));
        containerActions.add(createEditorInsertAction(Barcode.class, Messages.getString("Barcode.Label"),
                InsertActionCode.INSERT_ELEMENT));
        
        mInsertPopup.put(Container.class, containerActions);
        
        ////
        // For Document
        ArrayList<IAction> documentActions = new ArrayList<IAction>();
        
        // The fully qualified name is needed because Section already refers to the imported forms
        // widget.
        documentActions.add(createEditorInsertAction(de.dorrevia.mtext.tonic.dom.Section.class,
                Messages.getString("Section.Label"), InsertActionCode.INSERT_ELEMENT));
        
        mInsertPopup.put(Document.class, documentActions);
        
        ////
        // For other extensions
        addExternalInsertMenuActions();
        
        ////
        // Activate designer support
        ////
        ContentDesignerPlugin.getDefault().getDesignerSupport().activateDesigner(this);
        
        ////
        // Events
        ////
        ContentDesignerPageMarkerUpdateInfoHandler markerUpdateInfoHandler =
                new ContentDesignerPageMarkerUpdateInfoHandler();
        // The controller listener is removed when this composite is disposed, so the controller
        // stops calling the handler after the page is gone.
        HandlerRegistration handlerRegistration = getController().addControllerEventListener(markerUpdateInfoHandler);
        addDisposeListener(e -> handlerRegistration.removeHandler());
    }
    
    /**
     * Asks each registered factory for popup actions for every element class it targets, and
     * merges them into mInsertPopup.
     */
    private void addExternalInsertMenuActions() {
        forEachInsertMenuActionFactory(factory -> {
            for(Class<? extends Element> cls : factory.getTargetElementClasses()) {
                AbstractContentDesignerAction[] actions = factory.createPopupActions(
                    cls, getShell(), getContentDesigner(), getController());
                
                List<IAction> popup = mInsertPopup.get(cls);
                // Target classes without a list yet get a new one, so any element class an
                // extension names can get a popup.
                if(popup == null) {
                    popup = new ArrayList<IAction>();
                    mInsertPopup.put(cls, popup);
                }
                
                for(AbstractContentDesignerAction action : actions) {
                    popup.add(action);
                }
            }
        });
    }
	
	/**
	 * Only configuration elements named "Factory" are used, and each is passed to the consumer as
	 * soon as it is created. A factory that throws CoreException on creation is logged and
	 * skipped, and the remaining factories are still processed.
	 */
	private void forEachInsertMenuActionFactory(Consumer<InsertMenuActionFactory> consumer) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint(
                "de.dorrevia.mtext.tonic.contentdesigner.insertmenuactionfactory");
        
        IExtension[] extensions = extensionPoint.getExtensions();
        for (int j = 0; j < extensions.length; j++) {
            IConfigurationElement[] points = extensions[j].getConfigurationElements();
            for (int i = 0; i < points.length; i++) {
                if ("Factory".equals(points[i].getName())) {
                    try {
                        InsertMenuActionFactory objImpl = (InsertMenuActionFactory)points[i].createExecutableExtension("classname");
                        
                        consumer.accept(objImpl);
                    } catch (CoreException ex) {
                        CommonPlugin.logError(getClass(), ex.getMessage(), ex);
                    }
                }
            }
        }
    }
    
    private void createActions() {
        // The global actions are created first, then the editor actions, then the tree actions.
        createGlobalActions();
        createEditorActions();
        createTreeActions();
    }
    
    private void registerGlobalAction(AbstractAction action) {
        // The action's definition id is used as the lookup key.
        registerGlobalAction(action, action.getActionDefinitionId());
    }
    
    /**
     * A second registration with the same id replaces the entry in mGlobalActions. Its handler is
     * still added to mGlobalHandlers, so that list keeps both handlers.
     */
    private void registerGlobalAction(AbstractAction action, String actionId) {
        registerHandler(action.getActionHandler(), mGlobalHandlers);
        mGlobalActions.put(actionId, action);
    }
}
