/*
 * Models stack run events by int code, where codes 7 and 8 (group start and end) may also carry a
 * group name. Non-group events are normally the shared constants, reached through getEvent or the
 * factory, while group events with a name are built fresh. equals and hashCode use the name only
 * for group codes, so a named group event never equals the unnamed GROUP_START or GROUP_END
 * constant. Static helpers classify codes and collect group names from event collections.
 */
package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

  public class StackEvent extends Event
  {
  private static final long serialVersionUID = -8699572083885445674L;
  
  
  public static final StackEvent EVENT_TYPE_BEFORE_DOCUMENT_SELECT =
    new StackEvent(6);
  
  public static final StackEvent EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS =
    new StackEvent(3);
  
  public static final StackEvent EVENT_TYPE_START = new StackEvent(0);
  
  public static final StackEvent EVENT_TYPE_DOCUMENT_COLLECTION_START =
    new StackEvent(4);
  
  public static final StackEvent EVENT_TYPE_DOCUMENT = new StackEvent(2);
  
  public static final StackEvent EVENT_TYPE_DOCUMENT_COLLECTION_END =
    new StackEvent(5);
  
  public static final StackEvent EVENT_TYPE_END = new StackEvent(1);
  
  public static final StackEvent EVENT_TYPE_FINAL_END = new StackEvent(9);
  
  public static final StackEvent EVENT_TYPE_GROUP_START = new StackEvent(7);
  
  public static final StackEvent EVENT_TYPE_GROUP_END = new StackEvent(8);
  
  
  private String groupName;
  
  
  public static final class StackEventFactory implements EventFactory
  {
    private StackEventFactory() {}
    
    public StackEvent createEvent(String eventType, String groupName)
    throws IllegalArgumentException
    {
      int eventTypeAsInt = StackEventExtension.types.getT(eventType);
      
      return createEvent(eventTypeAsInt, groupName);
    }
    
    public StackEvent createEvent(int eventType, String groupName)
    throws IllegalArgumentException
    {
      // A group code with a name yields a new named event. Anything else, including a group code
      // with a null name, returns the shared constant, and for an unknown code getEvent throws
      // IllegalArgumentException.
      if (isGroupEvent(eventType) && groupName != null)
        return new StackEvent(eventType, groupName);
      return getEvent(eventType);
    }
  }
  private static StackEventFactory eventFactory = new StackEventFactory();
  
  public static final StackEventFactory getEventFactory()
  {
    return eventFactory;
  }
  
  public static Collection<String> getGroupNamesForGroupStartEvents(Collection<Event> eventsToCall)
  {
    // Returns a set, so repeated names collapse. A null collection gives an empty set, and an
    // unnamed group event adds null. Each event with code 7 is cast to StackEvent.
    Set<String> groupNames = new HashSet<String>();
    
    if (eventsToCall == null)
      return groupNames;
    
    for (Event event : eventsToCall) {
      if (isGroupStartEvent(event.eventType))
        groupNames.add(((StackEvent) event).getGroupName());
    }
    
    return groupNames;
  }
  
  public static Collection<String> getGroupNamesForGroupEndEvents(Collection<Event> eventsToCall)
  {
    Set<String> groupNames = new HashSet<String>();
    
    if (eventsToCall == null)
      return groupNames;
    
    for (Event event : eventsToCall) {
      if (isGroupEndEvent(event.eventType))
        groupNames.add(((StackEvent) event).getGroupName());
    }
    
    return groupNames;
  }
  
  public static StackEvent tryCreate(int eventType, String groupName)
  {
    // The condition reduces to a group code with a null name, which returns null instead of the
    // exception the constructor would throw. For example, (7, null) returns null, (7, "A") a named
    // event, and (2, null) a new DOCUMENT event equal to the constant. Codes are not checked
    // against the known set.
    if (isGroupEvent(eventType) && (! isGroupEvent(eventType) || groupName == null))
      return null;
    
    StackEvent stackEvent = new StackEvent(eventType, groupName);
    return stackEvent;
  }
  
  /**
   * Skips the group-name check, which lets the GROUP_START and GROUP_END constants exist with a
   * null name.
   */
  StackEvent(int eventType)
  throws IllegalArgumentException
  {
    super(eventType);
  }
  
  public StackEvent(int eventType, String groupName)
  throws IllegalArgumentException
  {
    super(eventType);

    if (groupName == null && isGroupEvent(eventType))
      throw new IllegalArgumentException("groupName must not be null for group event.");
    
    this.groupName = groupName;
  }
  
  public String toString()
  {
    // Gives for example "GROUP_START of group A" for a named group event, "GROUP_START (group name
    // n.a.)" for the unnamed constant, and just the type text for other codes.
    return
      getEventTypeString(eventType) +
      (isGroupEvent() ? groupName == null
       ? " (group name n.a.)"
       : " of group " + groupName : "");
  }

  @Override
  public boolean equals(Object o)
  {
    if (! (o instanceof StackEvent))
      return false;
    
    StackEvent event = (StackEvent) o;
    
    if (eventType != event.eventType)
      return false;
    // Objects.equals treats two null names as equal; names of non-group events are ignored,
    // matching hashCode.
    if (isGroupEvent(eventType) && ! Objects.equals(groupName, event.groupName))
      return false;
    
    return true;
  }
  
  @Override
  public int hashCode()
  {
    int hashCode = eventType;
    
    // Code 7 with a name whose hash is h gives 21 + h. An unnamed or non-group event hashes to its
    // code, which keeps equal events on equal hashes.
    if (isGroupEvent(eventType) && groupName != null)
      return hashCode * 3 + groupName.hashCode();
    
    return hashCode;
  }
  
  public String getGroupName()
  {
    return groupName;
  }
  
  public boolean isGroupEvent()
  {
    return isGroupEvent(eventType);
  }
  
  public static boolean isGroupEvent(int eventType)
  {
    return eventType == 7 || eventType == 8;
  }
  
  public static boolean isGroupStartEvent(int eventType)
  {
    return eventType == 7;
  }
  
  public static boolean isGroupEndEvent(int eventType)
  {
    return eventType == 8;
  }
  
  /**
   * Leaves out the two group codes, which getEvent checks separately. The array must stay after
   * the constants so that static initialisation in source order does not store nulls.
   */
  public static final StackEvent[] EVENTS =
    new StackEvent[]
  {
    EVENT_TYPE_BEFORE_DOCUMENT_SELECT, EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
    EVENT_TYPE_START, EVENT_TYPE_DOCUMENT_COLLECTION_START, EVENT_TYPE_DOCUMENT,
    EVENT_TYPE_DOCUMENT_COLLECTION_END, EVENT_TYPE_END, EVENT_TYPE_FINAL_END
  };
  
  public static StackEvent getEvent(int eventType)
  throws IllegalArgumentException
  {
    for (StackEvent event : EVENTS) {
      if (event.eventType == eventType)
        return event;
    }

    if (eventType == EVENT_TYPE_GROUP_START.eventType)
      return EVENT_TYPE_GROUP_START;
    if (eventType == EVENT_TYPE_GROUP_END.eventType)
      return EVENT_TYPE_GROUP_END;
    
    throw new IllegalArgumentException("Event int value " + eventType + " is no known event type.");
  }
  
  public boolean isPassEvent()
  {
    return isPassEvent(eventType);
  }
  
  public static boolean isPassEvent(int eventType)
  {
    // False only for codes 6, 3 and 9; every other code, including an unknown one, counts as a
    // pass event.
    return
      eventType != EVENT_TYPE_BEFORE_DOCUMENT_SELECT.getEventType() &&
      eventType != EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS.getEventType() &&
      eventType != EVENT_TYPE_FINAL_END.getEventType();
  }
  
  public static String getEventTypeString(int eventType)
  {
    switch (eventType) {
    case 0:
      return "START";
    case 1:
      return "END";
    case 2:
      return "DOCUMENT";
    case 3:
      return "CALCULATE_ADDITIONAL_SHEETS";
    case 4:
      return "COLLECTION_START";
    case 5:
      return "COLLECTION_END";
    case 6:
      return "BEFORE_DOCUMENT_SELECT";
    case 7:
      return "GROUP_START";
    case 8:
      return "GROUP_END";
    case 9:
      return "FINAL_END";
    }
    
    return "Unknown event type " + eventType;
  }

  public String getEventTypeString()
  {
    return StackEventExtension.types.getU(eventType);
  }
  }
