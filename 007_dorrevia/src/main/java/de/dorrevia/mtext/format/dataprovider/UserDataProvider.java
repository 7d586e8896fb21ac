/*
 * Exposes one user's information as a data provider whose value is the presentation name. Besides
 * its base sub providers, it offers attributes and a Role node with one child per role the user
 * holds. It also offers a ReportsTo node that looks up the supervisor by login id through the
 * shared user provider and wraps that user in another UserDataProvider.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DummyUserInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.Iterator;

public class UserDataProvider extends ObjectPropertiesDataProvider<ExtendedDocumentUserInformation>
{
	private final DocumentUserInformationProvider mUserProvider;
	
	public UserDataProvider(String providerName, ExtendedDocumentUserInformation instance,
			DocumentUserInformationProvider userProvider)
	{
		super(providerName, instance, ExtendedDocumentUserInformation.class);
		mUserProvider = userProvider;
		// Registered here, after mUserProvider is assigned, because this factory needs the user
		// provider for the supervisor lookup.
		registerFactory(new ReportsToDataProviderFactory(getInstance(), mUserProvider));
	}
	
	@Override
	public String getValue()
	{
		return mInstance.getPresentationName();
	}
	
	@Override
	protected void registerSubProviderFactories()
	{
		super.registerSubProviderFactories();
		registerFactory(new AttributeDataProviderFactory(getInstance()));
		registerFactory(new UserRoleDataProviderFactory(getInstance()));
	}
	
	public ExtendedDocumentUserInformation getUserInformation()
	{
		return mInstance;
	}
	
	private static class UserRoleDataProviderFactory implements DataProviderFactory
	{
		private final ExtendedDocumentUserInformation mUserData;

		public UserRoleDataProviderFactory(ExtendedDocumentUserInformation userData)
		{
			mUserData = userData;
		}

		public String getName()
		{
			return "Role";
		}

		public DataProvider createDataProvider()
		{
			return new UserRoleDataProvider(mUserData);
		}
	}

	private static class UserRoleDataProvider extends ComplexDataProvider implements KeywordValidator
	{
		private final ExtendedDocumentUserInformation mUserData;

		public UserRoleDataProvider(ExtendedDocumentUserInformation userData)
		{
			super("Role", false);
			mUserData = userData;
			// Adds one RoleNodeDataProvider per role name, whose value is that name.
			Iterator<String> roles = mUserData.roles();
			while (roles.hasNext())
			{
				String role = roles.next();
				this.addSubProvider(role, new RoleNodeDataProvider(role));
			}
		}

		public String getValue()
		{
			return getName();
		}

		public boolean isKeywordValid(String phrase)
		{
			// Adapts the user's role list to RolesDataProvider's check, so a phrase counts as
			// valid against this user's roles only.
			return RolesDataProvider.isValidRoleName(new RolesDataProvider.RoleFullNamesList()
				{
					public String getRoleFullName(int index)
					{
						return mUserData.role(index);
					}

					public int getRoleCount()
					{
						return mUserData.roleCount();
					}
				}, phrase);
		}
	}

	public static class RoleNodeDataProvider extends ComplexDataProvider
	{
		protected RoleNodeDataProvider(String name)
		{
			super(name, false);
		}

		public String getValue()
		{
			return getName();
		}
	}
	
	private static class ReportsToDataProviderFactory implements DataProviderFactory
	{
		private final static String REPORTS_TO = "ReportsTo";
		
		private final ExtendedDocumentUserInformation mInstance;

		private final DocumentUserInformationProvider mUserProvider;
		
		public ReportsToDataProviderFactory(ExtendedDocumentUserInformation instance, 
				DocumentUserInformationProvider userProvider)
		{
			mInstance = instance;
			mUserProvider = userProvider;
		}

		@Override
		public String getName()
		{
			return REPORTS_TO;
		}

		@Override
		public DataProvider createDataProvider()
		{
			ExtendedDocumentUserInformation reportsTo = null;
			String reportsToLoginId = mInstance.reportsToLoginId();
			// The lookup runs only for a non-empty login id; otherwise reportsTo stays null and
			// the fallbacks below apply.
			if (!StringUtilities.isEmpty(reportsToLoginId))
			{
				reportsTo = mUserProvider.getByLoginId(reportsToLoginId);
			}
			if (reportsTo == null)
			{
				// A user without a supervisor gets an empty dummy user as ReportsTo. That dummy's
				// own ReportsTo is then a plain provider with value "", so the chain ends after
				// one empty level.
				if (mInstance instanceof DummyUserInformation)
				{
					return new SimpleDataProvider(REPORTS_TO)
					{
						@Override
						public String getValue()
						{
							return "";
						}
					};		
				}
				else
				{
					reportsTo = new DummyUserInformation("", "", "");
				}
			}
			UserDataProvider dataProvider = new UserDataProvider(REPORTS_TO, reportsTo, mUserProvider);
			return dataProvider;
		}
	}
}
