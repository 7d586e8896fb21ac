/*
 * Implements a Java2D graphics context that does not rasterize but writes one text command per
 * line (".GRF …" drawing commands and ".IMAGE …" references) to a caller-supplied writer. Text,
 * straight-line shapes and rendered images are handled. Text arrives through the public
 * drawString(StringBuilder, PDFont, AffineTransform, double), which records font and point size in
 * fields before the character-iterator overload builds the commands. The last emitted font name
 * and text color are cached, so those commands are written only when they change. Images are
 * encoded as PNG into entries from ImageStorage and then referenced by their URI.
 */
package de.dorrevia.mtext.convert.pdf;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.debug.Debug;
import org.apache.pdfbox.g2d.PDFBoxG2DExtension;
import org.apache.pdfbox.g2d.PDFBoxRenderingHints;
import org.apache.pdfbox.pdmodel.font.FontManager;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.AwtCMAPHolder;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;
import org.apache.xmlgraphics.util.workaround.G2DDrawingAction;
import org.apache.xmlgraphics.util.workaround.G2DImageAction;
import org.apache.xmlgraphics.util.workaround.G2DWorkaroundUtil;

public class MTextGraphics2D extends AbstractGraphics2D {

    /**
     * Each pair is a regular expression, escaped for that reason, and its replacement tag;
     * drawString applies them in this order to the text before writing the .TXL command.
     */
    public static final String[][] SPECIAL_CHARACTERS_SUBSTITUTION = {
            {"\\*", "<A002A>"},
            {"\\$", "<A0024>"}
    };

    /**
     * Receives every command followed by a line break; this class writes to it but never flushes
     * or closes it.
     */
    private BufferedWriter mBufferedWriter;
    /**
     * Maps a PDF font family name to the output font name; may be null, and unmapped names pass
     * through unchanged.
     */
    private Map<String, String> mPdfToMtextFontNames;
    /**
     * Set by the public drawString overload; while null, text is written as neither bold nor
     * italic.
     */
    private PDFont mTextPDFont = null;
    /**
     * Last name written with .GRF .FTN; null forces a font command before the first text.
     */
    private String mCurrentGrfFont = null;
    private ImageStorage mImageStorage;
    /**
     * Starts as black, so black text needs no .RGB TEXT command until another color has been used.
     */
    private Color mCurrentTextColor = Color.BLACK;
    /**
     * Point size used for the .TCW size value; it stays at 12 if the iterator drawString is called
     * without the public overload.
     */
    private double mCurrentPointSize = 12;

    /**
     * Main constructor.
     */
    public MTextGraphics2D(boolean textAsShapes, BufferedWriter bufferedWriter, Map<String, String> pdfToMtextFontNames, ImageStorage imageStorage) {
        super(textAsShapes);
        mAwtCMAPHolder = new AwtCMAPHolder();
        mBufferedWriter = bufferedWriter;
        mPdfToMtextFontNames = pdfToMtextFontNames;
        mImageStorage = imageStorage;
    }

    /**
     * Copy constructor.
     */
    public MTextGraphics2D(AbstractGraphics2D g) {
        super(g);
        mAwtCMAPHolder = new AwtCMAPHolder();
    }

