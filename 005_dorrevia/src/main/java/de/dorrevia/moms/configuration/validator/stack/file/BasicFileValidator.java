/*
 * Validates the file-stack parts of an archive configuration: file aspects with and without
 * parameters, and the framing header and footer lines with their parts. Every problem is reported
 * by adding an InvalidConfigurationInfo, holding a severity, a formatted message and the node
 * located by the NodeResolver, to the caller's collection. validateAllFileAspects and
 * validateFramingConfiguration are the entry points; they fan out to per-list checks, per-item
 * checks and numbering checks, and most checks on one item still run after an earlier check on it
 * failed. All methods are static, and the only shared state is the caller's lists, into which the
 * checks add each referenced MOMS, runtime or constant name unless it is already present. Allowed
 * data types and format strings come from named lists, taken from the caller's map or, failing
 * that, from BasicFileConfiguration.
 */
package de.dorrevia.moms.configuration.validator.stack.file;

import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.CommonAspect;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.model.FileBasicAspect;
import de.dorrevia.moms.configuration.extension.stack.file.model.FileBasicAspectDefault;
import de.dorrevia.moms.configuration.extension.stack.file.model.FramingLine;
import de.dorrevia.moms.configuration.extension.stack.file.model.FramingLinePart;
import de.dorrevia.moms.configuration.extension.stack.file.model.FramingLinePartDefault;
import de.dorrevia.moms.configuration.extension.stack.file.model.FramingRoot;
import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Every member is static and the methods keep nothing between calls, so all results end up in the
 * collections and lists the caller passes in. The class can be used from several callers as long
 * as each passes its own result collection and name lists.
 */
