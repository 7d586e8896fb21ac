package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The "roles" node, exposing the user provider's roles by index and by name.
 */
public class RolesDataProvider extends ComplexDataProvider implements KeywordValidator, ExactNameAwareDataProvider
{
	private final DocumentUserInformationProvider mUserProvider;
	private static final String ROLES = "roles";

	RolesDataProvider(DocumentUserInformationProvider userProvider)
	{
		super( ROLES, true );
		this.mUserProvider = userProvider;
	}

	public String getValue()
	{
		return "";
	}

	public int count()
	{
		// A null user provider counts as no roles. get and findFactory do not check for null.
		return mUserProvider == null ? 0 : mUserProvider.getRoleCount().intValue();
	}

	public DataProvider get( int index ) throws IndexOutOfBoundsException
	{
		DocumentRoleInformation info = mUserProvider.getRoleByIndex(index);

		// Creates a new provider on every call, named with the role's full name.
		return new RoleDataProvider( info.getFullName(), info, mUserProvider );
	}

	public int count(String name)
	{
		try
		{
			// A role name matches at most once, so the result is 0 or 1.
			return mUserProvider == null ? 0 : mUserProvider.getRoleByName(name, false) != null ? 1 : 0;
		} catch (RoleNotFoundException e)
		{
			return 0;
		}
	}

	public Iterator<DataProvider> iterator()
	{
		return new Itr();
	}

	/**
	 * Reads count() on every step, so a changed role count is seen while iterating.
	 */
	private class Itr implements Iterator<DataProvider>
	{
		private int mCurrent;

		public boolean hasNext()
		{
			return mCurrent < count();
		}

		public DataProvider next()
		{
			if (mCurrent < count())
			{
				DataProvider result = get( mCurrent );
				mCurrent++;
				return result;
			}
			throw new NoSuchElementException();
		}
	}

	@Override
	protected DataProviderFactory findFactory( String name )
	{
		try
		{
			DocumentRoleInformation info = mUserProvider.getRoleByName( name, false );
			// The factory keeps the name as given and looks the role up again when it creates the
			// provider.
			return info == null ? null : new RolesDataProviderFactory( mUserProvider, name, false );
		}
		catch (RoleNotFoundException e)
		{
			return null;
		}
	}

	@Override
	protected DataProviderFactory findFactory( String name, boolean exact )
	{
		try
		{
			DocumentRoleInformation info = mUserProvider.getRoleByName( name, exact );
			return info == null ? null : new RolesDataProviderFactory( mUserProvider, name, exact );
		}
		catch (RoleNotFoundException e)
		{
			return null;
		}
	}

	public static class Factory implements DataProviderFactory
	{
		private final DocumentUserInformationProvider mUserProvider;

		Factory( DocumentUserInformationProvider userProvider )
		{
			mUserProvider = userProvider;
		}

		public DataProvider createDataProvider()
		{
			return new RolesDataProvider( mUserProvider );
		}

		public String getName()
		{
			return ROLES;
		}
	}

	public interface RoleFullNamesList
	{
		/**
		 * Liefert die Anzahl der vorhandenen Roles
		 * @return die Anzahl der vorhandenen Roles
		 */
		int getRoleCount();

		/**
		 * Liefert den vollen Rolennamen der Rolle an der gewünschten Stelle der Liste
		 * @param index der Index für den der volle Rolenname ermittelt werden soll
		 * @return der volle Rolenname der Rolle oder null
		 */
		String getRoleFullName( int index );
	}

	public boolean isKeywordValid(String key)
	{
		return isValidRoleName( new RoleFullNamesList()
		{
			public String getRoleFullName( int index )
			{
				DocumentRoleInformation role = RolesDataProvider.this.mUserProvider.getRoleByIndex( index );
				if (role != null)
					return role.getFullName();
				return null;
			}

			public int getRoleCount()
			{
				return RolesDataProvider.this.mUserProvider.getRoleCount();
			}
		}, key );
	}

	/**
	 * Hilfsmethode zum Abchecken ob ein roleName eine gültige Role repräsentiert
	 * @param roleList Liste aller Roles
	 * @param key Key für den geschaut werden soll
	 * @return true wenn der String formal gültig ist und wenn ein Match zu einer der roles existiert,
	 * ansonsten false
	 */
	public static boolean isValidRoleName( RoleFullNamesList roleList, String key )
	{
		Integer roleCount = roleList.getRoleCount();
		for (int i = 0 ; i < roleCount ; i ++ )
		{
			String roleName = roleList.getRoleFullName( i );
			if (roleName != null)
			{
				// A key matches when it equals the converted, lower-cased role name ignoring case.
				// It also matches as a prefix ending at a dot: "Sales" matches "sales.north" but
				// not "salesforce". An exact-length prefix is already caught by the equality test,
				// so charAt stays in range.
				roleName = DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot( roleName ).toLowerCase();
				if (roleName.equalsIgnoreCase( key ))
					return true;
				else if (roleName.startsWith( key.toLowerCase() ) && roleName.charAt( key.length() ) == '.')
					return true;
			}
		}
		return false;
	}
}
