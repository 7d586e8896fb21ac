/*
 * Holds the Image Resolution triplet: one unit base and one resolution per axis, so that a pixel
 * along each axis is 1/resolution of that axis's unit base. The raw constructor needs exactly
 * eight bytes, skips the two reserved ones, and decodes bytes 2 and 3 through UnitBase.fromCode
 * and the two words after them. makeRawTripletContent lays the fields out at the same offsets.
 * equals, hashCode and toString cover all four fields.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Image Resolution Triplet X'9A'.
 * 
 * Content: 2 reserved bytes, 1 byte unit base along the x axis, 1 byte unit base along the y axis, 2 byte resolution
 * along the x axis, 2 byte resolution along the y axis. A pixel measures 1/resolution of the unit base.
 */
public final class ImageResolutionTriplet extends AbstractParsedTriplet {
	
	public UnitBase mUnitBaseX;
	public UnitBase mUnitBaseY;
	public int mResolutionX;
	public int mResolutionY;
	
	public ImageResolutionTriplet(final ImageResolutionTriplet t) {
		this(t.mUnitBaseX, t.mUnitBaseY, t.mResolutionX, t.mResolutionY);
	}
	
	public ImageResolutionTriplet(final UnitBase unitBaseX, final UnitBase unitBaseY,
		final int resolutionX, final int resolutionY) {
		super(154);
		// Unit bases must not be null, because makeRawTripletContent reads their mCode directly.
		if (unitBaseX == null || unitBaseY == null)
			throw new IllegalArgumentException();
		mUnitBaseX = unitBaseX;
		mUnitBaseY = unitBaseY;
		mResolutionX = resolutionX;
		mResolutionY = resolutionY;
	}
	
	public ImageResolutionTriplet(final RawTriplet t) throws AFPException {
		super(154, t);
		
		// Layout: bytes 0-1 reserved, bytes 2 and 3 the unit bases, bytes 4-5 the x resolution,
		// bytes 6-7 the y resolution.
		if (t.mContent.length != 8)
			throw new AFPDataException("Illegal ImageResolution Triplet.");
		mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(t.mContent, 2));
		mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(t.mContent, 3));
		mResolutionX = ByteArrayUtil.getWord(t.mContent, 4);
		mResolutionY = ByteArrayUtil.getWord(t.mContent, 6);
	}
	
	@Override
	protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
		// Bytes 0 and 1 stay zero as the reserved field.
		byte[] content = new byte[8];
		ByteArrayUtil.setByte(content, 2, mUnitBaseX.mCode);
		ByteArrayUtil.setByte(content, 3, mUnitBaseY.mCode);
		ByteArrayUtil.setWord(content, 4, mResolutionX);
		ByteArrayUtil.setWord(content, 6, mResolutionY);
		return content;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mUnitBaseX == null) ? 0 : mUnitBaseX.hashCode());
		result = prime * result + ((mUnitBaseY == null) ? 0 : mUnitBaseY.hashCode());
		result = prime * result + mResolutionX;
		result = prime * result + mResolutionY;
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageResolutionTriplet other = (ImageResolutionTriplet) obj;
		return Objects.equals(mUnitBaseX, other.mUnitBaseX)
			&& Objects.equals(mUnitBaseY, other.mUnitBaseY) && mResolutionX == other.mResolutionX
			&& mResolutionY == other.mResolutionY;
	}
	
	@Override
	public String toString() {
		// Prints each axis as 1/resolution times its unit base; e.g. a resolution of 1440 shows as
		// 1/1440 followed by the unit base's string.
		return String.format("Image Resolution Triplet [pixelX = 1/%s * %s, pixelY = 1/%s * %s]",
			mResolutionX, mUnitBaseX, mResolutionY, mUnitBaseY);
	}
}
