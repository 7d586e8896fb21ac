/*
 * Bundles a resource's bytes with its ResourceInfo in one serializable value; both are stored and
 * returned as passed, not copied.
 */
package de.dorrevia.moms;

import java.io.Serializable;

public class ResourceAndInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] resource;
	private ResourceInfo info;

	public ResourceAndInfo(byte[] resource, ResourceInfo info) {
		this.resource = resource;
		this.info = info;
	}

	public String toString() {
		// A null resource array makes this throw NullPointerException.
		return this.info + ", size: " + this.resource.length; 
	}
	
	public byte[] getResource() {
		return this.resource;
	}
	
	public ResourceInfo getInfo() {
		return this.info;
	}
	
}
