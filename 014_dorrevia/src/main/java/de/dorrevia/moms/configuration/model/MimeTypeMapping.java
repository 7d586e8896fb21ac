/*
 * Pairs a file extension with a MIME type. Both are stored exactly as passed, with no trimming,
 * case folding or checks, and both stay null when the no-argument constructor is used.
 */
package de.dorrevia.moms.configuration.model;

public class MimeTypeMapping extends Node {

	private static final long serialVersionUID = 1L;

	private String extension;
	private String mimeType;


	public MimeTypeMapping() {
		super();
	}

	public MimeTypeMapping( String fileExtension, String mimeType) {
		super();

		this.extension = fileExtension;
		this.mimeType = mimeType;
	}


	public String getExtension() {
		return extension;
	}

	public void setExtension(String fileExtension) {
		extension = fileExtension;
	}


	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}


}
