package de.dorrevia.moms.configuration.model.upload.provider;

import java.io.Serializable;

/**
 * An SFTP server that upload extensions send files to.
 */
public class SFTPServer extends AbstractUploadProviderServer implements Serializable
{
	private static final long serialVersionUID = 1L;
}
