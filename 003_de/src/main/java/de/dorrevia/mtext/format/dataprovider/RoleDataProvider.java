/*
 * Exposes one role as a data node whose value is the role's full name, with sub-nodes from the
 * inherited property factories, an attribute factory and a "User" node. The "User" factory keeps
 * the role and the shared user-information provider. Each time it creates its node, it builds a
 * fresh subtree with one user node per member of the role.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.Iterator;

public class RoleDataProvider extends ObjectPropertiesDataProvider<DocumentRoleInformation> {
    private final DocumentUserInformationProvider mUserProvider;

    RoleDataProvider(String providerName, DocumentRoleInformation instance,
                     DocumentUserInformationProvider userProvider) {
        super(providerName, instance, DocumentRoleInformation.class);
        mUserProvider = userProvider;
        registerFactory(new RoleUserDataProviderFactory(getInstance(), mUserProvider));
    }

    public String getValue() {
        return mInstance.getFullName();
    }

    protected void registerSubProviderFactories() {
        super.registerSubProviderFactories();
        registerFactory(new AttributeDataProviderFactory(getInstance()));
    }

    public DocumentRoleInformation getRoleInformation() {
        return mInstance;
    }

    static class RoleUserDataProviderFactory implements DataProviderFactory {
        private static final String ROOT_USER_NODE_NAME = "User"; //$NON-NLS-1$

        private final DocumentRoleInformation mUserData;
        private final DocumentUserInformationProvider mUserProvider;

        public RoleUserDataProviderFactory(DocumentRoleInformation userData,
                                           DocumentUserInformationProvider userProvider) {
            mUserData = userData;
            mUserProvider = userProvider;
        }

        public String getName() {
            return ROOT_USER_NODE_NAME;
        }

        /**
         * Builds a new root named "User" on every call, whose value is its own name, and adds one
         * child per user the role lists; an empty user list leaves the root without children.
         */
        public DataProvider createDataProvider() {
            ComplexDataProvider result = new ComplexDataProvider(ROOT_USER_NODE_NAME, false) {
                public String getValue() {
                    return getName();
                }
            };
            Iterator<ExtendedDocumentUserInformation> users = mUserData.listUsers();
            while (users.hasNext()) {
                addUserNode(result, users.next());
            }
            return result;
        }

        /**
         * Keys each user by the data-model form of its login id. A login id that converts to
         * "User" is skipped because the root already carries that name, and a later user mapping
         * to an existing key leaves the first child in place. Returns the root in the skip case,
         * otherwise the child.
         */
        private ComplexDataProvider addUserNode(ComplexDataProvider root, ExtendedDocumentUserInformation user) {
            String name = DataModelNodeNameMatcher.toDataModelNodeName(user.getLoginId());
            if (ROOT_USER_NODE_NAME.equals(name) && ROOT_USER_NODE_NAME.equals(root.getName())) {
                // root node already created at the beginning
                return root;
            }
            UserDataProvider child = (UserDataProvider) root.getSubProvider(name);
            if (child == null) {
                child = new UserDataProvider(name, user, mUserProvider);
                root.addSubProvider(name, child);
            }
            return child;
        }
    }
}
