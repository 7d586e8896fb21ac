package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * The IM Image Input Descriptor Structured Field describes the input attributes of an IM image object.
 * <p>
 * This class allows to define the unit bases differently for both dimensions (x and y).</p>
 * 
 * For more details, please look at the MO:DCA specification.
 */
public final class IMImageInputDescriptor extends AbstractParsedStructuredField {
	
	public UnitBase mUnitBaseX = UnitBase.TEN_INCHES;
	public UnitBase mUnitBaseY = UnitBase.TEN_INCHES;
	public int mResolutionX;
	public int mResolutionY;
	public int mSizeX;
	public int mSizeY;
	public Integer mDefaultCellSizeX;
	public Integer mDefaultCellSizeY;
	public AFPColor mColor;

	/**
	 * Constructs the structured field with default settings.
	 */
	public IMImageInputDescriptor() {
		super(13870715);
	}

	/**
	 * Constructs the structured field by parsing an existing structured field.
	 * 
	 * @param accessor accessor for the structured field
	 * 
	 * @throws IOException if the structured field cannot be read due to IO errors or it contains an error condition to be reported
	 */
	public IMImageInputDescriptor(StructuredFieldAccessor accessor) throws IOException {
		super(13870715, accessor);
		try (InputStream is = accessor.getSegmentedDataAsStream()) {
			byte[] sfData = StreamUtil.readAll(is);
			// 32 bytes is the minimum. The color word at offset 34 is only read when at least 36
			// bytes are present; otherwise mColor stays null.
			if(sfData.length < 32)
				throw new AFPDataException("Error reading IM Image Input Descriptor: Invalid length.");
			
			mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(sfData, 12));
			mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(sfData, 13));
			mResolutionX = ByteArrayUtil.getWord(sfData, 14);
			mResolutionY = ByteArrayUtil.getWord(sfData, 16);
			mSizeX = ByteArrayUtil.getWord(sfData, 18);
			mSizeY = ByteArrayUtil.getWord(sfData, 20);
			// A zero default cell size becomes null. The writer turns null back into 0, so the
			// value round-trips.
			mDefaultCellSizeX = AFPSpecialValues.replace(ByteArrayUtil.getWord(sfData, 28), 0, null);
			mDefaultCellSizeY = AFPSpecialValues.replace(ByteArrayUtil.getWord(sfData, 30), 0, null);
			if(sfData.length>=36)
			{
				int colorValue = ByteArrayUtil.getWord(sfData, 34);
				// 0xFFFF becomes null, and a null color makes the writer produce the 32-byte form
				// without a color word.
				mColor = (colorValue == 0xFFFF) ? null : new AFPColor(colorValue);
			}
			// Runs after parsing, so zero resolution, zero size or a cell size given in only one
			// direction is rejected on read as well as on write.
			validate();
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
		validate();
		// Only 32 or 36 bytes are ever allocated, and 36 only when a color is set.
		byte[] sfData = new byte[(mColor != null) ? 36 : 32];
		// These fixed words are always written and are never read back by the parsing constructor.
		ByteArrayUtil.setWord(sfData, 2, 2400);
		ByteArrayUtil.setWord(sfData, 4, 2400);
		ByteArrayUtil.setByte(sfData, 12, mUnitBaseX.mCode);
		ByteArrayUtil.setByte(sfData, 13, mUnitBaseY.mCode);
		ByteArrayUtil.setWord(sfData, 14, mResolutionX);
		ByteArrayUtil.setWord(sfData, 16, mResolutionY);
		ByteArrayUtil.setWord(sfData, 18, mSizeX);
		ByteArrayUtil.setWord(sfData, 20, mSizeY);
		ByteArrayUtil.setWord(sfData, 26, 45 * 256);
		ByteArrayUtil.setWord(sfData, 28, AFPSpecialValues.replace(mDefaultCellSizeX, null, 0).intValue());
		ByteArrayUtil.setWord(sfData, 30, AFPSpecialValues.replace(mDefaultCellSizeY, null, 0).intValue());
		// True only in the 36-byte form, so the word at 32 and the color word are written together
		// or not at all.
		if(sfData.length >= 34)
			ByteArrayUtil.setWord(sfData, 32, 1);
		if(sfData.length >= 36)
			ByteArrayUtil.setWord(sfData, 34, (mColor != null) ? mColor.mValue : AFPColor.DEVICE_DEFAULT.mValue);
		return new StructuredField(mTypeID, 0, null, sfData);
	}

	private void validate() throws AFPException {
		if(mResolutionX == 0 || mResolutionY == 0)
			throw new AFPDataException("Zero IM Image resolution is invalid.");
		if(mSizeX == 0 || mSizeY == 0)
			throw new AFPDataException(String.format("Invalid IM Image size: %sx%s", mSizeX, mSizeY));
		// The default cell size must be given in both directions or in neither.
		if((mDefaultCellSizeX == null) != (mDefaultCellSizeY == null))
			throw new AFPDataException(String.format("Invalid IM Image Cell size: %sx%s", mDefaultCellSizeX, mDefaultCellSizeY));
	}

	@Override
	public String toString() {
		return String.format(
				"IM Image Input Descriptor [resolutionX = 1/%s * %s, resolutionY = 1/%s * %s, sizeX=%s, sizeY=%s, defaultCellSizeX=%s, defaultCellSizeY=%s, color=%s]",
				mResolutionX, mUnitBaseX, mResolutionY, mUnitBaseY, mSizeX, mSizeY, mDefaultCellSizeX,
				mDefaultCellSizeY, mColor);
	}
}
