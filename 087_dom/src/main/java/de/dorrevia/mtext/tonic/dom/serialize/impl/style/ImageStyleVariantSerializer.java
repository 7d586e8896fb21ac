/*
 * Writes ImageStyleVariant objects through the style variant serialization of its superclass,
 * adding only the element name and the namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ImageStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Object serializer for {@link ImageStyleVariant}s.
 */
public class ImageStyleVariantSerializer extends AbstractStyleVariantSerializer<ImageStyleVariant> {
	/**
	 * Serializer factory.
	 */
	public static class Factory implements AbstractSerializer.SerializerFactory<ImageStyleVariant> {
		/** {@inheritDoc} */
		@Override
		public ImageStyleVariantSerializer createSerializer() {
			return new ImageStyleVariantSerializer();
		}
	}

	/**
	 * Constructor.
	 */
	public ImageStyleVariantSerializer() {
		super("ImageStyleVariant");
	}

	/** {@inheritDoc} */
	@Override
	protected String getNamespace() {
		// Uses the same namespace URN as InlineFieldStyleSerializer, so both style elements are
		// written in one namespace.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
