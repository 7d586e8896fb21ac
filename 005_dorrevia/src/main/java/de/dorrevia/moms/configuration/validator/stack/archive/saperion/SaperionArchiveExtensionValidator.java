/*
 * Validates and completes the configuration of a Saperion archive extension in a stack, then tells
 * the stack what that extension needs at runtime. validateConfiguration unmarshals the single
 * SaperionArchiveConfiguration element with Castor and fills defaults into empty optional
 * attributes. It checks the import type, charset and resource name, and when a common
 * BasicArchiveConfiguration can be read, it passes aspects and file-name parts to
 * BasicArchiveValidator. Problems are added as InvalidConfigurationInfo entries rather than
 * thrown; only configure turns errors into a ConfigurationException.
 * setCommonStackExtensionConfigurations must run before validation for the duplicate check to
 * apply, and the getters that read saperionArchiveConfiguration need a validation run that
 * unmarshalled it.
 */
package de.dorrevia.moms.configuration.validator.stack.archive.saperion;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.saperion.model.SaperionArchiveConfiguration;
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

public class SaperionArchiveExtensionValidator implements StackExtensionConfigurationValidator {
	/**
	 * Prefix naming the extension and its stack that goes with each reported issue; configure
	 * builds it from the class's simple name, and validateConfiguration replaces it with the
	 * configuration's own name when one is passed.
	 */
	private String parentInfo;
	
	/**
	 * Attribute names of the Saperion configuration element; the ones passed to
	 * nodeResolver.resolveNode make a reported problem point at that attribute.
	 */
	private static String ATTR_NAME_OF_ATTACHMENT_FILE = "nameOfAttachmentMetaFile";
	private static String ATTR_NAME_OF_FULL_PARAMETER_STRING = "fullParameterString";
	private static String ATTR_NAME_OF_TYPE_OF_FILE_IMPORT = "typeOfFileImport";
	private static String ATTR_NAME_OF_CHARSET = "charset";
	private static String ATTR_TYPE_OF_FILE = "typeOfFile";
	private static String ATTR_NAME_OF_RESOURCE = "nameOfResource";
	
	/**
	 * Unmarshalled and default-completed Saperion configuration, also returned by
	 * getConfigurationObject; null until validateConfiguration has unmarshalled it.
	 */
	private SaperionArchiveConfiguration saperionArchiveConfiguration;
	/**
	 * Common archive settings read from the BasicArchiveExtension common configuration;
	 * validateSaperionAspects runs only after getCommonArchiveAspects has set it.
	 */
	private BasicArchiveConfiguration basicArchiveConfiguration = null;
	private NodeResolver nodeResolver;
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	private ParameterValidator parameterValidator;
	
	/**
	 * Common BasicArchiveExtension configuration, stored by configure or by the first matching
	 * entry in setCommonStackExtensionConfigurations.
	 */
	private CommonStackExtensionConfiguration commonStackExtensionConfiguration;
	
	
	/**
	 * These three lists are handed to BasicArchiveValidator during validation and their contents
	 * are returned by the getters below; nothing here clears them between validation runs on the
	 * same instance.
	 */
	private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();
	private List<String> listOfRequestedParameterNamesFromExtensionContext = new ArrayList<String>();
	/**
	 * Fixed-size list from Arrays.asList, returned for every event type; callers that try to add
	 * or remove get UnsupportedOperationException.
	 */
	private List<String> listOfStoredParameterNamesInExtensionContext = Arrays.asList("ArchiveDate", "RuntimeFilenameSaperion");
	private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();
	
	/**
	 * Castor unmarshaller created on first use by getUnmarshaller and reused afterwards.
	 */
	private Unmarshaller unmarshaller = null;

