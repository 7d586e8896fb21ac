/*
 * Holds one parsed AFP record: the class, type and category bytes, the flags byte, two reserved
 * bytes and the optional payload. AFPReader builds instances from a byte stream, and AFPWriter
 * serialises them back with a length of payload size plus 8. AFPFilter keeps or drops each record
 * by its category ID. The name lookups, flag tests and toString turn a record into a readable
 * debug line.
 */
package de.dorrevia.mtext.fop.afp;

/**
 * AFP data stream record.
 */
public class AFPRecord
{
	/**
	 * Caps how many bytes dataToString prints for each array, so a 300-byte payload shows its
	 * first 255 bytes followed by " ... ".
	 */
	private final static int DATA_DISPLAY_LIMIT = 255;

	/**
	 * AFPReader expects this byte before every record, and in adaptive mode skips input until it
	 * finds it; AFPWriter writes it first.
	 */
	public final static int PREAMBLE = 0x5A;

	/**
	 * Bit masks tested against mFlags by getFlag; each covers a single bit of the flags byte.
	 */
	private final static int FLAG_MASK_EXTENSION = 0x80;
	private final static int FLAG_MASK_SEGMENTATION = 0x20;
	private final static int FLAG_MASK_PADDING = 0x08;

	public final static int CLASS_ID_AFP = 0xD3;

	public final static int TYPE_ID_INDEX = 0x8C;
	public final static int TYPE_ID_ATTRIBUTE = 0xA0;
	public final static int TYPE_ID_COPY_COUNT = 0xA2;
	public final static int TYPE_ID_DESCRIPTOR = 0xA6;
	public final static int TYPE_ID_CONTROL = 0xA7;
	public final static int TYPE_ID_BEGIN = 0xA8;
	public final static int TYPE_ID_END = 0xA9;
	public final static int TYPE_ID_MAP = 0xAB;
	public final static int TYPE_ID_POSITION = 0xAC;
	public final static int TYPE_ID_PROCESS = 0xAD;
	public final static int TYPE_ID_ORIENTATION = 0xAE;
	public final static int TYPE_ID_INCLUDE = 0xAF;
	public final static int TYPE_ID_TABLE = 0xB0;
	public final static int TYPE_ID_MIGRATION = 0xB1;
	public final static int TYPE_ID_VARIABLE = 0xB2;
	public final static int TYPE_ID_LINK = 0xB4;
	public final static int TYPE_ID_DATA = 0xEE;

	/**
	 * Compared only with mCategoryID, so a value may repeat one in the type table without
	 * clashing; AFPFilter drops records whose category equals CATEGORY_ID_NO_OPERATION.
	 */
	public final static int CATEGORY_ID_PAGE_SEGMENT = 0x5F;
	public final static int CATEGORY_ID_OBJECT_AREA = 0x6B;
	public final static int CATEGORY_ID_COLOR_ATTR_TABLE = 0x77;
	public final static int CATEGORY_ID_IM_IMAGE = 0x7B;
	public final static int CATEGORY_ID_CODEPAGE = 0x87;
	public final static int CATEGORY_ID_MEDIUM = 0x88;
	public final static int CATEGORY_ID_FONT = 0x89;
	public final static int CATEGORY_ID_CODED_FONT = 0x8A;
	public final static int CATEGORY_ID_PROCESS_ELEMENT = 0x90;
	public final static int CATEGORY_ID_OBJECT_CONTAINER = 0x92;
	public final static int CATEGORY_ID_PRESENTATION_TEXT = 0x9B;
	public final static int CATEGORY_ID_INDEX = 0xA7;
	public final static int CATEGORY_ID_DOCUMENT = 0xA8;
	public final static int CATEGORY_ID_PAGE_GROUP = 0xAD;
	public final static int CATEGORY_ID_PAGE = 0xAF;
	public final static int CATEGORY_ID_GRAPHICS = 0xBB;
	public final static int CATEGORY_ID_DATA_RESOURCE = 0xC3;
	public final static int CATEGORY_ID_DOCUMENT_ENV_GROUP = 0xC4;
	public final static int CATEGORY_ID_RESOURCE_GROUP = 0xC6;
	public final static int CATEGORY_ID_OBJECT_ENV_GROUP = 0xC7;
	public final static int CATEGORY_ID_ACTIVE_ENV_GROUP = 0xC9;
	public final static int CATEGORY_ID_MEDIUM_MAP = 0xCC;
	public final static int CATEGORY_ID_FORM_MAP = 0xCD;
	public final static int CATEGORY_ID_NAME_RESOURCE = 0xCE;
	public final static int CATEGORY_ID_PAGE_OVERLAY = 0xD8;
	public final static int CATEGORY_ID_RESOURCE_ENV_GROUP = 0xD9;
	public final static int CATEGORY_ID_OVERLAY = 0xDF;
	public final static int CATEGORY_ID_DATA_SUPPRESSION = 0xEA;
	public final static int CATEGORY_ID_BAR_CODE_SYNTAX = 0xEB;
	public final static int CATEGORY_ID_NO_OPERATION = 0xEE;
	public final static int CATEGORY_ID_IMAGE = 0xFB;

