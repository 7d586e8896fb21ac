package de.dorrevia.mtext.editor.model;

import java.io.UnsupportedEncodingException;

/**
 * Growable byte array that can also be read as text in its encoding. The character views decode
 * the whole buffer and cache the result until the next append.
 */
public class ByteBuffer implements CharSequence
{
	private byte[] mValue;
	private int mSize;
	private String mStringValue;
	/**
	 * Starts true so that the first toString decodes, even for an empty buffer.
	 */
	private boolean mValueChanged = true;
	private final String mEncoding;

	
	public ByteBuffer()
	{
		this(16);
	} // ByteBuffer

	
	public ByteBuffer(int initialSize)
	{
		this(initialSize, "UTF-8");
	} // ByteBuffer

	
	public ByteBuffer(String encoding)
	{
		this(16, encoding);
	} // ByteBuffer

	
	public ByteBuffer(int initialSize, String encoding)
	{
		super();
		
		mValue = new byte[initialSize];
		mEncoding = encoding;
	} // ByteBuffer

	
	public ByteBuffer(byte[] data)
	{
		this(data, "UTF-8");
	} // ByteBuffer

	
	public ByteBuffer(byte[] data, String encoding)
	{
		super();
		
		mValue = new byte[data.length];
		mEncoding = encoding;

		append(data);
	} // ByteBuffer

	
	/**
	 * @see java.lang.StringBuffer#length()
	 */
	public synchronized int length()
	{
		// Counts decoded characters, not bytes. For example, "ä" in UTF-8 gives getSize 2 but
		// length 1.
		return toString().length();
	} // length

	
	private void expandCapacity(int minimumCapacity)
	{
    	// Capacity 16 grows to 34. If the doubling overflows to a negative value, it is capped at
    	// Integer.MAX_VALUE.
    	int newCapacity = (mValue.length + 1) * 2;
    	
		if (newCapacity < 0)
		{
			newCapacity = Integer.MAX_VALUE;
		} // if
    	else if (minimumCapacity > newCapacity)
    	{
    		newCapacity = minimumCapacity;
    	} // else if

    	byte[] newValue = new byte[newCapacity];
    	// Only the used bytes are copied, and the rest of the new array stays zero.
    	System.arraycopy(mValue, 0, newValue, 0, mSize);
    	mValue = newValue;
	} // expandCapacity

	
	/**
	 * @see java.lang.StringBuffer#charAt(int)
	 */
	public synchronized byte byteAt(int index)
	{
		if ((index < 0) || (index >= mSize))
		{
			throw new StringIndexOutOfBoundsException(index);
		} // if

		return mValue[index];
	} // byteAt

	
	/**
	 * Returns a copy of the bytes held by this buffer.
	 * Changes to the returned byte array are <b>not</b> reflected in this buffer.
	 * 
	 * @return byte[]
	 */
	public synchronized byte[] getBytes()
	{
		int size = mSize;
		byte[] result = new byte[size];
		System.arraycopy(mValue, 0, result, 0, size);
		return result;
	} // getBytes
	
	
	public int getSize()
	{
		return mSize;
	} // getSize

	
	/**
	 * @see java.lang.StringBuffer#append(char)
	 */
	public synchronized ByteBuffer append(byte value)
	{
		int newlen = mSize + 1;
		
		if (newlen > mValue.length)
		{
			expandCapacity(newlen);
		} // if

		mValue[mSize] = value;
		mSize = newlen;
		mValueChanged = true;
		
		return this;
	} // append

	
	public synchronized ByteBuffer append(byte[] value)
	{
		int newlen = mSize + value.length;
		
		if (newlen > mValue.length)
		{
			expandCapacity(newlen);
		} // if

		for (int i = 0; i < value.length; i++)
		{
			mValue[mSize] = value[i];
			mSize++;
		} // for
		
		mValueChanged = true;
		
		return this;
	} // append

	
	/**
	 * @see java.lang.StringBuffer#append(StringBuffer)
	 */
	public synchronized ByteBuffer append(ByteBuffer value)
	{
		// With the same encoding the bytes are copied as they are. Otherwise the other buffer is
		// decoded and re-encoded in this buffer's encoding.
		if (value.mEncoding.equals(this.mEncoding))
		{
			// The size is read once, because value may be this buffer.
			for (int i = 0, n = value.mSize; i < n; i++)
			{
				append(value.byteAt(i));
			} // for
		} // if
		else
		{
			append(value.toString());
		} // else
		
		mValueChanged = true;
		
		return this;
	} // append


