package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * A Measurement Units Triplet.
 * <p>
 * @see UnitBase
 */
public final class MeasurementUnitsTriplet extends AbstractParsedTriplet
{
	/**
	 * Unit base in x-direction.
	 */
	public UnitBase mUnitBaseX;

	/**
	 * Unit base in y-direction.
	 */
	public UnitBase mUnitBaseY;

	/**
	 * Number of units (x-axis) per unit base.
	 */
	public int mUnitsPerUnitBaseX;

	/**
	 * Number of units (y-axis) per unit base.
	 */
	public int mUnitsPerUnitBaseY;

	/**
	 * Constructs a Measurement Units Triplet from another Measurement Units Triplet.
	 * <p>
	 * @param i_measUnits the triplet to construct the Triplet from
	 */
	public MeasurementUnitsTriplet(final MeasurementUnitsTriplet i_measUnits)
	{
		// Delegates to the checking constructor, so a source with a null unit base throws
		// IllegalArgumentException.
		this(i_measUnits.mUnitBaseX, i_measUnits.mUnitBaseY, i_measUnits.mUnitsPerUnitBaseX, i_measUnits.mUnitsPerUnitBaseY);
	}

	/**
	 * Constructs a Measurement Units Triplet from parameters.
	 * <p>
	 * @param i_unitBaseX the unit base in x-direction
	 * @param i_unitBaseY the unit base in y-direction
	 * @param i_uiUnitsPerUnitBaseX the number of units (x-axis) per unit base
	 * @param i_uiUnitsPerUnitBaseY the number of units (y-axis) per unit base
	 */
	public MeasurementUnitsTriplet(final UnitBase i_unitBaseX,
		final UnitBase i_unitBaseY,
		final int i_uiUnitsPerUnitBaseX,
		final int i_uiUnitsPerUnitBaseY)
	{
		super(0x4B);

		// Only the unit bases are checked. The unit counts are stored as given, with no range
		// check here.
		if (i_unitBaseX == null || i_unitBaseY == null)
		{
			throw new IllegalArgumentException();
		}

		mUnitBaseX = i_unitBaseX;
		mUnitBaseY = i_unitBaseY;

		mUnitsPerUnitBaseX = i_uiUnitsPerUnitBaseX;
		mUnitsPerUnitBaseY = i_uiUnitsPerUnitBaseY;
	}

	/**
	 * Constructs a Measurement Units Triplet from a raw triplet.
	 * <p>
	 * @param i_triplet the raw triplet to construct the Triplet from
	 * @throws AFPException if the triplet data is illegal
	 */
	public MeasurementUnitsTriplet(final RawTriplet i_triplet) throws AFPException
	{
		super(0x4B, i_triplet);

		// The content is exactly 6 bytes: the x and y unit base codes at offsets 0 and 1, then the
		// x and y counts as two-byte words at offsets 2 and 4.
		if (i_triplet.mContent.length != 6)
		{
			throw new AFPDataException("Illegal Measurement Units Triplet.");
		}

		mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(i_triplet.mContent, 0));
		mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(i_triplet.mContent, 1));

		mUnitsPerUnitBaseX = ByteArrayUtil.getWord(i_triplet.mContent, 2);
		mUnitsPerUnitBaseY = ByteArrayUtil.getWord(i_triplet.mContent, 4);
	}

	@Override
	protected byte[] makeRawTripletContent(final TripletContext i_ctx) throws AFPException
	{
		// The layout must match the parsing constructor byte for byte.
		byte[] abTripletData = new byte[6];

		ByteArrayUtil.setByte(abTripletData, 0, mUnitBaseX.mCode);
		ByteArrayUtil.setByte(abTripletData, 1, mUnitBaseY.mCode);

		ByteArrayUtil.setWord(abTripletData, 2, mUnitsPerUnitBaseX);
		ByteArrayUtil.setWord(abTripletData, 4, mUnitsPerUnitBaseY);

		return abTripletData;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (mUnitBaseX == null ? 0 : mUnitBaseX.hashCode());
		result = prime * result + (mUnitBaseY == null ? 0 : mUnitBaseY.hashCode());
		// The counts are folded in as plain ints, matching the == comparison in equals.
		result = prime * result + mUnitsPerUnitBaseX;
		result = prime * result + mUnitsPerUnitBaseY;
		return result;
	}

	@Override
	public boolean equals(final Object i_other)
	{
		if (this == i_other) return true;
		if (!super.equals(i_other)) return false;
		if (getClass() != i_other.getClass()) return false;
		final MeasurementUnitsTriplet other = (MeasurementUnitsTriplet)i_other;
		return Objects.equals(mUnitBaseX, other.mUnitBaseX)
			&& Objects.equals(mUnitBaseY, other.mUnitBaseY)
			&& mUnitsPerUnitBaseX == other.mUnitsPerUnitBaseX
			&& mUnitsPerUnitBaseY == other.mUnitsPerUnitBaseY;
	}

	@Override
	public String toString()
	{
		// Prints each axis as a fraction of its base. For example, 1440 units over a given base
		// appear as "unitX = 1/1440 * " followed by that base.
		return String.format("Measurement Units Triplet [unitX = 1/%s * %s, unitY = 1/%s * %s]",
			mUnitsPerUnitBaseX, mUnitBaseX,
			mUnitsPerUnitBaseY, mUnitBaseY);
	}
}
