/*
 * Holds a resource object type code followed by an opaque block of constant data, and converts
 * them to and from raw triplet content. Byte 0 of the payload is the type code. Every following
 * byte is kept verbatim in mConstantData and written back unchanged, so parsing and then encoding
 * reproduces the payload. The public copy constructor duplicates the byte array so copies do not
 * share it.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

public final class ResourceObjectTypeTriplet extends AbstractParsedTriplet {
	private static final int MAX_DUMP_LENGTH = 32;
	
	public enum ResourceObjectType {
		PRESENTATION_TEXT	(0x02),
		GRAPHICS			(0x03),
		BAR_CODE			(0x05),
		IMAGE				(0x06),
		CHARACTER_SET		(0x40),
		CODE_PAGE			(0x41),
		CODED_FONT			(0x42),
		OBJECT_CONTAINER	(0x92),
		DOCUMENT			(0xA8),
		PAGE_SEGMENT		(0xFB),
		OVERLAY				(0xFC),
		RESERVED			(0xFD),
		FORM_MAP			(0xFE);
		public final int mCode;
		private ResourceObjectType(int code) {
			this.mCode = code;
			EnumCodes.register(mCode, this);
		}
		public static ResourceObjectType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ResourceObjectType.class);
		}
	}
	
	public ResourceObjectType mObjType;
	/**
	 * Holds the bytes after the type code. The package-private constructor stores the array as
	 * given, so later changes by its caller show up here.
	 */
	public byte[] mConstantData;
	
	public ResourceObjectTypeTriplet(ResourceObjectTypeTriplet triplet) {
		// Copying the array keeps the two triplets independent when one's constant data is changed
		// in place.
		this(triplet.mObjType, Arrays.copyOf(triplet.mConstantData, triplet.mConstantData.length));
	}
	
	public ResourceObjectTypeTriplet(ResourceObjectType objType) {
		// Seven zero bytes of constant data give an 8-byte payload, which passes the parsing
		// constructor's minimum of 6.
		this(objType, new byte[7]);
	}
	
	ResourceObjectTypeTriplet(ResourceObjectType objType, byte[] constantData) {
		super(33);
		mObjType = objType;
		mConstantData = constantData;
	}

	public ResourceObjectTypeTriplet(RawTriplet rawTriplet) throws AFPException {
		super(33, rawTriplet);
		// At least the type byte plus five constant bytes are required; any extra bytes are
		// accepted and kept.
		if (rawTriplet.mContent.length < 6) {
			throw new AFPDataException("Illegal resource object type triplet length.");
		}
		mObjType = ResourceObjectType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mConstantData = Arrays.copyOfRange(rawTriplet.mContent, 1, rawTriplet.mContent.length);
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[mConstantData.length + 1];
		// Constant data fills from offset 1, leaving offset 0 for the type code written next. With
		// 7 bytes of data the result is 8 bytes long.
		System.arraycopy(mConstantData, 0, content, 1, mConstantData.length);
		ByteArrayUtil.setByte(content, 0, mObjType.mCode);
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(mConstantData);
		result = prime * result + ((mObjType == null) ? 0 : mObjType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}
		ResourceObjectTypeTriplet other = (ResourceObjectTypeTriplet) obj;
		return Objects.equals(mObjType, other.mObjType) && Arrays.equals(mConstantData, other.mConstantData);
	}
	
	@Override
	public String toString() {
		return "Resource Object Type Triplet [" + mObjType + ", X'" + HexDataUtil.bytesToHexContinuous(mConstantData, MAX_DUMP_LENGTH) + "']";
	}
}
