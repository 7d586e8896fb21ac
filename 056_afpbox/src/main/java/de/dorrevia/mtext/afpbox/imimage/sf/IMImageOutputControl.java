/*
 * Parses and writes the IM Image Output Control field: two unsigned 3-byte offsets, X and Y
 * rotations, and X and Y image mapping codes. The field defaults are offset 0, X rotation 0, Y
 * rotation 90 and point-to-pel mapping in both directions. Parsing needs at least 22 bytes and
 * requires the Y rotation to be the X rotation plus 90. Writing always emits 24 bytes, ending in a
 * 0xFFFF word.
 */
package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class IMImageOutputControl extends AbstractParsedStructuredField
{
	// Modifiable fields
	public int mOffsetX = 0;
	public int mOffsetY = 0;
	public AFPRotation mRotationX = AFPRotation.ROTATION_0;
	public AFPRotation mRotationY = AFPRotation.ROTATION_90;
	public IMImageMapping mImageMappingX = IMImageMapping.POINT_TO_PEL;
	public IMImageMapping mImageMappingY = IMImageMapping.POINT_TO_PEL;

	public IMImageOutputControl()
	{
		super(13870971);
	}

	public IMImageOutputControl(StructuredFieldAccessor accessor) throws IOException
	{
		super(13870971, accessor);
		try (InputStream in = accessor.getSegmentedDataAsStream())
		{
			byte[] data = StreamUtil.readAll(in);
			// Bytes 10-17 and anything past byte 21 are not read.
			if (data.length < 22)
			{
				throw new AFPDataException("Error reading IM Image Output Control: Invalid length.");
			}
			// Offsets are unsigned 24-bit values at bytes 0-2 and 3-5.
			this.mOffsetX = ByteArrayUtil.get3BytesUnsigned(data, 0);
			this.mOffsetY = ByteArrayUtil.get3BytesUnsigned(data, 3);
			this.mRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 6));
			this.mRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 8));
			// Example: X at ROTATION_90 needs Y at ROTATION_180, so an X and Y both at 0 are
			// rejected, as is a rotation word that fromRaw maps to null.
			if (mRotationX == null || mRotationY == null || !Objects.equals(mRotationY, AFPRotation.add(mRotationX, AFPRotation.ROTATION_90)))
			{
				throw new AFPDataException("Error reading IM Image Output Control: Invalid rotations.");
			}
			// Codes are looked up in EnumCodes, whose lookup declares AFPEnumException.
			this.mImageMappingX = IMImageMapping.fromCode(ByteArrayUtil.getWord(data, 18));
			this.mImageMappingY = IMImageMapping.fromCode(ByteArrayUtil.getWord(data, 20));
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
	{
		// Two bytes longer than the parser's minimum, to hold the trailing 0xFFFF word; bytes
		// 10-17 stay zero.
		byte[] data = new byte[24];
		ByteArrayUtil.set3Bytes(data, 0, mOffsetX);
		ByteArrayUtil.set3Bytes(data, 3, mOffsetY);
		ByteArrayUtil.setWord(data, 6, this.mRotationX.toRaw());
		ByteArrayUtil.setWord(data, 8, this.mRotationY.toRaw());
		ByteArrayUtil.setWord(data, 18, this.mImageMappingX.mCode);
		ByteArrayUtil.setWord(data, 20, this.mImageMappingY.mCode);
		ByteArrayUtil.setWord(data, 22, 0xFFFF);
		return new StructuredField(this.mTypeID, 0, null, data);
	}

	@Override
	public String toString()
	{
		return "IM Image Output Control [offsetX=" + mOffsetX + ", offsetY=" + mOffsetY + ", rotationX=" + mRotationX
				+ ", rotationY=" + mRotationY + ", imageMappingX=" + mImageMappingX + ", imageMappingY="
				+ mImageMappingY + "]";
	}

	/**
	 * Each mapping has a code and a point size of 1 or 2. Each constant registers its code with
	 * EnumCodes in its constructor, and because fromCode is a static method of this enum, calling
	 * it initializes the class and so registers every constant before the lookup.
	 */
	public enum IMImageMapping
	{
		POINT_TO_PEL(1000, 1),
		POINT_TO_TWO_PEL(2000, 2);

		public final int mCode;
		public final int mPointSize;

		IMImageMapping(int code, int pointSize)
		{
			mCode = code;
			mPointSize = pointSize;
			EnumCodes.register(mCode, this);
		}

		public static IMImageMapping fromCode(int code) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance(code, IMImageMapping.class);
		}
	}
}
