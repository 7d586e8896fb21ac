package de.dorrevia.mtext.format.extensions.afp.pageobject;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.IOException;

import org.apache.fop.afp.AFPUnitConverter;
import org.apache.fop.afp.DataStream;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Provides meta data for an AFP page object.
 */
public abstract class AfpPageObjectImageData extends BitmapImageData implements XMLizable {
	
	/** internal name of a page overlay related object */
	public static final String SIGNATURE_PAGE_OVERLAY = "OVL";

	/** internal name of an image related object */
	public static final String SIGNATURE_PAGE_SEGMENT = "IPS";

	/** internal name of an object container related object */
	public static final String SIGNATURE_OBJECT_CONTAINER = "CON";

	private final String mObjectName;
	private final String mObjectSignature;
	private final AfpResourceType mResourceType;

	/**
	 * Main constructor for special signatures.
	 *
	 * @param objectName the object's name (to be stored in AFP)
	 * @param afpSignature signature
	 * @param type the resource type
	 */
	public AfpPageObjectImageData(final String objectName, final String afpSignature, final AfpResourceType type) {
		// The superclass gets the unpadded name as both values; only mObjectName is padded.
		super(objectName, objectName);
		this.mObjectSignature = afpSignature;
		// pad the name with blanks to at least eight characters
		String objName = objectName + "";
		for (int i = objName.length(); i < 8; i++) {
			objName += " ";
		}
		this.mObjectName = objName;
		mResourceType = type;
	}

	@Override
	protected RenderedImage getImageInternal() {
		// There is no raster image: both getImageInternal variants and getMetadataInternal return
		// null.
		return null;
	}
	
	@Override
	public String getResolvedName() {
		return getName(); 
	}

	protected RenderedImage getImageInternal(double pWAspectRatio, double pHAspectRatio) {
		return null;
	}

	@Override
	protected BitmapImageMetadata getMetadataInternal() throws IOException, ProviderException {
		return null;
	}

	/**
	 * Returns the trailing part of the string representation.
	 * 
	 * @return the name attribute and the closing of the tag
	 */
	public String getToStringData() {
		// The subclasses' toString prepends the tag, so "<ovr" plus this gives "<ovr f=NAME/>".
		return " f=" + getName() + "/>";
	}

	@Override
	public abstract String toString();

	/**
	 * Returns the object signature (MCF) to be identified.
	 * 
	 * @return the signature to be used to "find" this object
	 */
	public String getObjectSignature() {
		return mObjectSignature;
	}

	/**
	 * Returns the AFP page object's name, padded with blanks to at least
	 * eight characters.
	 * 
	 * @return the page object's name
	 */
	protected String getPageObjectName() {
		return mObjectName;
	}

	/**
	 * Draw the object
	 * 
	 * @param dataStream
	 *            data stream to write to
	 * @param unitConv
	 *            unit converter
	 * @param rect
	 *            the img pos
	 */
	public void draw(final DataStream dataStream, final AFPUnitConverter unitConv, final Rectangle rect) {
		float[] srcPts = new float[] { rect.x, rect.y };
		// Only the top-left corner is converted from millipoints to device units; coords[0] is x
		// and coords[1] is y.
		int[] coords = unitConv.mpts2units(srcPts);
		draw(dataStream, coords);
	}

	/**
	 * Draw the object.
	 * 
	 * @param dataStream
	 *            data stream to write to
	 * @param coords
	 *            the resolution converted img coordinates
	 */
	protected abstract void draw(final DataStream dataStream, int[] coords);

	/**
	 * Returns the AFP resource type of this object.
	 * 
	 * @return resource type
	 */
	public AfpResourceType getResourceType() {
		return mResourceType;
	}
	
	protected abstract String getElementName();

	 public void toSAX(ContentHandler handler) throws SAXException {
	        handler.startPrefixMapping("", AfpXmlConst.NAMESPACE);
	        AttributesImpl atts = new AttributesImpl();
	        // The padded name is written out. When it is read back, it is already at least eight
	        // characters long, so no more padding is added.
	        atts.addAttribute(AfpXmlConst.NAMESPACE, AfpXmlConst.NAME, "name", "", getPageObjectName());
	        
	        final String elementName = getElementName();
	        
	        handler.startElement(AfpXmlConst.NAMESPACE, elementName, elementName, atts);
	        handler.endElement(AfpXmlConst.NAMESPACE, elementName, elementName);
	        handler.endPrefixMapping("");
	    }

	/**
	 * This does nothing, because there is no stored file to look up.
	 */
	@Override
	public void checkExists() {
		// nop
	}


}
