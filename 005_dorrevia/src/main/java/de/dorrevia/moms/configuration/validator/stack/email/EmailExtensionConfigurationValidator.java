/*
 * Validates the XML configuration of a stack e-mail extension: the DOM element is unmarshalled
 * with Castor into an EmailExtensionConfiguration, merged with a matching common stack extension
 * configuration, and then checked setting by setting, with problems collected as
 * InvalidConfigurationInfo entries rather than thrown. configure wraps validateConfiguration and
 * turns any collected errors into a ConfigurationException. During a run, the collector, node
 * resolver, parameter validator and source element are held in fields so the private checks can
 * share them. The checks also write defaults and normalised values back into the configuration.
 * They record which M/OMS parameters, runtime parameters and resources per event type the
 * extension needs, and the getters expose these after a run.
 */
package de.dorrevia.moms.configuration.validator.stack.email;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.email.AttachmentResourceInfo;
import de.dorrevia.moms.configuration.extension.stack.email.CustomMultiHeaderInfo;
import de.dorrevia.moms.configuration.extension.stack.email.EmailExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.email.EmailConfigurationValidator;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Because the checks communicate through instance fields rather than parameters, an instance
 * validates one configuration at a time.
 */
public class EmailExtensionConfigurationValidator extends AbstractStackExtensionConfigurationValidator
{
    /**
     * Configuration unmarshalled from the extension element; the checks read it and write defaults
     * and normalised values back into it, and getConfiguration returns it.
     */
    private EmailExtensionConfiguration emailExtensionConfiguration;
    /**
     * Configuration unmarshalled from the matching common stack extension, merged into the
     * extension's own configuration; it is only replaced when a matching common configuration
     * element exists.
     */
    private EmailExtensionConfiguration commonEmailExtensionConfiguration;

    /**
     * Collector that the checks append to during a run; configure reads it for errors and then
     * sets it back to null.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    /**
     * Stack and extension label attached to each reported problem.
     */
    private String parentInfo;
    /**
     * Locates a reported problem in the configuration; held while validateConfiguration runs.
     */
    private NodeResolver nodeResolver;
    /**
     * Raw DOM element being validated; validateAttachmentResources reads AttachmentResourceInfo
     * nodes from it directly and uses it as the root when locating their errors.
     */
    private Element elementWithNodeId;
    /**
     * Common stack extension selected by setCommonStackExtensionConfigurations; null when no entry
     * has this extension's class and name.
     */
    private CommonStackExtensionConfiguration commonStackExtensionConfiguration;
    /**
     * Looks up M/OMS parameters by name; a null result is reported as a missing parameter.
     */
    private ParameterValidator parameterValidator;

    // remember the names of all M/OMS Parameters to select all documents having the index(es)
    private List<String> momsParameterNames = new ArrayList<String>();
    /**
     * Resource names the extension needs, keyed by event type (2 is the document event); names are
     * appended without de-duplication by addRequestedResourceName.
     */
    private Map<Integer, List<String>> requestedResourceNames = new HashMap<Integer, List<String>>();
    /**
     * Group looked up on the stack by the configured group name.
     */
    private GroupingExtensionConfiguration groupingExtensionConfiguration;

    /**
     * Classpath location of the Castor mapping, resolved relative to this class at the start of
     * each run.
     */
    public static final String CASTOR_MAPPING = "/de/dorrevia/moms/castor/mappings/extension-castor-mappings.xml";
    /**
     * Message key for a parameter name the parameter validator does not know; the name is its only
     * argument.
     */
    private static final String PARAM_NOT_EXISTS = "EmailExtensionValidator.parameterNotExists";
    /**
     * Accepted values of an AttachmentResourceInfo type attribute, compared exactly after
     * trimming.
     */
    private static final String OMS_PARAM                    = "M/OMS-Parameter";
    private static final String RUNTIME_PARAM                = "Runtime-Parameter";
    private static final String RESOURCE_NAME                = "ResourceName";

    /**
     * Attribute names passed to the node resolver so that each error points at the attribute it
     * concerns.
     */
    private static final String XML_ATTR_NAME_MESSAGE_FROM = "messageFromParam";
    private static final String XML_ATTR_NAME_RECIPIENT_TO = "recipientToParam";
    private static final String XML_ATTR_NAME_RECIPIENT_CC = "recipientCCParam";
    private static final String XML_ATTR_NAME_RECIPIENT_BCC = "recipientBCCParam";
    private static final String XML_ATTR_NAME_SUBJECT = "subjectParam";
    private static final String XML_ATTR_NAME_MESSAGE_ID = "messageIdParam";
    private static final String XML_ATTR_NAME_STORE_MESSAGE_ID = "storeMessageId";
    private static final String XML_ATTR_NAME_MESSAGE_ID_STORE_RARAM = "messageIdStoreParam";
    private static final String XML_ATTR_NAME_GROUP_NAME = "groupName";
    private static final String XML_ATTR_NAME_MESSAGE_SOURCE_TYPE = "messageSourceType";
    private static final String XML_ATTR_NAME_MESSAGE_TEXT = "messageTextParam";
    private static final String XML_ATTR_NAME_MESSAGE_MIME_SUBTYPE = "messageMimeSybtype";
    private static final String XML_ATTR_NAME_ATTACHMENT_NAME = "attachmentNameParam";
    private static final String XML_ATTR_NAME_ATTACHMENT_SELECTION_RARAM = "attachmentSelectionParameter";
    private static final String XML_ATTR_NAME_DOCUMENT_DISPOSITION = "documentDispositionParam";

