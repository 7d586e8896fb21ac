/*
 * Builds UserData from a "UserData" element through a builder obtained from UserData.builder().
 * The name comes from the "name" attribute. The expression script is received through an adopted
 * processor registered only by class, without a child element name. This matches
 * UserDataSerializer, which writes the script's attributes, text and elements straight into the
 * UserData element. Any parent object is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UserDataDeserializer extends AbstractBuilderDeserializer<UserData, UserData.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<UserData> {

        public UserDataDeserializer createDeserializer() {
            return new UserDataDeserializer();
        }
    }

    public UserDataDeserializer() {
        super("UserData");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // Read after the superclass attributes, into the builder created by createBuilder.
        mBuilder.setName(input.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The processor is keyed by the Script class alone, so the script is taken from the
        // UserData element's own content rather than from a named child.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException {
                mBuilder.setExpressionScript(adopted);
            }
        });
    }

    protected UserData.Builder createBuilder(Object parent) {
        return UserData.builder();
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
