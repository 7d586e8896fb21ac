/*
 * Promise parameter for embedding an object: provider URI, Base64 data, name and base folder are
 * fixed at construction. The embedded object URI is set afterwards and becomes the single resolve
 * argument, which is null if it was never set.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;

/**
 * DocumentAction parameter for embedding objects into the open document.
 */
public class EmbedObjectActionParameter extends AbstractPromiseActionParameter {

	private final String mObjectName;
	private final String mObjectDataBase64;
	private final String mAttachmentProviderUri;
	private final FolderName mBase;

	private String mEmbeddedObjectURI;

	public EmbedObjectActionParameter(String attachmentProviderUri, String objectDataBase64, String objectName,
		FolderName base, JavaScriptObject promise, FunctionProp promiseResolveFunc, FunctionProp promiseRejectFunc)
	{
		super(promise, promiseResolveFunc, promiseRejectFunc);
		mAttachmentProviderUri = attachmentProviderUri;
		mObjectDataBase64 = objectDataBase64;
		mObjectName = objectName;
		mBase = base;
	}

	public String getAttachmentProviderUri() {
		return mAttachmentProviderUri;
	}

	public String getObjectDataBase64() {
		return mObjectDataBase64;
	}

	public String getObjectName() {
		return mObjectName;
	}

	public String getEmbeddedObjectURI() {
		return mEmbeddedObjectURI;
	}

	public void setEmbeddedObjectURI(String embeddedObjectURI) {
		mEmbeddedObjectURI = embeddedObjectURI;
	}

	public FolderName getBase() {
		return mBase;
	}

	@Override
	public Object[] createPromiseResolveParameters() {
		return new Object[]{ mEmbeddedObjectURI };
	}
}