	private int mClassID = 0;
	private int mTypeID = 0;
	private int mCategoryID = 0;
	private int mFlags = 0;
	/**
	 * AFPWriter writes this array unchanged after the flags, while its length field counts 8
	 * header bytes, so the array must hold exactly two bytes for the written length to match the
	 * bytes that follow.
	 */
	private byte[] mReserved = null;
	/**
	 * Null when the record has no payload: AFPReader leaves it null for a length of 8 or less, and
	 * AFPWriter treats null as zero bytes.
	 */
	private byte[] mData = null;

	/**
	 * Initialize AFP record.
	 */
	public AFPRecord(int classID, int typeID, int categoryID, int flags, byte[] reserved, byte[] data)
	{
		// The arrays are stored by reference, so later changes by the caller show through in this
		// record and in what AFPWriter writes.
		mClassID = classID;
		mTypeID = typeID;
		mCategoryID = categoryID;
		mFlags = flags;
		mReserved = reserved;
		mData = data;
	}

	/**
	 * Initialize AFP record.
	 */
	public AFPRecord(int classID, int typeID, int categoryID, int flags, byte[] data)
	{
		// Supplies the two zeroed reserved bytes, which keeps the writer's fixed 8-byte header
		// count correct.
		this(classID, typeID, categoryID, flags, new byte[] { 0x00, 0x00 }, data);
	}

	/**
	 * Get class ID.
	 */
	public int getClassID()
	{
		return mClassID;
	}

	/**
	 * Get type ID.
	 */
	public int getTypeID()
	{
		return mTypeID;
	}

	/**
	 * Get category ID.
	 */
	public int getCategoryID()
	{
		return mCategoryID;
	}

	/**
	 * Get flags.
	 */
	public int getFlags()
	{
		return mFlags;
	}

	/**
	 * Get reserved area.
	 */
	public byte[] getReserved()
	{
		return mReserved;
	}

	/**
	 * Get data.
	 */
	public byte[] getData()
	{
		return mData;
	}

	/**
	 * Check for type ID and category ID.
	 *
	 * @param typeID Type ID
	 * @param categoryID Category ID
	 * @return TRUE if the record is of this type.
	 */
	public boolean isType(int typeID, int categoryID)
	{
		// Ignores the class ID; the three-argument overload also checks it.
		return ((mTypeID == typeID) && (mCategoryID == categoryID));
	}

	/**
	 * Check for class ID, type ID and category ID.
	 *
	 * @param classID Class ID
	 * @param typeID Type ID
	 * @param categoryID Category ID
	 * @return TRUE if the record is of this type.
	 */
	public boolean isType(int classID, int typeID, int categoryID)
	{
		return ((mClassID == classID) && (mTypeID == typeID) && (mCategoryID == categoryID));
	}

	/**
	 * Check of record is extended.
	 *
	 * @return TRUE if the 'is extended' flag is set.
	 */
	public boolean isExtended()
	{
		return getFlag(FLAG_MASK_EXTENSION);
	}

	/**
	 * Check of record is segmented.
	 *
	 * @return TRUE if the 'is segmented' flag is set.
	 */
	public boolean isSegmented()
	{
		return getFlag(FLAG_MASK_SEGMENTATION);
	}

	/**
	 * Check of record is padded.
	 *
	 * @return TRUE if the 'is padded' flag is set.
	 */
	public boolean isPadded()
	{
		return getFlag(FLAG_MASK_PADDING);
	}

	/**
	 * Read flag.
	 *
	 * @param mask Mask
	 * @return TRUE if the value of the flag is set.
	 */
	protected boolean getFlag(int mask)
	{
		// The result is either 0 or the mask itself, so "> 0" means the bit is set; for example,
		// flags 0xA0 report extended and segmented but not padded.
		return (mFlags & mask) > 0;
	}

	/**
	 * Get class name (string representation)
	 */
	public String getClassName()
	{
		// Only CLASS_ID_AFP has a name; any other class prints as "unknown".
		switch (mClassID)
		{
			case CLASS_ID_AFP:
				return "AFP";

			default:
				return "unknown";
		}
	}

	/**
	 * Get type name (string representation)
	 */
	public String getTypeName()
	{
		// Feeds toString; an ID without a constant here yields "unknown" rather than failing.
		switch (mTypeID)
		{
			case TYPE_ID_INDEX:
				return "index";

			case TYPE_ID_ATTRIBUTE:
				return "attribute";

			case TYPE_ID_COPY_COUNT:
				return "copy count";

			case TYPE_ID_DESCRIPTOR:
				return "descriptor";

			case TYPE_ID_CONTROL:
				return "control";

			case TYPE_ID_BEGIN:
				return "begin";

			case TYPE_ID_END:
				return "end";

			case TYPE_ID_MAP:
				return "map";

			case TYPE_ID_POSITION:
				return "position";

			case TYPE_ID_PROCESS:
				return "process";

			case TYPE_ID_ORIENTATION:
				return "orientation";

			case TYPE_ID_INCLUDE:
				return "include";

			case TYPE_ID_TABLE:
				return "table";

			case TYPE_ID_MIGRATION:
				return "migration";

			case TYPE_ID_VARIABLE:
				return "variable";

			case TYPE_ID_LINK:
				return "link";

			case TYPE_ID_DATA:
				return "data";

			default:
				return "unknown";
		}
	}

