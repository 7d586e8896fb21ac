/*
 * Writes a Settings as a "Settings" element in the UI namespace, with one child element per
 * setting, under the same names SettingsDeserializer registers. serializeElements first emits the
 * inherited elements. It then writes each setting through serializeElement with the converter that
 * turns its value into text, and getNamespace supplies the namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.AutoCollapseSidebarOptionConverter;
import de.dorrevia.mtext.tonic.ui.common.Settings;

/**
 * Serializes a {@link Settings}.
 */
public class SettingsSerializer extends AbstractSerializer<Settings> {
    /**
     * Factory for creating {@link SettingsSerializer}.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<Settings> {

        @Override
        public SettingsSerializer createSerializer() {
            return new SettingsSerializer();
        }
    }

    public SettingsSerializer() {
        super("Settings");
    }

    @Override
    protected void serializeElements(Settings value, Output output, SerializerContext context) throws SerializationException {
        // The inherited elements are written before the settings, so they come first in the
        // output.
        super.serializeElements(value, output, context);

        // The children are written in this call order, with OpenInResponsiveMode before
        // ValidateTextInsertion as in SettingsDeserializer's registration. Each converter is
        // created anew per call and must match the one the deserializer uses for the same element
        // name.
        serializeElement("Autosave", new IntegerConverter(), value.getAutosave(),
                output, context);
        serializeElement("GuideHintAsBubble", new BooleanConverter(), value.getGuideHintAsBubble(),
                output, context);
        serializeElement("AllowSaveAnywayInConflict", new BooleanConverter(), value.getAllowSaveAnywayInConflict(),
                output, context);
        serializeElement("PasteUnformattedTextOnly", new BooleanConverter(), value.getPasteUnformattedTextOnly(),
                output, context);
        serializeElement("OpenInResponsiveMode", new BooleanConverter(), value.getOpenInResponsiveMode(),
                output, context);
        // ValidateTextInsertion is the only setting written without a converter, matching the
        // deserializer's processor that has no createDeserializer override. Its value type has its
        // own serializer, TextInsertionCheckOptionSerializer, in this package.
        serializeElement("ValidateTextInsertion", value.getValidateTextInsertion(), output, context);
        serializeElement("ShowRuler", new BooleanConverter(), value.getShowRuler(),
                output, context);
        serializeElement("ModelPreviewType", new ModelPreviewTypeConverter(), value.getModelPreviewType(),
                output, context);
        serializeElement("TextAnalysisEnabled", new BooleanConverter(), value.getTextAnalysisEnabled(),
                output, context);
        serializeElement("ShowSpinnerThreshold", new LongConverter(), value.getShowSpinnerThreshold(),
                output, context);
        serializeElement("UpdateOnInputTyping", new BooleanConverter(), value.getUpdateOnInputTyping(),
                output, context);
        serializeElement("InputUpdateDelay", new IntegerConverter(), value.getInputUpdateDelay(),
                output, context);
        serializeElement("Zoom", new IntegerConverter(), value.getZoom(),
                output, context);
        serializeElement("InplaceFieldBackgroundColor", new AlphaColorConverter(), value.getInplaceFieldBackgroundColor(),
                output, context);
        serializeElement("InplaceFieldTextColor", new AlphaColorConverter(), value.getInplaceFieldTextColor(),
                output, context);
        serializeElement("AnnotationsEnabled", new BooleanConverter(), value.getAnnotationsEnabled(),
                output, context);
        serializeElement("ExportDownloadAlways", new BooleanConverter(), value.getExportDownloadAlways(),
                output, context);
        serializeElement("AutoCollapseSidebar", new AutoCollapseSidebarOptionConverter(), value.getAutoCollapseSidebar(),
                output, context);
    }

    /**
     * TextInsertionCheckOptionSerializer returns the same namespace, so a Settings element and a
     * nested option element share it.
     */
    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
