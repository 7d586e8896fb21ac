/*
 * Checks the XML configuration of a stack extension that writes a file or a resource, and builds a
 * FileExtensionConfiguration from it. Each problem found is added to a shared list of
 * InvalidConfigurationInfo entries, and the checks carry on after a problem. configure and
 * validateFormatFile wrap the checks and throw a ConfigurationException when errors result.
 * validateConfiguration reads the attributes and the FileName child in a fixed order and stores
 * the element, resolver, parameter validator and stack in fields for later helpers. When a format
 * URL and a URI resolver are present, it loads the format file and splits it at each "FTE-" marker
 * into template events holding "%(...)" parameters. Each template is then trial-formatted with
 * test values, using this class as the ParameterValueResolver.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueFormatterException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueResolver;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterValueResolver;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.FileExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.FileExtensionConfiguration.FileMode;
import de.dorrevia.moms.configuration.extension.stack.FileExtensionConfiguration.StoreMode;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.FormatParameter.FormatType;
import de.dorrevia.moms.configuration.validator.stack.FormatTemplateEvent.EventType;
import de.dorrevia.moms.configuration.validator.stack.FormatTemplateEvent.FormatMethodInvocationException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Besides checking, the validator answers later queries about events, requested parameters and
 * stored resources from the configuration it built. As a ParameterValueResolver it supplies the
 * test values that are used when a template is trial-formatted.
 */
public class FileExtensionValidator extends AbstractStackExtensionConfigurationValidator implements ParameterValueResolver {
	/**
	 * Prefix naming the extension and its stack. It is passed as the first argument of every
	 * InvalidConfigurationInfo, so each message points at the right extension.
	 */
	private String parentInfo;
	private FileExtensionConfiguration fileExtensionConfiguration;
	/**
	 * Keyed by the stack event at which parameters are requested. validateFileName and
	 * validateFormatTemplateEvent fill it with runtime parameter names, and
	 * getParameterNamesOfRequestedParameters reads it. Names of OMS parameters go to the
	 * configuration instead.
	 */
	private Map<StackEvent, List<String>> namesOfRequestedParametersPerEvent = new HashMap<StackEvent, List<String>>();
	/**
	 * Held so that helpers called after validateConfiguration, such as getDataType and
	 * validateFormatTemplateEvent, can point their messages at the configuration element.
	 */
	private Element element;
	private NodeResolver nodeResolver;
	private ParameterValidator parameterValidator;
	private Stack stack;

	private static final String XML_ATTR_STORE_MODE = "storeMode";
	private static final String XML_ATTR_OUTPUT_NAME = "outputName";
	private static final String XML_ATTR_OUTPUT_TYPE = "outputType";
	private static final String XML_ATTR_FILE_MODE = "fileMode";
	private static final String XML_ATTR_GROUP_NAME = "groupName";
	private static final String XML_ATTR_FORMAT_URL = "formatUrl";
	private static final String XML_ATTR_CHARSET = "charSet";
	private static final String XML_ATTR_LOCALE = "locale";

	/**
	 * Marker that opens each template event in the format file. Its length is subtracted in
	 * extractParameters so that a section ends before the next marker.
	 */
	private static final String FTE_START_SEQUENCE = "FTE-";

