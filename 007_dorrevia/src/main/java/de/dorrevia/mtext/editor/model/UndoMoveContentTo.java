/*
 * Records a move of all content from one document section to another. Both sections are kept as
 * tree paths and resolved each time; redo moves source content into target again and undo moves it
 * from target back into source. The constructor flag is handed to the base class unchanged.
 */
package de.dorrevia.mtext.editor.model;

/**
 * UndoOperation for AbstractDocumentSection.moveContentTo(AbstractDocumentSection)
 * operations.
 */
public class UndoMoveContentTo extends AbstractUndoOperation {

    private final IntArray mSource;
    private final IntArray mTarget;


    /**
     * Standard constructor.
     */
    public UndoMoveContentTo(
        boolean add,
        AbstractDocumentSection source,
        AbstractDocumentSection target)
    {
        super(add);
        mSource = IntArray.buildTreePath(source);
        mTarget = IntArray.buildTreePath(target);
    }


    /**
     * Specifies, that this kind of undo operations maybe grouped.
     */
    @Override
    public int internalGetUndoGroup() {
        return UndoManager.UNDO_SECTION_PROPERTY_CHANGE;
    }


    @Override
    public void executeRedo(Document document) {
        // Lookups happen at replay time, so the paths must still lead to AbstractDocumentSection
        // elements or the casts fail.
        AbstractDocumentSection source = (AbstractDocumentSection) document.getElementAt(mSource);
        AbstractDocumentSection target = (AbstractDocumentSection) document.getElementAt(mTarget);
        source.moveContentTo(target);
    }


    @Override
    public void executeUndo(Document document) {
        AbstractDocumentSection source = (AbstractDocumentSection) document.getElementAt(mSource);
        AbstractDocumentSection target = (AbstractDocumentSection) document.getElementAt(mTarget);
        target.moveContentTo(source);
    }


}
