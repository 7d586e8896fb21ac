package org.apache.fop.render.pcl;

import de.dorrevia.mtext.unpaintable.UnpaintableAcceptor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;

import org.apache.xmlgraphics.java2d.GraphicContext;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers. It lives with the program's code because it hands out
 * the program's UnpaintableAcceptor.
 */
/**
 * Graphics2D that paints vector graphics with HP-GL/2 into the generator that its document
 * handler currently writes to. Subclasses apply further strokes and paints through
 * {@link #applyStroke(Stroke)} and {@link #applyPaint(Paint)}, and keep what they have written
 * in an {@link AbstractHPGLState} that the copies made by {@link #create()} share.
 */
public class PCLGraphics2DHpgl extends PCLGraphics2D {

    private final PCLDocumentHandler documentHandler;
    private final PCLPainter painter;
    private final AbstractHPGLState hpglState;

    /**
     * The HP-GL/2 settings that the graphics of one painting have written.
     */
    public abstract static class AbstractHPGLState {
        /** the paint that was applied last, or null */
        public Paint mLastPaint = null;
    }

    /**
     * Creates a Graphics2D that paints into the current generator of the document handler.
     * @param handler the document handler
     * @param painter the painter of the page
     * @param state the HP-GL/2 state, shared with the copies of this graphics
     */
    protected PCLGraphics2DHpgl(PCLDocumentHandler handler, PCLPainter painter,
            AbstractHPGLState state) {
        super(false);
        this.documentHandler = handler;
        this.painter = painter;
        this.hpglState = state;
        this.gen = handler.getPCLGenerator();
    }

    /** @return the HP-GL/2 state shared with the copies of this graphics */
    protected AbstractHPGLState getHPGLState() {
        return this.hpglState;
    }

    /** {@inheritDoc} */
    public Graphics create() {
        PCLGraphics2DHpgl copy = new PCLGraphics2DHpgl(documentHandler, painter, hpglState);
        copy.setGraphicContext((GraphicContext) getGraphicContext().clone());
        return copy;
    }

    /**
     * Prepares painting: takes the generator that the document handler writes to now and enters
     * HP-GL/2 mode.
     */
    public void startRendering() {
        this.gen = documentHandler.getPCLGenerator();
        super.startRendering();
    }

    /**
     * Applies the stroke for the following drawing.
     * @param stroke the stroke
     * @return true if the stroke was applied, false if it is not supported
     * @throws IOException In case of an I/O problem
     */
    protected boolean applyStroke(Stroke stroke) throws IOException {
        return applyBasicStroke(stroke);
    }

    /**
     * Applies the paint for the following filling.
     * @param paint the paint
     * @return true if the paint was applied, false if it is not supported
     * @throws IOException In case of an I/O problem
     */
    protected boolean applyPaint(Paint paint) throws IOException {
        if (paint instanceof Color) {
            selectHpglColor((Color) paint);
            return true;
        }
        return false;
    }

    /**
     * Selects a solid color for filling (and, with PCL 5c, for drawing) unless it is the paint
     * applied last: with PCL 5c pen 1 gets the color, otherwise the fill is the shading of the
     * color's gray value.
     * @param color the color
     * @return true if the selection was written, false if the color was selected already
     * @throws IOException In case of an I/O problem
     */
    protected boolean selectHpglColor(Color color) throws IOException {
        if (color.equals(hpglState.mLastPaint)) {
            return false;
        }
        PCLRenderingUtil pclUtil = documentHandler.getPCLUtil();
        if (pclUtil != null && pclUtil.isPCL5CEnabled()) {
            gen.writeText("TR0;FT1;PC1," + color.getRed() + "," + color.getGreen() + ","
                    + color.getBlue() + ";SP1;");
        } else {
            gen.writeText("TR0;FT10," + gen.convertToPCLShade(color) + ";");
        }
        hpglState.mLastPaint = color;
        return true;
    }

    /** {@inheritDoc} */
    public void draw(Shape s) {
        try {
            writeClip(getClip());
            if (!applyStroke(getStroke())) {
                handleUnsupportedFeature("Unsupported Stroke: " + getStroke().getClass().getName());
            }
            PCLRenderingUtil pclUtil = documentHandler.getPCLUtil();
            if (pclUtil != null && pclUtil.isPCL5CEnabled()) {
                selectHpglColor(getColor());
            }
            processPathIteratorStroke(s.getPathIterator(getTransform()));
            writeClip(null);
        } catch (IOException ioe) {
            handleIOException(ioe);
        }
    }

    /** {@inheritDoc} */
    public void fill(Shape s) {
        try {
            writeClip(getClip());
            if (!applyPaint(getPaint())) {
                handleUnsupportedFeature("Unsupported Paint: " + getPaint().getClass().getName());
            }
            processPathIteratorFill(s.getPathIterator(getTransform()));
            writeClip(null);
        } catch (IOException ioe) {
            handleIOException(ioe);
        }
    }

    /**
     * Returns what decides which painting operations of an image this graphics can paint, so
     * that the others can be replaced (e.g. by a bitmap).
     * @return the acceptor, or null if this graphics paints everything itself
     */
    public UnpaintableAcceptor newUnpaintableAcceptor() {
        return null;
    }
}
