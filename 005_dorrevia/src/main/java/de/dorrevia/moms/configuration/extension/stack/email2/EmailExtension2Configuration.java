package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.email.CustomMultiHeaderInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends TransportConfiguration to encapsulate the specific configuration settings for the email extension.
 * 
 */
public class EmailExtension2Configuration extends TransportConfiguration implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Group mode needs this set together with mail event GROUP_ALL; getGroupNames wraps it in a
     * one-element list.
     */
    private String groupName;
    
    /** the mail event */
    private MailEventType mailEvent;
    
    /** the reference for the header */
    private MailEventType groupHeaderEvent;
    
    /** will execute in a stage, in which the documents are already saved and get a real id */
    private boolean excecuteInNewPass;
    
    /** will be called even if there are documents with reported errors. */
    private boolean callForErrorDocuments;
    
    /** if the Message should be written into resource */
    private boolean provideAsResource;
    
    /** the name of the resource that holds the value*/
    private String resourceName;
    
    /** persist the resource */
    private boolean persitResource;
    
    /** whether the mail should be saved in AF */
    private boolean saveSentEmail;

    /** whether errors when saving the mail in AF should be ignored */
    private boolean ignoreErrorsWhenSavingEmail;
    
    /**
     * These three mailbox fields are printed by toString only when saveSentEmail is true.
     */
    private ParameterType mailboxTargetPathSource;
    
    private String mailboxTargetPathParameterNameOrValue;
    
    /**
     * When saveSentEmail is true, toString prints the values of this map, or null if it is not
     * set.
     */
    private Map<String, MailboxTargetPathParameter> mailboxTargetPathParameters;
    
    /** whether the From, To/Cc/Bcc, Reply-To, Envelope-Sender header email addresses should be processed for IDN */
    private boolean supportIDN;
    
    /** Default header charaset to use */
    private String headerCharset;
    
    /**
     * All header infos start null; this class fills in no defaults.
     */
    private StandardHeaderInfo from;
    private StandardHeaderInfo to;
    private StandardHeaderInfo cc; 
    private StandardHeaderInfo bcc;
    private StandardHeaderInfo replyTo;
    private StandardHeaderInfo subject;
    private StandardHeaderInfo messageId;
    private StandardHeaderInfo envelopeSender;
    
    /** the key to be used to sign mails */
    private ParameterInfo signerKeyInfo;
    /** the key(s) for encryption */
    private ParameterInfo encryptionKeyInfo;
    
    /** save the MessageId of the processed document to a process variable*/
    private boolean storeMessageId;
    
    /** name of the process variable to save the messageId*/
    String messageIdStoreParam;

    /** custom multi header definition */
    private CustomMultiHeaderInfo customMultiHeaderInfo;
    
    /** can be only one value, not parameter list! */
    private List<HeaderInfo> customHeaderInfos = new ArrayList<HeaderInfo>();
    
    /** JSON node name as ID */
    private List<TextInfo> textInfos = new ArrayList<TextInfo>();
    
    /** List holding the attachments info objects for every mail event*/
    Map<Integer, List<AttachmentInfo>> attachmentInfos = new HashMap<>();
    
    /** 
     * Returns indicator whether excecuted in a new pass.
     * @return indicator whether excecuted in a new pass.
     */
    public boolean isExcecuteInNewPass() {
        return excecuteInNewPass;
    }

    /**
     * Sets the indicator whether excecuted in a new pass.
     * @param excecuteInNewPass the indicator whether excecuted in a new pass
     */
    public void setExcecuteInNewPass(boolean excecuteInNewPass) {
        this.excecuteInNewPass = excecuteInNewPass;
    }

    /**
     * Returns the indicator whether the extension should be called
     * for error documents.
     * 
     * @return the indicator whether the extension should be called
     * for error documents
     */
    public boolean isCallForErrorDocuments() {
        return callForErrorDocuments;
    }

    /**
     * Specifies the indicator whether the extension should be called
     * for error documents.
     * 
     * @param callForErrorDocuments the indicator whether the extension should be called
     * for error documents
     */
    public void setCallForErrorDocuments(boolean callForErrorDocuments) {
        this.callForErrorDocuments = callForErrorDocuments;
    }

    /**
     * Returns the group name.
     * @return the group name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the group name.
     * @param groupName the group name
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the indicator, if the Message should be written into resource.
     * @return the indicator, if the Message should be written into resource.
     */
    public boolean isProvideAsResource() {
        return provideAsResource;
    }

    /**
     * Sets the indicator if the message ha to be provided as resource.
     * @param provideAsResource the indicator if the message has to be provided as resource
     */
    public void setProvideAsResource(boolean provideAsResource) {
        this.provideAsResource = provideAsResource;
    }

    /**
     * Returns the resource name.
     * @return the resource name
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * Sets the resource name.
     * @param resourceName the resource name
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Returns the indicator, if the resource should be persisted.
     * @return the indicator, if the resource should be persisted
     */
    public boolean isPersitResource() {
        return persitResource;
    }

    /**
     * Sets the indicator, if the resource should be persisted.
     * @param persitResource the indicator, if the resource should be persisted
     */
    public void setPersitResource(boolean persitResource) {
        this.persitResource = persitResource;
    }
    
    /**
     * Returns the indicator if the email must be saved in AF5.
     * @return the indicator if the email must be saved in AF5
     */
    public boolean isSaveSentEmail() {
        return saveSentEmail;
    }

    /**
     * Sets the indicator whether AF5 has to save the sent email.
     * @param saveSentEmail the indicator whether AF5 has to save the mail.
     */
    public void setSaveSentEmail(boolean saveSentEmail) {
        this.saveSentEmail = saveSentEmail;
    }

    /**
     * Returns the indicator whether errors when saving the email in AF should
     * be ignored.
     * 
     * @return the indicator whether errors when saving the email in AF should
     * be ignored
     */
    public boolean ignoreErrorsWhenSavingEmail() {
        return ignoreErrorsWhenSavingEmail;
    }

    /**
     * Specifies the indicator whether errors when saving the email in AF should be ignored. 
     * @param ignoreErrorsWhenSavingEmail  the indicator whether errors when saving the email in AF should be ignored
     */
    public void setIgnoreErrorsWhenSavingEmail(boolean ignoreErrorsWhenSavingEmail) {
        this.ignoreErrorsWhenSavingEmail = ignoreErrorsWhenSavingEmail;
    }

    public ParameterType getMailboxTargetPathSource() {
        return mailboxTargetPathSource;
    }

    public void setMailboxTargetPathSource(ParameterType mailboxTargetPathSource) {
        this.mailboxTargetPathSource = mailboxTargetPathSource;
    }

    public String getMailboxTargetPathParameterNameOrValue() {
        return mailboxTargetPathParameterNameOrValue;
    }

    public void setMailboxTargetPathParameterNameOrValue(String mailboxTargetPathParameterNameOrValue) {
        this.mailboxTargetPathParameterNameOrValue = mailboxTargetPathParameterNameOrValue;
    }

    public Map<String, MailboxTargetPathParameter> getMailboxTargetPathParameters() {
        return mailboxTargetPathParameters;
    }

    public void setMailboxTargetPathParameters(Map<String, MailboxTargetPathParameter> mailboxTargetPathParameters) {
        this.mailboxTargetPathParameters = mailboxTargetPathParameters;
    }

    /**
     * Returns the group header event.
     * @return the group header event
     */
    public MailEventType getGroupHeaderEvent() {
        return groupHeaderEvent;
    }

    /**
     * Sets the group header event.
     * @param groupHeaderEvent the group header event
     */
    public void setGroupHeaderEvent(MailEventType groupHeaderEvent) {
        this.groupHeaderEvent = groupHeaderEvent;
    }

    /**
     * Returns whether the From, To/Cc/Bcc, Reply-To, Envelope-Sender header email addresses should be processed for IDN.
     * @return whether the From, To/Cc/Bcc, Reply-To, Envelope-Sender header email addresses should be processed for IDN
     */
    public boolean isSupportIDN() {
        return supportIDN;
    }

    /**
     * Specifies whether the From, To/Cc/Bcc, Reply-To, Envelope-Sender header email addresses should be processed for IDN.
     * @param supportIDN whether the From, To/Cc/Bcc, Reply-To, Envelope-Sender header email addresses should be processed for IDN
     */
    public void setSupportIDN(boolean supportIDN) {
        this.supportIDN = supportIDN;
    }

    /**
     * Returns the default header charaset to use
     * @return the default header charaset to use
     */
    public String getHeaderCharset() {
        return headerCharset;
    }

    /**
     * Sets the default header charaset to use 
     * @param headerCharset the default header charaset to use
     */
    public void setHeaderCharset(String headerCharset) {
        this.headerCharset = headerCharset;
    }

    /**
     * Returns address info for the from header.
     * @return the address info for the from header
     */
    public StandardHeaderInfo getFrom() {
        return from;
    }

    /**
     * Sets address info for the from header.
     * @param from the address info for the from header
     */
    public void setFrom(StandardHeaderInfo from) {
        this.from = from;
    }

    /**
     * Returns address info for the to header.
     * @return the address info for the to header
     */
    public StandardHeaderInfo getTo() {
        return to;
    }

    /**
     * Sets address info for the to header.
     * @param to the address info for the to header
     */
    public void setTo(StandardHeaderInfo to) {
        this.to = to;
    }

    /**
     * Returns address info for the cc header.
     * @return the address info for the cc header
     */
    public StandardHeaderInfo getCc() {
        return cc;
    }

    /**
     * Sets address info for the cc header.
     * @param cc the address info for the cc header
     */
    public void setCc(StandardHeaderInfo cc) {
        this.cc = cc;
    }

    /**
     * Returns address info for the bcc header.
     * @return the address info for the bcc header
     */
    public StandardHeaderInfo getBcc() {
        return bcc;
    }

    /**
     * Sets address info for the bcc header.
     * @param bcc the address info for the bcc header
     */
    public void setBcc(StandardHeaderInfo bcc) {
        this.bcc = bcc;
    }

    /**
     * Returns address info for the reply-to header.
     * @return the address info for the reply-to header
     */
    public StandardHeaderInfo getReplyTo() {
        return replyTo;
    }

    /**
     * Sets address info for the reply-to header.
     * @param replyTo the address info for the reply-to header
     */
    public void setReplyTo(StandardHeaderInfo replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * Returns the general key to be used for signing all emails.
     * @return the general key to be used for signing all emails.
     */
    public ParameterInfo getSignerKeyInfo() {
        return signerKeyInfo;
    }

    /**
     * Sets the signer key information.
     * @param signerKeyInfo the signer key information
     */
    public void setSignerKeyInfo(ParameterInfo signerKeyInfo) {
        this.signerKeyInfo = signerKeyInfo;
    }

    /**
     * Returns the key or certificate to use for encrypting all emails.
     * @return the key or certificate to use for encrypting all emails.
     */
    public ParameterInfo getEncryptionKeyInfo() {
        return encryptionKeyInfo;
    }

    /**
     * Sets the key or certificate to use for encrypting all emails.
     * @param encryptionKeyInfo the key or certificate to use for encrypting all emails.
     */
    public void setEncryptionKeyInfo(ParameterInfo encryptionKeyInfo) {
        this.encryptionKeyInfo = encryptionKeyInfo;
    }
    
    /** @return info for custom message id configuration*/
    public StandardHeaderInfo getMessageId() {
        return messageId;
    }
    
    /**
     * @param messageId custom message-id configuration
     */
    public void setMessageId(StandardHeaderInfo messageId) {
        this.messageId = messageId;
    }
    
    /** @return indicator whether message-id is saved as a process variable*/
    public boolean isStoreMessageId() {
        return storeMessageId;
    }
    public StandardHeaderInfo getEnvelopeSender() {
        return envelopeSender;
    }
    
    public void setEnvelopeSender(StandardHeaderInfo envelopeSender) {
        this.envelopeSender = envelopeSender;
    }
    
    /**
     * @param storeMessageId indicator whether message-id is saved as a process variable
     */
    public void setStoreMessageId(boolean storeMessageId) {
        this.storeMessageId = storeMessageId;
    }
    
    /**@return the param for message id storage*/
    public String getMessageIdStoreParam() {
        return messageIdStoreParam;
    }
    
    /**
     * Returns the subject info.
     * @return the subject info
     */
    public StandardHeaderInfo getSubject() {
        return subject;
    }

    /**
     * Sets the subject info.
     * @param subject the subject info
     */
    public void setSubject(StandardHeaderInfo subject) {
        this.subject = subject;
    }
    
    /**
     * @param messageIdStoreParam name of the process variable to store the message id
     */
    public void setMessageIdStoreParam(String messageIdStoreParam) {
        this.messageIdStoreParam = messageIdStoreParam;
    }

    /**
     * Returns the custom multi header definition.
     * @return the custom multi header definition
     */
    public CustomMultiHeaderInfo getCustomMultiHeaderInfo() {
        return customMultiHeaderInfo;
    }

    /**
     * Sets the custom multi header definition.
     * @param customMultiHeaderInfo the custom multi header definition
     */
    public void setCustomMultiHeaderInfo(CustomMultiHeaderInfo customMultiHeaderInfo) {
        this.customMultiHeaderInfo = customMultiHeaderInfo;
    }

    /**
     * Returns the custom header infos.
     * @return the custom header infos
     */
    public List<HeaderInfo> getCustomHeaderInfos() {
        // Returns the list itself, not a copy, so a caller's additions change this configuration.
        return customHeaderInfos;
    }

    /**
     * Sets the custom header infos.
     * @param customHeaderInfos the custom header infos
     */
    public void setCustomHeaderInfos(List<HeaderInfo> customHeaderInfos) {
        // Null is accepted; addCustomHeaderInfos then creates a fresh list on the next call.
        this.customHeaderInfos = customHeaderInfos;
    }
    
    
    /**
     * Adds the info object to the custom infos list, if the list is null, it will be created.
     * 
     * @param headerInfo the header info
     * 
     * @return true if it was added
     */
    public boolean addCustomHeaderInfos(HeaderInfo headerInfo) {
        if (customHeaderInfos == null) {
            customHeaderInfos = new ArrayList<HeaderInfo>();
        }
        // ArrayList.add always returns true, so the result is true whenever this line is reached.
        return customHeaderInfos.add(headerInfo);
    }

    /**
     * Returns the textInfos.
     * @return the textInfos
     */
    public List<TextInfo> getTextInfos() {
        // Returns the stored list itself, so changes made through it affect this configuration.
        return textInfos;
    }

    /**
     * Sets the textInfos.
     * @param textInfos the textInfos
     */
    public void setTextInfos(List<TextInfo> textInfos) {
        // Null is accepted; addTextInfo recreates the list on demand.
        this.textInfos = textInfos;
    }
    
    /**
     * Adds a textInfo.
     * @param textInfo the textInfo
     */
    public void addTextInfo(TextInfo textInfo) {
        
        // Covers a list set to null through setTextInfos.
        if (textInfos == null) {
            textInfos = new ArrayList<TextInfo>();
        }
        textInfos.add(textInfo);
    }

    /**
     * Returns the attachments list of the configured {@link AttachmentInfo} elements.
     * 
     * @param eventType the stack event type to be returned
     * 
     * @return the attachments list of the configured {@link AttachmentInfo} elements.
     */
    public List<AttachmentInfo> getAttachmentInfos(int eventType) {
        
        // eventType is boxed to an Integer key. An event with no attachments yields null, not an
        // empty list; for example, document attachments sit under key 2.
        if (attachmentInfos != null) {
            return attachmentInfos.get(eventType);
        }
            
        return null;
    }

    /**
     * Returns all the attachment infos.
     * 
     * @return all the attachment infos.
     */
    public Map<Integer, List<AttachmentInfo>> getAttachmentInfos() {
        // Returns the map itself, keyed by stack event type rather than by mail event.
        return attachmentInfos;
    }
    
    /**
     * Sets attachement info messages.
     * 
     * @param attachmentInfoMap the attachment infos grouped by stack events
     */
    public void setAttachmentInfos(Map<Integer, List<AttachmentInfo>> attachmentInfoMap) {
        // Stored as given. addAttachmentInfo reads this map without a null check, so it needs a
        // non-null map.
        this.attachmentInfos = attachmentInfoMap;
    }
    
    /**
     * Adds an AttachementInfo to the map grouping attachements by stack events.
     * 
     * @param attachmentInfo the attachment info object to add
     * @param event the stack event to add it for
     */
    public void addAttachmentInfo(AttachmentInfo attachmentInfo, Integer event) {
        
        // A null info is dropped silently and creates no empty entry for the event.
        if (attachmentInfo == null) {
            return;
        }
        
        // get list matching form map
        List<AttachmentInfo> attInfoList = attachmentInfos.get(event);
        // The first info for an event starts that event's list.
        if (attInfoList == null) {
            
            // create a new one
            attInfoList = new ArrayList<AttachmentInfo>();
        }
        
        attInfoList.add(attachmentInfo);
        // The put is needed only for a newly created list; for an existing one it stores the same
        // list again.
        attachmentInfos.put(event, attInfoList);
    }
    

    /**
     * Returns true if the mode is group of documents - indicated by the group.
     * @return true if the mode is group of documents - indicated by the group.
     */
    public boolean isGroupMode() {
        // Both conditions are required: a group name with any other event, such as DOCUMENT, is
        // not group mode.
        return ((groupName !=null) 
            && (mailEvent == MailEventType.GROUP_ALL));
    }
    
    /**
     * Returns the configured group names.
     * @return a list holding the group name, or null if no group name is configured
     */
    public Collection<String> getGroupNames() {
        
        // Null instead of an empty list when no group is configured; otherwise the list has
        // exactly one element.
        List<String> groupNames = null;
        if (groupName != null) {
            groupNames = new ArrayList<String>();
            groupNames.add(groupName);
        }
        return groupNames;
    }

    /**
     * Returns the configured mail event to process.
     * @return the configured mail event to process.
     */
    public MailEventType getMailEvent() {
        return mailEvent;
    }

    /**
     * Sets the configured mail event to process. When specifying a MailEventType that does not 
     * belong to a group, all documents in the stack should have been selected. This 
     * would be the case for the following mail event types:
     * <ul>
     * <li>{@link MailEventType#BEFORE_DOCUMENT_SELECT}</li>
     * <li>{@link MailEventType#DOCUMENT_CALCULATE_ADDITIONAL_SHEETS}</li>
     * <li>{@link MailEventType#STACK_START}</li>
     * <li>{@link MailEventType#DOCUMENT_COLLECTION_START}</li>
     * <li>{@link MailEventType#DOCUMENT_COLLECTION_END}</li>
     * <li>{@link MailEventType#STACK_END}</li>
     * <li>{@link MailEventType#FINAL_END}</li>
     * </ul>
     * 
     * @param mailEvent the configured mail event to process.
     */
    public void setMailEvent(MailEventType mailEvent) {
        // No check is made here; only GROUP_ALL together with a group name turns on group mode.
        this.mailEvent = mailEvent;
    }

    @Override
    public String toString() {
       
        final StringBuilder builder = new StringBuilder();
        
        builder.append("EmailExtension2Configuration [");
        builder.append(super.toString());
        builder.append(", mailEvent=").append(mailEvent);
        builder.append(", provideAsResource=").append(provideAsResource);
        // Resource details are printed only when the message is provided as a resource.
        if (provideAsResource) {
            
            builder.append(", resourceName=").append(resourceName);
            builder.append(", persiteResource=").append(persitResource);
        }
        builder.append(", saveSentEmail=").append(saveSentEmail);
        if (saveSentEmail) {
            
            builder.append(", ignoreErrorsWhenSavingEmail=").append(ignoreErrorsWhenSavingEmail);
            builder.append(", mailboxTargetPathSource=").append(mailboxTargetPathSource);
            builder.append(", mailboxTargetPathParameterNameOrValue=").append(mailboxTargetPathParameterNameOrValue);
            builder.append(", mailboxTargetPathParameters=").append(mailboxTargetPathParameters == null ? null : mailboxTargetPathParameters.values());
        }
        builder.append(", groupName=");
        builder.append(groupName);
        // The group header event is printed only when a group name is set.
        if (groupName != null) {
            builder.append(", groupHeaderEvent=").append(groupHeaderEvent);
        }
        builder.append(", supportIDN=").append(supportIDN);
        builder.append(", headerCharset=").append(headerCharset);
        builder.append(", from=");
        builder.append(from);
        builder.append(", to=");
        builder.append(to);
        builder.append(", cc=");
        builder.append(cc);
        builder.append(", bcc=");
        builder.append(bcc);
        builder.append(", replyTo=");
        builder.append(replyTo);
        builder.append(", envelopeSender=");
        builder.append(envelopeSender);
        builder.append(", messageId=");
        builder.append(messageId);
        builder.append(", messageIdStoreParam=");
        builder.append(messageIdStoreParam);
        if (isSignMails()) {
            builder.append(", signerKeyInfo=").append(signerKeyInfo);
        }
        if (isEncryptMails()) {
            builder.append(", encryptionKeyInfo=").append(encryptionKeyInfo);
        }
        builder.append(", customMultiHeaderInfo=");
        builder.append(customMultiHeaderInfo);
        builder.append(", customHeaderInfos=");
        builder.append(customHeaderInfos);
        builder.append(", textInfos=");
        builder.append(textInfos);
        builder.append(", attachmentInfos=");
        builder.append(attachmentInfos);
        builder.append("]");
        return builder.toString();
    }
    
    
}
