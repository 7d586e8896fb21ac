/*
 * Shows one form page in a GEF viewer. setInput hands in the page; loadContents builds a
 * DesignerObjectRoot from its page info, shows it, recreates the guidelines and applies the page's
 * grid. The host implements IModelRequestListener and rebuilds the model. After a rebuild,
 * updateUndoStack points the commands on the stack from the previous root and guidelines to the
 * new ones, so undo keeps working. The public syntax-element methods let the graphics view and the
 * host find, select, move, copy, paste and delete elements. Every change goes through the command
 * stack, which also decides the dirty state.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.EnhancedPropertySheetSorter;
import de.dorrevia.mtext.workbench.common.editor.GridPropertyChangeHandler;
import de.dorrevia.mtext.workbench.common.editor.SortedPropertySheetPage;
import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.HelpIds;
import de.dorrevia.mtext.workbench.forms.actions.ArrangeEquallyAction;
import de.dorrevia.mtext.workbench.forms.actions.AttachTouchingGuidelinesAction;
import de.dorrevia.mtext.workbench.forms.actions.BringToFrontAction;
import de.dorrevia.mtext.workbench.forms.actions.CombineTextFieldsAction;
import de.dorrevia.mtext.workbench.forms.actions.CombineTextFieldsWithSpaces;
import de.dorrevia.mtext.workbench.forms.actions.CopyAction;
import de.dorrevia.mtext.workbench.forms.actions.CutAction;
import de.dorrevia.mtext.workbench.forms.actions.DetachFromGuidelinesAction;
import de.dorrevia.mtext.workbench.forms.actions.DuplicateAction;
import de.dorrevia.mtext.workbench.forms.actions.EditTextFrameContentAction;
import de.dorrevia.mtext.workbench.forms.actions.GroupAction;
import de.dorrevia.mtext.workbench.forms.actions.ManageGuidelinesAction;
import de.dorrevia.mtext.workbench.forms.actions.PageDownAction;
import de.dorrevia.mtext.workbench.forms.actions.PageUpAction;
import de.dorrevia.mtext.workbench.forms.actions.PasteAction;
import de.dorrevia.mtext.workbench.forms.actions.SendToBackAction;
import de.dorrevia.mtext.workbench.forms.actions.ToggleBackgroundAction;
import de.dorrevia.mtext.workbench.forms.actions.ToggleShowConditionGraphicsAction;
import de.dorrevia.mtext.workbench.forms.actions.UngroupAction;
import de.dorrevia.mtext.workbench.forms.api.IFormsEditorPart;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.CopyCommand;
import de.dorrevia.mtext.workbench.forms.model.command.CreateFormFieldContainerCommand;
import de.dorrevia.mtext.workbench.forms.model.command.CreateVectorGraphicCommand;
import de.dorrevia.mtext.workbench.forms.model.command.DeleteCommand;
import de.dorrevia.mtext.workbench.forms.model.command.IDesignerObjectCommand;
import de.dorrevia.mtext.workbench.forms.model.command.IGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.model.command.MoveGraphicObjectCommand;
import de.dorrevia.mtext.workbench.forms.model.command.PasteGraphicObjectCommand;
import de.dorrevia.mtext.workbench.forms.parts.AbstractPageLayer;
import de.dorrevia.mtext.workbench.forms.parts.DesignerContentEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditPartFactory;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRuler;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;
import de.dorrevia.mtext.workbench.forms.parts.ManageGuidelinesDialog;
import de.dorrevia.mtext.workbench.forms.parts.PatternHelper;
import de.dorrevia.mtext.workbench.forms.views.GraphicsViewProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.MatchHeightAction;
import org.eclipse.gef.ui.actions.MatchWidthAction;
import org.eclipse.gef.ui.actions.ToggleRulerVisibilityAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * The graphical page of the forms designer: a GEF editor showing one form page
 * ({@link FormsDesignerPageInfo}, handed in as {@link FormsDesignerEditorInput}) as a tree of
 * designer objects, with rulers, guidelines, grid, palette and the forms actions. It is nested in
 * a multi-page editor, which is told about model changes through an {@link IModelRequestListener}.
 */
