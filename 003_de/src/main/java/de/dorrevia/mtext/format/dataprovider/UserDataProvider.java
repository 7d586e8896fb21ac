/*
 * Exposes one user as a data node valued by the presentation name, with sub-nodes for inherited
 * properties, attributes, the user's roles and the user they report to. The roles become a "Role"
 * node with one name-valued child per role. Its keyword check applies the roles node's rule to
 * this user's roles. The "ReportsTo" factory resolves the manager through the shared
 * user-information provider each time it creates a node, and substitutes an empty dummy user when
 * none is found.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DummyUserInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.Iterator;

public class UserDataProvider extends ObjectPropertiesDataProvider<ExtendedDocumentUserInformation> {
    private final DocumentUserInformationProvider mUserProvider;

    private static final String ROOT_ROLE_NODE_NAME = "Role"; //$NON-NLS-1$

    public UserDataProvider(String providerName, ExtendedDocumentUserInformation instance,
                            DocumentUserInformationProvider userProvider) {
        super(providerName, instance, ExtendedDocumentUserInformation.class);
        mUserProvider = userProvider;
        registerFactory(new ReportsToDataProviderFactory(getInstance(), mUserProvider));
    }

    public String getValue() {
        return mInstance.getPresentationName();
    }

    protected void registerSubProviderFactories() {
        super.registerSubProviderFactories();
        registerFactory(new AttributeDataProviderFactory(getInstance()));
        registerFactory(new UserRoleDataProviderFactory(getInstance()));
    }

    public ExtendedDocumentUserInformation getUserInformation() {
        return mInstance;
    }

    private static class UserRoleDataProviderFactory implements DataProviderFactory {
        private final ExtendedDocumentUserInformation mUserData;

        public UserRoleDataProviderFactory(ExtendedDocumentUserInformation userData) {
            mUserData = userData;
        }

        public String getName() {
            return ROOT_ROLE_NODE_NAME;
        }

        /**
         * Builds the role node anew on each call from the held user object.
         */
        public DataProvider createDataProvider() {
            return new UserRoleDataProvider(mUserData);
        }
    }

    /*
     * Roles are added as complex data providers.
     */
    static class UserRoleDataProvider extends ComplexDataProvider implements KeywordValidator {
        final ExtendedDocumentUserInformation mUserData;

        /**
         * Adds one child per role name in the order roles() yields them, passing the role name as
         * the key.
         */
        public UserRoleDataProvider(ExtendedDocumentUserInformation userData) {
            super(ROOT_ROLE_NODE_NAME, false);
            mUserData = userData;
            for (Iterator<String> roles = mUserData.roles(); roles.hasNext(); ) {
                String role = roles.next();
                addSubProvider(role, new RoleNodeDataProvider(role));
            }
        }

        public String getValue() {
            return getName();
        }

        /**
         * Checks the phrase against this user's roles only, with the same equal-or-dotted-prefix
         * rule as the global roles node.
         */
        public boolean isKeywordValid(final String phrase) {
            return RolesDataProvider.isValidRoleName(new RolesDataProvider.RoleFullNamesList() {
                public String getRoleFullName(int index) {
                    return mUserData.role(index);
                }

                public int getRoleCount() {
                    return mUserData.roleCount();
                }
            }, phrase);
        }
    }

    /**
     * Node whose value is its own name; each of a user's roles gets one.
     */
    public static class RoleNodeDataProvider extends ComplexDataProvider {
        protected RoleNodeDataProvider(String name) {
            super(name, false);
        }

        public String getValue() {
            return getName();
        }
    }

    static class ReportsToDataProviderFactory implements DataProviderFactory {
        private static final String REPORTS_TO = "ReportsTo"; //$NON-NLS-1$

        private final ExtendedDocumentUserInformation mInstance;
        private final DocumentUserInformationProvider mUserProvider;

        public ReportsToDataProviderFactory(ExtendedDocumentUserInformation instance,
                                            DocumentUserInformationProvider userProvider) {
            mInstance = instance;
            mUserProvider = userProvider;
        }

        public String getName() {
            return REPORTS_TO;
        }

        /**
         * Looks the manager up by login id only when that id is non-empty. If none is found, a
         * dummy user ends the chain with an empty leaf. Any other user gets a dummy built from
         * empty strings, so its ReportsTo node still exists; when that dummy in turn finds no
         * manager, the chain ends one level down.
         */
        public DataProvider createDataProvider() {
            ExtendedDocumentUserInformation reportsTo = null;
            String reportsToLoginId = mInstance.reportsToLoginId();
            if (!StringUtilities.isEmpty(reportsToLoginId)) {
                reportsTo = mUserProvider.getByLoginId(reportsToLoginId);
            }
            if (reportsTo == null) {
                if (mInstance instanceof DummyUserInformation) {
                    return new SimpleDataProvider(REPORTS_TO) {
                        public String getValue() {
                            return ""; //$NON-NLS-1$
                        }
                    };
                }
                reportsTo = new DummyUserInformation("", "", "");
            }
            return new UserDataProvider(REPORTS_TO, reportsTo, mUserProvider);
        }
    }
}
