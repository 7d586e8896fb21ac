/*
 * Takes up to three file names (mtext, moms and mdo properties) from its single page and, on
 * finish, creates each one as an empty file in the workspace project named "Configuration". The
 * files are handled in that order; a null name skips its file, and the first failure stops the
 * rest and makes finish return false.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.wst.sse.core.internal.encoding.util.NullInputStream;

/**
 * Wizard creating empty server properties files in the configuration project.
 */
public class ServerPropertiesWizard extends Wizard implements INewWizard {

	public static final String WIZARD_TITLE = Messages.getString("ServerPropertiesWizard.WIZARD_TITLE"); //$NON-NLS-1$

    public static final String CONFIGURATION_PROJECT_NAME = "Configuration"; //$NON-NLS-1$
	
	private ServerPropertiesWizardPage mMainPage;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(WIZARD_TITLE);
	}

	public void addPages() {
		mMainPage = new ServerPropertiesWizardPage(WIZARD_TITLE);
		addPage(mMainPage);
	}

	public boolean performFinish() {
		String mtext = mMainPage.getMtextPropertiesFileName();
		String moms = mMainPage.getMomsPropertiesFileName();
		String mdo = mMainPage.getMdoPropertiesFileName();
		// Because status starts as true, finish succeeds when all three names are null.
		boolean status = true;
		if (mtext != null) {
			status = createFileInConfigurationProject(mtext);
		}
		if (moms != null && status) {
			status = createFileInConfigurationProject(moms);

		}
		if (mdo != null && status) {
			status = createFileInConfigurationProject(mdo);

		}
		return status;
	}

	private boolean createFileInConfigurationProject(String fileName) {
		IProject config = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(CONFIGURATION_PROJECT_NAME);
		if (config != null) {
			IFile file = config.getFile(fileName);
			try {
				// An existing file is left untouched and counts as success; the empty stream gives
				// a new file zero bytes, and force true lets creation go ahead even when the
				// resource is out of sync with the local file system.
				if (!file.exists()) {
					file.create(new NullInputStream(), true,
							new NullProgressMonitor());
				}
			} catch (CoreException e) {
				// The failure is shown to the user in an error dialog, with the file name filled
				// into the message, and the false result stops performFinish from creating further
				// files.
				String msg = MessageFormat.format(Messages.getString("ServerPropertiesWizard.CREATION_ERROR_MESSAGE"), fileName); //$NON-NLS-1$
				CommonPlugin.errorMessage(getClass(), getShell(), Messages.getString("ServerPropertiesWizard.ERROR"), msg, e); //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}
}