	/**
	 * Standalone entry point: builds parentInfo, validates with a fresh resolver and issue list
	 * and no extension configuration, and throws if any collected issue is an error.
	 */
	public void configure(Element _element, ParameterValidator _parameterValidator, Stack _stack, String _extensionClassName, CommonStackExtensionConfiguration _commonStackExtensionConfiguration) throws ConfigurationException {
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), new Object[] {ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName()});
		
		commonStackExtensionConfiguration = _commonStackExtensionConfiguration;
		
		// A null extension configuration keeps the parentInfo built above, and the new list
		// becomes the invalidConfigurationInfos field that is checked next.
		validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), _stack, null);
		
		// Reads the field because validateConfiguration stored the passed list there.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos) == true) {
			throw new ConfigurationException(MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.throwConfigurationException"), new Object[] {parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)}));
		}
	}
	
	
	/**
	 * Adds issues to the caller's collection instead of throwing; several duplicate common
	 * configurations, a null element, a failed unmarshal or an unexpected exception each end the
	 * run early, so the later checks are skipped.
	 */
	public void validateConfiguration(Element _element, NodeResolver _nodeResolver, ExtensionConfiguration _extensionConfiguration, ParameterValidator _parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, Stack _stack, Configuration configuration) {
		// Kept in fields because the private helpers add to the same list and use the same
		// resolver and parameter validator.
		invalidConfigurationInfos = _invalidConfigurationInfos;
		nodeResolver = _nodeResolver;
		parameterValidator = _parameterValidator;
		
		if(_extensionConfiguration!=null)
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), new Object[] {_extensionConfiguration.getName(), _stack.getName()});
		
		// Set by setCommonStackExtensionConfigurations when more than one BasicArchiveExtension
		// common configuration was supplied; this error carries no parentInfo.
		if(multipleCommonExtensionConfigurationsFound == true) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							null,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("AspectValidator.multipleCommonStackExtensionConfigurationsFound"), new Object[] {"de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension"}),
							nodeResolver.resolveNode(_extensionConfiguration, null)));
			return;
		}
		
		// A null element means the extension was given no configuration at all.
		if (_element == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"), new Object[] {this.getClass().getName()}), nodeResolver.resolveNode(_extensionConfiguration, null)));
			return;
		}
		
		try {
			// The current field value only fixes the type parameter; a new object is returned, and
			// an exception comes when there are zero or several SaperionArchiveConfiguration
			// elements or unmarshalling fails.
			saperionArchiveConfiguration = getObjectFromDomElement(saperionArchiveConfiguration, _element, "SaperionArchiveConfiguration");
		} catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.notPossibleToGetConfigObjectViaCastor"), new Object[] {e.toString()}), nodeResolver.resolveElement(_element, "SaperionArchiveConfiguration")));
			return;
		}
		
		try {
			// Missing or empty optional values are replaced with defaults here, so later users of
			// the configuration object see filled values; a missing charset, for example, becomes
			// "UTF-8".
			String value = saperionArchiveConfiguration.getNameOfAttachmentMetaFile();
			if (value == null || value.equals("")) {
				saperionArchiveConfiguration.setNameOfAttachmentMetaFile("headerarc.csf");
			}
			
			value = saperionArchiveConfiguration.getTypeOfFileImport();
			if (value != null && !value.equals("")) {
				// An unknown import type is reported but left in place; only a missing or empty
				// one is set to "$APPFILE".
				if (SaperionArchiveConfiguration.VALID_VALUES_FOR_FILE_IMPORT_MODE.contains(value) == false) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
							   InvalidConfigurationInfo.Severity.ERROR, 
							   MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.invalidTypeOfFileImport"), 
									   			new Object[]{value, SaperionArchiveConfiguration.VALID_VALUES_FOR_FILE_IMPORT_MODE.toString()}), 
									   			nodeResolver.resolveNode(saperionArchiveConfiguration, ATTR_NAME_OF_TYPE_OF_FILE_IMPORT)));
				}
			} else {
				saperionArchiveConfiguration.setTypeOfFileImport("$APPFILE");
			}
			
			value = saperionArchiveConfiguration.getCharset();
			if (value != null && !value.equals("")) {
				// Charset.isSupported throws IllegalCharsetNameException for a syntactically
				// illegal name. Such a name is reported as an invalid charset.
				if (BasicArchiveValidator.isSupportedCharset(value) == false) {
					String validCharsets;
					// Lists every charset name the JVM knows, in the sorted key order of
					// availableCharsets, joined with ", " and not quoted, so the message shows the
					// allowed choices.
					validCharsets = concatenateArrayToOneString(Charset.availableCharsets().keySet().toArray(new String[Charset.availableCharsets().size()]), ", ", false);
					
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
																			   InvalidConfigurationInfo.Severity.ERROR, 
																			   MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.invalidCharset"), 
																					   			new Object[]{value, validCharsets}), 
																					   			nodeResolver.resolveNode(saperionArchiveConfiguration, ATTR_NAME_OF_CHARSET)));
				}
			} else {
				saperionArchiveConfiguration.setCharset("UTF-8");
			}
			
			
			// The resource name has no default, and getResourceNamesOfRequestedResources returns
			// it, so a missing one is an error.
			value = saperionArchiveConfiguration.getNameOfResource();
			if (value == null || value.equals("")) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
																		InvalidConfigurationInfo.Severity.ERROR, 
																		MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.notSetNameOfResource"), 
																				new Object[]{""}), 
																				nodeResolver.resolveNode(saperionArchiveConfiguration, ATTR_NAME_OF_RESOURCE)));
			}
			
			value = saperionArchiveConfiguration.getFullParameterString();
			if (value == null || value.equals("")) {
				saperionArchiveConfiguration.setFullParameterString("@AID1.T1");
			}
			
			value = saperionArchiveConfiguration.getTypeOfFile();
			// Only null gets "*"; unlike the attributes above, an empty type of file is kept as it
			// is.
			if (value == null) {
				saperionArchiveConfiguration.setTypeOfFile("*");
			}
			
			// Also loads basicArchiveConfiguration, which the aspect validation needs; when the
			// common part is missing or unreadable, aspect checks are skipped but the file-name
			// check below still runs.
			boolean commonArchiveAspectsExist = getCommonArchiveAspects(_extensionConfiguration);
			
			if(commonArchiveAspectsExist == true) {
				validateSaperionAspects(_element);
			}
			
			validateSaperionFileNameConfiguration(_element);
			
			// Read from the raw DOM element, not from the unmarshalled object.
			saperionArchiveConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(_element));
			
		} catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
																	   InvalidConfigurationInfo.Severity.ERROR, 
																	   MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.notPossibleToExecuteTheValidation"), 
																			   			new Object[]{e.toString()}), 
																			   			nodeResolver.resolveElement(_element, "SaperionArchiveConfiguration")));
			return;
		}
	}
	
	
	/**
	 * Requires a fileNameOfAttachment with at least one entry in either the part list or the
	 * default part list; for example, zero parts and one default part go on to the detailed checks
	 * of all parts.
	 */
	private void validateSaperionFileNameConfiguration(Element _element) {
		if(saperionArchiveConfiguration.getFileNameOfAttachment() == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
													parentInfo, 
													InvalidConfigurationInfo.Severity.ERROR, 
													Messages.getString("SaperionArchiveExtensionValidator.errorNoSaperionFileNameDefined"),
													nodeResolver.resolveNode(saperionArchiveConfiguration, null)));
		} else if(saperionArchiveConfiguration.getFileNameOfAttachment().getPartOfFileName().size() <= 0 && saperionArchiveConfiguration.getFileNameOfAttachment().getPartOfFileNameDefault().size() <= 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
													parentInfo, 
													InvalidConfigurationInfo.Severity.ERROR, 
													Messages.getString("SaperionArchiveExtensionValidator.errorNoSaperionFileNameDefined"),
													nodeResolver.resolveNode(saperionArchiveConfiguration, null)));
		} else {
			BasicArchiveValidator.validateAllFileNameParts(_element,
														   invalidConfigurationInfos, 
														   nodeResolver, 
														   parentInfo, 
														   parameterValidator, 
														   SaperionArchiveConfiguration.MAP_OF_DATATYPE_LIST, 
														   saperionArchiveConfiguration.getFileNameOfAttachment().getPartOfFileName(),
														   saperionArchiveConfiguration.getFileNameOfAttachment().getPartOfFileNameDefault(),
														   listOfRequestedMomsParameterNames,
														   listOfRequestedParameterNamesFromExtensionContext,
														   listOfDefinedConstParameterNames);
		} 
	}
	
	/**
	 * Requires at least one basic aspect or one default aspect before the shared aspect validation
	 * runs against the common archive configuration.
	 */
	private void validateSaperionAspects(Element _element) {
		if(saperionArchiveConfiguration.getListOfBasicAspects().size() <= 0 && saperionArchiveConfiguration.getListOfBasicAspectsDefault().size() <= 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
													parentInfo, 
													InvalidConfigurationInfo.Severity.ERROR, 
													Messages.getString("SaperionArchiveExtensionValidator.errorNoSaperionArchiveAspectsDefined"),
													nodeResolver.resolveNode(saperionArchiveConfiguration, null)));
		} else 	{
			BasicArchiveValidator.validateAllAspects(basicArchiveConfiguration,
													 _element,
													 invalidConfigurationInfos, 
													 nodeResolver, 
													 parentInfo, 
													 parameterValidator, 
													 SaperionArchiveConfiguration.MAP_OF_DATATYPE_LIST, 
													 saperionArchiveConfiguration.getListOfBasicAspects(), 
													 saperionArchiveConfiguration.getListOfBasicAspectsDefault(),
													 listOfRequestedMomsParameterNames,
													 listOfDefinedConstParameterNames);
		} 
	}
	
	/**
	 * Returns true only when the common configuration exists and unmarshals; a missing one is
	 * reported as "no common aspects", and a read failure is reported with the exception message,
	 * both returning false.
	 */
	private boolean getCommonArchiveAspects(ExtensionConfiguration _extensionConfiguration) {
		boolean commonPartExist = false;
		
		try {
			Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();
			if(commonStackExtensionConfigurationElement == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo, 
						InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("AspectValidator.errorNoCommonAspectsDefined"), new Object[] {""}), 
						nodeResolver.resolveNode(_extensionConfiguration, null)));
				commonPartExist = false;
			} else {
				basicArchiveConfiguration = getObjectFromDomElement(basicArchiveConfiguration, commonStackExtensionConfigurationElement, "BasicArchiveConfiguration");
				// Set only after a successful unmarshal, so a thrown ConfigurationException leaves
				// the result false.
				commonPartExist = true;
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, 
					InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(Messages.getString("SaperionArchiveExtensionValidator.throwConfigurationException"), new Object[] {parentInfo, e.getMessage()==null?e.getClass().getSimpleName():e.getMessage()}), 
					nodeResolver.resolveNode(_extensionConfiguration, null)));
		}
		
		return commonPartExist;
	}
	
	/**
	 * Null until a validation run has unmarshalled the configuration.
	 */
	public Serializable getConfigurationObject() {
		return saperionArchiveConfiguration;
	}
	
	/**
	 * Returns null rather than an empty list when no parameters were requested.
	 */
	public List<String> getDocumentParametersToSelect() {
		if (listOfRequestedMomsParameterNames.size() == 0) {
			return null;
		}

		return listOfRequestedMomsParameterNames;
	}
	
	/**
	 * Adds the whole extension-context name list once for each eventsToCall entry that equals the
	 * event type; eventsToCall {2, 2} with two names and event 2 gives four entries. Returns null
	 * when nothing matched.
	 */
	public List <String> getParameterNamesOfRequestedParameters(int _eventType){
		List<String> returnList = new ArrayList<String>();
		
		for(int i=0;i<saperionArchiveConfiguration.getEventsToCall().length;i++){
			int loopEventType = saperionArchiveConfiguration.getEventsToCall()[i];
			if(loopEventType ==_eventType) {
				if (listOfRequestedParameterNamesFromExtensionContext != null) {
					returnList.addAll(listOfRequestedParameterNamesFromExtensionContext);
				}
			}
		}
		
		if (returnList.size()==0) {
			return null;
		}
		
		return returnList;
	}
	
	public List <String> getResourceNamesOfRequestedResources(int _eventType) {
		// resources are only requested for event type 2
		if(_eventType!=2){
			return null;
		}
		List<String> returnList = new ArrayList<String>();
		
		// One copy of nameOfResource per matching entry; eventsToCall {1, 2} with event 2 gives a
		// one-element list, and no match gives null.
		for(int i=0;i<saperionArchiveConfiguration.getEventsToCall().length;i++){
			int loopEventType = saperionArchiveConfiguration.getEventsToCall()[i];
			if(loopEventType ==_eventType){
				returnList.add(saperionArchiveConfiguration.getNameOfResource());
			}
		}
		
		if (returnList.size()==0) {
			return null;
		}
		
		return returnList;
	}
	
	/**
	 * Same fixed list for every event type.
	 */
	public List<String> getParametersNamesOfStoredParameters(int _eventType) {
		return listOfStoredParameterNamesInExtensionContext;
	}
	
	public List <String> getKeyNamesOfRequestedUserData(int _eventType){
		return null;
	}
	
	public List <String> getKeyNamesOfStoredUserData(int _eventType){
		return null;
	}

	public List <String> getResourceNamesOfPersistentStoredResources(int _eventType){
		return null;
	}
	
	public List <String> getResourceNamesOfTransientPutResources(int _eventType){
		return null;
	}

	/**
	 * This method and the three below pass through values of the unmarshalled configuration, so
	 * saperionArchiveConfiguration must already be set.
	 */
	public boolean canRunParallel() {
		return saperionArchiveConfiguration.getCanRunParallel();
	}

	public boolean executeInNewPass() {
		return saperionArchiveConfiguration.getExecuteInNewPass();
	}

	public boolean executeNextExtensionInNewPass() {
		return saperionArchiveConfiguration.getExecuteNextExtensionInNewPass();
	}

	public int[] getEventsToCall() {
		return saperionArchiveConfiguration.getEventsToCall();
	}

	public List <String> getGroupChangeCausingSortParameterNames(){
		return null;
	}
		
	
	
	/**
	 * Read by validateConfiguration, which reports it as an error and stops.
	 */
	private boolean multipleCommonExtensionConfigurationsFound = false;
	
	/**
	 * Keeps the first configuration whose class name is BasicArchiveExtension; one already stored
	 * by configure or an earlier call counts as the first, so any later match sets the duplicate
	 * flag.
	 */
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
		for(CommonStackExtensionConfiguration commonStackExtensionConfiguration : commonStackExtensionConfigurations) {
			if(commonStackExtensionConfiguration.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension")) {
				if(this.commonStackExtensionConfiguration == null) {
					this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
				} else {
					multipleCommonExtensionConfigurationsFound = true;
				}
			}
		}
	}
	
	/**
	 * Converts the stored common configuration's content into an Element, or returns null when
	 * none is stored.
	 */
	private Element getCommonStackExtensionConfiguration() throws ConfigurationException {
		if(commonStackExtensionConfiguration == null) {
			return null;
		}
		
		return AnyNodeToElement.getElement(commonStackExtensionConfiguration.getExtensionConfiguration());
		
	}
	
	
	@SuppressWarnings("unchecked")
	private final <T> T getObjectFromDomElement (T _requestedObject, Element _element, String _tagNameOfElement) throws ConfigurationException {
		String logMsg;
		T _localObjectFromDomElement = null;
		// Stays false, so messages reach callers only through the thrown exceptions.
		boolean logToConsole = false;

		
		NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement); 
		int lengthOfNodeList = nodeList.getLength(); 
		if (lengthOfNodeList != 1) { 
			if (lengthOfNodeList == 0) { 
				logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + "."; 
				if (logToConsole) { 
					System.err.println(logMsg); 
				} 
				throw new ConfigurationException(logMsg); 
			} 

			logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList + "') child elements, but it should contain only one child-element."; 
			if (logToConsole) { 
				System.err.println(logMsg); 
			} 
			throw new ConfigurationException(logMsg); 
		} 

		// From here on the single matching element, not the given parent, is unmarshalled.
		_element = (org.w3c.dom.Element) nodeList.item(0);

		try { 
			Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);

			_localObjectFromDomElement = (T) unmarshaller.unmarshal (_element);

			if (_localObjectFromDomElement == null) { 
				logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "]."; 
				if (logToConsole) { 
					System.err.println(logMsg); 
				} 
				throw new ConfigurationException(logMsg); 
			} 
		} catch (Exception ex) { 
			logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: " + ex.toString(); 
			if (logToConsole) { 
				System.err.println(logMsg); 
			} 
			throw new ConfigurationException(logMsg, ex);
		}

		return _localObjectFromDomElement;
	}
	
	/**
	 * Creates the unmarshaller once; a creation failure is thrown each time, because the field
	 * stays null.
	 */
	private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole) throws ConfigurationException { 		
		String logMsg = null; 
		if (unmarshaller == null) {
			try { 
				Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller(); 

				// Unknown elements and attributes are skipped, so extra markup in the
				// configuration does not make unmarshalling fail.
				localUnmarshaller.setIgnoreExtraElements(true); 
				localUnmarshaller.setIgnoreExtraAttributes(true); 

				unmarshaller = localUnmarshaller; 
			} catch (Exception ex) { 
				logMsg = "Error it was not possible to create a Unmarshaller. Error: " + ex.toString(); 
				if (_logToConsole) { 
					System.err.println(logMsg); 
				} 
				throw new ConfigurationException(logMsg, ex); 
			} 
		} 
		return unmarshaller; 
	}
	
	/**
	 * Puts the separator between values but not after the last one; {"a","b"} with ", " and
	 * quoting gives "'a', 'b'", and an empty array gives "".
	 */
	private String concatenateArrayToOneString(String[] _stringArray, String _separator, boolean _surroundValuesWithSingleQuote) {
		StringBuffer stringBuffer = new StringBuffer();
		
		for (int i = 0; i < _stringArray.length; i++) {
			if (_surroundValuesWithSingleQuote) {
				String singleQuote = "'";
				stringBuffer.append(singleQuote + _stringArray[i] + singleQuote);
			} else {
				stringBuffer.append(_stringArray[i]);
			}

			if (i+1 != _stringArray.length) {
				stringBuffer.append(_separator);
			}
		}

		return stringBuffer.toString();
	}

	/**
	 * Prints the three parameter-name lists to standard output, numbered from 1.
	 */
	private void printLists() {
		System.out.println("M/OMS-Parameter: ");
		System.out.println("================");
		
		for(int i=0;i<listOfRequestedMomsParameterNames.size();i++){
			System.out.println("Nr."+(i+1)+": "+listOfRequestedMomsParameterNames.get(i));
		}
		System.out.println("");
		
		System.out.println("Runtime-Parameter: ");
		System.out.println("==================");
		
		for(int i=0;i<listOfRequestedParameterNamesFromExtensionContext.size();i++){
			System.out.println("Nr."+(i+1)+": "+listOfRequestedParameterNamesFromExtensionContext.get(i));
		}
		System.out.println("");
		
		System.out.println("Const-Parameter: ");
		System.out.println("================");
		
		for(int i=0;i<listOfDefinedConstParameterNames.size();i++){
			System.out.println("Nr."+(i+1)+": "+listOfDefinedConstParameterNames.get(i));
		}
	}

	
	/**
	 * Ignores the resolver.
	 */
	public void setURIResolver(URIResolver _resolver) {
	}
	
	/**
	 * This method and the next two report no groups by returning null.
	 */
	public List<String> getGroupNames() {
		return null;
	}

	public Collection<String> getGroupNamesForGroupStartEvents() {
		return null;
	}
	
	public Collection<String> getGroupNamesForGroupEndEvents() {
		return null;
	}
	
	/**
	 * Null from this method and the next two means no parameters to update for any event type.
	 */
	public List<String> getMomsParametersToUpdate(int eventType) {
		return null;
	}
	
	public List<String> getCollectFileParametersToUpdate(int eventType) {
		return null;
	}
	
	public List<String> getStackRunParametersToUpdate(int eventType) {
		return null;
	}

	@Override
	public final void setName(String _extensionName) {
	}

	@Override
	public void setGroupName(String _groupName) {
	}


	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		return saperionArchiveConfiguration.getScopesOfRuntimeParameters();
	}

	
}
