/*
 * Shows a modal dialog with a checkable table of every server descriptor held by the plugin's
 * descriptor registry. Once the user confirms with OK, it opens a login dialog for each checked
 * server. createDialogArea builds the table, and fillTable loads the descriptors from the registry
 * and stores each one as its row's data. A selection listener mirrors every checkbox toggle into
 * the checkedServers set. open blocks until the dialog closes and only then reads that set, so the
 * logins happen after this dialog is gone.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.common.IServerConnectDialog;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This dialog lists all configured servers and allows to connect to them.<br>
 * 
 */
public class ServerConnectDialog extends Dialog implements IServerConnectDialog {
	// ------------------------------------------------------------------------
	// variables
	// ------------------------------------------------------------------------
	private Table serverTable;
	/**
	 * Descriptors as returned by the registry when the table was filled; table row i shows element
	 * i.
	 */
	private List<ServerDescriptor> serverList;
	/**
	 * Servers whose checkbox is currently ticked. The table's selection listener keeps it in step,
	 * and open reads it after the dialog closes. Because it is a hash set, the order of the login
	 * dialogs is not fixed.
	 */
	private Set<ServerDescriptor> checkedServers;

	// table columns
	private final int NAME_COLUMN = 1;
	/**
	 * Column indices into the table. Index 0 is the narrow unlabeled column that holds the
	 * checkbox, so name and description start at 1.
	 */
	private final int DESCRIPTION_COLUMN = 2;

	// ------------------------------------------------------------------------
	// constructors
	// ------------------------------------------------------------------------
	public ServerConnectDialog(Shell parentShell) {
		super(parentShell);
		// Created up front so open finds an empty set, not null, when nothing was ticked.
		this.checkedServers = new HashSet<ServerDescriptor>();
	}

	// ------------------------------------------------------------------------
	// methods
	// ------------------------------------------------------------------------
	/**
	 * Implement method createDialogArea of Dialog.
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData());

		// The label and table are added to comp, whose one-column grid places the label above the
		// table.
		createServersTable(comp);

		parent.getShell().setText(
				Messages.getString("ServerConnectDialog.Create_server_connection")); //$NON-NLS-1$

		return super.createDialogArea(parent);
	}

	/**
	 * Create the table of servers to connect to.
	 * 
	 * @param parent
	 *            Parent for this composite.
	 */
	private void createServersTable(Composite parent) {

		final Label label = new Label(parent, SWT.NONE);
		label.setText(Messages
				.getString("ServerConnectDialog.Select_activation_server_to_connect")); //$NON-NLS-1$

		// CHECK gives every row a checkbox. SINGLE with FULL_SELECTION highlights one whole row at
		// a time, independent of how many rows are checked.
		this.serverTable = new Table(parent, SWT.CHECK | SWT.SINGLE
				| SWT.FULL_SELECTION | SWT.BORDER);
		this.serverTable.setHeaderVisible(true);
		this.serverTable.setLayoutData(new GridData(GridData.FILL_BOTH));

		// create table headers
		final TableColumn checkColumn = new TableColumn(serverTable, SWT.CENTER);
		final TableColumn nameColumn = new TableColumn(serverTable, SWT.NONE);
		final TableColumn infoColumn = new TableColumn(serverTable, SWT.NONE);

		// A width of 23 only leaves room for the checkbox; this column gets no header text.
		checkColumn.setWidth(23);
		nameColumn.setText(Messages
				.getString("ServerDescriptorView.column_server_name")); //$NON-NLS-1$
		nameColumn.setWidth(120);
		infoColumn
				.setText(Messages
						.getString("ServerDescriptorView.column_server_description")); //$NON-NLS-1$
		infoColumn.setWidth(300);

		// Rows are added after all three columns exist, so setText on indices 1 and 2 has columns
		// to fill.
		fillTable(serverTable);

		this.serverTable.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// detail is CHECK only when a checkbox was toggled; plain row clicks fire this
				// event too and are ignored here.
				if (e.detail == SWT.CHECK) {
					final TableItem tableItem = (TableItem) e.item;
					// fillTable attached the descriptor as row data, which is how a toggled row
					// maps back to its server.
					final ServerDescriptor server = (ServerDescriptor) tableItem
							.getData();
					if (tableItem.getChecked())
						checkedServers.add(server);
					else
						checkedServers.remove(server);
				}
			}
		});
	}

	/**
	 * Fill the table with all available MTextServer descriptors.
	 * 
	 * @param table
	 *            The table to fill.
	 */
	private void fillTable(Table table) {
		final ServerDescriptorRegistry descriptorRegistry = ControlCenterPlugin
				.getDefault().getServerDescriptorRegistry();
		this.serverList = descriptorRegistry.getDescriptors();
		int tableSize = this.serverList.size();
		for (int i = 0; i < tableSize; i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			ServerDescriptor descriptor = this.serverList.get(i);

			item.setData(descriptor);
			item.setText(NAME_COLUMN, descriptor.getName());
			item.setText(DESCRIPTION_COLUMN, descriptor.getDescription());

			Messages messages = new Messages();
			// A Messages instance is created for each row to load the icon; when the image cannot
			// be loaded, the row simply shows no icon.
			Image image = messages.getImage("icons/server_stopped.gif"); //$NON-NLS-1$
			if (image != null)
				item.setImage(NAME_COLUMN, image);
		}
	}

	/**
	 * @see org.eclipse.jface.window.Window#open() calls super.open and starts a
	 *      login dialog for every checked server
	 */
	@Override
	public int open() {
		int result = super.open();
		
        // The parent for the login dialogs is looked up after this dialog has closed. It is the
        // active workbench window's shell or, with no active window, the display's active shell.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        final Shell shell;
        if (window != null)
            shell = window.getShell();
        else
            shell = Display.getCurrent().getActiveShell();

		// Only OK triggers logins; cancelling or closing the window returns the code without
		// connecting anywhere.
		if(result == Dialog.OK) {
			// log in to every checked server
			for(ServerDescriptor server : checkedServers) {
				(new LoginDialog(shell, server)).execute();	
			}
			return result;
		}
		
		return result;
	}
	
	@Override
	protected void okPressed() {
		setReturnCode(1);
		// super.okPressed closes the dialog, which ends the blocking call in open.
		super.okPressed();
	}

}