	/**
	 * Validates into a fresh collector and throws a ConfigurationException listing the errors if
	 * any entry has error severity; warnings alone let it return normally.
	 */
	public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName, Configuration configuration) throws ConfigurationException
	{
        // Built from the simple extension class name and the stack name; validateConfiguration
        // replaces it only when given an ExtensionConfiguration, which this call passes as null.
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
		
		validateConfiguration(element, new NodeResolver(),  null, parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), stack, configuration);
		
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
            throw new ConfigurationException(MessageFormat.format(Messages.getString("InterpreterExtensionValidator.throwConfigurationException"),
            		parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
        
        this.invalidConfigurationInfos = null;        
	}
	
    /**
     * Runs all checks for one extension, appending to the given collection instead of throwing.
     * The steps are: unmarshal, inherit from the common configuration, generic e-mail checks by
     * EmailConfigurationValidator, extension-specific checks, then publishing the collected M/OMS
     * parameter names on the configuration. A null stack returns before anything is stored; a null
     * element or an unreadable configuration records an error and stops before the later steps.
     */
    public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, 
            ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
    {
        if (stack==null)
        {
            return;
        }
        // These fields must be set before any private check runs, since the checks read them
        // instead of taking parameters.
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.nodeResolver = nodeResolver;
        this.parameterValidator = parameterValidator;
        this.elementWithNodeId = element;
        
        if (extensionConfiguration!=null)
        {
            // Rebuilt from the extension's configured name when one is given, replacing the
            // class-based label from configure.
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());        
        }
        
        if (element == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    Severity.ERROR, Messages.getString("noConfigurationElementPassed"), 
                    nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }
        try
        {
        	// The mapping URL is resolved once and reused for both unmarshalling calls.
        	java.net.URL mappingUrl = this.getClass().getResource(CASTOR_MAPPING);
        	emailExtensionConfiguration = getConfigurationFromDOMElemen(element, mappingUrl);
            // A common configuration is only read when setCommonStackExtensionConfigurations found
            // a matching one.
            Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();
            if (commonStackExtensionConfigurationElement != null)
            {
                commonEmailExtensionConfiguration = getConfigurationFromDOMElemen(
                		commonStackExtensionConfigurationElement, mappingUrl);
            }
        }
        catch (ConfigurationException e)
        {
            // When the marshal exception could be turned into specific entries, those stand in
            // place of the generic error below.
            if (ConfigurationValidator.createInvalidConfigurationInfoFromMarshalException(
                    e, invalidConfigurationInfos, nodeResolver.resolveNode(extensionConfiguration, null), parentInfo))
            {
                return;                
            }           
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    Severity.ERROR, MessageFormat.format(
                            Messages.getString("EmailExtensionValidator.errorReadingConfiguration"), 
                            (e.getMessage()==null ? e.getClass().getSimpleName() : e.getMessage())), 
                            nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }
        
        // The common configuration is merged in before any check, so all checks see the combined
        // values.
        if (emailExtensionConfiguration != null && commonEmailExtensionConfiguration != null)
        {
        	emailExtensionConfiguration.inherit(commonEmailExtensionConfiguration);
        }
        
        // Generic e-mail checks run first, then the stack-specific ones below.
        EmailConfigurationValidator emailConfigurationValidator = new EmailConfigurationValidator();
        emailConfigurationValidator.validateConfiguration(emailExtensionConfiguration, nodeResolver,
        	parameterValidator, invalidConfigurationInfos, 
        	parentInfo, configuration);
        
        // This resets and refills momsParameterNames, so the list set on the configuration next
        // reflects only this run.
        validateEmailExtensionConfiguration(stack);
        
        emailExtensionConfiguration.setMomsParameterNames(momsParameterNames);
        
        // free references and clean up
        this.nodeResolver = null;
        this.parameterValidator = null;
        this.elementWithNodeId = null;
    }
    
    /**
     * Get the element of the CommonStackExtensionConfiguration of this extension in the configuration.
     * @return the element or null if there is no CommonStackExtensionConfiguration
     */
    private Element getCommonStackExtensionConfiguration() throws ConfigurationException
    {
        if (commonStackExtensionConfiguration==null)
        {
            return null;
        }
    	// Converts the stored extension configuration node to a DOM element so it can be
    	// unmarshalled like the extension's own element.
    	return AnyNodeToElement.getElement(commonStackExtensionConfiguration.getExtensionConfiguration());
    }
    
    /**
     * Set the corresponding CommonStackExtensionConfigurations for this EmailExtension.
     * @param commonStackExtensionConfigurations
     */
    @Override
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
    {
        super.setCommonStackExtensionConfigurations(commonStackExtensionConfigurations);

        // With no list, any previously selected common configuration is left as it was.
        if (commonStackExtensionConfigurations==null)
        {
            return;
        }
        
        // Only the first entry whose class name is the e-mail extension class and whose name
        // equals this extension's name is kept; later matches are ignored.
        for (CommonStackExtensionConfiguration commonStackExtensionConfiguration : commonStackExtensionConfigurations)
        {
            if (commonStackExtensionConfiguration.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.email.EmailExtension") &&
                    commonStackExtensionConfiguration.getName().equals(name))
            {
                this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
                break;
            }
        }

    }
    
    /**
     * Records an error located at the given attribute of the unmarshalled configuration.
     */
    private void addInvalidConfigurationInfo(String parentInfo, String message, String attributeName) 
    {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, message,
                nodeResolver.resolveNode(emailExtensionConfiguration, attributeName)));
	};

    /**
     * Shortcut for a parameter that is always an M/OMS parameter, never a runtime one.
     */
    private void validateParameter(boolean isMandatory, String paramName, String attributeName, String message)
    {
    	validateParameter2(false, isMandatory, paramName, attributeName, message);		
	}
    
    /**
     * Checks one parameter reference. A null or empty name is an error only when mandatory. A
     * runtime parameter is registered as requested for the document event without being looked up.
     * Any other name is added to momsParameterNames and must be known to the parameter validator.
     * For example, an unknown recipientTo name X yields the PARAM_NOT_EXISTS text formatted with
     * X; the given message is used only for the missing-value case.
     */
    private void validateParameter2(boolean isRuntimeParameter, boolean isMandatory, String paramName, String attributeName, String message)
    {
        if (paramName==null || paramName.length() < 1)
        {
            if (isMandatory)
            {
                addInvalidConfigurationInfo(parentInfo, message, attributeName);
            }
        }
        else
        {
            if (isRuntimeParameter)
            {
                // requested for the document event (2)
                this.addRequestedParameterName(paramName, 2);
            }
            else
            {
    		    // Added before the existence check, so an unknown name is still listed; names are
    		    // not de-duplicated here.
    		    this.momsParameterNames.add(paramName);
            	if (parameterValidator.getParameter(paramName) == null)
        		{
            		addInvalidConfigurationInfo(parentInfo, MessageFormat.format(Messages.getString(
            				PARAM_NOT_EXISTS), paramName), attributeName);
        		}
            }
        }
    }
    
    /**
     * Text listing the accepted message source types, inserted into the messages for missing or
     * unknown source types.
     */
    private static final String VALID_SOURCE_TYPES = EmailExtensionConfiguration.SOURCETYPE.getStringValues();
    
	/**
	 * Attribute names for locating errors in the text resource and grouping settings.
	 */
	private static final String XML_ATTR_NAME_TEXT_RES_EVENTNAME = "textResourceEventName";
	private static final String XML_ATTR_NAME_PLAINTEXT_RES_NAME = "plainTextResourceName";
	private static final String XML_ATTR_NAME_HTMLTEXT_RES_NAME = "htmlTextResourceName";
	private static final String XML_ATTR_NAME_HEADER_POSITION = "groupHeaderPosition";
	private static final String XML_ATTR_NAME_TEXT_POSITION = "groupTextPosition";
    
    /**
     * Lazily created unmarshaller to get the email extension configuration.
     */
    private Unmarshaller unmarshaller;
    
    /**
     * Element name of the 'EmailExtensionConfiguration'.
     */
    private static final String ELEMENT_NAME_EMAILEXTENSIONCONFIGURATION = "EmailExtensionConfiguration";

	/**
	 * Checks sender, recipients, subject, attachment, charset, MIME subtype, group positions and
	 * message ID storage. It fills in defaults for charset, MIME subtype and both group positions
	 * when they are empty.
	 */
	private void validateGeneralSettings()
    {
    	// FROM address
    	this.validateParameter(true, emailExtensionConfiguration.getMessageFrom(),
                XML_ATTR_NAME_MESSAGE_FROM, Messages.getString("EmailExtensionValidator.invalidFrom"));
    	
    	// Recipient
    	this.validateParameter(true, emailExtensionConfiguration.getRecipientTo(),
                XML_ATTR_NAME_RECIPIENT_TO, Messages.getString("EmailExtensionValidator.invalidRecipient"));
        // CC and BCC are optional, so no message is passed; only an unknown parameter name is
        // reported.
        this.validateParameter(false, emailExtensionConfiguration.getRecipientCC(),
                XML_ATTR_NAME_RECIPIENT_CC, null);
        this.validateParameter(false, emailExtensionConfiguration.getRecipientBCC(),
                XML_ATTR_NAME_RECIPIENT_BCC, null);
    	
    	// Subject
        this.validateParameter2(emailExtensionConfiguration.isSubjectRuntimeParameter(), false, emailExtensionConfiguration.getSubject(),
                XML_ATTR_NAME_SUBJECT, Messages.getString("EmailExtensionValidator.invalidSubject"));
    	
    	// Attachment Resource
        String val = emailExtensionConfiguration.getAttachmentResourceName();
    	if (val != null)
    	{
    		// The trimmed value is written back, so a name of only spaces becomes empty and is
    		// then treated as no attachment.
    		val = val.trim();
    		emailExtensionConfiguration.setAttachmentResourceName(val);
    		if (val.length() > 0)
    		{
    			// Requested for the document event; validateTextResourceNames later sees this name
    			// when checking for duplicate resource names under that event.
    			this.addRequestedResourceName(val, 2);
    			
    	        this.validateParameter2(emailExtensionConfiguration.isAttachmentNameRuntimeParameter(), true, emailExtensionConfiguration.getAttachmentName(),
    	                XML_ATTR_NAME_ATTACHMENT_NAME, Messages.getString("EmailExtensionValidator.invalidAttachmentName"));
    	        // The selection parameter is always treated as an optional runtime parameter.
    	        this.validateParameter2(true, false, emailExtensionConfiguration.getAttachmentSelectionParameter(),
        	            XML_ATTR_NAME_ATTACHMENT_SELECTION_RARAM, null);
    		}
    	}
    	
    	// Message Charset
        val = emailExtensionConfiguration.getMessageCharset();
    	// An empty charset defaults to utf-8.
    	if (val == null || val.length() < 1)
    	{
        	emailExtensionConfiguration.setMessageCharset("utf-8");
    	}
    	
    	// mime Type of message
    	val = emailExtensionConfiguration.getMessageMimeSubtype();
    	// Empty defaults to plain; otherwise only html or plain are accepted, ignoring case, and
    	// the value is kept as written.
    	if (val == null || val.length() < 1)
    	{
        	emailExtensionConfiguration.setMessageMimeSubtype("plain");
    	}
    	else
    	{
	    	if (!val.equalsIgnoreCase("html") && !val.equalsIgnoreCase("plain"))
	    	{
	    		this.addInvalidConfigurationInfo(this.parentInfo, Messages.getString("EmailExtensionValidator.invalidMimeSubtype"),
	    			XML_ATTR_NAME_MESSAGE_MIME_SUBTYPE);
	    	}
    	}
    	
    	// Grouping parameters
        val = emailExtensionConfiguration.getGroupHeaderPosition();
    	// Positions default to LAST_OF_GROUP; a given value must match FIRST_OF_GROUP or
    	// LAST_OF_GROUP exactly, so lower case is rejected.
    	if (val == null || val.length() == 0)
    	{
        	emailExtensionConfiguration.setGroupHeaderPosition(EmailExtensionConfiguration.GROUP_POSITION.LAST_OF_GROUP.name());
    	}
    	else
    	{
    		if (!EmailExtensionConfiguration.GROUP_POSITION.FIRST_OF_GROUP.name().equals(val) &&
    				!EmailExtensionConfiguration.GROUP_POSITION.LAST_OF_GROUP.name().equals(val))
    		{
	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
	                    Severity.ERROR, MessageFormat.format(
	                            Messages.getString("EmailExtensionValidator.invalidGroupHeaderPosition"), 
	                            EmailExtensionConfiguration.GROUP_POSITION.getStringValues()),
	                    nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_HEADER_POSITION)));    			
    		}
    	}
        val = emailExtensionConfiguration.getGroupTextPosition();
    	if (val == null || val.length() == 0)
    	{
        	emailExtensionConfiguration.setGroupTextPosition(EmailExtensionConfiguration.GROUP_POSITION.LAST_OF_GROUP.name());
    	}
    	else
    	{
    		if (!EmailExtensionConfiguration.GROUP_POSITION.FIRST_OF_GROUP.name().equals(val) &&
    				!EmailExtensionConfiguration.GROUP_POSITION.LAST_OF_GROUP.name().equals(val))
    		{
	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
	                    Severity.ERROR, MessageFormat.format(
	                            Messages.getString("EmailExtensionValidator.invalidGroupTextPosition"), 
	                            EmailExtensionConfiguration.GROUP_POSITION.getStringValues()),
	                    nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_TEXT_POSITION)));    			
    		}
    	}
    	
    	// Message ID
        this.validateParameter2(emailExtensionConfiguration.isMessageIdRuntimeParameter(), false, emailExtensionConfiguration.getMessageId(),
        	XML_ATTR_NAME_MESSAGE_ID, null);
        
        // When the message ID is stored, the target parameter is messageIdStoreParam or, if that
        // is absent, the messageId parameter itself; a missing or runtime message ID cannot serve
        // as the fallback.
        if (emailExtensionConfiguration.isStoreMessageId())
        {
        	String messageIdStoreParam = emailExtensionConfiguration.getMessageIdStoreParam();
        	String attributNameToUse = XML_ATTR_NAME_MESSAGE_ID_STORE_RARAM;
        	if (messageIdStoreParam == null)
        	{
            	String messageId = emailExtensionConfiguration.getMessageId();
            	if (messageId == null)
            	{
            	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
            	            Severity.ERROR, 
            	            Messages.getString("EmailExtensionValidator.messageIdStoreParameterNotDefined"),
            	            nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_STORE_MESSAGE_ID)));
            	}
            	else if (emailExtensionConfiguration.isMessageIdRuntimeParameter())
            	{
            	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
            	            Severity.ERROR, 
            	            Messages.getString("EmailExtensionValidator.messageIdStoreRuntimeParameterNotAllowed"),
            	            nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_STORE_MESSAGE_ID)));
            	}
            	else 
            	{
            		messageIdStoreParam = messageId;
            		emailExtensionConfiguration.setMessageIdStoreParam(messageId);
            		// Errors about the fallback point at the storeMessageId attribute, since
            		// messageIdStoreParam was not given.
            		attributNameToUse = XML_ATTR_NAME_STORE_MESSAGE_ID;
            	}
        	}
        	// The store parameter must exist and be indexed, editable and of type Character; each
        	// failed condition is reported separately, so one parameter can produce up to three
        	// errors.
        	if (messageIdStoreParam != null)
        	{
        		// validate parameter
        		Parameter parameter = parameterValidator.getParameter(messageIdStoreParam);
        		if (parameter == null)
        		{
            	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
            	            Severity.ERROR, 
            	            MessageFormat.format(Messages.getString("EmailExtensionValidator.parameterNotExists"),
            	        	messageIdStoreParam),
            	            nodeResolver.resolveNode(emailExtensionConfiguration, attributNameToUse)));    			
        		}
        		else
        		{
        			// Added at most once here, because validateParameter2 may already have added
        			// the message ID under the same name.
        			if (!momsParameterNames.contains(messageIdStoreParam))
        				momsParameterNames.add(messageIdStoreParam);
        			
        			if (parameter.getIndexed()==false)
        			{
        	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
        	            		Severity.ERROR, MessageFormat.format(Messages.getString(
        	            				"EmailExtensionValidator.messageIdStoreParameterNotIndexed"), messageIdStoreParam),
        	            	nodeResolver.resolveNode(emailExtensionConfiguration, attributNameToUse)));            				
        			}
        			
        			if (parameter.isEditable()==false)
        			{
        	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
        	            		Severity.ERROR, MessageFormat.format(Messages.getString(
        	            				"EmailExtensionValidator.messageIdStoreParameterNotEditable"), messageIdStoreParam),
        	            	nodeResolver.resolveNode(emailExtensionConfiguration, attributNameToUse)));   
        			}
        			
        			if (!parameter.getType().equals("Character"))
        			{
        	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
        	            		Severity.ERROR, MessageFormat.format(Messages.getString(
        	            				"EmailExtensionValidator.wrongMomsParameterType"), 
        	            				messageIdStoreParam, parameter.getType(), "Character"),
        	            	nodeResolver.resolveNode(emailExtensionConfiguration, attributNameToUse)));   
        			}           		
        		}
        	}
        	
        }
    }
    
    /**
     * Runs the extension-specific checks in a fixed order. The message source is checked before
     * the attachment resources, so the duplicate check in validateTextResourceNames compares only
     * against names registered by the general settings.
     */
    private void validateEmailExtensionConfiguration(Stack stack)
    {
        // A fresh list per run replaces any list from a previous run; the configuration receives
        // this list at the end of validateConfiguration.
        momsParameterNames = new ArrayList<String>();        
        // initialize with KW_SPLIT_ID
        momsParameterNames.add("KW_SPLIT_ID");
        
    	// general settings structure
    	this.validateGeneralSettings();
    	
    	// message source
    	this.validateMessageSource();
    	
    	// An empty group name means no grouping; otherwise the group must exist on the stack and
    	// must not allow group breaks.
    	String val = emailExtensionConfiguration.getGroupName();
    	if (val==null || val.length()==0)
    	{
    		// no group per default
    	}
    	else
    	{
    		groupingExtensionConfiguration = stack.getGroupByName(val);
    		if (groupingExtensionConfiguration==null)
    		{
	            addInvalidConfigurationInfo(parentInfo, MessageFormat.format(Messages.getString(
        			"EmailExtensionValidator.invalidGroupName"), val), XML_ATTR_NAME_GROUP_NAME);
    		}
    		else
    		{
    			if (groupingExtensionConfiguration.isGroupBreakAllowed())
    			{
    	            addInvalidConfigurationInfo(parentInfo, Messages.getString("EmailExtensionValidator.groupBreakNotAllowed"), 
    	                	XML_ATTR_NAME_GROUP_NAME);
    			}
    		}
    	}

    	// all Attachment Resources (from vertical repeating nodes)
    	this.validateAttachmentResources();
    	// Custom header parameters are requested as runtime parameters for the document event.
    	this.validateCustomHeaders();
    }
    
	/**
	 * Builds AttachmentResourceInfo objects straight from the raw DOM element rather than from the
	 * unmarshalled configuration, validating each entry's name, event and type attributes. Each
	 * valid type registers the name in the matching place: the M/OMS parameter list, the requested
	 * runtime parameters, or the requested resources for the entry's event type.
	 */
	private void validateAttachmentResources()
    {
    	String val = null;
		// getElementsByTagName returns matching elements at any depth below the element, in
		// document order.
		NodeList nodeList = elementWithNodeId.getElementsByTagName("AttachmentResourceInfo");
		if (nodeList == null || nodeList.getLength() == 0)
		{
			// With no entries, the configuration keeps whatever attachment list unmarshalling gave
			// it.
			return;
		}
		
		List<AttachmentResourceInfo> attachmentResourceInfos = 
			new ArrayList<AttachmentResourceInfo>(nodeList.getLength());
		// already set into config, will be filled
		emailExtensionConfiguration.setAttachmentResourceInfos(attachmentResourceInfos);
		for (int i=0; i < nodeList.getLength(); i++)
		{
			Element element = (Element)nodeList.item(i);
			AttachmentResourceInfo attachmentResourceInfo = new AttachmentResourceInfo();
			// Added before validation, so the list keeps one info per element, in order, whether
			// or not it is valid.
			attachmentResourceInfos.add(attachmentResourceInfo);
			
		    // attachment resource name
			val = DynamicValueValidator.getElementAttribute(element, "name");
			if (val==null)
			{
	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
	                    Severity.ERROR, Messages.getString("EmailExtensionValidator.AttachmentResourceInfo.noName"), 
	                    nodeResolver.resolveElement(element, "name", elementWithNodeId)));				
			}
			else
			{
				attachmentResourceInfo.setName(val.trim());
			}
		    // attachment event name
			val = DynamicValueValidator.getElementAttribute(element, "event");
			if (val==null)
			{
	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
	                    Severity.ERROR, Messages.getString("EmailExtensionValidator.AttachmentResourceInfo.noEvent"), 
	                    nodeResolver.resolveElement(element, "event", elementWithNodeId)));				
			}
			else
			{
			    attachmentResourceInfo.setEvent(val.trim());
			    // attachment event type
			    try
			    {
			    	StringBuffer message = new StringBuffer();
			    	// getT throws IllegalArgumentException for an unknown event name, which is
			    	// handled below; a known but unsupported event is reported with the text that
			    	// isEventTypeSupported wrote into message.
			    	int eventType = StackEventExtension.types.getT(val);
			    	if (isEventTypeSupported(eventType, val, message))
			    		attachmentResourceInfo.setEventType(eventType);
			    	else
			            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			            	Severity.ERROR, message.toString(), 
			                nodeResolver.resolveElement(element, "event", elementWithNodeId)));    					   	
			    }
	            catch (IllegalArgumentException e)
	            {
	                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
	                    Severity.ERROR,	MessageFormat.format(
	                	Messages.getString("ParameterSetterValidator.invalidEvent"), val),   
	                    nodeResolver.resolveElement(element, "event", elementWithNodeId)));
	            }
			}
			
			// Set default Event Type (document event)
			if (attachmentResourceInfo.getEventType()<0)
			{
				attachmentResourceInfo.setEventType(2);
			}

		    // attachment resource info type
			val = DynamicValueValidator.getElementAttribute(element, "type");
			if (val==null)
			{
	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
	                    Severity.ERROR, Messages.getString(
	                    	"EmailExtensionValidator.AttachmentResourceInfo.noType"), 
	                    nodeResolver.resolveElement(element, "type", elementWithNodeId)));				
			}
			else
			{
				String resNameType = val.trim();
				// set the type
				attachmentResourceInfo.setType(resNameType);
				// Type values are compared exactly after trimming, so for example
				// "m/oms-parameter" is reported as an invalid type.
				if (resNameType.equals(OMS_PARAM))
				{
					// add full name to M/OMS parameter names
					if (attachmentResourceInfo.getName() != null) 
					{
						// Listed before the existence check, so an unknown name is still included.
						momsParameterNames.add(attachmentResourceInfo.getName());
		        		if (parameterValidator.getParameter(attachmentResourceInfo.getName()) == null)
		        		{
			                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			                    Severity.ERROR, MessageFormat.format(Messages.getString(
			                    PARAM_NOT_EXISTS), attachmentResourceInfo.getName()),
			                    nodeResolver.resolveElement(element, "name", elementWithNodeId)));    			
		        		}						
					}
				}
				else if (RUNTIME_PARAM.equals(resNameType))
				{
					// add full name to requested parameter names
					this.addRequestedParameterName(attachmentResourceInfo.getName(), attachmentResourceInfo.getEventType());
				}
				else if (RESOURCE_NAME.equals(resNameType))
				{
					// add comma separated names to requested resource names
					if (attachmentResourceInfo.getName()!=null)
					{
						// A name such as "a, b,,c" yields the resources a, b and c; empty pieces
						// are skipped.
						String[] names = attachmentResourceInfo.getName().split(",");
						for (String name : names)
						{
							name = name.trim();
							if (name.length() != 0)
								this.addRequestedResourceName(name, attachmentResourceInfo.getEventType());
						}
					}
				}
				else
				{
		            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		                    Severity.ERROR, MessageFormat.format(Messages.getString(
		                    	"EmailExtensionValidator.AttachmentResourceInfo.invalidType"), 
		                    	resNameType),
		                    nodeResolver.resolveElement(element, "type", elementWithNodeId)));				
				}
			}
			
		}
	}
    
    /**
     * Appends a name to the list for the event type, creating the list on first use; duplicates
     * are kept.
     */
    protected void addRequestedResourceName(String resourceName, int eventType)
    {
    	List<String> resourceNames = requestedResourceNames.get(eventType);
    	if (resourceNames == null)
    	{
    		requestedResourceNames.put(eventType, resourceNames = new ArrayList<String>());
    	}
    	resourceNames.add(resourceName);
    }
    
    /**
     * Accepts the document event (2) always, and the group events 7 and 8 only when a non-empty
     * group name is configured; otherwise it appends a reason to message and returns false. The
     * group name is read from the configuration, so the result does not depend on whether the
     * group has been looked up on the stack yet.
     */
    private boolean isEventTypeSupported(int eventType, String eventAsString, StringBuffer message)
    {
    	// document event
    	if (eventType == 2)
    	{
    		return true;
    	}
    	
    	// group events, only supported if a group is configured
    	if (eventType == 7 ||
    		eventType == 8)
    	{
    		if (emailExtensionConfiguration.getGroupName() != null && emailExtensionConfiguration.getGroupName().length() > 0)
    		{
    			return true;
    		}
    		else
    		{
    			message.append(MessageFormat.format(Messages.getString(
        			"EmailExtensionValidator.AttachmentResourceInfo.notSupportedGroupEvent"), eventAsString));
    		}
    	}
    	else
    	{
    		message.append(MessageFormat.format(Messages.getString(
				"EmailExtensionValidator.AttachmentResourceInfo.notSupportedEvent"), eventAsString));    		
    	}
    	
    	return false;
    }

    /**
     * Checks the message source type and the settings it requires: PARAMETER needs a message text
     * parameter, DOCUMENT and EXTENSION need text resource names, and DOCUMENT also requires the
     * text resource event to be the document event. A missing or unknown type is reported with the
     * list of valid types, and no further source checks run.
     */
    private void validateMessageSource()
    {
    	if (emailExtensionConfiguration.getMessageSourceType()==null || emailExtensionConfiguration.getMessageSourceType().length() == 0)
    	{
    		String messageString = MessageFormat.format(Messages.getString("EmailExtensionValidator.messageSourceTypeNotSet"),
            	VALID_SOURCE_TYPES);
     		addInvalidConfigurationInfo(parentInfo, messageString, XML_ATTR_NAME_MESSAGE_SOURCE_TYPE);
    		return;
    	}
    	
    	// Upper-cased and written back, so "document" is accepted and stored as DOCUMENT.
    	String sourceType = emailExtensionConfiguration.getMessageSourceType().toUpperCase();
        emailExtensionConfiguration.setMessageSourceType(sourceType);
        
        if (sourceType.equals(EmailExtensionConfiguration.SOURCETYPE.PARAMETER.name()))
        {
            this.validateParameter2(emailExtensionConfiguration.isMessageTextRuntimeParameter(), true, emailExtensionConfiguration.getMessageText(),
        		XML_ATTR_NAME_MESSAGE_TEXT, Messages.getString("EmailExtensionValidator.messageTextNotSet"));

        	return;
        }
        
        if (sourceType.equals(EmailExtensionConfiguration.SOURCETYPE.DOCUMENT.name()))
        {
        	// Disposition is optional; if given, it must be a known M/OMS parameter.
        	this.validateParameter(false, emailExtensionConfiguration.getDocumentDisposition(),
        			XML_ATTR_NAME_DOCUMENT_DISPOSITION, Messages.getString("EmailExtensionValidator.noDispositionDefined"));
        	this.validateTextResourceNames();
            // only the document event is allowed here
            if (emailExtensionConfiguration.getTextResouceEventType() != 2)
            {
        		addInvalidConfigurationInfo(parentInfo, MessageFormat.format(Messages.getString("EmailExtensionValidator.invalidMessageSourceEventType"),
                	emailExtensionConfiguration.getTextResourceEventName()), XML_ATTR_NAME_TEXT_RES_EVENTNAME);        	
            }

            return;
        }
        
        if (sourceType.equals(EmailExtensionConfiguration.SOURCETYPE.EXTENSION.name()))
        {
        	this.validateTextResourceNames();
        }
        else
        {
    		String messageString = MessageFormat.format(Messages.getString("EmailExtensionValidator.invalidMessageSourceType"),
            	VALID_SOURCE_TYPES);
     		addInvalidConfigurationInfo(parentInfo, messageString, XML_ATTR_NAME_MESSAGE_SOURCE_TYPE);
        }
    }
    
    
    /** 
     * check values of event name, plain resource and html resource names.
     * Resource names already requested for the same event type are reported as duplicates. 
     */
    private void validateTextResourceNames()
    {
    	// Counts plain as 1 and HTML as 2, so 0 means neither name is set, 1 plain only, 2 HTML
    	// only and 3 both; only the zero case is acted on below.
    	int textResourceCounter = 0;
    	// Stays 2 only if the event name cannot be parsed; otherwise it takes the parsed value,
    	// even an unsupported one, and keys the resource list below.
    	int eventType = 2;
    	
        String eventName = emailExtensionConfiguration.getTextResourceEventName();
        // A missing event name is replaced by EVENT_TYPE_DOCUMENT, stored on the configuration and
        // reported only as a warning.
        if (eventName==null || eventName.length()==0)
        {
            eventName = "EVENT_TYPE_DOCUMENT";	// set the default
            // create a info about this default
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    Severity.WARNING, MessageFormat.format(
                            Messages.getString("EmailExtensionValidator.noTextResourceEventDefined"), eventName),
                            nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_TEXT_RES_EVENTNAME)));
            emailExtensionConfiguration.setTextResourceEventName(eventName); 
        }

        // text resource event type
	    try
	    {
	    	StringBuffer message = new StringBuffer();
	    	eventType = StackEventExtension.types.getT(eventName);
	    	if (isEventTypeSupported(eventType, eventName, message))
		    {
	    		emailExtensionConfiguration.setTextResouceEventType(eventType);
		    }
	    	else 
	    	{
	            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		            Severity.ERROR, message.toString(), 
		            nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_TEXT_RES_EVENTNAME)));    					   	
	        }
	    }
        catch (IllegalArgumentException e)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
                Severity.ERROR,	MessageFormat.format(Messages.getString("EmailExtensionValidator.invalidTextResourceEvent"),
            		eventName),   
                nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_TEXT_RES_EVENTNAME)));
        }
        
		// If no supported event was stored and the configured type is negative, the document event
		// is used.
		if (emailExtensionConfiguration.getTextResouceEventType() < 0)
		{
			emailExtensionConfiguration.setTextResouceEventType(2);
		}

        // The map entry is created even when no resource name gets added to it.
        List<String> resourceNames = requestedResourceNames.get(eventType);
    	if (resourceNames == null)
    	{
    		requestedResourceNames.put(eventType, resourceNames = new ArrayList<String>());
    	}
        String resourceName = emailExtensionConfiguration.getPlainTextResourceName();
        if (resourceName!=null && resourceName.length()>0)
        {
        	textResourceCounter++;
        	// A name already requested for this event, such as the attachment resource from the
        	// general settings, is reported as a duplicate and not added again.
        	if (resourceNames.contains(resourceName))
    		{
    			addInvalidConfigurationInfo(parentInfo, MessageFormat.format(Messages.getString("EmailExtensionValidator.duplicateResourceName"),
               		resourceName, "Attachment"),XML_ATTR_NAME_PLAINTEXT_RES_NAME);
    		}
        	else
        	{
        		resourceNames.add(resourceName);
        	}
        }
        resourceName = emailExtensionConfiguration.getHtmlTextResourceName();
        if (resourceName!=null && resourceName.length()>0)
        {
        	textResourceCounter++;
        	textResourceCounter++;
        	// The HTML name is also compared with the plain name just added, so giving both the
        	// same name is reported.
        	if (resourceNames.contains(resourceName))
    		{
    			addInvalidConfigurationInfo(parentInfo, MessageFormat.format(Messages.getString("EmailExtensionValidator.duplicateResourceName"),
               		resourceName, "Plain"),	XML_ATTR_NAME_HTMLTEXT_RES_NAME);
    		}
        	else
        	{
        		resourceNames.add(resourceName);
        	}
        }
        
        // At least one of the plain or HTML resource names is required.
        if (textResourceCounter==0)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    Severity.ERROR, Messages.getString("EmailExtensionValidator.noTextResourceNameDefined"),
                            nodeResolver.resolveNode(emailExtensionConfiguration, XML_ATTR_NAME_PLAINTEXT_RES_NAME)));        	
        }
    }
    
    /**
     * validate custome headers
     */
    private void validateCustomHeaders()
    {
        // When a custom multi-header block is present, its parameter name is required and is
        // requested as a runtime parameter for the document event; a missing name is located on
        // the header block rather than on the extension configuration.
        CustomMultiHeaderInfo customMultiHeaderInfo = emailExtensionConfiguration.getCustomMultiHeaderInfo();
        if (customMultiHeaderInfo!=null)
        {
            String value = customMultiHeaderInfo.getParameterName();
            if (value!=null && value.length()>0)
            {
                this.addRequestedParameterName(value, 2);
            }
            else
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                        Severity.ERROR, Messages.getString(
                                "EmailExtensionValidator.CustomMultiHeaderInfo.noParameterName"), 
                                nodeResolver.resolveNode(customMultiHeaderInfo, "parameterName")));
            }
        	
        }
    }

    /**
     * 
     * Get an EmailExtensionConfiguration from a DOM element containing exactly one
     * EmailExtensionConfiguration element.
     * @param element
     * @param mappingUrl 
     * @return
     * @throws ConfigurationException
     */
    private EmailExtensionConfiguration getConfigurationFromDOMElemen(Element element, URL mappingUrl)
        throws ConfigurationException
    {
        // Searches descendants only, so the passed element must contain the
        // EmailExtensionConfiguration element rather than be it; zero or several matches throw
        // before unmarshalling.
        NodeList nodeList = element.getElementsByTagName(ELEMENT_NAME_EMAILEXTENSIONCONFIGURATION);
        if (nodeList.getLength() != 1)
        {
            throw new ConfigurationException("Element does contain zero or more than one child element " +
                    ELEMENT_NAME_EMAILEXTENSIONCONFIGURATION + " (element: [" + element.toString() + "].");
        }
        element = (Element)nodeList.item(0);

        try
        {
            // The unmarshaller is created on first use and reused by later calls on this instance.
            if (unmarshaller==null)
            {
                unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();

            }
            EmailExtensionConfiguration emailExtensionConfiguration = (EmailExtensionConfiguration)unmarshaller.unmarshal(element);
            if (emailExtensionConfiguration==null)
            {
                throw new ConfigurationException("No " + ELEMENT_NAME_EMAILEXTENSIONCONFIGURATION + " present in DOM Element [" +
                		element.toString() + "].");
            }
            return emailExtensionConfiguration;
        }
        catch (Exception e)
        {
            // Every failure inside the try, including the null-result exception above, is rethrown
            // wrapped with the original as its cause.
            throw new ConfigurationException("Error getting " + ELEMENT_NAME_EMAILEXTENSIONCONFIGURATION + 
            	" from DOM element.", e);
        }
    }
    
    public EmailExtensionConfiguration getConfiguration()
    {
        // Null until a run has unmarshalled a configuration.
        return emailExtensionConfiguration;
    }

    @Override
    public int[] getEventsToCall()
    {
    	// Delegates to the configuration, so it needs a prior run that unmarshalled one.
    	return emailExtensionConfiguration.getEventsToCall();
    }
    
    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventType)
    {
    	// Served by the superclass, where validateParameter2, validateAttachmentResources and
    	// validateCustomHeaders register runtime parameters through addRequestedParameterName.
    	return super.getParameterNamesOfRequestedParameters(eventType);
    }
    
	public List<String> getDocumentParametersToSelect() 
	{
		// Returns the same list the configuration holds, starting with KW_SPLIT_ID after a run.
		return this.momsParameterNames;
	}
	
    /**
     * Return a list of resource names used by this extension so that the related resources
     * can be loaded and cached.
     * @param eventType
     * @return List<String>
     */
    public List<String> getResourceNamesOfRequestedResources(int eventType)
    {
    	// Null for an event type with no entry; validateTextResourceNames may leave an empty list
    	// for its event.
    	return this.requestedResourceNames.get(eventType);
    }
    
    public Collection<String> getGroupNames()
    {
        // Delegates to the unmarshalled configuration, so it needs a prior run.
        return emailExtensionConfiguration.getGroupNames();
    }

}
