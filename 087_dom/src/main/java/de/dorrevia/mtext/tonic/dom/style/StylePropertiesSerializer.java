package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcherSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Serializes style properties but also declarations of any relevant properties that are embedded in XML tags. 
 * (However, no name declarations etc. are serialized.)
 * @param <T> -
 * 
 */
public class StylePropertiesSerializer <T extends AbstractStyle> extends AbstractSerializer<T>
{
	public StylePropertiesSerializer ()
	{
		super (null); 
	}
	
	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context)
			throws SerializationException 
	{
		super.serializeAttributes(value, output, context);
		
		ElementMatcherSerializer elementMatcherSerializer = new ElementMatcherSerializer(); 
		// The element matcher is written among the attributes, after the inherited ones.
		elementMatcherSerializer.serialize (value.getElementMatcher(), output, context);
	}

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException 
	{
		super.serializeElements(value, output, context);
			
		// serialize properties
		PropertyValues properties = value.getProperties();
		for (Property property : properties.keysIterable()) 
		{
			// get the property value
			Object propertyValue = properties.get (property);
			
			final Converter converter = property.getConverter();
			// Arrays are wrapped so they take the list path. This is skipped only when the
			// converter handles arrays itself.
			if (propertyValue instanceof Object[] && (converter == null || ! converter.isArrayConverter()))
				propertyValue = new ArrayIterable ((Object[]) propertyValue);
			
			// note: converters are used for bidirectional communication
			String serializedName = property.getSerializedName();
			
    		// a list of entries or a single entry
			if (propertyValue instanceof Iterable)
    		{
    			// The item element name drops one trailing "s": "tabStops" gives "tabStop". A name
    			// without a trailing "s" is used unchanged for both the list and its items.
    			String elementName = 
    					serializedName.endsWith("s") ? serializedName.substring (0, serializedName.length() - 1) : serializedName;
    			serializeList (serializedName, elementName, converter, 
    					(Iterable<Object>)propertyValue, output, context);
    		}
    		else
    			serializeElement (serializedName, converter, propertyValue, output, 
    					context, property.getType());
		}
	}
	
	/**
	 * Determines whether the given property value equals null; may be overwritten for special behaviour.
	 * @param <X> -
	 * @param propertyValue The property value to check.
	 * @return -
	 */
	protected <X> boolean isNull (X propertyValue)
	{
		return propertyValue == null;
	}
	
	/**
	 * Represents an array as Iterable.
	 * @param <T> -
	 */
	static class ArrayIterable <T> implements Iterable<T>
	{
		private final T[] mArray;
		
		public ArrayIterable (T[] array)
		{
			mArray = array;
		}

		public @Override Iterator iterator() 
		{
			return new ArrayIterator<T> (mArray);
		}
	}
	
	/**
	 * Iterates over the elements of an array, so that lists and arrays can be handled uniformly.
	 * 
	 * @param <T> -
	 */
	private static class ArrayIterator <T> implements Iterator<T>
	{
		private final T[] mArray;
		
		protected int mIndex = 0;
		
		public ArrayIterator (T[] array)
		{
			mArray = array;
		}
		
		@Override
		public boolean hasNext() 
		{
			return mIndex < mArray.length;
		}

		@Override
		public T next() 
		{
			if (! this.hasNext())
				throw new NoSuchElementException();
			// The index is advanced only after the bounds check, so exhausting the iterator never
			// moves mIndex past the array length.
			return mArray [mIndex++];
		}	
	}
}
