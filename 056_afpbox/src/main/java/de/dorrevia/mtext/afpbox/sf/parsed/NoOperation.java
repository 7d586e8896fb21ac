package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * No Operation (NOP) Structured Field (X'D3EEEE'). Its data has no meaning for presentation; it
 * is kept as read, e.g. for comments or metadata.
 */
public final class NoOperation extends AbstractParsedStructuredField {

	public byte[] mData;

	public NoOperation(StructuredFieldAccessor accessor) throws IOException {
		super(13889262, accessor);
		try (InputStream in = accessor.getSegmentedDataAsStream()) {
			mData = StreamUtil.readAll(in);
		}
	}
}
