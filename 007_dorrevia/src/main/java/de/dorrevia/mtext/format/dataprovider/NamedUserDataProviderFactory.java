package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;

/**
 * A data provider factory supplying the users name by the user login-id.
 */
public class NamedUserDataProviderFactory extends UserDataProviderFactory {
	private final String mLoginId;

	/**
	 * Constructs a new factory.
	 * 
	 * @param userProvider
	 *            the provider to obtain the user informations
	 * @param loginId
	 *            the login-id of the user to use
	 */
	public NamedUserDataProviderFactory(DocumentUserInformationProvider userProvider, String loginId) {
		super(userProvider);
		mLoginId = loginId;
	}
	
	@Override
	protected ExtendedDocumentUserInformation getUser() {
	  // The user is looked up on every call by the login id fixed at construction.
	  return mUserProvider.getByLoginId(mLoginId);
	}

  @Override
  public String getName() {
  	// The fixed name is independent of the login id.
  	return "<login_id>";
  }
}
