/*
 * Email settings held mostly as Strings and Boolean wrappers, where null means not set. inherit
 * fills every unset field of a covered group from another configuration after the superclass has
 * inherited its own. Several parameter-type strings decide, through isXxxRuntimeParameter, whether
 * a value counts as a runtime parameter. Boolean flags have is-accessors that read null as false,
 * while the plain getters keep null for inheritance. The group name drives both the group set and
 * the event codes returned.
 */
package de.dorrevia.moms.configuration.extension.stack.email;

import de.dorrevia.moms.configuration.model.email.EmailConfiguration;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmailExtensionConfiguration extends EmailConfiguration {
	private static final long serialVersionUID = 1L;

	/**
	 * Not copied by inherit.
	 */
	private List<String> momsParameterNames;
	
	/**
	 * Not copied by inherit; toString prints "null" when unset.
	 */
	private List<AttachmentResourceInfo> attachmentResourceInfos;

	private String messageFrom;

	private String recipientTo;

	private String recipientBCC;

	private String recipientCC;

	/**
	 * Null means unset; isSupportIDN reports false for it.
	 */
	private Boolean supportIDN;

	private String subject;

	/**
	 * Compared case-insensitively with "Runtime-Parameter". Any other text, and null, means the
	 * subject is not a runtime parameter.
	 */
	private String subjectParameterType;

	private String messageId;

	private String messageIdParameterType;

	/**
	 * Null means unset: isStoreMessageId reads it as false, and toString prints false for it.
	 */
	private Boolean storeMessageId;

	private String messageIdStoreParam;

	private String messageText;

	private String messageTextParameterType;

	private String groupName;

	private String messageSourceType;

	private String messageMimeSubtype;

	private String messageCharset;

	public String getDocumentDisposition() {
		return this.documentDisposition;
	}

	public void setDocumentDisposition(String documentDisposition) {
		this.documentDisposition = documentDisposition;
	}

	/**
	 * Declared after its accessors, but inherited like the other string fields.
	 */
	private String documentDisposition;

	private String attachmentName;

	private String attachmentNameParameterType;

	public enum SOURCETYPE {
		PARAMETER, DOCUMENT, EXTENSION;

		/**
		 * Hand-written list that must be kept in step with the constants when one is added or
		 * renamed.
		 */
		public static String getStringValues() {
			return "PARAMETER,DOCUMENT,EXTENSION";
		}
	}

	public enum DISPOSITION {
		ATTACHMENT, TEXT;
		public static String getStringValues() {
			return "ATTACHMENT,TEXT";
		}
	}

	public enum GROUP_POSITION {
		FIRST_OF_GROUP, LAST_OF_GROUP;
		public static String getStringValues() {
			return "FIRST_OF_GROUP,LAST_OF_GROUP";
		}
	}

	private String attachmentResourceName;
	
	private String attachmentSelectionParameter;

	/**
	 * Defaults to -1. Being a primitive, it cannot signal unset, and inherit does not copy it.
	 */
	private int textResouceEventType = -1;

	private String textResourceEventName;

	private String plainTextResourceName;

	private String htmlTextResourceName;

	/**
	 * The setter stores it trimmed and upper-cased, e.g. " first_of_group " becomes
	 * "FIRST_OF_GROUP", the spelling of the GROUP_POSITION constants.
	 */
	private String groupHeaderPosition;

	private String groupTextPosition;

	/**
	 * Not copied by inherit.
	 */
	private CustomMultiHeaderInfo customMultiHeaderInfo;

	public CustomMultiHeaderInfo getCustomMultiHeaderInfo() {
		return customMultiHeaderInfo;
	}

	public void setCustomMultiHeaderInfo(CustomMultiHeaderInfo customMultiHeaderInfo) {
		this.customMultiHeaderInfo = customMultiHeaderInfo;
	}

	public String getMessageFrom() {
		return messageFrom;
	}

	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubjectParameterType() {
		return subjectParameterType;
	}

	public void setSubjectParameterType(String subjectParameterType) {
		this.subjectParameterType = subjectParameterType;
	}

	/**
	 * E.g. "runtime-parameter" gives true; "Runtime" or null gives false. The three sibling checks
	 * apply the same rule to their own type fields.
	 */
	public boolean isSubjectRuntimeParameter() {
		if (subjectParameterType != null) {
			if (subjectParameterType.equalsIgnoreCase("Runtime-Parameter")) {
				return true;
			}
		}
		return false;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageIdParameterType() {
		return messageIdParameterType;
	}

	public void setMessageIdParameterType(String messageIdParameterType) {
		this.messageIdParameterType = messageIdParameterType;
	}

	public boolean isMessageIdRuntimeParameter() {
		if (messageIdParameterType != null) {
			if (messageIdParameterType.equalsIgnoreCase("Runtime-Parameter")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-safe form for callers that need a primitive; getStoreMessageId keeps null visible so
	 * inherit can detect an unset value.
	 */
	public boolean isStoreMessageId() {
		return storeMessageId == null ? false : storeMessageId;
	}

	public Boolean getStoreMessageId() {
		return storeMessageId;
	}

	public void setStoreMessageId(Boolean storeMessageId) {
		this.storeMessageId = storeMessageId;
	}

	public String getMessageIdStoreParam() {
		return messageIdStoreParam;
	}

	public void setMessageIdStoreParam(String messageIdStoreParam) {
		this.messageIdStoreParam = messageIdStoreParam;
	}

	public String getRecipientTo() {
		return recipientTo;
	}

	public void setRecipientTo(String recipientTo) {
		this.recipientTo = recipientTo;
	}

	public String getRecipientBCC() {
		return recipientBCC;
	}

	public void setRecipientBCC(String recipientBCC) {
		this.recipientBCC = recipientBCC;
	}

	public String getRecipientCC() {
		return recipientCC;
	}

	public void setRecipientCC(String recipientCC) {
		this.recipientCC = recipientCC;
	}

	public Boolean getSupportIDN() {
		return supportIDN;
	}

	public void setSupportIDN(Boolean supportIDN) {
		this.supportIDN = supportIDN;
	}

	public boolean isSupportIDN() {
		return supportIDN == null ? false : supportIDN;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public String getMessageTextParameterType() {
		return messageTextParameterType;
	}

	public void setMessageTextParameterType(String messageTextParameterType) {
		this.messageTextParameterType = messageTextParameterType;
	}

	public boolean isMessageTextRuntimeParameter() {
		if (messageTextParameterType != null) {
			if (messageTextParameterType.equalsIgnoreCase("Runtime-Parameter")) {
				return true;
			}
		}
		return false;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns null rather than an empty set when groupName is null or empty. Otherwise it returns
	 * a new mutable one-element HashSet on each call.
	 */
	public Collection<String> getGroupNames() {
	    Set<String> groupNames = null;

	    if (groupName != null && groupName.length() > 0) {
		groupNames = new HashSet<String>();
		groupNames.add(groupName);
	    }
	    return groupNames;    
	}	

	/**
	 * A non-empty groupName gives {2, 7, 8}; a null or empty one gives {2}. A fresh array is built
	 * each call, so callers may change it.
	 */
	public int[] getEventsToCall() {
	    int[] eventsToCall = null;
	    
	    if (groupName != null && groupName.length() > 0) {
		 eventsToCall = new int[] {2, 7, 8};
	    }
	    else {
		eventsToCall = new int[] {2};
	    }
	    
	    return eventsToCall;	    
	}	
	
	public String getMessageSourceType() {
		return messageSourceType;
	}

	public void setMessageSourceType(String messageSourceType) {
		this.messageSourceType = messageSourceType;
	}

	public String getMessageMimeSubtype() {
		return messageMimeSubtype;
	}

	public void setMessageMimeSubtype(String messageMimeSubtype) {
		this.messageMimeSubtype = messageMimeSubtype;
	}

	public String getMessageCharset() {
		return messageCharset;
	}

	public List<String> getMomsParameterNames() {
		return momsParameterNames;
	}

	public void setMomsParameterNames(List<String> momsParameterNames) {
		this.momsParameterNames = momsParameterNames;
	}

	public void setMessageCharset(String messageCharset) {
		this.messageCharset = messageCharset;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getAttachmentNameParameterType() {
		return attachmentNameParameterType;
	}

	public void setAttachmentNameParameterType(String attachmentNameParameterType) {
		this.attachmentNameParameterType = attachmentNameParameterType;
	}

	public boolean isAttachmentNameRuntimeParameter() {
		if (attachmentNameParameterType != null) {
			if (attachmentNameParameterType.equalsIgnoreCase("Runtime-Parameter")) {
				return true;
			}
		}
		return false;
	}

	public String getAttachmentSelectionParameter() {
		return attachmentSelectionParameter;
	}

	public void setAttachmentSelectionParameter(String attachmentSelectionParameter) {
		this.attachmentSelectionParameter = attachmentSelectionParameter;
	}

	public String getAttachmentResourceName() {
		return attachmentResourceName;
	}

	public void setAttachmentResourceName(String attachmentResourceName) {
		this.attachmentResourceName = attachmentResourceName;
	}

	public String getPlainTextResourceName() {
		return plainTextResourceName;
	}

	public void setPlainTextResourceName(String plainTextResourceName) {
		this.plainTextResourceName = plainTextResourceName;
	}

	public String getHtmlTextResourceName() {
		return htmlTextResourceName;
	}

	public void setHtmlTextResourceName(String htmlTextResourceName) {
		this.htmlTextResourceName = htmlTextResourceName;
	}

	public String getGroupHeaderPosition() {
		return groupHeaderPosition;
	}

	public void setGroupHeaderPosition(String groupHeaderPosition) {

		// Null is kept as null instead of being trimmed, which would throw.
		if (groupHeaderPosition != null) {
			this.groupHeaderPosition = groupHeaderPosition.trim().toUpperCase();
		} else {
			this.groupHeaderPosition = groupHeaderPosition;
		}
	}

	public String getGroupTextPosition() {
		return groupTextPosition;
	}

	/**
	 * Same normalization as setGroupHeaderPosition: trimmed and upper-cased, with null kept.
	 */
	public void setGroupTextPosition(String groupTextPosition) {
		if (groupTextPosition != null) {
			this.groupTextPosition = groupTextPosition.trim().toUpperCase();
		} else {
			this.groupTextPosition = groupTextPosition;
		}
	}

	public String getTextResourceEventName() {
		return textResourceEventName;
	}

	public void setTextResourceEventName(String textResourceEventName) {
		this.textResourceEventName = textResourceEventName;
	}

	public int getTextResouceEventType() {
		return textResouceEventType;
	}

	public void setTextResouceEventType(int textResouceEventType) {
		this.textResouceEventType = textResouceEventType;
	}
	
	public List<AttachmentResourceInfo> getAttachmentResourceInfos() {
		return attachmentResourceInfos;
	}

	public void setAttachmentResourceInfos(List<AttachmentResourceInfo> attachmentResourceInfos) {
		this.attachmentResourceInfos = attachmentResourceInfos;
	}

	@Override
	public String toString() {
		// The "textResourceName" label prints attachmentResourceName. A null storeMessageId
		// appears as false.
		return "[EmailExtensionConfiguration: " + "messageFrom: " + messageFrom + ", recipientTo: " + recipientTo
				+ ", recipientCC: " + recipientCC + ", recipientBCC: " + recipientBCC + ", supportIDN: " + supportIDN
				+ ", subject: " + subject + ", subjectParameterType: " + subjectParameterType + ", messageId: "
				+ messageId + ", messageIdParameterType: " + messageIdParameterType + ", storeMessageId: "
				+ (storeMessageId == null ? false : storeMessageId.booleanValue()) + ", messageIdStoreParam: "
				+ messageIdStoreParam + ", messageSourceType: " + messageSourceType + ", messageCharset: "
				+ messageCharset + ", messageMimeSubtype: " + messageMimeSubtype + ", messageText: " + messageText
				+ ", messageTextParameterType: " + messageTextParameterType + ", documentDisposition: "
				+ documentDisposition + ", attachmentName: " + attachmentName + ", attachmentNameParameterType: "
				+ attachmentNameParameterType + ", attachmentSelectionParameter: " + attachmentSelectionParameter
				+ ", textResourceEvent: " + textResourceEventName + ", textResourceName: " + attachmentResourceName
				+ ", plainTextResourceName: " + plainTextResourceName + ", htmlTextResourceName: "
				+ htmlTextResourceName + ", groupName: " + groupName + ", groupHeaderPosition: " + groupHeaderPosition
				+ ", groupTextPosition: " + groupTextPosition + ", attachmentResourceInfo: " + (attachmentResourceInfos == null ? "null" 
				: attachmentResourceInfos.toString()) + ", customMultiHeaderInfo: " + this.customMultiHeaderInfo + ", with: " + super.toString() + "]";
	}

	/**
	 * ec must not be null, since every branch reads its fields. An empty string counts as set and
	 * is kept. E.g. a child with subject "Hi" and messageText null keeps "Hi" and takes the
	 * parent's messageText. momsParameterNames, attachmentResourceInfos, textResouceEventType and
	 * customMultiHeaderInfo are not covered.
	 */
	public void inherit(EmailExtensionConfiguration ec) {
		super.inherit(ec);

		if (groupName == null)
			groupName = ec.groupName;

		if (messageFrom == null)
			messageFrom = ec.messageFrom;

		if (recipientTo == null)
			recipientTo = ec.recipientTo;

		if (recipientBCC == null)
			recipientBCC = ec.recipientBCC;

		if (recipientCC == null)
			recipientCC = ec.recipientCC;

		if (supportIDN == null)
			supportIDN = ec.supportIDN;

		if (subject == null)
			subject = ec.subject;

		if (subjectParameterType == null)
			subjectParameterType = ec.subjectParameterType;

		if (messageText == null)
			messageText = ec.messageText;

		if (messageSourceType == null)
			messageSourceType = ec.messageSourceType;

		if (messageMimeSubtype == null)
			messageMimeSubtype = ec.messageMimeSubtype;

		if (messageCharset == null)
			messageCharset = ec.messageCharset;

		if (messageTextParameterType == null)
			messageTextParameterType = ec.messageTextParameterType;

		if (documentDisposition == null)
			documentDisposition = ec.documentDisposition;

		if (attachmentName == null)
			attachmentName = ec.attachmentName;

		if (attachmentNameParameterType == null)
			attachmentNameParameterType = ec.attachmentNameParameterType;

		if (attachmentResourceName == null)
			attachmentResourceName = ec.attachmentResourceName;

		if (plainTextResourceName == null)
			plainTextResourceName = ec.plainTextResourceName;

		if (htmlTextResourceName == null)
			htmlTextResourceName = ec.htmlTextResourceName;

		if (textResourceEventName == null)
			textResourceEventName = ec.textResourceEventName;

		// Copied as stored in ec without re-running the setter's trimming; ec's value is already
		// normalized only if it came through the setter.
		if (groupHeaderPosition == null)
			groupHeaderPosition = ec.groupHeaderPosition;

		if (groupTextPosition == null)
			groupTextPosition = ec.groupTextPosition;

		// The message-id settings inherit independently, so a child may take the parent's id while
		// keeping its own parameter type.
		if (messageId == null)
			messageId = ec.messageId;
		if (messageIdParameterType == null)
			messageIdParameterType = ec.messageIdParameterType;
		if (storeMessageId == null)
			storeMessageId = ec.storeMessageId;
		if (messageIdStoreParam == null)
			messageIdStoreParam = ec.messageIdStoreParam;

		if (attachmentSelectionParameter == null)
			attachmentSelectionParameter = ec.attachmentSelectionParameter;
	}
}
