package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Die Klasse liest die GroupConfigurations aus. Ihre Inhalte werden von den Aufrufenden
 * Objekten zusätzlich benötigt. Sie soll die verwendeten Group-Methoden zusammenfassen.
 * Diese Implementation enthält auch parallelisierungsspezifische Informationen.
 */
public class StackValidatorGroupManager {

    protected Stack stack;

    /* =================================================== membervariables =================================================== */

    // Liste, die Gruppennamen enthält. Sie sind nach 
    // der Reihenfolge der Sortierparameter abgelegt.
    private List<String> groups = new ArrayList<String>();

    /**
     * Keyed by group name. Groups that share a name overwrite each other, and the last one wins.
     */
    private Map<String, Boolean> groupParallelisationCapabilities = new HashMap<String, Boolean>();

    /* =================================================== constructor =================================================== */

    /**
     * Bereitet eine Prüfung des übergebenen <code>Stack</code> vor, indem
     * dessen Gruppen in dieses Objekt "eingelesen" und die Eventlisten aufgebaut werden.
     *
     * @param stack
     */
    public StackValidatorGroupManager(Stack stack) {
        this.stack = stack;
        // The group list must be filled before the event list is built, and the event list before
        // the four event sets, because each of these steps reads the result of the one before.
        StackValidatorGroupManager.orderGroupNamesBySortParameters(stack, groups);
        setGroupsParallelizatitionCapabilities();
        createEventListWithGroups();
        createEventsBeforePass();
        createEventsCas();
        createEventsAfterPass();
        createPassEvents();
    }

    /*
     * =================================================== methods ===================================================
     */

    /**
     * Erzeugt die Liste <code>groups</code>. An den Stellen der Liste, die logisch
     * von einem Sortierparameter abhängen, wird die Liste um die Gruppe erweitert.
     * Auf diese Weise hat die Liste ein übereinstimmendes Sortierungsverhalten mit der
     * Liste der Sortier-Parameter.
     * 
     * @param stack
     * @param groups
     */
    public static void orderGroupNamesBySortParameters(Stack stack, List<String> groups) {
        if (stack.getSortParameters() == null) {
            // Ohne Sortier-Spalten kann die Sortierung die Gruppenbildung nicht beeinflussen
            return;
        }

        // Iteriere über alle SortParameter, um sie mit den Gruppen zu verknüpfen.
        for (SortParameter sortParameter : stack.getSortParameters()) {
            // Durchsuche alle Gruppen nach solchen, die dieses Sortier-Kriterium als Grund für Gruppenwechsel haben
            for (GroupingExtensionConfiguration group : stack.getGroups()) {
                // Groups without a change-causing sort parameter, or with one that matches no sort
                // parameter, are never added. Matching ignores case. If two sort parameters share
                // a name, the group is added twice.
                if (group.getGroupChangeCausingSortParameterName() != null
                        && group.getGroupChangeCausingSortParameterName().equalsIgnoreCase(sortParameter.getName())) {
                    // Die Gruppe wird an dieser Stelle der Liste eingefügt.
                    groups.add(group.getGroupName());
                }
            }
        }
    }

    /**
     * Bestimmt für jede Gruppe, ob sie parallelisiert verarbeitet werden darf.
     * Ab der ersten Gruppe, die in einem Pstack verarbeitet werden muss,
     * dürfen diese und alle weiteren Gruppen nicht parallelisiert verarbeitet werden.
     */
    private void setGroupsParallelizatitionCapabilities() {
        // Once a group has to be processed in one Pstack, it and every later group in the order of
        // stack.getGroups() are non-parallel. For example, A (parallel), B (one Pstack), C
        // (parallel) gives true, false, false.
        boolean nonParallelGroupFound = false;
        for (GroupingExtensionConfiguration group : stack.getGroups()) {
            boolean groupCanBeProcessesParallel = !group.isProcessInOnePstack();
            if (!groupCanBeProcessesParallel) {
                nonParallelGroupFound = true;
            }
            if (nonParallelGroupFound) {
                groupCanBeProcessesParallel = false;
            }

            // Without active parallelisation (at most one parallel stack, or document collections
            // not processed in parallel) every group is marked non-parallel, whatever its own
            // setting.
            if (stack.getMaxParallelStacks() <= 1 || !stack.isProcessDocCollectionParallel()) {
                // Es ist keine Parallelisierung aktiv.
                // Damit kann auch keine Gruppe parallelisiert ausgeführt werden.
                groupCanBeProcessesParallel = false;
            }

            groupParallelisationCapabilities.put(group.getGroupName(), groupCanBeProcessesParallel);
        }
    }

