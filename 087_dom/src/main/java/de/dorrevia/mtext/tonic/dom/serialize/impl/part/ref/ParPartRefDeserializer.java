/*
 * Rebuilds a ParPartRef through a ParPartRef.Builder bound to its ParElement parent. Besides the
 * inherited part-reference processors, a "DataContent" child supplies the data-content script, and
 * each "Param" child adds a parameter. The parent checks limit this reader to ParElement parents,
 * which createBuilder relies on when it casts.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ParPartRefDeserializer extends
        PartRefDeserializer<ParPartRef, ParPartRef.Builder> {

    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<ParPartRef> {
        @Override
        public ParPartRefDeserializer createDeserializer() {
            return new ParPartRefDeserializer();
        }
    }

    public ParPartRefDeserializer() {
        super("ParPartRef");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the processors registered by PartRefDeserializer; without it
        // the shared part-reference children would go unhandled.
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
    protected ParPartRef.Builder createBuilder(Object parent) {
        // The cast is valid only for ParElement parents, the type checkParentObject accepts; any
        // other parent would raise a ClassCastException.
        return ParPartRef.builder((ParElement) parent);
    }

    protected Class<?> getParentObjectClass() {
        return ParElement.class;
    }

    protected boolean checkParentObject(Object parent) {
        return (parent instanceof ParElement);
    }

}
