/*
 * Models a field of image subsampling data. SamplingRatios holds a list of width-by-height ratios
 * and defines equality and hashing on that list.
 */
package de.dorrevia.mtext.afpbox.ioca;

import java.awt.Dimension;
import java.util.List;
import java.util.Objects;

public interface IOCAImageSubsamplingField
{
	public static final class SamplingRatios implements IOCAImageSubsamplingField
	{
		/**
		 * This field is public and mutable, and equality and hashing follow the list's current
		 * contents.
		 */
		public List<Dimension> mRatios;

		public SamplingRatios(List<Dimension> ratios)
		{
			mRatios = ratios;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(mRatios);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			// Comparing getClass rather than using instanceof means only exact SamplingRatios
			// instances compare equal.
			if (obj == null || getClass() != obj.getClass())
				return false;
			SamplingRatios other = (SamplingRatios) obj;
			return Objects.equals(mRatios, other.mRatios);
		}

		@Override
		public String toString()
		{
			// For ratios 2x1 and 1x1 this prints "SamplingRatios [ratios=[[2, 1], [1, 1]]]".
			StringBuilder builder = new StringBuilder();
			builder.append("SamplingRatios [ratios=[");
			boolean isFirst = true;
			for (Dimension ratio : mRatios)
			{
				if (!isFirst)
				{
					builder.append(", ");
				}
				else
				{
					isFirst = false;
				}
				builder.append("[");
				builder.append(ratio.width);
				builder.append(", ");
				builder.append(ratio.height);
				builder.append("]");
			}
			builder.append("]]");
			return builder.toString();
		}
	}
}
