/*
 * Writes an Indents as an "Indents" element in the dom namespace. Each side becomes an attribute
 * converted by UnitValueConverter, under the names top, right, bottom and left that
 * IndentsDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class IndentsSerializer extends AbstractSerializer<Indents> {

	public static class Factory implements SerializerFactory<Indents> {
		public IndentsSerializer createSerializer() {
			return new IndentsSerializer();
		}
	}

	public IndentsSerializer() {
		super("Indents"); //$NON-NLS-1$
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

	protected void serializeAttributes(Indents indents, Output output,
			SerializerContext context) throws SerializationException {

		// Base attributes come first, then the four sides in top, right, bottom, left order, each
		// written through its own converter instance.
		super.serializeAttributes(indents, output, context);
		serializeAttribute("top", new UnitValueConverter(), indents.getTop(),
				output);
		serializeAttribute("right", new UnitValueConverter(), indents
				.getRight(), output);
		serializeAttribute("bottom", new UnitValueConverter(), indents
				.getBottom(), output);
		serializeAttribute("left", new UnitValueConverter(), indents.getLeft(),
				output);
	}

}
