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

/**
 * Pairs a message with its annotation start and annotated element, so the editor can check edit,
 * reply and completion state.
 */
public class AnnotationMessage
   {
   private final Message mMessage;
   private final AnnotationStart mAnnotation;
   private final AnnotatedElement mElement;

   public AnnotationMessage(Message message, AnnotationStart annotation, AnnotatedElement element)
      {
      mMessage = message;
      mAnnotation = annotation;
      mElement = element;
      }

   public Message getMessage()
      {
      return mMessage;
      }

   public AnnotationStart getAnnotation()
      {
      return mAnnotation;
      }

   public AnnotatedElement getElement()
      {
      return mElement;
      }

   /**
    * Check if the message is editable by the given user. Editable means that the message text can
    * be changed and the message can be deleted if it was not replied.
    *
    * @param userId The current user.
    * @return True if the message is editable by the given user, false otherwise.
    */
   public boolean isEditable(String userId)
      {
      Replies replies = mMessage.getReplies();
      // A null Replies and one that reports isNull both mean "no replies". Any reply locks the
      // message, even for its author.
      if (replies != null && !replies.isNull())
         {
         // one or more replies exist
         return false;
         }

      String id = mMessage.getAuthorId();
      // A message without an author id is never editable, even if userId is null as well.
      if (id != null && id.equals(userId))
         {
         return true;
         }

      return false;
      }

   /**
    * Check if the given user is allowed to reply to the message.
    *
    * @param userRoles The user role(s).
    * @return True if it is allowed, false otherwise.
    */
   public boolean isReplyEnabled(String[] userRoles)
      {
      Part part = ElementFinder.getParentPart(mElement);
      // No enclosing part means nothing restricts annotating, so replying is allowed.
      if (part != null && !part.isAllowed(userRoles, PartOperation.ANNOTATE))
         {
         return false;
         }

      return true;
      }

   /**
    * Check if the message or one of its reply is completed. So no further replies to the message
    * are possible.
    *
    * @return True if the message or one of its reply is completed.
    */
   public boolean isCompleted()
      {
      if (mMessage.isCompleted())
         {
         return true;
         }

      // A completed message elsewhere in this annotation's thread also closes the thread.
      List<Message> messages = AnnotationMessagePosition.findMessages(mAnnotation, mMessage);
      for (Message message : messages)
         {
         if (message.isCompleted())
            {
            return true;
            }
         }

      return false;
      }
   }
