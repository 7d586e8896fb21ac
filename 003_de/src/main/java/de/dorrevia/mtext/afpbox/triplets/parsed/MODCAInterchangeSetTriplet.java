package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * A MO:DCA Interchange Set Triplet.
 * <p>
 * @see EnumCodes
 */
public final class MODCAInterchangeSetTriplet extends AbstractParsedTriplet
{
	/**
	 * The triplet type, currently only "Presentation" is defined.
	 */
	public enum ISType
	{
		/**
		 * Presentation
		 */
		PRESENTATION(1);

		public final int mCode;

		ISType(int i_iCode)
		{
			mCode = i_iCode;
			// Registers this constant under its code while the enum class initialises, so fromCode
			// can find it. A constant added without this call could not be parsed.
			EnumCodes.register(mCode, this);
		}

		/**
		 * Returns the enum constant with the specified code.
		 * <p>
		 * @param i_iCode the code whose associated enum constant is to be returned
		 * @return the enum constant with the specified code
		 * @throws AFPEnumException if there is no constant associated with the passed code value
		 */
		public static ISType fromCode(final int i_iCode) throws AFPEnumException
		{
			// Any code not registered for ISType, such as 2, throws AFPEnumException instead of
			// returning null.
			return EnumCodes.getEnumInstance(i_iCode, ISType.class);
		}
	}

	/**
	 * Interchange set type attributes.
	 */
	public enum ISID
	{
		/**
		 * MO:DCA IS/1
		 */
		MODCA_IS_1(0x900),

		/**
		 * MO:DCA IS/2 - This set of objects is retired. However, the code point remains reserved.
		 */
		MODCA_IS_2(0xC00),

		/**
		 * MO:DCA IS/3
		 */
		MODCA_IS_3(0xD00);

		public final int mCode;

		ISID(int i_iCode)
		{
			mCode = i_iCode;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Returns the enum constant with the specified code.
		 * <p>
		 * @param i_iCode the code whose associated enum constant is to be returned
		 * @return the enum constant with the specified code
		 * @throws AFPEnumException if there is no constant associated with the passed code value
		 */
		public static ISID fromCode(final int i_iCode) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance(i_iCode, ISID.class);
		}

		/**
		 * Returns a textual representation of the MO:DCA Interchange Set Identifier.
		 * <p>
		 * @return the textual representation
		 */
		@Override
		public String toString()
		{
			switch (this)
			{
				case MODCA_IS_1:
					return "MO:DCA IS/1";
				case MODCA_IS_2:
					return "MO:DCA IS/2 (retired)";
				case MODCA_IS_3:
					return "MO:DCA IS/3";

				default:
					// Reached only if a constant is added without a case above. Each new ISID
					// needs its own text here.
					throw new IllegalStateException();
			}
		}
	};

	// end of inner classes

	/**
	 * The triplet type.
	 */
	public ISType mISType;

	/**
	 * The interchange set identifier.
	 */
	public ISID mISID;

	/**
	 * Constructs an MO:DCA Interchange Set Triplet from another MO:DCA Interchange Set Triplet.
	 * <p>
	 * @param i_iodcaIS the triplet to construct the Triplet from
	 */
	public MODCAInterchangeSetTriplet(final MODCAInterchangeSetTriplet i_iodcaIS)
	{
		// Goes through the checking constructor, so a source with a null field throws
		// IllegalArgumentException. The enum constants are shared, not copied.
		this(i_iodcaIS.mISType, i_iodcaIS.mISID);
	}

	/**
	 * Constructs an MO:DCA Interchange Set Triplet.
	 * <p>
	 * @param i_istType the triplet type
	 * @param i_isidInterchangeSetID the interchange set
	 */
	public MODCAInterchangeSetTriplet(final ISType i_istType, final ISID i_isidInterchangeSetID)
	{
		super(0x18);

		// Both fields are needed because makeRawTripletContent reads their codes when serialising.
		if (i_istType == null || i_isidInterchangeSetID == null)
		{
			throw new IllegalArgumentException();
		}

		mISType = i_istType;
		mISID = i_isidInterchangeSetID;
	}

	/**
	 * Constructs an MO:DCA Interchange Set Triplet from a raw triplet.
	 * <p>
	 * @param i_triplet the raw triplet to construct the Triplet from
	 * @throws AFPException if the triplet data is illegal
	 */
	public MODCAInterchangeSetTriplet(final RawTriplet i_triplet) throws AFPException
	{
		super(0x18, i_triplet);

		// The content is exactly 3 bytes: the type byte at offset 0, then the interchange set
		// identifier as a two-byte word at offsets 1 and 2.
		if (i_triplet.mContent.length != 3)
		{
			throw new AFPDataException("Illegal MO:DCA Interchange Set Triplet.");
		}

		// An unknown code in either field throws here, so no half-filled triplet is returned.
		mISType = ISType.fromCode(ByteArrayUtil.getByte(i_triplet.mContent, 0));
		mISID = ISID.fromCode(ByteArrayUtil.getWord(i_triplet.mContent, 1));
	}

	@Override
	protected byte[] makeRawTripletContent(final TripletContext i_ctx) throws AFPException
	{
		// The offsets must match the parsing constructor so that a parsed triplet writes back the
		// same 3 bytes.
		byte[] abTripletData = new byte[3];

		ByteArrayUtil.setByte(abTripletData, 0, mISType.mCode);
		ByteArrayUtil.setWord(abTripletData, 1, mISID.mCode);

		return abTripletData;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// The fields are public and mutable, so changing one changes the hash. Do not change them
		// while the triplet is a key in a hash collection.
		result = prime * result + (mISID == null ? 0 : mISID.hashCode());
		result = prime * result + (mISType == null ? 0 : mISType.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object i_other)
	{
		if (this == i_other) return true;
		if (!super.equals(i_other)) return false;
		if (getClass() != i_other.getClass()) return false;
		final MODCAInterchangeSetTriplet other = (MODCAInterchangeSetTriplet)i_other;
		return Objects.equals(mISID, other.mISID) && Objects.equals(mISType, other.mISType);
	}

	@Override
	public String toString()
	{
		return "MO:DCA Interchange Set Triplet [" + mISType + ", " + mISID + "]";
	}
}
