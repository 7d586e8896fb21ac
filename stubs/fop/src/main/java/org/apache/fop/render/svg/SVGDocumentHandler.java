package org.apache.fop.render.svg;

import java.awt.Dimension;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import org.apache.fop.apps.MimeConstants;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontEventAdapter;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.fonts.base14.Base14FontCollection;
import org.apache.fop.render.PrintRendererConfigurator;
import org.apache.fop.render.intermediate.AbstractXMLWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/*
 * Stand-in for a type of the modified FOP build that no registry serves (the served FOP keeps its
 * SVG output only in its sandbox; stubs/fop, README "Stand-ins"): a plain SVG output of the
 * intermediate format. The pages go into one SVG document as the pages of an SVG 1.2 page set,
 * the root sized like the first page; coordinates are millipoints (viewBox) and text, rectangles,
 * lines, clips, transforms and linked images are written as SVG elements.
 */
public class SVGDocumentHandler extends AbstractXMLWritingIFDocumentHandler {

    /** the SVG namespace */
    public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

    /** the XLink namespace */
    public static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    private FontInfo fontInfo;

    private boolean rootWritten;

    private int pageCount;

    private SVGPainter painter;

    /** {@inheritDoc} */
    protected String getMainNamespace() {
        return SVG_NAMESPACE;
    }

    /** {@inheritDoc} */
    public boolean supportsPagesOutOfOrder() {
        return false;
    }

    /** {@inheritDoc} */
    public String getMimeType() {
        return MimeConstants.MIME_SVG;
    }

    /** {@inheritDoc} */
    public IFDocumentHandlerConfigurator getConfigurator() {
        return new PrintRendererConfigurator(getUserAgent());
    }

    /** {@inheritDoc} */
    public FontInfo getFontInfo() {
        return this.fontInfo;
    }

    /** {@inheritDoc} */
    public void setFontInfo(FontInfo fontInfo) {
        this.fontInfo = fontInfo;
    }

    /** {@inheritDoc} */
    public void setDefaultFontInfo(FontInfo fontInfo) {
        FontManager fontManager = getUserAgent().getFactory().getFontManager();
        FontCollection[] fontCollections = new FontCollection[] {
                new Base14FontCollection(fontManager.isBase14KerningEnabled())
        };
        FontInfo fi = (fontInfo != null ? fontInfo : new FontInfo());
        fi.setEventListener(new FontEventAdapter(getUserAgent().getEventBroadcaster()));
        fontManager.setup(fi, fontCollections);
        setFontInfo(fi);
    }

    /** {@inheritDoc} */
    public void startDocument() throws IFException {
        super.startDocument();
        if (this.handler == null) {
            throw new IFException("No output set up for the SVG document", null);
        }
        try {
            this.handler.startDocument();
            this.rootWritten = false;
            this.pageCount = 0;
        } catch (SAXException e) {
            throw new IFException("SAX error in startDocument()", e);
        }
    }

    /** {@inheritDoc} */
    public void endDocument() throws IFException {
        try {
            if (this.rootWritten) {
                this.handler.endElement("pageSet");
                this.handler.endElement("svg");
            }
            this.handler.endDocument();
        } catch (SAXException e) {
            throw new IFException("SAX error in endDocument()", e);
        }
    }

    /** {@inheritDoc} */
    public void startPage(int index, String name, String pageMasterName, Dimension size)
            throws IFException {
        try {
            if (!this.rootWritten) {
                this.handler.startPrefixMapping("", SVG_NAMESPACE);
                this.handler.startPrefixMapping("xlink", XLINK_NAMESPACE);
                AttributesImpl atts = new AttributesImpl();
                addAttribute(atts, "version", "1.2");
                addSize(atts, size);
                this.handler.startElement("svg", atts);
                this.handler.startElement("pageSet");
                this.rootWritten = true;
            }
            this.pageCount++;
            AttributesImpl atts = new AttributesImpl();
            addAttribute(atts, "id", "page" + this.pageCount);
            addSize(atts, size);
            this.handler.startElement("page", atts);
        } catch (SAXException e) {
            throw new IFException("SAX error in startPage()", e);
        }
    }

    private static void addSize(AttributesImpl atts, Dimension size) {
        addAttribute(atts, "width", (size.width / 1000f) + "pt");
        addAttribute(atts, "height", (size.height / 1000f) + "pt");
        addAttribute(atts, "viewBox", "0 0 " + size.width + " " + size.height);
    }

    static void addAttribute(AttributesImpl atts, String name, String value) {
        atts.addAttribute("", name, name, "CDATA", value);
    }

    /** {@inheritDoc} */
    protected IFPainter internalStartPageContent() throws IFException {
        this.painter = new SVGPainter(this, this.handler);
        return this.painter;
    }

    /** {@inheritDoc} */
    public void endPageContent() throws IFException {
        this.painter.endPageContent();
        this.painter = null;
    }

    /** {@inheritDoc} */
    public void endPage() throws IFException {
        try {
            this.handler.endElement("page");
        } catch (SAXException e) {
            throw new IFException("SAX error in endPage()", e);
        }
    }

    /** {@inheritDoc} */
    public void handleExtensionObject(Object extension) throws IFException {
        //no extensions in SVG output
    }
}
