package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.part.Part;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.Saveable;

/**
 * Interface AbstractObjects that may reference to container ("sub") files / resources
 * which providing a reference to the container file.
 */
public interface IReferenceObject
{
    /**
     * Text file buffer of the referenced resource.
     */
    ITextFileBuffer getReferencedFileBuffer();
    
    /**
     * Return the referenced root <code>Part</code>.
     * 
     * @return the referenced root <code>Part</code> or <code>null</code>
     */
    Part getReferencedRootElement();
    
    /**
     * Return the name of a referenced document.
     * 
     * @return the document {@link DocumentName} or <code>null</code>
     *         if the reference has not been set.
     */
    DocumentName getReferencedDocumentName();
    
    /**
     * Returns the referenced file.
     * 
     * @return the referenced file or {@code null} if it has not been set or
     *         the document name has a special scheme.
     */
    IFile getReferencedFile();  
    /**
     * Returns whether this reference object is dirty, i. e. whether if has changed.
     * 
     * @return whether this reference object is dirty, i. e. whether if has changed.
     */
    boolean isDirty();

    /**
     * Workbench Saveable for the referenced resource, used to save it through the Eclipse save
     * mechanism.
     */
    Saveable getSaveable();

    /**
     * Opens the referenced resource.
     */
    void openReferencedResource();
}
