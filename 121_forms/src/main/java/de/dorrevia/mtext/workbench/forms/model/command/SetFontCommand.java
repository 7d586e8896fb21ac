/*
 * Changes the font of a text chunk to a given name, style and size as an undoable step. execute
 * keeps the font object the chunk had, and undo rebuilds the old font from its name, style and
 * point size through the same three-part setter that redo uses.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets font name, style and size of a text chunk.
 */
public class SetFontCommand extends Command implements IDesignerObjectCommand
{
    private TextChunkObject mModel;
    private final String mFontName;
    private final int mFontStyle;
    private final double mFontSize;
    private FontInformation mOldFont;

    public SetFontCommand(TextChunkObject model, String fontName, int fontStyle, double fontSize)
    {
        mModel = model;
        mFontName = fontName;
        mFontStyle = fontStyle;
        mFontSize = fontSize;
    }

    @Override
    public void execute()
    {
        mOldFont = mModel.getFont();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setFont(mFontName, mFontStyle, mFontSize);
    }

    @Override
    public void undo()
    {
        // If the chunk reported no font when executed, undo does nothing and the new font stays in
        // place.
        if (mOldFont != null)
        {
            mModel.setFont(mOldFont.getFontName(), mOldFont.getStyle(), mOldFont.getPointSize());
        }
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
