/*
 * Turns FOP intermediate-format painting calls into line-based .GRF commands written through the
 * document handler's MTXMGenerator. drawText merges consecutive text runs into one pending text
 * object while font, style, weight, size, colour, rotation and line position stay compatible. The
 * pending object is written out by flushGrfText when a run breaks that rule or when flush is
 * called. A stack of graphic contexts, driven by startGroup and endGroup, holds the transform that
 * maps coordinates for both text and images. After any text or embedded graphic has been written,
 * flush adds one closing MGRAF FIX command.
 */
package de.dorrevia.mtext.fop.render.mtxm;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.format.extensions.graf.MGrafImageObj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFState;
import org.apache.xmlgraphics.java2d.GraphicContext;

/**
 * Painter for the MTXM output. The pending text object and the written-flag carry state between
 * calls, so flush must be called to emit the last text run.
 */
public class MTXMPainter extends AbstractIFPainter<MTXMDocumentHandler> {

    private static Log log = LogFactory.getLog(MTXMPainter.class);

    /**
     * Saved graphic contexts from startGroup. Each endGroup pops one, so the calls must be
     * balanced; an unmatched endGroup makes Stack.pop throw EmptyStackException.
     */
    private Stack graphicContextStack = new Stack();
    private GraphicContext graphicContext = new GraphicContext();
    private MTXMGenerator gen;

    /**
     * Text collected by drawText that has not yet been written out. It is null when nothing is
     * pending.
     */
    private GrfTextObject currentGrfText;
    /**
     * Set when any .GRF text or graphic data has been emitted, and cleared once the MGRAF FIX
     * command is written.
     */
    private boolean isGraphicCommandWritten = false;

    public MTXMPainter(MTXMDocumentHandler documentHandler) {
        super(documentHandler);
        gen = documentHandler.getMTXMGenerator();
        state = IFState.create();
    }

    public void startViewport(AffineTransform transform, Dimension size,
                              Rectangle clipRect) throws IFException {
        //TODO Implement this
    }

    public void endViewport() throws IFException {
        //TODO Implement this
    }

    /**
     * Saves the current context before the group's transform is concatenated, so endGroup returns
     * exactly to the transform that applied before the group.
     */
    public void startGroup(AffineTransform transform) throws IFException {
        saveGraphicsState();
        try {
            concatenateTransformationMatrix(transform);
        } catch (IOException ioe) {
            throw new IFException("I/O error in startGroup()", ioe);
        }
    }

    public void endGroup() throws IFException {
        restoreGraphicsState();
    }

