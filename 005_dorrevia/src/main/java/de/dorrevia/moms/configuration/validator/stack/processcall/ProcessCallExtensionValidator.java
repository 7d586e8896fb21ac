/*
 * Checks the XML configuration of a stack extension that runs an external process and reports
 * every problem as an InvalidConfigurationInfo rather than stopping at the first.
 * validateConfiguration stores the caller's result collection, node resolver and parameter
 * validator in fields and unmarshals the ProcessCallConfiguration element with Castor. It then
 * checks the command, timeout, start event and group, followed by the moms and constant parameter
 * lists and their shared numbering. Along the way it records requested parameter names, which the
 * getters later return. configure runs the same validation and throws when an error was found.
 */
package de.dorrevia.moms.configuration.validator.stack.processcall;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.processcall.model.ProcessCallConfiguration;
import de.dorrevia.moms.configuration.extension.stack.processcall.model.ProcessCallParameterConst;
import de.dorrevia.moms.configuration.extension.stack.processcall.model.ProcessCallParameterMoms;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * M/OMS Stack-Extension-Validator implementation for { @link de.dorrevia.moms.configuration.extension.stack.processcall.ProcessCallExtension }
 * 
  */
public class ProcessCallExtensionValidator implements StackExtensionConfigurationValidator {

	/**
	 * Attribute and element names passed to nodeResolver, so each reported problem points at the
	 * offending part of the configuration; they are never compared with parsed values.
	 */
	private static String ATTR_PROCESS_COMMAND = "processCommand";
	
	private static String ATTR_PROCESS_TIMEOUT = "processTimeOutSec";

	private static String ATTR_NAME_OF_EXTENSION_START_EVENT = "extensionStartEvent";

	private static String ATTR_NAME_OF_GROUP_NAME = "groupName";
	
	private static String ATTR_NUMBER = "number";

	private static String ATTR_NAME = "name";

	private static String ATTR_VALUE = "value"; 

	private static String ATTR_PARAMETER_NAME = "parameter-name";
	
	private static String ATTR_DATA_TYPE = "data-type";

	private static String ATTR_FORMAT_VALUE = "format-value";

	private static String ATTR_LOCALE_INPUT = "locale-input";

	private static String ATTR_DATA_FORMAT_INPUT = "data-format-input";

	private static String ATTR_LOCALE_OUTPUT = "locale-output";

	private static String ATTR_DATA_FORMAT_OUTPUT = "data-format-output";

	private static String ATTR_USE_DEFAULT = "use-default";

	private static String ATTR_DEFAULT_VALUE = "default-value";
	
	private static String ATTR_PARAMETER_TYPE = "parameter-type";

	
	/**
	 * Prefix for every message, naming the extension and the stack; configure builds it from the
	 * class name, validateConfiguration from the extension configuration's name when one is given.
	 */
	private String parentInfo;

	/**
	 * Result of unmarshalling; it stays null, or keeps an earlier result, when the element is
	 * missing or cannot be parsed, and the getters that dereference it need a successful parse
	 * first.
	 */
	private ProcessCallConfiguration processCallConfiguration;

	private NodeResolver nodeResolver;

	/**
	 * Problems found so far; the collection comes from the caller and every check only appends to
	 * it.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

	private ParameterValidator parameterValidator;

	/**
	 * Names of referenced parameters of the moms type, each stored once; returned by
	 * getDocumentParametersToSelect.
	 */
	private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();

	/**
	 * Names of runtime parameters, each stored once; returned by
	 * getParameterNamesOfRequestedParameters for the start event only.
	 */
	private List<String> listOfRequestedParameterNamesFromExtensionContext = new ArrayList<String>();

	/**
	 * Returned as is by getParametersNamesOfStoredParameters; starts as null.
	 */
	private List<String> listOfStoredParameterNamesInExtensionContext = null;

	/**
	 * Names of constant parameters, each stored once; printed by printLists.
	 */
	private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();

	/**
	 * Created on first use by getUnmarshaller and reused for later parses by this instance.
	 */
	private Unmarshaller unmarshaller = null;	

	

	/**
	 * All state is set by configure or validateConfiguration, so a fresh instance holds no
	 * configuration object.
	 */
	public ProcessCallExtensionValidator(){}
	
