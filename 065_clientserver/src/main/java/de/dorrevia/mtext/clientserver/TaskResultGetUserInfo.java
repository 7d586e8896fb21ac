/*
 * Transfers one user's profile as a task result. On the sending side a user object is set via
 * setUser. writeToStreamParser flattens it into a fixed sequence of dates, strings, booleans, and
 * count-prefixed attribute and role lists. readFromStreamParser rebuilds it as the private
 * ExtendedDocumentUserInformationImpl snapshot. On a locally built result, the first getUser runs
 * this write/read round trip once to swap the set user for such a snapshot. Attribute lookup by
 * name goes through a map that is built lazily from the user's attributes.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.AttributeNotFoundException;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.model.PrincipalAttributesImpl;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

public class TaskResultGetUserInfo extends TaskResult
{
    /**
     * Starts true and becomes false only at the end of a complete readFromStreamParser. It is
     * volatile so the unlocked check in getUser sees the value written under the lock.
     */
    private volatile boolean mNeedClone = true;
    private ExtendedDocumentUserInformation mUser;
    /**
     * Built at most once by loadAttributeMap, which assigns it only after the map is fully filled.
     */
    private volatile HashMap<String, de.dorrevia.mtext.api.Attribute> mAttributeMap;

    public TaskResultGetUserInfo(String sTaskId) {
        super(sTaskId);
    }

    /**
     * Does not reset mNeedClone. Once a read has completed, getUser returns whatever is set here
     * without another round trip.
     */
    public void setUser(ExtendedDocumentUserInformation user)
    {
        this.mUser = user;
    }


    /**
     * Uses double-checked locking so that only one thread performs the round trip. Results that
     * arrived through readFromStreamParser skip it, because the read already cleared the flag.
     */
    public ExtendedDocumentUserInformation getUser()
    {
        if (mNeedClone)
        {
            synchronized (this)
            {
                if (mNeedClone)
                {
                    // Round-trip through the stream to replace the user with a detached copy
                    ByteArrayInputOutputStream baos = new ByteArrayInputOutputStream();
                    StreamParser out = new StreamParser(baos);
                    try {
                        // Serializes the whole result, superclass fields included, so the read
                        // below reassigns those fields as well as mUser.
                        this.writeToStreamParser(out);
                        StreamParser in = new StreamParser(baos.toInputStream());
                        // Reading creates a new ExtendedDocumentUserInformationImpl, assigns it to
                        // mUser and clears mNeedClone.
                        this.readFromStreamParser(in);
                    } catch (StreamParserException e) {
                    }
                }
            }
        }
        return mUser;
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.readFromStreamParser(streamParser);

        // mUser is replaced with a new instance on every read. Earlier references returned by
        // getUser keep the old object.
        ExtendedDocumentUserInformationImpl user = new ExtendedDocumentUserInformationImpl();
        this.mUser = user;
        user.mAbsentFrom = (Date)streamParser.readObjectData();
        user.mAbsentReason = streamParser.readStringData();
        user.mAbsentTo = (Date)streamParser.readObjectData();
        user.mEmail = streamParser.readStringData();
        user.mFax = streamParser.readStringData();
        user.mFirstName = streamParser.readStringData();
        user.mGuid = streamParser.readStringData();
        user.mLanguage = streamParser.readStringData();
        user.mLastName = streamParser.readStringData();
        user.mLocation = streamParser.readStringData();
        user.mLoginId = streamParser.readStringData();
        user.mPosition = streamParser.readStringData();
        user.mPositionNr = streamParser.readStringData();
        user.mPresentationName = streamParser.readStringData();
        user.mRoom = streamParser.readStringData();
        user.mTelephone = streamParser.readStringData();
        user.mUserClass = streamParser.readStringData();
        user.mReportsToLoginId = streamParser.readStringData();
        user.mDepartmentFullName = streamParser.readStringData();
        user.mIsValidAlways = streamParser.readBooleanData();
        user.mValidFrom = (Date)streamParser.readObjectData();
        user.mValidTo = (Date)streamParser.readObjectData();
        user.mTitle = streamParser.readStringData();
        
        // Attributes arrive as a count followed by name/value pairs. For example, a count of 2
        // means four reads: name, value, name, value.
        int cnt = streamParser.readIntData();
        for (int i = 0; i < cnt; i++)
        {
            // Java evaluates constructor arguments left to right, so the name string is read
            // before the value object, matching the write order.
            user.addAttribute(
                    new ExtendedDocumentUserInformation.Attribute(streamParser.readStringData(), streamParser.readObjectData()));
        }
        // The role list uses the same count-prefixed layout, with one string per role.
        cnt = streamParser.readIntData();
        for (int i = 0; i < cnt; i++)
        {
        	user.addRole(streamParser.readStringData());
        }
        // The two favourites flags come last. They are written from the user's PrincipalAttributes
        // and stored here as plain booleans.
        user.mUseFavourites = streamParser.readBooleanData();
        user.mModifyFavourites = streamParser.readBooleanData();
        
        // Cleared only after every field has been read, so a read that throws partway leaves the
        // flag as it was.
        mNeedClone = false;
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.writeToStreamParser(streamParser);
        // mUser must be set before writing, since every getter is called on it directly.
        streamParser.writeObjectData(this.mUser.getAbsentFrom());
        streamParser.writeStringData(this.mUser.getAbsentReason());
        streamParser.writeObjectData(this.mUser.getAbsentTo());
        streamParser.writeStringData(this.mUser.getEmail());
        streamParser.writeStringData(this.mUser.getFax());
        streamParser.writeStringData(this.mUser.getFirstName());
        streamParser.writeStringData(this.mUser.getGuid());
        streamParser.writeStringData(this.mUser.getLanguage());
        streamParser.writeStringData(this.mUser.getLastName());
        streamParser.writeStringData(this.mUser.getLocation());
        streamParser.writeStringData(this.mUser.getLoginId());
        streamParser.writeStringData(this.mUser.getPosition());
        streamParser.writeStringData(this.mUser.getPositionNr());
        streamParser.writeStringData(this.mUser.getPresentationName());
        streamParser.writeStringData(this.mUser.getRoom());
        streamParser.writeStringData(this.mUser.getTelephone());
        streamParser.writeStringData(this.mUser.getUserClass());
        streamParser.writeStringData(this.mUser.reportsToLoginId());
        streamParser.writeStringData(this.mUser.getDepartmentName());
        streamParser.writeBooleanData(this.mUser.getValidAlways());
        streamParser.writeObjectData(this.mUser.getValidFrom());
        streamParser.writeObjectData(this.mUser.getValidTo());
        streamParser.writeStringData(this.mUser.getTitle());

        // The count is written before the entries so the reader knows how many name/value pairs to
        // consume.
        int cnt = this.mUser.attributeCount();
        streamParser.writeIntData(cnt);
        for (int i = 0; i< cnt; i++)
        {
            ExtendedDocumentUserInformation.Attribute attribute = this.mUser.attribute(i);
            streamParser.writeStringData(attribute.getFullName());
            streamParser.writeObjectData(attribute.getValue());
        }
        cnt = this.mUser.roleCount();
        streamParser.writeIntData(cnt);
        
        for (int i = 0; i< cnt; i++)
        {
            streamParser.writeStringData(this.mUser.role(i));
        }
        // Only the two favourites permissions of the principal attributes are written; nothing
        // else from that object is sent.
        PrincipalAttributes principalAttributes = mUser.getPrincipalAttributes();
        streamParser.writeBooleanData(principalAttributes.isUseFavouritesAllowed());
        streamParser.writeBooleanData(principalAttributes.isModifyFavouritesAllowed());
    }

    @Override
    public int getStreamParseableId()
    {
        return 3047;
    }


    /**
     * Snapshot filled field by field by readFromStreamParser. The attribute and role lists grow
     * only through the package-private add methods used during reading.
     */
    private static class ExtendedDocumentUserInformationImpl implements ExtendedDocumentUserInformation {
        private Date mAbsentFrom;
        private String mAbsentReason;
        private Date mAbsentTo;
        private String mEmail;
        private String mFax;
        private String mFirstName;
        private String mGuid;
        private String mLanguage;
        private String mLastName;
        private String mLocation;
        private String mLoginId;
        private String mPosition;
        private String mPositionNr;
        private String mPresentationName;
        private String mRoom;
        private String mTelephone;
        private String mUserClass;
        private ArrayList<Attribute> mAttributes = new ArrayList<>();
        private ArrayList<String> mRoles = new ArrayList<>();
        private String mReportsToLoginId;
        private String mDepartmentFullName;
        private boolean mIsValidAlways;
        private Date mValidFrom;
        private Date mValidTo;
        private String mTitle;
        private boolean mUseFavourites;
        private boolean mModifyFavourites;

        @Override
        public Date getAbsentFrom() {
            return mAbsentFrom;
        }

        @Override
        public String getAbsentReason() {
            return mAbsentReason;
        }

        @Override
        public Date getAbsentTo() {
            return mAbsentTo;
        }

        @Override
        public String getEmail() {
            return mEmail;
        }

        @Override
        public String getFax() {
            return mFax;
        }

        @Override
        public String getFirstName() {
            return mFirstName;
        }

        @Override
        public String getGuid() {
            return mGuid;
        }

        @Override
        public String getLanguage() {
            return mLanguage;
        }

        @Override
        public String getLastName() {
            return mLastName;
        }

        @Override
        public String getLocation() {
            return mLocation;
        }

        @Override
        public String getLoginId() {
            return mLoginId;
        }

        @Override
        public String getPosition() {
            return mPosition;
        }

        @Override
        public String getPositionNr() {
            return mPositionNr;
        }

        @Override
        public String getPresentationName() {
            return mPresentationName;
        }

        @Override
        public String getRoom() {
            return mRoom;
        }

        @Override
        public String getTelephone() {
            return mTelephone;
        }

        @Override
        public String getUserClass() {
            return mUserClass;
        }

        /**
         * Returns the same value as getLoginId.
         */
        public String getLoginName()
        {
            return mLoginId;
        }

        @Override
        public String getDepartmentName()
        {
            return mDepartmentFullName;
        }

        /**
         * Builds a new PrincipalAttributesImpl on each call from the two stored favourites flags.
         */
        @Override
        public PrincipalAttributes getPrincipalAttributes()
        {
            return new PrincipalAttributesImpl(mUseFavourites, mModifyFavourites);
        }

        /**
         * This snapshot holds no password data, so it throws on every call.
         */
        public boolean verifyPassword(String password)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Iterates over an unmodifiable view, so callers cannot remove attributes through the
         * iterator.
         */
        public Iterator<Attribute> attributes() {
            return Collections.unmodifiableList(this.mAttributes).iterator();
        }

        public ListIterator<Attribute> listAttributes() {
            return Collections.unmodifiableList(this.mAttributes).listIterator();
        }

        @Override
        public int attributeCount() {
            return this.mAttributes.size();
        }

        @Override
        public Attribute attribute(int index) {
            return this.mAttributes.get(index);
        }

        void addAttribute(Attribute attribute) {
            this.mAttributes.add(attribute);
        }

        public Iterator<String> roles() {
            return Collections.unmodifiableList(this.mRoles).iterator();
        }

        @Override
        public int roleCount() {
            return this.mRoles.size();
        }

        public boolean hasRole(String qualifiedName) {
            return this.mRoles.contains(qualifiedName);
        }

        @Override
        public String role(int index) {
            return this.mRoles.get(index);
        }

        void addRole(String rol) {
            this.mRoles.add(rol);
        }

        /**
         * Copies the roles into a new array, so changes to the array do not reach mRoles.
         */
        public String[] getUserRoles() {
            return this.mRoles.toArray(new String[this.mRoles.size()]);
        }

        @Override
        public String reportsToLoginId() {
            return this.mReportsToLoginId;
        }

        @Override
        public boolean getValidAlways() {
            return mIsValidAlways;
        }

        @Override
        public Date getValidFrom() {
            return mValidFrom;
        }

        @Override
        public Date getValidTo() {
            return mValidTo;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Builds the map once, under the same double-checked pattern as getUser. It reads mUser
     * directly rather than via getUser, so it does not trigger the round trip. The map reflects
     * the attributes of whatever user mUser held at the first call and is not rebuilt later.
     */
    private void loadAttributeMap() {
        if (mAttributeMap == null)
        {
            synchronized (this)
            {
                if (mAttributeMap == null)
                {
                    HashMap<String, de.dorrevia.mtext.api.Attribute> map = new HashMap<>();
                    ExtendedDocumentUserInformation.Attribute attr;
                    int cnt = mUser.attributeCount();
                    for (int i = 0; i < cnt; i++) {
                        attr = mUser.attribute(i);
                        ((HashMap) map).put(attr.getFullName(), attr);
                    }
                    mAttributeMap = map;
                }
            }
        }
    }

    /**
     * Throws AttributeNotFoundException when the full name is not a key in the map. Otherwise it
     * returns the stored attribute.
     */
    public de.dorrevia.mtext.api.Attribute getAttributeByName(String qualifiedName) throws AttributeNotFoundException {
        loadAttributeMap();
        if (!this.mAttributeMap.containsKey(qualifiedName))
            throw new AttributeNotFoundException(qualifiedName);

        return this.mAttributeMap.get(qualifiedName);
    }

    /**
     * Lets callers test for an attribute without catching the exception that getAttributeByName
     * would throw.
     */
    public boolean hasAttribute(String qualifiedName) {
        loadAttributeMap();
        return this.mAttributeMap.containsKey(qualifiedName);
    }

}
