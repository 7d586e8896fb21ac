/*
 * Answers user and role questions for document generation by handing out lightweight user handles
 * that fetch their data only when an accessor is called. Each handle holds an id that is either a
 * login id or a GUID and looks its record up in the shared UserCaches. On a cache miss it runs a
 * server task and adds the result to the cache. Questions about the logged-in user are partly
 * answered by the client itself. Users are listed by index over the client's user-property result,
 * and roles are loaded into the cache before each role lookup.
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
 * User/Role information provider for the Document Generation API. 
 */
public class MTextClientUserInformationProvider implements DocumentUserInformationProvider
{
    private final MTextImpl mTextClientImpl;
    /**
     * Shared cache of fetched user records and roles; it is also the lock used while a missing
     * user record is being filled.
     */
    private final UserCaches mUserCaches;

    /**
     * Creates a new MTextClientUserInformationProvider. 
     * @param textClientImpl The MTextClient instance.
     */
    public MTextClientUserInformationProvider(MTextImpl textClientImpl, UserCaches userCaches)
    {
        mTextClientImpl = textClientImpl;
        mUserCaches = userCaches;
    }

    public MTextClientUserInformation getByLoginId(String loginId)
    {
        // No server call happens here, and a null login id makes the handle count as the current
        // user (see isCurrent).
        return new MTextClientUserInformation(loginId, false);
    }

    public MTextClientUserInformation getByGUID(String guid)
    {
        return new MTextClientUserInformation(guid, true);
    }

    public MTextClientUserInformation getCurrent()
    {
        // Keys the handle by the client's login name rather than its GUID, so isCurrent matches it
        // by login name.
        return new MTextClientUserInformation(mTextClientImpl.getLoginName(), false);
    }

    
    /**
     * Handle for one user identified by mId, read as a GUID when mGuid is true and as a login id
     * otherwise. Most accessors go through getResult, so the first one called may cost a server
     * round trip, while later ones are served from the cache.
     */
    public class MTextClientUserInformation implements ExtendedDocumentUserInformation, MTextUser
    {
        private final String mId;
        private final boolean mGuid;


        MTextClientUserInformation(String id, boolean guid)
        {
            mId = id;
            mGuid = guid;
        }

        public Date getAbsentFrom()
        {
            return getResult().getUser().getAbsentFrom();
        }
        
        /**
         * Double-checked lookup: the first cache read takes no lock, and the second read inside
         * the lock on mUserCaches stops two threads that both miss from running the server task
         * for the same user. Example: two threads ask getEmail for an uncached login and both
         * miss. One enters the lock, fetches the record and adds it; the other then finds it on
         * its second read.
         */
        private TaskResultGetUserInfo getResult()
        {
            TaskResultGetUserInfo result = mUserCaches.findUser(mId, mGuid);
            if (result == null) {
                synchronized (mUserCaches) {
                    result = mUserCaches.findUser(mId, mGuid);
                    if (result == null) {
                        TaskGetUserInfoData task = new TaskGetUserInfoData();
                        task.setId(mId);
                        task.setGuid(mGuid);
                        result = (TaskResultGetUserInfo) mTextClientImpl.executeSingleTask(task);
                        mUserCaches.addUser(mId, mGuid, result);
                    }
                }
            }
            return result;
        }

        public String getAbsentReason()
        {
            return getResult().getUser().getAbsentReason();
        }

        public Date getAbsentTo()
        {
            return getResult().getUser().getAbsentTo();
        }

        public String getEmail()
        {
            return getResult().getUser().getEmail();
        }

        public String getFax()
        {
            return getResult().getUser().getFax();
        }

        public String getFirstName()
        {
            return getResult().getUser().getFirstName();
        }

        public String getGuid()
        {
            return getResult().getUser().getGuid();
        }

        public String getLanguage()
        {
            // For the current user, the client's principal language takes precedence over the
            // language stored on the server record.
            return isCurrent() ? mTextClientImpl.getPrincipalLanguage() : getLanguageInt();
        }

        public String getLanguageInt()
        {
            return getResult().getUser().getLanguage();
        }

        public Locale getLocale()
        {
            // Goes through getLanguage, so the current user's locale follows the principal
            // language.
            return UserLanguage.getLanguageLocale(getLanguage());
        }

        public String getLastName()
        {
            return getResult().getUser().getLastName();
        }

        public String getLocation()
        {
            return getResult().getUser().getLocation();
        }

        public String getLoginId()
        {
            // The current user's login id comes from the client without a fetch. For other users
            // it is read from the fetched record, whether the handle holds a GUID or a login id.
            if (mGuid) {
                return isCurrent() ? mTextClientImpl.getLoginName() : getResult().getUser().getLoginId();
            }
            else {
                return isCurrent() ? mTextClientImpl.getLoginName() : getResult().getUser().getLoginId();
            }
        }

