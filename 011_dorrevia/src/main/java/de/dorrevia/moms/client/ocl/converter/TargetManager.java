package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.client.ocl.model.AddVirtualTargetCmd;
import de.dorrevia.moms.client.ocl.model.ArchiveInformationCmd;
import de.dorrevia.moms.client.ocl.model.OCLCmd;
import de.dorrevia.moms.client.ocl.model.TargetCmd;
import de.dorrevia.moms.client.ocl.model.VirtualTargetCmd;
import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.PageReference;
import de.dorrevia.moms.controljob.model.Replace;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Provides and manage target containers.</p>
 * 
 *
 */
public class TargetManager {

	/**
	 * Contains all real targets containers. Key: target id (alias).
	 */
	private final Map<String, TargetContainer> targets;

	/**
	 * Contains all virtual targets containers. Key: virtual target id (alias).
	 */
	private final Map<String, VirtualTargetContainer> virtualTargets;

	/**
	 * Container of all real and virtual targets in order of their creation.
	 */
	private final List<BasicTargetStatusContainer> realAndVirtualTargets;

	/**
	 * Linked maps keep insertion order, so targets are processed and added to the job in the order
	 * they were created.
	 */
	public TargetManager() {
		this.targets = new LinkedHashMap<String, TargetContainer>();
		this.virtualTargets = new LinkedHashMap<String, VirtualTargetContainer>();
		this.realAndVirtualTargets = new ArrayList<BasicTargetStatusContainer>(); 
	}

	/**
	 * Resets already stored target containers. 
	 */
	public void reset() {
		// All three collections are cleared together because realAndVirtualTargets must hold
		// exactly the containers in the two maps.
		this.targets.clear();
		this.virtualTargets.clear();
		this.realAndVirtualTargets.clear();
	}

	/**
	 * Retrieves registered target container by its id.
	 * 
	 * @param targetId id of target (use only real target ids).
	 * 
	 * @return Target container, or <code>null</code> if there is no container with requested id.
	 * 
	 * @see #getVirtualTargetContainer(String)
	 */
	private TargetContainer getRealTargetContainer(String targetId) {
		return this.targets.get(targetId);
	}

	/**
	 * Retrieves number of registered real targets.
	 * 
	 * @return Number of real targets.
	 */
	int getRealTargetCount() {
		return this.targets.size();
	}

	/**
	 * Retrieves registered target container by its name, copy flag and number.
	 * 
	 * @param targetName name of the target.
	 * @param copyFlag copy flag of the target (see {@link TargetContainer#getCopyFlag()}).
	 * @param number number of the target (see {@link TargetContainer#getNumber()}).
	 * 
	 * @return Target container, or <code>null</code> if there is no matching container.
	 * 
	 * @see #getRealTargetContainer(String)
	 * @see #getVirtualTargetContainer(String)
	 */
	private TargetContainer getRealTargetContainer(String targetName, int copyFlag, int number) {
		for (Iterator<TargetContainer> targetContainerIt = this.targets.values().iterator(); targetContainerIt.hasNext(); ) {
			TargetContainer container = targetContainerIt.next();
			// The match uses name, copy flag and number, not the alias. A null targetName throws
			// NullPointerException.
			if (targetName.equals(container.getTargetName()) && copyFlag == container.getCopyFlag() && number == container.getNumber()) {
				return container;
			}
		}

		return null;
	}

	/**
	 * Retrieves registered virtual target container by its id.
	 * 
	 * @param targetId id of virtual target (use only virtual target ids).
	 * 
	 * @return Virtual target container, or <code>null</code> if there is no container with requested id.
	 * 
	 * @see #getRealTargetContainer(String)
	 */
	private VirtualTargetContainer getVirtualTargetContainer(String targetId) {
		return this.virtualTargets.get(targetId);
	}

	/**
	 * <p>Retrieves basic target container (real or virtual) defined by its alias id.</p>
	 * 
	 * <p>Real targets are looked up first, then virtual targets.</p>
	 * 
	 * @param targetId id (alias) of basic target container.
	 * 
	 * @return Basic target container. <code>null</code> if target with defined id doesn't exist.
	 */
	public BasicTargetStatusContainer getTargetContainer(String targetId) {
		// Real targets win. handleTargetCommand and handleVirtualTargetCommand refuse to reuse an
		// alias across the two types.
		TargetContainer container = getRealTargetContainer(targetId);
		if (container != null) {
			return container;
		}

		return getVirtualTargetContainer(targetId);
	}

