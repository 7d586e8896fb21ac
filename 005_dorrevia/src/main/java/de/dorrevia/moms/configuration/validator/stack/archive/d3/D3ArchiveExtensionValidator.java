package de.dorrevia.moms.configuration.validator.stack.archive.d3;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.archive.d3.model.D3ArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used to validate a D3 archive extension deeply.
 */
public class D3ArchiveExtensionValidator implements StackExtensionConfigurationValidator {

	/**
	 * These attribute names are passed to resolveNode so each message points at the offending
	 * attribute.
	 */
	private static String ATTR_NAME_OF_PREFIX = "prefix_";
	private static String ATTR_NAME_OF_COPY_MODE = "copyMode";
	private static String ATTR_NAME_OF_CHARSET = "charset";
	private static String ATTR_NAME_OF_DO_IF_FILE_EXIST = "doIfFileExist";
	private static String ATTR_TYPE_OF_FILE = "typeOfFile";
	private static String ATTR_NAME_OF_RESOURCE = "nameOfResource";
	
	private String parentInfo;
	private D3ArchiveConfiguration d3ArchiveConfiguration;
	private NodeResolver nodeResolver;
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

	/*
	 * Needed during validation:
	 * =========================
	 */
	// The ParameterValidator to use for some low-level-checks.
	private ParameterValidator parameterValidator;
	
	// temporary used variables of _BasicArchiveExtension during validateConfiguration-call.
	private CommonStackExtensionConfiguration commonStackExtensionConfiguration;
	private BasicArchiveConfiguration basicArchiveConfiguration = null;
	
	/*
	 * Generated here in this Class during validateConfiguration-call.
	 * =======================
	 */
	// Own list without any double entries. Stores all User-M/OMS-Parameters which this BasicArchiveAspect reads. 
	// Needed to implement the method: getDocumentParametersToSelect()
	private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();

	// Own list without any double entries. Stores all from the extension-context read RuntimeParameters.
	// Needed to implement the method: getParameterNamesOfRequestedParameters
	private List<String> listOfRequestedParameterNamesFromExtensionContext = new ArrayList<String>();

	// Stores the Parameters which are written to the ExtensionContext.
	// Needed to implement the method: List<String> getParametersNamesOfStoredParameters(int _eventType)
	private List<String> listOfStoredParameterNamesInExtensionContext = Arrays.asList("ArchiveDate", "RuntimeFilenameD3");
	
	// Stores all constant parameters. In MAREV it is all, which is stored inside the Parameter-Section of the aspect.
	// Can be later used to check, if a value of a selected M/OMS-Parameter inside the Aspects of the extension exists in the 
	// 		listOfKnownParametersAndThereConfiguredValues (to set a constant-flag).
	private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();

	// Castor-Setting
    private Unmarshaller unmarshaller = null;

