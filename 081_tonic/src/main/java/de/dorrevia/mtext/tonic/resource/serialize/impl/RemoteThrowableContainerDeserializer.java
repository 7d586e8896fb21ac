/*
 * Reads a RemoteThrowableContainer: message and original class name from attributes, a StackTrace
 * wrapper whose StackTraceElement children are collected one by one, and a Cause child of the same
 * container type. Because the cause is itself read as a RemoteThrowableContainer, a chain of
 * causes arrives as nested Cause elements, one level per cause. createDeserializedObject builds
 * the result from the props once all of them are stored.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.RemoteThrowableContainer;
import de.dorrevia.mtext.tonic.resource.StackTraceElement;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class RemoteThrowableContainerDeserializer extends AbstractPropDeserializer<RemoteThrowableContainer> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<RemoteThrowableContainer> {

        public RemoteThrowableContainerDeserializer createDeserializer() {
            return new RemoteThrowableContainerDeserializer();
        }
    }

    public RemoteThrowableContainerDeserializer() {
        super("RemoteThrowableContainer");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Message", input.getAttributeValue("message"));
        setProp("OriginalClass", input.getAttributeValue("originalClass"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The wrapper's inner processor adds each frame to the StackTrace prop, so frames
        // accumulate; StackTraceElement here is the imported resource class, not the java.lang
        // one.
        registerChildElementProcessor(new WrapperChildElementProcessor("StackTrace") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<StackTraceElement>("StackTraceElement",
                        StackTraceElement.class) {
                    public void processDeserializedChild(StackTraceElement child) throws SerializationException {
                        addProp("StackTrace", child);
                    }
                });
            }
        });
        // A single Cause is kept with setProp; its own cause, if present, was already handled
        // while that child was deserialized.
        registerChildElementProcessor(new ChildElementProcessor<RemoteThrowableContainer>("Cause", RemoteThrowableContainer.class) {
            public void processDeserializedChild(RemoteThrowableContainer child) throws SerializationException {
                setProp("Cause", child);
            }
        });
    }

    @Override
    protected RemoteThrowableContainer createDeserializedObject() {
        // The stack trace is cast to List, relying on addProp having gathered one; the class name
        // is passed before the message, the reverse of the order the attributes are read in.
        return new RemoteThrowableContainer((String) getProp("OriginalClass"), (String) getProp("Message"),
                (RemoteThrowableContainer) getProp("Cause"), (List<StackTraceElement>) getProp("StackTrace"));
    }
}
