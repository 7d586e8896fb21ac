/*
 * Holds one test user's profile data, such as names, contact details, absence and validity dates,
 * language, manager, roles and attributes, and exposes it as ExtendedDocumentUserInformation. JAXB
 * binds it to XML: scalar values become attributes through the annotated setters, dates pass
 * through a locale-dependent date-only adapter, and roles and attributes become repeated child
 * elements. The reader fills an instance through the public setters plus the package-private clear
 * and add methods. Callers get read-only iterators, index access or array copies.
 */
package de.dorrevia.mtext.workbench.testuser.cache;

import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.model.PrincipalAttributesImpl;
import de.dorrevia.mtext.util.localization.UserLanguage;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

@XmlRootElement
public class TestUserInformation implements ExtendedDocumentUserInformation {

	/**
	 * Converts dates to and from text with the default-locale medium date format, so any time of
	 * day is dropped when writing and comes back as midnight when reading.
	 */
	private static class DateValueAdapter extends XmlAdapter<String, Date> {

		@Override
		public Date unmarshal(String v) throws Exception {
			// Text that does not match the current default locale's format makes parse throw
			// ParseException, so a file written under another locale may not load.
			return DateFormat.getDateInstance().parse(v);
		}

		@Override
		public String marshal(Date v) throws Exception {
			return v == null ? "" : DateFormat.getDateInstance().format(v);
		}
	}

	private Date mAbsentFrom;

	private String mAbsentReason;

	private Date mAbsentTo;

	/**
	 * Serialized as one repeated Attr element per entry; the field itself is bound, not a getter.
	 */
	@XmlElement(name = "Attr")
	private ArrayList<Attribute> mAttributes = new ArrayList<Attribute>();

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

	/**
	 * Serialized as one repeated Role element per role name.
	 */
	@XmlElement(name = "Role")
	private ArrayList<String> mRoles = new ArrayList<String>();

	private String mRoom;

	private String mTelephone;

	private String mUserClass;

	private String mReportsToLoginId;

	private String mReportsToGUID;

	/**
	 * Marked transient for JAXB, so this field is not mapped to XML.
	 */
	@XmlTransient
	private String mDepartmentFullName;

	/**
	 * Primitive flag, so it reads false until setValidAlways is called.
	 */
	private boolean mIsValidAlways;

	private Date mValidFrom;

	private Date mValidTo;

	private String mTitle;

	public String getReportsToGUID() {
		return mReportsToGUID;
	}

	@XmlAttribute
	public void setReportsToGUID(String reportsToGUID) {
		mReportsToGUID = reportsToGUID;
	}

	public String getReportsToLoginId() {
		return mReportsToLoginId;
	}

	@XmlAttribute
	public void setReportsToLoginId(String reportsToLoginId) {
		mReportsToLoginId = reportsToLoginId;
	}

	/**
	 * Empties only the role and attribute lists; all scalar fields keep their values. The reader
	 * calls it before re-adding both lists, so reloading into a cached instance does not duplicate
	 * entries.
	 */
	void clear() {
		mAttributes.clear();
		mRoles.clear();
	}

	void addAttribute(Attribute value) {
		mAttributes.add(value);
	}

	void addRole(String value) {
		mRoles.add(value);
	}

	/**
	 * Throws IndexOutOfBoundsException unless index lies between 0 and attributeCount() minus one.
	 */
	public Attribute attribute(int index) {
		return mAttributes.get(index);
	}

	public int attributeCount() {
		return mAttributes.size();
	}

	@Override
	public Iterator<Attribute> attributes() {
		// Iterates a read-only view, so remove throws UnsupportedOperationException; the view
		// wraps the live list, so adding attributes during iteration makes the iterator throw
		// ConcurrentModificationException.
		return Collections.unmodifiableList(mAttributes).iterator();
	}

	public ListIterator<Attribute> listAttributes() {
		return Collections.unmodifiableList(mAttributes).listIterator();
	}

	public Date getAbsentFrom() {
		return mAbsentFrom;
	}

	public String getAbsentReason() {
		return mAbsentReason;
	}

