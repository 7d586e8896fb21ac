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

/**
 * Deserializes the element matcher of a style and sets it on the builder of the delegating style deserializer.
 * @param <T> 
 * @param <B> 
 *
 */
public class StyleElementMatcherDeserializer <T extends AbstractStyle<? extends ContentElement>, 
	B extends AbstractStyle.Builder<T, B, ?>> 
	implements Deserializer<T>, AbstractDeserializer.CloseableDeserializer 
{
	/**
	 * The matcher goes onto the delegating style deserializer's builder, so this always returns
	 * null.
	 */
	public @Override T deserialize (Input input, DeserializerContext context) throws SerializationException
	{
		// get the style deserializer whose builder receives the matcher
		AbstractStyleDeserializer<T,B> delegatingDeserializer = (AbstractStyleDeserializer<T, B>)context.getDelegatingDeserializer();
		// Every call pushes one resolver, which the matching close() pops. Calls and closes must
		// stay paired, or another lookup would use the wrong resolver; so the push comes before the
		// matcher is read, which may fail.
		this.prepareDeserialization (context);	
	
		((AbstractStyle.Builder)delegatingDeserializer.getBuilder()).setElementMatcher (new ElementMatcherDeserializer().deserialize(input, context)); 
		
		// note: the matcher is stored in the builder, there is no object of its own
		return null;
	}
	
	/**
	 * Sets up deserialization of the element matcher; the resolver is required to resolve style references that are
	 * involved in the match test.
	 * @param context -
	 */
	private void prepareDeserialization(DeserializerContext context)
	{
		// note: the current style whose styles we are going to resolve is currently stored as the last deserialized style
		ContextRegistry.getInstance().push(StyleRefResolver.class, 
				new ContentElement.StyleReferenceResolver ((Style)context.getCurrentDeserializedObject()));
	}
	
	@Override
	public void close() 
	{
		// the current context has terminated
		ContextRegistry.getInstance().pop (StyleRefResolver.class);
	}
}
