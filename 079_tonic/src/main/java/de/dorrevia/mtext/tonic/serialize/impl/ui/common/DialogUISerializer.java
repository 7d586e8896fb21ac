/*
 * Writes a DialogUI. After the base attributes it adds code, modal, resizable and closable. After
 * the base elements it writes each child from getChildren. DialogUIDeserializer reads the same
 * attribute names back with the same converter classes.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.DialogCodeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

/**
 * Serializer for a {@link DialogUI} object with type key name "DialogUI".<br/>
 * <pre>
 *  {@code
 *  <DialogUI code="my_module.sampleDialog" modal="true" resizable="true" closable="false" xml:id="sampleId">
 *      <ColorPicker ...>
 *      ...
 *      </ColorPicker>
 *      <ScriptTextArea ...>
 *      ...
 *      </ScriptTextArea>
 *  </DialogUI>
 * }
 * </pre>
 */
public class DialogUISerializer extends UIElementContainerSerializer<DialogUI> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DialogUI> {
        public DialogUISerializer createSerializer() {
            return new DialogUISerializer();
        }
    }

    public DialogUISerializer() {
        super("DialogUI");
    }

    @Override
    protected void serializeAttributes(DialogUI value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The code is written through DialogCodeConverter, the same class the deserializer parses
        // it with.
        serializeAttribute("code", new DialogCodeConverter(),
                value.getDialogCode(), output);
        // All three flags are written on every call, unlike the conditional attributes in
        // ComplexActionSerializer.
        serializeAttribute("modal", new BooleanConverter(),
                value.isModal(), output);
        serializeAttribute("resizable", new BooleanConverter(),
                value.isResizable(), output);
        serializeAttribute("closable", new BooleanConverter(),
                value.isClosable(), output);
    }

    @Override
    protected void serializeElements(DialogUI value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Children come last, after the base class elements.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace URN that the other UI serializers here return.
        return "urn:dorrevia:mtext:tonic:ui";
    }

}
