package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * A Metric Adjustment Triplet.
 * <p>
 * @see UnitBase
 */
public final class MetricAdjustmentTriplet extends AbstractParsedTriplet
{
	/**
	 * Unit base (both x and y).
	 */
	public UnitBase mUnitBase;

	/**
	 * Units per unit base x-direction.
	 */
	public int mUnitsPerUnitBaseX;

	/**
	 * Units per unit base in y-direction.
	 */
	public int mUnitsPerUnitBaseY;

	/**
	 * Uniform increment in x-direction.
	 */
	public int mUniformIncrementHorizontal;

	/**
	 * Uniform increment in y-direction.
	 */
	public int mUniformIncrementVertical;

	/**
	 * Horizontal offset adjustment in fractional baseline units.
	 */
	public int mBaselineOffsetAdjustmentHorizontal;

	/**
	 * Vertical offset adjustment in fractional baseline units.
	 */
	public int mBaselineOffsetAdjustmentVertical;

	/**
	 * Constructs an empty Metric Adjustment Triplet.
	 */
	public MetricAdjustmentTriplet()
	{
		// Leaves mUnitBase null and every number 0. mUnitBase must be assigned before serialising,
		// because makeRawTripletContent reads its code.
		super(0x79);
	}

	/**
	 * Constructs a Metric Adjustment Triplet from another Metric Adjustment Triplet.
	 * <p>
	 * @param i_metricAdjustment the triplet to construct the Triplet from
	 */
	public MetricAdjustmentTriplet(final MetricAdjustmentTriplet i_metricAdjustment)
	{
		// Copies the fields directly without a null check, so a null mUnitBase is carried over as
		// is.
		super(0x79);

		mUnitBase = i_metricAdjustment.mUnitBase;

		mUnitsPerUnitBaseX = i_metricAdjustment.mUnitsPerUnitBaseX;
		mUnitsPerUnitBaseY = i_metricAdjustment.mUnitsPerUnitBaseY;

		mUniformIncrementHorizontal = i_metricAdjustment.mUniformIncrementHorizontal;
		mUniformIncrementVertical = i_metricAdjustment.mUniformIncrementVertical;

		mBaselineOffsetAdjustmentHorizontal = i_metricAdjustment.mBaselineOffsetAdjustmentHorizontal;
		mBaselineOffsetAdjustmentVertical = i_metricAdjustment.mBaselineOffsetAdjustmentVertical;
	}

	/**
	 * Constructs a Metric Adjustment Triplet from a raw triplet.
	 * <p>
	 * @param i_triplet the raw triplet to construct the Triplet from
	 * @throws AFPException if the triplet data is illegal
	 */
	public MetricAdjustmentTriplet(final RawTriplet i_triplet) throws AFPException
	{
		super(0x79);

		// 13 bytes are one unit base byte plus six two-byte fields: 1 + 6 * 2 = 13.
		if (i_triplet.mContent.length != 13)
		{
			throw new AFPDataException("Illegal Metric Adjustment Triplet.");
		}

		// Offset 0 holds the single unit base shared by both axes.
		mUnitBase = UnitBase.fromCode(ByteArrayUtil.getByte(i_triplet.mContent, 0));

		// The unit counts are read with getWord at offsets 1 and 3.
		mUnitsPerUnitBaseX = ByteArrayUtil.getWord(i_triplet.mContent, 1);
		mUnitsPerUnitBaseY = ByteArrayUtil.getWord(i_triplet.mContent, 3);

		// The increments and baseline adjustments are read with getShort, not getWord, at offsets
		// 5, 7, 9 and 11.
		mUniformIncrementHorizontal = ByteArrayUtil.getShort(i_triplet.mContent, 5);
		mUniformIncrementVertical = ByteArrayUtil.getShort(i_triplet.mContent, 7);

		mBaselineOffsetAdjustmentHorizontal = ByteArrayUtil.getShort(i_triplet.mContent, 9);
		mBaselineOffsetAdjustmentVertical = ByteArrayUtil.getShort(i_triplet.mContent, 11);
	}

	@Override
	protected byte[] makeRawTripletContent(final TripletContext i_ctx) throws AFPException
	{
		// Offsets 0 to 11 must match the parsing constructor so that a parsed triplet writes back
		// 13 bytes in the same places.
		byte[] abTripletData = new byte[13];

		ByteArrayUtil.setByte(abTripletData, 0, mUnitBase.mCode);

		ByteArrayUtil.setWord(abTripletData, 1, mUnitsPerUnitBaseX);
		ByteArrayUtil.setWord(abTripletData, 3, mUnitsPerUnitBaseY);

		ByteArrayUtil.setWord(abTripletData, 5, mUniformIncrementHorizontal);
		ByteArrayUtil.setWord(abTripletData, 7, mUniformIncrementVertical);

		ByteArrayUtil.setWord(abTripletData, 9, mBaselineOffsetAdjustmentHorizontal);
		ByteArrayUtil.setWord(abTripletData, 11, mBaselineOffsetAdjustmentVertical);

		return abTripletData;
	}

	@Override
	public int hashCode()
	{
        // Hashes the same seven fields that equals compares, so equal triplets hash alike. The
        // superclass part is not included here.
        return Objects.hash(mUnitBase, mUnitsPerUnitBaseX, mUnitsPerUnitBaseY, mUniformIncrementHorizontal,
                            mUniformIncrementVertical, mBaselineOffsetAdjustmentHorizontal, mBaselineOffsetAdjustmentVertical);
	}

	@Override
	public boolean equals(final Object i_other)
	{
		if (this == i_other) return true;
		if (!super.equals(i_other)) return false;
		if (getClass() != i_other.getClass()) return false;
		final MetricAdjustmentTriplet other = (MetricAdjustmentTriplet)i_other;
		return Objects.equals(mUnitBase, other.mUnitBase)
			&& Objects.equals(mUnitsPerUnitBaseX, other.mUnitsPerUnitBaseX)
			&& Objects.equals(mUnitsPerUnitBaseY, other.mUnitsPerUnitBaseY)
			&& Objects.equals(mUniformIncrementHorizontal, other.mUniformIncrementHorizontal)
			&& Objects.equals(mUniformIncrementVertical, other.mUniformIncrementVertical)
			&& Objects.equals(mBaselineOffsetAdjustmentHorizontal, other.mBaselineOffsetAdjustmentHorizontal)
			&& Objects.equals(mBaselineOffsetAdjustmentVertical, other.mBaselineOffsetAdjustmentVertical);
	}

	@Override
	public String toString()
	{
		// The one unit base is printed for both axes because this triplet has only a single base.
		return String.format("Metric Adjustment Triplet [unitX = 1/%s * %s, unitY = 1/%s * %s, uniformIncrementHorizontal = %s, uniformIncrementVertical = %s, baselineOffsetAdjustmentHorizontal = %s, baselineOffsetAdjustmentVertical = %s]",
			mUnitsPerUnitBaseX, mUnitBase,
			mUnitsPerUnitBaseY, mUnitBase,
			mUniformIncrementHorizontal,
			mUniformIncrementVertical,
			mBaselineOffsetAdjustmentHorizontal,
			mBaselineOffsetAdjustmentVertical);
	}
}
