/*
 * Handler for the command that switches whether system field values are shown, backed by a flag on
 * the shared plugin instance.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandler2;
import org.eclipse.ui.commands.IElementUpdater;

/**
 * Handler for the command to toggle the flag for showing system field values.
 */
public class ToggleSystemFieldsHandler extends AbstractToggleHandler implements IHandler, IHandler2, IElementUpdater
{
   public ToggleSystemFieldsHandler()
   {
      // The command id passed to the superclass ties this handler to its toggle command.
      super("de.dorrevia.mtext.workbench.debug.toggleSystemFieldValuesCommand");
   }
   
   @Override   
   boolean isValue()
   {
      MTextDebugPlugin plugin = MTextDebugPlugin.getDefault();
      // Reads the current flag fresh from the plugin each time.
      return plugin.isShowSystemFieldValues();
   }

   @Override
   void setValue(boolean value)
   {
      MTextDebugPlugin plugin = MTextDebugPlugin.getDefault();
      // Writes the flag on the plugin instance, so every reader of it sees the change.
      plugin.setShowSystemFieldValues(value);
   }
}
