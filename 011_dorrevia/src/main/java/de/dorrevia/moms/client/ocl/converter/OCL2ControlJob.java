/*
 * Turns an ordered stream of OCL callbacks into one ControlJob: documentStarted, then per page
 * pageStarted, any handleOCLCommand calls and pageEnded, and finally documentEnded. Target,
 * virtual target, add-virtual-target and archive commands go to TargetManager; duplicate and
 * replace commands go to PageOpManager. Parameter, instruction and duplex commands are handled
 * here by editing the open page or the carried-over state. Orientation, print mode, turn-over
 * edge, paper source and output tray persist as defaults for each later page. pageEnded commits
 * the page and its duplicates; documentEnded adds pending duplicate pages, fills parameters for
 * all targets and commits the targets.
 */
package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.base.configuration.Configuration;
import de.dorrevia.base.configuration.ParseException;
import de.dorrevia.moms.client.ocl.model.AddVirtualTargetCmd;
import de.dorrevia.moms.client.ocl.model.ArchiveInformationCmd;
import de.dorrevia.moms.client.ocl.model.DuplexCmd;
import de.dorrevia.moms.client.ocl.model.DuplicateCmd;
import de.dorrevia.moms.client.ocl.model.InstructionCmd;
import de.dorrevia.moms.client.ocl.model.OCLCmd;
import de.dorrevia.moms.client.ocl.model.ParameterCmd;
import de.dorrevia.moms.client.ocl.model.ReplaceCmd;
import de.dorrevia.moms.client.ocl.model.TargetCmd;
import de.dorrevia.moms.client.ocl.model.VirtualTargetCmd;
import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.sysconf.ClientSysConfDescriptors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <b>Note:</b> Instances of this class are not thread save but
 * can be reused. This means a document started event has an implicit reset.
 * <br/>
 * An instance of this class is responsible to transform OCL commands for an OCL document to a {@link ControlJob}
 *
 */
public class OCL2ControlJob {
    /**
     * Used only to name the setting in the error message when reading it fails.
     */
    private final static String INI_PARAM_OVERWRITE_PARAMETERS_FORALL_TARGETS = "overwriteParametersForAllTargets";
    /**
     * Shared by all instances; null means not read yet, and it is filled by
     * isOverwriteParametersForAllTargets.
     */
    private static Boolean overwriteParametersForAllTargets = null;

    private final TargetManager targetManager;
    private final PageOpManager pageOpManager;
    /**
     * Set by documentStarted; while null, every public entry point throws "Job not started.".
     */
    private ControlJob actualControlJob = null;
    /**
     * Non-null only between pageStarted and a successful pageEnded; handleOCLCommand requires it.
     */
    private Page actualPage = null;
    /**
     * Target alias to duplicate pages, replaced on each pageEnded; entries of newly added virtual
     * targets are removed once their pages are in the job.
     */
    private Map<String, List<Page>> targetsDuplicatePages = null;
    /**
     * Carried-over defaults, changed by instructions and duplex commands and copied into each page
     * that pageStarted creates.
     */
    private int actualOrientation = 0;
    private int actualPrintMode = 0;
    private Integer actualTurnOverEdge;
    private String actualPaperSource = null;
    private String actualOutputTray = null;
    /**
     * Count of started pages, which gives both the 1-based page id and the 0-based page index.
     */
    private int pageCounter = 0;

    /**
     * key targetAlias<br/>
     * value clones of committed pages for a virtual target
     */
    private Map<String, List<Page>> virtualTargetsPageClones = new HashMap<String, List<Page>>();

    /**
     * Parameters which should be applied for all targets.
     */
    private List<ParameterCmd> parametersForAllTargets = new ArrayList<ParameterCmd>();

    /**
     * Read once per instance; lets a parameter outside an opened target block reach a target whose
     * status is not open.
     */
    private boolean setParameterForClosedTarget = false;
    private boolean overwriteAlreadySetParameters = true;

