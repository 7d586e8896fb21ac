package de.dorrevia.mtext.format.extensions.graf;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializer for MGraf image objects: one element with the size and uuid of the object, holding
 * one line element per MGraf source line.
 */
public class MGrafImageObjSerializer {

	/** The namespace of the serialized MGraf objects. */
	public static final String NAMESPACE = "http://www.dorrevia.de/mtext/mgraf";

	/**
	 * Serializes the given MGrafImageObj to a SAX stream.
	 */
	public void serialize(MGrafImageObj imageObj, ContentHandler handler) throws SAXException {
		handler.startPrefixMapping("", NAMESPACE);
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "width", "width", "CDATA", Integer.toString(imageObj.getOriginalWidth()));
		atts.addAttribute("", "height", "height", "CDATA", Integer.toString(imageObj.getOriginalHeight()));
		String uuid = imageObj.getUuid();
		if (uuid != null) {
			atts.addAttribute("", "uuid", "uuid", "CDATA", uuid);
		}
		handler.startElement(NAMESPACE, "mgraf", "mgraf", atts);
		String[] lines = imageObj.getImageData().getGrfLines();
		if (lines != null) {
			for (String line : lines) {
				handler.startElement(NAMESPACE, "line", "line", new AttributesImpl());
				handler.characters(line.toCharArray(), 0, line.length());
				handler.endElement(NAMESPACE, "line", "line");
			}
		}
		handler.endElement(NAMESPACE, "mgraf", "mgraf");
		handler.endPrefixMapping("");
	}
}
