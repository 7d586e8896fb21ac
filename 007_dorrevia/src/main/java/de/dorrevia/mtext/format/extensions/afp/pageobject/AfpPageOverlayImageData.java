/*
 * Page overlay variant: it draws by including the named overlay at the converted x and y position
 * and serializes as the ovr element, which the content handler maps back to this class.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.fop.afp.DataStream;

/**
 * Provides meta data for an AFP page overlay.
 */
public class AfpPageOverlayImageData extends AfpPageObjectImageData {

	public AfpPageOverlayImageData(final String objectName) {
		super(objectName, SIGNATURE_PAGE_OVERLAY, AfpResourceType.OVERLAY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "<ovr" + getToStringData();
	}

	@Override
	protected void draw(final DataStream dataStream, final int[] coords) {
		dataStream.createIncludePageOverlay(getPageObjectName(), coords[0], coords[1]);
	}

	@Override
	protected String getElementName() {
		return AfpXmlConst.OVR;
	}
}
