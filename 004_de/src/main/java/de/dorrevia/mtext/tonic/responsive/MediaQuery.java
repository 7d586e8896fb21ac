/*
 * Selects a layout by minimum media width, the only condition it holds. A query without a width
 * reports itself as null, compares as width 0 and prints as an empty pair of parentheses; equality
 * and hashing use the width alone.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.Objects;

/**
 * <p>
 * A {@link MediaQuery} defines for which media dimension/media the associated
 * layout is applied.
 * </p>
 * <p>
 * TODO: currently only the min-width property is supported
 * </p>
 */
public class MediaQuery implements Comparable<MediaQuery>, Nullable {

	private PixelValue mMinMediaWidth;

	public PixelValue getMinMediaWidth() {
		return mMinMediaWidth;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public boolean isNull() {
		if (mMinMediaWidth == null) {
			return true;
		}
		return false;
	}

	/**
	 * The width is passed on unchecked, so a null argument gives a query that reports isNull.
	 */
	public static MediaQuery getDefaultInstance(PixelValue minMediaWidth) {
		Builder builder = MediaQuery.builder();
		builder.setMinMediaWidth(minMediaWidth);
		return builder.build();
	}

	/**
	 * Orders by ascending minimum width: widths 320 and 768 give a negative result, so the
	 * narrower query sorts first.
	 */
	@Override
	public int compareTo(MediaQuery o) {
		double min1 = mMinMediaWidth == null ? 0D : mMinMediaWidth.getValue();
		double min2 = o.mMinMediaWidth == null ? 0D : o.mMinMediaWidth.getValue();
		return Double.compare(min1, min2);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("MediaQuery (");
		// Only a set width adds the min-width clause, so EMPTY prints as MediaQuery ().
		if (mMinMediaWidth != null) {
			result.append("min-width: ");
			result.append(mMinMediaWidth);
			result.append(";");
		}
		result.append(")");
		return result.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(mMinMediaWidth);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaQuery other = (MediaQuery) obj;
		return Objects.equals(mMinMediaWidth, other.mMinMediaWidth);
	}

	/**
	 * Shared query with no width, so isNull returns true for it.
	 */
	public static final MediaQuery EMPTY = new MediaQuery();

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<MediaQuery> {
		@Override
		protected MediaQuery createInstance() {
			return new MediaQuery();
		}

		public Builder setMinMediaWidth(PixelValue minMediaWidth) {
			getBuiltInstance().mMinMediaWidth = minMediaWidth;
			return this;
		}
	}

}
