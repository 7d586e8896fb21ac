package org.apache.fop.render.svg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.AbstractRenderingContext;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFState;
import org.apache.fop.traits.RuleStyle;
import org.apache.fop.util.ColorUtil;
import org.apache.fop.util.DOM2SAX;
import org.apache.fop.util.GenerationHelperContentHandler;

/*
 * Stand-in for a type of the modified FOP build that no registry serves (stubs/fop, README
 * "Stand-ins"): paints a page of the SVG output as SVG elements, in millipoints.
 */
public class SVGPainter extends AbstractIFPainter<SVGDocumentHandler> {

    private final GenerationHelperContentHandler handler;

    /** the number of open "g" elements of each open group, the page's at the bottom */
    private final Stack<int[]> openGroups = new Stack<int[]>();

    private int clipCount;

    /**
     * @param documentHandler the SVG document handler
     * @param handler the handler that receives the SVG elements
     */
    public SVGPainter(SVGDocumentHandler documentHandler, GenerationHelperContentHandler handler) {
        super(documentHandler);
        this.handler = handler;
        this.state = IFState.create();
        this.openGroups.push(new int[1]);
    }

    /** {@inheritDoc} */
    protected IFContext getContext() {
        return getDocumentHandler().getContext();
    }

    /** {@inheritDoc} */
    protected RenderingContext createRenderingContext() {
        return new AbstractRenderingContext(getUserAgent()) {
            public String getMimeType() {
                return getDocumentHandler().getMimeType();
            }
        };
    }

