/*
 * An abstract new-file wizard whose subclasses only name a document template. The new file's
 * content is that template as a NewXMLFileWizardHelper serializes it, and the main page is a
 * SimpleXMLConfigWizardPage.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.INewWizard;

public abstract class SimpleXMLConfigWizard extends SimpleNewFileWizard implements INewWizard {
	private NewXMLFileWizardHelper mHelper;

	public SimpleXMLConfigWizard() {
		setNeedsProgressMonitor(true);
	}

	/**
	 * Created on first use, so getDocumentTemplateId is called then and not in the constructor.
	 */
	public NewXMLFileWizardHelper getHelper() {
		if (mHelper == null) {
			String documentTemplateId = getDocumentTemplateId();
			mHelper = new NewXMLFileWizardHelper(documentTemplateId);
		}

		return mHelper;
	}

	public abstract String getDocumentTemplateId();

	protected InputStream openContentStream(IContainer container, IFile file) {
		return getHelper().createContentStream();
	}

	protected SimpleNewFileWizardMainPage createMainPage() {
		return new SimpleXMLConfigWizardPage(mWorkbenchSelection);
	}
}
