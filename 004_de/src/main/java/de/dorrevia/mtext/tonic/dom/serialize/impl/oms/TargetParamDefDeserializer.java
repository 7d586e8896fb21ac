/*
 * Reads a "Parameter" element into a TargetParamDef, filling the TargetParamDef.Builder that the
 * superclass keeps in mBuilder. The name script can come from the "name" attribute or from a
 * "Name" child element. The expression script can come from the element text or from an
 * "Expression" child. Each pair of sources calls the same builder setter, so when both sources of
 * one value are present, the one processed later is the value the builder holds. Any parent object
 * is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link TargetParamDef ParamDef} instances.
 */
public class TargetParamDefDeserializer extends AbstractOmsLogicElementDeserializer<TargetParamDef, TargetParamDef.Builder> {

    /**
     * Each call returns a new deserializer, so the builder state held in mBuilder is never shared
     * between two deserializers.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TargetParamDef> {

        public TargetParamDefDeserializer createDeserializer() {
            return new TargetParamDefDeserializer();
        }
    }

    public TargetParamDefDeserializer() {
        // The element name matches the one TargetParamSerializer writes.
        super("Parameter");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // Runs after the inherited attributes have been read, so the name is set before any child
        // elements are handled.
        mBuilder.setNameScript(input.getAttributeValue("name"));
    }

    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);
        // The element's plain text becomes the expression script; an "Expression" child element
        // sets the same value.
        mBuilder.setExpressionScript(input.getElementText());
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // A "Name" child is first deserialized as a Script and then stored as the name script, in
        // place of any value taken from the attribute.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Script>("Name", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setNameScript(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Script>("Expression", Script.class) {
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setExpressionScript(child);
            }
        });
    }

    @Override
    protected TargetParamDef.Builder createBuilder(Object parent) {
        return new TargetParamDef.Builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Returning no parent class together with a check that is always true places no constraint
        // on the parent.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
