/*
 * Decodes the scope attribute shared by scoped span items into the builder, after the base class
 * has read its own attributes; subclasses supply the element name and builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.AbstractScopedSpanItem;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class  AbstractScopedSpanItemDeserializer<T extends AbstractScopedSpanItem<?>, B extends AbstractScopedSpanItem.Builder<T, B>> extends AbstractBuilderDeserializer<T, B>
{
	protected AbstractScopedSpanItemDeserializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		// The serializer leaves this attribute out for the default scope, so in that case the
		// builder receives whatever PageNumberScopeConverter yields for a missing value.
		mBuilder.setScope(new PageNumberScopeConverter().deconvert(input.getAttributeValue("scope")));
	}
}
