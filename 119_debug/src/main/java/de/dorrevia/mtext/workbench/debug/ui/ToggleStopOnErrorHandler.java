/*
 * Handler for the command that switches stopping on an error, backed by the plugin-wide
 * stop-on-error flag.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandler2;
import org.eclipse.ui.commands.IElementUpdater;

/**
 * Handler for the command to toggle the flag for stopping on an error.
 */
public class ToggleStopOnErrorHandler extends AbstractToggleHandler implements IHandler, IHandler2, IElementUpdater
{
   public ToggleStopOnErrorHandler()
   {
      // The command id passed to the superclass ties this handler to its toggle command.
      super("de.dorrevia.mtext.workbench.debug.toggleStopOnErrorCommand");
   }

   @Override   
   boolean isValue()
   {
      MTextDebugPlugin plugin = MTextDebugPlugin.getDefault();
      // Reads the flag fresh from the shared plugin instance rather than caching it.
      return plugin.isStopOnError();
   }

   @Override
   void setValue(boolean value)
   {
      MTextDebugPlugin plugin = MTextDebugPlugin.getDefault();
      // Stores the new value on the plugin instance, where every other reader of the flag sees it.
      plugin.setStopOnError(value);
   }
}
