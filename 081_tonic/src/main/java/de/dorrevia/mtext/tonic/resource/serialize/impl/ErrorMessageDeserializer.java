/*
 * Rebuilds an ErrorMessage from code and subcode attributes plus Message and Detail child
 * elements. The attributes go through the enum converters, the message is kept as a single prop,
 * and the details are gathered into a collection. createDeserializedObject then passes code,
 * subcode, message and details to the constructor. Child element names are accepted both
 * capitalized, as ErrorMessageSerializer writes them, and in lowercase.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ErrorMessageDeserializer extends AbstractPropDeserializer<ErrorMessage> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ErrorMessage> {
        @Override
        public ErrorMessageDeserializer createDeserializer() {
            return new ErrorMessageDeserializer();
        }
    }

    public ErrorMessageDeserializer() {
        super("ErrorMessage");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // Each converter turns the attribute text into its enum constant through valueOf, so text
        // that names no constant fails here with an exception from valueOf.
        setProp("Code", new ErrorMessageCodeConverter().deconvert(input.getAttributeValue("code")));
        setProp("Subcode", new ErrorMessageSubcodeConverter().deconvert(input.getAttributeValue("subcode")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Message is stored with setProp as a single value, while Detail below uses addProp so
        // that repeated elements build the Iterable read in createDeserializedObject.
        registerChildElementProcessor(new ChildElementProcessor<String>("Message", String.class) {
            @Override
            public void processDeserializedChild(String child) {
                setProp("Message", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("Detail", String.class) {
            @Override
            public void processDeserializedChild(String child) {
                addProp("Detail", child);
            }
        });
        // The lowercase registrations store into the same props as the capitalized ones, so either
        // spelling yields the same ErrorMessage.
        registerChildElementProcessor(new ChildElementProcessor<String>("message", String.class) {
            @Override
            public void processDeserializedChild(String child) {
                setProp("Message", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("detail", String.class) {
            @Override
            public void processDeserializedChild(String child) {
                addProp("Detail", child);
            }
        });
    }

    @Override
    protected ErrorMessage createDeserializedObject() {
        return new ErrorMessage(
                (ErrorMessage.Code)getProp("Code"),
                (ErrorMessage.Subcode)getProp("Subcode"),
                (String)getProp("Message"),
                (Iterable<String>)getProp("Detail")
        );
    }
}
