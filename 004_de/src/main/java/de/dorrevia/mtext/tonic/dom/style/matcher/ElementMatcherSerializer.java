/*
 * Writes an element matcher as XML attributes, one per leaf matcher, using the attribute name and
 * converter from ElementMatcherConverters. A null matcher writes nothing.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ElementMatcherSerializer extends AbstractSerializer<ElementMatcher> {

	public ElementMatcherSerializer() {
		super(null);
	}

	@Override
	public void serialize(ElementMatcher value, Output output, SerializerContext context)
		throws SerializationException {
		if (value != null) {
			serializeMatcher(value, output, context);
		}
	}

	/**
	 * No inlined code, as this is required in recursive and-matchers.
	 */
	private void serializeMatcher(ElementMatcher value, Output output, SerializerContext context)
		throws SerializationException {
		// Nested AND matchers are flattened, so And(index, And(id, numberingLevel)) becomes three
		// attributes. The deserializer reads these back as one flat AndElementMatcher.
		if (value instanceof AndElementMatcher) {
			for (ElementMatcher matcher: ((AndElementMatcher) value).getMatchers()) {
				serializeMatcher(matcher, output, context);
			}
		} else {
			final ElementMatcherConverters.Converter converter = ElementMatcherConverters.getConverterForMatcher(value);
			if (converter == null) {
				// Any matcher class without a registry entry, other than AND matchers, stops
				// serialization here.
				throw new SerializationException("Unable to serialize unknown element matcher class: " + value.getClass());
			}
			serializeAttribute(converter.getAttributeName(), converter, value, output);
		}
	}

}
