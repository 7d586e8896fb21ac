/*
 * Writes a style variant's stored properties as serialized elements, after whatever the inherited
 * serializeElements emits. Each property is looked up by its key, and its converter decides the
 * form. Iterable values go out as a named list of elements, and anything else goes out as a single
 * element carrying the property's declared type.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class StyleVariantPropertiesSerializer<T extends AbstractStyleVariant> extends AbstractSerializer<T> {

	public StyleVariantPropertiesSerializer() {
		super(null);
	}

	@Override
	protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		PropertyValues properties = value.getProperties();
		for (Property property : properties.keysIterable()) {
			Object propertyValue = properties.get(property);
			Converter converter = property.getConverter();
			// A plain array is wrapped in an iterable so it is written as a list, unless the
			// property's converter handles arrays itself, in which case the array passes through
			// as one value.
			if (propertyValue instanceof Object[] && (converter == null || !converter.isArrayConverter()))
				propertyValue = new StylePropertiesSerializer.ArrayIterable((Object[]) propertyValue);
			String serializedName = property.getSerializedName();
			if (propertyValue instanceof Iterable) {
				// Element names drop one trailing "s" from the list name: "borders" gives
				// "border", while "padding" stays "padding".
				String elementName = serializedName.endsWith("s") ? serializedName.substring(0,
						serializedName.length() - 1) : serializedName;
				serializeList(serializedName, elementName, converter, (Iterable) propertyValue, output, context);
			} else {
				serializeElement(serializedName, converter, propertyValue, output, context, property.getType());
			}
		}
	}
	
	protected <X> boolean isNull(X propertyValue) {
		return propertyValue == null;
	}
	
}
