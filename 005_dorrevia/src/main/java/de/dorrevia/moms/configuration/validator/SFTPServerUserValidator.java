package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.upload.provider.SFTPServerUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validator fuer SFTP Server Benutzer.<br />
 */
public class SFTPServerUserValidator {

	/**
	 * Message key for a user id that occurs more than once in the configured list.
	 */
	private static final String SFTP_SERVER_USER_ALIASNAME_DUPLICATED = "SFTPServerUser.duplicateUserAlias";

	private static final String XML_ATTR_NAME_USER_ID = "userId";

	private static final String XML_ATTR_FTP_USER_NAME = "userName";

	private static final String SFTP_USER_NAME_NF = "SFTPServerUser.username.notFound";

	/**
	 * Validiert die in der Konfiguration definierten FTP Server Benutzer.<br />
	 * Es werden die definierten FTP Server Benutzer auf ihre Korrektheit geprueft und eventuelle Fehler der Auflistung
	 * invalidConfigurationInfos hinzugefuegt.
	 * 
	 * @param invalidConfigurationInfos
	 *            Liste, in die ungueltige Konfigurationen eingetragen werden.<br />
	 * @param configuration
	 *            Konfiguration.<br />
	 * @param nodeResolver
	 *            Node-Resolver fuer die Belegung im invalidConfigurationInfos Ergebnis.<br />
	 */
	public void validateFtpServerUsers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Configuration configuration, NodeResolver nodeResolver) {
		List<SFTPServerUser> sftpServerUsers = configuration.getSftpServerUsers();
		// A missing list reports nothing; an empty list also adds no messages.
		if (sftpServerUsers == null) {
			return;
		}
		// User ids seen so far. The first user with an id passes, and each later user with the
		// same id gets a duplicate error. Ids are compared with case-sensitive String equality.
		Set<String> sftpServerUserAliasnames = new HashSet<String>();
		for (SFTPServerUser  sftServerUser : sftpServerUsers) {
			// One adder per user, so every message from this iteration points at this user's node.
			ConfigurationErrorAdder configurationErrorAdder = new ConfigurationErrorAdder(invalidConfigurationInfos, sftServerUser, nodeResolver);
			validateSFTPServerUser(configurationErrorAdder);
			// Null or empty ids are skipped here because validateSFTPServerUser already reports
			// them as not set. Set.add returns false for a repeat. Example: ids "a", "b", "a" give
			// one duplicate error, on the third user.
			if ((sftServerUser.getUserId() != null) && (sftServerUser.getUserId().length() > 0) && (!sftpServerUserAliasnames.add(sftServerUser.getUserId()))) {
				configurationErrorAdder.addInvalidConfigurationError(SFTP_SERVER_USER_ALIASNAME_DUPLICATED, XML_ATTR_NAME_USER_ID);
			}
		}
	}

	/**
	 * Validiert einen SFTP Server Benutzer.<br />
	 * 
	 * @param configurationErrorAdder Hilfsklasse zum Hinzufuegen von invalidConfigurationInfos und deren zugehoerige Daten.<br />
	 */
	private void validateSFTPServerUser(ConfigurationErrorAdder configurationErrorAdder) {
		SFTPServerUser sftpServerUser = configurationErrorAdder.getSFtpServerUser();
		if (sftpServerUser.getUserId() == null || sftpServerUser.getUserId().isEmpty()) {
			configurationErrorAdder.addInvalidConfigurationError("SFTPServerUser.userId.notSet", XML_ATTR_NAME_USER_ID);
		}
		if (isSFTPUserNotSet(sftpServerUser)) {
			configurationErrorAdder.addInvalidConfigurationError(SFTP_USER_NAME_NF, XML_ATTR_FTP_USER_NAME);
		}

	}

	/**
	 * True for a null or empty user name. A name of only blanks counts as set.
	 */
	private boolean isSFTPUserNotSet(SFTPServerUser sftpServerUser) {
		return sftpServerUser.getUserName() == null || sftpServerUser.getUserName().length() < 1;
	}
	
	/**
	 * Hilfsklasse zum Hinzufuegen von InvalidConfigurationInfos und auch deren daten.<br />
	 */
	private class ConfigurationErrorAdder {
		
		private Collection<InvalidConfigurationInfo>  invalidConfigurationInfos;
		
		private SFTPServerUser sftpUser;
		
		private NodeResolver nodeResolver;
		
		public ConfigurationErrorAdder(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, SFTPServerUser sftpUser, NodeResolver nodeResolver) {
			this.invalidConfigurationInfos = invalidConfigurationInfos;
			this.sftpUser = sftpUser;
			this.nodeResolver = nodeResolver;
		}
		
		/**
		 * Gibt den Server User zurueck.<br />
		 * 
		 * @return der Server User.<br />
		 */
		public SFTPServerUser getSFtpServerUser() {
			return sftpUser;
		}
		
		/**
		 * Fuegt einen InvalidConfigurationError hinzu.<br />
		 * 
		 * @param errorMessagePropertieName Properties-Name fuer die Fehlermeldung.<br />
		 * @param attributeName der Name des Attributs.<br />
		 */
		private void addInvalidConfigurationError(String errorMessagePropertieName, String attributeName) {
			// The parent info is always null here, so messages carry only the resolved node of
			// this user and attribute.
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR, 
							Messages.getString(errorMessagePropertieName), nodeResolver.resolveNode(sftpUser, attributeName)));
		}
		
		/**
		 * Fuegt einen InvalidConfigurationInfo hinzu.<br />
		 * 
		 * @param errorMessagePropertieName Properties-Name fuer die Fehlermeldung.<br />
		 * @param attributeName der Name des Attributs.<br />
		 */
		private void addInvalidConfigurationInfo(String errorMessagePropertieName, String attributeName) {
			invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(
							null, InvalidConfigurationInfo.Severity.INFO, 
							Messages.getString(errorMessagePropertieName),
							nodeResolver.resolveNode(sftpUser, attributeName)));
		}
	}

}
