/*
 * Replaces the file name of a bitmap object as an undoable step. execute reads the current name
 * once and then applies the new one through redo; undo writes the saved name back, with null
 * stored and restored as is. No change event is fired here, only the setter is called.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.AbstractBitmapObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the file name of a bitmap.
 */
public class SetBitmapFilenameCommand extends Command implements IDesignerObjectCommand
{
    private AbstractBitmapObject mModel;
    private final String mNewValue;
    private String mOldValue;

    public SetBitmapFilenameCommand(AbstractBitmapObject model, String filename)
    {
        mModel = model;
        mNewValue = filename;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getFilename();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setFilename(mNewValue);
    }

    @Override
    public void undo()
    {
        mModel.setFilename(mOldValue);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // A mapped object that is not a bitmap is ignored and the current model kept.
        if (value instanceof AbstractBitmapObject)
        {
            mModel = (AbstractBitmapObject) value;
        }
    }
}
