package de.dorrevia.mtext.workbench.subversion;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Subversion plug-in.
 */
public class Activator extends AbstractUIPlugin
{
  public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.subversion";

  private static Activator plugin;

  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception
  {
    plugin = null;
    super.stop(context);
  }

  public static Activator getDefault()
  {
    return plugin;
  }
}
