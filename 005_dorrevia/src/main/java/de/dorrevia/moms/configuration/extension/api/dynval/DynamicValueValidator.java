package de.dorrevia.moms.configuration.extension.api.dynval;

import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class validates the XML configuration for dynamic values and performs a
 * test formatting.
 * 
 */
public class DynamicValueValidator implements ParameterValueResolver {
	
    /** The optional list of OMS parameters names that where used in the dynamic value. Values are only available after passing validate. */
    private List<String> momsParameterNames = new ArrayList<String>();
    
    /** The optional list of runtime parameter names that where used in the dynamic value. Values are only available after passing validate. */
    private List<String> runtimeParameterNames = new ArrayList<String>();
    
    /** The XML attribute name strings. */
    public static final String XML_ATTR_NAME_FORMAT = "format";

    /** The XML attribute name strings. */
    public static final String XML_ATTR_NAME_PARAMETER_NAME = "parameter-name";

    /** The XML attribute name strings. */
    public static final String XML_ATTR_NAME_PARAMETER_TYPE = "parameter-type";

    /** The XML attribute name strings. */
    public static final String XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE = "runtime-parameter-data-type";

    /** The XML parameter type string. */
    public static final String XML_ATTR_PARAMETER_TYPE_OMS = "M/OMS-Parameter";

    /** The XML parameter type string. */
    public static final String XML_ATTR_PARAMETER_TYPE_RUNTIME = "Runtime-Parameter";
    
    /** The "provide-empty-string" option (optional). */
    public static final String XML_ATTR_NAME_PROVIDE_EMPTY_STRING = "provide-empty-string";
	
	/** A test value generated according to the parameter data types. Only available after passing validate. */
	private String testValue;

    /**
     * Validates a given xml element representing a dynamic value against the rules defined
     * 
     * @param element
     *            The element for which the attached assembly value will be created.
     * @param invalidConfigurationInfos
     *            The collection of invalid configuration info objects, which contains the parsed result for the element.
     * @param nodeResolver
     *            The node resolver for the XML configuration tree.
     * @param parameterNodeName
     *            The name of the child element node, from which on the parameters are read.
     * @param parentInfo
     *            The parent info for invalid configuration objects, which is used as the location for errors, which
     *            occurred while parsing the assembly value.
     * @param elementWithNodeId
     *            The records or attribute element, which is used for getting the location for error info.
     * @param parameterValidator
     * 				The resolver for time format strings and parameter datatypes
     * @return The resulting assembly value object.
     */
    public DynamicValue validate(Element element,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, String parameterNodeName,
			String parentInfo, Element elementWithNodeId,
			ParameterValidator parameterValidator) {
    	// A missing format counts as an error with this overload.
    	return validate( element, invalidConfigurationInfos,
				nodeResolver, parameterNodeName,
				parentInfo, elementWithNodeId,
				parameterValidator, false);
    }
    
    /**
	 * Validates a given xml element representing a dynamic value against the
	 * rules defined
	 * 
	 * @param element
	 *            The element for which the attached assembly value will be
	 *            created.
	 * @param invalidConfigurationInfos
	 *            The collection of invalid configuration info objects, which
	 *            contains the parsed result for the element.
	 * @param nodeResolver
	 *            The node resolver for the XML configuration tree.
	 * @param parameterNodeName
	 *            The name of the child element node, from which on the
	 *            parameters are read.
	 * @param parentInfo
	 *            The parent info for invalid configuration objects, which is
	 *            used as the location for errors, which occurred while parsing
	 *            the assembly value.
	 * @param elementWithNodeId
	 *            The records or attribute element, which is used for getting
	 *            the location for error info.
	 * @param parameterValidator
	 * 				The resolver for time format strings and parameter datatypes
	 * @param nullFormatAllowed
	 * 				if true, then missing format string is valid
	 * @return The resulting assembly value object.
	 */
	public DynamicValue validate(Element element,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, String parameterNodeName,
			String parentInfo, Element elementWithNodeId,
			ParameterValidator parameterValidator, boolean nullFormatAllowed) {

		// The format is read from the "format" attribute.
		return validate(element, invalidConfigurationInfos, nodeResolver,
				XML_ATTR_NAME_FORMAT, parameterNodeName, parentInfo,
				elementWithNodeId, parameterValidator, nullFormatAllowed);
	}
    
