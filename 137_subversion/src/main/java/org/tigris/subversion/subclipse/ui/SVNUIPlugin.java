/*
 * Stand-in for the Subclipse Subversion plug-in (org.tigris.subversion), which no registry serves:
 * only the members that 137_subversion calls. It has no Subversion client: a repository location
 * keeps its properties, and validating it or checking out from it fails with an SVNException that
 * says so, which the wizard shows as its error.
 */
package org.tigris.subversion.subclipse.ui;

import de.dorrevia.mtext.workbench.subversion.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** The Subversion UI plug-in; its images are looked up in this bundle. */
public class SVNUIPlugin
{
  private static final SVNUIPlugin PLUGIN = new SVNUIPlugin();

  public static SVNUIPlugin getPlugin()
  {
    return PLUGIN;
  }

  public ImageDescriptor getImageDescriptor(String path)
  {
    return AbstractUIPlugin.imageDescriptorFromPlugin(Activator.PLUGIN_ID, "icons/" + path);
  }
}
