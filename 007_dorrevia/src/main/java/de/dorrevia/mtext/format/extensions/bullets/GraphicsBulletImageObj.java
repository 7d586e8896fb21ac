package de.dorrevia.mtext.format.extensions.bullets;

import de.dorrevia.mtext.editor.model.GraphicsBulletData;

import org.apache.xmlgraphics.util.ObjWithUuid;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A graphics bullet (a drawn symbol in front of a paragraph) as an image object of the
 * intermediate format.
 */
public class GraphicsBulletImageObj extends ObjWithUuid implements XMLizable {

    /** The namespace of the serialized bullets. */
    public static final String NAMESPACE = "http://www.dorrevia.de/mtext/bullet";

    private final GraphicsBulletData mBulletData;

    public GraphicsBulletImageObj(GraphicsBulletData bulletData) {
        mBulletData = bulletData;
    }

    public GraphicsBulletData getBulletData() {
        return mBulletData;
    }

    /**
     * The uuid is made from the bullet's text form, so equal bullets share it.
     */
    @Override
    public String getUuid() {
        if (mUuid == null) {
            mUuid = computeUuid(new String[] {mBulletData.toString()});
        }
        return mUuid;
    }

    /**
     * Writes one element whose value attribute holds the bullet in the form GraphicsBulletData.parse
     * reads.
     */
    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        handler.startPrefixMapping("", NAMESPACE);
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "value", "value", "CDATA", mBulletData.toString());
        String uuid = getUuid();
        if (uuid != null) {
            atts.addAttribute("", "uuid", "uuid", "CDATA", uuid);
        }
        handler.startElement(NAMESPACE, "bullet", "bullet", atts);
        handler.endElement(NAMESPACE, "bullet", "bullet");
        handler.endPrefixMapping("");
    }
}
