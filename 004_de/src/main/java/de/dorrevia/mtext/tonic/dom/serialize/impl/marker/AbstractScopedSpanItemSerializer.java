/*
 * Serializes span items that carry a page-number scope by adding a scope attribute to what the
 * base serializer writes. It also reports the dom namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.AbstractScopedSpanItem;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractScopedSpanItemSerializer<T extends AbstractScopedSpanItem> extends AbstractSerializer<T>
{
	// ----------- constructors

	protected AbstractScopedSpanItemSerializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	// ----------- protected methods

	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		// The value is compared with DEFAULT_SCOPE by identity, and the attribute is written only
		// when they differ. An item with the default scope therefore produces no scope attribute
		// at all.
		if (value.getScope() != AbstractScopedSpanItem.DEFAULT_SCOPE)
			serializeAttribute("scope", new PageNumberScopeConverter(), value.getScope(), output);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
