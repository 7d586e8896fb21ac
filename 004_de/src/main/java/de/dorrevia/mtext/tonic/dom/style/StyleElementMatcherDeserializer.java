/*
 * Reads a style's element matcher and stores it on the builder of the enclosing
 * AbstractStyleDeserializer instead of returning it. While the matcher is read, a
 * ContentElement.StyleReferenceResolver for the style being deserialized sits on top of the
 * StyleRefResolver stack in ContextRegistry. deserialize pushes it and close pops it, so each
 * deserialize must be paired with exactly one close.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractStyleDeserializer;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcherDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class StyleElementMatcherDeserializer<T extends AbstractStyle<? extends ContentElement>, B extends AbstractStyle.Builder<T, B, ?>>
	implements Deserializer<T>, AbstractDeserializer.CloseableDeserializer
{
	@Override
	public T deserialize(Input input, DeserializerContext context) throws SerializationException
	{
		// The raw cast assumes the context's delegating deserializer is an
		// AbstractStyleDeserializer; any other type throws ClassCastException here.
		@SuppressWarnings("rawtypes")
		AbstractStyleDeserializer<T, B> delegatingDeserializer = 
			(AbstractStyleDeserializer)context.getDelegatingDeserializer();
		
        // Pushed before the matcher is read, so close() pops this resolver even when reading fails.
        prepareDeserialization(context);

		delegatingDeserializer.getBuilder().setElementMatcher(new ElementMatcherDeserializer().deserialize(input, 
			context));

		// The result is always null, because the matcher lives on the builder.
		return null;
	}

	/**
	 * The context's current deserialized object must be a Style, or the cast throws.
	 */
	private void prepareDeserialization(DeserializerContext context)
	{
        // Push a StyleReferenceResolver for the currently deserialized style on the context stack.
		// It is removed again in close().
        ContextRegistry.getInstance().push(StyleRefResolver.class,
			new ContentElement.StyleReferenceResolver((Style)context.getCurrentDeserializedObject()));
	}

	@Override
	public void close()
	{
        ContextRegistry.getInstance().pop(StyleRefResolver.class);
	}
}