    /**
     * The target manager must exist before the page op manager, which receives it.
     */
    public OCL2ControlJob() throws OCL2ControlJobException {
        targetManager = new TargetManager();
        pageOpManager = new PageOpManager(targetManager);
        try {
            setParameterForClosedTarget = Configuration.getInstance().resolve(ClientSysConfDescriptors.ALLOW_PARAMETER_SETTING_OUTSIDE_SPLITTARGET);
        } catch (ParseException e) {
            throw new OCL2ControlJobException(e);
        }
    }

    /**
     * Clears per-document state only; the cached static overwrite flag and
     * setParameterForClosedTarget survive so the instance can be reused.
     */
    private void reset() {
        actualControlJob = null;
        actualPage = null;
        targetManager.reset();
        pageOpManager.reset();
        pageCounter = 0;
        actualOrientation = 0;
        actualPrintMode = 0;
        actualTurnOverEdge = null;
        actualPaperSource = null;
        actualOutputTray = null;
        virtualTargetsPageClones.clear();
        parametersForAllTargets.clear();
        targetsDuplicatePages = null;
    }

    public void documentStarted() {
        reset();
        actualControlJob = new ControlJob();
    }

    /**
     * Order matters. Duplicate page references go into real targets first, then pending duplicate
     * pages join the job. Parameters for all targets fill gaps before the targets are committed,
     * and the real target count is checked only after commit.
     */
    public ControlJob documentEnded() throws OCL2ControlJobException {
        if (actualControlJob != null) {
            targetManager.appendDuplicatePageReferencesOfRealTargets(targetsDuplicatePages);
            addPagesToControlJob(targetsDuplicatePages);
            setParametersForAllTargets();
            targetManager.commitJob(actualControlJob);
            if (targetManager.getRealTargetCount() < 1) throw new NoTargetsControlJobException("ControlJob contains no targets.");
            return actualControlJob;
        }
        else throw new OCL2ControlJobException("Job not started.");
    }

    /**
     * Example: the third call creates a page with id "3" and index 2; a second call without
     * pageEnded throws.
     */
    public void pageStarted() throws OCL2ControlJobException {
        if (actualControlJob != null) {
            if (actualPage == null) {
                String id = Integer.toString(++pageCounter);
                actualPage = new Page(id, pageCounter-1, actualPrintMode, actualOrientation, 0, null, null, null);
                // carry over the values set by earlier instructions as initial values
                actualPage.setPaperSource(actualPaperSource);
                actualPage.setOutputTray(actualOutputTray);
                // The turn-over edge keeps the Page constructor default until a duplex command has
                // set one.
                if (actualTurnOverEdge != null) actualPage.setTurnOverEdge(actualTurnOverEdge);
            }
            else throw new OCL2ControlJobException("Last Page not ended.");
        }
        else throw new OCL2ControlJobException("Job not started.");
    }

    /**
     * A null map, when no page has ended yet, adds nothing; otherwise all lists are appended in
     * the map's iteration order.
     */
    private void addPagesToControlJob(Map<String, List<Page>> pagesForTargets) {
        if (pagesForTargets == null) return;
        Iterator<List<Page>> pageListsIt = pagesForTargets.values().iterator();
        while (pageListsIt.hasNext()) {
            addPagesToControlJob(pageListsIt.next());
        }
    }

    private void addPagesToControlJob(Collection<Page> pages) {
        for (Page page : pages) actualControlJob.getPages().add(page);
    }

