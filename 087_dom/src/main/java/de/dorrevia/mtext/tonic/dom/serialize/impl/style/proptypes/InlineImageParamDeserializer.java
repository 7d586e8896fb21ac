/*
 * Reads an InlineImageParam element. Its name comes from the "name" attribute, and its expression
 * script is adopted: the Script is taken from this same element rather than from a named child
 * element. Both values are stored as props and combined by createDeserializedObject.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineImageParamDeserializer extends AbstractPropDeserializer<InlineImageParam> {

    public static class Factory implements DeserializerFactory<InlineImageParam> {

        public InlineImageParamDeserializer createDeserializer(){
            return new InlineImageParamDeserializer();
        }
    }

    public InlineImageParamDeserializer() {
        super("InlineImageParam");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The name is kept as the raw attribute string with no converter, just as the serializer
        // writes it without one.
        setProp("Name", input.getAttributeValue("name"));
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Unlike the child element processors in the list deserializers, this adopted processor is
        // keyed only by the Script class, not by an element name.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            public void processDeserializedAdopted(Script script) throws SerializationException {
                setProp("ExpressionScript", script);
            }
        });
    }

    protected InlineImageParam createDeserializedObject() {
        return new InlineImageParam((String) getProp("Name"), (Script) getProp("ExpressionScript"));
    }

}
