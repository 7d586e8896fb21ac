/*
 * Collects marker definition commands and marker reference commands during formatting, groups them
 * by scope and scope instance, and later resolves each pending reference into the commands it
 * should show. Registration fills a two-level map (scope, then scope instance id, then group) plus
 * a flat list of definitions. resolveMarkers walks the pending references in order and finds
 * matching definitions. LOOP scope uses preresolved marker info, and other scopes use a search
 * strategy chosen by the reference's occurrence. The matched commands are loaded through the
 * reference's retrieval strategy and can get generated hyperlink targets. References must be
 * registered before resolveMarkers runs, and cleanup empties all collected state.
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

public class MarkersManager {

	/**
	 * References waiting for resolution, in registration order; resolveMarkers leaves them in
	 * place, so only cleanup or removeMarkerRef takes them out.
	 */
	private final List<MarkerRefCommand> mPendingMarkers = new ArrayList<MarkerRefCommand>();
	/**
	 * Scope to (scope instance id to group) map; groups are created lazily by registerMarker.
	 */
	private ScopesRegister mScopesRegister = new ScopesRegister();
	/**
	 * Every registered definition regardless of scope; LOOP-scoped references are matched against
	 * this flat list instead of the scope groups.
	 */
	private List<MarkerCommand> mMarkers = new ArrayList<MarkerCommand>();
	/**
	 * Counter behind generated span identifiers; cleanup does not reset it, so identifiers stay
	 * distinct for the whole life of this manager.
	 */
	private int mAutoHyperlinkUniqueId;

	/**
	 * Non-LOOP references are also put into their own scope group, so a group holds references and
	 * definitions side by side in registration order; a null scope instance id makes
	 * registerMarker throw.
	 */
	public void registerMarkerRef(MarkerRefCommand command) throws FormatterException {
		mPendingMarkers.add(command);
		if (!MarkerScope.LOOP.equals(command.getMarker().getScope())) {
			registerMarker(command, command.getScopeInstanceId());
		}
	}

	/**
	 * The private removeMarker ignores a null scope instance id and a missing register or group,
	 * so removing a LOOP reference that was never grouped does nothing beyond the pending list.
	 */
	public void removeMarkerRef(MarkerRefCommand command) {
		mPendingMarkers.remove(command);
		removeMarker(command, command.getScopeInstanceId());
	}

	/**
	 * The command held by the records must be a MarkerCommand or the cast fails; it goes into the
	 * flat list once and into one group per scope instance id.
	 */
	public void registerMarker(ScopeInstanceIdRecords scopeInstanceRecords) throws FormatterException {
		Command<?> markerCommand = scopeInstanceRecords.getMarkerCommand();
		mMarkers.add((MarkerCommand) markerCommand);
		Iterator<ScopeInstanceId> it = scopeInstanceRecords.iterator();
		while (it.hasNext()) {
			registerMarker(markerCommand, it.next());
		}
	}

	/**
	 * Scope register and group are created on first use, so the only failing input is a null scope
	 * instance id.
	 */
	public void registerMarker(Command<?> marker, ScopeInstanceId scopeInstanceId) throws FormatterException {
		if (scopeInstanceId == null) {
			throw new FormatterException("Missed ScopeGroupId for " + marker);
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
		lastGroup.addMarker(marker);
	}

	public void removeMarker(ScopeInstanceIdRecords markerRecords) {
		Iterator<ScopeInstanceId> it = markerRecords.iterator();
		while (it.hasNext()) {
			ScopeInstanceId scopeGroupId = it.next();
			removeMarker(markerRecords.getMarkerCommand(), scopeGroupId);
		}
		// List.remove drops the first equal entry only, so a definition registered twice stays
		// listed once.
		mMarkers.remove(markerRecords.getMarkerCommand());
	}

	private void removeMarker(Command<?> marker, ScopeInstanceId scopeInstanceId) {
		if (scopeInstanceId != null) {
			MarkerScope scope = scopeInstanceId.getScope();
			MarkersGroupRegister markersGroupRegister = mScopesRegister.get(scope);
			if (markersGroupRegister == null) {
				return;
			}
			MarkersGroup group = markersGroupRegister.get(scopeInstanceId);
			if (group != null) {
				List<Command<?>> markers = group.getMarkers();
				Iterator<Command<?>> it = markers.iterator();
				while (it.hasNext()) {
					Command<?> contentMarker = it.next();
					// Identity comparison, and the break removes just the first identical entry
					// from the group.
					if (contentMarker == marker) {
						markers.remove(contentMarker);
						break;
					}
				}
			}
		}
	}

	/**
	 * A CommandLoadException for one reference goes to the global handler so the remaining
	 * references are still processed; flushMarkerText runs for every reference reached, resolved
	 * or not.
	 */
	public void resolveMarkers() {
		Iterator<MarkerRefCommand> it = mPendingMarkers.iterator();
		while (it.hasNext()) {
			MarkerRefCommand pendingMarker = it.next();
			try {
				updateMarkerContent(pendingMarker);
			}
			catch (CommandLoadException e) {
				CommandLoadException.globalHandler(e);
			}
			finally {
				pendingMarker.flushMarkerText();
			}
		}
	}

	/**
	 * Resets everything except the hyperlink identifier counter.
	 */
	public void cleanup() {
		mPendingMarkers.clear();
		mScopesRegister.clear();
		mMarkers.clear();
	}

	private void updateMarkerContent(MarkerRefCommand pendingCommand) throws CommandLoadException {
		boolean found;
		MarkerScope scope = pendingCommand.getMarker().getScope();
		// With no scope, every registered scope is tried in HashMap order, which is unspecified,
		// and the first scope that yields content wins.
		if (scope == null) {
			found = false;
			Iterator<MarkerScope> it = mScopesRegister.keySet().iterator();
			while (it.hasNext()) {
				MarkerScope markerScope = it.next();
				found = resolveContentForScope(markerScope, pendingCommand);
				if (found) {
					break;
				}
			}
		}
		else {
			found = resolveContentForScope(scope, pendingCommand);
		}
		// Marks the reference unresolved before throwing, so resolveMarkers can report it and
		// still flush its text.
		if (!found) {
			pendingCommand.setUnresolved();
			throw new CommandLoadException(pendingCommand, FormatterMessagesService.Instance
					.get()
					.markerNotFound(pendingCommand.getMarker().getName()));
		}
	}

	/**
	 * Each failing call sets the string value to null, so with a null scope every unsuccessful
	 * scope tried clears the value again.
	 */
	private boolean resolveContentForScope(MarkerScope scope, MarkerRefCommand pendingCommand)
			throws CommandLoadException {
		MarkersGroup relevantGroup = null;

		if (MarkerScope.LOOP.equals(scope)) {
			// loop-scoped references are resolved against the markers preresolved for the nearest marker instance
			List<MarkerCommand> loopMarkerCommands = new ArrayList<MarkerCommand>();
			AbstractPartInstance markerRefInstance = pendingCommand.getContext().getSpanContext().getCurrentInstance();
			// May be null when no ancestor part instance carries a marker; the value is passed on
			// unchanged.
			AbstractPartInstance markerInstance = getNearestMarkerInstance(markerRefInstance);

			List<MarkerInfo> preresolvedMarkers = pendingCommand.getMarker().getPreresolvedMarkers(markerInstance);
			if (Utils.isNotEmpty(preresolvedMarkers)) {
				// match every marker command against every preresolved marker, each marker info at most once
				HashSet<MarkerInfo> found = new HashSet<MarkerInfo>();
				for (MarkerCommand markerCommand : mMarkers) {
					AbstractPartInstance commandInstance = markerCommand.getContext()
							.getSpanContext()
							.getCurrentInstance();
					Marker markerCommandMarker = markerCommand.getMarker();
					for (MarkerInfo markerInfo : preresolvedMarkers) {
						// Example: if definitions A and B both match info X, only A (earlier in
						// the list) is taken; if A matches X and Y it is added twice.
						if (markerInfo.is(markerCommandMarker, commandInstance) && !found.contains(markerInfo)) {
							found.add(markerInfo);
							loopMarkerCommands.add(markerCommand);
						}
					}
				}
				if (Utils.isNotEmpty(loopMarkerCommands)) {
					loadMarkerCommands(pendingCommand, loopMarkerCommands
							.toArray(new MarkerCommand[loopMarkerCommands.size()]));
					return true;
				}
			}
		}
		else {
			MarkersGroupRegister scopeGroupRegister = mScopesRegister.get(scope);
			if (scopeGroupRegister != null) {
				// The group is looked up by the reference's own scope instance id, so only
				// definitions registered under an equal id are candidates.
				ScopeInstanceId pendingScopeItem = pendingCommand.getScopeInstanceId();
				relevantGroup = scopeGroupRegister.get(pendingScopeItem);
			}

			if (relevantGroup != null) {
				MarkerCommand[] markers = findMarker(pendingCommand, relevantGroup);
				if (markers != null && markers.length > 0) {
					loadMarkerCommands(pendingCommand, markers);
					return true;
				}
			}
		}
		// no marker was found for the current location
		pendingCommand.updateStringValue(null);
		return false;
	}

	/**
	 * Walks the parent chain from the reference's instance and stops at the first element that is
	 * not a part instance, returning null then.
	 */
	private AbstractPartInstance getNearestMarkerInstance(AbstractPartInstance markerRefInstance) {
		Element instance = markerRefInstance;
		while (instance instanceof AbstractPartInstance) {
			if (((AbstractPartInstance) instance).getMarker() != null) {
				return (AbstractPartInstance) instance;
			}
			instance = instance.getParent();
		}
		return null;
	}

	MarkerCommand[] findMarker(MarkerRefCommand pendingMarker, MarkersGroup scopeGroup) {
		SearchStrategy<MarkerCommand> strategy = null;
		List<Command<?>> markers = scopeGroup.getMarkers();
		MarkerOccurrence occurrence = pendingMarker.getMarker().getOccurrence();
		// A null occurrence, or a value not listed here, falls back to FIRST. FIRST and LAST
		// search by name only, while the other strategies receive the whole reference.
		if (occurrence != null) {
			switch (occurrence) {
			case FIRST:
				strategy = new FirstMarkerSearchStrategy(markers, pendingMarker.getMarker().getName());
				break;
			case LAST:
				strategy = new LastMarkerSearchStrategy(markers, pendingMarker.getMarker().getName());
				break;
			case PREVIOUS:
				strategy = new PreviousMarkerSearchStrategy(markers, pendingMarker);
				break;
			case NEXT:
				strategy = new NextMarkerSearchStrategy(markers, pendingMarker);
				break;
			case ALL_BEFORE:
				strategy = new AllBeforeMarkerSearchStrategy(markers, pendingMarker);
				break;
			case ALL:
				strategy = new AllMarkerSearchStrategy(markers, pendingMarker);
				break;
			}
		}
		if (strategy == null) {
			strategy = new FirstMarkerSearchStrategy(markers, pendingMarker.getMarker().getName());
		}
		return strategy.search();
	}

	/**
	 * Without a retrieval strategy an empty CommandList is still included. A load failure is
	 * logged and rethrown so the caller can mark it.
	 */
	private void loadMarkerCommands(MarkerRefCommand pendingCommand, MarkerCommand[] markers) throws CommandLoadException {
		CommandList retrievedCommands = new CommandList();
		RetrieveCommandsStrategy commandsStrategy = pendingCommand.getCommandsStrategy();
		if (commandsStrategy != null) {
			try {
				CommandList.LineCommandCollection loadCommands = commandsStrategy.loadCommands(markers, pendingCommand);
				applyAutomaticHyperlink(markers, pendingCommand.getMarker(), loadCommands);
				retrievedCommands.addAll(loadCommands);
			}
			catch (CommandLoadException e) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
				throw e;
			}
		}
		pendingCommand.includeMarkerCommands(retrievedCommands);
	}

	/**
	 * For each definition, the first span on its line supplies the identifier, and one is
	 * generated if absent. For example, reference "total" with counter 2 gets "total.3". Since id
	 * is overwritten per definition, the link points to the last definition whose line has a span.
	 */
	void applyAutomaticHyperlink(
			MarkerCommand[] markers,
			AbstractMarkerRef markerRef,
			CommandList.LineCommandCollection result) {
		if (markerRef.isProduceHyperlink() && markers.length > 0) {
			String id = null;
			for (MarkerCommand cmd : markers) {
				LineView line = cmd.getOccurredOnLine();
				for (int i = 0; i < line.getChildCount(); i++) {
					ParentedView child = line.getChild(i);
					if (child instanceof SpanView) {
						id = child.getProperty(MetadataProperties.IDENTIFIER);
						if (id == null) {
							// generate a unique id for the marker
							mAutoHyperlinkUniqueId++;
							id = markerRef.getName() + "." + mAutoHyperlinkUniqueId;
							child.setProperty(MetadataProperties.IDENTIFIER, id);
						}
						break;
					}
				}
			}
			if (id != null) {
				String hyperlink = "#" + id;
				// Only AbstractLineCommand entries receive the "#id" link; other contributions in
				// the collection are left as they are.
				for (AbstractLineContributionCommand item : result) {
					if (item instanceof AbstractLineCommand) {
						((AbstractLineCommand) item).setAutomaticHyperlink(hyperlink);
					}
				}
			}
		}
	}

	/**
	 * Named map type for the outer scope level of the register.
	 */
	static class ScopesRegister extends HashMap<MarkerScope, MarkersGroupRegister> {
	}

	/**
	 * Thin list wrapper; the protected constructor limits creation to subclasses and this package.
	 */
	public static class Register<T> {

		private final List<T> mElements = new ArrayList<T>();

		protected Register() {
		}

		public Iterator<T> iterator() {
			return mElements.iterator();
		}

		public void add(T item) {
			mElements.add(item);
		}

		public boolean isEmpty() {
			return mElements.isEmpty();
		}

		/**
		 * Throws IndexOutOfBoundsException when empty, since the index becomes -1.
		 */
		public T getLast() {
			int lastIndex = mElements.size() - 1;
			return mElements.get(lastIndex);
		}

		public boolean contains(T item) {
			return mElements.contains(item);
		}

		public void clear() {
			mElements.clear();
		}
	}

	/**
	 * Inner level of the register: scope instance id to its group, relying on ScopeInstanceId
	 * equality and hashing.
	 */
	static class MarkersGroupRegister extends HashMap<ScopeInstanceId, MarkersGroup> {
	}

}
