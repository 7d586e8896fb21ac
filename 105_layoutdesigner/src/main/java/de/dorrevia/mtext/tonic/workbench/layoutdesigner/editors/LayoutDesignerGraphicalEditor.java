/*
 * Hosts a GEF graphical page-layout designer: a horizontal sash holds a region-order table on the
 * left and a ruler-framed scrolling viewer on the right. Editor input is read as XML into a
 * PageLayout, which ModelFactory turns into a PageLayoutModel that becomes the viewer contents.
 * Model change events then rebuild the region-order table and rerun the duplicate-name check.
 * Selection flows both ways between the table and the viewer, and mInternalSelection stops a
 * change from echoing back. Parsing and checks run while the exception handler and resource loader
 * are pushed on the ContextRegistry, and saving turns the model back into a PageLayout and marks
 * the command stack's save location.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.ResourceLoaderHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.TonicActivatablePropertySheetPage;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.LayoutDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.AttachTouchingGuidelinesAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.ChangeRegionOrderAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.CopyAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.CutAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.DetachFromGuidelinesAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.LayoutDesignerActionFactory;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.NewRegionAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.PasteAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.ToggleRegionOrderAction;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeRegionOrderCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeZOrderCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.RestorePageCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.SetBoundsCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerPageTypeExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.TonicLayoutDesignerPluginErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelFactory;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutAdditionalProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ParentRegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerPartFactory;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRuler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.PageLayoutPart;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.ParentRegionPart;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.PrecisionRulerComposite;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RegionPart;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RootPart;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.EnhancedPropertySheetSorter;
import de.dorrevia.mtext.workbench.common.editor.GraphicalEditorBase;
import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.MatchHeightAction;
import org.eclipse.gef.ui.actions.MatchWidthAction;
import org.eclipse.gef.ui.actions.ToggleGridAction;
import org.eclipse.gef.ui.actions.ToggleRulerVisibilityAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public class LayoutDesignerGraphicalEditor extends GraphicalEditorBase {
	/**
	 * Preference keys for the two sash weights and for whether the region-order table is shown;
	 * initWeights reads them, and storeWeights and toggleRegionOrder write them.
	 */
	private static final String PREFERENCE_STORE_REGION_ORDER_SECTION_WEIGHT = "REGION_ORDER_SECTION_WEIGHT";
	private static final String PREFERENCE_STORE_RULER_CONTENT_COMPOSITE_WEIGHT = "RULER_CONTENT_COMPOSITE_WEIGHT";
	private static final String PREFERENCE_STORE_REGION_ORDER_SECTION_VISIBILITY = "REGION_ORDER_SECTION_VISIBILITY";

	// available zoom levels
	private final double[] ZOOM_LEVELS = { 0.0005, 0.00075, 0.001, 0.0015, 0.002, 0.0025, 0.003, 0.004 };

	/**
	 * Root edit part created in configureGraphicalViewer; it owns the ZoomManager read by
	 * getZoomManager and the mouse handler, and dispose clears its contents.
	 */
	private ScalableRootEditPart mRootEdit;

	private final LayoutDesignerPartFactory mEditPartFactory;

	/**
	 * Source of the root model; when the constructor gets null it uses ModelProviderImpl, which
	 * returns the current viewer contents.
	 */
	private final ModelProvider mModelProvider;

	private final ModelPageTypeProvider mPageProvider;

	/**
	 * Built from both ruler providers in configureGraphicalViewer; null before that, which
	 * removeGuidelines checks for.
	 */
	private GuidelineHandler mGuidelineHandler;

	private PrecisionRulerComposite mRulerComposite;

	private IContextActivation mActivationContext;

	private LayoutDesignerRulerProvider mHorizontalRulerProvider;

	private LayoutDesignerRulerProvider mVerticalRulerProvider;

	/**
	 * Set only through setLayout; when not null it chooses the part name and is handed to a
	 * LayoutBundleEditorInput on save.
	 */
	private PageType mPageType;

	/**
	 * Pushed as the ContextExceptionHandler while input is parsed and regions are checked, so
	 * problems found then are collected and turned into error markers by updateErrorMarkers.
	 */
	private LayoutDesignerExceptionHandler mExceptionHandler;

	/**
	 * Last property sheet page handed out by getAdapter; reset to null when that page is disposed,
	 * and used by selectPageLayoutProperty to open a property editor.
	 */
	private TonicActivatablePropertySheetPage mPropertyPage;

	/**
	 * Model-space location of the last right mouse press, computed by the viewer's mouse listener;
	 * null until the first right click.
	 */
	private Point mMousePosition;

	private SashForm mMainSashForm;

	private Composite mRegionOrderComposite;

	/**
	 * Index 0 is the region-order composite and index 1 the ruler composite, matching the order in
	 * which createGraphicalViewer adds them to the sash.
	 */
	private int[] mMainSashFormWeights = new int[2];

	private IPreferenceStore mPreferenceStore;

	private TableViewer mRegionOrderTableViewer;

	private ResourceLoaderContext mResourceLoaderContext;

	/**
	 * Last selection, received either from the workbench or built from the table;
	 * updateRegionOrderList reapplies it after rebuilding the rows.
	 */
	protected ISelection mSelection;

	/**
	 * <code>true</code> while the receiver itself sets the selection of the region order table,
	 * so that the change is not propagated back
	 */
	protected boolean mInternalSelection;

	/**
	 * Buttons for moving the selected regions up or down in the region order;
	 * handleSelectionChanged recomputes whether each is enabled.
	 */
	private ToolItem mOrderMoveUpButton;

	/**
	 * One action serves both buttons and the enablement check; its type is switched to UP or DOWN
	 * before each run or isEnabled query.
	 */
	protected ChangeRegionOrderAction mChangeOrderAction;

	private ToolItem mRegionMoveDownButton;

	/**
	 * Supplies the background image URI that updateContents copies into each newly built page
	 * model.
	 */
	private AdditionalModelPropertiesProvider mAdditionalPropertiesProvider;

	private DirtyStateTracker mDirtyStateTracker;

	private GuidelineActionUpdater mGuidelineActionUpdater;

	private CommandStackEventListener mCommandStackListener;

	/**
	 * Regions that already carry a table-refresh listener, so createROrderItem adds at most one
	 * listener per region; the weak keys let discarded regions drop out of the set.
	 */
	private final Set<RegionModel> mObservedRegions = Collections
			.newSetFromMap(new WeakHashMap<RegionModel, Boolean>());

	/**
	 * Uses a new command stack from LayoutDesignerEditDomain's handling of null and the built-in
	 * ModelProviderImpl.
	 */
	public LayoutDesignerGraphicalEditor(LayoutDesignerExceptionHandler exceptionHandler) {
		this(null, null, exceptionHandler);
	}

	/**
	 * Sets the edit domain before anything calls getCommandStack, because the command stack is
	 * obtained through that domain; the dirty listener can only be attached after that.
	 */
	public LayoutDesignerGraphicalEditor(CommandStack commandStack, ModelProvider modelProvider,
			LayoutDesignerExceptionHandler exceptionHandler) {
		if (modelProvider == null) {
			modelProvider = new ModelProviderImpl();
		}
		mModelProvider = modelProvider;
		mPageProvider = new ModelPageTypeProviderImpl();

		setEditDomain(new LayoutDesignerEditDomain(this, commandStack));
		mEditPartFactory = new LayoutDesignerPartFactory();
		mCommandStackListener = new CommandStackEventListener() {
			// Last dirty state reported, so PROP_DIRTY fires only when it flips: false to true
			// after the first command, and back to false on undo to the save point.
			private boolean mDirty;

			public void stackChanged(CommandStackEvent event) {
				// Only post-change events are checked, so isDirty already reflects the command
				// that was executed, undone or redone.
				if (event.isPostChangeEvent()) {
					boolean dirty = getCommandStack().isDirty();
					if (dirty != mDirty) {
						mDirty = dirty;
						firePropertyChange(IEditorPart.PROP_DIRTY);
					}
				}
			}
		};
		getCommandStack().addCommandStackEventListener(mCommandStackListener);
		// Stored here because initContexts and closeContexts use it on every content load.
		mExceptionHandler = exceptionHandler;
		mAdditionalPropertiesProvider = new AdditionalModelPropertiesProvider();
	}

	@Override
	protected DefaultEditDomain getEditDomain() {
		return super.getEditDomain();
	}

	/**
	 * Second dirty watcher, registered by configureGraphicalViewer through
	 * addCommandStackListener; it compares isDirty with its own stored state and fires PROP_DIRTY
	 * when they differ.
	 */
	private class DirtyStateTracker implements CommandStackListener,
			CommandStackEventListener {
		private boolean mDirtyState;

		public void stackChanged(CommandStackEvent event) {
			if (event.isPostChangeEvent()) {
				boolean dirty = isDirty();
				if (dirty != mDirtyState) {
					mDirtyState = dirty;
					firePropertyChange(IEditorPart.PROP_DIRTY);
				}
			}
		}

		public void commandStackChanged(EventObject event) {
			// Fires before the state is stored, and both paths end with mDirtyState equal to
			// isDirty.
			if (mDirtyState != isDirty()) {
				firePropertyChange(IEditorPart.PROP_DIRTY);
				mDirtyState = isDirty();
			}
		}
	};

	/**
	 * Zero margins and spacing let the toolbar and table in the region-order section sit flush
	 * against each other.
	 */
	private GridLayout createGridLayoutWithoutMargins() {
		GridLayout layout = new GridLayout();
		SWTUtils.resetMarginsGridLayout(layout);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		return layout;
	}

	@Override
	protected void createGraphicalViewer(Composite parent) {
		GridData gridData;
		ScrollingGraphicalViewer viewer;

		gridData = new GridData(GridData.FILL_BOTH);
		mMainSashForm = new SashForm(parent, SWT.HORIZONTAL + SWT.SMOOTH);
		mMainSashForm.setLayoutData(gridData);

		createListComposite(mMainSashForm);
		mRulerComposite = new PrecisionRulerComposite(mMainSashForm, SWT.NONE);

		// Reads the weights from preferences and caches the preference store that storeWeights and
		// toggleRegionOrder later need.
		initWeights();

		mMainSashForm.setWeights(mMainSashFormWeights);

		viewer = new ScrollingGraphicalViewer();
		viewer.createControl(mRulerComposite);
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
		hookGraphicalViewer();
		initializeGraphicalViewer();
		// Exposes the zoom manager to viewer-side code under its class name as the property key.
		viewer.setProperty(ZoomManager.class.toString(), getZoomManager());
		mRulerComposite.setGraphicalViewer(viewer);

		addMouseListener(viewer);
	}

	private void addMouseListener(final ScrollingGraphicalViewer viewer) {
		viewer.getControl().addMouseListener(new MouseListener() {

			public void mouseUp(MouseEvent e) {
				// empty
			}

			public void mouseDown(MouseEvent e) {
				// Button 3 is the right button in SWT; the position is taken from the current
				// cursor location and turned into model coordinates for later use, for example by
				// actions that place new regions.
				if (e.button == 3) {
					// get position
					Display display = Display.getDefault();
					Point point = viewer.getControl().toControl(display.getCursorLocation());
					FigureCanvas figureCanvas = (FigureCanvas) viewer.getControl();
					org.eclipse.draw2d.geometry.Point location = figureCanvas.getViewport().getViewLocation();
					// Zoom times 1000 is the screen-per-model scale: at the default 0.001 it is 1,
					// so a cursor at (120, 80) with the view scrolled to (30, 40) becomes (150,
					// 120); at 0.002 it is 2 and the same point becomes (75, 60).
					double zoom = getZoomManager().getZoom() * 1000;
					point = new Point((int) Math.round((point.x + location.x) / zoom), (int) Math.round((point.y
							+ location.y) / zoom));

					setMousePosition(point);
				}
			}

			public void mouseDoubleClick(MouseEvent e) {
				// empty
			}
		});
	}

	protected void setMousePosition(Point mousePosition) {
		mMousePosition = mousePosition;
	}

	public Point getMousePosition() {
		return mMousePosition;
	}

	@Override
	protected void createActions() {
		super.createActions();

		// Drops the print action that the base class registers, so this editor offers no print
		// command.
		getActionRegistry().removeAction(getAction(ActionFactory.PRINT.getId()));
	}

	private void initWeights() {
		// getInt returns the store's default for a missing key, which is 0 when no default is set.
		mPreferenceStore = LayoutDesignerPlugin.getDefault().getPreferenceStore();
		mMainSashFormWeights[0] = mPreferenceStore.getInt(PREFERENCE_STORE_REGION_ORDER_SECTION_WEIGHT);
		mMainSashFormWeights[1] = mPreferenceStore.getInt(PREFERENCE_STORE_RULER_CONTENT_COMPOSITE_WEIGHT);
	}

	/**
	 * Needs createGraphicalViewer to have run, since it reads the sash, the region-order composite
	 * and the cached preference store.
	 */
	void storeWeights() {
		int[] weights = mMainSashForm.getWeights();
		mPreferenceStore.setValue(PREFERENCE_STORE_REGION_ORDER_SECTION_WEIGHT, weights[0]);
		mPreferenceStore.setValue(PREFERENCE_STORE_RULER_CONTENT_COMPOSITE_WEIGHT, weights[1]);
		mPreferenceStore.setValue(PREFERENCE_STORE_REGION_ORDER_SECTION_VISIBILITY,
				mRegionOrderComposite.isVisible());
	}

	private void createListComposite(SashForm parent) {
		// One-column grid with the toolbar on top and the table filling the rest.
		mRegionOrderComposite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		mRegionOrderComposite.setLayoutData(gridData);
		GridLayout layout = createGridLayoutWithoutMargins();
		mRegionOrderComposite.setLayout(layout);
		mRegionOrderComposite.layout(true, true);

		createTableToolbar(mRegionOrderComposite);
		createTableViewer(mRegionOrderComposite);
	}

	private ToolBar createTableToolbar(Composite section) {
		ToolBar toolbar = new ToolBar(section, SWT.FLAT);
		GridData toolbarGridData = new GridData(GridData.FILL_HORIZONTAL);
		// Gives the toolbar a preferred width of 150 pixels, which is also the section's preferred
		// width.
		toolbarGridData.widthHint = 150;
		toolbar.setLayoutData(toolbarGridData);

		mOrderMoveUpButton = new ToolItem(toolbar, SWT.FLAT);
		mOrderMoveUpButton.setImage(LayoutDesignerPlugin.getImage("icons/up.gif"));
		mOrderMoveUpButton.setToolTipText(Messages.getString("LayoutDesignerGraphicalEditor.MoveUpAction"));
		mOrderMoveUpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runChangeOrderAction(ChangeRegionOrderCommand.ChangeOrderType.UP);
			}
		});
		// Both buttons start disabled and are enabled only by handleSelectionChanged when the
		// action allows the move.
		mOrderMoveUpButton.setEnabled(false);

		mRegionMoveDownButton = new ToolItem(toolbar, SWT.FLAT);
		mRegionMoveDownButton.setImage(LayoutDesignerPlugin.getImage("icons/down.gif"));
		mRegionMoveDownButton.setToolTipText(Messages.getString("LayoutDesignerGraphicalEditor.MoveDownAction"));
		mRegionMoveDownButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runChangeOrderAction(ChangeRegionOrderCommand.ChangeOrderType.DOWN);
			}
		});
		mRegionMoveDownButton.setEnabled(false);
		return toolbar;
	}

	/**
	 * mChangeOrderAction is assigned in registerActions, reached from configureGraphicalViewer, so
	 * the buttons work only after the viewer is configured.
	 */
	private void runChangeOrderAction(ChangeRegionOrderCommand.ChangeOrderType type) {
		mChangeOrderAction.setType(type);
		mChangeOrderAction.run();
	}

	private void createTableViewer(Composite parent) {
		// Multi-selection table, so several regions can be selected and moved together.
		mRegionOrderTableViewer = new TableViewer(parent, SWT.BORDER + SWT.H_SCROLL + SWT.V_SCROLL + SWT.MULTI);

		Table table = mRegionOrderTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		table.setFont(parent.getFont());

		TableColumn singleColumn = new TableColumn(table, SWT.NONE);
		// A single wide column lets long region labels fit without resizing; the horizontal scroll
		// bar covers any overflow.
		singleColumn.setWidth(1000);

		mRegionOrderTableViewer.setContentProvider(new ArrayContentProvider());
		ColumnViewerToolTipSupport.enableFor(mRegionOrderTableViewer);
		mRegionOrderTableViewer.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				if (element != null && element instanceof RegionOrderItem) {
					String txt = ((RegionOrderItem) element).getRegionLabel();
					cell.setText(txt);
					// Rows that come from a parent layout are shown in gray so they can be told
					// apart from regions defined in this layout.
					if (((RegionOrderItem) element).getParentLayout() != null) {
						Device device = cell.getFont().getDevice();
						cell.setForeground(device.getSystemColor(SWT.COLOR_GRAY));
					}
				}
			}

			@Override
			public String getToolTipText(Object element) {
				// Shows the parent layout's name as the tooltip; for the layout's own regions this
				// is null, so no tooltip appears.
				return ((RegionOrderItem) element).getParentLayout();
			}
		});

		// Lets the table match edit parts from a graphical selection against its RegionOrderItem
		// rows: a RegionPart matches a row whose mRegionModel equals the part's model. Only that
		// argument order is recognised, with the part first and the row second.
		final IElementComparer comparer = new IElementComparer() {

			public int hashCode(Object element) {
				return element.hashCode();
			}

			public boolean equals(Object first, Object second) {
				if (first.equals(second)) {
					return true;
				}
				if (first instanceof RegionPart && second instanceof RegionOrderItem) {

					RegionModel modelA = (RegionModel) ((RegionPart) first).getModel();
					RegionModel modelB = ((RegionOrderItem) second).mRegionModel;
					return modelA.equals(modelB);
				}
				return false;
			}
		};

		mRegionOrderTableViewer.setComparer(comparer);

		mRegionOrderTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				ISelection actualSelection = event.getSelection();
				// Ignores changes the editor makes itself in handleSelectionChanged, so a
				// selection coming from the viewer is not pushed back to it.
				if (mInternalSelection) {
					return;
				}

				List list = ((StructuredSelection) actualSelection).toList();
				List<Object> arrayList = new ArrayList<Object>();

				EditPart contents = getContents();
				// No contents exist before a model has been loaded, and then there is nothing to
				// select.
				if (contents == null) {
					return;
				}
				List children = contents.getChildren();
				// Maps each selected row to the top-level edit part that has the row's region as
				// its model, keeping the viewer's child order; rows without a matching part are
				// dropped.
				for (Object object : children) {
					for (Object selected : list) {
						if (!(object instanceof RegionPart)
								&& !(object instanceof ParentRegionPart)) {
							continue;
						}
						if (!(selected instanceof RegionOrderItem)) {
							continue;
						}
						RegionModel regionModel = ((RegionOrderItem) selected).mRegionModel;
						if (((RegionPart) object).getModel().equals(regionModel)) {
							arrayList.add(object);
						}
					}
				}
				// Wraps the parts with the same comparer so the selection can be compared with
				// table rows later.
				mSelection = new StructuredSelection(arrayList, comparer);

				// Passes the selection to the editor site's selection provider so the graphical
				// view follows the table.
				ISelectionProvider selectionProvider = getEditorSite().getSelectionProvider();
				if (selectionProvider != null) {
					selectionProvider.setSelection(mSelection);
				}

			}
		});
	}

	public void toggleRegionOrder() {
		// Redraw is off while the section is hidden or shown and the sash is laid out again; the
		// finally block turns it back on even if layout fails.
		mMainSashForm.setRedraw(false);
		try {
			mRegionOrderComposite.setVisible(!mRegionOrderComposite.isVisible());
			mMainSashForm.layout(true, true);
			mPreferenceStore.setValue(PREFERENCE_STORE_REGION_ORDER_SECTION_VISIBILITY,
					mRegionOrderComposite.isVisible());
		} finally {
			mMainSashForm.setRedraw(true);
		}
	}

	/**
	 * Rebuilds the rows from the model's ordered regions. A row gets a parent-layout name only
	 * when its region is a ParentRegionModel, and parentRef is cleared after every row. For
	 * example, an own region, then a parent region from a layout named L, then another own region
	 * give the references null, L and null.
	 */
	private void updateRegionOrderList(PageLayoutModel model) {
		List<RegionModel> orderedRegions = model.getOrderedRegions();

		ArrayList<RegionOrderItem> regionOrder = new ArrayList<RegionOrderItem>();
		if (orderedRegions != null) {
			String parentRef = null;
			for (RegionModel rModel : orderedRegions) {
				if (rModel instanceof ParentRegionModel) {
					parentRef = ((ParentRegionModel) rModel).getResolvedDocumentName().getFullName(
							false);
				}
				RegionOrderItem regionOrderItem = createROrderItem(rModel, parentRef);
				regionOrder.add(regionOrderItem);
				parentRef = null;
			}
		}

		// Kept before setInput because the new input drops the old row selection; setting it again
		// matches the selected edit parts to the new rows through the comparer.
		ISelection selection = mSelection;
		mRegionOrderTableViewer.setInput(regionOrder);
		mRegionOrderTableViewer.setSelection(selection);
		mRegionOrderTableViewer.refresh();
		// setNeedList(true) is called only when the model has an explicit, non-empty REGIONORDER
		// list; otherwise the action's flag keeps its current value.
		List<String> regionOrderList = (List) model.get(PageLayoutProperties.REGIONORDER);
		if (regionOrderList != null && !regionOrderList.isEmpty()) {
			mChangeOrderAction.setNeedList(true);
		}
		// Passes false because error markers are not refreshed on every model change here.
		checkForDupliceteRegions(model, false);
	}

	/**
	 * Reports each repeated region NAME in order through
	 * DuplicateRegionNameException.globalHandler while this editor's exception handler is the
	 * current context. Names a, b, a report once, at the third entry, with the message followed by
	 * "a"; a fourth "a" would report again. updateErrorMarkers runs only when the caller asks for
	 * it.
	 */
	public void checkForDupliceteRegions(PageLayoutModel model, boolean updateErrorMarkers) {
		LayoutDesignerExceptionHandler exceptionHandler = getExceptionHandler();
		// A page-type handler gets any existing duplicate-name info passed to addToPrevious; any
		// other handler has initResourcesExceptions called before the check.
		if (exceptionHandler instanceof LayoutDesignerPageTypeExceptionHandler) {
			TonicLayoutDesignerPluginErrorMarkerInfo duplicateNameInfo = ((LayoutDesignerPageTypeExceptionHandler) exceptionHandler)
					.findDuplicateNameInfo();
			if (duplicateNameInfo != null) {
				((LayoutDesignerPageTypeExceptionHandler) exceptionHandler)
						.addToPrevious(duplicateNameInfo);
			}
		} else {
			exceptionHandler.initResourcesExceptions();
		}
		// Start an exception context
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionHandler);
		ContextRegistry.getInstance().push(ResourceLoaderContext.class,
				ResourceLoaderHelper.getResourceLoaderContext(getEditorInput()));
		try {
			List<RegionModel> orderedRegions = model.getOrderedRegions();
			ArrayList<String> regions = new ArrayList<String>();
			if (orderedRegions != null) {
				for (RegionModel rModel : orderedRegions) {
					String name = rModel.get(RegionProperties.NAME);
					// ArrayList.contains uses equals and accepts null, so two regions without a
					// name are also reported as duplicates.
					if (regions.contains(name)) {
						String message = Messages
								.format("LayoutDesignerGraphicalEditor.duplicateRegionName");
						DuplicateRegionNameException
								.globalHandler(new DuplicateRegionNameException(message + name));
					}
					regions.add(name);
				}
			}
		} finally {
			// Remove the context again (must be done in any case)
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			// Markers are refreshed only after both contexts are popped, and only when the caller
			// asks for it.
			if (updateErrorMarkers) {
				exceptionHandler.updateErrorMarkers();
			}
		}
	}

	private RegionOrderItem createROrderItem(RegionModel parentModel, String parentref) {
		// refresh the region order table whenever the region changes
		if (mObservedRegions.add(parentModel)) {
			parentModel.addListener(new ModelListener() {

				public void structureChanged(BasicModel model) {
					mRegionOrderTableViewer.refresh();
				}

				public void propertiesChanged(BasicModel model, boolean visualChange) {
					mRegionOrderTableViewer.refresh();
				}

			});
		}
		RegionOrderItem regionOrderItem = new RegionOrderItem(parentModel, parentref);
		return regionOrderItem;
	}

	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();

		GraphicalViewer viewer = getGraphicalViewer();

		// The root part gets both providers so parts can reach the root model and current page
		// type without holding the editor.
		mRootEdit = new RootPart(mModelProvider, mPageProvider);
		viewer.setRootEditPart(mRootEdit);
		viewer.setEditPartFactory(mEditPartFactory);

		mHorizontalRulerProvider = new LayoutDesignerRulerProvider(this, new LayoutDesignerRuler(
				true, 1));
		mVerticalRulerProvider = new LayoutDesignerRulerProvider(this, new LayoutDesignerRuler(
				false, 1));
		viewer.setProperty(RulerProvider.PROPERTY_HORIZONTAL_RULER, mHorizontalRulerProvider);
		viewer.setProperty(RulerProvider.PROPERTY_VERTICAL_RULER, mVerticalRulerProvider);

		mGuidelineHandler = new GuidelineHandler(mHorizontalRulerProvider, mVerticalRulerProvider);
		// Any guideline attach or detach re-evaluates the detach and attach-touching actions,
		// whose enablement depends on the current attachments.
		mGuidelineHandler.addGuidelineHandlerListener(new GuidelineHandlerListener() {

			@Override
			public void guideLinesDetached(Guideline[] guidelines, RegionModel model) {
				List actions = new ArrayList();
				actions.add(LayoutDesignerActionFactory.DETACH_GUIDELINES.getId());
				actions.add(LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES.getId());
				updateActions(actions);
			}

			@Override
			public void guideLinesAttached(Guideline[] guidelines, RegionModel model) {
				List actions = new ArrayList();
				actions.add(LayoutDesignerActionFactory.DETACH_GUIDELINES.getId());
				actions.add(LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES.getId());
				updateActions(actions);
			}
		});

		viewer.setProperty(RulerProvider.PROPERTY_RULER_VISIBILITY, Boolean.TRUE);
		// Snapping to other regions' geometry is on by default; the toggle action registered below
		// can switch it.
		viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, true);

		/*
		 * Snap to grid is disabled and the grid is hidden
		 */
		viewer.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, false);
		viewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, false);
		// Grid spacing of 250 model units each way, converted to screen units by
		// AbstractXYLayoutPolicy.modelToScreen before it is set on the viewer.
		PrecisionDimension gridSpacing = new PrecisionDimension(250.0, 250.0);
		AbstractXYLayoutPolicy.modelToScreen(gridSpacing);
		viewer.setProperty(SnapToGrid.PROPERTY_GRID_SPACING, gridSpacing);

		ZoomManager zoomManager = mRootEdit.getZoomManager();
		// Adds fit-all, fit-width and fit-height choices to the fixed zoom levels.
		List zoomLevels = new ArrayList(3);
		zoomLevels.add(ZoomManager.FIT_ALL);
		zoomLevels.add(ZoomManager.FIT_WIDTH);
		zoomLevels.add(ZoomManager.FIT_HEIGHT);
		zoomManager.setZoomLevelContributions(zoomLevels);
		zoomManager.setZoomLevels(ZOOM_LEVELS);
		zoomManager.setUIMultiplier(1000.0d);
		// Starts at 0.001, which with the multiplier of 1000 is shown as 100% and gives a 1:1
		// model-to-screen scale in the mouse handler.
		zoomManager.setZoom(0.001d);

		// Actions must be registered before the context menu provider is built, since it reads
		// them from the action registry.
		registerActions();

		// Create the context menu
		LayoutDesignerGraphicalEditorContextMenuProvider options = new LayoutDesignerGraphicalEditorContextMenuProvider(
				viewer, getActionRegistry());
		viewer.setContextMenu(options);

		mDirtyStateTracker = new DirtyStateTracker();
		getCommandStack().addCommandStackListener(mDirtyStateTracker);
		mGuidelineActionUpdater = new GuidelineActionUpdater();
		getCommandStack().addCommandStackEventListener(mGuidelineActionUpdater);
		updateContents(viewer, getEditorInput());
		// Activates the editor's key-binding context; any earlier activation is released first.
		activateContext();
	}

	protected Control getGraphicalControl() {
		return mMainSashForm;
	}

	@Override
	public void dispose() {
		CommandStack commandStack = getCommandStack();
		if (commandStack != null) {
			commandStack.removeCommandStackEventListener(mCommandStackListener);
			commandStack.removeCommandStackListener(mDirtyStateTracker);
			commandStack.removeCommandStackEventListener(mGuidelineActionUpdater);
		}

		super.dispose();

		mRootEdit.setContents(null);
		deactivateContext();
	}

	private void activateContext() {
		// Only one activation is held at a time, so a repeated call does not leave an earlier
		// activation behind.
		if (mActivationContext != null) {
			deactivateContext();
		}

		IContextService contextService = (IContextService) getSite().getService(
				IContextService.class);
		mActivationContext = contextService
				.activateContext("de.dorrevia.mtext.tonic.workbench.layoutDesigner.context");
	}

	private void deactivateContext() {
		if (mActivationContext != null) {
			mActivationContext.getContextService().deactivateContext(mActivationContext);
			mActivationContext = null;
		}
	}

	/**
	 * Does nothing while no viewer exists, for example when input is set before the part control
	 * is built; configureGraphicalViewer loads the contents later in that case.
	 */
	private void updateContents(IEditorInput input) {
		GraphicalViewer viewer = getGraphicalViewer();
		if (viewer != null) {
			updateContents(viewer, input);
		}
	}

	/**
	 * Storage-backed input is parsed as XML into a PageLayout and shown; any other input gets an
	 * empty PageLayoutModel. Read and parse errors are shown in an error dialog and leave the
	 * current contents unchanged.
	 */
	private void updateContents(GraphicalViewer viewer, IEditorInput input) {
		if (input instanceof IStorageEditorInput) {
			InputStream in = null;
			XMLStreamReader streamReader = null;
			Reader reader;

			// Contexts are pushed before the outer try so that its finally block pops them on
			// every path, including the early return when the storage cannot be obtained.
			initContexts(input);
			try {
				IStorage storage;
				try {
					storage = ((IStorageEditorInput) input).getStorage();
				} catch (CoreException e) {
					CommonPlugin
							.errorMessage(
									getClass(),
									Messages.getString("LayoutDesignerGraphicalEditor.OpenErrorTitle"),
									MessageFormat.format(
											Messages.getString("LayoutDesignerGraphicalEditor.OpenErrorMessage"),
											input.getName(), e.getLocalizedMessage()));
					return;
				}
				try {
					in = storage.getContents();
					// no DTDs and no external entities
					XMLInputFactory inputFactory = XMLInputFactory.newInstance();
					inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
					inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
					streamReader = inputFactory.createXMLStreamReader(in);
					reader = new Reader();
					PageLayout layout = (PageLayout) reader.read(new XMLStreamReaderInput(
							streamReader), PageLayout.class);
					// Parent references are resolved before the model is built so that parent
					// regions can report their resolved document name in the region-order table.
					layout.resolveParentRef(false);
					// Pushes its own pair of contexts and pops them before returning, so the outer
					// pair is still in place afterwards.
					updateContents(viewer, layout, storage.getName());
				} catch (CoreException | SerializationException | XMLStreamException
						| FactoryConfigurationError e) {
					CommonPlugin
							.errorMessage(
									getClass(),
									Messages.getString("LayoutDesignerGraphicalEditor.OpenErrorTitle"),
									MessageFormat.format(
											Messages.getString("LayoutDesignerGraphicalEditor.OpenErrorMessage"),
											storage.getFullPath(), e.getLocalizedMessage()));
				} finally {
					// The XML reader is closed before the underlying stream; close failures are
					// ignored because the read result is already settled.
					if (streamReader != null) {
						try {
							streamReader.close();
						} catch (XMLStreamException e) {
							// nothing to do
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// nothing to do
						}
					}
				}
			} finally {
				closeContexts();
			}
		} else {
			viewer.setContents(new PageLayoutModel());
		}
	}

	/**
	 * Must pair with an earlier initContexts; it pops both contexts and then turns whatever the
	 * handler collected into error markers.
	 */
	private void closeContexts() {
		ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
		ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		mExceptionHandler.updateErrorMarkers();
	}

	private void initContexts(IEditorInput input) {
		// Resets the handler to the current file before it is pushed, so errors are recorded for
		// this input only.
		mExceptionHandler.init(ResourceLoaderHelper.getCurrentFile(input));
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, mExceptionHandler);
		mResourceLoaderContext = ResourceLoaderHelper.getResourceLoaderContext(input);
		ContextRegistry.getInstance().push(ResourceLoaderContext.class, mResourceLoaderContext);
	}

	/**
	 * Builds a fresh model from the DOM, applies any configured background image, shows it and
	 * rebuilds the region-order table. A listener on the new model rebuilds the table on every
	 * structure or property change. The part name is the localized page-type name when a page type
	 * is set, else the storage name, else a default; for example storage "a.xml" with no page type
	 * gives "a.xml".
	 */
	private void updateContents(GraphicalViewer viewer, PageLayout layout, String name) {
		ModelFactory modelFactory = new ModelFactory();
		initContexts(getEditorInput());
		try {
			PageLayoutModel pageModel = modelFactory.createModel(layout);
			String backgroundImageUri = mAdditionalPropertiesProvider.getBackgroundImageUri();
			// Only a non-empty URI is copied into the model; otherwise the background property
			// keeps whatever ModelFactory set.
			if (Utils.isNotEmpty(backgroundImageUri)) {
				pageModel.set(PageLayoutAdditionalProperties.BACKGROUND_IMAGE, backgroundImageUri);
			}
			viewer.setContents(pageModel);

			pageModel.addListener(new ModelListener() {

				public void structureChanged(BasicModel model) {
					updateRegionOrderList((PageLayoutModel) model);
				}

				public void propertiesChanged(BasicModel model, boolean visualChange) {
					updateRegionOrderList((PageLayoutModel) model);
				}
			});
			updateRegionOrderList(pageModel);
		} finally {
			closeContexts();
		}

		if (mPageType != null) {
			name = Messages.getString("LayoutDesignerGraphicalEditor.PageType."
					+ mPageType.toString());
		} else if (name == null) {
			name = Messages.getString("LayoutDesignerGraphicalEditor.NoNamePageLayout");
		}
		setPartName(name);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class type) {
		// BasicModel adapters return the root model of the current viewer contents, which must
		// already exist.
		if (BasicModel.class.equals(type)) {
			return getGraphicalViewer().getContents().getModel();
		}
		if (ZoomManager.class.equals(type)) {
			return getZoomManager();
		}
		// Creates a new page on each request and remembers the latest one; property edits go
		// through UndoablePropertySheetEntry onto this editor's command stack, so they can be
		// undone.
		if (type == IPropertySheetPage.class) {
			TonicActivatablePropertySheetPage page = new TonicActivatablePropertySheetPage();
			page.setSorter(new EnhancedPropertySheetSorter(EnhancedPropertySheetSorter.SortType.alphabetic));
			page.setRootEntry(new UndoablePropertySheetEntry(getCommandStack()));
			mPropertyPage = page;
			page.setListener(new DisposeListener() {

				public void widgetDisposed(DisposeEvent e) {
					mPropertyPage = null;
				}
			});
			return mPropertyPage;
		}
		return super.getAdapter(type);
	}

	/**
	 * The page type is stored first because updateContents uses it to choose the part name.
	 */
	void setLayout(PageType pageType, PageLayout layout) {
		mPageType = pageType;
		updateContents(getGraphicalViewer(), layout, getEditorInput().getName());
	}

	@Override
	protected void setInputWithNotify(IEditorInput input) {
		super.setInputWithNotify(input);
		updateContents(input);
	}

	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		updateContents(input);
	}

	@Override
	protected PaletteRoot getPaletteRoot() {
		return LayoutDesignerPaletteFactory.INSTANCE.getPalette();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		IEditorInput editorInput = getEditorInput();
		doSave(monitor, editorInput);
	}

	/**
	 * Bundle inputs receive the page type and DOM directly. Other inputs are written as two files:
	 * the layout, then the guidelines to a companion input. A failed write returns false before
	 * markSaveLocation, so the editor stays dirty; on success isDirty becomes false until the next
	 * command.
	 */
	protected boolean doSave(IProgressMonitor monitor, IEditorInput editorInput) {
		PageLayout dom = getPageLayout();
		if (editorInput instanceof LayoutBundleEditorInput) {
			((LayoutBundleEditorInput) editorInput).update(mPageType, dom);
		} else {
			Guidelines guidelines = new Guidelines(getLayoutGuidelines(), getBackgroundImage());
			if (!SerializationHelper.doSave(editorInput, dom, monitor)) {
				return false;
			}
			if (!SerializationHelper.doSave(GuidelineUtil.createGuidelineEditorInput(editorInput),
					guidelines, monitor)) {
				return false;
			}
		}
		getCommandStack().markSaveLocation();
		return true;
	}

	public IAction getAction(String actionID) {
		return getActionRegistry().getAction(actionID);
	}

	/**
	 * Valid only after configureGraphicalViewer has created mRootEdit.
	 */
	ZoomManager getZoomManager() {
		return mRootEdit.getZoomManager();
	}

	@SuppressWarnings("unchecked")
	private void registerActions() {
		GraphicalViewer viewer = getGraphicalViewer();

		ActionRegistry actionRegistry = getActionRegistry();
		actionRegistry.registerAction(new ZoomInAction(getZoomManager()));
		actionRegistry.registerAction(new ZoomOutAction(getZoomManager()));

		IAction action;

		action = new ToggleRulerVisibilityAction(viewer) {
			@Override
			public void run() {
				super.run();
				boolean checked = isChecked();
				firePropertyChange(IAction.CHECKED, !checked, checked);
			}
		};
		action.setText(Messages.getString("LayoutDesignerGraphicalEditor.ShowRulerAction"));
		actionRegistry.registerAction(action);

		action = new ToggleSnapToGeometryAction(viewer) {
			@Override
			public void run() {
				super.run();
				boolean checked = isChecked();
				firePropertyChange(IAction.CHECKED, !checked, checked);
			}
		};
		action.setText(Messages.getString("LayoutDesignerGraphicalEditor.SnapToGeometryAction"));
		actionRegistry.registerAction(action);

		actionRegistry.registerAction(new ToggleGridAction(viewer) {
			@Override
			public void run() {
				super.run();
				boolean checked = isChecked();
				firePropertyChange(IAction.CHECKED, !checked, checked);
			}
		});

		registerSelectionAction(new AlignmentAction(this, PositionConstants.LEFT));
		registerSelectionAction(new AlignmentAction(this, PositionConstants.CENTER));
		registerSelectionAction(new AlignmentAction(this, PositionConstants.RIGHT));
		registerSelectionAction(new AlignmentAction(this, PositionConstants.TOP));
		registerSelectionAction(new AlignmentAction(this, PositionConstants.MIDDLE));
		registerSelectionAction(new AlignmentAction(this, PositionConstants.BOTTOM));

		// register guideline actions
		registerSelectionAction(new DetachFromGuidelinesAction(this));
		registerSelectionAction(new AttachTouchingGuidelinesAction(this));

		// Refreshes the four z-order actions after z-order commands; it is added to the command
		// stack here and keeps them in its own list.
		ZOrderActionUpdater zOrderUpdater = new ZOrderActionUpdater();
		getCommandStack().addCommandStackEventListener(zOrderUpdater);

		registerZOrderAction(zOrderUpdater, new ChangeRegionOrderAction(this,
				ChangeZOrderCommand.ChangeZOrderType.BACK));
		registerZOrderAction(zOrderUpdater, new ChangeRegionOrderAction(this,
				ChangeZOrderCommand.ChangeZOrderType.FRONT));
		registerZOrderAction(zOrderUpdater, new ChangeRegionOrderAction(this, ChangeZOrderCommand.ChangeZOrderType.UP));
		registerZOrderAction(zOrderUpdater, new ChangeRegionOrderAction(this, ChangeZOrderCommand.ChangeZOrderType.DOWN));

		registerSelectionAction(new MatchWidthAction(this));
		registerSelectionAction(new MatchHeightAction(this));

		registerSelectionAction(new CopyAction(this));
		registerSelectionAction(new PasteAction(this));
		registerSelectionAction(new CutAction(this));

		registerSelectionAction(new NewRegionAction(this));

		registerSelectionAction(new ToggleRegionOrderAction(this, true));

		// Created without a type; callers set UP or DOWN before each run or enablement query.
		mChangeOrderAction = new ChangeRegionOrderAction(this);
		registerSelectionAction(mChangeOrderAction);
	}

	private void registerZOrderAction(ZOrderActionUpdater zOrderUpdater, ChangeRegionOrderAction action) {
		registerSelectionAction(action);
		zOrderUpdater.add(action);
	}

	/**
	 * Re-evaluates every registered z-order action for each event of a ChangeZOrderCommand, both
	 * before and after the change, since moving a region to front or back changes which moves are
	 * still possible.
	 */
	private static class ZOrderActionUpdater implements CommandStackEventListener {
		private final ArrayList<WorkbenchPartAction> mActions = new ArrayList<WorkbenchPartAction>();

		public void stackChanged(CommandStackEvent event) {
			if (!(event.getCommand() instanceof ChangeZOrderCommand)) {
				return;
			}

			for (WorkbenchPartAction action : mActions) {
				action.update();
			}
		}

		void add(WorkbenchPartAction action) {
			mActions.add(action);
		}

	}

	/**
	 * Refreshes the guideline actions after a bounds change, whether the SetBoundsCommand is on
	 * the stack directly or wrapped in a RestorePageCommand.
	 */
	private class GuidelineActionUpdater implements CommandStackEventListener {

		public void stackChanged(CommandStackEvent event) {
			if (event.isPostChangeEvent()) {
				if (event.getCommand() instanceof RestorePageCommand) {
					RestorePageCommand command = (RestorePageCommand) event.getCommand();
					if (command.getDelegate() instanceof SetBoundsCommand) {
						updateGuidelineActions();
					}
				} else if (event.getCommand() instanceof SetBoundsCommand) {
					updateGuidelineActions();
				}
			}
		}

	}

	/**
	 * Registering and listing the id together keeps the registry and the selection-driven update
	 * list in step.
	 */
	private void registerSelectionAction(IAction action) {
		ActionRegistry actionRegistry = getActionRegistry();
		actionRegistry.registerAction(action);
		getSelectionActions().add(action.getId());
	}

	/**
	 * Acts only when this editor is the active one, or when it sits inside a multi-page editor
	 * that is active; without a site or page the event is ignored.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		IWorkbenchSite site = getSite();
		if (site == null || site.getPage() == null) {
			return;
		}
		IEditorPart activeEditor = site.getPage().getActiveEditor();

		if (equals(activeEditor)) {
			updateActions(getSelectionActions());
			handleSelectionChanged(selection);
		} else if (activeEditor != null && site instanceof MultiPageEditorSite) {
			MultiPageEditorSite multiSite = (MultiPageEditorSite) site;
			if (activeEditor.equals(multiSite.getMultiPageEditor())) {
				updateActions(getSelectionActions());
				handleSelectionChanged(selection);
			}
		}
	}

	/**
	 * Stores the selection and asks the shared action for its enablement with type DOWN and then
	 * UP to set the buttons, then resets the type to null. The table selection is set under
	 * mInternalSelection so the table's listener does not send it back.
	 */
	private void handleSelectionChanged(ISelection selection) {
		mSelection = selection;
		mInternalSelection = true;
		try {
			mChangeOrderAction.setType(ChangeRegionOrderCommand.ChangeOrderType.DOWN);
			mRegionMoveDownButton.setEnabled(mChangeOrderAction.isEnabled());
			mChangeOrderAction.setType(ChangeRegionOrderCommand.ChangeOrderType.UP);
			mOrderMoveUpButton.setEnabled(mChangeOrderAction.isEnabled());
			mChangeOrderAction.setType(null);
			mRegionOrderTableViewer.setSelection(mSelection);
		} finally {
			mInternalSelection = false;
		}
	}

	public PageType getPageType() {
		return mPageType;
	}

	/**
	 * Builds a new DOM from the current model on each call; the viewer must already have contents.
	 */
	PageLayout getPageLayout() {
		GraphicalViewer viewer = getGraphicalViewer();
		PageLayoutModel model = (PageLayoutModel) viewer.getContents().getModel();
		ModelFactory modelFactory = new ModelFactory();
		return modelFactory.createDOM(model);
	}

	String getBackgroundImage() {
		GraphicalViewer viewer = getGraphicalViewer();
		PageLayoutModel model = (PageLayoutModel) viewer.getContents().getModel();
		return (String) model.get(PageLayoutAdditionalProperties.BACKGROUND_IMAGE);
	}

	public EditPart getContents() {
		GraphicalViewer viewer = getGraphicalViewer();
		return viewer.getContents();
	}

	private class ModelProviderImpl implements ModelProvider {

		/**
		 * The page-type argument is not used; the root is always the current viewer contents.
		 */
		public BasicModel getRoot(ModelPageTypeProvider page) {
			GraphicalViewer viewer = getGraphicalViewer();
			return (BasicModel) viewer.getContents().getModel();
		}
	}

	private class ModelPageTypeProviderImpl implements ModelPageTypeProvider {

		public PageType getPageType() {
			return mPageType;
		}
	}

	public void removeGuidelines() {
		if (mGuidelineHandler != null) {
			mGuidelineHandler.removeGuidelines();
		}
	}

	public GuidelineHandler getGuidelineHandler() {
		return mGuidelineHandler;
	}

	public ModelProvider getModelProvider() {
		return mModelProvider;
	}

	public ModelPageTypeProvider getPageProvider() {
		return mPageProvider;
	}

	public void updateGuidelineActions() {
		List actions = new ArrayList();
		actions.add(LayoutDesignerActionFactory.DETACH_GUIDELINES.getId());
		actions.add(LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES.getId());
		updateActions(actions);
	}

	/**
	 * Horizontal guides come first, then vertical ones; doSave writes this list as the guideline
	 * file.
	 */
	public List<Guideline> getLayoutGuidelines() {
		List<Guideline> guidelines = new ArrayList<Guideline>();
		guidelines.addAll(mHorizontalRulerProvider.getGuides());
		guidelines.addAll(mVerticalRulerProvider.getGuides());
		return guidelines;
	}

	/**
	 * Reuses the previous editor's palette viewer when this editor has none, so the palette keeps
	 * working when the user switches editors.
	 */
	public void activate(LayoutDesignerGraphicalEditor previous) {
		PaletteViewer previousPalette = previous.getEditDomain().getPaletteViewer();
		if (previousPalette != null && getEditDomain().getPaletteViewer() == null) {
			getEditDomain().setPaletteViewer(previousPalette);
		}
	}

	public LayoutDesignerExceptionHandler getExceptionHandler() {
		return mExceptionHandler;
	}

	/**
	 * Selects and reveals the root part when it is a page layout, then brings the standard
	 * property sheet view to the front. Opening a specific property editor relies on mPropertyPage
	 * having been set by getAdapter when that view asked for its page.
	 */
	public void selectPageLayoutProperty(Property selectedProperty) {
		GraphicalViewer graphicalViewer = getGraphicalViewer();

		EditPart editPart = graphicalViewer.getContents();
		if (editPart instanceof PageLayoutPart) {
			graphicalViewer.reveal(editPart);
			graphicalViewer.select(editPart);
		}

		IViewPart view = getSite().getPage().findView(
				"org.eclipse.ui.views.PropertySheet");
		if (view != null) {
			view.getViewSite().getPage().activate(view);
			view.setFocus();
			if (selectedProperty != null) {
				mPropertyPage.activatePropertyEditor(selectedProperty, null);
			}
		}
	}

	public AdditionalModelPropertiesProvider getAdditionalPropertiesProvider() {
		return mAdditionalPropertiesProvider;
	}
}
