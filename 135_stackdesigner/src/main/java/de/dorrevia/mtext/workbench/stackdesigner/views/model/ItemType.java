package de.dorrevia.mtext.workbench.stackdesigner.views.model;

/**
 * 
 * Indicates which type of a element is displayed here.
 * 
 *
 */
public enum ItemType {

    /**
     * One constant for each kind of element a table cell can show.
     */
    TEXT, 
    
    EXTENSION, 
    
    RESOURCE, 
    
    RUNTIME_PARAMETER, 
    
    USER_DATA,
    
    CONTAINER, 
    
    PERSIST;
}
