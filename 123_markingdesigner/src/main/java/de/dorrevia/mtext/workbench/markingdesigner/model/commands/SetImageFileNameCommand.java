package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;

import org.eclipse.gef.commands.Command;

/**
 * Undoable change of an image object's file name: execute stores the current name, then redo and
 * undo set the new or the old name.
 */
public class SetImageFileNameCommand extends Command
{          
    private ImageDesignerObject mModel;
    private String mOldFileName;
    private String mNewFileName;
    
    public SetImageFileNameCommand(ImageDesignerObject model, String fileName)
    {
        this.mModel = model;
        this.mNewFileName = fileName;
    }

    public void execute()
    {
        // Read at execute time, not in the constructor, so undo goes back to the name the model
        // had when the command ran.
        this.mOldFileName = this.mModel.getFileName();
        this.redo();
    }

    public void redo()
    {
        this.mModel.setFileName(this.mNewFileName);
    }

    public void undo()
    {
        this.mModel.setFileName(this.mOldFileName);
    }
}
