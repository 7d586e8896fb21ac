package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Data class for Metric Adjustment triplet (X'79').
 * 
 */
public final class MetricAdjustmentTriplet extends AbstractParsedTriplet {

	/**
	 * The base unit for the units-per-unit-base settings.
	 * 
	 */
	public UnitBase mUnitBase;
	
	/**
	 * The number of units per unit base in the horizontal direction. 
	 * 
	 */
	public int mUnitsPerUnitBaseX;

	/**
	 * The number of units per unit base in the vertical direction. 
	 * 
	 */
	public int mUnitsPerUnitBaseY;
	
	/**
	 * Uniform increment in the horizontal direction.
	 * 
	 */
	public int mUniformIncrementHorizontal;

	/**
	 * Uniform increment in the vertical direction.
	 * 
	 */
	public int mUniformIncrementVertical;

	/**
	 * Baseline offset adjustment in horizontal direction.
	 * 
	 */
	public int mBaselineOffsetAdjustmentHorizontal;

	/**
	 * Baseline offset adjustment in vertical direction.
	 * 
	 */
	public int mBaselineOffsetAdjustmentVertical;
	
	/**
	 * Copy constructor.
	 * 
	 * @param triplet the triplet to be copied.
	 */
	public MetricAdjustmentTriplet(MetricAdjustmentTriplet triplet) {
		// Does not chain to another constructor, so each field is copied by hand here. A new field
		// has to be added here too.
		super(0x79);
		
		mUnitBase = triplet.mUnitBase;
		mUnitsPerUnitBaseX = triplet.mUnitsPerUnitBaseX;
		mUnitsPerUnitBaseY = triplet.mUnitsPerUnitBaseY;
		mUniformIncrementHorizontal = triplet.mUniformIncrementHorizontal;
		mUniformIncrementVertical = triplet.mUniformIncrementVertical;
		mBaselineOffsetAdjustmentHorizontal = triplet.mBaselineOffsetAdjustmentHorizontal;
		mBaselineOffsetAdjustmentVertical = triplet.mBaselineOffsetAdjustmentVertical;
	}	
	
	/**
	 * Construct empty Metric Adjustment Triplet.
	 * 
	 */
	public MetricAdjustmentTriplet() {
		// Leaves mUnitBase null and all numbers zero. mUnitBase must be set before serializing,
		// because makeRawTripletContent reads its code.
		super(0x79);
	}

	/**
	 * Construct instance from raw triplet.
	 * 
	 * @param rawTriplet the raw triplet data instance.
	 * @throws AFPException if parsing fails or raw triplet data is invalid.
	 */
	public MetricAdjustmentTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x79);

		// Fixed 13-byte layout: the unit base at 0, then six 2-byte values at offsets 1, 3, 5, 7,
		// 9 and 11.
		if (rawTriplet.mContent.length != 13) {
			throw new AFPDataException("Illegal Metric Adjustment Triplet.");
		}

		// load parameters.
		mUnitBase = UnitBase.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));

		// Units per unit base for X and Y, in bytes 1-2 and 3-4.
		mUnitsPerUnitBaseX = ByteArrayUtil.getWord(rawTriplet.mContent, 1);
		mUnitsPerUnitBaseY = ByteArrayUtil.getWord(rawTriplet.mContent, 3);
		
		// Bytes 5 to 12 hold the increments and baseline adjustments, read with getShort.
		mUniformIncrementHorizontal = ByteArrayUtil.getShort(rawTriplet.mContent, 5);
		mUniformIncrementVertical = ByteArrayUtil.getShort(rawTriplet.mContent, 7);
		mBaselineOffsetAdjustmentHorizontal = ByteArrayUtil.getShort(rawTriplet.mContent, 9);
		mBaselineOffsetAdjustmentVertical = ByteArrayUtil.getShort(rawTriplet.mContent, 11);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// These offsets must match the ones the parsing constructor reads. The new array starts
		// zero-filled.
		byte[] content = new byte[13];
		ByteArrayUtil.setByte(content, 0, mUnitBase.mCode);
		
		ByteArrayUtil.setWord(content, 1, mUnitsPerUnitBaseX);
		ByteArrayUtil.setWord(content, 3, mUnitsPerUnitBaseY);
		
		ByteArrayUtil.setWord(content, 5, mUniformIncrementHorizontal);
		ByteArrayUtil.setWord(content, 7, mUniformIncrementVertical);
		ByteArrayUtil.setWord(content, 9, mBaselineOffsetAdjustmentHorizontal);
		ByteArrayUtil.setWord(content, 11, mBaselineOffsetAdjustmentVertical);
		return content;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares.
		return Objects.hash(mUnitBase, mUnitsPerUnitBaseX, mUnitsPerUnitBaseY, mUniformIncrementHorizontal, 
				mUniformIncrementVertical, mBaselineOffsetAdjustmentHorizontal, mBaselineOffsetAdjustmentVertical);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && (getClass() == obj.getClass())) {
			MetricAdjustmentTriplet other = (MetricAdjustmentTriplet) obj;
			return Objects.equals(mUnitBase, other.mUnitBase)
					&& Objects.equals(mUnitsPerUnitBaseX, other.mUnitsPerUnitBaseX)
					&& Objects.equals(mUnitsPerUnitBaseY, other.mUnitsPerUnitBaseY)
					&& Objects.equals(mUniformIncrementHorizontal, other.mUniformIncrementHorizontal)
					&& Objects.equals(mUniformIncrementVertical, other.mUniformIncrementVertical)
					&& Objects.equals(mBaselineOffsetAdjustmentHorizontal, other.mBaselineOffsetAdjustmentHorizontal)
					&& Objects.equals(mBaselineOffsetAdjustmentVertical, other.mBaselineOffsetAdjustmentVertical)
					;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// Each unit prints as 1/count * base. For example, a count of 1440 prints as "1/1440 *"
		// followed by the unit base.
		return String.format("Metric Adjustment Triplet [unitX = 1/%s * %s, unitY = 1/%s * %s, " +
				"uniformIncrementHorizontal = %s, uniformIncrementVertical = %s, " +
				"baselineOffsetAdjustmentHorizontal = %s, baselineOffsetAdjustmentVertical = %s]", 
				mUnitsPerUnitBaseX, mUnitBase, mUnitsPerUnitBaseY, mUnitBase, 
				mUniformIncrementHorizontal, mUniformIncrementVertical, 
				mBaselineOffsetAdjustmentHorizontal, mBaselineOffsetAdjustmentVertical);
	}
}