    /**
     * The position is mapped through the current transform and converted by
     * Constants.twipsToMGraf. The text is then either added to the pending object or starts a new
     * one after the pending one is flushed.
     */
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx,
                         String text) throws IFException {

        Point2D.Float orgPoint = new Point2D.Float(x, y);
        Point2D.Float transPoint = new Point2D.Float();

        AffineTransform trans = graphicContext.getTransform();
        trans.transform(orgPoint, transPoint);

        // Derives the rotation from the transform's shear and y-scale; the factor 1000 cancels out
        // inside atan2. With the identity transform, shearX is 0 and scaleY is 1, so the rotation
        // is 0. With a 90° rotation transform, shearX is -1 and scaleY is 0, so atan2 gives π/2,
        // which is negated to -90 degrees.
        double rotateRad = -Math.atan2(-trans.getShearX() * 1000.0, trans.getScaleY() * 1000.0);
        int rotateDeg = (int) ((rotateRad != 0) ? Math.round(Math.toDegrees(rotateRad)) : 0);

        //Special treatment of position start
        int coorX = (int) Constants.twipsToMGraf(transPoint.getX());
        int coorY = (int) Constants.twipsToMGraf(transPoint.getY());

        // create draw text object with properties in need
        if (currentGrfText == null) {

            // The first object always writes the font family, and it writes a colour only if the
            // text colour is not black.
            currentGrfText = new GrfTextObject(coorX, coorY, rotateDeg, state, text, wordSpacing, letterSpacing,
                    true,
                    !state.getTextColor().equals(Color.BLACK));
        }
        // Check whether text differs in attributes and/or position from current text object
        else {

            // The comparison uses the state stored when the pending object was created, not the
            // state at its latest append.
            IFState grfState = currentGrfText.getState();
            boolean fontFamilyChanged = !grfState.getFontFamily().equals(state.getFontFamily());
            boolean colorChanged = !grfState.getTextColor().equals(state.getTextColor());

            //Determine if current text is changed in some text attributes
            boolean isTextAttributeChanged = fontFamilyChanged
                    || !grfState.getFontStyle().equals(state.getFontStyle())
                    || colorChanged
                    || grfState.getFontWeight() != state.getFontWeight()
                    || grfState.getFontSize() != state.getFontSize()
                    || currentGrfText.getRotation() != rotateDeg
                    || isTextNewObject(coorX, coorY);

            // A new object carries the font and colour flags only when those actually changed.
            // Other changes, such as size or position, start a new .TCW without repeating .FTN or
            // .RGB.
            if (isTextAttributeChanged) {
                // flush text to output
                try {
                    flushGrfText();
                } catch (IOException e) {
                    throw new IFException("I/O error in drawText()", e);
                }

                // create new draw text command and set properties in need
                currentGrfText = new GrfTextObject(coorX, coorY, rotateDeg, state, text, wordSpacing, letterSpacing,
                        fontFamilyChanged,
                        colorChanged);
            }
            //String belongs to the same text command
            else {
                // append string to current draw text command
                currentGrfText.appendText(text, wordSpacing, letterSpacing, state);
            }
        }
    }

    /**
     * Text may join the pending object only on the same converted y. Its x must lie between the
     * object's start and start + twipsToMGraf(textWidth + 0.3 × spaceWidth). For example, with
     * start x 100 and a converted width of 50, x values 100 to 150 are accepted, and 151 or 99
     * start a new object.
     */
    private boolean isTextNewObject(int coorX, int coorY) {

        //Evaluate if text is not in the same line as current text
        if (currentGrfText.getPosition().y != coorY) {
            return true;
        } else {
            // Determine the estimate end coordinate of current text
            // The end of current text is determined by the width analysis by
            // textWidth + 0.3 * spaceWidth
            int width = (int) Constants.twipsToMGraf(currentGrfText.getTextWidth()
                    + currentGrfText.getSpaceWidth()
                    * 0.3);
            width += currentGrfText.getPosition().x;

            // If current text's begin x position (coorX) is somewhere between the two límits
            if ((coorX <= width) && (coorX >= currentGrfText.getPosition().x)) {
                // this text can be placed in the previous text command;
                return false;
            }
            // else a new draw text command needed
            else {
                return true;
            }
        }
    }

    /**
     * Writes in this order: the optional .FTN font family, the optional .RGB TEXT colour as r/g/b,
     * then .TCW and .TXL. The pending object is then dropped, and the written flag is set even
     * when the text itself was skipped.
     */
    public void flushGrfText() throws IOException {

        if (currentGrfText != null) {

            if (currentGrfText.isNewFontFamily()) {

                // set font family
                gen.writeln(".GRF " + ".FTN " + currentGrfText.getState().getFontFamily());
            }
            // set color
            if (currentGrfText.isNewColor()) {

                // set rgb color
                gen.writeln(".GRF " + ".RGB"
                        + " " + "TEXT" + " "
                        + currentGrfText.getState().getTextColor().getRed()
                        + "/" + currentGrfText.getState().getTextColor().getGreen()
                        + "/" + currentGrfText.getState().getTextColor().getBlue());
            }

            String trimText = currentGrfText.getText().trim();

            // Text that is empty after trimming, or that holds only one bold or italic marker,
            // writes no .TCW or .TXL lines.
            if (trimText.length() != 0
                    && !trimText.equals("<F>")
                    && !trimText.equals("<K>")) {

                // Builds .TCW y/x, with /rotation appended only when the rotation is non-zero,
                // followed by the converted font size and /0.
                int fontSize = Constants.twipsToMGraf(currentGrfText.getState().getFontSize());

                // set text position coordinate
                StringBuffer sb = new StringBuffer(".GRF" + " " + ".TCW" + " "
                        + currentGrfText.getPosition().y + "/"
                        + currentGrfText.getPosition().x);

                // set rotation if text is rotated
                if (currentGrfText.getRotation() != 0) {
                    sb.append("/" + currentGrfText.getRotation());
                }

                // This String holds the CS modus
                sb.append(" " + fontSize
                        + "/0");

                gen.writeln(sb.toString());

                // This String holds the text
                gen.writeln(".GRF" + " " + ".TXL" + " "
                        + currentGrfText.getText());
            }

            isGraphicCommandWritten = true;

            currentGrfText = null;
        }
    }

    public void clipRect(Rectangle rect) throws IFException {
    }

    public void fillRect(Rectangle rect, Paint fill) throws IFException {
        //TODO Implement this
    }

    public void drawImage(String uri, Rectangle rect) throws IFException {
        drawImageUsingURI(uri, rect);
    }

    /**
     * Only MGrafImageObj instances are handled: their stored .GRF lines are written out as they
     * are, in their own encoding. Any other object is ignored without output.
     */
    public void drawImage(Object obj, Rectangle rect) throws IFException {

        if (obj instanceof MGrafImageObj) {

        	MGrafImageObj imageObj = (MGrafImageObj) obj;

            String[] grfLines = imageObj.getImageData().getGrfLines();
            String encoding = imageObj.getImageData().getGrfLinesEncoding();

            try {
                for (int i = 0; i < grfLines.length; i++) {
                    gen.writeln(grfLines[i], encoding);
                }
            } catch (IOException e) {
                throw new IFException("I/O error in drawImage()", e);
            }

            isGraphicCommandWritten = true;
        }
    }

    protected IFContext getContext() {
        return documentHandler.getContext();
    }

    /**
     * The context created here is what image handlers receive. MTXMImageHandlerRenderedImage casts
     * it to MTXMRenderingContext and uses transformedPoint, which reads the painter's graphic
     * context at the time of the call, not at creation.
     */
    protected RenderingContext createRenderingContext() {
        MTXMRenderingContext mtxmContext = new MTXMRenderingContext(getUserAgent(), gen) {
            @Override
            public Point2D transformedPoint(int x, int y) {
                return MTXMPainter.this.transformedPoint(x, y);
            }

            @Override
            public GraphicContext getGraphicContext() {
                return MTXMPainter.this.graphicContext;
            }

            public Dimension getPageSize() {
                return new Dimension((int) MTXMPainter.this.documentHandler.getPageWidth(),
                        (int) MTXMPainter.this.documentHandler.getPageHeight());
            }

        };

        return mtxmContext;
    }

    protected AffineTransform getTransform() {
        return graphicContext.getTransform();
    }

    /**
     * The current context object is pushed, and painting goes on with a clone. Transforms inside a
     * group therefore change only the clone, and restore brings back the untouched original.
     */
    private void saveGraphicsState() {
        graphicContextStack.push(graphicContext);
        graphicContext = (GraphicContext) graphicContext.clone();
    }

    private void restoreGraphicsState() {
        graphicContext = (GraphicContext) graphicContextStack.pop();
    }

    /**
     * Identity transforms are skipped. Others are combined with the current transform through
     * GraphicContext.transform.
     */
    private void concatenateTransformationMatrix(AffineTransform transform) throws IOException {
        if (!transform.isIdentity()) {
            graphicContext.transform(transform);
        }
    }

    private Point2D transformedPoint(int x, int y) {

        Point2D.Float orgPoint = new Point2D.Float(x, y);
        Point2D.Float transPoint = new Point2D.Float();
        graphicContext.getTransform().transform(orgPoint, transPoint);

        return transPoint;
    }

    /**
     * Writes the MGRAF FIX A0 A0 command at most once per batch of written graphics. Nothing is
     * written if no .GRF content was produced since the last call.
     */
    public void writeGraphicOutputInstruction() throws IOException {

        if (isGraphicCommandWritten) {

            gen.writeln(".GRF " + "MGRAF" + " "
                    + "FIX" + " A0 A0");

            isGraphicCommandWritten = false;
        }
    }

    /**
     * Pending merged text with its start position, rotation and a clone of the state at creation.
     * It also holds the running width figures that isTextNewObject uses to decide whether the next
     * run continues the same line.
     */
    private class GrfTextObject {

        private Point position;
        private StringBuffer text;
        private IFState state;
        private boolean isNewFontFamily;
        private boolean isNewColor;
        private int textWidth = 0;
        private int spaceWidth = 0;
        private int rotation = 0;

        public GrfTextObject(int x, int y, int rotation,
                             IFState state, String text,
                             int wordSpacing, int letterSpacing, boolean newFontFamily, boolean newColor) {

            position = new Point(x, y);
            this.rotation = rotation;
            this.text = new StringBuffer();
            // The state is cloned because the painter's state changes with later calls. drawText
            // compares against this clone to spot attribute changes.
            this.state = state.clone();
            this.isNewFontFamily = newFontFamily;
            this.isNewColor = newColor;

            // Weights above 500 get the <F> prefix, and the "italic" style gets the <K> prefix.
            // Both are added once, at creation, before the first text.
            if (state.getFontWeight() > 500) {
                this.text.append("<F>");
            }
            if (state.getFontStyle().equals("italic")) {
                this.text.append("<K>");
            }

            this.appendText(text, wordSpacing, letterSpacing, state);
        }

        public boolean isNewFontFamily() {
            return isNewFontFamily;
        }

        public boolean isNewColor() {
            return isNewColor;
        }

        /**
         * Adds the run's width to textWidth; spaceWidth is overwritten with the latest run's
         * value. Each non-space character counts its glyph width plus letterSpacing, and each
         * space counts the space width plus wordSpacing. For example, with a=500, b=600, c=400 and
         * space=250, "ab c" with letterSpacing 10 and wordSpacing 20 adds 510+610+410+270 = 1800.
         * If the font cannot be resolved, a warning is logged and no width is added.
         */
        public void appendText(String txt, int wordSpacing, int letterSpacing, IFState currentState) {

            this.text.append(txt);

            // Try to get installed fonts
            FontInfo fontInfo = documentHandler.getFontInfo();
            Font font;
            if (fontInfo != null) {
                FontTriplet triplet = fontInfo.fontLookup(currentState.getFontFamily(), currentState.getFontStyle(), currentState.getFontWeight());
                if (triplet != null) {
                    font = fontInfo.getFontInstance(triplet, currentState.getFontSize(), false);
                } else {
                    font = null;
                }
            } else {
                font = null;
            }
            if (font == null) {
                log.warn("Cannot read metrics for font " + currentState.getFontFamily() + ", " + currentState.getFontStyle() + ", " + currentState.getFontWeight());
            } else {

                this.spaceWidth = font.getCharWidth(' ') + wordSpacing;
                // Delete all spaces and calculate the length of other characters
                StringBuffer buff = new StringBuffer(txt);
                // Spaces are removed and counted one at a time, so the character loop below only
                // sees non-space characters.
                int numSpace = 0;
                int index = buff.indexOf(" ");
                while (index != -1) {
                    buff.deleteCharAt(index);
                    numSpace++;
                    index = buff.indexOf(" ");
                }

                for (int i = 0; i < buff.length(); i++) {

                    int charWidth = font.getCharWidth(buff.charAt(i)) + letterSpacing;
                    this.textWidth += charWidth;
                }
                // Calculate space length like space = n * spaceWidth
                this.textWidth += numSpace * spaceWidth;
            }
        }

        public int getSpaceWidth() {
            return this.spaceWidth;
        }

        public int getTextWidth() {
            return this.textWidth;
        }

        public Point getPosition() {
            return this.position;
        }

        public String getText() {
            return this.text.toString();
        }

        public IFState getState() {
            return this.state;
        }

        public int getRotation() {
            return this.rotation;
        }
    }

    /**
     * The pending text is flushed first, so that text written by it also triggers the closing
     * MGRAF FIX instruction.
     */
    public void flush() throws IFException {
        try {
            flushGrfText();
            writeGraphicOutputInstruction();
        } catch (IOException e) {
            throw new IFException("I/O error in flushContent()", e);
        }
    }

    public boolean isIgnoreHyperlinks() {
        return false;
    }
}
