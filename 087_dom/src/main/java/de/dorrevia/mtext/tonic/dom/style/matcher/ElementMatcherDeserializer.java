package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Element matcher deserializer able do deserialize an element matcher from the serialized element attributes.
 */
public class ElementMatcherDeserializer implements Deserializer<ElementMatcher> {

	/**
	 * Reads each converter's attribute in CONVERTERS order: none gives null, one gives that
	 * matcher, several are combined into an AndElementMatcher in that order.
	 */
	@Override
	public ElementMatcher deserialize(Input input, DeserializerContext context) throws SerializationException {
		
		final List<ElementMatcher> result = new ArrayList<>();
		
		for (final ElementMatcherConverters.Converter<? extends ElementMatcher> converter : ElementMatcherConverters.converters()) {
			
			final String attributeValue = input.getAttributeValue(converter.getAttributeName());
			
			if (attributeValue != null) {
				result.add(converter.deconvert(attributeValue));
			}
		}
		
		if (result.isEmpty()) {
			// no matchers serialized, return null, i.e. just use the defaults when possible
			return null;
		}
		
		if (result.size() == 1) {
			// just one attribute found
			return result.get(0);
		}
		
		// return an AND matcher combining all attributes
		return new AndElementMatcher(result.toArray(new ElementMatcher[ result.size()]));
	}

}
