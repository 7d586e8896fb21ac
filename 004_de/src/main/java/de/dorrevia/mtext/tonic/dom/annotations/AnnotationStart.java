/*
 * Opens an annotation, holding its type and a list of messages that is also exposed as a
 * MessagesHolder; instances are made through the nested builder, which writes directly into the
 * instance being built.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.List;

public class AnnotationStart extends Annotation implements MessagesHolder
{
   public static class Builder extends Annotation.Builder<AnnotationStart, AnnotationStart.Builder>
   {
      @Override
      protected AnnotationStart createInstance()
      {
         return new AnnotationStart();
      }

      public AnnotationStart.Builder setType(AnnotationType type)
      {
         getBuiltInstance().mType = type;
         return this;
      }

      public AnnotationStart.Builder setMessages(List<Message> messages)
      {
         // Stores the given list itself, so later changes to that list show up in the annotation.
         getBuiltInstance().mMessages = messages;
         return this;
      }

      public Builder addMessage(Message message)
      {
         // Creates the list on demand, which is only needed after setMessages has been given null.
         if (getBuiltInstance().mMessages == null)
            getBuiltInstance().mMessages = new ArrayList<>();

         getBuiltInstance().mMessages.add(message);
         return this;
      }

      @Override
      public Builder copyFrom(AnnotationStart instanceToCopy)
      {
         super.copyFrom(instanceToCopy);
         setType(instanceToCopy.mType);

         // Each message is cloned and appended to the new instance's list, so the copy holds the
         // results of cloneMessage rather than the source's message objects.
         for (Message message : instanceToCopy.mMessages)
            addMessage(message.cloneMessage());
         return this;
      }
   }

   private AnnotationType mType;
   private List<Message> mMessages = new ArrayList<>();

   protected AnnotationStart()
   {
   }

   @Attribute
   public AnnotationType getType()
   {
      return mType;
   }

   @Override
   public List<Message> getMessages()
   {
      return mMessages;
   }

   @Override
   public AnnotationStart cloneAnnotation()
   {
      return getBuilder().copyFrom(this).build();
   }

   @Override
   public AnnotationStart.Builder getBuilder()
   {
      return new AnnotationStart.Builder();
   }
}
