/*
 * Turns intermediate-format drawing calls into absolutely positioned HTML, written through the
 * document handler's generator. Viewports and groups push and pop graphic contexts, and text
 * positions go through the current transform plus the page offset. Text is placed in nested divs:
 * an outer div carries the font settings and is only reopened when the font state changes; it is
 * closed on the next change or by flush. Text content gets mail and URL links, plus the current
 * hyperlink and any pending named anchor. Fonts are embedded once as base64 @font-face rules,
 * fills become bitmaps, and borders and lines are collected until flush.
 */
package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.format.render.IFPainterFeatureInfo;
import de.dorrevia.mtext.format.render.IFPainterProtectedBlank;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.CustomFont;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.render.ImageHandlerUtil;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFState;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;
import org.apache.fop.util.border.BorderAccumElement;
import org.apache.fop.util.border.Java2DBorderAccumulator;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.apache.xmlgraphics.util.QName;
import org.apache.xmlgraphics.util.io.Base64EncodeStream;

@SuppressFBWarnings(value = "SECRD")
public class HTMLPainter extends AbstractIFPainter<HTMLDocumentHandler>
    implements IFPainterProtectedBlank, IFHyperlinkPainter, IFPainterFeatureInfo
{
    private static Log log = LogFactory.getLog(HTMLPainter.class);

    /**
     * Collects border rectangles and lines, each with the transform current when it was drawn;
     * nothing is written until flush.
     */
    private Java2DBorderAccumulator borderAccumulator = new Java2DBorderAccumulator();

    /**
     * Saved contexts. A save pushes the current context and continues on a clone, so a restore
     * drops every transform applied since that save.
     */
    private Stack<GraphicContext> graphicContextStack = new Stack<GraphicContext>();
    /**
     * Current context; its transform maps text positions and is captured for borders, lines and
     * image rendering contexts.
     */
    private GraphicContext graphicContext = new GraphicContext();

    protected HTMLGenerator gen;

    /**
     * When true, the font-family list names the plain family after the embedded font as a
     * fallback.
     */
    private final boolean specifyFallbackFont;
    /**
     * Images whose names match an entry here are written as references under that entry's base URI
     * instead of being drawn.
     */
    protected final List<HTMLDocumentHandler.ReferencedImage> referencedImages;

    public HTMLPainter(HTMLDocumentHandler docHandler)
    {
        super(docHandler);
        gen = docHandler.getHTMLGenerator();
        // The font-changed flag of this state decides when drawText opens a new font div.
        state = IFState.create();
        specifyFallbackFont = docHandler.getSpecifyFallbackFont();
        referencedImages = docHandler.getReferencedImages();
    }

    private void saveGraphicsState()
    {
        graphicContextStack.push(graphicContext);
        // The pushed object is kept as it is and later changes go to the clone, so
        // restoreGraphicsState gets the exact earlier transform back.
        graphicContext = (GraphicContext) graphicContext.clone();
    }

    private void restoreGraphicsState()
    {
        // Each call must pair with an earlier save; popping an empty stack throws
        // EmptyStackException.
        graphicContext = graphicContextStack.pop();
    }

    private void concatenateTransformationMatrix(AffineTransform transform) throws IOException
    {
        // Identity transforms are skipped because concatenating them would change nothing.
        if (!transform.isIdentity())
            graphicContext.transform(transform);
    }

    public void startViewport(AffineTransform transform, Dimension size,
        Rectangle clipRect) throws IFException
    {
        // Only the transform is applied; size and clipRect are not used, since clipping is not
        // applied in this output.
        saveGraphicsState();
        try {
            concatenateTransformationMatrix(transform);
        }
        catch (IOException ioe) {
            throw new IFException("I/O error in startGroup()", ioe);
        }
    }

    public void endViewport() throws IFException
    {
        restoreGraphicsState();
    }

    public void startGroup(AffineTransform transform) throws IFException
    {
        saveGraphicsState();
        try {
            concatenateTransformationMatrix(transform);
        }
        catch (IOException ioe) {
            throw new IFException("I/O error in startGroup()", ioe);
        }
    }

    public void endGroup() throws IFException
    {
        restoreGraphicsState();
    }

    /**
     * Adds antialiasing and stroke normalization to the base hints for images rendered through
     * this painter.
     */
    protected Map createDefaultImageProcessingHints(ImageSessionContext sessionContext)
    {
        Map hints = super.createDefaultImageProcessingHints(sessionContext);
        hints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_NORMALIZE);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return hints;
    }

    /**
     * True while an outer font div is open and still needs its closing tag, from drawText or
     * flushFontDiv.
     */
    private boolean hasFontDiv = false;

    /**
     * Static, so the letter-positioning warning is logged at most once for all painters in the
     * class loader.
     */
    private static boolean letterPositionWarned = false;

    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
        throws IFException
    {
        // Whitespace-only runs emit nothing and leave the font-changed flag set, so the font div
        // opens with the next visible text.
        if (text.trim().length() == 0) {
            return;
        }
        if (dx != null && !letterPositionWarned) {
            letterPositionWarned = true;
            log.warn("Letter positioning not yet supported!");
        }
        if (documentHandler.isSoftHyphenDisabled())
        {
            boolean hyphenated = getContext().isHyphenated();
            if (hyphenated && text.endsWith("\u00AD"))
            {
                text = text.substring(0, text.length() - 1) + "-";
            }
        }
        // Coordinates are millipoints; the result includes the current transform and the page
        // position.
        Point2D transPoint = transformedPoint(x, y);
        try {
            StringBuffer sb = new StringBuffer();
            if (state.isFontChanged()) {
                // Font divs are siblings, not nested, so the previous one is closed before the new
                // one opens.
                if (hasFontDiv) {
                    gen.write("</div>\n", null);
                }

                // Null means the font could not be embedded, so only the family name can be used.
                String embedFontKey = setupAndEmbedFont(state);

                sb.append("<div style=\"font-family:'");
                // With embedded key K and fallback on this gives font-family:'K', 'Family'; with
                // fallback off only 'K'; with no key only 'Family'.
                if (embedFontKey != null)
                {
                    sb.append(embedFontKey + "'");
                    if (specifyFallbackFont)
                        sb.append(", '");
                }
                if (specifyFallbackFont || embedFontKey == null)
                    sb.append(escapeHTML(state.getFontFamily()) + "'");
                // Millipoints to points, for example 12000 gives 12.0pt.
                sb.append("; font-size:" + state.getFontSize() / 1000.0 + "pt");
                if (!"normal".equals(state.getFontStyle()))
                    sb.append("; font-style:" + escapeHTML(state.getFontStyle()));
                // Weight 400 is the CSS normal weight, so it is left out.
                if (state.getFontWeight() != 400)
                    sb.append("; font-weight:" + state.getFontWeight());
                sb.append("\">\n");

            }

            // The div top is placed one font size above the baseline y, for example y 100000 with
            // size 12000 gives top 88.0pt.
            sb.append("  <div style=\"position:absolute; left:" + transPoint.getX() / 1000.0
                    + "pt; top:" + (transPoint.getY() - state.getFontSize()) / 1000.0 + "pt");
            if (letterSpacing != 0) {
                sb.append("; letter-spacing:" + letterSpacing / 1000.0 + "pt");
            }
            if (wordSpacing != 0) {
                sb.append("; word-spacing:" + wordSpacing / 1000.0 + "pt");
            }
            Color color = state.getTextColor();
            // Black is left out because it is the default text color.
            if (color != null && !color.equals(Color.black))
            {
                sb.append("; color:rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() +")");
            }
            // nowrap keeps the run on one line at its absolute position.
            sb.append("; white-space: nowrap\">");
            sb.append(processText(text));
            sb.append("</div>\n");
            gen.write(sb.toString(), null);
            // The flag is only reset after the write succeeds, so after an IOException the next
            // text opens the font div again.
            if (state.isFontChanged()) {
                state.resetFontChanged();
                hasFontDiv = true;
            }
        }
        catch (IOException e) {
            throw new IFException("I/O error in drawText()", e);
        }
    }

    private final HashSet<String> embeddedFonts = new HashSet<String>();

    private String setupAndEmbedFont(IFState ifState) throws IOException
    {
        FontInfo fontInfo = getUserAgent().getDocumentHandler().getFontInfo();
        FontTriplet triplet = new FontTriplet(ifState.getFontFamily(),
                ifState.getFontStyle(), ifState.getFontWeight());
        // Unknown triplets fall back to the default font key.
        String fontKey = fontInfo.getInternalFontKeyOrDefault(triplet);
        Typeface font = (Typeface) fontInfo.getFonts().get(fontKey);
        String embedFontName = escapeHTML(font.getEmbedFontName());
        // The check uses the name from the possibly lazy wrapper, before unwrapping, so a repeated
        // font skips loading.
        if (embeddedFonts.contains(embedFontName)) {
            return embedFontName;
        }
        // Lazy fonts are unwrapped, possibly over several levels, to reach the font that holds the
        // file data.
        while (font instanceof LazyFont)
        {
            font = ((LazyFont) font).getRealFont();
        }
        // Only custom fonts have font data to embed; for others the caller writes the family name
        // only.
        if (!(font instanceof CustomFont)) {
            return null;
        }

        InputStream fontStream = getInputStreamOnFont((CustomFont) font);
        if (fontStream == null)
        {
            return null;
        }
        try {

        StringBuffer sb = new StringBuffer("<style type=\"text/css\">\n");
        sb.append("@font-face {\n");
        sb.append("  font-family: '" + embedFontName + "';\n");
        if (!"normal".equals(triplet.getStyle()))
            sb.append("  font-style:" + escapeHTML(triplet.getStyle()) + ";\n");
        if (triplet.getWeight() != 400)
            sb.append("  font-weight:" + triplet.getWeight() + ";\n");
        // The font bytes follow as base64 inside this data URI, and the closing part is written
        // after the stream.
        sb.append("  src: url(data:font/truetype;charset=utf-8;base64,");

        gen.write(sb.toString(), null);
        // Bytes are buffered, base64-encoded and stripped of newlines before reaching the
        // generator's stream, so the data URI stays on one line; the false flag keeps the
        // generator's stream open when out is closed.
        OutputStream out = new BufferedOutputStream(
                new Base64EncodeStream(
                        new NewLineRemoverOutputStream(gen.getOutputStream()), false));
        int numRead;
        byte[] buf = new byte[2048];
        while ((numRead = fontStream.read(buf)) >= 0) {
            out.write(buf, 0, numRead);
        }
        // Closing flushes the buffer and the final base64 block before the rule is closed.
        out.close();
        gen.writeln(");\n}\n</style>");
        } finally {
            // The font stream is closed even when writing fails; the name is only recorded after
            // success, so a failed font is tried again on the next change.
            fontStream.close();
        }

        embeddedFonts.add(embedFontName);

        return embedFontName;
    }

    @SuppressFBWarnings(value = "SECSSSRFUC")
    private static InputStream getInputStreamOnFont(CustomFont font) throws IOException {
        // Non-embeddable fonts yield null.
        if (font.isEmbeddable(false))
        {
            InputStream in = null;
            // Get it from the URI
            Source source = font.getEmbedFileSource();
            if (source == null) {
                // Without a file source, the embed resource name is looked up on the classpath
                // next to this class.
                if (font.getEmbedResourceName() != null) {
                    source = new StreamSource(HTMLPainter.class.getResourceAsStream(font.getEmbedResourceName()));
                }
                if (source == null) {
                    return null;
                }
            }
            if (source instanceof StreamSource) {
                in = ((StreamSource) source).getInputStream();
            }
            // Otherwise the system id is opened as a URL, and a malformed one is reported as
            // FileNotFoundException.
            if (in == null && source.getSystemId() != null) {
                try {
                    in = new java.net.URL(source.getSystemId()).openStream();
                }
                catch (MalformedURLException e) {
                    throw new FileNotFoundException("File not found. URL could not be resolved: "
                            + e.getMessage());
                }
            }
            // Null means no data was found, and the caller then falls back to the family name.
            if (in == null) {
                return null;
            }
            if (!(in instanceof java.io.BufferedInputStream)) {
                in = new java.io.BufferedInputStream(in);
            }
            return in;
        }
        else
        {
            return null;
        }
    }

    /**
     * Mail addresses are linked first, each piece between them is scanned for URLs, and the final
     * tail of each piece gets the current hyperlink or named anchor.
     */
    private String processText(String text)
    {
        return processTextMail(text);
    }

    /**
     * A segment is word characters with optional inner hyphens, so "a-b" matches but "-a" does
     * not; hostnames are dot-joined segments.
     */
    private static final String URL_HOSTNAME_SEGMENT = "[\\w](?:[\\w-]*[\\w])?";

    private static final String URL_HOSTNAME =
            URL_HOSTNAME_SEGMENT + "(?:\\." + URL_HOSTNAME_SEGMENT + ")*";

    private static final Pattern URL_PATTERN = Pattern.compile(
//         1   prefix: start of string or some whitespace
            "(^|.*?\\s+)" +
//         2   the whole link
            "(" +
            "(?:" +
//         3   scheme: with optional //, 4 scheme name
            "(([a-zA-Z][\\w+-\\.]+):(?://)?)" +
//         5   host
            "(" + URL_HOSTNAME + ")" +
//         6, 7 empty, 8 alternative host starting with www. or web.
            "|(())((?:www|web)\\." + URL_HOSTNAME + ")" +
            ")" +
//         9   port
            "((?::\\d{1,5})?)" +
//         10  path
            "((?:/\\S*)?)" +
            ")" +
            // (end of string or some whitespace)
            "(?:$|\\s+)"
    );

    private String processTextURL(String text)
    {
        StringBuffer buffer = new StringBuffer();

        Matcher matcher = URL_PATTERN.matcher(text);
        int end = 0;
        // find(end) resets the matcher and searches from the end of the previous link.
        while (matcher.find(end)) {
            MatchResult result = matcher.toMatchResult();

            String lead = result.group(1);
            String link = result.group(2);

            // Leads are escaped as plain text and do not get the current hyperlink or named
            // anchor.
            buffer.append(escapeHTML(lead));
            buffer.append("<a href=\"");
            buffer.append(escapeHTML(link));
            buffer.append("\" title=\"");
            buffer.append(escapeHTML(link));
            buffer.append("\">");
            buffer.append(escapeHTML(link));
            buffer.append("</a>");

            end = result.end(2);
        }
        // Only the text after the last link goes through processHyperlink.
        buffer.append(processHyperlink(escapeHTML(text.substring(end))));

        return buffer.toString();
    }

    /**
     * Nested hyperlink contents; the innermost, on top, applies to text.
     */
    private final Stack<Hyperlink> mHyperlink = new Stack<Hyperlink>();
    /**
     * Set by renderNamedAnchor and written with the next text that reaches processHyperlink.
     */
    private String mNamedAnchor;

    /**
     * The argument is already escaped. Without a hyperlink, a pending anchor is written as an
     * empty element before the text and then cleared; with one, the text is wrapped in a link that
     * carries the anchor as its id.
     */
    private String processHyperlink(String escapeHTML) {
        StringBuffer buffer = new StringBuffer();
        String namedAnchor = getNamedAnchor();
        if (getHyperlink() == null)
        {
            if (namedAnchor != null)
            {
                buffer.append("<a id=\"");
                buffer.append(escapeHTML(namedAnchor));
                buffer.append("\"/>");
                resetNamedAnchor();
            }
            buffer.append(escapeHTML);
        }
        else
        {
            // The href and title are the escaped string form of the hyperlink object.
            String hyperlink = escapeHTML(String.valueOf(getHyperlink()));
            buffer.append("<a href=\"");
            buffer.append(hyperlink);
            buffer.append("\" title=\"");
            buffer.append(hyperlink);
            if (namedAnchor != null)
            {
                buffer.append("\" id=\"");
                buffer.append(escapeHTML(namedAnchor));
            }
            buffer.append("\">");
            buffer.append(escapeHTML);
            buffer.append("</a>");
        }
        return buffer.toString();
    }

    private static final String MAIL_LOCAL_PART_SEGMENT =
            "[\\w!#$%&'*+-/=?^_`{|}~]+";

    /**
     * Groups follow the URL pattern: group 1 is the lead, group 2 the whole address, and the
     * whitespace after it is left for the next lead.
     */
    private static final Pattern MAIL_PATTERN = Pattern.compile(
//         1   prefix: start of string or some whitespace
            "(^|.*?\\s+)" +
//         2   the whole address
            "(" +
//         3   local part
            "(" + MAIL_LOCAL_PART_SEGMENT + "(?:\\." + MAIL_LOCAL_PART_SEGMENT + ")*)" +
//         4   host
            "@(" + URL_HOSTNAME + ")" +
            ")" +
            // (end of string or some whitespace)
            "(?:$|\\s+)"
    );

    private String processTextMail(String text)
    {
        StringBuffer buffer = new StringBuffer();

        Matcher matcher = MAIL_PATTERN.matcher(text);
        int end = 0;
        while (matcher.find(end)) {
            MatchResult result = matcher.toMatchResult();

            String lead = result.group(1);
            String mail = result.group(2);

            // The lead before each address goes through URL handling, so URLs before an address
            // still get links.
            buffer.append(processTextURL(lead));
            buffer.append("<a href=\"mailto:");
            buffer.append(escapeHTML(mail));
            buffer.append("\" title=\"");
            buffer.append(escapeHTML(mail));
            buffer.append("\">");
            buffer.append(escapeHTML(mail));
            buffer.append("</a>");

            // The next search starts right after the address, so the whitespace after it becomes
            // the next lead.
            end = result.end(2);
        }
        buffer.append(processTextURL(text.substring(end)));

        return buffer.toString();
    }

    private static double millipointsToMm(int value) {
        double result = ((double) (value * 254)) / 720;
        return Math.floor(result + 0.5) / 1000;
    }

    // Appends the name if the last path segment of the URI has neither a query nor an extension
    String createFullUri(String name, String uri)
    {
        int lastIndex = uri.lastIndexOf("/") != -1 ? uri.lastIndexOf("/") : uri.lastIndexOf("\\");
        String uriEnd = lastIndex > -1 ? uri.substring(lastIndex) : uri;
        if (!(uriEnd.contains("?") || uriEnd.contains(".")))
        {
            uri += name;
        }
        return uri;
    }

    protected static final Pattern IMAGE_NAME_PATTERN = Pattern.compile(
            // *:// or */ or *\
            "(?:.*[/\\\\])*" +
            "([^?]*)" +
            // optional query string
            "(?:\\?.*)?"
    );

    public void drawImage(String uri, Rectangle rect) throws IFException
    {
        Matcher matcher = IMAGE_NAME_PATTERN.matcher(uri);
        String name;
        if (!matcher.find()) {
            // No match gives an empty name, which is still checked against the referenced images.
            name = "";
        } else {
            MatchResult result = matcher.toMatchResult();
            name = result.group(1);
        }
        // Check whether image is a reference to an image in the HTML-files
        // hierarchy
        for (HTMLDocumentHandler.ReferencedImage refImg : referencedImages)
        {
            // The first matching referenced image wins; the tag gets the base URI plus name and
            // the original URI.
            if (refImg.matches(name))
            {
                String fullName = createFullUri(name, refImg.getBaseUri());
                try
                {
                    gen.writeImageTag(createRenderingContext(), rect, fullName, uri);
                }
                catch (IOException e)
                {
                    throw new IFException("I/O error in drawImage()", e);
                }
                return;
            }
        }
        // Images that are not referenced are loaded and drawn through the inherited URI handling.
        drawImageUsingURI(uri, rect);
    }

    public void drawImage(Object obj, Rectangle rect) throws IFException
    {
        drawImageUsingObject(obj, rect);
    }

    protected IFContext getContext()
    {
        return documentHandler.getContext();
    }

    @Override
    protected HTMLRenderingContext createRenderingContext()
    {
        // Image handlers get the same point mapping, page size and live transform as text, so
        // their output lines up with it.
        return new HTMLRenderingContext(getUserAgent(), gen)
        {
            @Override
            public Point2D transformedPoint(int x, int y) {
                return HTMLPainter.this.transformedPoint(x, y);
            }

            @Override
            public Dimension getPageSize()
            {
                return documentHandler.getPageSize();
            }

            @Override
            public AffineTransform getTransform() {
                // Read at call time, so it gives the transform current when the handler runs, not
                // when the context was created.
                return graphicContext.getTransform();
            }
        };
    }

    protected AffineTransform getTransform()
    {
        return graphicContext.getTransform();
    }

    private Point2D transformedPoint(int x, int y)
    {
        AffineTransform at = graphicContext.getTransform();
        Point2D.Float orgPoint = new Point2D.Float(x, y);
        Point2D.Float transPoint = new Point2D.Float();
        at.transform(orgPoint, transPoint);
        // The page position is added to y, so the point is placed within the whole output rather
        // than within its page.
        transPoint.y += documentHandler.getPagePosition();
        return transPoint;
    }

    private final static String escapeHTML(String text)
    {
        return HTMLGenerator.escapeHTML(text);
    }

    @Override
    public void clipRect(Rectangle rect) throws IFException {
        // Clipping is not applied
    }

    public void fillRect(Rectangle rect, final Paint fill) throws IFException
    {
        // A null fill draws nothing; otherwise the paint is drawn into a bitmap the size of rect.
        if (fill != null) {
            final Rectangle boundingBox = rect;
            final Dimension dim = boundingBox.getSize();
            Graphics2DImagePainter painter = new Graphics2DImagePainter() {
                public void paint(Graphics2D g2d, Rectangle2D area) {
                    g2d.setPaint(fill);
                    g2d.fill(area);
                }
                public Dimension getImageSize() {
                    return dim.getSize();
                }
            };
            // The name combines size and paint, for example "Rect
            // java.awt.Dimension[width=…,height=…], java.awt.Color[…]", and only identifies the
            // bitmap.
            StringBuffer rectName = new StringBuffer(rect.getSize().toString());
            rectName.append(", ");
            rectName.append(fill.toString());
            paintMarksAsBitmap("Rect " + rectName, painter, boundingBox);
        }
    }

    /**
     * Paints marks using a Graphics2DImagePainter.
     * @param bitmapUri URI of the bitmap (for cache identification)
     * @param painter the Graphics2DImagePainter
     * @param boundingBox the bounding box of the marks to paint
     * @throws IFException if an error occurs while handling the bitmap
     */
    private void paintMarksAsBitmap(String bitmapUri,
            Graphics2DImagePainter painter, Rectangle boundingBox) throws IFException
    {
        ImageInfo info = new ImageInfo(bitmapUri, null);
        ImageSize size = new ImageSize();
        // The bounding box is in millipoints, so the image has the same size as the area it
        // covers.
        size.setSizeInMillipoints(boundingBox.width, boundingBox.height);
        info.setSize(size);

        ImageGraphics2D img = new ImageGraphics2D(info, painter);

        Map<QName, String> hints = new HashMap<QName, String>();
        // Forces the painter to be converted to a bitmap.
        hints.put(ImageHandlerUtil.CONVERSION_MODE, ImageHandlerUtil.CONVERSION_MODE_BITMAP);

        DrawImageRequest drawImageRequest = new DrawImageRequest();
        drawImageRequest.mOriginalImage = img;
        drawImageRequest.mRect = boundingBox;
        drawImageRequest.mAdditionalHints = hints;
        // Caching is turned off because this image is created for this one call and is not loaded
        // from a URI.
        drawImageRequest.mIsCacheSupressed = true;
        try
        {
            unsafeDrawImage(drawImageRequest);
        }
        catch (IOException ioe)
        {
            throw new IFException("I/O error while painting marks using a bitmap", ioe);
        }
        catch (ImageException ie)
        {
            throw new IFException("Error while painting marks using a bitmap", ie);
        }
    }

    @Override
    public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after, BorderProps start,
            BorderProps end) throws IFException {
        // Nothing is recorded when all four sides are null.
        if (before != null || after != null || start != null || end != null)
        {
            AffineTransform at = graphicContext.getTransform();
            // The transform is captured now, because the context may change before flush renders
            // the border.
            borderAccumulator.add(new BorderAccumElement.BorderRect(at, rect, before, after, start, end));
        }
    }

    @Override
    public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
            throws IFException
    {
        AffineTransform at = graphicContext.getTransform();
        borderAccumulator.add(new BorderAccumElement.Line(at, start, end, width, color, style));
    }

    public void flush() throws IFException
    {
        // The open font div is closed first, then the collected borders and lines are rendered as
        // bitmaps.
        flushFontDiv();

        Map hints = new HashMap();
        hints.put(ImageHandlerUtil.CONVERSION_MODE, ImageHandlerUtil.CONVERSION_MODE_BITMAP);
        this.flushBorderAccumulator(borderAccumulator, true, hints);
    }

    private void flushFontDiv() throws IFException {
        if (hasFontDiv) {
            try {
                gen.write("</div>\n", null);
                hasFontDiv = false;
            }
            catch (IOException e) {
                throw new IFException("I/O error in endContent()", e);
            }
        }
    }

    public void renderNamedAnchor(String anchor) throws IFException
    {
        // Only the latest anchor is kept; it is written with the next text.
        mNamedAnchor = anchor;
    }

    public void startHyperlinkContent(Hyperlink hyperlink) throws IFException
    {
        mHyperlink.push(hyperlink);
    }

    public void endHyperlinkContent() throws IFException
    {
        // An unmatched end is ignored rather than throwing.
        if (!mHyperlink.isEmpty())
        {
            mHyperlink.pop();
        }
    }

    public Hyperlink getHyperlink()
    {
        return mHyperlink.isEmpty() ? null : mHyperlink.peek();
    }

    public String getNamedAnchor()
    {
        return mNamedAnchor;
    }

    public void resetNamedAnchor()
    {
        mNamedAnchor = null;
    }

    public boolean isIgnoreHyperlinks() {
        return false;
    }

    public boolean isUnsupportedFeature(Feature feature)
    {
        // Combining character positioning is reported as unsupported, in line with drawText
        // ignoring dx.
        return feature == Feature.COMBINING_CHARACTER_POSITIONING;
    }

    public boolean isUnsupportedFeature(Feature feature, Object value)
    {
        return feature == Feature.COMBINING_CHARACTER_POSITIONING;
    }

}
