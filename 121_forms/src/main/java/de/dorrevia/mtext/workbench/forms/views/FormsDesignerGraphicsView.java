/*
 * An Eclipse view that lists the graphic objects of a form page in a two-column tree, with a
 * checkbox column that hides top-level elements. Its data comes from the GraphicsViewProvider
 * adapter of the activated workbench part. Toolbar, pull-down and context-menu actions call into
 * that provider, refresh the viewer and then recompute enablement in updateActions. createActions
 * registers command handlers, and activateContext activates them, so createPartControl must call
 * createActions first. dispose revokes the context and handlers, and drag and drop moves
 * selections through LocalSelectionTransfer.
 */
package de.dorrevia.mtext.workbench.forms.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.HelpIds;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.views.AbstractSyntaxTreeView;
import de.dorrevia.mtext.workbench.common.views.ISyntaxTreeProvider;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.FormsDesignerCopyPasteEntry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TreeDragSourceEffect;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Forms designer graphics view
 *
 */
public class FormsDesignerGraphicsView extends AbstractSyntaxTreeView
{

	/**
	 * Width of the button cell
	 */
	private static final int BUTTON_COLUMN_WIDTH = 20;

	/**
	 * Command ids for the add, delete and move actions; activateHandlers binds each registered
	 * action's handler under the id set here.
	 */
	private static final String ACTION_ADD_ID = "de.dorrevia.mtext.workbench.forms.views.FormsDesignerGraphicsView.add";

	private static final String ACTION_DELETE_ID = "de.dorrevia.mtext.workbench.forms.views.FormsDesignerGraphicsView.delete";

	private static final String ACTION_MOVE_UP_ID = "de.dorrevia.mtext.workbench.forms.views.FormsDesignerGraphicsView.moveUp";

	private static final String ACTION_MOVE_DOWN_ID = "de.dorrevia.mtext.workbench.forms.views.FormsDesignerGraphicsView.moveDown";

	/**
	 * Context id activated in activateContext while the view lives and deactivated again in
	 * dispose.
	 */
	private static final String VIEW_CONTEXT = "de.dorrevia.mtext.workbench.forms.views.GraphicObjectView";

	private Action mAddAction;

	/**
	 * Last add menu built by the toolbar drop-down, kept so it can be disposed on the next click
	 * or in dispose.
	 */
	private MenuManager mAddDropDownMenu;

	private Action mAddVectorGraphicsAction;

	private Action mAddFormContainerAction;

	private Action mDeleteAction;

	private Action mMoveUpAction;

	private Action mMoveDownAction;

	/**
	 * Check-box action whose checked state updateActions rereads from the provider each time it
	 * runs.
	 */
	private Action mShowInactiveDimmedAction;

	/**
	 * Provider of the active part, assigned in setTreeProvider; null until a part supplies one.
	 */
	private GraphicsViewProvider mGraphicsViewProvider;

	/**
	 * Editing support for the second column, showing a checkbox that toggles the hidden state of
	 * elements accepted by canHideElement.
	 */
	public class HideElementColumnEditingSupport extends EditingSupport
	{

		public HideElementColumnEditingSupport(ColumnViewer viewer)
		{
			super(viewer);
		}

		@Override
		protected void setValue(Object element, Object value)
		{
			// CheckboxCellEditor yields a Boolean, and the refresh redraws the row with its new
			// hidden state.
			if (canHideElement(element) && value instanceof Boolean)
			{
				mGraphicsViewProvider.hideElement((ISyntaxElement) element, ((Boolean) value).booleanValue());
				mViewer.refresh();
			}
		}

		@Override
		protected Object getValue(Object element)
		{
			// Rows that cannot be hidden always read as not hidden.
			if (canHideElement(element)
					&& mGraphicsViewProvider.isHiddenElement((ISyntaxElement) element))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		protected CellEditor getCellEditor(Object element)
		{
			// Returning null gives the row no cell editor.
			if (canHideElement(element))
			{
				return new CheckboxCellEditor(mViewer.getTree());
			}
			else
			{
				return null;
			}
		}

		@Override
		protected boolean canEdit(Object element)
		{
			return canHideElement(element);

		}
	}

