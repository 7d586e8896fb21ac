/*
 * Reads a RemoteLogContainer from five attributes: message, level, logger name, permutation strong
 * name and module name. The level is converted by LogLevelConverter before it is stored, while the
 * others stay strings. A registered processor stores the nested ThrowableContainer child.
 * createDeserializedObject then assembles the container from the stored props, and Factory returns
 * a new instance per call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.LogLevel;
import de.dorrevia.mtext.tonic.resource.RemoteLogContainer;
import de.dorrevia.mtext.tonic.resource.RemoteThrowableContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RemoteLogContainerDeserializer extends AbstractPropDeserializer<RemoteLogContainer> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<RemoteLogContainer> {

        public RemoteLogContainerDeserializer createDeserializer() {
            return new RemoteLogContainerDeserializer();
        }
    }

    public RemoteLogContainerDeserializer() {
        super("RemoteLogContainer");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Message", input.getAttributeValue("message"));
        // Because the level is converted while reading, an unknown level name aborts the whole
        // container with LogLevelConverter's SerializationException.
        setProp("Level", new LogLevelConverter().deconvert(input.getAttributeValue("level")));
        setProp("LoggerName", input.getAttributeValue("loggerName"));
        setProp("PermutationStrongName", input.getAttributeValue("permutationStrongName"));
        setProp("ModuleName", input.getAttributeValue("moduleName"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The element is named ThrowableContainer, matching the serializer's serializeElement
        // call, while its type is RemoteThrowableContainer.
        registerChildElementProcessor(new ChildElementProcessor<RemoteThrowableContainer>("ThrowableContainer", RemoteThrowableContainer.class) {
            public void processDeserializedChild(RemoteThrowableContainer child) throws SerializationException {
                setProp("ThrowableContainer", child);
            }
        });
    }

    @Override
    protected RemoteLogContainer createDeserializedObject() {
        // The constructor order is message, level, logger name, throwable, strong name, module
        // name; several props are strings, so a misordered argument would still compile.
        return new RemoteLogContainer((String) getProp("Message"), (LogLevel) getProp("Level"), (String) getProp("LoggerName"),
                (RemoteThrowableContainer) getProp("ThrowableContainer"), (String) getProp("PermutationStrongName"),
                (String) getProp("ModuleName"));
    }
}
