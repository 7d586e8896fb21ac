/*
 * Checks the XML configuration of an e-mail extension in a stack and, while checking, builds an
 * EmailExtension2Configuration from it. Every problem found is appended to a shared collection of
 * InvalidConfigurationInfo objects, and the run continues instead of stopping.
 * validateConfiguration resets the per-run fields and then walks, in this order, the root
 * attributes, the SavingEmail element, Transport, MailHeaders, MessageText, Attachments and
 * finally the resource scopes. The order matters because later steps read values the earlier ones
 * store: the mail event, the group mode, the saving, signing and encryption flags, and the header
 * event. Each parameter or resource the mail needs is registered through the inherited request
 * methods, tagged with the stack event at which it is used. configure wraps this in a one-shot
 * check that throws a ConfigurationException when an error was recorded.
 */
package de.dorrevia.moms.configuration.validator.stack.email;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.email.CustomMultiHeaderInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.AttachmentDocInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.AttachmentDocInfo.SelectionMode;
import de.dorrevia.moms.configuration.extension.stack.email2.AttachmentInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.BaseHeaderInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.EmailExtension2Configuration;
import de.dorrevia.moms.configuration.extension.stack.email2.MailEventType;
import de.dorrevia.moms.configuration.extension.stack.email2.MailboxTargetPathParameter;
import de.dorrevia.moms.configuration.extension.stack.email2.ParameterInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.ParameterInfo.EmailParameterType;
import de.dorrevia.moms.configuration.extension.stack.email2.SourceType;
import de.dorrevia.moms.configuration.extension.stack.email2.StandardHeaderInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.StandardHeaderInfo.StandardHeaderType;
import de.dorrevia.moms.configuration.extension.stack.email2.TextInfo;
import de.dorrevia.moms.configuration.extension.stack.email2.TextInfo.MimeTextSubType;
import de.dorrevia.moms.configuration.extension.stack.email2.TransportConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.MailServer;
import de.dorrevia.moms.configuration.model.MailServerUser;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.IConfigurationParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.rest.IParameterHandler;
import de.dorrevia.moms.configuration.validator.stack.rest.ParameterAcessMode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance keeps the state of its latest validation in fields. The private steps read and
 * write these fields instead of passing values around, and the public getters report the result of
 * the most recent validateConfiguration call.
 */
public class EmailExtension2ConfigurationValidator extends AbstractStackExtensionConfigurationValidator
{
	/**
	 * Rebuilt at the start of each validateConfiguration call that receives an element. Every step
	 * writes its results into it, and getConfiguration returns it.
	 */
	private EmailExtension2Configuration emailExtension2Configuration;
	/**
	 * Set only by validateResourceScopes, and only when a resource name was configured. Otherwise
	 * it stays null and getScopesOfResources answers with an empty map.
	 */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;

	/**
	 * Sink for all findings. In configure it is a private list that is dropped afterwards; in
	 * validateConfiguration it is the collection the caller passed in and reads later.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	/**
	 * Prefix naming the stack and the extension. It is passed into every InvalidConfigurationInfo
	 * so that a message can be traced to its source.
	 */
	private String parentInfo;
	/**
	 * Locates the XML node behind each finding. It comes from the caller of validateConfiguration,
	 * or is created fresh in configure.
	 */
	private NodeResolver nodeResolver;
	/**
	 * The extension's root element. It is the search root for all section elements and is also
	 * handed to the node resolver as the reference element when nested elements and attributes are
	 * located.
	 */
	private Element elementWithNodeId;

	/**
	 * Looks up known parameters by name. A null result from getParameter means the parameter does
	 * not exist and is reported as an error.
	 */
	private ParameterValidator parameterValidator;
	/**
	 * Global configuration holding the mail servers and mail server users, looked up by id in the
	 * transport step.
	 */
	private Configuration configuration;
	/**
	 * Assigned inside checkGroupSettings from stack.getGroupByName. It is read only there, to
	 * check the group-break and one-pstack settings for GROUP_ALL.
	 */
	private GroupingExtensionConfiguration groupingExtensionConfiguration;

	/**
	 * True when the mail event is GROUP_ALL, either set explicitly or derived from a group name
	 * given without an event. It makes text, attachment and header events mandatory per element
	 * and changes getEventsToCall. It stays false for GROUP_START and GROUP_END.
	 */
	private boolean isGroupMode;

	/**
	 * Attribute names read from the extension's root element by validateBaseSettings.
	 */
	private static final String XML_ATTR_EXECUTE_IN_NEW_PASS = "executeInNewPass";
	private static final String XML_ATTR_NAME_GROUP_NAME = "groupName";
	private static final String XML_ATTR_MAIL_EVENT = "mailEvent";
	/**
	 * Used for a message text whose TextCharset attribute is absent or blank.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Attributes that offer the finished mail as a stack resource. Once provideAsResource is true,
	 * resourceName is required and persistResource chooses persistent or transient storage.
	 */
	private static final String XML_ATTR_MAIL_PROVIDE_AS_RESOURCE = "provideAsResource";
	private static final String XML_ATTR_MAIL_RESOURCE_NAME = "resourceName";
	private static final String XML_ATTR_MAIL_PERSIST_RESOURCE = "persistResource";

	/**
	 * Names of the Attachments section, which holds at most one evaluated AttachmentStackDocument
	 * and any number of AttachmentInfo entries.
	 */
	private static final String XML_ELEMENT_NAME_ATTACHMENTS = "Attachments";
	private static final String XML_ELEMENT_NAME_ATTACHMENT_INFO = "AttachmentInfo";
	private static final String ATTACHMENT_INFO_ATTR_TYPE = "type";
	private static final String ATTACHMENT_INFO_ATTR_NAME = "name";
	private static final String ATTACHMENT_INFO_ATTR_EVENT = "event";
	private static final String XML_ELEMENT_NAME_ATTACHMENT_STACK_DOC = "AttachmentStackDocument";
	private static final String ATT_STACKDOC_ATTR_ATT_RESOURCE_NAME = "attachmentResourceName";
	private static final String ATT_STACKDOC_ATTR_SELECTED_DOCS_ONLY = "selectedDocsOnly";
	private static final String ATT_STACKDOC_ATTR_SELECTION_MODE = "selectionMode";
	private static final String ATT_STACKDOC_ATTR_SELECTION_PARAMETER = "selectionParameter";

	/**
	 * Shared by AttachmentInfo and AttachmentStackDocument elements to name a parameter that holds
	 * the attachment's file name.
	 */
	private static final String ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM_TYPE = "attachmentNameParameterType";
	private static final String ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM = "attachmentNameParam";

	private static final String XML_ELEMENT_NAME_MAILTEXT = "MessageText";

	// attributes for plain and HTML text
	private static final String MAILTEXT_ATTR_NAME_ADD_PLAIN_TEXT = "addPlainText";
	private static final String MAILTEXT_ATTR_NAME_ADD_HTML_TEXT = "addHtmlText";

	/**
	 * Suffixes appended to the prefix plain or html, giving attribute names such as
	 * plainTextSourceType or htmlTextCharset.
	 */
	private static final String MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_TYPE = "TextSourceType";
	private static final String MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_NAME = "TextSourceName";
	private static final String MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_EVENT = "TextSourceEvent";
	private static final String MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_CHARSET = "TextCharset";

	/**
	 * Optional element. Its presence alone switches saving of sent mails on.
	 */
	private static final String XML_ELEMENT_SAVING_EMAIL_CONFIG = "SavingEmail";

	// The names of the attributes the XML element which holds the information required to
	// store the sent e-mails in the folder of the e-mail account.
	private static final String XML_ATTR_IGNORE_ERRORS_WHEN_SAVING_EMAIL = "ignoreErrorsWhenSavingEmail";
	private static final String XML_ATTR_MAILBOX_TARGET_PATH_SOURCE = "mailboxTargetPathSource";
	private static final String XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_OR_VALUE = "mailboxTargetPathParameterOrValue";

	// The element containing the configuration of SavingEmail sub element containing additional configuration
	// information required if one or more variables must be replaced in the name of the mailbox where the sent
	// e-mails must be stored.
	private static final String XML_ELEMENT_TARGET_PATH_VARIABLE = "MailboxTargetPathParameter";
	private static final String XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_NAME = "mailboxTargetPathParameterName";

	/**
	 * Exactly one Transport element below the root is accepted.
	 */
	private static final String XML_ELEMENT_NAME_TRANSPORT = "Transport";

	/**
	 * Transport attributes. mailServer is always required; mailStoreServer is required only when
	 * SavingEmail is present; mailServerUser is required depending on the authentication and
	 * sender settings.
	 */
	private static final String TRANSPORT_ATTR_NAME_DEBUG = "debug";
	private static final String TRANSPORT_ATTR_NAME_USE_FROM_ADDRESS = "useFromAddress";
	private static final String TRANSPORT_ATTR_NAME_AUTHENTICATION = "authentication";
	private static final String TRANSPORT_ATTR_NAME_USE_TLS = "useTLS";
	private static final String TRANSPORT_ATTR_NAME_TLS_MODE = "tlsMode";
	private static final String TRANSPORT_ATTR_NAME_SIGN_MAILS = "signMails";
	private static final String TRANSPORT_ATTR_NAME_ENCRYPT_MAILS = "encryptMails";
	private static final String TRANSPORT_ATTR_NAME_KEYSTORE_WRAPPER = "keyStoreWrapper";
	private static final String TRANSPORT_ATTR_NAME_MAILSERVER = "mailServer";
	private static final String TRANSPORT_ATTR_NAME_MAILSTORESERVER = "mailStoreServer";
	private static final String TRANSPORT_ATTR_NAME_MAILSERVER_USER = "mailServerUser";
	private static final String TRANSPORT_ATTR_NAME_INITIAL_DATA = "initialData";
	/**
	 * When present, takes precedence over useFromAddress. The accepted values are TECHUSER, FROM
	 * and ENVELOPE-SENDER.
	 */
	private static final String TRANSPORT_ATTR_NAME_BOUNCES = "bounces";

	/**
	 * Free key and value pairs below Transport, collected into the session property map.
	 */
	private static final String XML_ELEMENT_NAME_SESSION_PROPERTY = "SessionProperty";
	private static final String SESSION_PROPERTY_ATTR_NAME_KEY = "key";
	private static final String SESSION_PROPERTY_ATTR_NAME_VALUE = "value";

	private static final String XML_ELEMENT_NAME_MAILHEADERS = "MailHeaders";

	/**
	 * Attributes of MailHeaders. groupHeaderEvent is read only in group mode.
	 */
	private static final String HEADERS_ATTR_NAME_SUPPORT_IDN = "supportIDN";
	private static final String XML_ATTR_NAME_GROUP_HEADER_EVENT = "groupHeaderEvent";
	private static final String XML_ATTR_NAME_HEADER_CHARSET = "headerCharset";

	/**
	 * Child elements of StandardHeaders. From and Subject are mandatory, and at least one of To,
	 * Cc and Bcc must appear.
	 */
	private static final String XML_ELEMENT_NAME_STANDARD_HEADERS = "StandardHeaders";
	private static final String XML_ELEMENT_NAME_HDR_FROM = "From";
	private static final String XML_ELEMENT_NAME_HDR_TO = "To";
	private static final String XML_ELEMENT_NAME_HDR_CC = "Cc";
	private static final String XML_ELEMENT_NAME_HDR_BCC = "Bcc";
	private static final String XML_ELEMENT_NAME_HDR_REPLY_TO = "Reply-To";
	private static final String XML_ELEMENT_NAME_HDR_SUBJECT = "Subject";
	private static final String XML_ELEMENT_NAME_HDR_ENVELOP_SENDER = "Envelope-Sender";
	private static final String XML_ELEMENT_NAME_HDR_MESSAGE_ID = "Message-ID";

