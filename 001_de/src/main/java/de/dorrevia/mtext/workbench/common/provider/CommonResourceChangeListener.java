package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Evicts cached documents for changed workspace files by passing each one as a DocumentName to
 * resourceChanged(DocumentName). Every node is visited, and a CoreException from the walk is
 * swallowed.
 */
public abstract class CommonResourceChangeListener implements IResourceChangeListener {
  /**
   * This method might be called on any thread. Therefore it is necessary, that any method called from this method are either implemented in a thread safe
   * manner or events are forwarded to the event thread asynchronously.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void resourceChanged(final IResourceChangeEvent event) {
    final IResourceDelta delta = event.getDelta();
    if (delta != null) {
      try {
        delta.accept(new IResourceDeltaVisitor() {
          /**
           * This method might be called on any thread. Therefore it is necessary, that any method called from this method are either implemented in a thread
           * safe manner or events are forwarded to the event thread asynchronously.
           * <p>
           * {@inheritDoc}
           */
          @Override
          public boolean visit(final IResourceDelta child) throws CoreException {
            final int flags = child.getFlags();
            final int kind = child.getKind();
            final IResource resource = child.getResource();
            // Adding or removing a project, or opening or closing it, evicts its .project file.
            if (resource instanceof IProject project) {
              if ((kind & IResourceDelta.ADDED) != 0 ||
                  (kind & IResourceDelta.REMOVED) != 0 ||
                  (kind & IResourceDelta.CHANGED) != 0 && (flags & IResourceDelta.OPEN) != 0) {
                final IFile file = project.getFile(".project");
                evictResource(file);
              }
            } else {
              if ((kind & IResourceDelta.CHANGED) != 0 || (kind & IResourceDelta.REMOVED) != 0 || (kind & IResourceDelta.ADDED) != 0) {
                // For a move, the old or new path is evicted instead of the current one. Otherwise
                // only content changes, as judged by WorkspaceResourceUtils, cause an eviction.
                if ((flags & IResourceDelta.MOVED_FROM) != 0) {
                  evictResourcePath(child.getMovedFromPath());
                } else if ((flags & IResourceDelta.MOVED_TO) != 0) {
                  evictResourcePath(child.getMovedToPath());
                } else if (WorkspaceResourceUtils.isResourceContentChange(kind, flags)) {
                  evictResource(resource);
                }
              }
            }

            return true;
          }
        });
      } catch (final CoreException e) {
      }
    }
  }

  /**
   * Only files are evicted. Null and non-file resources are ignored.
   */
  protected void evictResource(final IResource resource) {
    if (resource != null && resource.getType() == IResource.FILE) {
      evictResourcePath(resource.getFullPath());
    }
  }

  /**
   * A path that cannot form a valid DocumentName is dropped, and nothing is evicted for it.
   */
  private void evictResourcePath(final IPath path) {
    try {
      final String resourcePath = PathUtil.toMTextPath(path);
      final DocumentName resourceName = DocumentName.fromPath(resourcePath);
      resourceChanged(resourceName);
    } catch (final InvalidFolderNameException e) {
      // Cannot evict from the caches, due to the invalid path
    }
  }

  /**
   * Called from the resource change listener, which may run on any thread.
   */
  protected abstract void resourceChanged(DocumentName resourceName);
}
