/*
 * Records the insertion of a break so it can be replayed or reverted. Redo picks one of four
 * document insert methods from the break type's ident. Undo deletes a stored number of elements at
 * the recorded position. When a property map was captured, undo then reapplies it as paragraph
 * properties at that position. The parent section class and the insert-before flag matter only for
 * paragraph breaks.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

public class UndoInsertBreak extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final BreakType mBreakType;
    private final int mDeleteCount;
    private final boolean mInsertBefore;
    private final FontData mFont;
    private final HashMap mRestoreProperties;
    /**
     * Section class handed to paragraph-break insertion on redo; null when the shorter
     * constructors were used.
     */
    private Class<? extends AbstractDocumentSection> mParentClass;

    /**
     * Delegates with no restore properties, so undo only deletes and never resets paragraph
     * properties.
     */
    UndoInsertBreak(boolean oInverse, int oPosition, BreakType breakType, boolean insertBefore, FontData font, int deleteCount) {
        this(oInverse, oPosition, breakType, insertBefore, font, deleteCount, null);
    }

    /**
     * Delegates with a null parent class.
     */
    UndoInsertBreak(boolean oInverse, int oPosition, BreakType breakType, boolean insertBefore, FontData font, int deleteCount,
                    HashMap restoreProperties) {
        this(oInverse, oPosition, breakType, insertBefore, font, deleteCount, restoreProperties, null);
    }

    UndoInsertBreak(boolean oInverse, int oPosition, BreakType breakType, boolean insertBefore,
                    FontData font, int deleteCount, HashMap restoreProperties, Class<? extends AbstractDocumentSection> parentClass) {
        super(oInverse);
        mPosition = oPosition;
        mBreakType = breakType;
        mInsertBefore = insertBefore;
        mDeleteCount = deleteCount;
        mFont = font;
        mRestoreProperties = restoreProperties;
        mParentClass = parentClass;
    }

    @Override
    public void executeUndo(Document oDocument) {
        // The delete count comes from the caller rather than being fixed at one, since a break
        // insertion may have added more than one element.
        oDocument.delete(false, mPosition, mDeleteCount, false);

        // if necessary, restore paragraph properties
        if (mRestoreProperties != null) {
            // Runs after the delete so the saved properties land on whatever paragraph now covers
            // the stored position, which is given as both range bounds.
            oDocument.setParagraphProperties(mPosition, mPosition, mRestoreProperties, false);
        }
    }

    @Override
    public void executeRedo(Document oDocument) {
        // Ident 2 inserts a column break, 1 and 8 a page break with the type passed through, 3 a
        // paragraph break, and 4 a document section. Any other ident makes redo insert nothing.
        switch (mBreakType.getIdent()) {
        case 2:
            oDocument.insertColumnBreak(mPosition, false);
            break;
        case 1:
        case 8:
            oDocument.insertPageBreak(mPosition, false, mBreakType);
            break;
        case 3:
            oDocument.insertParagraphBreak(mPosition, mInsertBefore, mParentClass, mFont, false);
            break;
        case 4:
            oDocument.insertDocumentSection(mPosition, false);
            break;
        }
    }

    @Override
    public String getName() {
        // The name is the prefix followed by the break type's own toString text.
        return "UndoInsert" + mBreakType.toString();
    }

    @Override
    public int internalGetUndoGroup() {
        return 5;
    }

    @Override
    public boolean isGroupable() {
        // Reports false, while the include, model, hyphenation, no-case-correction and note
        // reference operations here report true.
        return false;
    }
}
