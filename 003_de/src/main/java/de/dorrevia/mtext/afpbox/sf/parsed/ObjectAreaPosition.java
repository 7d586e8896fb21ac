/*
 * Reads and writes a fixed 24-byte structured field, code 0xD3AC6B, that carries one repeating
 * group. The group holds an identifier, the object area's offset and X/Y rotations, a reserved
 * zero byte, the object's offset and rotations, and a reference coordinate system code. Parsing
 * checks the group length byte, the reserved byte and that the object rotation is 0/90, and throws
 * AFPDataException otherwise. Serialization writes the same offsets back from the public fields
 * after checking that no rotation and no coordinate system is null.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class ObjectAreaPosition extends AbstractParsedStructuredField {

	/**
	 * Each constant registers its code with EnumCodes while it is constructed. fromCode resolves
	 * raw codes through that registry and declares AFPEnumException for a code it cannot resolve.
	 */
	public enum ReferenceCoordinateSystem {
		PAGE_OR_OVERLAY_ORIGIN_IN_IPS(0), // 0 0x00
		PAGE_OR_OVERLAY_STANDARD_ORIGIN(1), // 1 0x01
		RETIRED_VALUE(5); // 5 0x05

		public final int mCode;

		private ReferenceCoordinateSystem(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		public static ReferenceCoordinateSystem fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ReferenceCoordinateSystem.class);
		}

	}

	// Repeating group nn=1, raw length = 23 = 0x17
	public int mIdentifier = 0x01;
	/**
	 * Offsets are held as plain ints but take three bytes each in the raw group. The defaults
	 * place the area at offset 0,0 with rotation 0/90, relative to the standard origin.
	 */
	public int mObjectAreaOffsetX = 0;
	public int mObjectAreaOffsetY = 0;
	public AFPRotation mObjectAreaRotationX = AFPRotation.ROTATION_0;
	public AFPRotation mObjectAreaRotationY = AFPRotation.ROTATION_90;
	public int mObjectOffsetX = 0;
	public int mObjectOffsetY = 0;
	public AFPRotation mObjectRotationX = AFPRotation.ROTATION_0;
	public AFPRotation mObjectRotationY = AFPRotation.ROTATION_90;
	public ReferenceCoordinateSystem mReferenceCoordinateSystem = ReferenceCoordinateSystem.PAGE_OR_OVERLAY_STANDARD_ORIGIN;

	public ObjectAreaPosition() {
		super(0xD3AC6B);
	}

	public ObjectAreaPosition(StructuredFieldAccessor sf) throws IOException {
		super(0xD3AC6B, sf);
		// Exactly 24 bytes are read. A shorter stream throws, and any bytes past index 23 are left
		// unread and ignored.
		byte[] data = new byte[24];
		try (InputStream in = sf.getSegmentedDataAsStream();) {
			if (StreamUtil.readUntilDone(in, data) < data.length)
				throw new AFPDataException("Invalid Object Area Position structured field: Too short.");
		}
		mIdentifier = ByteArrayUtil.getByte(data, 0);
		// Byte 1 must be 0x17, the group length counted from this byte through index 23: indices 1
		// to 23 are 23 bytes.
		if (data[1] != 0x17)
			throw new AFPDataException("Invalid Object Area Position repeating group length.");
		mObjectAreaOffsetX = ByteArrayUtil.get3BytesSigned(data, 2);
		mObjectAreaOffsetY = ByteArrayUtil.get3BytesSigned(data, 5);
		mObjectAreaRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 8));
		mObjectAreaRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 10));
		if (data[12] != 0)
			throw new AFPDataException("Invalid Object Area Position: Reserved byte must be zero.");
		mObjectOffsetX = ByteArrayUtil.get3BytesSigned(data, 13);
		mObjectOffsetY = ByteArrayUtil.get3BytesSigned(data, 16);
		mObjectRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 19));
		mObjectRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 21));
		// Only the object rotation pair 0/90 is accepted on input, while the area rotations may be
		// any value fromRaw accepts.
		if (!Objects.equals(mObjectRotationX, AFPRotation.ROTATION_0)
				|| !Objects.equals(mObjectRotationY, AFPRotation.ROTATION_90))
			throw new AFPDataException("Invalid Object Area Position: Invalid object rotation.");
		mReferenceCoordinateSystem = ReferenceCoordinateSystem.fromCode(ByteArrayUtil.getByte(data, 23));
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
		// The rotations and the coordinate system are dereferenced below for their raw codes.
		// Nulls are therefore rejected first with a data exception instead of failing part way
		// through.
		if (mObjectAreaRotationX == null || mObjectAreaRotationY == null || mObjectRotationX == null
				|| mObjectRotationY == null)
			throw new AFPDataException("Invalid Object Area Position: Missing rotation.");
		if (mReferenceCoordinateSystem == null)
			throw new AFPDataException("Invalid Object Area Position: Missing reference coordinate system.");
		byte[] data = new byte[24];
		ByteArrayUtil.setByte(data, 0, mIdentifier);
		ByteArrayUtil.setByte(data, 1, 0x17);
		ByteArrayUtil.set3Bytes(data, 2, mObjectAreaOffsetX);
		ByteArrayUtil.set3Bytes(data, 5, mObjectAreaOffsetY);
		ByteArrayUtil.setWord(data, 8, mObjectAreaRotationX.toRaw());
		ByteArrayUtil.setWord(data, 10, mObjectAreaRotationY.toRaw());
		// data[12] is reserved and stays zero
		ByteArrayUtil.set3Bytes(data, 13, mObjectOffsetX);
		ByteArrayUtil.set3Bytes(data, 16, mObjectOffsetY);
		ByteArrayUtil.setWord(data, 19, mObjectRotationX.toRaw());
		ByteArrayUtil.setWord(data, 21, mObjectRotationY.toRaw());
		// Index 23 gets the coordinate system code. For example, the default
		// PAGE_OR_OVERLAY_STANDARD_ORIGIN writes 1.
		ByteArrayUtil.setByte(data, 23, mReferenceCoordinateSystem.mCode);

		return new StructuredField(0xD3AC6B, 0, null, data);
	}

	@Override
	public String toString() {
		return "ObjectAreaPosition [identifier = " + mIdentifier + ", objectAreaOffsetX = " + mObjectAreaOffsetX
				+ ", objectAreaOffsetY = " + mObjectAreaOffsetY + ", objectAreaRotationX = " + mObjectAreaRotationX
				+ ", objectAreaRotationY = " + mObjectAreaRotationY + ", objectOffsetX = " + mObjectOffsetX
				+ ", objectOffsetY = " + mObjectOffsetY + ", objectRotationX = " + mObjectRotationX
				+ ", objectRotationY = " + mObjectRotationY + ", referenceCoordinateSystem = "
				+ mReferenceCoordinateSystem + "]";
	}

}
