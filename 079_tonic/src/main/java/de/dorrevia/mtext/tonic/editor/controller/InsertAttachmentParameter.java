/*
 * Carries where an attachment is to be inserted, with an optional URI and page number. Without
 * them the URI is null and the page number -1; the URI can still be set later, while position and
 * page number are fixed.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class InsertAttachmentParameter {
	
	private final TreePosition mPosition;
	private final int mPageNumber;
	private String mUri;

	public InsertAttachmentParameter(TreePosition position) {
		this(position, null);
	}
	
	public InsertAttachmentParameter(TreePosition position, String uri) {
		this(position, uri, -1);
	}
	
    public InsertAttachmentParameter(TreePosition position, String uri, int pageNumber) {
    	mPosition = position;
    	mUri = uri;
    	mPageNumber = pageNumber;
    }

	public TreePosition getPosition() {
		return mPosition;
	}

	public int getPageNumber() {
		return mPageNumber;
	}
	
	public void setUri(String uri) {
		mUri = uri;
	}
	
	public String getUri() {
		return mUri;
	}
	
}
