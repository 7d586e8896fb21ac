/*
 * Stores one event code, 2 unless set, and whether a setter chose it.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;

public class SingleEventConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int event = 2;
	private boolean eventConfigured = false;

	private String groupName;

	public int getEvent()
	{
		return event;
	}

	public void setEvent(int event)
	{
		this.event = event;
		// Marks the event as explicitly set, so an event set to 2 still counts as configured.
		eventConfigured = true;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public boolean isEventConfigured()
	{
		return eventConfigured;
	}
}
