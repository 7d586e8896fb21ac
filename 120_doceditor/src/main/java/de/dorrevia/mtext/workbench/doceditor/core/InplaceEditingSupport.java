package de.dorrevia.mtext.workbench.doceditor.core;

import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface InplaceEditingSupport
{
	/**
	 * Returns the content to show for the named document, built from the given content.
	 */
	SourceContent decorateContent( DocumentName docName, SourceContent content ) throws IOException, CoreException;

	/**
	 * Reads the edited model from modelToSave and writes the saved form to result.
	 */
	void saveResult( Reader modelToSave, IProgressMonitor monitor, Writer result ) throws IOException, CoreException;

	/**
	 * Called by the editor before it would be closed. If this method returns <code>null</code> in the
	 * {@link Boolean} instance a dialog window asks the user how he wants to continue. If <code>true</code>
	 * is returned a save should be done, if <code>false</code> no save should be done. The rest of the close handling
	 * (e.g. a dialog) is done within this method.
	 */
	public Boolean confirmSaveChanges();

	/**
	 * Returns the file of the model or <code>null</code> if the modelfile wasn't found.
	 */
	IFile getModelFile();

	/**
	 * Returns the stream that setTestDocumentContent stores.
	 */
	InputStream getTestDocumentContent();

	void setTestDocumentContent( InputStream result );

}
