/*
 * Base for serializable events identified by an int type code: subclasses give each code a display
 * string, and the nested factory builds events from an int or string code plus a group name.
 */
package de.dorrevia.moms.configuration.extension.api.event;

import java.io.Serializable;

public abstract class Event implements Serializable
{
  private static final long serialVersionUID = 4969738957611341253L;
  
  
  protected int eventType;
  
  public abstract String getEventTypeString();
  
  protected Event(int eventType)
  {
    this.eventType = eventType;
  }
  
  public final int getEventType()
  {
    return eventType;
  }
  
  public interface EventFactory
  {
	  Event createEvent(int eventType, String groupName) throws IllegalArgumentException;
	  
	  Event createEvent(String eventType, String groupName) throws IllegalArgumentException;
  }
  
}
