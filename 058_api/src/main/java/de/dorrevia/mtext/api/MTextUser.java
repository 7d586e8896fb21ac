package de.dorrevia.mtext.api;

import java.util.Date;
import java.util.Locale;

/**
 * Read-only view of an M-Text user. Most getters may return null, as their docs say; getLoginId
 * does not say so. getRoles and getAttributes may also return null, so check before iterating.
 * getRoleByName and getAttributeByName declare RoleNotFoundException and
 * AttributeNotFoundException for unknown names; hasRole and hasAttribute answer the same question
 * without an exception. getValidAlways returns a primitive boolean, while getValidFrom and
 * getValidTo may be null, for example when the account is always valid.
 */
public interface MTextUser
{

	/**
	 * Gets the login ID of the user.
	 * @return the user's loginId
	 **/
	public String getLoginId();

	/**
	 * Gets the presentation name of the user.
	 * Might return null.
	 * @return the user's presentation name
	 **/
	public String getPresentationName();

	/**
	 * Gets the first name of the user.
	 * Might return null.
	 * @return the user's first name
	 **/
	public String getFirstName();

	/**
	 * Gets the last name of the user.
	 * Might return null.
	 * @return the user's last name
	 **/
	public String getLastName();

	/**
	 * Gets the location of the user.
	 * Might return null.
	 * @return the user's location
	 **/
	public String getLocation();

	/**
	 * Gets the room number of the user.
	 * Might return null.
	 * @return the user's room number
	 **/
	public String getRoom();

	/**
	 * Gets the phone number of the user.
	 * Might return null.
	 * @return the user's phone number
	 **/
	public String getTelephone();

	/**
	 * Gets the fax number of the user.
	 * Might return null.
	 * @return the user's fax number
	 **/
	public String getFax();

	/**
	 * Gets the e-mail adresse of the user.
	 * Might return null.
	 * @return the user's email
	 **/
	public String getEmail();

	/**
	 * Gets the locale for the user.
	 * Might return null.
	 * @return the user's locale
	 **/
	public Locale getLocale();

	/**
	 * Gets the date of the start of a user's absence.
	 * Might return null.
	 * @return the user's start of Absence
	 **/
	public Date getAbsentFrom();

	/**
	 * Gets the date of the end of a user's absence.
	 * Might return null.
	 * @return the user's end of Absence
	 **/
	public Date getAbsentTo();

	/**
	 * Gets the text message for a user's absence.
	 * Might return null.
	 * @return Reason for user's absence
	 **/
	public String getAbsentReason();

	/**
	 * Gets the position of the user in the company hierarchy
	 * Might return null.
	 * @return the user's position in organization
	 **/
	public String getPosition();

	/**
	 * Gets the position number of the user in the company hierarchy
	 * Might return null.
	 * @return the user's position nr in organization
	 **/
	public String getPositionNr();

	/**
	 * Gets the user's global unique id.
	 * Might return null.
	 * @return the user's global unique id in the organization
	 **/
	public String getGuid();

	/**
	 * Gets the user's managers login id
	 * Might return null.
	 * @return the managers login id
	 **/
	public String getReportsToLoginId();

	/**
	 * Gets the roles assigned to the user
	 * Might return null.
	 * @return the roles assigned to the user
	 **/
	public ReadOnlyListIterator<Role> getRoles();

	/**
	 * Gets the role specified by the name assigned to a user
	 * Might return null.
	 * @param name the role's name
	 * @return the role
	 **/
	public Role getRoleByName( String name )
		throws RoleNotFoundException;

	/**
	 * Checks whether the user has been assigned a specific role
	 * @param name the role's name
	 * @return true, if the user has been assigned the role otherwise false
	 **/
	public boolean hasRole( String name );

	/**
	 * Gets the attributes assigned to the user
	 * Might return null.
	 * @return the attributes assigned to the user
	 **/
	public ReadOnlyListIterator<Attribute> getAttributes();

	/**
	 * Gets the attribute specified by the name assigned to a user
	 * Might return null.
	 * @param name the attribute's name
	 * @return the attribute
	 **/
	public Attribute getAttributeByName( String name )
		throws AttributeNotFoundException;

	/**
	 * Checks whether the user has been assigned a specific attribute.
	 * @param name the attribute's name
	 * @return true, if the user has been assigned the attribute otherwise false
	 **/
	public boolean hasAttribute( String name );

	/**
	 * Gets the department the user is assigned to.
	 * Might return null.
	 * @return the user's department name
	 **/
	public String getDepartmentName();

	/**
	 * Checks whether the login ID is valid at all time.
	 * @return true if the login/account is always valid
	 */
	public boolean getValidAlways();

	/**
	 * Gets the date from which the login ID is valid.
	 * Might return null.
	 * @return the valid from date
	 **/
	public Date getValidFrom();

	/**
	 * Gets the date to which the login ID valid.
	 * Might return null
	 * @return the valid up to date
	 **/
	public Date getValidTo();

}