public class BasicFileValidator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Attribute names are passed to NodeResolver.resolveNode as the second argument, so that each
     * finding points at the attribute of the offending node rather than at the node as a whole.
     */
    private static String ATTR_PARAMETER_NAME = "parameter-name";
    private static String ATTR_ASPECT_NAME = "aspect-name";
    private static String ATTR_FORMAT_VALUE = "format-value";
    private static String ATTR_DATA_TYPE = "data-type";
    private static String ATTR_LOCALE_INPUT = "locale-input";
    private static String ATTR_DATA_FORMAT_INPUT = "data-format-input";
    private static String ATTR_LOCALE_OUTPUT = "locale-output";
    private static String ATTR_DATA_FORMAT_OUTPUT = "data-format-output";
    private static String ATTR_USE_DEFAULT = "use-default";
    private static String ATTR_DEFAULT_VALUE = "default-value";
    /**
     * Holds the same text as ATTR_FRAME_LINE_PARAMETER_TYPE. File aspects use this field for
     * findings about their parameter type, and framing parts use the other one.
     */
    private static String ATTR_PARAMETER_TYPE = "parameter-type";
    /**
     * Envelope attributes of plain and default aspects, written in camel case unlike the
     * hyphenated names above. ATTR_ENVELOPE_ASCII locates every finding about the character code,
     * including the informational one that shows the character.
     */
    private static String ATTR_ENVELOPE = "envelopeValue";
    private static String ATTR_ENVELOPE_ASCII = "envelopeAsciiDecimal";

    /**
     * Used for framing lines and their parts. ATTR_FRAME_LINE_NUMBER locates numbering findings at
     * both line and part level, and ATTR_FRAME_LINE_NAME locates the missing-name warning of a
     * default part.
     */
    private static String ATTR_FRAME_LINE_NUMBER = "number";
    private static String ATTR_FRAME_LINE_NAME = "name";

    private static String ATTR_FRAME_LINE_PARAMETER_TYPE = "parameter-type";

    /**
     * Locates findings about the parameter type of a framing part's default value, both when that
     * type is missing and when it is not one of the three accepted keys.
     */
    private static String ATTR_FILENAME_PARAMETER_TYPE_DEFAULT = "parameter-type-of-default-value";

    /**
     * Runs the checks for one archive's file aspects: first each plain aspect, then each default
     * aspect, then the position rule across both lists. The first two steps are skipped for a null
     * or empty list, but the position step always runs and iterates both lists, so both must be
     * non-null here. Names of MOMS and runtime parameters used by plain aspects are added to the
     * two requested-name lists. Names of default aspects that resolve to a common aspect go into
     * the defined-const list.
     */
    public static void validateAllFileAspects(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                              NodeResolver _nodeResolver, String _parentInfo,
                                              ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                              List<FileBasicAspect> _listOfFileAspects, List<FileBasicAspectDefault> _listOfFileAspectsDefault,
                                              List<String> _listOfRequestedMomsParameterNames, List<String> _listOfRequestedParameterNamesFromExtensionContext,
                                              List<String> _listOfDefinedConstParameterNames, Node node) {

        // A null list and an empty list are treated alike; validateFileAspectArray repeats the
        // same guard for callers that reach it another way.
        if (_listOfFileAspects != null && _listOfFileAspects.size() > 0) {
            validateFileAspectArray(_basicArchiveConfiguration, _listOfFileAspects, _element, _invalidConfigurationInfos, _nodeResolver,
                                    _parameterValidator, _mapOfDataTypeList, _parentInfo, _listOfRequestedMomsParameterNames, _listOfRequestedParameterNamesFromExtensionContext);
        }

        // Default aspects need no ParameterValidator, because their checks look only at the common
        // aspect, the default value and the envelope settings.
        if (_listOfFileAspectsDefault != null && _listOfFileAspectsDefault.size() > 0) {
            validateFileAspectDefaultArray(_basicArchiveConfiguration, _listOfFileAspectsDefault, _element, _invalidConfigurationInfos, _nodeResolver, _mapOfDataTypeList,
                                           _parentInfo, _listOfDefinedConstParameterNames);
        }

        // Runs last and does not depend on the per-aspect results, so a mixture or
        // duplicate-position finding can appear next to findings from the two steps above for the
        // same aspects.
        validateAspectPositions(node, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _listOfFileAspects, _listOfFileAspectsDefault);
    }

    /**
     * Enforces two rules over plain and default aspects taken together: either every aspect has a
     * position or none has, and no position is used twice. For example, two plain aspects at
     * positions 1 and 2 plus one default aspect without a position give one mixture error, and
     * positions 1, 2, 2 give one duplicate error for 2. Gaps such as 1 then 3 are not reported.
     * Every finding is located on the node argument with no attribute.
     */
    private static void validateAspectPositions(Node node, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                                NodeResolver nodeResolver, String parentInfo,
                                                List<FileBasicAspect> listOfFileAspects,
                                                List<FileBasicAspectDefault> listOfFileAspectsDefault) {
        // Collects positions from both lists in encounter order, plain aspects first. Repeats are
        // kept in this list so that the set below can detect them.
        List<Integer> positions = new ArrayList<>();
        // Counts aspects whose getPosition returned null. A single such aspect next to any
        // positioned aspect is enough for the mixture error.
        int nonPositionAspectsCount = 0;

        for ( FileBasicAspect aspect : listOfFileAspects) {
            // A null position marks an unpositioned aspect; every other value, zero and negative
            // numbers included, counts as a position.
            Integer position = getAspectPosition(aspect);
            if ( position != null) {
                positions.add( position);
            } else {
                ++nonPositionAspectsCount;
            }
        }

        // Default aspects share the position space with plain aspects, so a plain aspect and a
        // default aspect at the same position collide.
        for ( FileBasicAspectDefault aspect : listOfFileAspectsDefault) {
            Integer position = getAspectPosition(aspect);
            if ( position != null) {
                positions.add( position);
            } else {
                ++nonPositionAspectsCount;
            }
        }

        // Reported once, however many aspects of each kind there are. Lists in which no aspect has
        // a position, or in which every aspect has one, produce no finding here.
        if ( positions.size() > 0 && nonPositionAspectsCount > 0) {
            invalidConfigurationInfos.add( new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("CommonArchiveValidating.Aspect.mixtureOfPositionedAndNonPositionedAspects" ),
                    nodeResolver.resolveNode(node, null)));
        }

        if ( positions.size() > 0) {
            // The TreeSet only detects repeats; its sorted order is not used.
            Set<Integer> _positions = new TreeSet<Integer>();

            for ( Integer position : positions) {
                // Set.add returns false for a value already present, so every repeat after the
                // first occurrence yields its own error. Positions 3, 3, 3 produce two findings,
                // both naming 3.
                if ( !_positions.add( position)) {
                    invalidConfigurationInfos.add( new InvalidConfigurationInfo(parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("CommonArchiveValidating.Aspect.positionOfAspectAlreadyUsed"),
                                    position),
                            nodeResolver.resolveNode( node, null)));
                }
            }
        }
    }

    /**
     * Reads the position from either aspect type through instanceof dispatch on Object. A null
     * result means the aspect is unpositioned.
     */
    private static Integer getAspectPosition(Object aspect) {
        Integer position = null;

        if (aspect instanceof FileBasicAspect) {
            position = ((FileBasicAspect) aspect).getPosition();
        }
        else if (aspect instanceof FileBasicAspectDefault) {
            position = ((FileBasicAspectDefault) aspect).getPosition();
        }
        else {
            // Any other argument type ends here, and so does a null argument, because instanceof
            // is false for null.
            throw new IllegalArgumentException( "Parameter aspect is not of type FileBasicAspectDefault or FileBasicAspect.");
        }
        return position;
    }

    /**
     * Applies validateFileAspect to each plain aspect in list order. The shared result collection
     * and the requested-name lists are passed through unchanged, so findings appear in aspect
     * order.
     */
    private static void validateFileAspectArray(BasicArchiveConfiguration _basicArchiveConfiguration, List<FileBasicAspect> _listOfFileAspects,
                                                Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver,
                                                ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList, String _parentInfo, List<String> _listOfRequestedMomsParameterNames,
                                                List<String> _listOfRequestedParameterNamesFromExtensionContext) {

        // Returns without adding anything for a null or empty list.
        if (_listOfFileAspects == null || _listOfFileAspects.size() < 1) {
            return;
        }

        // An index loop over the list; each aspect is checked on its own, so no finding for one
        // aspect stops the checks of the next.
        for (int i = 0; i < _listOfFileAspects.size(); i++) {
            validateFileAspect(_basicArchiveConfiguration, _listOfFileAspects.get(i), _element, _invalidConfigurationInfos, _nodeResolver, _parameterValidator, _mapOfDataTypeList,
                               _parentInfo, _listOfRequestedMomsParameterNames, _listOfRequestedParameterNamesFromExtensionContext);
        }
    }

    /**
     * Checks one plain aspect in five stages: aspect name, parameter name and type, formatting,
     * default value, and envelope. Each stage adds its own findings and none returns early, so a
     * single aspect can yield several errors. The stages share state through local variables:
     * dataTypeIsValid gates the formatting stage, and the formatting stage sets formatStringInput
     * and validBooleanFormatStringInput, which the default-value check reads.
     */
    private static void validateFileAspect(BasicArchiveConfiguration _basicArchiveConfiguration, FileBasicAspect _fileBasicAspect, Element _element,
                                           Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList, String _parentInfo, List<String> _listOfRequestedMomsParameterNames,
                                           List<String> _listOfRequestedParameterNamesFromExtensionContext) {
        Parameter helpParameter = null;
        String text = null;
        boolean validBooleanFormatStringInput = false;
        boolean useDefaultAndDefaultValueNotNull = false;
        Boolean boolUseDefaultValue = false;
        String defaultValue = null;
        boolean dataTypeIsValid = false;
        Boolean boolFormatValue = null;
        String formatStringInput = null;
        String formatStringOutput = null;
        // Starts as "not-set" rather than null. It keeps that text when the parameter type is not
        // accepted or the MOMS parameter is unknown, and the data type check further down then
        // tests "not-set" against the list of valid types.
        String dataTypeParameter = "not-set";
        String dataTypeAspect = null;
        CommonAspect helpAspect = null;
        Boolean boolEnvelope = null;
        // Overwritten by getEnvelopeAsciiDecimal before it is read. In this method, zero marks an
        // unset character code.
        Integer asciiValue = new Integer( 0);

        // Stage one: the aspect name must be non-empty and must name a common aspect of the
        // archive configuration.
        text = _fileBasicAspect.getNameOfAspect();
        if (text != null && !text.equals("")) {
            // A null result means the archive configuration has no common aspect with this name.
            // Apart from an empty name, this is the only failure the stage reports about the name
            // itself.
            helpAspect = _basicArchiveConfiguration.getCommonAspectForValidation(text);
            if (helpAspect == null) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonArchiveValidating.Aspect.invalidAspectNameDoesNotExist"), text),
                        _nodeResolver.resolveNode(_fileBasicAspect, ATTR_ASPECT_NAME)));
            } else {
                // Checks the common aspect's own data type. A null or empty type is not reported
                // here. The finding is located on the common aspect's node, not on the file
                // aspect.
                dataTypeAspect = helpAspect.getDatatype();
                if ( dataTypeAspect != null && !dataTypeAspect.equals("")) {
                    // Only the tested value is lower-cased before contains, so list entries have
                    // to be lower case to match. "String" becomes "string" before the lookup.
                    if ( !getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains( dataTypeAspect.toLowerCase())) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonArchiveValidating.Aspect.invalidDataType"), helpAspect.getName(), dataTypeAspect,
                                getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(helpAspect, ATTR_DATA_TYPE)));
                    }
                }
            }
        } else {
            // An empty or missing name is reported with an empty message argument. Stages two to
            // five still run for this aspect.
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonArchiveValidating.Aspect.notSetAspectName"), ""), _nodeResolver.resolveNode(_fileBasicAspect, ATTR_ASPECT_NAME)));
        }

        // Stage two: the parameter name must be set. Its type must then be the MOMS key or the
        // runtime key of FileBasicAspect, compared without regard to case; no other key is
        // accepted for aspects.
        text = _fileBasicAspect.getNameOfParameter();
        if (text != null && !text.equals("")) {
            String typeOfParameter = _fileBasicAspect.getTypeOfParameter();
            if (typeOfParameter != null && !typeOfParameter.equals("")) {
                // A type outside the two keys is reported and leaves dataTypeParameter at
                // "not-set". The check below still runs on that text.
                if (!typeOfParameter.equalsIgnoreCase(FileBasicAspect.KEY_OF_MOMS_PARAMETER) && !typeOfParameter.equalsIgnoreCase(FileBasicAspect.KEY_OF_RUNTIME_PARAMETER)) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonArchiveValidating.invalidParameterType"), _fileBasicAspect.getNameOfParameter(), typeOfParameter,
                            FileBasicAspect.VALID_KEYS_OF_PARAMETER_TYPES), _nodeResolver.resolveNode(_fileBasicAspect, ATTR_PARAMETER_TYPE)));
                } else {
                    // For a MOMS parameter, the ParameterValidator supplies both the existence
                    // check and the declared data type.
                    if (typeOfParameter.equalsIgnoreCase(FileBasicAspect.KEY_OF_MOMS_PARAMETER)) {
                        // *********PARAMETER from MOMS********************
                        helpParameter = _parameterValidator.getParameter(text);

                        // An unknown MOMS parameter is reported with the aspect name as the second
                        // message argument. The name is not added to the requested list.
                        if (helpParameter == null) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Parameter.invalidParameterNameDoesNotExist"), text, _fileBasicAspect.getNameOfAspect()),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_PARAMETER_NAME)));
                        } else {
                            // The declared type of the parameter becomes the type used by the
                            // formatting stage. The name is recorded in the caller's MOMS list
                            // only once, because contains guards the add.
                            dataTypeParameter = helpParameter.getType();
                            if (!_listOfRequestedMomsParameterNames.contains(text)) {
                                _listOfRequestedMomsParameterNames.add(text);
                            }
                        }
                    } else if (typeOfParameter.equalsIgnoreCase(FileBasicAspect.KEY_OF_RUNTIME_PARAMETER)) {
                        // **************PARAMETER FROM EXTENSION CONTEXT******************
                        dataTypeParameter = _fileBasicAspect.getDataType();
                        // For a runtime parameter, an explicit data type on the aspect wins. Only
                        // when that is null or empty is the predefined type for the parameter name
                        // looked up; if that also gives null or empty, the not-set check below
                        // reports it.
                        if ((dataTypeParameter == null) || (dataTypeParameter.length() < 1)) {
                            dataTypeParameter = BasicArchiveConfiguration.getDataTypeForPredefinedRuntimeParameter(_fileBasicAspect.getNameOfParameter());
                        }
                        // The runtime name is recorded even when no data type can be found. The
                        // MOMS branch, by contrast, records only parameters the validator knows.
                        if (!_listOfRequestedParameterNamesFromExtensionContext.contains(text)) {
                            _listOfRequestedParameterNamesFromExtensionContext.add(text);
                        }
                    }
                }
                // Runs for both accepted and rejected types. After a rejected type or an unknown
                // MOMS parameter, dataTypeParameter still holds "not-set", so this test passes on
                // to the valid-list check.
                if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonArchiveValidating.notSetDataTypeParameter"), _fileBasicAspect.getNameOfParameter()),
                            _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_TYPE)));
                } else {
                    // dataTypeIsValid is the only switch for the formatting stage, and it stays
                    // false on every path that reports an error in this stage.
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonArchiveValidating.Parameter.invalidDataType"), _fileBasicAspect.getNameOfAspect(),
                                _fileBasicAspect.getNameOfParameter(), dataTypeParameter,
                                getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_TYPE)));
                    } else {
                        dataTypeIsValid = true;
                    }
                }
            } else {
                // A name without a parameter type is reported. dataTypeIsValid stays false, so the
                // formatting stage checks nothing beyond the flag.
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonArchiveValidating.notSetParameterType"), _fileBasicAspect.getNameOfParameter()),
                        _nodeResolver.resolveNode(_fileBasicAspect, ATTR_PARAMETER_TYPE)));
            }
        } else {
            // Without a parameter name, the parameter type is never read, so no type or data type
            // finding accompanies this one.
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonArchiveValidating.Parameter.notSetParameterName"), _fileBasicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_PARAMETER_NAME)));
        }

        // Check for Formatting
        boolFormatValue = _fileBasicAspect.getFormatValue();
        // Stage three: format-value must be set. Locale and format checks run only when it is true
        // and stage two proved the data type valid. With false, or with true and an invalid type,
        // nothing else in this stage runs.
        if (boolFormatValue == null) {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonArchiveValidating.Aspect.Formatting.notSetFlagFormatValue"), _fileBasicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_FORMAT_VALUE)));
        } else if (boolFormatValue == true && dataTypeIsValid == true) {
            // Get all Locales
            // ********* Check Locale ***********************************************
            Locale supportedLocales[] = Locale.getAvailableLocales();
            // Rebuilt on every call that reaches this point, from the locales the runtime reports
            // as available. Each entry is language and country joined by an underscore and
            // upper-cased.
            List<String> listOfLocaleStrings = new ArrayList<String>();
            String loopStringLocale = null;
            for (int i = 0; i < supportedLocales.length; i++) {
                loopStringLocale = supportedLocales[i].getLanguage() + "_" + supportedLocales[i].getCountry();
                // A length above 3 drops entries without a country: "de" with no country gives
                // "de_", of length 3, and the root locale gives "_". A three-letter language
                // without a country, such as "ast_", has length 4 and would stay. Variants are
                // ignored, so the list can hold repeats.
                if (loopStringLocale.length() > 3) {
                    listOfLocaleStrings.add(loopStringLocale.toUpperCase());
                }
            }

            // Both locales are optional, and a null or empty value passes. Matching upper-cases
            // the configured text, so "de_de" is accepted when "DE_DE" was built above.
            text = _fileBasicAspect.getLocaleInput();
            // CHECK LOCALE for Input
            if (text != null && !text.equals("")) {
                if (!listOfLocaleStrings.contains(text.toUpperCase())) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonArchiveValidating.Aspect.Formatting.errorNotSupportedLocaleInput"), text, _fileBasicAspect.getNameOfAspect(), listOfLocaleStrings),
                            _nodeResolver.resolveNode(_fileBasicAspect, ATTR_LOCALE_INPUT)));
                }
            }
            // Checked exactly like the input locale; the finding is located on locale-output.
            text = _fileBasicAspect.getLocaleOutput();
            // Check Locale for Output
            if (text != null && !text.equals("")) {
                if (!listOfLocaleStrings.contains(text.toUpperCase())) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonArchiveValidating.Aspect.Formatting.errorNotSupportedLocaleOutput"), text, _fileBasicAspect.getNameOfAspect(), listOfLocaleStrings),
                            _nodeResolver.resolveNode(_fileBasicAspect, ATTR_LOCALE_OUTPUT)));
                }
            }
            // ********* Check DataType and DataFormat ***********************************************

            // Check valid DataType (all types where Formatting is allowed)
            List<String> lisOfDataTypes = getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList);
            // A valid data type outside ALL_DATATYPES_4_FORMATTING gets only a warning. Inside
            // that list, the first category list that contains the type decides which format
            // strings are checked, in the order date, string, boolean, integer, float, currency. A
            // type that is in none of them gets no format check and no finding.
            if (lisOfDataTypes.contains(dataTypeParameter.toLowerCase())) {
                // Both format strings are read only here. formatStringInput therefore stays null
                // when formatting is off or the type is not formattable, and the boolean default
                // check later depends on validBooleanFormatStringInput, which only this branch
                // sets.
                formatStringInput = _fileBasicAspect.getDataFormatInput();
                formatStringOutput = _fileBasicAspect.getDataFormatOutput();
                // ****** D A T E ****************************************
                if (getListOfDataType("DATATYPES_4_FORMATTING_DATE", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                    // Check dataFormatInput
                    if (formatStringInput != null && !formatStringInput.equals("")) {
                        // Check if valid
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList).contains(formatStringInput)) {
                            // Date format strings are matched case-sensitively against their list,
                            // unlike boolean and integer input strings, which are lower-cased
                            // first.
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.date.errorInvalidFormatStringInput"), _fileBasicAspect.getNameOfAspect(), formatStringInput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_INPUT)));
                        }
                    }
                    // Check dataFormatOutput
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {
                        // The date output check uses its own list, so the same pattern can be
                        // accepted for input and rejected for output.
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList).contains(formatStringOutput)) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.date.errorInvalidFormatStringOutput"), _fileBasicAspect.getNameOfAspect(), formatStringOutput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_OUTPUT)));
                        }
                    }

                    // ****** S T R I N G****************************************
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_STRING", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                    // Check dataFormatOutput
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {
                        // Check if valid
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList).contains(formatStringOutput)) {
                            // For string types only the output format is checked. A
                            // data-format-input value is read above but not tested.
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.string.errorInvalidFormatStringOutput"), _fileBasicAspect.getNameOfAspect(), formatStringOutput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_OUTPUT)));
                        }
                    }

                    // ****** B O O L E A N ****************************************
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                    // Check dataFormatInput
                    if (formatStringInput != null && !formatStringInput.equals("")) {
                        // Boolean input strings are lower-cased before the lookup, so the list
                        // entries must be lower case to match. The flag set below is what enables
                        // the default-value check after stage four.
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList).contains(
                                formatStringInput.toLowerCase())) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.boolean.errorInvalidFormatStringInput"), _fileBasicAspect.getNameOfAspect(), formatStringInput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_INPUT)));
                            // Set to false explicitly. An empty input string also leaves the flag
                            // false, so the default-value check needs a non-empty input format as
                            // well.
                            validBooleanFormatStringInput = false;
                        } else {
                            validBooleanFormatStringInput = true;
                        }
                    }
                    // Check dataFormatOutput
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {
                        // Check if valid
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList).contains(
                                formatStringOutput)) {
                            // Output strings are compared as written, without lower-casing.
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.boolean.errorInvalidFormatStringOutput"), _fileBasicAspect.getNameOfAspect(), formatStringOutput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_OUTPUT)));
                        }
                    }

                    // ****** I N T E G E R ************************************
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_INTEGER", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                    // Check dataFormatInput
                    if (formatStringInput != null && !formatStringInput.equals("")) {
                        // Check if valid
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList).contains(
                                formatStringInput.toLowerCase())) {
                            // Integer input strings are lower-cased before the lookup; the integer
                            // output strings below are not.
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.integer.errorInvalidFormatStringInput"), _fileBasicAspect.getNameOfAspect(), formatStringInput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_INPUT)));
                        }
                    }
                    // Check dataFormatOutput
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {
                        // Integer output strings have their own list, separate from the input
                        // list.
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList).contains(formatStringOutput)) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.integer.errorInvalidFormatStringOutput"), _fileBasicAspect.getNameOfAspect(), formatStringOutput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_OUTPUT)));
                        }
                    }

                    // ****** F L O A T ****************************************
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_FLOAT", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                    // Check dataFormatOutput
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {
                        // Float types get only an output format check, like string types.
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList).contains(formatStringOutput)) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonArchiveValidating.Aspect.Formatting.float.errorInvalidFormatStringOutput"), _fileBasicAspect.getNameOfAspect(), formatStringOutput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList)),
                                    _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_FORMAT_OUTPUT)));
                        }
                    }

                    // *********** C U R R E N C Y *************************************
                    // *********************************************
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                    // Not supported
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                            "CommonArchiveValidating.Aspect.Formatting.currency.notSupportedDataTypeCurrency"), _fileBasicAspect.getNameOfAspect(), dataTypeParameter),
                            _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_TYPE)));
                }
            } else {
                // Reached when formatting is on and the type is valid but not formattable. The
                // warning lists the formattable types and is located on data-type.
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                        "CommonArchiveValidating.Aspect.Formatting.notFormatableDataType"), _fileBasicAspect.getNameOfAspect(), dataTypeParameter,
                        getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList)), _nodeResolver.resolveNode(
                        _fileBasicAspect, ATTR_DATA_TYPE)));
            } // end- if (lisOfDataTypes.contains(dataTypeParameter.toLowerCase()))
        } // end - check for formatting

        // Check use-default and default-value
        boolUseDefaultValue = _fileBasicAspect.getUseDefaultValue();
        // Stage four: use-default must be set. When it is true, a default value must exist, and
        // only null is rejected, so an empty string passes. When it is false, the default value is
        // not read at all.
        if (boolUseDefaultValue == null) {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonArchiveValidating.Aspect.notSetUseDefault"), _fileBasicAspect.getNameOfAspect()), _nodeResolver.resolveNode(_fileBasicAspect, ATTR_USE_DEFAULT)));
        } else if (boolUseDefaultValue.booleanValue() == true) {
            defaultValue = _fileBasicAspect.getDefaultValue();
            // useDefaultAndDefaultValueNotNull records the outcome, because the boolean check
            // below needs the default value itself.
            if (defaultValue == null) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonArchiveValidating.Aspect.notSetDefaultValue"), _fileBasicAspect.getNameOfAspect()), _nodeResolver.resolveNode(_fileBasicAspect,
                        ATTR_DEFAULT_VALUE)));
                useDefaultAndDefaultValueNotNull = false;
            } else {
                useDefaultAndDefaultValueNotNull = true;
            }
        }
        // The boolean default check needs both a present default and a boolean input format that
        // passed its list check. It is skipped when formatting was off, when the type was not
        // boolean, or when the input format was empty.
        if (useDefaultAndDefaultValueNotNull == true && validBooleanFormatStringInput == true) {
            // Check if defaultValue is valid to formatStringInput
            int helpIntIn = formatStringInput.indexOf("/");
            String helpStrTrueIn = formatStringInput.substring(0, helpIntIn);
            String helptStrFalseIn = formatStringInput.substring(helpIntIn + 1);
            // The match is exact and case-sensitive: with "on/off", a default of "ON" is reported.
            // The finding is located on data-type, not on default-value.
            if ((!defaultValue.equals(helpStrTrueIn)) && !defaultValue.equals(helptStrFalseIn)) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        Severity.ERROR,
                        MessageFormat.format(Messages.getString("CommonArchiveValidating.Aspect.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                                _fileBasicAspect.getNameOfAspect(), formatStringInput, defaultValue, helpStrTrueIn, helptStrFalseIn),
                        _nodeResolver.resolveNode(_fileBasicAspect, ATTR_DATA_TYPE)));
            }
        }

        // **** Check EnvelopeFlag ****
        boolEnvelope = _fileBasicAspect.getEnvelopeValue();
        // Stage five: the envelope flag must be set. When it is true, a character code other than
        // zero is required.
        if (boolEnvelope == null) {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonFileValidating.FileBasicAspect.notSetFlagEnvelope"), _fileBasicAspect.getNameOfAspect()), _nodeResolver.resolveNode(_fileBasicAspect,
                    ATTR_ENVELOPE)));
        } else if (boolEnvelope.booleanValue() == true) {
            // Null and zero both count as unset, so code 0 cannot be used here. Default aspects
            // use -1 as their unset marker instead.
            asciiValue = _fileBasicAspect.getEnvelopeAsciiDecimal();
            if ((asciiValue == null) || (asciiValue.intValue() == 0)) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.FileBasicAspect.notSetEnvelopeASCII"), _fileBasicAspect.getNameOfAspect()), _nodeResolver.resolveNode(_fileBasicAspect,
                        ATTR_ENVELOPE_ASCII)));
            } else {
                try {
                    // The narrowing cast keeps the low 16 bits of the int, so 65601 gives the same
                    // character as 65. Even an accepted code adds a finding, at INFO severity,
                    // that shows the character the code maps to.
                    String result = new String(new char[] { (char) asciiValue.intValue() });
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.INFO, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.FileBasicAspect.infoCharOfGivenAsciiCode"), asciiValue, result, _fileBasicAspect.getNameOfAspect()), _nodeResolver.resolveNode(
                            _fileBasicAspect, ATTR_ENVELOPE_ASCII)));
                } catch (Exception e) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.FileBasicAspect.notPossibleToGetCharOfGivenAsciiCode"), asciiValue, _fileBasicAspect.getNameOfAspect()),
                            _nodeResolver.resolveNode(_fileBasicAspect, ATTR_ENVELOPE_ASCII)));
                }
            }
        }
    }

    /**
     * Validates default aspects one by one in list order. The defined-const list is filled as a
     * side effect.
     */
    private static void validateFileAspectDefaultArray(BasicArchiveConfiguration _basicArchiveConfiguration, List<FileBasicAspectDefault> _listOfFileAspectsDefault,
                                                       Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, Map<String, List<String>> _mapOfDataTypeList, String _parentInfo, List<String> _listOfDefinedConstParameterNames) {
        // Returns without adding anything for a null or empty list.
        if (_listOfFileAspectsDefault == null || _listOfFileAspectsDefault.size() < 1) {
            return;
        }
        for (int i = 0; i < _listOfFileAspectsDefault.size(); i++) {
            validateFileAspectDefault(_basicArchiveConfiguration, _listOfFileAspectsDefault.get(i), _element, _invalidConfigurationInfos, _nodeResolver, _mapOfDataTypeList, _parentInfo,
                    _listOfDefinedConstParameterNames);
        }
    }

    /**
     * Checks one default aspect: its name must resolve to a common aspect with a valid data type,
     * a default value must be present, and the envelope flag and code must be set. Unlike plain
     * aspects, it has no parameter or formatting checks, a missing name is only a warning, and -1
     * rather than 0 marks an unset envelope code.
     */
    private static void validateFileAspectDefault(BasicArchiveConfiguration _basicArchiveConfiguration, FileBasicAspectDefault _fileAspectDefault, Element _element,
                                                  Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, Map<String, List<String>> _mapOfDataTypeList,
                                                  String _parentInfo, List<String> _listOfDefinedConstParameterNames) {
        String text = null;
        CommonAspect helpAspect = null;
        String dataTypeConstAspect = null;
        Boolean boolEnvelope = null;
        // Placeholder that getEnvelopeAsciiDecimal replaces before any use.
        Integer asciiValue = new Integer( -1);

        text = _fileAspectDefault.getNameOfAspect();
        if (text != null && !text.equals("")) {
            // Same lookup as for plain aspects. The message below receives the aspect name in both
            // argument positions.
            helpAspect = _basicArchiveConfiguration.getCommonAspectForValidation(text);
            if (helpAspect == null) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonArchiveValidating.Aspect.invalidAspectNameDoesNotExist"), text, _fileAspectDefault.getNameOfAspect()),
                        _nodeResolver.resolveNode(_fileAspectDefault, ATTR_ASPECT_NAME)));
            } else {
                // The data type belongs to the common aspect, so the finding is located on that
                // node. In these checks, default aspects carry no type of their own.
                dataTypeConstAspect = helpAspect.getDatatype();
                if ( dataTypeConstAspect != null && !dataTypeConstAspect.equals("")) {
                    List<String> lisOfDatatypes = getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList);
                    if (!lisOfDatatypes.contains(dataTypeConstAspect.toLowerCase())) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonArchiveValidating.Aspect.invalidDataType"), _fileAspectDefault.getNameOfAspect(), dataTypeConstAspect,
                                getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(helpAspect, ATTR_DATA_TYPE)));
                    }
                }
                // Only names that resolve to a common aspect are recorded, and each only once. An
                // unknown name is reported and left out of the list.
                if (!_listOfDefinedConstParameterNames.contains(text)) {
                    _listOfDefinedConstParameterNames.add(text);
                }
            }

        } else {
            // A missing name is a WARNING here but an ERROR for plain aspects. The checks of the
            // default value and the envelope still run.
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                    "CommonArchiveValidating.Aspect.notSetAspectName"), ""), _nodeResolver.resolveNode(_fileAspectDefault, ATTR_ASPECT_NAME)));
        }
        // Only null is rejected; an empty default value passes.
        text = _fileAspectDefault.getDefaultValue();
        if (text == null) {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonArchiveValidating.AspectDefault.notSetDefaultValue"), _fileAspectDefault.getNameOfAspect()), _nodeResolver.resolveNode(_fileAspectDefault,
                    ATTR_DEFAULT_VALUE)));
        }

        // Missing and set flags are handled as for plain aspects, but the findings use the
        // default-aspect message keys.
        boolEnvelope = _fileAspectDefault.getEnvelopeValue();
        if (boolEnvelope == null) {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                    "CommonFileValidating.FileBasicAspectDefault.notSetFlagEnvelope"), _fileAspectDefault.getNameOfAspect()), _nodeResolver.resolveNode(
                    _fileAspectDefault, ATTR_ENVELOPE)));
        } else if (boolEnvelope.booleanValue() == true) {
            asciiValue = _fileAspectDefault.getEnvelopeAsciiDecimal();
            // -1 is the unset marker here, so code 0 is accepted and yields an INFO finding,
            // unlike in validateFileAspect.
            if ((asciiValue == null) || (asciiValue.intValue() == -1)) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.FileBasicAspectDefault.notSetEnvelopeASCII"), ""),
                        _nodeResolver.resolveNode(_fileAspectDefault, ATTR_ENVELOPE_ASCII)));
            } else {
                try {
                    // Same character rendering as for plain aspects, reported under the
                    // default-aspect message key.
                    String result = new String(new char[] { (char) asciiValue.intValue() });
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.INFO, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.FileBasicAspectDefault.infoCharOfGivenAsciiCode"), asciiValue, result, _fileAspectDefault.getNameOfAspect()),
                            _nodeResolver.resolveNode(_fileAspectDefault, ATTR_ENVELOPE_ASCII)));
                } catch (Exception e) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.FileBasicAspectDefault.notPossibleToGetCharOfGivenAsciiCode"), asciiValue, _fileAspectDefault.getNameOfAspect()),
                            _nodeResolver.resolveNode(_fileAspectDefault, ATTR_ENVELOPE_ASCII)));
                }
            }
        }
    }

    /**
     * Gives the list of datatypes requested by _nameOfDataTypeList, taken from _mapOfDataTypeList
     * or, if not contained there, from BasicFileConfiguration.MAP_OF_DATATYPE_LIST.
     *
     * @param _nameOfDataTypeList name of the requested list
     * @param _mapOfDataTypeList lists looked up first
     * @return the list, or null if no list with this name exists
     */
    private static List<String> getListOfDataType(String _nameOfDataTypeList, Map<String, List<String>> _mapOfDataTypeList) {
        // containsKey decides, not the stored value, so a key mapped to null in the caller's map
        // returns null without falling back. Every caller calls contains on the result, so each
        // list name used in this class must resolve in one of the two maps.
        if (_mapOfDataTypeList.containsKey(_nameOfDataTypeList)) {
            return _mapOfDataTypeList.get(_nameOfDataTypeList);
        } else {
            return getListOfDataType(_nameOfDataTypeList);
        }
    }

    /**
     * Consulted only when the caller's map lacks the key, so caller entries override the static
     * ones name by name.
     */
    private static List<String> getListOfDataType(String _nameOfDataTypeList) {
        if (BasicFileConfiguration.MAP_OF_DATATYPE_LIST.containsKey(_nameOfDataTypeList)) {
            return BasicFileConfiguration.MAP_OF_DATATYPE_LIST.get(_nameOfDataTypeList);
        } else {
            return null;
        }
    }
    
    /**
     * Validates the framing header and footer.
     */
    public static void validateFramingConfiguration(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element,
                                                    Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, String _parentInfo,
                                                    ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                                    FramingRoot _framingRoot, List<String> _listOfRequestedMomsParameterNames,
                                                    List<String> _listOfRequestedRuntimeParameterNamesForHeader, List<String> _listOfRequestedRuntimeParameterNamesForFooter,
                                                    List<String> _listOfDefinedConstParameterNames) {
        
        // Header and footer are validated independently, and each only when present. They share
        // the MOMS and defined-const name lists but get separate runtime lists, so a runtime
        // parameter used in both ends up in both lists.
        if (_framingRoot.getFramingHeader() != null) {
            validateFramingHeader(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, _framingRoot
                    .getFramingHeader(), _listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNamesForHeader, _listOfDefinedConstParameterNames);
        }
        // A missing footer adds nothing, just like a missing header above.
        if (_framingRoot.getFramingFooter() != null) {
            validateFramingFooter(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, _framingRoot
                    .getFramingFooter(), _listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNamesForFooter, _listOfDefinedConstParameterNames);
        }
    }
    
    /**
     * Footer counterpart of validateFramingHeader. The two differ only in the isheader flag and in
     * which runtime list they receive, and the flag selects the Footer message keys.
     */
    private static void validateFramingFooter(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                              NodeResolver _nodeResolver, String _parentInfo, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                              List<FramingLine> _framingFooter, List<String> _listOfRequestedMomsParameterNames,
                                              List<String> _listOfRequestedRuntimeParameterNames, List<String> _listOfDefinedConstParameterNames) {
        boolean isheader = false;
        boolean isNumberingOk = false;
        
        
        // Line contents are checked only when the line numbering passed. A duplicate number, a
        // gap, or a first line other than 1 suppresses every part-level finding for the footer.
        isNumberingOk = validateFramingLineNumbering(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, isheader, _framingFooter);
        
        // Validate for each FramingLine
        if(isNumberingOk){
            validateFramingLines(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, isheader, _framingFooter,_listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNames, _listOfDefinedConstParameterNames);
        }        
    }

    /**
     * Validates the header lines: numbering first, then the parts of each line, with isheader true
     * so that the Header message keys are used.
     */
    private static void validateFramingHeader(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                              NodeResolver _nodeResolver, String _parentInfo, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                              List<FramingLine> _framingHeader, List<String> _listOfRequestedMomsParameterNames,
                                              List<String> _listOfRequestedRuntimeParameterNames, List<String> _listOfDefinedConstParameterNames) {
        boolean isheader = true;
        boolean isNumberingOk = false;
        
        
        isNumberingOk = validateFramingLineNumbering(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, isheader, _framingHeader);
        
        // Validate for each FramingLine
        if(isNumberingOk){
            // Skipped entirely when the numbering failed, so the numbering findings are then the
            // only findings for the header.
            validateFramingLines(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, isheader, _framingHeader,_listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNames, _listOfDefinedConstParameterNames);
        }        
    }
    

    /**
     * Validates each line in list order, passing the line's own number along for messages. List
     * order, not line number, decides the order of findings.
     */
    private static void validateFramingLines(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                             NodeResolver _nodeResolver, String _parentInfo, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                             boolean _isHeader, List<FramingLine> _framingHeaderFooter, List<String> _listOfRequestedMomsParameterNames,
                                             List<String> _listOfRequestedRuntimeParameterNames, List<String> _listOfDefinedConstParameterNames) {
        
        for(int i=0; i < _framingHeaderFooter.size(); i++){
            validateFramingLine(_basicArchiveConfiguration, _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, _isHeader, _framingHeaderFooter.get(i),_listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNames, _listOfDefinedConstParameterNames);
        }        
    }

    /**
     * Checks the dynamic parts, then the default parts, then the numbering across both kinds. A
     * line with no parts of either kind produces no finding.
     */
    private static void validateFramingLine(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                            NodeResolver _nodeResolver, String _parentInfo, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                            boolean _isHeader, FramingLine _framingLine, List<String> _listOfRequestedMomsParameterNames,
                                            List<String> _listOfRequestedRuntimeParameterNames, List<String> _listOfDefinedConstParameterNames) {
     
        boolean checkNumbering = false;
        // Dynamic parts may add to the MOMS and runtime name lists, while default parts add to the
        // defined-const list.
        if (_framingLine.getPartOfFramingLine() != null && _framingLine.getPartOfFramingLine().size() > 0) {
            validatePartOfFramingLineArray(_element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, _isHeader, _framingLine.getPartOfFramingLine(), _framingLine.getNumber(), _listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNames);
            checkNumbering = true;
        }
        // Default parts need no ParameterValidator, because they hold a name and a default value
        // only.
        if (_framingLine.getPartOfFramingLineDefault() != null && _framingLine.getPartOfFramingLineDefault().size() > 0) {
            validatePartOfFramingLineDefaultArray(_element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _mapOfDataTypeList, _isHeader, _framingLine.getPartOfFramingLineDefault(), _framingLine.getNumber(), _listOfDefinedConstParameterNames);
            checkNumbering = true;
        }
        
        // CHECK NUMBERING of DEFAULT AND NOT-DEFAULT-Parameters
        if(checkNumbering == true){
            // The numbering check reads both part lists, so both must be non-null whenever either
            // is non-empty.
            validatePartsOfFramingLineNumbering(_framingLine.getPartOfFramingLine(), _framingLine.getPartOfFramingLineDefault(), _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _isHeader, _framingLine.getNumber());
        }
    }

    /**
     * Checks that the parts of a framing line have unique numbers which start with one and have no gaps.
     */
    private static void validatePartsOfFramingLineNumbering(List<FramingLinePart> _partOfFramingLine, List<FramingLinePartDefault>_partOfFramingLineDefault, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, String _parentInfo,  boolean _isHeader, int _numberOfHeaderFooterLine){
        // Complete list of all Parts
        // Init-values
        Map<Integer, Node> numberNameHashMap = new HashMap<Integer, Node>();
        FramingLinePartDefault loopPartOfFramingLineDefault = null;
        FramingLinePart loopPartOfFramingLine = null;
        // Import from PartOfFramingLineDefault
        int i = 0;
        int objectId = -999999;
        // Default parts are entered first, so when a default part and a dynamic part share a
        // number, the dynamic one is reported as the duplicate. For example, default parts 1 and 2
        // plus dynamic part 2 give one equal-number error, located on the dynamic part.
        for (i = 0; i < _partOfFramingLineDefault.size(); i++) {
            loopPartOfFramingLineDefault = null;
            objectId = -999999;
            loopPartOfFramingLineDefault = _partOfFramingLineDefault.get(i);
            objectId = loopPartOfFramingLineDefault.getNumber();
            // The map keeps the first part seen for each number; later parts with the same number
            // are only reported and do not replace it.
            if (!numberNameHashMap.containsKey(objectId)) {
                numberNameHashMap.put( Integer.valueOf(objectId), loopPartOfFramingLineDefault);
            } else {
                if (_isHeader) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Header.Line.Content.Numbering.invalidNumberEqual"), Integer.valueOf(_numberOfHeaderFooterLine), Integer.valueOf(objectId)),
                            _nodeResolver.resolveNode(loopPartOfFramingLineDefault, ATTR_FRAME_LINE_NUMBER)));
                } else {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Footer.Line.Content.Numbering.invalidNumberEqual"), Integer.valueOf(_numberOfHeaderFooterLine), Integer.valueOf(objectId)),
                            _nodeResolver.resolveNode(loopPartOfFramingLineDefault, ATTR_FRAME_LINE_NUMBER)));
                }
            }
        }
        // Import from PartOfFramingLine
        for (i = 0; i < _partOfFramingLine.size(); i++) {
            loopPartOfFramingLine = null;
            objectId = -999999;
            loopPartOfFramingLine = _partOfFramingLine.get(i);
            objectId = loopPartOfFramingLine.getNumber();
            // Dynamic parts are checked against numbers from both lists, so duplicates across the
            // two kinds are found.
            if (!numberNameHashMap.containsKey(objectId)) {
                numberNameHashMap.put( Integer.valueOf(objectId), loopPartOfFramingLine);
            } else {
                if (_isHeader) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("CommonFileValidating.Header.Line.Content.Numbering.invalidNumberEqual"),
                            Integer.valueOf(_numberOfHeaderFooterLine), Integer.valueOf(objectId)), _nodeResolver.resolveNode(loopPartOfFramingLine,
                            ATTR_FRAME_LINE_NUMBER)));
                } else {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("CommonFileValidating.Footer.Line.Content.Numbering.invalidNumberEqual"),
                            Integer.valueOf(_numberOfHeaderFooterLine), Integer.valueOf(objectId)), _nodeResolver.resolveNode(loopPartOfFramingLine,
                            ATTR_FRAME_LINE_NUMBER)));
                }
            }
        }

        // CHECK if numbering is a correct Ascending and with correct gaps
        // Check Order
        Integer allKeysFromHashMap[] = numberNameHashMap.keySet().toArray(new Integer[numberNameHashMap.size()]);
        // Sorting the distinct numbers lets the start and gap checks compare neighbours. For
        // example, numbers 1, 2, 4 give one gap finding for 2 and 4, located on the part numbered
        // 2, and describe both parts through getAllInfoNotNull.
        Arrays.sort(allKeysFromHashMap);
        Integer arrayOfSortedFramingLinePartNumbers[] = allKeysFromHashMap;
        int k;
        for (i = 0; i < arrayOfSortedFramingLinePartNumbers.length; i++) {
            k = arrayOfSortedFramingLinePartNumbers[i];
            // Numbers below 1 are skipped, because the per-part checks already reported them, and
            // a skipped number is never the left side of a gap check. The start check is tied to
            // index 0, so sorted numbers 0, 2, 3 get no finding here at all, only the per-part
            // error for 0.
            if (k > 0) {
                if (i == 0) {
                    // A lowest number above 1 is reported once and the loop stops, so gaps above
                    // it go unreported: 2, 3, 5 yields only the start error.
                    if (k != 1) {
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.Numbering.notStartWithOne"), Integer.valueOf(_numberOfHeaderFooterLine)),
                                    _nodeResolver.resolveNode(numberNameHashMap.get(Integer.valueOf(k)), ATTR_FRAME_LINE_NUMBER)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.Numbering.notStartWithOne"), Integer.valueOf(_numberOfHeaderFooterLine)),
                                    _nodeResolver.resolveNode(numberNameHashMap.get(Integer.valueOf(k)), ATTR_FRAME_LINE_NUMBER)));
                        }
                        // Stop checking
                        break;
                    }
                }
                // Compares each number with the next one, and any difference other than 1 is a
                // gap. Equal neighbours cannot occur, because the map keys are distinct.
                if (arrayOfSortedFramingLinePartNumbers.length > 1) {
                    if ((i + 1) < arrayOfSortedFramingLinePartNumbers.length) {
                        int kPlus1 = arrayOfSortedFramingLinePartNumbers[i + 1];
                        // A gap finding names both parts and their numbers but is located on the
                        // lower part only.
                        if ((kPlus1 - k) != 1) {
                            if (_isHeader) {
                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "CommonFileValidating.Header.Line.Content.Numbering.invalidGapBetween"), Integer.valueOf(_numberOfHeaderFooterLine),
                                        getAllInfoNotNull(numberNameHashMap.get(Integer.valueOf(k))), Integer.valueOf(k),
                                        getAllInfoNotNull(numberNameHashMap.get(Integer.valueOf(kPlus1))), Integer.valueOf(kPlus1)), _nodeResolver.resolveNode(
                                        numberNameHashMap.get(Integer.valueOf(k)), ATTR_FRAME_LINE_NUMBER)));
                            } else {
                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "CommonFileValidating.Footer.Line.Content.Numbering.invalidGapBetween"), Integer.valueOf(_numberOfHeaderFooterLine),
                                        getAllInfoNotNull(numberNameHashMap.get(Integer.valueOf(k))), Integer.valueOf(k),
                                        getAllInfoNotNull(numberNameHashMap.get(Integer.valueOf(kPlus1))), Integer.valueOf(kPlus1)), _nodeResolver.resolveNode(
                                        numberNameHashMap.get(Integer.valueOf(k)), ATTR_FRAME_LINE_NUMBER)));
                            }
                        }
                    }
                }
            }
        } // for loop of ArrayOfSortedFramingLinePartNumbers

    }
    
    /**
     * Validates the default parts of one line in list order. The line number is used only in
     * messages.
     */
    private static void validatePartOfFramingLineDefaultArray(Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver,
                                                              String _parentInfo, Map<String, List<String>> _mapOfDataTypeList, boolean _isHeader,
                                                              List<FramingLinePartDefault> _partOfFramingLineDefault, int _numberOfHeaderFooterLine, List<String> _listOfDefinedConstParameterNames) {
        for (int i = 0; i < _partOfFramingLineDefault.size(); i++) {
            validatePartOfFramingLineDefault(_partOfFramingLineDefault.get(i), _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _mapOfDataTypeList, _isHeader,
                    _numberOfHeaderFooterLine, _listOfDefinedConstParameterNames);
        }
    }

    /**
     * Checks one default part: a number of at least 1, a name, and a default value. A named part
     * is recorded in the defined-const list whether or not its other checks pass, and a missing
     * name is only a warning.
     */
    private static void validatePartOfFramingLineDefault(FramingLinePartDefault _partOfFramingLineDefault, Element _element,
                                                         Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, String _parentInfo,
                                                         Map<String, List<String>> _mapOfDataTypeList, boolean _isHeader, int _numberOfHeaderFooterLine, List<String> _listOfDefinedConstParameterNames) {
        String text = null;
        int number = 0;

        number = _partOfFramingLineDefault.getNumber();
        // Numbers below 1 use the same not-start-with-one message as the line-level check, which
        // then skips these numbers.
        if (number < 1) {
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.Numbering.notStartWithOne"), Integer.valueOf(_numberOfHeaderFooterLine)),
                        _nodeResolver.resolveNode(_partOfFramingLineDefault, ATTR_FRAME_LINE_NUMBER)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.Numbering.notStartWithOne"), Integer.valueOf(_numberOfHeaderFooterLine)),
                        _nodeResolver.resolveNode(_partOfFramingLineDefault, ATTR_FRAME_LINE_NUMBER)));
            }
        }
        text = _partOfFramingLineDefault.getName();
        // The name is recorded once, even when the number or the default value is invalid.
        if (text != null && !text.equals("")) {
                if (!_listOfDefinedConstParameterNames.contains(text)) {
                    _listOfDefinedConstParameterNames.add(text);
                }
        } else {
            // The warning is located on the name attribute; the checks of the default value still
            // run.
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.PartDefault.notSetName"), Integer.valueOf(_numberOfHeaderFooterLine)),
                        _nodeResolver.resolveNode(_partOfFramingLineDefault, ATTR_FRAME_LINE_NAME)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.PartDefault.notSetName"), Integer.valueOf(_numberOfHeaderFooterLine)),
                        _nodeResolver.resolveNode(_partOfFramingLineDefault, ATTR_FRAME_LINE_NAME)));
            }
        }

        text = _partOfFramingLineDefault.getDefaultValue();
        // Only null is rejected; an empty default value passes.
        if (text == null) {
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.PartDefault.notSetParameterValue"), _partOfFramingLineDefault.getName(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLineDefault, ATTR_DEFAULT_VALUE)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.PartDefault.notSetParameterValue"), _partOfFramingLineDefault.getName()),
                        _nodeResolver.resolveNode(_partOfFramingLineDefault, ATTR_DEFAULT_VALUE)));
            }
        }
        
    }
    
    /**
     * Validates the dynamic parts of one line in list order, forwarding the shared MOMS list and
     * the header's or footer's runtime list.
     */
    private static void validatePartOfFramingLineArray(Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver,
                                                       String _parentInfo, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList, boolean _isHeader,
                                                       List<FramingLinePart> _partsOfFramingLine, int _numberOfHeaderFooterLine, List<String> _listOfRequestedMomsParameterNames,
                                                       List<String> _listOfRequestedRuntimeParameterNames) {
        for (int i = 0; i < _partsOfFramingLine.size(); i++) {
            validatePartOfFramingLine(_partsOfFramingLine.get(i), _element, _invalidConfigurationInfos, _nodeResolver, _parentInfo, _parameterValidator, _mapOfDataTypeList, _isHeader,
                    _numberOfHeaderFooterLine, _listOfRequestedMomsParameterNames, _listOfRequestedRuntimeParameterNames);
        }
    }

    /**
     * Checks one dynamic part in four stages: number, parameter type and name, formatting, and
     * use-default with its default value, followed by the boolean default check. Unlike plain
     * aspects, it accepts a const parameter type, runs the locale checks even when the data type
     * is unknown, and can resolve a MOMS parameter named by the default value.
     */
    private static void validatePartOfFramingLine(FramingLinePart _partOfFramingLine, Element _element,
                                                  Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver, String _parentInfo,
                                                  ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList, boolean _isHeader,
                                                  int _numberOfHeaderFooterLine, List<String> _listOfRequestedMomsParameterNames, List<String> _listOfRequestedRuntimeParameterNames) {
        Parameter helpParameter = null;
        Parameter helpParameterAsDefaultValue = null;
        String parameterNameAsDefaultValue = null;
        String text = null;
        int number = 0;
        boolean validBooleanFormatStringInput = false;
        boolean useDefaultAndDefaultValueNotNull = false;
        Boolean boolUseDefaultValue = false;
        String defaultValue = null;
        Boolean boolFormatValue = null;
        String formatStringInput = null;
        String formatStringOutput = null;
        String dataTypeParameter = null;
        // Set to true only when a MOMS or runtime data type passes the valid-list check. It gates
        // the format-string checks but not the locale checks.
        boolean checkDataType = false;

        number = _partOfFramingLine.getNumber();
        if (number < 1) {
            // Every finding in this method selects the Header or the Footer message key through
            // _isHeader, with the same arguments and located attribute in both cases.
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.Numbering.notStartWithOne"), Integer.valueOf(_numberOfHeaderFooterLine)),
                        _nodeResolver.resolveNode(_partOfFramingLine, ATTR_FRAME_LINE_NUMBER)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.Numbering.notStartWithOne"), Integer.valueOf(_numberOfHeaderFooterLine)),
                        _nodeResolver.resolveNode(_partOfFramingLine, ATTR_FRAME_LINE_NUMBER)));
            }
        }
        String typeOfParameter = _partOfFramingLine.getTypeOfParameter();
        // Stage two: the type must be the MOMS, const or runtime key of BasicArchiveConfiguration,
        // compared without regard to case.
        if (typeOfParameter != null && !typeOfParameter.equals("")) {
            // A part with the const type passes this stage without any name check and records
            // nothing.
            if (!typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
                    && !typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)
                    && !typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                if (_isHeader) {

                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Header.Line.Content.PartNoDefault.invalidParameterType"), _partOfFramingLine.getNameOfParameter(), typeOfParameter,
                            BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(
                            _partOfFramingLine, ATTR_FRAME_LINE_PARAMETER_TYPE)));
                } else {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Footer.Line.Content.PartNoDefault.invalidParameterType"), _partOfFramingLine.getNameOfParameter(), typeOfParameter,
                            BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(
                            _partOfFramingLine, ATTR_FRAME_LINE_PARAMETER_TYPE)));
                }
            } else {
                // Get nameOfParameter
                String parameterName = _partOfFramingLine.getNameOfParameter();
                // MOMS parameters must be named and known to the ParameterValidator, and a known
                // name is recorded once in the shared MOMS list. On any failure helpParameter
                // stays null, which later disables the MOMS data type check.
                if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                    if (parameterName != null && !parameterName.equals("")) {
                        helpParameter = _parameterValidator.getParameter(parameterName);
                        // The finding names the parameter and the line number and is located on
                        // parameter-name.
                        if (helpParameter == null) {
                            if (_isHeader) {
                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "CommonFileValidating.Header.Line.Content.Parameter.invalidParameterNameDoesNotExist"), parameterName, Integer
                                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                            } else {
                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "CommonFileValidating.Footer.Line.Content.Parameter.invalidParameterNameDoesNotExist"), parameterName, Integer
                                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                            }
                        } else {
                            // Import in List
                            if (!_listOfRequestedMomsParameterNames.contains(parameterName)) {
                                _listOfRequestedMomsParameterNames.add(parameterName);
                            }
                        }
                    } else {
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.PartNoDefault.notSetParameterName"), Integer.valueOf(_numberOfHeaderFooterLine)),
                                    _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.PartNoDefault.notSetParameterName"), Integer.valueOf(_numberOfHeaderFooterLine)),
                                    _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                        }
                    }
                } else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                    // PARAMETER FROM EXTENSION
                    if (parameterName != null && !parameterName.equals("")) {
                        // Runtime names are recorded without any existence check, into the
                        // header's or the footer's own runtime list.
                        if (!_listOfRequestedRuntimeParameterNames.contains(parameterName)) {
                            _listOfRequestedRuntimeParameterNames.add(parameterName);
                        }

                    } else {
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.Parameter.notSetRuntimeParameter"), _partOfFramingLine.getNameOfParameter(),
                                    Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.Parameter.notSetRuntimeParameter"), _partOfFramingLine.getNameOfParameter(),
                                    Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                        }
                    }

                } else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                }
            }
        } else {
            // A missing type skips the name checks entirely. The formatting stage then matches
            // neither branch and leaves checkDataType false.
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.PartNoDefault.notSetParameterType"), _partOfFramingLine.getNameOfParameter(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_FRAME_LINE_PARAMETER_TYPE)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.PartNoDefault.notSetParameterType"), _partOfFramingLine.getNameOfParameter(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_FRAME_LINE_PARAMETER_TYPE)));
            }
        }
        // Check for Formatting
        boolFormatValue = _partOfFramingLine.getFormatValue();
        // Stage three: format-value must be set. When it is true, the data type is resolved and
        // the locales are checked.
        if (boolFormatValue == null) {
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.Formatting.notSetFlagFormatValue"), _partOfFramingLine.getNameOfParameter(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_FORMAT_VALUE)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.Formatting.notSetFlagFormatValue"), _partOfFramingLine.getNameOfParameter(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_FORMAT_VALUE)));
            }
        } else if (boolFormatValue.booleanValue() == true) {
            // helpParameter is non-null only after a successful MOMS lookup, so the && stops
            // before typeOfParameter is read when it is null.
            if (helpParameter != null && typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                // Get dataType and check it
                dataTypeParameter = helpParameter.getType();
                // The declared type of the parameter is checked here rather than in stage two, so
                // a MOMS part without formatting is never checked for its type.
                if ((dataTypeParameter == null) || (dataTypeParameter.equals(""))) {
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Content.Parameter.notSetDataType"), helpParameter.getName(), Integer
                                .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Content.Parameter.notSetDataType"), helpParameter.getName(), Integer
                                .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                    }
                } else {
                    // The same lower-cased test against ALL_VALID_DATATYPES as for aspects; the
                    // message lists the valid types.
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        checkDataType = false;
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.Parameter.invalidDataType"), _partOfFramingLine.getNameOfParameter(), Integer
                                    .valueOf(_numberOfHeaderFooterLine), dataTypeParameter,
                                    getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)), _nodeResolver.resolveNode(
                                    _partOfFramingLine, ATTR_DATA_TYPE)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.Parameter.invalidDataType"), _partOfFramingLine.getNameOfParameter(), Integer
                                    .valueOf(_numberOfHeaderFooterLine), dataTypeParameter,
                                    getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)), _nodeResolver.resolveNode(
                                    _partOfFramingLine, ATTR_DATA_TYPE)));
                        }
                    } else {
                        checkDataType = true;
                    }
                }
            } else if (typeOfParameter != null && typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                // DataType is set directly
                dataTypeParameter = _partOfFramingLine.getDataType();
                // A runtime part must carry its own data type when formatting is on. Unlike
                // runtime aspects, there is no fallback to a predefined type.
                if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Content.Parameter.notSetDataTypeOfRuntimeParameter"), _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Content.Parameter.notSetDataTypeOfRuntimeParameter"), _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                    }
                    checkDataType = false;

                } else {
                    // The same lower-cased valid-list test as for MOMS parameters, but this
                    // message carries no list of types.
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        checkDataType = false;
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.Parameter.invalidDataTypOfRuntimeParameter"), _partOfFramingLine
                                    .getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine,
                                    ATTR_DATA_TYPE)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.Parameter.invalidDataTypOfRuntimeParameter"), _partOfFramingLine
                                    .getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine,
                                    ATTR_DATA_TYPE)));
                        }
                    } else {
                        checkDataType = true;
                    }
                }
            }

            // Get all Locales
            // ********* Check Locale ***********************************************
            Locale supportedLocales[] = Locale.getAvailableLocales();
            // Built as in validateFileAspect. These locale checks run even when checkDataType is
            // false, for example for a const part or a part with an unknown type.
            List<String> listOfLocaleStrings = new ArrayList<String>();
            String loopStringLocale = null;
            for (int i = 0; i < supportedLocales.length; i++) {
                loopStringLocale = supportedLocales[i].getLanguage() + "_" + supportedLocales[i].getCountry();
                // The same length filter as for aspects drops language-only locales such as "de_".
                if (loopStringLocale.length() > 3) {
                    listOfLocaleStrings.add(loopStringLocale.toUpperCase());
                }
            }

            text = _partOfFramingLine.getLocaleInput();
            // CHECK LOCALE for Input
            if (text != null && !text.equals("")) {
                // Matching upper-cases the configured text, so "en_gb" is accepted when "EN_GB"
                // was built above.
                if (!listOfLocaleStrings.contains(text.toUpperCase())) {
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Content.Formatting.errorNotSupportedLocaleInput"), text, _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine), listOfLocaleStrings), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_LOCALE_INPUT)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Content.Formatting.errorNotSupportedLocaleInput"), text, _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine), listOfLocaleStrings), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_LOCALE_INPUT)));
                    }
                }
            }
            // The output locale is optional and checked exactly like the input locale.
            text = _partOfFramingLine.getLocaleOutput();
            // Check Locale for Output
            if (text != null && !text.equals("")) {
                if (!listOfLocaleStrings.contains(text.toUpperCase())) {
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Content.Formatting.errorNotSupportedLocaleOutput"), text, _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine), listOfLocaleStrings), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_LOCALE_OUTPUT)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Content.Formatting.errorNotSupportedLocaleOutput"), text, _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine), listOfLocaleStrings), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_LOCALE_OUTPUT)));
                    }
                }
            }
                       

            
            // ********* Check DataType and DataFormat ***********************************************

            // Check valid DataType (all types where Formatting is allowed)
            if (checkDataType == true) {
                // The same category dispatch as for plain aspects. dataTypeParameter is non-null
                // and non-empty here, because checkDataType becomes true only after those checks
                // passed.
                List<String> lisOfDataTypes = getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList);
                if (lisOfDataTypes.contains(dataTypeParameter.toLowerCase())) {
                    // Read only inside this branch, so formatStringInput stays null unless a
                    // formattable type is confirmed. The boolean default check depends on that
                    // through validBooleanFormatStringInput.
                    formatStringInput = _partOfFramingLine.getDataFormatInput();
                    formatStringOutput = _partOfFramingLine.getDataFormatOutput();
                    // ****** D A T E ****************************************
                    if (getListOfDataType("DATATYPES_4_FORMATTING_DATE", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        // Check dataFormatInput
                        if (formatStringInput != null && !formatStringInput.equals("")) {
                            // Check if valid
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList).contains(formatStringInput)) {
                                // Date input strings are compared case-sensitively, as for
                                // aspects.
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.date.errorInvalidFormatStringInput"), formatStringInput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_INPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.date.errorInvalidFormatStringInput"), formatStringInput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_INPUT)));
                                }
                            }
                        }
                        // Check dataFormatOutput
                        if (formatStringOutput != null && !formatStringOutput.equals("")) {
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList).contains(formatStringOutput)) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.date.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.date.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                }
                            }
                        }

                        // ****** S T R I N G****************************************
                    } else if (getListOfDataType("DATATYPES_4_FORMATTING_STRING", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        // Check dataFormatOutput
                        if (formatStringOutput != null && !formatStringOutput.equals("")) {
                            // Check if valid
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList).contains(
                                    formatStringOutput)) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.string.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT",
                                                    _mapOfDataTypeList)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.string.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT",
                                                    _mapOfDataTypeList)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                }
                            }
                        }

                        // ****** B O O L E A N ****************************************
                    } else if (getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        // Check dataFormatInput
                        if (formatStringInput != null && !formatStringInput.equals("")) {
                            // A lower-cased lookup, as for aspects. The outcome is stored for the
                            // boolean default check at the end of the method.
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList).contains(
                                    formatStringInput.toLowerCase())) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.boolean.errorInvalidFormatStringInput"), formatStringInput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_INPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.boolean.errorInvalidFormatStringInput"), formatStringInput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_INPUT)));
                                }
                                validBooleanFormatStringInput = false;
                            } else {
                                validBooleanFormatStringInput = true;
                            }
                        }
                        // Check dataFormatOutput
                        if (formatStringOutput != null && !formatStringOutput.equals("")) {
                            // Check if valid
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList).contains(
                                    formatStringOutput)) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.boolean.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.boolean.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                }
                            }
                        }

                        // ****** I N T E G E R ************************************
                    } else if (getListOfDataType("DATATYPES_4_FORMATTING_INTEGER", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        // Check dataFormatInput
                        if (formatStringInput != null && !formatStringInput.equals("")) {
                            // Check if valid
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList).contains(
                                    formatStringInput.toLowerCase())) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.integer.errorInvalidFormatStringInput"), formatStringInput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_INPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.integer.errorInvalidFormatStringInput"), formatStringInput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_INPUT)));
                                }
                            }
                        }
                        // Check dataFormatOutput
                        if (formatStringOutput != null && !formatStringOutput.equals("")) {
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList).contains(
                                    formatStringOutput)) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.integer.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.integer.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                }
                            }
                        }

                        // ****** F L O A T ****************************************
                    } else if (getListOfDataType("DATATYPES_4_FORMATTING_FLOAT", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        // Check dataFormatOutput
                        if (formatStringOutput != null && !formatStringOutput.equals("")) {
                            // Float types get only an output format check.
                            if (!getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList).contains(
                                    formatStringOutput)) {
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.Formatting.float.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Footer.Line.Content.Formatting.float.errorInvalidFormatStringOutput"), formatStringOutput,
                                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine),
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList)),
                                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_FORMAT_OUTPUT)));
                                }
                            }
                        }

                        // *********** C U R R E N C Y *************************************
                        // *********************************************
                    } else if (getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                        // Not supported
                        if (_isHeader) {
                            // Currency types get a warning whatever format strings are set, and
                            // none of those strings are checked.
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.Formatting.currency.notSupportedDataTypeCurrency"), dataTypeParameter,
                                    _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(
                                    _partOfFramingLine, ATTR_DATA_TYPE)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.Formatting.currency.notSupportedDataTypeCurrency"), dataTypeParameter,
                                    _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(
                                    _partOfFramingLine, ATTR_DATA_TYPE)));
                        }
                    }
                } else {
                    // A valid type that cannot be formatted gets a warning, located on data-type.
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Content.Formatting.notFormatableDataType"), dataTypeParameter, _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine), getListOfDataType("ALL_DATATYPES_4_FORMATTING",
                                        _mapOfDataTypeList)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.WARNING, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Content.Formatting.notFormatableDataType"), dataTypeParameter, _partOfFramingLine.getNameOfParameter(),
                                Integer.valueOf(_numberOfHeaderFooterLine), getListOfDataType("ALL_DATATYPES_4_FORMATTING",
                                        _mapOfDataTypeList)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                    }
                } // end- if (lisOfDataTypes.contains(dataTypeParameter.toLowerCase()))
            }
        } // end - check for formatting: if( boolFormatValue == true )

        // Check use-default and default-value
        boolUseDefaultValue = _partOfFramingLine.getUseDefaultValue();
        // Stage four: use-default must be set. When it is true, the default value must be non-null
        // and must have a default parameter type.
        if (boolUseDefaultValue == null) {
            if (_isHeader) {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Header.Line.Content.PartNoDefault.notSetUseDefault"), _partOfFramingLine.getNameOfParameter(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_USE_DEFAULT)));
            } else {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                        "CommonFileValidating.Footer.Line.Content.PartNoDefault.notSetUseDefault"), _partOfFramingLine.getNameOfParameter(), Integer
                        .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_USE_DEFAULT)));
            }
        } else if (boolUseDefaultValue.booleanValue() == true) {
            defaultValue = _partOfFramingLine.getDefaultValue();
            // A null default stops the stage here, so its parameter type is not checked.
            if (defaultValue == null) {
                if (_isHeader) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Header.Line.Content.PartNoDefault.notSetDefaultValue"), _partOfFramingLine.getNameOfParameter(), Integer
                            .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DEFAULT_VALUE)));
                } else {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Footer.Line.Content.PartNoDefault.notSetDefaultValue"), _partOfFramingLine.getNameOfParameter(), Integer
                            .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DEFAULT_VALUE)));
                }
                useDefaultAndDefaultValueNotNull = false;
            } else {
                // The default counts as present even when empty. An empty default with the MOMS
                // type is then reported as a missing parameter name.
                useDefaultAndDefaultValueNotNull = true;
                // CHECK The DEFAULT-PARAMETER
                String typeOfParameterDefaultValue = _partOfFramingLine.getTypeOfDefaultParameter();
                // The default's type uses the same three keys as the part's own type, compared
                // without regard to case.
                if (typeOfParameterDefaultValue != null && !typeOfParameterDefaultValue.equals("")) {
                    if (!typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
                            && !typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)
                            && !typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Content.PartNoDefault.invalidParameterTypeOfDefaultValue"), _partOfFramingLine
                                    .getDefaultValue(), typeOfParameterDefaultValue, BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, Integer
                                    .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine,
                                    ATTR_FILENAME_PARAMETER_TYPE_DEFAULT)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Content.PartNoDefault.invalidParameterTypeOfDefaultValue"), _partOfFramingLine
                                    .getDefaultValue(), typeOfParameterDefaultValue, BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, Integer
                                    .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine,
                                    ATTR_FILENAME_PARAMETER_TYPE_DEFAULT)));
                        }
                    } else {
                        // With the MOMS type, the default value is the name of a MOMS parameter,
                        // which must exist and have a valid data type; its name is not added to
                        // the requested MOMS list. Const and runtime default types get no further
                        // check.
                        if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                            parameterNameAsDefaultValue = defaultValue;

                            if (parameterNameAsDefaultValue != null && !parameterNameAsDefaultValue.equals("")) {
                                helpParameterAsDefaultValue = _parameterValidator.getParameter(parameterNameAsDefaultValue);
                                // The message for an unknown parameter gets only the parameter
                                // name, without the line number.
                                if (helpParameterAsDefaultValue == null) {
                                    if (_isHeader) {
                                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages
                                                .getString("CommonFileValidating.Header.Line.Content.Parameter.invalidParameterNameDoesNotExist"),
                                                parameterNameAsDefaultValue), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                                    } else {
                                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages
                                                .getString("CommonFileValidating.Footer.Line.Content.Parameter.invalidParameterNameDoesNotExist"),
                                                parameterNameAsDefaultValue), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                                    }
                                } else {
                                    // GET DataType
                                    dataTypeParameter = helpParameterAsDefaultValue.getType();
                                    // Overwrites dataTypeParameter after the formatting stage has
                                    // finished, so it no longer affects format checks. The
                                    // messages here carry the part number rather than the line
                                    // number.
                                    if (dataTypeParameter != null && !dataTypeParameter.equals("")) {
                                        if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(
                                                dataTypeParameter.toLowerCase())) {
                                            if (_isHeader) {
                                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat
                                                        .format(Messages.getString("CommonFileValidating.Header.Line.Content.Parameter.invalidDataTyp"), Integer
                                                                .valueOf(_partOfFramingLine.getNumber()), dataTypeParameter, getListOfDataType(
                                                                "ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                                        _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                                            } else {
                                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat
                                                        .format(Messages.getString("CommonFileValidating.Footer.Line.Content.Parameter.invalidDataTyp"), Integer
                                                                .valueOf(_partOfFramingLine.getNumber()), dataTypeParameter, getListOfDataType(
                                                                "ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                                        _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                                            }
                                        }
                                    } else {
                                        // No DataType set
                                        if (_isHeader) {
                                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(
                                                    Messages.getString("CommonFileValidating.Header.Line.Content.Parameter.notSetDataTyp"), Integer
                                                            .valueOf(_partOfFramingLine.getNumber()), helpParameterAsDefaultValue.getName(),
                                                    getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                                    _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                                        } else {
                                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(
                                                    Messages.getString("CommonFileValidating.Footer.Line.Content.Parameter.notSetDataTyp"), Integer
                                                            .valueOf(_partOfFramingLine.getNumber()), helpParameterAsDefaultValue.getName(),
                                                    getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                                    _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                                        }
                                    }
                                }

                            } else {
                                // Reached when the default value is empty and its type is MOMS.
                                if (_isHeader) {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                            "CommonFileValidating.Header.Line.Content.PartNoDefault.notSetParameterName"), Integer
                                            .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                                } else {
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages
                                            .getString("CommonFileValidating.Footer.Line.Content.PartNoDefault.notSetParameterName"), Integer
                                            .valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_PARAMETER_NAME)));
                                }
                            }
                        }
                    }
                } else {
                    // A present default value without a default parameter type is an error.
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Content.PartNoDefault.notSetParameterTypeOfDefaultValue"), _partOfFramingLine.getDefaultValue(),
                                Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine,
                                ATTR_FILENAME_PARAMETER_TYPE_DEFAULT)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Content.PartNoDefault.notSetParameterTypeOfDefaultValue"), _partOfFramingLine.getDefaultValue(),
                                Integer.valueOf(_numberOfHeaderFooterLine)), _nodeResolver.resolveNode(_partOfFramingLine,
                                ATTR_FILENAME_PARAMETER_TYPE_DEFAULT)));
                    }
                }
            } // defaultValue not null
        }

        // Same split as for file aspects. For "yes/no", helpStrTrueIn is "yes" and helptStrFalseIn
        // is "no". The default must match one of them exactly, in case too. This is reached only
        // when use-default is true, the default is not null and names no MOMS or runtime
        // parameter, and the boolean input format passed the list check at line 1164.
        if (useDefaultAndDefaultValueNotNull == true && validBooleanFormatStringInput == true
                && !BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER.equalsIgnoreCase(_partOfFramingLine.getTypeOfDefaultParameter())
                && !BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER.equalsIgnoreCase(_partOfFramingLine.getTypeOfDefaultParameter())) {
            // Check if defaultValue is valid to formatStringInput
            int helpIntIn = formatStringInput.indexOf("/");
            String helpStrTrueIn = formatStringInput.substring(0, helpIntIn);
            String helptStrFalseIn = formatStringInput.substring(helpIntIn + 1);
            // The finding names the default value, the part, the line, the format string and both
            // halves, and is located on data-type.
            if ((!defaultValue.equals(helpStrTrueIn)) && !defaultValue.equals(helptStrFalseIn)) {
                if (_isHeader) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            Severity.ERROR,
                            MessageFormat
                                    .format(
                                            Messages
                                                    .getString("CommonFileValidating.Header.Line.Content.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                                            defaultValue, _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine), formatStringInput,
                                            helpStrTrueIn, helptStrFalseIn), _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                } else {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages
                            .getString("CommonFileValidating.Footer.Line.Content.Formatting.boolean.defaultValueNotSuitableToFormatInputString"), defaultValue,
                            _partOfFramingLine.getNameOfParameter(), Integer.valueOf(_numberOfHeaderFooterLine), formatStringInput, helpStrTrueIn, helptStrFalseIn),
                            _nodeResolver.resolveNode(_partOfFramingLine, ATTR_DATA_TYPE)));
                }
            }
        }

    }
    
    
    
    /**
     * Checks numbering and bounds of _framingHeaderFooter.
     * @return false if the numbering is invalid and validating should stop
     */
    private static boolean validateFramingLineNumbering(BasicArchiveConfiguration _basicArchiveConfiguration, Element _element, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                                        NodeResolver _nodeResolver, String _parentInfo, ParameterValidator _parameterValidator, Map<String, List<String>> _mapOfDataTypeList,
                                                        boolean _isHeader, List<FramingLine> _framingHeaderFooter) {
        // Maps each line number to the first line that carries it. Later lines with the same
        // number are reported and make the result false.
        Map<Integer, FramingLine> numberNameHashMap = new HashMap<Integer, FramingLine>();
        boolean returnValue = true;

        for (int i = 0; i < _framingHeaderFooter.size(); i++) {
            FramingLine loopFramingLine = null;
            int objectId = -999999;
            loopFramingLine = _framingHeaderFooter.get(i);
            objectId = loopFramingLine.getNumber();
            // containsKey autoboxes the number, and Integer equality compares values, so two lines
            // numbered 3 collide.
            if (!numberNameHashMap.containsKey(objectId)) {
                numberNameHashMap.put( Integer.valueOf(objectId), loopFramingLine);
            } else {
                returnValue = false;
                if (_isHeader) {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Header.Line.Numbering.invalidNumberEqual"), Integer.valueOf(objectId)), _nodeResolver.resolveNode(
                            loopFramingLine, ATTR_FRAME_LINE_NUMBER)));
                } else {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                            "CommonFileValidating.Footer.Line.Numbering.invalidNumberEqual"), Integer.valueOf(objectId)), _nodeResolver.resolveNode(loopFramingLine,
                            ATTR_FRAME_LINE_NUMBER)));
                }
            }

        }

        // CHECK if numbering is a correct Ascending and with correct gaps
        // Check Order
        Integer allKeysFromHashMap[] = numberNameHashMap.keySet().toArray(new Integer[numberNameHashMap.size()]);
        Arrays.sort(allKeysFromHashMap);
        Integer arrayOfSortedLineNumbers[] = allKeysFromHashMap;
        for (int i = 0; i < arrayOfSortedLineNumbers.length; i++) {
            int k = arrayOfSortedLineNumbers[i];
            if (i == 0) {
                if (k != 1) {
                    returnValue = false;
                    if (_isHeader) {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Header.Line.Numbering.notStartWithOne"), ""), _nodeResolver.resolveNode(numberNameHashMap.get(Integer.valueOf(k)),
                                ATTR_FRAME_LINE_NUMBER)));
                    } else {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                "CommonFileValidating.Footer.Line.Numbering.notStartWithOne"), ""), _nodeResolver.resolveNode(numberNameHashMap.get(Integer.valueOf(k)),
                                ATTR_FRAME_LINE_NUMBER)));
                    }
                    // Stop checking
                    break;
                }
            }
            if (arrayOfSortedLineNumbers.length > 1) {
                if ((i + 1) < arrayOfSortedLineNumbers.length) {
                    int kPlus1 = arrayOfSortedLineNumbers[i + 1];
                    if ((kPlus1 - k) != 1) {
                        returnValue = false;
                        if (_isHeader) {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Header.Line.Numbering.invalidGapBetween"), Integer.valueOf(k), Integer.valueOf(kPlus1)),
                                    _nodeResolver.resolveNode(numberNameHashMap.get(Integer.valueOf(k)), ATTR_FRAME_LINE_NUMBER)));
                        } else {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString(
                                    "CommonFileValidating.Footer.Line.Numbering.invalidGapBetween"), Integer.valueOf(k), Integer.valueOf(kPlus1)),
                                    _nodeResolver.resolveNode(numberNameHashMap.get(Integer.valueOf(k)), ATTR_FRAME_LINE_NUMBER)));
                        }
                    }
                }
            }
        }

        // True only if no duplicate, wrong start or gap was found. An empty list skips both loops
        // and returns true.
        return returnValue;
    }
    
    /**
     * Describes the set values of a FramingLinePart or FramingLinePartDefault for messages.
     */
    private static String getAllInfoNotNull(Object _object){
        // Appends "key=value" for each field that is set, with ", " only between appended fields;
        // addSep records whether something already follows the prefix. For example, a default part
        // numbered 2 named "sep" with an empty default gives "Default-Parameter:
        // NumberOfParameter=2, Name=sep".
        StringBuffer contentNotNull = new StringBuffer();
        boolean addSep = false;
        // Compares the exact class name, so a subclass of either part type falls through to the
        // unknown text.
        if(_object.getClass().getName().equals( "de.dorrevia.moms.configuration.extension.stack.file.model.FramingLinePart")){
            FramingLinePart localFramingLinePart = (FramingLinePart)_object;
            
            contentNotNull.append("Dynamic-Parameter: ");
            // A number below 1 is omitted and leaves addSep false, so the next field follows the
            // prefix without a comma, as in "Dynamic-Parameter: NameOfParameter=x".
            if(localFramingLinePart.getNumber() > 0){
                contentNotNull.append("NumberOfParameter=" + localFramingLinePart.getNumber());
                addSep = true;
            }else{
                addSep = false;
            }
            if(localFramingLinePart.getNameOfParameter() != null && localFramingLinePart.getNameOfParameter().length() > 0){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("NameOfParameter=" + localFramingLinePart.getNameOfParameter());
                addSep = true;
            }
            if(localFramingLinePart.getTypeOfParameter() != null && localFramingLinePart.getTypeOfParameter().length() > 0){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("TypeOfParameter=" + localFramingLinePart.getTypeOfParameter());
                addSep = true;
            }
            // UseDefaultValue is listed only when true, because the condition is the flag itself.
            if(localFramingLinePart.getUseDefaultValue()){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("UseDefaultValue=" + localFramingLinePart.getUseDefaultValue());
                addSep = true;
            }
            if(localFramingLinePart.getDefaultValue() != null && localFramingLinePart.getDefaultValue().length() > 0){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("DefaultValue=" + localFramingLinePart.getDefaultValue());
                addSep = true;
            }
            // The last field, so addSep is not updated afterwards.
            if(localFramingLinePart.getTypeOfDefaultParameter() != null && localFramingLinePart.getTypeOfDefaultParameter().length() > 0){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("TypeOfDefaultParameter=" + localFramingLinePart.getTypeOfDefaultParameter());
            }
        }else if(_object.getClass().getName().equals( "de.dorrevia.moms.configuration.extension.stack.file.model.FramingLinePartDefault")){
            FramingLinePartDefault localFramingLinePartDefault = (FramingLinePartDefault)_object;
            
            contentNotNull.append("Default-Parameter: ");
            if(localFramingLinePartDefault.getNumber() > 0){
                contentNotNull.append("NumberOfParameter=" + localFramingLinePartDefault.getNumber());
                addSep = true;
            }else{
                addSep = false;
            }
            if(localFramingLinePartDefault.getName() != null && localFramingLinePartDefault.getName().length() > 0){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("Name=" + localFramingLinePartDefault.getName());
                addSep = true;
            }
            if(localFramingLinePartDefault.getDefaultValue() != null && localFramingLinePartDefault.getDefaultValue().length() > 0){
                if(addSep){
                    contentNotNull.append(", ");    
                }
                contentNotNull.append("DefaultValue=" + localFramingLinePartDefault.getDefaultValue());
            }
        }else{
            // Reached for any other class name, including subclasses of the two part types. The
            // only caller passes map values taken from the two part lists.
            contentNotNull.append("UNKOWN - FILENAME-PARAMETER-CLASS");
        }
        return contentNotNull.toString();
    }
    
}
