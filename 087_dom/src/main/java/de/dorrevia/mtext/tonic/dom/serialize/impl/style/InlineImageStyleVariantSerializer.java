/*
 * Writes an InlineImageStyleVariant using only the behaviour of AbstractStyleVariantSerializer,
 * under the element name InlineImageStyleVariant; the nested Factory returns a new instance per
 * call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineImageStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class InlineImageStyleVariantSerializer extends AbstractStyleVariantSerializer<InlineImageStyleVariant> {

	public static class Factory implements AbstractSerializer.SerializerFactory<InlineImageStyleVariant> {
		@Override
		public InlineImageStyleVariantSerializer createSerializer() {
			return new InlineImageStyleVariantSerializer();
		}
	}

	public InlineImageStyleVariantSerializer() {
		super("InlineImageStyleVariant");
	}

	@Override
	protected String getNamespace() {
		// Same namespace string as InlineImageStyleSerializer returns.
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
