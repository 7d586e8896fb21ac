/*
 * Wraps an IOCA image picture data field whose whole payload is opaque IOCA bytes in mIOCAData.
 * The bytes are either read in full from the stream or taken from a caller, and
 * internalToRawStructuredField writes them back unchanged.
 */
package de.dorrevia.mtext.afpbox.ioca.sf;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * IOCA Image Picture Data
 */
public final class ImagePictureData extends AbstractParsedStructuredField {
	private static final int MAX_DUMP_SIZE = 32;

	public byte[] mIOCAData;

	public ImagePictureData(StructuredFieldAccessor structuredFieldAccessor) throws IOException {
		super(13889275, structuredFieldAccessor);
		InputStream inputStream = structuredFieldAccessor.getSegmentedDataAsStream();
		mIOCAData = StreamUtil.readAll(inputStream);
	}

	public ImagePictureData(byte[] IOCAData) {
		super(13889275);
		// Stores the caller's array itself, so later changes to it show up here; serialization
		// clones it instead, so the raw field gets its own array.
		mIOCAData = IOCAData;
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) {
		return new StructuredField(mTypeID, 0, null, mIOCAData.clone());
	}

	@Override
	public String toString() {
		return String.format("Image Picture Data [%s]", HexDataUtil.bytesToHex(mIOCAData, MAX_DUMP_SIZE));
	}
}
