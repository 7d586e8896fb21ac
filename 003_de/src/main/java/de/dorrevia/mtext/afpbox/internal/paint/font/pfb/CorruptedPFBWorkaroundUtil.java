/*
 * Repairs a PFB font whose segment length fields disagree with where the segments really start.
 * The whole stream is loaded into memory, and each next marker is searched near the offset that
 * the previous length field predicts. The three length fields are then rewritten to the measured
 * distances.
 */
package de.dorrevia.mtext.afpbox.internal.paint.font.pfb;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CorruptedPFBWorkaroundUtil
{
	private static final int MARKER_POS_TOLERANCE = 32;

	private CorruptedPFBWorkaroundUtil()
	{
	}

	public static InputStream workaroundCorruptedPFB(InputStream in) throws IOException
	{
		byte[] data = StreamUtil.readAll(in);

		// Segment markers: 0x8001 = ASCII, 0x8002 = binary, 0x8003 = end of file
		if (ByteArrayUtil.getWord(data, 0) != 0x8001)
			throw makeException();
		// Each segment header is 6 bytes, a 2-byte marker plus a 4-byte length, so the next marker
		// is predicted at header start + 6 + length. The length is byte-swapped after it is read.
		int marker2 = findMarker(data, 0x8002, 6 + switchEndians(ByteArrayUtil.getInt(data, 2)));
		int marker3 = findMarker(data, 0x8001, marker2 + 6
				+ switchEndians(ByteArrayUtil.getInt(data, marker2 + 2)));
		int marker4 = findMarker(data, 0x8003, marker3 + 6
				+ switchEndians(ByteArrayUtil.getInt(data, marker3 + 2)));

		// E.g. if the first length claims 100 but 0x8002 is found at 110, this field becomes 104.
		ByteArrayUtil.setDWord(data, 2, switchEndians(marker2 - 6));
		ByteArrayUtil.setDWord(data, marker2 + 2, switchEndians(marker3 - marker2 - 6));
		ByteArrayUtil.setDWord(data, marker3 + 2, switchEndians(marker4 - marker3 - 6));

		return new ByteArrayInputStream(data);
	}

	private static int findMarker(byte[] data, int marker, int offset) throws IOException
	{
		// Checks offset-i before offset+i, so the nearest match wins and a tie goes to the lower
		// position, within 31 bytes either way; the bounds test keeps getWord inside the array.
		for (int i = 0; i < MARKER_POS_TOLERANCE; i++)
		{
			int markerPos = offset - i;
			if ((markerPos >= 0) && (markerPos <= data.length - 2) && (ByteArrayUtil.getWord(data, markerPos) == marker))
			{
				return markerPos;
			}
			markerPos = offset + i;
			if ((markerPos >= 0) && (markerPos <= data.length - 2) && (ByteArrayUtil.getWord(data, markerPos) == marker))
			{
				return markerPos;
			}
		}
		throw makeException();
	}

	private static IOException makeException()
	{
		return new IOException("Cannot fix corrupted PFB stream: Marker not found.");
	}

	static int switchEndians(int i)
	{
		// Swaps the bytes within each 16-bit half, then swaps the halves: 0x11223344 becomes
		// 0x22114433, then 0x44332211.
		i = (i & 0xff00ff00) >>> 8 | (i & 0x00ff00ff) << 8;
		i = (i & 0xffff0000) >>> 16 | (i & 0x0000ffff) << 16;
		return i;
	}
}
