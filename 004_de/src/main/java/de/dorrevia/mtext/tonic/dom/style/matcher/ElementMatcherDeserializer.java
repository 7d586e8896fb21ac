/*
 * Rebuilds an element matcher from the attributes of one XML element. Each registered converter
 * whose attribute is present contributes one matcher.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;

public class ElementMatcherDeserializer implements Deserializer<ElementMatcher> {

	@Override
	public ElementMatcher deserialize(Input input, DeserializerContext context) throws SerializationException {
		final List<ElementMatcher> result = new ArrayList<>();
		for (ElementMatcherConverters.Converter<? extends ElementMatcher> converter: ElementMatcherConverters.converters()) {
			final String attributeValue = input.getAttributeValue(converter.getAttributeName());
			if (attributeValue != null) {
				result.add(converter.deconvert(attributeValue));
			}
		}
		// No known attribute gives null, and one gives that matcher alone. Several, such as index
		// and id, are wrapped in an AndElementMatcher in registry order.
		if (result.isEmpty()) {
			return null;
		}
		if (result.size() == 1) {
			return result.get(0);
		}
		return new AndElementMatcher(result.toArray(new ElementMatcher[result.size()]));
	}

}