        private boolean isCurrent()
        {
            // In GUID mode the comparison is exact and null-safe via Objects.equals. In login mode
            // a null id counts as current; otherwise case is ignored, so "Alice" matches a client
            // login of "alice".
            if (mGuid) {
                return Objects.equals(mTextClientImpl.getGUID(), mId);
            } else {
                return mId == null || mId.equalsIgnoreCase(mTextClientImpl.getLoginName());
            }
        }

        public String getPosition()
        {
            return getResult().getUser().getPosition();
        }

        public String getPositionNr()
        {
            return getResult().getUser().getPositionNr();
        }

        public String getPresentationName()
        {
            // The current user's name comes from the client's principal;
            // getPresentationNameFromResult reads the server record instead.
            return isCurrent() ? mTextClientImpl.getPrincipal().getName() : getResult().getUser().getPresentationName();
        }

        public String getRoom()
        {
            return getResult().getUser().getRoom();
        }

        public String getTelephone()
        {
            return getResult().getUser().getTelephone();
        }

        public String getUserClass()
        {
            return getResult().getUser().getUserClass();
        }

        public String getLoginName()
        {
            return getLoginId();
        }

        public String getDepartmentName()
        {
            return getResult().getUser().getDepartmentName();
        }
        
        public PrincipalAttributes getPrincipalAttributes()
        {
            // Favourite rights are known only for the current user and come from the client's init
            // result. Any other user gets both flags false here, while getUserPrincipalAttributes
            // reads them from the server record.
            if (isCurrent()) {
                TaskResultInit result = mTextClientImpl.getInitResult();
                return new PrincipalAttributesImpl(result.getUseFavourites(), result.getModifyFavourites());
            } else {
                return new PrincipalAttributesImpl(false,false);
            }
        }
        
        public PrincipalAttributes getUserPrincipalAttributes()
        {
            return getResult().getUser().getPrincipalAttributes();
        }
        
        public boolean verifyPassword(String password)
        {
            // Only the current user's password can be checked, through the client. For anyone else
            // the answer is false without a server call.
            if (this.isCurrent()) {
                return mTextClientImpl.verifyPassword(password);
            }
            else {
                return false;
            }
        }

        public Iterator<ExtendedDocumentUserInformation.Attribute> attributes()
        {
            return getResult().getUser().attributes();
        }

        public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes()
        {
            return getResult().getUser().listAttributes();
        }

        public ExtendedDocumentUserInformation.Attribute attribute(int n)
        {
            return getResult().getUser().attribute(n);
        }

        public int attributeCount()
        {
            return getResult().getUser().attributeCount();
        }

        public Iterator<String> roles()
        {
            return getResult().getUser().roles();
        }

        public boolean hasRole(String qualifiedName)
        {
            return getResult().getUser().hasRole(qualifiedName);
        }

        public ReadOnlyListIterator<Role> getRoles()
    	{
    		// Resolves each role name from the record through the client. Names the client cannot
    		// resolve are dropped, so this list can hold fewer entries than roleCount reports.
    		ArrayList<Role> result = new ArrayList<>();
    		Iterator<String> roles = roles();
    		while (roles.hasNext()) {
    			String roleName = roles.next();
    			try {
					result.add(mTextClientImpl.getRoleByName(roleName));
				} catch (RoleNotFoundException e) {
					// ignore
				}
    		}
            return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(result.listIterator());
    	}
        
        public int roleCount()
        {
            return getResult().getUser().roleCount();
        }

        public String role(int n)
        {
            return getResult().getUser().role(n);
        }

        public String[] getUserRoles()
        {
            return getResult().getUser().getUserRoles();
        }

        public String reportsToLoginId()
        {
            return getResult().getUser().reportsToLoginId();
        }

        public String getReportsToLoginId()
        {
            return reportsToLoginId();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return "User"+ ": " + getLoginId();
        }

		public ReadOnlyListIterator<de.dorrevia.mtext.api.Attribute> getAttributes() {
			return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(getResult().getUser().listAttributes());
		}

		public Role getRoleByName(String qualifiedName) throws RoleNotFoundException {
			// Membership is checked against this user's own role names first, so a role that
			// exists but is not assigned to this user also throws RoleNotFoundException.
			if (!hasRole(qualifiedName)) {
				throw new RoleNotFoundException(qualifiedName);
			}
			return mTextClientImpl.getRoleByName(qualifiedName);
		}

		public de.dorrevia.mtext.api.Attribute getAttributeByName(String qualifiedName) throws AttributeNotFoundException {
			return getResult().getAttributeByName(qualifiedName);
		}
		
		public boolean hasAttribute(String qualifiedName) {
			return getResult().hasAttribute(qualifiedName);
		}
        
		@Override
		public boolean getValidAlways() {
			return getResult().getUser().getValidAlways();
		}
		
		@Override
		public Date getValidFrom() {
			return getResult().getUser().getValidFrom();
		}
		
		@Override
		public Date getValidTo() {
			return getResult().getUser().getValidTo();
		}
		
