/*
 * Writes a DataUri as a DataUri element in the tonic dom namespace. Its own attributes come first.
 * The URI script is then written as adopted content in each of the three phases (attributes,
 * element text and child elements), so the script gets no wrapper element of its own.
 * DataUriDeserializer reads it back through its adopted processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExistConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataUriSerializer extends AbstractSerializer<DataUri> {
	public static class Factory implements SerializerFactory<DataUri> {
		@Override
		public DataUriSerializer createSerializer() {
			return new DataUriSerializer();
		}
	}

	public DataUriSerializer() {
		super("DataUri");
	}

	@Override
	protected void serializeAttributes(DataUri value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		
		// ifNotExist is written only when it differs from ERROR, which keeps that default value
		// out of the output.
		if(value.getIfNotExist() != IfNotExist.ERROR) {
			serializeAttribute("ifNotExist", new IfNotExistConverter(), value.getIfNotExist(), output);
		}
		serializeAttribute("alternativeUri", value.getAlternativeUri(), output);
		
		serializeAdoptedAttributes(value.getUriScript(), output, context);
	}

	@Override
	protected void serializeElementText(DataUri value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);
		
		// Each phase passes the same uri script, so its attributes, text and elements all land on
		// the one DataUri element.
		serializeAdoptedElementText(value.getUriScript(), output, context);
	}

	@Override
	protected void serializeElements(DataUri value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		
		serializeAdoptedElements(value.getUriScript(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
