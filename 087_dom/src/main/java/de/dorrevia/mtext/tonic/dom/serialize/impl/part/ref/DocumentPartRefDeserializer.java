/*
 * Rebuilds a DocumentPartRef through a DocumentPartRef.Builder bound to its DocumentElement
 * parent. Besides the inherited part-reference children, it handles only "Param" children, adding
 * each one to the builder. Unlike the container and paragraph variants, it registers no
 * DataContent processor. The parent checks limit it to DocumentElement parents.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentPartRefDeserializer extends
        PartRefDeserializer<DocumentPartRef, DocumentPartRef.Builder> {

    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<DocumentPartRef> {
        @Override
        public DocumentPartRefDeserializer createDeserializer() {
            return new DocumentPartRefDeserializer();
        }
    }

    public DocumentPartRefDeserializer() {
        super("DocumentPartRef");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the part-reference processors from PartRefDeserializer in
        // place.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Param>(
                "Param", Param.class) {
            @Override
            public void processDeserializedChild(Param child)
                    throws SerializationException {
                mBuilder.addParam(child);
            }
        });
    }

    @Override
    protected DocumentPartRef.Builder createBuilder(Object parent) {
        // The cast is valid only for DocumentElement parents, matching checkParentObject; any
        // other parent would fail with a ClassCastException.
        return DocumentPartRef.builder((DocumentElement) parent);
    }

    protected Class<?> getParentObjectClass() {
        return DocumentElement.class;
    }

    protected boolean checkParentObject(Object parent) {
        return (parent instanceof DocumentElement);
    }

}
