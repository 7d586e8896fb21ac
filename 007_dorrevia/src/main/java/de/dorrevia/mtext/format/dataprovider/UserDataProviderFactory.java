/*
 * Base factory that builds a UserDataProvider named after the factory for the user a subclass
 * returns from getUser. It passes the shared user provider on for nested lookups.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;

public abstract class UserDataProviderFactory implements DataProviderFactory
{
	protected final DocumentUserInformationProvider mUserProvider;
	
	public UserDataProviderFactory(DocumentUserInformationProvider userProvider)
	{
		mUserProvider = userProvider;
	}
	
	public DataProvider createDataProvider()
	{
		return new UserDataProvider(getName(), getUser(), mUserProvider);
	}
	
	protected abstract ExtendedDocumentUserInformation getUser();
}
