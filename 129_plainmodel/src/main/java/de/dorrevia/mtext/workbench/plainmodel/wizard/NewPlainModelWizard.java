/*
 * Wizard that creates a plain model file and can link it to a test document. Its pages are the
 * main file-name page plus a template page. The template file name can be set before the pages
 * exist; it is then kept in a field and handed to the page when addPages runs. File contents come
 * from passing the preference default contents through executeTemplate. When the user moves onto
 * the template page, it gets the selected container's project as its root. createPropertyFile
 * records the template path as the test document, creates that file with a stub if it is absent,
 * and stores the model properties.
 */
package de.dorrevia.mtext.workbench.plainmodel.wizard;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.common.wizard.TemplateExecutionNewFileWizard;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelPlugin;
import de.dorrevia.mtext.workbench.plainmodel.preference.PlainModelPreferencePage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.INewWizard;

/**
 * New wizard for MTEXT plain models.
 */
public class NewPlainModelWizard extends TemplateExecutionNewFileWizard implements INewWizard {
	/**
	 * Null until addPages runs; getTemplateFile and setTemplateFile switch on this.
	 */
	private SelectTemplateWizardPage mTemplatePage;
	/**
	 * Holds a template name set before the page exists; once the page exists, the page holds the
	 * name instead.
	 */
	private String mTemplateFileName;
	
	/**
	 * {@inheritDoc}
	 */
	protected SimpleNewFileWizardMainPage createMainPage() {
		return new NewPlainTextModelWizardPage(mWorkbenchSelection);
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getPluginId() {
		return "de.dorrevia.mtext.workbench.plainmodel";
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getTitle() {
		return Messages.getString("NewPlainModelWizard.TITLE");
	}
	
	public void addPages() {
		super.addPages();
		
		mTemplatePage = new SelectTemplateWizardPage();
		// Only a non-empty preset name is forwarded, and because its length is positive it is
		// always shown read-only.
		if (mTemplateFileName != null && mTemplateFileName.length() > 0) {
			mTemplatePage.setFileName(mTemplateFileName, (mTemplateFileName.length() > 0));
		}
		
		addPage(mTemplatePage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected InputStream openContentStream(IContainer container, IFile file) {
		IPreferenceStore preferenceStore = PlainModelPlugin.getDefault().getPreferenceStore();
		return executeTemplate(preferenceStore.getString(PlainModelPreferencePage.NEW_PLAIN_MODEL_CONTENTS), file);
	}

	/**
	 * {@inheritDoc}
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage result = super.getNextPage(page);
		// The root project is set only when moving onto the template page, so the allowed projects
		// follow the container chosen on the main page.
		if (result == mTemplatePage) {
			try {
				IContainer container = getSelectedContainer();
				mTemplatePage.setRootProject(container.getProject());
			}
			catch (CoreException e) {
				PlainModelPlugin.logError(getClass(), "Failed to set root project", e);
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void createPropertyFile(IFile file, IProgressMonitor monitor) throws CoreException {
		String templateFile = getTemplateFile();
		// With no template chosen, no property file is written at all.
		if (templateFile == null || templateFile.length() == 0) {
			return;
		}
		
		ModelProperties props = ModelProperties.getModelProperties(file);
		try {
			props.setTestDocument(templateFile);
			Path path = new Path(templateFile);
			IFile template = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

			ByteArrayInputOutputStream result = new ByteArrayInputOutputStream();
			Writer resultWriter = CharsetHelper.newOutputStreamWriter(result, template.getCharset());			
			String crlf = Constants.getSystemLineSeparator();			
			String modelRef = file.getName();
			boolean modelRefFound = false;
			// The model reference is the file name without its last extension, e.g. "invoice.mtxm"
			// becomes "invoice"; a name without a dot is kept whole.
			int idx = modelRef.lastIndexOf('.');
			if (idx > -1) {
				modelRef = modelRef.substring(0, idx);
			}
			// A missing template file is created in the template's charset, with a .BASE line
			// naming the model's project and a line holding the model reference. An existing
			// template is left untouched.
			if (!template.exists()) {
				resultWriter.write(".BASE ");
				resultWriter.write(file.getProject().getName());
				resultWriter.write(crlf);
				if (!modelRefFound) {
					resultWriter.append(modelRef);
					resultWriter.write(crlf);
				}
				resultWriter.flush();
				template.create(result.toInputStream(), true, monitor);
			}
			props.store(monitor);
		}
		catch (InvalidFolderNameException e) {
			// Each failure is rethrown as a CoreException with this plugin's id, so the properties
			// are then not stored.
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.plainmodel", e.getMessage()));
		}
		catch (ProviderException e) {
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.plainmodel", e.getMessage()));
		}
		catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.plainmodel", e.getMessage()));
		}
		finally {
			// The properties are released whether storing succeeded or a CoreException was thrown.
			props.release();
		}
	}

	public String getTemplateFile() {
		// Reads from the page once it exists, otherwise from the pending field.
		return (mTemplatePage == null ? mTemplateFileName : mTemplatePage.getFileName());
	}

	public void setTemplateFile(String fileName) {
		if (mTemplatePage == null) {
			mTemplateFileName = fileName;
		}
		else {
			// A non-empty name makes the field read-only; an empty name leaves it editable.
			mTemplatePage.setFileName(fileName, (fileName.length() > 0));
		}
	}
}