    /**
     * 
     * @return Die Liste der konfigurierten GroupName für diese Instanz
     */
    List<String> getGroupNames() {
        return groups;
    }

    /**
     * Hat zurück, ob die angegebene Gruppe parallel verarbeitet werden darf.
     * 
     * @param groupName
     * @return
     */
    public boolean isGroupProcessedParallel(String groupName) {
        // The group name must be a key of the map, that is a group name from stack.getGroups(). An
        // unknown name yields null, and unboxing it throws a NullPointerException.
        return groupParallelisationCapabilities.get(groupName);
    }

    //-------------------------

    /**
     * Diese Liste enthält die Events in der Reihenfolge, in der sie eintreten können.
     * Gruppenzugehörige Events sind mit den Namen der Gruppen markiert, zu denen sie gehören.
     */
    private List<StackEvent> eventsWithGroups = new ArrayList<StackEvent>();

    /**
     * Enthält alle Events vor dem Pass.
     */
    private Set<StackEvent> eventsBeforePass = new HashSet<StackEvent>();

    /**
     * Enthält alle Events, die CAS beeinflussen.
     */
    private Set<StackEvent> eventsCas = new HashSet<StackEvent>();

    /**
     * Enthält alle Events nach dem Pass.
     */
    private Set<StackEvent> eventsAfterPass = new HashSet<StackEvent>();

    /**
     * Enthält alle Events im Pass.
     */
    private Set<StackEvent> eventsInPass = new HashSet<StackEvent>();

    /**
     * @return Diese enthält alle Events in der Reihenfolge, in der sie eintreten können.
     * 
     */
    List<StackEvent> getAllEventsWithGroups() {
        return eventsWithGroups;
    }

