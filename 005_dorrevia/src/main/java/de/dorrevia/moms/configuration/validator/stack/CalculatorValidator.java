/*
 * Validates the XML configuration of a calculator stack extension and builds a
 * CalculatorConfiguration from attributes of one element: two operands, an operator, a result
 * target and optional flags. configure and validateConfiguration share one parsing path. configure
 * turns any collected error into a ConfigurationException, while validateConfiguration only
 * appends InvalidConfigurationInfo entries to the caller's collection. Parsing fills instance
 * state as it goes: the label text, the name lists, the configuration object and the resource
 * scope. The getters expose that state, and the superclass receives requested, stored and updated
 * parameter names and group names. Operands are parsed before the configuration object exists, and
 * the result is parsed after the event check, because parseResult reads the event from that
 * object.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.CalculatorConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class CalculatorValidator extends AbstractStackExtensionConfigurationValidator
{
    /**
     * Label naming the extension and the stack, attached to every InvalidConfigurationInfo this
     * class adds. It must be set before parsing starts reporting, which configure and
     * validateConfiguration do first.
     */
    private String                                              parentInfo;

    /**
     * Built by validateConfiguration once both operands and the operator are parsed. It stays null
     * until a call gets past the null-element check, so checkDivisionByZero, parseResult and the
     * getters rely on that call having happened.
     */
    private CalculatorConfiguration                             calculatorConfiguration;

    // names of the parameters that must be provided as input parameter to the extension
    // on the corresponding event
    private List<String>                                        namesOfRequiredRuntimeParameters          = new ArrayList<>();

    /**
     * Names of OMS parameters read by the operands. parseOperand appends to this list, and
     * validateConfiguration passes it to the CalculatorConfiguration constructor.
     */
    private List<String>                                        namesOfMomsParametersToSelect             = new ArrayList<>();

    /**
     * Scope settings for a runtime result parameter. They are set only when the result is a
     * runtime parameter and the event check returned an event; otherwise the field stays null and
     * getScopesOfRuntimeParameters falls back to an empty map.
     */
    private ResourceScopeExtensionConfiguration                 resourceScopeExtensionConfiguration;

    private static final String                                 XML_ATTR_OPERATOR                         = "operator";

    private static final String                                 XML_ATTR_NAME_RESULT_PARAM_NAME           = "result-param-name";

    private static final String                                 XML_ATTR_NAME_RESULT_PARAM_TYPE           = "result-param-type";

    /**
     * Read only for runtime results, where its value must equal a constant name of
     * CalculatorConfiguration.Result.DataType.
     */
    private static final String                                 XML_ATTR_NAME_RESULT_RUNTIME_PARAM_DATA_TYPE     = "result-runtime-parameter-data-type";

    /**
     * Entry point used without an extension configuration. It builds the label from the
     * extension's simple class name and the stack name, then runs validateConfiguration with a
     * fresh NodeResolver and null for the extension configuration, the printing validator and the
     * configuration. Because extensionConfiguration is null, validateConfiguration keeps this
     * label.
     */
    public void configure(Element element, ParameterValidator parameterValidator, Stack stack,
                    String extensionClassName) throws ConfigurationException
    {
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                        ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName),
                        stack.getName());
        
        // A local collection, so that only the findings of this call decide whether an exception
        // is thrown.
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();

        // call internal validation and store resulting CalculatorConfiguration object
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos,
                        stack, null);

        // Any entry of error severity aborts with all errors joined into the message; a collection
        // holding only warnings, such as a nullable divisor or a missing runtime data type, passes
        // without an exception.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
            throw new ConfigurationException(MessageFormat.format(
                            "Invalid configuration of extension {0}: {1}.", parentInfo,
                            InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    /**
     * Parses operand 1, operand 2 and the operator independently, so that all missing or bad
     * attributes are reported in one pass. It then validates the event, parses the result and
     * reads the optional flags. Problems never throw here; they are appended to
     * invalidConfigurationInfos, and a part that fails to parse is left null inside the
     * configuration.
     */
    public void validateConfiguration(Element element, NodeResolver nodeResolver,
                    ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
                    PrintingParameterValidator printingParameterValidator,
                    Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
    {
        // With an extension configuration, its name replaces the label; without one, the label set
        // by configure or by an earlier call is reused.
        if (extensionConfiguration != null)
        {
            this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                            extensionConfiguration.getName(), stack.getName());
        }
        // With no element nothing can be parsed, so the method returns after one error and
        // calculatorConfiguration keeps whatever value it had before.
        if (element == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                            .getString("noConfigurationElementPassed"), nodeResolver
                                            .resolveNode(extensionConfiguration, null)));
            return;
        }

        // Operands come first because parseOperand fills namesOfMomsParametersToSelect, the list
        // handed to the configuration constructor two steps later.
        CalculatorConfiguration.Operand operand1 = parseOperand(1, element, nodeResolver, parameterValidator,
                        invalidConfigurationInfos);
        CalculatorConfiguration.Operand operand2 = parseOperand(2, element, nodeResolver, parameterValidator,
                        invalidConfigurationInfos);
        CalculatorConfiguration.Operator operator = parseOperator(element, nodeResolver, parameterValidator,
                        invalidConfigurationInfos);

        // The operands or the operator may be null here when their attributes were missing or
        // invalid; the errors for them are already in the collection.
        this.calculatorConfiguration = new CalculatorConfiguration(operand1, operand2, operator, this.namesOfMomsParametersToSelect);

        // The event check receives the configuration object before parseResult runs, since an OMS
        // result is registered for update under calculatorConfiguration.getEvent(). The returned
        // StackEvent may be null and is tested before the runtime scope check below.
        StackEvent stackEvent = SingleEventConfigurationValidator.validate(nodeResolver, element, element, this.parentInfo,
                        invalidConfigurationInfos, stack, this.calculatorConfiguration);

        CalculatorConfiguration.Result result = parseResult(element, nodeResolver, parameterValidator, invalidConfigurationInfos);
        this.calculatorConfiguration.setResult(result);

        // The division check dereferences operand2 and the operator, so it runs only when the
        // result, both operands and the operator all parsed.
        if (result != null && operand1 != null && operand2 != null && operator != null)
            checkDivisionByZero(element, nodeResolver, parameterValidator, invalidConfigurationInfos);

        // The attribute is optional, and when it is absent the configuration keeps its own
        // default. Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1"
        // become false.
        final String canRunParallelValue = DynamicValueValidator.getElementAttribute(element, "can-run-parallel");
        if (canRunParallelValue != null)
            this.calculatorConfiguration.setCanRunParallel(Boolean.parseBoolean(canRunParallelValue));

        // Runtime operand names collected by parseOperand are registered as requested on the
        // configuration's event, so they must be supplied as inputs when that event runs.
        for (String parameterName : this.namesOfRequiredRuntimeParameters)
            super.addRequestedParameterName(parameterName, this.calculatorConfiguration.getEvent());

        // A runtime result is registered as a stored parameter and gets scope validation only when
        // an event was found; an OMS result was already registered for update inside parseResult.
        if (this.calculatorConfiguration.getResult() != null &&
            stackEvent != null &&
            this.calculatorConfiguration.getResult().getParameterType() == CalculatorConfiguration.Result.ParameterType.RUNTIME)
        {
            super.addStoredParameterName(this.calculatorConfiguration.getResult().getParamName(),
                                         this.calculatorConfiguration.getEvent());

            ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(
                            invalidConfigurationInfos, element, stack);
            resourceScopeExtensionConfigurationValidator.validateRuntimeParameterScopeConfiguration(nodeResolver,
                                                                                                    this.parentInfo,
                                                                                                    element,
                                                                                                    stackEvent,
                                                                                                    calculatorConfiguration.getResult()
                                                                                                                    .getParamName());
            // Kept so that getScopesOfRuntimeParameters and getResourceScopeExtensionConfiguration
            // can return it.
            this.resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator
                            .getResourceScopeExtensionConfiguration();
        }

        // events 7 and 8 register their group name
        if ((this.calculatorConfiguration.getEvent() == 7 ||
             this.calculatorConfiguration.getEvent() == 8) &&
            this.calculatorConfiguration.getGroupName() != null)
        {
            super.addGroupName(this.calculatorConfiguration.getGroupName());
        }
    }

    /**
     * Runs only for DIVIDE and MODULO. A constant divisor equal to zero is an error, and a divisor
     * that is a nullable OMS parameter gives a warning; runtime divisors are not checked, because
     * their values are unknown here. The caller guarantees that operand2 is not null.
     */
    private void checkDivisionByZero(Element element, NodeResolver nodeResolver,
                    ParameterValidator parameterValidator,
                    Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
    {
        if (this.calculatorConfiguration.getOperator() != CalculatorConfiguration.Operator.DIVIDE && this.calculatorConfiguration.getOperator() != CalculatorConfiguration.Operator.MODULO)
            return;

        CalculatorConfiguration.Operand operand2 = this.calculatorConfiguration.getOperand2();

        // The cast relies on parseOperand storing a parsed BigDecimal as the value of every
        // constant operand it returns.
        if (operand2.getParameterType() == CalculatorConfiguration.Operand.ParameterType.CONSTANT)
        {
            // signum() is tested rather than BigDecimal.equals, because equals also compares
            // scale. This way "0", "0.0" and "0,00" are all reported as division by zero.
            if (((BigDecimal) operand2.getConstantValue()).signum() == 0)
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                Messages.getString("CalculatorValidator.divisionByZero"),
                                nodeResolver.resolveElement(element, "operand-2-param-name")));
        }

        // The lookup is null-checked before getNullable is read, so an unknown parameter name adds
        // nothing here; parseOperand has already reported it as an error.
        if (operand2.getParameterType() == CalculatorConfiguration.Operand.ParameterType.OMS &&
            parameterValidator.getParameter(operand2.getParamNameOrValue()) != null &&
            parameterValidator.getParameter(operand2.getParamNameOrValue()).getNullable())
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            this.parentInfo,
                            InvalidConfigurationInfo.Severity.WARNING,
                            MessageFormat.format(Messages
                                            .getString("CalculatorValidator.divisionByZeroPossible"),
                                            operand2.getParamNameOrValue()),
                            nodeResolver.resolveElement(element, "operand-2-param-name")));
        }
    }

    /**
     * The attribute must equal an Operator constant name exactly. Enum.valueOf is case-sensitive,
     * so "DIVIDE" parses while "divide" throws IllegalArgumentException, and that case is reported
     * with the same message as a missing attribute. It returns null in both failure cases.
     */
    private CalculatorConfiguration.Operator parseOperator(Element element, NodeResolver nodeResolver,
                    ParameterValidator parameterValidator,
                    Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
    {
        String operator = DynamicValueValidator.getElementAttribute(element, XML_ATTR_OPERATOR);
        if (operator == null)
        {
            // invalid or missing operator
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                            .getString("CalculatorValidator.operatorNotSetOrInvalid"),
                            nodeResolver.resolveElement(element, XML_ATTR_OPERATOR, element)));
            return null;
        }

        try
        {
            return CalculatorConfiguration.Operator.valueOf(operator);
        }
        catch (IllegalArgumentException ex)
        {
            // invalid or missing operator
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                            .getString("CalculatorValidator.operatorNotSetOrInvalid"),
                            nodeResolver.resolveElement(element, XML_ATTR_OPERATOR, element)));
            return null;
        }
    }

    /**
     * Reads the attributes operand-N-param-name and operand-N-param-type; for operandNo 2 these
     * are "operand-2-param-name" and "operand-2-param-type". Missing name and bad type are both
     * reported before returning null. The type must be one of the three exact strings
     * "M/OMS-Parameter", "Runtime-Parameter" or "Constant-Parameter", and any other value is
     * reported with the same message as a missing type.
     */
    private CalculatorConfiguration.Operand parseOperand(final int operandNo, Element element, NodeResolver nodeResolver,
                    ParameterValidator parameterValidator,
                    Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
    {
        final String xmlAttrNameParameterName = "operand-" + operandNo + "-param-name";
        final String xmlAttrNameParameterType = "operand-" + operandNo + "-param-type";

        String paramNameOrValue = DynamicValueValidator.getElementAttribute(element, xmlAttrNameParameterName);
        if (paramNameOrValue == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                                            .getString("CalculatorValidator.operandParamNameNotSet"), operandNo),
                            nodeResolver.resolveElement(element, xmlAttrNameParameterName, element)));
        }

        CalculatorConfiguration.Operand.ParameterType parameterType = null;
        String parameterTypeValue = DynamicValueValidator.getElementAttribute(element, xmlAttrNameParameterType);
        if (parameterTypeValue == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                                            .getString("CalculatorValidator.operandParamTypeNotSet"), operandNo),
                            nodeResolver.resolveElement(element, xmlAttrNameParameterType, element)));
        }
        else if (parameterTypeValue.equals("M/OMS-Parameter"))
        {
            parameterType = CalculatorConfiguration.Operand.ParameterType.OMS;
        }
        else if (parameterTypeValue.equals("Runtime-Parameter"))
        {
            parameterType = CalculatorConfiguration.Operand.ParameterType.RUNTIME;
        }
        else if (parameterTypeValue.equals("Constant-Parameter"))
        {
            parameterType = CalculatorConfiguration.Operand.ParameterType.CONSTANT;
        }
        else
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                                            .getString("CalculatorValidator.operandParamTypeNotSet"), operandNo),
                            nodeResolver.resolveElement(element, xmlAttrNameParameterType, element)));
        }

        // On null the caller's configuration gets a null operand, which also skips the division
        // check.
        if (paramNameOrValue == null || parameterType == null)
            return null;

        // The OMS name is recorded for selection before its existence is checked. An unknown name
        // or a Date type is an error, and a String type is only a warning. Other types, or a
        // parameter without a Java type, pass silently. The operand is returned even after these
        // errors.
        if (parameterType == CalculatorConfiguration.Operand.ParameterType.OMS)
        {
            this.namesOfMomsParametersToSelect.add(paramNameOrValue);

            Parameter parameter = parameterValidator.getParameter(paramNameOrValue);
            if (parameter == null)
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages
                                                .getString("CalculatorValidator.momsParameterNameNotExists"),
                                                paramNameOrValue), nodeResolver.resolveElement(element,
                                                xmlAttrNameParameterName, element)));
            else
            {
                Class<?> dataType = parameter.getJavaType();
                if (dataType != null)
                {
                    if (dataType.equals(Date.class))
                    {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        this.parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat.format(Messages
                                                        .getString("CalculatorValidator.momsParameterNotNumeric"),
                                                        paramNameOrValue), nodeResolver
                                                        .resolveElement(element, xmlAttrNameParameterName,
                                                                        element)));
                    }
                    else if (dataType.equals(String.class))
                    {
                        // dynamic, modifiable string parameters are ok, but the modification may make them non-
                        // numeric
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        this.parentInfo,
                                        InvalidConfigurationInfo.Severity.WARNING,
                                        MessageFormat.format(Messages
                                                        .getString("CalculatorValidator.momsParameterMightNotBeNumeric"),
                                                        paramNameOrValue), nodeResolver
                                                        .resolveElement(element, xmlAttrNameParameterName,
                                                                        element)));
                    }
                }
            }
            return new CalculatorConfiguration.Operand(parameterType, paramNameOrValue, null);
        }
        
        // Runtime values cannot be checked at configuration time, so the name is only remembered;
        // validateConfiguration later requests it on the event.
        if (parameterType == CalculatorConfiguration.Operand.ParameterType.RUNTIME)
        {
            this.namesOfRequiredRuntimeParameters.add(paramNameOrValue);
            return new CalculatorConfiguration.Operand(parameterType, paramNameOrValue,
                            null);
        }
        
        // constant parameter type - check whether its value can be parsed as a number
        BigDecimal constantValue = null;
        // Constant operand: the attribute holds the number itself. For example "2,5" parses to
        // 2.5, while "abc" adds an error and the method returns null.
        try
        {
            constantValue = parseNumber(paramNameOrValue);
        }
        catch (NumberFormatException ex)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                                            .getString("CalculatorValidator.invalidConstantValue"),
                                            paramNameOrValue, operandNo), nodeResolver.resolveElement(
                                            element, xmlAttrNameParameterName, element)));
        }

        if (constantValue != null)
            return new CalculatorConfiguration.Operand(parameterType, paramNameOrValue,
                            constantValue);

        return null;
    }

    /**
     * Parses a number value with the decimal separator being either '.' or ','.
     * 
     * @param text
     *            value to parse
     * @return the parsed number
     * @throws NumberFormatException
     *             if the value is not a valid number
     */
    public static BigDecimal parseNumber(String text) throws NumberFormatException
    {
        // Only commas are replaced, so "1,5" becomes "1.5" and parses to 1.5. Text with both
        // separators such as "1.000,5" turns into "1.000.5", and BigDecimal then throws
        // NumberFormatException. A null text throws NullPointerException from indexOf.
        if (text.indexOf(',') != -1)
            text = text.replace(',', '.');

        return new BigDecimal(text);
    }

    /**
     * Accepts only "M/OMS-Parameter" or "Runtime-Parameter" as the result type;
     * "Constant-Parameter" is rejected like any unknown value. It returns null when the name or
     * type is missing, when the OMS parameter is unknown or not editable, or when the runtime name
     * is reserved.
     */
    private CalculatorConfiguration.Result parseResult(Element element, NodeResolver nodeResolver,
                    ParameterValidator parameterValidator,
                    Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
    {
        String paramName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_RESULT_PARAM_NAME);
        if (paramName == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                            .getString("CalculatorValidator.resultParamNameNotSet"),
                            nodeResolver.resolveElement(element, XML_ATTR_NAME_RESULT_PARAM_NAME, element)));
        }

        CalculatorConfiguration.Result.ParameterType parameterType = null;
        String parameterTypeValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_RESULT_PARAM_TYPE);
        if (parameterTypeValue == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                            .getString("CalculatorValidator.resultParamTypeNotSet"),
                            nodeResolver.resolveElement(element, XML_ATTR_NAME_RESULT_PARAM_TYPE, element)));
        }
        else if (parameterTypeValue.equals("M/OMS-Parameter"))
        {
            parameterType = CalculatorConfiguration.Result.ParameterType.OMS;
        }
        else if (parameterTypeValue.equals("Runtime-Parameter"))
        {
            parameterType = CalculatorConfiguration.Result.ParameterType.RUNTIME;
        }
        else
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                            .getString("CalculatorValidator.resultParamTypeNotSet"),
                            nodeResolver.resolveElement(element, XML_ATTR_NAME_RESULT_PARAM_TYPE, element)));
        }

        if (paramName == null || parameterType == null)
            return null;

        if (parameterType == CalculatorConfiguration.Result.ParameterType.OMS)
        {
            // The OMS result is registered for update under the configuration's event before its
            // existence is checked, so validateConfiguration must have created
            // calculatorConfiguration and run the event check first.
            addMomsParameterToUpdate(paramName, this.calculatorConfiguration.getEvent());

            Parameter parameter = parameterValidator.getParameter(paramName);
            if (parameter == null)
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages
                                                .getString("CalculatorValidator.momsParameterNameNotExists"),
                                                paramName), nodeResolver.resolveElement(element,
                                                XML_ATTR_NAME_RESULT_PARAM_NAME, element)));
            else
            {
                // Only system parameters need the editable flag; non-system OMS parameters are
                // always accepted as a result target.
                if (parameter.getSystem() && !parameter.isEditable())
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    this.parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(Messages
                                                    .getString("CalculatorValidator.momsParameterNotEditable"),
                                                    paramName), nodeResolver.resolveElement(element,
                                                    XML_ATTR_NAME_RESULT_PARAM_NAME, element)));
                else
                    return new CalculatorConfiguration.Result(parameterType, paramName, null);
            }
        }
        else
        {
            // A runtime result may not reuse a name from
            // StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES, which would
            // overwrite a stack or extension runtime parameter.
            if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(paramName))
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages
                                                .getString("CalculatorValidator.runtimeParameterNotEditable"),
                                                paramName), nodeResolver.resolveElement(element,
                                                XML_ATTR_NAME_RESULT_PARAM_NAME, element)));
            }
            else
            {
                // The data type is optional. A missing attribute, or a value that is not a
                // DataType constant name (caught as any Exception), only adds a warning, and the
                // result is still returned with a null data type.
                String dataTypeString = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_RESULT_RUNTIME_PARAM_DATA_TYPE);
                if (dataTypeString != null)
                {
                    try
                    {
                        CalculatorConfiguration.Result.DataType dataType = CalculatorConfiguration.Result.DataType.valueOf(dataTypeString);
                        return new CalculatorConfiguration.Result(parameterType, paramName, dataType);
                    }
                    catch (Exception ex)
                    {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        this.parentInfo,
                                        InvalidConfigurationInfo.Severity.WARNING,
                                        Messages.getString("CalculatorValidator.invalidResultRuntimeParamDataType"), 
                                        nodeResolver.resolveElement(element, XML_ATTR_NAME_RESULT_RUNTIME_PARAM_DATA_TYPE, element)));
                    }
                }
                else
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    this.parentInfo,
                                    InvalidConfigurationInfo.Severity.WARNING,
                                    Messages.getString("CalculatorValidator.resultRuntimeParamDataTypeNotSet"), 
                                    nodeResolver.resolveElement(element, XML_ATTR_NAME_RESULT_RUNTIME_PARAM_DATA_TYPE, element)));

                // Reached after either data-type warning; the result keeps its name and type, so
                // it is still stored and scoped by validateConfiguration.
                return new CalculatorConfiguration.Result(parameterType, paramName, null);
            }
        }

        // Reached for an unknown or non-editable OMS parameter and for a reserved runtime name,
        // after their errors were added.
        return null;
    }

    @Override
    public int[] getEventsToCall()
    {
        // The extension runs on exactly one event, the one set during validation; this requires
        // validateConfiguration to have built the configuration.
        return new int[] { calculatorConfiguration.getEvent() };
    }

    public CalculatorConfiguration getCalculatorConfiguration()
    {
        return this.calculatorConfiguration;
    }

    public List<String> getDocumentParametersToSelect()
    {
        // This extension selects no document parameters; it returns null rather than an empty
        // list, so callers have to handle null.
        return null;
    }

    public boolean canRunParallel()
    {
        // Delegates to the configuration, which holds either the can-run-parallel attribute value
        // or its own default.
        return this.calculatorConfiguration.canRunParallel();
    }

    public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
    {
        if (this.resourceScopeExtensionConfiguration != null)
            return this.resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();

        // The raw Collections.EMPTY_MAP is immutable and is returned when no runtime result scope
        // was validated.
        return Collections.EMPTY_MAP;
    }

    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration()
    {
        // Null unless the result is a runtime parameter and the event check returned an event.
        return this.resourceScopeExtensionConfiguration;
    }
}