	/**
	 * Activations returned by the handler service, kept so deactivateHandlers can revoke exactly
	 * these; the list is cleared afterwards, so a second deactivation does nothing.
	 */
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();

	/**
	 * Handlers collected by registerHandler; they take effect only when activateHandlers next
	 * runs.
	 */
	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();

	private Action mCutAction;

	private Action mCopyAction;

	private Action mPasteAction;

	@Override
	public void createPartControl(Composite parent)
	{
		// MULTI lets delete, move, cut and copy work on several elements at once.
		mViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		IContentProvider contentProvider = new GraphicsViewContentProvider(this);
		mViewer.setContentProvider(contentProvider);

		createColumns();

		// Keeps the first column filling the client width minus the fixed button column, e.g. a
		// client width of 300 gives a name column of 280.
		mViewer.getTree().addControlListener(new ControlAdapter()
		{

			@Override
			public void controlResized(ControlEvent e)
			{
				Tree tree = (Tree) e.widget;
				// Redraw is suspended during the width change, and the finally block turns it back
				// on even if setWidth throws.
				tree.setRedraw(false);
				try
				{
					mViewer.getTree().getColumn(0).setWidth(tree.getClientArea().width - BUTTON_COLUMN_WIDTH);
				}
				finally
				{
					tree.setRedraw(true);
				}
			}

		});

		// Wrapping the viewer lets the site's selection listeners see the tree selection.
		getSite().setSelectionProvider(new SelectionProvider(mViewer));

		HelpIds.setHelpContextId(mViewer.getControl(), "ID_GraphicsView");

		// Actions must exist before the menus and action bars add them, and before activateContext
		// activates the handlers registered in createActions.
		createActions();
		addContextMenu();
		setupPartListener();
		contributeToActionBars();
		activateContext();

		// DnD support
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		// Dragging and dropping are both limited to copy or move of a local selection, with drops
		// handled by GraphicsViewDropAdapter.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		mViewer.addDragSupport(operations, transfers, new TreeDragSourceEffect(mViewer.getTree()));
		mViewer.addDropSupport(operations, transfers, new GraphicsViewDropAdapter(mViewer, this));
	}

	private void activateContext()
	{
		// The activation handle is stored so deactivateContext can revoke exactly this activation.
		IContextService contextService = (IContextService) getSite().getService(IContextService.class);
		mViewContext = contextService.activateContext(VIEW_CONTEXT);

		activateHandlers();
	}

	private void deactivateContext()
	{
		IContextService contextService = (IContextService) getSite().getService(IContextService.class);
		contextService.deactivateContext(mViewContext);

		deactivateHandlers();
	}

	protected void registerHandler(ActionHandler handler)
	{
		mHandlers.add(handler);
	}

	protected void unregisterHandler(ActionHandler handler)
	{
		mHandlers.remove(handler);
	}

	protected void activateHandlers()
	{
		IHandlerService handlerService = (IHandlerService) getSite().getService(IHandlerService.class);

		for (ActionHandler handler : mHandlers)
		{
			// Each handler is bound under its action's definition id, so createActions sets that
			// id before registering; cut, copy and paste use the standard edit command ids.
			mHandlerActivations.add(handlerService.activateHandler(handler.getAction().getActionDefinitionId(), handler));
		}
	}

	protected void deactivateHandlers()
	{
		IHandlerService handlerService = (IHandlerService) getSite().getService(IHandlerService.class);
		for (IHandlerActivation handlerActivation : mHandlerActivations)
		{
			handlerService.deactivateHandler(handlerActivation);
		}
		mHandlerActivations.clear();
	}

	private IContextActivation mViewContext;

	/**
	 * Column 0 uses label-provider index 0 and is resized to fill the tree. Column 1 has a fixed
	 * width of 20 and carries the hide checkbox. Neither column can be moved, so column positions
	 * stay matched to the label-provider indices.
	 */
	private void createColumns()
	{
		TreeViewerColumn col = new TreeViewerColumn(mViewer, SWT.SINGLE);
		col.setLabelProvider(new GraphicsViewLabelProviders(this, 0));
		col.getColumn().setMoveable(false);
		col = new TreeViewerColumn(mViewer, SWT.RIGHT);
		col.getColumn().setMoveable(false);
		col.setLabelProvider(new GraphicsViewLabelProviders(this, 1));
		col.getColumn().setWidth(BUTTON_COLUMN_WIDTH);
		col.getColumn().setMoveable(false);
		col.setEditingSupport(new HideElementColumnEditingSupport(mViewer));
	}

