/*
 * Replaces the paint attributes (line and fill) of a simple object as an undoable step, under a
 * caller-supplied label. execute keeps the attributes object the model returned, without copying
 * it, and redo and undo swap the model between that object and the new one.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the line and fill attributes of a simple object.
 */
public class SetPaintAttributesCommand extends Command implements IDesignerObjectCommand
{
    private SimpleObject mModel;
    private final PaintAttributes mNewValue;
    private PaintAttributes mOldValue;

    public SetPaintAttributesCommand(String label, SimpleObject model, PaintAttributes newValue)
    {
        // The label goes to the GEF command, where the command stack can show it for undo and
        // redo.
        super(label);
        mModel = model;
        mNewValue = newValue;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getPaintAttributes();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setPaintAttributes(mNewValue);
    }

    @Override
    public void undo()
    {
        mModel.setPaintAttributes(mOldValue);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof SimpleObject)
        {
            mModel = (SimpleObject) value;
        }
    }
}
