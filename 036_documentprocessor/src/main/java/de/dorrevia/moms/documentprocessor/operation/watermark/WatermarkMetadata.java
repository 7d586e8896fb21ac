/*
 * A mutable holder for a watermark's resource URI string, which can be given at construction, left
 * null, or set later.
 */
package de.dorrevia.moms.documentprocessor.operation.watermark;

import java.io.Serializable;

public class WatermarkMetadata implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resourceURI;

	public String getResourceURI() {
		return resourceURI;
	}

	public void setResourceURI(String url) {
		this.resourceURI = url;
	}

	/**
	 * Leaves resourceURI null. In that case toString prints resourceURI=null.
	 */
	public WatermarkMetadata() {
	}

	public WatermarkMetadata(String resourceURI) {
		this.resourceURI = resourceURI;
	}

	@Override
	public String toString() {
		return "WatermarkMetadata [resourceURI=" + resourceURI + "]";
	}
}
