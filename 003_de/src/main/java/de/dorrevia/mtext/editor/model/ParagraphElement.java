package de.dorrevia.mtext.editor.model;

/**
 * Interface implemented by paragraph elements.
 */
public interface ParagraphElement extends Element {

}
