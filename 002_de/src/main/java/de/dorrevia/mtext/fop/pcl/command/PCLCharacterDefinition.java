/*
 * Reads and writes a soft-font character definition sent as a 'W' command. Loading reads a format
 * byte, picks a matching bitmapped or TrueType object whose parent is this command, checks the
 * continuation byte, then lets that object read the descriptor size, class byte, its own header
 * fields, any leftover descriptor bytes, a header check and the character data. Saving writes the
 * same layout in the same order, and updateValue recomputes the total byte count from the same
 * parts. Subclasses change the layout only through the protected size, load, check and save hooks.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.PCLIOException;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLOpenBracketHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PCLCharacterDefinition extends PCLOpenBracketHandler.sHandler implements PCLCommandHandler 
{
	/**
	 * Class codes that are written to and read from the class byte of the descriptor.
	 */
	protected final static int CLASS_BITMAP = 1;
	protected final static int CLASS_COMPRESSED_BITMAP = 2;
	protected final static int CLASS_CONTOUR = 3;
	protected final static int CLASS_COMPOUND_CONTOUR = 4;
	protected final static int CLASS_TRUETYPE = 15;
	public static CharacterFormat PCL_CHARACTER_FORMAT_RASTER = new CharacterFormat(4);
	public static CharacterFormat PCL_CHARACTER_FORMAT_INTELLIFONT_SCALABLE = new CharacterFormat(10);
	public static CharacterFormat PCL_CHARACTER_FORMAT_TRUETYPE_SCALABLE = new CharacterFormat(15);
	private static CharacterFormat[] PCL_CHARACTER_FORMATS = new CharacterFormat[]{PCL_CHARACTER_FORMAT_RASTER, PCL_CHARACTER_FORMAT_INTELLIFONT_SCALABLE, PCL_CHARACTER_FORMAT_TRUETYPE_SCALABLE};
	public static class CharacterFormat
	{
		private int mRawValue;
		public CharacterFormat(int rawValue)
		{
			mRawValue = rawValue;
		}
		public int getRawValue()
		{
			return mRawValue;
		}
		/**
		 * Known raw values return the shared instance: 15 gives
		 * PCL_CHARACTER_FORMAT_TRUETYPE_SCALABLE. Unknown values, such as 7, get a fresh object,
		 * and two of those are not equal because CharacterFormat keeps Object's equals.
		 */
		public static CharacterFormat translate(int value)
		{
			for(int i = 0; i < PCL_CHARACTER_FORMATS.length; ++i)
			{
				if(PCL_CHARACTER_FORMATS[i].getRawValue() == value)
					return PCL_CHARACTER_FORMATS[i];
			}
			return new CharacterFormat(value);
		}
	}
	protected int mClass;
	protected CharacterFormat mCharacterFormat = null;
	protected byte[] mCharacterData = null;
	/**
	 * Holds descriptor bytes beyond what the class parses, so they survive a load and save. It
	 * starts empty, so a newly built definition adds none.
	 */
	private byte[] mExtraHeaderData = new byte[0];
	@Override
	public char getCommand()
	{
		return 'W';
	}
	@Override
	public int getMinimalPCLVersion()
	{
		return 3;
	}
	public int getCharacterBytes()
	{
		return Integer.parseInt(getValue());
	}
	protected void setFontClass(int fontClass)
	{
		mClass = fontClass;
	}
	/**
	 * Used for loading: the class of -1 and the null format are placeholders, because completeLoad
	 * hands the real work to a subclass object.
	 */
	public PCLCharacterDefinition(PCLCommand parent)
	{
		this(-1, null, parent);
	}
	protected PCLCharacterDefinition(int clazz, CharacterFormat characterFormat)
	{
		mClass = clazz;
		mCharacterFormat = characterFormat;
	}
	public PCLCharacterDefinition(int clazz, CharacterFormat characterFormat, PCLCommand parent)
	{
		super(parent);
		mClass = clazz;
		mCharacterFormat = characterFormat;
	}
	/**
	 * Fresh objects are built on each call, so state read by one load is never shared with
	 * another.
	 */
	private final PCLCharacterDefinition[]  getFormats()
	{
		PCLCharacterDefinition[] formats = new PCLCharacterDefinition[]{new PCLCharacterDefinitionBitmapped(this), new PCLCharacterDefinitionTrueType(this)};
		return formats;
	}
	@Override
	protected final PCLCommand completeLoad(InputStream in) throws IOException
	{
		PCLCharacterDefinition present = null;
		DataInputStream dataIn = new DataInputStream(in);
		// Format 4 selects the bitmapped object and 15 the TrueType one. The Intellifont value 10
		// has no object here, so it ends in the exception below.
		int format = dataIn.readUnsignedByte();
		PCLCharacterDefinition[] presentOffers = getFormats();
		for(int i = 0; i < presentOffers.length; ++i)
		{
			if(presentOffers[i].mCharacterFormat.getRawValue() == format)
			{
				present = presentOffers[i];
			}
		}
		if(null == present)
			throw new PCLIOException("Unsupported Soft Font character definition format: '" + format + "'!", in);
		// Only a continuation byte of 0 is loaded. Both other cases throw.
		int continuation = dataIn.readUnsignedByte();
		switch(continuation)
		{
		case 0:
			// The loaded command is the subclass object, not this placeholder.
			return present.loadData(dataIn);
		case 1:
			throw new PCLIOException("Continuation currently unsupported in Character Definition!", in);
		default:
			throw new PCLIOException("Invalid Character Definition continuation: '" + continuation + "'!", in);
		}
	}
	@Override
	protected void updateValue()
	{
		// Descriptor, extra header bytes, the format and continuation bytes, then the data.
		// Example: 14 + 0 + 2 + 100 = 116.
		int size = getDescriptorSize() + getExtraDescriptorSize() + 2 + getCharDataSize();
		setValue(size);
	}
	protected int getCharDataSize()
	{
		// Missing data counts as zero bytes, so updateValue still works before any data is set.
		if(mCharacterData == null)
			return 0;
		return mCharacterData.length;
	}
	@Override
	protected final void completeSave(OutputStream out) throws IOException
	{
		out.write(mCharacterFormat.getRawValue());
		// Continuation is always written as 0, since only that case can be loaded back.
		out.write(0);
		DataOutputStream dataOut = new DataOutputStream(out);
		// For a bitmapped definition with no preserved bytes this is 14 + 0 = 14. writeByte keeps
		// only the low 8 bits.
		dataOut.writeByte(getDescriptorSize() + getExtraDescriptorSize());
		dataOut.writeByte(mClass);
		saveHeaderExtraData(dataOut);
		// Extra header bytes that were loaded are written back, so the byte count stays right.
		dataOut.write(mExtraHeaderData);
		saveCharacterData(dataOut);
	}
	/**
	 * The two base bytes are the descriptor-size byte and the class byte.
	 */
	protected int getDescriptorSize()
	{
		return 2;
	}
	public CharacterFormat getCharacterFormat()
	{
		return mCharacterFormat;
	}
	private final PCLCharacterDefinition loadData(DataInputStream in) throws IOException
	{
		int descriptorSize = in.readUnsignedByte();
		// A declared size above this minimum is allowed. For a bitmapped definition, 16 declared
		// gives 14 parsed bytes and 2 preserved.
		if(descriptorSize < getDescriptorSize())
			throw new PCLIOException("Invalid descriptor size for Character Definition format (" + mCharacterFormat + "): '" + getDescriptorSize() + "'!", in);
		// Read class
		mClass = in.readUnsignedByte();
		// Bitmapped: 14 - 2 = 12 left, and its loader returns 12, leaving 0. If a subclass
		// consumes less than its descriptor needs, the check below throws.
		int iHeaderSizeLeft = getDescriptorSize() - 2;
		iHeaderSizeLeft -= loadHeaderExtraData(in, iHeaderSizeLeft);
		if(iHeaderSizeLeft > 0)
			throw new PCLIOException("Invalid descriptor size for Character Definition format (" + mCharacterFormat + "): '" + getDescriptorSize() + "'!", in);
		// Whatever the declared size exceeds the parsed descriptor by is kept raw for saving.
		mExtraHeaderData = new byte[descriptorSize - getDescriptorSize()];
		in.readFully(mExtraHeaderData);
		// Header validation runs after the descriptor is read and before any character data is
		// read.
		checkHeader(in);
		return loadCharacterData(in);
	}
	protected int getExtraDescriptorSize()
	{
		return mExtraHeaderData.length;
	}
	protected int loadHeaderExtraData(DataInputStream in, int sizeLeft) throws IOException
	{
		return 0;
	}
	protected void checkHeader(InputStream in) throws IOException
	{
	}
	protected void saveHeaderExtraData(DataOutputStream out) throws IOException
	{		
	}
	protected PCLCharacterDefinition loadCharacterData(DataInputStream in) throws IOException
	{
		// Total minus descriptor, extra header bytes, format and continuation bytes. Example: 116 -
		// 14 - 0 - 2 = 100.
		mCharacterData = readCharacterBytes(in, getCharacterBytes() - getDescriptorSize() - getExtraDescriptorSize() - 2);
		return this;
	}
	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared size does not allocate its whole
	 * buffer up front. Reads may return fewer bytes than asked, so the loop repeats until the
	 * count is met. A size of 0 skips the loop and returns an empty array, and an early end of
	 * stream throws EOFException.
	 */
	private static byte[] readCharacterBytes(DataInputStream in, int size) throws IOException
	{
		if(size < 0)
			throw new PCLIOException("Invalid Character Definition data size: '" + size + "'!", in);
		byte[] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while(remaining > 0)
		{
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(read < 0)
				throw new EOFException();
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}
	protected void saveCharacterData(DataOutputStream out) throws IOException
	{
		out.write(mCharacterData);
	}
}
