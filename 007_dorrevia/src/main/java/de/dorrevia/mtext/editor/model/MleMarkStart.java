package de.dorrevia.mtext.editor.model;

/**
 * Element used by a paragraph part to indicate the start of an MLE protected area.
 */
public class MleMarkStart extends ProtectionMarkEnd {

    /**
     * Creates a new mle start mark for the given paragraph part.
     * @param parent the paragraph part this mark belongs to
     * @param font the font used by the new mark
     */
    public MleMarkStart(AbstractDocumentPart parent, FontData font) {
        super(parent, font);
    }

    @Override
    public ElementType getType() {
        // Shares MLE_MARK with MleMarkEnd, so the type alone does not tell start from end.
        return ElementType.MLE_MARK;
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return super.newUndoDeleteOperation(position);
    }

    /**
     * @see DocumentElement#isVisible()
     */
    @Override
    public boolean isVisible() {
        // Always visible, whatever the inherited visibility would give.
        return true;
    }
}
