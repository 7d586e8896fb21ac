package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;

import java.util.Collection;

/**
 * Holds no state of its own. All checks are done by the shared upload-provider server validation.
 */
public class SFTPServerValidator extends AbstractUploadProviderServerValidator {

	/**
	 * Validiert die in der Konfiguration definierten SFTP Server.<br />
	 * Es werden die definierten SFTP Server auf ihre Korrektheit geprueft und eventuelle Fehler der Auflistung
	 * invalidConfigurationInfos hinzugefuegt.
	 * 
	 * @param invalidConfigurationInfos
	 *            Liste, in die ungueltige Konfigurationen eingetragen werden.<br />
	 * @param config
	 *            Konfiguration.<br />
	 * @param nodeResolver
	 *            Node-Resolver fuer die Belegung im invalidConfigurationInfos Ergebnis.<br />
	 */
	public void validateSFTPServers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Configuration config, NodeResolver nodeResolver) {
		// Passes the SFTP server list together with the fixed name "SftpServer" to the shared
		// validation.
		validateAbstractUploadProviderServers(config.getSftpServers(), invalidConfigurationInfos, nodeResolver, "SftpServer"); //$NON-NLS-1$

	}


}
