/*
 * An invisible, protected leaf element that marks an inner static model inside its parent and
 * keeps the section's URI. Deleting it yields an UndoInsertStaticModel built from the position,
 * that URI and the element's font. toString renders it as an inner_static_model tag carrying the
 * URI.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Invisible, protected mark of an inner static model.
 */
public class StaticModelMark extends ParentedLeafElement {
    private final String mStaticSectionUri;

    StaticModelMark(AbstractDocumentPart parent, String staticSectionUri, FontData font) {
        super(parent, font);
        mStaticSectionUri = staticSectionUri;
    }

    @Override
    public ElementType getType() {
        return ElementType.INNER_STATIC_MODEL;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isProtected() {
        return true;
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertStaticModel(true, position, this.mStaticSectionUri, getFont());
    }

    @Override
    public char getCharacter() {
        return '\uf027';
    }

    public String getStaticSectionUri() {
        return mStaticSectionUri;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("<");
        result.append("inner_static_model ");
        result.append(" url=\"" + this.mStaticSectionUri + "\"");
        result.append("/>\n");
        return result.toString();
    }
}