	/**
	 * Validate the configuration element for this extension. On validation error the according methods are called
	 * to add an appropriate {@link InvalidConfigurationInfo} object to the validation list.
	 *
	 * @param _element the extension's configuration element.
	 * @param _parameterValidator the parameter validator to use to check all the stack's parameters.
	 * @param _stack the stack this extension runs in.
	 * @param _extensionClassName the extension's class name.
	 * @param _commonStackExtensionConfiguration this extension's common extension configuration.
	 *            These configurations contain data used by all extensions of the particular type.
	 * @throws ConfigurationException
	 *            at critical validation errors.
	 */
	public void configure(Element _element, ParameterValidator _parameterValidator, Stack _stack,
			String _extensionClassName, CommonStackExtensionConfiguration _commonStackExtensionConfiguration) throws ConfigurationException {
		
		// This is later replaced by the extension configuration's own name whenever
		// validateConfiguration receives a non-null one.
		this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), 
		 		new Object[] { ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName),  
		 		_stack.getName() });
		
		// Assigning this before setCommonStackExtensionConfigurations runs means the first
		// BasicArchiveExtension entry in that list is already counted as a duplicate. After that,
		// every validation stops with the multiple-configurations error.
		this.commonStackExtensionConfiguration = _commonStackExtensionConfiguration;
		
		// The fresh list passed here becomes the invalidConfigurationInfos field, which is what
		// the check below reads. With a null extension configuration, validateConfiguration keeps
		// the parentInfo built above.
		this.validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), _stack, null);
		
		// This throws only when the collected entries contain an error. The message lists those
		// errors after parentInfo.
		if(InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
			throw new ConfigurationException(MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.throwConfigurationException"), 
			  		new Object[] {parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)}));
	}
	
	/**
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#validateConfiguration
	 */
	public void validateConfiguration(Element _element, NodeResolver _nodeResolver, ExtensionConfiguration _extensionConfiguration, 
			ParameterValidator _parameterValidator, PrintingParameterValidator _printingParameterValidator, 
			Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, Stack _stack, Configuration configuration) {
		
		invalidConfigurationInfos = _invalidConfigurationInfos;
		nodeResolver = _nodeResolver;

		parameterValidator = _parameterValidator;
		
		// When an extension configuration is given, its configured name replaces the simple class
		// name in all messages.
		if(_extensionConfiguration != null)
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
					 		new Object[] { _extensionConfiguration.getName(),  
					 		_stack.getName() });
		
		// This check comes before the null-element check and returns at once. In that case no
		// attribute is checked, and any earlier d3ArchiveConfiguration is left in place.
		if(multipleCommonExtensionConfigurationsFound) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					null, 
					InvalidConfigurationInfo.Severity.ERROR,  
					MessageFormat.format(Messages.getString("AspectValidator.multipleCommonStackExtensionConfigurationsFound"), 
							new Object[] {"de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension"} ),
					nodeResolver.resolveNode(_extensionConfiguration, null)
					));
			return;
		}
		
		/* 1st step: A configuration element must be given
		 */
		if(_element == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"), 
							 new Object[] { 
							 	this.getClass().getName()
								}),
					nodeResolver.resolveNode(_extensionConfiguration, null)));
			return;
		}
		
		/*  2nd step: Get the specific Configurationobject for this Aspect
		 */
		try {
			// The first argument only fixes the type T. It is not filled; unmarshalling produces a
			// new object that replaces the field.
			d3ArchiveConfiguration = getObjectFromDomElement(d3ArchiveConfiguration, _element, "D3ArchiveConfiguration");
		} catch(Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.notPossibleToGetConfigObjectViaCastor"),
							new Object[] {e.toString() }),
					nodeResolver.resolveElement(_element, "D3ArchiveConfiguration")
					));
				// On failure, the field keeps whatever it held before. The getters below
				// dereference it, so they need one successful unmarshal first.
				return;
		}
	
		
		try {
			/*  3rd step: Check all encoded parameters of this aspect (default checking of the validator is insufficient, cause the existance of parameters
			 * 		of the commonaspects and/or modificationparameters must be checked.
			 * 		As second operation all used parameters are stored in specific arrays to avoid the overhead of looping afterwards again via all used
			 * 		aspects
			 */
			
			String str  = null;

			/*  
		     * ########################## COPY MODE #######################################################
			 */
			str = d3ArchiveConfiguration.getCopyMode();
			// A missing or empty copyMode defaults to "copy". The default is written back into the
			// configuration object and is not itself checked against VALID_VALUES_FOR_COPY_MODE.
			if((str == null) || str.equals("")) {
				d3ArchiveConfiguration.setCopyMode("copy");
			}
			else {
				if(!d3ArchiveConfiguration.VALID_VALUES_FOR_COPY_MODE.contains(str)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.invalidCopyMode"), 
									new Object[] {str, d3ArchiveConfiguration.VALID_VALUES_FOR_COPY_MODE.toString() }),
							nodeResolver.resolveNode(d3ArchiveConfiguration, ATTR_NAME_OF_COPY_MODE)
							));
				}
			}
			
		    /*  
		     * ########################## CHARSET #######################################################
		     */
			str = d3ArchiveConfiguration.getCharset();
			// A missing or empty charset defaults to "UTF-8", which is written back into the
			// configuration object.
			if((str == null) || str.equals("")) {
				d3ArchiveConfiguration.setCharset("UTF-8");
			}
			else {
				// Charset.isSupported throws IllegalCharsetNameException for a syntactically
				// illegal name. Such a name is reported as an invalid charset.
				if(!BasicArchiveValidator.isSupportedCharset(str)) {
					// availableCharsets is a sorted map, so the allowed names appear in the
					// message in sorted order.
					String validCharsets = concatenateArrayToOneString(Charset.availableCharsets().keySet().toArray(new String[Charset.availableCharsets().size()]), ", ", false);
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.invalidCharset"), 
									new Object[] {str, validCharsets }),
							nodeResolver.resolveNode(d3ArchiveConfiguration, ATTR_NAME_OF_CHARSET)
							));
				}
			}
			
			/*  
		     * ########################## NAME OF RESOURCE #######################################################
		     */
			str = d3ArchiveConfiguration.getNameOfResource();
			// nameOfResource has no default. When it is missing or empty, an error is recorded and
			// the remaining checks still run.
			if((str == null) || str.equals("")) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.notSetNameOfResource"), 
								new Object[] {""}),
						nodeResolver.resolveNode(d3ArchiveConfiguration, ATTR_NAME_OF_RESOURCE)
						));
			}
			
			/*  
		     * ########################## DO IF FILE EXIST #######################################################
		     */
			str = d3ArchiveConfiguration.getDoIfFileExist();
			// Unlike copyMode, doIfFileExist has no default, so an empty value is an error.
			if((str == null) || str.equals("")) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.notSetDoIfFileExist"), 
								new Object[] {""}),
						nodeResolver.resolveNode(d3ArchiveConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)
						));
			}
			else {
				if(!d3ArchiveConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST.contains(str)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.invalidDoIfFileExist"), 
									new Object[] {str}),
							nodeResolver.resolveNode(d3ArchiveConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)
							));
				}
			}
			
			/*  
		     * ########################## Type of file #######################################################
		     */
			str = d3ArchiveConfiguration.getTypeOfFile();
			// Only null defaults to "*". An empty string is kept as it is.
			if(str == null) {
				d3ArchiveConfiguration.setTypeOfFile("*");
			}
			
			// Get the CommonArchiveAspects from the common Stack-Configuration
			boolean commonArchiveAspectsExist = getCommonArchiveAspects(_extensionConfiguration);
			if(commonArchiveAspectsExist) {
				/*
				 * 4th Step: Validation of the Aspects of this Extension
				 */
				validateAllD3ArchiveAspects(_element);
			}
			
			// Get how this D3ArchiveExtension uses the resourcescopes
			d3ArchiveConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(_element));
		} catch(Exception e) {
				// Any unexpected runtime exception from the steps above becomes a single ERROR
				// entry, and validation of this extension ends.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.notPossibleToExecuteTheValidation"),
								new Object[] { e.toString() }),
						nodeResolver.resolveNode(d3ArchiveConfiguration, "D3ArchiveConfiguration")
						));
				return;
		}
		
		return;
	}
	

	
	/**
	 * Reads the common archive configuration from the common stack extension configuration.
	 * @param _extensionConfiguration 
	 * 
	 * @return boolean <br/>
	 * <b>true</b> the common archive configuration exists and could be read.
	 * <b>false</b> otherwise.
	 */
	private boolean getCommonArchiveAspects(ExtensionConfiguration _extensionConfiguration) {
		
		boolean commonPartExist = false;
		
		try {
			Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();
			if(commonStackExtensionConfigurationElement==null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("AspectValidator.errorNoCommonAspectsDefined"), 
								 new Object[] {""}),
						nodeResolver.resolveNode(_extensionConfiguration, null)
						));
				// This also returns false when the common element cannot be read. In that case
				// basicArchiveConfiguration keeps its previous value.
				commonPartExist = false;
			}
			else {
				/*
				 * Get CommonArchiveConfiguration
				 */
				basicArchiveConfiguration = getObjectFromDomElement(basicArchiveConfiguration, commonStackExtensionConfigurationElement, "BasicArchiveConfiguration");

				/* 
				 * Here we could do some checking steps, which were done in BasicArchiveValidator, but
				 * that must not be: Cause common archive aspects of squestional validators cannot be checked here.
				 * It is done at CommonStackValidator
				 */
				commonPartExist = true;
			}
		} catch(ConfigurationException e) {
			// The trace goes to stderr, and the failure is also recorded as an error entry. A null
			// message falls back to the exception's simple class name.
			e.printStackTrace();
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("D3ArchiveExtensionValidator.errorReadingConfiguration"),
							new Object[] {e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage() }),
							nodeResolver.resolveNode(_extensionConfiguration, null)
					));
		}

		return commonPartExist;
	}

	/**
	* Here only if there are aspects given the validation of all aspects (common + extensionrelated aspects is done.
	*/
	private void validateAllD3ArchiveAspects(Element _element) {

		
		// The error is raised only when both aspect lists are empty. An entry in either list is
		// enough to go on.
		if ((d3ArchiveConfiguration.getListOfBasicAspects().size() <= 0) && ( (d3ArchiveConfiguration.getListOfBasicAspectsDefault().size() <= 0))) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					 Messages.getString("D3ArchiveExtensionValidator.errorNoD3ArchiveAspectsDefined"),
					nodeResolver.resolveNode(d3ArchiveConfiguration, null)
					 ));
		}
		else {
			/*
			 * Start the validation of all aspects
			 */

			// Main invokation
			BasicArchiveValidator.validateAllAspects(basicArchiveConfiguration, _element, invalidConfigurationInfos, nodeResolver, parentInfo, parameterValidator, d3ArchiveConfiguration.MAP_OF_DATATYPE_LIST,
					 d3ArchiveConfiguration.getListOfBasicAspects(), d3ArchiveConfiguration.getListOfBasicAspectsDefault(), listOfRequestedMomsParameterNames, listOfDefinedConstParameterNames);
		}
	}
	
	/* ###################################	
	 * SPECIFIC AspectValidator METHODS 
	 * ###################################	
	 */
	
	/**
	 * Returns the configuration object which results from the configuration.
	 *
	 * @return the configuration object.
	 */
	public Serializable getConfigurationObject() {
		return d3ArchiveConfiguration;
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.ServerExtensionConfigurationValidator#getDocumentParametersToSelect
	 */
	public List<String> getDocumentParametersToSelect() {
		// This returns null instead of an empty list. A non-empty result is the live internal
		// list, not a copy.
		if (listOfRequestedMomsParameterNames.size() == 0)
			return null;
		else
			return listOfRequestedMomsParameterNames;
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getGroupChangeCausingSortParameterNames
	 */
	public List<String> getGroupChangeCausingSortParameterNames() {
		return null;
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getKeyNamesOfRequestedUserData
	 */
	public List<String> getKeyNamesOfRequestedUserData(int _eventType) {
		return null;
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getKeyNamesOfStoredUserData
	 */
	public List<String> getKeyNamesOfStoredUserData(int _eventType) {
		return null;
	}

	/**
	 * Here all from the ExtensionContext requested Runtime-Parameters
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getParameterNamesOfRequestedParameters
	 */
	public List<String> getParameterNamesOfRequestedParameters(int _eventType) {

		List<String> returnList = new ArrayList<String>();
		// A name is added once for each occurrence of the event in eventsToCall, so duplicate
		// event entries duplicate the names.
		for(int i=0; i < d3ArchiveConfiguration.getEventsToCall().length; i++) {
			final int loopEventType = d3ArchiveConfiguration.getEventsToCall()[i];
			if ((loopEventType == _eventType) && (listOfRequestedParameterNamesFromExtensionContext != null)) {
				returnList.addAll(listOfRequestedParameterNamesFromExtensionContext);
			}
    	}
    	// This returns null, not an empty list, when no configured event matches.
    	if (returnList.size() == 0) {
    		return null;
    	}
    	else
    		return returnList;
    }
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getParametersNamesOfStoredParameters
	 */
	public List<String> getParametersNamesOfStoredParameters(int _eventType) {
		// This is the same fixed-size Arrays.asList instance for every event type. Calling add or
		// remove on it throws UnsupportedOperationException.
		return listOfStoredParameterNamesInExtensionContext;
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getResourceNamesOfPersistentStoredResources
	 */
	public List<String> getResourceNamesOfPersistentStoredResources(int _eventType) {
		return null;
	}

	/**
	 *  Returns the Resourcename, which resource is needed during run-time of this Archiveextension
	 */
	public List<String> getResourceNamesOfRequestedResources(int _eventType) {
		
		// The name is added once per matching entry. For example, eventsToCall {1, 1} and event 1
		// give the resource name twice.
		List<String> returnList = new ArrayList<String>();
		for(int i=0; i < d3ArchiveConfiguration.getEventsToCall().length; i++) {
			final int loopEventType = d3ArchiveConfiguration.getEventsToCall()[i];
			if (loopEventType == _eventType) {
				returnList.add(d3ArchiveConfiguration.getNameOfResource());
			}
    	}
    	// This returns null when the event is not among eventsToCall.
    	if (returnList.size() == 0) {
    		return null;
    	}
    	else
    		return returnList;
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getResourceNamesOfTransientPutResources
	 */
	public List<String> getResourceNamesOfTransientPutResources(int _eventType) {
		return null;
	}

	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#canRunParallel
	 */
	public boolean canRunParallel() {
		// This and the following delegating getters throw a NullPointerException unless a
		// configuration has been unmarshalled first.
		return d3ArchiveConfiguration.getCanRunParallel();
	}
	
	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#executeInNewPass()
	 */
	public boolean executeInNewPass() {
		return d3ArchiveConfiguration.getExecuteInNewPass();
	}

	/** 
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#executeNextExtensionInNewPass()
	 */
	public boolean executeNextExtensionInNewPass() {
		return d3ArchiveConfiguration.getExecuteNextExtensionInNewPass();
	}
	
	/** 
	 * Which events has been defined for calling this extension to runtime
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getEventsToCall()
	 */
	public int[] getEventsToCall() {
		return d3ArchiveConfiguration.getEventsToCall();
	}
	
	/**
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#setURIResolver
	 */
	public void setURIResolver(URIResolver resolver) {
	}
	
	/**
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getGroupNames
	 */
	public List<String> getGroupNames() {
		return null;
	}

	/**
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getGroupNamesForGroupStartEvents
	 */
	public Collection<String> getGroupNamesForGroupStartEvents() {
		return null;
	}
	
	/**
	 * @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getGroupNamesForGroupEndEvents
	 */
	public Collection<String> getGroupNamesForGroupEndEvents() {
		return null;
	}

	/**
	* @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getMomsParametersToUpdate
	*/
	public List<String> getMomsParametersToUpdate(int eventType) {
		return null;
	}

	/**
	* @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getCollectFileParametersToUpdate
	*/
	public List<String> getCollectFileParametersToUpdate(int eventType) {
		return null;
	}

	/**
	* @see de.dorrevia.moms.configuration.validator.StackExtensionConfigurationValidator#getStackRunParametersToUpdate
	*/
	public List<String> getStackRunParametersToUpdate(int eventType) {
		return null;
	}

	public final void setName(String name) {
		// always empty
		// (required only for the group extensions)
	}

	public void setGroupName(String name) {
		// always empty
	}
	
	/**
	 * This flag is set only in setCommonStackExtensionConfigurations and is never reset. Once it
	 * is true, every later validateConfiguration call returns right after reporting the error.
	 */
	private boolean multipleCommonExtensionConfigurationsFound = false;

	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
		// Only the first entry with the BasicArchiveExtension class name is kept. Any further
		// match just sets the flag and does not replace the kept entry.
		for(CommonStackExtensionConfiguration commonStackExtensionConfiguration: commonStackExtensionConfigurations) {
			if(commonStackExtensionConfiguration.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension")) {
				if(this.commonStackExtensionConfiguration != null)
					multipleCommonExtensionConfigurationsFound = true;
				else
					this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
			}
		}
	}

	/**
	 * gets the configured common stack extension configuration.
	 * @return the common stack extension configuration configured for this stack extension.
	 */
	private Element getCommonStackExtensionConfiguration() throws ConfigurationException {
		// A null return is treated by the caller as "no common aspects defined".
		if(commonStackExtensionConfiguration == null)
			return null;
		return AnyNodeToElement.getElement(commonStackExtensionConfiguration.getExtensionConfiguration());
	}

	/**
	 * Get an instance of the Java Object Layer from the via Argument _element passed Configurationelement of this aspect.
	 * @param _requestedObject Javaobject which should be filled and returned
	 * @param _element The DOM Element this mehtod is analyzing
	 * @return Object Instance of Javaobject directly be casted to the calling Class and so the directly to the specific Class of the Object Layer.
	 * @throws ConfigurationException Thrown if case something went wrong during this method.
	 */
	@SuppressWarnings("unchecked")
	private final <T> T getObjectFromDomElement(T _requestedObject, Element _element, String _tagNameOfElement) throws ConfigurationException {

		T _localObjectFromDomElement = null;
		// This flag is always false, so the messages only end up in the thrown exceptions.
		boolean logToConsole = false;
		
		// getElementsByTagName searches all descendants at any depth, not only direct children,
		// and never the element itself. Exactly one match is required anywhere below _element:
		// zero or two or more matches throw.
		NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);
        int lengthOfNodeList = nodeList.getLength();
        
        
        if(lengthOfNodeList != 1) {
        	if(lengthOfNodeList == 0) {
        		String logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + ".";
        		if(logToConsole) System.err.println(logMsg);
        		throw new ConfigurationException(logMsg);
        	}
        	else {
        		String logMsg = "Element [" + _element.toString() + "] does contain too much ('"+ lengthOfNodeList + "') child elements, but it should contain only one child-element.";
        		if(logToConsole) System.err.println(logMsg);
        		throw new ConfigurationException(logMsg);
        	}
        }
        else
        	_element =  (Element)nodeList.item(0);
        
        // This catch also wraps the ConfigurationException thrown for a null result. The caller
        // then sees a message in the form "Error getting X from DOM element [...]. Error: ..."
        // with the inner exception as its cause.
        try {
	        Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);
	
        	// The cast to T is unchecked and erased, so a wrong Castor result type is not caught
        	// here. It surfaces as a ClassCastException at the caller's assignment. At the D3 call
        	// that exception is reported as notPossibleToGetConfigObjectViaCastor. At the
        	// common-configuration call it escapes the ConfigurationException catch and ends in
        	// validateConfiguration's generic catch.
        	_localObjectFromDomElement = (T)unmarshaller.unmarshal(_element);
			if(_localObjectFromDomElement == null) {
	    		String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
				if(logToConsole) System.err.println(logMsg);
	    	    throw new ConfigurationException(logMsg);
	    	}
        } catch (Exception e) {
        	String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: " + e.toString();
        	if(logToConsole) System.err.println(logMsg);
    	    throw new ConfigurationException(logMsg, e);
        }

		return _localObjectFromDomElement;
	}
	
	/**
	 * Initialize an Unmarshaller if theres not yet one present.
	 * 
	 * @param _element the Element of the extension or commonextension.
	 * @param _logToConsole <li><code><b>true</b></code> write log information to the console. 
	 * 						<li><code><b>false</b> otherwise</code>
	 * @return already present or new initialized Unmarshaller
	 */
	private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole) throws ConfigurationException {
		
		String logMsg = null;
		
        // The unmarshaller is created once per validator instance and cached. It is reused for
        // both the D3 and the BasicArchive configuration.
        if(unmarshaller == null) {
        	try {
				Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
				
				// Elements and attributes that the mapping does not know are skipped instead of
				// making unmarshalling fail.
				localUnmarshaller.setIgnoreExtraElements(true);
				localUnmarshaller.setIgnoreExtraAttributes(true);
				
				// The field is assigned only after both settings succeed, so an unconfigured
				// instance is never cached.
				unmarshaller =localUnmarshaller;
			} catch (Exception e) {
				logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
				if(_logToConsole) System.err.println(logMsg);
				throw new ConfigurationException(logMsg, e);
			}
        }
		return unmarshaller;
	}
	
	
	
	
	/** ###################################
	 * Debug-, Help- and Internal methods   
	 *  ###################################
	 */
	/**
	 * Can be used to get an Array concatenated into a string with a specific separator
	 * @param _stringArray The Input-Array which should be concatenated
	 * @param _separator The Separator which should be used to separate the different parts of the Array
	 * @param _surroundValuesWithSingleQuote <li><code><b>true</b></code> clamps all elements of the array inside a single quote.
	 * 										  <li><code><b>false</b></code> otherwise
	 * 
	 * @return String concatenated array with separator 
	 */
	private String concatenateArrayToOneString(String[] _stringArray, String _separator, boolean _surroundValuesWithSingleQuote) {
		
		StringBuffer stringBuffer = new StringBuffer( );
		for(int i=0; i < _stringArray.length; i++) {
			if(_surroundValuesWithSingleQuote) {
				String singleQuote = "\'";
				stringBuffer.append(singleQuote + _stringArray[i] + singleQuote);
			}
			else
				stringBuffer.append(_stringArray[i]);
			// The separator goes only between items. For example, {"a","b","c"} with ", " gives
			// "a, b, c", and with quoting gives "'a', 'b', 'c'". An empty array gives "".
			if(! ( (i+1) == _stringArray.length) )
				stringBuffer.append(_separator);
		}
		return stringBuffer.toString();		
	}

	private void printLists() {

		/**
		 * For Tests only. Just loos, print and compare the different list, which the Validator has collected together from the Configurationfile of this Archiveextension.
		 */
		
		System.out.println("M/OMS-Parameter: ");
		System.out.println("================");
		for(int i=0; i < listOfRequestedMomsParameterNames.size(); i++) {
			System.out.println("Nr." + (i+1) + ": " + listOfRequestedMomsParameterNames.get(i));
		}

		System.out.println("");
		System.out.println("Runtime-Parameter: ");
		System.out.println("==================");
		for(int i=0; i < listOfRequestedParameterNamesFromExtensionContext.size(); i++) {
			System.out.println("Nr." + (i+1) + ": " + listOfRequestedParameterNamesFromExtensionContext.get(i));
		}

		System.out.println("");
		System.out.println("Const-Parameter: ");
		System.out.println("================");
		for(int i=0; i < listOfDefinedConstParameterNames.size(); i++) {
			System.out.println("Nr." + (i+1) + ": " + listOfDefinedConstParameterNames.get(i));
		}
	}

	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		return d3ArchiveConfiguration.getScopesOfRuntimeParameters();
	}
}
