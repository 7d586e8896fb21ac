/*
 * Holds the inputs of an attachment put: base folder, attachment URI, data, section id, document
 * part id and section params, all given to the constructor. Only the embedded attachment URI has a
 * setter, so it starts null and is filled in later by whichever code handles the action.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.script.AttachmentSectionParams;

public class PutAttachmentActionParameter
{
	private String mAttachmentURI;
	private String mAttachmentData;
	private String mEmbeddedAttachmentURI;
	private String mAttachmentSectionId;
	private String mDocumentPartId;
	private AttachmentSectionParams mAttachmentParams;

	/**
	 * The only field declared final; the other fields have no setters except the embedded URI.
	 */
	private final FolderName mBase;

	public PutAttachmentActionParameter(FolderName base, String attachmentURI, String attachmentData,
			String attachmentSectionId, String documentPartId,
			AttachmentSectionParams attachmentParams)
	{
		mBase = base;
		mAttachmentURI = attachmentURI;
		mAttachmentData = attachmentData;
		mAttachmentSectionId = attachmentSectionId;
		mDocumentPartId = documentPartId;
		mAttachmentParams = attachmentParams;
	}

	public String getAttachmentURI()
	{
		return mAttachmentURI;
	}

	public String getAttachmentData()
	{
		return mAttachmentData;
	}

	public String getEmbeddedAttachmentURI()
	{
		return mEmbeddedAttachmentURI;
	}

	/**
	 * The only mutator; getEmbeddedAttachmentURI returns null until this is called.
	 */
	public void setEmbeddedAttachmentURI(String embeddedAttachmentURI)
	{
		mEmbeddedAttachmentURI = embeddedAttachmentURI;
	}

	public String getAttachmentSectionId()
	{
		return mAttachmentSectionId;
	}

	public String getDocumentPartId()
	{
		return mDocumentPartId;
	}

	public AttachmentSectionParams getAttachmentSectionParams()
	{
		return mAttachmentParams;
	}

	public FolderName getBase()
	{
		return mBase;
	}
}