	/**
	 * Creates new target container and registers it.
	 * 
	 * @param targetCmd Command describing the new target.
	 * 
	 * @throws TargetManipulationException if the command status doesn't allow creating a new target 
	 */
	private void addNewTarget(TargetCmd targetCmd) throws TargetManipulationException {
		TargetContainer newTargetContainer = new TargetContainer(targetCmd);
		// Command status 1 creates the target switched on (1). Command status 3 creates it
		// switched off (0). Any other status registers nothing.
		switch (targetCmd.getStatus()) {
		case 1:
			newTargetContainer.setStatus(1);
			newTargetContainer.setNewStatus(1);
			break;
		case 3:
			newTargetContainer.setStatus(0);
			newTargetContainer.setNewStatus(0);
			break;
		default:
			throw new TargetManipulationException("Unsupported status " + targetCmd.getStatus() + " for creating new target.");
		}

		// add initial set command with target name 
		newTargetContainer.getTarget().getControlElements().add(new Set("KW_MEDIUM", targetCmd.getTarget()));
		// add initial set command with KW_TYPE_FLAG attribute
		newTargetContainer.getTarget().getControlElements().add(new Set("KW_TYPE_FLAG", Integer.toString(targetCmd.getCopyFlag())));
		// add initial set command with KW_TYPE_NUM attribute
		newTargetContainer.getTarget().getControlElements().add(new Set("KW_TYPE_NUM", Integer.toString(targetCmd.getNumber())));


		// Keyed by alias. The initial Set elements are already in place, so later parameters are
		// prepended before them.
		this.targets.put(newTargetContainer.getTargetId(), newTargetContainer);
		this.realAndVirtualTargets.add(newTargetContainer);
	}

	/**
	 * Creates new virtual target container and registers it.
	 * 
	 * @param virtualTargetCmd Command describing the new virtual target.
	 * 
	 * @throws TargetManipulationException if the command status doesn't allow creating a new virtual target 
	 */
	private void addNewVirtualTarget(VirtualTargetCmd virtualTargetCmd) throws TargetManipulationException {
		VirtualTargetContainer newVirtualTargetContainer = new VirtualTargetContainer(virtualTargetCmd);
		// Only status 1 creates a virtual target. Registration happens inside that case, so a
		// rejected status leaves no trace.
		switch (virtualTargetCmd.getStatus()) {
		case 1:
			newVirtualTargetContainer.setStatus(1);
			newVirtualTargetContainer.setNewStatus(1);
			this.virtualTargets.put(newVirtualTargetContainer.getTargetId(), newVirtualTargetContainer);
			this.realAndVirtualTargets.add(newVirtualTargetContainer);
			break;
		default:
			throw new TargetManipulationException("Unsupported status " + virtualTargetCmd.getStatus() + " for creating new virtual target.");
		}
	}

	/**
	 * Handles target command.
	 * 
	 * @param targetCmd Target command.
	 * 
	 * @throws TargetManipulationException if the command cannot be applied.
	 */
	public void handleTargetCommand(TargetCmd targetCmd) throws TargetManipulationException {
		// The alias finds the container registered under that name. Status handling below uses the
		// name, copy flag and number lookup instead.
		BasicTargetStatusContainer targetContainer = getTargetContainer(targetCmd.getAlias());
		TargetContainer realTargetContainer = getRealTargetContainer(targetCmd.getTarget(), targetCmd.getCopyFlag(), targetCmd.getNumber());
		if (targetContainer != null && targetContainer instanceof TargetContainer == false) {
			throw new TargetManipulationException("Alias " + targetCmd.getAlias() + " already identifies a different type."); 
		} else if (targetContainer != null && targetContainer != realTargetContainer) {
			throw new TargetManipulationException("There is already defined similar target."); 
		}

		// 1 switches on, creating the target if needed. 2 switches off. 4 switches off and closes
		// permanently. 3 creates the target switched off and fails if it exists.
		switch (targetCmd.getStatus()) {
		case 1:
			if (realTargetContainer == null) {
				addNewTarget(targetCmd);
			} else if (realTargetContainer.isClosed() == true) {
				throw new TargetManipulationException("Target " + targetCmd.getAlias() + " has already been closed and cannot be switched on again.");
			} else {
				// Status 1 sets both values at once. Statuses 2 and 4 change only the new status.
				realTargetContainer.setStatus(1);
				realTargetContainer.setNewStatus(1);
			}
			break;
		case 2:
		case 4:
			if (realTargetContainer != null) {
				realTargetContainer.setNewStatus(0);
				if (targetCmd.getStatus() == 4) {
					realTargetContainer.setClosed();
				}
			} else {
				throw new TargetManipulationException("Target " + targetCmd.getAlias() + " not defined.");
			}
			break;
		case 3:
			if (realTargetContainer == null) {
				addNewTarget(targetCmd);
			} else {
				throw new TargetManipulationException("Target " + targetCmd.getAlias() + " already defined.");
			}
			break;
		default:
			throw new TargetManipulationException("Unknown target " + targetCmd.getAlias() + " status " + targetCmd.getStatus() + ".");
		}
	}

