/*
 * Shows a Replies annotation of an annotated element as a leaf node in the editor's object tree.
 * It has no id, no generated id and no id-change operation, it cannot be extracted to a model, and
 * it accepts no children.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class RepliesObject<A extends AnnotatedElement> extends AbstractAnnotationObject<A> implements
        MessagesHolderObject {

    private Replies mReplies;

    public RepliesObject(Replies replies, A annotatedElement, AbstractObject parent, ContentDesigner editor) {
        super(annotatedElement, parent, editor);
        this.mReplies = replies;
    }

    @Override
    protected String getId() {
        return null;
    }

    @Override
    protected String getObjectName() {
        // The message key is built from the runtime class name; for example, an instance of
        // Replies itself looks up Replies.Label.
        String key = mReplies.getClass().getSimpleName() + ".Label"; //$NON-NLS-1$
        return Messages.getString(key);
    }

    @Override
    protected Operation modifyId(String id) {
        return null;
    }

    @Override
    public Long getGeneratedId() {
        return null;
    }

    @Override
    public Object getElement() {
        // Returns the annotation itself, not the annotated element passed to the superclass.
        return mReplies;
    }

    @Override
    public boolean canExtractToModel() {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        return false;
    }
}
