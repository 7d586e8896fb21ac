/*
 * Implements the FOP intermediate-format painter with empty bodies for every viewport, group,
 * text, line, clip, fill, image and flush call, so a document handler can pass page content
 * through it and nothing is drawn. What it does return comes from three places: the inherited
 * state it creates, the context read from its handler, and a fresh identity transform.
 */
package de.dorrevia.mtext.tonic.render.html;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFState;
import org.apache.fop.traits.RuleStyle;

/**
 * Dummy painter that simply ignores all drawing requests.
 */
public class DummyIFPainter extends AbstractIFPainter<IFDocumentHandler>
{
    public DummyIFPainter(IFDocumentHandler documentHandler)
    {
        super(documentHandler);
        // Gives the inherited state field its own fresh IFState, so it holds a value even though
        // no drawing call here ever updates it.
        state = IFState.create();
    }

    public void startViewport(AffineTransform affineTransform, Dimension size, Rectangle rectangle) throws IFException
    {

    }

    public void endViewport() throws IFException
    {

    }

    @Override
    public void startGroup(AffineTransform affineTransform) throws IFException
    {

    }

    @Override
    public void endGroup() throws IFException
    {

    }

    @Override
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException
    {

    }

    @Override
    public void drawLine(Point start, Point end, int width, Color color, RuleStyle style) throws IFException
    {

    }

    public void clipRect(Rectangle rectangle) throws IFException
    {

    }

    @Override
    public void fillRect(Rectangle rectangle, Paint paint) throws IFException
    {

    }

    @Override
    public void drawImage(String s, Rectangle rectangle) throws IFException
    {

    }

    @Override
    public void drawImage(Object o, Rectangle rectangle) throws IFException
    {

    }

    public void flush() throws IFException
    {

    }

    public boolean isIgnoreHyperlinks()
    {
        return false;
    }

    protected IFContext getContext()
    {
        // Reads the context through the handler passed to the constructor, so the painter and the
        // handler share one context.
        return documentHandler.getContext();
    }

    /**
     * Yields null; no rendering context is built for this painter.
     */
    protected RenderingContext createRenderingContext()
    {
        // DUMMY
        return null;
    }

    /**
     * Each call returns a new identity transform, so callers see no translation, scaling or
     * rotation, and changing the returned object affects nothing later.
     */
    protected AffineTransform getTransform()
    {
        // DUMMY
        return new AffineTransform();
    }

}
