package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.raw.PolylineEncodedParser;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the HP-GL/2 plot commands (pen up/down, plots, arcs, circles, rectangles, wedges, Bezier curves and
 * polygon mode) and passes the resulting paths to the painter.<br>
 */
public final class HPGLPlotManager implements PCLPartialStateManager {

	/**
	 * State key of the pen-down flag.<br>
	 */
	public static final String KEY_IS_PEN_DOWN = "isPenDown";

	/**
	 * State key of the flag that lifts the pen for the next plotted point.<br>
	 * If it is true, the next point is only moved to and not connected to the previous one.<br>
	 */
	public static final String KEY_IS_NEXT_PLOT_PEN_UP = "isNextPlotPenUp";

	/**
	 * State key of the path that has been drawn with pen down and not yet flushed.<br>
	 * The path is flushed (stroked) on pen up, so there could be several paths each beginning with
	 * {@literal PenDown} and ending with {@literal PenUp}.<br>
	 */
	public static final String KEY_CURRENT_PATH = "currentPath";

	/**
	 * State key of the plot mode: Plot Absolute or Plot Relative.<br>
	 */
	public static final String KEY_IS_PLOT_ABSOLUTE_OR_RELATIVE = "isPlotAbsoluteOrRelative";

	/**
	 * Whether a shape is outlined (edge) or filled.<br>
	 */
	public static enum EdgeOrFill {
		EDGE, FILL;
	}

	/**
	 * Whether absolute coords are passed over or relative coordinates.<br>
	 */
	public static enum AbsoluteOrRelative {
		ABSOLUTE, RELATIVE;
	}

	/**
	 * Those commands which require that the path will be flushed (stroked) before they are processed.<br>
	 */
	private final Set<String> COMMANDS_THAT_REQUIRES_FLUSH_PATH = new LinkedHashSet<>(Arrays.asList(
			"IP", "IR", "IW", "SC",
			"RO", "NP",
			"CR", "PC", "PW", "SP", "RF", "AC", "FT", "TR", "LA", "LT", "UL", "SD", "AD", "FI", "FN", "SB", "SS", "SA", "SI", "SR", "DI", "DR", "DV",
			"LB", "CP", "MC"
			));

	public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

	private HPGLPenManager mPenManager;
	private HPGLScaleManager mScaleManager;
	private HPGLLineStyleManager mLineStyleManager;
	private HPGLFillTypeManager mFillTypeManager;

	/**
	 * Is set via {@link #setPainter(PCLBoxPainter)}.<br>
	 */
	private PCLBoxPainter mPainter;

	private boolean mIsPenDown;

	/**
	 * Contains the outline path which is collected when polygon mode has been activated by PM0 command.<br>
	 * It is stroked when method {@link #doEdgeOrFill(EdgeOrFill)} is called with EDGE or by the EP command.<br>
	 * Note: "polygon mode" is started by PM0 command, paths are closed by PM1 or PM2 command.<br>
	 */
	private Path2D mPolygonBufferEdge;

	/**
	 * Contains the fill path which is collected in polygon mode (also pen-up moves are part of it).<br>
	 */
	private Path2D mPolygonBufferFill;

	/**
	 * Contains path which is drawn (when flushed) with following characteristics:<br>
	 * - pen has been moved continuously (all command args passed in method {@link #appendPath(Shape, boolean)})<br>
	 * - pen has been down along the continuous path. This means: {@link #mIsPenDown} must have been true.<br>
	 * <br>
	 * It is null, if pen up. It is null, if there were no pen-down moves except polygon mode.<br>
	 */
	private Path2D mCurrentPath;

	private boolean mIsPolygonMode;

	/**
	 * If true, {@link #doPlot(double[])} moves to the next point without drawing a line to it.<br>
	 * It is set when a polygon is closed (PM1/PM2) and reset after the next appended path.<br>
	 */
	private boolean mIsNextPlotPenUp;

	/**
	 * Null until reset; handlePlotAbsoluteOrRelative treats null as absolute.
	 */
	private AbsoluteOrRelative mIsPlotAbsoluteOrRelative;

	@Override
	public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
		if ((stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT) && (stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)) {
			throw new IllegalArgumentException("Not implemented yet.");
		}

		Map<String, Object> state = new LinkedHashMap<>();
		state.put(KEY_IS_PEN_DOWN, mIsPenDown);
		state.put(KEY_IS_NEXT_PLOT_PEN_UP, mIsNextPlotPenUp);
		// Cloned so that a saved snapshot is not changed by later appends to the live path.
		// setState clones again for the same reason.
		state.put(KEY_CURRENT_PATH, (mCurrentPath != null) ? ((Path2D) mCurrentPath.clone()) : null);
		state.put(KEY_IS_PLOT_ABSOLUTE_OR_RELATIVE, mIsPlotAbsoluteOrRelative);
		return state;
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException {
		// Only keys present in the map are applied; missing keys keep the current value. The
		// polygon buffers and polygon mode are not part of this state.
		if (state.containsKey(KEY_IS_PEN_DOWN)) {
			this.mIsPenDown = (Boolean) state.get(KEY_IS_PEN_DOWN);
		}
		if (state.containsKey(KEY_IS_NEXT_PLOT_PEN_UP)) {
			this.mIsNextPlotPenUp = (Boolean) state.get(KEY_IS_NEXT_PLOT_PEN_UP);
		}
		if (state.containsKey(KEY_CURRENT_PATH)) {
			Path2D currentPath = (Path2D) state.get(KEY_CURRENT_PATH);
			this.mCurrentPath = (currentPath != null) ? ((Path2D) currentPath.clone()) : null;
		}
		if (state.containsKey(KEY_IS_PLOT_ABSOLUTE_OR_RELATIVE)) {
			this.mIsPlotAbsoluteOrRelative = (AbsoluteOrRelative) state.get(KEY_IS_PLOT_ABSOLUTE_OR_RELATIVE);
		}
	}

