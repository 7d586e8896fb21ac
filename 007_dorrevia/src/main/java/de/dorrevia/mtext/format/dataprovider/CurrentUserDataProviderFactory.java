/*
 * User data-provider factory named "CurrentUser" whose getUser returns the current user from the
 * inherited user provider.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;

public class CurrentUserDataProviderFactory extends UserDataProviderFactory {
	public static final String CURRENT = "CurrentUser";

	public CurrentUserDataProviderFactory(DocumentUserInformationProvider userProvider) {
		super(userProvider);
	}

	public String getName() {
		return CURRENT;
	}

	@Override
	protected ExtendedDocumentUserInformation getUser() {
		return this.mUserProvider.getCurrent();
	}
}
