/*
 * Validates one print-resource stack extension element by reading its attributes into a fresh
 * PrintResourceExtensionConfiguration, recording each problem as an InvalidConfigurationInfo
 * instead of stopping at the first one. configure creates the shared error collection and a
 * PrintingParameterValidator, runs validateConfiguration, and throws one ConfigurationException if
 * the collection holds errors. validateConfiguration works in a fixed order: event data, resource
 * name, default-queue flag, optional queue-name parameter, printer queue, file name prefix, and
 * finally the optional nested print-system parameter reference, which is checked against the
 * printer queue value read earlier. Resource, runtime-parameter and M/OMS-parameter names found
 * along the way are registered through inherited helpers. The parentInfo and configuration fields
 * are overwritten by each run, so the getters reflect the most recent validation.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.PrintResourceExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintSystemParameterRefConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidatorImp;
import de.dorrevia.moms.configuration.validator.stack.print.PrintSystemParameterRefConfigurationValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates {@link PrintResourceExtensionConfiguration}s
 */
public class PrintResourceExtensionValidator extends AbstractStackExtensionConfigurationValidator {

	/**
	 * Names of the attributes read from the extension element; a missing value comes back as null
	 * from DynamicValueValidator.getElementAttribute and is treated as "not set".
	 */
	private static final String XML_ATTR_RESOURCE_NAME = "resourceName";
	private static final String XML_ATTR_PRINTER_QUEUE = "printerQueue";
	private static final String XML_ATTR_QUEUE_NAME_PARAMETER_NAME = "queueNameParameterName";
	private static final String XML_ATTR_QUEUE_NAME_PARAMETER_TYPE = "queueNameParameterType";
	private static final String XML_ATTR_USE_DEFAULT_QUEUE_NAME = "useDefaultQueueName";
	
	/**
	 * Label put into every error entry. configure sets it from the extension class and stack
	 * names, validateConfiguration replaces it when given an extensionConfiguration, and
	 * readPrintSystemParameterRefConfiguration reads it from here rather than taking it as a
	 * parameter.
	 */
	private String parentInfo;

	/**
	 * Replaced by a new instance on every validateConfiguration run that gets past the
	 * null-element check; an earlier run's object is not reused.
	 */
	private PrintResourceExtensionConfiguration printResourceExtensionConfiguration;

