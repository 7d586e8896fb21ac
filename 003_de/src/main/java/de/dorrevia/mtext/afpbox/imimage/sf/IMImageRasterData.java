package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Image Raster Data structured field contains raster data representing an IM Image object.
 * 
 * For more details, please look at the MO:DCA specification.
 */
public final class IMImageRasterData extends AbstractParsedStructuredField {

	/**
	 * Passed to bytesToHex as the size limit for the toString dump.
	 */
	private static final int MAX_DUMP_SIZE = 32;

	public byte[] mIMData;

	/**
	 * Constructs the structured field by parsing an existing structured field.
	 * 
	 * @param accessor accessor for the structured field
	 * 
	 * @throws IOException if the structured field cannot be read due to IO errors or it contains an error condition to be reported
	 */
	public IMImageRasterData(StructuredFieldAccessor accessor) throws IOException {
		// This field can only be built by parsing; there is no default constructor.
		super(13889147, accessor);
		try (InputStream is = accessor.getSegmentedDataAsStream()) {
			mIMData = StreamUtil.readAll(is);
		}
	}

	@Override
	public String toString() {
		return String.format("IM Image Raster Data [%s]", HexDataUtil.bytesToHex(mIMData, MAX_DUMP_SIZE));
	}
}