    private void createEventListWithGroups() {
        eventsWithGroups.add(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
        eventsWithGroups.add(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
        eventsWithGroups.add(StackEvent.EVENT_TYPE_START);
        eventsWithGroups.add(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
        // Gruppen-Start-Events (Typ 7)
        for (String group : groups) {
            // With groups G1 and G2 the list reads ..., COLLECTION_START, start G1, start G2,
            // DOCUMENT, end G2, end G1, COLLECTION_END, ...
            eventsWithGroups.add(new StackEvent(7, group));
        }
        eventsWithGroups.add(StackEvent.EVENT_TYPE_DOCUMENT);
        // Gruppen-End-Events (Typ 8) in umgekehrter Reihenfolge, 
        // damit die zuletzt begonnene Gruppe als erste endet.
        for (int i = groups.size() - 1; i >= 0; i--) {
            eventsWithGroups.add(new StackEvent(8, groups.get(i)));
        }
        eventsWithGroups.add(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
        eventsWithGroups.add(StackEvent.EVENT_TYPE_END);
        eventsWithGroups.add(StackEvent.EVENT_TYPE_FINAL_END);
    }

    private void createEventsBeforePass() {
        // With the fixed order of the event list this yields only BEFORE_DOCUMENT_SELECT.
        eventsBeforePass.addAll(getEventsBeforeEvent(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS));
    }

    private void createEventsCas() {
        // CALCULATE_ADDITIONAL_SHEETS appears only once in the list, so the set holds exactly that
        // event.
        for (StackEvent event : eventsWithGroups) {
            if (event.equals(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS)) {
                eventsCas.add(event);
                continue;
            }
        }
    }

    private void createEventsAfterPass() {
        // With the fixed order of the event list this yields only FINAL_END.
        eventsAfterPass.addAll(getEventsAfterEvent(StackEvent.EVENT_TYPE_END));
    }

    private void createPassEvents() {
        //Erzeuge eine Liste, die ab dem Event Start bis vor das Event FinalEnd reicht,
        //und definiere die enthaltenen Events als PassEvents
        boolean inPass = false;
        // START and END belong to the pass, FINAL_END does not. The events before START are left
        // out as well.
        for (int i = 0; i < eventsWithGroups.size(); i++) {
            StackEvent event = eventsWithGroups.get(i);
            if (!inPass) {
                if (event.equals(StackEvent.EVENT_TYPE_START)) {
                    inPass = true;
                    eventsInPass.add(event);
                }
                //Ab EVENT_TYPE_START geht es weiter. Alle anderen werden übersprungen
                continue;
            } else {
                if (event.equals(StackEvent.EVENT_TYPE_FINAL_END)) {
                    inPass = false;
                    continue;
                }
            }
            //Sofern wir weder davor noch dahinter sind, ist das Event im Pass enthalten und wird der entsprechenden Menge hinzugefügt.
            eventsInPass.add(event);
        }
    }

    /**
     * @return Enthält alle Events vor dem Pass.
     */
    Set<StackEvent> getEventsBeforePass() {
        return eventsBeforePass;
    }

    /**
     * @return Enthält alle Events die CAS beeinflussen.
     */
    Set<StackEvent> getEventsCas() {
        return eventsCas;
    }

    /**
     * @return Enthält alle Events nach dem Pass.
     */
    Set<StackEvent> getEventsAfterPass() {
        return eventsAfterPass;
    }

    /**
     * @return Enthält alle Events im Pass.
     */
    Set<StackEvent> getPassEvents() {
        return eventsInPass;
    }

    /**
     * Hat die gruppenzugehörigen Events sowie die übergebenen Events zurück,
     * die auf groupEvent folgen.
     * 
     * @param groupEvent muss ein Gruppenevent sein.
     * @param events die aufgeführten Events müssen für sich gesehen einmalig sein.
     * @return die resultierende Liste muss für sich einmalig sein.
     */
    List<StackEvent> getEventsWithGroupsAfterGroup(StackEvent groupEvent, StackEvent... events) {
        List<StackEvent> eventsToFilter = Arrays.asList(events);
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        // Throws IllegalArgumentException if groupEvent is not in the list. For start G1 with
        // COLLECTION_END and END the result is start G2, end G2, end G1, COLLECTION_END, END.
        for (int i = 1 + getIndexOfEventInEventListWithGroups(groupEvent); i < eventsWithGroups.size(); i++) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            if (eventOfListWithGroups.isGroupEvent() || eventsToFilter.contains(eventOfListWithGroups)) {
                eventsToReturn.add(eventOfListWithGroups);
            }
        }
        return eventsToReturn;
    }

    /**
     * @param groupEvent muss ein Gruppenevent sein.
     * @param events die aufgeführten Events müssen für sich gesehen einmalig sein.
     * @return die resultierende Liste muss für sich einmalig sein.
     */
    List<StackEvent> getEventsWithGroupsBeforeGroup(StackEvent groupEvent, StackEvent... events) {
        List<StackEvent> eventsToFilter = Arrays.asList(events);
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        // Unlike the "after" variant, a groupEvent that is not in the list throws nothing. In that
        // case the whole list is scanned.
        for (StackEvent eventOfListWithGroups : eventsWithGroups) {
            if (eventOfListWithGroups.equals(groupEvent)) {
                break;
            }
            if (eventOfListWithGroups.isGroupEvent() || eventsToFilter.contains(eventOfListWithGroups)) {
                eventsToReturn.add(eventOfListWithGroups);
            }
        }
        return eventsToReturn;
    }

    /**
     * Hat alle Groupstarts zurück, die unmittelbar auf ein bestimmtes Event folgen.
     * @param event ein beliebiges Event.
     * @return
     */
    List<StackEvent> getGroupStartEventsAfterEvent(StackEvent event) {
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        int i = getIndexOfEventInEventListWithGroups(event);
        //Ab dem nächsten Event sammeln, bis ein Event kein Gruppenstart ist.
        i++;
        // Collection stops at the first event that is not a group start. After DOCUMENT the result
        // is therefore empty, because a group end follows it.
        for (; i < eventsWithGroups.size(); i++) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            if (StackEvent.isGroupStartEvent(eventOfListWithGroups.getEventType())) {
                eventsToReturn.add(eventOfListWithGroups);
            } else {
                return eventsToReturn;
            }
        }
        return eventsToReturn;
    }

    /**
     * Hat alle Events, die auf ein bestimmtes Event folgen können, zurück.
     * @param event ein beliebiges Event.
     * @return
     */
    List<StackEvent> getEventsAfterEvent(StackEvent event) {
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        int i = getIndexOfEventInEventListWithGroups(event);
        i++;
        for (; i < eventsWithGroups.size(); i++) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            eventsToReturn.add(eventOfListWithGroups);
        }
        return eventsToReturn;
    }

    /**
     * Hat alle Events, die vor einem bestimmten Event auftreten können, in umgekehrter Reihenfolge zurück.
     * @param event ein beliebiges Event.
     * @return
     */
    List<StackEvent> getEventsBeforeEvent(StackEvent event) {
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        int i = getIndexOfEventInEventListWithGroups(event);
        i--;
        // The nearest event comes first, so the order is the reverse of the event list.
        for (; i >= 0; i--) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            eventsToReturn.add(eventOfListWithGroups);
        }
        return eventsToReturn;
    }

