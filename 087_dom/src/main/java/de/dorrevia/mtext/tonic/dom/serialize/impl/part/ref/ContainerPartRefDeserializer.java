/*
 * Rebuilds a ContainerPartRef from serialized input by filling a ContainerPartRef.Builder that is
 * bound to its ContainerElement parent. The inherited part-reference processors run alongside two
 * more. A "DataContent" child supplies the data-content script, and each "Param" child adds one
 * parameter. The parent checks limit this reader to objects nested in a ContainerElement, the only
 * parent type createBuilder can cast to.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ContainerPartRefDeserializer extends
        PartRefDeserializer<ContainerPartRef, ContainerPartRef.Builder> {

    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<ContainerPartRef> {
        @Override
        public ContainerPartRefDeserializer createDeserializer() {
            return new ContainerPartRefDeserializer();
        }
    }

    public ContainerPartRefDeserializer() {
        super("ContainerPartRef");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the processors registered by PartRefDeserializer; leaving it
        // out would drop the shared part-reference children.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Script>(
                "DataContent", Script.class) {
            @Override
            public void processDeserializedChild(Script child)
                    throws SerializationException {
                mBuilder.setDataContentScript(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Param>(
                "Param", Param.class) {
            @Override
            public void processDeserializedChild(Param child)
                    throws SerializationException {
                // addParam is called once for each Param child read, so several parameters can be
                // collected.
                mBuilder.addParam(child);
            }
        });
    }

    @Override
    protected ContainerPartRef.Builder createBuilder(Object parent) {
        // The cast holds only for ContainerElement parents, the type checkParentObject accepts;
        // any other parent would raise a ClassCastException here.
        return ContainerPartRef.builder((ContainerElement) parent);
    }

    protected Class<?> getParentObjectClass() {
        return ContainerElement.class;
    }

    protected boolean checkParentObject(Object parent) {
        return (parent instanceof ContainerElement);
    }

}