    /**
     * Duplicates are generated from the page before the target manager commits it. The replace
     * statuses are committed only after both have used the current page op containers. On any
     * exception actualPage stays set, so the page remains open and pageStarted will refuse a new
     * one.
     */
    public void pageEnded() throws OCL2ControlJobException {
        if (actualControlJob != null) {
            if (actualPage != null) {
                try {
                    targetsDuplicatePages = pageOpManager.getTargetsDuplicatePagesAndCommitDuplicatesStatus(actualPage);
                    // Returns the aliases of virtual targets added by this page, whose clone and
                    // duplicate pages must go into the job now.
                    List<String> addedVirtualTargetAliases = targetManager.commitPage(actualPage, targetsDuplicatePages, virtualTargetsPageClones, pageOpManager.getPageOpContainers().values());
                    pageOpManager.comitPagePageReplacesStatus();
                    actualControlJob.getPages().add(actualPage);
                    addPagesForAddedVirtualTargetsToControlJob(addedVirtualTargetAliases, virtualTargetsPageClones);
                    addPagesForAddedVirtualTargetsToControlJob(addedVirtualTargetAliases, targetsDuplicatePages);
                    // Cleared here so these virtual targets' duplicates are not produced again for
                    // later pages.
                    pageOpManager.clearDuplicateContainersForAddedVirtualTargets(addedVirtualTargetAliases);
                    actualPage = null;
                } catch (TargetManipulationException e) {
                    throw new OCL2ControlJobException("Page cannot be commited in TargetManager: " + e.getMessage(), e);
                } catch(PageOpManipulationException e) {
                    throw new OCL2ControlJobException("Page cannot be commited in PageOpManager: " + e.getMessage(), e);
                }
            }
            else throw new OCL2ControlJobException("Page not started.");
        }
        else throw new OCL2ControlJobException("Job not started.");
    }

    /**
     * Aliases with no entry in the map are skipped. The caller's map is modified, so the same map
     * must not be reused expecting those entries.
     */
    private void addPagesForAddedVirtualTargetsToControlJob(List<String> addedVirtualTargetAliases, Map<String, List<Page>> targetsPages) {
        for (String targetAlias : addedVirtualTargetAliases) {
            List<Page> duplicatePagesForAddedVirtualTarget = targetsPages.get(targetAlias);
            if (duplicatePagesForAddedVirtualTarget == null) continue;
            addPagesToControlJob(duplicatePagesForAddedVirtualTarget);
        }
        // prevent duplicate adding of pages for added virtual targets
        removePagesForAddedVirtualTargets(addedVirtualTargetAliases, targetsPages);
    }

    private void removePagesForAddedVirtualTargets(List<String> addedVirtualTargetAliases, Map<String, List<Page>> targetsPages) {
        for (String targetAlias : addedVirtualTargetAliases) targetsPages.remove(targetAlias);
    }

    /**
     * Changes the open page and the default for pages started later.
     */
    private void setActualOrientation(int actualOrientation) {
        actualPage.setOrientation(actualOrientation);
        this.actualOrientation = actualOrientation;
    }

    private void setStapleOn() {
        actualPage.setStaple(1);
    }

    /**
     * Switches a page stapled with 1 back to 0; any other staple value becomes 2.
     */
    private void setStapleOffInCurrentPage() {
        if (actualPage.getStaple() == 1) actualPage.setStaple(0);
        else actualPage.setStaple(2);
    }

    /**
     * Each handler below wraps the manager's exception in OCL2ControlJobException, keeping the
     * cause and its message.
     */
    private void handleOCLTargetCommand(TargetCmd targetCmd) throws OCL2ControlJobException {
        try {
            targetManager.handleTargetCommand(targetCmd);
        } catch (TargetManipulationException e) {
            throw new OCL2ControlJobException("Command cannot be processed in TargetManager: " + e.getMessage(), e);
        }
    }

    private void handleOCLVirtualTargetCommand(VirtualTargetCmd virtualTargetCmd) throws OCL2ControlJobException {
        try {
            targetManager.handleVirtualTargetCommand(virtualTargetCmd);
        } catch (TargetManipulationException e) {
            throw new OCL2ControlJobException("Command cannot be processed in TargetManager: " + e.getMessage(), e);
        }
    }

