/*
 * Holds one bar code data structured field and converts it between bytes and fields. The parsing
 * constructor reads the whole segmented payload and splits it into a flags byte, two word offsets
 * and the remaining bar code bytes. internalToRawStructuredField packs those fields back in the
 * same order. The no-argument constructor starts with an empty payload, so an instance can be
 * filled in and written out.
 */
package de.dorrevia.mtext.afpbox.bcoca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * BCOCA Bar Code Object - Bar Code Data Structured Field (X'D3EEEB') <br>
 * This structured field contains coded bar code data interpreted according to the parameters in the Bar Code Data Descriptor (BDD) structured field.
 */
public final class BarCodeData extends AbstractParsedStructuredField
{
	private static final int MAX_DUMP_SIZE = 32;
	
	/**
	 * These are bit masks tested against or combined into mFlags, and several may be set at once
	 * in the single flags byte.
	 */
	public static final int FLAG_HRI_NOT_PRESENTED           = 0x80;
	public static final int FLAG_HRI_ABOVE                   = 0x40;
	public static final int FLAG_HRI_BELOW                   = 0x20;
	public static final int FLAG_ASTERISK                    = 0x10;
	public static final int FLAG_SUPPRESS_SYMBOL             = 0x04;
	public static final int FLAG_BLANKS_SUPPRESS_AND_ADJUST  = 0x02;
	
	public int mFlags;
	public int mOffsetX;
	public int mOffsetY;
	/**
	 * Bar code bytes that follow the five-byte header; neither constructor leaves this null.
	 */
	public byte[] mBCOCAData;

	
	public BarCodeData()
	{
		super(0xD3EEEB);
		mBCOCAData = new byte[0];
	}
	
	public BarCodeData(StructuredFieldAccessor sfa)
			throws IOException
	{
		super(0xD3EEEB, sfa);

		byte[] data;
		try (InputStream in = sfa.getSegmentedDataAsStream())
		{
			data = StreamUtil.readAll(in);
			// The fixed header takes five bytes (flags at 0, X offset at 1 to 2, Y offset at 3 to
			// 4), and the payload after it may be empty.
			if (data.length < 5)
				throw new AFPDataException("Invalid Bar Code Data structured field: Too short.");
		}

		mFlags = ByteArrayUtil.getByte(data, 0);
		mOffsetX = ByteArrayUtil.getWord(data, 1);
		mOffsetY = ByteArrayUtil.getWord(data, 3);
		mBCOCAData = Arrays.copyOfRange(data, 5, data.length);
	}
	
	@Override
	protected StructuredField internalToRawStructuredField(TripletContext ctx)
	{
		// The output size is the header plus the payload, e.g. three payload bytes give an
		// eight-byte array with the payload at indexes 5 to 7.
		byte[] data = new byte[5 + mBCOCAData.length];
		ByteArrayUtil.setByte(data, 0, mFlags);
		ByteArrayUtil.setWord(data, 1, mOffsetX);
		ByteArrayUtil.setWord(data, 3, mOffsetY);
		if (mBCOCAData.length > 0)
			System.arraycopy(mBCOCAData, 0, data, 5, mBCOCAData.length);

		return new StructuredField(mTypeID, 0, null, data);
	}
	
	@Override
	public String toString()
	{
		return String.format("Bar Code Data [flags = X'%02x', offset = [%s, %s], data = [%s]]",
				mFlags,
				mOffsetX,
				mOffsetY,
				HexDataUtil.bytesToHex(mBCOCAData, MAX_DUMP_SIZE)
				);
	}
}
