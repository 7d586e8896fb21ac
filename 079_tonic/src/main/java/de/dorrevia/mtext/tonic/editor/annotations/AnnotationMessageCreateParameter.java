/*
 * Holds the text selection and the text used to create a new annotation message, and derives the
 * position where the message is attached from the selection's direction.
 */
package de.dorrevia.mtext.tonic.editor.annotations;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class AnnotationMessageCreateParameter {
    private final TextSelection mTextSelection;
    private final String mText;

    public AnnotationMessageCreateParameter(TextSelection selection, String text) {
        mTextSelection = selection;
        mText = text;
    }

    public TextSelection getTextSelection() {
        return mTextSelection;
    }

    public TreePosition getPosition() {
        // A forward selection yields its end position and a backward one its start position, so
        // the result is the end the selection was extended towards.
        return mTextSelection.isForwardDirection() ? mTextSelection.getEndPosition() : mTextSelection.getStartPosition();
    }

    public String getText() {
        return mText;
    }
}
