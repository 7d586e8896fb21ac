package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.client.ocl.model.DuplicateCmd;
import de.dorrevia.moms.client.ocl.model.ReplaceCmd;
import de.dorrevia.moms.controljob.model.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps duplicate and replace containers by alias in a LinkedHashMap, so every loop over them
 * follows creation order.
 */
public class PageOpManager {

	/**
	 * Contains the existing page operations (Duplicate and Replaces) of the document.
	 */
	private final Map<String, StatusContainer> pageOpContainers = new LinkedHashMap<String, StatusContainer>();

	/**
	 * The TargetManager used for access to the possible targets.
	 */
	private final TargetManager targetManager;
	
	public PageOpManager(final TargetManager aTargetManager) {
		targetManager = aTargetManager;
	}
	
	public void reset() {
		pageOpContainers.clear();
	}
	
	/**
	 * Retrieves a StatusContainer with a given alias.
	 * 
	 * @param aAlias			The alias of the Container
	 * @return The StatusContainer
	 */
	private StatusContainer getStatusContainerById(final String aAlias) {
		// Target containers are checked first, so an alias that names a target shadows any page
		// operation with that alias.
		StatusContainer lStatusContainer = targetManager.getTargetContainer(aAlias);
		if (lStatusContainer == null) {
			lStatusContainer = pageOpContainers.get(aAlias);
		}
		return lStatusContainer;
	}
	
	/**
	 * Handles the duplicate command.
	 * Creates a duplicate container if none exists yet.
	 * 
	 * @param aDuplicateCmd	The duplicate command
	 * @throws PageOpManipulationException
	 */
	public void handleDuplicateCommand(
		final DuplicateCmd aDuplicateCmd) 
			throws PageOpManipulationException 
	{
		StatusContainer lDuplicateContainerToChange = getStatusContainerById(aDuplicateCmd.getAlias());
		// A duplicate alias already used by a target or a replace is rejected.
		if ((lDuplicateContainerToChange != null) && (!(lDuplicateContainerToChange instanceof DuplicateContainer))) {
			throw new PageOpManipulationException(
				"Alias " + aDuplicateCmd.getAlias() + " already identifies a different type.");
		}
		// command status 1: on, 2: off; container status 1: on, 0: off
		switch(aDuplicateCmd.getStatus()) {
			case 1:
				if (lDuplicateContainerToChange == null) {
					addNewDuplicate(aDuplicateCmd);
				} else {
					// Switching an existing duplicate back on sets both status and new status to
					// 1.
					lDuplicateContainerToChange.setStatus(1);
					lDuplicateContainerToChange.setNewStatus(1);
				}
				break;
			case 2:
				// OFF for an unknown duplicate is ignored, unlike replace, which throws.
				if (lDuplicateContainerToChange != null) {
					lDuplicateContainerToChange.setNewStatus(0);
				}
				break;
			default:
				throw new PageOpManipulationException(
					"Unknown duplicate " + aDuplicateCmd.getAlias() + " status " + aDuplicateCmd.getStatus() + ".");
		}
	}
	
