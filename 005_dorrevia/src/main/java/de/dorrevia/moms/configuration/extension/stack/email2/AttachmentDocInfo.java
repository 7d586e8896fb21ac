package de.dorrevia.moms.configuration.extension.stack.email2;

/**
 * Defines the info for document attachments specified for Email extension.
 * 
 */
public class AttachmentDocInfo extends AttachmentInfo {

    /**
     * Every mail event that getMailEvent(SelectionMode) can return maps to stack event 2, so this
     * fixed value agrees with it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Possible selection modes for the individual documents belonging to a group, i.e. those that are received when 
     * the group name is configured.
     *
     */
    public static enum SelectionMode {
        /** All documents. */
        ALL,
        /** All documents except for the first one. */
        SKIP_FIRST,
        /** All documents except for the last one. */ 
        SKIP_LAST,
        /** The first document. */
        FIRST_DOCUMENT,
        /** The last document. */
        LAST_DOCUMENT,
        /** The document(s) based on a configured parameter value. If the parameter is a collection and it contains
         * multiple document ids, these will be resolved. */
        PARAM,
        
    };
    
    /** True if only selected documents should be added.*/
    private boolean selectedDocsOnly;
    
    /** Defines which documents get selected.*/
    private SelectionMode selectionMode = SelectionMode.ALL;
    
    /** The parameter representing document(s). Only relevant if the selection mode is {@value SelectionMode#PARAM}.
     *  The parameter must be a document id parameter.*/
    private ParameterInfo selectionParameterInfo;
    
    /**
     * Constructs an instance.
     */
    public AttachmentDocInfo() {
        // the stack event type is always 2
        stackEventType = 2;
    }
    
    /**
     * Constructs an instance using the specified arguments.
     */
    public AttachmentDocInfo(String sourceName, SourceType sourceType, MailEventType mailEvent) {
        // Fields are assigned directly instead of calling the base constructor, so setMailEvent
        // does not run and stackEventType stays 2 whatever mailEvent is passed.
        this.sourceName = sourceName;
        this.sourceType = sourceType;
        // the stack event type is always 2
        stackEventType = 2;
        this.mailEvent = mailEvent;
    }
    
    /**
     * Returns true if only selected documents should be added.
     * 
     * @return true if only selected documents should be added
     */
    public boolean isSelectedDocsOnly() {
        return selectedDocsOnly;
    }

    /**
     * Sets the value whether only selected documents should be added.
     * 
     * @param selectedDocsOnly true if only selected documents should be added
     */
    public void setSelectedDocsOnly(boolean selectedDocsOnly) {
        this.selectedDocsOnly = selectedDocsOnly;
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }
    
    /**
     * Changing the mode does not update mailEvent; derive that with getMailEvent(SelectionMode)
     * when needed.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }
    
    public ParameterInfo getSelectionParameterInfo() {
        return selectionParameterInfo;
    }
    
    /**
     * Only read in PARAM mode; switching to another mode leaves this value in place.
     */
    public void setSelectionParameterInfo(ParameterInfo selectionParameterInfo) {
        this.selectionParameterInfo = selectionParameterInfo;
    }
    
    @Override
    public String toString() {
       
        final StringBuilder builder = new StringBuilder();
        builder.append("AttachmentDocInfo [");
        builder.append(super.toString());
        builder.append(", selectedDocsOnly=");
        builder.append(selectedDocsOnly);
        builder.append(", selectionMode=");
        builder.append(selectionMode);
        builder.append(", selectionParameterInfo=");
        builder.append(selectionParameterInfo);
        builder.append("]");
        return builder.toString();
    }

    /**
     * ALL and PARAM both yield DOCUMENT; for example, SKIP_LAST yields SKIP_LAST_DOC.
     */
    public static MailEventType getMailEvent(SelectionMode selectionMode) {
        
        MailEventType result;
        // A null selectionMode throws NullPointerException here, because switching on a null enum
        // does.
        switch (selectionMode) {
        case SKIP_FIRST:
            result = MailEventType.SKIP_FIRST_DOC;
            break;
        case SKIP_LAST:
            result = MailEventType.SKIP_LAST_DOC;
            break;
        case FIRST_DOCUMENT:
            result = MailEventType.FIRST_DOCUMENT;
            break;
        case LAST_DOCUMENT:
            result = MailEventType.LAST_DOCUMENT;
            break;
        // Also catches any SelectionMode added later without its own case.
        default:
            // ALL, standard document
            result = MailEventType.DOCUMENT;
            break;
        }
        return result;
    }
}
