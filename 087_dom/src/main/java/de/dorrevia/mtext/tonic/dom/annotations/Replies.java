/*
 * Stores the replies under a message and implements MessagesHolder, so the recursive message
 * search also covers nested threads. An empty list reports as null. cloneReplies builds a new
 * instance that holds a clone of each message.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Replies implements Nullable, MessagesHolder
	{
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
		return new Builder().copyFrom( this ).build();
		}

	public Builder getBuilder()
		{
		return new Builder();
		}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Replies>
		{
		@Override
		protected Replies createInstance()
			{
			return new Replies();
			}

		/**
		 * Installs the given list itself rather than a copy of it.
		 */
		public Builder setMessages( List<Message> newValue )
			{
			getBuiltInstance().mMessages = newValue;
			return this;
			}

		public Builder addMessage( Message newValue )
			{
			getBuiltInstance().mMessages.add( newValue );
			return this;
			}

		/**
		 * Appends the clones to the builder's current list.
		 */
		public Builder copyFrom( Replies instanceToCopy )
			{
			for ( Message message : instanceToCopy.getMessages() )
				{
				addMessage( message.cloneMessage() );
				}
			return this;
			}
		}
	}