	/**
	 * Validate
	 * 
	 * @param extensionElement
	 * @param parameterValidator
	 * @param stack
	 * @param extensionClassName
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public void configure(Element extensionElement, ParameterValidator parameterValidator, Stack stack,
			String extensionClassName, Configuration configuration) throws ConfigurationException 
	{
		// set my new parent info
		this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),  //$NON-NLS-1$
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName),
				stack.getName());

		// create invalid configuration array list
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		
		// Built here so that the printer queue check and the nested print-system parameter check
		// share the same validator instance.
		PrintingParameterValidator printingParameterValidator = new PrintingParameterValidatorImp(
				configuration, new ArrayList<>(), new NodeResolver());
		
		// call instance method for recusive nested vip checks
		validateConfiguration(extensionElement, new NodeResolver(), null, parameterValidator, printingParameterValidator,
				invalidConfigurationInfos, stack, null);
		
		// eval errors
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
		{
			// Thrown only after the whole element has been checked, so a single exception lists
			// every collected error rather than just the first.
			throw new ConfigurationException(
					MessageFormat.format("Invalid configuration of extension {0}: {1}.", //$NON-NLS-1$
							this.parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}

	/**
	 * The exact vip check, safe for recusive nested vip checks with parent info
	 * field from outer vip check configuration 
	 * @param extensionElement
	 * @param nodeResolver
	 * @param extensionConfiguration
	 * @param parameterValidator
	 * @param printingParameterValidator
	 * @param invalidConfigurationInfos
	 * @param stack
	 * @param configuration
	 */
	public void validateConfiguration(Element extensionElement,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration)
	{
		// configure passes null here, which keeps the label configure built; a non-null
		// configuration switches the label to that configuration's own name.
		if (extensionConfiguration != null) {
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), // $NON-NLS-1$
				extensionConfiguration.getName(), stack.getName());
		}
		
		// get start node of configuration
		Element configElement = extensionElement;
		// With no element the method records an error and returns before creating a new
		// configuration object, so the field keeps whatever an earlier run left in it.
		if (configElement == null)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"), //$NON-NLS-1$
					nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
	
		// Created before any attribute is read because each of the following steps, including the
		// event handling, writes into this object.
		printResourceExtensionConfiguration = new PrintResourceExtensionConfiguration();

		// Comes first because the event checks below and every later registration call read
		// getEvent() from the configuration passed here.
		SingleEventConfigurationValidator.validate(nodeResolver, configElement,
				configElement, parentInfo, invalidConfigurationInfos,
				stack, printResourceExtensionConfiguration);
		// The group name is registered with the base class only for events 7 or 8 and only when a
		// group name is present; for any other event it is ignored.
		if ((printResourceExtensionConfiguration.getEvent() == 7 || 
			printResourceExtensionConfiguration.getEvent() == 8) &&
			printResourceExtensionConfiguration.getGroupName() != null)
		{
			super.addGroupName(printResourceExtensionConfiguration.getGroupName());
		}
		
        
		// mandatory attribute
		// resource name
		String attrValue = DynamicValueValidator.getElementAttribute(configElement, XML_ATTR_RESOURCE_NAME);
		// A missing resource name is an error and the resource is not registered; when present, it
		// is registered as requested for the configuration's event.
		if (attrValue == null)
		{
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("PrintResourceExtensionValidator.resourceNameNotSet"), //$NON-NLS-1$
							nodeResolver.resolveElement(configElement, XML_ATTR_RESOURCE_NAME)));
		}
		else
		{
			printResourceExtensionConfiguration.setResourceName(attrValue);
			addNameOfRequestedResources(printResourceExtensionConfiguration.getResourceName(),
					printResourceExtensionConfiguration.getEvent());
		}
		
		
		// use default queue name
		// always no -> backward kompatibility
		attrValue = DynamicValueValidator.getElementAttribute(configElement, XML_ATTR_USE_DEFAULT_QUEUE_NAME);
		// Boolean.parseBoolean yields true only for "true" in any letter case; a missing attribute
		// gives null and so false, which keeps the flag off unless it is set explicitly.
		printResourceExtensionConfiguration.setUseDefaultQueueName(Boolean.parseBoolean(attrValue));
		
		// optional attribute queue name parameter
		// if not used, then printerQueue is taken as printer name
		attrValue = DynamicValueValidator.getElementAttribute(configElement, XML_ATTR_QUEUE_NAME_PARAMETER_NAME);
		// The queue name parameter is optional, but once its name is given its type becomes
		// mandatory; without a name, neither attribute is checked.
		if (attrValue != null)
		{
			printResourceExtensionConfiguration.setQueueNameParameterName(attrValue);

			// mandatory attribute -> queue name parameter type
			attrValue = DynamicValueValidator.getElementAttribute(configElement, XML_ATTR_QUEUE_NAME_PARAMETER_TYPE);
			// For a missing or unrecognised type, an error is added and the type setter is not
			// called, which affects the null check that follows.
			if (attrValue == null)
			{
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("PrintResourceExtensionValidator.queueNameParameterTypeNotSet"), //$NON-NLS-1$
								nodeResolver.resolveElement(configElement, XML_ATTR_QUEUE_NAME_PARAMETER_TYPE),
								XML_ATTR_QUEUE_NAME_PARAMETER_TYPE, true	));
			}
			// is queue name parameter type M/OMS-Parameter
			else if ("M/OMS-Parameter".equals(attrValue)) //$NON-NLS-1$
			{
				printResourceExtensionConfiguration.setQueueNameParameterType(ParameterType.OMS);
			}
			// is queue name parameter type Runtime-Parameter
			else if ("Runtime-Parameter".equals(attrValue)) //$NON-NLS-1$
			{
				printResourceExtensionConfiguration.setQueueNameParameterType(ParameterType.RUNTIME);
			}
			// invalid queue name parameter type
			else
			{
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("PrintResourceExtensionValidator.invalidQueueNameParameterType"), //$NON-NLS-1$
								nodeResolver.resolveElement(configElement, XML_ATTR_QUEUE_NAME_PARAMETER_TYPE)));
			}
			
			// handle and check the parameter
			if (printResourceExtensionConfiguration.getQueueNameParameterType() != null)
			{
				// RUNTIME parameters are only registered as requested names; any other type, here
				// only OMS, must exist in the parameterValidator and is then marked for selection.
				switch (printResourceExtensionConfiguration.getQueueNameParameterType())
				{
				// With useDefaultQueueName true the runtime parameter is left out of the requested
				// list, so its absence at run time is not treated as an error.
				case RUNTIME:
					// only add runtime parameter, if no default is set
					// otherwise the parameter is use when resolving dynamic parameter
					// and no exception is thrown if the parameter does not exists
					if (!printResourceExtensionConfiguration.isUseDefaultQueueName())
					{
						addRequestedParameterName(
								printResourceExtensionConfiguration.getQueueNameParameterName(),
								printResourceExtensionConfiguration.getEvent());
					}
					break;
				default:
					// Lookup by name alone; a null result means no M/OMS parameter of that name is
					// defined and becomes an error pointing at the name attribute.
					Parameter parameter = parameterValidator.getParameter(
							printResourceExtensionConfiguration.getQueueNameParameterName());
					if (parameter != null)
					{
						// add queue name parameter to selected parameters
						addMomsParameterToSelect(printResourceExtensionConfiguration.getQueueNameParameterName());
					}
					else
					{
						invalidConfigurationInfos.add(
								new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat.format(Messages.getString(
												"PrintResourceExtensionValidator.momsParameterNameNotExists"), //$NON-NLS-1$
											printResourceExtensionConfiguration.getQueueNameParameterName()),
										nodeResolver.resolveElement(configElement, XML_ATTR_QUEUE_NAME_PARAMETER_NAME)));
					}
					break;
				}
			}
		}

		// printer queue
		// mandatory attribute
		attrValue = DynamicValueValidator.getElementAttribute(configElement, XML_ATTR_PRINTER_QUEUE);
		// Check the printerQueue parameter
		boolean printerQueueValidationSuccess = false;
		// A missing printerQueue is an error; when present, its value is classified by the
		// PrintingParameterValidator and only some results count as success.
		if (attrValue != null)
		{
			PrintingParameterValidator.ValidationResultPrintingParameter validationResult =
					printingParameterValidator.validatePrinterQueue(attrValue);
			
			switch (validationResult)
			{
			case VALIDATION_OK:
				printerQueueValidationSuccess = true;
				break;
			// This result is matched before the default branch, so it gets its own message even
			// though its name also begins with "PQ_ERROR".
			case PQ_ERROR_NOTEXIST_PQ_NAME_ID:
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString(
										"PrintExtensionCommonValidator.notExistPrinterQueueIdDefault"), //$NON-NLS-1$
										attrValue),
								nodeResolver.resolveElement(configElement, XML_ATTR_PRINTER_QUEUE)));
				break;
			default:
				// Other results are sorted by the prefix of their enum name: PQ_ERROR and PT_ERROR
				// become errors with separate messages, PQ_WARNING and PT_WARNING are accepted
				// without adding any entry, and any other name is reported as an unknown error.
				if (validationResult.toString().startsWith("PQ_ERROR"))
				{
					invalidConfigurationInfos.add(
							new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString(
											"PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueue"), //$NON-NLS-1$
											attrValue, validationResult),
									nodeResolver.resolveElement(configElement, XML_ATTR_PRINTER_QUEUE)));
				}
				else if (validationResult.toString().startsWith("PT_ERROR"))
				{
					invalidConfigurationInfos.add(
							new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString(
										"PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueueRefPrintType"), //$NON-NLS-1$
										attrValue, validationResult),
									nodeResolver.resolveElement(configElement, XML_ATTR_PRINTER_QUEUE)));
				}
				else if (validationResult.toString().startsWith("PQ_WARNING"))
				{
					printerQueueValidationSuccess = true;
				}
				else if (validationResult.toString().startsWith("PT_WARNING"))
				{
					printerQueueValidationSuccess = true;
				}
				else
				{
					invalidConfigurationInfos.add(
							new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString(
											"PrintExtensionCommonValidator.errorUnknownInReferencedDefaultPrinterQueue"), //$NON-NLS-1$
											attrValue, validationResult),
									nodeResolver.resolveElement(configElement, XML_ATTR_PRINTER_QUEUE)));
				}
				break;
			}
		}
		else
		{
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("PrintResourceExtensionValidator.printerQueueNotSet"), //$NON-NLS-1$
							nodeResolver.resolveElement(configElement, XML_ATTR_PRINTER_QUEUE),
							XML_ATTR_PRINTER_QUEUE, true));			
		}
		
		// The printer queue is stored only on success, but attrValue still holds the raw
		// printerQueue value (possibly null) and is passed on to the nested checks below.
		if (printerQueueValidationSuccess)
		{
			printResourceExtensionConfiguration.setPrinterQueue(attrValue);
		}

		
		// optional attribute printFileNamePrefix
		printResourceExtensionConfiguration.setPrintFileNamePrefix(
				DynamicValueValidator.getElementAttribute(configElement, "printFileNamePrefix")); //$NON-NLS-1$
		
		// validate nested element for print system parameters
		PrintSystemParameterRefConfigurationValidator printSystemParameterRefConfigurationValidator = 
				new PrintSystemParameterRefConfigurationValidator();
		
		PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration = null;
		// getElementsByTagName searches all descendants, not only direct children, for an element
		// whose tag matches the class's simple name; only the first match is used.
		NodeList elements = configElement.getElementsByTagName(
				PrintSystemParameterRefConfiguration.class.getSimpleName());
		if (elements.getLength() > 0)
		{
			Element printSystemParameterRefElement = (Element)elements.item(0);

			// get PrintSystemParameterRefConfiguration object
			printSystemParameterRefConfiguration = readPrintSystemParameterRefConfiguration(
					printSystemParameterRefElement, nodeResolver, invalidConfigurationInfos);
			// A null result means unmarshalling failed and an error has already been recorded, so
			// validation of the nested element is skipped.
			if (printSystemParameterRefConfiguration != null)
			{
				// validate PrintSystemParameterRefConfiguration object
				if (printSystemParameterRefConfigurationValidator.validate(printSystemParameterRefConfiguration, 
						nodeResolver, invalidConfigurationInfos, attrValue,
						printingParameterValidator, parameterValidator, configuration, parentInfo))
				{
					// if our attribute is valid, then set it
					printResourceExtensionConfiguration.setPrintSystemParameterRefConfiguration(
							printSystemParameterRefConfiguration);
					
					// handle used parameters and moms parmaeters
					addMomsParametersToSelect(printSystemParameterRefConfigurationValidator.getMomsParameterNames());
					// Parameter names collected by the nested validator are registered only when
					// its validate call returns true; after a failed validation none of them are
					// added.
					addRequestedParameterNames(printSystemParameterRefConfigurationValidator.getRuntimeParameterNames(),
							printResourceExtensionConfiguration.getEvent());
				}				
			}
		}
		
		// Runs even when no nested element exists or unmarshalling failed, in which case it
		// receives a null reference configuration and the raw printer queue value.
		printSystemParameterRefConfigurationValidator.checkMandatoryPrintSystemParametersOfPrintType(
				extensionConfiguration, printSystemParameterRefConfiguration,
				nodeResolver, invalidConfigurationInfos, parentInfo, attrValue, printingParameterValidator);
	}

	/**
	 * Read PrintSystemParameterRefConfiguration from the passed element via castor
	 * @param element
	 * @param nodeResolver
	 * @param invalidConfigurationInfos 
	 * @return the read configuration or null on error
	 */
	private PrintSystemParameterRefConfiguration readPrintSystemParameterRefConfiguration(Element element,
			NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
	{
		// Any exception raised while getting the unmarshaller or while unmarshalling is caught
		// here, and its text is formatted into the error message.
		try
		{
			Unmarshaller unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
			PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration = 
					(PrintSystemParameterRefConfiguration)unmarshaller.unmarshal(element);
			return printSystemParameterRefConfiguration;
		}
		catch (Exception ex)
		{
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString(
							"PrintResourceExtensionValidator.notPossibleToGetPrintSystemParameterRefConfigObjectViaCastor"), ex), //$NON-NLS-1$
							nodeResolver.resolveElement(element, null)));
		}
		
		// error occured
		return null;
	}

	/**
	 * @return the event that this extension should be called for
	 */
	@Override
	public int[] getEventsToCall()
	{
		// Always returns a single-element array; it requires a configuration created by a previous
		// validateConfiguration run, otherwise the field is still null.
		return new int[] { printResourceExtensionConfiguration.getEvent() };
	}
	
	/**
	 * Get the print extension configuration for database queries 
	 * @return print extension configuration
	 */
	public PrintResourceExtensionConfiguration getPrintExtensionConfiguration()
	{
		// Returns the object filled by the latest validation, including fields left unset when
		// their checks failed.
		return printResourceExtensionConfiguration;
	}
}
