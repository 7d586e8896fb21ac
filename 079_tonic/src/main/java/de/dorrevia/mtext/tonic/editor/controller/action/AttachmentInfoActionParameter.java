/*
 * Promise parameter that takes a base folder and an attachment URI. It carries results back
 * through setters: page count, embedded attachment URI and size, which default to 0 or null until
 * set. Its resolve parameters are null rather than an array.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;

public class AttachmentInfoActionParameter extends AbstractPromiseActionParameter {

	public int getSize() {
		return mSize;
	}

	private String mAttachmentURI;
	private String mEmbeddedAttachmentURI;

	private final FolderName mBase;

	private int mAttachmentPageCount;

	private int mSize;

	public AttachmentInfoActionParameter(FolderName base, String attachmentURI, JavaScriptObject promise,
		FunctionProp promiseResolveFunc, FunctionProp promiseRejectFunc) {
		super(promise, promiseResolveFunc, promiseRejectFunc);
		mBase = base;
		mAttachmentURI = attachmentURI;
	}

	public String getAttachmentURI() {
		return mAttachmentURI;
	}

	public int getAttachmentPageCount() {
		return mAttachmentPageCount;
	}

	public void setAttachmentPageCount(int attachmentPageCount) {
		mAttachmentPageCount = attachmentPageCount;
	}

	public String getEmbeddedAttachmentURI() {
		return mEmbeddedAttachmentURI;
	}

	public void setEmbeddedAttachmentURI(String embeddedAttachmentURI) {
		mEmbeddedAttachmentURI = embeddedAttachmentURI;
	}

	@Override
	public Object[] createPromiseResolveParameters() {
		return null;
	}

	public void setSize(int size) {
		mSize = size;
	}

	public FolderName getBase() {
		return mBase;
	}
}
