/*
 * Serializes an AbstractStyleVariant by appending its properties as nested elements after the base
 * serializer's elements. Unlike StylePropertiesSerializer, it writes no element matcher
 * attributes. Properties follow the same rules: arrays without an array converter go through the
 * shared ArrayIterable, Iterables become lists, and any other value becomes one element typed by
 * the property.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link AbstractStyleVariant}.
 */
public class StyleVariantPropertiesSerializer<T extends AbstractStyleVariant> extends AbstractSerializer<T>
{
	/**
	 * Create a new style variant serializer.
	 */
	public StyleVariantPropertiesSerializer()
	{
		super(null);
	}
	
	/**
	 * Serialize the properties of the style variant.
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
			
			// A null converter counts as unable to handle arrays, so the array is still wrapped
			// and written as a list.
			if ((propertyValue instanceof Object[]) && ((converter == null) ||
				(!converter.isArrayConverter())))
			{
				propertyValue = new StylePropertiesSerializer.ArrayIterable<>((Object[])propertyValue);
			}
			
			final String serializedName = property.getSerializedName();
			// List items take the serialized name without one trailing "s", for example "tabs"
			// gives "tab".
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
	 * Only a null reference is reported as null; empty values count as present.
	 */
	@Override
	protected <X> boolean isNull(X propertyValue)
	{
		return propertyValue == null;
	}
}