		@Override
		public String getTitle() {
			return getResult().getUser().getTitle();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Hash and equality both rest on the fetched record, so they stay consistent with each
			// other, and either may trigger a server fetch.
			return getResult().hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison, so an instance of a subclass never equals this one.
			if (getClass() != obj.getClass())
				return false;
			MTextClientUserInformation other = (MTextClientUserInformation) obj;
			return Objects.equals(getResult(), other.getResult());
		}

		public String getPresentationNameFromResult() {
			return getResult().getUser().getPresentationName();
		}
    }

    public Integer getCount()
    {
        // Reports 0 when the client has no user list.
        return (mTextClientImpl.getAllUsers() == null) ? 0 : mTextClientImpl.getAllUsers().getCount();
    }

    public ExtendedDocumentUserInformation getByIndex(int id) throws IndexOutOfBoundsException
    {
    	TaskResultGetUserProps users = mTextClientImpl.getUserLoginIds();
        if (users == null) {
            // A missing user-property result is reported as an out-of-range index, the same way
            // the private overload reports a bad index.
            throw new IndexOutOfBoundsException();
        }
        return getByIndex(users, id);
    }

    private ExtendedDocumentUserInformation getByIndex(TaskResultGetUserProps users, int id)
    {
        // An entry that comes back null, or one without a LOGINID property, ends in
        // IndexOutOfBoundsException. Otherwise the handle is keyed by login id, and its record is
        // fetched lazily like any other.
        UserProperties user = users.get(id);
        if (user != null) {
            String loginId = user.getProperty(UserProperty.LOGINID, null);
            if (loginId != null) {
                return new MTextClientUserInformation(loginId, false);
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public ReadOnlyListIterator<MTextUser> users()
    {
		TaskResultGetUserProps users = mTextClientImpl.getUserLoginIds();
		// With no user-property result, an empty read-only iterator is returned; otherwise Itr
		// builds each handle only when it is reached.
		if (users == null) {
            return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(Collections.EMPTY_LIST.listIterator());
		}
		else {
	    	return new Itr<>(users);
		}
    }
    
    /**
     * Cursor-style iterator in which mIndex starts at 0 and sits between elements. next returns
     * the entry at mIndex and then advances; previous steps back first and then returns. Example:
     * after two next calls mIndex is 2, nextIndex is 2, previousIndex is 1, and previous returns
     * entry 1.
     */
    private class Itr<E extends MTextUser> implements ReadOnlyListIterator<E>
    {
    	private final TaskResultGetUserProps mUsers;
    	private int mIndex;
    	
    	public Itr(TaskResultGetUserProps users) 
    	{
    		mUsers = users;
		}
    	
    	public boolean hasNext() {
            // The count is read from the result on every call rather than stored.
            return mIndex < mUsers.getCount();
        }

        public E next() {
        	if (!hasNext()) {
                throw new NoSuchElementException();
        	}
        	int cursor = mIndex;
            mIndex++;
            return (E) getByIndex(mUsers, cursor);
        }
        
        public boolean hasPrevious() {
            return mIndex > 0;
        }

        public E previous() {
        	if (!hasPrevious()) {
                throw new NoSuchElementException();
        	}
            mIndex--;
            return (E) getByIndex(mUsers, mIndex);
        }
        
        public int nextIndex() {
            return mIndex;
        }

        public int previousIndex() {
            return mIndex - 1;
        }

        /**
         * The list is read-only, so remove, set and add all throw UnsupportedOperationException.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void set(E e) {
        	throw new UnsupportedOperationException();
        }

        public void add(E e) {
        	throw new UnsupportedOperationException();
        }


    }    // end Itr
    
	public DocumentRoleInformation getRoleByName(String fullName, boolean exactName) throws RoleNotFoundException {
        // Reloads the client's roles into the cache on every call, then looks the name up in lower
        // case. A null fullName throws NullPointerException from toLowerCase before the cache
        // lookup.
        readRoles();
		return mUserCaches.findRole(fullName.toLowerCase(), exactName);
	}

	private void readRoles()
	{
        // Hands all of the client's roles to the cache. Nothing is read when there is no cache
        // or no role map.
        Map<String, Role> roles = mUserCaches != null ? mTextClientImpl.getAllRoles() : null;
        if (roles != null) {
            mUserCaches.readRoles(roles.values());
        }
    }
	
	public Integer getRoleCount()
	{
		// Counts the client's role map directly, returning 0 when it is null, without going
		// through the cache.
		return mTextClientImpl.getAllRoles() == null ? 0 :  mTextClientImpl.getAllRoles().size();
	}

	public DocumentRoleInformation getRoleByIndex(int id) throws IndexOutOfBoundsException
	{
		// Like getRoleByName, refreshes the cache from the client's roles before reading by index.
		readRoles();
        return mUserCaches.getRoleByIndex(id);
	}
}