    /**
	 * Validates a given xml element representing a dynamic value against the
	 * rules defined
	 * 
	 * @param element
	 *            The element for which the attached assembly value will be
	 *            created.
	 * @param invalidConfigurationInfos
	 *            The collection of invalid configuration info objects, which
	 *            contains the parsed result for the element.
	 * @param nodeResolver
	 *            The node resolver for the XML configuration tree.
	 * @param formatAttributeName
	 * 				the name of the format attribute
	 * @param parameterNodeName
	 *            The name of the child element node, from which on the
	 *            parameters are read.
	 * @param parentInfo
	 *            The parent info for invalid configuration objects, which is
	 *            used as the location for errors, which occurred while parsing
	 *            the assembly value.
	 * @param elementWithNodeId
	 *            The records or attribute element, which is used for getting
	 *            the location for error info.
	 * @param parameterValidator
	 * 				The resolver for time format strings and parameter datatypes
	 * @return The resulting assembly value object.
	 */
	public DynamicValue validate(Element element,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, String formatAttributeName,
			String parameterNodeName, String parentInfo,
			Element elementWithNodeId, ParameterValidator parameterValidator) {
		// A missing format counts as an error with this overload.
		return validate(element, invalidConfigurationInfos,
				nodeResolver, formatAttributeName,
				parameterNodeName, parentInfo,
				elementWithNodeId, parameterValidator, false);
	}
    
	/**
	 * Validates a given xml element representing a dynamic value against the
	 * rules defined
	 * 
	 * @param element
	 *            The element for which the attached assembly value will be
	 *            created.
	 * @param invalidConfigurationInfos
	 *            The collection of invalid configuration info objects, which
	 *            contains the parsed result for the element.
	 * @param nodeResolver
	 *            The node resolver for the XML configuration tree.
	 * @param formatAttributeName
	 * 				the name of the format attribute
	 * @param parameterNodeName
	 *            The name of the child element node, from which on the
	 *            parameters are read.
	 * @param parentInfo
	 *            The parent info for invalid configuration objects, which is
	 *            used as the location for errors, which occurred while parsing
	 *            the assembly value.
	 * @param elementWithNodeId
	 *            The records or attribute element, which is used for getting
	 *            the location for error info.
	 * @param parameterValidator
	 * 				The resolver for time format strings and parameter datatypes
	 * @param nullFormatAllowed
	 * 				if true, then missing format string is valid
	 * @return The resulting assembly value object.
	 */
    public DynamicValue validate(Element element,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, String formatAttributeName,
			String parameterNodeName, String parentInfo,
			Element elementWithNodeId, ParameterValidator parameterValidator,
			boolean nullFormatAllowed) {
        // Errors are added to invalidConfigurationInfos. The result also records whether any of
        // them made the value unusable.
        DynamicValueValidationResult dynamicValueValidationResult = parseXml(element, invalidConfigurationInfos,
        		nodeResolver, formatAttributeName, parameterNodeName,
				parentInfo, elementWithNodeId, parameterValidator, nullFormatAllowed);

        // do test formatting when dynamic value is valid
		if(dynamicValueValidationResult.isValid && dynamicValueValidationResult.dynamicValue.getFormat()!=null){
			// This validator acts as the value resolver, so each parameter gets a sample value
			// chosen by its data type, for example 815 for Integer. A format such as "%d" bound to
			// a String parameter fails here, during validation.
			DynamicValueResolver dynamicValueResolver = new DynamicValueResolver(this);
			try {
				// testValue is only assigned on success. Otherwise it keeps whatever an earlier
				// validate call on this instance left there.
				testValue = dynamicValueResolver.resolveValue(dynamicValueValidationResult.dynamicValue);
			} catch (DynamicValueFormatterException e) {
				// The error is reported against the element itself, with no attribute name.
				registerInvalidConfiguration(MessageFormat.format(Messages.getString("DynamicValueValidator.formattingError"), 
						  									  (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())),
						  			 		 element,
						  			 		 nodeResolver,
						  			 		 invalidConfigurationInfos,
						  			 		 parentInfo,
						  			 		 elementWithNodeId,
						  			 		 null);
			}
			// The value is returned whether or not it is valid; callers must look at
			// invalidConfigurationInfos.
			return dynamicValueValidationResult.dynamicValue;
		}
		return dynamicValueValidationResult.dynamicValue;
    }
    