	/**
	 * Common header attributes. paramType defaults to OMS and paramNameOrValue names the parameter
	 * or holds the value; the identifier pair selects the signing or encryption key.
	 */
	private static final String HDR_ATTR_NAME_PARAM_TYPE = "paramType";
	private static final String HDR_ATTR_NAME_PARAM_NAMEORVALUE = "paramNameOrValue";
	private static final String HDR_ATTR_NAME_IDENTIFIER_TYPE = "identifierType";
	private static final String HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE = "identifierNameOrValue";

	/**
	 * Evaluated only on the Message-ID element. When storeMessageId is true, the store parameter
	 * must be an indexed, editable Character parameter.
	 */
	private static final String HDR_ATTR_NAME_STORE_MESSAGE_ID = "storeMessageId";
	private static final String HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM = "messageIdStoreParam";

	/**
	 * Read for every standard and custom header; a missing attribute means false.
	 */
	private static final String HDR_ATTR_NAME_IGNORE_WHEN_MISSING = "ignoreWhenMissing";

	private static final String XML_ELEMENT_NAME_CUSTOM_HEADERS = "CustomHeaders";
	private static final String XML_ELEMENT_NAME_CUSTOM_HEADER = "CustomHeader";
	private static final String CUST_HDR_ATTR_NAME_NAME = "name";

	/**
	 * Only the first CustomMultiHeaderInfo element is read, and its parameter is always registered
	 * as a runtime parameter.
	 */
	private static final String XML_ELEMENT_NAME_CUSTOM_MULTIHEADER = "CustomMultiHeaderInfo";
	private static final String CUST_MULTIHDR_ATTR_NAME_PARAMETER_NAME = "parameterName";

