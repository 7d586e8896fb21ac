/*
 * Represents one annotation message with its text, author and date, optional completion data and
 * an optional Replies list. The nested Builder fills it in by writing the fields of its instance
 * directly. editText, complete and reopen leave the message unchanged and each returns an undoable
 * Operation. That operation later finds the message again by resolving its stored tree position to
 * an AnnotatedElement and then resolving the AnnotationMessagePosition among that element's
 * annotations. EditTextOperation swaps texts so one method serves both undo and redo, while
 * CompleteOperation sets or clears the three completion fields together.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Date;
import java.util.List;

public class Message
{
  private String mText;
  private String mAuthorId;
  private String mAuthorName;
  private Date mDate;
  private String mCompletionAuthorId;
  private String mCompletionAuthorName;
  private Date mCompletionDate;
  /**
   * Stays null until a builder sets it or ensureReplies creates it; hasReplies treats null and an
   * empty list alike.
   */
  private Replies mReplies;

  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Message>
  {
    @Override
    protected Message createInstance()
    {
      return new Message();
    }

    public Builder setText(String text)
    {
      getBuiltInstance().mText = text;
      return this;
    }

    public Builder setAuthorId(String authorId)
    {
      getBuiltInstance().mAuthorId = authorId;
      return this;
    }

    public Builder setAuthorName(String authorName)
    {
      getBuiltInstance().mAuthorName = authorName;
      return this;
    }

    public Builder setDate(Date date)
    {
      getBuiltInstance().mDate = date;
      return this;
    }

    public Builder setCompletionAuthorId(String authorId)
    {
      getBuiltInstance().mCompletionAuthorId = authorId;
      return this;
    }

    public Builder setCompletionAuthorName(String authorName)
    {
      getBuiltInstance().mCompletionAuthorName = authorName;
      return this;
    }

    public Builder setCompletionDate(Date date)
    {
      getBuiltInstance().mCompletionDate = date;
      return this;
    }

    public Builder setReplies(Replies replies)
    {
      getBuiltInstance().mReplies = replies;
      return this;
    }

    /**
     * Copies field references, so both Date objects and the Replies object end up shared with
     * instanceToCopy rather than duplicated. A null Replies is skipped, which keeps whatever the
     * builder's instance already holds.
     */
    public Builder copyFrom(Message instanceToCopy)
    {
      setText(instanceToCopy.mText);
      setAuthorId(instanceToCopy.mAuthorId);
      setAuthorName(instanceToCopy.mAuthorName);
      setDate(instanceToCopy.mDate);
      setCompletionAuthorId(instanceToCopy.mCompletionAuthorId);
      setCompletionAuthorName(instanceToCopy.mCompletionAuthorName);
      setCompletionDate(instanceToCopy.mCompletionDate);
      Replies replies = instanceToCopy.mReplies;
      if (replies != null)
      {
        setReplies(replies);
      }
      return this;
    }
  }

  protected Message()
  {
  }

  public String getText()
  {
    return mText;
  }

  @Attribute
  public String getAuthorId()
  {
    return mAuthorId;
  }

  @Attribute
  public String getAuthorName()
  {
    return mAuthorName;
  }

  @Attribute
  public Date getDate()
  {
    return mDate;
  }

  @Attribute
  public String getCompletionAuthorId()
  {
    return mCompletionAuthorId;
  }

  @Attribute
  public String getCompletionAuthorName()
  {
    return mCompletionAuthorName;
  }

  @Attribute
  public Date getCompletionDate()
  {
    return mCompletionDate;
  }

  public Replies getReplies()
  {
    return mReplies;
  }

  /**
   * True only when a Replies object exists and its message list is not empty.
   */
  public boolean hasReplies()
  {
    if (mReplies == null || mReplies.isNull())
    {
      return false;
    }
    return true;
  }

  /**
   * Creates the Replies object on first need, so later calls return the same instance.
   */
  Replies ensureReplies()
  {
    if (mReplies == null)
    {
      mReplies = new Replies();
    }
    return mReplies;
  }

  /**
   * The clone shares its Replies and Date objects with this message, as Builder.copyFrom copies
   * references.
   */
  public Message cloneMessage()
  {
    return new Builder().copyFrom(this).build();
  }

  /**
   * Returns a fresh, empty builder that does not copy this message; copyFrom does that.
   */
  public Builder getBuilder()
  {
    return new Builder();
  }

  /**
   * Only the completion date decides; the completion author id and name are not checked.
   */
  public boolean isCompleted()
  {
    if (mCompletionDate != null)
    {
      return true;
    }
    return false;
  }

  public Operation editText(TreePosition annotatedElementPos, AnnotationStart annotationStart,
    String newText)
  {
    AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create(annotationStart,
      this);
    return new EditTextOperation(annotatedElementPos, messagePosition, newText);
  }

  /**
   * The dom is kept by the operation and is searched later for other pending annotations.
   */
  public Operation complete(TreePosition annotatedElementPos, AnnotationStart annotationStart,
    String authorId, String authorName, Date date, Element dom)
  {
    AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create(annotationStart,
      this);
    return new CompleteOperation(false, annotatedElementPos, messagePosition, authorId, authorName,
      date, dom);
  }

  /**
   * Passes true for inverted together with the message's current completion values, so the
   * operation holds the data needed to put the completion back.
   */
  public Operation reopen(TreePosition annotatedElementPos, AnnotationStart annotationStart,
    Element dom)
  {
    AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create(annotationStart,
      this);
    return new CompleteOperation(true, annotatedElementPos, messagePosition, mCompletionAuthorId,
      mCompletionAuthorName, mCompletionDate, dom);
  }

  private static class EditTextOperation extends AbstractAnnotationOperation
  {
    private final AnnotationMessagePosition mMessagePosition;
    /**
     * Not final: after each replace it holds the text that was replaced, ready for the next undo
     * or redo.
     */
    private String mText;

    EditTextOperation(TreePosition annotatedElementPos, AnnotationMessagePosition messagePosition,
      String newText)
    {
      super(false, annotatedElementPos);
      mMessagePosition = messagePosition;
      mText = newText;
      initMetadataValueOperationIfNeeded();
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      TreePosition pos = doReplace(dom);
      super.doUndo(dom);
      return pos;
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      TreePosition pos = doReplace(dom);
      super.doRedo(dom);
      return pos;
    }

    private TreePosition doReplace(Element dom)
    {
      Message message = getMessage(dom);
      replaceText(message);
      return getPosition();
    }

    private Message getMessage(Element dom)
    {
      AnnotatedElement annotatedElement = (AnnotatedElement)getPosition().resolve(dom);
      return mMessagePosition.resolve(annotatedElement.getAnnotations());
    }

    /**
     * Swaps the stored text with the message text. Example: the message holds "A" and the
     * operation is created with "B"; redo sets "B" and keeps "A", then undo sets "A" and keeps
     * "B". When the message does not resolve, nothing changes and the stored text stays as it is.
     */
    private void replaceText(Message message)
    {
      if (message != null)
      {
        String oldText = message.getText();
        message.mText = mText;
        mText = oldText;
      }
    }

    @Override
    public boolean isReformatRequired()
    {
      return false;
    }
  }

  private static class CompleteOperation extends AbstractAnnotationOperation
  {
    private final AnnotationMessagePosition mMessagePosition;
    private final String mCompletionAuthorId;
    private final String mCompletionAuthorName;
    private final Date mCompletionDate;
    private final Element mElement;

    CompleteOperation(boolean inverted, TreePosition annotatedElementPos,
      AnnotationMessagePosition messagePosition, String completionAuthorId,
      String completionAuthorName, Date completionDate, Element element)
    {
      super(inverted, annotatedElementPos);
      mMessagePosition = messagePosition;
      mCompletionAuthorId = completionAuthorId;
      mCompletionAuthorName = completionAuthorName;
      mCompletionDate = completionDate;
      mElement = element;
      initMetadataValueOperationIfNeeded();
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      // Undo clears all three completion fields, which makes isCompleted false again.
      TreePosition pos = setCompleted(null, null, null, dom);
      super.doUndo(dom);
      return pos;
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      TreePosition pos = setCompleted(mCompletionAuthorId, mCompletionAuthorName, mCompletionDate,
        dom);
      super.doRedo(dom);
      return pos;
    }

    /**
     * Writes all three fields at once, so author id, name and date always change together.
     */
    private TreePosition setCompleted(String completionAuthorId, String completionAuthorName,
      Date completionDate, Element dom)
    {
      Message message = getMessage(dom);
      message.mCompletionAuthorId = completionAuthorId;
      message.mCompletionAuthorName = completionAuthorName;
      message.mCompletionDate = completionDate;
      return getPosition();
    }

    private Message getMessage(Element dom)
    {
      AnnotatedElement annotatedElement = (AnnotatedElement)getPosition().resolve(dom);
      return mMessagePosition.resolve(annotatedElement.getAnnotations());
    }

    @Override
    public boolean isReformatRequired()
    {
      return false;
    }

    /**
     * The incoming values are ignored. An inverted operation, as built by reopen, always reports a
     * change from false to true, and a plain completion reports none.
     */
    @Override
    protected DataNodeValueChangeOperation getAnnotationsModifiedMetadataOperation(
      boolean oldValue, boolean newValue)
    {
      if (isInverted())
      {
        return super.getAnnotationsModifiedMetadataOperation(false, true);
      }
      return null;
    }

    /**
     * Inverted operations report pending going from false to true. A plain completion reports
     * false to false only when no other pending annotation remains, and null otherwise.
     */
    @Override
    protected DataNodeValueChangeOperation getAnnotationsPendingMetadataOperation(boolean oldValue,
      boolean newValue)
    {
      if (isInverted())
      {
        return super.getAnnotationsPendingMetadataOperation(false, true);
      }
      else if (!hasPendingAnnotations())
      {
        return super.getAnnotationsPendingMetadataOperation(false, false);
      }
      return null;
    }

    /**
     * A message position longer than one counts as pending without any search. Otherwise the
     * pending annotations found in the element given at construction are checked, and any whose id
     * differs from this message's annotation id counts.
     */
    private boolean hasPendingAnnotations()
    {
      if (mMessagePosition.length() > 1)
      {
        return true;
      }
      List<AnnotationStart> annotationStarts = AnnotationsVisitor.findPendingAnnotations(mElement);
      if (!annotationStarts.isEmpty())
      {
        for (AnnotationStart annotationStart: annotationStarts)
        {
          // the annotation of this message itself does not count as another pending one
          if (!mMessagePosition.getId().equals(annotationStart.getId()))
          {
            return true;
          }
        }
      }
      return false;
    }
  }
}
