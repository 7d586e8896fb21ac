/*
 * Records painter calls as replayable objects: each command holds the arguments of one
 * AFPBoxPainter call and repeats that call on whatever painter is passed to run. Calls without
 * arguments are enum constants that every recording shares, and the rest are small holders with
 * final fields. Several commands hand the painter a fresh copy of a stored transform, clip, path,
 * bounding box or bar code on each run, so a painter that changes what it receives does not alter
 * the recording, and the same recording can be played again.
 */
package de.dorrevia.mtext.afpbox.paint.recorder;

import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

interface AFPPaintCommand {
    /**
     * Constants carry no state, so one instance of each serves every recording and every replay.
     */
    enum NonParametric implements AFPPaintCommand {
        PUSH_TRANSFORM {
            @Override
            public void run(AFPBoxPainter painter) throws IOException {
                painter.pushTransform();
            }
        },

        POP_TRANSFORM {
            @Override
            public void run(AFPBoxPainter painter) throws IOException {
                painter.popTransform();
            }
        },

        END {
            @Override
            public void run(AFPBoxPainter painter) throws IOException {
                painter.end();
            }
        }
    }

    /**
     * Keeps the transform it was given by reference, so changes the caller makes to that object
     * before playback are replayed.
     */
    final class SetTransform implements AFPPaintCommand {
        private final AffineTransform mTransform;

        SetTransform(AffineTransform transform) {
            mTransform = transform;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // The painter gets its own copy on every run, so a painter that modifies the transform
            // it was handed cannot affect a later replay.
            painter.setTransform(new AffineTransform(mTransform));
        }
    }

    final class ConcatenateTransform implements AFPPaintCommand {
        private final AffineTransform mTransform;

        ConcatenateTransform(AffineTransform transform) {
            mTransform = transform;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            painter.concatenateTransform(mTransform);
        }
    }

    final class SetUnits implements AFPPaintCommand {
        private final double mUnitX;
        private final double mUnitY;

        SetUnits(double unitX, double unitY) {
            mUnitX = unitX;
            mUnitY = unitY;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            painter.setUnits(mUnitX, mUnitY);
        }
    }

    final class SetClipRect implements AFPPaintCommand {
        private final Rectangle2D mClipRect;

        SetClipRect(Rectangle2D clipRect) {
            mClipRect = clipRect;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // A null clip is recorded and replayed as null; otherwise the copy is always a
            // Rectangle2D.Double, whatever Rectangle2D subclass was recorded (a Rectangle2D.Float
            // with x 1, y 2, w 3, h 4 arrives as a Double with the same four values).
            if (mClipRect != null) {
                painter.setClipRect(new Rectangle2D.Double(mClipRect.getX(), mClipRect.getY(), mClipRect.getWidth(), mClipRect.getHeight()));
            } else {
                painter.setClipRect(null);
            }
        }
    }

    final class Draw implements AFPPaintCommand {
        private final Shape mPath;
        private final Color mColor;
        private final BasicStroke mStroke;

        Draw(Shape path, Color color, BasicStroke stroke) {
            mPath = path;
            mColor = color;
            mStroke = stroke;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // The shape's outline is copied into a new Path2D.Double on each run, so the painter
            // always receives a Path2D, while color and stroke are passed as stored.
            painter.draw(new Path2D.Double(mPath), mColor, mStroke);
        }
    }

    final class Fill implements AFPPaintCommand {
        private final Shape mPath;
        private final Paint mPaint;

        Fill(Shape path, Paint paint) {
            mPath = path;
            mPaint = paint;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // Same copying as Draw: a new Path2D.Double per run, with the paint passed unchanged.
            painter.fill(new Path2D.Double(mPath), mPaint);
        }
    }

    final class DrawGlyphVector implements AFPPaintCommand {
        private final List<AFPPositionedGlyph> mGlyphVector;
        private final Color mColor;

        DrawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) {
            mGlyphVector = glyphVector;
            mColor = color;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // The stored list goes through AFPGlyphVectorUtil.cloneGlyphVector on each run instead
            // of being handed over directly.
            painter.drawGlyphVector(AFPGlyphVectorUtil.cloneGlyphVector(mGlyphVector), mColor);
        }
    }

    final class DrawImage implements AFPPaintCommand {
        private final BufferedImage mImage;
        private final AffineTransform mTransform;

        DrawImage(BufferedImage image, AffineTransform transform) {
            mTransform = transform;
            mImage = image;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // Only the transform is copied here; the image object is passed as stored.
            painter.drawImage(mImage, new AffineTransform(mTransform));
        }
    }

    final class DrawBarCode implements AFPPaintCommand {
        private final AFPPaintBarCode mBarCode;

        DrawBarCode(AFPPaintBarCode barCode) {
            mBarCode = barCode;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            // A new AFPPaintBarCode is built from the stored one for each run.
            painter.drawBarCode(new AFPPaintBarCode(mBarCode));
        }
    }

    final class BypassToG2D implements AFPPaintCommand {
        private final AFPBoxPainter.AFPBoxPainterG2DAction mAction;
        private final Rectangle2D mBoundingBox;

        public BypassToG2D(AFPBoxPainter.AFPBoxPainterG2DAction action, Rectangle2D boundingBox) {
            mAction = action;
            // Cloned at recording time and again on each run, so neither the caller's later
            // changes nor the painter's changes reach the stored box; a null box throws
            // NullPointerException here.
            mBoundingBox = (Rectangle2D) boundingBox.clone();
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            painter.bypassToG2D(mAction, (Rectangle2D) mBoundingBox.clone());
        }
    }

    final class Begin implements AFPPaintCommand {
        private final StructuredFieldAccessor mBeginAccessor;

        Begin(StructuredFieldAccessor accessor) throws IOException {
            // The accessor is converted while recording, so this constructor can throw IOException
            // and the recorder's begin passes it on; every run then hands the painter the same
            // converted accessor.
            mBeginAccessor = RepeatableSFAccessor.fromAccessor(accessor);
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            painter.begin(mBeginAccessor);
        }
    }

    /**
     * Replays a reported error by passing the stored throwable to the painter's reportError.
     */
    final class ReportError implements AFPPaintCommand {
        private final Throwable mException;

        public ReportError(Throwable exception) {
            mException = exception;
        }

        @Override
        public void run(AFPBoxPainter painter) throws IOException {
            painter.reportError(mException);
        }
    }


    /**
     * Repeats one recorded call on the given painter; any IOException the painter throws
     * propagates to the caller of play.
     */
    void run(AFPBoxPainter painter) throws IOException;
}