	public synchronized ByteBuffer append(String value)
	{
		try
		{
			// A null or empty string leaves the buffer unchanged.
			if (null != value && value.length() > 0)
			{
				append(value.getBytes(mEncoding));
			} // if
			
			return this;
		} // try
		catch (UnsupportedEncodingException ex)
		{
			// An unsupported encoding only shows up here, on the first non-empty string append.
			throw new IllegalArgumentException(mEncoding + " not supported", ex);
		} // catch
	} // append

	
	/**
	 * @see java.lang.String#substring(int)
	 */
	public String substring(int from)
	{
		return toString().substring(from);
	} // substring


	/**
	 * @see java.lang.String#substring(int, int)
	 */
	public String substring(int from, int to)
	{
		return toString().substring(from, to);
	} // substring


	/**
	 * @see java.lang.StringBuffer#toString()
	 */
	public synchronized String toString()
	{
		if (mValueChanged)
		{
			try
			{
				// If decoding fails, the flag stays true, so the next call tries again.
				mStringValue = new String(mValue, 0, mSize, mEncoding);
				mValueChanged = false;
			} // try
			catch (UnsupportedEncodingException ex)
			{
				/* Unsupported encoding: keep the previous string value */
			} // catch
		} // if
		
		return mStringValue;
	}
	
	
	/**
	 * @see java.lang.String#startsWith(String)
	 */
	public boolean startsWith(String value)
	{
		return toString().startsWith(value);
	} // startsWith

	
	/**
	 * @see CharSequence#charAt(int)
	 */
	public char charAt(int index)
	{
		return toString().charAt(index);
	} // charAt

	
	/**
	 * @see CharSequence#subSequence(int, int)
	 */
	public CharSequence subSequence(int start, int end)
	{
		if (start < 0) 
		{
		    throw new StringIndexOutOfBoundsException(start);
		} // if
		
		int length = length();
		
		if (end >length) 
		{
		    throw new StringIndexOutOfBoundsException(end);
		} // if
		
		int size = end - start;
		
		if (size < 0) 
		{
		    throw new StringIndexOutOfBoundsException(size);
		} // if

		ByteBuffer result;

		// One byte per character: the bytes can be copied directly
		if (length == mSize)
		{
			result = new ByteBuffer(size, mEncoding);
			System.arraycopy(mValue, start, result.mValue, 0, size);
			result.mSize = size;
		} // if
		else
		{
			// Here start and end are character indexes, so the text is cut and then re-encoded.
			result = new ByteBuffer(mEncoding);
			result.append(toString().substring(start, end));
		} // else

		return result;
	} // subSequence

	
	/**
	 * @see java.lang.StringBuffer#hashCode()
	 */
	public int hashCode()
	{
		// The hash comes from the decoded text, so buffers that compare equal by text hash alike.
		return toString().hashCode();
	} // hashCode

	
	/**
	 * @see java.lang.StringBuffer#equals()
	 */
	public boolean equals(Object object)
	{
		if (object == this)
		{
			return true;
		} // if
		
		if (object instanceof ByteBuffer)
		{
			ByteBuffer value = (ByteBuffer)object;
			
			// Encodings that are not the same String object are compared by decoded text.
			// Otherwise they are compared byte by byte.
			if (mEncoding != value.mEncoding)
			{
				return toString().equals(value.toString());
			} // if
			
			final int len = value.mSize;
			
			if (len != this.mSize)
			{
				return false;
			} // if
			
			for (int i = 0; i < len; i++)
			{
				if (byteAt(i) != value.byteAt(i))
				{
					return false;
				} // if
			} // for
			
			return true;
		} // if
		else
		{
			return false;
		} // else
	} // equals

	
	/**
	 * @see java.lang.StringBuffer#equals()
	 */
	public boolean compareToString(String str)
	{
		return toString().equals(str);
	} // compareToString

}