    /** {@inheritDoc} */
    public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect)
            throws IFException {
        startGroup(transform);
        if (clipRect != null) {
            clipRect(clipRect);
        }
    }

    /** {@inheritDoc} */
    public void endViewport() throws IFException {
        endGroup();
    }

    /** {@inheritDoc} */
    public void startGroup(AffineTransform transform) throws IFException {
        AttributesImpl atts = new AttributesImpl();
        if (transform != null && !transform.isIdentity()) {
            double[] m = new double[6];
            transform.getMatrix(m);
            StringBuilder sb = new StringBuilder("matrix(");
            for (int i = 0; i < 6; i++) {
                sb.append(i > 0 ? " " : "").append(m[i]);
            }
            SVGDocumentHandler.addAttribute(atts, "transform", sb.append(')').toString());
        }
        startElement("g", atts);
        this.openGroups.push(new int[] {1});
    }

    /** {@inheritDoc} */
    public void endGroup() throws IFException {
        closeGroups(this.openGroups.pop()[0]);
    }

    /** Closes the elements still open on the page. */
    void endPageContent() throws IFException {
        while (!this.openGroups.isEmpty()) {
            closeGroups(this.openGroups.pop()[0]);
        }
    }

    private void closeGroups(int count) throws IFException {
        try {
            for (int i = 0; i < count; i++) {
                this.handler.endElement("g");
            }
        } catch (SAXException e) {
            throw new IFException("SAX error while closing a group", e);
        }
    }

    /** {@inheritDoc} */
    public void clipRect(Rectangle rect) throws IFException {
        String id = "clip" + (++this.clipCount) + "-" + System.identityHashCode(this);
        AttributesImpl atts = new AttributesImpl();
        SVGDocumentHandler.addAttribute(atts, "id", id);
        startElement("clipPath", atts);
        element("rect", rectAttributes(rect));
        endElement("clipPath");
        atts = new AttributesImpl();
        SVGDocumentHandler.addAttribute(atts, "clip-path", "url(#" + id + ")");
        startElement("g", atts);
        this.openGroups.peek()[0]++;
    }

    /** {@inheritDoc} */
    public void fillRect(Rectangle rect, Paint fill) throws IFException {
        if (!(fill instanceof Color)) {
            return; //only plain colours are filled
        }
        AttributesImpl atts = rectAttributes(rect);
        addColor(atts, "fill", (Color)fill);
        element("rect", atts);
    }

    /** {@inheritDoc} */
    public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
            throws IFException {
        AttributesImpl atts = new AttributesImpl();
        SVGDocumentHandler.addAttribute(atts, "x1", Integer.toString(start.x));
        SVGDocumentHandler.addAttribute(atts, "y1", Integer.toString(start.y));
        SVGDocumentHandler.addAttribute(atts, "x2", Integer.toString(end.x));
        SVGDocumentHandler.addAttribute(atts, "y2", Integer.toString(end.y));
        SVGDocumentHandler.addAttribute(atts, "stroke-width", Integer.toString(width));
        addColor(atts, "stroke", color);
        if (style == RuleStyle.DOTTED) {
            SVGDocumentHandler.addAttribute(atts, "stroke-dasharray", width + " " + width);
        } else if (style == RuleStyle.DASHED) {
            SVGDocumentHandler.addAttribute(atts, "stroke-dasharray", (3 * width) + " " + width);
        }
        element("line", atts);
    }

    /** {@inheritDoc} */
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
            throws IFException {
        FontTriplet triplet = new FontTriplet(state.getFontFamily(), state.getFontStyle(),
                state.getFontWeight());
        Font font = getDocumentHandler().getFontInfo().getFontInstance(triplet, state.getFontSize());
        // one x position a character: the advances of the characters before it and the spacing
        StringBuilder xs = new StringBuilder();
        int pos = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (dx != null && i < dx.length) {
                pos += dx[i];
            }
            xs.append(i > 0 ? " " : "").append(pos);
            pos += font.getCharWidth(c) + letterSpacing + (c == ' ' ? wordSpacing : 0);
        }
        AttributesImpl atts = new AttributesImpl();
        SVGDocumentHandler.addAttribute(atts, "x", xs.toString());
        SVGDocumentHandler.addAttribute(atts, "y", Integer.toString(y));
        SVGDocumentHandler.addAttribute(atts, "font-family", state.getFontFamily());
        SVGDocumentHandler.addAttribute(atts, "font-style", state.getFontStyle());
        SVGDocumentHandler.addAttribute(atts, "font-weight", Integer.toString(state.getFontWeight()));
        SVGDocumentHandler.addAttribute(atts, "font-size", Integer.toString(state.getFontSize()));
        addColor(atts, "fill", state.getTextColor());
        try {
            this.handler.startElement("text", atts);
            char[] chars = text.toCharArray();
            this.handler.characters(chars, 0, chars.length);
            this.handler.endElement("text");
        } catch (SAXException e) {
            throw new IFException("SAX error in drawText()", e);
        }
    }

    /** {@inheritDoc} */
    public void drawImage(String uri, Rectangle rect) throws IFException {
        AttributesImpl atts = rectAttributes(rect);
        SVGDocumentHandler.addAttribute(atts, "preserveAspectRatio", "none");
        atts.addAttribute(SVGDocumentHandler.XLINK_NAMESPACE, "href", "xlink:href", "CDATA", uri);
        element("image", atts);
    }

    /** {@inheritDoc} */
    public void drawImage(Document doc, Rectangle rect) throws IFException {
        Element root = doc.getDocumentElement();
        if (!SVGDocumentHandler.SVG_NAMESPACE.equals(root.getNamespaceURI())) {
            return; //only SVG documents are taken over
        }
        // the document's root placed into the rectangle as a nested SVG viewport
        Element svg = (Element)root.cloneNode(true);
        svg.setAttribute("x", Integer.toString(rect.x));
        svg.setAttribute("y", Integer.toString(rect.y));
        svg.setAttribute("width", Integer.toString(rect.width));
        svg.setAttribute("height", Integer.toString(rect.height));
        try {
            new DOM2SAX(this.handler).writeFragment(svg);
        } catch (SAXException e) {
            throw new IFException("SAX error in drawImage()", e);
        }
    }

    private static AttributesImpl rectAttributes(Rectangle rect) {
        AttributesImpl atts = new AttributesImpl();
        SVGDocumentHandler.addAttribute(atts, "x", Integer.toString(rect.x));
        SVGDocumentHandler.addAttribute(atts, "y", Integer.toString(rect.y));
        SVGDocumentHandler.addAttribute(atts, "width", Integer.toString(rect.width));
        SVGDocumentHandler.addAttribute(atts, "height", Integer.toString(rect.height));
        return atts;
    }

    private static void addColor(AttributesImpl atts, String name, Color color) {
        Color c = (color != null ? color : Color.BLACK);
        SVGDocumentHandler.addAttribute(atts, name, ColorUtil.colorToString(new Color(c.getRGB())));
        if (c.getAlpha() < 255) {
            SVGDocumentHandler.addAttribute(atts, name + "-opacity",
                    Float.toString(c.getAlpha() / 255f));
        }
    }

    private void startElement(String name, AttributesImpl atts) throws IFException {
        try {
            this.handler.startElement(name, atts);
        } catch (SAXException e) {
            throw new IFException("SAX error while writing " + name, e);
        }
    }

    private void endElement(String name) throws IFException {
        try {
            this.handler.endElement(name);
        } catch (SAXException e) {
            throw new IFException("SAX error while writing " + name, e);
        }
    }

    private void element(String name, AttributesImpl atts) throws IFException {
        try {
            this.handler.element(name, atts);
        } catch (SAXException e) {
            throw new IFException("SAX error while writing " + name, e);
        }
    }
}
