/*
 * Holds the four splitter event codes as shared constants. Events compare and hash by code alone,
 * so an instance built by the factory equals the constant with that code. String codes funnel into
 * the int factory path, and getEvent maps a code back to its constant. Text for a code comes from
 * a fixed switch in toString but from the extension's type table in getEventTypeString().
 */
package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.SplitterEventExtension;

public class SplitterEvent extends Event
{
  private static final long serialVersionUID = 2740714352794314528L;
  
  
  public static final SplitterEvent EVENT_TYPE_START = new SplitterEvent(0);
  
  public static final SplitterEvent EVENT_TYPE_START_DOCUMENT = new SplitterEvent(2);
  
  public static final SplitterEvent EVENT_TYPE_END_DOCUMENT = new SplitterEvent(3);
  
  public static final SplitterEvent EVENT_TYPE_END = new SplitterEvent(1);
  
  
  public static final class SplitterEventFactory implements EventFactory
  {
    private SplitterEventFactory() {}
    
    public Event createEvent(String eventType, String groupName)
    throws IllegalArgumentException
    {
      // The extension's type table turns the string into an int, so both overloads end in the same
      // construction.
      return createEvent(SplitterEventExtension.types.getT(eventType), groupName);
    }
    
    public Event createEvent(int eventType, String groupName)
    throws IllegalArgumentException
    {
      // Creates a new instance for any code without checking it and ignores groupName; only
      // getEvent rejects unknown codes.
      return new SplitterEvent(eventType);
    }
  }
  private static EventFactory eventFactory = new SplitterEventFactory();
  
  public static final EventFactory getEventFactory()
  {
    return eventFactory;
  }
  
  /**
   * Must stay below the four constants, since static fields initialise in source order and an
   * earlier array would hold nulls.
   */
  public static final SplitterEvent[] EVENTS =
    new SplitterEvent[]
  {
    EVENT_TYPE_START, EVENT_TYPE_START_DOCUMENT, EVENT_TYPE_END_DOCUMENT, EVENT_TYPE_END
  };
  
  SplitterEvent(int eventType)
  throws IllegalArgumentException
  {
    super(eventType);
  }
  
  public String toString()
  {
    return getEventTypeString(eventType);
  }

  @Override
  public boolean equals(Object o)
  {
    if (! (o instanceof SplitterEvent))
      return false;
    
    SplitterEvent event = (SplitterEvent) o;
    
    return eventType == event.eventType;
  }
  
  @Override
  public int hashCode()
  {
    return eventType;
  }
  
  public static SplitterEvent getEvent(int eventType)
  throws IllegalArgumentException
  {
    for (SplitterEvent event : EVENTS) {
      if (event.eventType == eventType)
        return event;
    }
    
    throw new IllegalArgumentException("Event int value " + eventType + " is no known event type.");
  }

  public static String getEventTypeString(int eventType)
  {
    switch (eventType) {
    case 0:
      return "START";
    case 1:
      return "END";
    case 2:
      return "START_DOCUMENT";
    case 3:
      return "END_DOCUMENT";
    }
    
    return "Unknown event type " + eventType;
  }

  public String getEventTypeString()
  {
    return SplitterEventExtension.types.getU(eventType);
  }
}
