/*
 * Reads a serialized TablePartRef element into a TablePartRef, whose builder is created from the
 * enclosing TableElement. The parent is accepted only if it is a TableElement, and that is the
 * type it is cast to. Param children are handed to the builder on top of the processors inherited
 * from the superclass.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TablePartRefDeserializer extends PartRefDeserializer<TablePartRef, TablePartRef.Builder> {
    /**
     * Each call returns a fresh deserializer, so per-instance state such as mBuilder starts empty
     * every time.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePartRef> {
        @Override
        public TablePartRefDeserializer createDeserializer() {
            return new TablePartRefDeserializer();
        }
    }

    public TablePartRefDeserializer() {
        super("TablePartRef");
    }

    @Override
    protected TablePartRef.Builder createBuilder(Object pParent) {
        // The unchecked cast relies on the parent being a TableElement; any other type raises
        // ClassCastException here.
        TableElement parent = (TableElement)pParent;
        return TablePartRef.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return TableElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        // This is the same type test as the cast in createBuilder, but it answers false instead of
        // throwing.
        return (pObj instanceof TableElement);
    }

    @Override
    protected void initChildElementProcessors() {
        // The inherited processors are kept, and Param handling is added after them.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class){
            @Override
            public void processDeserializedChild(Param pObject ) throws SerializationException {
                // Every deserialized Param is appended to the builder, one param per Param
                // element.
                mBuilder.addParam(pObject );
            }
        });
    }
}
