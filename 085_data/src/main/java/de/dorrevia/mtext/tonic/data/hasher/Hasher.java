/*
 * Abstract sink that turns typed values into a hash: addObject routes by runtime type, the typed
 * helpers reduce each value to a long, double, int or bytes, and subclasses supply those
 * primitives and computeHash.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import java.nio.charset.Charset;
import java.util.Date;

public abstract class Hasher
{
	public void addObject(Object obj)
	{
		if ( obj == null )
			return;

		// A Hashable is added through its own add and then still through the type checks below;
		// objects of any other type are ignored.
		if ( obj instanceof Hashable )
			addHashable((Hashable)obj);

		if ( obj instanceof Number )
			addNumber((Number)obj);
		else if ( obj instanceof Date )
			addDate((Date)obj);
		else if ( obj instanceof String )
			addString((String)obj);
		else if ( obj instanceof Boolean )
			addBoolean((Boolean)obj);
	}
	
	public void addHashable(Hashable obj)
	{
		obj.add(this);
	}
	
	public void addBoolean(boolean b)
	{
		add(b ? (byte)0xff : (byte)0x0);
	}

	public void addDate(Date date)
	{
		addLong(date.getTime());
	}

	public void addString(String str)
	{
		add(str.getBytes(Charset.forName("UTF-8")));
	}

	public void addNumber(Number number)
	{
		// Byte goes through addInt; Float, Short and other types fall back to addLong, dropping
		// any fraction.
		if ( number instanceof Integer )
			addInt(number.intValue());
		else if ( number instanceof Byte )
			addInt(number.byteValue());
		else if ( number instanceof Long )
			addLong(number.longValue());
		else if ( number instanceof Double )
			addDouble(number.doubleValue());
		else
			addLong(number.longValue()); // fallback
	}


	public abstract void addLong(long value);
	public abstract void addDouble(double value);
	public abstract void addInt(int value);
	public abstract void add(byte value);

	public void add(byte[] buffer)
	{
		add(buffer, 0, buffer.length);
	}

	public abstract void add(byte[] buffer, int offset, int size);
	public abstract String computeHash();
}
