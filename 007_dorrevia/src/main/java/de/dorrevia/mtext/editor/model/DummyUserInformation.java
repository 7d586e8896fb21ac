package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.localization.UserLanguage;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Dummy user information implementation that returns empty values for most attributes. The GUID is always
 * {@value #DUMMY_USER_GUID} and the only role is "everyone".<p/>
 * 
 * The default constructor uses the system login name as the login name. If no presentation name
 * is specified (<code>null</code>), the login name
 * is used.
 */
public class DummyUserInformation implements ExtendedDocumentUserInformation
{
    /**
     * Every dummy user shares this GUID unless a subclass overrides getGuid.
     */
    public static final String DUMMY_USER_GUID = "0000-00000-000";
    
    private final String mLoginName;
    private final String mPresentationName;
    private final String mPassword;

    private static final String ROLE = "everyone";

    public DummyUserInformation()
    {
        // System.getProperty returns null if user.name is unset, which leaves both names null.
        this(System.getProperty("user.name"), null, null);
    }
    
    /**
     * Creates an instance with a specified login name, presentation name and password.
     * @param loginName  the login name
     * @param password   the password
     * @param presentationName the name to present in the user interface
     */
    public DummyUserInformation(String loginName, String password, String presentationName)
    {
        mLoginName = loginName;
        // A null presentation name falls back to the login name.
        mPresentationName = presentationName == null ? loginName : presentationName;
        mPassword = password;
    }
    
    @Override
    public String getLoginName()
    {
        return mLoginName;
    }

    @Override
    public String getPresentationName()
    {
        return mPresentationName;
    }

    /**
     * Tests whether a password is the correct password of this user.
     * @param password the password to test
     * @return <code>true</code>, if the password is the correct password of this user and <code>false</code> otherwise
     */
    @Override
    public boolean verifyPassword(String password)
    {
        // A user without a password accepts any input, null included; otherwise a null argument
        // never matches.
        if (mPassword == null)
            return true;
        else
            return mPassword.equals(password);
    }

    /**
     * Returns the default attributes for a user.
     */
    @Override
    public PrincipalAttributes getPrincipalAttributes()
    {
        // A new instance is returned on each call.
        PrincipalAttributesImpl result = new PrincipalAttributesImpl(true, true);

        return result;
    }

    @Override
    public Date getAbsentFrom()
    {
        // Absence dates are null, while the text attributes are empty strings.
        return null;
    }

    @Override
    public String getAbsentReason()
    {
        return "";
    }

    @Override
    public Date getAbsentTo()
    {
        return null;
    }

    @Override
    public String getEmail()
    {
        return "";
    }

    @Override
    public String getFax()
    {
        return "";
    }

    @Override
    public String getFirstName()
    {
        return "";
    }

    @Override
    public String getGuid()
    {
        return DUMMY_USER_GUID;
    }

    @Override
    public String getLanguage()
    {
        // Read from the JVM default locale on every call, so changes to it take effect
        // immediately.
        Locale locale = Locale.getDefault();
        return UserLanguage.getLanguageShortName(locale);
    }

    @Override
    public String getLastName()
    {
        return "";
    }

    @Override
    public String getLocation()
    {
        return "";
    }

    @Override
    public String getLoginId()
    {
        // Login id and login name are the same value.
        return mLoginName;
    }

    @Override
    public String getPosition()
    {
        return "";
    }

    @Override
    public String getPositionNr()
    {
        return "";
    }

    @Override
    public String getRoom()
    {
        return "";
    }

    @Override
    public String getTelephone()
    {
        return "";
    }

    @Override
    public String getTitle()
    {
        // Returns null, unlike the other text getters, which return empty strings.
        return null;
    }

    @Override
    public String getUserClass()
    {
        return "";
    }

    @Override
    public Iterator<ExtendedDocumentUserInformation.Attribute> attributes()
    {
        return Collections.EMPTY_LIST.iterator();
    }

    @Override
    public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes()
    {
        return Collections.EMPTY_LIST.listIterator();
    }

    /**
     * Not supported; throws {@link IndexOutOfBoundsException}.
     */
    @Override
    public ExtendedDocumentUserInformation.Attribute attribute(int index)
    {
        // Every index is out of range because attributeCount() is 0.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int attributeCount()
    {
        return 0;
    }

    @Override
    public Iterator<String> roles()
    {
        // roles, roleCount, hasRole, role and getUserRoles must all report the single role
        // "everyone".
        return Collections.singletonList(DummyUserInformation.ROLE).iterator();
    }

    @Override
    public int roleCount()
    {
        return 1;
    }

    @Override
    public boolean hasRole(String qualifiedName)
    {
        return DummyUserInformation.ROLE.equals(qualifiedName);
    }

    @Override
    public String role(int index)
    {
        if (index == 0)
            return DummyUserInformation.ROLE;
        else
            throw new IndexOutOfBoundsException();
    }

    @Override
    public String[] getUserRoles()
    {
        // A new array is returned on each call, so callers may modify it.
        return new String[] { ROLE };
    }

    @Override
    public String reportsToLoginId()
    {
        return "";
    }

    @Override
    public String getDepartmentName()
    {
        return "";
    }

    @Override
    public boolean getValidAlways()
    {
        // Always valid, so the validity dates are null.
        return true;
    }

    @Override
    public Date getValidFrom()
    {
        return null;
    }

    @Override
    public Date getValidTo()
    {
        return null;
    }
}
