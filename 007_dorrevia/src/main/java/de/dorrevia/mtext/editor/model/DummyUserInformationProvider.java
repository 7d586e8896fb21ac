package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;

/**
 * Dummy user information provider that always returns a user and a role with dummy values for all attributes.
 * The current user is returned by {@link #getCurrent()}; other users returned by {@link #getByLoginId(String)}
 * and {@link #getByGUID(String)} are dummy users.
 */
public class DummyUserInformationProvider implements DocumentUserInformationProvider
{
    private final ExtendedDocumentUserInformation mCurrent;
    
    public DummyUserInformationProvider()
    {
        this(new DummyUserInformation());
    }
    
    public DummyUserInformationProvider(ExtendedDocumentUserInformation current)
    {
        mCurrent = current;
    }
    
    /**
     * Returns the current user if its login id is specified; otherwise returns a dummy user.
     */
    @Override
    public ExtendedDocumentUserInformation getByLoginId(final String loginId)
    {
        // The match is case-sensitive, and a null loginId throws NullPointerException. Any other
        // id yields a new dummy user with a lower-cased login name.
        if (loginId.equals(mCurrent.getLoginId()))
        {
            return mCurrent;
        }
        else
        {
            return new DummyUserInformation(loginId.toLowerCase(), null, null);
        }
    }
    
    @Override
    public ExtendedDocumentUserInformation getByGUID(final String guid)
    {
        if (guid.equals(mCurrent.getGuid()))
        {
            return mCurrent;
        }
        else
        {
            // The login name is lower-cased, but getGuid returns the GUID exactly as passed.
            return new DummyUserInformation(guid.toLowerCase(), null, null) {
                @Override
                public String getGuid()
                {
                    return guid;
                }
            };
        }
    }

    /**
     * Returns the current user.
     */
    @Override
    public ExtendedDocumentUserInformation getCurrent()
    {
        return mCurrent;
    }

    /**
     * Returns 1.
     */
    @Override
    public Integer getCount()
    {
        // Must agree with getByIndex, which accepts only index 0.
        return 1;
    }

    /**
     * Returns the current user for id 0. For all other indices a {@link IndexOutOfBoundsException} is thrown. 
     */
    @Override
    public ExtendedDocumentUserInformation getByIndex(int id)
    {
        if (id == 0)
        {
            return mCurrent;
        }
        else
        {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public DocumentRoleInformation getRoleByName(String fullName, boolean exact)
    {
        // The name and the exact flag are ignored; every call returns a new default role.
        return new DummyRoleInformation();
    }

    @Override
    public Integer getRoleCount()
    {
        return 1;
    }

    @Override
    public DocumentRoleInformation getRoleByIndex(int id) throws IndexOutOfBoundsException
    {
        if (id > 0)
        {
            throw new IndexOutOfBoundsException();
        }
        
        return new DummyRoleInformation();
    }
}