	/**
	 * Runs a full validation with a fresh result list and node resolver and no extension
	 * configuration, then throws if any entry has error severity; warnings alone let it return
	 * normally.
	 */
	public void configure(
			Element _element, 
			ParameterValidator _parameterValidator,
			Stack stack,
			String extensionClassName 
	) throws ConfigurationException {
		// Set before validateConfiguration because that method only overwrites parentInfo when it
		// receives an extension configuration, and here it receives null.
		parentInfo = MessageFormat.format(
				Messages.getString("StackValidator.stackAndExtensionName"),
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName),
				stack.getName()
		);
		// The list passed here becomes the invalidConfigurationInfos field, which the error test
		// below then reads.
		validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), stack, null);
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
			// The message carries only the error entries, as formatted by
			// InvalidConfigurationInfo.getErrors, after the stack and extension prefix.
			throw new ConfigurationException(MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.throwConfigurationException"), parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}


	/**
	 * Validates one extension element and appends every finding to _invalidConfigurationInfos; it
	 * does not throw for a bad configuration. A missing element or a failed parse ends the run
	 * early; otherwise all checks run and parameter names are collected into the fields.
	 */
	public void validateConfiguration(
			Element _element, 
			NodeResolver _nodeResolver,
			ExtensionConfiguration _extensionConfiguration,
			ParameterValidator _parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
			Stack _stack,
			Configuration configuration
	) {
		// These fields must be set first, because every helper below reports through them rather
		// than through parameters.
		invalidConfigurationInfos = _invalidConfigurationInfos;
		nodeResolver = _nodeResolver;
		parameterValidator = _parameterValidator; 
		
		if (_extensionConfiguration != null) {
			parentInfo = MessageFormat.format(
				Messages.getString("StackValidator.stackAndExtensionName"),
				_extensionConfiguration.getName(),
				_stack.getName()
			);
		}

		// Without an element there is nothing to parse, so one error is reported and
		// processCallConfiguration is left as it was.
		if (_element == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()), 
					nodeResolver.resolveNode(_extensionConfiguration, null)));
			return;
		}

		try{
			// Requires exactly one ProcessCallConfiguration element beneath _element; zero,
			// several, or a Castor failure all arrive here as ConfigurationException.
			processCallConfiguration = getObjectFromDomElement(processCallConfiguration, _element, "ProcessCallConfiguration");
		} catch (ConfigurationException e) {
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.notPossibleToGetConfigObjectViaCastor"), e.toString()), 
					nodeResolver.resolveElement(_element, "ProcessCallConfiguration")));
			// Stops here because every later check reads the parsed object.
			return;
		}

		try{
			// An empty command is an error but does not stop the remaining checks.
			String text = processCallConfiguration.getProcessCommand();
			if (text == null || text.equals("")){
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.notSetProcessCommand"), ""), 
						nodeResolver.resolveNode(processCallConfiguration, ATTR_PROCESS_COMMAND)));
			}
			
			int timeout = processCallConfiguration.getProcessTimeOutSec();
			// Zero or a negative timeout only produces a warning.
			if (timeout <= 0)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.WARNING,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.warningTimeOutNotSet"), timeout), 
						nodeResolver.resolveNode(processCallConfiguration, ATTR_PROCESS_TIMEOUT)));
			
			// The start event is given as text and is translated to its numeric code, which is
			// stored back on the configuration and later read by the group check, the moms
			// parameter check and getParameterNamesOfRequestedParameters.
			text = processCallConfiguration.getExtensionStartEvent();
			if (text == null || text.equals("")){
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.notSetExtensionStartEvent"), ""), 
						nodeResolver.resolveNode(processCallConfiguration, ATTR_NAME_OF_EXTENSION_START_EVENT)));
			} else {
				try{
					// getT throws IllegalArgumentException for unknown text; the error message
					// then lists the accepted values from getUs.
					final int extensionStartEventInt = StackEventExtension.types.getT(text);
					processCallConfiguration.setExtensionStartEventInt(extensionStartEventInt);
				} catch (IllegalArgumentException e) {
					// Fehler: falscher Wert fuer das Attribute extensionStartEvent:
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							Severity.ERROR,
							MessageFormat.format(
									Messages.getString("ProcessCallExtensionValidator.invalidExtensionStartEvent"),
									text,
									StackEventExtension.types.getUs()
							), 
							nodeResolver.resolveNode(processCallConfiguration, ATTR_NAME_OF_EXTENSION_START_EVENT)
					));
				}
				// Pruefung der beiden Gruppenwechselereignisse:
				if (processCallConfiguration.getExtensionStartEventInt() == 7
						|| processCallConfiguration.getExtensionStartEventInt() == 8
				) {
					// For start-event codes 7 and 8 a non-blank group name is required; a name of
					// only spaces counts as missing because it is trimmed before the length test.
					// The stored code is read, so after a failed lookup above it is whatever code
					// the configuration already held.
					if (processCallConfiguration.getGroupName() == null
							|| processCallConfiguration.getGroupName().trim().length() < 1) {
						String errorMessage = Messages.getString("ProcessCallExtensionValidator.groupNameNotSet");
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.ERROR,
								errorMessage,
								nodeResolver.resolveNode(processCallConfiguration, ATTR_NAME_OF_GROUP_NAME),
								ATTR_NAME_OF_GROUP_NAME,
								true
						));
					} else {
						// Group muss im Stack existieren:
						if (_stack.getGroupByName(processCallConfiguration.getGroupName()) == null)
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(
											Messages.getString("ProcessCallExtensionValidator.groupNotExists"),
											processCallConfiguration.getGroupName(),
											_stack.getName()),
									nodeResolver.resolveNode(processCallConfiguration, ATTR_NAME_OF_GROUP_NAME)
							));
					}
				}
			}
			
			// Parameter checks run even when the checks above reported errors, so one run lists
			// all problems.
			validateProcessCallParameters(_element);
			
		} catch (Exception e) {
			// Any exception thrown by the checks above is reported as one error and ends the run;
			// entries added before it stay in the collection.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("CommonNotParallelExtensionValidator.notPossibleToExecuteTheValidation"), e.toString()), 
					nodeResolver.resolveNode(processCallConfiguration, "ProcessCallConfiguration")));
			return;
		}
	}
	
	/**
	 * Skips all parameter checks, numbering included, when both lists are empty; otherwise moms
	 * parameters, then constants, then the shared numbering are checked, so findings appear in
	 * that order.
	 */
	private void validateProcessCallParameters(Element _element){
		if (processCallConfiguration.getProcessCallParamMoms().size() > 0 || processCallConfiguration.getProcessCallParamConst().size()> 0){
			validateProcessCallParameterMomsArray(processCallConfiguration.getProcessCallParamMoms(), _element);
			validateProcessCallParameterConstArray(processCallConfiguration.getProcessCallParamConst(), _element);
			validateNumberingOfAllProcessCallParameter(processCallConfiguration.getProcessCallParamMoms(), processCallConfiguration.getProcessCallParamConst(), _element);
		}
	}

	/**
	 * Treats both lists as one numbered sequence: numbers must be unique across constants and moms
	 * parameters and, among positive numbers, start at 1 without gaps. Example: constants 1 and 2
	 * plus moms parameters 2 and 4 give a duplicate error for the moms entry numbered 2 and a gap
	 * error between 2 and 4.
	 */
	private void validateNumberingOfAllProcessCallParameter(List<ProcessCallParameterMoms> _processCallParamMoms, List<ProcessCallParameterConst> _processCallParamConst, Element _element){
		// Maps each number to the first parameter that used it; later holders of the same number
		// are only reported, so the keys stay distinct for the ordering check.
		Map<Integer, ProcessCallParameterConst> numberNameHashMap = new HashMap<Integer, ProcessCallParameterConst>();
		ProcessCallParameterConst loopProcessCallParameterConst = null;
		ProcessCallParameterMoms loopProcessCallParameterMoms = null;

		//Puefen ob es mehrere Eintraege mit der gleichen Nummer in der Liste der Const-Params gibt:
		for (int i = 0; i < _processCallParamConst.size(); i++) {
			loopProcessCallParameterConst = null;
			int objectId = -999999;
			loopProcessCallParameterConst= _processCallParamConst.get(i);
			objectId = loopProcessCallParameterConst.getNumber();
			// Constants are checked first, so a duplicate is reported on the later entry and the
			// message names both it and the earlier holder of the number.
			if (!numberNameHashMap.containsKey(objectId))
				numberNameHashMap.put(objectId, loopProcessCallParameterConst);
			else
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParam.invalidNumberEqual"), loopProcessCallParameterConst.getName(), numberNameHashMap.get(Integer.valueOf(objectId)).getName(), Integer.valueOf(objectId)), 
						nodeResolver.resolveNode(loopProcessCallParameterConst, ATTR_NUMBER)));
		}

		//Puefen ob es Eintraege der Moms-Params mit einer bereits vergebenen Nummer gibt:
		for (int i = 0; i < _processCallParamMoms.size(); i++) {
			loopProcessCallParameterConst = null;
			int objectId = -999999;
			loopProcessCallParameterMoms = _processCallParamMoms.get(i);
			objectId = loopProcessCallParameterMoms.getNumber();
			// Moms parameters are checked against numbers already taken by any constant and by
			// earlier moms parameters.
			if (!numberNameHashMap.containsKey(objectId))
				numberNameHashMap.put(objectId, loopProcessCallParameterMoms);
			else
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParam.invalidNumberEqual"), loopProcessCallParameterMoms.getName(), numberNameHashMap.get(Integer.valueOf(objectId)).getName(), Integer.valueOf(objectId)), 
						nodeResolver.resolveNode(loopProcessCallParameterMoms, ATTR_NUMBER)));
		}

		//Puefen ob bei allen Eintregen die Nummerierung ohne Luecken fortlaufend ist:
		Integer[] allKeysFromHashMap = numberNameHashMap.keySet().toArray(new Integer[numberNameHashMap.size()]);
		// Sorted ascending, the distinct numbers can be checked pairwise: each positive number
		// must be followed by exactly its successor.
		Arrays.sort(allKeysFromHashMap);
		Integer[] arrayOfSortedProcessCallParameterNumbers = allKeysFromHashMap;
		for (int i = 0; i < arrayOfSortedProcessCallParameterNumbers.length; i++) {
			int k = arrayOfSortedProcessCallParameterNumbers[i];
			// Zero and negative numbers are skipped here. Because the start-at-1 test only looks
			// at index 0, it applies only when the smallest number is positive: keys {0, 2, 3}
			// pass, since 0 is skipped and 2 to 3 has no gap.
			if (k > 0){
				if (i==0){
					if (k != 1){
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.ERROR,
								MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParam.notStartWithOne"), Integer.valueOf(k), numberNameHashMap.get(Integer.valueOf(k)).getName()), 
								nodeResolver.resolveNode(processCallConfiguration, null)));
						// Returns after this error, so no gap errors are added when numbering does
						// not start at 1.
						return;
					}	
				}
				// The last number has no successor and is not compared.
				if (arrayOfSortedProcessCallParameterNumbers.length > 1
						&& i+1 < arrayOfSortedProcessCallParameterNumbers.length
				) {
					int kPlus1 = arrayOfSortedProcessCallParameterNumbers[i+1];
					if (kPlus1 - k != 1)
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.ERROR,
								MessageFormat.format(
										Messages.getString("ProcessCallExtensionValidator.processParam.invalidGapBetween"), 
										numberNameHashMap.get(Integer.valueOf(k)).getName(),
										Integer.valueOf(k),
										numberNameHashMap.get(Integer.valueOf(kPlus1)).getName(),
										Integer.valueOf(kPlus1)), 
										nodeResolver.resolveNode(processCallConfiguration, null)));
				}
			}
		}
	}
	
	/**
	 * Validates each entry of the moms list, then warns once if at least one entry is of the moms
	 * parameter type while the start-event code is 6.
	 */
	private void validateProcessCallParameterMomsArray(List<ProcessCallParameterMoms> _listOfProcessCallParameterMoms, Element _element){
		boolean momsParameterExist = false;
		for (int i = 0; i < _listOfProcessCallParameterMoms.size(); i++) {
			ProcessCallParameterMoms processParameterMoms = _listOfProcessCallParameterMoms.get(i);
			validateProcessCallParameterMoms(processParameterMoms, _element);
			// Only entries whose type equals KEY_OF_MOMS_PARAMETER set the flag; runtime entries
			// do not.
			if (ProcessCallParameterMoms.KEY_OF_MOMS_PARAMETER.equals(processParameterMoms.getTypeOfParameter())){
				momsParameterExist = true;
			}
		}
		// Start event 6 gives no access to document parameters
		if (momsParameterExist && processCallConfiguration.getExtensionStartEventInt() == 6){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.WARNING, 
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.warningEventIsNoDocumentEventToAccessDocumentParameters"), ""), 
					nodeResolver.resolveNode(processCallConfiguration, ATTR_NAME_OF_EXTENSION_START_EVENT)));
		}
	}

	/**
	 * Checks one entry field by field and keeps going after errors, so one entry can yield several
	 * findings. The data type resolved in the first part gates the formatting checks, and the
	 * boolean input format accepted there is needed by the default-value check at the end.
	 */
	private void validateProcessCallParameterMoms(ProcessCallParameterMoms _processParameterMoms, Element _element) {
		String text = null;
		int numberValue = 0;
		Boolean useDefaultValue = null;
		Boolean boolFormatValue = null;
		String formatStringInput = null;
		String formatStringOutput  = null;
		boolean checkDataTypeOfMomsOrRuntimeParam = false;
		boolean dataTypeIsValid = false;
		boolean validBooleanFormatStringInput = false;
		boolean useDefaultAndDefaultValueNotNull = false;
		String dataTypeParameter = null;
		String defaultValue = null;
		// Only negative numbers are rejected here; zero passes, and ordering is checked later
		// across all parameters.
		numberValue = _processParameterMoms.getNumber();
		if (numberValue < 0)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.invalidNumberLowerThanOne"), _processParameterMoms.getName(), Integer.valueOf(numberValue)), 
					nodeResolver.resolveNode(_processParameterMoms, ATTR_NUMBER)));
		// A missing display name is only a warning.
		text = _processParameterMoms.getName();
		if (text == null || text.equals("")){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.WARNING,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.warningNotSetName"), ""), 
					nodeResolver.resolveNode(_processParameterMoms, ATTR_NAME)));
		}
		//Validierung des Parameter-Namens (Variable-Name), Typen-Angabe und eines generischen DataType
		text = _processParameterMoms.getParameterName();
		// Without a parameter name neither type nor data type can be resolved, so dataTypeIsValid
		// stays false and the formatting checks below are skipped as well.
		if (text == null || text.equals("")){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.notSetParameterName"), _processParameterMoms.getName()), 
					nodeResolver.resolveNode(_processParameterMoms, ATTR_PARAMETER_NAME)));
		} else {
			String typeOfParameter  = _processParameterMoms.getTypeOfParameter();
			if (typeOfParameter == null || typeOfParameter.equals("")){
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.FileName.PartOfFileName.notSetParameterType"), _processParameterMoms.getParameterName()), 
						nodeResolver.resolveNode(_processParameterMoms, ATTR_PARAMETER_NAME)));
			} else {
				// The type is compared with both keys ignoring case; anything else is an error and
				// leaves the data type unresolved.
				if (	!typeOfParameter.equalsIgnoreCase(ProcessCallParameterMoms.KEY_OF_MOMS_PARAMETER)
					&&	!typeOfParameter.equalsIgnoreCase(ProcessCallParameterMoms.KEY_OF_RUNTIME_PARAMETER)
				){
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							Severity.ERROR, 
							MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.FileName.PartOfFileName.invalidParameterType"), _processParameterMoms.getParameterName(), typeOfParameter, ProcessCallParameterMoms.VALID_KEYS_OF_PARAMETER_TYPES, _processParameterMoms.getNumber()),
							nodeResolver.resolveNode(_processParameterMoms, ATTR_PARAMETER_TYPE)));
				} else {
					// Extraktion des richtigen Parameters und des DataTypes, jenachdem ob es sich um einen Moms/oms-Parameter oder einen Runtime-Parameter handelt.
					if (typeOfParameter.equalsIgnoreCase(ProcessCallParameterMoms.KEY_OF_MOMS_PARAMETER)){ 						//Moms/OMS-Parameter
						// Moms-type parameters must be known to the parameter validator, whose
						// definition supplies the data type.
						Parameter helpParameter = parameterValidator.getParameter(text);
						// When the lookup fails dataTypeParameter stays null, so the branch below
						// also reports a missing data type: two errors for this entry.
						if (helpParameter == null){
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.invalidParameterNameDoesNotExist"), text, _processParameterMoms.getName()), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_PARAMETER_NAME)));
							checkDataTypeOfMomsOrRuntimeParam = false; 
						} else {
							dataTypeParameter = helpParameter.getType();
							// Recorded once per name; getDocumentParametersToSelect later returns
							// this list.
							if (!listOfRequestedMomsParameterNames.contains(text))
								listOfRequestedMomsParameterNames.add(text); 
						}
					} else if (typeOfParameter.equalsIgnoreCase(ProcessCallParameterMoms.KEY_OF_RUNTIME_PARAMETER)){		//Runtime-Parameter
						// Runtime parameters take their data type from the entry, or from the
						// predefined table when the entry leaves it empty.
						dataTypeParameter = _processParameterMoms.getDataType();
						if (dataTypeParameter == null || dataTypeParameter.length() < 1)
							dataTypeParameter = ProcessCallConfiguration.getDataTypeForPredefinedRuntimeParameter(_processParameterMoms.getParameterName()); 
						// Recorded even if the data type check below fails.
						if (!listOfRequestedParameterNamesFromExtensionContext.contains(text))
							listOfRequestedParameterNamesFromExtensionContext.add(text);
					} 
					// Membership is tested on the lowercased data type; an unknown type is an
					// error, and a missing one is reported with the list of allowed types.
					if (dataTypeParameter != null && !dataTypeParameter.equals("")){
						if (!ProcessCallConfiguration.ALL_DATATYPES_MOMS.contains(dataTypeParameter.toLowerCase())){
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.invalidDataTypeParameter"), _processParameterMoms.getName(), dataTypeParameter, text, ProcessCallConfiguration.ALL_DATATYPES_MOMS), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_TYPE)));
							checkDataTypeOfMomsOrRuntimeParam = false; 
						} else {
							checkDataTypeOfMomsOrRuntimeParam = true; 
						}
					} else {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.ERROR,
								MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.notSetDataTypeParameter"), _processParameterMoms.getName(), text, ProcessCallConfiguration.ALL_DATATYPES_MOMS), 
								nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_TYPE),
								ATTR_DATA_TYPE,
								true
						));
						checkDataTypeOfMomsOrRuntimeParam = false; 
					}
				}
			}
		}
		// Sets dataTypeIsValid only when a data type was resolved and is listed, which then
		// enables the formatting checks.
		if (checkDataTypeOfMomsOrRuntimeParam){ 					//Pruefung des DataTypes Moms/OMS-Parameter
			if (!ProcessCallConfiguration.ALL_DATATYPES_MOMS.contains(dataTypeParameter.toLowerCase())){
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR, 
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.invalidDataType"), _processParameterMoms.getName(), dataTypeParameter, ProcessCallConfiguration.ALL_DATATYPES_MOMS), 
						nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_TYPE)));
				dataTypeIsValid = false;
			} else 
				dataTypeIsValid = true;
		}
		// A null formatValue is reported as an error; false skips all formatting checks.
		boolFormatValue = _processParameterMoms.getFormatValue();
		if (boolFormatValue == null){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.notSetFlagFormatValue"), _processParameterMoms.getName()), 
					nodeResolver.resolveNode(_processParameterMoms, ATTR_FORMAT_VALUE)));
		} else {
			if (boolFormatValue && dataTypeIsValid){
				// Builds the accepted locale codes as LANGUAGE_COUNTRY in uppercase from the JVM's
				// available locales, rebuilt for each entry; a two-letter language without a
				// country gives a code of length 3, such as "en_", and is left out.
				Locale[] supportedLocales = Locale.getAvailableLocales();
				List<String> listOfLocaleStrings = new ArrayList<String>();
				for (int i = 0; i < supportedLocales.length; i++) {
					String loopStringLocale = supportedLocales[i].getLanguage() + "_" + supportedLocales[i].getCountry();
					if (loopStringLocale.length() > 3)
						listOfLocaleStrings.add(loopStringLocale.toUpperCase());
				}
				text = _processParameterMoms.getLocaleInput();
				if (text!= null && !text.equals("")){
					// Compared in uppercase, so "de_de" and "DE_DE" are both accepted when that
					// locale is available; an empty or missing locale is not checked.
					if (!listOfLocaleStrings.contains(text.toUpperCase())){
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.ERROR,
								MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.errorNotSupportedLocaleInput"), text, _processParameterMoms.getName(), listOfLocaleStrings), 
								nodeResolver.resolveNode(_processParameterMoms, ATTR_LOCALE_INPUT)));
					}
				}
				text = _processParameterMoms.getLocaleOutput();
				if (text!= null && !text.equals("")){
					if (!listOfLocaleStrings.contains(text.toUpperCase())){
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.ERROR,
								MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.errorNotSupportedLocaleOutput"), text, _processParameterMoms.getName(), listOfLocaleStrings), 
								nodeResolver.resolveNode(_processParameterMoms, ATTR_LOCALE_OUTPUT)));
					}
				}
				// Only data types in ALL_DATATYPES_4_FORMATTING get format-string checks; the
				// others get the warning at the end of this branch. Every branch accepts an empty
				// or missing format string.
				if (ProcessCallConfiguration.ALL_DATATYPES_4_FORMATTING.contains(dataTypeParameter.toLowerCase())){
					formatStringInput = _processParameterMoms.getDataFormatInput();  
					formatStringOutput = _processParameterMoms.getDataFormatOutput();  
					if (ProcessCallConfiguration.DATATYPES_4_FORMATTING_DATE.contains(dataTypeParameter.toLowerCase())){								//Datentyp date
						// Date format strings are matched exactly, case included, against separate
						// input and output lists.
						if (		formatStringInput != null ////Input pruefen:
								&&	!formatStringInput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_DATE_IN.contains(formatStringInput)
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.date.errorInvalidFormatStringInput"), _processParameterMoms.getName(), formatStringInput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_DATE_IN), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_INPUT)));
						}
						if (		formatStringOutput != null 	///Output pruefen:
								&& 	!formatStringOutput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_DATE_OUT.contains(formatStringOutput)
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.date.errorInvalidFormatStringOutput"), _processParameterMoms.getName(), formatStringOutput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_DATE_OUT), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_OUTPUT)));
						}
					} else if (ProcessCallConfiguration.DATATYPES_4_FORMATTING_STRING.contains(dataTypeParameter.toLowerCase())){		//Datentyp string
						// For string data only an output format is checked; an input format is not
						// examined.
						if (		formatStringOutput != null 	///Output pruefen:
								&& 	!formatStringOutput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_STRING_IN_OUT.contains(formatStringOutput)
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.string.errorInvalidFormatStringOutput"), _processParameterMoms.getName(), formatStringOutput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_STRING_IN_OUT), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_OUTPUT)));
						}							
					} else if (ProcessCallConfiguration.DATATYPES_4_FORMATTING_BOOLEAN.contains(dataTypeParameter.toLowerCase())){		//Datentyp boolean
						// The boolean input format is lowercased before the lookup, and when
						// accepted it enables the default-value check at the end of this method.
						if (		formatStringInput != null 	//Input pruefen
								&& 	!formatStringInput.equals("")
						){			
							if (	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_IN.contains(formatStringInput.toLowerCase())
							){		
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										parentInfo,
										Severity.ERROR,
										MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.boolean.errorInvalidFormatStringInput"), _processParameterMoms.getName(), formatStringInput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_IN), 
										nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_INPUT)));
								validBooleanFormatStringInput = false;
							} else
								validBooleanFormatStringInput = true;
						}							
						// The output format, unlike the input, is matched case-sensitively.
						if (		formatStringOutput != null 	//Output pruefen
								&& 	!formatStringOutput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_OUT.contains(formatStringOutput)
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.boolean.errorInvalidFormatStringOutput"), _processParameterMoms.getName(), formatStringOutput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_OUT), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_OUTPUT)));
						}							
					} else if (ProcessCallConfiguration.DATATYPES_4_FORMATTING_INTEGER.contains(dataTypeParameter.toLowerCase())){		//Datentyp integer
						// Integer input formats are matched after lowercasing, output formats
						// exactly.
						if (		formatStringInput != null 	//Input pruefen
								&& 	!formatStringInput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_IN.contains(formatStringInput.toLowerCase())
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.integer.errorInvalidFormatStringInput"), _processParameterMoms.getName(), formatStringInput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_IN), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_INPUT)));
						}
						if (		formatStringOutput != null 	//Output pruefen
								&& 	!formatStringOutput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_OUT.contains(formatStringOutput)
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.integer.errorInvalidFormatStringOutput"), _processParameterMoms.getName(), formatStringOutput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_OUT), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_OUTPUT)));
						}							
					} else if (ProcessCallConfiguration.DATATYPES_4_FORMATTING_FLOAT.contains(dataTypeParameter.toLowerCase())){		//Datentyp float
						// For float data only the output format is checked.
						if (		formatStringOutput != null 	//Output pruefen
								&& 	!formatStringOutput.equals("")
								&& 	!ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_FLOAT_OUT.contains(formatStringOutput)
						){			
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo,
									Severity.ERROR,
									MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.float.errorInvalidFormatStringOutput"), _processParameterMoms.getName(), formatStringOutput, ProcessCallConfiguration.VALID_FORMAT_STRINGS_4_FLOAT_OUT), 
									nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_FORMAT_OUTPUT)));
						}							
					} else if (ProcessCallConfiguration.DATATYPES_4_FORMATTING_CURRENCY.contains(dataTypeParameter.toLowerCase())){		//Datentyp currency
						// Currency passes the data type check but requesting formatting for it
						// only produces a warning, whatever format strings are given.
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo,
								Severity.WARNING,
								MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.currency.notSupportedDataTypeCurrency"), _processParameterMoms.getName(), dataTypeParameter), 
								nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_TYPE)));
					}
				} else {
					// Reached when formatting is requested for a valid data type that has no
					// formatting rules; this is a warning, not an error.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							Severity.WARNING,
							MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.notFormatableDataType"), _processParameterMoms.getName(), dataTypeParameter, ProcessCallConfiguration.ALL_DATATYPES_4_FORMATTING), 
							nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_TYPE)));
				}
			}
		}
		// useDefault must be present; when it is false the default value is not examined at all.
		useDefaultValue = _processParameterMoms.getUseDefaultValue();
		if (useDefaultValue == null){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.notSetUseDefault"), _processParameterMoms.getName()), 
					nodeResolver.resolveNode(_processParameterMoms, ATTR_USE_DEFAULT)));
		} else {
			if (useDefaultValue){
				defaultValue = _processParameterMoms.getDefaultValue();  
				// A null default is an error and an empty string only a warning; both leave
				// useDefaultAndDefaultValueNotNull false and so skip the boolean check below.
				if (defaultValue == null){
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							Severity.ERROR,
							MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.notSetDefaultValue"), _processParameterMoms.getName()), 
							nodeResolver.resolveNode(_processParameterMoms, ATTR_DEFAULT_VALUE),
							ATTR_DEFAULT_VALUE,
							true
					));
					useDefaultAndDefaultValueNotNull = false;
				} else if (defaultValue.equalsIgnoreCase("")){
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							Severity.WARNING,
							MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.warningDefaultValueEqualsEmptyString"), _processParameterMoms.getName()), 
							nodeResolver.resolveNode(_processParameterMoms, ATTR_DEFAULT_VALUE)));
					useDefaultAndDefaultValueNotNull = false;
				} else
					useDefaultAndDefaultValueNotNull = true;
			}
		}
		// For a boolean with an accepted input format like "yes/no", the text before the first
		// slash is the true value and the text after it the false value; the default must equal
		// one of them exactly, case included. Example: with "yes/no" and default "YES", helpIntIn
		// is 3, the halves are "yes" and "no", and "YES" is reported.
		if (useDefaultAndDefaultValueNotNull && validBooleanFormatStringInput){
			int helpIntIn = -1;
			String helpStrTrueIn = null;
			String helptStrFalseIn = null;
			helpIntIn = formatStringInput.indexOf("/");
			helpStrTrueIn = formatStringInput.substring(0,helpIntIn);
			helptStrFalseIn = formatStringInput.substring(helpIntIn +1);
			if (!defaultValue.equals(helpStrTrueIn) && !defaultValue.equals(helptStrFalseIn)){
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR,
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamMoms.boolean.defaultValueNotSuitableToFormatInputString"), _processParameterMoms.getName(), formatStringInput, defaultValue, helpStrTrueIn, helptStrFalseIn), 
						nodeResolver.resolveNode(_processParameterMoms, ATTR_DATA_TYPE)));
			}
		}
	}
	
	
	/**
	 * Writes the three collected name lists to standard output, each entry numbered from 1.
	 */
	@SuppressWarnings("unused")
	private void printLists(){
		System.out.println("M/OMS-Parameter: ");
		System.out.println("================");
		for (int i = 0; i < this.listOfRequestedMomsParameterNames.size(); i++) {
			System.out.println("Nr." + (i+1) + ": " + this.listOfRequestedMomsParameterNames.get(i));
		}
		System.out.println("");
		System.out.println("Runtime-Parameter: ");
		System.out.println("==================");
		for (int i = 0; i < this.listOfRequestedParameterNamesFromExtensionContext.size(); i++) {
			System.out.println("Nr." + (i+1) + ": " + this.listOfRequestedParameterNamesFromExtensionContext.get(i));
		}
		System.out.println("");
		System.out.println("Const-Parameter: ");
		System.out.println("================");
		for (int i = 0; i < this.listOfDefinedConstParameterNames.size(); i++) {
			System.out.println("Nr." + (i+1) + ": " + this.listOfDefinedConstParameterNames.get(i));
		}
	}
	
	/**
	 * Validates each constant in list order; numbering across both lists is checked separately.
	 */
	private void validateProcessCallParameterConstArray(List<ProcessCallParameterConst> _listOfProcessCallParameterConst, Element _element){
		for (int i = 0; i < _listOfProcessCallParameterConst.size(); i++) {
			validateProcessCallParameterConst(_listOfProcessCallParameterConst.get(i), _element);
		}
	}
	
	/**
	 * Checks one constant: a negative number is only a warning here, whereas the same case is an
	 * error for moms parameters, and a missing name is also a warning. The value must be present
	 * and non-empty.
	 */
	private void validateProcessCallParameterConst(ProcessCallParameterConst _processCallParameterConst, Element _element) {
		String text = null;
		int numberValue = 0;
		numberValue = _processCallParameterConst.getNumber();
		if (numberValue < 0){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.WARNING,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamConst.invalidNumberLowerThanOne"), _processCallParameterConst.getName(), Integer.valueOf(numberValue)), 
					nodeResolver.resolveNode(_processCallParameterConst, ATTR_NUMBER)));
		}
		text = _processCallParameterConst.getName();
		if (text == null || text.equals("")){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.WARNING,
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamConst.warningNotSetName"), ""), 
					nodeResolver.resolveNode(_processCallParameterConst, ATTR_NAME)));
		} else {
			// Only named constants are recorded, each name once.
			if (!listOfDefinedConstParameterNames.contains(text))
				listOfDefinedConstParameterNames.add(text);
		}
		//Pruefung value
		text = _processCallParameterConst.getValue();
		// Unlike default values, where an empty string only warns, an empty constant value is an
		// error.
		if (text == null){
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					Severity.ERROR, 
					MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamConst.notSetParameterValue"), _processCallParameterConst.getName()), 
					nodeResolver.resolveNode(_processCallParameterConst, ATTR_VALUE)));
		} else {
			if (text.equals("")){
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						Severity.ERROR, 
						MessageFormat.format(Messages.getString("ProcessCallExtensionValidator.processParamConst.errorEmptyStringParameterValue"), _processCallParameterConst.getName()), 
						nodeResolver.resolveNode(_processCallParameterConst, ATTR_VALUE)));
			}
		}
	}

	/**
	 * Returns the parsed configuration, or null if no run has parsed one yet.
	 */
	public Serializable getConfigurationObject() {
		return this.processCallConfiguration;
	}

	/**
	 * Returns null rather than an empty list when no moms-type parameter was recorded.
	 */
	public List<String> getDocumentParametersToSelect() {
		if (listOfRequestedMomsParameterNames.size() == 0)
			return null;
		else
			return listOfRequestedMomsParameterNames;
	}

	public List<String> getGroupChangeCausingSortParameterNames() {
		return null;
	}

	public List<String> getKeyNamesOfRequestedUserData(int _eventType) {
		return null;
	}

	public List<String> getKeyNamesOfStoredUserData(int _eventType) {
		return null;
	}

	/**
	 * Runtime parameter names are returned only for the event code the extension starts on; every
	 * other event gets null.
	 */
	public List<String> getParameterNamesOfRequestedParameters(int _eventType) {
		if (_eventType == this.processCallConfiguration.getExtensionStartEventInt())
			return listOfRequestedParameterNamesFromExtensionContext;
		else
			return null;
	}

	/**
	 * Ignores the event type.
	 */
	public List<String> getParametersNamesOfStoredParameters(int _eventType) {
		return this.listOfStoredParameterNamesInExtensionContext;
	}

	public List<String> getResourceNamesOfPersistentStoredResources(int _eventType) {
		return null;
	}

	public List<String> getResourceNamesOfRequestedResources(int _eventType) {
		return null;
	}

	public List<String> getResourceNamesOfTransientPutResources(int _eventType) {
		return null;
	}
	
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
	}
	
	/**
	 * This and the next three methods read the parsed configuration, so they need a validation run
	 * that parsed it; before that the field is null.
	 */
	public boolean canRunParallel() {
		return processCallConfiguration.getCanRunParallel();
	}

	public boolean executeInNewPass() {
		return processCallConfiguration.getExecuteInNewPass();
	}
	
	public boolean executeNextExtensionInNewPass() {
		return processCallConfiguration.getExecuteNextExtensionInNewPass();
	}

	public int[] getEventsToCall() {
		return processCallConfiguration.getEventsToCall();
	}
	

	/**
	 * Unmarshals the single child element with the given tag name.
	 *
	 * @param _element				a DOM-Element
	 * @param _tagNameOfElement		the tag-name
	 * @return                      the instantiated object
	 * @throws ConfigurationException  if the element does not contain exactly one such child or castor gets errors  
	 */
 	@SuppressWarnings("unchecked")
	private final <T extends Object> T getObjectFromDomElement(final T _requestedObject, Element _element, String _tagNameOfElement)
		throws ConfigurationException 
	{
		T _localObjectFromDomElement = null;
		final boolean logToConsole = false;
		// getElementsByTagName matches descendants at any depth, not only direct children, so a
		// nested element of the same name also counts toward the one-element rule.
		final NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);
		final int lengthOfNodeList = nodeList.getLength();
		
		if (lengthOfNodeList != 1) {
			if (lengthOfNodeList == 0) {
				final String logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + ".";
				if (logToConsole) System.err.println(logMsg);
				throw new ConfigurationException(logMsg);				
			} else {
				final String logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList + "') child elements, but it should contain only one child-element.";
				if (logToConsole) System.err.println(logMsg);
				throw new ConfigurationException(logMsg);								
			}
				
		} else {
			// From here on _element refers to the found child, which unmarshalling and the
			// messages use.
			_element = (Element)nodeList.item(0);
			String logMsg;
			try {
				Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);
				_localObjectFromDomElement  = (T)unmarshaller.unmarshal(_element);
				// A null result is turned into a ConfigurationException, which the catch below
				// wraps once more with the tag name.
				if (_localObjectFromDomElement == null) {
					logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
					if (logToConsole) System.err.println(logMsg);
					throw new ConfigurationException(logMsg);
				}
				return _localObjectFromDomElement;
			} catch (Exception e) {
				logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: " + e.toString();
				if (logToConsole) System.err.println(logMsg);
				throw new ConfigurationException(logMsg, e);
			}
		}
	}
	
	/**
	 * Initializes the unmarshaller if not already created
	 * 
	 * @throws ConfigurationException
	 *            if there was a problem creating or initializing the
	 *            unmarshaller
	 */
	private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole) throws ConfigurationException {
		String logMsg = null;
		// Created once per validator; later calls reuse it, so the settings below apply to every
		// parse by this instance.
		if (unmarshaller == null) {
			try {
				Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
				// Ignoring unknown elements and attributes lets the XML carry content the Castor
				// mapping does not describe without failing the parse.
				localUnmarshaller.setIgnoreExtraElements(true);
				localUnmarshaller.setIgnoreExtraAttributes(true);
				unmarshaller = localUnmarshaller;
			} catch (Exception e) {
				logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
				if (_logToConsole) System.err.println(logMsg);
				// The cause is kept so the factory's failure stays visible in the wrapped
				// exception.
				throw new ConfigurationException(logMsg, e);
			}
		}
		return unmarshaller;
	}

	public void setURIResolver(URIResolver resolver) {
	}

	/**
	 * Returns a one-element list whose entry is null when no group name is configured; needs a
	 * parsed configuration.
	 */
	public List<String> getGroupNames() {
		return Arrays.asList(new String[] {processCallConfiguration.getGroupName()});
	}

	public Collection<String> getGroupNamesForGroupStartEvents() {
		// nicht benutzt
		return null;
	}

	public Collection<String> getGroupNamesForGroupEndEvents() {
		// nicht benutzt
		return null;
	}


	public List<String> getMomsParametersToUpdate(int eventType) {
		return null; // not used
	}

	public List<String> getCollectFileParametersToUpdate(int eventType){
		// not USED
		return null;
	}
	
	public List<String> getStackRunParametersToUpdate(int eventType){
		// not USED
		return null;
	}


	public final void setName(String pName) {
	}


	/**
	 * Has no effect here; getGroupNames reads the group name only from the parsed configuration.
	 */
	public void setGroupName(String name) {
	}	
}