	public void reset() throws IOException {
		// Strokes any pending path with the current pen and line style before the plot state is
		// cleared. This needs init and setPainter to have run if a path is pending.
		this.doPenUp();
		this.mIsPlotAbsoluteOrRelative = AbsoluteOrRelative.ABSOLUTE;
		this.mPolygonBufferEdge = null;
		this.mPolygonBufferFill = null;
		this.mIsPolygonMode = false;
		this.mIsNextPlotPenUp = false;
	}

	public void init(HPGLPenManager penManager, HPGLScaleManager scaleManager, HPGLLineStyleManager lineStyleManager, HPGLFillTypeManager fillTypeManager) {
		this.mPenManager = penManager;
		this.mScaleManager = scaleManager;
		this.mLineStyleManager = lineStyleManager;
		this.mFillTypeManager = fillTypeManager;
	}

	public void setPainter(PCLBoxPainter painter) {
		this.mPainter = painter;
	}

	public AbsoluteOrRelative getIsPlotAbsoluteOrRelative() {
		return mIsPlotAbsoluteOrRelative;
	}

	public boolean isPenDown() {
		return mIsPenDown;
	}

	/**
	 * Sets the pen down and initializes {@link #mCurrentPath} with the current pen position if no path is
	 * available.<br>
	 * Attention: the subsequent {@link #doPenUp()} strokes this path even if nothing else has been drawn.<br>
	 */
	public void doPenDown() {
		mIsPenDown = true;
		// An existing path is kept, so a repeated PD continues the same path.
		if (mCurrentPath == null) {
			mCurrentPath = newPathFromCurrentPenPosition();
		}
	}

	/**
	 * Flush current path, if present.<br>
	 * Set {@link #mIsPenDown} to "false".<br>
	 */
	public void doPenUp() throws IOException {
		// The pending path is stroked first, so the coordinates that follow a PU are only moves.
		flushCurrentPath();
		mIsPenDown = false;
	}

	private void doArc(double centerX, double centerY, double sweepAngleDegrees, double chordAngleDegrees) throws IOException {
		sweepAngleDegrees = clampSweepAngle(sweepAngleDegrees);
		chordAngleDegrees = clampChordAngle(chordAngleDegrees);

		// Initialization - calc start angle and radius
		double startX = mPenManager.getPenPositionX();
		double startY = mPenManager.getPenPositionY();
		// rx holds the y offset and ry the x offset, so atan2(rx, ry) is the usual atan2(dy, dx)
		// angle of the pen seen from the center. The arc therefore always starts at the current
		// pen position, with the pen's distance from the center as its radius.
		double rx = startY - centerY;
		double ry = startX - centerX;

		double startAngleRadians = Math.atan2(rx, ry);
		double radius = Math.sqrt(rx * rx + ry * ry);

		double sweepAngleRadians = Math.toRadians(sweepAngleDegrees);
		double endAngleRadians = startAngleRadians + sweepAngleRadians;

		// number of points (in plot coords) incl. end point, excl. start point
		int numPoints = Math.max(1, (int) Math.ceil(Math.abs(sweepAngleDegrees / chordAngleDegrees)));
		// Segments are spread evenly so none is wider than the requested chord angle. For example,
		// a sweep of 100 with a chord of 30 gives ceil(3.33) = 4 points at 25 degrees each. A zero
		// sweep still yields one point, equal to the start, which doPlot then skips.
		double actualChordAngleRadians = sweepAngleRadians / numPoints;
		double[] coords = new double[2*numPoints];

		// intermediate points
		for (int i=0; i < numPoints - 1; i++) {
			double angle = startAngleRadians + (i + 1) * actualChordAngleRadians;
			coords[i*2+0] = centerX + radius * Math.cos(angle);
			coords[i*2+1] = centerY + radius * Math.sin(angle);
		}

		// end point
		coords[(numPoints-1)*2+0] = centerX + radius * Math.cos(endAngleRadians);
		// The end point is computed from the end angle directly, so it does not depend on the
		// rounding of the per-step angle.
		coords[(numPoints-1)*2+1] = centerY + radius * Math.sin(endAngleRadians);

		doPlot(coords);
	}

	/**
	 * Limits a chord angle to the HP-GL/2 range of 0.5 to 180 degrees.<br>
	 */
	private static double clampChordAngle(double chordAngleDegrees) {
		double angle = Math.abs(chordAngleDegrees);
		// The negated comparison also maps NaN to 0.5, so later divisions by the chord angle never
		// divide by zero. For example, -10 becomes 10, 0 becomes 0.5 and 400 becomes 180.
		if (!(angle >= 0.5)) {
			return 0.5;
		}
		return Math.min(angle, 180);
	}

	/**
	 * Limits a sweep angle to a full circle in either direction.<br>
	 */
	private static double clampSweepAngle(double sweepAngleDegrees) {
		// For example, 720 becomes 360 and -500 becomes -360; the sign, which gives the drawing
		// direction, is kept.
		return Math.max(-360, Math.min(360, sweepAngleDegrees));
	}