    /**
     * Gets the test value
     * @return Returns the test value.
     */
    public String getTestValue() {
    	// Null until a validate call on this instance has completed a test formatting.
    	return testValue;
    }
    
    /*
     * *******************************************************************************************
     * XML PARSING
     * *******************************************************************************************
     */
    private static class DynamicValueValidationResult {
    	/**
    	 * Always set by parseXml, even when the value is invalid.
    	 */
    	private DynamicValue dynamicValue;
    	/**
    	 * Every error registered in parseXml also clears this flag.
    	 */
    	private boolean isValid;
    }

    /**
     * Parses a given xml element representing a dynamic value against the rules defined
     * 
     * @param element
     * 
     * @param invalidConfigurationInfos
     * 
     * @param nodeResolver
     * 
     * @param formatAttributeName
     * 
     * @param parameterNodeName
     * 
     * @param parentInfo
     * 
     * @param elementWithNodeId
     * 
     * @param parameterValidator
     * 
     * @param nullFormatAllowed
     * 				If true, a missing format is valid and the parameters are not parsed
     * 
     * @return the dynamic value information with validation result
     */
    public DynamicValueValidationResult parseXml(Element element,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, String formatAttributeName,
			String parameterNodeName, String parentInfo,
			Element elementWithNodeId, ParameterValidator parameterValidator,
			boolean nullFormatAllowed) {
    	DynamicValueValidationResult dynamicValueValidationResult = new DynamicValueValidationResult();
    	// The result starts valid. Each error clears the flag, but parsing continues so that all
    	// errors are reported in one pass.
    	dynamicValueValidationResult.isValid = true;

    	// check format string exists
		String value = getElementAttribute(element, formatAttributeName);
        // A blank format counts as missing, because getElementAttribute returns null for
        // whitespace-only text.
        if (value == null && !nullFormatAllowed ) {
            registerInvalidConfiguration(Messages.getString("DynamicValueValidator.formatNotSet"),
                                         element,
                                         nodeResolver,
                                         invalidConfigurationInfos,
                                         parentInfo,
                                         elementWithNodeId,
                                         XML_ATTR_NAME_FORMAT);
            // The DynamicValue is still built with a null format so that the later checks can run.
            dynamicValueValidationResult.isValid = false;
        }
        
        DynamicValue dynamicValue;
        // Compared case-insensitively: absent or "legacy" gives LEGACY, "true" gives
        // PROVIDE_EMPTY_STRING, and any other text, such as "false", gives DISALLOW_EMPTY_STRING.
        String provideEmptyString = getElementAttribute(element, XML_ATTR_NAME_PROVIDE_EMPTY_STRING);
        if ( provideEmptyString == null || provideEmptyString.equalsIgnoreCase("legacy")) {
        	dynamicValue = new DynamicValue(value, DynamicValue.DynamicValueMode.LEGACY);
        } else {
	        if ( provideEmptyString.equalsIgnoreCase("true")) {
	        	dynamicValue = new DynamicValue(value, DynamicValue.DynamicValueMode.PROVIDE_EMPTY_STRING);
	        } else {
	        	dynamicValue = new DynamicValue(value, DynamicValue.DynamicValueMode.DISALLOW_EMPTY_STRING);
	        	// If nullFormatAllowed is false, this adds a second error on top of formatNotSet
	        	// for the same missing format.
	        	if ( value == null ) {
	        		 registerInvalidConfiguration(Messages.getString("DynamicValueValidator.emptyFormatNotAllowed"),
	                                              element,
	                                              nodeResolver,
	                                              invalidConfigurationInfos,
	                                              parentInfo,
	                                              elementWithNodeId,
	                                              DynamicValueValidator.XML_ATTR_NAME_FORMAT);
	        		 dynamicValueValidationResult.isValid = false;
	        	}
	        }
        }
        
        dynamicValueValidationResult.dynamicValue = dynamicValue;
    	// An allowed missing format skips the parameter elements entirely, so the result has no
    	// parameters.
    	if (value == null && nullFormatAllowed) {
    		return dynamicValueValidationResult;
    	}

        // check all parameters
        NodeList childNodes = element.getElementsByTagName(parameterNodeName);
        int n = childNodes.getLength();
        for (int i = 0; i < n; i++) {
            // getElementsByTagName returns only Element nodes.
            Element parameterElement = (Element) childNodes.item(i);

            // parameter name and type is needed in every case
            String parameterName = getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_NAME);
            // A missing name is reported, but the type is still checked so that both errors appear
            // for the same element.
            if(parameterName==null){
                registerInvalidConfigurationMissingAttribute(Messages.getString("DynamicValueValidator.parameterNameNotSet"),
                										     parameterElement,
                                                             nodeResolver,
                                                             invalidConfigurationInfos,
                                                             parentInfo,
                                                             elementWithNodeId,
                                                             XML_ATTR_NAME_PARAMETER_NAME);
            }
            ParameterType parameterType = null;
            // Reusing value is possible because the format has already been stored in
            // dynamicValue.
            value = getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE);
            // The type must equal "M/OMS-Parameter" or "Runtime-Parameter" exactly, case included.
            if (value == null) {
            	registerInvalidConfigurationMissingAttribute(Messages.getString("DynamicValueValidator.parameterTypeNotSet"),
					  		 							     parameterElement,
					  		 							     nodeResolver,
					  		 							     invalidConfigurationInfos,
					  		 							     parentInfo,
					  		 							     elementWithNodeId,
					  		 							     XML_ATTR_NAME_PARAMETER_TYPE);
            } else if (XML_ATTR_PARAMETER_TYPE_OMS.equals(value)) {
            	parameterType = ParameterType.OMS;
            } else if (XML_ATTR_PARAMETER_TYPE_RUNTIME.equals(value)) {
            	parameterType = ParameterType.RUNTIME;
            } else {
            	registerInvalidConfiguration(Messages.getString("DynamicValueValidator.invalidParameterType"),
  							 		 parameterElement,
  							 		 nodeResolver,
  							 		 invalidConfigurationInfos,
  							 		 parentInfo,
  							 		 elementWithNodeId,
  							 		 XML_ATTR_NAME_PARAMETER_TYPE);
            }
            
