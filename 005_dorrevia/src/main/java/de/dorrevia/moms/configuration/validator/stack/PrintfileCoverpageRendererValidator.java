package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.stack.PrintfileCoverpageConfiguration;
import de.dorrevia.moms.configuration.extension.stack.PrintfileCoverpageRendererConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;
import java.util.List;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;

/**
 * Printfile cover page validator for {@link PrintfileCoverpageRendererConfiguration}
 */
public class PrintfileCoverpageRendererValidator extends AbstractPrintfileCoverpageValidator
{
	protected static String ATTR_OUTPUT_DESTINATION = "destination"; //$NON-NLS-1$

	private PrintfileCoverpageRendererConfiguration printfileCoverpageRendererConfiguration;

	@Override
	public void validateConfiguration(Element extensionElement,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		// must be called ahead because it creates the printfileCoverpageConfiguration object
		if (super.printfileCoverpageConfiguration == null)
		{
			// A configuration is created here only if none exists yet, so a subclass may supply
			// its own object first.
			super.printfileCoverpageConfiguration = new PrintfileCoverpageRendererConfiguration();
		}
		// The cast requires the superclass field to hold a
		// PrintfileCoverpageRendererConfiguration. Any other subtype fails here with a
		// ClassCastException.
		printfileCoverpageRendererConfiguration = 
				(PrintfileCoverpageRendererConfiguration) super.printfileCoverpageConfiguration;
		
		// The superclass reads the common cover page attributes into this same object.
		super.validateConfiguration(extensionElement, nodeResolver, extensionConfiguration,
				parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack,
				configuration);
		
		if (extensionElement == null)
		{
			return;
		}
		
		// optional attribute selected printer (printer id or printer queue)
		String attrValue = extensionElement.getAttribute("selectedPrinter"); //$NON-NLS-1$
		// The DOM returns an empty string for a missing attribute, so absent and empty are both
		// treated as unset.
		if (attrValue != null && attrValue.length() > 0)
		{
			printfileCoverpageRendererConfiguration.setSelectedPrinter(attrValue);
		}
		// optional selected printer is runtime parameter. If not set, then value will be false
		attrValue = extensionElement.getAttribute("selectedPrinterIsRuntimeParameter"); //$NON-NLS-1$
		// Because the DOM never returns null here, a missing or empty attribute yields false.
		if (attrValue != null)
		{
			printfileCoverpageRendererConfiguration.setSelectedPrinterIsRuntimeParameter(Boolean.parseBoolean(attrValue));
		}

		// if no printfile cover page is specified, return here
		if (printfileCoverpageConfiguration.getPosition() == PrintfileCoverpageConfiguration.Position.NONE)
		{
			return;
		}		
		
		// A destination is required only when a cover page position other than NONE is set.
		validateDestination(extensionElement);
	}
	
	/**
	 * Sets and checks the destination attribute
	 */
	protected void validateDestination(Element extensionElement)
	{
		printfileCoverpageRendererConfiguration.setDestination(
				extensionElement.getAttribute(ATTR_OUTPUT_DESTINATION));
		// A missing attribute arrives as an empty string and is reported by the same check.
		if (printfileCoverpageRendererConfiguration.getDestination() == null ||
				printfileCoverpageRendererConfiguration.getDestination().equals("")) //$NON-NLS-1$
		{
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("PrintfileCoverpageRendererValidator.emptyDestinationName"), //$NON-NLS-1$
							nodeResolver.resolveElement(extensionElement, ATTR_OUTPUT_DESTINATION),
							ATTR_OUTPUT_DESTINATION, true));
		}
	}
	
	public PrintfileCoverpageRendererConfiguration getPrintfileCoverpageRendererConfiguration()
	{
		return printfileCoverpageRendererConfiguration;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources(int eventType)
	{
		// Callers get null, not an empty list, for every event.
		return null;
	}

	/**
	 * Get the names of all resources that must be put in transiet in this rendering extension 
	 * 
	 * @param eventType
	 * @return resource names
	 */
	@Override
	public List<String> getResourceNamesOfTransientPutResources(int eventType)
	{
		// Callers get null, not an empty list, for every event.
		return null;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters(int eventType) 
	{
		// The selected printer is appended only for event 2, and only when it is set and flagged
		// as a runtime parameter.
		List<String> parameterNames = super.getParameterNamesOfRequestedParameters(eventType);
		
		// selected printer is a used runtime parameter
		if (printfileCoverpageRendererConfiguration.getSelectedPrinter() != null &&
				printfileCoverpageRendererConfiguration.isSelectedPrinterIsRuntimeParameter() &&
				eventType == 2)
		{
			parameterNames.add(
					printfileCoverpageRendererConfiguration.getSelectedPrinter());
		}

		return parameterNames;
	}
	
	/**
	 * Here we add the printfile page cover configuration to the passed AnyNode
	 * @param anyNode
	 * @param printfileCoverpageRendererConfiguration
	 */
	public static void addStackCoverpageConfigurationToAnyNode(AnyNode anyNode,
			PrintfileCoverpageRendererConfiguration printfileCoverpageRendererConfiguration)
	{
		AbstractPrintfileCoverpageValidator.addStackCoverpageConfigurationToAnyNode(
				anyNode, printfileCoverpageRendererConfiguration);

		// add destination of renderer if used
        // no position stint is no check here, because the pageTemplateName must be set
		// to allways store the destination
		if (printfileCoverpageRendererConfiguration.getPageTemplateName() != null)
        {
            // The destination is written whenever a page template name is set, whatever the
            // position.
            anyNode.addAttribute(new AnyNode(AnyNode.ATTRIBUTE,
            		ATTR_OUTPUT_DESTINATION,
                    null, null, printfileCoverpageRendererConfiguration.getDestination()));
        }
	}	
}
