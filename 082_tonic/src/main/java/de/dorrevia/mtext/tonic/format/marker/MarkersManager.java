/*
 * Collects marker commands and marker references during a formatting pass, then resolves each
 * reference to content. Markers are indexed in a two-level map, from scope to scope instance id to
 * MarkersGroup. Markers registered through ScopeInstanceIdRecords are also kept in a flat list
 * used for LOOP lookups. References are queued as pending, so resolveMarkers must run after
 * registration. It finds the matching markers, lets the reference's RetrieveCommandsStrategy build
 * line commands, and adds an automatic hyperlink when requested. cleanup empties the collected
 * state for the next pass.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInfo;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages markers within current formatting process.
 * Used to collect and register markers, resolve markers to contents.
 *
 */
public class MarkersManager {

    /**
     * References awaiting resolution, kept in registration order, which is the order in which
     * resolveMarkers processes them.
     */
    private final List<MarkerRefCommand> mPendingMarkers;

    /**
     * Index from scope to instance id to group, searched for every reference whose scope is not
     * LOOP.
     */
    private ScopesRegister mScopesRegister;

    /**
     * Markers added through ScopeInstanceIdRecords. LOOP resolution scans this list in
     * registration order instead of using the scope index.
     */
    private List<MarkerCommand> mMarkers;

    /**
     * Counter for generated hyperlink destination ids. It is incremented before use, so the first
     * generated id ends in ".1", and cleanup does not reset it.
     */
    private int mAutoHyperlinkUniqueId;

    public MarkersManager() {
        mPendingMarkers = new ArrayList<>();
        mScopesRegister = new ScopesRegister();
        mMarkers = new ArrayList<>();
    }

    /**
     * Every reference is queued. Non-LOOP references are also placed into the group for their own
     * instance id, so they sit among the markers in registration order. A null instance id raises
     * a FormatterException.
     */
    public void registerMarkerRef(final MarkerRefCommand markerRefCommand) throws FormatterException {
        mPendingMarkers.add(markerRefCommand);
        if (!MarkerScope.LOOP.equals(markerRefCommand.getMarker().getScope())) {
            // for LOOP markers are collected by registerMarker(ScopeInstanceIdRecords)
            registerMarker(markerRefCommand, markerRefCommand.getScopeInstanceId());
        }
    }

    /**
     * Undoes registerMarkerRef. Inside the group, the reference is matched by identity.
     */
    public void removeMarkerRef(final MarkerRefCommand markerRefCommand) {
        mPendingMarkers.remove(markerRefCommand);
        removeMarker(markerRefCommand, markerRefCommand.getScopeInstanceId());
    }

    /**
     * The command enters the flat list once, but enters the index once for each instance id in the
     * records, so one marker can belong to several groups.
     */
    public void registerMarker(ScopeInstanceIdRecords scopeInstanceRecords) throws FormatterException {
        Command<?> markerCommand = scopeInstanceRecords.getMarkerCommand();
        mMarkers.add((MarkerCommand) markerCommand);
        Iterator<ScopeInstanceId> iterator = scopeInstanceRecords.iterator();
        while (iterator.hasNext()) {
            registerMarker(markerCommand, iterator.next());
        }
    }

    /**
     * The scope register and the group are created on first use. Duplicates are not checked, so
     * registering the same command twice stores it twice.
     */
    public void registerMarker(Command<?> markerCommand, ScopeInstanceId scopeInstanceId) throws FormatterException {
        if (scopeInstanceId == null) {
            throw new FormatterException("Missed ScopeGroupId for " + markerCommand);
        }
        MarkerScope scope = scopeInstanceId.getScope();
        MarkersGroupRegister scopeGroups = mScopesRegister.get(scope);
        if (scopeGroups == null) {
            scopeGroups = new MarkersGroupRegister();
            mScopesRegister.put(scope, scopeGroups);
        }
        MarkersGroup lastGroup = scopeGroups.get(scopeInstanceId);
        if (lastGroup == null) {
            lastGroup = new MarkersGroup(scopeInstanceId);
            scopeGroups.put(scopeInstanceId, lastGroup);
        }
        lastGroup.addMarker(markerCommand);
    }

