/*
 * Navigator content provider for resource extensions that replaces any viewer input other than a
 * container or the workspace, null included, with the workspace before the superclass handles the
 * change.
 */
package de.dorrevia.mtext.workbench.common.resource;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.Viewer;

/**
 * Specific content provider for extension contributing resources
 * 
 */
public class ResourceExtensionContentProvider extends org.eclipse.ui.internal.navigator.resources.workbench.ResourceExtensionContentProvider
{
  /**
   * @see org.eclipse.ui.internal.navigator.resources.workbench.ResourceExtensionContentProvider#inputChanged(Viewer,
   *      Object, Object)
   */
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
    // For example, an IFile input is not an IContainer, so the viewer is fed the whole workspace
    // instead.
    if (!(newInput instanceof IContainer) && !(newInput instanceof IWorkspace)) {
      newInput = ResourcesPlugin.getWorkspace();
    }
    super.inputChanged(viewer, oldInput, newInput);
  }
}