    /**
     * {@inheritDoc}
     */
    protected Map<RenderingHints.Key, Object> makeG2DExtensions() {
        // Registering the inner extension under the PDFBox hint key routes PDFBox glyph callbacks
        // back into this instance's glyph methods.
        return Collections.singletonMap(PDFBoxRenderingHints.KEY_PDFBOX_G2D_EXTENSION, new PDFBoxG2DExtensionMText());
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        //Calculate transform matrix
        AffineTransform atBackup = getTransform();
        // Concatenating xform captures the full device transform in tmpAt; restoring atBackup
        // afterwards leaves this graphics' transform unchanged for later calls.
        transform(xform);
        AffineTransform tmpAt = getTransform();
        setTransform(new AffineTransform());
        setTransform(atBackup);

        if (img instanceof BufferedImage) {
            img = BitmapImageUtil.convertTosRGB(((BufferedImage) img), null);
        }

        G2DImageAction action = G2DImageAction.create(img, tmpAt);

        // A negative Y scale means the image is mirrored vertically, so the pixels are flipped;
        // the bounds computed below still get a positive height.
        boolean flipY = action.at.getScaleY() < 0;
        if (flipY) {
            action.image = BitmapImageUtil.flipVertical(action.image);
        }

        // Nothing is written and no storage entry is opened when there are no pixels to draw.
        if (action.image == null) {
            return;
        }

        try {
            //Calc print size
            Rectangle2D printRect = new Rectangle(action.image.getWidth(), action.image.getHeight());

            //Calculate coordinates and size of the image rectangle
            printRect = action.at.createTransformedShape(printRect).getBounds2D();

            //Safe unit metric coordinates and size
            UnitValue left = new UnitValue(printRect.getMinX(), UnitValue.INTERNAL);
            // These are the bounds of the transformed pixel rectangle; e.g. a 100×50 image under a
            // scale of 2 gives width 200 and height 100 internal units.
            UnitValue top = new UnitValue(printRect.getMinY(), UnitValue.INTERNAL);
            UnitValue height = new UnitValue(printRect.getHeight(), UnitValue.INTERNAL);
            UnitValue width = new UnitValue(printRect.getWidth(), UnitValue.INTERNAL);

            //Calculate DPI from pixel size and print size
            double dpiX = action.image.getWidth() / width.getValue(UnitValue.INCH);
            // DPI is pixel count divided by printed inches; e.g. 300 pixels printed 2 inches wide
            // gives dpiX 150.
            double dpiY = action.image.getHeight() / height.getValue(UnitValue.INCH);

            //Calculate PNG and save it
            ImageStorage.ImageStorageData newImage = mImageStorage.prepareNewImage();
            // The storage entry is closed whether encoding succeeds or fails.
            try {
            // Only the first PNG writer whose default TYPE_INT_RGB metadata is writable and
            // supports the standard format is used; the break stops further writes. If none
            // qualifies, no pixels are written, but the entry is still closed and the .IMAGE
            // command is still emitted.
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
            while (writers.hasNext()) {
                ImageWriter writer = writers.next();
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
                IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
                if (!metadata.isReadOnly() && metadata.isStandardMetadataFormatSupported()) {
                    setDPI(metadata, dpiX, dpiY);
                    ImageOutputStream stream = ImageIO.createImageOutputStream(newImage.getStream());
                    // The stream is closed even when writing fails. The IOException then still
                    // closes the entry below but skips the .IMAGE command.
                    try {
                        writer.setOutput(stream);
                        writer.write(metadata, new IIOImage(action.image, null, metadata), writeParam);
                    } finally {
                        stream.close();
                    }
                    break;
                }
            }
            } finally {
            mImageStorage.close(newImage);
            }

            //Output GRF command
            StringBuffer imageCommand = new StringBuffer(".IMAGE Url='");

            // A URI starting with a backslash gets a second one prepended; otherwise only the part
            // after the last backslash is used, e.g. "dir\img1.png" becomes "img1.png", and a URI
            // with no backslash is kept whole because lastIndexOf returns -1.
            String imageUri = newImage.getUri();
            if (imageUri.startsWith("\\")) {
                imageCommand.append("\\");
                imageCommand.append(imageUri);
            } else {
                imageCommand.append(imageUri.substring(imageUri.lastIndexOf("\\") + 1));
            }

            // Left and Top come from the minimum corner of the transformed bounds; all four values
            // are written in centimeters.
            imageCommand.append("' Left=" + left.toString(UnitValue.CM) + " Top=" + top.toString(UnitValue.CM) +
                    " Width=" + width.toString(UnitValue.CM) + " Height=" + height.toString(UnitValue.CM));
            // Rotation is taken from the full transform and the attribute is left out when it
            // truncates to 0 degrees.
            int rotateDeg = getRotation(tmpAt);
            if (rotateDeg != 0) {
                imageCommand.append(" Rotation=" + rotateDeg);
            }
            writelnGrfCommand(imageCommand.toString());

        } catch (IOException e) {
            // An IOException, including one thrown from setDPI, ends the method here, so no .IMAGE
            // command is written for that image.
            Debug.reportException("Error in MTextGraphics2D.drawRenderedImage()", e);
        }

    }

