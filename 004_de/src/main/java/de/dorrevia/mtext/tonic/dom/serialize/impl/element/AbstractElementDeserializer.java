/*
 * Reads the parts of the serialized form that every element type shares: the id attribute and an
 * optional Comments wrapper whose Comment children are added to the builder one at a time.
 * Subclasses supply the builder and their own attributes and children. They reach these overrides
 * through super, so the shared parts are read together with their own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractElementDeserializer<T extends AbstractElement<?, ?, ?>, B extends AbstractElement.Builder<T, B, ?>> extends AbstractBuilderDeserializer<T, B>
{

	// Constructor
	// ---------------------------------------------------------------------------------------------

	protected AbstractElementDeserializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	// Deserializer overrides
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void deserializeAttributes(final Input input, final DeserializerContext context) throws SerializationException
	{
		// The inherited attributes are read first. The id is then copied onto the builder exactly
		// as getAttributeValue returns it, with no check or conversion.
		super.deserializeAttributes(input, context);

		mBuilder.setId(input.getAttributeValue("id"));
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();

		// Comment elements are only recognised inside the Comments wrapper, which matches the
		// single Comments list the serializer writes for each element.
		registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Comments")
		{
			@Override
			protected void initChildElementProcessors()
			{
				registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Comment>("Comment", Comment.class)
				{
					@Override
					public void processDeserializedChild(Comment child) throws SerializationException
					{
						// Qualified with the enclosing class so that each Comment goes to this
						// deserializer's own builder, not to any member the anonymous processors
						// might inherit.
						AbstractElementDeserializer.this.mBuilder.addComment(child);
					}
				});
			}
		});
	}

}
