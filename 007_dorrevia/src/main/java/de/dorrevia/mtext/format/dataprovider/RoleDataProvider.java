/*
 * Exposes one role as a data provider whose value is the role's full name. Its sub-providers come
 * from registered factories: role attributes, plus a "User" node built from the users listed for
 * the role. Each user under that node is a UserDataProvider keyed by a node name derived from its
 * login id.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.Iterator;

/**
 * Repräsentiert eine Rolle eines Benutzers.
 *
 */
public class RoleDataProvider extends ObjectPropertiesDataProvider<DocumentRoleInformation>
{
	private final DocumentUserInformationProvider mUserProvider;

	RoleDataProvider(String providerName, DocumentRoleInformation instance, DocumentUserInformationProvider userProvider)
	{
		super(providerName, instance, DocumentRoleInformation.class);
		mUserProvider = userProvider;
		// The factory copies mUserProvider, so this must run after that field is assigned, or the
		// factory would hold null.
		registerFactory(new RoleUserDataProviderFactory( getInstance(), mUserProvider ));
	}

	/**
	 * Returns the full name of the role.<br/>
	 * {@inheritDoc}
	 */
	public String getValue()
	{
		return mInstance.getFullName();
	}

	@Override
	protected void registerSubProviderFactories()
	{
		super.registerSubProviderFactories();
		registerFactory( new AttributeDataProviderFactory( getInstance() ) );
	}

	public DocumentRoleInformation getRoleInformation()
	{
		return mInstance;
	}

	private static class RoleUserDataProviderFactory implements DataProviderFactory
	{
		private static final String ROOT_USER_NODE_NAME = "User";

		private final DocumentRoleInformation mUserData;
		private final DocumentUserInformationProvider mUserProvider;

		public RoleUserDataProviderFactory( DocumentRoleInformation userData, DocumentUserInformationProvider userProvider )
		{
			mUserData = userData;
			mUserProvider = userProvider;
		}

		public String getName()
		{
			return ROOT_USER_NODE_NAME;
		}

		public DataProvider createDataProvider()
		{
			// The "User" node reports its own name as its value.
			ComplexDataProvider result = new ComplexDataProvider( ROOT_USER_NODE_NAME, false )
			{
				public String getValue()
				{
					return getName();
				}

			};

			// Each call builds a fresh node from the role's current user list, so later changes to
			// the role appear in the next provider created.
			Iterator<ExtendedDocumentUserInformation> users = mUserData.listUsers();
			while (users.hasNext())
				addUserNode( result, users.next() );

			return result;
		}

		private ComplexDataProvider addUserNode( ComplexDataProvider root, ExtendedDocumentUserInformation user )
		{
			String name = DataModelNodeNameMatcher.toDataModelNodeName( user.getLoginId() );
			// A user whose login id converts to the node name "User" is not added under the root
			// "User"; the root is returned and no child is created.
			if (ROOT_USER_NODE_NAME.equals( name ) && ROOT_USER_NODE_NAME.equals( root.getName() ))
				return root;
			// Users whose login ids convert to the same node name share one child, the first one
			// added.
			UserDataProvider child = ( UserDataProvider ) root.getSubProvider( name );
			if (child == null)
			{
				child = new UserDataProvider( name, user, mUserProvider );
				root.addSubProvider( name, child );
			}
			return child;
		}
	}
}
