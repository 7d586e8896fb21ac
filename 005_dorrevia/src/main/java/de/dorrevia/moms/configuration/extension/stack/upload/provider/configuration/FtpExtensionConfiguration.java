package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import java.io.Serializable;

/**
 * 
 * This is a extension configuration to Upload Resources on a Server via FTP.
 *
 */
public class FtpExtensionConfiguration extends AbstractUploadProviderExtensionConfiguration implements Serializable
{
	/**
	 * Adds no settings of its own; server, credentials and resources all come from the abstract
	 * base class.
	 */
	private static final long serialVersionUID = 1L;
	
}
