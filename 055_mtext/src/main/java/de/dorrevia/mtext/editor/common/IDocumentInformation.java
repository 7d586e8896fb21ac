package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Bean class that represents document information
 * @dependencies none
 */
public interface IDocumentInformation
{

    // ------------------------------------ public interface

    /**
     * Number of information fields.
     */
    public final static int FIELDS_COUNT = 2;

    /** 
     * Returns the document name
     * @return document name
     */
    DocumentName getName();
    
    /**
     * Returns the name of the document project or null if not in a project.
     * @return documents project name
     */
    FolderName getProject();
    
    /**
     * Returns the description of the document.
     * @return description
     */
    String getDocumentDescription();
        
    /**
     * Returns the creation date
     * @return creation timestamp
     */
    Timestamp getCreationTimestamp();
    
    /**
     * Returns the principal who created the document or null if unknown.
     * @return creation principal
     */
    Principal getCreationPrincipal();
    
    /**
     * Returns the date when the document was last printed
     * @return last printed timestamp
     */
    Timestamp getLastPrintedTimestamp();
    
    /**
     * Returns tha principal who last printed the document, or null if unknown.
     * @return last printed principal
     */
    Principal getLastPrintedPrincipal();
    
    /**
     * Returns the date when the document was last modified.
     * @return last modified timestamp
     */
    Timestamp getLastModifiedTimestamp();
    
    /**
     * Returns the principal who last modified the document, or null if unknown.
     * @return last modified principal
     */
    Principal getLastModifiedPrincipal();
    
    /**
     * Return the user defined properties as {@link Properties}.
     * @return user defined properties or null
     * @throws MTextCommonException if user-defined properties cannot be evaluated
     */
    Properties getUserDefinedProperties() throws MTextCommonException;
    
    /**
     * Returns the document name
     *
     * @return  name
     */
    String getDocumentName();                  
    
    /**
     * Returns the qualified document name. The qualified document name is
     * the equivalent of the fully qualified Java class name.
     *
     * @return qualified document name or null if unknown
     */
    String getQualifiedDocumentName();                  

    /**
     * Returns the folder (e.g. the parent) that the document belongs to.
     * @return folder
     * @throws de.dorrevia.mtext.editor.common.MTextCommonException if document folder cannot be determined
     */
    IDocumentList getFolder() 
    	throws MTextCommonException;
    
    /**
     * Returns the date when the document was locked.
     * @return locked timestamp or null
     */
    Timestamp getLockedDate();        

    /**
     * Returns the locking state (locking enabled/disabled).
     * @return locking state
     */
    int getLockState();                  
 
    /**
     * Returns the locking session.
     *
     * @return locking session
     */
    String getLockedBySession();                           

    /**
     * Returns the user who locked the document.
     *
     * @return locking user
     */
    Principal getLockedByUser();                           

    /**
     * Returns whether or not the document is versioning
     * @return versioning state (true/false)
     */
    boolean isVersioning();                     

    /**
     * Returns the versions of the document.
     * @return document versions
     */
    DocumentVersion[] getDocumentVersions();
    
    /**
     * Reloads the document information.
     * @throws MTextCommonException if reloading the document information fails.
     */
    void reload() 
        throws MTextCommonException;                  

    /**
     * Returns the central in and out channel (CIO) records for the document
     * @return printoutinfo array
     */
    PrintoutInfo[] getPrintoutInfo();
    
    /**
     * Returns the document type (deposited, librarydoc,...)
     * @return document type
     */
    DocumentType getDocumentType();
    
    /**
     * Return the system metadata for the key or null if undefined.
     * @param key metadata key
     * @return metadata or null
     */
    Object getSystemMetadata(String key);

}
