package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * A Medium Orientation Triplet.
 * <p>
 * @see MediumOrientation
 */
public final class MediumOrientationTriplet extends AbstractParsedTriplet
{
	/**
	 * Medium orientations.
	 */
	public enum MediumOrientation
	{
		/**
		 * Portrait - Move across the logical page presented until the logical is presented. Then move down the logical
		 * page presented until the logical page is presented. Then return to the leftmost position on the logical page
		 * presented. Then move down the logical page presented.
		 */
		PORTRAIT(0x00),

		/**
		 * Landscape - Move down the logical page presented until the logical page is presented. Then move across the
		 * logical page presented until the logical page is presented. Then return to the topmost position on the
		 * logical presented. Then move across the logical page presented.
		 */
		LANDSCAPE(0x01),

		/**
		 * Reverse Portrait - Move across the logical page presented until the logical page is presented. Then move up
		 * the logical page presented until the logical page is presented. Then return to the rightmost position on the
		 * page presented. Then move up the logical page presented.
		 */
		REVERSE_PORTRAIT(0x02),

		/**
		 * Reverse Landscape - Move down the logical page presented until the logical page is presented. Then move across
		 * the logical page presented until the logical page is presented. Then return to the bottommost position on the
		 * logical page. Then move across the logical page presented.
		 */
		REVERSE_LANDSCAPE(0x03),

		/**
		 * Portrait-90 - Move across the logical page presented until the logical page is presented. Then move down the
		 * logical page presented until the logical page is presented. Then return to the leftmost position on the page
		 * presented. Then move down the logical page presented. All orientation-specific objects that use text mapping
		 * are rotated 90 degrees before formatting is performed.
		 */
		PORTRAIT_90(0x04),

		/**
		 * Landscape-90 - Move down the logical page presented until the logical page is presented. Then move across the
		 * logical page presented until the logical page is presented. Then return to the topmost position on the logical
		 * page presented. Then move across the logical page presented. All orientation-specific objects that use text
		 * mapping are rotated 90 degrees before formatting is performed.
		 */
		LANDSCAPE_90(0x05);

		public final int mCode;

		MediumOrientation(int i_iCode)
		{
			mCode = i_iCode;
			// Registers each code at class initialisation. fromCode finds only constants that have
			// been registered.
			EnumCodes.register(mCode, this);
		}

		/**
		 * Returns the enum constant with the specified code.
		 * <p>
		 * @param i_iCode the code whose associated enum constant is to be returned
		 * @return the enum constant with the specified code
		 * @throws AFPEnumException if there is no constant associated with the passed code value
		 */
		public static MediumOrientation fromCode(final int i_iCode) throws AFPEnumException
		{
			// Only the codes 0x00 to 0x05 are defined. Any other byte throws AFPEnumException.
			return EnumCodes.getEnumInstance(i_iCode, MediumOrientation.class);
		}
	}

	// end of inner classes

	/**
	 * Medium orientation.
	 */
	public MediumOrientation mMediumOrientation;

	/**
	 * Constructs a Medium Orientation Triplet from another Medium Orientation Triplet.
	 * <p>
	 * @param i_mediumOrientation the triplet to construct the Triplet from
	 */
	public MediumOrientationTriplet(final MediumOrientationTriplet i_mediumOrientation)
	{
		// Goes through the checking constructor, so a source whose orientation was set to null
		// throws IllegalArgumentException.
		this(i_mediumOrientation.mMediumOrientation);
	}

	/**
	 * Constructs a Medium Orientation Triplet.
	 * <p>
	 * @param i_MediumOrientation the medium orientation
	 */
	public MediumOrientationTriplet(final MediumOrientation i_MediumOrientation)
	{
		super(0x68);

		// Serialisation reads mMediumOrientation.mCode, so an orientation is required.
		if (i_MediumOrientation == null)
		{
			throw new IllegalArgumentException();
		}

		mMediumOrientation = i_MediumOrientation;
	}

	/**
	 * Constructs a Medium Orientation Triplet from a raw triplet.
	 * <p>
	 * @param i_triplet the raw triplet to construct the Triplet from
	 * @throws AFPException if the triplet data is illegal
	 */
	public MediumOrientationTriplet(final RawTriplet i_triplet) throws AFPException
	{
		super(0x68, i_triplet);

		// The content is exactly one byte. An empty or longer content is rejected before the code
		// is looked up.
		if (i_triplet.mContent.length != 1)
		{
			throw new AFPDataException("Illegal Medium Orientation Triplet.");
		}

		// An undefined code fails here, so a built triplet always holds one of the six
		// orientations.
		mMediumOrientation = MediumOrientation.fromCode(ByteArrayUtil.getByte(i_triplet.mContent, 0));
	}

	@Override
	protected byte[] makeRawTripletContent(final TripletContext i_ctx) throws AFPException
	{
		byte[] abTripletData = new byte[1];

		// The largest code is 0x05, so the cast to byte keeps the value. For example, LANDSCAPE_90
		// is written as 0x05.
		abTripletData[0] = (byte)mMediumOrientation.mCode;

		return abTripletData;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// The hash covers the same field that equals compares, plus the superclass part. The field
		// is public, so do not change it while the triplet is in a hash collection.
		result = prime * result + (mMediumOrientation == null ? 0 : mMediumOrientation.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object i_other)
	{
		if (this == i_other) return true;
		if (!super.equals(i_other)) return false;
		if (getClass() != i_other.getClass()) return false;
		final MediumOrientationTriplet other = (MediumOrientationTriplet)i_other;
		return Objects.equals(mMediumOrientation, other.mMediumOrientation);
	}

	@Override
	public String toString()
	{
		return String.format("Medium Orientation Triplet [%s]", mMediumOrientation);
	}
}