	/**
	 * Adds a new duplicate container.
	 * Is created with the ON status.
	 * 
	 * @param aDuplicateCmd	The duplicate command that causes the creation of a new duplicate container
	 * @throws PageOpManipulationException
	 */
	private void addNewDuplicate(
		final DuplicateCmd aDuplicateCmd) 
			throws PageOpManipulationException 
	{
		List<String> lTargetAliases = new ArrayList<String>();
		String lTargetAlias = aDuplicateCmd.getTargetAlias();
		// The target list is fixed at creation, so targets switched on later are not added.
		if (lTargetAlias == null || aDuplicateCmd.getTargetAll()) {
			// __ALL or no target was set. All of the real and all of the virtual targets which are ON at the time of creation will be affected.
			for (BasicTargetStatusContainer lTargetContainer : targetManager.getRealAndVirtualTargets()) {
				if (lTargetContainer.getStatus() == 0) {
					continue;
				}
				lTargetAliases.add(lTargetContainer.getTargetId());
			}
		}
		else {
			// Target was named, it may be a real or a virtual target
			BasicTargetStatusContainer lTargetContainer = targetManager.getTargetContainer(lTargetAlias);
			if ((lTargetContainer != null) && (lTargetContainer.getStatus() != 0)) {
				lTargetAliases.add(lTargetContainer.getTargetId());
			}
		}
		// Nothing is stored, so a later ON with the same alias attempts creation again.
		if (lTargetAliases.size() == 0) {
			// target was set and none was found or the existing were off
			return;
		}
		DuplicateContainer lDuplicateContainer = 
			new DuplicateContainer(aDuplicateCmd.getAlias(), aDuplicateCmd.getCount(), lTargetAliases);
		lDuplicateContainer.setStatus(1);
		lDuplicateContainer.setNewStatus(1);
		pageOpContainers.put(lDuplicateContainer.getDuplicateId(), lDuplicateContainer);
	}

	/**
	 * Adds a new replace container.
	 * Checks if the target is real, virtual or a duplicate and gets all the targets which are affected by the replace. 
	 * 
	 * @param aReplaceCmd		The replace command that causes the creation of a new replace container
	 * @throws PageOpManipulationException
	 */
	private void addNewReplace(
		final ReplaceCmd aReplaceCmd) 
			throws PageOpManipulationException 
	{
		List<String> lTargetAliases = new ArrayList<String>();
		String lTargetAlias = aReplaceCmd.getTargetAlias();
		if (lTargetAlias == null || aReplaceCmd.getTargetAll()) {
			// __ALL or no target was set. All affected targets are determined based on the target type.
			if ((aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ALL) 
				|| (aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ORIG)) {
				// real or virtual target, all which are ON are used
				for (BasicTargetStatusContainer lTargetContainer : targetManager.getRealAndVirtualTargets()) {
					if (lTargetContainer.getStatus() == 0) {
						continue;
					}
					lTargetAliases.add(lTargetContainer.getTargetId());
				}
			}
			// REPL_TARGET_TYPE_ALL passes both branches: the list holds the ON targets first, then the ON
			// duplicates.
			if ((aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ALL) 
				|| (aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_DUP)) {
				// duplicate, only the ON ones are used
				for (StatusContainer lDuplicateStatusContainer : pageOpContainers.values()) {
					if ((lDuplicateStatusContainer instanceof DuplicateContainer) 
						&& (lDuplicateStatusContainer.getStatus() != 0)) {
						lTargetAliases.add(((DuplicateContainer) lDuplicateStatusContainer).getDuplicateId());
					}
				}
			}
		}
		else {
			// Normal target, virtual target or duplicate was named, or a non-existing target
			BasicTargetStatusContainer lTargetContainer = targetManager.getTargetContainer(lTargetAlias);
			if ((lTargetContainer != null) 
				&& (lTargetContainer.getStatus() != 0)) {
				if ((aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ALL) 
					|| (aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ORIG)) {
					// Real or virtual target -> the plain ON status is used.
					lTargetAliases.add(lTargetContainer.getTargetId());
				}
				// A duplicate qualifies when its target list contains this target, whatever
				// duplicate alias was requested.
				if ((aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ALL) 
					|| (aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_DUP)) {
					// All duplicates which were create on this target are used and all which are ON, not only the one with the requested alias!
					for (StatusContainer lDuplicateStatusContainer : pageOpContainers.values()) {
						if ((lDuplicateStatusContainer instanceof DuplicateContainer) && (lDuplicateStatusContainer.getStatus() != 0)) {
							DuplicateContainer lDuplicateContainer = (DuplicateContainer) lDuplicateStatusContainer;
							if (lDuplicateContainer.getTargetAliases().contains(lTargetContainer.getTargetId())) {
								lTargetAliases.add(((DuplicateContainer) lDuplicateStatusContainer).getDuplicateId());
							}
						}
					}
				}
			}
			// This fallback applies only when the alias names no target. A target that exists but
			// is OFF never falls through to duplicates.
			if ((lTargetContainer == null) && (aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_ALL 
				|| aReplaceCmd.getTargetType() == ReplaceContainer.REPL_TARGET_TYPE_DUP)) {
				// No real target found. Maybe a directly addressed duplicate was meant -> check if there is one.
				for (StatusContainer lDuplicateStatusContainer : pageOpContainers.values()) {
					if ((lDuplicateStatusContainer instanceof DuplicateContainer) && (lDuplicateStatusContainer.getStatus() != 0)) {
						DuplicateContainer lDuplicateContainer = (DuplicateContainer) lDuplicateStatusContainer;
						if (lTargetAlias.equals(lDuplicateContainer.getDuplicateId())) {
							lTargetAliases.add(lDuplicateContainer.getDuplicateId());
						}
					}
				}
			}
		}
		if (lTargetAliases.size() == 0) {
			// target was set and none was found or the existing were off
			return;
		}
		// Status 3 yields a container with status 1 and new status 0, meaning it is active but
		// skipped on the current page.
		ReplaceContainer lReplaceContainer = new ReplaceContainer(aReplaceCmd, lTargetAliases);
		switch(aReplaceCmd.getStatus()) {
			case 1:
				lReplaceContainer.setStatus(1);
				lReplaceContainer.setNewStatus(1);
				break;
			case 3:
				// replace is wanted but off for the current page
				lReplaceContainer.setStatus(1);
				lReplaceContainer.setNewStatus(0);
				break;
			default:
				throw new PageOpManipulationException(
					"Unsupported status " + aReplaceCmd.getStatus() + " for creating new replace.");
		}
		
		pageOpContainers.put(lReplaceContainer.getReplaceId(), lReplaceContainer);
	}

