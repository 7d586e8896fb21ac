/*
 * Builds a page where the user chooses a workspace container and fills in node editors for a new
 * variable's name, description, type name and dialog field editor. The editors come from the
 * wizard's NewXMLFileWizardHelper, one per XPath. Every edit to the container text or to an editor
 * calls dialogChanged, which checks the fields in order and reports the first problem. The checks
 * are: container set, container exists, container accessible, name set, name has no inner slash,
 * and no existing "<name>.var" file. Only a page with no error is complete.
 */
package de.dorrevia.mtext.workbench.datadictionary.wizard;

import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;
import de.dorrevia.mtext.workbench.datadictionary.classic.HelpIds;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * {@link WizardPage Wizard page} for adding new variables.
 */
@SuppressWarnings("restriction")
public class VariableWizardPage extends WizardPage
{
	/**
	 * Holds a workspace path such as "/project/folder"; getContainerName returns its raw text.
	 */
	private Text containerText;

	/**
	 * Starts as the localized default name, is preset into the name editor, and then follows every
	 * change reported by that editor.
	 */
	private String varName = Messages.getString("VariableWizardPage.NEW_VARIABLE_NAME");
	private ISelection selection;
	private INodeEditor mVariableNameNodeEditor;

	/**
	 * Lets setVisible select the preset name only on the first time the page is shown.
	 */
	private boolean mFirstOpen = true;