    private void handleOCLAddVirtualTargetCommand(AddVirtualTargetCmd addVirtualTargetCmd) throws OCL2ControlJobException {
        try {
            targetManager.handleCommandForTarget(addVirtualTargetCmd);
        } catch (TargetManipulationException e) {
            throw new OCL2ControlJobException("Command cannot be processed in TargetManager: " + e.getMessage(), e);
        }
    }

    /**
     * Parameters flagged for all targets are only collected here. Otherwise the parameter goes to
     * real and virtual targets chosen by alias, open block and status.
     */
    private void handleOCLParameterCommand(ParameterCmd parameterCmd) throws OCL2ControlJobException {
        // parameters for all targets are collected and applied when the document ends
        if (parameterCmd.getTargetAll()) {
            addParameterForAllTargets(parameterCmd);
        } else {
            // One Set instance is shared by every matching target.
            Set parameter = new Set(parameterCmd.getParameter(), parameterCmd.getValue());
            // Alias match ignores case. Without an open block, target A gets it if its status is 1
            // and its new status is not 0, or whenever closed targets are allowed. With an open
            // block, every target with status 1 gets it, whatever alias is named.
            for (BasicTargetStatusContainer targetContainer : targetManager.getRealAndVirtualTargets()) {
                // within an opened target block the processing target gets the parameter,
                // otherwise only the addressed target if it is still open or closed targets are allowed
                if ((targetContainer.getTargetId().equalsIgnoreCase(parameterCmd.getTargetAlias()) || parameterCmd.getTargetOpened()) &&
                        ((parameterCmd.getTargetOpened() && targetContainer.getStatus() == 1) ||
                        (!parameterCmd.getTargetOpened() && ((targetContainer.getStatus() == 1 &&
                                targetContainer.getNewStatus() != 0) || setParameterForClosedTarget)))) {
                    targetContainer.setParameter(parameter, overwriteAlreadySetParameters);
                }
            }
        }
    }

    /**
     * Keeps the first command per parameter name, ignoring case. A later command with the same
     * name changes that stored command's value only when the configured overwrite flag is true;
     * otherwise it is dropped.
     */
    private void addParameterForAllTargets(ParameterCmd parameterCmd) throws OCL2ControlJobException {
        // check if parameter was already added
        ParameterCmd existingParameterCmd = null;
        for (ParameterCmd otherParameterCmd : parametersForAllTargets) {
            if (otherParameterCmd.getParameter().equalsIgnoreCase(parameterCmd.getParameter())) {
                existingParameterCmd = otherParameterCmd;
                break;
            }
        }
        if (existingParameterCmd != null) {
            // parameter was already added, overwrite value if flag overwriteParametersForAllTargets in ini is set
            if (isOverwriteParametersForAllTargets()) existingParameterCmd.setValue(parameterCmd.getValue());
        }
        else {
            // parameter should be added to targets but anyway only if it is not already set manually in control job file/block
            // check this later in method setParametersForAllTargets()
            parametersForAllTargets.add(parameterCmd);
        }
    }

    /**
     * Any failure while resolving becomes OCL2ControlJobException without the cause. The cache
     * then stays null, so the next call tries again.
     */
    private boolean isOverwriteParametersForAllTargets() throws OCL2ControlJobException {
        // the flag is read once and cached for all instances, checked again inside the lock
        if (overwriteParametersForAllTargets != null) return overwriteParametersForAllTargets;
        synchronized (OCL2ControlJob.class) {
            if (overwriteParametersForAllTargets != null) return overwriteParametersForAllTargets;
            try {
                overwriteParametersForAllTargets = Configuration.getInstance().resolve(ClientSysConfDescriptors.OVERWRITE_PARAMETERS_FOR_ALL_TARGETS);
                return overwriteParametersForAllTargets;
            } catch (Exception e) {
                throw new OCL2ControlJobException("Error reading ini parameter " + INI_PARAM_OVERWRITE_PARAMETERS_FORALL_TARGETS + " in section M/OMS, expected values: " + Boolean.TRUE + " or " + Boolean.FALSE + ".");
            }

        }
    }

