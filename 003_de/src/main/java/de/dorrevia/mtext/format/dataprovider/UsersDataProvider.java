/*
 * Presents every user of a user-information provider as a list-like "users" node, building a user
 * node keyed by login id for each index on demand. Count, indexed access and iteration read the
 * provider each time. Lookup by name always hands out a named-user factory.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class UsersDataProvider extends ComplexDataProvider {
    private final DocumentUserInformationProvider mUserProvider;

    private static final String USERS = "users"; //$NON-NLS-1$

    /**
     * Re-reads count() on each step and creates nodes through get, as the roles node does.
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

    UsersDataProvider(DocumentUserInformationProvider userProvider) {
        super(USERS, true);
        mUserProvider = userProvider;
    }

    protected void registerSubProviderFactories() {
        super.registerSubProviderFactories();
    }

    public String getValue() {
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns 0 when there is no user provider.
     */
    public int count() {
        return mUserProvider == null ? 0 : mUserProvider.getCount().intValue();
    }

    /**
     * Throws IndexOutOfBoundsException when the provider has no user for the index; otherwise
     * returns a new node named by the login id.
     */
    public DataProvider get(int index) throws IndexOutOfBoundsException {
        ExtendedDocumentUserInformation byId = mUserProvider.getByIndex(index);
        if (byId == null) {
            throw new IndexOutOfBoundsException();
        }
        return new UserDataProvider(byId.getLoginId(), byId, mUserProvider);
    }

    /**
     * Returns 1 if the name is a known login id, otherwise 0.
     */
    public int count(String name) {
        return mUserProvider == null ? 0 : mUserProvider.getByLoginId(name) != null ? 1 : 0;
    }

    public Iterator<DataProvider> iterator() {
        return new Itr();
    }

    /**
     * Returns a factory for any name, without checking here that such a user exists.
     */
    @Override
    protected DataProviderFactory findFactory(String name) {
        return new NamedUserDataProviderFactory(mUserProvider, name);
    }

    public static class Factory implements DataProviderFactory {
        private final DocumentUserInformationProvider mUserProvider;

        Factory(DocumentUserInformationProvider userProvider) {
            mUserProvider = userProvider;
        }

        public DataProvider createDataProvider() {
            return new UsersDataProvider(mUserProvider);
        }

        public String getName() {
            return USERS;
        }
    }
}
