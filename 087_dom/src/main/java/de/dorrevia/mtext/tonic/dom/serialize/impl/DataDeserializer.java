/*
 * Rebuilds a Data item from a "Data" element under any SpanItemParent. Three boolean flags come
 * from attributes through BooleanConverter. The expression Script is taken in as an adopted
 * object, laid out inside the Data element itself as DataSerializer writes it rather than as a
 * separate child element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class DataDeserializer extends AbstractBuilderDeserializer<Data, Data.Builder> {

    public static class Factory implements DeserializerFactory<Data> {
        @Override
        public DataDeserializer createDeserializer() {
            return new DataDeserializer();
        }
    }

    public DataDeserializer() {
        super("Data");
    }

    @Override
    protected OverrideRules getOverrideRules() {
        // Returning the serializer's own rule set means any change to the script layout there
        // applies to reading as well.
        return DataSerializer.OVERRIDE_RULES;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // DataSerializer omits each of these attributes when its flag is false, so reading must
        // cope with the attribute being absent.
        mBuilder.setEditable(new BooleanConverter().deconvert(input.getAttributeValue("editable")));
        mBuilder.setSpellchecking(new BooleanConverter().deconvert(input.getAttributeValue("spellchecking")));
        mBuilder.setResolve(new BooleanConverter().deconvert(input.getAttributeValue("resolve")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The processor is registered by class rather than by element name, because the adopted
        // Script has no element of its own.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException {
                mBuilder.setExpressionScript(adopted);
            }
        });
    }

    @Override
    protected Data.Builder createBuilder(Object parent) {
        // The cast assumes the parent is a SpanItemParent, the type checkParentObject tests for;
        // any other parent throws ClassCastException here.
        return Data.builder((SpanItemParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SpanItemParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof SpanItemParent;
    }
}
