/*
 * Writes InlineRadioButtonStyleVariant instances under the element name
 * InlineRadioButtonStyleVariant. It reuses the shared style-variant serialization from its
 * superclass and adds only a namespace, and its nested Factory hands out a new serializer on each
 * call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Serialization of {@link InlineRadioButtonStyleVariant} instances.
 * 
 */
public class InlineRadioButtonStyleVariantSerializer
		extends
		AbstractStyleVariantSerializer<InlineRadioButtonStyleVariant> {
	/**
	 * Factory for serializer instances.
	 */
	public static class Factory
			implements
			AbstractSerializer.SerializerFactory<InlineRadioButtonStyleVariant> {
		@Override
		public InlineRadioButtonStyleVariantSerializer createSerializer() {
			return new InlineRadioButtonStyleVariantSerializer();
		}
	};

	/**
	 * Constructor
	 */
	public InlineRadioButtonStyleVariantSerializer() {
		super("InlineRadioButtonStyleVariant");
	}

	@Override
	protected String getNamespace() {
		// The same constant namespace is returned for every instance, so changing it alters the
		// namespace of all written variants.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