    /**
     * Called once from documentEnded, after the pages are added and before targets are committed.
     */
    private void setParametersForAllTargets() {
        // parameters for all targets should be set to the targets if not already set manually in control job file/block
        for (ParameterCmd parameterCmd : parametersForAllTargets) {
            // A single Set per collected parameter is inserted into every target lacking that
            // name.
            Set parameter = new Set(parameterCmd.getParameter(), parameterCmd.getValue());
            for (TargetContainer targetContainer : targetManager.getTargets()) {
                // check if parameter exists already
                Set existingParameter = null;
                for (ControlElement controlElement : targetContainer.getTarget().getControlElements()) {
                    if (controlElement instanceof Set) {
                        if (((Set) controlElement).getParameter().equalsIgnoreCase(parameter.getParameter())) {
                            existingParameter = (Set) controlElement;
                            break;
                        }
                    }
                }
                // no existing parameter found, set parameter for target
                if (existingParameter == null) targetContainer.getTarget().getControlElements().add(0, parameter);
            }
        }
    }

    private void handleOCLArchiveInformationCommand(ArchiveInformationCmd archiveInformationCmd) throws OCL2ControlJobException {
        try {
            targetManager.handleCommandForTarget(archiveInformationCmd);
        } catch (TargetManipulationException e) {
            throw new OCL2ControlJobException("Command cannot be processed in TargetManager: " + e.getMessage(), e);
        }
    }

    private void handleOCLDuplicateCommand(DuplicateCmd duplicateCmd) throws OCL2ControlJobException {
        try {
            pageOpManager.handleDuplicateCommand(duplicateCmd);
        } catch (PageOpManipulationException e) {
            throw new OCL2ControlJobException("Command cannot be processed in PageOpManager: " + e.getMessage(), e);
        }
    }

    private void handleOCLReplaceCommand(ReplaceCmd replaceCmd) throws OCL2ControlJobException {
        try {
            pageOpManager.handleReplaceCommand(replaceCmd);
        } catch (PageOpManipulationException e) {
            throw new OCL2ControlJobException("Command cannot be processed in PageOpManager: " + e.getMessage(), e);
        }
    }

    /**
     * Instruction names ignore case, as do the staple keywords, but PAPER_SOURCE and OUTPUT_TRAY
     * must match exactly. Any other name or first parameter throws. OFF disables both targets and
     * page operations.
     */
    private void handleOCLInstructionCommand(InstructionCmd instructionCmd) throws OCL2ControlJobException {
        if (instructionCmd.getName().equalsIgnoreCase("OFF")) {
            targetManager.disableTargets();
            pageOpManager.disablePageOps();
        }
        else if (instructionCmd.getName().equalsIgnoreCase("CTRL")) {
            if (instructionCmd.getParameterA().equalsIgnoreCase("staple_on") || instructionCmd.getParameterA().equalsIgnoreCase("HEFTEN_ON")) setStapleOn();
            else if (instructionCmd.getParameterA().equalsIgnoreCase("LAST_STAPLED_PAGE") || instructionCmd.getParameterA().equalsIgnoreCase("LETZTE_HEFTEN_SEITE")) setStapleOffInCurrentPage();
            else if (instructionCmd.getParameterA().equals("PAPER_SOURCE")) {
                // Like the output tray below, it applies to the open page and becomes the default
                // for later pages.
                actualPaperSource = instructionCmd.getParameterB();
                actualPage.setPaperSource(actualPaperSource);
            } else if (instructionCmd.getParameterA().equals("OUTPUT_TRAY")) {
                actualOutputTray = instructionCmd.getParameterB();
                actualPage.setOutputTray(actualOutputTray);
            } else throw new OCL2ControlJobException("Instruction " + instructionCmd + " is not supported.");
        }
        else if (instructionCmd.getName().equalsIgnoreCase("ORIENTATION")) {
            if (instructionCmd.getParameterA().equalsIgnoreCase("LANDSCAPE")) setActualOrientation(1);
            else if (instructionCmd.getParameterA().equalsIgnoreCase("PORTRAIT")) setActualOrientation(0);
            else throw new OCL2ControlJobException("Instruction " + instructionCmd + " is not supported.");
        }
        else throw new OCL2ControlJobException("Instruction " + instructionCmd + " is not supported.");
    }

