/*
 * Page segment variant: it draws by including the named page segment at the converted x and y
 * position and serializes as the ps element, which the content handler turns back into this class.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.fop.afp.DataStream;

/**
 * Provides meta data for an AFP page segment.
 */
public class AfpPageSegmentImageData extends AfpPageObjectImageData {

	public AfpPageSegmentImageData(final String objectName) {
		super(objectName, SIGNATURE_PAGE_SEGMENT, AfpResourceType.PAGE_SEGMENT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "<psg" + getToStringData();
	}

	@Override
	protected void draw(final DataStream dataStream, final int[] coords) {
		dataStream.createIncludePageSegment(getPageObjectName(), coords[0], coords[1]);
	}

	@Override
	protected String getElementName() {
		return AfpXmlConst.PAGE_SEGMENT;
	}
}
