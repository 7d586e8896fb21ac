/*
 * User entry for an FTP upload provider that adds a password to the inherited user fields.
 */
package de.dorrevia.moms.configuration.model.upload.provider;

public class FTPServerUser extends AbstractUploadProviderUser {
	private static final long serialVersionUID = 1L;

	private String ftpuserPassword;

	public String getFtpuserPassword() {
		return ftpuserPassword;
	}

	public void setFtpuserPassword(String ftpuserPassword) {
		this.ftpuserPassword = ftpuserPassword;
	}

	/**
	 * Prints **** for a set password and null when unset, then appends the superclass text.
	 */
	@Override
	public String toString() {
		return "FTPServerUser [ftpuserPassword=" + (ftpuserPassword == null ? null : "****") + "]" + super.toString();
	}

}