    /**
     * The page's print mode and the carried default use different values. For example TWOSIDED
     * sets the page to 2 but the default to 1, so later pages start with 1. A LONG edge maps to 0,
     * any other edge to 1.
     */
    private void handleOclDuplexCommand(DuplexCmd duplexCmd) {
        switch (duplexCmd.getDuplexMode()) {
            case ONESIDED:
                actualPage.setPrintMode(0);
                actualPage.setTurnOverEdge(null);
                actualPrintMode = 0;
                actualTurnOverEdge = null;
                break;
            case TWOSIDED:
                actualPage.setPrintMode(2);
                actualPrintMode = 1;
                actualTurnOverEdge = duplexCmd.getTurnOverEdge() == DuplexCmd.TurnOverEdge.LONG ? 0 : 1;
                actualPage.setTurnOverEdge(actualTurnOverEdge);
                break;
            case DUPLEX:
                // A page already set to 2 or 3 by TWOSIDED or a page side keeps that mode.
                if (actualPage.getPrintMode() != 2 && actualPage.getPrintMode() != 3) actualPage.setPrintMode(1);
                actualPrintMode = 1;
                actualTurnOverEdge = duplexCmd.getTurnOverEdge() == DuplexCmd.TurnOverEdge.LONG ? 0 : 1;
                actualPage.setTurnOverEdge(actualTurnOverEdge);
                break;
            case PAGE_SIDE_BACK:
                // Page side commands act only after a two-sided or duplex command not yet undone
                // by ONESIDED; otherwise they are ignored.
                if (actualPrintMode != 0) {
                    actualPage.setPrintMode(3);
                    actualPrintMode = 1;
                }
                break;
            case PAGE_SIDE_FRONT:
                if (actualPrintMode != 0) {
                    actualPage.setPrintMode(2);
                    actualPrintMode = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches by runtime type and ignores commands of any other type. It needs a started job
     * and an open page.
     */
    public void handleOCLCommand(OCLCmd command) throws OCL2ControlJobException {
        if (actualControlJob != null) {
            if (actualPage != null) {
                if (command instanceof TargetCmd) handleOCLTargetCommand((TargetCmd) command);
                else if (command instanceof VirtualTargetCmd) handleOCLVirtualTargetCommand((VirtualTargetCmd) command);
                else if (command instanceof AddVirtualTargetCmd) handleOCLAddVirtualTargetCommand((AddVirtualTargetCmd) command);
                else if (command instanceof ParameterCmd) handleOCLParameterCommand((ParameterCmd) command);
                else if (command instanceof ArchiveInformationCmd) handleOCLArchiveInformationCommand((ArchiveInformationCmd) command);
                else if (command instanceof DuplicateCmd) handleOCLDuplicateCommand((DuplicateCmd) command);
                else if (command instanceof ReplaceCmd) handleOCLReplaceCommand((ReplaceCmd) command);
                else if (command instanceof InstructionCmd) handleOCLInstructionCommand((InstructionCmd) command);
                else if (command instanceof DuplexCmd) handleOclDuplexCommand((DuplexCmd) command);
            }
            else throw new OCL2ControlJobException("Page not started.");
        }
        else throw new OCL2ControlJobException("Job not started.");
    }
}
