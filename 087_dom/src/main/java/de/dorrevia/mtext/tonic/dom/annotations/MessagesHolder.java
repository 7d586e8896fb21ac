/*
 * Supplies a message list that getMessageHolder can search recursively.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import java.util.List;

public interface MessagesHolder
	{
	List<Message> getMessages();
	}
