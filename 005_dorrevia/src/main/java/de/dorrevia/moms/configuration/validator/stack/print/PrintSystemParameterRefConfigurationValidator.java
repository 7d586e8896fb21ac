/*
 * Checks how print system parameters are mapped to configuration parameters for one printer queue,
 * and whether the print type of that queue has mandatory print system parameters that no mapping
 * covers. validate walks the mapping entries and stops at the first one that fails. While it runs,
 * it collects the names of M/OMS and runtime parameters into two lists, which callers read through
 * the getters afterwards. checkMandatoryPrintSystemParametersOfPrintType works on its own and does
 * not touch those lists. All problems go into the collection the caller passes in, tagged with
 * parentInfo and the node location from the NodeResolver.
 */
package de.dorrevia.moms.configuration.validator.stack.print;

import de.dorrevia.moms.configuration.extension.stack.print.model.PrintSystemParameterRef;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintSystemParameterRefConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.model.printer.PrintSystemParameter;
import de.dorrevia.moms.configuration.model.printer.PrintType;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PrintSystemParameterRefConfigurationValidator {
	
	
    /**
     * These attribute names are passed to the NodeResolver so that each message points at the
     * offending XML attribute of the mapping entry.
     */
    private static final String XML_ATTR_PRINT_SYSTEM_PARAMETER_NAME = "printSystemParameterName";
    private static final String XML_ATTR_PRINT_PARAMETER_NAME = "parameter-name";
    private static final String XML_ATTR_PRINT_PARAMETER_TYPE = "parameter-type";
	   
    /**
     * Filled only by validate, as MOMS mappings pass their checks, and never cleared, so calling
     * validate again on the same instance adds to the names from earlier calls.
     */
    private List<String> momsParameterNames = new ArrayList<String>();
    /**
     * Holds runtime parameter names, gathered and kept under the same rules as the M/OMS list.
     */
    private List<String> runtimeParameterNames = new ArrayList<String>();
    
    public boolean validate(PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration,
                    NodeResolver nodeResolver,
                    Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
					String queueName, PrintingParameterValidator printingParameterValidator, ParameterValidator parameterValidator,
					Configuration configuration, String parentInfo){
    	
        // A null or empty mapping list counts as valid and records no names.
        if (printSystemParameterRefConfiguration.getPrintSystemParameterRefs() == null ||
                printSystemParameterRefConfiguration.getPrintSystemParameterRefs().size() < 1)
                return true;
    	
        // With a null queue name the print type is null, and validatePrintSystemParameterRef then
        // skips the check that each name exists in the print type.
        PrintType printType = queueName == null ? null : printingParameterValidator.getPrintTypeByPrinterQueueId(queueName);
        
        for (PrintSystemParameterRef printSystemParameterRef : printSystemParameterRefConfiguration.getPrintSystemParameterRefs()) {
            // The first failing entry ends the loop. Names from entries before it stay in the
            // lists. For example, with entries A (valid MOMS) then B (blank name), A is recorded,
            // B gets an error and false is returned.
            if (!validatePrintSystemParameterRef(printSystemParameterRef, nodeResolver, invalidConfigurationInfos, printType, parentInfo, parameterValidator))
                return false;
        }

	    return true;
    }
    
    /**
     * parentNode is only used as the error location when the mapping configuration itself is null.
     */
    public void checkMandatoryPrintSystemParametersOfPrintType(Node parentNode, PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration,
		NodeResolver nodeResolver,
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo, 
		String queueName, PrintingParameterValidator printingParameterValidator)
    {
        PrintType printType = queueName == null ? null : printingParameterValidator.getPrintTypeByPrinterQueueId(queueName);
        if (printType == null || printType.getPrintSystemParameters() == null)
        	return;
        for (PrintSystemParameter printSystemParameter :printType.getPrintSystemParameters())
        {
        	// A print system parameter counts as mandatory only if it has a name, is not marked
        	// optional and has no default value.
        	if (printSystemParameter.getName() != null && printSystemParameter.isOptional() != true && printSystemParameter.getDefaultValue() == null)
        	{ 
	        	boolean found =  false;
	        	// With no mapping configuration or no mapping list, found stays false, so every
	        	// mandatory parameter of the print type is reported.
	        	if (printSystemParameterRefConfiguration != null && printSystemParameterRefConfiguration.getPrintSystemParameterRefs() != null)
		        	for (PrintSystemParameterRef printSystemParameterRef : printSystemParameterRefConfiguration.getPrintSystemParameterRefs()) 
		        	{
		        		// Names are compared exactly, so a mapping that differs only in case does
		        		// not cover the parameter.
		        		if (printSystemParameter.getName().equals(printSystemParameterRef.getPrintSystemParameterName()))
		        		{
		        			found = true;
		        			break;
		        		}
		        	}
		        if (found == false)
		        {
		        	invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("PrintSystemParameterRefConfigurationValidator.printSystemParameterOfPrintTypeNotFound"),printSystemParameter.getName(), printType.getNameId()),
							nodeResolver.resolveNode((printSystemParameterRefConfiguration == null ? parentNode : printSystemParameterRefConfiguration), null)));		        	
		        }
        	}
        }
	    return;
    }

    private boolean validatePrintSystemParameterRef(PrintSystemParameterRef printSystemParameterRef,
			NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, PrintType printType, String parentInfo, ParameterValidator parameterValidator) {

		// A name that is null or only whitespace is an error and ends the check of this entry.
		if (printSystemParameterRef.getPrintSystemParameterName() == null || printSystemParameterRef.getPrintSystemParameterName().trim().length() < 1) {
			
			invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("PrintSystemParameterRefConfigurationValidator.printSystemParameterNameNotSet"),
					nodeResolver.resolveNode(printSystemParameterRef, PrintSystemParameterRefConfigurationValidator.XML_ATTR_PRINT_SYSTEM_PARAMETER_NAME)));
			return false;
		}
		else {
			// A name the print type does not define only gives a warning; the rest of the entry is
			// still checked.
			if (printType != null && printType.getPrintSystemParameterByName(printSystemParameterRef.getPrintSystemParameterName()) == null) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.WARNING,
						MessageFormat.format(Messages.getString("PrintSystemParameterRefConfigurationValidator.printSystemParameterDoesNotExistInPrintType"), printSystemParameterRef.getPrintSystemParameterName(), printType.getNameId() ),
						nodeResolver.resolveNode(printSystemParameterRef, PrintSystemParameterRefConfigurationValidator.XML_ATTR_PRINT_SYSTEM_PARAMETER_NAME)));
			}

			// A parameter name is required for every parameter type, constants included.
			if (printSystemParameterRef.getParameterName() == null || printSystemParameterRef.getParameterName().trim().length() < 1) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("PrintSystemParameterRefConfigurationValidator.printParameterNameOrConstantValuleNotSet"),
							nodeResolver.resolveNode(printSystemParameterRef, PrintSystemParameterRefConfigurationValidator.XML_ATTR_PRINT_PARAMETER_NAME)));
					return false;
			}
			else {
				PrintSystemParameterRef.ParameterType parameterType = null;

				// The type text must match one of three exact strings. Null, another case or any
				// other text is an error.
				if ("M/OMS-Parameter".equals(printSystemParameterRef.getParameterType()))
					parameterType = PrintSystemParameterRef.ParameterType.MOMS; 
				else if ("Runtime-Parameter".equals(printSystemParameterRef.getParameterType()))
					parameterType = PrintSystemParameterRef.ParameterType.RUNTIME; 
				else if ("Constant-Parameter".equals(printSystemParameterRef.getParameterType()))
					parameterType = PrintSystemParameterRef.ParameterType.CONSTANT; 
				else {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("PrintSystemParameterRefConfigurationValidator.printParameterNameNotSetOrInvalid"),
							nodeResolver.resolveNode(printSystemParameterRef, PrintSystemParameterRefConfigurationValidator.XML_ATTR_PRINT_PARAMETER_TYPE)));
					return false;
				}

				// The resolved type is stored on the mapping entry itself, so valid entries are
				// changed as a side effect of validation.
				printSystemParameterRef.setParameterTypeE(parameterType);
				
				switch (parameterType) {
					// Constant values get no further check and are not added to either list.
					case CONSTANT:
						break;
							
					case MOMS:

						// Check if the parameter exists
						if (parameterValidator.getParameter(printSystemParameterRef.getParameterName()) == null)
						{
							invalidConfigurationInfos.add(new InvalidConfigurationInfo (parentInfo, InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("PrintSystemParameterRefConfigurationValidator.momsParameterNameNotExists"),printSystemParameterRef.getParameterName()),
									nodeResolver.resolveNode(printSystemParameterRef, PrintSystemParameterRefConfigurationValidator.XML_ATTR_PRINT_PARAMETER_NAME)));
							return false;

						}
						momsParameterNames.add(printSystemParameterRef.getParameterName());
						break;
					// Only RUNTIME can reach here, since the other types returned or broke above.
					// The existence of runtime names is not checked.
					default: // runtime parameter
						runtimeParameterNames.add(printSystemParameterRef.getParameterName());
				}
			}
		}
		return true;
	}

	/**
	 * The live list is returned, so a caller that changes it also changes what this validator
	 * holds.
	 */
	public List<String> getMomsParameterNames() {
		return momsParameterNames;
	}

	public List<String> getRuntimeParameterNames() {
		return runtimeParameterNames;
	}
  
}
