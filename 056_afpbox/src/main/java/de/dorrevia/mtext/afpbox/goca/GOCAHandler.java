/*
 * Receives decoded GOCA drawing orders as callbacks, one method per order code in GOCAOrders, with
 * operands already turned into points, enums, colors or raw bytes. Setter calls change the
 * graphics state that later draw calls use. Most draw orders come in pairs: the
 * at-current-position variant starts where the last draw left off, and the at-given-position
 * variant carries its own start point. Image transfer is spread over several calls, and every
 * callback may throw IOException.
 */
package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;

import java.awt.Point;
import java.io.IOException;
import java.util.List;

/**
 * Interface which has to be implemented for getting the interpreted information.
 */
public interface GOCAHandler {
    /**
     * Test segmentFlags against the GOCASegmentFlags bits; for example, 0x26 has PROLOG (0x20)
     * set, and 0x26 & MASK_APPEND gives 0x06, which is APPEND.
     */
    void beginSegment(byte[] segmentName, int segmentFlags) throws IOException;

    void endSegment() throws IOException;

    void noOperation() throws IOException;

    void comment(byte[] commentData) throws IOException;

    void segmentCharacteristics(byte[] segmentCharacteristics) throws IOException;

    void setPatternSet(int patternSetId) throws IOException;

    /**
     * Per the GOCAOrders description, this order and setExtendedColor are alternatives for the
     * same drawing color.
     */
    void setColor(AFPColor color) throws IOException;

    /**
     * GOCAMixMode.fromCode returns null for code 0x00, and only OVERPAINT and LEAVE_ALONE are
     * defined.
     */
    void setMix(GOCAMixMode mixMode) throws IOException;

    void setBackgroundMix(GOCAMixMode mixMode) throws IOException;

    void setFractionalLineWidth(double lineWidth) throws IOException;

    /**
     * GOCALineType.toAWTDash scales its pattern by the line width, so SHORT_DASHED at width 2
     * gives {6, 6}; SOLID and INVISIBLE give null.
     */
    void setLineType(GOCALineType lineType) throws IOException;

    void setLineWidth(int lineWidth) throws IOException;

    /**
     * mAWTEndCap gives the matching BasicStroke cap, for example ROUND maps to CAP_ROUND.
     */
    void setLineEnd(GOCALineEnd lineEndType) throws IOException;

    void setLineJoin(GOCALineJoin lineJoinType) throws IOException;

    void setCurrentPosition(Point currentPosition) throws IOException;

    /**
     * Per GOCAOrders, these values configure the next partialArcAtCurrentPosition call.
     */
    void setArcParameters(int mClockwise, int mXStart, int mYStart, int mXEnd) throws IOException;

    void setExtendedColor(AFPColor color) throws IOException;

    void setPatternSymbol(int symbolSetId) throws IOException;

    void setMarkerSymbol(int symbolSetId) throws IOException;

    void setCharacterCell(double width, double height) throws IOException;

    void setCharacterAngle(int mChar_angle_x, int mChar_angle_y) throws IOException;

    void setCharacterShear(int mChar_width, int mFullWidthIndic) throws IOException;

    void setMarkerCell(int width, int height) throws IOException;

    void setCharacterSet(Integer lcid) throws IOException;

    void setCharacterPrecision(GOCAPrecision characterPrecision) throws IOException;

    void setCharacterDirection(GOCACharacterDirection charDirection) throws IOException;

    void setMarkerPrecision(GOCAPrecision markerPrecision) throws IOException;

    void setMarkerSet(int lcid) throws IOException;

    /**
     * Orders that follow this call must not be prolog orders.
     */
    void endProlog() throws IOException;

    void endArea(byte[] endAreaData) throws IOException;

    /**
     * Draw calls between beginArea and endArea form the area or polygon boundary.
     */
    void beginArea(int iBoundary) throws IOException;

    void boxAtCurrentPosition(Point diagCornerRel, Integer endXTrunc, Integer startYRadOrTrunc) throws IOException;

    void lineAtCurrentPosition(List<Point> points) throws IOException;

    void markerAtCurrentPosition(List<Point> points) throws IOException;

    void characterStringAtCurrentPosition(byte[] charData) throws IOException;

    void filletAtCurrentPosition(List<Point> points) throws IOException;

    void fullArcAtCurrentPosition(double xMajorRadius) throws IOException;

    /**
     * GOCAImageFormat defines only DEFAULT (0x00); its fromCode throws AFPEnumException for any
     * other code.
     */
    void beginImageAtCurrentPosition(GOCAImageFormat imageFormat, int totalDataLength, int imageOptionOffset) throws IOException;

    /**
     * Image bytes arrive in chunks through this method after a begin-image call and before
     * endImage.
     */
    void imageData(byte[] imageData) throws IOException;

    void endImage(byte[] remainingImageData) throws IOException;

    void relativeLineAtCurrentPosition(List<Point> points) throws IOException;

    void partialArcAtCurrentPosition(Point deltaCenter, double xMajorRadiusIn, double yMajorRadiusIn, double angle)
            throws IOException;

    void cubicBezierCurveAtCurrentPosition(List<Point> data) throws IOException;

    void setProcessColor(AFPProcessColor processColor) throws IOException;

    void boxAtGivenPosition(Point startPosition, Point diagCornerRel, Integer endXTrunc, Integer startYRadOrTrunc)
            throws IOException;

    void lineAtGivenPosition(List<Point> points) throws IOException;

    void markerAtGivenPosition(List<Point> points) throws IOException;

    void characterStringAtGivenPosition(Point startPosition, byte[] charData) throws IOException;

    void filletAtGivenPosition(List<Point> points) throws IOException;

    void fullArcAtGivenPosition(Point centerPosition, double xMajorRadiusIn) throws IOException;

    void beginImageAtGivenPosition(Point triplet2EHorizontal, GOCAImageFormat imageFormat, int totalDataLength,
            int imageOptionOffset) throws IOException;

    void relativeLineAtGivenPosition(Point startPosition, List<Point> points) throws IOException;

    void partialArcAtGivenPosition(Point startPosition, Point deltaCenter, double xMajorRadiusIn, double yMajorRadiusIn,
            double angle) throws IOException;

    void cubicBezierCurveAtGivenPosition(List<Point> data) throws IOException;
}