    /**
     * Mirrors registerMarker(records): the command is removed from each of its groups and then
     * from the flat list, where List.remove drops the first equal entry.
     */
    public void removeMarker(ScopeInstanceIdRecords markerRecords) {
        Iterator<ScopeInstanceId> scopeGroupIterator = markerRecords.iterator();
        while (scopeGroupIterator.hasNext()) {
            ScopeInstanceId scopeGroupId = scopeGroupIterator.next();
            removeMarker(markerRecords.getMarkerCommand(), scopeGroupId);
        }
        mMarkers.remove(markerRecords.getMarkerCommand());
    }

    /**
     * A null id is ignored. Only the first identical entry is removed, and breaking right after
     * the remove keeps the for-each iterator from throwing ConcurrentModificationException.
     */
    private void removeMarker(final Command<?> markerCommand, ScopeInstanceId scopeInstanceId) {
        if (scopeInstanceId != null) {
            MarkerScope scope = scopeInstanceId.getScope();
            MarkersGroupRegister markersGroupRegister = mScopesRegister.get(scope);
            MarkersGroup markerGroup = markersGroupRegister.get(scopeInstanceId);
            if (markerGroup != null) {
                List<Command<?>> markers = markerGroup.getMarkers();
                // the marker is looked up by identity
                for (Command<?> contentMarker : markers) {
                    if (contentMarker == markerCommand) {
                        markers.remove(contentMarker);
                        break;
                    }
                }
            }
        }
    }

    /**
     * References are resolved in order. A CommandLoadException for one reference goes to the
     * global handler and does not stop the rest. The pending list itself is not cleared here.
     */
    public void resolveMarkers() {
        Iterator<MarkerRefCommand> pendingMarkerRefs = mPendingMarkers.iterator();
        while (pendingMarkerRefs.hasNext()) {
            MarkerRefCommand pendingMarker = pendingMarkerRefs.next();
            try {
                updateMarkerContent(pendingMarker);
            } catch (CommandLoadException e) {
                CommandLoadException.globalHandler(e);
            } finally {
                // flush marker text, also when resolving failed
                pendingMarker.flushMarkerText();
            }
        }
    }

    /**
     * Clears references, the scope index and the flat list. The hyperlink counter is kept.
     */
    public void cleanup() {
        mPendingMarkers.clear();
        mScopesRegister.clear();
        mMarkers.clear();
    }

    /**
     * A reference without a scope tries each registered scope in HashMap key order, and the first
     * scope that resolves wins. If nothing resolves, the reference is marked unresolved and an
     * exception naming the marker is thrown.
     */
    private void updateMarkerContent(final MarkerRefCommand pendingCommand) throws CommandLoadException {
        MarkerScope scope = pendingCommand.getMarker().getScope();
        boolean found = false;
        if (scope == null) {
            // search in all scopes
            Set<MarkerScope> scopeKeys = mScopesRegister.keySet();
            for (MarkerScope markerScope : scopeKeys) {
                found = resolveContentForScope(markerScope, pendingCommand);
                if (found) {
                    break;
                }
            }
        } else {
            found = resolveContentForScope(scope, pendingCommand);
        }

        if (!found) {
            pendingCommand.setUnresolved();
            throw new CommandLoadException(pendingCommand, FormatterMessagesService.Instance
                    .get().markerNotFound(pendingCommand.getMarker().getName()));
        }
    }