	private void createActions()
	{
		// A drop-down action whose runWithEvent pops up a freshly built add menu just below the
		// toolbar.
		mAddAction = new Action(Messages.getString("ACTION_ADD_ITEM"), IAction.AS_DROP_DOWN_MENU)
		{
			public void runWithEvent(Event event)
			{
				ToolBar parent = ((ToolItem) event.widget).getParent();
				// Bottom-left of the toolbar: a toolbar height of 22 gives the point (0, 22),
				// which is converted to display coordinates.
				Point pt = new Point(0, parent.getBounds().height);
				pt = parent.toDisplay(pt);
				// A fresh add menu is built for every drop-down, and the previous one is disposed.
				if (mAddDropDownMenu != null)
				{
					mAddDropDownMenu.dispose();
				}
				mAddDropDownMenu = createAddMenu();
				Menu menu = mAddDropDownMenu.createContextMenu(mViewer.getTree().getShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		};
		mAddAction.setActionDefinitionId(ACTION_ADD_ID);
		ImageDescriptor imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/add.gif");
		mAddAction.setImageDescriptor(imgDescriptor);
		registerHandler(new ActionHandler(mAddAction));

		// Each add action asks the provider to create the element, then refreshes the tree and
		// recomputes enablement.
		mAddVectorGraphicsAction = new Action(Messages.getString("ACTION_ADD_VECTOR_GRAPHIC"))
		{
			@Override
			public void run()
			{
				mGraphicsViewProvider.createVectorGraphic();
				mViewer.refresh();
				updateActions();
			}
		};
		imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/GrfVectorGraphicSyntax.gif");
		mAddVectorGraphicsAction.setImageDescriptor(imgDescriptor);

		mAddFormContainerAction = new Action(Messages.getString("ACTION_ADD_FORM_CONTAINER"))
		{
			@Override
			public void run()
			{
				mGraphicsViewProvider.createFormContainer();
				mViewer.refresh();
				updateActions();
			}
		};
		imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/FormFieldContainerSyntax.gif");
		mAddFormContainerAction.setImageDescriptor(imgDescriptor);

		mDeleteAction = new Action(Messages.getString("ACTION_DELETE_ITEM"))
		{

			@Override
			public void run()
			{
				// Each selected element is deleted only if the provider allows it; elements it
				// refuses are skipped.
				List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());
				for (ISyntaxElement element : selectedElements)
				{
					if (mGraphicsViewProvider.canDeleteElement(element))
					{
						mGraphicsViewProvider.deleteElement(element);
					}
				}
				mViewer.refresh();
				updateActions();
			}
		};
		mDeleteAction.setActionDefinitionId(ACTION_DELETE_ID);
		imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/delete.gif");
		mDeleteAction.setImageDescriptor(imgDescriptor);
		registerHandler(new ActionHandler(mDeleteAction));

		mMoveUpAction = new Action(Messages.getString("ACTION_MOVE_UP"))
		{

			@Override
			public void run()
			{
				List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());
				// Forward order moves the topmost element first, e.g. elements at 2 and 3 go to 1
				// and then 2, keeping their order.
				for (int i = 0; i < selectedElements.size(); i++)
				{
					ISyntaxElement element = selectedElements.get(i);
					if (mGraphicsViewProvider.canMoveElement(true, element))
					{
						mGraphicsViewProvider.moveElementUpDown(true, element);
					}
				}
				mViewer.refresh();
				updateActions();
			}
		};
		mMoveUpAction.setActionDefinitionId(ACTION_MOVE_UP_ID);
		imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/up.gif");
		mMoveUpAction.setImageDescriptor(imgDescriptor);
		registerHandler(new ActionHandler(mMoveUpAction));

		mMoveDownAction = new Action(Messages.getString("ACTION_MOVE_DOWN"))
		{

			@Override
			public void run()
			{
				List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());
				// walk backwards so the moved elements keep their relative order
				for (int i = selectedElements.size() - 1; i >= 0; i--)
				{
					ISyntaxElement element = selectedElements.get(i);
					// For example, elements at positions 1 and 2 move down as 2 to 3 first, then 1
					// to 2.
					if (mGraphicsViewProvider.canMoveElement(false, element))
					{
						mGraphicsViewProvider.moveElementUpDown(false, element);
					}
				}
				mViewer.refresh();
				updateActions();
			}
		};
		mMoveDownAction.setActionDefinitionId(ACTION_MOVE_DOWN_ID);
		imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/down.gif");
		mMoveDownAction.setImageDescriptor(imgDescriptor);
		registerHandler(new ActionHandler(mMoveDownAction));

