/*
 * Keeps, for objects read from XML, the comments that surrounded their elements, so that writing
 * them back can reproduce those comments. A SourceTrack maps each tracked object to an Info that
 * holds comment lists for four positions around its element and a list of named child Infos. While
 * writing, nextUnprocessedChild matches child elements to recorded children and marks them
 * processed. writeUnprocessedChildrenComments then emits the comments of recorded children that
 * were never matched, and resetProcessedChildren clears the marks for another pass.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceTrack
{
  // holds the info objects created during XML input
  private final Map<SourceTrackAware, Info> mTrack = new HashMap<>();

  public interface SourceTrackAware
  {}

  public static enum CommentsPosition
  {
    BEFORE_START_ELEMENT
    {
      @Override
      public boolean isAfterElement()
      {
        return false;
      }
    },
    AFTER_START_ELEMENT
    {
      @Override
      public boolean isAfterElement()
      {
        return true;
      }
    },
    BEFORE_END_ELEMENT
    {
      @Override
      public boolean isAfterElement()
      {
        return false;
      }
    },
    AFTER_END_ELEMENT
    {
      @Override
      public boolean isAfterElement()
      {
        return true;
      }
    };

    /**
     * True for the two positions that follow a tag (AFTER_START_ELEMENT, AFTER_END_ELEMENT), false
     * for the two that precede one.
     */
    public abstract boolean isAfterElement();
  }

  public static class Info
  {
    private static class Child
    {
      private final String mName;
      private final Object mValue;
      private final Info mInfo;
      /**
       * Set when nextUnprocessedChild matches this child and cleared by resetProcessedChildren;
       * children still unmatched at the end element get their comments written by
       * writeUnprocessedChildrenComments.
       */
      private boolean mProcessed;

      public Child(String name, Object value, Info info)
      {
        super();
        mName = name;
        mValue = value;
        mInfo = info;
      }

      public String getName()
      {
        return mName;
      }

      public Object getValue()
      {
        return mValue;
      }

      public Info getInfo()
      {
        return mInfo;
      }

      public boolean isProcessed()
      {
        return mProcessed;
      }

      public void setProcessed(boolean processed)
      {
        mProcessed = processed;
      }
    }

    private final List<XMLComment> mCommentsBeforeStartElement = new ArrayList<>();
    private final List<XMLComment> mCommentsAfterStartElement = new ArrayList<>();
    private final List<XMLComment> mCommentsBeforeEndElement = new ArrayList<>();
    private final List<XMLComment> mCommentsAfterEndElement = new ArrayList<>();
    private final List<Child> mChildren = new ArrayList<>();

    /**
     * The getters return the live lists, so comments added through them are stored in this Info.
     */
    public List<XMLComment> getCommentsBeforeStartElement()
    {
      return mCommentsBeforeStartElement;
    }

    public List<XMLComment> getCommentsBeforeEndElement()
    {
      return mCommentsBeforeEndElement;
    }

    public List<XMLComment> getCommentsAfterStartElement()
    {
      return mCommentsAfterStartElement;
    }

    public List<XMLComment> getCommentsAfterEndElement()
    {
      return mCommentsAfterEndElement;
    }

    public List<XMLComment> getCommentsForPosition(CommentsPosition position)
    {
      switch (position)
      {
        case BEFORE_START_ELEMENT:
          return getCommentsBeforeStartElement();
        case AFTER_START_ELEMENT:
          return getCommentsAfterStartElement();
        case BEFORE_END_ELEMENT:
          return getCommentsBeforeEndElement();
        case AFTER_END_ELEMENT:
          return getCommentsAfterEndElement();
      }
      // Reached only if a constant lacks a case above; a null position already fails in the switch
      // with a NullPointerException.
      throw new IllegalArgumentException();
    }

    public void addChild(String name, Info info, Object value)
    {
      mChildren.add(new Child(name, value, info));
    }

    /**
     * Values for which this returns false are matched by name alone in nextUnprocessedChild.
     */
    private static boolean canCompareIdentity(Object value)
    {
      // do not use == on primitive types
      if (value == null || value instanceof Boolean || value instanceof Character || value instanceof Integer
          || value instanceof Enum<?> || value instanceof SourceTrackPrimitiveValue)
      {
        return false;
      }
      else
      {
        return true;
      }
    }

    public Info nextUnprocessedChild(String name, Object value)
    {
      for (Child child : mChildren)
      {
        // Children are scanned in insertion order, so several children with the same name are
        // handed out one by one. For example, three unprocessed "item" children holding Integers
        // are returned first, second and third on successive calls.
        if (!child.isProcessed() && child.getName().equals(name))
        {
          if (canCompareIdentity(value))
          {
            // Other values must be the very same object as the recorded one; a non-identical child
            // with a matching name is skipped and the scan continues.
            if (value == child.getValue())
            {
              child.setProcessed(true);
              return child.getInfo();
            }
          }
          else
          {
            child.setProcessed(true);
            return child.getInfo();
          }
        }
      }
      // Null when every child with this name is already processed or none matches the value.
      return null;
    }

    public void resetProcessedChildren()
    {
      mChildren.forEach(child -> child.setProcessed(false));
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("Info [mCommentsBeforeStartElement=");
      builder.append(mCommentsBeforeStartElement);
      builder.append(", mCommentsAfterStartElement=");
      builder.append(mCommentsAfterStartElement);
      builder.append(", mCommentsBeforeEndElement=");
      builder.append(mCommentsBeforeEndElement);
      builder.append(", mCommentsAfterEndElement=");
      builder.append(mCommentsAfterEndElement);
      builder.append("]");
      return builder.toString();
    }

    public boolean isEmpty()
    {
      // Children count too, so an Info that has no comments of its own but has recorded children
      // is not empty.
      return mCommentsBeforeStartElement.isEmpty() && mCommentsAfterStartElement.isEmpty()
          && mCommentsBeforeEndElement.isEmpty() && mCommentsAfterEndElement.isEmpty() && mChildren.isEmpty();
    }

    public void writeUnprocessedChildrenComments(SourceTrackingOutput output) throws SerializationException
    {
      for (Child child : mChildren)
      {
        if (!child.isProcessed())
        {
          // Only the comments outside the unmatched child's tags are written; comments recorded
          // inside its start and end tags are not.
          output.writeComments(child.getInfo().getCommentsBeforeStartElement());
          output.writeComments(child.getInfo().getCommentsAfterEndElement());
        }
      }
    }
  }

  public void put(SourceTrackAware obj, Info info)
  {
    mTrack.put(obj, info);
  }

  public Info get(SourceTrackAware obj)
  {
    return mTrack.get(obj);
  }

  public int size()
  {
    return mTrack.size();
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("SourceTrack [mTrack=");
    builder.append(mTrack);
    builder.append("]");
    return builder.toString();
  }

  public Info remove(SourceTrackAware obj)
  {
    return mTrack.remove(obj);
  }
}
