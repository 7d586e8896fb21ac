/*
 * Writes a DialogModification. After the base attributes come code, the localized message, title,
 * icon and the localized status. After the base elements comes an ActionModifications wrapper
 * holding each action modification. The attribute names and converters match the ones that
 * DialogModificationDeserializer reads.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.DialogCodeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DialogModification;

/**
 * Serializer for a {@link DialogModification} object with type key name "DialogModification".<br/>
 * <pre>
 *  {@code
 *  <DialogModification code="my_module.sampleDialog" xml:id="sampleId"
 *          title="my title" icon="/path/to/icon/folder/icon.png">
 *     <message>
 *         <l:i18n key="label_myLabel"/>
 *         <l:i18n locale="de" value="my German label"/>
 *         <l:i18n locale="en" value="my English label"/>
 *     </message>
 *     <ActionModifications>
 *         <ActionModification ...>
 *         ...
 *         </ActionModification>
 *         <ActionModification ...>
 *         ...
 *         </ActionModification>
 *     </ActionModifications>
 * </DialogModification>
 * }
 * </pre>
 */
public class DialogModificationSerializer extends AbstractUIModificationSerializer<DialogModification> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DialogModification> {
        public DialogModificationSerializer createSerializer() {
            return new DialogModificationSerializer();
        }
    }

    public DialogModificationSerializer() {
        super("DialogModification");
    }

    @Override
    protected void serializeAttributes(DialogModification value, Output output,
                                       SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The dialog code is turned into text with DialogCodeConverter, the same class the
        // deserializer uses to parse it.
        serializeAttribute("code", new DialogCodeConverter(),
                value.getDialogCode(), output);
        // message and status use serializeMultiAttribute, the writing side of
        // LocalizableConverter.deconvert(name, input) in the deserializer.
        serializeMultiAttribute("message", new LocalizableConverter(),
                value.getMessage(), output);
        // title and icon are plain strings and need no converter.
        serializeAttribute("title", value.getTitle(), output);
        serializeAttribute("icon", value.getIcon(), output);
        serializeMultiAttribute("status", new LocalizableConverter(),
                value.getStatus(), output);
    }

    @Override
    protected void serializeElements(DialogModification value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The modifications are grouped under a named wrapper element, which is the only place the
        // deserializer looks for them.
        serializeIterable("ActionModifications",
                value.getActionModifications(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same UI namespace URN that the other serializers here return.
        return "urn:dorrevia:mtext:tonic:ui";
    }

}
