/*
 * Restores a command's value and encoding captured when an edit began, by writing both back
 * through the value provider when undo is called.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ICommandValueProvider;

public class CommandValueChangeUndo implements IUndoItem {
    private ICommandValueProvider mCommand;
    private String mOriginalValue;
    private Command.Encoding  mOriginalEncoding;
    
    public CommandValueChangeUndo(ICommandValueProvider command, String originalValue, Command.Encoding  originalEncoding)
    {
        mCommand = command;
        mOriginalValue = originalValue;
        mOriginalEncoding = originalEncoding;
    }
    
    @Override
    public void undo()
    {
        // A null provider turns undo into a no-op; the captured value and encoding may themselves
        // be null and are written back as they are.
        if(mCommand != null) {
           mCommand.setValue(mOriginalValue);
           mCommand.setType(mOriginalEncoding); 
        }
        
    }
}
