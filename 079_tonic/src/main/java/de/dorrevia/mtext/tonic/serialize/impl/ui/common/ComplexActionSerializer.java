/*
 * Writes a ComplexAction as an element. After the base action attributes come parameter, the
 * localized title and description, shortcut, global, toolbarPriority and the three icon
 * attributes. After the base elements come an Actions wrapper holding the child actions and a
 * Script element. The converted values use the same converter classes that
 * ComplexActionDeserializer uses to read them.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.ActionParameterConverter;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.impl.module.AbstractActionSerializer;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;

/**
 * Serializer for a {@link ComplexAction} abstract object.
 * <pre>
 * {@code
 *  <ComplexAction xml:id="sampleId" actionCode="my_module.sampleAction"
 *              role="page" shortcut="Ctrl+QUESTION_MARK" parameter="parameter"
 *              enabled="true" visible="false">
 *       <Actions>...</Actions>
 *       <Script>Script</Script>
 * </ComplexAction>
 * }
 * </pre>
 */
public class ComplexActionSerializer extends AbstractActionSerializer<ComplexAction> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ComplexAction> {
        public ComplexActionSerializer createSerializer() {
            return new ComplexActionSerializer();
        }
    }

    public ComplexActionSerializer() {
        super("ComplexAction");
    }

    @Override
    protected void serializeAttributes(ComplexAction value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("parameter", new ActionParameterConverter(),
                value.getParameter(), output);

        // The multi-attribute form is used for the Localizable title and description. The
        // deserializer reads them with LocalizableConverter by the same names.
        serializeMultiAttribute("title", new LocalizableConverter(),
                value.getTitle(), output);

        serializeMultiAttribute("description", new LocalizableConverter(),
                value.getDescription(), output);

        serializeAttribute("shortcut", new ShortcutConverter(),
                value.getShortcut(), output);

        // global is left out when getGlobal returns Boolean.FALSE. TRUE and null both go on to
        // serializeAttribute.
        if (value.getGlobal() != Boolean.FALSE) {
            serializeAttribute("global", new BooleanConverter(),
                    value.getGlobal(), output);
        }

        // toolbarPriority is written only when it is set, so a null priority produces no
        // attribute.
        if (value.getToolbarPriority() != null) {
            serializeAttribute("toolbarPriority", new IntegerConverter(),
                    value.getToolbarPriority(), output);
        }

        serializeAttribute("icon", value.getIcon(), output);

        serializeAttribute("disabledIcon", value
                .getDisabledIcon(), output);

        serializeAttribute("selectedIcon", value.getSelectedIcon(),
                output);
    }

    @Override
    protected void serializeElements(ComplexAction value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // The actions are wrapped in an Actions element, which is the only place
        // ComplexActionDeserializer looks for Action and ComplexAction children.
        serializeIterable("Actions", value.getActions(), output, context);

        // The script is written as CDATA, so markup characters in its text are kept as they are
        // without escaping.
        serializeElement("Script", value.getScript(), output, context,
                ContentType.CDATA);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }

}
