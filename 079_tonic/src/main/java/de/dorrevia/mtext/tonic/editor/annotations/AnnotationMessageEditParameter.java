/*
 * Pairs an existing annotation message with the new text that an edit should give it.
 */
package de.dorrevia.mtext.tonic.editor.annotations;

public class AnnotationMessageEditParameter {
    private final AnnotationMessage mMessage;
    private final String mText;

    public AnnotationMessageEditParameter(AnnotationMessage message, String text) {
        mMessage = message;
        mText = text;
    }

    public AnnotationMessage getMessage() {
        return mMessage;
    }

    public String getText() {
        return mText;
    }
}
