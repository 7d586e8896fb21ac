package de.dorrevia.moms.configuration.validator.stack.upload.provider;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.AttributePurchaser;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.SFTPExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.upload.provider.Authentication;
import de.dorrevia.moms.configuration.model.upload.provider.SFTPServer;
import de.dorrevia.moms.configuration.model.upload.provider.SFTPServerUser;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.SingleEventConfigurationValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 *  Validator for the MOMS SFTP Stack Extension.
 * 
 *  Usage:
 * 
 * <pre>
 * # sftp server to upload to (must be defined within the concrete moms configuration)
 * server="sftp-server" (required)
 *  	  
 * # sftp server user (must be defined within the concrete moms configuration)
 * serverUser="sftp-server-user" (required)
 * 
 * # authentication (must be defined within the concrete moms configuration if given)
 * authentication="authentication-id" (optional)
 * 
 * # -- if there is the value "true" given for this attribute
 * #    then the configured directories on the sftp server are created if they do not exist.
 * #    if this parameter is not given the default is "false"
 * create-directories-on-server="true/false" (optional)
 * </pre>
 * 
 */
public class SFTPExtensionValidator extends AbstractStackExtensionConfigurationValidator implements IFileUploadValidator {

	/**
	 * The class name of the sftp extension.
	 */
	public static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.ftpextension.SFTPExtension";

	// Attribute to determine whether to create the ftp directory if is does not exist
	private static final String XML_ATTR_CREATE_DIR_IF_NOT_EXIST = "create-directories-on-server";

	// the attribute for the sftp server
	private static final String XML_ATTR_SFTPSERVER = "server";

	// error message code
	private static final String SFTPSERVER_NOT_FOUND = "SFTPExtension.sftpServerId.not.found";

	// the attribute for the sftp server user
	private static final String XML_ATTR_SFTPSERVER_USER = "serverUser";
	
	// error message code
	private static final String SFTPSERVER_USER_NOT_FOUND = "SFTPExtension.sftpServerUserId.not.found";
	
	// the attribute for the authentication
	private static final String XML_ATTR_AUTHENTICATION = "authentication";
	
	// error message code
	private static final String AUTHENTICATION_NOT_FOUND = "SFTPExtension.authentication.not.found";
	
	// error message code
	private static final String SFTPSERVER_SERVER_SET_BUT_NF = "SFTPExtension.sftpServerId.set-but-nf";
	
	// error message code
	private static final String SFTPSERVER_SERVER_USER_SET_BUT_NF = "SFTPExtension.sftpServerUserId.set-but-nf";
	
	// error message code
	private static final String SFTPSERVER_SERVER_AUTHENTICATION_SET_BUT_NF = "SFTPExtension.authentication.set-but-nf";

	// Parent info of the logging message
	private String parentInfo;
	// The configuration element currently validated
	private Element parentElementWithNodeId;

	// the configuration for the sftp extension
	private SFTPExtensionConfiguration sftpExtensionConfiguration;

