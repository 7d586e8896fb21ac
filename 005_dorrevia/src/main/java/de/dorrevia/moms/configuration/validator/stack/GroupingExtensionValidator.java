/*
 * Validates the grouping settings in a stack extension's DOM configuration element and fills a
 * GroupingExtensionConfiguration with them. validateConfiguration stores the resolver, the
 * parameter validator and the findings collection in fields. If the element names a stack group,
 * that group's settings are copied; otherwise four standalone grouping attributes are read from
 * the element. Problems are added to the findings collection as InvalidConfigurationInfo entries
 * rather than thrown. configure runs a standalone validation and turns any error into a
 * ConfigurationException. Subclasses choose whether a group name is mandatory and may override how
 * attributes are looked up.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

public abstract class GroupingExtensionValidator implements
		StackExtensionConfigurationValidator {

	/**
	 * This constant and the next three name the standalone grouping attributes. They are read only
	 * when the element gives no groupName.
	 */
	public static final String ATTR_SORTFIELD_NAME = "groupChangeCausingSortParameterName";

	public static final String ATTR_GROUPBREAK_ALLOWED = "groupBreakAllowed";

	public static final String ATTR_CHANGE_GROUP_IF_PREV_GROUP_CHANGES = 
			"changeGroupIfPreviousSortParametersChange";

	public static final String ATTR_RESET_GROUPNO_AT_DOCUMENTCOLLECTION_START =
			"resetGroupNoAtDocumentCollectionStart";
	
	/**
	 * Names a group defined on the stack. When it is set, that group's settings replace the four
	 * standalone attributes.
	 */
	public static final String ATTR_GROUP_NAME = "groupName";

	protected NodeResolver nodeResolver;

	protected ParameterValidator parameterValidator;

	/**
	 * Caller-supplied collection that receives the findings. Each validateConfiguration call
	 * replaces it, and configure reads it afterwards.
	 */
	protected Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

	/**
	 * Prefix that identifies the extension and the stack in every finding. Once set,
	 * validateConfiguration keeps it.
	 */
	protected String parentInfo;

	protected String name;

	/**
	 * Created on the first validation and reused after that. Values set by an earlier run stay
	 * unless a later run overwrites them.
	 */
	protected GroupingExtensionConfiguration groupingExtensionConfiguration;

	protected boolean validate = true;
	
	protected String groupName;

	/**
	 * False unless a subclass sets it. While false, a missing groupName falls back to the
	 * standalone attributes instead of being reported as an error at once.
	 */
	protected boolean groupNameRequired;

	protected URIResolver uriResolver;
	
	protected ValidatorCache validatorCache;


	public void configure(Element configurationElement,	ParameterValidator parameterValidator, 
			Stack stack, String extensionClassName) throws ConfigurationException {
		// Sets parentInfo before validating, because validateConfiguration derives it only from a
		// non-null extension configuration, and none is passed here.
		generateParentInfo(extensionClassName, stack);
		validateConfiguration(configurationElement, new NodeResolver(), null, 
				parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(),
				stack, null);
		// Checks the list that validateConfiguration stored in the field. The exception message
		// combines parentInfo with the collected error text.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
			throw new ConfigurationException(MessageFormat.format(Messages.getString("GroupingExtensionValidator.throwConfigurationException"),
											 parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}
	
	@Override
	public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, 
	        ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, 
	        Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {
		// Created only if missing, so a configuration object prepared before validation is kept.
		if (groupingExtensionConfiguration == null) {
			groupingExtensionConfiguration = new GroupingExtensionConfiguration();
		}
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		// With a stack-level extension configuration, parentInfo is built from its name, but a
		// value already made by generateParentInfo is kept.
		if (extensionConfiguration != null) {
			if (parentInfo == null) {
				this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
			}
		}
		// Nothing is checked or recorded unless the configuration reports that grouping is
		// enabled.
		if (groupingExtensionConfiguration.isGrouping()) {
			if (element == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("noConfigurationElementPassed"),
						nodeResolver.resolveNode(extensionConfiguration, null)));
				// Returns early because every later step reads attributes from this element.
				return;
			}

			// The base lookup returns the element's own attribute, which DOM gives as an empty
			// string when absent. That is why both null and empty count as unset.
			groupName = findAttributeInElementOrParentElements(element, ATTR_GROUP_NAME);
			if (groupName == null || groupName.equals("")) {
				// When a name is optional, a false result means none of the four standalone
				// attributes was present, and groupNameNotSet is reported. Example: an element
				// with no grouping attributes at all ends with exactly this one error.
				if (groupNameRequired) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("KeyConfigurationValidator.groupNameNotSet"),
							nodeResolver.resolveElement(element, null),
							ATTR_GROUP_NAME, true));
				}
				else if (!validateExtensionSpecificGroup(stack, element)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("KeyConfigurationValidator.groupNameNotSet"),
							nodeResolver.resolveElement(element, null),
							ATTR_GROUP_NAME, true));
				}
			} else {
				// A name was given, so only the stack's predefined group is used and the
				// standalone attributes are ignored.
				validateStackGroup(stack, element);
			}
		}	
	}
	
	/**
	 * Looks up the group on the stack and either reports that it does not exist or copies its
	 * settings.
	 */
	private void validateStackGroup(Stack stack, Element element) {		
		GroupingExtensionConfiguration group = stack.getGroupByName(groupName);
		if (group == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), groupName, stack.getName()),
					nodeResolver.resolveElement(element, ATTR_GROUP_NAME)));			
		} else {
			// All five settings are copied, so the named group overrides any value already held in
			// this object.
			groupingExtensionConfiguration.setGroupName(group.getGroupName());
			groupingExtensionConfiguration.setChangeGroupIfPreviousSortParametersChange(
					group.isChangeGroupIfPreviousSortParametersChange());			
			groupingExtensionConfiguration.setGroupBreakAllowed(group.isGroupBreakAllowed());
			groupingExtensionConfiguration.setGroupChangeCausingSortParameterName(
					group.getGroupChangeCausingSortParameterName());
			groupingExtensionConfiguration.setResetGroupNoAtDocumentCollectionStart(
					group.isResetGroupNoAtDocumentCollectionStart());
		}
	}

	/**
	 * Reads the four standalone attributes into groupingExtensionConfiguration and returns whether
	 * any of them was present. Findings go to a local list that hides the field. Example: if only
	 * groupBreakAllowed="yes" is set, the result is true and two errors are added, one for the
	 * missing sort parameter name and one for the non-boolean value, so the caller adds no
	 * groupNameNotSet.
	 */
	private boolean validateExtensionSpecificGroup(Stack stack, Element element) {
		boolean deprecatedConfigurationAttributeFound = false;
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = 
				new ArrayList<>();
		// The sort parameter name is the only attribute whose absence is recorded as an error.
		String attributeValue = findAttributeInElementOrParentElements(element, ATTR_SORTFIELD_NAME);
		if (attributeValue != null && !attributeValue.equals("")) {
			deprecatedConfigurationAttributeFound = true;
			groupingExtensionConfiguration.setGroupChangeCausingSortParameterName(attributeValue);
		} else {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("GroupingExtensionValidator.invalidGroupChangeCausingSortParameterNameAttribute"),
					nodeResolver.resolveElement(element, ATTR_SORTFIELD_NAME)));
		}
		
		attributeValue = findAttributeInElementOrParentElements(element, ATTR_GROUPBREAK_ALLOWED);
		if (attributeValue != null && !attributeValue.equals(""))
		{
			deprecatedConfigurationAttributeFound = true;
			// Accepts only true or false, in any letter case, because Boolean.parseBoolean would
			// quietly turn any other text into false.
			if (!attributeValue.equalsIgnoreCase("true") && !attributeValue.equalsIgnoreCase("false"))
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, 
						Messages.getString("GroupingExtensionValidator.invalidGroupBreakAllowedAttribute"),
						nodeResolver.resolveElement(element, ATTR_GROUPBREAK_ALLOWED)));
			}
			else
			{
				groupingExtensionConfiguration.setGroupBreakAllowed(Boolean.parseBoolean(attributeValue));
			}
		}
		
		// Handled the same way as groupBreakAllowed: any non-empty value marks the attribute as
		// present, and only true or false are applied.
		attributeValue = findAttributeInElementOrParentElements(element, ATTR_CHANGE_GROUP_IF_PREV_GROUP_CHANGES);
		if (attributeValue != null && !attributeValue.equals("")) {
			deprecatedConfigurationAttributeFound = true;
			if (!attributeValue.equalsIgnoreCase("true") && !attributeValue.equalsIgnoreCase("false"))
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, 
						Messages.getString("GroupingExtensionValidator.invalidChangeGroupIsPreviousGroupChangesAttribute"),
						nodeResolver.resolveElement(element, ATTR_CHANGE_GROUP_IF_PREV_GROUP_CHANGES)));
			}
			else
			{
				groupingExtensionConfiguration.setChangeGroupIfPreviousSortParametersChange(Boolean.parseBoolean(attributeValue));
			}
		}
				
		// Same boolean rule as the previous two attributes.
		attributeValue = findAttributeInElementOrParentElements(element, ATTR_RESET_GROUPNO_AT_DOCUMENTCOLLECTION_START);
		if (attributeValue != null && !attributeValue.equals(""))
		{
			deprecatedConfigurationAttributeFound = true;
			if (!attributeValue.equalsIgnoreCase("true") && !attributeValue.equalsIgnoreCase("false"))
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, 
						Messages.getString("GroupingExtensionValidator.invalidResetGroupNoAtDocCollectionStartAttribute"),
						nodeResolver.resolveElement(element, ATTR_RESET_GROUPNO_AT_DOCUMENTCOLLECTION_START)));
			}
			else
			{
				groupingExtensionConfiguration.setResetGroupNoAtDocumentCollectionStart(Boolean.parseBoolean(attributeValue));
			}
		}
		// collected errors are only reported if at least one deprecated attribute is present
		if (deprecatedConfigurationAttributeFound) {
			this.invalidConfigurationInfos.addAll(invalidConfigurationInfos);
		}
		return deprecatedConfigurationAttributeFound;
	}

	/**
	 * The base lookup checks only the given element. Subclasses may override it, and callers still
	 * treat null as unset.
	 */
	protected String findAttributeInElementOrParentElements(Element element, String attributeName) {
		return element.getAttribute(attributeName);		
	}

	/**
	 * Uses the extension's simple class name and the stack name, because configure has no
	 * extension configuration to take a name from.
	 */
	protected void generateParentInfo(String extensionClassName, Stack stack) {
		this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
				                               ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName),
				                               stack.getName());
	}

	public GroupingExtensionConfiguration getGroupingExtensionConfiguration() {
		return groupingExtensionConfiguration;
	}

	/**
	 * Returns the same object as getGroupingExtensionConfiguration, which is null before the first
	 * validation.
	 */
	public Serializable getConfigurationObject() {
		return groupingExtensionConfiguration;
	}
	
	@Override
	public List<String> getGroupChangeCausingSortParameterNames() {
		// Returns null rather than an empty list when no name is set. Otherwise it returns a
		// fixed-size list with one element.
		if (groupingExtensionConfiguration.getGroupChangeCausingSortParameterName() == null) {
			return null;
		}
		return Arrays.asList(groupingExtensionConfiguration.getGroupChangeCausingSortParameterName());
	}
	
	/**
	 * Ignored by this class.
	 */
	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonExtensionConfigurations) {
	}
	
	@Override
	public void setURIResolver(URIResolver uriResolver) {
		this.uriResolver = uriResolver;
	}

	@Override
	public void setValidatorCache(ValidatorCache validatorCache) {
		this.validatorCache = validatorCache;
	}
	
	/**
	 * In this class, this lookup and the four after it always return null.
	 */
	@Override
	public List<String> getGroupNames() {
		return null;
	}

	@Override
	public Collection<String> getGroupNamesForGroupStartEvents() {
		return null;
	}

	@Override
	public Collection<String> getGroupNamesForGroupEndEvents() {
		return null;
	}

	@Override
	public List<String> getCollectFileParametersToUpdate(int eventId) {
		return null;
	}

	@Override
	public List<String> getStackRunParametersToUpdate(int eventId) {
		return null;
	}

	/**
	 * Final, so subclasses cannot change how the name is stored.
	 */
	@Override
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Ignored here; the group name is read from the groupName attribute during validation.
	 */
	@Override
	public void setGroupName(String name) {
	}
}
