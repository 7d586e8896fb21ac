package de.dorrevia.moms.configuration.extension.stack.email;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A resource that the email extension attaches to the mail.
 */
public class AttachmentResourceInfo extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String event;

	private String type;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getEvent()
	{
		return event;
	}

	public void setEvent( String event )
	{
		this.event = event;
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	/**
	 * The stack event type at which the resource is attached, -1 until it is set.
	 */
	private int eventType = -1;

	public int getEventType()
	{
		return eventType;
	}

	public void setEventType( int eventType )
	{
		this.eventType = eventType;
	}
}