	/**
	 * Handles virtual target command.
	 * 
	 * @param virtualTargetCmd Virtual target command.
	 * 
	 * @throws TargetManipulationException if the command cannot be applied.
	 */
	public void handleVirtualTargetCommand(VirtualTargetCmd virtualTargetCmd) throws TargetManipulationException {
		BasicTargetStatusContainer virtualTargetContainer = getTargetContainer(virtualTargetCmd.getAlias());
		if (virtualTargetContainer != null && virtualTargetContainer instanceof VirtualTargetContainer == false) {
			throw new TargetManipulationException("Alias " + virtualTargetCmd.getAlias() + " already identifies a different type."); 
		}

		switch (virtualTargetCmd.getStatus()) {
		case 1:
			if (virtualTargetContainer == null) {
				addNewVirtualTarget(virtualTargetCmd);
			} else {
				// Virtual targets have no closed state, so status 1 always switches them on again.
				virtualTargetContainer.setStatus(1);
				virtualTargetContainer.setNewStatus(1);
			}
			break;
		case 2:
			if (virtualTargetContainer != null) {
				virtualTargetContainer.setNewStatus(0);
			} else {
				throw new TargetManipulationException("Virtual target " + virtualTargetCmd.getAlias() + " not defined.");
			}
			break;
		default:
			throw new TargetManipulationException("Unknown virtual target " + virtualTargetCmd.getAlias() + " status " + virtualTargetCmd.getStatus() + ".");
		}
	}

	/**
	 * Adds a target alias to an existing virtual target.
	 * 
	 * @param addVirtualTargetCmd Virtual target command.
	 * 
	 * @throws TargetManipulationException Thrown if the virtual target is not defined.
	 */
	private void addVirtualTargetCommand(AddVirtualTargetCmd addVirtualTargetCmd) throws TargetManipulationException {
		VirtualTargetContainer virtualTargetContainer = getVirtualTargetContainer(addVirtualTargetCmd.getVirtualTargetAlias());
		if (virtualTargetContainer != null) {
			// The target alias is not checked here. appendVirtualTargetToTargets throws at commit
			// time if it names no real target.
			virtualTargetContainer.getTargetIds().add(addVirtualTargetCmd.getTargetAlias());
			return;
		}

		throw new TargetManipulationException("Virtual target " + addVirtualTargetCmd.getVirtualTargetAlias() + " not defined.");
	}

	/**
	 * Add missing archive information to target described by the command.
	 * 
	 * @param archiveInformationCmd Archive information command.
	 * 
	 * @throws TargetManipulationException Thrown if target for adding information is not already defined.
	 */
	private void addArchiveInformationCommand(ArchiveInformationCmd archiveInformationCmd) throws TargetManipulationException {
		// Looked up by name, copy flag and number, not by alias.
		TargetContainer targetContainer = getRealTargetContainer(archiveInformationCmd.getTarget(), archiveInformationCmd.getCopyFlag(), archiveInformationCmd.getNumber());
		if (targetContainer != null) {
			targetContainer.getTarget().setArchiveInformation(archiveInformationCmd.getArchiveInformation());
			return;
		}

		throw new TargetManipulationException("Target for adding archive information not defined.");
	}

