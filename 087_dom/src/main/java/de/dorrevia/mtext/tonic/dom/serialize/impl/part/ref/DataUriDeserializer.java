/*
 * Reads a DataUri by filling a DataUri.Builder that needs no parent. The "ifNotExist" attribute is
 * turned into a value by IfNotExistConverter, and "alternativeUri" is copied as plain text. The
 * URI script is taken as an adopted Script whose content sits directly in the DataUri element
 * rather than under a named child. This is the form DataUriSerializer writes.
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

public class DataUriDeserializer extends
        AbstractBuilderDeserializer<DataUri, DataUri.Builder> {

    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<DataUri> {
        @Override
        public DataUriDeserializer createDeserializer() {
            return new DataUriDeserializer();
        }
    }

    public DataUriDeserializer() {
        super("DataUri");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
            throws SerializationException {
        super.deserializeAttributes(input, context);
        // DataUriSerializer leaves this attribute out when the value is ERROR, so reading must map
        // a missing attribute back to ERROR for that value to survive a round trip.
        mBuilder.setIfNotExist(new IfNotExistConverter().deconvert(input.getAttributeValue("ifNotExist")));
        mBuilder.setAlternativeUri(input.getAttributeValue("alternativeUri"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted)
                    throws SerializationException {
                // The adopted Script becomes the URI script; its attributes, text and elements are
                // read from the DataUri element itself.
                mBuilder.setUriScript(adopted);
            }
        });
    }

    @Override
    protected DataUri.Builder createBuilder(Object parent) {
        // The parent is ignored here, which is why the parent checks below place no restriction on
        // it.
        return DataUri.builder();
    }

    /**
     * Returning null together with an always-true check lets a DataUri be read under any parent.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
