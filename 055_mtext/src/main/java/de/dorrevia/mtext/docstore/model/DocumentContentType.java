package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;

/**
 * DocumentContentType defines all types of document content.
 * The content can be the document itself or other content data.
 */
public final class DocumentContentType {
    /**
     * the document content data type values
     */
    protected static final int CONTENT_TYPE_MTX = 1;
    protected static final int CONTENT_TYPE_MODELPREVIEW = 2;
    protected static final int CONTENT_TYPE_XMLINFO = 3;
    protected static final int CONTENT_TYPE_PRINTEDDOC = 4;
    protected static final int CONTENT_TYPE_FORMATTEREXTCONTEXT = 5;


    /**
     * Numeric code of the type. getContentType(getTypeValue()) returns the same constant for each
     * defined type, so the codes must stay unique.
     */
    protected int typeValue;
    protected String typeDescription;

    /**
     * the available document content data types
     */
    public final static DocumentContentType MTX = new DocumentContentType(CONTENT_TYPE_MTX, "MTX content");
    public final static DocumentContentType MODELPREVIEW = new DocumentContentType(CONTENT_TYPE_MODELPREVIEW, "MODELPREVIEW content");
    public final static DocumentContentType XMLINFO = new DocumentContentType(CONTENT_TYPE_XMLINFO, "XMLINFO content");
    public final static DocumentContentType PRINTEDDOC = new DocumentContentType(CONTENT_TYPE_PRINTEDDOC, "PRINTEDDOC content");
    public final static DocumentContentType FORMATTEREXTCONTEXT = new DocumentContentType(CONTENT_TYPE_FORMATTEREXTCONTEXT,
            "FORMATTEREXTCONTEXT content");

    /**
     *  private constructor
     */
    private DocumentContentType(int typeValue, String typeDescription) {
        // This constructor is private, so the constants above are the only instances and == is
        // enough to compare them.
        this.typeValue = typeValue;
        this.typeDescription = typeDescription;
    }


    /**
     * returns the value of the type
     *
     * @return the value of the type
     */
    public int getTypeValue() {
        return this.typeValue;
    }


    /**
     * returns the content data type representing the value
     *
     * @param typeValue value (1, 2, ...) of the content data type
     *
     * @return the corresponding content data type for a valid value
     * @throws InvalidArgumentException for an unknown value
     */
    public static DocumentContentType getContentType(int typeValue) throws InvalidArgumentException {
        DocumentContentType result = null;

        // Maps a stored code back to its constant. For example, 3 gives XMLINFO. Any value outside
        // 1 to 5 throws instead of returning null.
        switch (typeValue) {
            case CONTENT_TYPE_MTX:
                result =  MTX;
                break;
            case CONTENT_TYPE_MODELPREVIEW:
                result =  MODELPREVIEW;
                break;
            case CONTENT_TYPE_XMLINFO:
                result =  XMLINFO;
                break;
            case CONTENT_TYPE_PRINTEDDOC:
                result =  PRINTEDDOC;
                break;
            case CONTENT_TYPE_FORMATTEREXTCONTEXT:
                result =  FORMATTEREXTCONTEXT;
                break;
            default:
                throw new InvalidArgumentException(typeValue + " is not valid content type value.");
        }

        return result;
    }


    /**
     * returns a string representation of the DocumentContentType
     *
     * @return the string description
     */
    public String toString() {
        // Description only; getTypeValue() gives the code to store.
        return typeDescription;
    }
}
