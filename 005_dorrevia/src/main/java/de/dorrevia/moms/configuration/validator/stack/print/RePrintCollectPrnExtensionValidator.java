/*
 * Validates the XML configuration of a stack print extension that reprints collected files, then
 * gives the loaded PrintConfiguration to the stack runtime. validateConfiguration turns the
 * element into a PrintConfiguration and checks the use-default flag and the default printer queue.
 * It hands the system parameter references to PrintSystemParameterRefConfigurationValidator and
 * records each finding in a shared collection instead of throwing. configure wraps that run with
 * new helpers and throws once if an error was recorded. The runtime getters read
 * printConfiguration and the parameter lists filled during validation, so validation has to run
 * before them.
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


/**
 * Problems are collected as InvalidConfigurationInfo entries rather than thrown, so one validation
 * pass can report several of them; the fields keep the state of the most recent pass.
 */
public class RePrintCollectPrnExtensionValidator extends BasicPrintExtensionValidator implements StackExtensionConfigurationValidator
{
    /**
     * Attribute names passed to nodeResolver.resolveElement, so that a message points at the
     * attribute of the extension element it concerns.
     */
    private static String ATTR_USE_DEFAULT_PRINTERQUEUE = "use-default-printerqueue";
    private static String ATTR_DEFAULT_PRINTERQUEUE     = "printerQueueIdDefault";
	
	/**
	 * Label naming the extension and its stack, placed first in every recorded message; configure
	 * builds it from the class name, and validateConfiguration rebuilds it only when an extension
	 * configuration is given.
	 */
	private String parentInfo;

    /**
     * Filled by validateConfiguration from the XML element; the runtime getters below read it, so
     * they need a successful conversion first.
     */
    public PrintConfiguration printConfiguration;


    private NodeResolver nodeResolver;


