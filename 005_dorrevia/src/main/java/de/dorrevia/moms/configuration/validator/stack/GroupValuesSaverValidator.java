/*
 * Validates the four boolean attributes of a group values saver extension element and exposes the
 * resulting configuration to the stack. validateConfiguration must run first: it creates or reuses
 * the grouping configuration held by the superclass, lets the superclass validate the common
 * grouping settings, then stores each flag or records an error. The other overrides either report
 * no names (null) or read from that configuration. getMomsParametersToUpdate turns the stored
 * flags into the list of document parameter names the extension will set.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.stack.GroupValuesSaverConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validator for the <stack> extension GroupValuesSaver.
 * If this extension is used, gives the possibility to set MOMS document parameters 
 * for the group id, group position, a group document count or a group sheet count.
 */
public class GroupValuesSaverValidator extends GroupingExtensionValidator{
    
    /**
     * Attribute names read from the extension element; each accepts only "true" or "false",
     * compared ignoring case.
     */
    public static final String ATTR_SET_GROUP_ID          = "setGroupId";
    public static final String ATTR_SET_GROUP_POSITION    = "setGroupPosition";
    public static final String ATTR_SET_GROUP_DOCUMENT_COUNT = "setGroupDocumentCount";
    public static final String ATTR_SET_GROUP_SHEET_COUNT = "setGroupSheetCount";
    
    /**
     * Same object as the superclass grouping configuration, cast to its concrete type; it is
     * assigned only in validateConfiguration, so the delegating getters below need that call
     * first.
     */
    private GroupValuesSaverConfiguration groupValuesSaverConfiguration;

	@Override
	public void validateConfiguration(Element element,
		NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
		ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator,
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
		Stack stack, Configuration configuration)
	{
		// Creating the concrete configuration before calling super makes the superclass fill this
		// same instance, so its settings and the flags set here end up in one object.
		if(super.groupingExtensionConfiguration == null) {
			super.groupingExtensionConfiguration = new GroupValuesSaverConfiguration();
		}
		groupValuesSaverConfiguration = (GroupValuesSaverConfiguration) super.groupingExtensionConfiguration;	
		
		super.validateConfiguration(element, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
		
		// Checked after super so the superclass still does its own handling when no element is
		// given; the flags then keep whatever the configuration already holds.
		if(element == null) {
			return;
		}

        // Example: "TRUE" passes and Boolean.parseBoolean yields true, while "yes" fails, adds an
        // ERROR pointing at this attribute and leaves the flag unchanged. The three blocks below
        // follow the same pattern for their attributes.
        String attributeValue = element.getAttribute(ATTR_SET_GROUP_ID);
        if(attributeValue != null && (attributeValue.equalsIgnoreCase("true") 
                                      || attributeValue.equalsIgnoreCase("false"))) {
        	groupValuesSaverConfiguration.setSetGroupId(Boolean.parseBoolean(attributeValue));
        } else {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
            																		InvalidConfigurationInfo.Severity.ERROR,
            																		Messages.getString("GroupingValuesSaverValidator.invalidSetGroupIdAttribute"),
                                                                                    nodeResolver.resolveElement(element, ATTR_SET_GROUP_ID)));
        }
        
        attributeValue = element.getAttribute(ATTR_SET_GROUP_POSITION);
        if(attributeValue != null && (attributeValue.equalsIgnoreCase("true") 
                                      || attributeValue.equalsIgnoreCase("false"))) {
        	groupValuesSaverConfiguration.setSetGroupPosition(Boolean.parseBoolean(attributeValue));
        } else {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
            																		InvalidConfigurationInfo.Severity.ERROR, 
            																		Messages.getString("GroupingValuesSaverValidator.invalidSetGroupPositionAttribute"),
                                                                                    nodeResolver.resolveElement(element, ATTR_SET_GROUP_POSITION)));
        }
        
        attributeValue = element.getAttribute(ATTR_SET_GROUP_DOCUMENT_COUNT);
        if(attributeValue != null && (attributeValue.equalsIgnoreCase("true") 
                                      || attributeValue.equalsIgnoreCase("false"))) {
        	groupValuesSaverConfiguration.setSetGroupDocumentCount(Boolean.parseBoolean(attributeValue));
        } else {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
            																		InvalidConfigurationInfo.Severity.ERROR, 
            									Messages.getString("GroupingValuesSaverValidator.invalidSetGroupDocumentCountAttribute"),
                                                                                    nodeResolver.resolveElement(element, ATTR_SET_GROUP_DOCUMENT_COUNT)));
        }
        
        attributeValue = element.getAttribute(ATTR_SET_GROUP_SHEET_COUNT);
        if(attributeValue != null && (attributeValue.equalsIgnoreCase("true") 
                                      || attributeValue.equalsIgnoreCase("false"))) {
        	groupValuesSaverConfiguration.setSetGroupSheetCount(Boolean.parseBoolean(attributeValue));
        } else {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
            														InvalidConfigurationInfo.Severity.ERROR, 
            											Messages.getString("GroupingValuesSaverValidator.invalidSetGroupSheetCountAttribute"),
                                                                                 		nodeResolver.resolveElement(element, ATTR_SET_GROUP_SHEET_COUNT)));
        }

	}

	/**
	 * This and the following list overrides return null rather than an empty list, so callers must
	 * treat null as no names.
	 */
	@Override
	public List<String> getDocumentParametersToSelect() {
		return null;
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData(int eventType) {
		return null;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData(int eventType) {
		return null;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters(
		int eventType)
	{
		return null;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters(int eventType) {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources(
		int eventType)
	{
		return null;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources(int eventType) {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources(int eventType)
	{
		return null;
	}

	/**
	 * Delegates to the configuration set up in validateConfiguration; like the next three methods,
	 * calling it before that fails because the field is still null.
	 */
	@Override
	public boolean canRunParallel() {
		return groupValuesSaverConfiguration.canRunParallel();
	}

	@Override
	public boolean executeInNewPass() {
		return groupValuesSaverConfiguration.executeInNewPass();
	}

	@Override
	public boolean executeNextExtensionInNewPass() {
		return groupValuesSaverConfiguration.executeNextExtensionInNewPass();
	}

	@Override
	public int[] getEventsToCall() {
		return groupValuesSaverConfiguration.getEventsToCall();
	}

	@Override
	public List<String> getMomsParametersToUpdate(int eventToCall) {
		// Only event value 2 yields a list; any other value returns null. For that event the names
		// are added in a fixed order, e.g. with setGroupId and setGroupSheetCount true the result
		// is [KW_GROUP_ID, KW_GROUP_SHEETS], and with all flags false it is an empty list.
		if(eventToCall == 2) {
			List<String> parameterNames = new ArrayList<String>();
			if(groupValuesSaverConfiguration.isSetGroupDocumentCount()) {
				parameterNames.add("KW_GROUP_DOCS");
			}
			if(groupValuesSaverConfiguration.isSetGroupId()) {
				parameterNames.add("KW_GROUP_ID");
			}
			if(groupValuesSaverConfiguration.isSetGroupPosition()) {
				parameterNames.add("KW_GROUP_POS");
			}
			if(groupValuesSaverConfiguration.isSetGroupSheetCount()) {
				parameterNames.add("KW_GROUP_SHEETS");
			}
			return parameterNames;
		} else {
			return null;
		}
	}

}
