/*
 * Reads a DialogModification element through a DialogModification.Builder instead of a prop map.
 * Attribute values, and each ActionModification found inside the ActionModifications wrapper, are
 * written straight into mBuilder. createBuilder supplies a new builder, and the parent checks
 * place no limit on where the element may appear.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.DialogCodeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.DialogModification;

/**
 * Deserializer for a {@link DialogModification} object with type key name "DialogModification".<br/>
 * <pre>
 *  {@code
 *  <DialogModification code="my_module.sampleDialog" mode="create" xml:id="sampleId"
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
public class DialogModificationDeserializer extends AbstractUIModificationDeserializer<DialogModification, DialogModification.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DialogModification> {
        public DialogModificationDeserializer createDeserializer() {
            return new DialogModificationDeserializer();
        }
    }

    public DialogModificationDeserializer() {
        super("DialogModification");
    }

    @Override
    protected DialogModification.Builder createBuilder(Object parent) {
        // The parent argument is ignored, and every call returns a fresh builder from
        // DialogModification.builder().
        return DialogModification.builder();
    }

    /**
     * No parent class is required, and checkParentObject returns true, so the element is accepted
     * under any parent object.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // mBuilder must exist by this point, since every line below writes into it.
        super.deserializeAttributes(input, context);
        // DialogCodeConverter turns code into a dialog code. title and icon are stored as raw
        // strings.
        mBuilder.setDialogCode(new DialogCodeConverter().deconvert(
                input.getAttributeValue("code")));
        // message and status are localizable. LocalizableConverter reads each of them from the
        // input by name, which matches serializeMultiAttribute in DialogModificationSerializer.
        mBuilder.setMessage(new LocalizableConverter().deconvert("message", input));
        mBuilder.setTitle(input.getAttributeValue("title"));
        mBuilder.setIcon(input.getAttributeValue("icon"));
        mBuilder.setStatus(new LocalizableConverter().deconvert("status", input));
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // ActionModification elements count only inside an ActionModifications wrapper. Each one
        // is added to the builder as soon as it is read.
        registerChildElementProcessor(new WrapperChildElementProcessor("ActionModifications") {
            protected void initChildElementProcessors() {
               registerChildElementProcessor(new ChildElementProcessor<ActionModification>(
                   "ActionModification", ActionModification.class) {
                public void processDeserializedChild(ActionModification child)
                  throws SerializationException {
                   mBuilder.addActionModification(child);
                 }
               });
             }
         });
    }

}