	/**
	 * Builds the stack/extension label from the extension class name, then runs the full
	 * validation. Only an error among the collected entries makes this throw; warnings and infos
	 * collected here are not reported.
	 */
	public void configure(Element configuration, ParameterValidator parameterValidator, Stack stack,
			String extensionClassName, Configuration momsConfiguration) throws ConfigurationException {
		// set extension and stack information to be used in error messages
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();

		// Passes null as the extension configuration so the label built above survives, and null
		// as the printing parameter validator.
		validateConfiguration(configuration, new NodeResolver(), null, parameterValidator, null,
				invalidConfigurationInfos, stack, momsConfiguration);
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
			throw new ConfigurationException(MessageFormat.format(
					"Invalid configuration of SFTP-Extension {0}: {1}.", parentInfo,
					InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}

	}

	@Override
	public int[] getEventsToCall() {
		// Always exactly one event. This requires validateConfiguration to have run with a
		// non-null element, since the field is only assigned there.
		return new int[] { this.sftpExtensionConfiguration.getEvent() };
	}

	@Override
	public void addRequestedRuntimeParameterName(String parameterName, int event) {
		// Bridges the interface method to the base class, which records the name for the given
		// event.
		super.addRequestedParameterName(parameterName, event);
	}

	@Override
	public void addRequestedResourceName(String resourceName, int event) {
		super.addNameOfRequestedResources(resourceName, event);
	}

	/**
	 * @return the extension configuration with all resolved values
	 */
	public SFTPExtensionConfiguration getExtensionConfiguration() {

		return this.sftpExtensionConfiguration;
	}

	/**
	 * Validate the configuration of the SFTP Extension.
	 * 
	 * @param configuration
	 *            the configuration to validate
	 * @param nodeResolver
	 *            the node resolver to resolver xml nodes to line numbers and column numbers
	 * @param extensionConfiguration
	 *            the configuration of the extension
	 * @param parameterValidator
	 *            the parameter validator to validate used variable parameters
	 * @param invalidConfigurationInfos
	 *            the configuration infos to add error, warnings and infos to
	 * @param stack
	 *            the stack which contains the extension
	 */
	public void validateConfiguration(Element configuration, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
			Configuration momsConfiguration) {

		// Update parent info with the name of the given extension configuration
		if (extensionConfiguration != null) {
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
					extensionConfiguration.getName(), stack.getName());
		}

		// A missing element is recorded as an error against the extension configuration node and
		// stops validation. The extension configuration field keeps its previous value, possibly
		// null.
		if (configuration == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"),
					nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
		this.parentElementWithNodeId = configuration;

		// A new object is created on every call, so nothing from an earlier validation carries
		// over.
		this.sftpExtensionConfiguration = new SFTPExtensionConfiguration();

		// Created after the possible parentInfo update, because the purchaser takes parentInfo as
		// it is now.
		AttributePurchaser attributePurchaser = new AttributePurchaser(configuration, invalidConfigurationInfos,
				nodeResolver, parentInfo, this.parentElementWithNodeId);

		SingleEventConfigurationValidator.validate(nodeResolver, configuration, configuration, parentInfo,
				invalidConfigurationInfos, stack, this.sftpExtensionConfiguration);
		setConnectionParameters(attributePurchaser, momsConfiguration);

		UploadProviderValidator uploadProvider = new UploadProviderValidator(configuration,
				invalidConfigurationInfos, nodeResolver, this.sftpExtensionConfiguration, this.parentInfo, this,
				this.parentElementWithNodeId);
		// UploadProviderValidator is handed this validator as its IFileUploadValidator, so it can
		// record requested parameter and resource names here.
		uploadProvider.parseResouce2Upload();
	}

	// gather informations on SFTP Server and user, etc.
	private void setConnectionParameters(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		
		// the create dir if not exist variable
		boolean isTrue = Boolean.parseBoolean(attributePurchaser.getAttribute(XML_ATTR_CREATE_DIR_IF_NOT_EXIST, "FALSE"));
		// Boolean.parseBoolean accepts only "true" in any case. "True" gives true, while "yes",
		// "1" and the "FALSE" fallback give false.
		this.sftpExtensionConfiguration.setCreateDirIfNotExist(isTrue);
		
		this.sftpExtensionConfiguration.setServerID(getSftpServer(attributePurchaser, momsConfiguration));
		this.sftpExtensionConfiguration.setUserID(getSftpServerUser(attributePurchaser, momsConfiguration));
		// Server and user are required, while authentication is optional. An unknown or missing
		// value yields a null ID plus an error, except for an absent or empty authentication,
		// which yields null silently.
		this.sftpExtensionConfiguration.setAuthenticationID(getAuthenticationID(attributePurchaser, momsConfiguration));
	}

	/**
	 * @param attributePurchaser
	 * @param momsConfiguration
	 * @return the configured authenticationID from the configuration
	 */
	private String getAuthenticationID(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		String authenID = attributePurchaser.getAttributeWithoutLogging(XML_ATTR_AUTHENTICATION);
		// An absent or empty authentication is accepted without an error. Only a value that names
		// no declared authentication is reported.
		if (authenID == null || authenID.isEmpty()) {
			return null;
		}
		
		// also check if the authenticationID corresponds to an id declared in the configuration:
		for (Authentication authentication : momsConfiguration.getAuthentications()) {
			// The match ignores case, and the attribute's spelling is stored:
			// authentication="Key1" matches a declared "KEY1", and "Key1" is kept.
			if (authentication.getAuthenticationID().equalsIgnoreCase(authenID)) {
				return authenID;
			}
		}
		// if the authenticationID is set but not found in the moms configuration -- this is an error!
		attributePurchaser.addInfvalidConfigurationError(SFTPSERVER_SERVER_AUTHENTICATION_SET_BUT_NF, XML_ATTR_AUTHENTICATION);
		return null;
	}

	// check if a sftp server can be found into the list of sftpServers of moms configuration
	private String getSftpServer(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		String serverID = attributePurchaser.getRequiredAttribute(XML_ATTR_SFTPSERVER, SFTPSERVER_NOT_FOUND);
		// With no server value there is nothing to look up, so the server ID stays null.
		if (serverID == null) {
			return null;
		}
		for (SFTPServer sftpServer : momsConfiguration.getSftpServers()) {
			// The match ignores case, and the attribute's spelling is returned rather than the
			// declared ID's.
			if (sftpServer.getServerId().equalsIgnoreCase(serverID)) {
				return serverID;
			}
		}
		// if the serverID is set but not found in the moms configuration -- this is an error!
		attributePurchaser.addInfvalidConfigurationError(SFTPSERVER_SERVER_SET_BUT_NF, XML_ATTR_SFTPSERVER);
		return null;
	}

	// check if a user can be found into the list of sftpServerUsers of moms configuration
	private String getSftpServerUser(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		String sftpServerUserID = attributePurchaser.getRequiredAttribute(XML_ATTR_SFTPSERVER_USER, SFTPSERVER_USER_NOT_FOUND);
		// With no user value there is nothing to look up, so the user ID stays null.
		if (sftpServerUserID == null) {
			return null;
		}
		for (SFTPServerUser sftpServerUser : momsConfiguration.getSftpServerUsers()) {
			// The user ID is matched ignoring case against the declared SFTP server users only. It
			// is not checked that the user belongs to the chosen server.
			if (sftpServerUser.getUserId().equalsIgnoreCase(sftpServerUserID)) {
				return sftpServerUserID;
			}
		}
		// if the sftpServerUserID is set but not found in the moms configuration -- this is an error!
		attributePurchaser.addInfvalidConfigurationError(SFTPSERVER_SERVER_USER_SET_BUT_NF, XML_ATTR_SFTPSERVER_USER);
		return null;
	}
	
	/**
	 * Returns the single group name only when the event is 8. Otherwise, or when no configuration
	 * exists yet, it returns an empty fixed-size list.
	 */
	public Collection<String> getGroupNamesForGroupEndEvents() {
		// event 8 is the group end event
		if (this.sftpExtensionConfiguration != null
				&& this.sftpExtensionConfiguration.getEvent() == 8) {
			return Arrays.asList(this.sftpExtensionConfiguration.getGroupName());
		}
		return Arrays.asList(new String[] {});
	}

	/**
	 * Same as above for event 7; any other event gives an empty fixed-size list.
	 */
	public Collection<String> getGroupNamesForGroupStartEvents() {
		// event 7 is the group start event
		if (this.sftpExtensionConfiguration != null
				&& this.sftpExtensionConfiguration.getEvent() == 7) {
			return Arrays.asList(this.sftpExtensionConfiguration.getGroupName());
		}
		return Arrays.asList(new String[] {});
	}
}
