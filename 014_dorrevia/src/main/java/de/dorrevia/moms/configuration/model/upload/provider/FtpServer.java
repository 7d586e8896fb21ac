/*
 * FTP upload server settings that add a keep-alive timeout (0 until set) and a passive-mode flag
 * to the inherited server fields.
 */
package de.dorrevia.moms.configuration.model.upload.provider;

public class FtpServer extends AbstractUploadProviderServer {
	private static final long serialVersionUID = 1L;

	private int keepAliveTimeOut;

	/**
	 * The boxed flag starts false, but the setter accepts null, and isPassiveMode then returns
	 * null.
	 */
	private Boolean passiveMode = false;

	public int getKeepAliveTimeOut() {
		return keepAliveTimeOut;
	}

	public void setKeepAliveTimeOut(int keepAliveTimeOut) {
		this.keepAliveTimeOut = keepAliveTimeOut;
	}

	public Boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(Boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	/**
	 * Reports only the timeout before the superclass text.
	 */
	@Override
	public String toString() {
		return "FtpServer [keepAliveTimeOut=" + keepAliveTimeOut + "] - " + super.toString();
	}

}