	/**
	 * <p>Handles target related command ({@link AddVirtualTargetCmd} or {@link ArchiveInformationCmd}).</p>
	 * 
	 * @param command Target related command
	 * 
	 * @throws TargetManipulationException if the command is unsupported or cannot be applied.
	 */
	public void handleCommandForTarget(OCLCmd command) throws TargetManipulationException {
		if (command instanceof AddVirtualTargetCmd) {
			addVirtualTargetCommand((AddVirtualTargetCmd) command);
		} else if (command instanceof ArchiveInformationCmd) {
			addArchiveInformationCommand((ArchiveInformationCmd) command);
		} else {
			throw new TargetManipulationException("Unsupported command.");
		}
	}

	/**
	 * Append page reference to the incomplete sheet of the target, or add new sheet with this page reference.
	 * 
	 * @param container Target container which will get the page reference.
	 * @param page Page which will be referenced.
	 */
	private void apppendPageReferenceToTarget(TargetStatusContainer container, Page page) {
		Sheet sheet = container.getIncompleteSheet();

		// Called before the condition, so it runs for every page. The getters inside the condition
		// run only when every earlier test was false.
		boolean isStapleOffSetInPreviousFrontpage = container.isStapleOffSetInPreviousFrontPageAndReset();
		// A page goes on the back of the incomplete sheet only when all of these hold: a sheet
		// exists, staple is not 1, and the front page did not have staple 2. Print mode must also
		// be neither 0 nor 2. Turn-over edge, paper source and output tray must equal those stored
		// from the front page.
		if (sheet == null 
				|| page.getStaple() == 1 
				|| isStapleOffSetInPreviousFrontpage
				|| page.getPrintMode() == 0
				|| page.getPrintMode() == 2
				|| isDuplexTurnOverEdgeEqual(container.getTurnOverEdgeOfPreviousFrontPageAndReset(), page) == false
				|| isPaperSourceEqual(container.getPaperSourceOfPreviousFrontPageAndReset(), page) == false
				|| isOutputTrayEqual(container.getOutputTrayOfPreviousFrontPageAndReset(), page) == false) {
			/* if the page cannot be stored on the back of an incomplete sheet:
			 * - create new sheet 
			 * - add sheet to the control elements of the target 
			 * - if page should be printed only one sided then:
			 *   ---> add current page to the frontpage of the sheet
			 *   ---> sheet is complete, no incomplete sheet is kept
			 * - else if print mode is 3 then:
			 *   ---> add current page to the backpage of the sheet
			 *   ---> sheet is complete, no incomplete sheet is kept
			 * - else add current page as frontpage of the new sheet
			 *   ---> keep the sheet as incomplete, it may be finished later by a backpage
			 */
			sheet = new Sheet();
			// The sheet is added before it is filled, so sheets appear in the target in page
			// order.
			container.getTarget().getControlElements().add(sheet);

			if (page.getPrintMode() == 0) {
				sheet.setFrontPageRef(new PageReference(page.getPageId()));
				// Mode 0 takes a whole sheet. Any earlier incomplete sheet is abandoned with an
				// empty back.
				container.setIncompleteSheet(null);
			} else if (page.getPrintMode() == 3) {
				sheet.setBackPageRef(new PageReference(page.getPageId()));
				container.setIncompleteSheet(null);
			} else {
				sheet.setFrontPageRef(new PageReference(page.getPageId()));
				// Modes 1 and 2 leave the sheet open. The page attributes are stored so the next
				// page can be compared against them.
				container.setIncompleteSheet(sheet);

				container.setStapleOffSetInPreviousFrontPage(page.getStaple() == 2);
				container.setPaperSourceOfPreviousFrontPage(page.getPaperSource());
				container.setOutputTrayOfPreviousFrontPage(page.getOutputTray());
				container.setTurnOverEdgeOfPreviousFrontPage(page.getTurnOverEdge());
			}
		} else {
			// if an incomplete sheet where this page could be stored exists, just append to the backpage reference
			sheet.setBackPageRef(new PageReference(page.getPageId()));
			container.setIncompleteSheet(null);
		}
	}
	
