/*
 * Writes a Settings object as a Settings element in the ui namespace, with one child element per
 * setting. serializeElements emits the settings in a fixed order. Each goes through the converter
 * that SettingsDeserializer uses to read back the element of the same name, so names and
 * converters on both sides must stay paired.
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

public class SettingsSerializer extends AbstractSerializer<Settings> {
	public static class Factory implements SerializerFactory<Settings> {
		@Override
		public SettingsSerializer createSerializer() {
			// A new serializer is returned on each call.
			return new SettingsSerializer();
		}
	}
	
	public SettingsSerializer() {
		super("Settings");
	}
	
	@Override
	protected void serializeElements(Settings value, Output output, SerializerContext context)
			throws SerializationException {
		// Whatever the base class writes comes before the settings elements.
		super.serializeElements(value, output, context);
		// The order of these calls is the order of the elements in the output. It differs from the
		// Settings constructor order, but the deserializer picks each element up by its name.
		serializeElement("Autosave", new IntegerConverter(), value.getAutosave(), output, context);
		serializeElement("GuideHintAsBubble", new BooleanConverter(), value.getGuideHintAsBubble(), output, context);
		serializeElement("AllowSaveAnywayInConflict", new BooleanConverter(), value.getAllowSaveAnywayInConflict(), output, context);
		serializeElement("PasteUnformattedTextOnly", new BooleanConverter(), value.getPasteUnformattedTextOnly(), output, context);
		serializeElement("OpenInResponsiveMode", new BooleanConverter(), value.getOpenInResponsiveMode(), output, context);
		// No converter is passed here, so the setting is written as a nested element rather than
		// converted text. TextInsertionCheckOptionSerializer defines that element as a codepage
		// attribute plus text.
		serializeElement("ValidateTextInsertion", value.getValidateTextInsertion(), output, context);
		serializeElement("ShowRuler", new BooleanConverter(), value.getShowRuler(), output, context);
		serializeElement("ModelPreviewType", new ModelPreviewTypeConverter(), value.getModelPreviewType(), output, context);
		serializeElement("TextAnalysisEnabled", new BooleanConverter(), value.getTextAnalysisEnabled(), output, context);
		// LongConverter matches the Long type expected when the value is read back.
		serializeElement("ShowSpinnerThreshold", new LongConverter(), value.getShowSpinnerThreshold(), output, context);
		serializeElement("UpdateOnInputTyping", new BooleanConverter(), value.getUpdateOnInputTyping(), output, context);
		serializeElement("InputUpdateDelay", new IntegerConverter(), value.getInputUpdateDelay(), output, context);
		serializeElement("Zoom", new IntegerConverter(), value.getZoom(), output, context);
		serializeElement("InplaceFieldBackgroundColor", new AlphaColorConverter(), value.getInplaceFieldBackgroundColor(), output, context);
		serializeElement("InplaceFieldTextColor", new AlphaColorConverter(), value.getInplaceFieldTextColor(), output, context);
		serializeElement("AnnotationsEnabled", new BooleanConverter(), value.getAnnotationsEnabled(), output, context);
		serializeElement("ExportDownloadAlways", new BooleanConverter(), value.getExportDownloadAlways(), output, context);
		serializeElement("AutoCollapseSidebar", new AutoCollapseSidebarOptionConverter(), value.getAutoCollapseSidebar(), output, context);
	}
	
	/**
	 * Namespace of the written Settings element; the other ui serializers here return the same
	 * URN.
	 */
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