    /**
     * Returns true once commands have been loaded. For LOOP, matching runs against the preresolved
     * infos of the nearest part instance that carries a marker, and each info is used at most
     * once. For example, with infos A and B and commands c1 and c2 matching A and c3 matching B,
     * the result is c1 then c3. Other scopes search the group registered under the reference's own
     * instance id.
     */
    private boolean resolveContentForScope(MarkerScope scope, MarkerRefCommand pendingCommand) throws CommandLoadException {
        MarkersGroup relevantGroup = null;
        if (MarkerScope.LOOP.equals(scope)) {
            List<MarkerCommand> loopMarkerCommands = new ArrayList<>();
            // preresolved markers are taken from the nearest part instance carrying a marker
            AbstractPartInstance markerRefInstance = pendingCommand.getContext()
                    .getSpanContext().getCurrentInstance();
            AbstractPartInstance markerInstance = getNearestMarkerInstance(markerRefInstance);
            List<MarkerInfo> preresolvedMarkers = pendingCommand.getMarker().getPreresolvedMarkers(markerInstance);
            if (Utils.isNotEmpty(preresolvedMarkers)) {
                // each preresolved marker is matched at most once
                HashSet<MarkerInfo> _notShownMarkers = new HashSet<>();
                for (MarkerCommand markerCommand : mMarkers) {
                    AbstractPartInstance commandInstance = markerCommand.getContext().getSpanContext().getCurrentInstance();
                    Marker markerCommandMarker = markerCommand.getMarker();
                    for (MarkerInfo markerInfo : preresolvedMarkers) {
                        if (markerInfo.is(markerCommandMarker, commandInstance) && !_notShownMarkers.contains(markerInfo)) {
                            _notShownMarkers.add(markerInfo);
                            loopMarkerCommands.add(markerCommand);
                        }
                    }
                }
                if ( Utils.isNotEmpty(loopMarkerCommands) ) {
                    loadMarkerCommands(pendingCommand, loopMarkerCommands.toArray(new MarkerCommand[loopMarkerCommands.size()]));
                    return true;
                }
            }
        } else {
            MarkersGroupRegister scopeGroupRegister = mScopesRegister.get(scope);
            if (scopeGroupRegister != null) {
                ScopeInstanceId pendingScopeItem = pendingCommand.getScopeInstanceId();
                relevantGroup = scopeGroupRegister.get(pendingScopeItem);
            }
            if (relevantGroup != null) {
                MarkerCommand[] markerCommands = findMarker(pendingCommand, relevantGroup);
                if (markerCommands != null && markerCommands.length > 0) {
                    loadMarkerCommands(pendingCommand, markerCommands);
                    return true;
                }
            }
        }
        // On failure the string value is reset to null. In the all-scopes loop this happens once
        // for each scope tried.
        pendingCommand.updateStringValue(null);
        return false;
    }

    /**
     * Walks up the parents while they are part instances and returns the first one with a marker.
     * It returns null when the chain leaves part instances; a null start fails instanceof, so it
     * also returns null.
     */
    private AbstractPartInstance getNearestMarkerInstance(AbstractPartInstance markerRefInstance) {
        Object markerRefParent = markerRefInstance;
        while (markerRefParent instanceof AbstractPartInstance) {
            AbstractPartInstance abstractPartInstance = (AbstractPartInstance)markerRefParent;
            if (abstractPartInstance.getMarker() != null){
                return abstractPartInstance;
            } else {
                markerRefParent = ((Element)markerRefParent).getParent();
            }
        }
        return null;
    }

    /**
     * Maps the occurrence to a search strategy over the group's list. LAST and the first-marker
     * default match by name only, while the others receive the whole reference.
     */
    MarkerCommand[] findMarker(MarkerRefCommand pendingMarker, MarkersGroup scopeGroup) {
        SearchStrategy<MarkerCommand> strategy = null;
        List<Command<?>> markers = scopeGroup.getMarkers();
        MarkerOccurrence occurrence = pendingMarker.getMarker().getOccurrence();
        if (occurrence != null) {
            switch (occurrence) {
                case NEXT :
                    strategy = new NextMarkerSearchStrategy(markers, pendingMarker);
                    break;
                case PREVIOUS :
                    strategy = new PreviousMarkerSearchStrategy(markers, pendingMarker);
                    break;
                case LAST :
                    strategy = new LastMarkerSearchStrategy(markers, pendingMarker.getMarker().getName());
                    break;
                case ALL :
                    strategy = new AllMarkerSearchStrategy(markers, pendingMarker);
                    break;
                case ALL_BEFORE :
                    strategy = new AllBeforeMarkerSearchStrategy(markers, pendingMarker);
                    break;
                default :
                    strategy = new FirstMarkerSearchStrategy(markers, pendingMarker.getMarker().getName());
                    break;
            }
        }
        // strategy is still null only when the reference has no occurrence.
        if (strategy == null) {
            // no occurrence given: search the first marker
            strategy = new FirstMarkerSearchStrategy(markers, pendingMarker.getMarker().getName());
        }
        return strategy.search();
    }