    private void setDPI(IIOMetadata metadata, double dpiX, double dpiY) throws IIOInvalidTreeException {
        // Dividing DPI by 10 and by 2.54 gives dots per millimeter; e.g. 254 dpi gives about 10.
        double dpmX = 1 * dpiX / 10 / 2.54f;
        double dpmY = 1 * dpiY / 10 / 2.54f;

        // for PNG, it's dots per millimeter
        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(dpmX));

        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(dpmY));

        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);

        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);

        // mergeTree can throw IIOInvalidTreeException, an IOException, which drawRenderedImage
        // catches and reports.
        metadata.mergeTree("javax_imageio_1.0", root);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {

    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return null;
    }

    @Override
    public void setRenderingHints(Map hints) {

    }

    @Override
    public void addRenderingHints(Map hints) {

    }

    @Override
    public Graphics create() {
        return null;
    }

    @Override
    public void setXORMode(Color c1) {

    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        return null;
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {

    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // Placement comes from the current transform combined with a translation by x and y.
        if (img instanceof RenderedImage) {
            drawRenderedImage((RenderedImage) img, AffineTransform.getTranslateInstance(x, y));
            return true;
        } else {
            // Images that are not RenderedImage instances raise an exception instead of returning
            // false.
            throw new UnsupportedOperationException("Invalid image class.");
        }
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return false;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        StringBuilder text = new StringBuilder();
        for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
            text.append(iterator.current());
        }
        // An empty iterator writes no commands at all, not even a font or position.
        if (text.length() == 0) {
            return;
        }

        AffineTransform trans = getTransform();
        Point2D.Float orgPoint = new Point2D.Float(x, y);
        Point2D.Float transPoint = new Point2D.Float();
        // Only the origin point is transformed; the characters' own advances are not used, and the
        // whole string is placed as one command.
        trans.transform(orgPoint, transPoint);

        // Rotation is the negated angle of the first transform column, truncated to whole degrees;
        // e.g. shearY 1 and scaleX 0 give atan2 of π/2, so -90.
        int rotateDeg = getRotation(trans);
        int coorX = (int) Constants.twipsToMGraf(transPoint.getX());
        int coorY = (int) Constants.twipsToMGraf(transPoint.getY());

        try {
            //Set font
            String fontName = Pdf2MTextReader.getFontFamilyName(mTextPDFont);

            // The map is consulted only when present and containing the name; otherwise the PDF
            // family name is written as is.
            if (mPdfToMtextFontNames != null && mPdfToMtextFontNames.containsKey(fontName)) {
                fontName = mPdfToMtextFontNames.get(fontName);
            }

            // The font command is written only when the name differs from the last one emitted.
            if (mCurrentGrfFont == null || (!mCurrentGrfFont.equals(fontName))) {
                writelnGrfCommand(".GRF .FTN " + fontName);
                mCurrentGrfFont = fontName;
            }

            //Set .GRF .TCW
            StringBuffer sb = new StringBuffer(".GRF .TCW " + coorY + "/" + coorX);
            // Coordinates go Y first, then X, then an optional rotation; e.g. Y 500, X 200 and 90
            // degrees give ".GRF .TCW 500/200/90", to which the size part is appended.
            if (rotateDeg != 0) {
                sb.append("/" + rotateDeg);
            }

            // The point size is multiplied by 1000 and sent through the same conversion as the
            // coordinates, then truncated, and appended as "size/0".
            int fontSize = (int) Constants.twipsToMGraf(mCurrentPointSize * 1000);
            sb.append(" " + fontSize + "/0");

            writelnGrfCommand(sb.toString());

            String grafText = text.toString();

            //Apply Workarounds
            for (String[] rule : SPECIAL_CHARACTERS_SUBSTITUTION) {
                // replaceAll treats rule[0] as a regex, which is why the patterns escape * and $;
                // the replacement tags contain no $ or backslash, so they are inserted literally.
                grafText = grafText.replaceAll(rule[0], rule[1]);
            }

            //Set .GRF .TXL
            StringBuilder grfTXLCommand = new StringBuilder(".GRF .TXL ");

            boolean isBold = false;
            boolean isItalic = false;
            // Bold and italic are derived from the base font name, so a null font or a null base
            // font gives plain text.
            if (mTextPDFont != null && mTextPDFont.getBaseFont() != null) {
                isBold = FontManager.isBold(mTextPDFont.getBaseFont());
                isItalic = FontManager.isItalic(mTextPDFont.getBaseFont());
            }

            // The markers nest: bold opens first and closes last, so bold italic "Hi" becomes
            // ".GRF .TXL <F><K>Hi<J><N>".
            if (isBold) {
                grfTXLCommand.append("<F>");
            }

            if (isItalic) {
                grfTXLCommand.append("<K>");
            }

            grfTXLCommand.append(grafText);

            if (isItalic) {
                grfTXLCommand.append("<J>");
            }

            if (isBold) {
                grfTXLCommand.append("<N>");
            }

            //Set text color if it changed
            Color textColor = getColor();
            // The color command must come before the .TXL command so it applies to this text; it
            // is written only when the color changed since the last text.
            if (!mCurrentTextColor.equals(textColor)) {
                writelnGrfCommand(".GRF .RGB TEXT " + textColor.getRed() + "/" + textColor.getGreen() + "/" + textColor.getBlue());
                mCurrentTextColor = textColor;
            }

            //Write command
            writelnGrfCommand(grfTXLCommand.toString());

        } catch (IOException e) {
            // An IOException ends the call; a font name cached above stays cached because it was
            // set only after its command was written.
            Debug.reportException("Error in MTextGraphics2D.drawString()", e);
        }
    }

    @Override
    public void fill(Shape shape) {
        // Fills and outlines share doDrawing; only outlines additionally write a line width.
        doDrawing(G2DDrawingAction.createFill(shape, getPaint(), getTransform()));
    }

    @Override
    public void draw(Shape s) {
        doDrawing(G2DDrawingAction.createDraw(s, getStroke(), getPaint(), getTransform()));
    }

    private void doDrawing(G2DDrawingAction action) {
        try {
            // When action.shape is null after these steps, nothing at all is written for this
            // call.
            G2DWorkaroundUtil.doClipping(action, getClip());
            G2DWorkaroundUtil.doTestZeroOpacity(action);

            if (action.shape == null) {
                return;
            }

            // Paint and stroke commands precede the path; a Bezier segment raises an IOException
            // only after they were written, so they then stand without a path.
            applyPaint(action.paint, action.fill);
            if (!action.fill) {
                applyStroke(action.stroke);
            }

            processPathIterator(action.shape.getPathIterator(action.at));
        } catch (IOException e) {
            // Path failures are logged as a debug message, not reported as exceptions, and drawing
            // continues with the next call.
            Debug.message("Error in MTextGraphics2D.doDrawing(): " + e.getMessage(), 2);
        }
    }

    /**
     * Segment commands are buffered per subpath because the header, .SDA for closed and .SLN for
     * open, is known only after a SEG_CLOSE has or has not appeared. For example, moveto(0,0), two
     * lineto segments and close give .SDA with the start point, two .DTV lines and a final .DTV
     * back to the start.
     */
    private void processPathIterator(PathIterator iter) throws IOException {
        if (iter.isDone()) {
            // empty path
            return;
        }
        // Six slots fit the largest segment, a cubic with three points, although only the first
        // two values are read here.
        double[] vals = new double[6];
        int x = 0;
        int y = 0;
        int startX = 0;
        int startY = 0;
        List<String> grfCommandsList = new ArrayList<String>();
        boolean closedPolygon = false;
        boolean polygonStarted = false;

        while (!iter.isDone()) {
            int type = iter.currentSegment(vals);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // A new moveto first flushes the previous subpath, and the closed flag is
                    // reset for the next one.
                    if (polygonStarted) {
                        writePolygonCommands(startX, startY, closedPolygon, grfCommandsList);
                        closedPolygon = false;
                    }
                    startX = (int) Constants.twipsToMGraf(vals[0]);
                    startY = (int) Constants.twipsToMGraf(vals[1]);
                    polygonStarted = true;
                    break;
                case PathIterator.SEG_LINETO:
                    x = (int) Constants.twipsToMGraf(vals[0]);
                    y = (int) Constants.twipsToMGraf(vals[1]);
                    grfCommandsList.add(".GRF .DTV " + y + "/" + x);
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing adds an explicit line back to the subpath's start point.
                    grfCommandsList.add(".GRF .DTV " + startY + "/" + startX);
                    closedPolygon = true;
                    break;
                case PathIterator.SEG_QUADTO:
                    throw new IOException("Not supported shapes with quadratic bezier curves!");
                case PathIterator.SEG_CUBICTO:
                    throw new IOException("Not supported shapes with bezier curves!");
                default:
                    throw new IllegalStateException("Must not get here");
            }
            iter.next();
        }
        // Flushes the last subpath; segments that arrive before any moveto use 0/0 as the start.
        writePolygonCommands(startX, startY, closedPolygon, grfCommandsList);
    }

    /**
     * Points are written Y before X, as in the text commands; the list is cleared so the caller
     * can reuse it for the next subpath.
     */
    private void writePolygonCommands(int x, int y, boolean closedPolygon, List<String> grfCommands) throws IOException {
        if (closedPolygon) {
            writelnGrfCommand(".GRF .SDA " + y + "/" + x);
        } else {
            writelnGrfCommand(".GRF .SLN " + y + "/" + x);
        }
        for (Iterator<String> iter = grfCommands.iterator(); iter.hasNext();) {
            writelnGrfCommand(iter.next());
        }
        grfCommands.clear();
    }

    protected void applyPaint(Paint paint, boolean fill) throws IOException {
        if (paint instanceof Color) {
            Color color = (Color) paint;
            // Fills set color 0 to white with a zero line width and color 1 to the paint, while
            // outlines set color 0 to the paint; other Paint types only log a message, so the
            // previous colors stay active.
            if (fill) {
                writelnGrfCommand(".GRF .RGB 0 255/255/255");
                writelnGrfCommand(".GRF .LNA 0/0/0");
                writelnGrfCommand(".GRF .RGB 1 " + color.getRed() + "/" + color.getGreen() + "/" + color.getBlue());
                writelnGrfCommand(".GRF .CAA 1/1");
            } else {
                writelnGrfCommand(".GRF .RGB 0 " + color.getRed() + "/" + color.getGreen() + "/" + color.getBlue());
                writelnGrfCommand(".GRF .CAA 0/0");
            }
        } else {
            Debug.message("Unsupported Paint: " + paint.getClass().getName(), 2);
        }
    }

    protected void applyStroke(Stroke stroke) throws IOException {
        if (stroke instanceof BasicStroke) {
            BasicStroke bs = (BasicStroke) stroke;
            float lw = bs.getLineWidth();
            Point2D ptSrc = new Point2D.Double(lw, 0);
            // deltaTransform applies scale and rotation but not translation to the width vector.
            Point2D ptDest = getTransform().deltaTransform(ptSrc, null);
            double width = ptDest.distance(0, 0) / 1000.0; // need tenths of mm for mText
            // The length is divided by 1000, then by 0.426 and rounded, then capped at 6; e.g. a
            // length of 2130 gives 2.13, then 5, so ".GRF .LNA 5/0/0". The
            // UnsupportedOperationException for other strokes is not caught by doDrawing and
            // reaches the caller.
            width = Math.round(width / 0.426f);
            if (width > 6) {
                width = 6;
            }
            writelnGrfCommand(".GRF .LNA " + ((int) width) + "/0/0");
        } else {
            throw new UnsupportedOperationException("Unsupported Stroke: " + stroke.getClass().getName());
        }
    }

    private void writelnGrfCommand(String command) throws IOException {
        mBufferedWriter.write(command);
        mBufferedWriter.newLine();
    }

    /**
     * A null builder writes nothing; MTextPageDrawer's first call can pass null when the first
     * character already breaks the run, and that call is ignored here.
     */
    public void drawString(StringBuilder text, PDFont pdFont, AffineTransform at, double pointsize) {
        //Set font and point size
        if (text != null) {
            mTextPDFont = pdFont;
            mCurrentPointSize = pointsize;

            //Transform and draw
            AffineTransform backupAt = getTransform();
            // Concatenates the run's transform onto the current one so the text is drawn at the
            // run origin, then restores the previous transform; the font and size fields keep
            // their values after the call.
            transform(at);
            drawString(text.toString(), 0f, 0f);
            setTransform(backupAt);
        }
    }

    /**
     * Retrieve rotation from transformation matrix.
     *
     * @param trans Transform matrix.
     */
    private int getRotation(AffineTransform trans) {
        //Calculate rotation
        double rotateRad = -Math.atan2(trans.getShearY(), trans.getScaleX());

        //Convert to DEG like it's expected by mText
        return (int) Math.toDegrees(rotateRad);
    }

    /**
     * Forwards the three glyph callbacks to the outer instance; embedFont does nothing, and
     * isFinalColorSupported reports false.
     */
    private final class PDFBoxG2DExtensionMText implements PDFBoxG2DExtension {
        public void strokeGlyphVector(GlyphVector glyphVector) {
            MTextGraphics2D.this.strokeGlyphVector(glyphVector);
        }

        public void fillGlyphVector(GlyphVector glyphVector) {
            MTextGraphics2D.this.fillGlyphVector(glyphVector);
        }

        public void fillGlyphVectorForStroke(GlyphVector glyphVector) {
            MTextGraphics2D.this.fillGlyphVectorForStroke(glyphVector);
        }

        public void embedFont(Font awtFont) {
        }

        public boolean isFinalColorSupported() {
            return false;
        }
    }
}
