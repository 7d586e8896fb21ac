/*
 * Holds the ordered list of annotations attached to one element, counts as null when that list is
 * empty, and creates the undoable operations that add or delete an annotation. Both operations are
 * AddAnnotationOperation instances: applying inserts the annotation into the element found at the
 * tree position, reverting removes it, and deleteAnnotation builds it with the inverted flag set
 * and a clone of the annotation. It also searches its message trees for the holder that contains a
 * given message.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Annotations implements Nullable
{
   public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Annotations>
   {
      @Override
      protected Annotations createInstance()
      {
         return new Annotations();
      }

      public Builder setAnnotations(List<Annotation> annotations)
      {
         getBuiltInstance().mAnnotations = annotations;
         return this;
      }

      public Builder addAnnotation(Annotation annotation)
      {
         getBuiltInstance().mAnnotations.add(annotation);
         return this;
      }

      public Builder copyFrom(Annotations instanceToCopy)
      {
         for (Annotation annotation : instanceToCopy.getAnnotations())
            addAnnotation(annotation.cloneAnnotation());
         return this;
      }
   }

   private static class AddAnnotationOperation extends AbstractAnnotationOperation
   {
      private final Annotation mAnnotation;
      /**
       * Index the annotation was last removed from; it is -1 until the first undo, so the first
       * redo appends.
       */
      private int mIndex = -1;
      private final Element mElement;

      protected AddAnnotationOperation(boolean inverted, Annotation annotation, TreePosition position, Element element)
      {
         super(inverted, position);
         mAnnotation = annotation;
         mElement = element;

         initMetadataValueOperationIfNeeded();
      }

      @Override
      protected TreePosition doRedo(Element dom) throws OperationFailedException
      {
         Annotations annotations = getAnnotations(dom);
         // Reinserts at the remembered slot while it is still in range, otherwise appends; with
         // [A, B, C], undoing B stores 1 and the next redo puts B back between A and C.
         if (mIndex >= 0 && mIndex <= annotations.getAnnotations().size())
            annotations.getAnnotations().add(mIndex, mAnnotation);
         else
            annotations.getAnnotations().add(mAnnotation);

         // The metadata flag changes are applied after the list change.
         super.doRedo(dom);
         return getPosition();
      }

      @Override
      protected TreePosition doUndo(Element dom) throws OperationFailedException
      {
         Annotations annotations = getAnnotations(dom);
         Annotation annotation = annotations.getAnnotations().stream()
               .filter(item -> Objects.equals(item.getId(), mAnnotation.mId) && item.getClass() == mAnnotation.getClass())
               .findFirst().orElse(null);
         if (annotation != null)
         {
            mIndex = annotations.getAnnotations().indexOf(annotation);
            annotations.getAnnotations().remove(mIndex);
         }

         super.doUndo(dom);

         return getPosition();
      }

      private Annotations getAnnotations(Element dom)
      {
         // The cast requires the tree position to resolve to an AnnotatedElement.
         AnnotatedElement element = (AnnotatedElement)getPosition().resolve(dom);
         return element.ensureAnnotations();
      }

      @Override
      protected DataNodeValueChangeOperation getAnnotationsModifiedMetadataOperation(boolean defaultValue,
                                                                                     boolean newValue)
      {
         // Adding or removing an end marker leaves both metadata flags alone.
         if (mAnnotation instanceof AnnotationEnd)
            return null;

         return super.getAnnotationsModifiedMetadataOperation(defaultValue, newValue);
      }

      @Override
      protected DataNodeValueChangeOperation getAnnotationsPendingMetadataOperation(boolean defaultValue,
                                                                                    boolean newValue)
      {
         if (mAnnotation instanceof AnnotationEnd)
            return null;

         // For a deletion whose element holds at most one pending start, the pending flag is
         // requested with new value false instead of the caller's value.
         if (isInverted())
         {
            if (!hasPendingAnnotations())
               return super.getAnnotationsPendingMetadataOperation(false, false);
         }

         return super.getAnnotationsPendingMetadataOperation(defaultValue, newValue);
      }

      private boolean hasPendingAnnotations()
      {
         // Uses mElement, which deleteAnnotation supplies and addAnnotation leaves null; the
         // inverted check in the caller keeps additions from reaching here.
         List<AnnotationStart> pending = AnnotationsVisitor.findPendingAnnotations(mElement);
         if (pending.size() > 1)
            return true;
         return false;
      }
   }

   protected List<Annotation> mAnnotations = new ArrayList<>();

   protected Annotations()
   {
   }

   public List<Annotation> getAnnotations()
   {
      return mAnnotations;
   }

   @Override
   public boolean isNull()
   {
      // An empty list makes this object count as null, which AnnotationsVisitor uses to skip the
      // element.
      return mAnnotations.isEmpty();
   }

   public Operation addAnnotation(Annotation annotation, TreePosition position)
   {
      return new AddAnnotationOperation(false, annotation, position, null);
   }

   public Operation deleteAnnotation(Annotation annotation, TreePosition position, Element element)
   {
      return new AddAnnotationOperation(true, annotation.cloneAnnotation(), position, element);
   }

   public MessagesHolder getMessageHolder(Message message)
   {
      if(message == null || mAnnotations == null)
         return null;

      for (Annotation annotation : mAnnotations)
      {
         if (annotation instanceof MessagesHolder)
         {
            MessagesHolder holder = getMessageHolder((MessagesHolder)annotation, message);
            if (holder != null)
               return holder;
         }
      }

      return null;
   }

   private MessagesHolder getMessageHolder(MessagesHolder current, Message message)
   {
      if (current == null)
         return null;

      List<Message> messages = current.getMessages();
      for (Message item : messages)
      {
         // Messages match on date, author id and text rather than equals, so a copy of a message
         // still finds its holder; the search goes depth-first through replies and returns the
         // holder whose own list holds the match.
         if (Objects.equals(message.getDate(), item.getDate()) && Objects.equals(message.getAuthorId(), item.getAuthorId())
               && Objects.equals(message.getText(), item.getText()))
            return current;

         MessagesHolder holder = getMessageHolder(item.getReplies(), message);
         if (holder != null)
            return holder;
      }

      return null;
   }

   public Annotations cloneAnnotations()
   {
      // Each annotation is cloned through cloneAnnotation into a fresh Annotations instance.
      return new Annotations.Builder().copyFrom(this).build();
   }

   public Annotations.Builder getBuilder()
   {
      return new Annotations.Builder();
   }
}
