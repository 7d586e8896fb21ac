/*
 * Defines the transform operations a presentation space issues while mapping its coordinates,
 * together with ApplyToTransform, which carries them out on one caller-supplied AffineTransform
 * that it mutates in place. pushTransform and popTransform save and restore that transform through
 * a stack of copies, so each pop must match an earlier push.
 */
package de.dorrevia.mtext.afpbox.layout;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public interface AFPBoxTransformHandler {
	void setTransform(AffineTransform transform) throws IOException;
	void concatenateTransform(AffineTransform transform) throws IOException;
	void setUnits(double unitX, double unitY) throws IOException;
	void pushTransform() throws IOException;
	void popTransform() throws IOException;

	final class ApplyToTransform implements AFPBoxTransformHandler {
		private final AffineTransform mTransform;
		private final Deque<AffineTransform> mTransformStack = new ArrayDeque<>();

		public ApplyToTransform(AffineTransform transform) {
			mTransform = transform;
		}

		@Override
		public void setTransform(AffineTransform transform) throws IOException {
			mTransform.setTransform(transform);
		}

		@Override
		public void concatenateTransform(AffineTransform transform) throws IOException {
			mTransform.concatenate(transform);
		}

		@Override
		public void setUnits(double unitX, double unitY) throws IOException {
			// This implementation does not check unitX and unitY

			// Compute additional scale based on current transform. The bases of the transforms are
			// assumed to be perfectly orthogonal.
			double scaleX = unitX / Point2D.distance(0, 0, mTransform.getScaleX(), mTransform.getShearY());
			// Dividing by each basis vector's current length makes the resulting axis length equal
			// the requested unit, whatever scale was there before: with a current X scale of 2 and
			// unitX of 30, scaleX is 15 and the new X axis length is 30.
			double scaleY = unitY / Point2D.distance(0, 0, mTransform.getShearX(), mTransform.getScaleY());

			// This will remain perpendicular..
			mTransform.scale(scaleX, scaleY);
		}

		@Override
		public void pushTransform() {
			mTransformStack.push(new AffineTransform(mTransform));
		}

		@Override
		public void popTransform() {
			if (mTransformStack.isEmpty()) {
				throw new IllegalStateException("Transform stack must not be empty at this moment.");
			}
			mTransform.setTransform(mTransformStack.pop());
		}
	}
}
