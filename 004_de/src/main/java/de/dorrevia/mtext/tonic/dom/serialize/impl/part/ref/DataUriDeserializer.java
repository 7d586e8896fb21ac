/*
 * Rebuilds a DataUri from its serialized element. The ifNotExist and alternativeUri attributes go
 * to the builder, and a Script adopted into the DataUri element itself becomes the URI script.
 * Unlike the part-ref deserializers, it accepts any parent, because the builder is created without
 * one.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExistConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataUriDeserializer extends AbstractBuilderDeserializer<DataUri, DataUri.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<DataUri> {
		@Override
		public DataUriDeserializer createDeserializer() {
			return new DataUriDeserializer();
		}
	}
	
	public DataUriDeserializer() {
		super("DataUri");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		
		// The raw ifNotExist text is turned back into an enum value by the same
		// IfNotExistConverter that DataUriSerializer uses. The serializer leaves this attribute
		// out when the value is ERROR, so reading back ERROR depends on how deconvert treats an
		// absent attribute.
		mBuilder.setIfNotExist(new IfNotExistConverter().deconvert(input.getAttributeValue("ifNotExist")));
		mBuilder.setAlternativeUri(input.getAttributeValue("alternativeUri"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		// The Script is adopted rather than read as a named child, matching the serializeAdopted
		// calls in DataUriSerializer that write the script inside the DataUri element itself.
		registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
			@Override
			public void processDeserializedAdopted(Script adopted) throws SerializationException {
				mBuilder.setUriScript(adopted);
			}
		});
	}

	@Override
	protected DataUri.Builder createBuilder(Object parent) {
		return DataUri.builder();
	}

	@Override
	protected Class<?> getParentObjectClass() {
		// No parent class is declared: checkParentObject accepts any parent, and createBuilder
		// ignores it.
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// nothing to check
		return true;
	}
}
