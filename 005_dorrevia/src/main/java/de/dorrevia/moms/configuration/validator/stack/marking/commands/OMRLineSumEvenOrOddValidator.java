/*
 * Validates an OMR line-sum even-or-odd command by extending the invert validation.
 * validateConfiguration puts an OMRLineSumEvenOrOddConfiguration into the inherited
 * invertConfiguration slot, keeps a typed reference to that object, and runs the invert
 * validation. It then reads lineSumConstraint from the element or its ancestors and turns it into
 * a LastLineType through the lastLineTypes lookup. A missing value or a value the lookup rejects
 * is added to invalidConfigurationInfos as an error, and the last line type is left unchanged.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.OMRLineSumEvenOrOddConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public class OMRLineSumEvenOrOddValidator extends InvertValidator {
	public static final String ATTR_LINE_SUM_CONSTRAINT = "lineSumConstraint";

	/**
	 * Points to the same object as invertConfiguration, so settings made by the parent validator
	 * and by this class end up in one configuration.
	 */
	private OMRLineSumEvenOrOddConfiguration omrLineSumeEvenOrOddConfiguration;

	@Override
	public void validateConfiguration(Element element, NodeResolver nodeResolver,
	        ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
	        PrintingParameterValidator printingParameterValidator,
	        Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
	        Configuration configuration) {
		// An invertConfiguration that is already set is reused, and the cast below requires it to
		// be an OMRLineSumEvenOrOddConfiguration.
		if (super.invertConfiguration == null) {
			super.invertConfiguration = new OMRLineSumEvenOrOddConfiguration();
		}
		this.omrLineSumeEvenOrOddConfiguration = (OMRLineSumEvenOrOddConfiguration) super.invertConfiguration;

		super.validateConfiguration(element, nodeResolver, extensionConfiguration,
		        parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack,
		        configuration);

		// When element is null, only the inherited validation runs.
		if (element == null) {
			return;
		}

		// The constraint may be set on the command element or inherited from an enclosing element.
		String lineSumConstraint = this.findAttributeInElementOrParentElements(element,
		        ATTR_LINE_SUM_CONSTRAINT);
		// A missing and an empty attribute are both reported as absent, and validation stops
		// there.
		if (lineSumConstraint == null || lineSumConstraint.equals("")) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration
			        .getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, Messages
			        .getString("OMRLineSumEvenOrOddValidator.noLineSumeConstraintAttribute"),
			        nodeResolver.resolveElement(element, OMRLineSumEvenOrOddValidator.ATTR_LINE_SUM_CONSTRAINT),
			        ATTR_LINE_SUM_CONSTRAINT, true));
			return;
		}

		// The lookup signals an unknown constraint value with IllegalArgumentException. The
		// exception is turned into an error entry, so the method itself does not throw.
		try {
			OMRLineSumEvenOrOddConfiguration.LastLineType lastLineType = OMRLineSumEvenOrOddConfiguration.lastLineTypes
					.getT(lineSumConstraint);
			this.omrLineSumeEvenOrOddConfiguration.setLastLineType(lastLineType);
		} catch (IllegalArgumentException e) {
			invalidConfigurationInfos
			        .add(new InvalidConfigurationInfo(
			                this.commandConfiguration.getParentInfo(),
			                InvalidConfigurationInfo.Severity.ERROR,
			                Messages
			                        .getString("OMRLineSumEvenOrOddValidator.invalidLineSumeConstraintAttribute"),
			                nodeResolver
			                        .resolveElement(element,
			                        		OMRLineSumEvenOrOddValidator.ATTR_LINE_SUM_CONSTRAINT)));
		}
	}
}