    /**
     * Hat alle Gruppen-End-Events zurück, die unmittelbar auf ein bestimmtes Event folgen.
     * @param event ein beliebiges Event.
     * @return
     */
    List<StackEvent> getGroupEndEventsAfterEvent(StackEvent event) {
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        int i = getIndexOfEventInEventListWithGroups(event);
        //Ab dem nächsten Event sammeln, bis ein Event kein Gruppenende ist.
        i++;
        for (; i < eventsWithGroups.size(); i++) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            if (StackEvent.isGroupEndEvent(eventOfListWithGroups.getEventType())) {
                eventsToReturn.add(eventOfListWithGroups);
            } else {
                return eventsToReturn;
            }
        }
        return eventsToReturn;
    }

    /**
     * @param events die aufgeführten Events müssen für sich gesehen einmalig sein.
     * @return die resultierende Liste muss für sich einmalig sein.
     */
    List<StackEvent> getEventsWithGroupStarts(StackEvent... events) {
        List<StackEvent> eventsToFilter = Arrays.asList(events);
        // Without groups the arguments come back as a fixed-size list in their own order.
        // Otherwise the order follows the event list, and arguments missing from it are dropped.
        if (groups.size() == 0) {
            return eventsToFilter;
        }
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        for (StackEvent eventOfListWithGroups : eventsWithGroups) {
            // Because && binds tighter than ||, this keeps group starts of type 7 plus every
            // listed event.
            if (eventOfListWithGroups.isGroupEvent() && eventOfListWithGroups.getEventType() == 7
                    || eventsToFilter.contains(eventOfListWithGroups)) {
                eventsToReturn.add(eventOfListWithGroups);
            }
        }
        return eventsToReturn;
    }

    /**
     * Hat alle Gruppen-End-Events zurück, die es gibt.
     * Ihre Reihenfolge entspricht gleichzeitig der Reihenfolge der <code>eventsWithGroups</code>
     * @return
     */
    List<StackEvent> getGroupEndEvents() {
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        for (StackEvent eventOfListWithGroups : eventsWithGroups) {
            if (StackEvent.isGroupEndEvent(eventOfListWithGroups.getEventType())) {
                eventsToReturn.add(eventOfListWithGroups);
            }
        }
        return eventsToReturn;
    }

    /**
     * Hat alle Gruppen-End-Events zurück, die vor dem angegebenen Event liegen.
     * Ihre Reihenfolge entspricht gleichzeitig der Reihenfolge der <code>eventsWithGroups</code>
     * @return
     */
    List<StackEvent> getGroupEndEventsBeforeEvent(StackEvent event) {
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        // If the event is not in the list, all group end events are returned.
        for (StackEvent eventOfListWithGroups : eventsWithGroups) {
            if (eventOfListWithGroups.equals(event)) {
                break;
            }
            if (StackEvent.isGroupEndEvent(eventOfListWithGroups.getEventType())) {
                eventsToReturn.add(eventOfListWithGroups);
            }
        }
        return eventsToReturn;
    }

    /**
     * Hat alle userEvents zurück, optional ergänzt durch die gruppenzugehörigen Events.
     * Die Reihenfolge der ergänzten Liste entspricht gleichzeitig der Reihenfolge der <code>eventsWithGroups</code>
     * @param events die aufgeführten Events müssen für sich gesehen einmalig sein.
     * @return die resultierende Liste muss für sich einmalig sein.
     */
    List<StackEvent> getEventsWithGroups(StackEvent... events) {
        // Leading null entries are dropped one by one through the recursion. An empty array, or
        // one holding only nulls, ends in an ArrayIndexOutOfBoundsException.
        if (events[0] == null) {
            //Leeres erstes Event wird herausgefiltert.
            return getEventsWithGroups(Arrays.copyOfRange(events, 1, events.length));
        }
        List<StackEvent> eventsToFilter = Arrays.asList(events);
        // Without groups the arguments come back unchanged and in their own order.
        if (groups.size() == 0) {
            return eventsToFilter;
        }
        List<StackEvent> eventsToReturn = new ArrayList<StackEvent>();
        StackEvent firstEvent = events[0];
        // The scan starts at the first argument, so listed events that come earlier in the event
        // list are dropped.
        for (int i = getIndexOfEventInEventListWithGroups(firstEvent); i < eventsWithGroups.size(); i++) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            if (eventOfListWithGroups.isGroupEvent() || eventsToFilter.contains(eventOfListWithGroups)) {
                eventsToReturn.add(eventOfListWithGroups);
            }
        }
        return eventsToReturn;
    }

    /**
     * @param event
     * @return Die Position des Events in der Eventliste
     * @throws IllegalArgumentException Falls das Event in der Liste nicht vorhanden ist.
     */
    private int getIndexOfEventInEventListWithGroups(StackEvent event) throws IllegalArgumentException {
        //Ermitteln des Index des übergebenen Events
        for (int i = 0; i < eventsWithGroups.size(); i++) {
            StackEvent eventOfListWithGroups = eventsWithGroups.get(i);
            // The first match by equals wins. If nothing matches, IllegalArgumentException is
            // thrown.
            if (eventOfListWithGroups.equals(event)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Event " + event + " not found in event list with groups " + eventsWithGroups + ".");
    }

    /**
     * @return Das erste in den Events enthaltene Gruppen-Start-Event
     */
    StackEvent getFirstGroupStartEventOrNull() {
        for (StackEvent event : eventsWithGroups) {
            // Returns null when no group was ordered in, since there is then no event of type 7.
            if (event.getEventType() == 7) {
                return event;
            }
        }
        return null;
    }

    /**
     * @return Das erste in den Events enthaltene Gruppen-End-Event
     */
    StackEvent getFirstGroupEndEventOrNull() {
        for (StackEvent event : eventsWithGroups) {
            // Returns null when no group was ordered in, since there is then no event of type 8.
            if (event.getEventType() == 8) {
                return event;
            }
        }
        return null;
    }

    /**
     * Hilfs-Main zum Ausprobieren der Eventlisten.
     * Siehe auch Methode getEventsWithGroupsAfterGroup
     * @param args
     */
    public static void main(String[] args) {
        Stack stack = new Stack();
        GroupingExtensionConfiguration g = new GroupingExtensionConfiguration();
        g.setGroupName("G1");
        stack.getGroups().add(g);
        g = new GroupingExtensionConfiguration();
        g.setGroupName("G2");
        stack.getGroups().add(g);
        new StackValidatorGroupManager(stack).testgetEventsWithGroups();
    }

    /**  
     * Schnellcheck der zur Verfügung stehenden Eventlisten
     */
    public void testgetEventsWithGroups() {
        //Parameter setzen:
        eventsWithGroups.clear();
        // The event list is rebuilt with G1 and G2 added to the existing group names. The event
        // sets built in the constructor are not rebuilt.
        groups.add("G1");
        groups.add("G2");
        createEventListWithGroups();
        System.out.println("eventsWithGroups: " + eventsWithGroups);
        List<StackEvent> events = getEventsWithGroupsAfterGroup(new StackEvent(7, groups.get(0)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END);
        System.out.println("events: " + events);
    }

    //------------------------

}
