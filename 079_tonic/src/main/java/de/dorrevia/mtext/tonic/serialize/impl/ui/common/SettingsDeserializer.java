/*
 * Reads a Settings element back into a Settings object. initChildElementProcessors registers one
 * processor for each known child element. Each processor decodes its child, mostly through a
 * converter, and stores the result with setProp under a key equal to the element name.
 * createDeserializedObject then reads those props and passes them to the Settings constructor.
 * Element names and value formats mirror SettingsSerializer, so a setting added or renamed on one
 * side must be changed on the other as well.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.AutoCollapseSidebarOption;
import de.dorrevia.mtext.tonic.ui.common.AutoCollapseSidebarOptionConverter;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;

public class SettingsDeserializer extends AbstractPropDeserializer<Settings> {
	/**
	 * Each call builds a new deserializer, so the props it collects belong to that instance alone.
	 */
	public static class Factory implements DeserializerFactory<Settings> {
		@Override
		public SettingsDeserializer createDeserializer() {
			return new SettingsDeserializer();
		}
	}
	
	public SettingsDeserializer() {
		// The element name handed to the base class; SettingsSerializer passes the same string,
		// which pairs the two classes on one XML element.
		super("Settings");
	}
	
	@Override
	protected void initChildElementProcessors() {
		// The base processors are registered first, so the ones added below extend the inherited
		// set rather than replace it.
		super.initChildElementProcessors();
		// Autosave's text is parsed by IntegerConverter and stored under "Autosave".
		// createDeserializedObject reads it back under that exact string, so the element name, the
		// setProp key and the getProp key must change together.
		registerChildElementProcessor(new ChildElementProcessor<Integer>("Autosave", Integer.class) {

			@Override
			public void processDeserializedChild(Integer child) throws SerializationException {
				setProp("Autosave", child);
			}
			
			public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
				// A fresh converter is created each time a deserializer is requested for this
				// child.
				return new ConverterDeserializer<Integer>(new IntegerConverter());
			}
		});
		// Most boolean settings follow this pattern: BooleanConverter parses the element text and
		// the value is stored under the element name as a Boolean, matching the (Boolean) cast
		// used later.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("GuideHintAsBubble", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("GuideHintAsBubble", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("AllowSaveAnywayInConflict", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("AllowSaveAnywayInConflict", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("PasteUnformattedTextOnly", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("PasteUnformattedTextOnly", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("OpenInResponsiveMode", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("OpenInResponsiveMode", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		// This processor does not override createDeserializer, unlike the others. The value is a
		// nested element with a codepage attribute and text content, as
		// TextInsertionCheckOptionSerializer writes it, so a single string converter would not
		// fit.
		registerChildElementProcessor(new ChildElementProcessor<TextInsertionCheckOption>("ValidateTextInsertion", TextInsertionCheckOption.class) {

			@Override
			public void processDeserializedChild(TextInsertionCheckOption child) throws SerializationException {
				setProp("ValidateTextInsertion", child);
			}

		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("ShowRuler", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("ShowRuler", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		// ModelPreviewType is decoded with ModelPreviewTypeConverter, the same converter
		// SettingsSerializer uses to write it.
		registerChildElementProcessor(new ChildElementProcessor<ModelPreviewType>("ModelPreviewType", ModelPreviewType.class) {

			@Override
			public void processDeserializedChild(ModelPreviewType child) throws SerializationException {
				setProp("ModelPreviewType", child);
			}

			public Deserializer<ModelPreviewType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<ModelPreviewType>(new ModelPreviewTypeConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("TextAnalysisEnabled", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("TextAnalysisEnabled", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		// ShowSpinnerThreshold is the only setting stored as a Long. createDeserializedObject
		// casts it to Long, so the converter and the cast must agree or a ClassCastException
		// follows.
		registerChildElementProcessor(new ChildElementProcessor<Long>("ShowSpinnerThreshold", Long.class) {

			@Override
			public void processDeserializedChild(Long child) throws SerializationException {
				setProp("ShowSpinnerThreshold", child);
			}

			public Deserializer<Long> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Long>(new LongConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("UpdateOnInputTyping", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("UpdateOnInputTyping", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		// InputUpdateDelay and Zoom below are plain integers parsed by IntegerConverter, stored as
		// Integer to match their casts.
		registerChildElementProcessor(new ChildElementProcessor<Integer>("InputUpdateDelay", Integer.class) {

			@Override
			public void processDeserializedChild(Integer child) throws SerializationException {
				setProp("InputUpdateDelay", child);
			}

			public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Integer>(new IntegerConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Integer>("Zoom", Integer.class) {

			@Override
			public void processDeserializedChild(Integer child) throws SerializationException {
				setProp("Zoom", child);
			}

			public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Integer>(new IntegerConverter());
			}
		});
		// Both colour settings use AlphaColorConverter, the converter SettingsSerializer writes
		// them with, and are stored as Color objects.
		registerChildElementProcessor(new ChildElementProcessor<Color>("InplaceFieldBackgroundColor", Color.class) {

			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				setProp("InplaceFieldBackgroundColor", child);
			}

			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new AlphaColorConverter());
			}
		});	
		registerChildElementProcessor(new ChildElementProcessor<Color>("InplaceFieldTextColor", Color.class) {

			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				setProp("InplaceFieldTextColor", child);
			}

			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new AlphaColorConverter());
			}
		});	
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("AnnotationsEnabled", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("AnnotationsEnabled", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});		
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("ExportDownloadAlways", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				setProp("ExportDownloadAlways", child);
			}

			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});		
		// AutoCollapseSidebar uses its own converter from the ui.common package; it is the same
		// converter as on the write side.
		registerChildElementProcessor(new ChildElementProcessor<AutoCollapseSidebarOption>("AutoCollapseSidebar", AutoCollapseSidebarOption.class) {

			@Override
			public void processDeserializedChild(AutoCollapseSidebarOption child) throws SerializationException {
				setProp("AutoCollapseSidebar", child);
			}

			public Deserializer<AutoCollapseSidebarOption> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AutoCollapseSidebarOption>(new AutoCollapseSidebarOptionConverter());
			}
		});		
	}
	
	@Override
	protected Settings createDeserializedObject() {
		// Arguments follow the Settings constructor's parameter order, not the registration order
		// above. Here ValidateTextInsertion comes before ShowRuler, and OpenInResponsiveMode comes
		// after it. A new setting needs a processor, a getProp argument at the right position and
		// a line in SettingsSerializer. Each cast must match the type its processor stored.
		return new Settings((Integer)getProp("Autosave"), (Boolean)getProp("GuideHintAsBubble"), (Boolean)getProp("AllowSaveAnywayInConflict"),
				(Boolean)getProp("PasteUnformattedTextOnly"), (TextInsertionCheckOption)getProp("ValidateTextInsertion"), (Boolean)getProp("ShowRuler"),
				(Boolean)getProp("OpenInResponsiveMode"), (ModelPreviewType)getProp("ModelPreviewType"), (Boolean)getProp("TextAnalysisEnabled"),
				(Long)getProp("ShowSpinnerThreshold"), (Boolean)getProp("UpdateOnInputTyping"), (Integer)getProp("InputUpdateDelay"), 
				(Integer)getProp("Zoom"), (Color)getProp("InplaceFieldBackgroundColor"), (Color)getProp("InplaceFieldTextColor"),
				(Boolean)getProp("AnnotationsEnabled"), (Boolean)getProp("ExportDownloadAlways"), (AutoCollapseSidebarOption)getProp("AutoCollapseSidebar"));
	}
	
}
