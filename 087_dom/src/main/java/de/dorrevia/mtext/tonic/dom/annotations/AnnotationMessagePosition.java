/*
 * Addresses a message in an annotation's thread by the annotation id plus a path of list indices.
 * The first index picks a top-level message of the AnnotationStart with that id, and each further
 * index picks a reply of the previous one. resolve follows the whole path to the message, while
 * resolveHolder stops one step earlier to get the list containing it, creating reply lists on the
 * way. create builds the path by depth-first search, and findMessages returns the chain of
 * messages leading to the target.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single message within an annotation. This could be a top level message or a reply (recursively).
 */
public class AnnotationMessagePosition {

  private final String mId;
  /**
   * Index path from a top-level message down to the addressed one; every instance has at least one
   * entry, since create builds only on a match and getChildPosition appends one.
   */
  private final int[] mPositions;

  private AnnotationMessagePosition(String id, int[] positions) {
    mId = id;
    mPositions = positions;
  }

  public String getId() {
    return mId;
  }

  public int length() {
    return mPositions.length;
  }

  public Message resolve(Annotations annotations) {
    // The path must exist: each index must be in range, and every message before the last must
    // have replies.
    MessagesHolder holder = getAnnotationStart(annotations);
    if (holder != null) {
      Message message = null;
      for (int position : mPositions) {
        message = holder.getMessages().get(position);
        holder = message.getReplies();
      }
      return message;
    }
    return null;
  }

  /**
   * @return Recursive resolving of the holder that contains the message (AnnotationStart or Message) of this object
   */
  public MessagesHolder resolveHolder(Annotations annotations) {
    MessagesHolder holder = getAnnotationStart(annotations);
    if (holder != null) {
      // Stops before the last index, because that index is the message's slot in the returned
      // holder. For example, path [1, 0, 3] returns the reply list of message 1's reply 0, and
      // ensureReplies creates that list if missing.
      for (int i=0; i<mPositions.length-1; i++) {
        holder = holder.getMessages().get(mPositions[i]).ensureReplies();
      }
    }
    return holder;
  }

  private AnnotationStart getAnnotationStart(Annotations annotations) {
    if (annotations != null) {
      for (Annotation annotation : annotations.getAnnotations()) {
        // Only AnnotationStart entries count; other annotations with the same id are skipped.
        if (mId.equals(annotation.getId()) && annotation instanceof AnnotationStart) {
          return (AnnotationStart) annotation;
        }
      }
    }
    return null;
  }

  public int getLastChildIndex() {
    // Slot of the message within its holder; AddMessageOperation inserts there.
    return mPositions[mPositions.length-1];

  }

  /**
   * @return Create a position that contains the child index
   */
  public AnnotationMessagePosition getChildPosition(int child) {
    // For example, [2] with child 1 becomes [2, 1], the second reply of top message 2; this
    // position's array is left unchanged.
    int[] positions = new int[mPositions.length+1];
    System.arraycopy(mPositions, 0, positions, 0, mPositions.length);
    positions[positions.length-1] = child;
    return new AnnotationMessagePosition(mId, positions);
  }

  public static AnnotationMessagePosition create(AnnotationStart start, Message message) {
    List<Integer> positions = new ArrayList<>();
    // Returns null when the message is not in the thread.
    if (findMessage(positions, start, message)) {
      return new AnnotationMessagePosition(start.getId(), positions.stream().mapToInt(i -> i).toArray());
    }
    return null;
  }

  private static boolean findMessage(List<Integer> positions, MessagesHolder holder, Message message) {
    if (holder == null) {
      return false;
    }
    final List<Message> messages = holder.getMessages();
    for  (int i=0; i<messages.size(); i++) {
      // Backtracking: the index is pushed before checking the message and its replies and popped
      // only when neither matched, so on success the list holds the full path; matching uses
      // equals.
      positions.add(i);
      Message item = messages.get(i);
      if (item.equals(message)) {
        return true;
      }
      if (findMessage(positions, item.getReplies(), message)) {
        return true;
      }
      positions.remove(positions.size()-1);
    }
    return false;
  }


  /**
   * Returns the messages from the top level down to and including the target, or an empty list if
   * it isn't found.
   */
  public static List<Message> findMessages(MessagesHolder holder, Message message) {
    List<Message> result = new ArrayList<>();
    findMessages(result, holder, message);
    return result;
  }

  private static boolean findMessages(List<Message> result, MessagesHolder holder, Message message) {
    if (holder == null) {
      return false;
    }
    final List<Message> messages = holder.getMessages();
    for  (int i=0; i<messages.size(); i++) {
      Message item = messages.get(i);
      // Same backtracking as findMessage, but it collects the messages themselves instead of their
      // indices.
      result.add(item);
      if (item.equals(message)) {
        return true;
      }
      if (findMessages(result, item.getReplies(), message)) {
        return true;
      }
      result.remove(result.size()-1);
    }
    return false;
  }
}