	/**
	 * Get category name (string representation)
	 */
	public String getCategoryName()
	{
		switch (mCategoryID)
		{
			case CATEGORY_ID_PAGE_SEGMENT:
				return "page segment";

			case CATEGORY_ID_OBJECT_AREA:
				return "object";

			case CATEGORY_ID_COLOR_ATTR_TABLE:
				return "color table";

			case CATEGORY_ID_IM_IMAGE:
				return "IM image";

			case CATEGORY_ID_CODEPAGE:
				return "codepage";

			case CATEGORY_ID_MEDIUM:
				return "medium";

			case CATEGORY_ID_FONT:
				return "font";

			case CATEGORY_ID_CODED_FONT:
				// Shares the label "font" with CATEGORY_ID_FONT, so toString cannot tell the two
				// categories apart.
				return "font";

			case CATEGORY_ID_PROCESS_ELEMENT:
				return "process";

			case CATEGORY_ID_OBJECT_CONTAINER:
				return "container";

			case CATEGORY_ID_PRESENTATION_TEXT:
				return "text";

			case CATEGORY_ID_INDEX:
				return "index";

			case CATEGORY_ID_DOCUMENT:
				return "document";

			case CATEGORY_ID_PAGE_GROUP:
				return "page group";

			case CATEGORY_ID_PAGE:
				return "page";

			case CATEGORY_ID_GRAPHICS:
				return "graphics";

			case CATEGORY_ID_DATA_RESOURCE:
				return "data resource";

			case CATEGORY_ID_DOCUMENT_ENV_GROUP:
				return "document env.";

			case CATEGORY_ID_RESOURCE_GROUP:
				return "resource group";

			case CATEGORY_ID_OBJECT_ENV_GROUP:
				return "object env.";

			case CATEGORY_ID_ACTIVE_ENV_GROUP:
				return "active env.";

			case CATEGORY_ID_MEDIUM_MAP:
				return "medium map";

			case CATEGORY_ID_FORM_MAP:
				return "form map";

			case CATEGORY_ID_NAME_RESOURCE:
				return "name resource";

			case CATEGORY_ID_PAGE_OVERLAY:
				return "page overlay";

			case CATEGORY_ID_RESOURCE_ENV_GROUP:
				return "resource env.";

			case CATEGORY_ID_OVERLAY:
				return "overlay";

			case CATEGORY_ID_DATA_SUPPRESSION:
				return "suppression";

			case CATEGORY_ID_BAR_CODE_SYNTAX:
				return "bar code";

			case CATEGORY_ID_NO_OPERATION:
				return "no operation";

			case CATEGORY_ID_IMAGE:
				return "image";

			default:
				return "unknown";
		}
	}

	/**
	 * Post data byte array to string buffer.
	 */
	protected void dataToString(byte[] data, StringBuffer buffer)
	{
		int Index = 0;
		int Length = 0;

		// A null array prints as "[none]", for example the payload of a record read with a length
		// of 8.
		if (data == null)
		{
			buffer.append("[none]");
		}
		else
		{
			buffer.append("[");
			// Limits output to DATA_DISPLAY_LIMIT bytes; shorter arrays print in full.
			Length = Math.min(DATA_DISPLAY_LIMIT, data.length);
			for (Index = 0; Index < Length; Index ++)
			{
				if (Index > 0)
				{
					buffer.append(", ");
				}
				// Java bytes are signed, so the high nibble is masked to 0x0F after shifting to
				// drop the sign-extension bits; byte 0x5A prints as "5" then "A", giving "5A".
				buffer.append(Integer.toHexString((data[Index] >>> 4) & 0x0F).toUpperCase());
				buffer.append(Integer.toHexString(data[Index] & 0x0F).toUpperCase());
			}
			// Marks a truncated array, so a reader of the output knows bytes were left out.
			if (Length < data.length)
			{
				buffer.append(" ... ");
			}
			buffer.append("]");
		}
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Builds "<type - category>[flags][reserved][data]"; for example, a begin/document record
		// with flags 0x80 and no payload gives "<begin - document>[E..][00, 00][none]".
		StringBuffer Buffer = new StringBuffer();

		Buffer.append("<");
		Buffer.append(getTypeName());
		Buffer.append(" - ");
		Buffer.append(getCategoryName());
		Buffer.append(">[");
		// Flag letters appear in the order E, P, S, which differs from the order of the mask bits;
		// a dot stands for a cleared flag.
		Buffer.append(isExtended() ? "E" : ".");
		Buffer.append(isPadded() ? "P" : ".");
		Buffer.append(isSegmented() ? "S" : ".");
		Buffer.append("]");
		dataToString(getReserved(), Buffer);
		dataToString(getData(), Buffer);

		return Buffer.toString();
	}
}
