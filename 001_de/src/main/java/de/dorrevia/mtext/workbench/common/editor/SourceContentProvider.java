/*
 * Declares creating a source content from a resource provider and a free-form parameter, which may
 * fail with CoreException, and retrieving a source content.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;

import org.eclipse.core.runtime.CoreException;

public interface SourceContentProvider
{
    public SourceContent createSourceContent(IResourceProvider resourceProvider, Object parameter) throws CoreException;
    public SourceContent getSourceContent();
}
