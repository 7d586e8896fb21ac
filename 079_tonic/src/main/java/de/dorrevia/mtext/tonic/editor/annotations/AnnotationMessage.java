/*
 * Wraps one annotation message together with the annotation start and annotated element it belongs
 * to, and answers the editor's questions about it. Editing depends on authorship and on whether
 * replies exist. Replying depends on the enclosing part's ANNOTATE permission. Completion looks at
 * this message and at the messages found from the annotation.
 */
package de.dorrevia.mtext.tonic.editor.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationMessagePosition;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

public class AnnotationMessage {
    private final Message mMessage;
    private final AnnotationStart mAnnotation;
    private final AnnotatedElement mElement;

    public AnnotationMessage(Message message, AnnotationStart annotation, AnnotatedElement element) {
        mMessage = message;
        mAnnotation = annotation;
        mElement = element;
    }

    public Message getMessage() {
        return mMessage;
    }

    public AnnotationStart getAnnotation() {
        return mAnnotation;
    }

    public AnnotatedElement getElement() {
        return mElement;
    }

    public boolean isEditable(String userId) {
        Replies replies = mMessage.getReplies();
        // A non-null Replies whose isNull() is false counts as having replies, and that locks the
        // message even for its author.
        if(replies != null && !replies.isNull()) {
            return false;
        }
        // A null author id never matches, so nobody can edit such a message; the comparison is an
        // exact, case-sensitive equals.
        String id = mMessage.getAuthorId();
        return id != null && id.equals(userId);
    }

    public boolean isReplyEnabled(String[] userRoles) {
        Part part = ElementFinder.getParentPart(mElement);
        // An element with no enclosing part can be replied to whatever roles are given.
        return part == null || part.isAllowed(userRoles, PartOperation.ANNOTATE);
    }

    public boolean isCompleted() {
        if (mMessage.isCompleted()) {
            return true;
        }
        // One completed message among those found for this annotation marks this message as
        // completed too.
        final List<Message> messages = AnnotationMessagePosition.findMessages(mAnnotation, mMessage);
        for (final Message message : messages) {
            if (message.isCompleted()) {
                return true;
            }
        }
        return false;
    }
}
