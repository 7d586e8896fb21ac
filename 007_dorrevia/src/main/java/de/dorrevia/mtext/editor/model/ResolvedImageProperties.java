package de.dorrevia.mtext.editor.model;

import java.util.Date;

public class ResolvedImageProperties {
    
	private final String mOriginalImageUri;
	
	private final Date mValidSince;
	
	private final String mResolvedImageUri;
	
	public ResolvedImageProperties(String imageUri, String resolvedUri, Date validSince) {
		mOriginalImageUri = imageUri;
		mResolvedImageUri = resolvedUri;
		mValidSince = validSince;
	}

	/**
	 * Returns the original imageUri, not resolvedUri; getResolvedImageUri returns the latter.
	 */
	public String getResolvedName() {
		return mOriginalImageUri;
	}

	/**
	 * Returns the time from which the resolved image is valid.
	 * 
	 * @return the date the image is valid since, may be null
	 */	
	public Date getValidSince() {
		return mValidSince;
	}
	
	public String getResolvedImageUri() {
		return mResolvedImageUri;
	}    
}