	/**
	 * Parses the parameters as (x,y) pairs; an odd trailing parameter is ignored.<br>
	 */
	private static double[] parseCoords(List<byte[]> parameters) throws PCLException {
		// Five parameters yield two points; the fifth is never parsed.
		int numPoints = parameters.size() / 2;
		double[] coords = new double[numPoints*2];

		for (int i=0; i < 2*numPoints; i++) {
			coords[i] = HPGLParameters.parseDouble(parameters.get(i));
		}
		return coords;
	}

	/**
	 * Transforms coordinates from user units into plotter units in place.<br>
	 *
	 * @param coords coordinates in user units
	 * @param relative false = absolute coords, true = relative coords (relative to previous)
	 */
	private void convertFromUserToPlot(double[] coords, boolean relative) {
		// use temporary point object for transformation
		Point2D.Double tmp = new Point2D.Double();
		int numPoints = coords.length / 2;

		for (int i=0; i < numPoints; i++) {
			// get point from coords
			tmp.setLocation(coords[2*i+0], coords[2*i+1]);

			// transform
			if (relative) {
				// deltaTransform applies scaling and rotation but no translation, so a moved
				// origin does not shift relative offsets.
				mScaleManager.getTransformUserToPlot().deltaTransform(tmp, tmp);
			}
			else {
				mScaleManager.getTransformUserToPlot().transform(tmp, tmp);
			}

			// put point into coords
			coords[2*i+0] = tmp.getX();
			coords[2*i+1] = tmp.getY();
		}
	}

	/**
	 * Only the x component of the transformed vector is returned, so a size is scaled by the
	 * x-axis part of the transform.
	 */
	private double convertFromUserToPlotSize(double size) {
		Point2D.Double tmp = new Point2D.Double(size, 0);
		mScaleManager.getTransformUserToPlot().deltaTransform(tmp, tmp);
		return tmp.getX();
	}

	/**
	 * Before a plot (PR) it is required that relative coordinates are transformed so that they are operating on absolute input.<br>
	 * Since relative coordinates are relative to previous (x,y) set.<br>
	 */
	private void preprocessRelativeCoordsForPlot(double[] coords) {
		double x = mPenManager.getPenPositionX();
		double y = mPenManager.getPenPositionY();
		int numPoints = coords.length / 2;

		// Each point is relative to the previous result: from pen (100,100), offsets (10,0) and
		// (0,20) give (110,100) and (110,120).
		for (int i=0; i < numPoints; i++) {
			coords[2*i+0] = x + coords[2*i+0];
			coords[2*i+1] = y + coords[2*i+1];
			x = coords[2*i+0];
			y = coords[2*i+1];
		}
	}

	/**
	 * @param coords number of coordinates: multiple of 2
	 */
	private void doPlot(double[] coords) throws IOException {
		if (coords.length == 0) {
			return;
		}

		// connect to the existing path unless the pen is lifted for the first point
		boolean connect = !mIsNextPlotPenUp;
		// connect is captured before the loop because the loop clears mIsNextPlotPenUp after the
		// first point. The path starts with a moveTo at the pen position so that, when connected,
		// it continues the pending path from there.
		Path2D path = newPathFromCurrentPenPosition();
		int numCoords = coords.length / 2;
		for (int i=0; i < numCoords; i++) {
			// Only the first point can be a pen-up move, since the flag is cleared right after it.
			if (mIsNextPlotPenUp) {
				path.moveTo(coords[i*2+0], coords[i*2+1]);
				mPenManager.setPenPosition(coords[i*2+0], coords[i*2+1]);
				mIsNextPlotPenUp = false;
			}
			else {
				// Points exactly equal to the pen position are skipped, so repeated coordinates
				// add no zero-length segments.
				if ((coords[i*2+0] != mPenManager.getPenPositionX()) || (coords[i*2+1] != mPenManager.getPenPositionY())) {
					path.lineTo(coords[i*2+0], coords[i*2+1]);
					mPenManager.setPenPosition(coords[i*2+0], coords[i*2+1]);
				}
			}
		}
		appendPath(path, connect);
	}

	/**
	 * @param coords number of coordinates: multiple of 6
	 */
	private void doBezier(double[] coords) throws IOException {
		if (coords.length == 0) {
			return;
		}

		// The curves must start at the old pen position, so the pen is moved only after they are
		// appended.
		Path2D path = newPathFromCurrentPenPosition();
		int numCurves = coords.length / 6;
		for (int i=0; i < numCurves; i++) {
			path.curveTo(coords[i*6+0], coords[i*6+1], coords[i*6+2], coords[i*6+3], coords[i*6+4], coords[i*6+5]);
		}
		appendPath(path, true);

		// Twelve coordinates give two curves and leave the pen at coords[10], coords[11].
		mPenManager.setPenPosition(coords[(numCurves-1)*6+4], coords[(numCurves-1)*6+5]);
	}

