/*
 * Reads and writes an IOCA image data descriptor field: a 9-byte header holding a unit base code,
 * X and Y resolution and X and Y size, followed by raw IOCA bytes kept in mIOCAData. The stream
 * constructor decodes the header and keeps the remainder unparsed. parseAll later feeds that
 * remainder to an IOCAParser, and internalToRawStructuredField rebuilds the same byte layout for
 * output.
 */
package de.dorrevia.mtext.afpbox.ioca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.ioca.IOCAHandler;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * IOCA Image Data Descriptor
 */
public final class ImageDataDescriptor extends AbstractParsedStructuredField {
	private static final int MAX_DUMP_SIZE = 32;

	/**
	 * Defaults used by the no-argument constructor: 3000 units per ten inches, that is 300 per
	 * inch.
	 */
	public UnitBase mUnitBase = UnitBase.TEN_INCHES;
	public int mResolutionX = 3000;
	public int mResolutionY = 3000;
	public int mSizeX;
	public int mSizeY;
	public byte[] mIOCAData;

	public ImageDataDescriptor() {
		super(13870843);
	}

	public ImageDataDescriptor(StructuredFieldAccessor structuredFieldAccessor) throws IOException {
		super(13870843, structuredFieldAccessor);
		InputStream inputStream = structuredFieldAccessor.getSegmentedDataAsStream();
		byte[] header = new byte[9];
		// Fewer than 9 bytes means the header itself is cut short; any length of trailing data,
		// including none, is accepted.
		if (StreamUtil.readUntilDone(inputStream, header) < 9) {
			throw new AFPDataException("Error reading Image Data Descriptor: invalid header.");
		}
		// fromCode throws for LOGICAL, so a descriptor read here never carries that unit base.
		mUnitBase = UnitBase.fromCode(ByteArrayUtil.getByte(header, 0));
		mResolutionX = ByteArrayUtil.getWord(header, 1);
		mResolutionY = ByteArrayUtil.getWord(header, 3);
		mSizeX = ByteArrayUtil.getWord(header, 5);
		mSizeY = ByteArrayUtil.getWord(header, 7);
		mIOCAData = StreamUtil.readAll(inputStream);
	}

	public void parseAll(IOCAHandler ioCAHandler) throws IOException {
		IOCAParser ioCAParser = new IOCAParser(new ByteArrayInputStream(mIOCAData), ioCAHandler);
		ioCAParser.parseAvailable();
		ioCAParser.checkEOF();
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) {
		// Requires mIOCAData to be set; with an empty array the payload is just the 9 header
		// bytes, at the same offsets the constructor reads.
		byte[] payload = new byte[9 + mIOCAData.length];
		ByteArrayUtil.setByte(payload, 0, mUnitBase.mCode);
		ByteArrayUtil.setWord(payload, 1, mResolutionX);
		ByteArrayUtil.setWord(payload, 3, mResolutionY);
		ByteArrayUtil.setWord(payload, 5, mSizeX);
		ByteArrayUtil.setWord(payload, 7, mSizeY);
		if (mIOCAData.length > 0) {
			System.arraycopy(mIOCAData, 0, payload, 9, mIOCAData.length);
		}
		return new StructuredField(13870843, 0, null, payload);
	}

	@Override
	public String toString() {
		return String.format("Image Data Descriptor [resolutionX = 1/%s * %s, resolutionY = 1/%s * %s, sizeX=%s, sizeY=%s][%s]",
				mResolutionX, mUnitBase, mResolutionY, mUnitBase, mSizeX, mSizeY,
				HexDataUtil.bytesToHex(mIOCAData, MAX_DUMP_SIZE));
	}
}
