/*
 * Reads, sizes and writes the font's character-to-glyph mapping table and answers glyph lookups
 * from it. Loading reads the encoding records, groups them by subtable offset in ascending order,
 * and loads each distinct subtable once through the versioned CmapRecord, whose handler list
 * covers the known subtable formats; each subtable's load length is the gap to the next offset.
 * Saving recomputes those offsets from the current subtable sizes, writes the encoding records
 * sorted by platform and encoding, then writes the subtables in load order. Lookups pick a
 * Microsoft Symbol or Unicode BMP subtable once and cache it; doLoad resets that cache and the
 * size cache.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The character to glyph index mapping table (cmap).
 */
public class OpenTypeCmapTable extends OpenTypeEncodingTable
{
	/**
	 * The fixed name of the table.
	 */
	public static final String TABLE_TAG = "cmap";

	/**
	 * Ctor.
	 */
	public OpenTypeCmapTable()
	{
		// The table header starts with a 16-bit version field, created here with the value 0.
		super( TABLE_TAG, new OpenTypeFontObject.TTFUShortValue( 0 ) );
	}

	/**
	 * Number of encoding records; it is read right after the inherited header fields and sets how
	 * many CmapRecordEntry objects doLoad reads.
	 */
	private OpenTypeFontObject.TTFUShortValue mNumTables = new OpenTypeFontObject.TTFUShortValue();

