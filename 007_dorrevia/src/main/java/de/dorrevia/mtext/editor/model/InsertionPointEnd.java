/*
 * Marks an insertion point written as the .IP END command text.
 */
package de.dorrevia.mtext.editor.model;

public class InsertionPointEnd extends InsertionPoint
{
    public InsertionPointEnd(AbstractDocumentPart parent, FontData font)
    {
        super(parent, font);
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position)
    {
        // Deletion is undone by an insertion point insert with the font and three null values.
        return new UndoInsertInsertionPoint(true, position, getFont(), null, null, null);
    }

    @Override
    public String toMTextString()
    {
        return ".IP END";
    }
    
    @Override
    public boolean isProtectionStart()
    {
        return true;
    }    
}
