/*
 * Implements every GOCAHandler callback with an empty body, so a subclass overrides only the
 * orders it cares about and all the others are silently dropped. Nothing here reads its arguments,
 * keeps state or throws, even though each method declares IOException for overriding code.
 */
package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;

import java.awt.Point;
import java.io.IOException;
import java.util.List;

/**
 * An empty {@link GOCAHandler} implementation that does nothing. Subclasses may override some methods.
 */
public abstract class AbstractGOCAHandler implements GOCAHandler {

    /**
     * Ignores the segment name and regID. A subclass that tracks segments should override this
     * together with endSegment so that begin and end stay balanced.
     */
    @Override
    public void beginSegment(byte[] name, int regID) throws IOException {
    }

    @Override
    public void endSegment() throws IOException {
    }

    @Override
    public void noOperation() throws IOException {
    }

    /**
     * The comment arrives as raw bytes and is discarded unread.
     */
    @Override
    public void comment(byte[] data) throws IOException {
    }

    @Override
    public void segmentCharacteristics(byte[] data) throws IOException {
    }

    @Override
    public void setPatternSet(int setCode) throws IOException {
    }

    /**
     * setColor, setExtendedColor and setProcessColor are separate callbacks; overriding one of
     * them does not route the others to the subclass.
     */
    @Override
    public void setColor(AFPColor color) throws IOException {
    }

    @Override
    public void setMix(GOCAMixMode mode) throws IOException {
    }

    @Override
    public void setBackgroundMix(GOCAMixMode mode) throws IOException {
    }

    @Override
    public void setFractionalLineWidth(double multiplier) throws IOException {
    }

    @Override
    public void setLineType(GOCALineType type) throws IOException {
    }

    @Override
    public void setLineWidth(int multiplier) throws IOException {
    }

    @Override
    public void setLineEnd(GOCALineEnd endType) throws IOException {
    }

    @Override
    public void setLineJoin(GOCALineJoin joinType) throws IOException {
    }

    /**
     * The current position is not tracked here. A subclass that handles the AtCurrentPosition
     * orders must override this too if it needs to know where they start.
     */
    @Override
    public void setCurrentPosition(Point point) throws IOException {
    }

    @Override
    public void setArcParameters(int p, int q, int r, int s) throws IOException {
    }

    @Override
    public void setExtendedColor(AFPColor color) throws IOException {
    }

    @Override
    public void setPatternSymbol(int symbolID) throws IOException {
    }

    @Override
    public void setMarkerSymbol(int markerNumber) throws IOException {
    }

    @Override
    public void setCharacterCell(double width, double height) throws IOException {
    }

    @Override
    public void setCharacterAngle(int p, int q) throws IOException {
    }

    @Override
    public void setCharacterShear(int hx, int hy) throws IOException {
    }

    @Override
    public void setMarkerCell(int width, int height) throws IOException {
    }

    /**
     * The Integer may be null; this body never unboxes it, so null passes without error.
     */
    @Override
    public void setCharacterSet(Integer charsetID) throws IOException {
    }

    @Override
    public void setCharacterPrecision(GOCAPrecision precision) throws IOException {
    }

    @Override
    public void setCharacterDirection(GOCACharacterDirection direction) throws IOException {
    }

    @Override
    public void setMarkerPrecision(GOCAPrecision precision) throws IOException {
    }

    @Override
    public void setMarkerSet(int localType) throws IOException {
    }

    @Override
    public void endProlog() throws IOException {
    }

    @Override
    public void endArea(byte[] data) throws IOException {
    }

    /**
     * beginArea and endArea are independent no-ops, and no nesting or pairing check is made.
     */
    @Override
    public void beginArea(int areaFlags) throws IOException {
    }

    /**
     * hr and vr are boxed and may be null; nothing here unboxes them.
     */
    @Override
    public void boxAtCurrentPosition(Point relativePoint2, Integer hr, Integer vr) throws IOException {
    }

    @Override
    public void lineAtCurrentPosition(List<Point> relativePoints) throws IOException {
    }

    @Override
    public void markerAtCurrentPosition(List<Point> relativePoints) throws IOException {
    }

    @Override
    public void characterStringAtCurrentPosition(byte[] charCodes) throws IOException {
    }

    @Override
    public void filletAtCurrentPosition(List<Point> relativePoints) throws IOException {
    }

    @Override
    public void fullArcAtCurrentPosition(double multiplier) throws IOException {
    }

    /**
     * The image begin call, imageData and endImage are each ignored on their own, so a subclass
     * that collects image bytes must override all three.
     */
    @Override
    public void beginImageAtCurrentPosition(GOCAImageFormat imageFormat, int m1, int n1) throws IOException {
    }

    @Override
    public void imageData(byte[] data) throws IOException {
    }

    @Override
    public void endImage(byte[] data) throws IOException {
    }

    @Override
    public void relativeLineAtCurrentPosition(List<Point> relativePoints) throws IOException {
    }

    @Override
    public void partialArcAtCurrentPosition(Point relativeCenterPoint, double multiplier, double startAngle,
            double sweepAngle) throws IOException {
    }

    @Override
    public void cubicBezierCurveAtCurrentPosition(List<Point> relativePoints) throws IOException {
    }

    @Override
    public void setProcessColor(AFPProcessColor color) throws IOException {
    }

    /**
     * The AtGivenPosition variants from here on take explicit start points rather than a current
     * position. They are ignored in the same way.
     */
    @Override
    public void boxAtGivenPosition(Point point1, Point point2, Integer hr, Integer vr) throws IOException {
    }

    @Override
    public void lineAtGivenPosition(List<Point> points) throws IOException {
    }

    @Override
    public void markerAtGivenPosition(List<Point> points) throws IOException {
    }

    @Override
    public void characterStringAtGivenPosition(Point point, byte[] charCodes) throws IOException {
    }

    @Override
    public void filletAtGivenPosition(List<Point> points) throws IOException {
    }

    @Override
    public void fullArcAtGivenPosition(Point point, double multiplier) throws IOException {
    }

    @Override
    public void beginImageAtGivenPosition(Point point, GOCAImageFormat imageFormat, int m1, int n1) throws IOException {
    }

    @Override
    public void relativeLineAtGivenPosition(Point point1, List<Point> relativePoints) throws IOException {
    }

    @Override
    public void partialArcAtGivenPosition(Point point1, Point relativeCenterPoint, double multiplier, double startAngle,
            double sweepAngle) throws IOException {
    }

    /**
     * Receives absolute points instead of the relative ones given to
     * cubicBezierCurveAtCurrentPosition.
     */
    @Override
    public void cubicBezierCurveAtGivenPosition(List<Point> points) throws IOException {
    }
}
