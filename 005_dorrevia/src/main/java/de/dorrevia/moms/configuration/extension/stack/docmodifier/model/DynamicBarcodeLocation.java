/*
 * Barcode placement that adds an orientation-inversion flag to the dynamic location fields and can
 * turn itself into a plain BarcodeLocation.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeLocation;

import java.io.Serializable;

public class DynamicBarcodeLocation extends DynamicPageOperationLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean mInvertOrientation = false;

	public DynamicBarcodeLocation() {
	}
	
	public DynamicBarcodeLocation(DynamicBarcodeLocation location) {
		super(location);
		this.mInvertOrientation = location.mInvertOrientation;
	}

	public boolean isInvertOrientation() {
		return mInvertOrientation;
	}
	public void setInvertOrientation(boolean invertOrientation) {
		this.mInvertOrientation = invertOrientation;
	}

	@Override
	public DynamicBarcodeLocation clone() {
		return new DynamicBarcodeLocation(this);
	}	

	public static BarcodeLocation getSimpleBarcodeLocation(DynamicBarcodeLocation dynamicBarcodeLocation) {
		// Copies orientation, inversion, X, Y and z-order as they are stored. The parameter names
		// and the dynamic-position flag are not carried, and no parameter lookup happens here.
		// Null input gives null.
		if (dynamicBarcodeLocation == null) return null;
		BarcodeLocation barcodeLocation = new BarcodeLocation();
		barcodeLocation.setInvertOrientation(dynamicBarcodeLocation.mInvertOrientation);
		barcodeLocation.setOrientation(dynamicBarcodeLocation.getOrientation());
		barcodeLocation.setPositionX(dynamicBarcodeLocation.getPositionX());
		barcodeLocation.setPositionY(dynamicBarcodeLocation.getPositionY());
		barcodeLocation.setZOrder(dynamicBarcodeLocation.getZOrder());

		return barcodeLocation;
	}
}
