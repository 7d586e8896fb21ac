/*
 * Forwards every GOCAHandler callback unchanged to a wrapped handler. A subclass can override a
 * few callbacks to inspect, alter or suppress them while everything else passes straight through.
 * Arguments, including arrays and lists, are passed by reference in their original order, and any
 * exception from the delegate reaches the caller. Because the delegate is itself a GOCAHandler,
 * such wrappers can be stacked in a chain.
 */
package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;

import java.awt.Point;
import java.io.IOException;
import java.util.List;

/**
 * Base class for implementing delegation of GOCA handler methods.
 */
public abstract class DelegatingGOCAHandler implements GOCAHandler {

    /**
     * Set once by the constructor and never replaced; every forwarded call goes through this
     * reference.
     */
    protected final GOCAHandler mDelegate;

    /**
     * There is no null check, so a null delegate only fails, with NullPointerException, at the
     * first forwarded call.
     */
    public DelegatingGOCAHandler(GOCAHandler delegate) {
        mDelegate = delegate;
    }

    /**
     * A subclass that overrides this or any other method and still wants the delegate to see the
     * call must invoke super.
     */
    @Override
    public void beginSegment(byte[] name, int regID) throws IOException {
        mDelegate.beginSegment(name, regID);
    }

    @Override
    public void endSegment() throws IOException {
        mDelegate.endSegment();
    }

    @Override
    public void noOperation() throws IOException {
        mDelegate.noOperation();
    }

    @Override
    public void comment(byte[] data) throws IOException {
        // The same byte array reaches the delegate, so any change the delegate makes to it is
        // visible to the caller.
        mDelegate.comment(data);
    }

    @Override
    public void segmentCharacteristics(byte[] data) throws IOException {
        mDelegate.segmentCharacteristics(data);
    }

    @Override
    public void setPatternSet(int setCode) throws IOException {
        mDelegate.setPatternSet(setCode);
    }

    @Override
    public void setColor(AFPColor color) throws IOException {
        mDelegate.setColor(color);
    }

    @Override
    public void setMix(GOCAMixMode mode) throws IOException {
        mDelegate.setMix(mode);
    }

    @Override
    public void setBackgroundMix(GOCAMixMode mode) throws IOException {
        mDelegate.setBackgroundMix(mode);
    }

    @Override
    public void setFractionalLineWidth(double multiplier) throws IOException {
        mDelegate.setFractionalLineWidth(multiplier);
    }

    @Override
    public void setLineType(GOCALineType type) throws IOException {
        mDelegate.setLineType(type);
    }

    @Override
    public void setLineWidth(int multiplier) throws IOException {
        mDelegate.setLineWidth(multiplier);
    }

    @Override
    public void setLineEnd(GOCALineEnd endType) throws IOException {
        mDelegate.setLineEnd(endType);
    }

    @Override
    public void setLineJoin(GOCALineJoin joinType) throws IOException {
        mDelegate.setLineJoin(joinType);
    }

    @Override
    public void setCurrentPosition(Point point) throws IOException {
        mDelegate.setCurrentPosition(point);
    }

    @Override
    public void setArcParameters(int p, int q, int r, int s) throws IOException {
        // The four arc parameters keep their p, q, r, s order.
        mDelegate.setArcParameters(p, q, r, s);
    }

    @Override
    public void setExtendedColor(AFPColor color) throws IOException {
        mDelegate.setExtendedColor(color);
    }

    @Override
    public void setPatternSymbol(int symbolID) throws IOException {
        mDelegate.setPatternSymbol(symbolID);
    }

    @Override
    public void setMarkerSymbol(int markerNumber) throws IOException {
        mDelegate.setMarkerSymbol(markerNumber);
    }

    @Override
    public void setCharacterCell(double width, double height) throws IOException {
        mDelegate.setCharacterCell(width, height);
    }

    @Override
    public void setCharacterAngle(int p, int q) throws IOException {
        mDelegate.setCharacterAngle(p, q);
    }

    @Override
    public void setCharacterShear(int hx, int hy) throws IOException {
        mDelegate.setCharacterShear(hx, hy);
    }

    @Override
    public void setMarkerCell(int width, int height) throws IOException {
        mDelegate.setMarkerCell(width, height);
    }

    @Override
    public void setCharacterSet(Integer charsetID) throws IOException {
        // A null charsetID is passed on as null; this layer never unboxes it.
        mDelegate.setCharacterSet(charsetID);
    }

    @Override
    public void setCharacterPrecision(GOCAPrecision precision) throws IOException {
        mDelegate.setCharacterPrecision(precision);
    }

    @Override
    public void setCharacterDirection(GOCACharacterDirection direction) throws IOException {
        mDelegate.setCharacterDirection(direction);
    }

    @Override
    public void setMarkerPrecision(GOCAPrecision precision) throws IOException {
        mDelegate.setMarkerPrecision(precision);
    }

    @Override
    public void setMarkerSet(int localType) throws IOException {
        mDelegate.setMarkerSet(localType);
    }

