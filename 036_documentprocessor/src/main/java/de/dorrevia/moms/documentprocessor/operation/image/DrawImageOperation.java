/*
 * A mutable located page operation that pairs a PageOperationLocation with DrawImageMetadata, both
 * replaceable through setters. It defines no equals or hashCode, so instances compare by identity.
 */
package de.dorrevia.moms.documentprocessor.operation.image;

import de.dorrevia.moms.documentprocessor.operation.LocatedPageOperation;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

public class DrawImageOperation implements LocatedPageOperation {
	private static final long serialVersionUID = 1L;

	private PageOperationLocation location;
	private DrawImageMetadata metadata;

	/**
	 * Fills both fields with fresh default objects, so the getters return non-null until a setter
	 * or the other constructor supplies null.
	 */
	public DrawImageOperation() {
		this.location = new PageOperationLocation();
		this.metadata = new DrawImageMetadata();
	}

	public DrawImageOperation(PageOperationLocation location, DrawImageMetadata metadata) {
		this.location = location;
		this.metadata = metadata;
	}

	public PageOperationLocation getLocation() {
		return this.location;
	}

	public void setLocation(PageOperationLocation location) {
		this.location = location;
	}

	public DrawImageMetadata getMetadata() {
		return this.metadata;
	}

	public void setMetadata(DrawImageMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public String toString() {
		return "DrawImageOperation [location=" + location + ", metadata=" + metadata + "]";
	}
}
