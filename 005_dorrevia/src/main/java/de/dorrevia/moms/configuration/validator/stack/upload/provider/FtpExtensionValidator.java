package de.dorrevia.moms.configuration.validator.stack.upload.provider;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.AttributePurchaser;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.FtpExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.upload.provider.FTPServerUser;
import de.dorrevia.moms.configuration.model.upload.provider.FtpServer;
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
 *  Validator for the MOMS FTP Stack Extension.
 * 
 *  Usage:
 * 
 * <pre>
 * # ftp server to upload to, must be declared in the moms configuration
 * server=<String> (required)
 *                   
 * # ftp user, must be declared in the moms configuration if given
 * serverUser=<String> (optional)
 *                   
 * # true|false - create the configured directory on the ftp server if it does not exist
 * #              if this parameter is not given the default is "false"
 * create-directories-on-server="true|false" (optional)
 * </pre>
 * 
 */
public class FtpExtensionValidator extends AbstractStackExtensionConfigurationValidator
		implements IFileUploadValidator {

	/**
	 * The class name of the ftp extension.
	 */
	public static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.ftpextension.FTPExtension";

	// the attribute for the ftp user
	private static final String XML_ATTR_FTPUSER = "serverUser";

	// the attribute for the ftp server
	private static final String XML_ATTR_FTPSERVER = "server";

	// error message code
	private static final String FTPSERVER_NOT_FOUND = "FtpExtension.ftpServerId.not.found";
	
	// attribute to define if a missing ftp directory should be created on server
	private static final String XML_ATTR_CREATE_DIR_IF_NOT_EXIST = "create-directories-on-server";

	// error message code
	private static final String FTPSERVER_SET_BUT_NF = "FtpExtension.ftpServerId.set-but-nf";
	// error message code
	private static final String FTPSERVER_USER_SET_BUT_NF = "FtpExtension.server.user.set-but-nf";

	// the parent info to insert into error messages
	private String parentInfo;
	// The configuration element currently validated
	private Element parentElementWithNodeId;

	// the configuration for the ftp extension
	private FtpExtensionConfiguration ftpExtensionConfiguration;

	/**
	 * Builds the stack/extension label from the extension class name, then runs the full
	 * validation. Only an error among the collected entries makes this throw; warnings and infos
	 * are not reported from here.
	 */
	public void configure(Element configuration, ParameterValidator parameterValidator, Stack stack,
			String extensionClassName, Configuration momsConfiguration) throws ConfigurationException {
		// set extension and stack information to be used in error messages
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();

		// Passes null as the extension configuration so the label built above is not replaced, and
		// null as the printing parameter validator.
		validateConfiguration(configuration, new NodeResolver(), null, parameterValidator, null,
				invalidConfigurationInfos, stack, momsConfiguration);
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
			throw new ConfigurationException(MessageFormat.format(
					"Invalid configuration of FTP-Extension {0}: {1}.", parentInfo,
					InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}

	}

	/**
	 * Validate the configuration of the FTP Extension.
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

		// A missing element is reported as an error against the extension configuration node and
		// ends validation here. The extension configuration field keeps whatever an earlier call
		// left, possibly null.
		if (configuration == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"),
					nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
		this.parentElementWithNodeId = configuration;

		// A fresh object is created on every call, so results from an earlier validation are
		// discarded.
		this.ftpExtensionConfiguration = new FtpExtensionConfiguration();

		// The purchaser takes the current parentInfo, so the name update above must happen before
		// this.
		AttributePurchaser attributePurchaser = new AttributePurchaser(configuration, invalidConfigurationInfos,
				nodeResolver, parentInfo, this.parentElementWithNodeId);

		SingleEventConfigurationValidator.validate(nodeResolver, configuration, configuration, parentInfo,
				invalidConfigurationInfos, stack, this.ftpExtensionConfiguration);
		setConnectionParameters(attributePurchaser, momsConfiguration);

		UploadProviderValidator uploadProvider = new UploadProviderValidator(configuration,
				invalidConfigurationInfos, nodeResolver, this.ftpExtensionConfiguration, this.parentInfo, this,
				this.parentElementWithNodeId);
		// UploadProviderValidator receives this validator as its IFileUploadValidator, so it can
		// record requested names through the two methods below.
		uploadProvider.parseResouce2Upload();
	}

	/**
	 * @return the extension configuration with all resolved values
	 */
	public FtpExtensionConfiguration getExtensionConfiguration() {
		return this.ftpExtensionConfiguration;
	}

	private void setConnectionParameters(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		// the create dir if not exist variable
		boolean isTrue = Boolean.parseBoolean(attributePurchaser.getAttribute(XML_ATTR_CREATE_DIR_IF_NOT_EXIST, "FALSE"));
		// Boolean.parseBoolean accepts only "true" in any case. "TRUE" gives true, while "yes" or
		// "1" give false, as does the "FALSE" fallback.
		this.ftpExtensionConfiguration.setCreateDirIfNotExist(isTrue);
		
		this.ftpExtensionConfiguration.setServerID(getServerID(attributePurchaser, momsConfiguration));
		this.ftpExtensionConfiguration.setUserID(getUserID(attributePurchaser, momsConfiguration));
	}

	// check whether a defined server id is available
	private String getServerID(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		String serverID = attributePurchaser.getRequiredAttribute(XML_ATTR_FTPSERVER, FTPSERVER_NOT_FOUND);
		// With no server value there is nothing to look up, so the server ID stays null.
		if (serverID == null) {
			return null;
		}
		for (FtpServer ftpServer : momsConfiguration.getFtpServers()) {
			// The match ignores case, and the attribute's own spelling is kept: server="Main"
			// matches a declared "MAIN", and "Main" is stored.
			if (ftpServer.getServerId().equalsIgnoreCase(serverID)) {
				return serverID;
			}
		}
		// if the serverID is set but not found in the moms configuration -- this is an error!
		attributePurchaser.addInfvalidConfigurationError(FTPSERVER_SET_BUT_NF, XML_ATTR_FTPSERVER);
		return null;
	}

	// check whether a defined user id is available
	private String getUserID(AttributePurchaser attributePurchaser, Configuration momsConfiguration) {
		String userID = attributePurchaser.getAttributeWithoutLogging(XML_ATTR_FTPUSER);
		// The user is optional: an absent or empty value gives null with no error. Only a value
		// that names no declared user is reported.
		if (userID == null || userID.isEmpty()) {
			return null;
		}
		for (FTPServerUser ftpServerUser : momsConfiguration.getFtpServerUsers()) {
			if (ftpServerUser.getUserId().equalsIgnoreCase(userID)) {
				return userID;
			}
		}
		// if the userID is set but not found in the moms configuration -- this is an error!
		attributePurchaser.addInfvalidConfigurationError(FTPSERVER_USER_SET_BUT_NF, XML_ATTR_FTPUSER);
		return null;
	}

	@Override
	public int[] getEventsToCall() {
		// Always exactly one event. This needs a prior validateConfiguration that got past the
		// null check, because the field is only set there.
		return new int[] { this.ftpExtensionConfiguration.getEvent() };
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
	 * Returns the single group name only when the configured event is 8. Otherwise, or before any
	 * configuration exists, it returns an empty fixed-size list.
	 */
	public Collection<String> getGroupNamesForGroupEndEvents() {
		// event 8 is the group end event
		if (this.ftpExtensionConfiguration != null
				&& this.ftpExtensionConfiguration.getEvent() == 8) {
			return Arrays.asList(this.ftpExtensionConfiguration.getGroupName());
		}
		return Arrays.asList(new String[] {});
	}

	/**
	 * Same as above but for event 7; every other event gives an empty fixed-size list.
	 */
	public Collection<String> getGroupNamesForGroupStartEvents() {
		// event 7 is the group start event
		if (this.ftpExtensionConfiguration != null
				&& this.ftpExtensionConfiguration.getEvent() == 7) {
			return Arrays.asList(this.ftpExtensionConfiguration.getGroupName());
		}
		return Arrays.asList(new String[] {});
	}

}