	/**
	 * @param mode mode is 0 (start), 1 (close and stay), 2 (close and finish).<br>
	 */
	private void doPolygonMode(int mode) throws IOException {
		// The pending pen-down path is stroked before the polygon buffers take over, and again on
		// closing, so no segment ends up in both.
		flushCurrentPath();
		switch (mode) {
		case 0:
			mPolygonBufferEdge = newPathFromCurrentPenPosition();
			mPolygonBufferEdge.moveTo(mPenManager.getPenPositionX(), mPenManager.getPenPositionY());
			mPolygonBufferFill = (Path2D) mPolygonBufferEdge.clone();
			mIsPolygonMode = true;
			// A pen-up move left over from an earlier PM1 or PM2 is dropped, so the first plot
			// connects to the buffer's start at the pen position.
			mIsNextPlotPenUp = false;
			break;
		case 1:
		case 2:
			// PM1 or PM2 without a preceding PM0 is ignored. Any mode other than 0, 1 or 2 only
			// causes the flush above.
			if (!mIsPolygonMode) {
				break;
			}
			mPolygonBufferEdge.closePath();
			mPolygonBufferFill.closePath();
			// PM1 keeps collecting into the same buffers. PM2 ends polygon mode but keeps both
			// buffers, so EP and FP can still use them afterwards.
			mIsPolygonMode = (mode == 1);
			// The next plotted point then starts a new subpath instead of drawing a line from the
			// closed figure.
			mIsNextPlotPenUp = true;
			break;
		}
	}

	private Path2D newPathFromCurrentPenPosition() {
		Path2D path = new Path2D.Double();
		path.moveTo(mPenManager.getPenPositionX(), mPenManager.getPenPositionY());
		return path;
	}

	/**
	 * This method collects all drawn paths: into the polygon buffers in polygon mode, otherwise into the current
	 * path which is stroked on flush.<br>
	 */
	private void appendPath(Shape path, boolean connect) throws IOException {
		if (mIsPolygonMode) {
			// polygon mode, we check the PD flag
			mPolygonBufferFill.append(path, connect);
			// The fill buffer receives every move, pen up or down, so the filled area follows the
			// full outline.
			if (mIsPenDown) {
				mPolygonBufferEdge.append(path, connect);
			}
			else {
				// if pen is up we make a moveTo - to the end point of the fill path
				Point2D endPoint = mPolygonBufferFill.getCurrentPoint();
				// The edge buffer only moves to where the fill path ends, so its next drawn
				// segment starts at the same point as in the fill buffer.
				mPolygonBufferEdge.moveTo(endPoint.getX(), endPoint.getY());
			}
		}
		else if (mIsPenDown) {
			// Outside polygon mode, a path appended with the pen up is dropped; only the pen
			// position, already set by the caller, changes.
			if (mCurrentPath == null) {
				mCurrentPath = new Path2D.Double();
			}
			mCurrentPath.append(path, connect);
		}
		// Every append, including a dropped one, consumes a pending pen-up move.
		mIsNextPlotPenUp = false;
	}

	public void flushCurrentPath() throws IOException {
		if (mCurrentPath == null) {
			return;
		}
		// Closing makes the stroke join the last segment to the first instead of ending in two
		// separate caps.
		closePathIfEndPointsCoincide(mCurrentPath);
		doStroke(mCurrentPath);
		// Cleared so that the next pen-down starts a fresh path at the pen position.
		mCurrentPath = null;
	}

	private void closePathIfEndPointsCoincide(Path2D path) {
		double[] coords = new double[6];

		// find last point [x,y] of path
		PathIterator it = path.getPathIterator(null);

		// start position of current path
		double startX = 0;
		double startY = 0;

		// end position of current path
		double endX = 0;
		double endY = 0;

		// iterate over path
		while (!it.isDone()) {
			// Only the last moveTo and the end of the last drawing segment are kept; SEG_CLOSE
			// changes neither.
			switch (it.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				startX = coords[0];
				startY = coords[1];
				break;
			case PathIterator.SEG_LINETO:
				endX = coords[0];
				endY = coords[1];
				break;
			case PathIterator.SEG_QUADTO:
				endX = coords[2];
				endY = coords[3];
				break;
			case PathIterator.SEG_CUBICTO:
				endX = coords[4];
				endY = coords[5];
				break;
			}
			it.next();
		}

		// Exact double equality is required; points that are only nearly equal leave the path
		// open.
		if ((startX == endX) && (startY == endY)) {
			// end point equals start point - close the path so that the stroke gets a proper join
			path.closePath();
		}
	}

	private void doEdgeOrFill(EdgeOrFill edgeOrFill) throws IOException {
		if (edgeOrFill == EdgeOrFill.FILL) {
			doFill(mPolygonBufferFill);
		}
		else {
			doStroke(mPolygonBufferEdge);
		}
	}

	/**
	 * The pen color and stroke are read here, when the path is flushed, not when its segments were
	 * appended. A pending path is therefore stroked with whatever pen and line style are current
	 * at flush time.
	 */
	private void doStroke(Shape path) throws IOException {
		Color color = mPenManager.getCurrentPenColor();
		HPGLStroke stroke = mLineStyleManager.makeStroke(path);
		mPainter.draw(path, color, stroke);
	}

	private void doFill(Shape path) throws IOException {
		PCLBoxPainter.PCLBoxPaint paint = mFillTypeManager.getPaint();
		mPainter.fill(path, paint);
	}

	public final class PartialRawHandler {

		private PartialRawHandler() {
			// nothing
		}

		/**
		 * Must run before the command itself is processed, so that the pending path is stroked
		 * with the pen and line settings that were in effect while it was drawn. Mnemonics not in
		 * the set leave the path pending.
		 */
		public void flushPathIfRequiredForCommand(PCLBoxPainter painter, String mnemonic) throws IOException {
			if (COMMANDS_THAT_REQUIRES_FLUSH_PATH.contains(mnemonic)) {
				flushCurrentPath();
			}
		}

