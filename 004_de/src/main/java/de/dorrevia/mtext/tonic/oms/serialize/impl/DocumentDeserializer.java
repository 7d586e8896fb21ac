/*
 * Reads a Document element: the id attribute goes to the builder, and each Page nested inside a
 * Pages wrapper is deserialized as a Page and appended in input order. createBuilder returns a new
 * builder on each call, and the parent object is neither required nor inspected.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentDeserializer extends AbstractBuilderDeserializer<Document, Document.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Document> {
        @Override
        public DocumentDeserializer createDeserializer() {
            return new DocumentDeserializer();
        }
    }

    public DocumentDeserializer() {
        super("Document");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // Runs the base attribute handling first, then copies the id attribute onto the builder.
        super.deserializeAttributes(input, context);
        mBuilder.setId(input.getAttributeValue("id"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Page elements are handled only inside the Pages wrapper; the names here must match the
        // wrapper name that DocumentSerializer writes, so written pages can be read back.
        registerChildElementProcessor(new WrapperChildElementProcessor("Pages") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Page>("Page", Page.class) {
                    @Override
                    public void processDeserializedChild(Page child) throws SerializationException {
                        mBuilder.addPage(child);
                    }
                });
            }
        });
    }

    @Override
    protected Document.Builder createBuilder(Object parent) {
        return Document.builder();
    }

    /**
     * Returning null here, together with checkParentObject returning true for every argument,
     * means any parent is accepted, including null.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
