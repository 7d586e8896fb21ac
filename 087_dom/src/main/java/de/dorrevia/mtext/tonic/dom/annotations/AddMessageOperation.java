/*
 * Inserts a message or reply into an annotation's thread and removes it again on undo, with the
 * base class updating the annotation metadata flags. The target element comes from resolving the
 * tree position against the dom, its annotations are ensured, and the message position picks the
 * holder list. Metadata setup runs in the constructor after the fields are set, because it is
 * needed before any redo.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.Objects;

public class AddMessageOperation extends AbstractAnnotationOperation {

  private final AnnotationMessagePosition mMessagePosition;
  private final Message mReply;

  public AddMessageOperation(boolean inverted, TreePosition position, AnnotationMessagePosition messagePosition, Message reply) {
    super(inverted, position);
    mMessagePosition = messagePosition;
    mReply = reply;
    initMetadataValueOperationIfNeeded();
  }

  @Override
  protected TreePosition doRedo(Element dom) throws OperationFailedException {
    MessagesHolder holder = getMessagesHolder(dom);

    if (holder != null) {
      // The last path index is the insertion slot. For example, path [0, 2] inserts as the third
      // reply of top message 0. An index past the list size appends instead.
      int index = mMessagePosition.getLastChildIndex();
      if (index >= 0 && index <= holder.getMessages().size()) {
        holder.getMessages().add(index, mReply);
      } else {
        holder.getMessages().add(mReply);
      }
    }
    // super runs after the message change so that the metadata flags are applied with it.
    super.doRedo(dom);
    return getPosition();
  }

  @Override
  protected TreePosition doUndo(Element dom) throws OperationFailedException {
    MessagesHolder holder = getMessagesHolder(dom);
    if (holder != null) {
      // Removes by equal date, author id and text, not by identity, so every matching message in
      // that holder goes.
      holder.getMessages().removeIf(m -> Objects.equals(m.getDate(), mReply.getDate()) &&
                                         Objects.equals(m.getAuthorId(), mReply.getAuthorId()) &&
                                         Objects.equals(m.getText(), mReply.getText()));
    }
    super.doUndo(dom);
    return getPosition();
  }

  private MessagesHolder getMessagesHolder(Element dom) {
    // Assumes the position resolves to an AnnotatedElement; any other element fails the cast.
    AnnotatedElement element = (AnnotatedElement) getPosition().resolve(dom);
    Annotations annotations = element.ensureAnnotations();
    return mMessagePosition.resolveHolder(annotations);
  }

  @Override
  public boolean isReformatRequired() {
    return false;
  }
}
