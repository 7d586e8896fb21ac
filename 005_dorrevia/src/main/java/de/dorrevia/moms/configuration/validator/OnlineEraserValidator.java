/*
 * Validates the online eraser part of a configuration as soon as the object is constructed, so
 * callers only build it and then read the collection they passed in. The constructor stores its
 * collaborators, checks all eraser names, and then validates each eraser's cron pattern and
 * parameter list. Each parameter entry is sent by its runtime type to a check for documents,
 * collect files or stack runs. Problems are never thrown; each is added as an ERROR entry to the
 * shared invalidConfigurationInfos collection, so one pass gathers every finding. The two public
 * static sets hold integer state codes that an eraser may not target.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.OnlineEraser;
import de.dorrevia.moms.configuration.model.eraser.EraserParameters;
import de.dorrevia.moms.configuration.model.eraser.EraserParametersCollectfiles;
import de.dorrevia.moms.configuration.model.eraser.EraserParametersDocuments;
import de.dorrevia.moms.configuration.model.eraser.EraserParametersStackRuns;
import de.dorrevia.moms.dataprovider.runtime.model.status.CollectFileStatus;
import de.dorrevia.moms.dataprovider.runtime.model.status.InputDocumentStatus;
import de.dorrevia.moms.dataprovider.runtime.model.status.ProcessMonitorStatus;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;
import de.dorrevia.moms.dataprovider.runtime.model.status.StackRunStatus;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Validator for online eraser.
 */
public class OnlineEraserValidator {
    /**
     * Attribute and element names passed to nodeResolver, so each reported error points at the
     * matching node of the source XML rather than only at the eraser.
     */
    private static final String XML_ATTR_NAME_ONLINEERASERNAME = "name";
    private static final String XML_ATTR_NAME_CRONPATTERN = "cronPattern";
    private static final String XML_ELEMENT_NAME_INPUTDOCUMENTSTATUS = "InputDocumentStatus";
    private static final String XML_ELEMENT_NAME_SPLITDOCUMENTSTATUS = "SplitDocumentStatus";
    private static final String XML_ELEMENT_NAME_STACKRUNSTATUS = "StackRunStatus";
    private static final String XML_ELEMENT_NAME_COLLECTFILESTATUS = "CollectFileStatus";
    private static final String XML_ATTR_NAME_MINIMUMAGEDAYS = "minimumAgeDays";
    private static final String XML_ATTR_NAME_DELETESPLITDOCUMENTSSTACKRUNRESULTS = "deleteSplitDocumentsStackRunResults";

    /**
     * The private check methods read these fields, so they must be assigned before any check runs.
     */
    private Configuration configuration;
    private ParameterValidator parameterValidator;
    protected Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    protected NodeResolver nodeResolver;
    /**
     * Integer codes of stack-run states an eraser may not delete, filled once in the static block
     * below. Lookups use toInt() codes, so membership depends on the numeric code and not on
     * object equality.
     */
    public static final Set<Integer> NON_DELETEABLE_STACKRUN_STATES = new HashSet<Integer>();
    static {
        NON_DELETEABLE_STACKRUN_STATES.add(StackRunStatus.STATUS_RUNNING.toInt());
        NON_DELETEABLE_STACKRUN_STATES.add(StackRunStatus.STATUS_STARTED.toInt());
        NON_DELETEABLE_STACKRUN_STATES.add(StackRunStatus.STATUS_SLEEPING.toInt());
        NON_DELETEABLE_STACKRUN_STATES.add(StackRunStatus.STATUS_STOP_REQUEST.toInt());
        // Adds the code of every process monitor state, so a stack run in any of those states also
        // counts as non-deletable.
        NON_DELETEABLE_STACKRUN_STATES.addAll(
                ProcessMonitorStatus.PROCESSMONITOR_STATES
                        .stream()
                        .map(processMonitorStatus -> processMonitorStatus.toInt())
                        .toList()
        );
    }
    /**
     * Collect-file codes an eraser may not target: started and incomplete.
     */
    public static final Set<Integer> NON_DELETEABLE_COLLECTFILE_STATES = new HashSet<Integer>(Arrays.asList(
            CollectFileStatus.STATUS_STARTED.toInt(),
            CollectFileStatus.STATUS_INCOMPLETE.toInt()));
    /**
     * Compared with the upper-cased name in checkUniqueOnlineEraserNames; a 41-character name is
     * reported and is never recorded as seen.
     */
    public static final int ONLINE_ERASER_NAME_MAX_LENGTH = 40;

