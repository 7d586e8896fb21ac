package de.dorrevia.mtext.format;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;

import java.util.Date;

/** 
 * Class for holding meta data for a document being processed with 
 * {@link DocumentProcessor}.
 */
public class DocumentMetadata implements Cloneable {
    
    private DocumentName mDocumentName;

    /**
     * Never null after construction, because the constructor substitutes an empty instance.
     */
    private MultiProperties mUserDefinedProperties;
    
    /**
     * Creation date and user stay null unless they are passed to the four-argument constructor.
     */
    private Date mCreateDate;
    
    private String mCreateUser;
    
    private Date mResourceTimestamp;
    
    private boolean mRegressionTest;

    /**
     * Null means no fixed date is used; regression mode defaults to false.
     */
    private Date mFixedDate;

    /**
     * Constructor.
     * 
     * @param documentName the rendered document's name
     */
    public DocumentMetadata(DocumentName documentName) {
        // Passing null properties results in an empty MultiProperties, not a null field.
        this(documentName, null);
    }

    /**
     * Constructor.
     * 
     * @param documentName the rendered document's name
     * @param userDefinedProperties user defined meta data properties
     */
    public DocumentMetadata(DocumentName documentName, MultiProperties userDefinedProperties) {
        this(documentName, userDefinedProperties, null, null);
    }
    
    /**
     * Constructor.
     * 
     * @param documentName the rendered document's name
     * @param userDefinedProperties user defined meta data properties
     * @param createDate the date/time the document has been created
     * @param createUser the name of the user having created the document
     */
    public DocumentMetadata(DocumentName documentName, MultiProperties userDefinedProperties, 
            Date createDate, String createUser) {
        mDocumentName = documentName;
        // Substituting an empty instance keeps getUserDefinedProperties non-null.
        mUserDefinedProperties = userDefinedProperties == null ? new MultiProperties() : userDefinedProperties;
        mCreateDate = createDate;
        mCreateUser = createUser;
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        try {
            // super.clone copies fields by reference, so the clone shares the DocumentName and the
            // Date objects with the original.
            DocumentMetadata result = (DocumentMetadata) super.clone();
            // The constructor guarantees a non-null value, so the properties are always cloned and
            // edits to the copy do not reach the original.
            if (mUserDefinedProperties != null) {
                result.mUserDefinedProperties = (MultiProperties) mUserDefinedProperties.clone();
            }
            return result;
        }
        catch (CloneNotSupportedException ex) {
            // Since this class implements Cloneable, this branch is not expected. If it is
            // reached, the same instance is returned instead of a copy.
            return this;
        }
    }
    
    /**
     * Returns the rendering document's name.
     * @return the rendering documents name
     */
    public DocumentName getDocumentName() {
        return mDocumentName;
    }
    
    /**
     * Returns the properties holding user defined meta data.
     * @return the properties, never null, but may be empty
     */
    public MultiProperties getUserDefinedProperties() {
        // This returns the held object itself, so changes made by a caller modify this metadata.
        return mUserDefinedProperties;
    }
    
    /**
     * Returns the date/time the document has been created.
     * @return the date/time or null if not set
     */
    public Date getCreateDate() {
        return mCreateDate;
    }
    
    /**
     * Returns the name of the user having created the document.
     * @return the user's name, null if not set
     */
    public String getCreateUser() {
        return mCreateUser;
    }
    
    /**
     * Returns the most up-to-date timestamp of all resources involved in rendering document being processed.
     * @return the resource timestamp
     */
    public Date getResourceTimestamp() {
        return mResourceTimestamp;
    }
    
    /**
     * Sets the most up-to-date timestamp of all resources involved in rendering document being processed.
     * @param resourceTimestamp the resource timestamp
     */
    public void setResourceTimestamp(Date resourceTimestamp) {
        mResourceTimestamp = resourceTimestamp;
    }

    /**
     * Checks whether we are running in regression test mode.
     * 
     * In that mode it can be guaranteed, that created PDF/XML files are stable between test runs.
     * 
     * @return true if the output file has been generated for regression test, false if the PDF 
     * has been generated with up-to-date creation time and time zone etc.
     */
    public boolean isRegressionTest() {
        return mRegressionTest;
    }

    /**
     * Sets whether we are running in regression test mode.
     * 
     * In that mode it can be guaranteed, that created PDF/XML files are stable between test runs.
     * 
     * @param regressionTest true if the output file is to be generated for regression test, false if the PDF 
     * has to be generated with up-to-date creation time and time zone etc.
     */
    public void setRegressionTest(boolean regressionTest) {
        mRegressionTest = regressionTest;
    }

    /**
     * Gets a fixed date for the rendering process to ensure so called gmm files that are 
     * stable for performance tests.
     * @return the fixed date or null if no fixed date is used.
     */
    public Date getFixedDate() {
        return mFixedDate;
    }

    /**
     * Sets a fixed date for the rendering process to ensure so called gmm files that are 
     * stable for performance tests.
     * @param fixedDate the fixed date to be used, null if no fixed date should be used
     */
    public void setFixedDate(Date fixedDate) {
        mFixedDate = fixedDate;
    }
}
