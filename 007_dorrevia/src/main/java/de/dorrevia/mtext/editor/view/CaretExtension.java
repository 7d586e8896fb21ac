package de.dorrevia.mtext.editor.view;

/**
 * An abstract interface for any (Inplace) TextFrameeditor invoked from the main editor.
 */
public interface CaretExtension {

    /**
     * Indicates if the TextFrame editor is attached to the current <code>MWindow</code>.
     *
     * @return <code>true</code> if a <code>TextFrameEditor</code> is running and attached to
     * the current window, <code>false</code> otherwise.
     */
    boolean isTextFrameEditing();


    /**
     * Indicates if this editor is in inplace editing, i.e. inside a TextFrame editor.
     *
     * @return <code>true</code> if this editor is in inplace editing, <code>false</code> otherwise.
     */
    boolean isInplaceEditing();

}