	private boolean isDuplexTurnOverEdgeEqual(Integer turnOverEdgeOfPreviousFrontpage, Page page) {
		// A one-sided page (mode 0) must not carry a turn-over edge.
		if (page.getPrintMode() == 0 && page.getTurnOverEdge() != null) {
			throw new IllegalStateException("page.getPrintMode() == Page.PRN_MODE_ONESIDED && page.getTurnOverEdge() != null");
		}

		// Two nulls count as equal; null against a value does not. The two helpers below follow
		// the same rule.
		return ((turnOverEdgeOfPreviousFrontpage == null && page.getTurnOverEdge() == null)
				|| (turnOverEdgeOfPreviousFrontpage != null && page.getTurnOverEdge() != null && turnOverEdgeOfPreviousFrontpage.equals(page.getTurnOverEdge())));
	}

	private boolean isPaperSourceEqual(String paperSourceOfPreviousFrontpage, Page page) {
		return ((paperSourceOfPreviousFrontpage == null && page.getPaperSource() == null)
				|| (paperSourceOfPreviousFrontpage != null && page.getPaperSource() != null && paperSourceOfPreviousFrontpage.equals(page.getPaperSource())));
	}

	private boolean isOutputTrayEqual(String outputTrayOfPreviousFrontpage, Page page) {
		return ((outputTrayOfPreviousFrontpage == null && page.getOutputTray() == null)
				|| (outputTrayOfPreviousFrontpage != null && page.getOutputTray() != null && outputTrayOfPreviousFrontpage.equals(page.getOutputTray())));
	}
	
	/**
	 * <p>Append newly created <code>actualPage</code> to the specified targets.<br/>
	 * The page will be appended to the target
	 * <ul>
	 * <li>only if target status equals <code>containerStatus</code>, or</li>
	 * <li>if <code>containerStatus</code> is <code>-1</code>.</li>
	 * </ul>
	 * 
	 * @param targetContainers Target container list.
	 * @param actualPage New page which will be appended to the target container(s).
	 * @param containerStatus Status a target container must have to get this page, or <code>-1</code> for all.
	 * @param pageOpContainers Additional page commands that should affect the page. 
	 */
	private void appendPageReferenceToTargets(Collection<? extends TargetStatusContainer> targetContainers, 
			Page actualPage, 
			int containerStatus,
			Collection<StatusContainer> pageOpContainers) {
		for (TargetStatusContainer targetContainer : targetContainers) {
			// A status of -1 accepts every container. commitPage passes 1 to reach only active
			// ones.
			if (targetContainer.getStatus() != containerStatus && containerStatus != -1) {
				continue;
			}

			// contains all replace commands for page elements
			addReplaces(actualPage, pageOpContainers, targetContainer.getTargetId(), true);

			// Replaces go onto the page first, so they are in place when the page is referenced on
			// a sheet.
			apppendPageReferenceToTarget(targetContainer, actualPage);
		}
	}

	/**
	 * Append newly created <code>actualPage</code> to the specified virtual targets.<br/>
	 * The page will be appended as clone to the virtual target
	 * <ul>
	 * <li>only if virtual target status equals <code>containerStatus</code>, or</li>
	 * <li>if <code>containerStatus</code> is <code>-1</code>.</li>
	 * </ul>
	 * 
	 * @param targetContainers Virtual target containers.
	 * @param actualPage New page which will be cloned and the clone will be appended to the virtual target container(s).
	 * @param containerStatus Status a virtual target container must have to get this page, or <code>-1</code> for all.
	 * @param virtualTargetsPageClones Cloned pages per virtual target id; new clones are added here too.
	 * @param pageOpContainers Additional page commands that should affect the page. 
	 */
	private void appendPageReferenceToVirtualTargets(Collection<? extends VirtualTargetContainer> targetContainers, 
			Page actualPage, 
			int containerStatus,
			Map<String, List<Page>> virtualTargetsPageClones,
			Collection<StatusContainer> pageOpContainers) {
		for (VirtualTargetContainer targetContainer : targetContainers) {
			if (targetContainer.getStatus() != containerStatus && containerStatus != -1) {
				continue;
			}

			Page pageClone = actualPage.clonePage();
			// Page "P1" cloned for virtual target "V" gets the id "Virt_SrcPageId_P1_target_V".
			// The id is unique per source page and virtual target.
			pageClone.setPageId("Virt_SrcPageId_" + actualPage.getPageId() + "_target_" + targetContainer.getTargetId());

			// contains all replace commands for page elements
			addReplaces(pageClone, pageOpContainers, targetContainer.getTargetId(), false);

			targetContainer.getPages().add(pageClone);

			// collect all clones of this page for all virtual targets 
			List<Page> virtualTargetPageClones = virtualTargetsPageClones.get(targetContainer.getTargetId());
			// The map is owned by the caller. A list is created the first time a virtual target
			// receives a clone.
			if (virtualTargetPageClones == null) {
				virtualTargetPageClones = new ArrayList<Page>();
				virtualTargetsPageClones.put(targetContainer.getTargetId(), virtualTargetPageClones);
			}
			virtualTargetPageClones.add(pageClone);
		}
	}

