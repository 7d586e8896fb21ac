/*
 * A wizard page for choosing a registered server descriptor, logging in to it, checking projects
 * listed by that server, and picking a target directory. The combo selection sets mSelectedServer.
 * That field decides whether the connect button is enabled and is the source refreshProjects uses
 * to reload the checkbox table. The table only receives project names while the selected server is
 * CONNECTED. Every user change to the checks or the target text runs validatePageCompletion, which
 * is the only place the page can become complete after createControl marks it incomplete. Once the
 * page is done, callers read the choices through getSelectedProjects, getTargetPath and getMText.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.internalapi.activation.ExtendedProjectInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.LoginDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.jface.viewers.ViewerSorter;

public class CreateLocalCacheWizardPage extends WizardPage
{
	private Combo mServerDescriptorSelector;
	private CheckboxTableViewer mProjectViewer;
	/**
	 * Null until the user picks a combo entry or a descriptor name matches mLastServerName;
	 * getMText requires it to be set.
	 */
	private IServerDescriptor mSelectedServer = null;
	/**
	 * Compared against raw descriptor names, not the combo labels with descriptions, to preselect
	 * an entry.
	 */
	private String mLastServerName;
	/**
	 * Parallel to mDescriptorNames: combo item i is the label for mServers[i], so the combo's
	 * selection index indexes this array directly.
	 */
	private ServerDescriptor[] mServers;
	private String[] mDescriptorNames;
	private Button mConnectButton;
	private Text mTargetTextField;

	public CreateLocalCacheWizardPage(String pageName)
	{
		super(pageName);
	}

	public CreateLocalCacheWizardPage(String pageName, String title,
			ImageDescriptor titleImage)
	{
		super(pageName, title, titleImage);
	}

	@Override
	public void createControl(Composite parent)
	{
		// Must come before the groups are built, because createProjectsViewer converts character
		// counts to pixels using the dialog font metrics set up here.
		initializeDialogUnits(parent);

		setDescription(Messages.getString("CreateLocalCacheWizardPage.wizard_page_description"));

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		composite.setFont(parent.getFont());

		createServerGroup(composite);
		createProjectsGroup(composite);
		createTargetGroup(composite);

		setControl(composite);
		// Starts incomplete; it only turns complete through validatePageCompletion once a project
		// is checked and a target is entered.
		setPageComplete(false);
	}

	private void createProjectsGroup(Composite parent)
	{
		Group projectsGroup = new Group(parent, SWT.NONE);
		projectsGroup
				.setText(Messages.getString("CreateLocalCacheWizardPage.projects_group_name"));
		projectsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		projectsGroup.setLayout(new GridLayout(2, false));

		createProjectsViewer(projectsGroup);
		createProjectViewerButtons(projectsGroup);
	}

	private void createServerGroup(Composite parent)
	{
		Group serverGroup = new Group(parent, SWT.NONE);
		serverGroup.setText(Messages.getString("CreateLocalCacheWizardPage.server_group_name"));
		serverGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		serverGroup.setLayout(new GridLayout(2, false));

		// The combo is built first because it may set mSelectedServer from mLastServerName, and
		// createConnectButton reads that field for its initial enabled state.
		createServerDescriptorCombo(serverGroup);
		createConnectButton(serverGroup);
	}

	private void createTargetGroup(Composite parent)
	{
		Group targetGroup = new Group(parent, SWT.NONE);
		targetGroup.setText(Messages.getString("CreateLocalCacheWizardPage.target_group_name"));
		targetGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		targetGroup.setLayout(new GridLayout(2, false));

		createTargetText(targetGroup);
		createBrowseButton(targetGroup);
	}

	private void createTargetText(Composite parent)
	{
		mTargetTextField = new Text(parent, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		mTargetTextField.setLayoutData(gd);
		mTargetTextField.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				validatePageCompletion();
			}
		});
	}

	private void createBrowseButton(Composite parent)
	{
		Button browseButton = new Button(parent, SWT.PUSH);
		browseButton.setText(Messages.getString("CreateLocalCacheWizardPage.browse_button_label"));

		browseButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// A null result means the dialog was cancelled and the field keeps its text.
				// Setting the text fires the modify listener, so the page is revalidated.
				DirectoryDialog dialog = new DirectoryDialog(getShell());

				dialog.setMessage(Messages.getString("CreateLocalCacheWizardPage.choose_target_directory_dialog_description"));
				String result = dialog.open();

				if (result != null)
				{
					mTargetTextField.setText(result);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

	}

	private void createProjectViewerButtons(Composite parent)
	{
		Button select = new Button(parent, SWT.PUSH);
		select.setText(Messages.getString("CreateLocalCacheWizardPage.Select_all"));
		select.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The check states are changed from code rather than by a user click on the table,
				// so validation is called directly here.
				mProjectViewer.setAllChecked(true);
				validatePageCompletion();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		Button deselect = new Button(parent, SWT.PUSH);
		deselect.setText(Messages.getString("CreateLocalCacheWizardPage.Deselect_all"));
		deselect.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				mProjectViewer.setAllChecked(false);
				validatePageCompletion();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

	private void createConnectButton(Composite parent)
	{
		mConnectButton = new Button(parent, SWT.PUSH);
		mConnectButton.setText(Messages.getString("CreateLocalCacheWizardPage.connect_button_label"));
		// The button is enabled only if a server was preselected and is DISCONNECTED; otherwise it
		// stays disabled until the combo changes.
		mConnectButton.setEnabled(mSelectedServer != null
				&& mSelectedServer.getState().equals(IServerDescriptor.ServerState.DISCONNECTED));
		mConnectButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				LoginDialog login = new LoginDialog(getShell(), mSelectedServer);

				// On OK the state is read again, so the button reflects what the login left. The
				// table is then reloaded, and it fills only if the server is now CONNECTED.
				if (login.open() == Window.OK)
				{
					mConnectButton.setEnabled(mSelectedServer.getState().equals(
							IServerDescriptor.ServerState.DISCONNECTED));
					refreshProjects();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

	private void refreshProjects()
	{
		// A null input from getServerProjects empties the table, because the content provider
		// returns an empty array for anything that is not a List.
		mProjectViewer.setInput(getServerProjects(mSelectedServer));
	}

	private void createProjectsViewer(Composite parent)
	{
		mProjectViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);

		GridData gd = new GridData(GridData.FILL_BOTH);
		// The table spans both grid columns, so the Select all and Deselect all buttons share the
		// next row.
		gd.horizontalSpan = 2;
		// About 32 text lines high and 64 characters wide, measured in the dialog font.
		gd.heightHint = convertHeightInCharsToPixels(32);
		gd.widthHint = convertWidthInCharsToPixels(64);

		Table table = mProjectViewer.getTable();
		table.setLayoutData(gd);
		// In a check-style table, toggling a checkbox also raises a selection event, so each user
		// click on a box revalidates the page.
		mProjectViewer.getTable().addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				validatePageCompletion();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		// The list is flat: no element has children, a List input becomes its array, and any other
		// input, including null, shows nothing.
		mProjectViewer.setContentProvider(new WorkbenchContentProvider()
		{

			@Override
			public boolean hasChildren(Object element)
			{
				return false;
			}

			@Override
			public Object[] getElements(Object element)
			{
				if (element instanceof List<?>)
				{
					return ((List<?>) element).toArray();
				}
				return new Object[0];
			}

		});

		mProjectViewer.setLabelProvider(new LabelProvider());
		// Sorts by label; LabelProvider uses toString, so the project names appear alphabetically.
		mProjectViewer.setSorter(new ViewerSorter());
		mProjectViewer.setInput(null);
	}

	/**
	 * Creates the selector for the descriptors
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void createServerDescriptorCombo(Composite parent)
	{
		// Combo for the Descriptor selection:
		mServerDescriptorSelector = new Combo(parent, SWT.READ_ONLY);

		ServerDescriptorRegistry descriptorRegistry = ControlCenterPlugin.getDefault()
				.getServerDescriptorRegistry();
		List<ServerDescriptor> serversList = descriptorRegistry.getDescriptors();

		int serversSize = serversList.size();

		mServers = serversList.toArray(new ServerDescriptor[serversSize]);
		mDescriptorNames = new String[serversSize];

		// A value of -1 means no entry is preselected.
		int selectionIndex = -1;

		for (int i = 0; i < serversSize; i++)
		{
			String name = mServers[i].getName();
			String description = mServers[i].getDescription();
			String label = name;

			// Example: name "A" with description "test" gives the label "A (test)"; a null or
			// empty description leaves just "A".
			if (description != null && description.length() > 0)
			{
				label += " (" + description + ")";
			}

			mDescriptorNames[i] = label;

			// Only the first descriptor whose name equals mLastServerName is selected; later
			// duplicates are ignored.
			if (mLastServerName != null)
			{
				if (selectionIndex < 0)
				{
					if (mLastServerName.equals(name))
					{
						selectionIndex = i;
					}
				}
			}
		}

		// The items are set and selected before the modify listener is attached, so building the
		// combo fires no modify event.
		mServerDescriptorSelector.setItems(mDescriptorNames);

		if (selectionIndex >= 0)
		{
			mServerDescriptorSelector.select(selectionIndex);
			mSelectedServer = mServers[selectionIndex];
		}

		mServerDescriptorSelector.setLayoutData(new GridData(GridData.FILL_BOTH));

		mServerDescriptorSelector.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				// Relies on the parallel arrays: the selection index picks the matching
				// descriptor.
				mSelectedServer = mServers[mServerDescriptorSelector.getSelectionIndex()];
				boolean enabled = mSelectedServer.getState().equals(
						IServerDescriptor.ServerState.DISCONNECTED);
				mConnectButton.setEnabled(enabled);
				// The reload drops earlier checks that are not in the new input, so completeness
				// has to be recomputed afterwards.
				refreshProjects();
				validatePageCompletion();

			}
		});
	}

	private List<String> getServerProjects(IServerDescriptor server)
	{
		// Returns null unless the selected server is CONNECTED, which leaves the table empty.
		if (mSelectedServer == null
				|| mSelectedServer.getState().equals(IServerDescriptor.ServerState.CONNECTED) == false)
		{
			return null;
		}

		// getMText must return an MTextActivationServer here; any other type throws
		// ClassCastException.
		MTextActivationServer mt = (MTextActivationServer) server.getMText();

		// Only the project names are kept, so the table elements are plain strings that
		// getSelectedProjects can return through toString.
		Iterator<ExtendedProjectInformation> projectIt = mt.getProjects();
		List<String> currentServerProjects = new ArrayList<String>();

		// flatten the list
		while (projectIt.hasNext())
		{
			ExtendedProjectInformation project = projectIt.next();
			currentServerProjects.add(project.getName());
		}

		return currentServerProjects;
	}

	private void validatePageCompletion()
	{
		boolean projectSelected = mProjectViewer.getCheckedElements().length > 0;
		// The target text must be longer than two characters: "ab" fails and "/tmp" passes. A
		// project must also be checked.
		boolean targetChosen = mTargetTextField.getText().length() > 2;

		setPageComplete(projectSelected && targetChosen);
	}

	/**
	 * Returns the projects selected on the wizard
	 */
	public String[] getSelectedProjects()
	{
		// Returns the checked name strings in table order; the array is empty when nothing is
		// checked.
		Object[] checked = mProjectViewer.getCheckedElements();
		String[] projects = new String[checked.length];

		for (int i = 0; i < checked.length; i++)
		{
			projects[i] = checked[i].toString();
		}

		return projects;
	}

	public String getTargetPath()
	{
		// Returned as typed, with no trimming and no check that the directory exists.
		return mTargetTextField.getText();
	}

	public MTextImpl getMText()
	{
		// Requires a selected server; its MText handle is cast to MTextImpl.
		return (MTextImpl) mSelectedServer.getMText();
	}
}
