/*
 * Replaces the text of a text chunk as an undoable step. execute saves the current text once and
 * applies the new one through redo, and undo writes the saved text back; neither direction fires a
 * change event of its own.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the text of a text chunk.
 */
public class SetTextCommand extends Command implements IDesignerObjectCommand
{
    private TextChunkObject mModel;
    private final String mNewValue;
    private String mOldValue;

    public SetTextCommand(TextChunkObject model, String text)
    {
        mModel = model;
        mNewValue = text;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getText();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setText(mNewValue);
    }

    @Override
    public void undo()
    {
        mModel.setText(mOldValue);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // Replacements that are not text chunks are ignored, so the command keeps working on its
        // current chunk.
        if (value instanceof TextChunkObject)
        {
            mModel = (TextChunkObject) value;
        }
    }
}
