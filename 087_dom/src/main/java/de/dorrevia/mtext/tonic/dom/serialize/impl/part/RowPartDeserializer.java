package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;

/**
 * Custom deserializer implementation for the corresponding DOM class.
 */
public class RowPartDeserializer extends PartDeserializer<RowPart, RowPart.Builder> {

    /**
     * The class provides the deserialize method for the corresponding object.
     */
    public static class Factory implements DeserializerFactory<RowPart> {

        @Override
        public RowPartDeserializer createDeserializer() {
            return new RowPartDeserializer();
        }

    }

    /**
     * The element name must match the one RowPartSerializer writes.
     */
    public RowPartDeserializer() {
        super("RowPart");
    }


    /**
     * Only these element names are accepted as children of a row part, in addition to those the
     * base class registers. Nested RowPart, RowPartRef and RowPartSelector make row parts
     * recursive.
     */
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<Cell>("Cell", Cell.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<RowExtensionDef>("RowExtensionDef", RowExtensionDef.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<RowPartRef>("RowPartRef", RowPartRef.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<RowPart>("RowPart", RowPart.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<RowPartSelector>("RowPartSelector", RowPartSelector.class));
    }

    /**
     * The parent is cast to RowElement without a check. The cast, getParentObjectClass and
     * checkParentObject must agree, or a wrong parent throws ClassCastException here.
     */
    protected RowPart.Builder createBuilder(Object parent) {
        return RowPart.builder((RowElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return RowElement.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof RowElement;
    }

}
