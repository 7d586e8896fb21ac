package de.dorrevia.moms.configuration.extension.api.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Basic class for event based extensions
 */
public class EventExtensionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	protected List<Event> eventsToCall = new ArrayList<Event>();

	/**
	 * Converts the events to their int values. Group start (7) and group end
	 * (8) events are included only once each.
	 * 
	 * @param eventsToCall
	 *            the events to convert
	 * @return the int values for the events to be called by platform
	 */
	public static int[] getIntEventsToCall(Collection<Event> eventsToCall) {
		boolean groupStartFound = false;
		boolean groupEndFound = false;
		int count = 0;
		for (Event eventType : eventsToCall) {
			if (eventType instanceof StackEvent) {
				StackEvent stackEventType = (StackEvent) eventType;
				if (stackEventType.getEventType() == 7) {
					if (!groupStartFound) {
						groupStartFound = true;
						count++;
					}
				} else if (stackEventType.getEventType() == 8) {
					if (!groupEndFound) {
						groupEndFound = true;
						count++;
					}
				} else {
					count++;
				}
			} else if (eventType instanceof SplitterEvent) {
				count++;
			}
		}
		int[] result = new int[count];
		count = 0;
		// The flags must be reset so that the second pass deduplicates exactly as the first did.
		groupEndFound = false;
		groupStartFound = false;
		for (Event eventType : eventsToCall) {
			if (eventType instanceof StackEvent) {
				StackEvent stackEventType = (StackEvent) eventType;
				if (stackEventType.getEventType() == 7) {
					if (!groupStartFound) {
						groupStartFound = true;
						result[count++] = 7;
					}
				} else if (stackEventType.getEventType() == 8) {
					if (!groupEndFound) {
						groupEndFound = true;
						result[count++] = 8;
					}
				} else {
					result[count++] = stackEventType.getEventType();
				}
			} else if (eventType instanceof SplitterEvent) {
				SplitterEvent splitterEventType = (SplitterEvent) eventType;
				result[count++] = splitterEventType.getEventType();
			}
		}
		return result;
	}

	/**
	 * @return the eventsToCall
	 */
	public List<Event> getEventsToCall() {
		return eventsToCall;
	}

	/**
	 * @return the eventsToCall as int-values
	 */
	public int[] getIntEventsToCall() {
		return EventExtensionConfiguration.getIntEventsToCall(this.eventsToCall);
	}

	/**
	 * @param eventsToCall
	 *            the eventsToCall to set
	 */
	public void setEventsToCall(List<StackEvent> eventsToCall) {
		// Replaces the existing events rather than appending to them.
		this.eventsToCall.clear();
		for (StackEvent stackEvent : eventsToCall) {
			addEventToCall(stackEvent);
		}
	}

	/**
	 * Adds a single event
	 * 
	 * @param eventType
	 *            add a event to call
	 */
	public void addEventToCall(Event eventType) {
		this.eventsToCall.add(eventType);
	}


	/**
	 * @return the defined group names for group starting events
	 */
	public Collection<String> getGroupNamesForGroupStartEvents() {
		return StackEvent.getGroupNamesForGroupStartEvents(getEventsToCall());
	}

	/**
	 * @return the defined group names for group end events
	 */
	public Collection<String> getGroupNamesForGroupEndEvents() {
		return StackEvent.getGroupNamesForGroupEndEvents(getEventsToCall());
	}

}
