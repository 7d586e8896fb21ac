/*
 * Workbench startup hook that fetches the shared Activator so this plug-in loads early.
 */
package de.dorrevia.mtext.workbench.subversion;

import org.eclipse.ui.IStartup;

public class PluginStartup implements IStartup
{
  public void earlyStartup()
  {
    Activator.getDefault();
  }
}
