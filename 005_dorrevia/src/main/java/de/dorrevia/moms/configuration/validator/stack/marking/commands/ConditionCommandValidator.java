/*
 * Validates a condition marking command's DOM element and fills a ConditionCommandConfiguration
 * with the parameter name, parameter type, operator, operand, optional date precision and, for
 * regular expressions, a compiled pattern. Each problem is added to the caller's collection as an
 * error, and validation carries on, so one pass can report several faults. The superclass runs
 * first and handles the position attribute and the shared configuration object.
 * getParameterNamesOfRequestedParameters reads the configuration built by validateConfiguration,
 * so it must be called after it.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConditionCommandConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConditionCommandConfiguration.Operator;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConditionCommandConfiguration.ParameterType;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ConditionCommandValidator extends ConfigurablePositionCommandValidator
{
	public static final String ATTR_PARAMETER_NAME = "parameterName";
	public static final String ATTR_OPERATOR = "operator";
	public static final String ATTR_OPERAND = "operand";
	public static final String ATTR_DATE_PRECISION = "datePrecision";
	public static final String ATTR_PARAMETER_TYPE = "parameterType";

	/**
	 * Same object as the inherited configurablePositionCommandConfiguration, held under its
	 * concrete type; it is assigned only inside validateConfiguration, so it stays null until that
	 * runs.
	 */
	private ConditionCommandConfiguration conditionCommandConfiguration;

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> ret, Stack stack, Configuration configuration)
	{
		// The concrete configuration must be in place before the superclass call. The superclass
		// creates its own base type only when the field is still null, and the cast below would
		// fail on that base type.
		if (super.configurablePositionCommandConfiguration == null)
			super.configurablePositionCommandConfiguration = new ConditionCommandConfiguration();

		this.conditionCommandConfiguration = (ConditionCommandConfiguration) super.configurablePositionCommandConfiguration;
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, ret, stack, configuration);
		// A null element gets its error from the superclass, so returning here avoids a second
		// report and skips the attribute lookups, which need an element.
		if (configurationElement == null)
			return;

		String parameterName = findAttributeInElementOrParentElements(configurationElement, ATTR_PARAMETER_NAME);
		// Missing and empty names are treated alike. The name is then not set, which also skips
		// the type resolution below.
		if (parameterName == null || parameterName.equals("")) {
			ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
				Messages.getString("ConditionCommandValidator.noParameterNameAttribute"),
				nodeResolver.resolveElement(configurationElement, ATTR_PARAMETER_NAME), ATTR_PARAMETER_NAME, true));
		}
		else {
			this.conditionCommandConfiguration.setParameterName(parameterName);
		}

		String parameterTypeString = findAttributeInElementOrParentElements(configurationElement, ATTR_PARAMETER_TYPE);
		if (parameterTypeString == null || parameterTypeString.equals("")) {
			ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
				Messages.getString("ConditionCommandValidator.noParameterTypeAttribute"),
				nodeResolver.resolveElement(configurationElement, ATTR_PARAMETER_TYPE), ATTR_PARAMETER_TYPE, true));
		}
		else {
			// An IllegalArgumentException from the setter means the string is not a known
			// parameter type. It is reported and the setter's result is not used.
			try {
				this.conditionCommandConfiguration.setParameterType(parameterTypeString);
			}
			catch (IllegalArgumentException e) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					Messages.getString("ConditionCommandValidator.invalidParameterTypeAttribute"),
					nodeResolver.resolveElement(configurationElement, ATTR_PARAMETER_TYPE)));
			}
		}

		// Stays null when the type or name is unset, when the MOMS parameter does not exist, or
		// when the name is absent from the runtime type map. A null type turns off the operand
		// type check below.
		Class parameterDataType = null;
		if (this.conditionCommandConfiguration.getParameterType() != null && this.conditionCommandConfiguration.getParameterName() != null) {
			// MOMS parameters take their Java type from the parameter validator. Every other type
			// is looked up by name in the stack and extension runtime parameter map.
			if (this.conditionCommandConfiguration.getParameterType() == ParameterType.MOMS) {
				Parameter parameter = parameterValidator.getParameter(this.conditionCommandConfiguration.getParameterName());
				if (parameter == null) {
					ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
						MessageFormat.format(Messages.getString("ConditionCommandValidator.parameterNotExtists"),
							this.conditionCommandConfiguration.getParameterName()), nodeResolver.resolveElement(
							configurationElement, ATTR_PARAMETER_NAME)));
				} else
					parameterDataType = parameter.getJavaType();
			} else
				parameterDataType = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(this.conditionCommandConfiguration.getParameterName());

		}
		String operatorString = findAttributeInElementOrParentElements(configurationElement, ATTR_OPERATOR);
		if (operatorString == null || operatorString.equals("")) {
			ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
				Messages.getString("ConditionCommandValidator.noOperatorAttribute"),
				nodeResolver.resolveElement(configurationElement, ATTR_OPERATOR), ATTR_OPERATOR, true));
		}
		else {
			try {
				this.conditionCommandConfiguration.setOperator(operatorString);
			}
			catch (IllegalArgumentException e) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					Messages.getString("ConditionCommandValidator.invalidOperatorAttribute"),
					nodeResolver.resolveElement(configurationElement, ATTR_OPERATOR)));
			}
		}
		
		// IS_NULL and IS_NOT_NULL need no operand. Any other operator needs one, including an
		// unset operator left by a missing or invalid attribute.
		if(this.conditionCommandConfiguration.getOperator() != Operator.IS_NOT_NULL && this.conditionCommandConfiguration.getOperator() != Operator.IS_NULL) {
			operatorString = findAttributeInElementOrParentElements(configurationElement, ATTR_OPERAND);
			if (operatorString == null || operatorString.equals("")) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					Messages.getString("ConditionCommandValidator.noOperandAttribute"), nodeResolver.resolveElement(
						configurationElement, ATTR_OPERAND), ATTR_OPERAND, true));
			} else {
				this.conditionCommandConfiguration.setOperand(operatorString);
				if (parameterDataType != null) {
					// Only Date parameters are type-checked, and only for operators other than
					// REG_EX, whose operand is a pattern rather than a value. The operand must
					// parse with the configured DateParser, which signals failure with
					// IllegalArgumentException. Operands for other types are stored without a
					// check.
					if (this.conditionCommandConfiguration.getOperator() != Operator.REG_EX && parameterDataType.equals(Date.class)) {
						DateParser dateParser = parameterValidator.getDateParser();
						try {
							dateParser.parseDate(this.conditionCommandConfiguration.getOperand());
						}
						catch (IllegalArgumentException e) {
							ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
								MessageFormat.format(Messages.getString("ConditionCommandValidator.operandWrongType"),
									this.conditionCommandConfiguration.getParameterName(),
									this.conditionCommandConfiguration.getOperand(), parameterDataType.getSimpleName()),
								nodeResolver.resolveElement(configurationElement, ATTR_OPERAND)));
						}
					}
				}
			}
		}

		// Date precision is optional. Only a present, non-empty value is passed to the setter, and
		// a value the setter rejects is reported.
		String datePrecisionString = findAttributeInElementOrParentElements(configurationElement, ATTR_DATE_PRECISION);
		if (datePrecisionString != null && !datePrecisionString.equals("")) {
			try {
				this.conditionCommandConfiguration.setDatePrecision(datePrecisionString);
			}
			catch (IllegalArgumentException e) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					Messages.getString("ConditionCommandValidator.invalidDatePrecisionAttribute"),
					nodeResolver.resolveElement(configurationElement, ATTR_DATE_PRECISION)));
			}
		}

		// The pattern is compiled once here and stored on the configuration. Any exception from
		// compilation is reported against the operand attribute; for example, "[a-" throws
		// PatternSyntaxException.
		if (this.conditionCommandConfiguration.getOperator() == Operator.REG_EX && this.conditionCommandConfiguration.getOperand() != null) {
			Pattern pattern = null;
			try {
				pattern = Pattern.compile(this.conditionCommandConfiguration.getOperand());
				this.conditionCommandConfiguration.setPattern(pattern);
			}
			catch (Exception e) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					MessageFormat.format(Messages.getString("ConditionCommandValidator.invalidRegExOperand"),
						this.conditionCommandConfiguration.getOperand()), nodeResolver
						.resolveElement(configurationElement, ATTR_OPERAND)));
				return;
			}
		}
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters()
	{
		// Only a RUNTIME parameter is requested, as a one-element list holding its name; MOMS or
		// unset types give null. Throws NullPointerException if validateConfiguration has not run,
		// because the field is still null then.
		if (this.conditionCommandConfiguration.getParameterType() == ParameterType.RUNTIME)
			return Arrays.asList(new String[] {this.conditionCommandConfiguration.getParameterName()});
		else
			return null;
	}
}