	/**
	 * The extension's simple class name and the stack name form parentInfo here. The check itself
	 * then runs with a fresh NodeResolver and no extension configuration.
	 */
	public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName) throws ConfigurationException {
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		// A null extension configuration keeps the parentInfo built just above, because
		// validateConfiguration replaces it only when one is given.
		validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);
		// Warnings alone do not throw. Only the presence of an error, as reported by
		// doInvalidConfigurationInfoContainError, turns the collected list into an exception.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
			throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
	}

	public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {
		if (extensionConfiguration != null)
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
		// Returns before any field is assigned, so the helpers and getters keep whatever state an
		// earlier call left.
		if (element == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
		// These fields must be set before any helper runs, because getDataType,
		// loadFormatFileAndValidate and validateFormatTemplateEvent read them instead of taking
		// parameters.
		this.element = element;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		this.stack = stack;
		fileExtensionConfiguration = new FileExtensionConfiguration();
		// storeMode is required. valueOf needs the exact enum constant name, so any other spelling
		// is reported as invalid and leaves the store mode null.
		String value = DynamicValueValidator.getElementAttribute(element, XML_ATTR_STORE_MODE);
		if (value == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.storeModeNotSet"), nodeResolver.resolveElement(element, XML_ATTR_STORE_MODE), XML_ATTR_STORE_MODE, true));
		else {
			try {
				fileExtensionConfiguration.setStoreMode(FileExtensionConfiguration.StoreMode.valueOf(value));
			} catch (IllegalArgumentException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.invalidStoreMode"), nodeResolver.resolveElement(element, XML_ATTR_STORE_MODE)));
			}
		}
		// Optional. Boolean.parseBoolean gives true only for "true" in any letter case, so any
		// other text means false.
		value = DynamicValueValidator.getElementAttribute(element, "appendExistingFile");
		if (value != null)
			fileExtensionConfiguration.setAppendExistingFile(Boolean.parseBoolean(value));
		// fileMode is handled like storeMode. A missing or unknown value leaves the file mode
		// null, which later skips the switch that registers events.
		value = DynamicValueValidator.getElementAttribute(element, XML_ATTR_FILE_MODE);
		if (value == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.fileModeNotSet"), nodeResolver.resolveElement(element, XML_ATTR_FILE_MODE), XML_ATTR_FILE_MODE, true));
		else {
			try {
				fileExtensionConfiguration.setFileMode(FileExtensionConfiguration.FileMode.valueOf(value));
			} catch (IllegalArgumentException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.invalidFileMode"), nodeResolver.resolveElement(element, XML_ATTR_FILE_MODE)));
			}
		}
		// Only a missing groupName clears this flag. A name that matches no group on the stack is
		// reported but leaves the flag true, so the group events are still registered below.
		boolean fileModeGroupNameConfigurationIsValid = true;
		if (FileExtensionConfiguration.FileMode.GROUP.equals(fileExtensionConfiguration.getFileMode())) {
			value = DynamicValueValidator.getElementAttribute(element, XML_ATTR_GROUP_NAME);
			if (value == null) {
				fileModeGroupNameConfigurationIsValid = false;
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.groupNameNotSet"), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME), XML_ATTR_GROUP_NAME, true));
			} else {
				fileExtensionConfiguration.setGroupName(value);
				// The group named here must be defined on the same stack.
				GroupingExtensionConfiguration groupingExtensionConfiguration = stack.getGroupByName(value);
				if (groupingExtensionConfiguration == null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), value, stack.getName()), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME)));
				else if (stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel() && !groupingExtensionConfiguration.isProcessInOnePstack())
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.groupProcessedByPStacks"), value), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME)));
			}
		}
		// A store mode that is missing or invalid skips every output check below, so no error is
		// added for a missing FileName, outputName or outputType.
		if (fileExtensionConfiguration.getStoreMode() != null) {
			String outputName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_OUTPUT_NAME);
			String outputType = DynamicValueValidator.getElementAttribute(element, XML_ATTR_OUTPUT_TYPE);
			if (fileExtensionConfiguration.getStoreMode().equals(FileExtensionConfiguration.StoreMode.FILE)) {
				// This must run after fileMode and groupName are read, because validateFileName
				// chooses the event for the file name's parameters from them.
				validateFileName(element, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
				if (outputName != null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.WARNING, Messages.getString("FileExtensionValidator.ignored.outputName"), nodeResolver.resolveElement(element, XML_ATTR_OUTPUT_NAME), XML_ATTR_OUTPUT_NAME, true));
				if (outputType != null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.WARNING, Messages.getString("FileExtensionValidator.ignored.outputType"), nodeResolver.resolveElement(element, XML_ATTR_OUTPUT_TYPE), XML_ATTR_OUTPUT_TYPE, true));
			} else {
				// In the two resource store modes the output is named by outputName and
				// outputType. Both are required, and any FileName child is only warned about.
				if (outputName == null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.outputNameNotSet"), nodeResolver.resolveElement(element, XML_ATTR_OUTPUT_NAME), XML_ATTR_OUTPUT_NAME, true));
				else
					fileExtensionConfiguration.setOuputName(outputName);
				if (outputType == null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.outputTypeNotSet"), nodeResolver.resolveElement(element, XML_ATTR_OUTPUT_TYPE), XML_ATTR_OUTPUT_TYPE, true));
				else
					fileExtensionConfiguration.setOutputType(outputType);
				// getElementsByTagName searches all descendants, so a FileName element nested
				// deeper than a direct child also triggers this warning.
				if (element.getElementsByTagName("FileName").getLength() > 0)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.WARNING, Messages.getString("FileExtensionValidator.ignored.fileName"), nodeResolver.resolveElement(element, null)));
			}
		}
		if (fileExtensionConfiguration.getFileMode() != null) {
			// The DOCUMENT_COLLECTION file mode is accepted only together with the FILE store
			// mode.
			if (fileExtensionConfiguration.getStoreMode() != null && fileExtensionConfiguration.getFileMode().equals(FileMode.DOCUMENT_COLLECTION) && !fileExtensionConfiguration.getStoreMode().equals(StoreMode.FILE))
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.fileModeDCnotAllowedWithStoreMode"), nodeResolver.resolveElement(element, XML_ATTR_FILE_MODE)));
			// Registers the stack events the extension is called at, and the event at which the
			// file is stored. That store event is always the last event of the mode: 2 for a
			// document, 5 for a collection end, and 8 for a group end.
			switch (fileExtensionConfiguration.getFileMode()) {
			case DOCUMENT:
				fileExtensionConfiguration.getEventsToCall().add(StackEvent.getEvent(2));
				fileExtensionConfiguration.setStackEventToStoreFile(StackEvent.getEvent(2));
				break;

			case DOCUMENT_COLLECTION:
				fileExtensionConfiguration.getEventsToCall().add(StackEvent.getEvent(4));
				fileExtensionConfiguration.getEventsToCall().add(StackEvent.getEvent(5));
				fileExtensionConfiguration.setStackEventToStoreFile(StackEvent.getEvent(5));
				// A file spanning a whole document collection is built across events 4 and 5, so
				// this mode is marked as unable to run in parallel.
				fileExtensionConfiguration.setCanRunParallel(false);
				break;

			case GROUP:
				// Without a group name no events can be keyed, so nothing is registered and no
				// store event is set.
				if (fileModeGroupNameConfigurationIsValid) {
					fileExtensionConfiguration.getEventsToCall().add(new StackEvent(7, fileExtensionConfiguration.getGroupName()));
					fileExtensionConfiguration.getEventsToCall().add(new StackEvent(8, fileExtensionConfiguration.getGroupName()));
					fileExtensionConfiguration.setStackEventToStoreFile(new StackEvent(8, fileExtensionConfiguration.getGroupName()));
				}
				break;
			}
		}
		// formatUrl is required, but its content is only checked further down when a URI resolver
		// is available.
		value = DynamicValueValidator.getElementAttribute(element, XML_ATTR_FORMAT_URL);
		if (value == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.formatUrlNotSet"), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL), XML_ATTR_FORMAT_URL, true));
		else
			fileExtensionConfiguration.setFormatUrl(value);
		value = DynamicValueValidator.getElementAttribute(element, XML_ATTR_CHARSET);
		if (value != null)
			fileExtensionConfiguration.setCharSet(value);
		// The value must equal Locale.toString() of an installed locale, which uses an underscore.
		// "de_DE" can match, while "de-DE" never does.
		value = DynamicValueValidator.getElementAttribute(element, XML_ATTR_LOCALE);
		if (value != null) {
			Locale matchedLocale = null;
			StringBuilder allLocales = new StringBuilder();
			for (Locale locale : Locale.getAvailableLocales()) {
				if (locale.toString().equals(value)) {
					matchedLocale = locale;
					break;
				}
				// Builds the list of locale names used in the error message. It stops at a match,
				// so it is complete only when no locale matched.
				allLocales.append((allLocales.length() > 0 ? ", " : "") + locale.toString());
			}
			if (matchedLocale == null)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.invalidLocale"), value, allLocales), nodeResolver.resolveElement(element, XML_ATTR_LOCALE)));
			else
				fileExtensionConfiguration.setLocale(matchedLocale);
		}
		value = DynamicValueValidator.getElementAttribute(element, "executeInNewPass");
		if (value != null)
			fileExtensionConfiguration.setExecuteInNewPass(Boolean.parseBoolean(value));
		value = DynamicValueValidator.getElementAttribute(element, "executeNextExtensionInNewPass");
		if (value != null)
			fileExtensionConfiguration.setExecuteNextExtensionInNewPass(Boolean.parseBoolean(value));
		// The charset and locale must be read before this point. Parsing the format file builds
		// date formats with the locale and converts the templates with the charset.
		if (uriResolver != null) {
			if (fileExtensionConfiguration.getFormatUrl() != null)
				loadFormatFileAndValidate(invalidConfigurationInfos);
		}
		fileExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(element));
	}

	/**
	 * Only the first FileName element is used. Its content is checked as a dynamic value, and its
	 * parameters are recorded against the first event of the file mode.
	 */
	private void validateFileName(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {
		NodeList nodeList = element.getElementsByTagName("FileName");
		if (nodeList.getLength() < 1)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("FileExtensionValidator.fileNameNotSet"), nodeResolver.resolveElement(element, null)));
		else {
			Element fileNameElement = (Element) nodeList.item(0);
			DynamicValueValidator dynamicValueValidator = new DynamicValueValidator();
			DynamicValue dynamicValue = dynamicValueValidator.validate(fileNameElement, invalidConfigurationInfos, nodeResolver, "FormatArgument", parentInfo, element, parameterValidator);
			fileExtensionConfiguration.setFileName(dynamicValue);
			StackEvent eventToCall = null;
			// The file name is resolved at the opening event of each mode: 4 at a collection
			// start, 2 per document, and 7 at a group start with the group name.
			if (FileMode.DOCUMENT_COLLECTION.equals(fileExtensionConfiguration.getFileMode()))
				eventToCall = StackEvent.getEvent(4);
			else if (FileMode.DOCUMENT.equals(fileExtensionConfiguration.getFileMode()))
				eventToCall = StackEvent.getEvent(2);
			else if (FileMode.GROUP.equals(fileExtensionConfiguration.getFileMode()) && fileExtensionConfiguration.getGroupName() != null)
				eventToCall = new StackEvent(7, fileExtensionConfiguration.getGroupName());
			// When the file mode is missing, or the mode is GROUP without a name, no event is
			// chosen and the file name's parameters are not recorded.
			if (eventToCall != null) { 
				List<String> namesOfRequestedRuntimeParameters = namesOfRequestedParametersPerEvent.get(eventToCall);
				if (namesOfRequestedRuntimeParameters == null)
					namesOfRequestedParametersPerEvent.put(eventToCall, namesOfRequestedRuntimeParameters = new ArrayList<>());
				for (Parameter parameter : dynamicValue.getParameter()) {
					// OMS parameters are selected per document through the configuration. All
					// other parameters are runtime parameters requested at the chosen event.
					if (parameter.getType().equals(ParameterType.OMS))
						fileExtensionConfiguration.getNamesOfMomsParametersToSelect().add(parameter.getName());
					else
						namesOfRequestedRuntimeParameters.add(parameter.getName());
				}
			}
		}
	}

	/**
	 * Any exception from loading or checking the file becomes a single error. Its text is the
	 * exception message, or the simple class name when the message is null.
	 */
	private void loadFormatFileAndValidate(Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		try {
			byte[] bytes = loadFileFromUrlOrValidatorCache(fileExtensionConfiguration.getFormatUrl());
			validateFormatFile(bytes, invalidConfigurationInfos);
		} catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.loadFormatFileError"), e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
		}
	}

	/**
	 * Checks the given format bytes on their own and throws on errors. It relies on
	 * fileExtensionConfiguration, element, nodeResolver and stack having been set by an earlier
	 * validateConfiguration call.
	 */
	public void validateFormatFile(byte[] format) throws ConfigurationException {
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		validateFormatFile(format, invalidConfigurationInfos);
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
			throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
	}

	/**
	 * Parsed events are appended to the configuration's list rather than replacing it.
	 */
	private void validateFormatFile(byte[] format, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		try {
			List<Parameter> parameters = new ArrayList<Parameter>();
			List<FormatTemplateEvent> formatTemplateEvents = extractParameters(format, parameters, invalidConfigurationInfos);
			fileExtensionConfiguration.getFormatTemplateEvents().addAll(formatTemplateEvents);
		} catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.formatFileInvalid"), e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
			e.printStackTrace();
		}
		// Runs even when parsing threw, over whatever template events the configuration already
		// holds.
		for (FormatTemplateEvent formatTemplateEvent : fileExtensionConfiguration.getFormatTemplateEvents())
			validateFormatTemplateEvent(formatTemplateEvent, invalidConfigurationInfos);
	}

	/**
	 * Registers the stack event each template needs, assigns test values to its parameters, and
	 * trial-formats the template so that bad specifiers are reported now instead of at run time.
	 */
	private void validateFormatTemplateEvent(FormatTemplateEvent formatTemplateEvent, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		// Group start and end templates must name a group that is defined on the stack.
		if ((FormatTemplateEvent.EventType.GRP_END.equals(formatTemplateEvent.getEventType()) || FormatTemplateEvent.EventType.GRP_START.equals(formatTemplateEvent.getEventType())) && stack.getGroupByName(formatTemplateEvent.getGroupName()) == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), formatTemplateEvent.getGroupName(), stack.getName()), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
		int eventNumber = getEventToCall(formatTemplateEvent.getEventType());
		StackEvent eventToCall;
		// Group events 7 and 8 are keyed by group name, so they are built with it. The other
		// events come from StackEvent.getEvent by number.
		if (eventNumber == 7 || eventNumber == 8)
			fileExtensionConfiguration.getEventsToCall().add(eventToCall = new StackEvent(eventNumber, formatTemplateEvent.getGroupName()));
		else
			fileExtensionConfiguration.getEventsToCall().add(eventToCall = StackEvent.getEvent(eventNumber));
		// For a group end template, the group name is recorded; getGroupNamesForGroupEndEvents
		// later reports these names.
		if (eventNumber == 8)
			fileExtensionConfiguration.addGroupNameOfFormatTemplateGroupEndEvents(formatTemplateEvent.getGroupName());
		for (FormatParameter formatParameter : formatTemplateEvent.getParameters()) {
			try {
				// Each parameter gets a test value of its type, and getValue returns that value
				// during the trial format below.
				formatParameter.setValue(DynamicValueValidator.getTestValue(formatParameter));
			} catch (Exception e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.errorGettingTestValue"), formatParameter.getName(), e.getMessage() == null ? e.getClass().getName() : e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
			}
		}
		// The format bytes are requested with the charset in test mode. An unsupported charset is
		// reported and ends the check of this template.
		byte[] format = null;
		try {
			format = formatTemplateEvent.getFormatWithSpecifiers(fileExtensionConfiguration.getCharSet(), true);
		} catch (UnsupportedEncodingException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.errorGettingFormatWithSpecifiers"), fileExtensionConfiguration.getCharSet(), e.getMessage() == null ? e.getClass().getName() : e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_CHARSET)));
			return;
		} catch (FormatMethodInvocationException e) {
		}
		String formatString = getFormatAsString(format, invalidConfigurationInfos);
		// A null result means the charset could not be used and an error was already added.
		if (formatString == null)
			return;
		DynamicValue dynamicValue = new DynamicValue(formatString);
		List<String> namesOfRequestedRuntimeParameters = namesOfRequestedParametersPerEvent.get(eventToCall);
		if (namesOfRequestedRuntimeParameters == null)
			namesOfRequestedParametersPerEvent.put(eventToCall, namesOfRequestedRuntimeParameters = new ArrayList<>());
		for (FormatParameter parameter : formatTemplateEvent.getParameters()) {
			// Only FORMATTER-type parameters that received a test value are handed to the trial
			// format. Every parameter is still recorded as requested, whatever its type.
			if (parameter.getValue() != null && parameter.getFormatType() == FormatParameter.FormatType.FORMATTER)
				dynamicValue.addParameter(parameter);
			if (parameter.getType().equals(ParameterType.OMS))
				fileExtensionConfiguration.getNamesOfMomsParametersToSelect().add(parameter.getName());
			else
				namesOfRequestedRuntimeParameters.add(parameter.getName());
		}
		try {
			// The output stream is discarded. Only a DynamicValueFormatterException from resolving
			// matters, because it shows that a specifier does not fit its test value.
			DynamicValueResolver dynamicValueResolver = new DynamicValueResolver(this);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			dynamicValueResolver.resolveValue(dynamicValue, byteArrayOutputStream, fileExtensionConfiguration.getCharSet(), fileExtensionConfiguration.getLocale());
		} catch (DynamicValueFormatterException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.formattingFailed"), e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
		}
	}

	/**
	 * Called by DynamicValueResolver during the trial format. Only FormatParameter objects are
	 * added to that dynamic value, so the cast holds, and the result is the test value set
	 * earlier.
	 */
	@Override
	public Object getValue(Parameter parameter) throws DynamicValueFormatterException {
		return ((FormatParameter)parameter).getValue();
	}

	/**
	 * Returns null after reporting an unsupported charset, and callers stop on null.
	 */
	private String getFormatAsString(byte[] format, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		try {
			return FormatTemplateEvent.getFormatAsString(format, fileExtensionConfiguration.getCharSet());
		} catch (UnsupportedEncodingException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.invalidCharset"), e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_CHARSET)));
			return null;
		}
	}

	// Maps a format template event type to the numeric stack event id
	private int getEventToCall(EventType eventType) {
		switch (eventType) {
		case DC_START:
			return 4;
		case DC_END:
			return 5;
		case DOC:
			return 2;
		case GRP_START:
			return 7;
		// Any type not listed above, GRP_END included, maps to 8, the group end event.
		default:
			return 8;
		}
	}

	private List<FormatTemplateEvent> extractParameters(byte[] format, List<Parameter> parameters, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) throws Exception {
		List<FTEStartPosition> fteStartIndexes = getFormatTemplateEventStartIndexes(format);
		List<FormatTemplateEvent> formatTemplateEvents = new ArrayList<FormatTemplateEvent>();
		if (fteStartIndexes.size() == 0)
			formatTemplateEvents.add(extractParameters(FormatTemplateEvent.EventType.DOC, null, format, 0, format.length, 0, invalidConfigurationInfos, null));
		else {
			for (int i = 0; i < fteStartIndexes.size(); ) {
				FTEStartPosition fteStartPosition = fteStartIndexes.get(i);
				int startIndex = fteStartPosition.index;
				// A section runs from just after its marker to just before the next marker's
				// "FTE-", or to the last byte for the final section. With the next marker's index
				// at 15, the end is 15 - 1 - 4 = 10.
				int endIndex = i > fteStartIndexes.size() - 2 ? format.length - 1 : fteStartIndexes.get(i + 1).index - 1 - FTE_START_SEQUENCE.length();
				int lineNr = fteStartPosition.lineNr;
				StringBuilder buffer = new StringBuilder();
				boolean inGroupName = false, inAttributeList = false;
				EventType eventType = null;
				String groupName = null, separator = null;
				// Scans the header line: an event type name, an optional "(separator)", and for
				// group events "-groupName". It stops at the line break and moves startIndex to
				// the first byte of the template body.
				for (int j = startIndex; j <= endIndex; j++) {
					byte b = format[j];
					if (inGroupName) {
						if (b == '\r' || b == '\n') {
							// Ends the group name at the line break and strips surrounding space.
							// The emptiness test uses the raw buffer length.
							groupName = buffer.toString().strip();
							if (buffer.length() < 1)
								throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.groupNameMissing"), eventType, fteStartPosition.index, lineNr));
							// A CR followed by an LF is consumed as one line break, so the body
							// starts after both bytes.
							if (b == '\r' && j < endIndex && format[j + 1] == '\n')
								startIndex = j + 2;
							else
								startIndex = j + 1;
							lineNr++;
							break;
						}
						// Header bytes are appended one by one as chars, so only single-byte
						// characters come through as written.
						buffer.append((char)b);
					}	else if (inAttributeList) {
						if (b == ')') {
							String attributeList = buffer.toString();
							// Text between the brackets becomes the separator, and an empty pair
							// gives null. A separator is accepted only for GRP_START and DOC.
							separator = attributeList.length() > 0 ? attributeList : null;
							if (separator != null && eventType != EventType.GRP_START && eventType != EventType.DOC)
								throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.separatorForWrongEvent"), eventType, fteStartPosition.index, lineNr));
							inAttributeList = false;
							buffer.setLength(0);
						} else
							buffer.append((char)b);
					} else if (b == '(' || b == '-' || b == '\r' || b == '\n') {
						// The event type is taken from the text read before the first delimiter.
						// Later delimiters do not parse it again.
						if (eventType == null) {
							try {
								eventType = FormatTemplateEvent.EventType.valueOf(buffer.toString());
							} catch (IllegalArgumentException e) {
								throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.eventTypeInvalid"), buffer.toString(), fteStartPosition.index, lineNr));
							}
						}
						if (b == '(') {
							inAttributeList = true;
							buffer.setLength(0);
						} else {
							if (eventType == FormatTemplateEvent.EventType.GRP_START || eventType == FormatTemplateEvent.EventType.GRP_END) {
								// Group events must be followed by "-" and a name. A line break
								// right after GRP_START or GRP_END is reported as a missing group
								// name.
								if (b != '-')
									throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.groupNameMissing"), eventType, fteStartPosition.index, lineNr));
								inGroupName = true;
								buffer.setLength(0);
							} else {
								// For other event types the header ends at the line break. A "-"
								// here means a group name was given for a type that takes none.
								if (b == '\r' || b == '\n') {
									if (b == '\r' && j < endIndex && format[j + 1] == '\n')
										startIndex = j + 2;
									else
										startIndex = j + 1;
									lineNr++;
									break;
								} else
									throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noGroupEvent"), eventType, fteStartPosition.index, lineNr));
							}
						}
					} else
						buffer.append((char)b);
				}
				// For every section but the last, one trailing LF and then one CR are trimmed, so
				// the line break before the next marker is not part of the template. In
				// "FTE-DOC\nab\nFTE-..." the body shrinks from "ab\n" to "ab".
				if (i < fteStartIndexes.size() - 1) {
					if (endIndex - startIndex > 0 && format[endIndex] == '\n')
						endIndex--;
					if (endIndex - startIndex > 0 && format[endIndex] == '\r')
						endIndex--;
				}
				int length = endIndex - startIndex + 1;
				// A header that reaches the section end without a line break leaves the event type
				// null and fails here.
				if (eventType == null)
					throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.parsingEventTypeFailed"), fteStartPosition.index, lineNr));
				if ((eventType == EventType.GRP_START || eventType == EventType.GRP_END) && groupName == null)
					throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.parsingGrupNameFailed"), fteStartPosition.index, lineNr));
				if (inAttributeList)
					throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.eventTypeAttributeListNotClosed"), buffer.toString(), fteStartPosition.index, lineNr));
				FormatTemplateEvent formatTemplateEvent = extractParameters(eventType, groupName, format, startIndex, length, lineNr, invalidConfigurationInfos, separator);
				// Duplicates are detected through FormatTemplateEvent equality. The error text
				// differs depending on whether the repeated type is a group type, which also names
				// the group.
				if (formatTemplateEvents.contains(formatTemplateEvent)) {
					if (formatTemplateEvent.getEventType() != EventType.GRP_END && formatTemplateEvent.getEventType() != EventType.GRP_START)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.eventTypeExist"), fteStartPosition.index, lineNr, formatTemplateEvent.getEventType()));
					else
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.eventTypeExistForGroup"), fteStartPosition.index, lineNr, formatTemplateEvent.getEventType(), formatTemplateEvent.getGroupName()));
				}
				formatTemplateEvents.add(formatTemplateEvent);
				i++;
			}
		}
		return formatTemplateEvents;
	}

	/**
	 * Copies the section into a plain template and cuts out each
	 * "%(K,name,type,default,specifier)" declaration. K is M for an OMS parameter and R for a
	 * runtime parameter. Each FormatParameter records the offset j in the plain text where its
	 * declaration stood.
	 */
	private FormatTemplateEvent extractParameters(FormatTemplateEvent.EventType eventType, String groupName, byte[] format, int startIndex, int length, int lineNr, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String separator) throws Exception {
		List<FormatParameter> parameters = new ArrayList<FormatParameter>();
		byte[] plainFormat = new byte[length];
		int j = 0;
		for (int i = startIndex; i < startIndex + length; i++) {
			byte currentByte = format[i];
			// Counts lines only to report the position of errors.
			if (currentByte == '\n')
				lineNr++;
			if (currentByte != '%')
				plainFormat[j++] = currentByte;
			else {
				// "%%" is an escaped percent. Both bytes are kept in the plain template and not
				// parsed as a parameter.
				if (i < startIndex + length - 1 && format[i + 1] == '%') {
					plainFormat[j++] = currentByte;
					plainFormat[j++] = format[i + 1];
					i++;
				} else {
					// Requires the section to extend at least 6 bytes from the "%". For example,
					// with the section ending at 20, a "%" at 15 fails, because 20 < 21, while a
					// "%" at 14 passes.
					if (startIndex + length < i + 6)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noSpaceAfterFormatParameter"), i, lineNr));
					if (format[i + 1] != '(')
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.formatParameterNoOpenBracket"), i, lineNr));
					ParameterType parameterType = null;
					if (format[i + 2] != 'M' && format[i + 2] != 'R')
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noMorRAfterFormatParameterStart"), i, lineNr));
					if (format[i + 2] == 'M')
						parameterType = ParameterType.OMS;
					else
						parameterType = ParameterType.RUNTIME;
					if (format[i + 3] != ',')
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noMorRAfterFormatParameterStart"), i, lineNr));
					int endIndex = -1;
					StringBuilder parameterNameBuilder = new StringBuilder();
					// The name runs up to the next comma. A comma is required, and at least one
					// byte must follow it.
					for (int k = i + 4; k < startIndex + length; k++) {
						byte currentNameByte = format[k];
						if (currentNameByte == ',') {
							endIndex = k;
							break;
						} else
							parameterNameBuilder.append((char)currentNameByte);
					}
					if (endIndex == -1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noCommaAfterFormatParameterName"), i, lineNr));
					String parameterName = parameterNameBuilder.toString();
					if (parameterName.length() < 1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noParameterName"), i, lineNr));
					if (endIndex >= startIndex + length - 1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noFurtherAttributeAfterParameterName"), i, lineNr));
					int dataTypeStartPos = endIndex + 1;
					endIndex = -1;
					StringBuilder dataTypeBuilder = new StringBuilder();
					for (int k = dataTypeStartPos; k < startIndex + length; k++) {
						byte currentTypeByte = format[k];
						if (currentTypeByte == ',') {
							endIndex = k;
							break;
						} else
							dataTypeBuilder.append((char)currentTypeByte);
					}
					if (endIndex == -1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noCommaAfterFormatParameterType"), i, lineNr));
					// An empty type field becomes null, which getDataType accepts only for
					// predefined runtime parameter names.
					String runtimeParameterDataType = dataTypeBuilder.length() > 0 ? dataTypeBuilder.toString() : null; 
					Class<?> dataType = getDataType(parameterName, parameterType, runtimeParameterDataType, invalidConfigurationInfos, parameterValidator);
					// getDataType has already added its own error when it returns null. This
					// exception then stops parsing of the whole file.
					if (dataType == null)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.invalidFormatParameterType"), i, lineNr));
					if (endIndex >= startIndex + length - 1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noFurtherAttributeAfterParameterType"), i, lineNr));
					int defaultValueStartPos = endIndex + 1;
					endIndex = -1;
					List<Byte> defaultValueBytes = new ArrayList<Byte>();
					for (int k = defaultValueStartPos; k < startIndex + length; k++) {
						byte currentDefaultByte = format[k];
						if (currentDefaultByte == ',') {
							endIndex = k;
							break;
						} else
							defaultValueBytes.add(currentDefaultByte);
					}
					if (endIndex == -1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noCommaAfterFormatDefaultValue"), i, lineNr));
					byte[] defaultValue = null;
					// An empty default value between the commas is stored as null, not as an empty
					// array.
					if (defaultValueBytes.size() > 0) {
						defaultValue = new byte[defaultValueBytes.size()];
						for (int l = 0; l < defaultValue.length; l++)
							defaultValue[l] = defaultValueBytes.get(l);
					}
					if (endIndex >= startIndex + length - 1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noFurtherAttributeAfterDefaultValue"), i, lineNr));
					int formatSpecifierStartPos = endIndex + 1;
					endIndex = -1;
					// The search starts at the specifier start, so a closing bracket there marks
					// an empty specifier.
					for (int k = formatSpecifierStartPos; k < startIndex + length; k++) {
						byte currentSpecifierByte = format[k];
						if (currentSpecifierByte == ')') {
							endIndex = k;
							break;
						}
					}
					if (endIndex == -1)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noClosingBracketAfterFormatSpecifier"), i, lineNr));
					if (endIndex <= formatSpecifierStartPos)
						throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.noFormatSpecifier"), i, lineNr));
					byte[] formatSpecifier = new byte[endIndex - formatSpecifierStartPos];
					System.arraycopy(format, formatSpecifierStartPos, formatSpecifier, 0, formatSpecifier.length);
					// j is the current length of the plain template, so the parameter is placed
					// where its declaration was cut out.
					FormatParameter formatParameter = new FormatParameter(formatSpecifier, defaultValue, j, parameterName, parameterType, dataType);
					if (formatParameter.getFormatType() == FormatType.DATE_FORMAT) {
						try {
							// The pattern bytes become a String in the platform default charset.
							// The configured locale is used when set, otherwise the default
							// locale.
							SimpleDateFormat simpleDateFormat = fileExtensionConfiguration.getLocale() == null ? new SimpleDateFormat(new String(formatParameter.getFormat())) : new SimpleDateFormat(new String(formatParameter.getFormat()), fileExtensionConfiguration.getLocale());
							formatParameter.setSimpleDateFormat(simpleDateFormat);
						} catch (IllegalArgumentException e) {
							throw new Exception(MessageFormat.format(Messages.getString("FileExtensionValidator.extractParameters.invalidDateFormatPattern"), i, lineNr));
						}
					}
					parameters.add(formatParameter);
					// Moves i to the closing bracket, and the loop's increment then continues
					// after it.
					i = endIndex;
				}
			}
		}
		// plainFormat was sized for the whole section, so it is cut down to the j bytes actually
		// written.
		byte[] formatText = new byte[j];
		System.arraycopy(plainFormat, 0, formatText, 0, j);
		FormatTemplateEvent formatTemplateEvent = new FormatTemplateEvent(formatText, parameters, eventType, groupName, separator);
		return formatTemplateEvent;
	}

	/**
	 * An OMS parameter takes its Java type from the parameter definition found by name. A
	 * predefined stack or extension runtime parameter has a fixed type, and any other runtime
	 * parameter needs an explicit type name that Parameter.getJavaType accepts. On failure it adds
	 * an error and returns null.
	 */
	private Class<?> getDataType(String parameterName, ParameterType parameterType, String runtimeParameterDataType, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, ParameterValidator parameterValidator) {
		Class<?> dataType = null;
		if (parameterType.equals(ParameterType.OMS)) {
			de.dorrevia.moms.configuration.model.Parameter momsParameter = parameterValidator.getParameter(parameterName);
			if (momsParameter == null)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("DynamicValueValidator.momsParameterNotExists"), parameterName), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
			else
				dataType = momsParameter.getJavaType();
		} else {
			if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName))
				dataType = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
			else {
				if (runtimeParameterDataType != null && runtimeParameterDataType.length() >= 1) {
					dataType = de.dorrevia.moms.configuration.model.Parameter.getJavaType(runtimeParameterDataType);
					if (dataType == null)
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("DynamicValueValidator.invalidRuntimeParameterType"), parameterName), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
				} else {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("DynamicValueValidator.runtimeParameterTypeNotSet"), parameterName), nodeResolver.resolveElement(element, XML_ATTR_FORMAT_URL)));
				}
			}
		}
		return dataType;
	}

	/**
	 * index is the first byte after a "FTE-" marker, and lineNr is the 1-based line of that byte.
	 */
	private static class FTEStartPosition {
		private int index;
		private int lineNr;

		public FTEStartPosition(int index, int lineNr) {
			this.index = index;
			this.lineNr = lineNr;
		}
	}

	/**
	 * Finds every "FTE-" marker and returns the position right after it, with line numbers counted
	 * from 1.
	 */
	private List<FTEStartPosition> getFormatTemplateEventStartIndexes(byte[] format) {
		List<FTEStartPosition> startIndexes = new ArrayList<FTEStartPosition>();
		int byteMatchIndex = 0;
		byte[] fteStartSeq = FTE_START_SEQUENCE.getBytes();
		int lineNr = 0;
		for (int i = 0; i < format.length; i++) {
			byte b = format[i];
			// The counter is raised on the first byte and on each LF, so it always holds the line
			// of byte i.
			if (i == 0 || b == '\n')
				lineNr++;
			// A full match is recorded on the following iteration, whose byte is not compared
			// against the marker. In "xFTE-DOC" the match completes at index 4 and index 5 is
			// recorded.
			if (byteMatchIndex == fteStartSeq.length) {
				startIndexes.add(new FTEStartPosition(i, lineNr));
				byteMatchIndex = 0;
			}
			else {
				if (b == fteStartSeq[byteMatchIndex])
					byteMatchIndex++;
				else
					byteMatchIndex = 0;
			}
		}
		return startIndexes;
	}

	@Override
	public int[] getEventsToCall() {
		return fileExtensionConfiguration._getEventsToCall();
	}

	public FileExtensionConfiguration getFileExtensionConfiguration() {
		return fileExtensionConfiguration;
	}

	public List<String> getDocumentParametersToSelect() {
		return fileExtensionConfiguration.getNamesOfMomsParametersToSelect();
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters(int eventType) {
		// The key is built from the event number and the inherited groupNameForResourceValidation.
		// It finds a list only if it equals an event stored during validation, and returns null
		// otherwise.
		return this.namesOfRequestedParametersPerEvent.get(StackEvent.getEventFactory().createEvent(eventType, super.groupNameForResourceValidation));
	}

	public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
		Event event = StackEvent.getEventFactory().createEvent(eventType, super.groupNameForResourceValidation);
		// The output name is reported as a persistent resource only in PERSISTENT_RESOURCE mode
		// and only at the event where the file is stored. Otherwise this returns null.
		if (StoreMode.PERSISTENT_RESOURCE.equals(fileExtensionConfiguration.getStoreMode()) && event.equals(fileExtensionConfiguration.getStackEventToStoreFile()))
			return Arrays.asList(fileExtensionConfiguration.getOuputName());
		return null;
	}

	public List<String> getResourceNamesOfTransientPutResources(int eventType) {
		Event event = StackEvent.getEventFactory().createEvent(eventType, super.groupNameForResourceValidation);
		// Same rule as the persistent case, applied to the TRANSIENT_RESOURCE store mode.
		if (StoreMode.TRANSIENT_RESOURCE.equals(fileExtensionConfiguration.getStoreMode()) && event.equals(fileExtensionConfiguration.getStackEventToStoreFile()))
			return Arrays.asList(fileExtensionConfiguration.getOuputName());
		return null;
	}

	public boolean canRunParallel() {
		return fileExtensionConfiguration.canRunParallel();
	}

	public boolean executeInNewPass() {
		return fileExtensionConfiguration.executeInNewPass();
	}

	public boolean executeNextExtensionInNewPass() {
		return fileExtensionConfiguration.executeNextExtensionInNewPass();
	}
	
	public Collection<String> getGroupNames() {
		return null;
	}
	
	public Collection<String> getGroupNamesForGroupStartEvents() {
		return fileExtensionConfiguration.getGroupNamesForGroupStartEvents();
	}
	
	public Collection<String> getGroupNamesForGroupEndEvents() {
		return fileExtensionConfiguration.getGroupNamesForGroupEndEvents();
	}

	public Map<ResourceScope, Set<String>> getScopesOfResources() {
		return fileExtensionConfiguration.getScopesOfResources();
	}
}
