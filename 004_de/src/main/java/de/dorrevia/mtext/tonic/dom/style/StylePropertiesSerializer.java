/*
 * Serializes an AbstractStyle. The attribute step adds the style's element matcher after the base
 * attributes. The element step then writes one entry per property in the style's PropertyValues.
 * Iterable values, and Object arrays whose converter cannot handle arrays, are written as lists;
 * any other value is written as a single element. A null reference is the only value reported as
 * null.
 */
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
 * Serializer for {@link AbstractStyle}.
 */
public class StylePropertiesSerializer<T extends AbstractStyle> extends AbstractSerializer<T>
{
	/**
	 * Create a new style serializer.
	 */
	public StylePropertiesSerializer()
	{
		super(null);
	}
	
	@Override
	protected void serializeAttributes(T visual, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(visual, output, context);
		
		// The matcher is written during the attribute step, so it appears on the style's own
		// element rather than as a nested element.
		ElementMatcherSerializer elementMatcherSerializer = new ElementMatcherSerializer();
		elementMatcherSerializer.serialize(visual.getElementMatcher(), output, context);
	}
	
	/**
	 * Serialize the properties of the style.
	 */
	@Override
	protected void serializeElements(T visual, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(visual, output, context);
		
		final PropertyValues properties = visual.getProperties();

		for (final Property property : properties.keysIterable()) {
			Object propertyValue = properties.get(property);
	
			final Converter converter = property.getConverter();
			
			// For example, a String[] value with no converter is wrapped and written as a list. If
			// the property's converter reports isArrayConverter, the array is passed whole to
			// serializeElement instead.
			if ((propertyValue instanceof Object[]) && ((converter == null) ||
				(!converter.isArrayConverter())))
			{
				propertyValue = new ArrayIterable<>((Object[])propertyValue);
			}
			
			final String serializedName = property.getSerializedName();
			if (propertyValue instanceof Iterable) {
				//noinspection unchecked
				String serializedNameItem = serializedName.endsWith("s") ?
					serializedName.substring(0, serializedName.length() - 1) : serializedName;
				
				serializeList(serializedName, serializedNameItem, converter,
					(Iterable)propertyValue, output, context);
			}
			else serializeElement(serializedName, converter, propertyValue, output, context, property.getType());
		}
	}
	
	/**
	 * Only a null reference counts as null, so empty strings or empty collections are still
	 * reported as values.
	 */
	@Override
	protected <X> boolean isNull(X propertyValue)
	{
		return propertyValue == null;
	}
	
    /**
     * The class is package-private so the variant serializer can share it. It holds the given
     * array, not a copy, so iteration sees the array's current contents.
     */
    static class ArrayIterable<T> implements Iterable<T>
    {
    	private final T[] mArray;
    	
    	public ArrayIterable(T[] array)
    	{
    		mArray = array;
    	}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
    	public Iterator iterator()
    	{
    		return new ArrayIterator<T>(mArray);
    	}
    }
	
	/**
	 * Walks indexes 0 to length minus 1 in order. next throws NoSuchElementException once the
	 * index reaches the length.
	 */
	private static class ArrayIterator<T> implements Iterator<T>
	{
		private final T[] mArray;
		
		protected int mIndex = 0;
		
		public ArrayIterator(T[] array)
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
			if (!hasNext()) throw new NoSuchElementException();
			
			return mArray[mIndex++];
		}
	}
}
