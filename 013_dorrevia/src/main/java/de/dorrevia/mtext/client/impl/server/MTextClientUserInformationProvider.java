/*
 * Hands out user views keyed by login id or GUID, plus user and role lists for documents. Each
 * MTextClientUserInformation holds only its id and kind; on a getter call, getResult looks the
 * user up in the shared UserCaches and otherwise runs a TaskGetUserInfoData through the client,
 * then stores the result. For the current user, several getters answer from the client's own
 * session data instead of the fetched record. User list access indexes the property list returned
 * by getUserLoginIds, and each role lookup first loads every role from getAllRoles into the cache,
 * then queries the cache.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AttributeNotFoundException;
import de.dorrevia.mtext.api.MTextUser;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskGetUserInfoData;
import de.dorrevia.mtext.clientserver.TaskResultGetUserInfo;
import de.dorrevia.mtext.clientserver.TaskResultGetUserProps;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.model.PrincipalAttributesImpl;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * The provider that is used to supply information about users etc.
 *
 */
public class MTextClientUserInformationProvider implements DocumentUserInformationProvider
{
    /**
     * Client connection: runs server tasks and supplies the login name, GUID, language, principal
     * and the user and role lists.
     */
    private final MTextImpl mTextClientImpl;

    /**
     * Shared cache of fetched users and roles; getResult also uses it as the lock around fetching.
     */
    private final UserCaches mUserCaches;

    /**
     * Gets the specified user information by login id.
     */
    public ExtendedDocumentUserInformation getByLoginId(String loginId)
    {
        // Nothing is fetched here, so an unknown login id is not detected until the first getter
        // that calls getResult.
        return new MTextClientUserInformation(loginId, false);
    }

    /**
     * Gets the specified user information by GUID.
     */
    public ExtendedDocumentUserInformation getByGUID(String guid)
    {
        return new MTextClientUserInformation(guid, true);
    }

    /**
     * Gets the current user information.
     */
    public ExtendedDocumentUserInformation getCurrent()
    {
        // Built from the login name, so isCurrent on this view is decided by a case-insensitive
        // login comparison.
        return new MTextClientUserInformation(mTextClientImpl.getLoginName(), false);
    }


    /**
     * The class that represents user information on the client.
     *
     */
    public class MTextClientUserInformation implements ExtendedDocumentUserInformation, MTextUser
    {
        /**
         * Holds a login id when mGuid is false and a GUID when it is true; the same pair is the
         * cache key.
         */
        private final String mId;

        private final boolean mGuid;

        MTextClientUserInformation(String id, boolean guid)
        {
            mId = id;
            mGuid = guid;
        }

        @Override
        /**
         * Gets the absent from date that is set for this user.
         */
        public Date getAbsentFrom()
        {
            return getResult().getUser().getAbsentFrom();
        }

        /**
         * Double-checked lookup: the first findUser runs without the lock for the common hit. The
         * second, under the mUserCaches lock, makes a thread that waited behind another fetch of
         * the same user reuse that result rather than send a second task.
         */
        private TaskResultGetUserInfo getResult()
        {
            TaskResultGetUserInfo result = mUserCaches.findUser(mId, mGuid);
            if (result == null)
            {
                synchronized (mUserCaches)
                {
                    result = mUserCaches.findUser(mId, mGuid);
                    if (result == null)
                    {
                        TaskGetUserInfoData task = new TaskGetUserInfoData();
                        task.setId(mId);
                        task.setGuid(mGuid);

                        // The cast expects this task type to yield a TaskResultGetUserInfo; if the
                        // task throws, nothing is added to the cache and the next call tries
                        // again.
                        result = (TaskResultGetUserInfo) mTextClientImpl.executeSingleTask(task);

                        mUserCaches.addUser(mId, mGuid, result);
                    }
                }
            }
            return result;
        }

        @Override
        public String getAbsentReason()
        {
            return getResult().getUser().getAbsentReason();
        }

        @Override
        /**
         * Gets the absent to date that is set for this user.
         */
        public Date getAbsentTo()
        {
            return getResult().getUser().getAbsentTo();
        }

        @Override
        /**
         * {@inheritDoc}
         */
        public String getEmail()
        {
            return getResult().getUser().getEmail();
        }