		mShowInactiveDimmedAction = new Action(Messages.getString("ACTION_SHOW_DIMMED"), IAction.AS_CHECK_BOX)
		{

			@Override
			public void run()
			{
				// The framework toggles the checked state before run, and that state is then
				// pushed to the provider.
				mGraphicsViewProvider.setInactiveDimmed(mShowInactiveDimmedAction.isChecked());
			}
		};
		imgDescriptor = ImageDescriptor.createFromFile(getClass(), "images/showDimmed.gif");
		mShowInactiveDimmedAction.setImageDescriptor(imgDescriptor);

		mCutAction = new Action(Messages.getString("CutAction.CAPTION"))
		{
			@Override
			public void run()
			{
				// Cut and copy both call copyElements and differ only in the boolean, which is
				// true here and false in copy.
				List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());
				mGraphicsViewProvider.copyElements(selectedElements, true);
			}
		};
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		mCutAction.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
		mCutAction.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
		mCutAction.setActionDefinitionId("org.eclipse.ui.edit.cut");
		registerHandler(new ActionHandler(mCutAction));

		mCopyAction = new Action(Messages.getString("CopyAction.CAPTION"))
		{
			@Override
			public void run()
			{
				List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());
				mGraphicsViewProvider.copyElements(selectedElements, false);
			}
		};
		mCopyAction.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		mCopyAction.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		mCopyAction.setActionDefinitionId("org.eclipse.ui.edit.copy");
		registerHandler(new ActionHandler(mCopyAction));

		mPasteAction = new Action(Messages.getString("PasteAction.CAPTION"))
		{
			@Override
			public void run()
			{
				List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());
				// Paste acts only on a single selection. If the selected element sits directly
				// under a FormPageSyntax, it becomes the parent and no successor is given.
				// Otherwise the paste goes under the selected element's parent, with the selected
				// element as successor.
				if (selectedElements.size() == 1)
				{
					ISyntaxElement successor = selectedElements.get(0);
					ISyntaxElement parent = successor.getParent();
					if (parent instanceof FormPageSyntax)
					{
						parent = successor;
						successor = null;
					}
					mGraphicsViewProvider.pasteElements(parent, successor);
				}
			}
		};
		mPasteAction.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		mPasteAction.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
		mPasteAction.setActionDefinitionId("org.eclipse.ui.edit.paste");
		registerHandler(new ActionHandler(mPasteAction));
	}

	/**
	 * Adds a context menu to the tree viewer.
	 */
	private void addContextMenu()
	{
		// setRemoveAllWhenShown empties the menu before each showing, so fillContextMenu rebuilds
		// it every time, including a new add submenu. registerContextMenu opens it to
		// contributions from other plug-ins.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	private void contributeToActionBars()
	{
		// The pull-down menu and toolbar are filled once, when the part control is created.
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager)
	{
		addActions(manager);
	}

	protected void addActions(IMenuManager manager)
	{
		// createAddMenu returns a new MenuManager on every call, so each menu holds its own add
		// submenu.
		manager.add(createAddMenu());
		manager.add(mDeleteAction);
		manager.add(mMoveUpAction);
		manager.add(mMoveDownAction);

		manager.add(new Separator());
		manager.add(mShowInactiveDimmedAction);
	}

	/**
	 * Cut, copy and paste appear only in the context menu, not in the toolbar or pull-down.
	 */
	private void fillContextMenu(IMenuManager manager)
	{
		addActions(manager);
		manager.add(new Separator());
		manager.add(mCutAction);
		manager.add(mCopyAction);
		manager.add(mPasteAction);
	}

	/**
	 * The toolbar uses the drop-down mAddAction in place of the add submenu.
	 */
	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(mAddAction);
		manager.add(mDeleteAction);
		manager.add(mMoveUpAction);
		manager.add(mMoveDownAction);

		manager.add(new Separator());
		manager.add(mShowInactiveDimmedAction);
	}

	protected MenuManager createAddMenu()
	{
		MenuManager addMenu = new MenuManager(Messages.getString("ACTION_ADD_ITEM"),
				ImageDescriptor.createFromFile(getClass(), "images/add.gif"), null);
		addMenu.add(mAddVectorGraphicsAction);
		addMenu.add(mAddFormContainerAction);
		return addMenu;
	}

	/**
	 * Triggers the selection change notifier of this panel's interested clients.
	 * 
	 */
	private void nodesSelected(ISelection selection)
	{
		// While mInternalSetSelection is set, selection changes are not forwarded to
		// mSyntaxProvider.
		if (mInternalSetSelection)
		{
			return;
		}
		List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(selection);
		if (selectedElements != null && mSyntaxProvider != null)
		{
			// The selected elements are passed on as an array, and the tree is refreshed
			// afterwards.
			mSyntaxProvider.selectNodes(selectedElements.toArray(new ISyntaxElement[selectedElements.size()]));
			mViewer.refresh();
		}
	}

	/**
	 * The provider is the part's adapter; when the part does not adapt, null flows into both
	 * setTreeProvider and hookGlobalActions.
	 */
	protected void onPartActivated(IWorkbenchPart part)
	{
		GraphicsViewProvider provider = (GraphicsViewProvider) part.getAdapter(GraphicsViewProvider.class);
		setTreeProvider(provider);
		hookGlobalActions(provider);
	}

	@Override
	protected void onSelectionChanged(ISelection selection)
	{
		nodesSelected(selection);
		updateActions();
	}

	@Override
	public void setTreeProvider(ISyntaxTreeProvider provider)
	{
		super.setTreeProvider(provider);
		// The cast requires every tree provider given to this view to be a GraphicsViewProvider or
		// null.
		mGraphicsViewProvider = (GraphicsViewProvider) provider;
		mViewer.refresh();
		updateActions();
	}

	/**
	 * Updates the enabled state of the actions
	 */
	private void updateActions()
	{
		// Every action's enablement below is ANDed with this: a provider must exist and have a
		// root element.
		boolean enabled = mGraphicsViewProvider != null && mGraphicsViewProvider.getRootElement() != null;

		List<ISyntaxElement> selectedElements = GraphicsViewUtils.getSelectedElements(mViewer.getSelection());

		// canDelete starts true, so an empty selection counts as deletable, and delete is enabled
		// whenever the provider check passes.
		boolean canDelete = true;
		for (int i = 0; i < selectedElements.size(); i++)
		{
			if (!mGraphicsViewProvider.canDeleteElement(selectedElements.get(i)))
			{
				canDelete = false;
				break;
			}
		}
		mDeleteAction.setEnabled(enabled && canDelete);

		// Moving requires the selected elements to share a parent per hasSameParent. Down and up
		// are checked separately, and each requires every selected element to be movable in that
		// direction.
		boolean canMove = GraphicsViewUtils.hasSameParent(selectedElements);
		if (canMove)
		{
			for (int i = 0; i < selectedElements.size(); i++)
			{
				if (!mGraphicsViewProvider.canMoveElement(false, selectedElements.get(i)))
				{
					canMove = false;
					break;
				}
			}
			mMoveDownAction.setEnabled(enabled && canMove);

			// Reset because the down loop may have cleared the flag.
			canMove = true;
			for (int i = 0; i < selectedElements.size(); i++)
			{
				if (!mGraphicsViewProvider.canMoveElement(true, selectedElements.get(i)))
				{
					canMove = false;
					break;
				}
			}
			mMoveUpAction.setEnabled(enabled && canMove);
		}
		else
		{
			// In this branch canMove is false, so both move actions are disabled.
			mMoveDownAction.setEnabled(enabled && canMove);
			mMoveUpAction.setEnabled(enabled && canMove);

		}
		mShowInactiveDimmedAction.setEnabled(enabled);
		// Unchecked whenever there is no usable provider.
		mShowInactiveDimmedAction.setChecked(enabled && mGraphicsViewProvider.isInactiveDimmed());

		mAddAction.setEnabled(enabled);
		mAddFormContainerAction.setEnabled(enabled);
		mAddVectorGraphicsAction.setEnabled(enabled);

		// Cut needs the selection to be deletable and share a parent, copy needs only the shared
		// parent, and paste needs exactly one selected element plus pasteable clipboard contents.
		mCutAction.setEnabled(enabled && canDelete && GraphicsViewUtils.hasSameParent(selectedElements));
		mCopyAction.setEnabled(enabled && GraphicsViewUtils.hasSameParent(selectedElements));
		mPasteAction.setEnabled(enabled && selectedElements.size() == 1 && canPaste());
	}

	/**
	 * @return Returns true , if something can be pasted
	 */
	private boolean canPaste()
	{
		// A RuntimeException from the GEF clipboard is treated as having nothing to paste.
		Object contents;
		try
		{
			contents = Clipboard.getDefault().getContents();
		}
		catch (RuntimeException e)
		{
			return false;
		}
		// Contents that are not a List return false, while an empty list returns true because no
		// foreign entry is found.
		if (contents instanceof List<?>)
		{
			// Only contents copied from the forms designer can be pasted
			for (Object obj : (List<?>) contents)
			{
				if (!(obj instanceof FormsDesignerCopyPasteEntry))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * @return Returns the mGraphicsViewProvider.
	 */
	public GraphicsViewProvider getProvider()
	{
		return mGraphicsViewProvider;
	}

	/**
	 * Only direct children of a FormPageSyntax can be hidden; the hide column uses this for
	 * reading, editing and writing values.
	 */
	public boolean canHideElement(
			Object element)
	{
		return (element instanceof ISyntaxElement) && (((ISyntaxElement) element).getParent() instanceof FormPageSyntax);
	}

	@Override
	public void dispose()
	{
		// The view context and handlers are revoked and the last drop-down menu is disposed before
		// the base class disposes.
		deactivateContext();
		if (mAddDropDownMenu != null)
		{
			mAddDropDownMenu.dispose();
			mAddDropDownMenu = null;
		}
		super.dispose();
	}

	@Override
	protected void doSyntaxTreeRootChanged(ISyntaxTreeProvider provider,
			ISyntaxElement syntaxRoot)
	{
		// Enablement is recomputed on a root change, e.g. a null root disables every action.
		super.doSyntaxTreeRootChanged(provider, syntaxRoot);

		updateActions();
	}

	/**
	 * Global undo and redo are routed to the matching actions of the current provider.
	 */
	private static final String[] GLOBAL_ACTIONS_IDS = new String[] { ActionFactory.UNDO.getId(),
			ActionFactory.REDO.getId() };

	/**
	 * Hooks the global actions of the given tree provider.
	 * 
	 * @param provider
	 */
	private void hookGlobalActions(GraphicsViewProvider provider)
	{
		IActionBars bars = getViewSite().getActionBars();
		for (String actionID : GLOBAL_ACTIONS_IDS)
		{
			IAction action;
			if (provider != null)
			{
				action = provider.getAction(actionID);
			}
			else
			{
				action = null;
			}
			// With a null provider the handlers are set to null, clearing the undo and redo
			// bindings left by the previous part.
			bars.setGlobalActionHandler(actionID, action);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter)
	{
		// Property sheet requests go to the active editor when it is an MTextDesignerEditor;
		// otherwise the base class answers.
		if (adapter == IPropertySheetPage.class)
		{
			// Here we try to look for a property sheet page from the active
			// editor.
			IEditorPart editorPart = EclipseUtils.getActiveWorkbenchEditor();
			if (editorPart instanceof MTextDesignerEditor)
			{
				return editorPart.getAdapter(adapter);
			}
		}
		return super.getAdapter(adapter);
	}

}
