/*
 * A mutable located page operation that pairs a PageOperationLocation with WatermarkMetadata, both
 * replaceable through setters. It has no equals or hashCode, so instances compare by identity.
 */
package de.dorrevia.moms.documentprocessor.operation.watermark;

import de.dorrevia.moms.documentprocessor.operation.LocatedPageOperation;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

public class WatermarkOperation implements LocatedPageOperation {

	private static final long serialVersionUID = 1L;

	private PageOperationLocation location;
	private WatermarkMetadata metadata;

	/**
	 * Creates a default location and default metadata, so getLocation and getMetadata return
	 * non-null, although the metadata's resource URI is still null at this point.
	 */
	public WatermarkOperation() {
		this.location = new PageOperationLocation();
		this.metadata = new WatermarkMetadata();
	}

	public WatermarkOperation(PageOperationLocation location, WatermarkMetadata metadata) {
		this.location = location;
		this.metadata = metadata;
	}

	@Override
	public PageOperationLocation getLocation() {
		return this.location;
	}

	public void setLocation(PageOperationLocation location) {
		this.location = location;
	}

	public WatermarkMetadata getMetadata() {
		return this.metadata;
	}

	public void setMetadata(WatermarkMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public String toString() {
		return "WatermarkOperation [location=" + location + ", metadata=" + metadata + "]";
	}
}
