/*
 * Writes the scope attribute of scoped span items after the base class attributes, leaving it out
 * when it is the default scope, and fixes the namespace for all subclasses.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.AbstractScopedSpanItem;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class  AbstractScopedSpanItemSerializer<T extends AbstractScopedSpanItem> extends AbstractSerializer<T>
{
	protected AbstractScopedSpanItemSerializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		// The != check compares by reference, so a scope equal to DEFAULT_SCOPE but held in a
		// different instance would still be written.
		if (value.getScope() != AbstractScopedSpanItem.DEFAULT_SCOPE)
		{
			serializeAttribute("scope", new PageNumberScopeConverter(), value.getScope(), output);
		}
	}

	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
