package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Six 2-byte words: X/Y offset, X/Y cell size and X/Y fill size.
 */
public final class IMImageCellPosition extends AbstractParsedStructuredField {

	public int mOffsetX = 0;
	public int mOffsetY = 0;
	public Integer mCellSizeX;
	public Integer mCellSizeY;
	public Integer mFillSizeX;
	public Integer mFillSizeY;

	/**
	 * Constructs the structured field with default settings.
	 */
	public IMImageCellPosition() {
		super(13872251);
	}

	/**
	 * Constructs the structured field by parsing an existing structured field.
	 * 
	 * @param accessor accessor for the structured field
	 * 
	 * @throws IOException if the structured field cannot be read due to IO errors or it contains an error condition to be reported
	 */
	public IMImageCellPosition(StructuredFieldAccessor accessor) throws IOException {
		super(13872251, accessor);
		try (InputStream is = accessor.getSegmentedDataAsStream()) {
			byte[] sfData = StreamUtil.readAll(is);
			// The length must be exactly 12 bytes; both shorter and longer data are rejected.
			if (sfData.length != 12)
				throw new AFPDataException("Error reading IM Image Cell Position: Invalid length.");
			mOffsetX = ByteArrayUtil.getWord(sfData, 0);
			mOffsetY = ByteArrayUtil.getWord(sfData, 2);
			// 0xFFFF becomes null in the four size fields. The offsets have no such special value
			// and stay plain ints.
			mCellSizeX = AFPSpecialValues.replace(ByteArrayUtil.getWord(sfData, 4), 0xFFFF, null);
			mCellSizeY = AFPSpecialValues.replace(ByteArrayUtil.getWord(sfData, 6), 0xFFFF, null);
			mFillSizeX = AFPSpecialValues.replace(ByteArrayUtil.getWord(sfData, 8), 0xFFFF, null);
			mFillSizeY = AFPSpecialValues.replace(ByteArrayUtil.getWord(sfData, 10), 0xFFFF, null);
		}
	}

	@Override
	public String toString() {
		return "IM Image Cell Position [offsetX=" + mOffsetX + ", offsetY=" + mOffsetY + ", cellSizeX=" + mCellSizeX
				+ ", cellSizeY=" + mCellSizeY + ", fillSizeX=" + mFillSizeX + ", fillSizeY=" + mFillSizeY + "]";
	}
}
