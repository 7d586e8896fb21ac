package de.dorrevia.mtext.editor.model;

/**
 * Base interface for model elements which have a parent and a
 * document text offset.
 */
public interface ParentedElement extends Element
{
    /**
     * Returns the parent of this element
     *
     * @return the parent of this element
     */
    public AbstractDocumentPart getParent();

    /**
     * Returns the documents text offset this element starts with
     *
     * @return the documents text offset this element starts with
     */
    public int getDocumentOffset();
}
