package de.dorrevia.moms.configuration.validator.stack.print;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintConfiguration;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintSystemParameterRefConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.printer.PrintType;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validates the print-document stack extension's configuration and then reports its event,
 * parameter and resource needs from the parsed PrintConfiguration. The getters below read
 * printConfiguration, so validateConfiguration must have parsed it before they are called.
 */
public class PrintDocumentExtensionValidator extends BasicPrintExtensionValidator implements  
												StackExtensionConfigurationValidator {

	private static String ATTR_PARAMETER_PRINTERQUEUE			= "parameter-of-printerQueue";
	private static String ATTR_USE_DEFAULT_PRINTERQUEUE			= "use-default-printerqueue";
	private static String ATTR_DEFAULT_PRINTERQUEUE				= "printerQueueIdDefault";	

	private static String ATTR_PRINTFILE_PREFIX					= "printFilePrefix";

	/**
	 * Prefix for every message, naming the extension and the stack. When validateConfiguration
	 * gets an ExtensionConfiguration, it overwrites the value set in configure.
	 */
	private String parentInfo;
	
	/**
	 * Null until validateConfiguration parses the element. Every getter below except the group
	 * getters and getMomsParametersToUpdate dereferences it.
	 */
	public PrintConfiguration printConfiguration;
	
	private NodeResolver nodeResolver;
	
	/**
	 * The list handed to the latest validateConfiguration call. Findings are appended to it, and
	 * configure reads it afterwards.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	
	
	/**
	 * Configures the Extension. May throw a ConfigurationException if Configuration fails.
	 * Usually gets the Configuration via Castor XML
	 * 
	 * @param _element	the extension XML Element taken from the XML Document with JAXP
	 * @param _stack	the stack to be configured
	 * 
	 * @throws ConfigurationException If configuration fails, e.g. because mandatory parameters are missing.
	 */
	public void configure(Element _element, ParameterValidator _parameterValidator, Stack  _stack, Configuration  _configuration, String _extensionClassName) throws ConfigurationException {
		PrintingParameterValidator printingParameterValidator = new PrintingParameterValidatorImp(_configuration, new ArrayList<InvalidConfigurationInfo>(), new NodeResolver());
		this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName());
		// The fresh list passed here becomes the invalidConfigurationInfos field, which the check
		// below reads. Findings that printingParameterValidator records go to its own list and are
		// not looked at here.
		validateConfiguration(_element, new NodeResolver(), null, _parameterValidator,printingParameterValidator, new ArrayList<InvalidConfigurationInfo>(), _stack, null );
		// Any ERROR entry turns into a ConfigurationException. WARNING entries alone let
		// configuration succeed.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
			throw new ConfigurationException(MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.throwConfigurationException"),
					parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
	}	
	
	
	
	@Override
	public void validateConfiguration(Element _element, NodeResolver _nodeResolver,
									  ExtensionConfiguration _extensionConfiguration,
									  ParameterValidator _parameterValidator,
									  PrintingParameterValidator _printingParameterValidator,
									  Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
									  Stack  _stack, Configuration configuration) {

		
		// Findings go to the caller's collection rather than a private one, so several validators
		// can report into one list.
		this.invalidConfigurationInfos = _invalidConfigurationInfos;
		this.nodeResolver	= _nodeResolver;
		Parameter helpParameter = null;		
		if (_extensionConfiguration != null)
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), _extensionConfiguration.getName(), _stack.getName());
			
	    // Without an element there is nothing to parse, so one error is recorded and no further
	    // check runs.
	    if (_element == null)
	    {
	    	invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()),
					nodeResolver.resolveNode(_extensionConfiguration, null)));
	    	return;
	    }
	    try
	    {
		    // A parse failure ends validation, because every later check reads printConfiguration.
		    this.printConfiguration = getObjectFromDomElement(this.printConfiguration, _element, "PrintConfiguration");
		
		}
		catch (ConfigurationException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.notPossibleToGetConfigObjectViaCastor"), e.toString()),
					nodeResolver.resolveElement(_element, "PrintConfiguration")));
			return;
		}
		
		// Any exception thrown by the checks below becomes a single ERROR entry. Entries added
		// before the exception are kept.
		try
		{
			// Set when no parameter supplies the printer queue. In that case
			// use-default-printerqueue must be true, otherwise the last branch reports an error.
			boolean defaultPrinterQueueIsNecessary = false;
			
			// check parameterOfPrinterQueue
			String parameterOfPrinterQueue = printConfiguration.getParameterOfPrinterQueue();
			if (parameterOfPrinterQueue == null || parameterOfPrinterQueue.equals(""))
			{
				defaultPrinterQueueIsNecessary = true;
			} else
			{
				// The named parameter must exist and may be neither KW_SPOOLER_ID nor a system
				// parameter. A parameter that is both gets two errors.
				helpParameter = _parameterValidator.getParameter(parameterOfPrinterQueue);
				if (helpParameter == null)
				{
					invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.invalidParameterNameDoesNotExist"), parameterOfPrinterQueue),
						nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_PARAMETER_PRINTERQUEUE)));
				} else
				{
					// checks for Parameter KW_SPOOLER_ID
					if (helpParameter.getName().equals("KW_SPOOLER_ID"))
						invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.kwSpoolerIdNotAllowed"),"KW_SPOOLER_ID"),
							nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_PARAMETER_PRINTERQUEUE)));
												
					// checks for System Parameter
					if (helpParameter.getSystem())				
						invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.parameterIsSystemParameter"),parameterOfPrinterQueue),
							nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_PARAMETER_PRINTERQUEUE)));										
				}
			}
			
			// check useDefaultPrinterQueue
			Boolean useDefaultPrinterQueue = printConfiguration.getUseDefaultPrinterQueue();
			// A missing flag is reported on its own. Because of the else-if chain, the "default
			// queue necessary" error is then not added as well.
			if (useDefaultPrinterQueue == null)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.notSetUseDefaultPrinterQueue"), parameterOfPrinterQueue),
						nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_USE_DEFAULT_PRINTERQUEUE)));
			else if (useDefaultPrinterQueue)
			{
				
				// get printerQueueIdDefault
				String printerQueueId = printConfiguration.getPrinterQueueIdDefault();
				// With the flag set, an empty or missing default queue id is an error, and no
				// queue or print-system checks follow.
				if (printerQueueId == null || printerQueueId.equals(""))
					invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.notSetPrinterQueueIdDefault"),""),
							nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_DEFAULT_PRINTERQUEUE)));
				else
				{
					PrintingParameterValidator.ValidationResultPrintingParameter validationResult = _printingParameterValidator.validatePrinterQueue(printerQueueId);					
					// PQ_ERROR_NOTEXIST_PQ_NAME_ID gets its own case for a specific message. Other
					// results are classified by name prefix: PQ_ERROR and PT_ERROR become errors,
					// PQ_WARNING and PT_WARNING add nothing but still run the file prefix check,
					// and any other result is an unknown error.
					switch(validationResult)
					{
						case VALIDATION_OK:										
									// check fileprefix
									checkFilePrefixInCaseOfPrintTypeEqCommand(_element, _printingParameterValidator, printerQueueId);
									break;
						case PQ_ERROR_NOTEXIST_PQ_NAME_ID:							
									invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
											MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.notExistPrinterQueueIdDefault"),printerQueueId),
											nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_DEFAULT_PRINTERQUEUE)));										
									break;
						default:									
									if (validationResult.toString().startsWith("PQ_ERROR"))
										invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
												MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueue"),
														printerQueueId, validationResult),
												nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_DEFAULT_PRINTERQUEUE)));
									else if (validationResult.toString().startsWith("PT_ERROR"))
										invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
												MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueueRefPrintType"),
														printerQueueId, validationResult),
												nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_DEFAULT_PRINTERQUEUE)));
									else if (validationResult.toString().startsWith("PQ_WARNING"))
									{
										checkFilePrefixInCaseOfPrintTypeEqCommand(_element, _printingParameterValidator, printerQueueId);										
									
									} else if (validationResult.toString().startsWith("PT_WARNING"))
									{
										checkFilePrefixInCaseOfPrintTypeEqCommand(_element, _printingParameterValidator, printerQueueId);										
									} else
										invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
												MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorUnknownInReferencedDefaultPrinterQueue"),
														printerQueueId, validationResult),
												nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_DEFAULT_PRINTERQUEUE)));																		
					} 	
				
					// Runs after the switch whatever the queue result was. A new validator is
					// created each time, so its name lists start empty.
					PrintSystemParameterRefConfigurationValidator printSystemParameterRefConfigurationValidator = new PrintSystemParameterRefConfigurationValidator();
			        PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration = printConfiguration.getPrintSystemParameterRefConfiguration();
        			
			        // Names are merged only when every reference passed. validate stops at the
			        // first bad reference, so partly collected names are dropped.
			        if (printSystemParameterRefConfiguration != null
		        	    && printSystemParameterRefConfigurationValidator.validate(printSystemParameterRefConfiguration ,
        	                nodeResolver, 
        	                invalidConfigurationInfos,
							printerQueueId, _printingParameterValidator, _parameterValidator, configuration, parentInfo))
        	        {
        	        	this.documentParametersToSelect.addAll(printSystemParameterRefConfigurationValidator.getMomsParameterNames());
        	        	this.parameterNamesOfRequestedParameters.addAll(printSystemParameterRefConfigurationValidator.getRuntimeParameterNames());		        	        		      
        	        }
			        
			        // Also runs when no reference configuration exists. Missing mandatory
			        // parameters are then reported against printConfiguration.
			        printSystemParameterRefConfigurationValidator.checkMandatoryPrintSystemParametersOfPrintType(printConfiguration, printSystemParameterRefConfiguration, nodeResolver, invalidConfigurationInfos, parentInfo, printerQueueId, _printingParameterValidator);
			        
				}
			}
			else if (defaultPrinterQueueIsNecessary)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.flagUsePrinterQueueIdDefaultIsFalseButNecessary"),""),
						nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_DEFAULT_PRINTERQUEUE)));

		}catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.notPossibleToExecuteTheValidation"), e.toString()),
					nodeResolver.resolveNode(printConfiguration, "PrintConfiguration")));
			return;
		}
	}
	
	

	/**
	 * Requires printFilePrefix when the queue's print type uses the printing way at index 1 of
	 * PrintType.VALID_PRINT_TYPES. Reordering that list changes which way triggers the check.
	 */
	private void checkFilePrefixInCaseOfPrintTypeEqCommand(Element _element,
			PrintingParameterValidator _printingParameterValidator, String _printerQueueId) {

		// check, if fileprefix exists
		if (_printingParameterValidator.getWayOfPrintingOfReferencedPrintTypeFromPrinterQueueId(_printerQueueId).equals(PrintType.VALID_PRINT_TYPES.get(1)))
		{
			String printFilePrefix = printConfiguration.getPrintFilePrefix();
			if (printFilePrefix == null || printFilePrefix.equals(""))
				invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("PrintDocumentExtensionValidator.notSetPrintFilePrefix"),
							_printerQueueId, _printingParameterValidator.getWayOfPrintingOfReferencedPrintTypeFromPrinterQueueId(_printerQueueId)),
					nodeResolver.resolveNode(printConfiguration, PrintDocumentExtensionValidator.ATTR_PRINTFILE_PREFIX)));
		}
	}
	
	
	
	/**
	 * Returns the Configuration Object obtained with castor XML by calling configure().
	 * Returns "null" if no Castor Configuration object is available.
	 */
	public Serializable getConfigurationObject(){
		return this.printConfiguration;
	}		
	

	
	/**
	 * Filled with M/OMS parameter names from print-system references during validation and
	 * extended by getDocumentParametersToSelect.
	 */
	private List<String> documentParametersToSelect = new ArrayList<String>();
	
	/**
	 * Returns the parameter names (String) of document parameters to select (to prefetch)
	 * before the given event is called.
	 * 
	 * @return If no parameters are requested, the result may be null
	 */
	@Override
	public List<String> getDocumentParametersToSelect (){
		// The queue parameter is appended once and the same list instance is returned
		// each time, so repeated calls do not append it again.
		if (printConfiguration.getParameterOfPrinterQueue() != null &&
			!printConfiguration.getParameterOfPrinterQueue().equalsIgnoreCase("") &&
			!documentParametersToSelect.contains(printConfiguration.getParameterOfPrinterQueue()))		
			documentParametersToSelect.add(printConfiguration.getParameterOfPrinterQueue());			
		return documentParametersToSelect;

	}

	
	/**
	 * If the extension requests to read document parameters, the wrapper given within 
	 * the event context (DocumentParameterAccess) may support parameter caching. 
	 * In this case the returned String array contains the parameter names, that the extension needs.
	 * If the extension does not want to get parameters from the parameter access cache (e.g:
	 * if the access is not supported) it can get the parameter anyway by 
	 * de.dorrevia.moms.genericDB.extension.api.documentdb.DeleteGenericDocumentContext.getDocumentParameter().
	 * 
	 * The valid document events are defined in DocumentEventTypes.
	 *  
	 * If the parameters are not requested, we might return an empty array or null.
	 * 
	 * @param _eventType	the type of document event, e.g DocumentEventType.ONCREATE
	 * 
	 * @return The parameter names requested for. Maybe null or an empty array.
	 */
	private List<String> parameterNamesOfRequestedParameters = new ArrayList<String> ();
	/**
	 * Ignores the event type: every event gets the runtime parameter names collected during
	 * validation.
	 */
	@Override
	public List<String> getParameterNamesOfRequestedParameters (int _eventType) {
				
		return this.parameterNamesOfRequestedParameters;
	}
	



	/**
	 * If the extension requests to read document resources, the wrapper given within 
	 * the event context (DocumentResourceAccess) may support parameter caching. 
	 * In this case the returned String array contains the resource names, that the extension needs.
	 * It is suggestet that this method is called when configuring the extension..
	 * If the extension does not want to get resources from the resource access cache (e.g:
	 * if the access is not supported) it can get the resource anyway by 
	 * de.dorrevia.moms.genericDB.extension.api.documentdb.GenericDocumentContext.getDocumentResource().
	 * 
	 * The valid document events are defined in DocumentEventTypes.
	 *  
	 * If the parameters are not requested, we might return an empty array or null.
	 * 
	 * The valid document events are defined in DocumentEventTypes.
	 * Currently no group events are available (the _eventType parameter will have
	 * one of the DocumentEventType.xxx values!)
	 * 
	 * @param _eventType	the type of document event, e.g DocumentEventType.ONCREATE
	 * 
	 * @return The resource names requested for. Maybe null or an empty array.
	 */
	@Override
	public List<String> getResourceNamesOfRequestedResources(int _eventType) {
		List<String> returnList = new ArrayList<String> ();
		
		// One entry is added per matching occurrence, so duplicate event numbers repeat the
		// resource name. Example: events {1, 2, 2} with _eventType 2 gives two copies; _eventType
		// 3 gives null.
		for (int i = 0; i< this.printConfiguration.getPrintDoc_EventsToCall().length;i++)
		{
			int loopEventType = this.printConfiguration.getPrintDoc_EventsToCall()[i];
			if (loopEventType == _eventType)
			{
				returnList.add(printConfiguration.getPrintDocResourceName());
			}
		}
		if (returnList.size() == 0)
			return null;
		else
			return returnList;
	}	
	

	/**
	 * Tells, whether the extension can be executed in parallel with other extensions.
	 * Within a single stackexecution, all events of the stack are handled by the same extension instance. 
	 *   
	 * @return true, if the extension can be executed in parallel with other extensions.
	 */
	@Override
	public boolean canRunParallel(){
		return this.printConfiguration.getPrintDoc_CanRunParallel();
	}

	
	/**
	 * Tells, whether the extension may be executed in a new pass.
	 * 
	 * @return If the extension can be executed, and the problem was not on site (Transient processing problem) returne true.
	 */	
	@Override
	public boolean executeInNewPass(){
		return printConfiguration.getPrintDoc_ExecuteInNewPass();
	}


	/**
	 * Tells, whether the next extension of the stack requires a new pass.
	 * If all extensions that are involved in a document stack are assigned to return true,
	 * the execution can be recoverd, if any unexpected error is returned by any stack.
	 * 
	 * @return If the next extension of the stack requires a new pass, return true.
	 */	
	@Override
	public boolean executeNextExtensionInNewPass(){
		// Uses the same configuration flag as executeInNewPass, so both answers always agree.
		return printConfiguration.getPrintDoc_ExecuteInNewPass();
	}

	
	/**
	 * Returns an array of all events, of which the extension wants to be called.
	 * 
	 * @return An array of all events, of which the extension wants to be called.
	 */
	@Override
	public int[] getEventsToCall(){
		return this.printConfiguration.getPrintDoc_EventsToCall();
	}	
	

	/**
	 * This extension handles no group events, so all three group getters return null.
	 */
	@Override
	public List<String> getGroupNames() {
		return null;
	}
	

	@Override
	public Collection<String> getGroupNamesForGroupStartEvents(){
		return null;
	}

	@Override
	public Collection<String> getGroupNamesForGroupEndEvents(){
		return null;
	}


	/**
	 * Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
	 */
	@Override
	public List<String> getMomsParametersToUpdate(int eventType) {
		// the spooler id is updated for event type 2 only
		if (eventType == 2)
			return Arrays.asList("KW_SPOOLER_ID");	
		else
			return null;
	}	

}
