/*
 * Parses a token string once and keeps either the token or the failure. Each getter rethrows a
 * stored failure as an IllegalStateException instead of returning data.
 */
package de.dorrevia.mtext.util.token;

public class WebTokenUtils {
	private WebToken mToken;

	private WebTokenException mException;

	public WebTokenUtils(String securityToken) {
		try {
			WebTokenFactory webTokenFactory = WebTokenFactory.get();
			mToken = webTokenFactory.getTokenFromExternalFormat(securityToken);
		} catch (WebTokenException e) {
			// Exactly one of mToken and mException is set after construction.
			mException = e;
		}
	}

	public String getLoginId() {
		if (mException != null) {
			throw new IllegalStateException(mException);
		}

		return mToken.getLoginId();
	}

	public String getPassword() {
		if (mException != null) {
			throw new IllegalStateException(mException);
		}
		
		return mToken.getPassword();
	}
}
