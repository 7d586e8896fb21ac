package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Point;

import java.util.Arrays;

/**
 * Plane geometry of the vector graphics: vectors, rectangles and homogeneous 3x3 transformation
 * matrices. Vectors are row vectors, so a point (x, y) is transformed as (x, y, 1) * M; row 2 of
 * a matrix holds the translation and matrices multiply in the order they are applied.
 */
public class Geometry
{
	private Geometry()
	{
	}

	/**
	 * An immutable integer vector.
	 */
	public static class Vector2Dint
	{
		private final int mX;
		private final int mY;

		public Vector2Dint(int x, int y)
		{
			mX = x;
			mY = y;
		}

		public int x()
		{
			return mX;
		}

		public int y()
		{
			return mY;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Vector2Dint && ((Vector2Dint) o).mX == mX && ((Vector2Dint) o).mY == mY;
		}

		@Override
		public int hashCode()
		{
			return mX * 31 + mY;
		}

		@Override
		public String toString()
		{
			return "(" + mX + "," + mY + ")";
		}
	}

	/**
	 * An immutable float vector.
	 */
	public static class Vector2Dfloat
	{
		private final float mX;
		private final float mY;

		public Vector2Dfloat(float x, float y)
		{
			mX = x;
			mY = y;
		}

		public float x()
		{
			return mX;
		}

		public float y()
		{
			return mY;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Vector2Dfloat && ((Vector2Dfloat) o).mX == mX && ((Vector2Dfloat) o).mY == mY;
		}

		@Override
		public int hashCode()
		{
			return Float.floatToIntBits(mX) * 31 + Float.floatToIntBits(mY);
		}

		@Override
		public String toString()
		{
			return "(" + mX + "," + mY + ")";
		}
	}

	/**
	 * An immutable rectangle given by two corners. The corners are kept as given; getMin and getMax
	 * return the smaller and the larger coordinates.
	 */
	public static class Rect
	{
		private final int mX1;
		private final int mY1;
		private final int mX2;
		private final int mY2;

		public Rect(int x1, int y1, int x2, int y2)
		{
			mX1 = x1;
			mY1 = y1;
			mX2 = x2;
			mY2 = y2;
		}

		public int x1()
		{
			return mX1;
		}

		public int y1()
		{
			return mY1;
		}

		public int x2()
		{
			return mX2;
		}

		public int y2()
		{
			return mY2;
		}

		public int width()
		{
			return Math.abs(mX2 - mX1);
		}

		public int height()
		{
			return Math.abs(mY2 - mY1);
		}

		public Vector2Dint getMin()
		{
			return new Vector2Dint(Math.min(mX1, mX2), Math.min(mY1, mY2));
		}

		public Vector2Dint getMax()
		{
			return new Vector2Dint(Math.max(mX1, mX2), Math.max(mY1, mY2));
		}
	}

	/**
	 * An immutable homogeneous 3x3 matrix for plane transformations.
	 */
	public static class Matrix2DHfloat
	{
		public static final Matrix2DHfloat IdentityMatrix = new Matrix2DHfloat(new float[][] {
			{ 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });

		private final float[][] mValues;

		/**
		 * @param values the 3x3 values, indexed [row][column]; they are copied
		 */
		public Matrix2DHfloat(float[][] values)
		{
			mValues = new float[3][3];
			for (int i = 0; i < 3; i++)
			{
				System.arraycopy(values[i], 0, mValues[i], 0, 3);
			}
		}

		/**
		 * Returns the value at the given row and column.
		 */
		public float get(int row, int column)
		{
			return mValues[row][column];
		}

		/**
		 * Returns this * other: the transformation of this matrix followed by the other one.
		 */
		public Matrix2DHfloat multiply(Matrix2DHfloat other)
		{
			float[][] result = new float[3][3];
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					float sum = 0;
					for (int k = 0; k < 3; k++)
					{
						sum += mValues[i][k] * other.mValues[k][j];
					}
					result[i][j] = sum;
				}
			}
			return new Matrix2DHfloat(result);
		}

		/**
		 * Returns the matrix that moves by the given vector.
		 */
		public static Matrix2DHfloat createTranslationMatrix(Vector2Dint translation)
		{
			return new Matrix2DHfloat(new float[][] {
				{ 1, 0, 0 }, { 0, 1, 0 }, { translation.x(), translation.y(), 1 } });
		}