    /**
     * Unlike in AbstractGOCAHandler, a callback that is not overridden here is not dropped but
     * reaches the delegate.
     */
    @Override
    public void endProlog() throws IOException {
        mDelegate.endProlog();
    }

    @Override
    public void endArea(byte[] data) throws IOException {
        mDelegate.endArea(data);
    }

    @Override
    public void beginArea(int areaFlags) throws IOException {
        mDelegate.beginArea(areaFlags);
    }

    @Override
    public void boxAtCurrentPosition(Point relativePoint2, Integer hr, Integer vr) throws IOException {
        // relativePoint2 and the nullable hr and vr pass through without any check.
        mDelegate.boxAtCurrentPosition(relativePoint2, hr, vr);
    }

    @Override
    public void lineAtCurrentPosition(List<Point> relativePoints) throws IOException {
        mDelegate.lineAtCurrentPosition(relativePoints);
    }

    @Override
    public void markerAtCurrentPosition(List<Point> relativePoints) throws IOException {
        mDelegate.markerAtCurrentPosition(relativePoints);
    }

    @Override
    public void characterStringAtCurrentPosition(byte[] charCodes) throws IOException {
        mDelegate.characterStringAtCurrentPosition(charCodes);
    }

    @Override
    public void filletAtCurrentPosition(List<Point> relativePoints) throws IOException {
        mDelegate.filletAtCurrentPosition(relativePoints);
    }

    @Override
    public void fullArcAtCurrentPosition(double multiplier) throws IOException {
        mDelegate.fullArcAtCurrentPosition(multiplier);
    }

    @Override
    public void beginImageAtCurrentPosition(GOCAImageFormat imageFormat, int m1, int n1) throws IOException {
        mDelegate.beginImageAtCurrentPosition(imageFormat, m1, n1);
    }

    @Override
    public void imageData(byte[] data) throws IOException {
        // Each chunk is forwarded at once; nothing is buffered or combined at this layer.
        mDelegate.imageData(data);
    }

    @Override
    public void endImage(byte[] data) throws IOException {
        mDelegate.endImage(data);
    }

    @Override
    public void relativeLineAtCurrentPosition(List<Point> relativePoints) throws IOException {
        mDelegate.relativeLineAtCurrentPosition(relativePoints);
    }

    @Override
    public void partialArcAtCurrentPosition(Point relativeCenterPoint, double multiplier, double startAngle,
            double sweepAngle) throws IOException {
        // Doubles are forwarded as given, so this layer does no rounding or angle conversion.
        mDelegate.partialArcAtCurrentPosition(relativeCenterPoint, multiplier, startAngle, sweepAngle);
    }

    @Override
    public void cubicBezierCurveAtCurrentPosition(List<Point> relativePoints) throws IOException {
        mDelegate.cubicBezierCurveAtCurrentPosition(relativePoints);
    }

    @Override
    public void setProcessColor(AFPProcessColor color) throws IOException {
        mDelegate.setProcessColor(color);
    }

    @Override
    public void boxAtGivenPosition(Point point1, Point point2, Integer hr, Integer vr) throws IOException {
        // Both corner points and the nullable hr and vr are passed through unchanged.
        mDelegate.boxAtGivenPosition(point1, point2, hr, vr);
    }

    @Override
    public void lineAtGivenPosition(List<Point> points) throws IOException {
        mDelegate.lineAtGivenPosition(points);
    }

    @Override
    public void markerAtGivenPosition(List<Point> points) throws IOException {
        mDelegate.markerAtGivenPosition(points);
    }

    @Override
    public void characterStringAtGivenPosition(Point point, byte[] charCodes) throws IOException {
        mDelegate.characterStringAtGivenPosition(point, charCodes);
    }

    @Override
    public void filletAtGivenPosition(List<Point> points) throws IOException {
        mDelegate.filletAtGivenPosition(points);
    }

    @Override
    public void fullArcAtGivenPosition(Point point, double multiplier) throws IOException {
        mDelegate.fullArcAtGivenPosition(point, multiplier);
    }

    @Override
    public void beginImageAtGivenPosition(Point point, GOCAImageFormat imageFormat, int m1, int n1) throws IOException {
        mDelegate.beginImageAtGivenPosition(point, imageFormat, m1, n1);
    }

    @Override
    public void relativeLineAtGivenPosition(Point point1, List<Point> relativePoints) throws IOException {
        mDelegate.relativeLineAtGivenPosition(point1, relativePoints);
    }

    @Override
    public void partialArcAtGivenPosition(Point point1, Point relativeCenterPoint, double multiplier, double startAngle,
            double sweepAngle) throws IOException {
        // The five arguments are forwarded in order, and no conversion between given and relative
        // points happens here.
        mDelegate.partialArcAtGivenPosition(point1, relativeCenterPoint, multiplier, startAngle, sweepAngle);
    }

    @Override
    public void cubicBezierCurveAtGivenPosition(List<Point> points) throws IOException {
        // The point list is the caller's own object, not a copy.
        mDelegate.cubicBezierCurveAtGivenPosition(points);
    }
}
