/*
 * Parses an IM Image Cell Position field from a body of exactly twelve bytes, read as six
 * consecutive two-byte words: X and Y offsets, X and Y cell sizes, and X and Y fill sizes. The
 * four size fields are Integers so that a 0xFFFF word can be held as null, while the offsets stay
 * plain ints. The no-argument constructor leaves offsets at 0 and sizes at null.
 */
package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

public final class IMImageCellPosition extends AbstractParsedStructuredField
{
	public int mOffsetX;
	public int mOffsetY;
	public Integer mCellSizeX;
	public Integer mCellSizeY;
	public Integer mFillSizeX;
	public Integer mFillSizeY;

	public IMImageCellPosition()
	{
		super(13872251);
	}

	public IMImageCellPosition(StructuredFieldAccessor accessor) throws IOException
	{
		super(13872251, accessor);
		try (InputStream in = accessor.getSegmentedDataAsStream())
		{
			byte[] data = StreamUtil.readAll(in);
			// Exactly twelve bytes are required, so any shorter or longer body is rejected.
			if (data.length != 12)
			{
				throw new AFPDataException("Error reading IM Image Cell Position: Invalid length.");
			}
			// Running byte offset that advances by two after each word, reading at 0, 2, 4, 6, 8
			// and 10.
			int matrix = 0;
			this.mOffsetX = ByteArrayUtil.getWord(data, matrix);
			matrix += 2;
			this.mOffsetY = ByteArrayUtil.getWord(data, matrix);
			matrix += 2;
			// Each size word goes through AFPSpecialValues.replace with 0xFFFF as the special
			// value and null as its replacement.
			this.mCellSizeX = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, matrix), 0xFFFF, null);
			matrix += 2;
			this.mCellSizeY = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, matrix), 0xFFFF, null);
			matrix += 2;
			this.mFillSizeX = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, matrix), 0xFFFF, null);
			matrix += 2;
			this.mFillSizeY = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, matrix), 0xFFFF, null);
		}
	}

	@Override
	public String toString()
	{
		return "IM Image Cell Position [offsetX=" + mOffsetX + ", offsetY=" + mOffsetY + ", cellSizeX="
				+ mCellSizeX + ", cellSizeY=" + mCellSizeY + ", fillSizeX=" + mFillSizeX + ", fillSizeY="
				+ mFillSizeY + "]";
	}
}