	@Override
	protected LoadableObject[] doGetStreamFormat()
	{
		// The count goes after the superclass fields, so the stream order is version first, then
		// the record count.
		return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
		{
				mNumTables
		} );
	}

	/**
	 * Base class for the cmap entry base.
	 */
	protected static class EncodingRecordBase extends OpenTypeFontObject
	{
		/**
		 * Raw 16-bit IDs as read from the stream; the getters below translate them lazily.
		 */
		private OpenTypeFontObject.TTFUShortValue mPlatformID = new OpenTypeFontObject.TTFUShortValue( 0 );
		private OpenTypeFontObject.TTFUShortValue mEncodingID = new OpenTypeFontObject.TTFUShortValue( 0 );

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return new LoadableObject[]
					{
							mPlatformID, mEncodingID
					};
		}

		/**
		 * Cached translation of mPlatformID; onLoad clears it so a reload with different IDs is
		 * translated again.
		 */
		private OpenTypeEncodingTable.PlatformID mPlatform = null;

		/**
		 * Get the platform.
		 * @return the platform
		 */
		public OpenTypeEncodingTable.PlatformID getPlatformID()
		{
			if ( null == mPlatform )
			{
				// The translation happens on first access only, so every later call returns the
				// same object until the next load.
				mPlatform = OpenTypeEncodingTable.PlatformID.translate( mPlatformID.getValue() );
			}
			return mPlatform;
		}

		private OpenTypeEncodingTable.EncodingID mEncoding = null;

		/**
		 * Get the encoding.
		 * @return the encoding
		 */
		public OpenTypeEncodingTable.EncodingID getEncodingID()
		{
			if ( null == mEncoding )
			{
				// The encoding ID only has meaning relative to its platform, so the platform is
				// resolved first and does the translation.
				mEncoding = getPlatformID().translateEncoding( mEncodingID.getValue() );
			}
			return mEncoding;
		}

		private String mEncodingString = null;

		/**
		 * Get the encoding string.
		 * @return the encoding string
		 */
		public String getEncoding()
		{
			// A null charset is not cached: the method throws on every call until a supported
			// encoding is loaded.
			if ( null == mEncodingString )
			{
				mEncodingString = getEncodingID().getCharset();
				if ( null == mEncodingString )
				{
					throw new RuntimeException( "The encoding '" + getEncodingID().getEncodingName() + "' of the platform '" + getPlatformID().getPlatformName()
							+ "' is not supported." );
				}
			}
			return mEncodingString;
		}

		@Override
		protected void onLoad( TTFFileReader in ) throws IOException
		{
			// The caches are cleared after the fields are read, so no getter can keep returning
			// values derived from the previous IDs.
			super.onLoad( in );

			mPlatform = null;
			mEncoding = null;
			mEncodingString = null;
		}
	}

	/**
	 * Base class for the cmap record entry base.
	 */
	protected static class CmapRecordBase extends OpenTypeFontObject implements Comparable
	{
		/**
		 * Platform and encoding IDs that identify one encoding record; they are also the sort key
		 * used when the table is saved.
		 */
		private OpenTypeFontObject.TTFUShortValue mPlatformID = new OpenTypeFontObject.TTFUShortValue( 0 );
		private OpenTypeFontObject.TTFUShortValue mEncodingID = new OpenTypeFontObject.TTFUShortValue( 0 );

		/**
		 * Ctor.
		 */
		protected CmapRecordBase()
		{
		}

		/**
		 * Ctor.
		 * @param other the base entry of the sub table
		 */
		protected CmapRecordBase( CmapRecordBase other )
		{
			// Copies only the two IDs; an offset held by a subclass is not copied.
			mPlatformID.setValue( other.mPlatformID.getValue() );
			mEncodingID.setValue( other.mEncodingID.getValue() );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return new LoadableObject[]
					{
							mPlatformID, mEncodingID
					};
		}

		@Override
		public boolean equals( Object o )
		{
			CmapRecordBase other = (CmapRecordBase) o;
			// Two records are equal when both IDs match, which is the same case in which compareTo
			// returns 0.
			return ( mPlatformID.getValue() == other.mPlatformID.getValue() ) && ( mEncodingID.getValue() == other.mEncodingID.getValue() );
		}

		@Override
		public int compareTo( Object o )
		{
			CmapRecordBase other = (CmapRecordBase) o;
			// Orders by platform ID first and then by encoding ID. For example, (3,1) sorts before
			// (3,10), and both sort after (1,0).
			if ( mPlatformID.getValue() < other.mPlatformID.getValue() )
			{
				return -1;
			}
			else if ( mPlatformID.getValue() > other.mPlatformID.getValue() )
			{
				return 1;
			}
			else if ( mEncodingID.getValue() < other.mEncodingID.getValue() )
			{
				return -1;
			}
			else if ( mEncodingID.getValue() > other.mEncodingID.getValue() )
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}

		/**
		 * Same lazy caches as in EncodingRecordBase, reset by onLoad.
		 */
		private OpenTypeEncodingTable.PlatformID mPlatform = null;

		/**
		 * Get the platform.
		 * @return the platform
		 */
		public OpenTypeEncodingTable.PlatformID getPlatformID()
		{
			if ( null == mPlatform )
			{
				mPlatform = OpenTypeEncodingTable.PlatformID.translate( mPlatformID.getValue() );
			}
			return mPlatform;
		}

		private OpenTypeEncodingTable.EncodingID mEncoding = null;

		/**
		 * Get the encoding.
		 * @return the encoding
		 */
		public OpenTypeEncodingTable.EncodingID getEncodingID()
		{
			if ( null == mEncoding )
			{
				mEncoding = getPlatformID().translateEncoding( mEncodingID.getValue() );
			}
			return mEncoding;
		}

		private String mEncodingString = null;

		/**
		 * Get the encoding string.
		 * @return the encoding
		 */
		public String getEncoding()
		{
			if ( null == mEncodingString )
			{
				mEncodingString = getEncodingID().getCharset();
				if ( null == mEncodingString )
				{
					throw new RuntimeException( "The encoding '" + getEncodingID().getEncodingName() + "' of the platform '" + getPlatformID().getPlatformName()
							+ "' is not supported." );
				}
			}
			return mEncodingString;
		}

		@Override
		protected void onLoad( TTFFileReader in ) throws IOException
		{
			super.onLoad( in );

			mPlatform = null;
			mEncoding = null;
			mEncodingString = null;
		}
	}

	/**
	 * Describes the memory allocation of a cmap table.
	 */
	protected static class CmapRecordEntry extends CmapRecordBase
	{
		/**
		 * 32-bit offset of the subtable, counted from the start of the cmap table; doLoad seeks to
		 * table start plus this value, and doSave rewrites it.
		 */
		private OpenTypeFontObject.TTFULongValue mOffset = new OpenTypeFontObject.TTFULongValue( 0 );

		/**
		 * Ctor.
		 */
		public CmapRecordEntry()
		{
		}

		/**
		 * Ctor.
		 * @param other the base entry of the sub table
		 */
		public CmapRecordEntry( CmapRecordBase other )
		{
			super( other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
					mOffset
			} );
		}

		/**
		 * Returns the offset to the record.
		 * @return the offset
		 */
		public long getOffset()
		{
			return mOffset.getValue();
		}

		/**
		 * Set the offset.
		 * @param offset the offset
		 * @return this instance
		 */
		public CmapRecordEntry setOffset( int offset )
		{
			// Returns this so that a caller can chain the call.
			mOffset.setValue( offset );
			return this;
		}
	}

	/**
	 * Base class for the record tables with version identification. <br>
	 */
	protected static class CmapRecord extends OpenTypeTableVersioned
	{
		/**
		 * Every format handler shares this tag with the table itself.
		 */
		private static final String TAG = "cmap";

		@Override
		protected CmapRecord[] getVersionHandlers()
		{
			// Each handler is built with this record as its argument, so it takes over the same
			// entry list through the CmapRecord(int, CmapRecord) constructor.
			return new CmapRecord[]
			{
					new CmapRecordFormat0( this ),
					new CmapRecordFormat2( this ),
					new CmapRecordFormat4( this ),
					new CmapRecordFormat6( this ),
					new CmapRecordFormat8( this ),
					new CmapRecordFormat10( this ),
					new CmapRecordFormat12( this ),
					new CmapRecordFormat13( this ),
					new CmapRecordFormat14( this )
			};
		}

		@Override
		protected boolean mustHaveExactVersion()
		{
			// Only a handler whose format number matches the stored format exactly is accepted.
			return true;
		}

		/**
		 * Encoding records that point at this subtable. Several records can share one subtable,
		 * and doSave gives all of them the same offset. The list is null when only a format is
		 * given.
		 */
		private final List<CmapRecordEntry> mEntries;

		/**
		 * Ctor.
		 */
		public CmapRecord()
		{
			// Format 0 is used as a placeholder until the real format number is read during load.
			this( 0 );
		}

		/**
		 * Ctor.
		 * @param format Format
		 */
		protected CmapRecord( int format )
		{
			this( new OpenTypeFontObject.TTFUShortValue( format ) );
		}

		/**
		 * Ctor.
		 * @param format Format
		 * @param other the other
		 */
		protected CmapRecord( int format, CmapRecord other )
		{
			this( new OpenTypeFontObject.TTFUShortValue( format ), other.mEntries );
		}

		/**
		 * Ctor.
		 * @param format Format
		 */
		public CmapRecord( OpenTypeFontObject.TTFUShortValue format )
		{
			this( format, null );
		}

		/**
		 * Ctor.
		 * @param entries the entries
		 */
		public CmapRecord( List<CmapRecordEntry> entries )
		{
			this( new OpenTypeFontObject.TTFUShortValue( 0 ), entries );
		}

		/**
		 * Ctor.
		 * @param format Format
		 * @param entries the entries
		 */
		public CmapRecord( OpenTypeFontObject.TTFUShortValue format, List<CmapRecordEntry> entries )
		{
			super( TAG, format );

			// The list is kept by reference, not copied, so the handlers and the owning table see
			// the same entries.
			mEntries = entries;
		}

		public List<CmapRecordEntry> getEntries()
		{
			return mEntries;
		}

		@Override
		protected int getPaddingSize()
		{
			// The base class allows no padding, so checkSubtableLength then accepts only the exact
			// length.
			return 0;
		}

		/**
		 * Accepts a load length equal to the stored subtable length, or to that length rounded up
		 * to a multiple of 4.
		 * @param length the subtable length field
		 */
		protected void checkSubtableLength( long length ) throws OpenTypeIOException
		{
			// Example: a stored length of 262 gives a padding of 2, so a load length of 262 or 264
			// passes; any other value throws.
			if ( ( length != getLoadLength() ) && ( ( length + getPaddingSize() ) != getLoadLength() ) )
			{
				throw new OpenTypeIOException( "Loading size (" + getLoadLength() + ") is not equal to the subtable length (" + length
						+ ") either with the padding (" + getPaddingSize() + ")!" );
			}
		}
	}

	/**
	 * Interface for the character index queries.
	 */
	protected interface CmapRecordFormat
	{
		/**
		 * Maps a character code to a glyph index; the format 4 implementation returns 0 for codes
		 * it does not map.
		 */
		public int getCharIndex( int code );
	}

	/**
	 * Cmap subtable with 16-bit length and language fields.
	 */
	protected static class CmapRecord2Byte extends CmapRecord
	{
		/**
		 * 16-bit length and language fields follow the format number in formats 0, 2, 4 and 6.
		 */
		private final OpenTypeFontObject.TTFUShortValue mLength = new OpenTypeFontObject.TTFUShortValue();
		private final OpenTypeFontObject.TTFUShortValue mLanguage = new OpenTypeFontObject.TTFUShortValue();

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
					mLength, mLanguage
			} );
		}

		/**
		 * Ctor.
		 * @param format the format
		 * @param other the other
		 */
		public CmapRecord2Byte( int format, CmapRecord other )
		{
			super( format, other );
		}

		@Override
		protected void onLoad( TTFFileReader in ) throws IOException
		{
			super.onLoad( in );

			// Runs after the superclass has read the fields, so mLength holds the stored value
			// when it is compared with the load length.
			checkSubtableLength( mLength.getValue() );
		}

		@Override
		protected int getPaddingSize()
		{
			// Negating the length and masking with 3 gives the bytes needed to reach the next
			// multiple of 4. For example, 262 gives 2 and 264 gives 0.
			return -mLength.getValue() & 3;
		}
	}

	/**
	 * Cmap subtable with 32-bit length and language fields.
	 */
	protected static class CmapRecord4Byte extends CmapRecord
	{
		/**
		 * For formats 8 to 13 a 16-bit reserved field comes before the 32-bit length and language.
		 */
		private final OpenTypeFontObject.TTFUShortValue mReserved = new OpenTypeFontObject.TTFUShortValue();
		private final OpenTypeFontObject.TTFULongValue mLength = new OpenTypeFontObject.TTFULongValue();
		private final OpenTypeFontObject.TTFULongValue mLanguage = new OpenTypeFontObject.TTFULongValue();

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
					mReserved, mLength, mLanguage
			} );
		}

		/**
		 * Ctor.
		 * @param format the format
		 * @param other the other
		 */
		public CmapRecord4Byte( int format, CmapRecord other )
		{
			super( format, other );
		}

		@Override
		protected void onLoad( TTFFileReader in ) throws IOException
		{
			super.onLoad( in );

			checkSubtableLength( mLength.getValue() );
		}

		@Override
		protected int getPaddingSize()
		{
			// The same round-up-to-4 arithmetic is done on a long. The result is 0 to 3, so the
			// int cast loses nothing.
			return (int) ( -mLength.getValue() & 3 );
		}
	}

	protected static class CmapRecordFormat0 extends CmapRecord2Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat0( CmapRecord other )
		{
			super( 0, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	protected static class CmapRecordFormat2 extends CmapRecord2Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat2( CmapRecord other )
		{
			super( 2, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	/**
	 * Segment mapping to delta values (format 4).
	 */
	protected static class CmapRecordFormat4 extends CmapRecord2Byte implements CmapRecordFormat
	{
		/** 2 x segCount */
		private final OpenTypeFontObject.TTFUShortValue mSegCountX2 = new OpenTypeFontObject.TTFUShortValue();

		/** 2 x (2**FLOOR(log2(segCount))) */
		private final OpenTypeFontObject.TTFUShortValue mSearchRange = new OpenTypeFontObject.TTFUShortValue();

		/** log2(searchRange/2) */
		private final OpenTypeFontObject.TTFUShortValue mEntrySelector = new OpenTypeFontObject.TTFUShortValue();

		/** 2 x segCount - searchRange */
		private final OpenTypeFontObject.TTFUShortValue mRangeShift = new OpenTypeFontObject.TTFUShortValue();

		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat4( CmapRecord other )
		{
			super( 4, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			// These four header fields are read through the stream format. The segment arrays
			// after them depend on mSegCountX2, so onLoad reads them by hand.
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
					mSegCountX2, mSearchRange, mEntrySelector, mRangeShift
			} );
		}

		/**
		 * End characterCode for each segment, last=0xFFFF.
		 */
		private OpenTypeFontObject.TTFUShortValue[] mEndCount = new OpenTypeFontObject.TTFUShortValue[]
		{
		};

		/** Set to 0. */
		private final OpenTypeFontObject.TTFUShortValue mReservedPad = new OpenTypeFontObject.TTFUShortValue();

		/** Start characterCode for each segment. */
		private OpenTypeFontObject.TTFUShortValue[] mStartCount = new OpenTypeFontObject.TTFUShortValue[]
		{
		};

		/** Delta for all character codes in segment. */
		private OpenTypeFontObject.TTFShortValue[] mIdDelta = new OpenTypeFontObject.TTFShortValue[]
		{
		};

		/** Offset in bytes to glyph indexArray, or 0. */
		private OpenTypeFontObject.TTFUShortValue[] mIdRangeOffset = new OpenTypeFontObject.TTFUShortValue[]
		{
		};

		/** Glyph index array. */
		private OpenTypeFontObject.TTFUShortValue[] mGlyphIds = new OpenTypeFontObject.TTFUShortValue[]
		{
		};

		@Override
		protected void onLoad( TTFFileReader in ) throws IOException
		{
			// The stored value is twice the segment count. For example, 10 gives 5 segments per
			// array.
			final int segCount = mSegCountX2.getValue() / 2;
			mEndCount = new OpenTypeFontObject.TTFUShortValue[segCount];
			for ( int i = 0; i < segCount; ++i )
			{
				OpenTypeFontObject.TTFUShortValue v = new OpenTypeFontObject.TTFUShortValue();
				v.load( in );
				mEndCount[i] = v;
			}

			// The 16-bit pad sits between the end codes and the start codes, so it must be read in
			// this exact position.
			mReservedPad.load( in );

			mStartCount = new OpenTypeFontObject.TTFUShortValue[segCount];
			for ( int i = 0; i < segCount; ++i )
			{
				OpenTypeFontObject.TTFUShortValue v = new OpenTypeFontObject.TTFUShortValue();
				v.load( in );
				mStartCount[i] = v;
			}

			mIdDelta = new OpenTypeFontObject.TTFShortValue[segCount];
			for ( int i = 0; i < segCount; ++i )
			{
				OpenTypeFontObject.TTFShortValue v = new OpenTypeFontObject.TTFShortValue();
				v.load( in );
				mIdDelta[i] = v;
			}

			mIdRangeOffset = new OpenTypeFontObject.TTFUShortValue[segCount];
			for ( int i = 0; i < segCount; ++i )
			{
				OpenTypeFontObject.TTFUShortValue v = new OpenTypeFontObject.TTFUShortValue();
				v.load( in );
				mIdRangeOffset[i] = v;
			}

			// The glyph array fills whatever remains of the load length after the bytes already
			// counted by doGetSize. For example, a load length of 60 with 52 bytes counted gives 4
			// glyph IDs. A negative result means the segment count claims more bytes than the
			// subtable has.
			final int glyphArraySize = (int) ( ( getLoadLength() - doGetSize() ) / 2 );
			if ( glyphArraySize < 0 )
			{
				throw new OpenTypeIOException( "Loading size (" + getLoadLength() + ") is too small for the segment count (" + segCount + ")!" );
			}
			mGlyphIds = new OpenTypeFontObject.TTFUShortValue[glyphArraySize];
			for ( int i = 0; i < glyphArraySize; ++i )
			{
				OpenTypeFontObject.TTFUShortValue v = new OpenTypeFontObject.TTFUShortValue();
				v.load( in );
				mGlyphIds[i] = v;
			}

			// The arrays have changed, so any cached size is dropped before the superclass checks
			// the length against the load length.
			invalidateSize();

			super.onLoad( in );
		}

		@Override
		protected int doGetSize()
		{
			final int segCount = mSegCountX2.getValue() / 2;
			// Adds the 2-byte pad, four 16-bit values per segment (end, start, delta and range
			// offset) and 2 bytes per glyph ID to the size counted by the superclass.
			return super.doGetSize() + 2 + 8 * segCount + mGlyphIds.length * 2;
		}

		@Override
		protected void onSave( TTFFileWriter out ) throws IOException
		{
			// Writes the arrays in the same order as onLoad reads them, with the pad after the end
			// codes.
			for ( OpenTypeFontObject.TTFUShortValue v : mEndCount )
			{
				v.save( out );
			}
			mReservedPad.save( out );

			for ( OpenTypeFontObject.TTFUShortValue v : mStartCount )
			{
				v.save( out );
			}
			for ( OpenTypeFontObject.TTFShortValue v : mIdDelta )
			{
				v.save( out );
			}
			for ( OpenTypeFontObject.TTFUShortValue v : mIdRangeOffset )
			{
				v.save( out );
			}
			for ( OpenTypeFontObject.TTFUShortValue v : mGlyphIds )
			{
				v.save( out );
			}

			super.onSave( out );
		}

		@Override
		public int getCharIndex( int code )
		{
			// Invalid code?
			if ( ( code < 0 ) || ( code >= 0xFFFF ) )
			{
				throw new IllegalArgumentException( "Invalid character code: 0x" + Integer.toHexString( code ) );
			}

			// Determine the segment
			final int segCount = mSegCountX2.getValue() / 2;
			int idxSegment = 0;
			// Linear scan for the first segment whose end code is at least the code. This relies
			// on the segments being sorted by end code.
			for ( ; ( idxSegment < segCount ) && ( mEndCount[idxSegment].getValue() < code ); ++idxSegment )
			{
			}

			// Not found?
			if ( segCount == idxSegment )
			{
				return 0;
			}

			// Character code too small?
			final int startCount = mStartCount[idxSegment].getValue();
			// The code falls in a gap before the segment's start, so it has no glyph.
			if ( ( startCount ) > code )
			{
				return 0;
			}

			final int idRangeOffset = mIdRangeOffset[idxSegment].getValue();
			if ( 0 == idRangeOffset )
			{
				// Direct mapping, modulo 65536. For example, code 0x41 (65) with a delta of -29
				// gives 36; with a delta of -100 it gives -35 & 0xFFFF = 65501.
				return ( code + mIdDelta[idxSegment].getValue() ) & 0xFFFF;
			}

			// The range offset is a byte distance from this segment's slot in mIdRangeOffset. The
			// glyph array begins segCount slots after the start of that array, so slot i shifts by
			// i - segCount. For example, with 4 segments, segment 1, an offset of 8 and a code 2
			// above the start, the index is 4 + 2 + 1 - 4 = 3.
			final int glyphArrayIdx = ( idRangeOffset / 2 ) + ( code - startCount ) + idxSegment - segCount;
			if ( ( glyphArrayIdx < 0 ) || ( glyphArrayIdx >= mGlyphIds.length ) )
			{
				// An index outside the glyph array that was read is treated as unmapped rather
				// than read out of range.
				return 0;
			}
			final int idxGlyphArray = mGlyphIds[glyphArrayIdx].getValue();
			// A 0 in the glyph array marks a missing glyph, and the delta is not applied to it.
			if ( 0 == idxGlyphArray )
			{
				return 0;
			}

			// For array lookups the delta is also added modulo 65536.
			return ( idxGlyphArray + mIdDelta[idxSegment].getValue() ) & 0xFFFF;
		};
	}

	protected static class CmapRecordFormat6 extends CmapRecord2Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat6( CmapRecord other )
		{
			super( 6, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	protected static class CmapRecordFormat8 extends CmapRecord4Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat8( CmapRecord other )
		{
			super( 8, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	protected static class CmapRecordFormat10 extends CmapRecord4Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat10( CmapRecord other )
		{
			super( 10, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	protected static class CmapRecordFormat12 extends CmapRecord4Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat12( CmapRecord other )
		{
			super( 12, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	protected static class CmapRecordFormat13 extends CmapRecord4Byte implements CmapRecordFormat
	{
		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat13( CmapRecord other )
		{
			super( 13, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
			} );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	protected static class CmapRecordFormat14 extends CmapRecord implements CmapRecordFormat
	{
		/**
		 * Format 14 reads only these two 32-bit fields after the format number.
		 */
		private final OpenTypeFontObject.TTFULongValue mLength = new OpenTypeFontObject.TTFULongValue();
		private final OpenTypeFontObject.TTFULongValue mNumVarSelectorRecords = new OpenTypeFontObject.TTFULongValue();

		/**
		 * Ctor.
		 * @param other the other
		 */
		public CmapRecordFormat14( CmapRecord other )
		{
			super( 14, other );
		}

		@Override
		protected LoadableObject[] doGetStreamFormat()
		{
			// Format 14 has a 32-bit length followed by the selector record count, with no
			// reserved or language field.
			return joinObjectArrays( super.doGetStreamFormat(), new LoadableObject[]
			{
					mLength, mNumVarSelectorRecords
			} );
		}

		@Override
		protected void onLoad( TTFFileReader in ) throws IOException
		{
			super.onLoad( in );

			// The same exact-or-padded length check used by the other formats, based on the 32-bit
			// length.
			checkSubtableLength( mLength.getValue() );
		}

		@Override
		protected int getPaddingSize()
		{
			return (int) ( -mLength.getValue() & 3 );
		}

		@Override
		public int getCharIndex( int code )
		{
			throw new RuntimeException( "Not yet implemented." );
		};
	}

	/** The cmap records. */
	private ArrayList<CmapRecord> mCmapRecords = new ArrayList<CmapRecord>();
	/**
	 * Counts encoding records whose offset repeats one seen earlier. Added to the number of
	 * distinct subtables, it gives the total number of records for getEntryTableSize.
	 */
	private int mSharedEntries = 0;

	/**
	 * Used only to ask for the serialized size of one encoding record.
	 */
	private static final CmapRecordEntry EMPTY_ENTRY = new CmapRecordEntry();

	@Override
	protected LoadableObject doLoad( TTFFileReader in ) throws IOException
	{
		// Subtable offsets are relative to the start of the table, so the position is recorded
		// before anything is read.
		final int startOffset = in.getPosition();

		// The table must load into this instance; the fields filled by the superclass, including
		// mNumTables, are read into this object.
		if ( super.doLoad( in ) != this )
		{
			throw new OpenTypeIOException( "Internal error - loaded another object than CMAP table!" );
		}

		// Clears every cache and counter derived from a previous load before the new records are
		// read.
		mCmapRecords.clear();
		mSharedEntries = 0;
		mEntryTableSize = null;
		mUnicodeCmap = null;

		// Load the entries of the table lookup description
		TreeMap<Long, ArrayList<CmapRecordEntry>> entries = new TreeMap<Long, ArrayList<CmapRecordEntry>>();
		for ( int idxEntry = 0; idxEntry < mNumTables.getValue(); ++idxEntry )
		{
			CmapRecordEntry entry = new CmapRecordEntry();
			entry.load( in );

			long offset = entry.getOffset();
			ArrayList<CmapRecordEntry> listEntries = entries.get( offset );
			if ( null == listEntries )
			{
				listEntries = new ArrayList<CmapRecordEntry>( 5 );
				entries.put( offset, listEntries );
			}
			else
			{
				// A second record at the same offset adds no subtable, only one more record to
				// write back.
				++mSharedEntries;
			}
			listEntries.add( entry );
		}

		// Load the metadata records that cumulate the entries
		CmapRecord lastRecord = null;
		long lastOffset = 0;
		for ( ArrayList<CmapRecordEntry> listEntries : entries.values() )
		{
			CmapRecord record = null;
			for ( CmapRecordEntry entry : listEntries )
			{
				// Finish the last record
				if ( null == record )
				{
					long offset = entry.getOffset();
					if ( null != lastRecord )
					{
						// A subtable is loaded only once the next offset is known. For example,
						// offsets 12 and 20 give the first subtable a load length of 8.
						lastRecord.setLoadLength( offset - lastOffset );
						// The object that load returns is stored, not lastRecord itself.
						// getCharIndex later casts these objects to CmapRecordFormat.
						CmapRecord loaded = (CmapRecord) lastRecord.load( in );
						mCmapRecords.add( loaded );
						lastRecord = null;
					}

					// First record of the entry list
					record = new CmapRecord( listEntries );
					lastOffset = offset;

					// Start the new record
					in.seek( (int) ( startOffset + offset ) );
				}
			}

			// The last record to be finished, when we leave the loop
			lastRecord = record;
		}

		if ( null != lastRecord )
		{
			// The last subtable runs to the end of the table. For example, a table load length of
			// 100 and an offset of 20 give 80.
			lastRecord.setLoadLength( getLoadLength() - lastOffset );
			mCmapRecords.add( (CmapRecord) lastRecord.load( in ) );
		}

		// Record count and contents have changed, so the cached size must be recomputed.
		invalidateSize();

		return this;
	}

	private Integer mEntryTableSize = null;

	private int getEntryTableSize()
	{
		if ( null == mEntryTableSize )
		{
			// Header plus one encoding record per entry. For example, 3 entries of which 2 share
			// an offset give 2 records plus 1 shared, so 3 entry slots. The value is cached until
			// doLoad resets it.
			mEntryTableSize = super.doGetSize() + EMPTY_ENTRY.getSize() * ( mCmapRecords.size() + mSharedEntries );
		}
		return mEntryTableSize;
	}

	@Override
	protected void doSave( TTFFileWriter out ) throws IOException
	{
		super.doSave( out );

		// Update the offsets in the table records
		TreeMap<CmapRecordBase, CmapRecordEntry> entries = new TreeMap<CmapRecordBase, CmapRecordEntry>();

		// The first subtable starts right after the header and all encoding records; each later
		// one starts where the previous one ends.
		int entryOffset = getEntryTableSize();
		for ( CmapRecord record : mCmapRecords )
		{
			final int recordSize = record.getSize();

			for ( CmapRecordEntry entry : record.getEntries() )
			{
				// Every entry of one record gets the same offset, which keeps shared subtables
				// shared in the written file.
				entry.setOffset( entryOffset );

				// The TreeMap keyed by platform and encoding makes the records come out sorted by
				// platform ID, then encoding ID.
				entries.put( entry, entry );
			}

			entryOffset += recordSize;
		}

		for ( CmapRecordEntry entry : entries.values() )
		{
			// All offsets are assigned before any record is written, so the records can be written
			// before the subtables they point to.
			entry.save( out );
		}

		for ( CmapRecord record : mCmapRecords )
		{
			record.save( out );
		}
	}

	@Override
	protected final int doGetSize()
	{
		// Total size is the entry table plus every subtable; it matches the offsets that doSave
		// assigns.
		int size = getEntryTableSize();
		for ( CmapRecord record : mCmapRecords )
		{
			size += record.getSize();
		}
		return size;
	}

	/**
	 * The subtable chosen for lookups; it is found once and then reused until the next load.
	 */
	private CmapRecordFormat mUnicodeCmap = null;

	/**
	 * Get the character index for a character code.
	 * @param code Character code
	 * @return Corresponding index
	 */
	public int getCharIndex( int code ) throws IOException
	{
		if ( null == mUnicodeCmap )
		{
			loop1: for ( CmapRecord record : mCmapRecords )
			{
				for ( CmapRecordEntry entry : record.getEntries() )
				{
					// Only Microsoft platform records are considered; all others are skipped.
					if ( OpenTypeEncodingTable.PlatformID.MICROSOFT == entry.getPlatformID() )
					{
						// Use the symbol table, if available
						if ( OpenTypeEncodingTable.PlatformID.PlatformID_Microsoft.SYMBOL == entry.getEncodingID() )
						{
							// A Symbol match is remembered, but the scan goes on through this
							// record's entries in case a Unicode BMP entry follows.
							mUnicodeCmap = (CmapRecordFormat) record;
						}

						if ( OpenTypeEncodingTable.PlatformID.PlatformID_Microsoft.UNICODE_BMP == entry.getEncodingID() )
						{
							mUnicodeCmap = (CmapRecordFormat) record;
							// A Unicode BMP match ends the whole search at once.
							break loop1;
						}
					}
				}

				// Stop at the first record with a usable map
				if ( null != mUnicodeCmap )
				{
					// Any match in an earlier record wins. A Symbol subtable listed before a
					// Unicode BMP one is therefore the one used.
					break;
				}
			}

			if ( null == mUnicodeCmap )
			{
				// With no Microsoft Symbol or Unicode BMP subtable, every call throws, because
				// nothing is cached.
				throw new OpenTypeIOException( "The required 'cmap' table \"" + OpenTypeEncodingTable.PlatformID.MICROSOFT.getPlatformName() + "\":\""
						+ OpenTypeEncodingTable.PlatformID.PlatformID_Microsoft.UNICODE_BMP.getEncodingName() + "\" was not found!" );
			}
		}
		// The code check and the 0-for-unmapped result come from the chosen subtable's format.
		return mUnicodeCmap.getCharIndex( code );
	}
}