		public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
			// Mnemonics not listed here are ignored.
			switch (mnemonic) {
			case "PD":
				handlePenDown(parameters);
				break;
			case "PU":
				handlePenUp(parameters);
				break;
			case "PM":
				handlePolygonMode(parameters);
				break;
			case "PR":
				handlePlotRelative(parameters);
				break;
			case "PA":
				handlePlotAbsolute(parameters);
				break;
			case "PE":
				handlePolylineEncoded(parameters);
				break;
			case "EA":
				handleRectangle(parameters, AbsoluteOrRelative.ABSOLUTE, EdgeOrFill.EDGE);
				break;
			case "ER":
				handleRectangle(parameters, AbsoluteOrRelative.RELATIVE, EdgeOrFill.EDGE);
				break;
			case "RA":
				handleRectangle(parameters, AbsoluteOrRelative.ABSOLUTE, EdgeOrFill.FILL);
				break;
			case "RR":
				handleRectangle(parameters, AbsoluteOrRelative.RELATIVE, EdgeOrFill.FILL);
				break;
			case "AA":
				handleArc(parameters, AbsoluteOrRelative.ABSOLUTE);
				break;
			case "AR":
				handleArc(parameters, AbsoluteOrRelative.RELATIVE);
				break;
			case "AT":
				handleArcThreePoints(parameters, AbsoluteOrRelative.ABSOLUTE);
				break;
			case "RT":
				handleArcThreePoints(parameters, AbsoluteOrRelative.RELATIVE);
				break;
			case "BZ":
				handleBezierAbsolute(parameters);
				break;
			case "BR":
				handleBezierRelative(parameters);
				break;
			case "CI":
				handleCircle(parameters);
				break;
			case "EW":
				handleWedge(parameters, EdgeOrFill.EDGE);
				break;
			case "WG":
				handleWedge(parameters, EdgeOrFill.FILL);
				break;
			case "EP":
				handleEdgePolygon();
				break;
			case "FP":
				handleFillPolygon(parameters);
				break;
			}
		}

		/**
		 * The pen is set down before the coordinates are plotted, so they are appended to the
		 * current path.
		 */
		private void handlePenDown(List<byte[]> parameters) throws IOException {
			doPenDown();
			handlePlotAbsoluteOrRelative(parameters);
		}

		/**
		 * Lifting first strokes the pending path, so the move to the PU coordinates is not drawn.
		 */
		private void handlePenUp(List<byte[]> parameters) throws IOException {
			doPenUp();
			handlePlotAbsoluteOrRelative(parameters);
		}

		/**
		 * Processes coordinates of following method calls:<br>
		 * <br>
		 * - PU PA...<br>
		 * - PD PA...<br>
		 * - PU PR...<br>
		 * - PD PR...<br>
		 * <br>
		 * @param parameters HP-GL command arguments as (x,y) pairs
		 * @throws IOException on painter errors
		 */
		private void handlePlotAbsoluteOrRelative(List<byte[]> parameters) throws IOException {
			// PD and PU reuse the mode of the last PA or PR.
			if (mIsPlotAbsoluteOrRelative == AbsoluteOrRelative.RELATIVE) {
				handlePlotRelative(parameters);
			}
			else {
				handlePlotAbsolute(parameters);
			}
		}

		private void handlePolylineEncoded(List<byte[]> parameters) throws IOException {
			if (parameters.size() != 1) {
				throw new IllegalStateException("Corrupted code: Incorrectly parsed Polyline Encoded.");
			}

			byte[] polylineEncodedData = parameters.get(0);

			// the handler switches the plot mode, so remember the previous one
			AbsoluteOrRelative backupIsPlotAbsoluteOrRelative = mIsPlotAbsoluteOrRelative;
			mIsPlotAbsoluteOrRelative = AbsoluteOrRelative.RELATIVE;

			// if this command has been called, then the pen is down
			mIsPenDown = true;
			// The pen flag is set directly, so no path is started here; each decoded coordinate
			// pair calls doPenUp or doPenDown itself. The finally block restores the plot mode
			// even if parsing fails, because the handler leaves it set to relative.
			try {
				PolylineEncodedParser.PolylineEncodedHandler polylineEncodedHandler = new PolylineEncodedHandlerImpl();
				new PolylineEncodedParser(polylineEncodedData, polylineEncodedHandler).parseAll();
			}
			finally {
				// put previous absolute-or-relative to ongoing environment
				mIsPlotAbsoluteOrRelative = backupIsPlotAbsoluteOrRelative;
			}
		}