	/**
	 * Adds replace elements for specified target or duplicate to the page.
	 * Only replace containers whose status is not off (<code>0</code>) are used.
	 * 
	 * @param page Page where replace elements will be added.
	 * @param pageOpContainers Additional page operations that should affect the page.
	 * @param targetAlias Only replace operations where target or duplicate alias is equal to the <code>targetAlias</code> will be added to the page.
	 * @param setReplaceTargetId If <code>true</code>, a clone of the {@link Replace} element with target id <code>targetAlias</code> is added.
	 */
	private void addReplaces(Page page, Collection<StatusContainer> pageOpContainers, String targetAlias, boolean setReplaceTargetId) {
		// add all replaces for this target / duplicate page
		for (StatusContainer statusContainer : pageOpContainers) {
			if (statusContainer instanceof ReplaceContainer == false || statusContainer.getStatus() == 0) {
				continue;
			}

			ReplaceContainer replaceContainer = (ReplaceContainer) statusContainer;
			if (replaceContainer.getTargetOrDupAliases().contains(targetAlias) == true) {
				Replace replace = replaceContainer.getReplace();
				if (setReplaceTargetId == true) {
					replace = replace.cloneElement();
					replace.setTargetId(targetAlias);
				}

				page.getControlElements().add(replace);
			}
		}
	}

	/**
	 * Steps through all virtual targets with assigned targets and appends the pages stored for them. 
	 * 
	 * @param pagesForTargets Pages per target alias.
	 */
	private void appendDuplicatesToAddedVirtualTargets(Map<String, List<Page>> pagesForTargets) {
		for (VirtualTargetContainer virtualTargetContainer : this.virtualTargets.values()) {
			// Virtual targets with no assigned real targets are skipped. Their pages are kept
			// until a later commit assigns one.
			if (virtualTargetContainer.getTargetIds().size() == 0) {
				continue;
			}

			List<Page> pagesForTarget = pagesForTargets.get(virtualTargetContainer.getTargetId());
			if (pagesForTarget != null) {
				for (Iterator<Page> pagesIt = pagesForTarget.iterator(); pagesIt.hasNext(); ) {
					Page page = pagesIt.next();
					virtualTargetContainer.getPages().add(page);
				}
			}
		}
	}

	/**
	 * Shared field, so this class is not safe for concurrent commits. It is cleared before each
	 * virtual target is processed.
	 */
	private List<Page> pagesToRemoveFromVirtualTarget = new ArrayList<Page>();  // reused for every virtual target

