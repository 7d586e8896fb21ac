package de.dorrevia.mtext.api;

/**
 * User role data.
 *
 */
public interface Role {

   /**
    * Returns the name of the role.
    * @return name of role
    */
   public String getName();
   
   /**
    * Returns the full role name.
    * @return full role name
    */
   public String getFullName();
   
   /**
    * Returns an iterator to the MTextUser objects of users that assume
    * this role.
    * @return iterator to users
    */
   public ReadOnlyListIterator<MTextUser> getUserInformation();
   
   /**
    * Returns all attributes of this role.
    * @return iterator to attributes
    */
   public ReadOnlyListIterator<Attribute> getAttributes();
   
   /**
    * Returns the attribute with the specified name.
    * @param name attribute name
    * @return attribute Attribute object
    * @throws AttributeNotFoundException if an attribute named <code>name</code> cannot be found
    */
   public Attribute getAttributeByName(String name) throws AttributeNotFoundException;
   
   /**
    * Checks whether the specified attribute name is contained by the list of
    * attributes of this role.
    * @param name attribute name
    * @return true if there is an attribute with this name
    */
   public boolean hasAttribute(String name);
}
