package de.dorrevia.muser.sso.user;

import java.util.Date;
import java.util.Locale;

/**
 * Mandatory fields are fixed by the constructor. Optional fields stay null until their setter
 * runs; the setters then store a non-null value, except setLanguage.
 */
public final class UserData
{
    public static final String EMPTY_STRING = "";
    /**
     * Zero-length, so one instance can be shared by every UserData without exposing mutable state.
     */
    public static final String[] EMPTY_ARRAY = new String[0];
    /**
     * Time value 0 is what setAbsentFrom and setAbsentTo store for null, so readers cannot tell
     * that apart from a real value of 0.
     */
    public static final Date EMPTY_DATE = new Date(0);

    // mandatory
    final String mLoginId;
    final String mLastName;
    final String mDisplayName;
    final String mDepartment;
    final String mCompany;
    
    // optional
    String mFirstName;
    String mLocation;
    String mEmail;
    String mTelephone;
    String mFax;
    String mRoom;
    String mTitle;
    String mPosition;
    String mPositionNumber;
    Locale mLanguage;
    String mReportsToLoginId;
    Date mAbsentFrom;
    Date mAbsentTo;
    String mAbsentReason;
    
    String[] mRoleNames;

    /**
     * Build an instance with minimum data. You should set all other fields.
     * 
     * @param loginId
     *            the login identifier
     * @param lastName
     *            the last name
     * @param displayName
     *            the display name
     * @param company
     *            the company name
     * @param department
     *            the department name
     */
    public UserData(String loginId, String lastName, String displayName,
            String company, String department)
    {
        mLoginId = loginId;
        mLastName = lastName;
        mDisplayName = displayName;
        mDepartment = department;
        mCompany = company;
    }

    /**
     * @return the firstName
     */
    public String getFirstName()
    {
        return mFirstName;
    }

    /**
     * @param firstNameParam the firstName to set
     */
    public void setFirstName(String firstNameParam)
    {
        // Null becomes the empty string, so once set, getFirstName never returns null; the other
        // String setters follow the same rule.
        mFirstName = (firstNameParam != null) ? firstNameParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the location
     */
    public String getLocation()
    {
        return mLocation;
    }

    /**
     * @param locationParam the location to set
     */
    public void setLocation(String locationParam)
    {
        mLocation = (locationParam != null) ? locationParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the email
     */
    public String getEmail()
    {
        return mEmail;
    }

    /**
     * @param emailParam the email to set
     */
    public void setEmail(String emailParam)
    {
        mEmail = (emailParam != null) ? emailParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the telephone
     */
    public String getTelephone()
    {
        return mTelephone;
    }

    /**
     * @param telephoneParam the telephone to set
     */
    public void setTelephone(String telephoneParam)
    {
        mTelephone = (telephoneParam != null) ? telephoneParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the fax
     */
    public String getFax()
    {
        return mFax;
    }

    /**
     * @param faxParam the fax to set
     */
    public void setFax(String faxParam)
    {
        mFax = (faxParam != null) ? faxParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the room
     */
    public String getRoom()
    {
        return mRoom;
    }

    /**
     * @param roomParam the room to set
     */
    public void setRoom(String roomParam)
    {
        mRoom = (roomParam != null) ? roomParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * @param titleParam the title to set
     */
    public void setTitle(String titleParam)
    {
        mTitle = (titleParam != null) ? titleParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the position
     */
    public String getPosition()
    {
        return mPosition;
    }

    /**
     * @param positionParam the position to set
     */
    public void setPosition(String positionParam)
    {
        mPosition = (positionParam != null) ? positionParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the position number
     */
    public String getPositionNumber()
    {
        return mPositionNumber;
    }

    /**
     * @param positionNumberParam the positionNumber to set
     */
    public void setPositionNumber(String positionNumberParam)
    {
        mPositionNumber = (positionNumberParam != null) ? positionNumberParam : UserData.EMPTY_STRING;;
    }

    /**
     * @return the language
     */
    public Locale getLanguage()
    {
        return mLanguage;
    }

    /**
     * @param languageParam the language to set
     */
    public void setLanguage(Locale languageParam)
    {
        // Unlike the other setters, null is stored as is, so getLanguage can still return null
        // after this call.
        mLanguage = languageParam;
    }

    /**
     * @return the reportsTo
     */
    public String getReportsToLoginId()
    {
        return mReportsToLoginId;
    }

    /**
     * @param reportsToLoginIdParam the reportsTo to set
     */
    public void setReportsToLoginId(String reportsToLoginIdParam)
    {
        mReportsToLoginId = (reportsToLoginIdParam != null) ? reportsToLoginIdParam : UserData.EMPTY_STRING;;
    }

    /**
     * @return the roleNames
     */
    public String[] getRoleNames()
    {
        // Returns the stored array itself, so changes the caller makes to its elements show in
        // this instance.
        return mRoleNames;
    }

    /**
     * @param roleNamesParam the roleNames to set
     */
    public void setRoleNames(String[] roleNamesParam)
    {
        // The array is kept by reference, not copied; null becomes the shared EMPTY_ARRAY.
        mRoleNames = (roleNamesParam != null) ? roleNamesParam : UserData.EMPTY_ARRAY;
    }

    /**
     * @return the absentFrom
     */
    public Date getAbsentFrom()
    {
        return mAbsentFrom;
    }

    /**
     * @param absentFromParam the absentFrom to set
     */
    public void setAbsentFrom(Date absentFromParam)
    {
        // The Date is kept by reference, so later changes to it by the caller change this absence
        // period.
        mAbsentFrom = (absentFromParam != null) ? absentFromParam : UserData.EMPTY_DATE;
    }

    /**
     * @return the absentTo
     */
    public Date getAbsentTo()
    {
        return mAbsentTo;
    }

    /**
     * @param absentToParam the absentTo to set
     */
    public void setAbsentTo(Date absentToParam)
    {
        mAbsentTo = (absentToParam != null) ? absentToParam : UserData.EMPTY_DATE;
    }

    /**
     * @return the absentReason
     */
    public String getAbsentReason()
    {
        return mAbsentReason;
    }

    /**
     * @param absentReasonParam the absentReason to set
     */
    public void setAbsentReason(String absentReasonParam)
    {
        mAbsentReason = (absentReasonParam != null) ? absentReasonParam : UserData.EMPTY_STRING;
    }

    /**
     * @return the loginId
     */
    public String getLoginId()
    {
        return mLoginId;
    }

    /**
     * @return the lastName
     */
    public String getLastName()
    {
        return mLastName;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * @return the department
     */
    public String getDepartment()
    {
        return mDepartment;
    }

    /**
     * @return the company
     */
    public String getCompany()
    {
        return mCompany;
    }

}
// EOF
