/*
 * For a changed file, collects every file of eight workbench resource types (model, metadata,
 * document-data binding, both script types, data model, template and data source) in the projects
 * that reference the file's project, so those files can be compiled again. compile clears a shared
 * list and walks each referencing project with a visitor that appends the matching files.
 * getAffectedResources then copies that list into an array. compile must therefore run before
 * getAffectedResources, which sees only the results of the latest compile call.
 */
package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A compiler that marks all project resources that have to be compiled again
 * when changes in a M/TEXT project occur.
 * 
 * This compiler will mark all resources of the following types in the
 * referencing projects:
 * 
 * <ul>
 * <li>Model</li>
 * <li>Metadata</li>
 * <li>Document-Data Binding</li>
 * <li>Java Script File</li>
 * <li>Data Model</li>
 * <li>Template</li>
 * <li>Data Source</li>
 * <li>Java Script</li>
 * </ul>
 * 
 */
public class MTextProjectCompiler implements MTextCompiler {
    /**
     * Filled by the visitor during compile and read by getAffectedResources, so the instance holds
     * the results of one compile at a time.
     */
    private List<IFile> mAffectedResources = new ArrayList<IFile>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void compile(IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException {
        IProject project = file.getProject();
        List<IProject> projectList = WorkspaceResourceUtils.getReferencingProjects(project);

        IResourceVisitor visitor = new CompilationResourceVisitor();
        // Clearing first keeps matches from an earlier change out of this one; the single visitor
        // then adds to the same list across all the referencing projects.
        mAffectedResources.clear();
        for (IProject prj : projectList) {
            prj.accept(visitor);
        }
    }

    private class CompilationResourceVisitor implements IResourceVisitor {
        @Override
        public boolean visit(IResource resource) throws CoreException {
            // Files stop the descent by returning false, while any container returns true so that
            // its members are visited as well.
            if (resource instanceof IFile) {
                WorkbenchResourceType type = WorkbenchResourceType.getResourceType(((IFile) resource));
                boolean isRelevant = false;
                switch (type) {
                case MODEL:
                case METADATA:
                case DOCUMENT_DATA_BINDING:
                case JAVASCRIPT_FILE:
                case DATA_MODEL:
                case TEMPLATE:
                case DATA_SOURCE:
                case JAVASCRIPT:
                    isRelevant = true;
                    break;
                }
                if (isRelevant) {
                    mAffectedResources.add((IFile) resource);
                }
                return false;
            } else {
                return true;
            }
        }

    }

    @Override
    public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile file, IProgressMonitor monitor,
            ChangeType change) throws CoreException {
        // Ignores its arguments and returns a snapshot of the collected files; the array is empty
        // if no referencing project held a matching file.
        return mAffectedResources.toArray(new IFile[mAffectedResources.size()]);
    }

    @Override
    public void finish() {

    }
}
