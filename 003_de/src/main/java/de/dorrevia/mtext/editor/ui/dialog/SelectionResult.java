/*
 * Carries the project and document chosen in the application selection dialog, turning plain names
 * into FolderName and DocumentName values at construction. All fields are final, so a result never
 * changes after it is built.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

/**
 * Result of a succesful call to SelectApplicationDialog.
 */
public class SelectionResult {
	private final IDocumentTemplate mTemplate;
	private final FolderName mProjectName;
	private final DocumentName mDocumentName;

	/**
	 * Built from names alone: a null template name gives a null document name, and the template
	 * object stays null.
	 */
	public SelectionResult(String project, String template) throws InvalidFolderNameException {
		mProjectName = FolderName.fromProjectName(project);
		mDocumentName = template == null ? null : DocumentName.fromResourceName(template);
		mTemplate = null;
	}

	/**
	 * Built from a template object: both names are taken from it, and it is kept for getTemplate.
	 */
	public SelectionResult(IDocumentTemplate template) {
		mProjectName = FolderName.fromProjectName(template.getProjectName());
		mDocumentName = DocumentName.fromResourceName(template.getFullName());
		mTemplate = template;
	}

	public FolderName getProjectName() {
		return mProjectName;
	}

	public DocumentName getDocumentName() {
		return mDocumentName;
	}

	/**
	 * Returns null when the result was built from names.
	 */
	public IDocumentTemplate getTemplate() {
		return mTemplate;
	}
}