	public Date getAbsentTo() {
		return mAbsentTo;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getFax() {
		return mFax;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getGuid() {
		return mGuid;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getLoginId() {
		return mLoginId;
	}

	/**
	 * Same value as getLoginId; login name and login id are not stored separately.
	 */
	public String getLoginName() {
		return mLoginId;
	}

	public String getPosition() {
		return mPosition;
	}

	public String getPositionNr() {
		return mPositionNr;
	}

	public String getPresentationName() {
		return mPresentationName;
	}

	public PrincipalAttributes getPrincipalAttributes() {
		// Builds a new object on every call with both constructor flags true; none of the user's
		// fields affect it.
		return new PrincipalAttributesImpl(true, true);
	}

	public String getRoom() {
		return mRoom;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public String getUserClass() {
		return mUserClass;
	}

	public String role(int index) {
		return mRoles.get(index);
	}

	public int roleCount() {
		return mRoles.size();
	}

	/**
	 * Exact, case-sensitive match against the stored full role names as added by the reader.
	 */
	public boolean hasRole(String name) {
		return mRoles.contains(name);
	}

	@Override
	public Iterator<String> roles() {
		return Collections.unmodifiableList(mRoles).iterator();
	}

	public String[] getUserRoles() {
		// Returns a fresh array copy, so changing it does not alter the stored roles.
		return mRoles.toArray(new String[mRoles.size()]);
	}

	@XmlJavaTypeAdapter(DateValueAdapter.class)
	@XmlAttribute
	public void setAbsentFrom(Date absentFrom) {
		mAbsentFrom = absentFrom;
	}

	@XmlAttribute
	public void setAbsentReason(String absentReason) {
		mAbsentReason = absentReason;
	}

	@XmlJavaTypeAdapter(DateValueAdapter.class)
	@XmlAttribute
	public void setAbsentTo(Date absentTo) {
		mAbsentTo = absentTo;
	}

	@XmlAttribute
	public void setEmail(String email) {
		mEmail = email;
	}

	@XmlAttribute
	public void setFax(String fax) {
		mFax = fax;
	}

	@XmlAttribute
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	@XmlAttribute
	public void setGuid(String guid) {
		mGuid = guid;
	}

	/**
	 * Normalizes to a short name: a value recognized as a short name is kept, one recognized only
	 * as a display name is replaced by its short name, and an unrecognized, null or empty value is
	 * stored as given.
	 */
	@XmlAttribute
	public void setLanguage(String language) {
		if (language != null && language.length() > 0) {
			int id = UserLanguage.getLanguageShortNameId(language);
			if (id == -1) {
				// Not a short name: accept a display name and convert it to the short name
				id = UserLanguage.getLanguageDisplayNameId(language);
				if (id > -1)
					language = UserLanguage.getLanguageShortName(id);
			}
		}
		mLanguage = language;
	}

	@XmlAttribute
	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	@XmlAttribute
	public void setLocation(String location) {
		mLocation = location;
	}

	@XmlAttribute
	public void setLoginId(String loginId) {
		mLoginId = loginId;
	}

	@XmlAttribute
	public void setPosition(String position) {
		mPosition = position;
	}

	@XmlAttribute
	public void setPositionNr(String positionNr) {
		mPositionNr = positionNr;
	}

	@XmlAttribute
	public void setPresentationName(String presentationName) {
		mPresentationName = presentationName;
	}

	@XmlAttribute
	public void setRoom(String room) {
		mRoom = room;
	}

	@XmlAttribute
	public void setTelephone(String telephone) {
		mTelephone = telephone;
	}

	@XmlAttribute
	public void setUserClass(String userClass) {
		mUserClass = userClass;
	}

	@Override
	public String toString() {
		// Leaves out the reports-to, validity and department fields.
		return "TestUserInformation [mAbsentFrom=" + mAbsentFrom + ", mAbsentReason=" + mAbsentReason + ", mAbsentTo=" + mAbsentTo
				+ ", mEmail=" + mEmail + ", mFax=" + mFax + ", mFirstName=" + mFirstName + ", mGuid=" + mGuid + ", mLanguage=" + mLanguage
				+ ", mLastName=" + mLastName + ", mTitle=" + mTitle + ", mLocation=" + mLocation + ", mLoginId=" + mLoginId + ", mPosition="
				+ mPosition + ", mPositionNr=" + mPositionNr + ", mPresentationName=" + mPresentationName + ", mRoom=" + mRoom + ", mTelephone="
				+ mTelephone + ", mUserClass=" + mUserClass + ", mAttributes=" + mAttributes + ", mRoles=" + mRoles + "]";
	}

	public boolean verifyPassword(String password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String reportsToLoginId() {
		return getReportsToLoginId();
	}

	/**
	 * Returns the value set by setDepartmentFullName; the reader never sets it, so it stays null
	 * unless another caller does.
	 */
	public String getDepartmentName() {

		return mDepartmentFullName;
	}

	public void setDepartmentFullName(String mDepartmentFullName) {
		this.mDepartmentFullName = mDepartmentFullName;
	}

	public boolean getValidAlways() {

		return mIsValidAlways;
	}

	public Date getValidFrom() {

		return mValidFrom;
	}

	public Date getValidTo() {

		return mValidTo;
	}

	/**
	 * The Boolean is unboxed on assignment, so a null argument throws NullPointerException; the
	 * reader passes false in place of a missing value.
	 */
	@XmlAttribute
	public void setValidAlways(Boolean validAlways) {
		this.mIsValidAlways = validAlways;

	}

	@XmlAttribute
	@XmlJavaTypeAdapter(DateValueAdapter.class)
	public void setValidFrom(Date validFrom) {
		this.mValidFrom = validFrom;
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(DateValueAdapter.class)
	public void setValidTo(Date validTo) {
		this.mValidTo = validTo;
	}

	@XmlAttribute
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
}
