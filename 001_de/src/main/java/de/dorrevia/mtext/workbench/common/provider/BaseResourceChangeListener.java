package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.resource.DocumentName;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Turns each node of a workspace delta into a call to one of the empty protected hooks, which
 * subclasses override as needed. Every node is visited, and a CoreException from the walk is
 * swallowed.
 */
public class BaseResourceChangeListener implements IResourceChangeListener {
  private static final int CONTENT_FLAG_MASK = 0x348900;

  /**
   * This method might be called on any thread. Therefore it is necessary, that any method called
   * from this method are either implemented in a thread safe manner or events are forwarded to the
   * event thread asynchronously.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public final void resourceChanged(final IResourceChangeEvent event) {
    final IResourceDelta delta = event.getDelta();
    if (delta != null) {
      try {
        delta.accept(new IResourceDeltaVisitor() {
          /**
           * This method might be called on any thread. Therefore it is necessary, that any method called
           * from this method are either implemented in a thread safe manner or events are forwarded to the
           * event thread asynchronously.
           * <p>
           * {@inheritDoc}
           */
          @Override
          public boolean visit(final IResourceDelta child) throws CoreException {
            final int flags = child.getFlags();
            final int kind = child.getKind();
            final IResource resource = child.getResource();
            // An added resource that was moved in reports resourceMovedFrom instead of
            // resourceAdded. A content flag additionally reports a content change.
            if ((kind & IResourceDelta.ADDED) != 0) {
              if ((flags & IResourceDelta.MOVED_FROM) != 0) {
                final IPath movedFromPath = child.getMovedFromPath();
                resourceMovedFrom(resource, movedFromPath);
              } else {
                resourceAdded(resource);
              }
              if ((flags & IResourceDelta.CONTENT) != 0) {
                resourceContentChanged(resource);
              }

            } else if ((kind & IResourceDelta.REMOVED) != 0) {
              // A removed resource that was moved away reports resourceMovedTo instead of
              // resourceRemoved.
              if ((flags & IResourceDelta.MOVED_TO) != 0) {
                final IPath movedToPath = child.getMovedToPath();
                resourceMovedTo(resource, movedToPath);
              } else {
                resourceRemoved(resource);
              }

            } else if ((kind & IResourceDelta.CHANGED) != 0) {
              // A changed node can report both move directions. A content change is tested against
              // CONTENT_FLAG_MASK instead of CONTENT alone, and only when there is no moved-from
              // path.
              IPath movedToPath = child.getMovedToPath();
              if (movedToPath != null) {
                resourceMovedTo(resource, movedToPath);
              }

              IPath movedFromPath = child.getMovedFromPath();
              if (movedFromPath != null) {
                resourceMovedFrom(resource, movedFromPath);
              } else {
                // Only check for content change if the resource was not
                // moved.
                if ((flags & CONTENT_FLAG_MASK) != 0) {
                  resourceContentChanged(resource);
                }
              }
            }
            if ((flags & IResourceDelta.REPLACED) != 0) {
              resourceReplaced(resource);
            }

            return true;
          }
        });
      } catch (final CoreException e) {
      }
    }
  }

  protected void resourceReplaced(final IResource resource) {}

  protected DocumentName getDocumentName(final String filename) {
    final DocumentName resourceName = DocumentName.fromPath(filename);
    return resourceName;
  }

  protected void resourceAdded(final IResource resource) {}

  protected void resourceRemoved(final IResource resource) {}

  protected void resourceMovedFrom(final IResource resource, final IPath movedFrom) {}

  protected void resourceMovedTo(final IResource resource, final IPath movedTo) {}

  protected void resourceContentChanged(final IResource resource) {}
}
