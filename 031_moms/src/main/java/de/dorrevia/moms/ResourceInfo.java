/*
 * Holds a resource's URL and the store state from which it is valid, so it can be serialized
 * alongside the bytes. The constructors and setValidSince each build a new MtextResourceStoreState
 * rather than keep the caller's. The Date constructor and getDate convert between a plain
 * timestamp and that state.
 */
package de.dorrevia.moms;

import java.io.Serializable;
import java.util.Date;

/**
 * Information about a resource: its URL and the store state it is valid since.
 */
public class ResourceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private MtextResourceStoreState validSince;
	private final String url;
	
	@Deprecated
	public ResourceInfo(Date date, String url) {
		this.validSince = new MtextResourceStoreState(new Date(date.getTime())); // defensive copy
		this.url = url;
	}
	
	public ResourceInfo(MtextResourceStoreState validSince, String url) {
		this.validSince = new MtextResourceStoreState(new Date(validSince.getTimestamp().getTime())); // defensive copy
		this.url = url;
	}
	
	@Deprecated
	public Date getDate() {
		return new Date(this.validSince.getTimestamp().getTime()); // defensive copy
	}
	
	public MtextResourceStoreState getValidSince() {
		return this.validSince;
	}
	
	public String getUrl() {
		return this.url;
	}

	public String toString() {
		// Prints the timestamp with Date's own toString, so the text depends on the default time
		// zone.
		return "URL: " + this.url + ", date: " + this.validSince.getTimestamp(); 
	}

	public void setValidSince(MtextResourceStoreState validSince) {
		this.validSince = new MtextResourceStoreState(validSince.getTimestamp());
	}
}