	/**
	 * <p>Steps through all virtual targets and appends its pages to each real target assigned to this virtual target.</p>
	 * 
	 * @return Aliases of virtual targets that were appended (once per assigned target).
	 * 
	 * @throws TargetManipulationException if virtual target refers to not defined real target.
	 */
	private List<String> appendVirtualTargetToTargets() throws TargetManipulationException {
		List<String> addedVirtualTargetAliases = new ArrayList<String>();
		for (Iterator<VirtualTargetContainer> virtualTargetContainerIt = this.virtualTargets.values().iterator(); virtualTargetContainerIt.hasNext(); ) {
			VirtualTargetContainer virtualTargetContainer = virtualTargetContainerIt.next();

			this.pagesToRemoveFromVirtualTarget.clear();

			// iterate all real targets, where the pages have to be copied to
			for (Iterator<String> targetIdsIt = virtualTargetContainer.getTargetIds().iterator(); targetIdsIt.hasNext(); ) {
				String targetId = targetIdsIt.next();

				// remember that this virtual target was appended
				addedVirtualTargetAliases.add(virtualTargetContainer.getTargetId());

				TargetContainer targetContainer = getRealTargetContainer(targetId);
				// Thrown midway: virtual targets handled earlier in this loop have already been
				// copied and cleared.
				if (targetContainer == null) {
					throw new TargetManipulationException("Virtual target " + virtualTargetContainer.getTargetId() + " cannot be assigned to undefined target " + targetId + ".");
				}

				// copy all pages
				for (Iterator<Page> pagesIt = virtualTargetContainer.getPages().iterator(); pagesIt.hasNext(); ) {
					Page page = pagesIt.next();
					// Each page is collected once per assigned target. removeAll below removes
					// every occurrence.
					this.pagesToRemoveFromVirtualTarget.add(page);

					// storing in target but keep pages in virtual target for the consecutive targets
					apppendPageReferenceToTarget(targetContainer, page);
				}

				// copy all parameters 
				copyParamtersFromVirtualTargetToRealTarget(virtualTargetContainer, targetContainer);
			}

			// remove all added pages and target ids
			virtualTargetContainer.getTargetIds().clear();
			// Pages are removed only after all assigned targets have received them.
			virtualTargetContainer.getPages().removeAll(this.pagesToRemoveFromVirtualTarget);

			// parameters have been copied, clear them
			if (addedVirtualTargetAliases.contains(virtualTargetContainer.getTargetId())) {
				virtualTargetContainer.getParameters().clear();
			}
		}
		
		return addedVirtualTargetAliases;
	}

	/**
	 * Copies parameters defined in <code>virtualTargetContainer</code> (Set commands) to the target <code>targetContainer</code>.
	 * 
	 * @param virtualTargetContainer Parameters in this container should be copied.
	 * @param targetContainer Parameter should be set to this target container.
	 */
	private void copyParamtersFromVirtualTargetToRealTarget(VirtualTargetContainer virtualTargetContainer, TargetContainer targetContainer) {
		// Unlike TargetContainer.setParameter, this always overwrites an existing value.
		for (Iterator<Set> parameterIt = virtualTargetContainer.getParameters().iterator(); parameterIt.hasNext(); ) {
			Set parameter = parameterIt.next();

			Set existingParameter = null;
			for (ControlElement controlElemente : targetContainer.getTarget().getControlElements()) {
				if (controlElemente instanceof Set) {
					Set matchingParameter = (Set) controlElemente;
					if (matchingParameter.getParameter().equalsIgnoreCase(parameter.getParameter())) {
						existingParameter = matchingParameter;
						break;
					}
				}
			}

			if (existingParameter == null) {
				// Each real target gets its own clone, because the source Set may go to several
				// targets and is cleared afterwards.
				targetContainer.getTarget().getControlElements().add(0, parameter.cloneElement());
			} else {
				// set overriding value
				existingParameter.setValue(parameter.getValue());
			}
		}
	}

	private <T extends BasicTargetStatusContainer> void commitTargetsStatus(Iterator<T> containerIt) {
		while (containerIt.hasNext()) {
			T targetStatusContainer = containerIt.next();
			// Runs after all pages are distributed, so distribution above sees the status values
			// from before this commit.
			targetStatusContainer.commitPage();
		}		
	}

