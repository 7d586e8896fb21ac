/*
 * A compiler for JavaScript files whose only work on each build is removing stale runtime error
 * markers; it names no dependent files and does nothing on finish.
 */
package de.dorrevia.mtext.workbench.datamapping.compiler;

import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compile JavaScript files, currently only remove no longer needed runtime error markers.
 */
public class JavaScriptFileCompiler implements MTextCompiler {

    /**
     * Remove all mtext error markers from resource
     */
    @Override
    public void compile(IFile resource, IProgressMonitor monitor, ChangeType changeType) throws CoreException {
        // Includes marker subtypes, at infinite depth, so every runtime error marker on the file
        // is removed.
        resource.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextRuntimeError", true, IResource.DEPTH_INFINITE);
    }

    @Override
    public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile changedResource, IProgressMonitor monitor, ChangeType changeType)
            throws CoreException {
        // Returns null, not an empty array, so callers must handle a null result.
        return null;
    }

    /**
     * Empty implementation.
     */
    @Override
    public void finish() {
    }
}
