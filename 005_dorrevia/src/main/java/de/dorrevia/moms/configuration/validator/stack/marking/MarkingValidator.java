/*
 * Checks one marking configuration of a stack and records every problem it finds as an
 * InvalidConfigurationInfo in a shared collection, instead of throwing. validateMarking is the
 * entry point: it checks the marking's own attributes, then hands its formats and its command list
 * to validateMarkingFormats and validateCommands. validateCommands recurses into command
 * containers and uses a boolean array of occupied positions to catch overlapping commands. Along
 * the way the validator also fills in defaults on the model (a page position configuration,
 * alignment, clipping side, a null charset) and appends the names of dynamic position parameters
 * to the caller's runtime parameter list. getFirstCollectMarkingVal is static and parses a marking
 * value string into exactly markingLength bytes.
 */
package de.dorrevia.moms.configuration.validator.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicPageOperationLocation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.CommandContainer;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.configuration.util.pageposition.StartAndInterval;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public class MarkingValidator {
    /**
     * Marks where a decimal byte value starts and ends inside a first-collect marking value
     * string, as parsed by getFirstCollectMarkingVal.
     */
    public static final char FIRST_COLLECT_MARKING_VAL_NUMERIC_WRAPPER = (char) 36;
    /**
     * Package-visible, unlike the other attribute names, and it carries the same value as
     * XML_ATTR_NAME_COMMANDNAME.
     */
    final static String XML_ATTR_NAME_MARKINGNAME = "name";
    private static final String XML_ATTR_NAME_LENGTH = "length";
    private static final String XML_ATTR_NAME_PAGENOOFFIRSTPAGETOPUTMARKING = "pageNoOfFirstPageToPutMarking";
    private static final String XML_ATTR_NAME_INCREMENTOFNEXTPAGESTOPUTMARKING = "incrementOfNextPagesToPutMarkings";
    private static final String XML_ATTR_NAME_PAGEDIRECTION = "pageDirection";
    private static final String XML_ATTR_NAME_SETFIRSTCOLLECTMARKINGCMDVAL = "setFirstCollectMarkingCmdVal";
    private static final String XML_ATTRIBUTE_NAME_GROUP_NAME = "groupName";

    /**
     * Shared output of every check; the methods here only append to it and never read it or clear
     * it.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    private NodeResolver nodeResolver;
    private String parentInfo;
    private Stack stack;
    /**
     * Owned by the caller; validatePageOperationLocation appends the name of each dynamic X, Y and
     * orientation parameter it finds.
     */
    private List<String> requestedRuntimeParameters;
    private CommandExtensionValidatorManager commandExtensionValidatorManager;

    /**
     * Format attributes are resolved on the MarkingFormat node, while the marking-level constants
     * above are resolved on the Marking node, so these stay separate even where the strings are
     * equal.
     */
    private static final String XML_ATTR_NAME_MARKINGFORMAT_LENGTH = "length";
    private static final String XML_ATTR_NAME_MARKINGFORMAT_POSITION = "position";
    private static final String ELEMENT_NAME_PAGE_OPERATION_LOCATION_PORTRAIT = "PageOperationLocationPortrait";
    private static final String ELEMENT_NAME_PAGE_OPERATION_LOCATION_LANDSCAPE = "PageOperationLocationLandscape";
    private static final String ELEMENT_NAME_BARCODE_LOCATION_PORTRAIT = "BarcodeLocationPortrait";
    private static final String ELEMENT_NAME_BARCODE_LOCATION_LANDSCAPE = "BarcodeLocationLandscape";
    private static final String XML_ATTR_NAME_COMMANDNAME = "name";
    private static final String XML_ATTR_NAME_COMMAND_POSITION = "position";
    private static final String XML_ATTR_NAME_COMMANDLENGTH = "length";
    private static final String XML_ATTR_NAME_ENCODING = "encoding";

    /**
     * A null parentInfo is stored as an empty string, so the prefix building in validateMarking
     * can call isEmpty and concatenate without null checks.
     */
    public MarkingValidator(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver,
                            String parentInfo, Stack stack, List<String> requestedRuntimeParameters,
                            CommandExtensionValidatorManager commandExtensionValidatorManager) {
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.nodeResolver = nodeResolver;
        this.parentInfo = (parentInfo == null) ? "" : parentInfo;
        this.stack = stack;
        this.requestedRuntimeParameters = requestedRuntimeParameters;
        this.commandExtensionValidatorManager = commandExtensionValidatorManager;
    }

    /**
     * Each check reports on its own and none stops the later ones, so one pass collects all errors
     * and warnings of a marking. The only exception is the page position branch, where invalid
     * start/interval values just skip the synthesized configuration.
     */
    public void validateMarking(Marking marking) {
        // part of the parent info is used on several places for better readability of the messages, therefore we may modify it
        String parentInfo;

        // name
        String markingName = marking.getName();
        // A missing or empty name is reported against the plain outer parentInfo, and markingName
        // is set to null so the name is left out of the prefix built below.
        if (markingName == null || markingName.equals("")) {
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidMarkingName"),
                            nodeResolver.resolveNode(marking, XML_ATTR_NAME_MARKINGNAME), XML_ATTR_NAME_MARKINGNAME, true));
            markingName = null;
        }

        // Builds the message prefix used by every later check. For example, an outer info "Stack
        // A" and name "M1" give "Stack A, " plus the formatted marking-name text; with an empty
        // outer info the comma is left out, and with no valid name the outer info is used
        // unchanged.
        parentInfo = this.parentInfo + ((markingName == null) ? "" :
                (((this.parentInfo.isEmpty()) ? "" : ", ") + MessageFormat.format(Messages.getString("MarkingExtensionValidator.markingName"), markingName)));

        // marking formats
        if (marking.getMarkingFormats() == null || marking.getMarkingFormats().size() == 0) {
            // No formats is an error, but validation goes on; validateMarkingFormats returns at
            // once on a null list.
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.noMarkingFormatsDefined"),
                            nodeResolver.resolveNode(marking, null)));
        }

        // length
        if (marking._getLength() == null || marking.getLength() < 1) {
            // The boxed getter tells an absent attribute apart from a value below 1; both cases
            // are reported against the length attribute.
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidLength"),
                            nodeResolver.resolveNode(marking, XML_ATTR_NAME_LENGTH), XML_ATTR_NAME_LENGTH, true));
        }

        // page direction
        if (marking.getPageDirection() == null) {
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidPageDirection"),
                            nodeResolver.resolveNode(marking, XML_ATTR_NAME_PAGEDIRECTION), XML_ATTR_NAME_PAGEDIRECTION, true));
        }

        // commands
        if (marking.getCommands() == null || marking.getCommands().size() == 0) {
            // An empty command list is only a WARNING, unlike the other missing parts, which are
            // errors.
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING,
                            Messages.getString("MarkingExtensionValidator.noCommandsDefined"),
                            nodeResolver.resolveNode(marking, null)));
        }

        // first marking value for collecting page
        if (marking.getLength() > 0 && marking._getSetFirstCollectMarkingVal() > 0 &&
            (marking.getFirstCollectMarkingVal() == null ||
             getFirstCollectMarkingVal(marking.getFirstCollectMarkingVal(), marking.getLength()) == null)) {
            // Only checked when the marking has a positive length and the set flag is above zero.
            // The value must then parse into exactly getLength() bytes, so a string that is
            // missing, too short, too long, or holds a bad wrapped number is reported on the flag
            // attribute.
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.firstCollectMarkingCmdValNotDefined"),
                            nodeResolver.resolveNode(marking, XML_ATTR_NAME_SETFIRSTCOLLECTMARKINGCMDVAL),
                            XML_ATTR_NAME_SETFIRSTCOLLECTMARKINGCMDVAL, true));
        }

        // An empty or absent groupName means the marking is not bound to a group, so only
        // non-empty names are looked up in the stack.
        if (marking.getGroupName() != null && !marking.getGroupName().equals("")) {
            GroupingExtensionConfiguration group = stack.getGroupByName(marking.getGroupName());
            if (group == null) {
                invalidConfigurationInfos.add(
                        new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"),
                                        marking.getGroupName(), stack.getName()),
                                nodeResolver.resolveNode(marking, XML_ATTRIBUTE_NAME_GROUP_NAME)));
            }
        }

        // page position configuration
        if (marking.getPagePositionConfiguration() != null) {
            // An explicit page position configuration checks itself; the start/increment
            // attributes are then not looked at.
            marking.getPagePositionConfiguration().validate(invalidConfigurationInfos, parentInfo, nodeResolver);
        } else {
            boolean startAndIntervalValid = true;

            // Without an explicit configuration, both the first page and the increment must be
            // present. If either one is missing, one error is reported on the first-page attribute
            // and the range checks below are skipped.
            if (marking.getPageNoOfFirstPageToPutMarking() == null || marking.getIncrementOfNextPagesToPutMarkings() == null) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("MarkingExtensionValidator.notTargetPageConfiguration"),
                        nodeResolver.resolveNode(marking, XML_ATTR_NAME_PAGENOOFFIRSTPAGETOPUTMARKING),
                        XML_ATTR_NAME_PAGENOOFFIRSTPAGETOPUTMARKING, true));
                startAndIntervalValid = false;
            } else {
                // The first page is 1-based, so 0 or any negative value is rejected.
                if (marking.getPageNoOfFirstPageToPutMarking() == null || marking.getPageNoOfFirstPageToPutMarking() < 1) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidPageNoOfFirstPageToPutMarking"),
                            nodeResolver.resolveNode(marking, XML_ATTR_NAME_PAGENOOFFIRSTPAGETOPUTMARKING)));
                    startAndIntervalValid = false;
                }

                // An increment of 0 passes this check; only negative values are rejected.
                if (marking.getIncrementOfNextPagesToPutMarkings() != null && marking.getIncrementOfNextPagesToPutMarkings() < 0) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidIncrementOfNextPagesToPutMarkings"),
                            nodeResolver.resolveNode(marking, XML_ATTR_NAME_INCREMENTOFNEXTPAGESTOPUTMARKING)));
                    startAndIntervalValid = false;
                }
            }

            // build a page position configuration from the start and interval attributes, only if both are present and valid
            if (startAndIntervalValid) {
                // Stores the legacy start/interval pair as a one-entry PagePositionConfiguration
                // on the marking itself, so later stages can read page positions the same way
                // whether or not they were configured explicitly. For example, first page 2 with
                // increment 3 becomes a single StartAndInterval(2, 3).
                PagePositionConfiguration pagePositionConfiguration = new PagePositionConfiguration();
                StartAndInterval startAndInterval = new StartAndInterval(marking.getPageNoOfFirstPageToPutMarking(), marking.getIncrementOfNextPagesToPutMarkings());
                pagePositionConfiguration.getStartAndIntervals().add(startAndInterval);
                marking.setPagePositionConfiguration(pagePositionConfiguration);
            }
        }

        // validate marking formats
        validateMarkingFormats(marking.getMarkingFormats(), marking.getLength(), parentInfo);

        // validate commands
        validateCommands(marking.getCommands(), marking.getLength(), parentInfo, marking._getPageDirection(), false);
    }

    /**
     * Walks the string once. Plain characters each become one byte through a char-to-byte cast,
     * and a decimal number between two wrapper characters becomes one byte. Returns null for an
     * unparsable or empty number, a number outside 0..255, more bytes than markingLength, an
     * unclosed wrapper, or fewer bytes than markingLength. Values 128..255 are stored as negative
     * bytes because Java bytes are signed; 255 becomes -1.
     */
    public static byte[] getFirstCollectMarkingVal(String firstCollectMarkingVal, int markingLength) {
        boolean insideNumeric = false;
        StringBuilder currentNumber = new StringBuilder();

        // The array is sized before parsing, so a negative markingLength would throw here;
        // validateMarking only calls this when the length is above zero.
        byte[] markingValue = new byte[markingLength];
        int markingValueIndex = 0;

        for (int i = 0; i < firstCollectMarkingVal.length(); i++) {
            char c = firstCollectMarkingVal.charAt(i);
            Byte b = null;

            if (insideNumeric) {
                // A closing wrapper ends the number and converts the digits gathered since the
                // opening wrapper. Two wrappers in a row leave an empty buffer, which parseInt
                // rejects, so the method returns null.
                if (c == FIRST_COLLECT_MARKING_VAL_NUMERIC_WRAPPER) {
                    insideNumeric = false;

                    int n = 0;
                    try {
                        n = Integer.parseInt(currentNumber.toString());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    if (n < 0 || n > 255) {
                        return null;
                    }

                    b = (byte) n;
                } else {
                    // Any character, not only digits, is gathered here; parseInt then decides
                    // whether the wrapped text is valid, and it accepts a leading sign.
                    currentNumber.append(c);
                }
            } else {
                if (c == FIRST_COLLECT_MARKING_VAL_NUMERIC_WRAPPER) {
                    insideNumeric = true;
                    // Clears digits left over from an earlier wrapped number, since the builder is
                    // reused for the whole string.
                    currentNumber.setLength(0);
                } else {
                    b = new Byte((byte) c);
                }
            }

            if (b != null) {
                // Fails as soon as one byte too many is produced, instead of writing past the end
                // of the array.
                if (markingValueIndex >= markingValue.length) {
                    return null;
                } else {
                    markingValue[markingValueIndex] = b;
                    markingValueIndex++;
                }
            }
        }
        // An unclosed wrapper fails, and so does producing fewer bytes than markingLength, so the
        // value must fill the marking exactly.
        if (insideNumeric || markingValueIndex != markingValue.length) {
            return null;
        } else {
            return markingValue;
        }
    }

    /**
     * Small manual check of the parser. With length 6, the four plain letters give 65, 66, 67 and
     * 68, and each wrapped number gives one byte, 255 stored as -1. That makes exactly six bytes,
     * so the array is printed; any other length makes the call return null and prints "invalid".
     */
    public static void main(String[] args) {
        byte[] bytes;
        if ((bytes = getFirstCollectMarkingVal("AB$255$$1$CD", 6)) == null) {
            System.out.println("invalid");
        } else {
            System.out.println("valid: " + Arrays.toString(bytes));
        }
    }

    /**
     * Skips everything when the marking length is missing or below 1, since positions cannot be
     * bounded then; a missing list was already reported by validateMarking.
     */
    private void validateMarkingFormats(List<MarkingFormat> markingFormats, int markingLength, String parentInfo) {
        if (markingFormats == null || markingLength < 1) {
            return;
        }

        for (MarkingFormat markingFormat : markingFormats) {
            // position
            int position = markingFormat.getPosition();
            // length
            int length = markingFormat.getLength();

            // Positions are 1-based and must fall inside the marking. The length is only checked
            // once the position is valid, because its upper bound depends on the position.
            if (position < 1 || position > markingLength) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("MarkingExtensionValidator.invalidMarkingFormatPosition"), markingFormat.getName()),
                        nodeResolver.resolveNode(markingFormat, XML_ATTR_NAME_MARKINGFORMAT_POSITION)));
            } else {
                // The upper bound counts the bytes from the position to the end, inclusive. For
                // example, with marking length 10 and position 4, lengths 0 to 7 pass and 8 fails;
                // a length of 0 is accepted.
                if (length < 0 || length > (markingLength - position + 1)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("MarkingExtensionValidator.invalidMarkingFormatLength"), markingFormat.getName()),
                            nodeResolver.resolveNode(markingFormat, XML_ATTR_NAME_MARKINGFORMAT_LENGTH)));
                }
            }

            // Runs for every format, even one whose position or length was rejected, so location
            // errors are still collected.
            validatePageOperationLocation(markingFormat, parentInfo);
        }
    }

    /**
     * Handles the portrait location, then the landscape location, with the same rules. When a
     * location uses dynamic positions, its X and Y parameter names are required and are added to
     * requestedRuntimeParameters; the orientation parameter is optional and is added only when
     * non-empty. A missing X or Y is reported on the attribute inside the sub-element, whose name
     * depends on whether the format is a barcode format.
     */
    private void validatePageOperationLocation(MarkingFormat markingFormat, String parentInfo) {
        DynamicPageOperationLocation pageOperationLocation = markingFormat.getDynamicPageOperationLocationPortrait();
        if (pageOperationLocation != null) {
            // Static locations need no runtime parameters, so nothing is checked or collected for
            // them.
            if (pageOperationLocation._getUseDynamicPositions()) {
                String parameterName = pageOperationLocation.getPositionParameterX();
                if (parameterName != null && parameterName.length() != 0) {
                    requestedRuntimeParameters.add(parameterName);
                } else {
					// Barcode formats keep their location in a differently named XML element, so
					// the node resolver must be given the matching element name to point at the
					// right attribute.
					String subElementName;
					if (markingFormat instanceof BarcodeMarkingFormat) {
						subElementName = ELEMENT_NAME_BARCODE_LOCATION_PORTRAIT;
					} else {
						subElementName = ELEMENT_NAME_PAGE_OPERATION_LOCATION_PORTRAIT;
					}
					// add error to configuration validation result
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					        MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "X"),
					        nodeResolver.resolveSubNodeAttribute(markingFormat, subElementName,
					                "position-parameter-x"),
					        "position-parameter-x", true));
				}
				parameterName = pageOperationLocation.getPositionParameterY();
				if (parameterName != null && parameterName.length() != 0) {
					requestedRuntimeParameters.add(parameterName);
				} else {
					// add error to configuration validation result
					String subElementName;
					if (markingFormat instanceof BarcodeMarkingFormat) {
						subElementName = ELEMENT_NAME_BARCODE_LOCATION_PORTRAIT;
					} else {
						subElementName = ELEMENT_NAME_PAGE_OPERATION_LOCATION_PORTRAIT;
					}
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					        MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "Y"),
					        nodeResolver.resolveSubNodeAttribute(markingFormat, subElementName,
					                "position-parameter-y"),
					        "position-parameter-y", true));
				}
				// An empty or absent orientation parameter is not an error; it is simply not
				// requested.
				parameterName = pageOperationLocation.getOrientationParameter();
				if (parameterName != null && parameterName.length() > 0) {
					requestedRuntimeParameters.add(parameterName);
				}
            }
        }

        // Same checks as the portrait block above, but against the landscape sub-elements.
        pageOperationLocation = markingFormat.getDynamicPageOperationLocationLandscape();
        if (pageOperationLocation != null) {
            if (pageOperationLocation._getUseDynamicPositions()) {
                String parameterName = pageOperationLocation.getPositionParameterX();
                if (parameterName != null && parameterName.length() != 0) {
                    requestedRuntimeParameters.add(parameterName);
                } else {
                    // add error to configuration validation result
                	String subElementName;
					if (markingFormat instanceof BarcodeMarkingFormat) {
						subElementName = ELEMENT_NAME_BARCODE_LOCATION_LANDSCAPE;
					} else {
						subElementName = ELEMENT_NAME_PAGE_OPERATION_LOCATION_LANDSCAPE;
					}
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "X"),
                            nodeResolver.resolveSubNodeAttribute(markingFormat, subElementName,
                                    "position-parameter-x"),
                            "position-parameter-x", true));
                }
                parameterName = pageOperationLocation.getPositionParameterY();
                if (parameterName != null && parameterName.length() != 0) {
                    requestedRuntimeParameters.add(parameterName);
                } else {
                    // add error to configuration validation result
                	String subElementName;
					if (markingFormat instanceof BarcodeMarkingFormat) {
						subElementName = ELEMENT_NAME_BARCODE_LOCATION_LANDSCAPE;
					} else {
						subElementName = ELEMENT_NAME_PAGE_OPERATION_LOCATION_LANDSCAPE;
					}
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "Y"),
                            nodeResolver.resolveSubNodeAttribute(markingFormat, subElementName,
                                    "position-parameter-y"),
                            "position-parameter-y", true));
                }
                parameterName = pageOperationLocation.getOrientationParameter();
                if (parameterName != null && parameterName.length() > 0) {
                    requestedRuntimeParameters.add(parameterName);
                }
            }
        }
    }

    /**
     * Validates one level of commands and recurses into containers. Name uniqueness and position
     * occupancy are tracked per call, so sub-commands are only compared with their siblings inside
     * the same container, never with top-level commands.
     */
    private void validateCommands(List<Command> commands, int length, String parentInfo, Command.PageDirection pageDirection, boolean isInCommandContainer) {
        // a missing command list is already reported as a warning by the caller
        if (commands == null) {
            return;
        }
        // Empty or absent names are not recorded here; validateCommand reports them.
        Set<String> commandNames = new HashSet<>();
        // Stays null when the available length is below 1, and validateCommand then skips the
        // range and overlap checks, since there is no valid span to check against.
        boolean[] busyCommandPositions = null;
        if (length > 0) {
            busyCommandPositions = new boolean[length];
        }

        for (Command command : commands) {
            // unique name
            if (command.getName() != null && !command.getName().equals("")) {
                // The first command with a given name keeps it; each later duplicate is reported
                // against its own name attribute.
                if (commandNames.contains(command.getName())) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("MarkingExtensionValidator.commandNameNotUnique"), command.getName()),
                            nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMANDNAME)));
                } else {
                    commandNames.add(command.getName());
                }
            }

            // The occupancy array is shared by all commands at this level and is filled in list
            // order, so when two commands overlap, the later one is reported.
            validateCommand(command, busyCommandPositions, isInCommandContainer, parentInfo, pageDirection);
            // sub-commands of a container are positioned bitwise, so their range is the container length * 8
            if (command instanceof CommandContainer) {
                // A container of length 2 gives its sub-commands 16 positions to occupy. The
                // recursive call passes true, so containers nested inside it are rejected and
                // their sub-commands must use binary encoding.
                validateCommands(((CommandContainer)command).getCommands(), command.getLength() * 8, parentInfo, pageDirection, true);
            }
        }
    }

    /**
     * Reports name, nesting, position, length and encoding problems, checks range and overlap when
     * position and length are both valid, fills in encoding-dependent defaults, and finally hands
     * non-container commands to the command extension validator.
     */
    private void validateCommand(Command command, boolean[] busyCommandPositions, boolean isInCommandContainer, String parentInfo, Command.PageDirection pageDirection) {
        // part of the parent info is used on several places for better readability of the messages, therefore we may modify it
        String _parentInfo;

        // name
        String commandName = command.getName();
        if (commandName == null || commandName.equals("")) {
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidCommandName"),
                            nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMANDNAME), XML_ATTR_NAME_COMMANDNAME, true));
            commandName = null;
        }
        // Unlike the marking prefix, a comma is always inserted here, even when parentInfo is
        // empty.
        _parentInfo = parentInfo + ((commandName == null) ? "" : (", " + MessageFormat.format(Messages.getString("MarkingExtensionValidator.commandName"), commandName)));

        // command container in another command container not allowed
        if (command instanceof CommandContainer && isInCommandContainer) {
            // A nested container is reported and none of its other checks or defaults are applied,
            // but validateCommands still recurses into its sub-commands.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MarkingExtensionValidator.commandContainerInContainer"),
                    nodeResolver.resolveNode(command, null)));
            return;
        }

        // position
        boolean positionValid = false;
        // As with the marking length, the boxed getter separates an absent attribute from a value
        // below 1.
        if (command._getPosition() == null || command.getPosition() < 1) {
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(_parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidPosition"),
                            nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMAND_POSITION), XML_ATTR_NAME_COMMAND_POSITION, true));
        } else {
            positionValid = true;
        }

        // length
        boolean lengthValid = false;
        if (command._getLength() == null || command.getLength() < 1) {
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(_parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidCommandLength"),
                            nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMANDLENGTH), XML_ATTR_NAME_COMMANDLENGTH, true));
        } else {
            lengthValid = true;
        }

        // consistency of position and length
        if (positionValid && lengthValid && busyCommandPositions != null) {
            validateCommandPositionAndLength(command, busyCommandPositions, _parentInfo);
        }

        // encoding
        if (command._getEncoding() == null) {
            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(_parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("MarkingExtensionValidator.invalidEncoding"),
                            nodeResolver.resolveNode(command, XML_ATTR_NAME_ENCODING), XML_ATTR_NAME_ENCODING, true));
        } else {
            // for command containers, only binary encoding is allowed for subordinate commands
            if (isInCommandContainer && command._getEncoding() != Command.Encoding.STR_BINARY) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("MarkingExtensionValidator.noBinaryEncodingForSubCommand"),
                        nodeResolver.resolveNode(command, XML_ATTR_NAME_ENCODING)));
            }

            // Defaults are filled in only when the encoding is known, because they depend on it;
            // an explicitly configured alignment or clipping side is never overwritten.
            if (command.getAlignmentE() == null) {
                command.setAlignmentE(getDefaultAlignment(command._getEncoding()));
            }

            if (command._getClippingSide() == null) {
                command._setClippingSide(getDefaultClippingSide(command._getEncoding()));
            }
        }

        // An empty charset name becomes null, so later code only has to test for null to mean that
        // no charset was set.
        if (command.getCharsetName() != null && command.getCharsetName().equals("")) {
            command.setCharsetName(null);
        }

        // validation of command extension (if it is not a command container, but any other command extension)
        if (!(command instanceof CommandContainer)) {
            commandExtensionValidatorManager.validateCommandExtension(command, _parentInfo, pageDirection);
        }
    }

    /**
     * Checks that the command lies within the parent's span and then claims its slots in the
     * shared occupancy array. Both range errors return before any slot is claimed, so a command
     * that is out of range does not block later commands.
     */
    private void validateCommandPositionAndLength(Command command, boolean[] busyCommandPositions, String parentInfo) {
        int commandPosition = command.getPosition();
        int commandLength = command.getLength();
        int length = busyCommandPositions.length;

        // A start beyond the span is reported on the position attribute alone, since the length
        // does not matter then.
        if (commandPosition > length) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("MarkingExtensionValidator.commandLengthExceedsParentLength"), commandPosition, length),
                    nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMAND_POSITION)));
            return;
        }

        // The last slot used is position - 1 + length. For example, with 8 slots, position 6 and
        // length 4 end at slot 9, which exceeds 8, and both attributes are pointed at.
        if ((commandPosition - 1 + commandLength) > length) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("MarkingExtensionValidator.commandPositionsAndLengthExceedsParentLength"),
                            commandPosition, commandLength, length),
                    Arrays.asList(new Node[]{nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMANDLENGTH), nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMAND_POSITION)})));
            return;
        }

        boolean positionConflictLogged = false;
        // Each overlapping command is reported only once, however many slots collide. Slots that
        // are still free are claimed even after a conflict, so a partly overlapping command still
        // blocks those slots for later commands.
        for (int j = commandPosition - 1; j < commandPosition - 1 + commandLength; j++) {
            if (busyCommandPositions[j]) {
                if (!positionConflictLogged) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("MarkingExtensionValidator.commandPositionAlreadyUsed"),
                                    commandPosition, commandLength, parentInfo),
                            Arrays.asList(new Node[]{nodeResolver.resolveNode(command, XML_ATTR_NAME_COMMAND_POSITION)})));
                    positionConflictLogged = true;
                }
            } else {
                busyCommandPositions[j] = true;
            }
        }
    }

    /**
     * STRING values default to left alignment; every other encoding, binary included, defaults to
     * right alignment.
     */
    private Command.Alignment getDefaultAlignment(Command.Encoding encoding) {
        if (encoding == Command.Encoding.STRING) {
            return Command.Alignment.LEFT;
        } else {
            return Command.Alignment.RIGHT;
        }
    }

    /**
     * The clipping default mirrors the alignment: STRING clips on the right, and every other
     * encoding clips on the left, the side opposite its alignment.
     */
    private Command.ClippingSide getDefaultClippingSide(Command.Encoding encoding) {
        if (encoding == Command.Encoding.STRING) {
            return Command.ClippingSide.RIGHT;
        } else {
            return Command.ClippingSide.LEFT;
        }
    }
}