	/**
	 * Constructor for VariableWizardPage.
	 * 
	 * @param selection
	 */
	public VariableWizardPage(ISelection selection)
	{
		super("wizardPage"); //$NON-NLS-1$
		setTitle(Messages.getString("VariableWizardPage.TITLE"));
		setDescription(Messages.getString("VariableWizardPage.DESCRIPTION"));
		setImageDescriptor(ImageDescriptor.createFromFile(DataDictionaryClassic.class, "icons/newVariableWizBan.png"));
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent)
	{
		// create the container
		Composite container = new Composite(parent, SWT.NULL);
		// set help id for this wizard
		HelpIds.setHelpContextId(container, "ID_NewVariableWizard");
		// set layout
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Three columns fit the caption label, the container text field and the Browse button in
		// one row.
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		// Label
		Label label = new Label(container, SWT.NULL);
		// Label (caption)
		label.setText(Messages.getString("VariableWizardPage.CONTAINER_CAPTION"));
		// create container text control
		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 4;
		containerText.setLayoutData(gd);
		// register modify listener
		containerText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				dialogChanged();
			}
		});
		
		// create browse-button
		Button button = new Button(container, SWT.PUSH);
		button.setText(Messages.getString("VariableWizardPage.BROWSE_CAPTION"));
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				handleBrowse();
			}
		});
		
		// The cast requires this page to belong to a VariableWizard, whose helper creates the node
		// editors below.
		VariableWizard wizard=(VariableWizard)getWizard();
		NewXMLFileWizardHelper helper = wizard.getHelper();
		ValueChangeListenerAdapter dialogChangeListener = new ValueChangeListenerAdapter()
		{
			public void valueChange(PropertyChangeEvent evt)
			{
				dialogChanged();
			}
		};
		// The name listener updates varName before validating, so dialogChanged and getFileName
		// always see the latest name.
		ValueChangeListenerAdapter varNameListener = new ValueChangeListenerAdapter()
		{
			public void valueChange(PropertyChangeEvent evt)
			{
				// cache variable name
				VariableWizardPage.this.varName = (String)evt.getNewValue();
				// check also as single if known
				Object source=evt.getSource();
				// If the editor can judge the name on its own and rejects it, the page is marked
				// incomplete and the method returns early. dialogChanged is skipped, so the error
				// message already shown stays as it is.
				if (source instanceof INodeValueProvider)
				{
					if (!((INodeValueProvider)source).isValid(VariableWizardPage.this.varName))
					{
						VariableWizardPage.this.setPageComplete(false);
						return;
					}
				}
				// also verify in complete context
				dialogChanged();
			}
		};
		// create an editor for each XPath; the first one edits the variable name
		List<INodeEditorValueProvider> nodeValueProviderList=new ArrayList<>();
		// The first expression selects the name attribute. The others select the description, the
		// type's name and the dialog field's editor below a variable element, matching local names
		// so that any namespace prefix works.
		String[] xpaths=new String[]{
			"//@name"
			,"/*[contains(local-name(),'variable')]/*[contains(local-name(),'description')]"
			,"/*[contains(local-name(),'variable')]/*[contains(local-name(),'type')]/@name"
			,"/*[contains(local-name(),'variable')]/*[contains(local-name(),'dialogField')]/@editor"
		};
		INodeEditorValueProvider nodeEditorValueProvider;
		boolean firstEditor=true;
		for (String xpath : xpaths)
		{
			nodeEditorValueProvider = helper.createNodeEditorByXPath(container, xpath);
			// The helper may return null for an XPath, and that XPath then gets no editor.
			if (nodeEditorValueProvider!=null)
			{
				// The name listener goes to the first editor that was actually created, which is
				// not necessarily the one for "//@name" if that one returned null.
				if (firstEditor)
				{
					nodeEditorValueProvider.addValueChangeListener((IValueChangeListener)varNameListener);
					mVariableNameNodeEditor=nodeEditorValueProvider.getNodeEditor();
					// preset focus on variable name
					mVariableNameNodeEditor.setFocus();
					// preset name
					nodeEditorValueProvider.setValue(this.varName);
					firstEditor=false;
				}
				else
				{
					nodeEditorValueProvider.addValueChangeListener((IValueChangeListener)dialogChangeListener);
				}
				nodeValueProviderList.add(nodeEditorValueProvider);
			}
		}
		
		// initialize may set the container text, which fires the modify listener. The explicit
		// dialogChanged call afterwards still sets the status when nothing was preselected, for
		// example by reporting the missing container.
		initialize();
		dialogChanged();
		setControl(container);
	}

	/**
	 * Tests if the current workbench selection is a suitable container to use.
	 */
	private void initialize()
	{
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			// With more than one selected element, no container is guessed and the field stays
			// empty.
			if (structuredSelection.size() > 1)
				return;
			Object obj = structuredSelection.getFirstElement();
			// Elements that are not resources are ignored. For a file, its parent folder is used,
			// so selecting "/p/a/x.txt" fills in "/p/a".
			if (obj instanceof IResource)
			{
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for the container field.
	 */

	private void handleBrowse()
	{
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false, Messages
				.getString("VariableWizardPage.SELECT_CONTAINER_TITLE"));
		if (dialog.open() == ContainerSelectionDialog.OK)
		{
			Object[] result = dialog.getResult();
			// Only a single chosen container replaces the field's text.
			if (result.length == 1)
			{
				containerText.setText(((Path) result[0]).toString());
			}
		}
	}

	/**
	 * Ensures that the container and the variable name are set and valid.
	 */

	private void dialogChanged()
	{
		// An empty container name gives an empty path; the length check below reports that case
		// before the lookup result is used.
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		if (getContainerName().length() == 0)
		{
			updateStatus(Messages.getString("VariableWizardPage.ERROR_FILE_CONTAINER_MISSING"));
			return;
		}
		// Finding a file at the path does not count, because the variable file must be created
		// inside a container.
		if (container == null || !(container instanceof IContainer))
		{
			updateStatus(Messages.getString("VariableWizardPage.ERROR_FILE_CONTAINER_NOT_FOUND"));
			return;
		}
		// Inaccessible means, for example, a closed project.
		if (!container.isAccessible())
		{
			updateStatus(Messages.getString("VariableWizardPage.ERROR_PROJECT_READONLY"));
			return;
		}
		if (varName.length() == 0)
		{
			updateStatus(Messages.getString("VariableWizardPage.ERROR_FILE_NAME_MISSING"));
			return;
		}
		// Backslashes are treated as slashes, and a slash at index 0 is ignored. For example,
		// "a\b" becomes "a/b" and is rejected, while "/abc" is accepted.
		if (varName.replace('\\', '/').indexOf('/', 1) > 0)
		{
			updateStatus(Messages.getString("VariableWizardPage.ERROR_FILE_NAME_INVALID"));
			return;
		}
		// The file is checked with the ".var" suffix. For example, name "customer" in "/p/vars"
		// checks "/p/vars/customer.var".
		IFile varFile = ((IContainer)container).getFile(new Path(getFileName()));
		if (varFile.exists())
		{
			updateStatus(Messages.getString("VariableWizardPage.ERROR_FILE_ALREADY_EXISTS"));
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message)
	{
		setErrorMessage(message);
		// A null message clears the error and completes the page; any message blocks Finish.
		setPageComplete(message == null);
	}

	public String getContainerName()
	{
		return containerText.getText();
	}

	public String getFileName()
	{
		// The same suffix is used for the existence check in dialogChanged.
		return varName + ".var";
	}
	
	/*
	 * (non-Javadoc) Method declared on IDialogPage. 
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// at first open of page, select whole variable name
		if ((visible)&&(mFirstOpen))
		{
			// cancel first open state
			mFirstOpen=false;
			// if container name is empty, skip this
			if (this.getContainerName().length()>0)
			{
				// select whole variable name
				mVariableNameNodeEditor.selectAll();
				// and set focus
				mVariableNameNodeEditor.setFocus();
			}
		}
	}

}