    /**
     * Without a commands strategy, an empty command list is still included. Load failures are
     * logged as warnings and rethrown, to reach the handler in resolveMarkers.
     */
    private void loadMarkerCommands(MarkerRefCommand pendingCommand,
                                    MarkerCommand[] retrievedMarkerComands) throws CommandLoadException {
        CommandList retrievedCommands = new CommandList();
        final RetrieveCommandsStrategy commandsStrategy = pendingCommand.getCommandsStrategy();
        if (commandsStrategy != null) {
            try {
                CommandList.LineCommandCollection loadCommands = commandsStrategy.loadCommands(retrievedMarkerComands, pendingCommand);
                applyAutomaticHyperlink(retrievedMarkerComands, pendingCommand.getMarker(), loadCommands);
                retrievedCommands.addAll(loadCommands);
            } catch (CommandLoadException e) {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
                throw e;
            }
        }
        pendingCommand.includeMarkerCommands(retrievedCommands);
    }

    /**
     * Runs only when a hyperlink is requested and markers were found. The first SpanView on each
     * marker's line gets an identifier: an existing one is reused, otherwise it is named
     * name.counter. For example, marker "chapter" with the counter at 2 gets "chapter.3". The link
     * targets the last marker whose line has a span.
     */
    void applyAutomaticHyperlink(MarkerCommand[] retrievedMarkerCommands, AbstractMarkerRef markerRef, CommandList.LineCommandCollection result) {
        if (markerRef.isProduceHyperlink() && retrievedMarkerCommands.length > 0) {
            // determines destination on retrieved marker
            String id = null;
            for (MarkerCommand cmd : retrievedMarkerCommands) {
                LineView line = cmd.getOccurredOnLine();
                for (int i = 0; i < line.getChildCount(); i++) {
                    ParentedView child = line.getChild(i);
                    if (child instanceof SpanView) {
                        id = child.getProperty(MetadataProperties.IDENTIFIER);
                        if (id == null) {
                            // new hyperlink destination must be set
                            ++mAutoHyperlinkUniqueId;
                            id = markerRef.getName() + "." + mAutoHyperlinkUniqueId;
                            child.setProperty(MetadataProperties.IDENTIFIER, id);
                        }
                        break;
                    }
                }
            }
            if (id != null) {
                // Only items that are AbstractLineCommand receive the "#id" link; other
                // contributions are skipped.
                String hyperlink = "#" + id;
                // mark all line commands for hyperlink
                for (AbstractLineContributionCommand item : result) {
                    if (item instanceof AbstractLineCommand) {
                        ((AbstractLineCommand) item).setAutomaticHyperlink(hyperlink);
                    }
                }
            }
        }
    }


    /**
     * Named map types for the two levels of the marker index.
     */
    static class ScopesRegister extends HashMap<MarkerScope, MarkersGroupRegister> {

    }

    static class MarkersGroupRegister extends HashMap<ScopeInstanceId, MarkersGroup> {

    }

    /**
     * Ordered list wrapper. Its protected constructor allows instantiation only from subclasses or
     * this package.
     */
    public static class Register<T> {

        private final List<T> mElements;

        protected Register() {
            mElements = new ArrayList<>();
        }

        public Iterator<T> iterator() {
            return mElements.iterator();
        }

        public void add(T element) {
            mElements.add(element);
        }

        public boolean isEmpty() {
            return mElements.isEmpty();
        }

        /**
         * Requires a non-empty register. When empty, index -1 makes List.get throw
         * IndexOutOfBoundsException, so check isEmpty first.
         */
        public T getLast() {
            int lastIndex = mElements.size() - 1;
            return mElements.get(lastIndex);
        }

        public boolean contains(T marker) {
            return mElements.contains(marker);
        }

        public void clear() {
            mElements.clear();
        }

    }

}
