/*
 * Creates a RoleDataProvider for a role looked up by full name; the exact-name flag is passed to
 * getRoleByName on every lookup.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;

public class RolesDataProviderFactory implements DataProviderFactory
{
	protected final DocumentUserInformationProvider mUserProvider;
	private String mFullName;
	private final boolean mExactName;

	public RolesDataProviderFactory( DocumentUserInformationProvider userProvider , String fullName, boolean exact )
	{
		this.mUserProvider = userProvider;
		this.mFullName = fullName;
		this.mExactName = exact;
	}

	public DataProvider createDataProvider()
	{
		return new RoleDataProvider( mFullName, getRole(), mUserProvider );
	}

	public DocumentRoleInformation getRole()
	{
		try
		{
			return mUserProvider.getRoleByName( mFullName, mExactName );
		}
		catch (RoleNotFoundException e)
		{
			// A missing role yields null, which createDataProvider then passes to the provider.
			return null;
		}
	}

	public String getName()
	{
		// The factory name is the text after the last dot, e.g. "a.b.c" gives "c"; with no dot the
		// full name is returned.
		int lastIndexOf = mFullName.lastIndexOf( '.' );
		if (lastIndexOf > -1)
			return mFullName.substring( lastIndexOf+1 );
		else
			return mFullName;
	}
}
