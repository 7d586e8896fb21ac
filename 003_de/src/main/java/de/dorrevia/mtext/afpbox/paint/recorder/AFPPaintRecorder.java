/*
 * Captures painting by implementing AFPBoxPainter so that each call appends one AFPPaintCommand,
 * in call order, to a list instead of painting. getResult wraps that list in an AFPPaintSequence
 * and marks the recorder finished, after which the checked recording methods throw
 * IllegalStateException. Playing the sequence on another painter repeats the calls in the same
 * order.
 */
package de.dorrevia.mtext.afpbox.paint.recorder;

import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link AFPBoxPainter} which remembers the operations it painted and can be asked for an
 * {@link AFPPaintSequence} to play back the remembered operations.
 *
 * @see AFPPaintSequence
 */
public final class AFPPaintRecorder implements AFPBoxPainter {

    /**
     * Call order here is playback order; each sequence from getResult reads this same list object.
     */
    private List<AFPPaintCommand> mCommands;
    /**
     * Set by getResult and never cleared, so a recorder records exactly one session.
     */
    private boolean mIsFinished;

    public AFPPaintRecorder() {
        mCommands = new ArrayList<>();
        mIsFinished = false;
    }

    /**
     * May be called more than once; every call returns a new sequence over the same command list.
     */
    public AFPPaintSequence getResult() {
        mIsFinished = true;
        return new AFPPaintSequence(mCommands);
    }

    @Override
    public void setTransform(AffineTransform transform) throws IOException {
        assertNotFinished();
        // The transform is kept by reference, so later changes the caller makes to that object
        // show up on playback.
        mCommands.add(new AFPPaintCommand.SetTransform(transform));
    }

    @Override
    public void concatenateTransform(AffineTransform transform) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.ConcatenateTransform(transform));
    }

    @Override
    public void setUnits(double unitX, double unitY) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.SetUnits(unitX, unitY));
    }

    @Override
    public void pushTransform() {
        // Appends the shared constant, so consecutive pushes add the same instance several times.
        mCommands.add(AFPPaintCommand.NonParametric.PUSH_TRANSFORM);
    }

    @Override
    public void popTransform() {
        mCommands.add(AFPPaintCommand.NonParametric.POP_TRANSFORM);
    }

    @Override
    public void setClipRect(Rectangle2D clipRect) throws IOException {
        assertNotFinished();
        // A null clip is accepted and recorded as null.
        mCommands.add(new AFPPaintCommand.SetClipRect(clipRect));
    }

    @Override
    public void draw(Shape path, Color color, BasicStroke stroke) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.Draw(path, color, stroke));
    }

    @Override
    public void fill(Shape path, Paint paint) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.Fill(path, paint));
    }

    @Override
    public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.DrawGlyphVector(glyphVector, color));
    }

    @Override
    public void drawImage(BufferedImage image, AffineTransform transform) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.DrawImage(image, transform));
    }

    @Override
    public void drawBarCode(AFPPaintBarCode barCode) throws IOException {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.DrawBarCode(barCode));
    }

    @Override
    public void bypassToG2D(AFPBoxPainterG2DAction action, Rectangle2D boundingBox) {
        assertNotFinished();
        // The bounding box is cloned at this point, so a null box fails here with
        // NullPointerException.
        mCommands.add(new AFPPaintCommand.BypassToG2D(action, boundingBox));
    }

    @Override
    public void begin(StructuredFieldAccessor accessor) throws IOException {
        assertNotFinished();
        // The accessor is read while recording, so an IOException from the conversion surfaces
        // from this call.
        mCommands.add(new AFPPaintCommand.Begin(accessor));
    }

    @Override
    public void end() throws IOException {
        assertNotFinished();
        mCommands.add(AFPPaintCommand.NonParametric.END);
    }

    @Override
    public void reportError(Throwable exception) {
        assertNotFinished();
        mCommands.add(new AFPPaintCommand.ReportError(exception));
    }

    /**
     * Guards every recording method that calls it, turning a call after getResult into
     * IllegalStateException.
     */
    private void assertNotFinished() {
        if (mIsFinished) {
            throw new IllegalStateException("Illegal use of AFPPaintRecorder: Already finished recording.");
        }
    }
}
