/*
 * Validates a marking command's parameter settings and fills a ParameterConfiguration from
 * attributes of an XML element or its parents. validateConfiguration first makes sure the
 * inherited position configuration is a ParameterConfiguration and runs the inherited position
 * checks. It then requires a parameter name and lets the subclass set the type through
 * getParameterType. Only when a type is known does it go on to the optional format pattern and
 * operand checks. The two private helpers write into the same parameterConfiguration field and
 * report through inherited fields rather than through the method's arguments, so they depend on
 * validateConfiguration having set that field for the current call.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.ParameterConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;

public abstract class AbstractParameterValidator extends ConfigurablePositionCommandValidator {
	/**
	 * XML attribute names read by this validator; each is also passed to the node resolver so that
	 * a finding points at the attribute it concerns.
	 */
	public final static String ATTR_PARAMETER_NAME 	= "parameterName";
	public final static String ATTR_FORMAT_PATTERN 	= "formatPattern";
	public final static String ATTR_OPERAND 		= "operand";
	public final static String ATTR_OPERATOR 		= "operator";
	
	/**
	 * Typed view of the inherited position configuration, reassigned at the start of every
	 * validateConfiguration call and then filled by that call and its helpers.
	 */
	private ParameterConfiguration parameterConfiguration;
	
	/**
	 * The caller reads parameterConfiguration.getType() right after this hook and stops when it is
	 * still null, so an implementation must store the type there for the format and operand checks
	 * to run.
	 */
	protected abstract void getParameterType(Element extensionElement);
	
	@Override
	public void validateConfiguration(Element extensionElement,
			NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		// A configuration that is already present is kept; the cast below throws
		// ClassCastException if that existing object is not a ParameterConfiguration.
		if(configurablePositionCommandConfiguration == null){
			configurablePositionCommandConfiguration = new ParameterConfiguration();
		}
		parameterConfiguration = (ParameterConfiguration) configurablePositionCommandConfiguration;

		// The inherited checks run against the ParameterConfiguration just installed, so the
		// position settings they store end up in the same object as the parameter settings below.
		super.validateConfiguration(extensionElement,
				nodeResolver, extensionConfiguration,
				parameterValidator, printingParameterValidator,
				invalidConfigurationInfos, stack, configuration);
		
		// A null element still reaches the superclass call above; only the parameter-specific
		// reading is skipped.
		if(extensionElement == null){
			return;
		}
		
		String parameterName = findAttributeInElementOrParentElements(extensionElement, ATTR_PARAMETER_NAME);
		// Null and the empty string both count as a missing name, and a missing name ends
		// validation here, so no type, pattern or operand findings follow it.
		if(parameterName != null && !parameterName.equals("")){
			parameterConfiguration.setParameterName(parameterName);
		}
		else{
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
							Messages.getString("AbstractParameterValidator.noParameterNameAttribute"),//$NON-NLS-1$
							nodeResolver.resolveElement(extensionElement, ATTR_PARAMETER_NAME),
							ATTR_PARAMETER_NAME, true));
			return;
		}

		getParameterType(extensionElement);
		// An unknown type ends validation without a finding of its own; any report about the type
		// has to come from getParameterType.
		if(parameterConfiguration.getType() == null){
			return;
		}
		
		// Character and Timestamp parameters only draw a warning when the command encoding is not
		// STRING; the comparison ignores case, so a type of "timestamp" matches too.
		if(commandConfiguration.getCommand()._getEncoding() != Command.Encoding.STRING && 
				(parameterConfiguration.getType().equalsIgnoreCase("Character") || //$NON-NLS-1$
						parameterConfiguration.getType().equalsIgnoreCase("Timestamp"))){ //$NON-NLS-1$
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.WARNING, 
							MessageFormat.format(
									Messages.getString("AbstractParameterValidator.parameterTypeDoesNotMatchCommandEncoding"),//$NON-NLS-1$
									parameterName), 
									nodeResolver.resolveElement(extensionElement, ATTR_PARAMETER_NAME)));
		}
		
		// Format pattern and operand are independent and optional: each helper runs only for a
		// non-empty attribute, and both run when both are given.
		String formatPattern = findAttributeInElementOrParentElements(extensionElement, ATTR_FORMAT_PATTERN);
		if(formatPattern != null && !formatPattern.equals("")){ //$NON-NLS-1$
			validateFormatPattern(formatPattern, extensionElement);
		}
		
		String operand = findAttributeInElementOrParentElements(extensionElement, ATTR_OPERAND);
		if(operand != null && !operand.equals("")){ //$NON-NLS-1$
			validateOperation(operand, extensionElement);
		}
	}

	/**
	 * Checks if the parameter type allows an operation and then if the operand can
	 * be converted to the type. Finally the operator is checked.
	 */
	private void validateOperation(String operand, Element parameterElement) {
		// Only Integer, Long and Float, ignoring case, allow an operation; for any other type an
		// error is added but validation does not stop, so operand and operator are still checked
		// and stored and one element can yield several errors.
		if(!parameterConfiguration.getType().equalsIgnoreCase("Integer") && //$NON-NLS-1$
				!parameterConfiguration.getType().equalsIgnoreCase("Long") && //$NON-NLS-1$
				!parameterConfiguration.getType().equalsIgnoreCase("Float")){ //$NON-NLS-1$
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
							MessageFormat.format(
									Messages.getString("AbstractParameterValidator.invalidParameterTypeForOperation"),//$NON-NLS-1$
									parameterConfiguration.getType()), 
									nodeResolver.resolveElement(parameterElement, ATTR_OPERAND)));
		}
		// Any exception from setOperand, not only a parse failure, is reported as an invalid
		// operand, and the operator check below runs anyway.
		try{
			parameterConfiguration.setOperand(operand);
		}
		catch(Exception e){
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
							MessageFormat.format(
									Messages.getString("AbstractParameterValidator.invalidOperand"),//$NON-NLS-1$
									operand),  
									nodeResolver.resolveElement(parameterElement, ATTR_OPERAND)));
		}
		
		
		// Once an operand is given, an operator is mandatory: a missing or empty operator
		// attribute is an error of its own.
		String operator = findAttributeInElementOrParentElements(parameterElement, ATTR_OPERATOR);
		if(operator != null && !operator.equals("")){//$NON-NLS-1$
			try{
				// Enum.valueOf matches the constant name exactly and case-sensitively, so an
				// operator written in another case is rejected; the error text lists all allowed
				// constants through Arrays.toString.
				ParameterConfiguration.Operator parsedOperator = ParameterConfiguration.Operator.valueOf(operator);
				parameterConfiguration.setOperator(parsedOperator);
			}
			catch(Exception e){
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(
								commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(
										Messages.getString("AbstractParameterValidator.invalidOperator"),//$NON-NLS-1$
										operator, Arrays.toString(ParameterConfiguration.Operator.values())), 
										nodeResolver.resolveElement(parameterElement, ATTR_OPERATOR)));
			}
		}else{
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
							Messages.getString("AbstractParameterValidator.operatorNotSet"),//$NON-NLS-1$ 
									nodeResolver.resolveElement(parameterElement, ATTR_OPERATOR), 
									ATTR_OPERATOR, true));
		}
	}

	/**
	 * <p>Checks if format pattern can be used with parameter type.</p>
	 */
	private void validateFormatPattern(String formatPattern,
			Element parameterElement) {
		// A pattern on a non-STRING command is only a warning; the type-specific check below still
		// runs.
		if(commandConfiguration.getCommand()._getEncoding() != Command.Encoding.STRING){
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.WARNING, 
							Messages.getString("AbstractParameterValidator.commandEncodingMustBeStringWithFormatPattern"), 
									nodeResolver.resolveElement(parameterElement, ATTR_FORMAT_PATTERN)));
		}

		// The pattern is tested by building the matching java.text formatter and throwing it away:
		// DecimalFormat here, SimpleDateFormat for Timestamp; both constructors throw
		// IllegalArgumentException on a malformed pattern, e.g. "yyyy-MM-dd" passes for a
		// Timestamp while "q" fails because q is no SimpleDateFormat letter.
		if(parameterConfiguration.getType().equalsIgnoreCase("Integer") || //$NON-NLS-1$
				parameterConfiguration.getType().equalsIgnoreCase("Long") || //$NON-NLS-1$
				parameterConfiguration.getType().equalsIgnoreCase("Float")){ //$NON-NLS-1$
			try{
				@SuppressWarnings("unused")
				DecimalFormat decimalFormat = new DecimalFormat(formatPattern);
			} catch(IllegalArgumentException e){
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(
								commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(
										Messages.getString("AbstractParameterValidator.invalidDecimalFormatPattern"),//$NON-NLS-1$
										formatPattern)
								, nodeResolver.resolveElement(parameterElement, ATTR_PARAMETER_NAME)));
			}
		}
		else if(parameterConfiguration.getType().equalsIgnoreCase("Timestamp")){ //$NON-NLS-1$
			try{
				@SuppressWarnings("unused")
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatPattern);
			} catch(IllegalArgumentException e){
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(
								commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(
										Messages.getString("AbstractParameterValidator.invalidDateFormatPattern"),//$NON-NLS-1$
										formatPattern)
								, nodeResolver.resolveElement(parameterElement, ATTR_PARAMETER_NAME)));
			}
		}
		else{
			// Any other type, for example Character, cannot carry a format pattern and is reported
			// as an error.
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							commandConfiguration.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, 
							MessageFormat.format(
									Messages.getString("AbstractParameterValidator.invalidParameterTypeForFormatting"),//$NON-NLS-1$
									parameterConfiguration.getType())
							, nodeResolver.resolveElement(parameterElement, ATTR_PARAMETER_NAME)));
		}

		// The pattern is stored even when a check above failed.
		parameterConfiguration.setFormatPattern(formatPattern);
	}
}