    /**
     * Initializes and executes the validation.
     *
     * @param invalidConfigurationInfos list to report the validation errors
     * @param nodeResolver              node resolver
     * @param parameterValidator        parameter validator
     * @param configuration             configuration
     */
    public OnlineEraserValidator(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                 NodeResolver nodeResolver,
                                 ParameterValidator parameterValidator,
                                 Configuration configuration) {
        // All four fields are set before the early return below, because the check methods read
        // them.
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.nodeResolver = nodeResolver;
        this.parameterValidator = parameterValidator;
        this.configuration = configuration;

        // A null eraser list adds no errors at all; an empty list also adds none, because the name
        // check and the loop have nothing to visit.
        if (configuration.getOnlineErasers() == null) return;
        // Names are checked over the whole list first, so name errors come before any per-eraser
        // error in the collection. An eraser with a bad name is still validated by the loop.
        checkUniqueOnlineEraserNames();
        for (OnlineEraser onlineEraser : configuration.getOnlineErasers()) {
            validateOnlineEraser(onlineEraser);
        }
    }

    /**
     * Runs two independent checks on one eraser: the cron pattern and then the parameter list. A
     * failure in the first does not skip the second.
     */
    private void validateOnlineEraser(OnlineEraser onlineEraser) {

        // A null or empty pattern goes to the else branch and gets the "no pattern" error. A
        // whitespace-only pattern is not empty, so it is parsed instead.
        if (onlineEraser.getCronPattern() != null && !onlineEraser.getCronPattern().equals("")) {
            try {
                // The Predictor is discarded; building it only serves as a syntax check, because
                // cron4j throws InvalidPatternException for a malformed pattern.
                Predictor predictor = new Predictor(onlineEraser.getCronPattern());
            } catch (InvalidPatternException ipe) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                onlineEraser.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("OnlineEraserValidator.invalidOnlinStackCronPattern"),
                        nodeResolver.resolveNode(onlineEraser, XML_ATTR_NAME_CRONPATTERN)));
            }
        } else {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("OnlineEraserValidator.noOnlinStackCronPattern"),
                    nodeResolver.resolveNode(onlineEraser, XML_ATTR_NAME_CRONPATTERN)));
        }


        // A missing or empty parameter list gives one error that points at the eraser node itself,
        // since no attribute name is given.
        if (onlineEraser.getEraserParameters() == null || onlineEraser.getEraserParameters().size() == 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("OnlineEraserValidator.noEraserParameters"),
                    nodeResolver.resolveNode(onlineEraser, null)));
        } else {
            // Entries of any other EraserParameters subtype match no branch and add no error.
            for (EraserParameters eraserParameters : onlineEraser.getEraserParameters()) {
                if (eraserParameters instanceof EraserParametersDocuments) {
                    validateEraserParameterDocuments(onlineEraser, (EraserParametersDocuments) eraserParameters);
                } else if (eraserParameters instanceof EraserParametersCollectfiles) {
                    validateEraserParametersCollectFiles(onlineEraser, (EraserParametersCollectfiles) eraserParameters);
                } else if (eraserParameters instanceof EraserParametersStackRuns) {
                    validateEraserParametersStackRuns(onlineEraser, (EraserParametersStackRuns) eraserParameters);
                }
            }
        }
    }

    /**
     * Validates a document eraser entry. The input states, split states, select and minimum age
     * are cross-checked, so the order of the blocks below matters for the flag they share.
     */
    private void validateEraserParameterDocuments(OnlineEraser onlineEraser,
                                                  EraserParametersDocuments eraserParametersDocuments) {
        // Becomes true when any listed input state parses to SPLITTED. It drives three rules
        // below: listed split states need it, a select needs it, and having it needs split states
        // or a select.
        boolean inputDocumentStatusSplitSet = false;

        // With no input states an error is added and the flag stays false, which can also trigger
        // the later rules that require SPLITTED.
        if (eraserParametersDocuments.getInputDocumentStates() == null ||
                eraserParametersDocuments.getInputDocumentStates().length <= 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("OnlineEraserValidator.noInputDocumentStatus"),
                    nodeResolver.resolveNode(eraserParametersDocuments)));
        } else {
            // Each string is parsed by the InputDocumentStatus constructor. An unknown value
            // raises IllegalArgumentException, and its message goes into the report.
            for (String status : eraserParametersDocuments.getInputDocumentStates()) {
                try {
                    InputDocumentStatus inputDocumentStatus = new InputDocumentStatus(status);
                    // RECEIVED and POSTPONED are rejected as targets. Checking carries on with the
                    // remaining states.
                    if (InputDocumentStatus.RECEIVED.equals(inputDocumentStatus)
                            || InputDocumentStatus.POSTPONED.equals(inputDocumentStatus)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                        onlineEraser.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString("OnlineEraserValidator.inputDocumentStatusNotAllowed"), inputDocumentStatus),
                                nodeResolver.resolveNode(eraserParametersDocuments,
                                        XML_ELEMENT_NAME_INPUTDOCUMENTSTATUS, status)
                        ));
                    }
                    // This is not an else branch, so SPLITTED is recorded independently of the
                    // rejection above.
                    if (InputDocumentStatus.SPLITTED.equals(inputDocumentStatus)) {
                        inputDocumentStatusSplitSet = true;
                    }
                } catch (IllegalArgumentException iae) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                    onlineEraser.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("OnlineEraserValidator.invalidInputDocumentStatus"), iae.getMessage()),
                            nodeResolver.resolveNode(eraserParametersDocuments,
                                    XML_ELEMENT_NAME_INPUTDOCUMENTSTATUS, status)));
                }
            }
        }

        // Split states are parsed against the configuration's own list of split document states.
        // IN_STACK_PROCESSING and any process monitor state are rejected.
        if (eraserParametersDocuments.getSplitDocumentStates() != null &&
                eraserParametersDocuments.getSplitDocumentStates().length > 0) {
            for (String status : eraserParametersDocuments.getSplitDocumentStates()) {
                try {
                    SplitDocumentStatus splitDocumentStatus =
                            new SplitDocumentStatus(status, configuration.getSplitDocumentStates());
                    if (splitDocumentStatus.equals(SplitDocumentStatus.IN_STACK_PROCESSING)
                            || ProcessMonitorStatus.PROCESSMONITOR_STATES.contains(splitDocumentStatus)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                        onlineEraser.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "OnlineEraserValidator.splitDocumentStatusNotAllowed"), splitDocumentStatus),
                                nodeResolver.resolveNode(eraserParametersDocuments,
                                        XML_ELEMENT_NAME_SPLITDOCUMENTSTATUS, status)
                        ));
                    }
                } catch (IllegalArgumentException iae) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                    onlineEraser.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString(
                                    "OnlineEraserValidator.invalidSplitDocumentStatus"), iae.getMessage()),
                            nodeResolver.resolveNode(eraserParametersDocuments,
                                    XML_ELEMENT_NAME_SPLITDOCUMENTSTATUS, status)));
                }
            }

            // This only runs when split states are listed. For example, input states {RECEIVED}
            // with split states {X} report both the RECEIVED rejection and this missing-SPLITTED
            // error.
            if (!inputDocumentStatusSplitSet) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                onlineEraser.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                "OnlineEraserValidator.noInputDocumentStatusSplitSet"), InputDocumentStatus.SPLITTED),
                        nodeResolver.resolveNode(eraserParametersDocuments)));
            }
        }

        // Only negative values are rejected; zero is accepted.
        if (eraserParametersDocuments.getMinimumAgeDays() < 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("OnlineEraserValidator.invalidMinimumAgeDaysAttribute"),
                    nodeResolver.resolveNode(eraserParametersDocuments, XML_ATTR_NAME_MINIMUMAGEDAYS)));
        }

        // A select also requires SPLITTED. If split states and a select are both present without
        // SPLITTED, the same noInputDocumentStatusSplitSet message is added twice.
        if (eraserParametersDocuments.getSelect() != null) {
            if (!inputDocumentStatusSplitSet) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                onlineEraser.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                "OnlineEraserValidator.noInputDocumentStatusSplitSet"), InputDocumentStatus.SPLITTED),
                        nodeResolver.resolveNode(eraserParametersDocuments)));
            }
            // The SelectValidator adds its own findings to the same collection, labelled with a
            // context text that includes the eraser name.
            SelectValidator selectValidator = new SelectValidator(configuration, invalidConfigurationInfos,
                    nodeResolver, parameterValidator,
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.documentSelection"),
                            onlineEraser.getName()));
            selectValidator.validate(eraserParametersDocuments.getSelect());
        }

        // This is the converse rule. Input states {SPLITTED} with no select and no split states
        // give this error; adding either a select or one split state clears it.
        if (inputDocumentStatusSplitSet && eraserParametersDocuments.getSelect() == null &&
                (eraserParametersDocuments.getSplitDocumentStates() == null ||
                        eraserParametersDocuments.getSplitDocumentStates().length < 1)) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString(
                            "OnlineEraserValidator.noSplitDocumentStatusOrSelectSet"), InputDocumentStatus.SPLITTED),
                    nodeResolver.resolveNode(eraserParametersDocuments)));
        }
    }

    /**
     * The stack-run states are optional: a null or empty array skips the state checks, and only
     * the minimum age is checked.
     */
    private void validateEraserParametersStackRuns(OnlineEraser onlineEraser,
                                                   EraserParametersStackRuns eraserParametersStackRuns) {
        if (eraserParametersStackRuns.getStates() != null && eraserParametersStackRuns.getStates().length > 0) {
            for (String status : eraserParametersStackRuns.getStates()) {
                try {
                    StackRunStatus stackRunStatus = new StackRunStatus(status);
                    // Membership is tested on the integer code. A status whose code equals any
                    // process monitor state code is rejected as well.
                    if (NON_DELETEABLE_STACKRUN_STATES.contains(stackRunStatus.toInt())) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                        onlineEraser.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "OnlineEraserValidator.stackRunStatusNotAllowed"), stackRunStatus),
                                nodeResolver.resolveNode(eraserParametersStackRuns,
                                        XML_ELEMENT_NAME_STACKRUNSTATUS, status)
                        ));
                    }
                } catch (IllegalArgumentException iae) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                    onlineEraser.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString(
                                    "OnlineEraserValidator.invalidStackRunStatus"), iae.getMessage()),
                            nodeResolver.resolveNode(eraserParametersStackRuns,
                                    XML_ELEMENT_NAME_STACKRUNSTATUS, status)));
                }
            }
        }

        // The same rule as for documents: a negative minimum age is an error, and zero is allowed.
        if (eraserParametersStackRuns.getMinimumAgeDays() < 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("OnlineEraserValidator.invalidMinimumAgeDaysAttribute"),
                    nodeResolver.resolveNode(eraserParametersStackRuns, XML_ATTR_NAME_MINIMUMAGEDAYS)));
        }

    }

    /**
     * Mirrors the stack-run check, using CollectFileStatus and NON_DELETEABLE_COLLECTFILE_STATES.
     * Missing states skip the state checks.
     */
    private void validateEraserParametersCollectFiles(OnlineEraser onlineEraser,
                                                      EraserParametersCollectfiles eraserParametersCollectFiles) {
        if (eraserParametersCollectFiles.getStates() != null && eraserParametersCollectFiles.getStates().length > 0) {
            for (String status : eraserParametersCollectFiles.getStates()) {
                try {
                    CollectFileStatus collectFileStatus = new CollectFileStatus(status);
                    if (NON_DELETEABLE_COLLECTFILE_STATES.contains(collectFileStatus.toInt())) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                        onlineEraser.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "OnlineEraserValidator.collectFileStatusNotAllowed"), collectFileStatus),
                                nodeResolver.resolveNode(eraserParametersCollectFiles,
                                        XML_ELEMENT_NAME_COLLECTFILESTATUS, status)
                        ));
                    }
                } catch (IllegalArgumentException iae) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                                    onlineEraser.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString(
                                    "OnlineEraserValidator.invalidCollectFileStatus"), iae.getMessage()),
                            nodeResolver.resolveNode(eraserParametersCollectFiles,
                                    XML_ELEMENT_NAME_COLLECTFILESTATUS, status)));
                }
            }
        }

        if (eraserParametersCollectFiles.getMinimumAgeDays() < 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("OnlineEraserValidator.onlineEraserName"),
                            onlineEraser.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("OnlineEraserValidator.invalidMinimumAgeDaysAttribute"),
                    nodeResolver.resolveNode(eraserParametersCollectFiles, XML_ATTR_NAME_MINIMUMAGEDAYS)));
        }
    }


    /**
     * Names are compared after upper-casing, so "Nightly" and "NIGHTLY" count as duplicates. Each
     * name takes the first matching case: empty, too long, duplicate, or else recorded. A name
     * that fails the length check is never recorded, so a second identical long name again gets
     * only the length error.
     */
    private void checkUniqueOnlineEraserNames() {
        Set<String> names = new HashSet<>();
        for (OnlineEraser onlineEraser : configuration.getOnlineErasers()) {
            // Upper-casing is done here once, so the messages below show the upper-cased name and
            // not the name as written.
            String name = onlineEraser.getName() == null ? null : onlineEraser.getName().toUpperCase();
            if (name == null || name.equals("")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("OnlineEraserValidator.emptyOnlineEraserName"),
                        nodeResolver.resolveNode(onlineEraser, XML_ATTR_NAME_ONLINEERASERNAME)));
            } else if (name.length() > ONLINE_ERASER_NAME_MAX_LENGTH) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                        "OnlineEraserValidator.onlineEraserNameExceedsMaxLength"), name,
                                ONLINE_ERASER_NAME_MAX_LENGTH),
                        Arrays.asList((nodeResolver.resolveNode(onlineEraser, XML_ATTR_NAME_ONLINEERASERNAME)))));
            } else if (names.contains(name)) {
                // The duplicate error points at both the current eraser and the eraser that first
                // recorded the name. The lookup returns the first match in list order, which is
                // that earlier eraser.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("OnlineEraserValidator.duplicateOnlineEraserName"), name),
                        Arrays.asList(
                                nodeResolver.resolveNode(onlineEraser, XML_ATTR_NAME_ONLINEERASERNAME),
                                nodeResolver.resolveNode(getOnlineEraserByName(name), XML_ATTR_NAME_ONLINEERASERNAME)
                        )));
            } else {
                names.add(name);
            }
        }
    }

    /**
     * Scans the list in order and compares upper-cased names with the argument, which is expected
     * to be upper-cased already. Returns the first match, or null when there is none.
     */
    private OnlineEraser getOnlineEraserByName(String name) {
		for (OnlineEraser onlineEraser : configuration.getOnlineErasers()) {
            if (onlineEraser.getName() != null && onlineEraser.getName().toUpperCase().equals(name)) return onlineEraser;
        }
		return null;
	}

}