	/**
	 * Handles the replace command.
	 * If no replace container of the specified id exists a new one is created.
	 * Otherwise the status of the existing replace container is set.
	 * 
	 * @param aReplaceCmd	The replace command to handle
	 * @throws PageOpManipulationException
	 */
	public void handleReplaceCommand(
		final ReplaceCmd aReplaceCmd) 
			throws PageOpManipulationException 
	{
		// Looked up only among page operations, so unlike a duplicate, a replace alias equal to a
		// target name is not rejected.
		StatusContainer lReplaceContainerToChange = pageOpContainers.get(aReplaceCmd.getAlias());
		if (lReplaceContainerToChange != null && (!(lReplaceContainerToChange instanceof ReplaceContainer))) {
			throw new PageOpManipulationException(
				"Alias " + aReplaceCmd.getAlias() + " already identifies a different type.");
		}
		// command status 1: on, 2: off, 3: on but off for the current page
		switch(aReplaceCmd.getStatus()) {
			case 1:
				if (lReplaceContainerToChange == null) {
					addNewReplace(aReplaceCmd);
				} else {
					lReplaceContainerToChange.setStatus(1);
					lReplaceContainerToChange.setNewStatus(1);
				}
				break;
			case 2:
				if (lReplaceContainerToChange != null) {
					lReplaceContainerToChange.setNewStatus(0);
				}
				else {
					// Switching off an undefined replace is an error, while an undefined duplicate
					// is silently ignored.
					throw new PageOpManipulationException(
						"Replace " + aReplaceCmd.getAlias() + " not defined.");
				}
				break;
			case 3:
				if (lReplaceContainerToChange == null) {
					// replace is wanted but off for the current page, create a replace container
					addNewReplace(aReplaceCmd);
				} else {
					// existing replace: first set it to ON, then to OFF for the current page
					lReplaceContainerToChange.setStatus(1);
					lReplaceContainerToChange.setNewStatus(0);
				}
				break;
			default:
				throw new PageOpManipulationException(
					"Unknown replace " + aReplaceCmd.getAlias() + " status " + aReplaceCmd.getStatus() + ".");
		}
	}