	/**
	 * Stand-alone entry point. It validates into a private list, using a fresh NodeResolver and no
	 * extension configuration, so the parentInfo built here is kept. It throws only when
	 * doInvalidConfigurationInfoContainError reports an error, and the exception text lists all
	 * errors.
	 */
	public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName,
			Configuration configuration) throws ConfigurationException
	{
		// Names the extension by its simple class name. validateConfiguration replaces this text
		// only when it receives an ExtensionConfiguration.
		parentInfo = MessageFormat.format(
				Messages.getString("StackValidator.stackAndExtensionName"),
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
		// A new list on every call; validateConfiguration stores this same reference in the field
		// again.
		this.invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		this.validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, this.invalidConfigurationInfos, stack,
				configuration);
		// All checks have already run at this point, so the exception reports every error at once
		// rather than only the first.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(this.invalidConfigurationInfos))
		{
			throw new ConfigurationException(MessageFormat.format(
					Messages.getString("InterpreterExtensionValidator.throwConfigurationException"), parentInfo,
					InvalidConfigurationInfo.getErrors(this.invalidConfigurationInfos)));
		}
		// The list is released once it has been checked; the built configuration stays available
		// through getConfiguration.
		this.invalidConfigurationInfos = null;
	}

	/**
	 * Main entry point. It collects findings into the caller's collection and never throws for
	 * configuration errors.
	 */
	public void validateConfiguration(Element element, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
	{
		// When called from a stack validator, the extension's configured name replaces the class
		// name that configure uses.
		if (extensionConfiguration != null)
		{
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
					extensionConfiguration.getName(), stack.getName());
		}
		// With no element there is nothing to parse. The error is resolved against the extension
		// configuration, which is null when called from configure, and the method returns before
		// any field is reset.
		if (element == null)
		{
			invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(
									extensionConfiguration, null)));
			return;
		}

		// Fresh result and group mode for each run, since every step below adds to the
		// configuration and reads isGroupMode.
		this.emailExtension2Configuration = new EmailExtension2Configuration();
		this.isGroupMode = false;
		this.resourceScopeExtensionConfiguration = null;
		this.elementWithNodeId = element;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.configuration = configuration;

		// Must run first. It sets the mail event and the group mode that the text, attachment,
		// header and mailbox-path steps and getEventsToCall depend on. It returns the stack event
		// used for resource scopes, or null when the mail is not provided as a resource.
		StackEvent stackEvent = validateBaseSettings(stack);
		// Runs before the transport step. That step rejects a missing mail store server and any
		// authentication other than LOGIN_PASSWORD only when saving sent mails is switched on
		// here.
		validateSavingEmailElement(this.elementWithNodeId);
		validateTransportConfiguration(this.emailExtension2Configuration, configuration);
		// Runs after transport, which sets the signing and encryption flags consulted for From,
		// To, Cc and Bcc. It also fixes the group header event before any header parameter is
		// registered.
		validateMailHeaders();
		validateMessageText();
		validateAttachments();
		// Runs last because it needs the resource name stored by the base settings and the stack
		// event they returned.
		validateResourceScopes(element, stack, stackEvent);
	}

	/**
	 * Skipped when no resource name was stored, which is the case unless provideAsResource is true
	 * and resourceName is given. A separate validator reports into the same collection, and its
	 * result is kept for getScopesOfResources.
	 */
	private void validateResourceScopes(Element element, Stack stack, StackEvent stackEvent)
	{
		if (this.emailExtension2Configuration.getResourceName() != null)
		{
			ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(
					this.invalidConfigurationInfos, element, stack);
			resourceScopeExtensionConfigurationValidator.validateResourceScopeConfiguration(this.nodeResolver,
					this.parentInfo, element, stackEvent, this.emailExtension2Configuration.getResourceName());
			resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator
					.getResourceScopeExtensionConfiguration();
		}

	}

	/**
	 * The Attachments element is required even though both kinds of its children are optional.
	 * Only the first match, searched at any depth below the root, is used.
	 */
	private void validateAttachments()
	{
		NodeList nodeList = this.elementWithNodeId.getElementsByTagName(XML_ELEMENT_NAME_ATTACHMENTS);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailExtension2Validator.elementNotExists"),
							XML_ELEMENT_NAME_ATTACHMENTS),
							this.nodeResolver.resolveElement(this.elementWithNodeId, null)));
			return;
		}

		Element parentElement = (Element) nodeList.item(0);

		// The stack document is handled before the individual attachment entries; both register
		// the resources and parameters they need.
		validateAttachmentStackDocument(parentElement);
		validateAttachmentInfos(parentElement);
	}

	/**
	 * Builds one AttachmentInfo per AttachmentInfo element that has a name. The named resources or
	 * parameters are registered at the stack event of the entry's mail event. Findings name the
	 * entry by its zero-based index, for example (AttachmentInfo[2]) for the third element.
	 */
	private void validateAttachmentInfos(Element parentElement)
	{
		// getElementsByTagName searches all descendants, so AttachmentInfo elements at any depth
		// inside Attachments are included, in document order.
		NodeList nodeList = parentElement.getElementsByTagName(XML_ELEMENT_NAME_ATTACHMENT_INFO);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			// optional
			return;
		}
		Element element;
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			element = (Element) nodeList.item(i);

			String val = getElementAttribute(element, ATTACHMENT_INFO_ATTR_TYPE);
			// RESOURCE is kept when the type is missing or unknown, so the event and name checks
			// below still run and report their own problems.
			SourceType sourceType = SourceType.RESOURCE;
			if (val == null)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("EmailExtension2Validator.AttachmentInfo.resourceTypeNotDefined")
										+ "  (AttachmentInfo[" + i + "])", this.nodeResolver.resolveElement(element,
										ATTACHMENT_INFO_ATTR_TYPE, this.elementWithNodeId), ATTACHMENT_INFO_ATTR_TYPE,
								true));
			}
			else
			{
				try
				{
					sourceType = SourceType.valueOf(val);
				}
				catch (IllegalArgumentException ilex)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString("EmailExtension2Validator.AttachmentInfo.illegalResourceType")
											+ "  (AttachmentInfo[" + i + "])", val), this.nodeResolver.resolveElement(
									element, ATTACHMENT_INFO_ATTR_TYPE, this.elementWithNodeId)));
				}
			}

			val = getElementAttribute(element, ATTACHMENT_INFO_ATTR_EVENT);
			MailEventType event;
			// In group mode each entry must state at which event it is attached, and GROUP_END
			// stands in when the attribute is missing or invalid. Outside group mode the event
			// attribute is not read and the extension's mail event is used.
			if (this.isGroupMode)
			{
				event = MailEventType.GROUP_END;
				if (val == null)
				{
					this.invalidConfigurationInfos
							.add(new InvalidConfigurationInfo(
									this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString("EmailExtension2Validator.AttachmentInfo.noEventDefined")
											+ "  (AttachmentInfo[" + i + "])", this.nodeResolver.resolveElement(
											element, ATTACHMENT_INFO_ATTR_EVENT, this.elementWithNodeId),
									ATTACHMENT_INFO_ATTR_EVENT, true));
				}
				else
				{
					try
					{
						event = MailEventType.valueOf(val);
					}
					catch (IllegalArgumentException ilex)
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtension2Validator.AttachmentInfo.illegalEventType"),
										val), this.nodeResolver.resolveElement(element, ATTACHMENT_INFO_ATTR_EVENT,
										this.elementWithNodeId)));
					}
				}
			}
			else
			{
				event = this.emailExtension2Configuration.getMailEvent();
			}
			AttachmentInfo attachmentInfo = null;
			String name = getElementAttribute(element, ATTACHMENT_INFO_ATTR_NAME);
			if (name == null)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("EmailExtension2Validator.AttachmentInfo.noNameDefined")
										+ "  (AttachmentInfo[" + i + "])", this.nodeResolver.resolveElement(element,
										ATTACHMENT_INFO_ATTR_NAME, this.elementWithNodeId), ATTACHMENT_INFO_ATTR_NAME,
								true));
			}
			else
			{
				switch (sourceType)
				{
					case RESOURCE:
						// One attribute may list several resources separated by runs of commas or
						// semicolons. For example, "a.pdf, b.pdf;;c.pdf" yields a.pdf, b.pdf and
						// c.pdf after trimming, and empty pieces such as a trailing separator are
						// skipped.
						String[] resourceNames = name.split("[,;]+");
						for (String resourceName : resourceNames)
						{
							resourceName = resourceName.trim();
							if (resourceName.length() == 0)
							{
								continue;
							}
							// Each resource name is requested at the stack event that matches the
							// entry's event.
							this.addNameOfRequestedResources(resourceName, MailEventType.getStackEventType(event));
						}
						break;
					case RUNTIME:
						// A runtime name is requested as a single parameter and is not split.
						registerRuntimeParameter(name, event);
						break;
					case OMS:
						// An OMS name must exist in the parameter validator; when it does, it is
						// also registered for selection.
						if (!registerOmsParameter(name))
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages.getString("EmailExtensionValidator.parameterNotExists"), name),
											this.nodeResolver.resolveElement(element, ATTACHMENT_INFO_ATTR_NAME,
													this.elementWithNodeId)));
						}
						break;
				}

				// The stored AttachmentInfo keeps the full attribute text, not the split resource
				// names.
				attachmentInfo = new AttachmentInfo(name, sourceType, event);
				// Stored together with the stack event derived from the entry's mail event.
				this.emailExtension2Configuration.addAttachmentInfo(attachmentInfo, attachmentInfo.getStackEventType());
			}
			// Called even when the name is missing, with a null AttachmentInfo. The
			// attachment-name attributes are then still checked and registered, but they are
			// attached to nothing.
			validateAttachmentName(attachmentInfo, element, event, false);
		}
	}

	/**
	 * Handles the AttachmentStackDocument element. It needs a resource name, is always created
	 * with event DOCUMENT, and may restrict attachment to selected documents through a selection
	 * mode.
	 */
	private void validateAttachmentStackDocument(Element parentElement)
	{
		NodeList nodeList = parentElement.getElementsByTagName(XML_ELEMENT_NAME_ATTACHMENT_STACK_DOC);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			// optional
			return;
		}
		// Only the first AttachmentStackDocument element is read.
		Element element = (Element) nodeList.item(0);

		// Only the DOCUMENT and GROUP_ALL mail events are accepted. Any other event is reported,
		// but the element is still processed.
		if (this.emailExtension2Configuration.getMailEvent() != MailEventType.GROUP_ALL
				&& this.emailExtension2Configuration.getMailEvent() != MailEventType.DOCUMENT)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.AttachmentDocInfo.eventNotSupported"),
							this.nodeResolver.resolveElement(element, null, this.elementWithNodeId)));
		}

		String val = getElementAttribute(element, ATT_STACKDOC_ATTR_ATT_RESOURCE_NAME);
		if (val == null)
		{
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailExtension2Validator.AttachmentDocInfo.noNameDefined"),
							this.nodeResolver.resolveElement(element, ATT_STACKDOC_ATTR_ATT_RESOURCE_NAME,
									this.elementWithNodeId), ATT_STACKDOC_ATTR_ATT_RESOURCE_NAME, true));
		}
		else
		{

			// Registration at the stack event of DOCUMENT happens here, before setMailEvent below
			// may change the info's mail event according to the selection mode.
			AttachmentDocInfo attDocInfo = new AttachmentDocInfo(val, SourceType.RESOURCE, MailEventType.DOCUMENT);
			this.emailExtension2Configuration.addAttachmentInfo(attDocInfo, attDocInfo.getStackEventType());
			addNameOfRequestedResources(val, attDocInfo.getStackEventType());
			// Unlike ordinary attachment entries, the stack document must name an attachment-name
			// parameter.
			validateAttachmentName(attDocInfo, element, MailEventType.DOCUMENT, true);

			// selectedDocsOnly
			val = getElementAttribute(element, ATT_STACKDOC_ATTR_SELECTED_DOCS_ONLY);
			// A missing value, or anything other than true ignoring case, means all documents are
			// attached and the selection attributes are not read.
			boolean attachSelectedDocOnly = Boolean.parseBoolean(val);
			attDocInfo.setSelectedDocsOnly(attachSelectedDocOnly);

			if (attachSelectedDocOnly)
			{
				val = getElementAttribute(element, ATT_STACKDOC_ATTR_SELECTION_MODE);
				// ALL is the default and is kept when the attribute holds an unknown mode.
				SelectionMode selectionMode = SelectionMode.ALL;
				if (val != null)
				{
					try
					{
						selectionMode = SelectionMode.valueOf(val);
					}
					catch (IllegalArgumentException ilex)
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtension2Validator.AttachmentDocInfo.illegalSelectionMode"),
										val), this.nodeResolver.resolveElement(element, ATT_STACKDOC_ATTR_SELECTION_MODE,
										this.elementWithNodeId)));
					}

				}
				attDocInfo.setSelectionMode(selectionMode);
				// The selection mode decides the info's mail event through
				// AttachmentDocInfo.getMailEvent.
				attDocInfo.setMailEvent(AttachmentDocInfo.getMailEvent(selectionMode));
				// Only PARAM needs a selection parameter. It is recorded as a RUNTIME
				// ParameterInfo and requested at the fixed event code 2, not at an event derived
				// from the mail event.
				if (selectionMode == SelectionMode.PARAM)
				{
					val = getElementAttribute(element, ATT_STACKDOC_ATTR_SELECTION_PARAMETER);
					if (val == null)
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										Messages
												.getString("EmailExtension2Validator.AttachmentDocInfo.selectionParameterNotDefined"),
										this.nodeResolver.resolveElement(element, ATT_STACKDOC_ATTR_SELECTION_PARAMETER,
												this.elementWithNodeId), ATT_STACKDOC_ATTR_SELECTION_PARAMETER, true));
					}
					else
					{
						attDocInfo.setSelectionParameterInfo(new ParameterInfo(val,
								EmailParameterType.RUNTIME));
						registerRuntimeParameter(val, 2);
					}
				}
			}
		}

	}

	/**
	 * Validates the attachment name for an attachment
	 * 
	 * @param attachmentInfo
	 *            the AttachmentInfo containing information about one attachment
	 * @param element
	 *            the Element containing the configuration for the attachment
	 * @param mailEventType
	 *            the type of the mail event
	 * @param isMandatory
	 *            true if the attachment name is a mandatory attribute, otherwise false
	 */
	private void validateAttachmentName(AttachmentInfo attachmentInfo, Element element,
			MailEventType mailEventType, boolean isMandatory)
	{
		// The type defaults to OMS and stays OMS when the attribute holds an unknown value.
		ParameterInfo parameterInfo = new ParameterInfo();
		EmailParameterType attNameParamType = EmailParameterType.OMS;
		String val = getElementAttribute(element, ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM_TYPE);
		if (val != null)
		{
			try
			{
				attNameParamType = EmailParameterType.valueOf(val);
			}
			catch (IllegalArgumentException ilex)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
								this.nodeResolver.resolveElement(element, ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM_TYPE,
										this.elementWithNodeId)));
			}
		}
		parameterInfo.setType(attNameParamType);
		val = getElementAttribute(element, ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM);
		// A missing name parameter is an error only when isMandatory is true, that is, for the
		// stack document. For ordinary attachment entries it is optional.
		if (val == null)
		{
			if (isMandatory)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("EmailExtension2Validator.AttachmentDocInfo.parameterNameNotDefined"),
								this.nodeResolver.resolveElement(element, ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM,
										this.elementWithNodeId), ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM, true));
			}
		}
		else
		{
			parameterInfo.setName(val);
			// OMS names must exist and are then registered for selection. RUNTIME names are
			// requested at the given mail event. Any other type is stored without registration.
			switch (attNameParamType)
			{
				case OMS:
					if (!registerOmsParameter(val))
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
										this.nodeResolver.resolveElement(element, ATTACHMENT_INFO_ATTR_ATT_NAME_PARAM,
												this.elementWithNodeId)));
					}
					break;

				case RUNTIME:
					registerRuntimeParameter(val, mailEventType);
					break;
				default:
					break;
			}

			// The name info is attached only when the caller passed an AttachmentInfo.
			if (attachmentInfo != null && parameterInfo.getName() != null)
			{
				attachmentInfo.setAttachmentNameInfo(parameterInfo);
			}
		}
	}

	/**
	 * MessageText is required, and at least one of addPlainText and addHtmlText must be true.
	 * Plain text is validated before HTML text, and the text list is replaced with an empty one
	 * first so each run starts from nothing.
	 */
	private void validateMessageText()
	{
		NodeList nodeList = this.elementWithNodeId.getElementsByTagName(XML_ELEMENT_NAME_MAILTEXT);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("EmailExtension2Validator.elementNotExists"),
									XML_ELEMENT_NAME_MAILTEXT), this.nodeResolver.resolveElement(this.elementWithNodeId,
									null)));
			return;
		}

		// Only the first MessageText element is evaluated.
		Element element = (Element) nodeList.item(0);
		this.emailExtension2Configuration.setTextInfos(new ArrayList<TextInfo>());
		String val = getElementAttribute(element, MAILTEXT_ATTR_NAME_ADD_PLAIN_TEXT);
		// Boolean.parseBoolean accepts only true, ignoring case, so a missing attribute counts as
		// false.
		if (Boolean.parseBoolean(val))
		{
			validateTextSettings(MimeTextSubType.PLAIN_TEXT, element, MAILTEXT_ATTR_NAME_ADD_PLAIN_TEXT);
		}
		val = getElementAttribute(element, MAILTEXT_ATTR_NAME_ADD_HTML_TEXT);
		if (Boolean.parseBoolean(val))
		{
			validateTextSettings(MimeTextSubType.HTML_TEXT, element, MAILTEXT_ATTR_NAME_ADD_HTML_TEXT);
		}
		// Counts the TextInfo objects added by validateTextSettings, which adds one as soon as its
		// flag is true and before checking its attributes. A missing source name is therefore
		// reported there, not by this check.
		if (this.emailExtension2Configuration.getTextInfos().size() == 0)
		{
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailExtension2Validator.Text.noTextSourceDefined"),
							this.nodeResolver.resolveElement(element, MAILTEXT_ATTR_NAME_ADD_PLAIN_TEXT,
									this.elementWithNodeId)));
		}
	}

	/**
	 * Registers the name of the parameter which contains the text and carries out the validation
	 * 
	 * @param textSubType
	 *            the type of the text (plain or HTML)
	 * @param element
	 *            the Element containing data
	 * @param referenceAttribute
	 *            the name of an attribute whose node id will be added to log messages
	 */
	private void validateTextSettings(MimeTextSubType textSubType, Element element, String referenceAttribute)
	{
		// The prefix selects both the attribute names and the message keys. For HTML, the source
		// name is read from htmlTextSourceName, and a missing one is reported with
		// EmailExtension2Validator.Text.htmlTextSourceNotDefined.
		String prefix = (textSubType == MimeTextSubType.HTML_TEXT) ? "html" : "plain";

		TextInfo textInfo = new TextInfo();
		textInfo.setTextSubtype(textSubType);
		// Added before any attribute is checked, so the info stays in the configuration even when
		// the method returns early.
		this.emailExtension2Configuration.addTextInfo(textInfo);

		String attributeName;
		// SourceType
		SourceType sourceType = SourceType.RESOURCE;
		// Unknown source types are reported and RESOURCE is kept.
		attributeName = prefix + MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_TYPE;
		String val = getElementAttribute(element, attributeName);
		if (val != null)
		{
			try
			{
				sourceType = SourceType.valueOf(val);
			}
			catch (IllegalArgumentException ilex)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.Text.illegalSourceType"), val),
								this.nodeResolver.resolveElement(element, attributeName, this.elementWithNodeId)));
			}
		}
		// The source type is stored even after an invalid value, as the RESOURCE default.
		textInfo.setSourceType(sourceType);

		// SourceName
		attributeName = prefix + MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_NAME;
		val = getElementAttribute(element, attributeName);
		if (val == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages.getString("EmailExtension2Validator.Text."
							+ prefix + "TextSourceNotDefined"), this.nodeResolver.resolveElement(element, null,
							this.elementWithNodeId), attributeName, true));
			// Without a source name there is nothing to register, so the event, charset and
			// registration steps are skipped for this text.
			return;
		}
		textInfo.setSourceName(val);

		// Event
		MailEventType mailEventType;
		attributeName = prefix + MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_EVENT;
		val = getElementAttribute(element, attributeName);
		// In group mode the event is required and defaults to GROUP_END. A DOCUMENT source may not
		// use GROUP_START, and SKIP_FIRST_DOC, SKIP_LAST_DOC and DOCUMENT are rejected for any
		// source; the parsed value is still stored. Outside group mode the extension's mail event
		// is used.
		if (this.isGroupMode)
		{
			mailEventType = MailEventType.GROUP_END;
			if (val == null)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, Messages.getString("EmailExtension2Validator.Text."
								+ prefix + "TextSourceEventNotDefined"), this.nodeResolver.resolveElement(element, null,
								this.elementWithNodeId), attributeName, true));
			}
			else
			{
				try
				{
					mailEventType = MailEventType.valueOf(val);
					if (sourceType == SourceType.DOCUMENT && mailEventType == MailEventType.GROUP_START)
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										Messages.getString("EmailExtension2Validator.Text.illegalRenderedDocEventType"),
										this.nodeResolver.resolveElement(element, attributeName, this.elementWithNodeId)));
					}
					switch (mailEventType)
					{
						case SKIP_FIRST_DOC:
						case SKIP_LAST_DOC:
						case DOCUMENT:
							this.invalidConfigurationInfos
									.add(new InvalidConfigurationInfo(
											this.parentInfo,
											InvalidConfigurationInfo.Severity.ERROR,
											MessageFormat
													.format(Messages
															.getString("EmailExtension2Validator.Text.illegalEventTypeForGroups"),
															val), this.nodeResolver.resolveElement(element,
															attributeName, this.elementWithNodeId)));
							break;
						default:
							break;
					}
				}
				catch (IllegalArgumentException ilex)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString("EmailExtension2Validator.Text.illegalEventType"), val),
									this.nodeResolver.resolveElement(element, attributeName, this.elementWithNodeId)));
				}
			}
		}
		else
		{
			mailEventType = this.emailExtension2Configuration.getMailEvent();
		}
		// Stored in every case that reaches this point, so the info always carries an event.
		textInfo.setEventType(mailEventType);

		// Charset
		attributeName = prefix + MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_CHARSET;
		val = getElementAttribute(element, attributeName);
		// An absent or blank charset falls back to UTF-8.
		if (val == null)
		{
			val = DEFAULT_CHARSET;
		}
		textInfo.setCharsetName(val);

		// RESOURCE and DOCUMENT sources are requested as resources at the stack event of the
		// text's event. RUNTIME sources are requested as parameters. OMS sources must exist in the
		// parameter validator.
		switch (sourceType)
		{
			case RESOURCE:
			case DOCUMENT:
				this.addNameOfRequestedResources(textInfo.getSourceName(),
						MailEventType.getStackEventType(mailEventType));
				break;

			case RUNTIME:
				registerRuntimeParameter(textInfo.getSourceName(), mailEventType);
				break;

			case OMS:
				if (!registerOmsParameter(textInfo.getSourceName()))
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString("EmailExtensionValidator.parameterNotExists"),
									textInfo.getSourceName()), this.nodeResolver.resolveElement(element, prefix
											+ MAILTEXT_ATTR_SUFFIX_TEXT_SOURCE_NAME, this.elementWithNodeId)));
				}
				break;
		}
	}

	/**
	 * Reads the root attributes: the new-pass flag, the error-document flag, the mail event with
	 * its optional group, and the provide-as-resource settings. It returns a StackEvent only when
	 * the mail is provided under a resource name, and null otherwise.
	 */
	private StackEvent validateBaseSettings(Stack stack)
	{
		String val = null;

		// ExecuteInNewPass
		val = getElementAttribute(this.elementWithNodeId, XML_ATTR_EXECUTE_IN_NEW_PASS);
		// A missing attribute gives false.
		this.emailExtension2Configuration.setExcecuteInNewPass(Boolean.parseBoolean(val));

		// Read through DynamicValueValidator instead of the local helper, and applied only when
		// present; otherwise the configuration is left untouched.
		val = DynamicValueValidator.getElementAttribute(this.elementWithNodeId, "call-for-error-docs");
		if (val != null)
		{
			this.emailExtension2Configuration.setCallForErrorDocuments(Boolean.parseBoolean(val));
		}

		// MailEvent and optional group
		String groupName = getElementAttribute(this.elementWithNodeId, XML_ATTR_NAME_GROUP_NAME);
		val = getElementAttribute(this.elementWithNodeId, XML_ATTR_MAIL_EVENT);
		// No mailEvent and no groupName gives DOCUMENT. No mailEvent with a groupName gives
		// GROUP_ALL and group mode. An explicit GROUP_ALL also sets group mode, and an unknown
		// value is reported while DOCUMENT is kept. GROUP_START and GROUP_END leave group mode
		// off.
		MailEventType mailEvent = MailEventType.DOCUMENT;
		if (val == null)
		{
			// fallback if no event
			if (groupName == null)
			{
				mailEvent = MailEventType.DOCUMENT;
			}
			else
			{
				mailEvent = MailEventType.GROUP_ALL;
				this.isGroupMode = true;
			}
		}
		else
		{
			try
			{
				mailEvent = MailEventType.valueOf(val);
				if (mailEvent == MailEventType.GROUP_ALL)
				{
					this.isGroupMode = true;
				}
			}
			catch (IllegalArgumentException ilex)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.invalidEvent"), val),
								this.nodeResolver.resolveElement(this.elementWithNodeId, XML_ATTR_MAIL_EVENT)));
			}
		}
		// Stored before checkGroupSettings, so the later steps and getEventsToCall see the
		// resolved event even when the group is invalid.
		this.emailExtension2Configuration.setMailEvent(mailEvent);
		// Validates the group against the stack for group events and registers the group names. A
		// groupName given with a non-group event is not checked there.
		this.checkGroupSettings(groupName, mailEvent, stack);

		// Provided resource ?
		val = getElementAttribute(this.elementWithNodeId, XML_ATTR_MAIL_PROVIDE_AS_RESOURCE);
		// The resource settings matter only when provideAsResource is true. Without a resourceName
		// an error is recorded and null is returned.
		if (Boolean.parseBoolean(val))
		{
			this.emailExtension2Configuration.setProvideAsResource(true);
			String resourceName = getElementAttribute(this.elementWithNodeId, XML_ATTR_MAIL_RESOURCE_NAME);
			if (resourceName != null)
			{
				this.emailExtension2Configuration.setResourceName(resourceName);
				// The resource is registered at the stack event of the mail event, as persistent
				// or transient, and together with the group name whenever one was given.
				int event = MailEventType.getStackEventType(mailEvent);

				val = getElementAttribute(this.elementWithNodeId, XML_ATTR_MAIL_PERSIST_RESOURCE);
				if (Boolean.parseBoolean(val))
				{
					this.emailExtension2Configuration.setPersitResource(true);

					if (groupName == null)
					{
						this.addNameOfPersistentStoredResources(resourceName, event);
					}
					else
					{
						this.addNameOfPersistentStoredResources(resourceName, event, groupName);
					}
				}
				else
				{
					if (groupName == null)
					{
						this.addNameOfTransientPutResources(resourceName, event);
					}
					else
					{
						this.addNameOfTransientPutResources(resourceName, event, groupName);
					}
				}
				// Handed back to validateConfiguration, which passes it on to the resource-scope
				// check.
				return StackEvent.tryCreate(event, groupName);
			}

			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("PersistenterExtensionValidator.notSetNameOfResource"),
							nodeResolver.resolveElement(this.elementWithNodeId, XML_ATTR_MAIL_RESOURCE_NAME), XML_ATTR_MAIL_RESOURCE_NAME,
							true));
		}
		return null;
	}

	/**
	 * The presence of the first SavingEmail element switches saving on. Its target path source,
	 * its name or value, and its path variables are then checked in that order, since the second
	 * step reads the source stored by the first.
	 */
	private void validateSavingEmailElement(Element parentElement)
	{
		// first check configuration for deciding if sent e-mails must be stored in folder of e-mail account
		NodeList urlNodeList = parentElement.getElementsByTagName(XML_ELEMENT_SAVING_EMAIL_CONFIG);
		// Without the element, saving stays off and no mail store server is demanded later.
		if (urlNodeList.getLength() == 0)
		{
			this.emailExtension2Configuration.setSaveSentEmail(false);
			return;
		}

		this.emailExtension2Configuration.setSaveSentEmail(true);
		Element configElement = (Element) urlNodeList.item(0);

		String ignoreErrorsWhenSavingEmail = DynamicValueValidator.getElementAttribute(configElement,
				XML_ATTR_IGNORE_ERRORS_WHEN_SAVING_EMAIL);
		// Anything other than true ignoring case, including a missing attribute, means errors
		// while saving are not ignored.
		this.emailExtension2Configuration.setIgnoreErrorsWhenSavingEmail(Boolean.parseBoolean(ignoreErrorsWhenSavingEmail));

		validateMailboxTargetPathSource(configElement, parentElement);
		validateMailboxTargetPathParameterNameOrValue(configElement, parentElement);
		validateMailboxTargetPathParameters(configElement, parentElement, this.parentInfo);
	}

	/**
	 * Only CONSTANT, RUNTIME and OMS are accepted. Any other result of valueOfConf is reported,
	 * and the source is not stored.
	 */
	private void validateMailboxTargetPathSource(Element configElement, Element parentElement)
	{
		String mailboxTargetPathSource = DynamicValueValidator.getElementAttribute(configElement,
				XML_ATTR_MAILBOX_TARGET_PATH_SOURCE);
		if (mailboxTargetPathSource == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.SavingEmail.mailboxTargetPath.source.notSet"),
							nodeResolver.resolveElement(configElement, XML_ATTR_MAILBOX_TARGET_PATH_SOURCE, parentElement),
							XML_ATTR_MAILBOX_TARGET_PATH_SOURCE, true));
			return;
		}

		ParameterType sourceType = ParameterType.valueOfConf(mailboxTargetPathSource);
		if (sourceType != ParameterType.CONSTANT && sourceType != ParameterType.RUNTIME
				&& sourceType != ParameterType.OMS)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages.format(
							"EmailExtension2Validator.SavingEmail.mailboxTargetPath.source.invalidType",
							mailboxTargetPathSource), nodeResolver.resolveElement(configElement,
							XML_ATTR_MAILBOX_TARGET_PATH_SOURCE, parentElement), XML_ATTR_MAILBOX_TARGET_PATH_SOURCE, true));
			return;
		}

		this.emailExtension2Configuration.setMailboxTargetPathSource(sourceType);
	}

	/**
	 * Requires a non-empty value; StringUtils.isEmpty treats null and the empty string alike. The
	 * value is stored first and then registered according to the source stored by the previous
	 * step.
	 */
	private void validateMailboxTargetPathParameterNameOrValue(Element configElement, Element parentElement)
	{
		String mailboxTargetPathParameterNameOrValue = DynamicValueValidator.getElementAttribute(configElement,
				XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_OR_VALUE);
		if (StringUtils.isEmpty(mailboxTargetPathParameterNameOrValue))
		{
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailExtension2Validator.SavingEmail.mailboxTargetPath.paramOrValue.notSet"),
							nodeResolver.resolveElement(configElement, XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_OR_VALUE,
									parentElement), XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_OR_VALUE, true));
			return;
		}

		this.emailExtension2Configuration.setMailboxTargetPathParameterNameOrValue(mailboxTargetPathParameterNameOrValue);

		ParameterType mailboxTargetPathSource = this.emailExtension2Configuration.getMailboxTargetPathSource();
		if (mailboxTargetPathSource == null)
		{
			// source missing or invalid, already reported
			return;
		}

		switch (mailboxTargetPathSource)
		{
			case RUNTIME:
				// A runtime parameter is requested at the first event returned by getEventsToCall.
				// In group mode that is the first of its three fixed codes; otherwise it is the
				// mail event's stack event.
				this.addRequestedParameterName(mailboxTargetPathParameterNameOrValue, this.getEventsToCall()[0]);
				break;

			case OMS:
				// An OMS name is registered for selection directly.
				this.addMomsParameterToSelect(mailboxTargetPathParameterNameOrValue);
				break;

			default:
				// nothing to do
				break;
		}
	}

	/**
	 * Collects every MailboxTargetPathParameter element below SavingEmail into a map keyed by its
	 * mailboxTargetPathParameterName. The shared validator checks each element's parameterName and
	 * parameterType attributes and reports through the handler.
	 */
	private void validateMailboxTargetPathParameters(Element configElement, Element parentElement,
			String parentInfo)
	{
		NodeList nodes = configElement.getElementsByTagName(XML_ELEMENT_TARGET_PATH_VARIABLE);

		// Filled by the handler lambdas below. It is set on the configuration even when empty,
		// which happens when there are no elements or none of them has a name.
		final Map<String, MailboxTargetPathParameter> result = new HashMap<>();
		// One validator instance serves all variable elements. It checks parameters in READ mode
		// and reports into the shared findings under this extension's parentInfo.
		IConfigurationParameterValidator configurationParameterValidator =
				new MailboxTargetPathParameterValidator(this, nodeResolver, parameterValidator, ParameterAcessMode.READ,
						invalidConfigurationInfos, parentElement, parentInfo);

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element variableElement = (Element) nodes.item(i);

			// Resolved before the name is read, so it can anchor the missing-name error.
			Node variableNode = nodeResolver.resolveElement(variableElement, XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_NAME,
					NodeResolver.SubElementType.ATTRIBUT, null, configElement);
			String variableName = DynamicValueValidator.getElementAttribute(variableElement,
					XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_NAME);
			if (variableName == null)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.format("EmailExtension2Validator.SavingEmail.mailboxTargetPath.parameterName.notSet"),
								variableNode, XML_ATTR_MAILBOX_TARGET_PATH_PARAMETER_NAME, true));
			}

			// The handler captures this element's variable name. When the name is missing, the
			// validator still runs and reports parameter problems, but nothing is stored. A
			// repeated variable name replaces the earlier map entry.
			IParameterHandler configParameterHandler = (parameterName, parameterType, persistResource) -> {

				if (variableName != null)
				{
					MailboxTargetPathParameter parameter =
							new MailboxTargetPathParameter(parameterType, parameterName, false);
					result.put(variableName, parameter);
				}

			};

			configurationParameterValidator.validate(variableElement, "parameterName",
					"parameterType", false, configParameterHandler);
		}
		this.emailExtension2Configuration.setMailboxTargetPathParameters(result);
	}

	/**
	 * Only GROUP_ALL, GROUP_START and GROUP_END need a group: the name must be set and must name a
	 * group of the stack. GROUP_START and GROUP_END register the group name for their own event.
	 * GROUP_ALL registers it for both and requires a group that forbids group breaks and is
	 * processed in one pstack.
	 */
	private void checkGroupSettings(String groupName, MailEventType mailEvent, Stack stack)
	{
		if (mailEvent == MailEventType.GROUP_ALL || mailEvent == MailEventType.GROUP_START
				|| mailEvent == MailEventType.GROUP_END)
		{
			if (groupName == null)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, Messages
								.getString("EmailExtensionValidator.groupNameNotSet"),
								this.nodeResolver.resolveElement(this.elementWithNodeId, XML_ATTR_NAME_GROUP_NAME), XML_ATTR_NAME_GROUP_NAME,
								true));
			}
			else
			{
				this.emailExtension2Configuration.setGroupName(groupName);
				// validate group
				if ((this.groupingExtensionConfiguration = stack.getGroupByName(groupName)) == null)
				{
					this.invalidConfigurationInfos
							.add(new InvalidConfigurationInfo(
									this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(
											Messages.getString("EmailExtensionValidator.invalidGroupName"), groupName),
									this.nodeResolver.resolveElement(this.elementWithNodeId, XML_ATTR_NAME_GROUP_NAME)));
				}
				else
				{
					if (mailEvent == MailEventType.GROUP_START)
					{
						this.addGroupNameForGroupStartEvent(groupName);
					}
					else if (mailEvent == MailEventType.GROUP_END)
					{
						this.addGroupNameForGroupEndEvent(groupName);
					}
					else
					{
						this.isGroupMode = true;
						this.addGroupNameForGroupStartEvent(groupName);
						this.addGroupNameForGroupEndEvent(groupName);
						// check group break
						if (this.groupingExtensionConfiguration.isGroupBreakAllowed())
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages.getString("EmailExtension2Validator.goupBreakNotAllowed"),
											groupName), this.nodeResolver.resolveElement(this.elementWithNodeId,
											XML_ATTR_NAME_GROUP_NAME)));
						}
						if (!this.groupingExtensionConfiguration.isProcessInOnePstack())
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages.getString("EmailExtension2Validator.groupProcessedByPStacks"),
											groupName), this.nodeResolver.resolveElement(this.elementWithNodeId,
											XML_ATTR_NAME_GROUP_NAME)));
						}
					}
				}
			}
		}

	}

	/**
	 * Reads the Transport element into the configuration: the bounce address choice,
	 * authentication, TLS, signing and encryption, the key store wrapper, the initial data, and
	 * the referenced servers, user and session properties.
	 */
	private void validateTransportConfiguration(TransportConfiguration transport, Configuration configuration)
	{
		NodeList nodeList = this.elementWithNodeId.getElementsByTagName(XML_ELEMENT_NAME_TRANSPORT);
		// Zero or several Transport elements below the root are both rejected with a fixed English
		// message, and nothing else of the transport is checked.
		if (nodeList == null || nodeList.getLength() != 1)
		{
			String msg;
			if (nodeList == null || nodeList.getLength() == 0)
			{
				msg = "Invalid XML schema: Required element <" + XML_ELEMENT_NAME_TRANSPORT
						+ "> is missing in EmailExtension2Configuration.";
			}
			else
			{
				msg = "Invalid XML schema: Element <" + XML_ELEMENT_NAME_TRANSPORT
						+ "> must not occure more than once in EmailExtension2Configuration.";
			}
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, msg, this.nodeResolver.resolveElement(
							this.elementWithNodeId, null)));
			return;
		}
		Element element = (Element) nodeList.item(0);

		String val = getElementAttribute(element, TRANSPORT_ATTR_NAME_DEBUG);
		this.emailExtension2Configuration.setDebug(Boolean.parseBoolean(val));

		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_BOUNCES);
		// bounces wins over the useFromAddress attribute and is compared case-sensitively.
		// TECHUSER turns the from address off and FROM turns it on. ENVELOPE-SENDER only sets the
		// envelope-sender flag, which validateStandardHeaders later uses to require an
		// Envelope-Sender header.
		if (val != null)
		{
			if (val.equals("TECHUSER"))
			{
				this.emailExtension2Configuration.setUseFromAddress(false);
			}
			else if (val.equals("FROM"))
			{
				this.emailExtension2Configuration.setUseFromAddress(true);
			}
			else if (val.equals("ENVELOPE-SENDER"))
			{
				this.emailExtension2Configuration.setUseEnvelopeSenderAddress(true);
			}
			else
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.Transport.illeagalBouncesParameter"),
								val), this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_BOUNCES,
								this.elementWithNodeId)));
			}
		}
		else
		{
			// fallback
			val = getElementAttribute(element, TRANSPORT_ATTR_NAME_USE_FROM_ADDRESS);
			this.emailExtension2Configuration.setUseFromAddress(Boolean.parseBoolean(val));
		}

		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_AUTHENTICATION);
		this.emailExtension2Configuration.setAuthentication(val);
		String authentication = this.emailExtension2Configuration.getAuthentication();
		// Saving sent mails needs LOGIN_PASSWORD authentication. The check uses the value as read
		// back from the configuration.
		if (this.emailExtension2Configuration.isSaveSentEmail()
				&& !"LOGIN_PASSWORD".equals(authentication))
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.Transport.authenticationNotSet"),
							this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_AUTHENTICATION, this.elementWithNodeId)));
		}

		// Read first because it serves only as the fallback when tlsMode is absent or blank.
		String oldUseTLS = getElementAttribute(element, TRANSPORT_ATTR_NAME_USE_TLS);
		boolean oUseTLS = Boolean.parseBoolean(oldUseTLS);

		// tlsMode takes precedence over useTLS and is compared ignoring case. NONE sets nothing;
		// ENABLE sets enableTLS and records a warning; REQUIRED sets both enableTLS and useTLS;
		// anything else is an error. Without tlsMode, useTLS=true behaves like REQUIRED.
		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_TLS_MODE);
		if(val != null && val.length() > 0)
		{
			if (val.equalsIgnoreCase("NONE"))
			{
				// nothing to do
			}
			else if (val.equalsIgnoreCase("ENABLE"))
			{
				this.emailExtension2Configuration.setEnableTLS(true);

				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.WARNING, Messages.getString("EmailExtension2Validator.Transport.warnOptionalTLSMode"),
						this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_TLS_MODE,
								this.elementWithNodeId)));
			}
			else if (val.equalsIgnoreCase("REQUIRED"))
			{
				this.emailExtension2Configuration.setEnableTLS(true);
				this.emailExtension2Configuration.setUseTLS(true);
			}
			else
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.Transport.illeagalTLSMode"),
								val), this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_TLS_MODE,
								this.elementWithNodeId)));
			}
		}
		else
		{
			// fallback
			if (oUseTLS)
			{
				this.emailExtension2Configuration.setEnableTLS(true);
				this.emailExtension2Configuration.setUseTLS(true);
			}
		}

		// Each flag is false unless its attribute is true. The flags feed the key store wrapper
		// check below and the key and Cc or Bcc checks in validateStandardHeaders.
		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_SIGN_MAILS);
		this.emailExtension2Configuration.setSignMails(Boolean.parseBoolean(val));

		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_ENCRYPT_MAILS);
		this.emailExtension2Configuration.setEncryptMails(Boolean.parseBoolean(val));

		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_KEYSTORE_WRAPPER);
		this.emailExtension2Configuration.setKeyStoreWrapperClassName(val);
		// A key store wrapper class is required as soon as signing or encryption is switched on.
		if (val == null
				&& (this.emailExtension2Configuration.isSignMails() || this.emailExtension2Configuration
						.isEncryptMails()))
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.Transport.noKeyStoreWrapperDefined"),
							this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_KEYSTORE_WRAPPER,
									this.elementWithNodeId), TRANSPORT_ATTR_NAME_KEYSTORE_WRAPPER, true));
		}

		// Stored as read, so null when absent or blank.
		val = getElementAttribute(element, TRANSPORT_ATTR_NAME_INITIAL_DATA);
		this.emailExtension2Configuration.setInitialData(val);

		// validate refereced MailServer
		validateMailServerData(element, configuration);
		// The mail store server is optional unless SavingEmail was found. The user check comes
		// after it because it depends on the authentication and from-address settings read above.
		validateMailStoreServerData(element, configuration);

		// validate refereced MailServerUser
		validateMailServerUserData(element, configuration);

		getOptionalSessionProperties(element);
	}

	/**
	 * Uses the DOM getAttribute directly, which yields an empty string for a missing attribute.
	 * After trimming, entries with an empty key or value are skipped, and a later duplicate key
	 * overwrites an earlier one. The map is stored only when it has at least one entry.
	 */
	private void getOptionalSessionProperties(Element elementTransport)
	{
		NodeList nodeList = elementTransport.getElementsByTagName(XML_ELEMENT_NAME_SESSION_PROPERTY);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			// optional
			return;
		}
		Element sessionProperty;
		String key;
		String value;
		Map<String, String> sessionProperties = new HashMap<>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{

			sessionProperty = (Element) nodeList.item(i);

			key = sessionProperty.getAttribute(SESSION_PROPERTY_ATTR_NAME_KEY).trim();
			value = sessionProperty.getAttribute(SESSION_PROPERTY_ATTR_NAME_VALUE).trim();
			if (key.length() > 0 && value.length() > 0)
			{
				sessionProperties.put(key, value);
			}
		}
		if (!sessionProperties.isEmpty())
		{
			this.emailExtension2Configuration.setSessionProperties(sessionProperties);
		}
	}

	/**
	 * The mailServer id is required and must match a configured server. The first match supplies
	 * host and port, and its protocol from getProtocolOrDefault is stored only if it is smtp.
	 */
	private void validateMailServerData(Element element, Configuration configuration)
	{
		String mailServerId = getElementAttribute(element, TRANSPORT_ATTR_NAME_MAILSERVER);
		if (mailServerId == null)
		{
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailConfigurationValidator.MailServer.noIdDefined"),
							this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSERVER,
									this.elementWithNodeId), TRANSPORT_ATTR_NAME_MAILSERVER, true));
		}
		else
		{
			this.emailExtension2Configuration.setMailServerId(mailServerId);

			List<MailServer> mailServers = configuration.getMailServers();
			if (mailServers == null)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, Messages
								.getString("EmailConfigurationValidator.noMailServersDefined"),
								this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSERVER,
										this.elementWithNodeId)));
				return;
			}

			for (MailServer mailServer : mailServers)
			{
				if (mailServerId.equals(mailServer.getServerId()))
				{
					this.emailExtension2Configuration.setSmtpServerHost(mailServer.getHostName());
					this.emailExtension2Configuration.setSmtpServerPort(mailServer.getPort());

					// The comparison ignores case, so SMTP passes and is stored exactly as
					// written.
					String protocol = mailServer.getProtocolOrDefault();
					if (!"smtp".equalsIgnoreCase(protocol))
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										Messages.getString("EmailConfigurationValidator.MailServer.invalidServerType"),
										this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSERVER,
												this.elementWithNodeId), TRANSPORT_ATTR_NAME_MAILSERVER, true));
					}
					else
					{
						this.emailExtension2Configuration.setSmtpServerProtocol(protocol);
					}
					// Returns after the first match, so a later server with the same id is never
					// examined.
					return;
				}
			}
			// invalid id
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailConfigurationValidator.MailServer.invalidID"), mailServerId),
							this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSERVER,
									this.elementWithNodeId)));

		}
	}

	/**
	 * Optional unless sent mails are saved. The id is stored before the lookup, host and port are
	 * copied from the first matching server, and the protocol must be imap or imaps.
	 */
	private void validateMailStoreServerData(Element element, Configuration configuration)
	{
		String mailStoreServerId = getElementAttribute(element, TRANSPORT_ATTR_NAME_MAILSTORESERVER);
		if (mailStoreServerId == null)
		{
			if (this.emailExtension2Configuration.isSaveSentEmail())
			{
				// if the "SavingEmail" element is available the MailStoreServer must be available as well
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, Messages
								.getString("EmailExtension2Validator.Transport.MailStoreServer.noIdDefined"),
								this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSTORESERVER,
										this.elementWithNodeId), TRANSPORT_ATTR_NAME_MAILSTORESERVER, true));
			}
			return;
		}

		this.emailExtension2Configuration.setMailStoreServerId(mailStoreServerId);

		List<MailServer> mailServers = configuration.getMailServers();
		if (mailServers == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailConfigurationValidator.noMailServersDefined"), this.nodeResolver.resolveElement(
									element, TRANSPORT_ATTR_NAME_MAILSERVER, this.elementWithNodeId)));
			return;
		}

		// Finds the first server whose id equals the configured one.
		Optional<MailServer> oMailServer = mailServers.stream()
				.filter(ms -> mailStoreServerId.equals(ms.getServerId())).findFirst();
		if (oMailServer.isEmpty())
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailConfigurationValidator.MailServer.invalidID"), mailStoreServerId),
							this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSTORESERVER,
									this.elementWithNodeId)));
			return;
		}
		MailServer mailServer = oMailServer.get();
		this.emailExtension2Configuration.setMailStoreServerHost(mailServer.getHostName());
		this.emailExtension2Configuration.setMailStoreServerPort(mailServer.getPort());
		// Normalized before the check and stored in that form; for example, a protocol of " IMAPS
		// " is stored as imaps.
		String protocol = mailServer.getProtocolOrDefault().trim().toLowerCase();
		if (!"imap".equalsIgnoreCase(protocol)
				&& !"imaps".equalsIgnoreCase(protocol))
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.Transport.MailStoreServer.invalidServerType"),
							this.nodeResolver.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSTORESERVER,
									this.elementWithNodeId), TRANSPORT_ATTR_NAME_MAILSTORESERVER, true));
			return;
		}

		this.emailExtension2Configuration.setMailStoreServerProtocol(protocol);
	}

	/**
	 * Copies the sender address, name, account name and password from the configured user with
	 * this id. The id itself is stored even when it is null.
	 */
	private void validateMailServerUserData(Element element, Configuration configuration)
	{
		String mailServerUserId = getElementAttribute(element, TRANSPORT_ATTR_NAME_MAILSERVER_USER);
		this.emailExtension2Configuration.setMailServerUserId(mailServerUserId);
		if (mailServerUserId == null)
		{
			// User id can only be omitted if it must not be used as from-Address and there is no authentication
			if (this.emailExtension2Configuration.isAuthenticateUser() || !this.emailExtension2Configuration.isUseFromAddress())
			{
				// Authentication takes priority when choosing the message: with authentication on,
				// the auth-specific key is used whatever useFromAddress says.
				String msg;
				if (this.emailExtension2Configuration.isAuthenticateUser())
				{
					msg = Messages.getString("EmailExtension2Validator.Transport.noMailServerUserDefinedAuth");
				}
				else
				{
					msg = Messages.getString("EmailExtension2Validator.Transport.noMailServerUserDefined");
				}
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, msg, this.nodeResolver.resolveElement(
								element, TRANSPORT_ATTR_NAME_MAILSERVER_USER, this.elementWithNodeId),
								TRANSPORT_ATTR_NAME_MAILSERVER_USER, true));
			}
			return;
		}

		List<MailServerUser> mailServerUsers = configuration.getMailServerUsers();

		// The first matching user wins. With authentication on, a missing or empty account name
		// and a missing or empty password are each reported separately.
		for (MailServerUser msu : mailServerUsers)
		{
			if (mailServerUserId.equals(msu.getUserId()))
			{
				this.emailExtension2Configuration.setSenderEmailAddress(msu.getEmailAddress());
				this.emailExtension2Configuration.setSenderName(msu.getName());
				this.emailExtension2Configuration.setAccountName(msu.getAccountName());
				this.emailExtension2Configuration.setAccountPassword(msu.getAccountPwd());

				// check account name and password
				if (this.emailExtension2Configuration.isAuthenticateUser())
				{
					if (this.emailExtension2Configuration.getAccountName() == null
							|| this.emailExtension2Configuration.getAccountName().length() == 0)
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat
												.format(
														Messages.getString("EmailConfigurationValidator.MailServerUser.noAccountNameDefined"),
														msu.getUserId()), this.nodeResolver.resolveElement(element,
														TRANSPORT_ATTR_NAME_MAILSERVER_USER, this.elementWithNodeId)));
					}

					if (this.emailExtension2Configuration.getAccountPassword() == null
							|| this.emailExtension2Configuration.getAccountPassword().length() == 0)
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat
												.format(
														Messages.getString("EmailConfigurationValidator.MailServerUser.noAccountPwdDefined"),
														msu.getUserId()), this.nodeResolver.resolveElement(element,
														TRANSPORT_ATTR_NAME_MAILSERVER_USER, this.elementWithNodeId)));
					}
				}
				return;
			}
		}
		// invalid id
		this.invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(
								Messages.getString("EmailConfigurationValidator.MailServerUser.invalidUserId"),
								this.emailExtension2Configuration.getMailServerUserId()), this.nodeResolver
								.resolveElement(element, TRANSPORT_ATTR_NAME_MAILSERVER_USER, this.elementWithNodeId)));

	}

	/**
	 * MailHeaders is required. It fixes supportIDN, the header charset and the group header event
	 * before the standard and custom headers are checked, because every RUNTIME header parameter
	 * is requested at that event.
	 */
	private void validateMailHeaders()
	{
		NodeList nodeList = this.elementWithNodeId.getElementsByTagName(XML_ELEMENT_NAME_MAILHEADERS);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailExtension2Validator.elementNotExists"), XML_ELEMENT_NAME_MAILHEADERS),
							this.nodeResolver.resolveElement(this.elementWithNodeId, null)));
			return;
		}
		Element elementMailHeaders = (Element) nodeList.item(0);

		// supportIDN (optional)
		String val = getElementAttribute(elementMailHeaders, HEADERS_ATTR_NAME_SUPPORT_IDN);
		// supportIDN is optional and defaults to false.
		this.emailExtension2Configuration.setSupportIDN(Boolean.parseBoolean(val));

		val = getElementAttribute(elementMailHeaders, XML_ATTR_NAME_HEADER_CHARSET);
		// Stored as read, so null when absent or blank.
		this.emailExtension2Configuration.setHeaderCharset(val);
		if (this.isGroupMode)
		{
			// In group mode groupHeaderEvent is required, and a missing value leaves GROUP_END.
			// SKIP_FIRST_DOC, SKIP_LAST_DOC and DOCUMENT are turned into the same error as an
			// unknown name by throwing into the catch below; the parsed event itself is still
			// stored.
			val = getElementAttribute(elementMailHeaders, XML_ATTR_NAME_GROUP_HEADER_EVENT);
			MailEventType event = MailEventType.GROUP_END;
			if (val == null)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, Messages
								.getString("EmailExtension2Validator.MailHeaders.groupHeaderEventNotSet"),
								this.nodeResolver.resolveElement(elementMailHeaders, XML_ATTR_NAME_GROUP_HEADER_EVENT,
										this.elementWithNodeId), XML_ATTR_NAME_GROUP_HEADER_EVENT, true));
			}
			else
			{
				try
				{
					event = MailEventType.valueOf(val);
					switch (event)
					{
						case SKIP_FIRST_DOC:
						case SKIP_LAST_DOC:
						case DOCUMENT:
							throw new IllegalArgumentException("Unsupported  event typ for header data: " + val);
					}
				}
				catch (IllegalArgumentException ilex)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString("EmailExtension2Validator.invalidGroupHeaderEvent"), val),
									this.nodeResolver.resolveElement(elementMailHeaders, XML_ATTR_NAME_GROUP_HEADER_EVENT,
											this.elementWithNodeId)));
				}
			}
			this.emailExtension2Configuration.setGroupHeaderEvent(event);
		}
		else
		{
			// Outside group mode, headers are resolved at the mail event itself.
			this.emailExtension2Configuration.setGroupHeaderEvent(this.emailExtension2Configuration.getMailEvent());
		}

		// StandardHeaders
		validateStandardHeaders(elementMailHeaders);

		// CustomHeader
		validateCustomHeaders(elementMailHeaders);
	}

	/**
	 * Validates each standard header in a fixed order and stores the StandardHeaderInfo returned,
	 * or null for an absent optional header. The signing and encryption flags from the transport
	 * step add key checks for From and To and forbid Cc and Bcc.
	 */
	private void validateStandardHeaders(Element elementMailHeaders)
	{

		NodeList nodeList = elementMailHeaders.getElementsByTagName(XML_ELEMENT_NAME_STANDARD_HEADERS);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailExtension2Validator.elementNotExists"),
							XML_ELEMENT_NAME_STANDARD_HEADERS), this.nodeResolver.resolveElement(this.elementWithNodeId,
							null)));
			return;
		}

		Element standardHeaders = (Element) nodeList.item(0);

		// From is mandatory; Subject, checked further down, is the other mandatory header.
		StandardHeaderInfo hdrInfo = validateStandardHeaderCommonAttributes(StandardHeaderType.FROM,
				XML_ELEMENT_NAME_HDR_FROM, standardHeaders, true);
		if (hdrInfo != null)
		{
			this.emailExtension2Configuration.setFrom(hdrInfo);
			// The signer key comes from the identifier attributes on the same From element.
			if (this.emailExtension2Configuration.isSignMails())
			{
				this.emailExtension2Configuration.setSignerKeyInfo(validateKeyIdAttributes(XML_ELEMENT_NAME_HDR_FROM,
						standardHeaders, true));
			}
		}

		hdrInfo = validateStandardHeaderCommonAttributes(StandardHeaderType.TO, XML_ELEMENT_NAME_HDR_TO, standardHeaders,
				false);
		if (hdrInfo != null)
		{
			this.emailExtension2Configuration.setTo(hdrInfo);

			// Encryption takes its key from To and needs To to be present. In that case,
			// ignoreWhenMissing on To is also rejected.
			if (this.emailExtension2Configuration.isEncryptMails())
			{
				this.emailExtension2Configuration.setEncryptionKeyInfo(validateKeyIdAttributes(
						XML_ELEMENT_NAME_HDR_TO, standardHeaders, false));

				// check if ignoreWhenMissing is set -> not allowed if encryption is enabled
				if (hdrInfo.isIgnoreWhenMissing())
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailExtension2Validator.MailHeaders.toHeaderIgnoreNotAllowed"),
							this.nodeResolver.resolveElement(
									(Element) standardHeaders.getElementsByTagName(XML_ELEMENT_NAME_HDR_TO).item(0),
									HDR_ATTR_NAME_IGNORE_WHEN_MISSING, this.elementWithNodeId)));
				}
			}
		}
		else
		{
			if (this.emailExtension2Configuration.isEncryptMails())
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("EmailExtension2Validator.MailHeaders.toHeaderNotSet"),
								this.nodeResolver.resolveElement(standardHeaders, null, this.elementWithNodeId)));
			}
		}

		// Cc, Bcc and Reply-To are optional and stored as null when absent.
		this.emailExtension2Configuration.setCc(validateStandardHeaderCommonAttributes(StandardHeaderType.CC,
				XML_ELEMENT_NAME_HDR_CC, standardHeaders, false));
		this.emailExtension2Configuration.setBcc(validateStandardHeaderCommonAttributes(StandardHeaderType.BCC,
				XML_ELEMENT_NAME_HDR_BCC, standardHeaders, false));

		this.emailExtension2Configuration.setReplyTo(validateStandardHeaderCommonAttributes(StandardHeaderType.REPLY_TO,
				XML_ELEMENT_NAME_HDR_REPLY_TO, standardHeaders, false));

		this.emailExtension2Configuration.setSubject(validateStandardHeaderCommonAttributes(StandardHeaderType.SUBJECT,
				XML_ELEMENT_NAME_HDR_SUBJECT, standardHeaders, true));

		// Message-ID is handled by its own method because it may carry message-id storage
		// settings.
		validateMessageIDSettings(standardHeaders);

		this.emailExtension2Configuration.setEnvelopeSender(validateStandardHeaderCommonAttributes(
				StandardHeaderType.ENVELOPE_SENDER, XML_ELEMENT_NAME_HDR_ENVELOP_SENDER, standardHeaders, false));

		// An ENVELOPE-SENDER bounce setting requires an Envelope-Sender header.
		if(this.emailExtension2Configuration.getEnvelopeSender() == null
				&& this.emailExtension2Configuration.isUseEnvelopeSenderAddress())
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.MailHeaders.envelopeSenderNotSet"),
							this.nodeResolver.resolveElement(standardHeaders, null, this.elementWithNodeId)));

		}

		// At least one of the three headers must be set.
		if (this.emailExtension2Configuration.getTo() == null && this.emailExtension2Configuration.getBcc() == null
				&& this.emailExtension2Configuration.getCc() == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, Messages
							.getString("EmailExtension2Validator.MailHeaders.noRecipientsSet"),
							this.nodeResolver.resolveElement(standardHeaders, null, this.elementWithNodeId)));

		}
	}

	/**
	 * Handles From on its own. It stores the From info before its attributes are checked and reads
	 * the signer key from the identifier attributes when signing is on.
	 */
	private void validateHeaderFrom(Element standardHeaders)
	{
		NodeList nodeList = standardHeaders.getElementsByTagName(XML_ELEMENT_NAME_HDR_FROM);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailExtension2Validator.elementNotExists"), XML_ELEMENT_NAME_HDR_FROM),
							this.nodeResolver.resolveElement(standardHeaders, null, this.elementWithNodeId)));

			return;
		}
		Element element = (Element) nodeList.item(0);

		StandardHeaderInfo from = new StandardHeaderInfo(StandardHeaderType.FROM);
		this.emailExtension2Configuration.setFrom(from);

		String val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_TYPE);
		EmailParameterType parameterType = EmailParameterType.OMS;
		if (val != null)
		{
			try
			{
				parameterType = EmailParameterType.valueOf(val);
			}
			catch (IllegalArgumentException ilex)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
								this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_TYPE,
										this.elementWithNodeId)));
			}
		}
		from.setParameterType(parameterType);

		val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE);
		if (val == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("EmailExtension2Validator.parameterNameOrValueNotSet"),
					this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE, this.elementWithNodeId),
					HDR_ATTR_NAME_PARAM_NAMEORVALUE, true));
		}
		else
		{
			from.setParameterName(val);
			switch (from.getParameterType())
			{
				case OMS:
					if (!registerOmsParameter(val))
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
										this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE,
												this.elementWithNodeId)));
					}
					break;

				case RUNTIME:
					registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
					break;
				default:
					break;
			}
		}

		if (this.emailExtension2Configuration.isSignMails())
		{
			val = getElementAttribute(element, HDR_ATTR_NAME_IDENTIFIER_TYPE);
			parameterType = EmailParameterType.OMS;
			if (val != null)
			{
				try
				{
					parameterType = EmailParameterType.valueOf(val);
				}
				catch (IllegalArgumentException ilex)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
									this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_IDENTIFIER_TYPE,
											this.elementWithNodeId)));
				}
			}

			val = getElementAttribute(element, HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE);
			if (val == null)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("EmailExtension2Validator.keyIDParameterNameOrValueNotSetSigned"),
								this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE,
										this.elementWithNodeId), HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE, true));
			}
			else
			{
				ParameterInfo signerKeyInfo = new ParameterInfo(val, parameterType);
				this.emailExtension2Configuration.setSignerKeyInfo(signerKeyInfo);
				switch (parameterType)
				{
					case OMS:
						if (!registerOmsParameter(val))
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
											this.nodeResolver.resolveElement(element,
													HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE, this.elementWithNodeId)));
						}
						break;

					case RUNTIME:
						registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
						break;

					default:
						break;
				}
			}
		}

	}

	/**
	 * Returns null when the header element is absent, reporting this only for mandatory headers.
	 * Otherwise it always returns an info, even if its attributes produced errors. Only the first
	 * matching element is read.
	 */
	private StandardHeaderInfo validateStandardHeaderCommonAttributes(StandardHeaderType type, String headerElementName,
			Element parentElement, boolean isMandatoryHeader)
	{
		NodeList nodeList = parentElement.getElementsByTagName(headerElementName);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			if (isMandatoryHeader)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat
										.format(Messages
												.getString("EmailExtension2Validator.MailHeaders.mandatoryHeaderNotSet"),
												headerElementName), this.nodeResolver.resolveElement(parentElement, null,
												this.elementWithNodeId)));
			}
			return null;
		}
		Element element = (Element) nodeList.item(0);

		// With encryption on, any Cc or Bcc element is an error, but the header is still parsed
		// and returned.
		if (this.emailExtension2Configuration.isEncryptMails()
				&& (type == StandardHeaderType.CC || type == StandardHeaderType.BCC))
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.headerNotAllowed"),
								headerElementName), this.nodeResolver.resolveElement(element, null,
								this.elementWithNodeId), "name", true));
			}

		StandardHeaderInfo stdHeaderInfo = new StandardHeaderInfo(type);
		// paramType defaults to OMS and stays OMS when the value is unknown.
		String val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_TYPE);
		EmailParameterType parameterType = EmailParameterType.OMS;
		if (val != null)
		{
			try
			{
				parameterType = EmailParameterType.valueOf(val);
			}
			catch (IllegalArgumentException ilex)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
								this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_TYPE,
										this.elementWithNodeId)));
			}
		}
		stdHeaderInfo.setParameterType(parameterType);

		val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE);
		if (val == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("EmailExtension2Validator.parameterNameOrValueNotSet"),
					this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE, this.elementWithNodeId),
					HDR_ATTR_NAME_PARAM_NAMEORVALUE, true));
		}
		else
		{
			stdHeaderInfo.setParameterName(val);
			// OMS names must exist and are registered for selection. RUNTIME names are requested
			// at the group header event. Any other type needs no registration.
			switch (stdHeaderInfo.getParameterType())
			{
				case OMS:
					if (!registerOmsParameter(val))
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
										this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE,
												this.elementWithNodeId)));
					}
					break;

				case RUNTIME:
					registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
					break;
				default:
					break;
			}
		}

		val = getElementAttribute(element, HDR_ATTR_NAME_IGNORE_WHEN_MISSING);
		// A missing attribute means false.
		stdHeaderInfo.setIgnoreWhenMissing(Boolean.parseBoolean(val));

		return stdHeaderInfo;
	}

	/**
	 * Reads identifierType, defaulting to OMS, and identifierNameOrValue from the first matching
	 * header element. It returns null if either the element or the name is missing.
	 */
	private ParameterInfo validateKeyIdAttributes(String headerElementName, Element parentElement, boolean checkSignerKey)
	{
		NodeList nodeList = parentElement.getElementsByTagName(headerElementName);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailExtension2Validator.elementNotExists"), headerElementName),
							this.nodeResolver.resolveElement(parentElement, null, this.elementWithNodeId)));
			return null;
		}
		Element element = (Element) nodeList.item(0);

		ParameterInfo keyInfo = null;
		String val = getElementAttribute(element, HDR_ATTR_NAME_IDENTIFIER_TYPE);
		EmailParameterType parameterType = EmailParameterType.OMS;
		if (val != null)
		{
			try
			{
				parameterType = EmailParameterType.valueOf(val);
			}
			catch (IllegalArgumentException ilex)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
								Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
								this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_IDENTIFIER_TYPE,
										this.elementWithNodeId)));
			}
		}

		val = getElementAttribute(element, HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE);
		if (val == null)
		{
			// The message key gets a suffix: Signed for the From signer key, Encrypted for the To
			// encryption key, for example
			// EmailExtension2Validator.keyIDParameterNameOrValueNotSetEncrypted.
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailExtension2Validator.keyIDParameterNameOrValueNotSet"
									+ (checkSignerKey? "Signed":"Encrypted")), this.nodeResolver.resolveElement(
									element, HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE, this.elementWithNodeId),
									HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE, true));
		}
		else
		{
			keyInfo = new ParameterInfo(val, parameterType);
			switch (parameterType)
			{
				case OMS:
					if (!registerOmsParameter(val))
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
										this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_IDENTIFIER_NAMEORVALUE,
												this.elementWithNodeId)));
					}
					break;

				case RUNTIME:
					registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
					break;
				default:
					break;
			}
		}
		return keyInfo;
	}

	/**
	 * Message-ID is optional, and so is its parameter. When a parameter is given, the info is
	 * stored with ignoreWhenMissing forced to true.
	 */
	private void validateMessageIDSettings(Element parentElement)
	{
		NodeList nodeList = parentElement.getElementsByTagName(XML_ELEMENT_NAME_HDR_MESSAGE_ID);
		if (nodeList != null && nodeList.getLength() != 0)
		{
			Element element = (Element) nodeList.item(0);

			// ParamType
			StandardHeaderInfo messageIdInfo = null;
			// The same type rules as for the other headers apply: the default is OMS, and unknown
			// values are reported while OMS is kept.
			String val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_TYPE);
			EmailParameterType parameterType = EmailParameterType.OMS;
			if (val != null)
			{
				try
				{
					parameterType = EmailParameterType.valueOf(val);
				}
				catch (IllegalArgumentException ilex)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
									this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_TYPE,
											this.elementWithNodeId)));
				}

			}
			val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE);
			if (val != null)
			{
				messageIdInfo = new StandardHeaderInfo(StandardHeaderType.MESSAGE_ID, val, parameterType);
				// mark as optional
				messageIdInfo.setIgnoreWhenMissing(true);
				this.emailExtension2Configuration.setMessageId(messageIdInfo);
				switch (messageIdInfo.getParameterType())
				{
					case OMS:
						if (!registerOmsParameter(val))
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
											this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE,
													this.elementWithNodeId)));
						}
						break;

					case RUNTIME:
						registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
						break;
						default:
							// nothing to do
				}
			}

			// storeMessageId
			boolean storeMessageId = Boolean.parseBoolean(getElementAttribute(element,
					HDR_ATTR_NAME_STORE_MESSAGE_ID));
			// With storeMessageId set, the parameter is registered for update at the group header
			// event's stack event before its flags are checked. A parameter that is not indexed,
			// not editable or not of type Character is therefore both registered and reported.
			if (storeMessageId == true)
			{
				this.emailExtension2Configuration.setStoreMessageId(storeMessageId);
				// MessageIdStoreParameter
				String messageIdStoreParam = getElementAttribute(element, HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM);
				if (messageIdStoreParam == null)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, Messages
									.getString("EmailExtensionValidator.messageIdStoreParameterNotDefined"),
									this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM,
											this.elementWithNodeId), HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM, true));
				}
				else
				{
					this.emailExtension2Configuration.setMessageIdStoreParam(messageIdStoreParam);
					// Looked up directly rather than through registerOmsParameter, so the store
					// parameter is registered for update but not for selection.
					Parameter parameter = parameterValidator.getParameter(messageIdStoreParam);
					if (parameter == null)
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtensionValidator.parameterNotExists"),
										messageIdStoreParam), this.nodeResolver.resolveElement(element,
										HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM, this.elementWithNodeId)));
					}
					else
					{
						int stackEvent = MailEventType.getStackEventType(this.emailExtension2Configuration.getGroupHeaderEvent());
						addMomsParameterToUpdate(messageIdStoreParam, stackEvent);
						if (parameter.getIndexed() == false)
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages
													.getString("EmailExtensionValidator.messageIdStoreParameterNotIndexed"),
											messageIdStoreParam), this.nodeResolver.resolveElement(element,
											HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM, this.elementWithNodeId)));
						}
						if (parameter.isEditable() == false)
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages
													.getString("EmailExtensionValidator.messageIdStoreParameterNotEditable"),
											messageIdStoreParam), this.nodeResolver.resolveElement(element,
											HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM, this.elementWithNodeId)));
						}
						// The type must equal the exact string Character.
						if (parameter.getType().equals("Character") == false)
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
											Messages.getString("EmailExtensionValidator.wrongMomsParameterType"),
											messageIdStoreParam, parameter.getType(), "Character"),
											this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_MESSAGE_ID_STORE_PARAM,
													this.elementWithNodeId)));
						}
					}
				}
			}
		}
	}

	/**
	 * CustomHeaders is required even when it contains no header. Each CustomHeader yields a
	 * BaseHeaderInfo, and the first CustomMultiHeaderInfo, if any, adds a multi-header parameter.
	 */
	private void validateCustomHeaders(Element elementMailHeaders)
	{
		NodeList nodeList = elementMailHeaders.getElementsByTagName(XML_ELEMENT_NAME_CUSTOM_HEADERS);
		if (nodeList == null || nodeList.getLength() == 0)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
							Messages.getString("EmailExtension2Validator.elementNotExists"),
							XML_ELEMENT_NAME_CUSTOM_HEADERS), this.nodeResolver.resolveElement(this.elementWithNodeId,
							null)));
			return;
		}
		Element customHeaders = (Element) nodeList.item(0);

		Element element;
		BaseHeaderInfo customHeaderInfo;
		String val = null;

		nodeList = customHeaders.getElementsByTagName(XML_ELEMENT_NAME_CUSTOM_HEADER);
		if (nodeList != null)
		{
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				element = (Element) nodeList.item(i);

				customHeaderInfo = new BaseHeaderInfo();
				// Added before its attributes are checked, so an entry with errors stays in the
				// list.
				this.emailExtension2Configuration.addCustomHeaderInfos(customHeaderInfo);

				// name
				val = getElementAttribute(element, CUST_HDR_ATTR_NAME_NAME);
				if (val == null)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, Messages
									.getString("EmailExtension2Validator.CustomHeader.nameNotSet"),
									this.nodeResolver.resolveElement(element, null, this.elementWithNodeId), CUST_HDR_ATTR_NAME_NAME,
									true));
				}
				else
				{
					try
					{
						// checkHeaderName either returns the accepted name or throws
						// IllegalArgumentException, whose message is appended to the error text.
						customHeaderInfo.setHeaderName(BaseHeaderInfo.checkHeaderName(val));
					}
					catch (IllegalArgumentException ilex)
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										Messages.getString("EmailExtension2Validator.CustomHeader.invalidName") + " - "
												+ ilex.getMessage(), this.nodeResolver.resolveElement(element, null,
												this.elementWithNodeId)));
					}
				}

				// paramType
				val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_TYPE);
				EmailParameterType parameterType = EmailParameterType.OMS;
				if (val != null)
				{
					try
					{
						parameterType = EmailParameterType.valueOf(val);
					}
					catch (IllegalArgumentException ilex)
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString("EmailExtension2Validator.illegalParameterType"), val),
										this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_TYPE,
												this.elementWithNodeId)));
					}
				}
				customHeaderInfo.setParameterType(parameterType);

				// paramNameOrValue
				val = getElementAttribute(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE);
				if (val == null)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("EmailExtension2Validator.parameterNameOrValueNotSet"),
							this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE,
									this.elementWithNodeId), HDR_ATTR_NAME_PARAM_NAMEORVALUE, true));
				}
				else
				{
					customHeaderInfo.setParameterName(val);
					switch (parameterType)
					{
						case OMS:
							if (!registerOmsParameter(val))
							{
								this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
												Messages.getString("EmailExtensionValidator.parameterNotExists"), val),
												this.nodeResolver.resolveElement(element, HDR_ATTR_NAME_PARAM_NAMEORVALUE,
														this.elementWithNodeId)));
							}
							break;

						case RUNTIME:
							registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
							break;
						default:
							// nothing to do
					}
				}

				// ignoreWhenMissing
				customHeaderInfo.setIgnoreWhenMissing(Boolean.parseBoolean(getElementAttribute(element,
						HDR_ATTR_NAME_IGNORE_WHEN_MISSING)));
			}
		}

		// CustomMultiHeader
		nodeList = customHeaders.getElementsByTagName(XML_ELEMENT_NAME_CUSTOM_MULTIHEADER);
		// Only the first multi-header element is read. Its parameter is always requested as a
		// runtime parameter at the group header event.
		if (nodeList != null && nodeList.getLength() > 0)
		{
			Element customMultiHeader = (Element) nodeList.item(0);
			val = getElementAttribute(customMultiHeader, CUST_MULTIHDR_ATTR_NAME_PARAMETER_NAME);
			if (val == null)
			{
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, Messages
								.getString("EmailExtension2Validator.parameterNameNotSet"),
								this.nodeResolver.resolveElement(customMultiHeader, null, this.elementWithNodeId),
								CUST_MULTIHDR_ATTR_NAME_PARAMETER_NAME, true));
			}
			else
			{
				this.registerRuntimeParameter(val, this.emailExtension2Configuration.getGroupHeaderEvent());
				this.emailExtension2Configuration.setCustomMultiHeaderInfo(new CustomMultiHeaderInfo(val));
			}
		}
	}

	/**
	 * Returns true, and registers the name for selection, only when the name is non-null and the
	 * parameter validator knows it. Callers report a false result.
	 */
	private boolean registerOmsParameter(String parameterName)
	{
		if (parameterName != null && (parameterValidator.getParameter(parameterName) != null))
		{
			this.addMomsParameterToSelect(parameterName);
			return true;
		}
		return false;
	}

	/**
	 * Converts the mail event to its stack event code and requests the parameter at that event.
	 * Null names are ignored and return false.
	 */
	private boolean registerRuntimeParameter(String parameterName, MailEventType mailEvent)
	{
		if (parameterName == null)
		{
			return false;
		}
		int eventType = MailEventType.getStackEventType(mailEvent);
		this.addRequestedParameterName(parameterName, eventType);
		return true;
	}

	/**
	 * Variant for callers that already hold a stack event code.
	 */
	private boolean registerRuntimeParameter(String parameterName, int eventType)
	{
		if (parameterName == null)
		{
			return false;
		}
		this.addRequestedParameterName(parameterName, eventType);
		return true;
	}

	/**
	 * Returns the trimmed attribute value, or null when the attribute is absent or holds only
	 * whitespace. For example, "  true " gives true and "   " gives null. Callers rely on null for
	 * their missing-value checks, and Boolean.parseBoolean(null) yields false.
	 */
	private static String getElementAttribute(Element element, String name)
	{
		String result = null;
		NamedNodeMap attributes = element.getAttributes();
		Node node = attributes.getNamedItem(name);
		if (node != null)
		{
			String value = node.getNodeValue();
			if (value != null)
			{
				value = value.trim();
			}
			if (value != null && value.length() > 0)
			{
				result = value;
			}
		}
		return result;
	}

	/**
	 * Null before the first validation that received an element; afterwards, the configuration
	 * built by the latest run.
	 */
	public EmailExtension2Configuration getConfiguration()
	{
		return emailExtension2Configuration;
	}

	// implementation of abstract methods;
	@Override
	public int[] getEventsToCall()
	{
		// Group mode always asks for the same three event codes; otherwise the only event is the
		// stack event of the configured mail event. validateMailboxTargetPathParameterNameOrValue
		// also reads the first element of this array.
		int[] eventsToCall = null;
		if (this.isGroupMode)
		{
			eventsToCall = new int[]
			{ 7, 2, 8 };
		}
		else
		{
			eventsToCall = new int[]
			{ MailEventType.getStackEventType(this.emailExtension2Configuration.getMailEvent()) };
		}
		return eventsToCall;
	}

	public boolean executeInNewPass()
	{
		// Reflects the executeInNewPass root attribute; false when the attribute is absent.
		return this.emailExtension2Configuration.isExcecuteInNewPass();
	}

	public Map<ResourceScope, Set<String>> getScopesOfResources()
	{
		// A resource scope configuration exists only when the mail is provided under a resource
		// name.
		if(this.resourceScopeExtensionConfiguration != null)
		{
			return this.resourceScopeExtensionConfiguration.getScopesResourceNames();
		}
		// Collections.EMPTY_MAP is the shared immutable empty map, returned here as a raw type.
		return Collections.EMPTY_MAP;
	}
	
	/**
	 * Null unless validateResourceScopes ran for a configured resource name.
	 */
	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration()
	{
		return resourceScopeExtensionConfiguration;
	}
	
}