		/**
		 * Returns the matrix that scales by the given factors.
		 */
		public static Matrix2DHfloat createScaleMatrix(Vector2Dfloat scale)
		{
			return new Matrix2DHfloat(new float[][] {
				{ scale.x(), 0, 0 }, { 0, scale.y(), 0 }, { 0, 0, 1 } });
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Matrix2DHfloat && Arrays.deepEquals(((Matrix2DHfloat) o).mValues, mValues);
		}

		@Override
		public int hashCode()
		{
			return Arrays.deepHashCode(mValues);
		}
	}

	/**
	 * A placement given as translation, scale and rotation (degrees, counter-clockwise); the
	 * object is scaled first, then rotated, then moved.
	 */
	public static class Transformation2Dfloat
	{
		private final Vector2Dfloat mTranslation;
		private final Vector2Dfloat mScale;
		private final int mRotation;

		public Transformation2Dfloat(Vector2Dfloat translation, Vector2Dfloat scale, int rotation)
		{
			mTranslation = translation;
			mScale = scale;
			mRotation = rotation;
		}

		public int getRotation()
		{
			return mRotation;
		}

		/**
		 * Returns the matrix of this placement.
		 */
		public Matrix2DHfloat getMatrix()
		{
			return createMatrix(mTranslation.x(), mTranslation.y(), mScale.x(), mScale.y(), mRotation);
		}
	}

	/**
	 * A placement with an integer translation, scale and rotation (degrees, counter-clockwise);
	 * the object is scaled first, then rotated, then moved.
	 */
	public static class Transformation2Dint
	{
		private final Vector2Dint mTranslation;
		private final Vector2Dfloat mScale;
		private final int mRotation;

		public Transformation2Dint(Vector2Dint translation, Vector2Dfloat scale, int rotation)
		{
			mTranslation = translation;
			mScale = scale;
			mRotation = rotation;
		}

		public int getRotation()
		{
			return mRotation;
		}

		/**
		 * Returns the matrix of this placement.
		 */
		public Matrix2DHfloat getMatrix()
		{
			return createMatrix(mTranslation.x(), mTranslation.y(), mScale.x(), mScale.y(), mRotation);
		}
	}

	private static Matrix2DHfloat createMatrix(float tx, float ty, float sx, float sy, int rotation)
	{
		double rad = Math.toRadians(rotation);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		if (rotation % 90 == 0)
		{
			// exact values for right angles, so that e.g. 90 degrees gives no rounding noise
			cos = Math.round(cos);
			sin = Math.round(sin);
		}
		return new Matrix2DHfloat(new float[][] {
			{ sx * cos, sx * sin, 0 }, { -sy * sin, sy * cos, 0 }, { tx, ty, 1 } });
	}

	/**
	 * Transforms a point by the matrix, rounding to whole units.
	 */
	public static Vector2Dint vectorTransform(Vector2Dint v, Matrix2DHfloat m)
	{
		float x = v.x() * m.get(0, 0) + v.y() * m.get(1, 0) + m.get(2, 0);
		float y = v.x() * m.get(0, 1) + v.y() * m.get(1, 1) + m.get(2, 1);
		return new Vector2Dint(Math.round(x), Math.round(y));
	}

	/**
	 * Transforms a point by the matrix.
	 */
	public static Point vectorTransform(Point p, Matrix2DHfloat m)
	{
		double x = p.getXFloat() * m.get(0, 0) + p.getYFloat() * m.get(1, 0) + m.get(2, 0);
		double y = p.getXFloat() * m.get(0, 1) + p.getYFloat() * m.get(1, 1) + m.get(2, 1);
		return new Point(x, y);
	}

	/**
	 * Transforms a size (a vector without position) by the matrix: the translation is left out.
	 */
	public static Vector2Dint vectorTransformSize(Vector2Dint v, Matrix2DHfloat m)
	{
		float x = v.x() * m.get(0, 0) + v.y() * m.get(1, 0);
		float y = v.x() * m.get(0, 1) + v.y() * m.get(1, 1);
		return new Vector2Dint(Math.round(x), Math.round(y));
	}

	/**
	 * Transforms a point by the placement.
	 */
	public static Vector2Dint transform(Vector2Dint v, Transformation2Dint t)
	{
		return vectorTransform(v, t.getMatrix());
	}
}
