package de.dorrevia.moms.configuration.model.upload.provider;

/**
 * User of an SFTP upload provider. The password stays null until set.
 */
public class SFTPServerUser extends AbstractUploadProviderUser {
	private static final long serialVersionUID = 1L;

	private String sftpUserPassword;

	public String getSftpUserPassword() {
		return sftpUserPassword;
	}

	public void setSftpUserPassword(String sftpUserPassword) {
		this.sftpUserPassword = sftpUserPassword;
	}
}
