/*
 * Holds two maps from referenced fonts to sets of pages, one keyed by font ID plus descriptor and
 * one by font select table, and renders them as indented text. Both key classes define value
 * equality over their fields, so equal keys share one map entry, and their toString output forms
 * the headings of the listing. A size is shown as pitch for fixed spacing and as height otherwise.
 */
package de.dorrevia.mtext.pclbox.tools.listfonts;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontWeights;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLTypefaces;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Referenced fonts and the pages they are referenced on. Provides some pretty printing.
 */
public final class PCLListFontsResult
{
	public final Map<FontIDKey, Set<Integer>> mFontIDReferences;
	public final Map<FontSelectTableKey, Set<Integer>> mFontsSelectTableReferences;


	public PCLListFontsResult(Map<FontIDKey, Set<Integer>> fontIDReferences, Map<FontSelectTableKey, Set<Integer>> fontSelectTableReferences)
	{
		// Both maps are required. Empty maps are accepted and lead to the no-fonts message in
		// toString.
		if (fontIDReferences == null || fontSelectTableReferences == null)
		{
			throw new IllegalArgumentException("Null is not allowed here.");
		}

		mFontIDReferences = fontIDReferences;
		mFontsSelectTableReferences = fontSelectTableReferences;
	}


	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();

		if (!mFontIDReferences.isEmpty())
		{
			stringBuilder.append("Font ID references (usually soft fonts)\n");
			stringBuilder.append("=======================================\n");

			appendMapPretty(stringBuilder, mFontIDReferences, "on page(s) ");
		}

		if (!mFontsSelectTableReferences.isEmpty())
		{
			stringBuilder.append("Font select table references (usually printer fonts)\n");
			stringBuilder.append("====================================================\n");

			appendMapPretty(stringBuilder, mFontsSelectTableReferences, "on page(s) ");
		}

		// This is reached only when both maps are empty, so the output is never blank.
		if (mFontIDReferences.isEmpty() && mFontsSelectTableReferences.isEmpty())
		{
			stringBuilder.append("No fonts referenced...");
		}

		return stringBuilder.toString();
	}


	/**
	 * Each entry becomes the key indented by four spaces, then on the next line the prefix plus
	 * the value indented by twelve, followed by a blank line. Embedded newlines are replaced so
	 * continuation lines keep the same indent. For example, key A with value [1, 2] yields four
	 * spaces, A, a newline, twelve spaces, then "on page(s) [1, 2]" and two newlines.
	 */
	private static void appendMapPretty(StringBuilder stringBuilder, Map<?, ?> map, String valuePrefix)
	{
		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			stringBuilder.append("    ");
			stringBuilder.append(entry.getKey().toString().replace("\n", "\n    "));
			stringBuilder.append("\n            ");

			stringBuilder.append(valuePrefix);

			stringBuilder.append(entry.getValue().toString().replace("\n", "\n            "));
			stringBuilder.append("\n\n");
		}
	}


	private static String makeSizeDescription(PCLFontSpacing spacing, float pitch, float height)
	{
		// FIXED spacing reports pitch in characters per inch. Any other spacing, including null,
		// reports height in points.
		return ((spacing == PCLFontSpacing.FIXED) ? ("pitch " + pitch +"[chars/inch]") : ("height " + height + "[pt]"));
	}


	public static final class FontIDKey
	{
		public final int mFontID;
		public final PCLFontDescriptor mFontDescriptor;


		public FontIDKey(int fontID, PCLFontDescriptor fontDescriptor)
		{
			if (fontDescriptor == null)
			{
				throw new IllegalArgumentException("Font descriptor must not be null.");
			}

			mFontID = fontID;
			mFontDescriptor = fontDescriptor;
		}


		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Combines the descriptor hash and the ID with the usual 31 multiplier, using the same
			// fields that equals compares.
			result = prime * result + Objects.hashCode(this.mFontDescriptor);
			result = prime * result + mFontID;

			return result;
		}


		@Override
		public boolean equals(Object object)
		{
			if (this == object)
			{
				return true;
			}
			else if ((object == null) || (getClass() != object.getClass()))
			{
				return false;
			}

			FontIDKey other = (FontIDKey)object;

			return (mFontID == other.mFontID) && Objects.equals(mFontDescriptor, other.mFontDescriptor);
		}


		@Override
		public String toString()
		{
			return String.format("Font ID %s: %s%s",
				mFontID,
				mFontDescriptor.mFontName,
				makeSizeToStringPart());
		}


		/**
		 * Returns a size suffix only for the two bitmap header formats. Other formats, or an
		 * IOException while getting the transform, give an empty suffix.
		 */
		private String makeSizeToStringPart()
		{
			try
			{
				if ((mFontDescriptor.mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP) ||
					(mFontDescriptor.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP))
				{
					AffineTransform fontTransform = mFontDescriptor.getFontTransform(0);

					// 72 points per inch
					float pitch = 72.0F / ((float)fontTransform.getScaleX() * mFontDescriptor.mPitch);
					// Height is the descriptor height scaled by the transform's Y factor. The
					// pitch above divides 72 points per inch by the X-scaled pitch; for example,
					// scale X 0.5 and pitch 12 give 72 / 6 = 12.
					float height = (float)fontTransform.getScaleY() * mFontDescriptor.mHeight;

					return ", " + makeSizeDescription(mFontDescriptor.mSpacing, pitch, height);
				}
			}
			catch (IOException ex)
			{
				// We don't want to throw here because it's only about toString() formatting.
			}

			return "";
		}
	}


	public static final class FontSelectTableKey
	{
		public final PCLFontSelectionManager.PCLFontSelectTable mFontSelectTable;


		public FontSelectTableKey(PCLFontSelectionManager.PCLFontSelectTable fontSelectTable)
		{
			if (fontSelectTable == null)
			{
				throw new IllegalArgumentException("Font select table must not be null.");
			}

			mFontSelectTable = fontSelectTable;
		}


		@Override
		public int hashCode()
		{
			return mFontSelectTable.hashCode();
		}


		@Override
		public boolean equals(Object object)
		{
			if (this == object)
			{
				return true;
			}
			else if ((object == null) || (getClass() != object.getClass()))
			{
				return false;
			}

			FontSelectTableKey other = (FontSelectTableKey)object;

			return Objects.equals(mFontSelectTable, other.mFontSelectTable);
		}


		@Override
		public String toString()
		{
			// Typeface and weight are converted to text by their helper classes and the style is
			// printed as is. The size part always appears here, because the select table carries
			// spacing, pitch and height directly.
			return String.format("Typeface %s, style %s, weight %s, %s",
				PCLTypefaces.toString(mFontSelectTable.mTypeface),
				mFontSelectTable.mStyle,
				PCLFontWeights.toString(mFontSelectTable.mStrokeWeight),
				makeSizeDescription(mFontSelectTable.mFontSpacing, mFontSelectTable.mPitch, mFontSelectTable.mHeight));
		}
	}
}
