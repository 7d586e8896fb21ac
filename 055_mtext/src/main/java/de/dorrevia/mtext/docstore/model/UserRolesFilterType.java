package de.dorrevia.mtext.docstore.model;

/**
 * Types for the filter variants to reduce the query rows through the check
 * if a user has rights to. Each instance of this enumeration has the according
 * property name as additionally information.     
 *
 */
public enum UserRolesFilterType {
    
    /**
     * The string is the metadata property name that UserRolesListFilter filters on. Changing it
     * changes which property the role check reads.
     */
    RESOURCE ("Metadata.ResourceRoles"),
    TEMPLATE ("Metadata.TemplateRoles"),
    MODEL    ("Metadata.ModelRoles");
   
    // **************************************************************** //
    //                     Attributes
    // **************************************************************** //
    
    /**
     * The property name
     */
    private String mPropertyName;
    
    // **************************************************************** //
    //                     Constructors
    // **************************************************************** //
   
    /**
     * Creates an instance of this class with the passed property name.
     * 
     * @param propertyName property name of this instance
     */
    private UserRolesFilterType(String propertyName)
    {
        // The field is not final but is assigned only here, so each constant's name is fixed.
        mPropertyName = propertyName;
    }
   
    // **************************************************************** //
    //                     Getter/Setter
    // **************************************************************** //
    
    /**
     * Returns the property name
     * 
     * @return property name
     */
    public String getPropertyName()
    {
        return mPropertyName;
    }
}