        @Override
        /**
         * {@inheritDoc}
         */
        public String getFax()
        {
            return getResult().getUser().getFax();
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getFirstName()
        {
            return getResult().getUser().getFirstName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGuid()
        {
            return getResult().getUser().getGuid();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLanguage()
        {
            // The current user's language comes from the session principal, not the stored record;
            // getLanguageInt always reads the record.
            return isCurrent() ? mTextClientImpl.getPrincipalLanguage() :
                getLanguageInt();
        }

        /**
         * {@inheritDoc}
         */
        public String getLanguageInt()
        {
            return getResult().getUser().getLanguage();
        }

        /**
         * {@inheritDoc}
         */
        public Locale getLocale()
        {
            // Goes through getLanguage, so the current user's locale follows the session language.
            return UserLanguage.getLanguageLocale(getLanguage());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLastName()
        {
            return getResult().getUser().getLastName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLocation()
        {
            return getResult().getUser().getLocation();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLoginId()
        {
            // The current user's login name comes from the client without a fetch; for anyone else
            // it is read from the fetched record, whether the view was keyed by GUID or by login
            // id.
            if (mGuid)
            {
                return isCurrent() ? mTextClientImpl.getLoginName() : getResult().getUser().getLoginId();
            }
            else
            {
                return isCurrent() ? mTextClientImpl.getLoginName() : getResult().getUser().getLoginId();
            }
        }

        /**
         * Checks if this is the current user.
         */
        private boolean isCurrent()
        {
            // A GUID must match exactly. A login id matches case-insensitively, for example
            // "Admin" against session login "admin" is true, and a null id always counts as the
            // current user.
            if (mGuid)
            {
                return Objects.equals(mTextClientImpl.getGUID(), mId);
            }
            else
            {
                if (mId == null || mId.equalsIgnoreCase(mTextClientImpl.getLoginName()))
                {
                    return true;
                }
                return false;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getPosition()
        {
            return getResult().getUser().getPosition();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getPositionNr()
        {
            return getResult().getUser().getPositionNr();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getPresentationName()
        {
            // The current user's presentation name comes from the session principal;
            // getPresentationNameFromResult always reads the record.
            return isCurrent() ? mTextClientImpl.getPrincipal().getName() :
                getResult().getUser().getPresentationName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getRoom()
        {
            return getResult().getUser().getRoom();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTelephone()
        {
            return getResult().getUser().getTelephone();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUserClass()
        {
            return getResult().getUser().getUserClass();
        }

        /**
         * {@inheritDoc}
         */
        public String getLoginName()
        {
            return getLoginId();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getDepartmentName()
        {
            return getResult().getUser().getDepartmentName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PrincipalAttributes getPrincipalAttributes()
        {
            // Only the current user gets the favourites flags from the client's init result; every
            // other user gets both flags false here. getUserPrincipalAttributes reads the stored
            // record instead.
            if (isCurrent())
            {
                TaskResultInit result = mTextClientImpl.getInitResult();
                return new PrincipalAttributesImpl(result.getUseFavourites(), result.getModifyFavourites());
            }
            return new PrincipalAttributesImpl(false, false);
        }

        /**
         * Gets the principal attributes of this user.
         *
         * @see #getPrincipalAttributes()
         */
        public PrincipalAttributes getUserPrincipalAttributes()
        {
            return getResult().getUser().getPrincipalAttributes();
        }

        /**
         * Verifies a password for the represented user.
         *
         * @param password the password to check
         *
         * @return true if the passed password is the 'right' password
         *          for the represented principal, false otherwise
         */
        public boolean verifyPassword(String password)
        {
            // checking only works for the current user
            if (isCurrent())
            {
                // Only the session password can be checked, so any other user yields false without
                // contacting the client.
                return mTextClientImpl.verifyPassword(password);
            }
            return false;
        }

        @Override
        public Iterator<ExtendedDocumentUserInformation.Attribute> attributes()
        {
            return getResult().getUser().attributes();
        }

        @Override
        public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes()
        {
            return getResult().getUser().listAttributes();
        }

        @Override
        public ExtendedDocumentUserInformation.Attribute attribute(int index)
        {
            return getResult().getUser().attribute(index);
        }

        @Override
        public int attributeCount()
        {
            return getResult().getUser().attributeCount();
        }

        @Override
        public Iterator<String> roles()
        {
            return getResult().getUser().roles();
        }

        @Override
        public boolean hasRole(String qualifiedName)
        {
            return getResult().getUser().hasRole(qualifiedName);
        }

        /**
         * {@inheritDoc}
         */
        public ReadOnlyListIterator<Role> getRoles()
        {
            // Each role name of the user is resolved through the client; names it cannot resolve
            // are dropped, so this list can be shorter than roleCount.
            ArrayList<Role> result = new ArrayList<>();

            Iterator<String> roles = roles();
            while (roles.hasNext())
            {
                String roleName = roles.next();
                try
                {
                    result.add(mTextClientImpl.getRoleByName(roleName));
                }
                catch (RoleNotFoundException e)
                {
                    // unknown roles are skipped
                }
            }

            return new ReadOnlyListIteratorImpl<>(
                result.listIterator());
        }

        @Override
        public int roleCount()
        {
            return getResult().getUser().roleCount();
        }

        @Override
        public String role(int index)
        {
            return getResult().getUser().role(index);
        }

        @Override
        public String[] getUserRoles()
        {
            return getResult().getUser().getUserRoles();
        }

        @Override
        public String reportsToLoginId()
        {
            return getResult().getUser().reportsToLoginId();
        }

        public String getReportsToLoginId()
        {
            return reportsToLoginId();
        }

        @Override
        public String toString()
        {
            // Triggers a fetch for any user other than the current one.
            return "User: " + getLoginId();
        }

        /**
         * {@inheritDoc}
         */
        public ReadOnlyListIterator<de.dorrevia.mtext.api.Attribute> getAttributes()
        {
            return
                new ReadOnlyListIteratorImpl<>(
                    getResult().getUser().listAttributes());
        }

        /**
         * {@inheritDoc}
         */
        public Role getRoleByName(String qualifiedName)
            throws RoleNotFoundException
        {
            // A role that exists in the system but is not assigned to this user throws here,
            // before the client lookup is made.
            if (!hasRole(qualifiedName))
            {
                throw new RoleNotFoundException(qualifiedName);
            }

            return mTextClientImpl.getRoleByName(qualifiedName);
        }

        /**
         * {@inheritDoc}
         */
        public de.dorrevia.mtext.api.Attribute getAttributeByName(String qualifiedName)
            throws AttributeNotFoundException
        {
            // Answered by the fetched result itself rather than by its user record.
            return getResult().getAttributeByName(qualifiedName);
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasAttribute(String qualifiedName)
        {
            return getResult().hasAttribute(qualifiedName);
        }

        @Override
        /**
         * {@inheritDoc}
         */
        public boolean getValidAlways()
        {
            return getResult().getUser().getValidAlways();
        }

        @Override
        /**
         * {@inheritDoc}
         */
        public Date getValidFrom()
        {
            return getResult().getUser().getValidFrom();
        }

        @Override
        /**
         * {@inheritDoc}
         */
        public Date getValidTo()
        {
            return getResult().getUser().getValidTo();
        }

        @Override
        public String getTitle()
        {
            return getResult().getUser().getTitle();
        }


        @Override
        public int hashCode()
        {
            // Hashing and equality delegate to the fetched results, so both trigger a fetch (for
            // equals, on both views). Two views are equal exactly when their results are equal by
            // Objects.equals.
            return getResult().hashCode();
        }


        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;

            final MTextClientUserInformation other = (MTextClientUserInformation) obj;
            return Objects.equals(getResult(), other.getResult());
        }


        /**
         * Skips the current-user override that getPresentationName applies.
         */
        public String getPresentationNameFromResult()
        {
            return getResult().getUser().getPresentationName();
        }
    }


    ////////////////////////////////////////////////
    // List methods
    ////////////////////////////////////////////////

    public Integer getCount()
    {
        // No user list gives 0; getAllUsers is called a second time to read the count.
        return mTextClientImpl.getAllUsers() == null ? 0 : mTextClientImpl.getAllUsers().getCount();
    }

    public ExtendedDocumentUserInformation getByIndex(int id) throws IndexOutOfBoundsException
    {
        // A missing user list is reported as an out-of-range index, the same as a bad index.
        TaskResultGetUserProps users = mTextClientImpl.getUserLoginIds();
        if (users == null) throw new IndexOutOfBoundsException();
        return getByIndex(users, id);
    }

    /**
     * Gets the user from a list that is specified by an index.
     */
    private ExtendedDocumentUserInformation getByIndex(TaskResultGetUserProps users, int id)
    {
        // An entry without a LOGINID property is also treated as out of range. The returned view
        // is keyed by login id, never by GUID.
        UserProperties user = users.get(id);
        if (user != null)
        {
            String loginId = user.getProperty(UserProperty.LOGINID, null);
            if (loginId != null) return new MTextClientUserInformation(loginId, false);
        }
        throw new IndexOutOfBoundsException();
    }


    /**
     * {@inheritDoc}
     */
    public ReadOnlyListIterator<MTextUser> users()
    {
        TaskResultGetUserProps users = mTextClientImpl.getUserLoginIds();
        if (users == null)
        {
            // No user list yields an empty, read-only iterator instead of null.
            return new ReadOnlyListIteratorImpl<>(Collections.EMPTY_LIST.listIterator());
        }
        // The iterator keeps this list object, so later changes in the client's list are not seen
        // by it.
        return new Itr<>(users);
    }

    //////////////////////////////////////////////////////////
    // provider methods for roles                           //
    //////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public DocumentRoleInformation getRoleByName(String fullName, boolean exactName)
        throws RoleNotFoundException
    {
        readRoles();
        // fullName must not be null. It is lowercased before the lookup, and exactName is passed
        // through to the cache unchanged.
        return mUserCaches.findRole(fullName.toLowerCase(), exactName);
    }

    /**
     * Reads the initial roles.
     */
    private void readRoles()
    {
        // With no cache or no role map this does nothing.
        Map<String, Role> roles = mUserCaches != null ? mTextClientImpl.getAllRoles() : null;
        // Runs on every role lookup, so the cache is refilled from the current role map each time;
        // a null map leaves the cache as it is.
        if (roles != null)
        {
            mUserCaches.readRoles(roles.values());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Integer getRoleCount()
    {
        // Counted from the client's role map directly, not from the cache; a null map counts as 0.
        return mTextClientImpl.getAllRoles() == null ? 0 : mTextClientImpl.getAllRoles().size();
    }

    /**
     * {@inheritDoc}
     */
    public DocumentRoleInformation getRoleByIndex(int id)
        throws IndexOutOfBoundsException
    {
        // Fills the cache first so that the index refers to the roles just read.
        readRoles();
        return mUserCaches.getRoleByIndex(id);
    }

    ///////////////////////////////////////////////////////////////
    // Implementation classes                                    //
    ///////////////////////////////////////////////////////////////

    private class Itr<E extends MTextUser> implements ReadOnlyListIterator<E>
    {
        /**
         * Snapshot of user properties this iterator walks by index.
         */
        private final TaskResultGetUserProps mUsers;

        /**
         * Cursor between elements, as in ListIterator. After two calls to next it is 2, previous
         * then returns index 1 and leaves it at 1.
         */
        private int mIndex;

        public Itr(TaskResultGetUserProps users)
        {
            mUsers = users;
        }

        @Override
        public boolean hasNext()
        {
            // The bound is read from the list on each call, not fixed when the iterator is built.
            if (mIndex < mUsers.getCount())
            {
                return true;
            }
            return false;
        }

        @Override
        public E next()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            int cursor = mIndex;
            mIndex++;
            // Unchecked cast; the element is an MTextClientUserInformation, which implements
            // MTextUser.
            return (E) getByIndex(mUsers, cursor);
        }

        @Override
        public boolean hasPrevious()
        {
            if (mIndex > 0) return true;
            return false;
        }

        @Override
        public E previous()
        {
            if (!hasPrevious())
                throw new NoSuchElementException();

            mIndex--;
            // Decrements first, so the element returned is the one that next returned last.
            return (E) getByIndex(mUsers, mIndex);
        }

        @Override
        public int nextIndex()
        {
            return mIndex;
        }

        @Override
        public int previousIndex()
        {
            return mIndex - 1;
        }

        @Override
        public void remove()
        {
            // The iterator is read-only; remove, set and add all throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(E e)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(E e)
        {
            throw new UnsupportedOperationException();
        }
    }


    ///////////////////////////////////////////////////////////////
    // Construction                                              //
    ///////////////////////////////////////////////////////////////

    public MTextClientUserInformationProvider(MTextImpl textClientImpl, UserCaches userCaches)
    {
        // Both references are stored as given and never reassigned; the views and the iterator use
        // them.
        mTextClientImpl = textClientImpl;
        mUserCaches = userCaches;
    }
}
