/*
 * Holds the messages that reply to an annotation message and reports itself as null while that
 * list is empty, so Message.hasReplies treats an empty Replies like none. Its Builder can replace
 * the list, append messages, or append clones of another instance's messages.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Replies implements Nullable, MessagesHolder
{
  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Replies>
  {
    @Override
    protected Replies createInstance()
    {
      return new Replies();
    }

    /**
     * The given list is stored as is, and later addMessage calls append to that same list.
     */
    public Builder setMessages(List<Message> messages)
    {
      getBuiltInstance().mMessages = messages;
      return this;
    }

    public Builder addMessage(Message message)
    {
      getBuiltInstance().mMessages.add(message);
      return this;
    }

    public Builder copyFrom(Replies instanceToCopy)
    {
      for (Message message: instanceToCopy.getMessages())
      {
        addMessage(message.cloneMessage());
      }
      return this;
    }
  }

  private List<Message> mMessages = new ArrayList<>();

  protected Replies()
  {
  }

  @Override
  public List<Message> getMessages()
  {
    return mMessages;
  }

  @Override
  public boolean isNull()
  {
    return mMessages.isEmpty();
  }

  public Replies cloneReplies()
  {
    return new Builder().copyFrom(this).build();
  }

  public Builder getBuilder()
  {
    return new Builder();
  }
}
