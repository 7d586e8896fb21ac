/*
 * Changes where the text of a text chunk starts (its alignment) as an undoable step. execute saves
 * the current TextStartPosition before redo applies the new one, and undo writes the saved
 * position back, whatever the getter returned, null included.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the text start position (alignment) of a text chunk.
 */
public class SetTextStartPositionCommand extends Command implements IDesignerObjectCommand
{
    private TextChunkObject mModel;
    private final TextStartPosition mNewValue;
    private TextStartPosition mOldValue;

    public SetTextStartPositionCommand(TextChunkObject model, TextStartPosition position)
    {
        mModel = model;
        mNewValue = position;
    }

    @Override
    public void execute()
    {
        // The value is read here rather than in the constructor, so the saved position is the one
        // in force when the command stack runs the command.
        mOldValue = mModel.getTextStartPosition();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setTextStartPosition(mNewValue);
    }

    @Override
    public void undo()
    {
        mModel.setTextStartPosition(mOldValue);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof TextChunkObject)
        {
            mModel = (TextChunkObject) value;
        }
    }
}
