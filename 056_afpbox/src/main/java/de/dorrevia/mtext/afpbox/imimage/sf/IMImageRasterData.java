/*
 * Holds the whole undecoded body of an IM Image Raster Data field, read in full from the
 * accessor's segmented data stream. toString shows it in hex, passing MAX_DUMP_SIZE to the hex
 * formatter as its size argument.
 */
package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

public final class IMImageRasterData extends AbstractParsedStructuredField
{
	private static final int MAX_DUMP_SIZE = 32;
	public byte[] mIMData;
	
	public IMImageRasterData(StructuredFieldAccessor accessor) throws IOException
	{
		super(13889147, accessor);
		try (InputStream in = accessor.getSegmentedDataAsStream())
		{
			this.mIMData = StreamUtil.readAll(in);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format("IM Image Raster Data [%s]", HexDataUtil.bytesToHex(mIMData, MAX_DUMP_SIZE));
	}
}
