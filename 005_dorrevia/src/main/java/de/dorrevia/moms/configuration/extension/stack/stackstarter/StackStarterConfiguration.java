/*
 * Configures which stacks start on which events and looks them up by integer event code. Each
 * StackToStart carries one of ten event-type strings, and STACK_START_EVENTS_TO_INT_EVENTS turns
 * that string into the code callers pass in. getStackStartersForEvent filters by that code,
 * getEventsToCall lists the distinct codes in use, and the two group methods collect group names.
 * setListOfStacksToStart must run before any of these, because each one reads the list and
 * getEventsToCall caches its first answer.
 */
package de.dorrevia.moms.configuration.extension.stack.stackstarter;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StackStarterConfiguration extends BasicFileConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ELEMENT_NAME_CONFIGURATION = "StackStarterConfiguration";
    public static String STACK_START_EVENT_TYPE_END = "EVENT_TYPE_END";
    public static String STACK_START_EVENT_TYPE_START = "EVENT_TYPE_START";
    public static String STACK_START_EVENT_TYPE_DOCUMENT = "EVENT_TYPE_DOCUMENT";
    public static String STACK_START_EVENT_TYPE_BEFORE_DOCUMENT_SELECT = "EVENT_TYPE_BEFORE_DOCUMENT_SELECT";
    public static String STACK_START_EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS = "EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS";
    public static String STACK_START_EVENT_TYPE_DOCUMENT_COLLECTION_END = "EVENT_TYPE_DOCUMENT_COLLECTION_END";
    public static String STACK_START_EVENT_TYPE_DOCUMENT_COLLECTION_START = "EVENT_TYPE_DOCUMENT_COLLECTION_START";
    public static String STACK_START_EVENT_TYPE_GROUP_START = "EVENT_TYPE_GROUP_START";
    public static String STACK_START_EVENT_TYPE_GROUP_END = "EVENT_TYPE_GROUP_END";
    public static String STACK_START_EVENT_TYPE_FINAL_END = "EVENT_TYPE_FINAL_END";

    /**
     * Fixed-size list from Arrays.asList holding the ten event-type strings, built from the
     * constants' values when the class initialises.
     */
    public static List<String> VALID_VALUES_FOR_STACK_START_EVENTS = Arrays.asList(
            StackStarterConfiguration.STACK_START_EVENT_TYPE_END,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_START,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_DOCUMENT,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_BEFORE_DOCUMENT_SELECT,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_DOCUMENT_COLLECTION_END,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_DOCUMENT_COLLECTION_START,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_GROUP_START,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_GROUP_END,
            StackStarterConfiguration.STACK_START_EVENT_TYPE_FINAL_END);

    /**
     * Double-brace HashMap subclass filled in its instance initialiser. It needs its own
     * serialVersionUID because HashMap is Serializable. For example, EVENT_TYPE_GROUP_START maps
     * to 7 and EVENT_TYPE_START maps to 0. Codes run from 0 to 9, and no two strings share a code.
     */
    public static final Map<String, Integer> STACK_START_EVENTS_TO_INT_EVENTS = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;

        {
            put(STACK_START_EVENT_TYPE_END, 1);
            put(STACK_START_EVENT_TYPE_START, 0);
            put(STACK_START_EVENT_TYPE_DOCUMENT, 2);
            put(STACK_START_EVENT_TYPE_BEFORE_DOCUMENT_SELECT, 6);
            put(STACK_START_EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
                    3);

            put(STACK_START_EVENT_TYPE_DOCUMENT_COLLECTION_END, 5);
            put(STACK_START_EVENT_TYPE_DOCUMENT_COLLECTION_START, 4);
            put(STACK_START_EVENT_TYPE_GROUP_START, 7);
            put(STACK_START_EVENT_TYPE_GROUP_END, 8);
            put(STACK_START_EVENT_TYPE_FINAL_END, 9);
        }
    };

    public static String STACKSTART_ACTION_IN_CASE_OF_ERROR_ONLY_STOP_STARTING = "stopStarting";
    public static String STACKSTART_ACTION_IN_CASE_OF_ERROR_DO_NOT_STOP_STARTING = "doNotStopStarting";
    public static String STACKSTART_ACTION_IN_CASE_OF_ERROR_STOP_ALL_STARTED = "stopAllStartedStacks";
    public static String STACKSTART_ACTION_IN_CASE_OF_ERROR_STOP_EVENT_STARTED = "stopOnlyStacksWithSameEventType";

    /**
     * The four accepted error-action strings. Nothing in this class checks a StackToStart's
     * actionInCaseOfError against them.
     */
    public static List<String> VALID_VALUES_FOR_STACKSTART_ACTION_IN_CASE_OF_ERROR = Arrays.asList(
            StackStarterConfiguration.STACKSTART_ACTION_IN_CASE_OF_ERROR_ONLY_STOP_STARTING,
            StackStarterConfiguration.STACKSTART_ACTION_IN_CASE_OF_ERROR_DO_NOT_STOP_STARTING,
            StackStarterConfiguration.STACKSTART_ACTION_IN_CASE_OF_ERROR_STOP_ALL_STARTED,
            StackStarterConfiguration.STACKSTART_ACTION_IN_CASE_OF_ERROR_STOP_EVENT_STARTED);

    private List<StackToStart> listOfStacksToStart;
    /**
     * Defaults to 0 and is only stored and returned here.
     */
    private long delay = 0;
    /**
     * Cache for getEventsToCall, where null means not yet computed.
     */
    private int[] eventsToCall = null;

    /**
     * Returns the stacks whose event string maps to _eventType, in list order. The list must be
     * set, and every stack's event must be a key of STACK_START_EVENTS_TO_INT_EVENTS. A missing or
     * null key makes get return null, and intValue() then throws NullPointerException.
     */
    public List<StackToStart> getStackStartersForEvent(int _eventType) {
        List<StackToStart> loopStackStarterList = new ArrayList<>();
        StackToStart loopStackStarter = null;

        for (int i = 0; i < listOfStacksToStart.size(); i++) {
            loopStackStarter = listOfStacksToStart.get(i);
            if (STACK_START_EVENTS_TO_INT_EVENTS.get(loopStackStarter.getStackStartEvent()).intValue() == _eventType)
                loopStackStarterList.add(loopStackStarter);
        }

        return loopStackStarterList;
    }

    /**
     * Collects the distinct event types of all configured stacks to start.
     */
    private int[] searchEventsToCall() {
        // Stacks with a null or empty event are skipped, and contains() keeps only the first
        // occurrence of each code. For example, events START, DOCUMENT, START give [0, 2]. A null
        // or empty list gives an empty array.
        List<Integer> loopEventsToCall = new ArrayList<>();
        StackToStart loopStackStarter = null;
        String loopStackStartEvent = null;
        Integer loopInt = null;
        int[] returnEventsToCall = null;

        if (listOfStacksToStart != null && listOfStacksToStart.size() > 0) {
            for (int i = 0; i < listOfStacksToStart.size(); i++) {
                loopStackStarter = listOfStacksToStart.get(i);
                loopStackStartEvent = loopStackStarter.getStackStartEvent();
                if (loopStackStartEvent != null && !loopStackStartEvent.equals("")) {
                    loopInt = STACK_START_EVENTS_TO_INT_EVENTS.get(loopStackStartEvent);
                    // A non-empty string missing from the map adds null here, and that null throws
                    // NullPointerException when it is unboxed in the copy loop below.
                    if (!loopEventsToCall.contains(loopInt))
                        loopEventsToCall.add(loopInt);
                }
            }
        }

        returnEventsToCall = new int[loopEventsToCall.size()];
        for (int i = 0; i < loopEventsToCall.size(); i++)
            returnEventsToCall[i] = loopEventsToCall.get(i).intValue();

        return returnEventsToCall;
    }

    public void setListOfStacksToStart(List<StackToStart> _listOfStacksToStart) {
        listOfStacksToStart = _listOfStacksToStart;
    }

    public List<StackToStart> getListOfStacksToStart() {
        return listOfStacksToStart;
    }

    @Override
    public int[] getEventsToCall() {
        // Computed on the first call only, and later setListOfStacksToStart calls do not reset the
        // cache. An empty result is still a non-null array, so it is kept too.
        if (eventsToCall == null)
            eventsToCall = searchEventsToCall();
        return eventsToCall;
    }

    /**
     * This method and getCanRunParallel both return a fixed false and read no state.
     */
    public boolean getCallForErrorDocuments() {
        return false;
    }

    public boolean getCanRunParallel() {
        return false;
    }

    public Collection<String> getGroupNamesForGroupStartEvents() {
        List<String> groupNames = new ArrayList<>();
        for (StackToStart stackToStart : listOfStacksToStart) {
            // Unknown or null event strings give null here and are skipped rather than throwing.
            // Duplicate group names are kept, since the result is a List.
            Integer eventType = STACK_START_EVENTS_TO_INT_EVENTS.get(stackToStart.getStackStartEvent());
            if (eventType != null && StackEvent.isGroupStartEvent(eventType) && stackToStart.getGroupName() != null) {
                groupNames.add(stackToStart.getGroupName());
            }
        }
        return groupNames;
    }

    public Collection<String> getGroupNamesForGroupEndEvents() {
        List<String> groupNames = new ArrayList<>();
        for (StackToStart stackToStart : listOfStacksToStart) {
            // Same walk as getGroupNamesForGroupStartEvents, but StackEvent.isGroupEndEvent
            // selects the entries, and stacks with a null group name are left out.
            Integer eventType = STACK_START_EVENTS_TO_INT_EVENTS.get(stackToStart.getStackStartEvent());
            if (eventType != null && StackEvent.isGroupEndEvent(eventType) && stackToStart.getGroupName() != null) {
                groupNames.add(stackToStart.getGroupName());
            }
        }
        return groupNames;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
