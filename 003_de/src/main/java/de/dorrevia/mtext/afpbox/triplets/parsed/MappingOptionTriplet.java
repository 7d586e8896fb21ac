package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * A Mapping Option Triplet.
 * <p>
 * @see MapValue
 */
public final class MappingOptionTriplet extends AbstractParsedTriplet
{
	/**
	 * Presentation space mapping options.
	 */
	public enum MapValue
	{
		/**
		 * Position - Data is placed starting at the home position of the presentation space.
		 */
		POSITION(0x00),

		/**
		 * Position and Trim - Data is placed starting at the home position of the presentation space. If there is more
		 * data than will fit into the presentation space, the data is trimmed at the presentation space boundary so that
		 * all of the presentation space is filled.
		 */
		POSITION_AND_TRIM(0x10),

		/**
		 * Scale to Fit  - Data is scaled to fit over the entire presentation space. This mapping option is generally
		 * meaningful only for objects, such as graphics objects, which represent the target of the related data
		 * carrier.
		 */
		SCALE_TO_FIT(0x20),

		/**
		 * Center and Trim - Data is placed starting at the center of the presentation space. If there is more data than
		 * will fit into the presentation space, the data is trimmed at the presentation space boundary so that all of
		 * the presentation space is filled.
		 */
		CENTER_AND_TRIM(0x30),

		/**
		 * Migration Mapping Point to Pel - Data is placed starting at the home position of the presentation space and
		 * is mapped as is to the presentation space. Data length units smaller than 1/x (where x is the presentation
		 * space device resolution in data units per inch) are treated as occupying the next higher device pel. This
		 * mapping is used for migration of AFP Version 1 presentation space data.
		 */
		MIGRATION_MAPPING_POINT_TO_PEL(0x41),

		/**
		 * Migration Mapping Point to Pel Double Dot - Data is placed starting at the home position of the presentation
		 * space and is mapped as is to the presentation space. Data length units smaller than 1/x (where x is the
		 * presentation space device resolution in data units per inch) are treated as being consistent with the
		 * behavior of IS/2 which is similar to positioning to the left/top edge of the next higher device pel. This
		 * mapping is used for migration of IS/2 presentation space data.
		 */
		MIGRATION_MAPPING_POINT_TO_PEL_DOUBLE_DOT(0x42),

		/**
		 * Migration Mapping - Replicate and Trim - Data is placed at the home position of the presentation space and is
		 * mapped toward the x-axis and the y-axis . If more data exists than can be represented in the portion of the
		 * presentation space below and to the right of the home position, then a data replicate operation occurs such
		 * that the data is replicated to fill the presentation space. Data length units smaller than 1/x (where x is
		 * the presentation space device resolution in data units per inch) are treated as occupying the next higher
		 * device pel. This mapping is used for migration of earlier version of presentation space data.
		 */
		MIGRATION_MAPPING_REPLICATE_AND_TRIM(0x50),

		/**
		 * Scale to Fill - Data is scaled to fill update the presentation space along one of its axes. If the presentation
		 * space is different from the source , then the presentation is scaled differently along the different axes.
		 */
		SCALE_TO_FILL(0x60),

		/**
		 * UP3I Print Data Mapping - Data is placed starting at the home position of the presentation space. All imaging
		 * data that falls within the image cell is displayed and the position and rotation relationship of the data
		 * units within the image cell is maintained. Image object areas are retained in UP3I format and can be of
		 * arbitrary size. Data can extend beyond the right and bottom edges of the image cell as well as beyond the
		 * presentation space extent. This mapping is valid only for use with Image Objects (IM1I and IO1I).
		 */
		UP3I_PRINT_DATA_MAPPING(0x70);

		public final int mCode;

		MapValue(int i_iCode)
		{
			mCode = i_iCode;
			// Registers the code when the enum class is initialised. fromCode depends on every
			// constant doing this with a distinct code.
			EnumCodes.register(mCode, this);
		}

		/**
		 * Returns the enum constant with the specified code.
		 * <p>
		 * @param i_iCode the code whose associated enum constant is to be returned
		 * @return the enum constant with the specified code
		 * @throws AFPEnumException if there is no constant associated with the passed code value
		 */
		public static MapValue fromCode(final int i_iCode) throws AFPEnumException
		{
			// The codes have gaps (0x00, 0x10, 0x20, 0x30, 0x41, 0x42, 0x50, 0x60, 0x70). A byte
			// such as 0x40 or 0x43 throws AFPEnumException.
			return EnumCodes.getEnumInstance(i_iCode, MapValue.class);
		}
	}

	// end of inner classes

	/**
	 * Presentation space mapping option.
	 */
	public MapValue mMapValue;

	/**
	 * Constructs an Mapping Option Triplet from another Mapping Option Triplet.
	 * <p>
	 * @param i_MappingOption the triplet to construct the Triplet from
	 */
	public MappingOptionTriplet(final MappingOptionTriplet i_MappingOption)
	{
		// Delegates to the checking constructor, so a source whose mMapValue was set to null
		// throws IllegalArgumentException.
		this(i_MappingOption.mMapValue);
	}

	/**
	 * Constructs an Mapping Option Triplet.
	 * <p>
	 * @param i_mapValue the mapping option
	 */
	public MappingOptionTriplet(final MapValue i_mapValue)
	{
		// The same identifier is passed by both constructors and must stay the same in each.
		super(0x04);

		// Serialisation reads mMapValue.mCode, so a mapping option is required.
		if (i_mapValue == null)
		{
			throw new IllegalArgumentException();
		}

		mMapValue = i_mapValue;
	}

	/**
	 * Constructs an Mapping Option Triplet from a raw triplet.
	 * <p>
	 * @param i_triplet the raw triplet to construct the Triplet from
	 * @throws AFPException if the triplet data is illegal
	 */
	public MappingOptionTriplet(final RawTriplet i_triplet) throws AFPException
	{
		super(0x04, i_triplet);

		// The content is exactly one byte holding the mapping option code. Any other length is
		// rejected before decoding.
		if (i_triplet.mContent.length != 1)
		{
			throw new AFPDataException("Illegal Mapping Option Triplet.");
		}

		// A byte that does not match a listed code fails here with AFPEnumException, so the
		// triplet is never built with an unknown option.
		mMapValue = MapValue.fromCode(ByteArrayUtil.getByte(i_triplet.mContent, 0));
	}

	@Override
	protected byte[] makeRawTripletContent(final TripletContext i_ctx) throws AFPException
	{
		byte[] abTripletData = new byte[1];

		// Every code is at most 0x70, so the cast to byte keeps its value. For example,
		// SCALE_TO_FIT is written as 0x20 and read back as 0x20.
		abTripletData[0] = (byte)mMapValue.mCode;

		return abTripletData;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// The hash follows equals: the superclass part plus the mapping option. Changing the
		// public field while the triplet is in a hash collection moves it to another bucket.
		result = prime * result + (mMapValue == null ? 0 : mMapValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object i_other)
	{
		if (this == i_other) return true;
		if (!super.equals(i_other)) return false;
		if (getClass() != i_other.getClass()) return false;
		final MappingOptionTriplet other = (MappingOptionTriplet)i_other;
		return Objects.equals(mMapValue, other.mMapValue);
	}

	@Override
	public String toString()
	{
		return "Mapping Option Triplet [" + mMapValue + "]";
	}
}