		/**
		 * Parameters:<br>
		 * 1. x - center coordinate<br>
		 * 2. y - center coordinate<br>
		 * 3. Sweep-Angle in degrees<br>
		 * 4. (optional) Chord-Angle, default 5<br>
		 * <br>
		 * Prerequisite:<br>
		 * Pen is at start of arc.<br>
		 */
		private void handleArc(List<byte[]> parameters, AbsoluteOrRelative absoluteOrRelative) throws IOException {
			if (parameters.size() < 3) {
				// invalid command - do nothing
				return;
			}
			// HP-GL/2 unit
			Point2D.Double center = new Point2D.Double(HPGLParameters.parseDouble(parameters.get(0)),
					HPGLParameters.parseDouble(parameters.get(1)));
			// A relative center is an offset from the pen, so only the vector part of the
			// transform is applied before the pen position is added.
			if (absoluteOrRelative == AbsoluteOrRelative.RELATIVE) {
				mScaleManager.getTransformUserToPlot().deltaTransform(center, center);
				center.setLocation(center.getX() + mPenManager.getPenPositionX(), center.getY() + mPenManager.getPenPositionY());
			}
			else {
				mScaleManager.getTransformUserToPlot().transform(center, center);
			}

			double sweepAngleDegrees = HPGLParameters.parseDouble(parameters.get(2));
			// A missing chord angle defaults to 5 degrees; doArc clamps it.
			double chordAngleDegrees = HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 3, "5"));

			doArc(center.getX(), center.getY(), sweepAngleDegrees, chordAngleDegrees);
		}

		/**
		 * "Three-point" means: the start, intermediate and end point of the arc are given.<br>
		 * Instead of center and sweep angle as in {@link #handleArc(List, AbsoluteOrRelative)}, the coordinates of
		 * the intermediate and end point are passed: "x,y,x,y".<br>
		 * @param absoluteOrRelative - input values p2,p3 are absolute in HP-GL/2 unit or relative
		 */
		private void handleArcThreePoints(List<byte[]> parameters, AbsoluteOrRelative absoluteOrRelative) throws IOException {
			if (parameters.size() < 4) {
				// invalid command - do nothing
				return;
			}
			// p1 in plotter units, p2 and p3 transformed below
			Point2D p1 = new Point2D.Double(mPenManager.getPenPositionX(), mPenManager.getPenPositionY());
			// Relative p2 and p3 are both offsets from p1, not from each other.
			Point2D p2 = new Point2D.Double(HPGLParameters.parseDouble(parameters.get(0)), HPGLParameters.parseDouble(parameters.get(1)));
			Point2D p3 = new Point2D.Double(HPGLParameters.parseDouble(parameters.get(2)), HPGLParameters.parseDouble(parameters.get(3)));
			if (absoluteOrRelative == AbsoluteOrRelative.RELATIVE) {
				mScaleManager.getTransformUserToPlot().deltaTransform(p2, p2);
				mScaleManager.getTransformUserToPlot().deltaTransform(p3, p3);
				p2.setLocation(p2.getX() + p1.getX(), p2.getY() + p1.getY());
				p3.setLocation(p3.getX() + p1.getX(), p3.getY() + p1.getY());
			}
			else {
				mScaleManager.getTransformUserToPlot().transform(p2, p2);
				mScaleManager.getTransformUserToPlot().transform(p3, p3);
			}

			double chordAngleDegrees = HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 4, "5"));

			Point2D center = ThreePointCircleUtil.calculateCenter(p1, p2, p3);
			if (center == null) {
				// center could not be calculated - just draw a line!
				doPlot(new double[] { p2.getX(), p2.getY(), p3.getX(), p3.getY() });
				return;
			}

			double sweepAngleDegrees = ThreePointCircleUtil.calculateSweepAngleDegrees(center, p1, p2, p3);
			doArc(center.getX(), center.getY(), sweepAngleDegrees, chordAngleDegrees);
		}

		/**
		 * @param parameters e.g. PA440,2560 => [0] = 440, [1] = 2560
		 * @throws IOException on painter errors
		 */
		private void handlePlotAbsolute(List<byte[]> parameters) throws IOException {
			// The mode is stored so that later PD and PU commands without a mode reuse it.
			mIsPlotAbsoluteOrRelative = AbsoluteOrRelative.ABSOLUTE;
			double[] coords = parseCoords(parameters);
			convertFromUserToPlot(coords, false);
			doPlot(coords);
		}

		private void handlePlotRelative(List<byte[]> parameters) throws IOException {
			mIsPlotAbsoluteOrRelative = AbsoluteOrRelative.RELATIVE;
			double[] coords = parseCoords(parameters);
			convertFromUserToPlot(coords, true);
			preprocessRelativeCoordsForPlot(coords);
			doPlot(coords);
		}

		/**
		 * Parameters are groups of six absolute coordinates (two control points and the end point); an incomplete
		 * trailing group is ignored.<br>
		 */
		private void handleBezierAbsolute(List<byte[]> parameters) throws IOException {
			// Thirteen parameters give two curves; the thirteenth is ignored.
			int numCurves = parameters.size() / 6;
			double[] coords = new double[numCurves*6];

			for (int i=0; i < 6*numCurves; i++) {
				coords[i] = HPGLParameters.parseDouble(parameters.get(i));
			}

			convertFromUserToPlot(coords, false);
			doBezier(coords);
		}

		/**
		 * See {@link #handleBezierAbsolute(List)}; the coordinates of each curve are relative to the end point of
		 * the previous one.<br>
		 */
		private void handleBezierRelative(List<byte[]> parameters) throws IOException {
			double x = mPenManager.getPenPositionX();
			double y = mPenManager.getPenPositionY();
			int numCurves = parameters.size() / 6;
			double[] coords = new double[numCurves*6];

			for (int i=0; i < 6*numCurves; i++) {
				coords[i] = HPGLParameters.parseDouble(parameters.get(i));
			}
			convertFromUserToPlot(coords, true);
			// All six values of a curve, control points included, are relative to the end of the
			// previous curve. From pen (0,0), a first curve ending at offset (30,0) makes (30,0)
			// the base for the whole second curve.
			for (int i=0; i < numCurves; i++) {
				coords[i*6+0] += x;
				coords[i*6+1] += y;
				coords[i*6+2] += x;
				coords[i*6+3] += y;
				coords[i*6+4] += x;
				coords[i*6+5] += y;
				x = coords[i*6+4];
				y = coords[i*6+5];
			}
			doBezier(coords);
		}

		/**
		 * Draws a circle around the current pen position.<br>
		 * The current path is flushed first; in polygon mode the circle is enclosed by PM1 calls.<br>
		 */
		private void handleCircle(List<byte[]> parameters) throws IOException {
			// the circle is not connected to the previously drawn path
			flushCurrentPath();

			if (parameters.size() < 1) {
				// invalid command
				return;
			}

			double radius = HPGLParameters.parseDouble(parameters.get(0));
			radius = convertFromUserToPlotSize(radius);
			double chordAngleDegrees = clampChordAngle(HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 1, "5")));

			// In polygon mode the preceding figure is closed before and after the circle, so the
			// circle is its own closed subpath and the next plot starts with a pen-up move.
			if (mIsPolygonMode) {
				doPolygonMode(1);
			}

			double centerX = mPenManager.getPenPositionX();
			double centerY = mPenManager.getPenPositionY();
			// A chord of 5 gives 73 points and 72 steps of exactly 5 degrees. A chord of 7 gives
			// (int) 51.4 + 1 = 52 points, widening the step to 360/51, about 7.06 degrees.
			int numPoints = (int) (360 / chordAngleDegrees) + 1;
			double chordAngleRadians = Math.PI * 2 / (numPoints - 1);

			Path2D circle = new Path2D.Double();
			circle.moveTo(centerX + radius, centerY);
			for (int i=1; i < numPoints-1; i++) {
				circle.lineTo(centerX + radius * Math.cos(i * chordAngleRadians), centerY + radius * Math.sin(i * chordAngleRadians));
			}
			// The last point is the exact start rather than a computed one, so the outline closes
			// without a gap.
			circle.lineTo(centerX + radius, centerY);

			// the circle is always drawn with pen down
			boolean isPenDownBackup = mIsPenDown;
			// Forcing the pen down makes appendPath keep the circle regardless of PD/PU. In
			// polygon mode it goes only into the buffers, and mCurrentPath stays null, so the
			// following flush draws nothing. The pen position is not changed by the circle.
			mIsPenDown = true;
			// no connect
			appendPath(circle, false);
			// stroke the circle unless it went into the polygon buffers
			flushCurrentPath();
			mIsPenDown = isPenDownBackup;

			if (mIsPolygonMode) {
				doPolygonMode(1);
			}
		}

		private void handlePolygonMode(List<byte[]> parameters) throws IOException {
			int mode = HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "0"));
			doPolygonMode(mode);
		}

		/**
		 * <blockquote>
		 * <h5>EA, ER, RA, RR: Edge and Fill Rectangle</h5>
		 * The Rectangle is defined by two corners: The Current Pen Position and the
		 * Diagonal Corner, which is specified by parameters.
		 * </blockquote>
		 *
		 * @throws IOException on painter errors
		 */
		private void handleRectangle(List<byte[]> parameters, AbsoluteOrRelative absoluteOrRelative, EdgeOrFill edgeOrFill) throws PCLException, IOException {
			if (parameters.size() < 2) {
				// invalid command - do nothing
				return;
			}

			// backup is-pen-down flag
			boolean isPenDownBackup = mIsPenDown;

			// in plotter units
			double x1 = mPenManager.getPenPositionX();
			double y1 = mPenManager.getPenPositionY();
			Point2D.Double point = new Point2D.Double(HPGLParameters.parseDouble(parameters.get(0)), HPGLParameters.parseDouble(parameters.get(1)));
			double x2;
			double y2;
			if (absoluteOrRelative == AbsoluteOrRelative.RELATIVE) {
				mScaleManager.getTransformUserToPlot().deltaTransform(point, point);
				// For ER and RR the corner is an offset from the pen position; the pen itself
				// stays at x1, y1.
				x2 = x1 + point.getX();
				y2 = y1 + point.getY();
			}
			else {
				mScaleManager.getTransformUserToPlot().transform(point, point);
				x2 = point.getX();
				y2 = point.getY();
			}

			// draw the outline into the edge buffer as well
			mIsPenDown = true;
			// start a polygon buffer
			doPolygonMode(0);

			// doPolygonMode(0) above flushed the pending path and replaced any polygon buffers
			// with new ones at the pen position. With the pen forced down, appendPath writes the
			// rectangle into both buffers.
			Path2D rectangle = newPathFromCurrentPenPosition();
			rectangle.moveTo(x1, y1);
			rectangle.lineTo(x2, y1);
			rectangle.lineTo(x2, y2);
			rectangle.lineTo(x1, y2);
			rectangle.closePath();

			// not connected to the buffer's start point
			appendPath(rectangle, false);
			// PM2 afterwards keeps the buffers, so EP or FP can repeat this shape, and it makes
			// the next plot start with a pen-up move.
			doEdgeOrFill(edgeOrFill);

			// close and leave the polygon buffer
			doPolygonMode(2);

			// restore is-pen-down flag
			mIsPenDown = isPenDownBackup;
		}

		/**
		 * <blockquote>
		 * <h5>EW, WG: Edge Wedge and Wedge</h5>
		 * Draw an outlined or filled pie-shaped shape. The Wedge is defined by the following parameters:<br>
		 * 1. the radius of the Wedge (in user units)<br>
		 * 2. the start angle of the Wedge in degrees, measured from the positive X-axis<br>
		 * 3. the sweep angle of the Wedge in degrees<br>
		 * 4. the chord angle (optional, default 5)<br>
		 * </blockquote>
		 */
		private void handleWedge(List<byte[]> parameters, EdgeOrFill edgeOrFill) throws IOException {
			if (parameters.size() < 3) {
				// invalid command - do nothing
				return;
			}

			// backup is-pen-down flag
			boolean isPenDownBackup = mIsPenDown;

			// in plotter units
			double radius = HPGLParameters.parseDouble(parameters.get(0));
			radius = convertFromUserToPlotSize(radius);
			double startAngleDegrees = HPGLParameters.parseDouble(parameters.get(1));
			double sweepAngleDegrees = clampSweepAngle(HPGLParameters.parseDouble(parameters.get(2)));
			double chordAngleDegrees = clampChordAngle(HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 3, "5")));

			double centerX = mPenManager.getPenPositionX();
			double centerY = mPenManager.getPenPositionY();
			double startAngleRadians = Math.toRadians(startAngleDegrees);
			double sweepAngleRadians = Math.toRadians(sweepAngleDegrees);
			// A sweep of 90 with a chord of 5 gives 18 segments and 19 arc points, since the loop
			// includes both the start and end angles.
			int numPoints = Math.max(1, (int) Math.ceil(Math.abs(sweepAngleDegrees / chordAngleDegrees)));
			double actualChordAngleRadians = sweepAngleRadians / numPoints;

			// draw the outline into the edge buffer as well
			mIsPenDown = true;

			// start a polygon buffer
			doPolygonMode(0);

			// The path starts at the center, so the first lineTo draws the start radius and
			// closePath draws the end radius back to the center.
			Path2D wedge = newPathFromCurrentPenPosition();

			// points on the arc, from start to end angle
			for (int i=0; i < numPoints+1; i++) {
				double angle = startAngleRadians + i * actualChordAngleRadians;
				wedge.lineTo(centerX + radius * Math.cos(angle), centerY + radius * Math.sin(angle));
			}

			wedge.closePath();

			// not connected to the buffer's start point
			appendPath(wedge, false);
			doEdgeOrFill(edgeOrFill);

			// close and leave the polygon buffer
			doPolygonMode(2);

			// restore is-pen-down flag
			mIsPenDown = isPenDownBackup;
		}

		/**
		 * Strokes the contents of the edge polygon buffer (EP command).<br>
		 * @throws IOException on painter errors
		 */
		private void handleEdgePolygon() throws IOException {
			if (mPolygonBufferEdge == null) {
				// no polygon buffer has been started by PM0 yet
				return;
			}
			// Buffers remain set after PM2, so EP can stroke the last polygon again.
			doStroke(mPolygonBufferEdge);
		}

		/**
		 * Fills the contents of the fill polygon buffer (FP command) with the current fill type.<br>
		 * Fill methods:<br>
		 * 0 = Alternate fill (even-odd)<br>
		 * 1 = Winding fill (non-zero)<br>
		 *
		 * @throws IOException on painter errors
		 */
		private void handleFillPolygon(List<byte[]> parameters) throws IOException {
			if (mPolygonBufferFill == null) {
				// no polygon buffer has been started by PM0 yet
				return;
			}

			// Any value other than 1, including the default 0, gives even-odd.
			int fillMethod = HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "0"));

			// The rule stays on this buffer until a new one is started by PM0, a rectangle or a
			// wedge.
			mPolygonBufferFill.setWindingRule((fillMethod == 1) ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);
			doFill(mPolygonBufferFill);
		}

	}

	/**
	 * Plots the coordinates of a Polyline Encoded (PE) command.<br>
	 */
	private class PolylineEncodedHandlerImpl implements PolylineEncodedParser.PolylineEncodedHandler {

		private boolean mIsNextMovePenUp = false;

		@Override
		public void fractionalData(int numFractionalBits) throws IOException {
			// nothing performed at the moment
		}

		@Override
		public void selectPen(int penNumber) throws IOException {
			// The pending path is stroked in the old pen's color before the pen changes.
			flushCurrentPath();
			mPenManager.selectPen(penNumber);
		}

		@Override
		public void nextCoordsAbsolute() throws IOException {
			// Only the next coordinate pair is absolute; coords switches back to relative after
			// each pair.
			mIsPlotAbsoluteOrRelative = AbsoluteOrRelative.ABSOLUTE;
		}

		@Override
		public void nextMovePenUp() throws IOException {
			mIsNextMovePenUp = true;
		}

		@Override
		public void sevenBitMode() throws IOException {
			// nothing performed at the moment
		}

		@Override
		public void coords(double x, double y) throws IOException {
			// The pen-up flag applies to one coordinate pair only and is cleared below.
			if (mIsNextMovePenUp) {
				// flush the path so that the move starts a new one
				doPenUp();
			}
			else {
				// pen down
				doPenDown();
			}

			double[] coords = new double[] {x, y};

			if (mIsPlotAbsoluteOrRelative == AbsoluteOrRelative.RELATIVE) {
				convertFromUserToPlot(coords, true);
				preprocessRelativeCoordsForPlot(coords);
			}
			else {
				convertFromUserToPlot(coords, false);
			}

			doPlot(coords);

			// All following pairs are relative until nextCoordsAbsolute is called again.
			mIsPlotAbsoluteOrRelative = AbsoluteOrRelative.RELATIVE;
			mIsNextMovePenUp = false;
		}

	}

}
