/*
 * Validates a print collect-file stack extension: it unmarshals the single PrintConfiguration
 * below the given element through the inherited Castor helper, checks the default printer queue id
 * with the printing parameter validator, then validates the optional print system parameter
 * reference configuration. Problems are added to a collection of InvalidConfigurationInfo rather
 * than thrown; configure alone turns collected errors into a ConfigurationException. Results are
 * kept in instance fields that the getters later expose, and the getters that read
 * printConfiguration rely on a successful validateConfiguration call before them.
 */
package de.dorrevia.moms.configuration.validator.stack.print;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintConfiguration;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintSystemParameterRefConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidatorImp;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class PrintCollectFileExtensionValidator extends BasicPrintExtensionValidator implements StackExtensionConfigurationValidator
{
	/** string constant for xml attribute */
	private static String ATTR_DEFAULT_PRINTERQUEUE = "printerQueueIdDefault";

	/**
	 * Prefix naming extension and stack for every reported problem; configure sets it from the
	 * simple class name, validateConfiguration overwrites it only when an extension configuration
	 * is given, otherwise the earlier value stays.
	 */
	private String parentInfo;
	
	/**
	 * Null until validateConfiguration unmarshals it; a failed unmarshal leaves the previous value
	 * in place.
	 */
	public PrintConfiguration printConfiguration;
	private NodeResolver nodeResolver;
	/**
	 * Replaced by the caller's collection on each validateConfiguration call, so findings land in
	 * that collection and configure can read them back afterwards.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

	public void configure(final Element _element, final ParameterValidator _parameterValidator, final Stack _stack, final Configuration _configuration, final String _extensionClassName) 
		throws ConfigurationException
	{
		// A fresh printing validator with its own empty list and NodeResolver is built from the
		// given configuration, so printer queue checks here do not share state with other
		// validators.
		PrintingParameterValidator printingParameterValidator = new PrintingParameterValidatorImp(_configuration, new ArrayList<>(), new NodeResolver());
		
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName());
		// Passing a null extension configuration keeps the parentInfo just built; the last
		// argument is null, so the print system parameter check below receives no Configuration on
		// this path.
		validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, printingParameterValidator, new ArrayList<InvalidConfigurationInfo>(), _stack, null);
		
		// This reads the list filled by the call above, because validateConfiguration stored that
		// list in the field.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(this.invalidConfigurationInfos))
			throw new ConfigurationException(MessageFormat.format(Messages.getString("PrintCollectFileExtensionValidator.throwConfigurationException"), 
				parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
	}	
	
	/**
	 * Collects problems instead of throwing; it returns early on a missing element or a failed
	 * unmarshal, and any exception in the later checks becomes one error entry.
	 */
	@Override
	public void validateConfiguration(final Element _element, final NodeResolver _nodeResolver, final ExtensionConfiguration _extensionConfiguration, 
			final ParameterValidator _parameterValidator, final PrintingParameterValidator _printingParameterValidator, 
			final Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, final Stack _stack, Configuration configuration)
	{		
		this.invalidConfigurationInfos = _invalidConfigurationInfos;
		nodeResolver = _nodeResolver;

		if (_extensionConfiguration != null) 
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), _extensionConfiguration.getName(), _stack.getName());
				
		// check xml element
		if (_element == null) 
		{
			// With no element there is nothing to unmarshal, so the error is located on the
			// extension configuration node, which may itself be null.
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
				MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()), 
				nodeResolver.resolveNode(_extensionConfiguration, null)));
			
			return;
		}
				
		try 
		{	
			// The helper requires exactly one PrintConfiguration descendant; zero, several, or an
			// unmarshal failure raise ConfigurationException. The first argument only fixes the
			// type T, its value is not read.
			this.printConfiguration = getObjectFromDomElement(this.printConfiguration, _element, "PrintConfiguration");
		} 
		catch (ConfigurationException e) 
		{	
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
				MessageFormat.format(Messages.getString("PrintCollectFileExtensionValidator.notPossibleToGetConfigObjectViaCastor"), e.toString()),
				nodeResolver.resolveElement(_element, "PrintConfiguration")));		
			
			// Every later step dereferences printConfiguration, so validation stops here.
			return;
		}
			
		try 
		{ 
			// validate printer queue id and the used print system parameter reference configuration
			String printerQueueId = this.printConfiguration.getPrinterQueueIdDefault();			
			
			// A null or empty id goes to the else branch as an error, and the print system
			// parameter reference configuration is then not validated at all.
			if (printerQueueId != null && !printerQueueId.equals("")) 
			{				
				// validate printer queue parameter (id, print type consistent)
				final PrintingParameterValidator.ValidationResultPrintingParameter validationResult = _printingParameterValidator.validatePrinterQueue(printerQueueId);
			
				// Only VALIDATION_OK and the missing-queue case are named; every other result is
				// classified by the prefix of its constant name: PQ_ERROR and PT_ERROR give errors
				// with different messages, PQ_WARNING and PT_WARNING are dropped, anything else is
				// reported as unknown. A result named PT_ERROR_X, for example, yields the print
				// type message, so renaming constants changes the classification.
				switch (validationResult) 
				{
					case VALIDATION_OK:
						break;
					case PQ_ERROR_NOTEXIST_PQ_NAME_ID: 				
						// the referenced printer queue does not exist
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
							MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.notExistPrinterQueueIdDefault"),
							printerQueueId), this.nodeResolver.resolveElement(_element, ATTR_DEFAULT_PRINTERQUEUE)));
					
						break;
					default:
						if (validationResult.toString().startsWith("PQ_ERROR"))
						{	
							// error with the referenced printer queue of this collect file entity					
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueue"), 
								printerQueueId, validationResult), this.nodeResolver.resolveElement(_element, ATTR_DEFAULT_PRINTERQUEUE)));
						}
						else if (validationResult.toString().startsWith("PT_ERROR"))
						{
							// error with the print type of the referenced printer queue of this collect file entity					
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueueRefPrintType"), 
								printerQueueId, validationResult), this.nodeResolver.resolveElement(_element, ATTR_DEFAULT_PRINTERQUEUE)));
						}
						else if (validationResult.toString().startsWith("PQ_WARNING") ||
								 validationResult.toString().startsWith("PT_WARNING"))
						{
							// warnings are not reported here
						}
						else
						{
							// unknown validation result of the referenced printer queue of this collect file entity					
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorUnknownInReferencedDefaultPrinterQueue"), 
								printerQueueId, validationResult), this.nodeResolver.resolveElement(_element, ATTR_DEFAULT_PRINTERQUEUE)));
						}							
				} // end switch				
					
				// validates the print system parameter reference configuration
				PrintSystemParameterRefConfigurationValidator printSystemParameterRefConfigurationValidator = new PrintSystemParameterRefConfigurationValidator();
				// May be null; the mandatory parameter check below still runs in that case and
				// receives null.
				PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration = this.printConfiguration.getPrintSystemParameterRefConfiguration();				
				
				// validate the PrintSystemParameterRefConfiguration if one is configured
				if (printSystemParameterRefConfiguration != null  
					&& printSystemParameterRefConfigurationValidator.validate(printSystemParameterRefConfiguration, 
					this.nodeResolver, this.invalidConfigurationInfos, printerQueueId, 
					_printingParameterValidator, _parameterValidator, configuration, this.parentInfo))
				{
					// Names are only collected when validate returns true; both lists are appended
					// to without clearing, so validating twice on one instance repeats entries.
					this.documentParametersToSelect.addAll(printSystemParameterRefConfigurationValidator.getMomsParameterNames());					
					this.parameterNamesOfRequestedParameters.addAll(printSystemParameterRefConfigurationValidator.getRuntimeParameterNames());
				}				
				
				// check if each configured mandatory print system parameter is referenced by this PrintSystemParameterRefConfiguration				
				printSystemParameterRefConfigurationValidator.checkMandatoryPrintSystemParametersOfPrintType(
					this.printConfiguration, printSystemParameterRefConfiguration, 
					this.nodeResolver, this.invalidConfigurationInfos, this.parentInfo, printerQueueId, _printingParameterValidator);
			}
			else 
			{
				// A missing default id is an error with an empty message argument, located at the
				// default printer queue attribute.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(Messages.getString("PrintCollectFileExtensionValidator.notSetPrinterQueueIdDefault"), ""),
					nodeResolver.resolveElement(_element, ATTR_DEFAULT_PRINTERQUEUE), ATTR_DEFAULT_PRINTERQUEUE, true));
			}		
			
			// request the runtime parameter holding the printer queue, if it is used instead of the default printer queue
			String rtParameterQueueName = this.printConfiguration.getParameterOfPrinterQueue();
			// The runtime parameter is requested only when the default queue is not used and the
			// name has non-blank content; "  queueParam " is added as "queueParam". This step runs
			// even when the default id was missing.
			if (rtParameterQueueName != null && rtParameterQueueName.trim().length() > 0 && !this.printConfiguration.getUseDefaultPrinterQueue())
				parameterNamesOfRequestedParameters.add(rtParameterQueueName.trim());
		}
		catch (Exception e) 
		{	
			// Any exception, including a runtime one from the calls above, becomes a single error
			// on the PrintConfiguration element; entries added before it remain.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
				MessageFormat.format(Messages.getString("PrintCollectFileExtensionValidator.notPossibleToExecuteTheValidation"), e.toString()),
				nodeResolver.resolveElement(_element, "PrintConfiguration")));
		}   		
	}
	
	/**
	 * Returns the unmarshalled configuration, or null when validation never got that far.
	 */
	public Serializable getConfigurationObject()
	{
		return printConfiguration;
	}
	
	/**
	 * Filled during validation and handed out by reference, so callers see and can change this
	 * same list.
	 */
	private List<String> parameterNamesOfRequestedParameters = new ArrayList<String>();	
	
	@Override
	public List<String> getParameterNamesOfRequestedParameters(final int _eventType)
	{		
		// The entry is added for every event type; the contains check keeps repeated calls from
		// adding it twice.
		if (!parameterNamesOfRequestedParameters.contains("currentCollectFileEntity"))
			parameterNamesOfRequestedParameters.add("currentCollectFileEntity");
		
		return parameterNamesOfRequestedParameters;
	}
	
	@Override	
	public List<String> getResourceNamesOfRequestedResources(final int _eventType)
	{		
		return null;
	}
	
	/**
	 * These four flag and event getters read printConfiguration directly and therefore need a
	 * successful unmarshal beforehand.
	 */
	@Override
	public boolean canRunParallel() 
	{
		return this.printConfiguration.getPrintRePrintCol_CanRunParallel();
	}

	@Override
	public boolean executeInNewPass() 
	{
		return this.printConfiguration.getPrintRePrintCol_ExecuteInNewPass();
	}
	
	@Override
	public boolean executeNextExtensionInNewPass() 
	{
		return this.printConfiguration.getPrintRePrintCol_ExecuteNextExtensionInNewPass();
	}
		
	@Override
	public int[] getEventsToCall()
	{
		return this.printConfiguration.getPrintRePrintCol_EventsToCall();			
	}
	
	/**
	 * Always <code>null</code>.
	 *  
	 *  @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupNames()
	 */
	@Override
	public List<String> getGroupNames() 
	{
		return null;
	}
	
	/**
	 * Always <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupNamesForGroupStartEvents()
	 */
	@Override
	public Collection<String> getGroupNamesForGroupStartEvents() 
	{
		return null;
	}
	
	/**
	 * Always <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupNamesForGroupEndEvents()
	 */
	@Override
	public Collection<String> getGroupNamesForGroupEndEvents() 
	{
		return null;
	}
	@Override
	public List<String> getCollectFileParametersToUpdate(final int eventType) 
	{
		return null;
	}
	@Override
	public List<String> getStackRunParametersToUpdate(final int eventType)
	{
		return null;
	}
	
	/**
	 * Parameter names taken from the print system parameter reference validator after a successful
	 * validate; returned by reference like the requested parameter list.
	 */
	private List<String> documentParametersToSelect = new ArrayList<String>();

	@Override
	public List<String> getDocumentParametersToSelect() 
	{
		return this.documentParametersToSelect;
	}
}
