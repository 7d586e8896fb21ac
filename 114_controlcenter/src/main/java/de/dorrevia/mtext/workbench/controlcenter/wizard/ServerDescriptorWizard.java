/*
 * Creates a server descriptor XML file through the shared XML config wizard base. The main page is
 * a ServerDescriptorWizardPage, and a single helper, created lazily from the template id, is
 * shared by that page and the finish step. On finish, a descriptor name is taken from the file
 * name and handed to the helper before the base class runs its own finish.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.INewWizard;

public class ServerDescriptorWizard extends SimpleXMLConfigWizard implements INewWizard {

	private ServerDescriptorWizardHelper mHelper;

	protected SimpleNewFileWizardMainPage createMainPage() {
		return new ServerDescriptorWizardPage(getSelection());
	}

	protected String getPluginId() {
		return "de.dorrevia.mtext.workbench.controlcenter"; //$NON-NLS-1$
	}

	protected String getTitle() {
		return Messages.getString("ServerDescriptorWizard.TITLE"); //$NON-NLS-1$
	}

	public String getDocumentTemplateId() {
		return "de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorTemplate"; //$NON-NLS-1$
	}

	public NewXMLFileWizardHelper getHelper() {
		if (mHelper == null) {
			mHelper = new ServerDescriptorWizardHelper(getDocumentTemplateId());
		}
		return mHelper;
	}

	protected void doFinish(String containerName, String fileName,
			IProgressMonitor monitor) throws CoreException {
		// For "prod.serverconfig" pos is 4 and the name becomes "prod"; a name without the suffix,
		// or one that starts with it (pos 0), is used unchanged.
		int pos = fileName.lastIndexOf(".serverconfig"); //$NON-NLS-1$
		String descriptorName = fileName;
		if (pos > 0) {
			descriptorName = fileName.substring(0, pos);
		}
		((ServerDescriptorWizardHelper) getHelper()).setDescriptorName(descriptorName);
		super.doFinish(containerName, fileName, monitor);
	}
}
