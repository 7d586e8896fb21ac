/*
 * Reads a Param, which is a name plus a value-expression script, by collecting both into
 * properties and constructing the Param at the end. The name comes from the "name" attribute. The
 * script is an adopted Script, read under the same override rules that ParamSerializer writes
 * with.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class ParamDeserializer extends AbstractPropDeserializer<Param> {

    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<Param> {
        @Override
        public ParamDeserializer createDeserializer() {
            return new ParamDeserializer();
        }
    }

    public ParamDeserializer() {
        super("Param");
    }

    protected OverrideRules getOverrideRules() {
        // Returning the serializer's own rule object keeps reading and writing in step; changing
        // the rules there changes both sides.
        return ParamSerializer.OVERRIDE_RULES;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
            throws SerializationException {
        super.deserializeAttributes(input, context);
        // The "Name" key must match the one read in createDeserializedObject.
        setProp("Name", input.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted)
                    throws SerializationException {
                // The adopted script is read from the Param element itself, in the form set by the
                // shared override rules.
                setProp("ValueExpressionScript", adopted);
            }
        });
    }

    @Override
    protected Param createDeserializedObject() {
        // Both properties are cast here, so the keys must equal those passed to setProp above.
        return new Param((String) getProp("Name"),
                (Script) getProp("ValueExpressionScript"));
    }
}
