/*
 * Addresses one message inside an annotation's reply tree as the annotation id plus a path of list
 * indexes: the first index picks a top-level message of the AnnotationStart and each further index
 * picks a reply of the previous message. create and findMessages locate a message by depth-first
 * search, while resolve and resolveHolder walk a stored path back to the message or to the holder
 * that contains it.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import java.util.ArrayList;
import java.util.List;

public class AnnotationMessagePosition
{
   private final String mId;
   private final int[] mPositions;

   private AnnotationMessagePosition(String id, int[] positions)
   {
      mId = id;
      mPositions = positions;
   }

   public String getId()
   {
      return mId;
   }

   public int length()
   {
      return mPositions.length;
   }

   public Message resolve(Annotations annotations)
   {
      MessagesHolder holder = getAnnotationStart(annotations);
      if (holder != null)
      {
         Message message = null;
         for (int position : mPositions)
         {
            // For path [1, 0] this reads the second top-level message, then its first reply; an
            // empty path leaves message null.
            message = holder.getMessages().get(position);
            holder = message.getReplies();
         }
         return message;
      }

      return null;
   }

   public MessagesHolder resolveHolder(Annotations annotations)
   {
      MessagesHolder holder = getAnnotationStart(annotations);
      if (holder != null)
      {
         // Stops one step short of the end, so the result is the holder whose list contains the
         // target and getLastChildIndex indexes into it; ensureReplies is called on each
         // intermediate message on the way down.
         for (int i = 0; i < mPositions.length - 1; i++)
            holder = holder.getMessages().get(mPositions[i]).ensureReplies();
      }
      return holder;
   }

   private AnnotationStart getAnnotationStart(Annotations annotations)
   {
      if (annotations != null)
      {
         for (Annotation annotation : annotations.getAnnotations())
         {
            // Only a start with the same id counts; an AnnotationEnd with that id is passed over.
            if (mId.equals(annotation.getId()) && annotation instanceof AnnotationStart)
               return (AnnotationStart)annotation;
         }
      }
      return null;
   }

   public int getLastChildIndex()
   {
      return mPositions[mPositions.length - 1];
   }

   public AnnotationMessagePosition getChildPosition(int child)
   {
      // Copies the path and appends child, so [1] with child 2 becomes [1, 2]; this position is
      // left unchanged.
      int[] positions = new int[mPositions.length + 1];
      System.arraycopy(mPositions, 0, positions, 0, mPositions.length);
      positions[positions.length - 1] = child;
      return new AnnotationMessagePosition(mId, positions);
   }

   public static AnnotationMessagePosition create(AnnotationStart start, Message message)
   {
      List<Integer> positions = new ArrayList<>();
      if (findMessage(positions, start, message))
         return new AnnotationMessagePosition(start.getId(), positions.stream().mapToInt(i -> i).toArray());
      return null;
   }

   private static boolean findMessage(List<Integer> positions, MessagesHolder holder, Message message)
   {
      if (holder == null)
         return false;

      List<Message> messages = holder.getMessages();
      for (int i = 0; i < messages.size(); i++)
      {
         // The index is pushed before the check and popped on backtrack, so on success positions
         // holds exactly the path to the match; the first match in depth-first order wins.
         positions.add(i);
         Message item = messages.get(i);
         if (item.equals(message))
            return true;

         if (findMessage(positions, item.getReplies(), message))
            return true;
         positions.remove(positions.size() - 1);
      }

      return false;
   }

   public static List<Message> findMessages(MessagesHolder holder, Message message)
   {
      List<Message> result = new ArrayList<>();
      findMessages(result, holder, message);
      return result;
   }

   private static boolean findMessages(List<Message> result, MessagesHolder holder, Message message)
   {
      if (holder == null)
         return false;

      List<Message> messages = holder.getMessages();
      for (int i = 0; i < messages.size(); i++)
      {
         Message item = messages.get(i);
         // Same search, but it records the messages along the path; when nothing matches, every
         // added entry has been removed again and the caller gets an empty list.
         result.add(item);
         if (item.equals(message))
            return true;

         if (findMessages(result, item.getReplies(), message))
            return true;
         result.remove(result.size() - 1);
      }

      return false;
   }
}