            // check name and type
            if (parameterName == null || parameterType == null) {
                // A dropped parameter shifts the following ones to lower argument positions. The
                // value is marked invalid, so no test formatting runs.
                dynamicValueValidationResult.isValid = false;
            	continue;
            }

            Class<?> dataType = null;
            if (parameterType.equals(ParameterType.OMS)) {
            	// Names are recorded before the existence check, so unknown names appear too. The
            	// lists accumulate over every validate call on this instance.
            	momsParameterNames.add(parameterName);

            	// find datatype in available OMS-Parameters
            	de.dorrevia.moms.configuration.model.Parameter modelParameter = parameterValidator.getParameter(parameterName);
                // dataType stays null for an unknown parameter, which marks the result invalid
                // below.
                if (modelParameter == null) {
                	registerInvalidConfiguration(MessageFormat.format(Messages.getString("DynamicValueValidator.momsParameterNotExists"), parameterName),
                								 parameterElement,
                								 nodeResolver,
                								 invalidConfigurationInfos,
                								 parentInfo,
                								 elementWithNodeId,
                								 XML_ATTR_NAME_PARAMETER_NAME);
                } else {
                	// found MOMS parameter -> determine datatype from it
                	dataType = modelParameter.getJavaType();
                }
            }else{
            	runtimeParameterNames.add(parameterName);
            	// Stack and extension runtime parameters take their type from the fixed table, and
            	// any data type attribute on them is ignored.
            	if(StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName)){
            		dataType = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
            	}else{
	                // runtime-parameter datatype is optional for stack-runtime parameter only
	                String dataTypeName = getElementAttribute(parameterElement, XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE);
	                if(dataTypeName!=null && dataTypeName.length()>=1){
	                	// A type name the model does not know gives null and is reported.
	                	dataType = de.dorrevia.moms.configuration.model.Parameter.getJavaType(dataTypeName);
	                	if(dataType==null){
	                        registerInvalidConfiguration(MessageFormat.format(Messages.getString("DynamicValueValidator.invalidRuntimeParameterType"), parameterName),
									                     parameterElement,
									                     nodeResolver,
									                     invalidConfigurationInfos,
									                     parentInfo,
									                     elementWithNodeId,
									                     XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE);
	                	}
	                }else{
	                    registerInvalidConfigurationMissingAttribute(MessageFormat.format(Messages.getString("DynamicValueValidator.runtimeParameterTypeNotSet"), parameterName),
                                    									 parameterElement,
                                    									 nodeResolver,
                                    									 invalidConfigurationInfos,
                                    									 parentInfo,
                                    									 elementWithNodeId,
                                    									 XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE);
	                }
            	}
            }
            // Only parameters with a resolved data type are added to the dynamic value.
            if(dataType!=null){
            	dynamicValue.addParameter(new Parameter(parameterName, parameterType, dataType));
            }else{
                dynamicValueValidationResult.isValid = false;
            }
        }
        return dynamicValueValidationResult;
    }

	/*
     * *******************************************************************************************
     * HELPERS
     * *******************************************************************************************
     */

    /**
	 * Reads a configuration value from an element node.
	 * 
	 * @param element The element from which the attribute is read.
	 * @param name The name of the value
	 * 
	 * @return The trimmed value as string, or null if missing or empty.
	 */
	public static String getElementAttribute(Element element, String name) {
	    // Values are trimmed, so " x " gives "x" and "  " gives null, the same as an absent
	    // attribute.
	    String result = null;
	    NamedNodeMap attributes = element.getAttributes();
	    Node node = attributes.getNamedItem(name);
	    if (node != null) {
	        String value = node.getNodeValue();
	        if (value != null) {
	            value = value.trim();
	        }
	        if (value != null && value.length() > 0) {
	            result = value;
	        }
	    }
	    return result;
	}
    
    /**
	 * Registers an invalid configuration to the collection. The node information is received from the node resolver for
	 * the specified element and the optional attribute name.
	 * 
	 * @param message The information text.
	 * @param element The element, for which the informations has been found.
	 * @param nodeResolver The node resolver.
	 * @param invalidConfigurationInfos The collection, in which the message will be registered.
	 * @param parentInfo The parent info object or null.
	 * @param elementWithNodeId The element, for which the node id will be get. Must be a parent of element.
	 * @param attributeName name of the XML attribute that is relevant for the error. Is optional, can be null.
	 */
	public static void registerInvalidConfiguration(String message,
			Element element, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			String parentInfo, Element elementWithNodeId, String attributeName) {
	    // Errors always use ERROR severity. A null attributeName points the location at the
	    // element itself.
	    InvalidConfigurationInfo invalidConfigurationInfo = new InvalidConfigurationInfo(
	    		parentInfo,
	    		InvalidConfigurationInfo.Severity.ERROR,
	    		message,
	    		nodeResolver.resolveElement(element, attributeName, elementWithNodeId));
	    invalidConfigurationInfos.add(invalidConfigurationInfo);
	}
	
	/**
	 * Creates invalid configuration info for a missing attribute of element
	 * 
	 * @param message The information text.
	 * @param element The element, for which the informations has been found.
	 * @param nodeResolver The node resolver.
	 * @param invalidConfigurationInfos The collection, in which the message will be registered.
	 * @param parentInfo The parent info object or null.
	 * @param elementWithNodeId The element, for which the node id will be get. Must be a parent of element.
	 * @param attributeName missing XML attribute
	 */
	public static void registerInvalidConfigurationMissingAttribute(String message,
			Element element, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			String parentInfo, Element elementWithNodeId, String attributeName) {
	    // In addition, this passes the attribute name and true to the info object.
	    InvalidConfigurationInfo invalidConfigurationInfo = new InvalidConfigurationInfo(
	    		parentInfo,
	    		InvalidConfigurationInfo.Severity.ERROR,
	    		message,
	    		nodeResolver.resolveElement(element, attributeName, elementWithNodeId),
	    		attributeName, true);
	    invalidConfigurationInfos.add(invalidConfigurationInfo);
	}

	/*
     * *******************************************************************************************
     * PUBLIC INTERFACE
     * *******************************************************************************************
     */
    
    /**
     * Get the list of OMS parameters names that where used in the dynamic value. Values are only available after passing validate.
     * @return the list of OMS parameter names.
     */
    public List<String> getMomsParameterNames(){
    	// This returns the live list, not a copy. It may contain duplicates when a name is used
    	// more than once.
    	return momsParameterNames;
    }

    /**
	 * Get the list of runtime parameters names that where used in the dynamic value. Values are only available after
	 * passing validate.
	 * 
	 * @return the list of runtime parameter names.
	 */
    public List<String> getRuntimeParameterNames(){
    	// This returns the live list, not a copy. It may contain duplicates when a name is used
    	// more than once.
    	return runtimeParameterNames;
    }
    
	/*
     * *******************************************************************************************
     * ParameterValueResolver
     * *******************************************************************************************
     */
	/**
	 * Gets the value of a parameter. Needed for test formating.
	 * 
	 * @param parameter The parameter for which the data will be returned.
	 * @return The parameter value.
	 * @throws DynamicValueFormatterException 

	 */
	@Override
	public Object getValue(Parameter parameter) throws DynamicValueFormatterException {
		// Only the data type matters; the parameter name has no effect on the sample value.
		return DynamicValueValidator.getTestValue(parameter);
	}
	
	/**
	 * Generates a test value according to the parameter data type 
	 * @param parameter
	 * @return An instance of parameter content, depending on data type of parameter
	 * @throws DynamicValueFormatterException 
	 */
	public static Object getTestValue(Parameter parameter) throws DynamicValueFormatterException {
		// A class with no type name in the model leads to an exception with a null cause, which
		// validate reports as a formatting error.
		String dataType =  de.dorrevia.moms.configuration.model.Parameter.getType(parameter.getDataType());
		if (dataType == null) {
			throw new DynamicValueFormatterException("Data-type " + parameter.getDataType() + " of parameter " + parameter.getName() + " unknown.", null);
		}
		if ( dataType.equals("Boolean") ) {
			return Boolean.TRUE;
		}
		if ( dataType.equals("Float")) {
			return new Float(16.5);
		}
		if ( dataType.equals("Integer")) {
			return new Integer(815);
		}
		if ( dataType.equals("Long")) {
			return new Long(4711);
		}
		if ( dataType.equals("Character")) {
			// Character parameters get a String sample, so "%s" formats them.
			return "Example-String";
		}
		// Any other known type name gets the current date, so patterns such as "%tY" can be
		// tested.
		return new Date(); // "Date", "Date/Time"
	}
}