	/**
	 * <p>Commit actual page to all active targets and virtual targets.</p>
	 * 
	 * <p>Steps:
	 * <ul>
	 * <li>The page will be appended to all active real targets.</li>
	 * <li>A clone of the page will be appended to every active virtual target.</li>
	 * <li>Pages of virtual targets will be appended to all real targets assigned to them.</li>
	 * <li>The status of all targets and virtual targets will be committed.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param actualPage Actual page.
	 * @param targetsDuplicatePages Pages per target alias.
	 * @param virtualTargetsPageClones Page clones per virtual target alias.
	 * @param pageOpContainers Additional page operations that should affect the page.
	 * 
	 * @return Aliases of virtual targets appended to real targets.
	 * 
	 * @throws TargetManipulationException Thrown if page cannot be committed.
	 */
	public List<String> commitPage(Page actualPage, Map<String, List<Page>> targetsDuplicatePages, Map<String, List<Page>> virtualTargetsPageClones, Collection<StatusContainer> pageOpContainers) throws TargetManipulationException {
		// adding page to all active targets
		appendPageReferenceToTargets(this.targets.values(), actualPage, 1, pageOpContainers);
		// Real targets get the page itself; each active virtual target gets its own clone.
		appendPageReferenceToVirtualTargets(this.virtualTargets.values(), actualPage, 1, virtualTargetsPageClones, pageOpContainers);
		
		// add all duplicates to already added virtual targets 
		appendDuplicatesToAddedVirtualTargets(targetsDuplicatePages);

		// copy all pages from virtual targets to their assigned targets
		List<String> addedVirtualTargetAliases = appendVirtualTargetToTargets();

		commitTargetsStatus(this.targets.values().iterator());
		commitTargetsStatus(this.virtualTargets.values().iterator());
		
		return addedVirtualTargetAliases;
	}
	
	/**
	 * Appended to every real target with an entry, whatever its status. Sheet pairing follows
	 * apppendPageReferenceToTarget.
	 */
	public void appendDuplicatePageReferencesOfRealTargets(Map<String, List<Page>> targetsDuplicatePages) {
		for (TargetContainer targetContainer : targets.values()) {
			List<Page> pagesForTarget = targetsDuplicatePages.get(targetContainer.getTargetId());
			if (pagesForTarget == null) {
				continue;
			}
			
			for (Page page : pagesForTarget) {
				apppendPageReferenceToTarget(targetContainer, page);
			}
		}
	}

	/**
	 * <p>Add targets containing at least one sheet to <code>job</code>.</p>
	 * 
	 * @param job Job. Will be completed with non-empty targets.
	 */
	public void commitJob(ControlJob job) {
		for (Iterator<TargetContainer> containerIt = this.targets.values().iterator(); containerIt.hasNext(); ) {
			TargetContainer targetContainer = containerIt.next();
			// isTargetEmpty returns true when the target has at least one sheet, so only targets
			// with sheets are added.
			if (isTargetEmpty(targetContainer.getTarget())) {
				job.getTargets().add(targetContainer.getTarget());
			}
		}		
	}

	/**
	 * <p>Checks whether the target contains at least one sheet.</p>
	 * 
	 * @param target Target to test.
	 * 
	 * @return <code>true</code> if target is not <code>null</code> and contains at least one sheet.
	 */
	private boolean isTargetEmpty(Target target) {
		// A null target counts as having no sheet.
		if (target != null) {
			List<ControlElement> controlElemente = target.getControlElements();
			for (ControlElement element : controlElemente) {
				if (element instanceof Sheet) {
					return true;
				}
			}
		}
		
		return false;
	}

	private <T extends StatusContainer> void disableTargets(Iterator<T> containerIt) {
		while (containerIt.hasNext()) {
			StatusContainer targetStatusContainer = containerIt.next();
			// Only the new status changes. The current status stays until the next commit.
			targetStatusContainer.setNewStatus(0);
		}		
	}

	/**
	 * Disable all targets and virtual targets by setting their new status to off.
	 */
	public void disableTargets() {
		disableTargets(this.targets.values().iterator());
		disableTargets(this.virtualTargets.values().iterator());
	}

	/**
	 * <p>Retrieves all real target containers.</p>
	 * 
	 * @return Real targets.
	 * 
	 * @see TargetManager#getRealAndVirtualTargets()
	 */
	public Collection<TargetContainer> getTargets() {
		// Live view of the map.
		return this.targets.values();
	}

	public Collection<VirtualTargetContainer> getVirtualTargets() {
		return this.virtualTargets.values();
	}

	/**
	 * Retrieves all targets in order of their creation. See {@link TargetManager#getTargets()} for specific target type container.
	 * 
	 * @return Real and virtual targets in order of their creation.
	 * 
	 * @see TargetManager#getTargets()
	 */
	public Collection<BasicTargetStatusContainer> getRealAndVirtualTargets() {
		// Returns the internal list itself. Changes made by callers affect this manager.
		return this.realAndVirtualTargets;
	}
}
