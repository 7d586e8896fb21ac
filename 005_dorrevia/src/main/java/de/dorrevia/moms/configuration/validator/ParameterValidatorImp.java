/*
 * Validates the configuration's user parameters by passing them to the inherited
 * persistent-parameter validator, then adds checks of its own. The constructor reports user
 * parameters marked as system whose names are not among the given system parameters. It then
 * builds stack-run and collect-file validators that share the same error collection. In
 * checkParameterValue, values of KW_STATUS are parsed as split document statuses; all other
 * parameters use the inherited check. Length checks apply only to indexed parameters.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.PersistentParameter;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validator for parameters.
 */
public class ParameterValidatorImp extends PersistentParameterValidatorImp implements ParameterValidator {
    private static final long serialVersionUID = 1L;
    private static final String XML_ATTR_NAME_SYSTEM = "system";

    private List<Parameter> systemParameters;
    private StackRunParameterValidator stackRunParameterValidator;
    private CollectFileParameterValidator collectFileParameterValidator;

    /**
     * Initializes the validator.
     *
     * @param configuration               configuration to be validated
     * @param invalidConfigurationInfos   collection for collecting validation errors
     * @param nodeResolver                node resolver
     * @param dateParser                  date parser
     * @param systemParameters            system parameters
     */
    public ParameterValidatorImp(Configuration configuration,
                                 Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                 NodeResolver nodeResolver,
                                 DateParser dateParser,
                                 List<Parameter> systemParameters) {
        super(null, configuration, invalidConfigurationInfos, nodeResolver,
                dateParser, configuration.getParameters());
        // Set after super(...) and before checkSystemFlagOfUserParameters, which reads it.
        this.systemParameters = systemParameters;
        checkSystemFlagOfUserParameters();
        stackRunParameterValidator = new StackRunParameterValidatorImp(configuration, invalidConfigurationInfos,
                nodeResolver, dateParser);
        collectFileParameterValidator = new CollectFileParameterValidatorImp(configuration, invalidConfigurationInfos,
                nodeResolver, dateParser);
    }

    @Override
    public Parameter getParameter(String parameterName) {
        // The name is upper-cased before the lookup, so the lookup ignores case. A null name
        // throws NullPointerException.
        return (Parameter) parameterMap.get(parameterName.toUpperCase());
    }

    /**
     * Unlike getParameter, names here are compared exactly, with case. For example, a user
     * parameter FOO with system set and no system parameter named FOO gets an error on its system
     * attribute.
     */
    private void checkSystemFlagOfUserParameters() {
        Set<String> systemParameterNames = new HashSet<>();
        for (Parameter parameter : systemParameters) {
            systemParameterNames.add(parameter.getName());
        }
        for (Parameter parameter : configuration.getParameters()) {
            if (!parameter.getSystem() || systemParameterNames.contains(parameter.getName())) {
                continue;
            }
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    null,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString(
                            "ParameterValidator.userParameterSetAsSystemParameter"), parameter.getName()),
                    nodeResolver.resolveNode(parameter, XML_ATTR_NAME_SYSTEM)
            ));
        }
    }

    public static void main(String[] args) {
        // The pattern needs one letter or digit followed by at least one letter, digit, underscore
        // or hyphen, so it matches only inputs of two or more characters.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]{1,}[a-zA-Z0-9_-]+");
        System.out.println(pattern.matcher("aXYZabc").matches());
    }

    @Override
    public ParameterValueValidationResult checkParameterValue(PersistentParameter parameter, String value) {
        // Defaults to rejecting the in-stack-processing status.
        return checkParameterValue(parameter, value, false);
    }

    @Override
    public ParameterValueValidationResult checkParameterValue(PersistentParameter parameter, String value,
                                                              boolean allowKwStatusInStackProcessing) {
        // Set only after the name test passes. An IllegalArgumentException from the inherited
        // check maps to INVALID_VALUE, and one from parsing KW_STATUS maps to INVALID_STATUS.
        boolean isStatus = false;
        try {
            // The name test is exact, with case. The cast assumes the parameter is a Parameter,
            // whose indexed flag is passed to the inherited check.
            if (!"KW_STATUS".equals(parameter.getName())) {
                return super.checkParameterValue(parameter, value, ((Parameter) parameter).getIndexed());
            }
            isStatus = true;

            // The KW_STATUS value is always parsed. When stack processing is allowed, the
            // in-stack-processing status is accepted as well.
            SplitDocumentStatus splitDocumentStatus =
                    new SplitDocumentStatus(value, configuration.getSplitDocumentStates());
            // A value that parses to IN_STACK_PROCESSING returns STATUS_VALUE_NOT_ALLOWED when the
            // flag is false and VALIDATION_OK when it is true.
            if (!allowKwStatusInStackProcessing) {
                if (splitDocumentStatus.equals(SplitDocumentStatus.IN_STACK_PROCESSING)) {
                    return ParameterValueValidationResult.STATUS_VALUE_NOT_ALLOWED;
                }
            }
        } catch (IllegalArgumentException iae) {
            if (isStatus) {
                return ParameterValueValidationResult.INVALID_STATUS;
            } else {
                return ParameterValueValidationResult.INVALID_VALUE;
            }
        }
        return ParameterValueValidationResult.VALIDATION_OK;
    }

    @Override
    protected void checkParameterLength(PersistentParameter parameter) {
        // Only check indexed parameters for parameter length
        if (((Parameter) parameter).getIndexed()) {
            super.checkParameterLength(parameter);
        }
    }

    @Override
    public StackRunParameterValidator getStackRunParameterValidator() {
        // Returns the instance built in the constructor, which reports into the same collection as
        // this validator.
        return stackRunParameterValidator;
    }

    @Override
    public CollectFileParameterValidator getCollectFileParameterValidator() {
        return collectFileParameterValidator;
    }
}
