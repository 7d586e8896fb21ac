package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;

import org.eclipse.core.resources.IProject;

/**
 * Describes abstract data provider actions.
 *
 */
public abstract class AbstractDataProviderAction extends AbstractAction {
	/** The data binding helper to use. */
	protected DataBindingHelper mHelper;
	/** The project to work on. */
	protected IProject mProject;
	/** The document template containing the data providers. */
	protected DocumentTemplateObject mDocumentTemplate;
	
	/**
	 * Sets the document template containing data providers.
	 * @param documentTemplate The document template containing data providers.
	 */
	public void setDocumentTemplate(final DocumentTemplateObject documentTemplate) {
		mDocumentTemplate = documentTemplate;
	}

	/**
	 * Sets the data binding helper to use.
	 * @param helper The data binding helper to use.
	 */
	public void setDataBindingHelper(final DataBindingHelper helper) {
		mHelper = helper;
	}

	/**
	 * Returns the project to work on.
	 * @return The project to work on.
	 */
	public IProject getProject() {
		// An explicitly set project wins; otherwise the edited file's project is used; null when
		// neither exists.
		return mProject != null ? mProject : (getEditedFile() != null ? getEditedFile().getProject() : null);
	}

	/**
	 * Sets the project to work on.
	 * @param project The project to set.
	 */
	public void setProject(IProject project) {
		this.mProject = project;
	}
}
