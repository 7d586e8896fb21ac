/*
 * Writes a DataUri as a "DataUri" element. The ifNotExist setting goes out through
 * IfNotExistConverter, and alternativeUri is written as an attribute. The URI script is adopted:
 * its attributes, element text and child elements are merged into the DataUri element in each of
 * the three serialization phases. DataUriDeserializer reads it back in that form through its
 * adopted processor.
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

    public static class Factory implements
            AbstractSerializer.SerializerFactory<DataUri> {
        @Override
        public DataUriSerializer createSerializer() {
            return new DataUriSerializer();
        }
    }

    public DataUriSerializer() {
        super("DataUri");
    }

    @Override
    protected void serializeAttributes(DataUri value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        /* do not store data if it has the default value */
        if (value.getIfNotExist() != IfNotExist.ERROR) {
            serializeAttribute("ifNotExist",
                    new IfNotExistConverter(), value.getIfNotExist(), output);
        }
        serializeAttribute("alternativeUri",
                value.getAlternativeUri(), output);
        // The script's attributes are written onto the DataUri element after its own, with no
        // wrapper element for the script.
        serializeAdoptedAttributes(value.getUriScript(), output, context);
    }

    @Override
    protected void serializeElementText(DataUri value, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // The script's text becomes the DataUri element's text; adopting in this phase and the
        // other two keeps the whole script inside one element.
        serializeAdoptedElementText(value.getUriScript(), output, context);
    }

    @Override
    protected void serializeElements(DataUri value, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Any child elements of the script are written directly under DataUri, after those of the
        // base class.
        serializeAdoptedElements(value.getUriScript(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
