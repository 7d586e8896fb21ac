package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Factory for creating content for test document.
 */
public interface TestDocumentContentFactory
{
    /**
     * Creates source content for a test document.
     * 
     * @param provider the resource provider.
     * @param modelFile  the model file that uses the test document.
     * @param resourceId the resource id of the test document.
     * @return source content
     */
    SourceContent createSourceContent(IResourceProvider provider, IFile modelFile, Object resourceId) throws CoreException;
}
