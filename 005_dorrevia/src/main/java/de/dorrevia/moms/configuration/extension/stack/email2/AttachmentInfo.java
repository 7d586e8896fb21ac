package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.model.Node;

/**
 * Implements the base info for attachments specified for Email extension.
 * 
 */
public class AttachmentInfo extends Node {

    private static final long serialVersionUID = 1L;
    
    /** The name of the document or resource or document field.*/
    protected String sourceName;
    
    /** The type of attachment. */
    protected SourceType sourceType;
    
    /** The event type associated with a stack event, -1 if unknown.*/
    protected int stackEventType = -1;
    
    /** The associated MailEvent.*/
    protected MailEventType mailEvent;
    
    /** Holds the name of the entry of the ParameterData object that holds the attachment name. 
     * This entry must exist in the stack documents.
     * The value can either be:
     * <ul>
     * <li>
     * The name of an entry of the documents data object.
     * </li>
     * <li>[S]namePresentInStackDocument[/S]</li>
     * <li>[J]nameJSONPresentInStackDocument[/J]</li>
     * </ul>
     * */
    protected ParameterInfo attachmentNameInfo;
    
    
    /**
     * Constructs an instance.
     */
    public AttachmentInfo() {
        // defaults
    }
    
    /**
     * Constructs an instance of using the specified arguments.
     * 
     * @param sourceName the name of the source (field or resource)
     * @param sourceType the typ of attachment
     * @param mailEvent the associated mail event
     */
    public AttachmentInfo(String sourceName, SourceType sourceType, MailEventType mailEvent) {
        this.sourceName = sourceName;
        this.sourceType = sourceType;
        // Uses the setter so that stackEventType is derived from the event right away, e.g.
        // STACK_START gives 0.
        setMailEvent(mailEvent);
    }

    /**
     * Returns the name of the source, i.e. document field, resource or outputdocument(!) 
     * 
     * @return the name of the source 
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Sets the name of the source, i.e. document field, resource or outputdocument(!).
     * 
     * @param name the name of the source
     */
    public void setSourceName(String name) {
        this.sourceName = name;
    }
    
    /**
     * Returns the source typ.
     * 
     * @return the source typ
     */
    public SourceType getSourceType() {
        return sourceType;
    }

    /**
     * Sets the source type.
     * 
     * @param type the source type
     */
    public void setSourceType(SourceType type) {
        this.sourceType = type;
    }

    /**
     * Returns the stack event typ.
     * 
     * @return the stack event typ
     */
    public int getStackEventType() {
        
        // Derives the value lazily when a subclass assigned mailEvent directly and left the
        // default -1. The result is cached, so a later direct change to mailEvent is not
        // reflected.
        if ((stackEventType == -1)
                && (mailEvent != null)) {
        
            stackEventType = MailEventType.getStackEventType(mailEvent);
        }
        
        return stackEventType;
    }
    
    /**
     * Returns the Mail event.
     * @return the Mail event
     */
    public MailEventType getMailEvent() {
        return mailEvent;
    }
    
    /**
     * Sets the event type and the associated stack event type based on the specified mail event.
     * @param mailEvent the mail event
     */
    public void setMailEvent(MailEventType mailEvent) {
        // With null, the stack event goes back to -1 (unknown), so a previously derived value is
        // not kept.
        this.mailEvent = mailEvent;
        if (mailEvent != null) {
            stackEventType = MailEventType.getStackEventType(mailEvent);
        } else {
            stackEventType = -1;
        }
    }
    
    public ParameterInfo getAttachmentNameInfo() {
        return attachmentNameInfo;
    }

    public void setAttachmentNameInfo(ParameterInfo parameterInfo) {
        this.attachmentNameInfo = parameterInfo;
    }
    
    /**
     * Returns the configured attchment name parameter. .
     * 
     * @return the configured attchment name parameter.
     */
    public String getAttachmentNameParam() {
        
        // Without a name info there is no parameter name, and the result is null rather than an
        // empty string.
        if (attachmentNameInfo == null) {
            return null;
        }
        
        return attachmentNameInfo.getName();
    }
    
    /**
     * Returns the type of the atachement name parameter.
     * 
     * @return the type of the atachement name parameter
     */
    public ParameterInfo.EmailParameterType getAttachmentNameParameterTyp() {
        
        // Null when no name info is configured, like getAttachmentNameParam.
        if (attachmentNameInfo == null) {
            return null;
        }
        
        return attachmentNameInfo.getType();
    }

    
    @Override
    public String toString() {
       
        final StringBuilder builder = new StringBuilder();
        builder.append("AttachmentInfo [sourceName=");
        builder.append(sourceName);
        builder.append(", sourceType=");
        builder.append(sourceType);
        builder.append(", attachmentNameInfo=");
        builder.append(attachmentNameInfo);
        
        // Prints the raw field, which can still be -1 where getStackEventType would derive a
        // value.
        builder.append(", stackEventType=");
        builder.append(stackEventType);
        builder.append(", mailEvent=");
        builder.append(mailEvent);
        builder.append("]");
        
        return builder.toString();
    }
}
