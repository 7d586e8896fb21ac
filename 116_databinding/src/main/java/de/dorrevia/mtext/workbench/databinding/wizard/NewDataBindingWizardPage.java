/*
 * Configures the first page of the data binding wizard, supplying its title, description, banner
 * image, default file name and the dataBinding extension to the superclass, plus a helper that
 * strips the extension from the file name.
 */
package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.databinding.DataBindingPlugin;
import de.dorrevia.mtext.workbench.databinding.Messages;

import org.eclipse.jface.viewers.ISelection;

/**
 * The main page of the new data binding wizard
 */
public class NewDataBindingWizardPage extends SimpleNewFileWizardMainPage {

	public NewDataBindingWizardPage(ISelection selection) {
		super(selection);
		setTitle(Messages.getString("NewDataBindingWizardPage.WIZARD_TITLE")); //$NON-NLS-1$
		setDescription(Messages.getString("NewDataBindingWizardPage.WIZARD_DESCRIPTION")); //$NON-NLS-1$
		setImageDescriptor(DataBindingPlugin
				.getImageDescriptor("/icons/newBindingWizBan.png")); //$NON-NLS-1$
	}

	protected String getDefaultFileName() {
		return Messages.getString("NewDataBindingWizardPage.NEW_NAME"); //$NON-NLS-1$
	}

	protected String getExtension() {
		return "dataBinding";
	}
	
	public String getFileNameWithoutExtension() {
		String fileName = getFileName();
		// Cuts at the first dot, so "a.b.dataBinding" gives "a"; a name with no dot is returned
		// whole.
		int index = fileName.indexOf('.');
		fileName = index == -1 ? fileName : fileName.substring(0, index);
		return fileName;
	}

}