public class FormsDesignerGraphicalEditor extends GraphicalEditorWithFlyoutPalette
    implements IFormsEditorPart, GridPropertyChangeHandler
{
    /**
     * Called back once the host has rebuilt the model.
     */
    public interface IRecreateModelCallback
    {
        void modelRecreated();
    }

    /**
     * The host of the forms designer: rebuilds the model, locates and selects elements and
     * changes between the form pages.
     */
    public interface IModelRequestListener
    {
        enum ChangePageDirection
        {
            UP, DOWN
        }

        /**
         * The selected elements are passed so the host can restore the selection in the rebuilt
         * model; the callback may be null, as setShowAllConditional passes it.
         */
        void handleRecreateModelRequest(ISyntaxElement[] selectedElements, IRecreateModelCallback callback);

        void handleLocateElementRequest(ISyntaxElement selectedElement);

        void handleSelectElementsRequest(ISyntaxElement[] selectedElements);

        void changePage(ChangePageDirection direction);

        boolean canChangePage(ChangePageDirection direction);
    }

    /** Zoom levels; with the UI multiplier of 1000, 0.001 shows as 100%. */
    private static final double[] ZOOM_LEVELS = { 0.00025, 0.0005, 0.00075, 0.001, 0.0015, 0.002, 0.003, 0.004 };

    /** Grid size used while a page has no grid settings: 5 mm in twips. */
    private static final int DEFAULT_GRID_SIZE = 283;

    /**
     * Static, so all designer editors share one palette, built on the first getPaletteRoot call.
     */
    private static PaletteRoot PALETTE_MODEL;

    /**
     * Set by the host; while it is null, setShowAllConditional only stores the flag.
     */
    private IModelRequestListener mModelRequestListener;
    private RulerComposite mRulerComposite;
    private PatternHelper.ScalableRoot mRootEditPart;
    private DesignerEditPartFactory mEditPartFactory;
    /**
     * Created in configureGraphicalViewer and handed to delete commands here and, through
     * getGuidelineHandler, to the cut action.
     */
    private GuidelineHandler mGuidelineHandler;
    private GraphicsViewProvider mGraphicsViewProvider;
    private ScenariosModel mScenariosModel;

    /**
     * The model of the current page; null while the input has no page info.
     */
    private DesignerObjectRoot mRoot;
    /** The model shown before the last setInput; updateUndoStack maps it to the current one. */
    private DesignerObjectRoot mPreviousRoot;
    /**
     * Guidelines of the previous model, matched against the current list by equals in
     * updateUndoStack.
     */
    private List<Guideline> mPreviousGuidelines = new ArrayList<Guideline>();

    private boolean mShowAllConditional;
    /**
     * While this is set, fireSelectionChanged forwards nothing to the graphics view.
     */
    private boolean mSelectingSyntaxElements;
    /**
     * A one-shot flag: the next buildContextMenu clears it and shows no menu, and
     * editorDeactivated also clears it.
     */
    private boolean mBlockPopupMenu;

    /**
     * Grid state of the current page, reset to hidden and DEFAULT_GRID_SIZE before each page's
     * settings are read.
     */
    private boolean mGridVisible;
    private int mGridSizeX = DEFAULT_GRID_SIZE;
    private int mGridSizeY = DEFAULT_GRID_SIZE;

    /**
     * Ids of the page up and page down actions. They are updated apart from the selection actions
     * because they depend on the host's pages, not on the selection.
     */
    private final List<String> mChangePageActions = new ArrayList<String>();

    public FormsDesignerGraphicalEditor()
    {
        // The edit domain supplies the command stack that getCommandStack, isDirty and every
        // command here use, so it is set before any viewer is created.
        setEditDomain(new DefaultEditDomain(this));
    }

    // ---- host connection ---------------------------------------------------------------

    public void setModelRequestListener(IModelRequestListener listener)
    {
        mModelRequestListener = listener;
    }

    public IModelRequestListener getModelRequestListener()
    {
        return mModelRequestListener;
    }

    public GuidelineHandler getGuidelineHandler()
    {
        return mGuidelineHandler;
    }

    /**
     * Widened to public: the host and the commands work on the viewer.
     */
    @Override
    public GraphicalViewer getGraphicalViewer()
    {
        return super.getGraphicalViewer();
    }

    @Override
    public CommandStack getCommandStack()
    {
        return super.getCommandStack();
    }

    /**
     * The contents edit part (a {@link DesignerContentEditorPart}), or null without viewer.
     */
    public EditPart getContents()
    {
        GraphicalViewer viewer = getGraphicalViewer();
        return viewer == null ? null : viewer.getContents();
    }

    /**
     * The source code of the current page, which pasted lines are parsed against.
     */
    public ISourceCode getSourceCode()
    {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        return pageInfo == null ? null : pageInfo.getSourceCode();
    }

    public IAction getAction(String actionID)
    {
        return getActionRegistry().getAction(actionID);
    }

    public boolean showAllConditional()
    {
        return mShowAllConditional;
    }

    /**
     * Conditional graphics are resolved when the host builds the pages, so the model is rebuilt.
     */
    public void setShowAllConditional(boolean showAllConditional)
    {
        // Only a real change triggers a rebuild; the current selection is handed along, and no
        // callback is needed.
        if (mShowAllConditional != showAllConditional)
        {
            mShowAllConditional = showAllConditional;
            if (mModelRequestListener != null)
            {
                mModelRequestListener.handleRecreateModelRequest(getSelectedElements(), null);
            }
        }
    }

    /**
     * The next context menu request is ignored (a creation tool ends with a right click).
     */
    public void blockPopupMenu()
    {
        mBlockPopupMenu = true;
    }

    public void manageGuidelines()
    {
        // The handler exists only after configureGraphicalViewer, so before that the call does
        // nothing.
        if (mGuidelineHandler != null)
        {
            new ManageGuidelinesDialog(getSite().getShell(), mGuidelineHandler).open();
        }
    }

    public void updateChangePageActions()
    {
        updateActions(mChangePageActions);
    }

    // ---- viewer --------------------------------------------------------------------------

    @Override
    protected PaletteRoot getPaletteRoot()
    {
        if (PALETTE_MODEL == null)
        {
            PALETTE_MODEL = FormsDesignerEditorPaletteFactory.createPalette();
        }
        return PALETTE_MODEL;
    }

    @Override
    protected void createGraphicalViewer(Composite parent)
    {
        // The viewer control lives inside a ruler composite. Configure must run before hook and
        // initialize, because it creates the root edit part, the edit part factory and the
        // guideline handler that loadContents needs in initializeGraphicalViewer. The composite is
        // bound to the viewer last, after the ruler providers were set as viewer properties.
        mRulerComposite = new RulerComposite(parent, SWT.NONE);
        ScrollingGraphicalViewer viewer = new PatternHelper.ScrollingViewer();
        viewer.createControl(mRulerComposite);
        setGraphicalViewer(viewer);
        configureGraphicalViewer();
        hookGraphicalViewer();
        initializeGraphicalViewer();
        mRulerComposite.setGraphicalViewer(viewer);
        HelpIds.setHelpContextId(viewer.getControl(), HelpIds.FORMS_DESIGNER_GRAPHICAL_EDITOR);
    }

    @Override
    protected Control getGraphicalControl()
    {
        // Returning the ruler composite lets the flyout palette lay out the rulers together with
        // the viewer.
        return mRulerComposite;
    }

    @Override
    protected void configureGraphicalViewer()
    {
        super.configureGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();

        // The scalable root provides the layers that setLayerPageInfo reads and the zoom manager
        // set up below.
        mRootEditPart = new PatternHelper.ScalableRoot();
        viewer.setRootEditPart(mRootEditPart);
        mEditPartFactory = new DesignerEditPartFactory(this);
        viewer.setEditPartFactory(mEditPartFactory);

        // Both rulers count in centimetres; the same provider objects are handed to the guideline
        // handler below.
        DesignerRulerProvider horizontalRuler = new DesignerRulerProvider(this,
            new DesignerRuler(true, RulerProvider.UNIT_CENTIMETERS));
        DesignerRulerProvider verticalRuler = new DesignerRulerProvider(this,
            new DesignerRuler(false, RulerProvider.UNIT_CENTIMETERS));
        viewer.setProperty(RulerProvider.PROPERTY_HORIZONTAL_RULER, horizontalRuler);
        viewer.setProperty(RulerProvider.PROPERTY_VERTICAL_RULER, verticalRuler);
        viewer.setProperty(RulerProvider.PROPERTY_RULER_VISIBILITY, Boolean.TRUE);
        viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, Boolean.TRUE);

        mGuidelineHandler = new GuidelineHandler(horizontalRuler, verticalRuler);
        // Attaching or detaching guidelines changes what the guideline actions can do without any
        // change of selection, so they are updated here.
        mGuidelineHandler.addGuidelineHandlerListener(new GuidelineHandlerListener()
        {
            public void guideLinesAttached(Guideline[] guidelines, DesignerObject model)
            {
                updateGuidelineActions();
            }

            public void guideLinesDetached(Guideline[] guidelines, DesignerObject model)
            {
                updateGuidelineActions();
            }
        });
        // The viewer exists now, so the current grid fields reach it; loadContents applies the
        // page's own settings later.
        applyGridProperties();

        ZoomManager zoomManager = mRootEditPart.getZoomManager();
        List<String> zoomContributions = new ArrayList<String>();
        zoomContributions.add(ZoomManager.FIT_ALL);
        zoomContributions.add(ZoomManager.FIT_WIDTH);
        zoomContributions.add(ZoomManager.FIT_HEIGHT);
        zoomManager.setZoomLevelContributions(zoomContributions);
        // The levels 0.00025 to 0.004 show as 25% to 400%, and the view opens at the 100% level.
        zoomManager.setZoomLevels(ZOOM_LEVELS);
        zoomManager.setUIMultiplier(1000.0d);
        zoomManager.setZoom(0.001d);
        viewer.setProperty(ZoomManager.class.toString(), zoomManager);

        // Registration needs the zoom manager, so it follows the zoom setup.
        registerActions();

        KeyHandler keyHandler = new GraphicalViewerKeyHandler(viewer);
        viewer.setKeyHandler(keyHandler);
        // The menu provider reads mBlockPopupMenu and the registered actions each time the menu
        // opens.
        viewer.setContextMenu(new FormsDesignerContextMenuProvider(viewer));
    }

    @Override
    protected void initializeGraphicalViewer()
    {
        // Loading here covers an input set before the viewer existed, since setInput loads only
        // once a viewer is present.
        super.initializeGraphicalViewer();
        loadContents();
    }

    /**
     * The enablement of these actions depends on guideline attachments, so the guideline listener
     * refreshes them.
     */
    private void updateGuidelineActions()
    {
        List<String> actions = new ArrayList<String>();
        actions.add(getActionId(getAction("detachGuideLines")));
        actions.add(getActionId(getAction("attachTouchingGuidelines")));
        updateActions(actions);
    }

    private static String getActionId(IAction action)
    {
        return action == null ? "" : action.getId();
    }

    /**
     * Actions registered only in the registry keep their state on their own. Those passed to
     * registerSelectionAction are also listed in the selection actions and updated on every
     * selection change. The page actions go into mChangePageActions instead.
     */
    @SuppressWarnings("unchecked")
    private void registerActions()
    {
        GraphicalViewer viewer = getGraphicalViewer();
        ActionRegistry registry = getActionRegistry();
        ZoomManager zoomManager = mRootEditPart.getZoomManager();

        registry.registerAction(new ZoomInAction(zoomManager));
        registry.registerAction(new ZoomOutAction(zoomManager));
        registry.registerAction(new ToggleRulerVisibilityAction(viewer));
        registry.registerAction(new ToggleSnapToGeometryAction(viewer));
        registry.registerAction(new ToggleBackgroundAction(mRootEditPart));
        registry.registerAction(new ToggleShowConditionGraphicsAction(this));
        registry.registerAction(new ManageGuidelinesAction(this));

        // The cast selects AlignmentAction's IWorkbenchPart constructor, since this editor is also
        // an IEditorPart.
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.LEFT));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.CENTER));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.RIGHT));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.TOP));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.MIDDLE));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.BOTTOM));
        registerSelectionAction(new MatchWidthAction(this));
        registerSelectionAction(new MatchHeightAction(this));
        registerSelectionAction(new ArrangeEquallyAction(this, true));
        registerSelectionAction(new ArrangeEquallyAction(this, false));

        registerSelectionAction(new GroupAction(this));
        registerSelectionAction(new UngroupAction(this));
        registerSelectionAction(new BringToFrontAction(this));
        registerSelectionAction(new SendToBackAction(this));
        registerSelectionAction(new DetachFromGuidelinesAction(this));
        registerSelectionAction(new AttachTouchingGuidelinesAction(this));
        registerSelectionAction(new CombineTextFieldsAction(this));
        registerSelectionAction(new CombineTextFieldsWithSpaces(this));
        registerSelectionAction(new DuplicateAction(this));
        registerSelectionAction(new EditTextFrameContentAction(this));
        registerSelectionAction(new CopyAction(this));
        registerSelectionAction(new CutAction(this));
        registerSelectionAction(new PasteAction(this));

        IAction action = new PageUpAction(this);
        registry.registerAction(action);
        mChangePageActions.add(action.getId());
        action = new PageDownAction(this);
        registry.registerAction(action);
        mChangePageActions.add(action.getId());
    }

    @SuppressWarnings("unchecked")
    private void registerSelectionAction(IAction action)
    {
        getActionRegistry().registerAction(action);
        // Listing the id is what makes selectionChanged, loadContents and editorActivated refresh
        // this action.
        getSelectionActions().add(action.getId());
    }

    /**
     * The editor is a page of a multi-page editor, so it also counts as active when it is the
     * selected page of the active editor.
     */
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        IEditorPart activeEditor = getSite().getPage().getActiveEditor();
        if (this.equals(activeEditor) || (activeEditor instanceof MultiPageEditorPart
            && this.equals(((MultiPageEditorPart) activeEditor).getSelectedPage())))
        {
            updateActions(getSelectionActions());
        }
    }

    @Override
    public void commandStackChanged(java.util.EventObject event)
    {
        super.commandStackChanged(event);
        // Each execute, undo or redo may change the dirty state, so the workbench is told to query
        // isDirty again.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    @Override
    public boolean isDirty()
    {
        // The editor is dirty when the stack has moved away from the last save location, which
        // doSave or notifySaved marks.
        return getCommandStack().isDirty();
    }

    /**
     * The model writes into the syntax tree of the host, which saves the source.
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        getCommandStack().markSaveLocation();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class type)
    {
        // The graphics view provider is created once and gets its root at once; it is disposed
        // with the editor.
        if (type == GraphicsViewProvider.class)
        {
            if (mGraphicsViewProvider == null)
            {
                mGraphicsViewProvider = new GraphicsViewProvider(this);
                updateGraphicsViewRoot();
            }
            return mGraphicsViewProvider;
        }
        if (type == IPropertySheetPage.class)
        {
            // Each request gets a new page, sorted alphabetically. The undoable root entry puts
            // property edits on this editor's command stack, so they count for undo and for the
            // dirty state.
            SortedPropertySheetPage page = new SortedPropertySheetPage();
            page.setSorter(new EnhancedPropertySheetSorter(EnhancedPropertySheetSorter.SortType.alphabetic));
            page.setRootEntry(new UndoablePropertySheetEntry(getCommandStack()));
            return page;
        }
        if (type == ZoomManager.class)
        {
            // Null before configureGraphicalViewer has created the root edit part.
            return mRootEditPart == null ? null : mRootEditPart.getZoomManager();
        }
        if (type == CommandStack.class)
        {
            return getCommandStack();
        }
        return super.getAdapter(type);
    }

    @Override
    public void dispose()
    {
        if (mGraphicsViewProvider != null)
        {
            mGraphicsViewProvider.dispose();
        }
        super.dispose();
    }

    // ---- input and model ---------------------------------------------------------------

    /**
     * Public, so the host can hand in the page to show. The host adds the page without input
     * (null) and sets the first page later; null keeps the current input.
     */
    @Override
    public void setInput(IEditorInput input)
    {
        if (input == null)
        {
            return;
        }
        super.setInput(input);
        // Before the viewer exists, initializeGraphicalViewer loads the contents instead.
        if (getGraphicalViewer() != null)
        {
            loadContents();
        }
    }

    private FormsDesignerPageInfo getPageInfo()
    {
        IEditorInput input = getEditorInput();
        if (input == null)
        {
            return null;
        }
        // The page info comes from the input's adapter, so any input that adapts to
        // FormsDesignerPageInfo works.
        return (FormsDesignerPageInfo) input.getAdapter(FormsDesignerPageInfo.class);
    }

    /**
     * Builds the designer model of the current page and shows it; the previous model and
     * guidelines are kept for updateUndoStack.
     */
    private void loadContents()
    {
        GraphicalViewer viewer = getGraphicalViewer();
        // The outgoing model is kept so that updateUndoStack can map commands from it to the new
        // one.
        mPreviousRoot = mRoot;
        // the host may have removed the guidelines already (removeGuidelines keeps them)
        List<Guideline> guidelines = mGuidelineHandler.getGuidelines();
        if (!guidelines.isEmpty())
        {
            mPreviousGuidelines = guidelines;
        }
        FormsDesignerPageInfo pageInfo = getPageInfo();
        // Without page info the viewer is emptied and the graphics view root cleared; the grid and
        // the guidelines are left as they are.
        if (pageInfo == null)
        {
            mRoot = null;
            viewer.setContents((EditPart) null);
            updateGraphicsViewRoot();
            return;
        }
        // Defaults are set first, so a page without grid settings (null) does not keep the
        // previous page's grid.
        mGridVisible = false;
        mGridSizeX = DEFAULT_GRID_SIZE;
        mGridSizeY = DEFAULT_GRID_SIZE;
        readGridSettings(pageInfo.getGridSettings());
        // The factory must know the input before setContents creates the edit parts.
        mEditPartFactory.setEditorInput(getEditorInput());
        mRoot = new DesignerObjectRoot(pageInfo);
        new ModelFactory().createModel(mRoot);
        mRoot.setGridHandler(this);
        setLayerPageInfo(pageInfo);
        // The old guidelines are removed before the new contents are shown, and rebuilt from the
        // new root afterwards.
        mGuidelineHandler.removeGuidelines();
        viewer.setContents(mRoot);
        mGuidelineHandler.createGuidelines(mRoot);
        applyGridProperties();
        updateGraphicsViewRoot();
        // The new page changes what the selection actions and the page actions can do.
        updateActions(getSelectionActions());
        updateChangePageActions();
    }

    private void setLayerPageInfo(FormsDesignerPageInfo pageInfo)
    {
        // Only layers that are AbstractPageLayer receive the page info; other layers are skipped.
        String[] layers = { PatternHelper.BACKGROUND_LAYER, PatternHelper.IMAGES_LAYER, PatternHelper.FOREGROUND_LAYER };
        for (String key : layers)
        {
            IFigure layer = mRootEditPart.getLayer(key);
            if (layer instanceof AbstractPageLayer)
            {
                ((AbstractPageLayer) layer).setPageInfo(pageInfo);
            }
        }
    }

    private void updateGraphicsViewRoot()
    {
        if (mGraphicsViewProvider != null)
        {
            FormsDesignerPageInfo pageInfo = getPageInfo();
            ISyntaxElement root = null;
            if (pageInfo != null)
            {
                // The form page syntax is preferred and the whole root syntax is the fallback; a
                // null root clears the view when there is no page.
                root = pageInfo.getFormPageSyntax() != null ? pageInfo.getFormPageSyntax() : pageInfo.getRootSyntax();
            }
            mGraphicsViewProvider.setRootElement(root, null);
        }
    }

    public void reloadEditorContent()
    {
        // Refreshes every edit part from its model without rebuilding the model; does nothing
        // while no contents are shown.
        EditPart contents = getContents();
        if (contents != null)
        {
            refreshAll(contents);
        }
    }

    private void refreshAll(EditPart part)
    {
        // Depth-first: each part is refreshed before its children are visited, so the recursion
        // walks the refreshed child list.
        part.refresh();
        for (Object child : part.getChildren())
        {
            refreshAll((EditPart) child);
        }
    }

    public void notifySaved()
    {
        // Works like doSave: the host has saved the source, so the current stack state becomes
        // clean.
        getCommandStack().markSaveLocation();
    }

    public void notifySourceBaseChanged()
    {
        // the host rebuilds the pages and sets a new input
    }

    /**
     * Every change is written into the syntax tree at once, so there is nothing left to write.
     */
    public void updateSource() throws CoreException
    {
    }

    public void setScenariosModel(ScenariosModel scenariosModel)
    {
        mScenariosModel = scenariosModel;
    }

    public ScenariosModel getScenariosModel()
    {
        return mScenariosModel;
    }

    public void removeGuidelines()
    {
        if (mGuidelineHandler != null)
        {
            // The list is kept before clearing, so that loadContents, which then finds the handler
            // empty, does not overwrite it.
            mPreviousGuidelines = mGuidelineHandler.getGuidelines();
            mGuidelineHandler.removeGuidelines();
        }
    }

    public void clearUndoStack()
    {
        // Clearing the previous root makes a later updateUndoStack return at once, since no
        // command remains to remap.
        getCommandStack().flush();
        mPreviousRoot = null;
    }

    /**
     * After the model was rebuilt, the commands on the stack still name the objects and
     * guidelines of the previous model; they are pointed at their counterparts in the current one.
     */
    public void updateUndoStack()
    {
        // There is nothing to do after clearUndoStack, without a current model, or when no rebuild
        // has happened since the last call.
        if (mPreviousRoot == null || mRoot == null || mPreviousRoot == mRoot)
        {
            return;
        }
        Map<DesignerObject, DesignerObject> objects = new HashMap<DesignerObject, DesignerObject>();
        // The roots are paired by hand because mapObjects visits only children.
        objects.put(mPreviousRoot, mRoot);
        mapObjects(mPreviousRoot, objects);

        Map<Guideline, Guideline> guidelines = new HashMap<Guideline, Guideline>();
        List<Guideline> current = mGuidelineHandler.getGuidelines();
        for (Guideline old : mPreviousGuidelines)
        {
            // Guidelines are matched by equals, not by identity; an old guideline without an equal
            // current one stays unmapped.
            int index = current.indexOf(old);
            if (index >= 0)
            {
                guidelines.put(old, current.get(index));
            }
        }
        for (Object command : getCommandStack().getCommands())
        {
            replaceInCommand(command, objects, guidelines);
        }
        // The current model becomes the base, so a second call returns early.
        mPreviousRoot = mRoot;
        mPreviousGuidelines = current;
    }

    private void mapObjects(DesignerObject oldParent, Map<DesignerObject, DesignerObject> objects)
    {
        // Walks the old tree and pairs each old object with the new object of the same id, or else
        // with the one holding its syntax element. Unpaired objects are left out of the map, but
        // their children are still searched.
        for (int i = 0; i < oldParent.getChildCount(); i++)
        {
            DesignerObject old = oldParent.getChild(i);
            DesignerObject found = null;
            ISyntaxElement element = old.getElement();
            if (element instanceof IIdentifiableSyntax)
            {
                // getId(false) reads an existing id without creating one; forceGenerateElementIds
                // creates the ids beforehand.
                String id = ((IIdentifiableSyntax) element).getId(false);
                if (id != null)
                {
                    found = mRoot.findById(id);
                }
            }
            if (found == null && element != null)
            {
                found = mRoot.find(element, false);
            }
            if (found != null)
            {
                objects.put(old, found);
            }
            mapObjects(old, objects);
        }
    }

    private void replaceInCommand(Object command, Map<DesignerObject, DesignerObject> objects,
        Map<Guideline, Guideline> guidelines)
    {
        // A command can be of both kinds, so both checks run; compound commands are searched
        // recursively for nested ones.
        if (command instanceof IDesignerObjectCommand)
        {
            ((IDesignerObjectCommand) command).replaceDesignerObjects(objects);
        }
        if (command instanceof IGuidelineCommand)
        {
            ((IGuidelineCommand) command).replaceGuidelines(guidelines);
        }
        if (command instanceof CompoundCommand)
        {
            for (Object child : ((CompoundCommand) command).getCommands())
            {
                replaceInCommand(child, objects, guidelines);
            }
        }
    }

    /**
     * Gives every identifiable element of the page an id, so the objects can be found again
     * after the model is rebuilt.
     */
    public void forceGenerateElementIds()
    {
        if (mRoot != null)
        {
            generateIds(mRoot);
        }
    }

    private void generateIds(DesignerObject parent)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            DesignerObject child = parent.getChild(i);
            // getId(true) creates a missing id, so the id lookup in mapObjects can match after a
            // rebuild.
            if (child.getElement() instanceof IIdentifiableSyntax)
            {
                ((IIdentifiableSyntax) child.getElement()).getId(true);
            }
            generateIds(child);
        }
    }

    // ---- grid ----------------------------------------------------------------------------

    public boolean isGridVisible()
    {
        return mGridVisible;
    }

    public void setGridVisible(boolean visible)
    {
        mGridVisible = visible;
        applyGridProperties();
    }

    public int getGridSizeX()
    {
        return mGridSizeX;
    }

    public void setGridSizeX(int gridSizeX)
    {
        mGridSizeX = gridSizeX;
        applyGridProperties();
    }

    public int getGridSizeY()
    {
        return mGridSizeY;
    }

    public void setGridSizeY(int gridSizeY)
    {
        mGridSizeY = gridSizeY;
        applyGridProperties();
    }

    /**
     * Settings are "visible;sizeX;sizeY" (sizes in twips).
     */
    public void setGridSettings(String gridSettings)
    {
        // Unlike loadContents, this does not reset to defaults first, so a malformed string keeps
        // the current values.
        readGridSettings(gridSettings);
        applyGridProperties();
    }

    public String getGridSettings()
    {
        // For example, a visible grid with 5 mm spacing gives "true;283;283", the format
        // readGridSettings reads back.
        return mGridVisible + ";" + mGridSizeX + ";" + mGridSizeY;
    }

    public void saveGridSettings()
    {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        if (pageInfo != null)
        {
            // The grid state is written back into the page info, so the next load of the page
            // reads it.
            pageInfo.setGridSettings(getGridSettings());
        }
    }

    private void readGridSettings(String gridSettings)
    {
        // Null keeps the current values.
        if (gridSettings == null)
        {
            return;
        }
        String[] parts = gridSettings.split(";");
        // Any other number of parts, such as "true;283", is ignored.
        if (parts.length == 3)
        {
            try
            {
                // Both sizes are parsed before any field is set, so "true;283;x" changes nothing.
                // Boolean.parseBoolean gives false for any text other than "true", ignoring case.
                int x = Integer.parseInt(parts[1].trim());
                int y = Integer.parseInt(parts[2].trim());
                mGridVisible = Boolean.parseBoolean(parts[0].trim());
                mGridSizeX = x;
                mGridSizeY = y;
            }
            catch (NumberFormatException e)
            {
                // malformed settings keep the current grid
            }
        }
    }

    private void applyGridProperties()
    {
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer == null)
        {
            return;
        }
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, Boolean.valueOf(mGridVisible));
        // Snapping to the grid is on exactly when the grid is shown.
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, Boolean.valueOf(mGridVisible));
        // Sizes are twips in the model and are converted to screen units. Zero or negative sizes
        // fall back to DEFAULT_GRID_SIZE only here; the stored value and getGridSettings keep
        // them.
        int x = (int) Math.round(AbstractXYLayoutPolicy.modelToScreen(mGridSizeX > 0 ? mGridSizeX : DEFAULT_GRID_SIZE));
        int y = (int) Math.round(AbstractXYLayoutPolicy.modelToScreen(mGridSizeY > 0 ? mGridSizeY : DEFAULT_GRID_SIZE));
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_SPACING, new Dimension(x, y));
    }

    // ---- syntax elements -----------------------------------------------------------------

    public void setSelectingSyntaxElements(boolean selecting)
    {
        mSelectingSyntaxElements = selecting;
    }

    public boolean isSelectingSyntaxElements()
    {
        return mSelectingSyntaxElements;
    }

    private EditPart findEditPart(DesignerObject model)
    {
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer == null || model == null)
        {
            return null;
        }
        // The viewer's registry maps models to their edit parts; an object without a part gives
        // null.
        return (EditPart) viewer.getEditPartRegistry().get(model);
    }

    /**
     * The edit part of the object showing the element, or null.
     */
    public IAdaptable find(ISyntaxElement element)
    {
        if (mRoot == null || element == null)
        {
            return null;
        }
        // Only parts that are IAdaptable are returned; any other part gives null, like a missing
        // object.
        EditPart part = findEditPart(mRoot.find(element));
        return part instanceof IAdaptable ? (IAdaptable) part : null;
    }

    public IAdaptable getElementPart(ISyntaxElement element)
    {
        return find(element);
    }

    public boolean selectSyntaxElements(ISyntaxElement[] elements)
    {
        List<EditPart> parts = new ArrayList<EditPart>();
        if (mRoot != null && elements != null)
        {
            for (ISyntaxElement element : elements)
            {
                EditPart part = findEditPart(mRoot.find(element));
                // Unselectable parts and duplicates are skipped, so several elements shown by one
                // object select that object once.
                if (part != null && part.isSelectable() && !parts.contains(part))
                {
                    parts.add(part);
                }
            }
        }
        return select(parts);
    }

    public boolean selectSyntaxElements(ISourceCodeLine[] sourceElements)
    {
        List<EditPart> parts = new ArrayList<EditPart>();
        if (mRoot != null && sourceElements != null)
        {
            collectParts(mRoot, sourceElements, parts);
        }
        return select(parts);
    }

    private void collectParts(DesignerObject parent, ISourceCodeLine[] lines, List<EditPart> parts)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            DesignerObject child = parent.getChild(i);
            ISyntaxElement element = child.getElement();
            // When a child matches and its part is selectable, its subtree is not searched, so the
            // outermost matching object wins. Otherwise the search goes on into the child's
            // children.
            if (element != null && containsAnyLine(element, lines))
            {
                EditPart part = findEditPart(child);
                if (part != null && part.isSelectable() && !parts.contains(part))
                {
                    parts.add(part);
                    continue;
                }
            }
            collectParts(child, lines, parts);
        }
    }

    private static boolean containsAnyLine(ISyntaxElement element, ISourceCodeLine[] lines)
    {
        for (ISourceCodeLine line : lines)
        {
            // Null lines are skipped, and one line found inside the element is enough.
            if (line != null && element.findLine(line) != null)
            {
                return true;
            }
        }
        return false;
    }

    private boolean select(List<EditPart> parts)
    {
        GraphicalViewer viewer = getGraphicalViewer();
        // False tells the caller that nothing was selected; the selection stays unchanged.
        if (viewer == null || parts.isEmpty())
        {
            return false;
        }
        viewer.setSelection(new StructuredSelection(parts));
        // The last part added is scrolled into view.
        viewer.reveal(parts.get(parts.size() - 1));
        return true;
    }

    private ISyntaxElement[] getSelectedElements()
    {
        List<ISyntaxElement> result = new ArrayList<ISyntaxElement>();
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer != null)
        {
            for (Object o : viewer.getSelectedEditParts())
            {
                Object model = ((EditPart) o).getModel();
                // The root stands for the page, so selecting it adds no element.
                if (model instanceof DesignerObject && !(model instanceof DesignerObjectRoot))
                {
                    result.add(((DesignerObject) model).getElement());
                }
            }
        }
        return result.toArray(new ISyntaxElement[result.size()]);
    }

    public void fireElementLocated(ISyntaxElement element)
    {
        if (mGraphicsViewProvider != null)
        {
            mGraphicsViewProvider.fireElementLocated(element);
        }
    }

    public void fireSelectionChanged(ISyntaxElement[] syntaxElements)
    {
        if (mGraphicsViewProvider != null && !mSelectingSyntaxElements)
        {
            mGraphicsViewProvider.fireElementsSelected(syntaxElements);
        }
    }

    public void editorActivated()
    {
        // Both the selection actions and the page actions are refreshed, since selectionChanged
        // did not update them while another part was active.
        updateActions(getSelectionActions());
        updateChangePageActions();
    }

    public void editorDeactivated()
    {
        // Otherwise a pending block would swallow the first context menu after the editor becomes
        // active again.
        mBlockPopupMenu = false;
    }

    /**
     * The text frame of the current page that starts with the given syntax, or null.
     */
    public TextFrameSyntax findTextFrameSyntax(AtomMTextSyntax startSyntax)
    {
        if (mRoot == null || startSyntax == null)
        {
            return null;
        }
        // The search starts at the syntax element of the root model, not at the designer objects.
        return findTextFrameSyntax(mRoot.getElement(), startSyntax);
    }

    private static TextFrameSyntax findTextFrameSyntax(ISyntaxElement parent, AtomMTextSyntax startSyntax)
    {
        if (parent == null)
        {
            return null;
        }
        // Pre-order: each child is compared before its descendants, so the first match in document
        // order wins. Elements are compared with FormsDesignerPageInfo.compareElements, not by
        // identity.
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            ISyntaxElement child = parent.getChild(i);
            if (child instanceof TextFrameSyntax)
            {
                AtomMTextSyntax start = ((TextFrameSyntax) child).getStartSyntax();
                if (FormsDesignerPageInfo.compareElements(startSyntax, start))
                {
                    return (TextFrameSyntax) child;
                }
            }
            TextFrameSyntax result = findTextFrameSyntax(child, startSyntax);
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }

    public boolean hasActiveParent(ISyntaxElement element)
    {
        return mRoot != null && mRoot.hasActiveParent(element);
    }

    public void activateParent(ISyntaxElement element)
    {
        if (mRoot != null)
        {
            mRoot.activateParent(element);
            // Each of these page-info changes is followed by a full refresh of the edit parts.
            reloadEditorContent();
        }
    }

    public void setInactiveDimmed(boolean dimmed)
    {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        if (pageInfo != null)
        {
            pageInfo.setInactiveDimmed(dimmed);
            reloadEditorContent();
        }
    }

    public boolean isInactiveDimmed()
    {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        return pageInfo != null && pageInfo.isInactiveDimmed();
    }

    public boolean isHiddenElement(ISyntaxElement element)
    {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        return pageInfo != null && pageInfo.isHiddenElement(element);
    }

    public void showElement(ISyntaxElement element, boolean hidden)
    {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        if (pageInfo != null)
        {
            pageInfo.showElement(element, hidden);
            reloadEditorContent();
        }
    }

    public boolean canDeleteElement(ISyntaxElement element)
    {
        // The command is built only to test it; null means nothing can be deleted.
        return createDeleteCommand(element) != null;
    }

    public void deleteElement(ISyntaxElement element)
    {
        Command command = createDeleteCommand(element);
        if (command != null)
        {
            getCommandStack().execute(command);
        }
    }

    private Command createDeleteCommand(ISyntaxElement element)
    {
        if (mRoot == null || element == null)
        {
            return null;
        }
        // The element may map to several models. Each is deleted from the container found for it,
        // and models without a container are skipped.
        List<DesignerObject> models = mRoot.getModelsToDelete(element);
        if (models == null || models.isEmpty())
        {
            return null;
        }
        CompoundCommand command = new CompoundCommand();
        for (DesignerObject model : models)
        {
            ContainerObject parent = mRoot.findParent(model);
            if (parent != null)
            {
                command.add(new DeleteCommand(parent, model, mGuidelineHandler));
            }
        }
        // Returns null when nothing was added or any delete cannot run; unwrap returns the single
        // command when there is only one.
        return command.isEmpty() || !command.canExecute() ? null : command.unwrap();
    }

    public void createVectorGraphic()
    {
        if (mRoot != null)
        {
            // Creation goes on the command stack, so it can be undone and it marks the editor
            // dirty.
            getCommandStack().execute(new CreateVectorGraphicCommand(mRoot));
        }
    }

    public void createFormContainer()
    {
        if (mRoot != null)
        {
            getCommandStack().execute(new CreateFormFieldContainerCommand(mRoot));
        }
    }

    /**
     * Moves the element in front of the successor (at the end without successor) below the
     * given parent element.
     */
    public void moveElement(ISyntaxElement element, ISyntaxElement successor, ISyntaxElement parent)
    {
        Command command = createMoveCommand(element, successor, parent);
        if (command != null && command.canExecute())
        {
            getCommandStack().execute(command);
        }
    }

    private Command createMoveCommand(ISyntaxElement element, ISyntaxElement successor, ISyntaxElement parent)
    {
        if (mRoot == null || element == null)
        {
            return null;
        }
        // The moved element must have an object and a container; otherwise there is no move.
        DesignerObject object = mRoot.find(element, false);
        if (object == null)
        {
            return null;
        }
        ContainerObject parentObject = mRoot.findParent(object);
        if (parentObject == null)
        {
            return null;
        }
        // A null or unknown successor gives a null successor object, which per moveElement's
        // contract places the element at the end.
        DesignerObject successorObject = successor == null ? null : mRoot.find(successor, false);
        // A missing or unknown parent element falls back to the root; the old holder is found the
        // same way from the element's syntax parent.
        DesignerObject newParentSyntaxHolder = parent == null ? null : mRoot.find(parent, false);
        if (newParentSyntaxHolder == null)
        {
            newParentSyntaxHolder = mRoot;
        }
        DesignerObject oldParentSyntaxHolder = element.getParent() == null ? null : mRoot.find(element.getParent(), false);
        if (oldParentSyntaxHolder == null)
        {
            oldParentSyntaxHolder = mRoot;
        }
        return new MoveGraphicObjectCommand(object, successorObject, parentObject, newParentSyntaxHolder,
            oldParentSyntaxHolder);
    }

    /**
     * Drops elements of the graphics view: moved (or, with copy, copied) in front of the successor
     * below the parent.
     */
    public void dropElements(List<ISyntaxElement> elements, ISyntaxElement successor, ISyntaxElement parent,
        boolean copy)
    {
        if (mRoot == null || elements == null || elements.isEmpty())
        {
            return;
        }
        // Copying goes through the clipboard: the elements are copied, then pasted as one undoable
        // paste at the holder.
        if (copy)
        {
            if (copyToClipboard(elements))
            {
                PasteGraphicObjectCommand command = new PasteGraphicObjectCommand(this, findHolder(parent),
                    successor == null ? null : mRoot.find(successor, false));
                getCommandStack().execute(command);
            }
            return;
        }
        CompoundCommand command = new CompoundCommand();
        // Elements that cannot be moved are left out and the rest move together. Nothing runs if
        // any of the collected moves cannot execute.
        for (ISyntaxElement element : elements)
        {
            Command move = createMoveCommand(element, successor, parent);
            if (move != null)
            {
                command.add(move);
            }
        }
        if (!command.isEmpty() && command.canExecute())
        {
            // unwrap executes a single move as itself rather than as a one-element compound.
            getCommandStack().execute(command.unwrap());
        }
    }

    private DesignerObject findHolder(ISyntaxElement parent)
    {
        DesignerObject holder = parent == null ? null : mRoot.find(parent, false);
        return holder == null ? mRoot : holder;
    }

    private boolean copyToClipboard(List<ISyntaxElement> elements)
    {
        // Only simple objects are added, and the method returns false when the copy command
        // reports that it cannot execute.
        CopyCommand copy = new CopyCommand();
        for (ISyntaxElement element : elements)
        {
            DesignerObject model = mRoot.find(element, false);
            if (model instanceof SimpleObject)
            {
                copy.addElement((SimpleObject) model);
            }
        }
        if (!copy.canExecute())
        {
            return false;
        }
        // The copy is run directly, so it adds nothing to the undo history.
        copy.execute();
        return true;
    }

    /**
     * Copies the elements to the clipboard; with cut they are deleted afterwards.
     */
    public void copyElements(List<ISyntaxElement> elements, boolean cut)
    {
        // The copy runs as part of the condition, so without cut the elements are only copied, and
        // a failed copy stops a cut before anything is deleted.
        if (mRoot == null || elements == null || !copyToClipboard(elements) || !cut)
        {
            return;
        }
        CompoundCommand command = new CompoundCommand();
        for (ISyntaxElement element : elements)
        {
            // Elements that cannot be deleted are skipped; the deletes that can run go on the
            // stack as one command.
            Command delete = createDeleteCommand(element);
            if (delete != null)
            {
                command.add(delete);
            }
        }
        if (!command.isEmpty())
        {
            getCommandStack().execute(command.unwrap());
        }
    }

    /**
     * Pastes the clipboard in front of the successor below the parent.
     */
    public void pasteElements(ISyntaxElement parent, ISyntaxElement successor)
    {
        if (mRoot == null)
        {
            return;
        }
        // The holder falls back to the root when the parent is null or unknown.
        PasteGraphicObjectCommand command = new PasteGraphicObjectCommand(this, findHolder(parent),
            successor == null ? null : mRoot.find(successor, false));
        getCommandStack().execute(command);
    }

    // ---- context menu --------------------------------------------------------------------

    /**
     * The context menu of the viewer with the edit and arrange actions.
     */
    private class FormsDesignerContextMenuProvider extends ContextMenuProvider
    {
        FormsDesignerContextMenuProvider(EditPartViewer viewer)
        {
            super(viewer);
        }

        @Override
        public void buildContextMenu(IMenuManager menu)
        {
            // The block is used up by this one request.
            if (mBlockPopupMenu)
            {
                mBlockPopupMenu = false;
                return;
            }
            // Only registered, enabled actions are added, so the menu lists just what applies to
            // the current selection.
            GEFActionConstants.addStandardActionGroups(menu);
            addAction(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.UNDO.getId());
            addAction(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.REDO.getId());
            addAction(menu, GEFActionConstants.GROUP_COPY, ActionFactory.CUT.getId());
            addAction(menu, GEFActionConstants.GROUP_COPY, ActionFactory.COPY.getId());
            addAction(menu, GEFActionConstants.GROUP_COPY, ActionFactory.PASTE.getId());
            addAction(menu, GEFActionConstants.GROUP_EDIT, "duplicate");
            addAction(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.DELETE.getId());
            addAction(menu, GEFActionConstants.GROUP_EDIT, "editTextFrameContent");
            addAction(menu, GEFActionConstants.GROUP_REST, "group");
            addAction(menu, GEFActionConstants.GROUP_REST, "ungroup");
            addAction(menu, GEFActionConstants.GROUP_REST, "bringToFront");
            addAction(menu, GEFActionConstants.GROUP_REST, "sendToBack");
        }

        private void addAction(IMenuManager menu, String group, String actionId)
        {
            // An id without a registered action adds nothing.
            IAction action = getAction(actionId);
            if (action != null && action.isEnabled())
            {
                menu.appendToGroup(group, action);
            }
        }
    }
}