    /**
     * The collection passed to the most recent validateConfiguration call; configure inspects it
     * afterwards to decide whether to throw.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;


    
    
    /**
     * Runs a standalone validation with a new empty list, no extension configuration and no
     * Configuration, so parentInfo keeps the value built here from the extension class name.
     * Because validateConfiguration stores that list in invalidConfigurationInfos, the check below
     * sees exactly the findings of this run and turns the recorded errors into a single
     * ConfigurationException.
     */
    public void configure(Element extensionConfigurationElement, ParameterValidator parameterValidator, Stack stack, Configuration configuration, String extensionClassName) throws ConfigurationException
    {
    	PrintingParameterValidator printingParameterValidator = new PrintingParameterValidatorImp(configuration, new ArrayList(), new NodeResolver());
    	
        NodeResolver nodeResolver = new NodeResolver();

        parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
        								  ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName),
        								  stack.getName());


        validateConfiguration(extensionConfigurationElement, nodeResolver, null, parameterValidator, printingParameterValidator, new ArrayList(), stack, null);

        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
            throw new ConfigurationException(MessageFormat.format(Messages.getString("RePrintCollectPrnExtensionValidator.throwConfigurationException") //$NON-NLS-1$
            						, parentInfo
            						, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    } // configure()
    
    

    /**
     * Validates in stages. A missing element or a failed conversion is recorded and ends the call;
     * after that the use-default flag is checked, and only when it is true and a queue id is set
     * are the queue and the parameter references checked.
     */
    @Override
    public void validateConfiguration(Element extensionConfigurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfig, ParameterValidator parameterValidator,
                                      PrintingParameterValidator printingParameterValidator,
    		                          Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
    		                          Stack stack,
    		                          Configuration configuration)
    {
       // Stored before any check, because every early return below has already written its finding
       // through this field.
       this.invalidConfigurationInfos = invalidConfigurationInfos;
       this.nodeResolver = nodeResolver;

       // Without an extension configuration, as in a call from configure, the earlier parentInfo
       // is kept.
       if (extensionConfig != null)
       {
           parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfig.getName(), stack.getName());
       }


       if(extensionConfigurationElement == null)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                                            InvalidConfigurationInfo.Severity.ERROR,
                                                                            MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()),
                                                                            nodeResolver.resolveNode(extensionConfig, null)));
            return;
        }

        try
        {
        	// getObjectFromDomElement from the base class yields the PrintConfiguration for the
        	// element or throws ConfigurationException; on failure an error is recorded at the
        	// PrintConfiguration element, the call returns, and printConfiguration keeps its
        	// previous value.
        	printConfiguration = getObjectFromDomElement(printConfiguration,
        		                                         extensionConfigurationElement,
        		                                         "PrintConfiguration");
        }
        catch(ConfigurationException ce)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                                            InvalidConfigurationInfo.Severity.ERROR,
                                                                            MessageFormat.format(Messages.getString("RePrintCollectPrnExtensionValidator.notPossibleToGetConfigObjectViaCastor"),
                                                                            					 ce.toString()),
                                                                            nodeResolver.resolveElement(extensionConfigurationElement, "PrintConfiguration")));
            return;
        }


        // Any exception raised in the checks below, whether from a validator or from reading the
        // model, is recorded as an error at the PrintConfiguration element instead of reaching the
        // caller.
        try
        {
            // begin handle use-default-printerqueue

        	Boolean useDefaultPrinterQueueFlag = printConfiguration.getUseDefaultPrinterQueue();

            // The flag is a Boolean with three states: unset is an error, true requires a default
            // queue id, and false only produces a warning.
            if ( useDefaultPrinterQueueFlag == null ) // ist nicht auf true oder false gesetzt?
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                   InvalidConfigurationInfo.Severity.ERROR,
                                                   MessageFormat.format(Messages.getString("RePrintCollectPrnExtensionValidator.notSetUseDefaultPrinterQueue"), ""), // hier gibt es keinen Identifier
                                                   nodeResolver.resolveElement(extensionConfigurationElement, ATTR_USE_DEFAULT_PRINTERQUEUE)));

            }
            else if ( useDefaultPrinterQueueFlag ) // ist auf true gesetzt?
            {
                String printerQueueIdDefault = printConfiguration.getPrinterQueueIdDefault();
                
                // An empty string counts as unset, the same as null.
                if ( printerQueueIdDefault == null || printerQueueIdDefault.equals("") )
                {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                       InvalidConfigurationInfo.Severity.ERROR,
                                                       MessageFormat.format(Messages.getString("RePrintCollectPrnExtensionValidator.notSetPrinterQueueIdDefault"), ""), // hier gibt es keinen Identifier
                                                       nodeResolver.resolveElement(extensionConfigurationElement, ATTR_DEFAULT_PRINTERQUEUE),
                                                       ATTR_DEFAULT_PRINTERQUEUE, true));
                }
                else
                {
                    // begin handle default-printerqueue
        			
        	    	PrintingParameterValidator.ValidationResultPrintingParameter validationResultPrintingParameter = printingParameterValidator.validatePrinterQueue(printerQueueIdDefault);
        	    	
        	    	// VALIDATION_OK and a missing queue id are handled by name; every other result
        	    	// is sorted by the prefix of its string form. For example, a result beginning
        	    	// with PT_ERROR gets the print-type message, while PQ_WARNING and PT_WARNING
        	    	// results are not reported.
        	    	switch (validationResultPrintingParameter)
        	    	{
        	    	case VALIDATION_OK:
        	    		break;

        	    	case PQ_ERROR_NOTEXIST_PQ_NAME_ID:
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                                                        MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.notExistPrinterQueueIdDefault"), printerQueueIdDefault),
                                                                                        nodeResolver.resolveElement(extensionConfigurationElement, ATTR_DEFAULT_PRINTERQUEUE)));        	    		
        	    		break;
        	    		
        	    	default:
        	    		// alle Fehler \"PQ_ERROR_\"
        	    		if (validationResultPrintingParameter.toString().startsWith("PQ_ERROR"))
        	    		{
                            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                               InvalidConfigurationInfo.Severity.ERROR,
                                                               MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueue"), printerQueueIdDefault, validationResultPrintingParameter),
                                                               nodeResolver.resolveElement(extensionConfigurationElement, ATTR_DEFAULT_PRINTERQUEUE)));
        	    		}

        	    		// alle Fehler \"PT_ERROR_\"
        	    		else if (validationResultPrintingParameter.toString().startsWith("PT_ERROR"))
        	    		{
                            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                               InvalidConfigurationInfo.Severity.ERROR,
                                                               MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorInReferencedDefaultPrinterQueueRefPrintType"), printerQueueIdDefault, validationResultPrintingParameter),
                                                               nodeResolver.resolveElement(extensionConfigurationElement, ATTR_DEFAULT_PRINTERQUEUE)));
        	    		}

        	    		// Warnings \"PQ_WARNING_\" und \"PT_WARNING_\"
        	    		else if (validationResultPrintingParameter.toString().startsWith("PQ_WARNING") ||
        	    				 validationResultPrintingParameter.toString().startsWith("PT_WARNING"))
        	    		{
        	    			// Warnings werden nicht gemeldet
        	    		}

        	    		// alle weiteren Ereignisse => Error => Unknown
        	    		else
        	    		{
                            // Results that match none of the prefixes are reported as unknown
                            // errors, so a result value not covered above is still surfaced.
                            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                               InvalidConfigurationInfo.Severity.ERROR,
                                                               MessageFormat.format(Messages.getString("PrintExtensionCommonValidator.errorUnknownInReferencedDefaultPrinterQueue"), printerQueueIdDefault, validationResultPrintingParameter),
                                                               nodeResolver.resolveElement(extensionConfigurationElement, ATTR_DEFAULT_PRINTERQUEUE)));        	    			
        	    		}
        	    	}
        	    	

        	    	// The reference checks run whatever the queue check returned, including after
        	    	// a queue error.
        	    	PrintSystemParameterRefConfigurationValidator parameterRefValidator = new PrintSystemParameterRefConfigurationValidator();

                	PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration =
                				printConfiguration.getPrintSystemParameterRefConfiguration();


                	// A missing PrintSystemParameterRef block skips the reference validation but
                	// not the mandatory-parameter check below, which then receives null.
                	if (printSystemParameterRefConfiguration != null)
                	{

                		if (parameterRefValidator.validate(printSystemParameterRefConfiguration,
                								 nodeResolver, 
                								 invalidConfigurationInfos,
                								 printerQueueIdDefault,
                								 printingParameterValidator,
                				                 parameterValidator,
                								 configuration,
                								 parentInfo))
                		{
							// Only a successful reference validation contributes names; addAll
							// appends, so names from an earlier call on the same instance remain
							// and duplicates can occur.
							this.documentParametersToSelect.addAll(parameterRefValidator.getMomsParameterNames());
		
							this.parameterNamesOfRequestedParameters.addAll(parameterRefValidator.getRuntimeParameterNames());
                		}
                	}

                	// Prüfung, ob alle System-Parameter, die der gewählte PrintTyp benötigt,
                	// auch in der PrintSystemParameterRef vorhanden sind
                	
                	parameterRefValidator.checkMandatoryPrintSystemParametersOfPrintType(printConfiguration,
                														printSystemParameterRefConfiguration,
																		nodeResolver, 
																		invalidConfigurationInfos,
																		parentInfo,
																		printerQueueIdDefault,
																		printingParameterValidator);

                    // end handle default-printerqueue
                }
            }
            else // ist auf false gesetzt? => Warning
            {
                // Not using a default queue is allowed, but it is reported as a warning at the
                // printerQueueIdDefault attribute.
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                   InvalidConfigurationInfo.Severity.WARNING,
                                                   MessageFormat.format(Messages.getString("RePrintCollectPrnExtensionValidator.flagUsePrinterQueueIdDefaultIsFalse"), ""), // hier gibt es keinen Identifier
                                                   nodeResolver.resolveElement(extensionConfigurationElement, ATTR_DEFAULT_PRINTERQUEUE)));
            }

            // end handle use-default-printerqueue

        }
        catch(Exception e)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                                            InvalidConfigurationInfo.Severity.ERROR,
                                                                            MessageFormat.format(Messages.getString("RePrintCollectPrnExtensionValidator.notPossibleToExecuteTheValidation"),
                                                                            					 e.toString()),
                                                                            nodeResolver.resolveElement(extensionConfigurationElement, "PrintConfiguration")));
            return;
        }
    }
    
    
    /**
     * Returns the object loaded during validation; it stays null until a conversion has succeeded.
     */
    public Serializable getConfigurationObject()
    {
        return printConfiguration;
    }
    
    
    /**
     * Runtime parameter names collected from successful reference validations; the getter below
     * also adds currentCollectFileEntity.
     */
    private List<String> parameterNamesOfRequestedParameters = new ArrayList<>();
    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventType)
    {
    	// The contains check keeps currentCollectFileEntity to a single entry across repeated
    	// calls. eventType is not used, and the live list is returned, so callers see later
    	// additions.
    	if (!parameterNamesOfRequestedParameters.contains("currentCollectFileEntity"))
    	{
    		parameterNamesOfRequestedParameters.add("currentCollectFileEntity");
    	}
    	return parameterNamesOfRequestedParameters;
    }

	@Override
	public List<String> getResourceNamesOfRequestedResources(int eventType)
	{
		// No resources are requested; the result is null, not an empty list.
		return null;
	}

    
    /**
     * This getter and the three after it pass through settings of the loaded PrintConfiguration,
     * so printConfiguration must already be set.
     */
    @Override
    public boolean canRunParallel()
    {
        return printConfiguration.getPrintRePrintCol_CanRunParallel();
    }


    @Override
    public boolean executeInNewPass()
    {
        return printConfiguration.getPrintRePrintCol_ExecuteInNewPass();
    }

    @Override
    public boolean executeNextExtensionInNewPass()
    {
        return printConfiguration.getPrintRePrintCol_ExecuteNextExtensionInNewPass();
    }


    @Override
    public int[] getEventsToCall()
    {
        return printConfiguration.getPrintRePrintCol_EventsToCall();
    }


    @Override
    public List<String> getGroupNames()
    {
        // No group names are used by this extension; this method and the two group-event queries
        // below return null.
        return null;
    }

	@Override
	public Collection<String> getGroupNamesForGroupStartEvents()
	{
		return null;
	}

	@Override
	public Collection<String> getGroupNamesForGroupEndEvents()
	{
		return null;
	}

    /**
     * Document parameter names from successful reference validations, returned as the live list.
     */
    private List<String> documentParametersToSelect = new ArrayList<>();
	@Override
	public List<String> getDocumentParametersToSelect()
	{
		return documentParametersToSelect;
	}
}
