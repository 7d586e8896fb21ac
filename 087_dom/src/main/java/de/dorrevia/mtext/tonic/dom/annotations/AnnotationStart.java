/*
 * Annotation that also holds a type and a thread of messages. Its builder can replace the message
 * list or append to it. copyFrom passes each source message through cloneMessage instead of
 * sharing the source list.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.List;

public class AnnotationStart extends Annotation implements MessagesHolder {

  private AnnotationType mType;
  /**
   * Starts empty, but setMessages can replace it with any list, including null.
   */
  private List<Message> mMessages = new ArrayList<>();

  protected AnnotationStart() {
  }

  @Attribute
  public AnnotationType getType() {
    return mType;
  }

  @Override
  public List<Message> getMessages() {
    return mMessages;
  }

  @Override
  public AnnotationStart cloneAnnotation() {
    return getBuilder().copyFrom(this).build();
  }

  @Override
  public Builder getBuilder() {
    return new Builder();
  }

  public static class Builder extends Annotation.Builder<AnnotationStart, Builder> {

    @Override
    protected AnnotationStart createInstance() {
      return new AnnotationStart();
    }

    public Builder setType(AnnotationType type) {
      getBuiltInstance().mType = type;
      return this;
    }

    public Builder setMessages(List<Message> messages) {
      getBuiltInstance().mMessages = messages;
      return this;
    }

    public Builder addMessage(Message message) {
      // Recreates the list when setMessages left it null.
      if (getBuiltInstance().mMessages == null) {
        getBuiltInstance().mMessages = new ArrayList<>();
      }
      getBuiltInstance().mMessages.add(message);
      return this;
    }

    @Override
    public Builder copyFrom(AnnotationStart instanceToCopy) {
      super.copyFrom(instanceToCopy);
      setType(instanceToCopy.mType);
      // Appends to whatever list the built instance already holds, so messages set earlier on the
      // same builder are kept.
      for (Message message : instanceToCopy.mMessages) {
        addMessage(message.cloneMessage());
      }
      return this;
    }
  }

}
