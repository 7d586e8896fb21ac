/*
 * Receives a GOCA parser's callbacks and records each drawing order as an entry through the
 * inherited add, keyed by a GOCACommand. Each entry may carry a raw byte payload and any number of
 * formatted argument strings. Orders with byte content (segment IDs, comments, characteristics,
 * end-area and end-image data, character strings, image data) pass it as the data argument. All
 * other orders pass null and turn their numbers, enums, colors and points into strings through
 * format. Point lists go through formatPoints or formatPointGroups. GOCAValueAdapter reads the
 * recorded entries back through getData once parseAvailable returns.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.goca.GOCACharacterDirection;
import de.dorrevia.mtext.afpbox.goca.GOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAImageFormat;
import de.dorrevia.mtext.afpbox.goca.GOCALineEnd;
import de.dorrevia.mtext.afpbox.goca.GOCALineJoin;
import de.dorrevia.mtext.afpbox.goca.GOCALineType;
import de.dorrevia.mtext.afpbox.goca.GOCAMixMode;
import de.dorrevia.mtext.afpbox.goca.GOCAPrecision;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.GeometryFormatUtil;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryHandler;

import java.awt.Point;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class GOCAHandlerImpl extends EntryHandler<GOCACommand> implements GOCAHandler {

	@Override
	public void beginSegment(byte[] segmentIDData, int flags) throws IOException {
		// The segment ID bytes become the entry's payload, and the flags are rendered with a %02x
		// pattern, that is, two hex digits after the X' prefix.
		add(GOCACommand.BSI, segmentIDData, format("flags=X'%02x", flags));		
	}

	@Override
	public void endSegment() throws IOException {
		// Carries neither payload nor arguments, so only the command name identifies the entry.
		add(GOCACommand.END_SEGMENT_COMMAND, null);		
	}

	@Override
	public void noOperation() throws IOException {
		add(GOCACommand.GNOP1, null);
	}

	@Override
	public void comment(byte[] comment) throws IOException {
		add(GOCACommand.GCOMT, comment);		
	}

	@Override
	public void segmentCharacteristics(byte[] data) throws IOException {
		add(GOCACommand.GSGCH, data);		
	}

	@Override
	public void setPatternSet(int setID) throws IOException {
		// Numeric, enum and color arguments are formatted through %s, so the text shown is
		// whatever toString of the boxed value or object returns.
		add(GOCACommand.GSPS, null, format("%s", setID));		
	}

	@Override
	public void setColor(AFPColor color) throws IOException {
		add(GOCACommand.GSCOL, null, format("%s", color));		
	}

	@Override
	public void setMix(GOCAMixMode mixMode) throws IOException {
		add(GOCACommand.GSMX, null, format("%s", mixMode));		
	}

	@Override
	public void setBackgroundMix(GOCAMixMode mixMode) throws IOException {
		add(GOCACommand.GSBMX, null, format("%s", mixMode));		
	}

	@Override
	public void setFractionalLineWidth(double widthMultiplier) throws IOException {
		add(GOCACommand.GSFLW, null, format("%s", widthMultiplier));		
	}

	@Override
	public void setLineType(GOCALineType lineType) throws IOException {
		add(GOCACommand.GSLT, null, format("%s", lineType));		
	}

	@Override
	public void setLineWidth(int widthMultiplier) throws IOException {
		add(GOCACommand.GSLW, null, format("%s", widthMultiplier));		
	}

	@Override
	public void setLineEnd(GOCALineEnd endType) throws IOException {
		add(GOCACommand.GSLE, null, format("%s", endType));		
	}

	@Override
	public void setLineJoin(GOCALineJoin joinType) throws IOException {
		add(GOCACommand.GSLJ, null, format("%s", joinType));		
	}

	@Override
	public void setCurrentPosition(Point coordinate) throws IOException {
		add(GOCACommand.GSCP, null, format("%s", GeometryFormatUtil.formatPoint(coordinate)));		
	}

	@Override
	public void setArcParameters(int pMajor, int qMinor, int rMajor, int sMajor) throws IOException {
		// The labels are bound by position: pMajor is shown as majorX, qMinor as minorY, rMajor as
		// minorX and sMajor as majorY.
		add(GOCACommand.GSAP, null, format("majorX=%s", pMajor), format("minorY=%s", qMinor), format("minorX=%s", rMajor), format("majorY=%s", sMajor));		
	}

	@Override
	public void setExtendedColor(AFPColor extendedColor) throws IOException {
		add(GOCACommand.GSECOL, null, format("%s", extendedColor));		
	}
	
	@Override
	public void setPatternSymbol(int lcid) throws IOException {
		add(GOCACommand.GSPT, null, format("%s", lcid));		
	}

	@Override
	public void setMarkerSymbol(int lcid) throws IOException {
		add(GOCACommand.GSMT, null, format("%s", lcid));		
	}

	@Override
	public void setCharacterCell(double boxWidth, double boxHeight) throws IOException {
		add(GOCACommand.GSCC, null, format("width=%s", boxWidth), format("height=%s", boxHeight));		
	}

	@Override
	public void setCharacterAngle(int orientationX, int orientationY) throws IOException {
		add(GOCACommand.GSCA, null, format("x=%s", orientationX), format("y=%s", orientationY));		
	}

	@Override
	public void setCharacterShear(int angleX, int angleY) throws IOException {
		add(GOCACommand.GSCH, null, format("hx=%s", angleX), format("hy=%s", angleY));		
	}

	@Override
	public void setMarkerCell(int xMarkerMultiplier, int yMarkerMultiplier) throws IOException {
		add(GOCACommand.GSMC, null, format("width=%s", xMarkerMultiplier), format("height=%s", yMarkerMultiplier));		
	}

	@Override
	public void setCharacterSet(Integer csID) throws IOException {
		// csID is an Integer and is shown through FormatUtil's two-digit hex formatting rather
		// than in decimal.
		add(GOCACommand.GSCS, null, format("%s", FormatUtil.formatHex2Digit(csID)));		
	}

	@Override
	public void setCharacterPrecision(GOCAPrecision precision) throws IOException {
		add(GOCACommand.GSCR, null, format("%s", precision));		
	}

	@Override
	public void setCharacterDirection(GOCACharacterDirection direction) throws IOException {
		add(GOCACommand.GSCD, null, format("%s", direction));		
	}

	@Override
	public void setMarkerPrecision(GOCAPrecision precision) throws IOException {
		add(GOCACommand.GSMP, null, format("%s", precision));		
	}

	@Override
	public void setMarkerSet(int setID) throws IOException {
		add(GOCACommand.GSMS, null, format("%s", setID));		
	}

	@Override
	public void endProlog() throws IOException {
		add(GOCACommand.GEPROL, null);		
	}

	@Override
	public void endArea(byte[] data) throws IOException {
		add(GOCACommand.GEAR, data);		
	}

	@Override
	public void beginArea(int fillRule) throws IOException {
		// The fill rule uses the same two-digit hex pattern as the segment flags.
		add(GOCACommand.GBAR, null, format("flags=X'%02x", fillRule));		
	}

	@Override
	public void boxAtCurrentPosition(Point diagonal, Integer roundX, Integer roundY) throws IOException {
		// The rounding values are optional. A present one is turned into its decimal string and
		// labelled, while an absent one is passed to add as a null argument instead of a formatted
		// string.
		add(GOCACommand.GCBOX, null, format("diagonal=%s", GeometryFormatUtil.formatPoint(diagonal)), 
				(roundX != null ? format("roundX=%s", String.format("%s", roundX)) : null),
				(roundY != null ? format("roundY=%s", String.format("%s", roundY)) : null));	
	}

	@Override
	public void lineAtCurrentPosition(List<Point> deltaXDeltaYList) throws IOException {
		add(GOCACommand.GCLINE, null, format("%s", formatPoints(deltaXDeltaYList)));		
	}

	@Override
	public void markerAtCurrentPosition(List<Point> delta) throws IOException {
		add(GOCACommand.GCMRK, null, format("%s", formatPoints(delta)));		
	}

	@Override
	public void characterStringAtCurrentPosition(byte[] string) throws IOException {
		// The string's bytes are stored as payload with no decoded text, so they appear only in
		// the GOCADataAdapter hex dump.
		add(GOCACommand.GCCHST, string);		
	}

	@Override
	public void filletAtCurrentPosition(List<Point> cornerPointData) throws IOException {
		add(GOCACommand.GCFLT, null, format("%s", formatPoints(cornerPointData)));		
	}

	@Override
	public void fullArcAtCurrentPosition(double radiusMultiplier) throws IOException {
		add(GOCACommand.GCFARC, null, format("%s", radiusMultiplier));
	}
	
	@Override
	public void beginImageAtCurrentPosition(GOCAImageFormat imageFormat, int widthPels, int heightPels) throws IOException {
		add(GOCACommand.GCBIMG, null, 
				format("format=%s", imageFormat), 
				format("width=%s", widthPels),
				format("height=%s", heightPels));
	}

	@Override
	public void imageData(byte[] imageData) throws IOException {
		// Image data is kept as raw payload, so large images become one hex dump per GIMD entry.
		add(GOCACommand.GIMD, imageData);
	}

	@Override
	public void endImage(byte[] data) throws IOException {
		add(GOCACommand.GEIMG, data);
	}
	
	@Override
	public void relativeLineAtCurrentPosition(List<Point> relativeCoordinates) throws IOException {
		add(GOCACommand.GCRLINE, null, format("%s", formatPoints(relativeCoordinates)));		
	}

	@Override
	public void partialArcAtCurrentPosition(Point center, double radiusMultiplier, double startAngle, double sweepAngle) throws IOException {
		add(GOCACommand.GCPARC, null,
				format("center=%s", GeometryFormatUtil.formatPoint(center)),
				format("multiplier=%s", radiusMultiplier),
				format("startAngle=%s", startAngle),
				format("sweepAngle=%s", sweepAngle));
	}

	@Override
	public void cubicBezierCurveAtCurrentPosition(List<Point> pointList) throws IOException {
		// A first group size of 0 splits the points into threes from the first point. Example:
		// seven points print as [p0, p1, p2; p3, p4, p5; p6].
		add(GOCACommand.GCCBEZ, null, format("%s", formatPointGroups(pointList, 0, 3)));
	}
	
	@Override
	public void setProcessColor(AFPProcessColor processColor) throws IOException {
		add(GOCACommand.GSPCOL, null, format("%s", processColor));
	}

	@Override
	public void boxAtGivenPosition(Point point0, Point point1, Integer roundX, Integer roundY) throws IOException {
		// Rounding is handled as for boxAtCurrentPosition: only supplied values get a labelled
		// argument.
		add(GOCACommand.GBOX, null, 
			format("point0=%s", GeometryFormatUtil.formatPoint(point0)),
			format("point1=%s", GeometryFormatUtil.formatPoint(point1)),
			(roundX != null ? format("roundX=%s", String.format("%s", roundX)) : null),
			(roundY != null ? format("roundY=%s", String.format("%s", roundY)) : null));
	}

	@Override
	public void lineAtGivenPosition(List<Point> pointList) throws IOException {
		add(GOCACommand.GLINE, null, format("%s", formatPoints(pointList)));
	}

	@Override
	public void markerAtGivenPosition(List<Point> pointList) throws IOException {
		add(GOCACommand.GMRK, null, format("%s", formatPoints(pointList)));
	}

	@Override
	public void characterStringAtGivenPosition(Point position, byte[] string) throws IOException {
		// The string bytes go into the payload, and only the position becomes an argument.
		add(GOCACommand.GCHST, string, format("%s", GeometryFormatUtil.formatPoint(position)));
	}

	@Override
	public void filletAtGivenPosition(List<Point> pointList) throws IOException {
		add(GOCACommand.GFLT, null, format("%s", formatPoints(pointList)));
	}

	@Override
	public void fullArcAtGivenPosition(Point center, double radiusMultiplier) throws IOException {
		add(GOCACommand.GFARC, null, 
			format("position=%s", GeometryFormatUtil.formatPoint(center)),
			format("multiplier=%s", radiusMultiplier));
	}

	@Override
	public void beginImageAtGivenPosition(Point position, GOCAImageFormat imageFormat, int widthPels, int heightPels) throws IOException {
		add(GOCACommand.GBIMG, null,
			format("position=%s", GeometryFormatUtil.formatPoint(position)),
			format("format=%s", imageFormat),
			format("width=%s", widthPels),
			format("height=%s", heightPels));
	}

	@Override
	public void relativeLineAtGivenPosition(Point position, List<Point> pointList) throws IOException {
		// The start point and the offset list are two separate arguments, and the offsets all use
		// ", " separators.
		add(GOCACommand.GRLINE, null,
				format("startPoint=%s", GeometryFormatUtil.formatPoint(position)),
				format("offsets=%s", formatPoints(pointList)));
	}

	@Override
	public void partialArcAtGivenPosition(Point position, Point center, double radiusMultiplier, double startAngle, double sweepAngle) throws IOException {
		add(GOCACommand.GPARC, null,
			format("startPoint=%s", GeometryFormatUtil.formatPoint(position)),
			format("center=%s", GeometryFormatUtil.formatPoint(center)),
			format("multiplier=%s", radiusMultiplier),
			format("startAngle=%s", startAngle),
			format("sweepAngle=%s", sweepAngle));
	}

	@Override
	public void cubicBezierCurveAtGivenPosition(List<Point> pointList) throws IOException {
		// A first group size of 1 sets the first point apart, and then groups of three follow.
		// Example: five points print as [p0; p1, p2, p3; p4].
		add(GOCACommand.GCBEZ, null, format("%s", formatPointGroups(pointList, 1, 3)));		
	}
	
	/**
	 * Integer.MAX_VALUE as the group size means the counter never reaches zero for any realistic
	 * list, so every separator is ", ". Example: [a, b, c].
	 */
	private static String formatPoints(List<Point> points) {
		return formatPointGroups(points, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * Formats the points as a list; after the first group of points (and after each following group
	 * of the given size) a "; " separator is written instead of ", ".
	 */
	private static String formatPointGroups(List<Point> points, int firstGroupSize, int nextGroupSize) {
		// An empty list yields "[]", and a null list throws NullPointerException at
		// points.iterator().
		StringBuilder result = new StringBuilder();
		
		result.append('[');
		Iterator<Point> it = points.iterator();
		if (it.hasNext()) {
			result.append(GeometryFormatUtil.formatPoint(it.next()));
			
			// The first point is already written, so the counter counts down over the points that
			// follow it.
			int groupCounter = firstGroupSize;
			
			while (it.hasNext()) {
				// The counter is refilled once it has hit zero, which also covers a first group
				// size of 0, as the current-position Bezier uses.
				if (groupCounter <= 0) {
					groupCounter = nextGroupSize;
				}
				
				// Pre-decrement picks the separator for the point about to be written, and "; "
				// marks that a group has just closed. Trace with first size 1: after p0 the
				// counter is 1, drops to 0, and "; " comes before p1.
				result.append(--groupCounter == 0 ? "; " : ", ");
				result.append(GeometryFormatUtil.formatPoint(it.next()));
			}
		}
		result.append(']');
		
		return result.toString();
	}
}
