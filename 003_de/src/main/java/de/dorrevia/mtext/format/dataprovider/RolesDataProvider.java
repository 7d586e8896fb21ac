/*
 * Presents the roles known to a user-information provider as a list-like "roles" node, creating a
 * role node on demand for each index instead of storing them. Counting, indexed access and
 * iteration read the provider each time, so the node follows its current roles. Name lookups ask
 * the provider by name and turn a missing role into no sub-node. The static name check is shared
 * with the per-user role node, so both accept the same keyword forms.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RolesDataProvider extends ComplexDataProvider implements KeywordValidator, ExactNameAwareDataProvider {
    private final DocumentUserInformationProvider mUserProvider;

    private static final String ROLES = "roles"; //$NON-NLS-1$

    /**
     * Lets isValidRoleName run over any role source through a count and indexed full names; a null
     * full name is skipped.
     */
    public interface RoleFullNamesList {
        public int getRoleCount();

        public String getRoleFullName(int index);
    }

    /**
     * Reads count() before each step, so iteration ends at whatever the provider reports then;
     * each next() creates a new role node through get.
     */
    private class Itr implements Iterator<DataProvider> {
        // Index of element to be returned by subsequent call to next.
        private int mCurrent;

        public Itr() {
        }

        public boolean hasNext() {
            if (mCurrent < count()) {
                return true;
            } else {
                return false;
            }
        }

        public DataProvider next() {
            if (mCurrent < count()) {
                DataProvider result = get(mCurrent);
                mCurrent++;
                return result;
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    RolesDataProvider(DocumentUserInformationProvider userProvider) {
        super(ROLES, true);
        mUserProvider = userProvider;
    }

    public String getValue() {
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns 0 when there is no user provider; otherwise unboxes the provider's Integer count.
     */
    public int count() {
        return mUserProvider == null ? 0 : mUserProvider.getRoleCount().intValue();
    }

    /**
     * Wraps the role at the index in a new node named by its full name, so two calls give distinct
     * objects for the same role.
     */
    public DataProvider get(int index) throws IndexOutOfBoundsException {
        DocumentRoleInformation byId = mUserProvider.getRoleByIndex(index);
        return new RoleDataProvider(byId.getFullName(), byId, mUserProvider);
    }

    /**
     * Returns 1 when the non-exact lookup finds the role, and 0 when it finds none, throws
     * RoleNotFoundException or there is no provider.
     */
    public int count(String name) {
        try {
            return mUserProvider == null ? 0 : mUserProvider.getRoleByName(name, false) != null ? 1 : 0;
        } catch (RoleNotFoundException e) {
            return 0;
        }
    }

    public Iterator<DataProvider> iterator() {
        return new Itr();
    }

    /**
     * Uses non-exact lookup; a found role yields a factory for that name, a missing role yields
     * null.
     */
    @Override
    protected DataProviderFactory findFactory(String name) {
        try {
            DocumentRoleInformation roleByName = mUserProvider.getRoleByName(name, false);
            return roleByName == null ? null : new RolesDataProviderFactory(mUserProvider, name, false);
        } catch (RoleNotFoundException e) {
            return null;
        }
    }

    /**
     * Same as the one-argument form, but passes the exact flag to both the lookup and the factory.
     */
    protected DataProviderFactory findFactory(String name, boolean exact) {
        try {
            DocumentRoleInformation roleByName = mUserProvider.getRoleByName(name, exact);
            return roleByName == null ? null : new RolesDataProviderFactory(mUserProvider, name, exact);
        } catch (RoleNotFoundException e) {
            return null;
        }
    }

    public static class Factory implements DataProviderFactory {
        private final DocumentUserInformationProvider mUserProvider;

        Factory(DocumentUserInformationProvider userProvider) {
            mUserProvider = userProvider;
        }

        public DataProvider createDataProvider() {
            return new RolesDataProvider(mUserProvider);
        }

        public String getName() {
            return ROLES;
        }
    }


    public boolean isKeywordValid(final String key) {
        return isValidRoleName(new RoleFullNamesList() {
            public String getRoleFullName(int index) {
                DocumentRoleInformation role = mUserProvider.getRoleByIndex(index);
                if (role != null) {
                    return role.getFullName();
                }
                return null;
            }

            public int getRoleCount() {
                return mUserProvider.getRoleCount();
            }
        }, key);
    }

    /**
     * Accepts the key if some role's converted, lowercased name equals it ignoring case, or starts
     * with the lowercased key followed directly by a dot. With a converted name a.b, key A.B
     * passes the first test, key a passes the second, and key b passes neither; with zero roles
     * the result is false.
     */
    public static boolean isValidRoleName(RolesDataProvider.RoleFullNamesList roleList, String key) {
        String name;
        String roleName;
        Integer roleCount = roleList.getRoleCount();
        for (int i = 0; i < roleCount; i++) {
            roleName = roleList.getRoleFullName(i);
            if (roleName != null) {
                name = DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot(roleName).toLowerCase();
                if (name.equalsIgnoreCase(key) || name.startsWith(key.toLowerCase()) && name.charAt(key.length()) == '.') {
                    return true;
                }
            }
        }
        return false;
    }
}
