/*
 * Shows the erasers of the active activation server in a single-selection table sorted by name,
 * and lets the user start the selected eraser or refresh the list. createPartControl builds the
 * viewer, columns, actions, toolbar and context menu, then fills the table. Changes and updates of
 * the active server descriptor also go through refreshEraserTable, which resets the viewer input
 * and recomputes the start action's state. Selection changes recompute that state as well, through
 * canStartEraser.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.eraser.core.Eraser;
import de.dorrevia.mtext.eraser.core.EraserState;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The erasers view.
 */
public class ErasersView extends AbstractActiveServerView {

	/**
	 * View for the list of erasers.
	 */
	private TableViewer mTableViewer;

	/**
	 * Both actions are null until createPartControl has run makeActions.
	 */
	private RefreshAction mActionRefresh;

	private StartEraserAction mActionStartEraser;
	
	/**
	 * A change or an update of the descriptor both reload the table from whatever server is now
	 * active.
	 */
	@Override
	protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor) {
		refreshEraserTable();
	}

	@Override
	protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor) {
		refreshEraserTable();
	}

	@Override
	public void createPartControl(Composite parent) {

		HelpIds.setHelpContextId(parent, "ID_EraserView"); //$NON-NLS-1$

		// SWT.SINGLE keeps the selection to at most one row, which is what getSelectedEraser
		// requires.
		mTableViewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		// One provider object serves as both the content provider and the label provider.
		ErasersContentProvider provider = new ErasersContentProvider(this);
		mTableViewer.setContentProvider(provider);
		mTableViewer.setLabelProvider(provider);
		mTableViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Names are compared with String.compareTo, so the order is case-sensitive; for
				// example, "Zeta" sorts before "alpha".
				return ((Eraser) e1).getName().compareTo(((Eraser) e2).getName());
			}
		});
		mTableViewer.getTable().setHeaderVisible(true);
		createColumns();
		// Publishing the viewer as the site's selection provider lets other workbench parts see
		// the selected eraser.
		getSite().setSelectionProvider(mTableViewer);
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				updateActions();
			}
		});
		// The actions must exist before the toolbar and menu add them, and before
		// refreshEraserTable calls updateActions, so that the start action begins with the correct
		// enabled state.
		makeActions();
		contributeToActionBars();
		hookContextMenu();
		refreshEraserTable();
	}

	/**
	 * Defines a popup menu when right clicking on a view element.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each opening, so fillContextMenu rebuilds it every time
		// without duplicating entries.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Table table = mTableViewer.getTable();
		Menu menu = menuMgr.createContextMenu(table);
		table.setMenu(menu);
		// Registering with the site lets other contributions add entries to the "additions" group.
		getSite().registerContextMenu(menuMgr, mTableViewer);
	}

	/**
	 * Fills the action bar's toolbar with actions.
	 * 
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		// Binds this action to the workbench's global Refresh command while the view is active.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefresh);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(new Separator());
		manager.add(mActionStartEraser);
		manager.add(mActionRefresh);
		manager.add(new Separator());
	}

	private void fillLocalToolBar(IToolBarManager toolBarManager) {
		toolBarManager.add(mActionStartEraser);
		toolBarManager.add(mActionRefresh);
	}

	/**
	 * Create the different actions for the view.
	 */
	private void makeActions() {

		mActionStartEraser = new StartEraserAction(this);

		mActionRefresh = new RefreshAction() {
			public void run() {
				// With no server, the server-side refresh is skipped, but the table is still
				// reloaded and therefore cleared.
				MTextActivationServer server = getMTextActivationServer();
				if (server != null) {
					server.refresh(MTextActivationServer.ListType.ERASERS);
				}
				refreshEraserTable();
			}
		};
	}

	/**
	 * Creates the columns of the eraser table: name, state, scheduled date.
	 * 
	 */
	private void createColumns() {
		TableColumn col;

		col = new TableColumn(mTableViewer.getTable(), SWT.NONE);
		col.setText(Messages.getString("ErasersView.ColumnName")); //$NON-NLS-1$
		col.setWidth(200);

		col = new TableColumn(mTableViewer.getTable(), SWT.NONE);
		col.setText(Messages.getString("ErasersView.ColumnState")); //$NON-NLS-1$
		col.setWidth(200);

		col = new TableColumn(mTableViewer.getTable(), SWT.NONE);
		col.setText(Messages.getString("ErasersView.ColumnScheduledAt")); //$NON-NLS-1$
		col.setWidth(200);
	}

	/**
	 * Refreshes the complete eraser table.
	 */
	private void refreshEraserTable() {
		Runnable r = new Runnable() {
			public void run() {
				// This guards against a refresh triggered before createPartControl has created the
				// viewer; the action state is still updated.
				if (mTableViewer != null) {
					MTextActivationServer mtext = getMTextActivationServer();
					if (mtext != null) {
						mTableViewer.setInput(mtext);
					} else {
						// Without a server, the view site becomes the input. The content provider
						// returns no rows for it, so the table empties, and the stale selection is
						// dropped.
						mTableViewer.setInput(getViewSite());
						mTableViewer.setSelection(null);
					}
					mTableViewer.refresh();
				}
				updateActions();
			}
		};
		CommonPlugin.syncExec(r);
	}

	/**
	 * Passes the focus to the table.
	 */
	@Override
	public void setFocus() {

		mTableViewer.getTable().setFocus();
	}

	/**
	 * Starting is allowed only for a single selected eraser whose last run is not INPROGRESS, so
	 * NEW, FINISHED and FAILED erasers can be started again.
	 */
	public boolean canStartEraser() {
		Eraser selectedEraser = getSelectedEraser();
	
		if(selectedEraser != null && selectedEraser.getLastRunState() != EraserState.INPROGRESS) {
			return true;
		}
		return false;
	}

	private Eraser getSelectedEraser() {
		IStructuredSelection selection = (IStructuredSelection) mTableViewer.getSelection();
		if (selection != null && selection.size() == 1 && selection.getFirstElement() instanceof Eraser) {
			return (Eraser) selection.getFirstElement();
		}
		return null;
	}

	public void startEraser() {
		// The state is checked again here, so a call while starting is not allowed does nothing.
		// After a start, the table is reloaded to show the new state.
		if (canStartEraser()) {
			Eraser selectedEraser = getSelectedEraser();
			MTextActivationServer mtext = getMTextActivationServer();
			mtext.startEraser(selectedEraser);
			refreshEraserTable();
		}
	}

	private void updateActions() {
		// The null check covers selection events or refreshes that arrive before makeActions has
		// created the action.
		if (mActionStartEraser != null) {
			mActionStartEraser.setEnabled(canStartEraser());
		}
	}
}
