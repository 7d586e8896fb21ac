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

/**
 * The IM Image Output Control Structured Field positions the IM image and specifies its rotations
 * and whether each bit of IM data is mapped into a point of one or two pels, in both image directions.
 * 
 * For more details, please look at the MO:DCA specification.
 */
public final class IMImageOutputControl extends AbstractParsedStructuredField {
	
	/**
	 * Tells whether one IM data bit becomes one pel or two pels; mPointSize holds that factor.
	 */
	public enum IMImageMapping
	{
		POINT_TO_PEL(1000, 1),
		POINT_TO_TWO_PEL(2000, 2)
	    ;
		
		public final int mCode;
		public final int mPointSize;
		
		IMImageMapping(int code, int pointSize)
		{
			mCode = code;
			mPointSize = pointSize;
			// Registration happens when the enum is initialized, so fromCode can look up 1000 and
			// 2000; any other code raises AFPEnumException.
			EnumCodes.register(mCode, this);
		}
		
		public static IMImageMapping fromCode(int code) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance(code, IMImageMapping.class);
		}
	}

	public int mOffsetX = 0;
	public int mOffsetY = 0;
	public AFPRotation mRotationX = AFPRotation.ROTATION_0;
	/**
	 * These defaults keep the rule the parser enforces: Y rotation = X rotation + 90 degrees.
	 */
	public AFPRotation mRotationY = AFPRotation.ROTATION_90;
	public IMImageMapping mImageMappingX = IMImageMapping.POINT_TO_PEL;
	public IMImageMapping mImageMappingY = IMImageMapping.POINT_TO_PEL;

	/**
	 * Constructs the structured field with default settings.
	 */
	public IMImageOutputControl() {
		super(13870971);
	}

	/**
	 * Constructs the structured field by parsing an existing structured field.
	 * 
	 * @param accessor accessor for the structured field
	 * 
	 * @throws IOException if the structured field cannot be read due to IO errors or it contains an error condition to be reported
	 */
	public IMImageOutputControl(StructuredFieldAccessor accessor) throws IOException {
		super(13870971, accessor);
		try (InputStream is = accessor.getSegmentedDataAsStream()) {
			byte[] sfData = StreamUtil.readAll(is);
			// At least 22 bytes are needed. Bytes 10 to 17 and anything after byte 21 are not
			// read.
			if(sfData.length < 22)
				throw new AFPDataException("Error reading IM Image Output Control: Invalid length.");
			
			// The offsets are 3-byte unsigned values at bytes 0 and 3.
			mOffsetX = ByteArrayUtil.get3BytesUnsigned(sfData, 0);
			mOffsetY = ByteArrayUtil.get3BytesUnsigned(sfData, 3);
			mRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(sfData, 6));
			mRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(sfData, 8));
			// Rejects a rotation that AFPRotation.fromRaw returns as null, and any pair where Y is
			// not X plus 90 degrees. For example, X=0 requires Y=90.
			if(mRotationX == null || mRotationY == null
					|| !Objects.equals(mRotationY, AFPRotation.add(mRotationX, AFPRotation.ROTATION_90)))
				throw new AFPDataException("Error reading IM Image Output Control: Invalid rotations.");
			mImageMappingX = IMImageMapping.fromCode(ByteArrayUtil.getWord(sfData, 18));
			mImageMappingY = IMImageMapping.fromCode(ByteArrayUtil.getWord(sfData, 20));
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
		// 24 bytes are written, two more than the parser needs. Bytes 10 to 17 stay zero and the
		// word at 22 is 0xFFFF.
		byte[] sfData = new byte[24];
		ByteArrayUtil.set3Bytes(sfData, 0, mOffsetX);
		ByteArrayUtil.set3Bytes(sfData, 3, mOffsetY);
		ByteArrayUtil.setWord(sfData, 6, mRotationX.toRaw());
		ByteArrayUtil.setWord(sfData, 8, mRotationY.toRaw());
		ByteArrayUtil.setWord(sfData, 18, mImageMappingX.mCode);
		ByteArrayUtil.setWord(sfData, 20, mImageMappingY.mCode);
		ByteArrayUtil.setWord(sfData, 22, 0xFFFF);
		return new StructuredField(mTypeID, 0, null, sfData);
	}

	@Override
	public String toString() {
		return "IM Image Output Control [offsetX=" + mOffsetX + ", offsetY=" + mOffsetY + ", rotationX=" + mRotationX
				+ ", rotationY=" + mRotationY + ", imageMappingX=" + mImageMappingX + ", imageMappingY=" + mImageMappingY + "]";
	}
}
