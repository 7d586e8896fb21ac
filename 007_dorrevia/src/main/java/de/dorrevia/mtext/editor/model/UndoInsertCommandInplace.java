/*
 * Undoes and redoes the insertion of an inline command that carries text lines. The superclass
 * inserts the command with the inline type and null extras. Redo then appends each stored line to
 * the element it created.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertCommandInplace extends UndoInsertArithmeticCommand {
    private final String[] mLines;

    public UndoInsertCommandInplace(final boolean oInverse, final int oPosition, final FontData oFont,
            final String lines[]) {
        super(oInverse, oPosition, oFont, MTextCommand.INLINE, null, null, null, false);
        mLines = lines;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        super.executeRedo(oDocument);
        // The cast holds only if the superclass redo placed the inline command at the stored
        // position.
        final CommandInline cmd = (CommandInline)oDocument.getElementAt(getPosition());
        for (int i = 0; i < mLines.length; i++) {
            cmd.appendLine(mLines[i]);
        }
    }

}