	/**
	 * Returns a Map with the duplicated pages for each target id.
	 * Also commits the Duplicates.
	 * @param aRealPage			The page to be duplicated
	 * @return A Map with the duplicated (and replaced) pages, key: targetId
	 */
	public Map<String, List<Page>> getTargetsDuplicatePagesAndCommitDuplicatesStatus(final Page aRealPage) {

		// Key is the target alias. When several duplicates address one target, their pages are
		// concatenated in container creation order.
		Map<String, List<Page>> lTargetsDuplicatePages = new HashMap<String, List<Page>>();
		for (StatusContainer lStatusContainer : pageOpContainers.values()) {
			if (!(lStatusContainer instanceof DuplicateContainer)) {
				continue;
			}
			DuplicateContainer lDuplicateContainer = (DuplicateContainer) lStatusContainer;
			for (String lDuplicateTargetAlias : lDuplicateContainer.getTargetAliases()) {
				BasicTargetStatusContainer lTargetContainer = targetManager.getTargetContainer(lDuplicateTargetAlias);
				if (lTargetContainer == null) {
					continue;
				}
				List<Page> lDuplicatePagesForTarget = 
					lDuplicateContainer.getDuplicatePages(
						(lTargetContainer.getStatus() == 0 ? null : aRealPage), 
						lDuplicateTargetAlias, 
						pageOpContainers.values());
				if (lDuplicatePagesForTarget == null || lDuplicatePagesForTarget.size() == 0) {
					// nothing to do
					continue;
				}
				List<Page> lPreviousDuplicatePagesForTarget = lTargetsDuplicatePages.get(lDuplicateTargetAlias);
				if (lPreviousDuplicatePagesForTarget == null) {
					// The first list is copied, so later addAll calls change only the map's own
					// list.
					lTargetsDuplicatePages.put(lDuplicateTargetAlias, new ArrayList<Page>(lDuplicatePagesForTarget));
				} else {
					lPreviousDuplicatePagesForTarget.addAll(lDuplicatePagesForTarget);
				}
			}
			
			// Each duplicate container is committed once after all its targets, even when every
			// target was skipped. Replaces are committed separately.
			lStatusContainer.commitPage();
		}
		
		return lTargetsDuplicatePages;
	}

	/**
	 * Resets the pages collected by all duplicate containers for the given target aliases.
	 * 
	 * @param aTargetAliases	The aliases of the targets whose duplicate pages are reset
	 */
	public void clearDuplicateContainersForAddedVirtualTargets(
		final List<String> aTargetAliases) 
	{
		for (Iterator<StatusContainer> lStatusContainerIt = pageOpContainers.values().iterator(); lStatusContainerIt.hasNext();) {
			StatusContainer lStatusContainer = lStatusContainerIt.next();
			if (!(lStatusContainer instanceof DuplicateContainer)) {
				continue;
			}
			DuplicateContainer lDuplicateContainer = (DuplicateContainer) lStatusContainer;
			for (String lTargetId : aTargetAliases) {
				lDuplicateContainer.resetDuplicatePages(lTargetId);
			}
		}
	}

	/**
	 * Commits the status of all replace containers for the current page.
	 * 
	 * @throws PageOpManipulationException
	 */
	public void comitPagePageReplacesStatus() throws PageOpManipulationException {
		for (StatusContainer lStatusContainer : pageOpContainers.values()) {
			if (lStatusContainer instanceof ReplaceContainer) {
				lStatusContainer.commitPage();
			}
		}
	}

	/**
	 * Sets the new status of all page operations to OFF.
	 */
	public void disablePageOps() {
		// Only the new status is set to OFF; the current status stays unchanged.
		for (Iterator<StatusContainer> lStatusConatinerIt = pageOpContainers.values().iterator(); lStatusConatinerIt.hasNext();) {
			StatusContainer lStatusContainer = lStatusConatinerIt.next();
			lStatusContainer.setNewStatus(0);
		}
	}
	
	/**
	 * Returns the internal map itself, so changes made by the caller affect this manager.
	 */
	public Map<String, StatusContainer> getPageOpContainers()
	{
		return pageOpContainers;
	}
}
