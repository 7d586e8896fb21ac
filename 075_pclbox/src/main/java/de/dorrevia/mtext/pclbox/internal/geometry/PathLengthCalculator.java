/*
 * Measures the length of a Shape's outline. calculateLength walks its path and passes each segment
 * to moveTo, lineTo, quadTo, cubicTo or closePath. These add straight distances exactly and
 * approximate curves by halving their parameter range. mP0 carries the current point from segment
 * to segment and mStartPoint holds the subpath start, so segments must come in path order,
 * starting with a move-to. The curve fields and mTmpPoint are overwritten on every call, so an
 * instance serves one thread at a time.
 */
package de.dorrevia.mtext.pclbox.internal.geometry;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

public final class PathLengthCalculator {

	/**
	 * Starts at the origin and is not reset between calls.
	 */
	private Point2D mP0 = new Point2D.Double();
	private Point2D mP1 = new Point2D.Double();
	private Point2D mP2 = new Point2D.Double();
	private Point2D mP3 = new Point2D.Double();
	/**
	 * 3 makes updateTmpPoint use mP3; any other value treats the curve as quadratic.
	 */
	private int mDegree;
	private Point2D mTmpPoint = new Point2D.Double();
	private Point2D mStartPoint = new Point2D.Double();
	/**
	 * Allowed excess of two chords over one, as a fraction of the chord.
	 */
	private final double relativeTolerance;

	public PathLengthCalculator(final double tolerance) {
		this.relativeTolerance = tolerance;
	}

	public double calculateLength(Shape input) {
		double length = 0;
		PathIterator it = input.getPathIterator(null);
		double[] coords = new double[6];
		while (!it.isDone()) {
			int currentSegment = it.currentSegment(coords);
			switch (currentSegment) {
			case PathIterator.SEG_MOVETO:
				moveTo(coords[0], coords[1]);
				break;
			case PathIterator.SEG_LINETO:
				length += lineTo(coords[0], coords[1]);
				break;
			case PathIterator.SEG_QUADTO:
				length += quadTo(coords[0], coords[1], coords[2], coords[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				length += cubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				break;
			case PathIterator.SEG_CLOSE:
				// Adds 0 when the path already ends at the subpath start.
				length += closePath();
				break;
			default:
				throw new IllegalStateException("Corrupted code.");
			}
			it.next();
		}
		return length;
	}

	public void moveTo(double x, double y) {
		mP0.setLocation(x, y);
		mStartPoint.setLocation(mP0);
	}

	public double closePath() {
		return lineTo(mStartPoint.getX(), mStartPoint.getY());
	}

	public double lineTo(double x, double y) {
		double segmentLength = mP0.distance(x, y);
		mP0.setLocation(x, y);
		return segmentLength;
	}

	public double quadTo(double x1, double y1, double x2, double y2) {
		mP1.setLocation(x1, y1);
		mP2.setLocation(x2, y2);
		mDegree = 2;
		double segmentLength = doCalculateLength(0.0d, mP0.getX(), mP0.getY(), 1.0d, mP2.getX(), mP2.getY(), mP0.distance(mP2));
		// Moved only after measuring, because updateTmpPoint reads mP0 as the first control point.
		mP0.setLocation(mP2);
		return segmentLength;
	}

	public double cubicTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		mP1.setLocation(x1, y1);
		mP2.setLocation(x2, y2);
		mP3.setLocation(x3, y3);
		mDegree = 3;
		double segmentLength = doCalculateLength(0.0d, mP0.getX(), mP0.getY(), 1.0d, mP3.getX(), mP3.getY(), mP0.distance(mP3));
		mP0.setLocation(mP3);
		return segmentLength;
	}

	private double doCalculateLength(double t0, double x0, double y0, double t1, double x1, double y1, double straightDistance) {
		double midTime = 0.5d * (t0 + t1);
		// Recursion overwrites mTmpPoint, so its coordinates are copied to locals first.
		updateTmpPoint(midTime);
		double midX = mTmpPoint.getX();
		double midY = mTmpPoint.getY();
		double betterDistance0 = mTmpPoint.distance(x0, y0);
		double betterDistance1 = mTmpPoint.distance(x1, y1);
		double betterDistance = betterDistance0 + betterDistance1;
		// Example: with tolerance 0.01 and a chord of 100, a two-chord length up to 101 is
		// accepted as is. Otherwise, and always for the whole segment, both halves are measured again.
		if (t1 - t0 < 1.0d && betterDistance <= (1.0d + relativeTolerance) * straightDistance) {
			return betterDistance;
		} else {
			// Each half uses its own chord as reference. A curve whose points all coincide gives 0
			// <= 0 and stops after one split.
			return doCalculateLength(t0, x0, y0, midTime, midX, midY, betterDistance0) + doCalculateLength(midTime, midX, midY, t1, x1, y1, betterDistance1);
		}
	}

	/**
	 * Evaluates the curve at time by repeated blending, reducing a cubic's four points to three
	 * first; quadratic (0,0), (1,2), (2,0) at 0.5 gives (0.5,1) and (1.5,1), then (1,1).
	 */
	private void updateTmpPoint(double time) {
		double x0;
		double y0;
		double x1;
		double y1;
		double x2;
		double y2;

		if (mDegree == 3) {
			x0 = blend(mP0.getX(), mP1.getX(), time);
			y0 = blend(mP0.getY(), mP1.getY(), time);
			x1 = blend(mP1.getX(), mP2.getX(), time);
			y1 = blend(mP1.getY(), mP2.getY(), time);
			x2 = blend(mP2.getX(), mP3.getX(), time);
			y2 = blend(mP2.getY(), mP3.getY(), time);
		} else {
			x0 = mP0.getX();
			y0 = mP0.getY();
			x1 = mP1.getX();
			y1 = mP1.getY();
			x2 = mP2.getX();
			y2 = mP2.getY();
		}
		x0 = blend(x0, x1, time);
		y0 = blend(y0, y1, time);
		x1 = blend(x1, x2, time);
		y1 = blend(y1, y2, time);
		mTmpPoint.setLocation(blend(x0, x1, time), blend(y0, y1, time));
	}

	private double blend(double start, double end, double alpha) {
		return start + alpha * (end - start);
	}
}
