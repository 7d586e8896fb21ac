/*
 * Raster-format character definition whose 14-byte descriptor adds 12 bytes after the class byte:
 * orientation, a reserved byte, left and top offsets, width, height and delta X. These are read
 * big-endian by loadHeaderExtraData and written in the same order by saveHeaderExtraData.
 * checkHeader rejects bad orientation and empty sizes before data is read. Fluent setters build a
 * definition, and equals and hashCode cover the class, format, header fields and data bytes so
 * intern can share identical glyphs.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.PCLIOException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class PCLCharacterDefinitionBitmapped extends PCLCharacterDefinition 
{
	/**
	 * Keys are held weakly. The value is a WeakReference to the same object, because a strong
	 * value would keep its own key alive. All access is synchronized on the map.
	 */
	private static final Map<PCLCharacterDefinitionBitmapped, WeakReference<PCLCharacterDefinitionBitmapped>> INTERN_POOL = new WeakHashMap<>();
	private int mOrientationValue;
	/**
	 * Read as a signed byte and written back unchanged.
	 */
	private int mReserved1;
	private int mLeftOffset;
	private int mTopOffset;
	private int mCharacterWidth;
	private int mCharacterHeight;
	private int mDeltaX;
	protected PCLCharacterDefinitionBitmapped()
	{
		super(CLASS_BITMAP, PCL_CHARACTER_FORMAT_RASTER);
	}
	protected PCLCharacterDefinitionBitmapped(PCLCommand parent)
	{
		super(CLASS_BITMAP, PCL_CHARACTER_FORMAT_RASTER, parent);
	}
	/**
	 * Only the class byte changes, between 1 and 2; the format stays raster.
	 */
	public PCLCharacterDefinitionBitmapped setCompressed(boolean compressed)
	{
		setFontClass(compressed?CLASS_COMPRESSED_BITMAP:CLASS_BITMAP);
		return this;
	}
	public int getOrientation()
	{
		return mOrientationValue;
	}
	public PCLCharacterDefinitionBitmapped setOrientation(int value)
	{
		mOrientationValue = value;
		return this;
	}
	public int getLeftOffset()
	{
		return mLeftOffset;
	}
	public PCLCharacterDefinitionBitmapped setLeftOffset(int value)
	{
		mLeftOffset = value;
		return this;
	}
	public int getTopOffset()
	{
		return mTopOffset;
	}
	public PCLCharacterDefinitionBitmapped setTopOffset(int value)
	{
		mTopOffset = value;
		return this;
	}
	public int getCharacterWidth()
	{
		return mCharacterWidth;
	}
	public PCLCharacterDefinitionBitmapped setCharacterWidth(int value)
	{
		mCharacterWidth = value;
		return this;
	}
	public int getCharacterHeight()
	{
		return mCharacterHeight;
	}
	public PCLCharacterDefinitionBitmapped setCharacterHeight(int value)
	{
		mCharacterHeight = value;
		return this;
	}
	public int getDeltaX()
	{
		return mDeltaX;
	}
	public PCLCharacterDefinitionBitmapped setDeltaX(int value)
	{
		mDeltaX = value;
		return this;
	}
	@Override
	protected int getDescriptorSize()
	{
		// 2 + 12 = 14 bytes.
		return super.getDescriptorSize() + 12;
	}
	@Override
	protected int loadHeaderExtraData(DataInputStream in, int sizeLeft) throws IOException
	{
		// The reads total 1 + 1 + 2 + 2 + 2 + 2 + 2 = 12 bytes, matching the returned count.
		// Offsets and delta X are signed shorts, while width and height are unsigned.
		mOrientationValue = in.readUnsignedByte();
		mReserved1 = in.readByte();
		mLeftOffset = in.readShort();
		mTopOffset = in.readShort();
		mCharacterWidth = in.readUnsignedShort();
		mCharacterHeight = in.readUnsignedShort();
		mDeltaX = in.readShort();
		return 12;
	}
	@Override
	protected void saveHeaderExtraData(DataOutputStream out) throws IOException
	{
		// writeShort keeps only the low 16 bits of each value.
		out.writeByte(mOrientationValue);
		out.writeByte(mReserved1);
		out.writeShort(mLeftOffset);
		out.writeShort(mTopOffset);
		out.writeShort(mCharacterWidth);
		out.writeShort(mCharacterHeight);
		out.writeShort(mDeltaX);
	}
	@Override
	protected void checkHeader(InputStream in) throws IOException
	{
		// Orientation must be 0 to 3, and width and height must be at least 1.
		if(!(mOrientationValue >= 0 && mOrientationValue <= 3))
			throw new PCLIOException("Invalid Character Definition orientation: '" + mOrientationValue + "'!", in);
		if(mCharacterWidth < 1)
			throw new PCLIOException("Invalid Character Definition character width: '" + mCharacterWidth + "'!", in);
		if(mCharacterHeight < 1)
			throw new PCLIOException("Invalid Character Definition character height: '" + mCharacterHeight + "'!", in);
	}
	public PCLCharacterDefinitionBitmapped setCharacterData(byte[] charImgData)
	{
		// The array is stored as given. Changing its contents later changes equals and hashCode.
		mCharacterData = charImgData;
		return this;
	}
	/**
	 * Returns an equal live instance if one is pooled, otherwise registers this one. An interned
	 * object is shared, so setters called after interning affect every holder and change its hash,
	 * which stops it from being found in the pool.
	 */
	public PCLCharacterDefinitionBitmapped intern()
	{
		synchronized (INTERN_POOL)
		{
			PCLCharacterDefinitionBitmapped internedValue;
			WeakReference<PCLCharacterDefinitionBitmapped> internedRef = INTERN_POOL.get(this);
			// The reference may already be cleared by garbage collection. In that case this object
			// replaces the entry.
			if(internedRef != null && (internedValue = internedRef.get()) != null)
			{
				return internedValue;
			}
			else
			{
				INTERN_POOL.put(this, new WeakReference<>(this));
				return this;
			}
		}
	}
	/**
	 * Uses the same fields as equals. The format is hashed by identity because CharacterFormat
	 * does not override hashCode.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mClass;
		result = prime * result + Objects.hashCode(mCharacterFormat);
		result = prime * result + mCharacterHeight;
		result = prime * result + mCharacterWidth;
		result = prime * result + mDeltaX;
		result = prime * result + mLeftOffset;
		result = prime * result + mOrientationValue;
		result = prime * result + mReserved1;
		result = prime * result + mTopOffset;
		result = prime * result + Arrays.hashCode(mCharacterData);
		return result;
	}
	@Override
	public boolean equals(Object obj) 
	{
		if(this == obj)
		{
			return true;
		}
		// Compares exact classes, so an instance of a subclass never equals a plain bitmapped
		// definition.
		if(obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		PCLCharacterDefinitionBitmapped other = (PCLCharacterDefinitionBitmapped) obj;
		return mClass == other.mClass
				&& Objects.equals(mCharacterFormat, other.mCharacterFormat) 
				&& mCharacterHeight == other.mCharacterHeight
				&& mCharacterWidth == other.mCharacterWidth
				&& mDeltaX == other.mDeltaX
				&& mLeftOffset == other.mLeftOffset
				&& mOrientationValue == other.mOrientationValue
				&& mReserved1 == other.mReserved1
				&& mTopOffset == other.mTopOffset
				&& Arrays.equals(mCharacterData, other.mCharacterData);
	}
}
