/*
 * Holds a font patterns structured field as one opaque byte array. Parsing reads the whole
 * segmented payload into the array, and serialising hands it back as it is, with no decoding in
 * between.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

public final class FontPatterns extends AbstractParsedStructuredField {
	private static final int MAX_DUMP_SIZE = 32;

	public byte[] mPatternData;
	
	public FontPatterns(final byte[] patternData) {
		super(13889161);
		mPatternData = patternData;
	}

	public FontPatterns(final StructuredFieldAccessor structuredField) throws IOException {
		super(13889161, structuredField);
		
		final InputStream in = structuredField.getSegmentedDataAsStream();
		mPatternData = StreamUtil.readAll(in);
	}


	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		// Writes mTypeID, which both constructors set to the same type, with the stored bytes as
		// the data.
		return new StructuredField(mTypeID, 0, null, mPatternData);
	}

	
	@Override
	public String toString() {
		// Renders the pattern bytes through HexDataUtil with a size argument of 32, the same value
		// as MAX_DUMP_SIZE.
		return String.format("Font Patterns [%s]", HexDataUtil.bytesToHex(mPatternData, 32));
	}
}
