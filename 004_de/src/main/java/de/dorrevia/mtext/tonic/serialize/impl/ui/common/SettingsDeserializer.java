/*
 * Reads a Settings element by turning each known child element into a typed value, storing it
 * under a prop key, and building one Settings from the stored props. initChildElementProcessors
 * registers one processor per child element name. For each such element, the processor's
 * createDeserializer supplies a reader, mostly a ConverterDeserializer around a single-value
 * converter, and processDeserializedChild stores the result with setProp. createDeserializedObject
 * reads each key back with getProp and casts it for the Settings constructor. For every setting,
 * the element name, prop key, converter type and cast must agree with each other and with what
 * SettingsSerializer writes.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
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

/**
 * Deserializes a {@link Settings}.
 */
public class SettingsDeserializer extends AbstractPropDeserializer<Settings> {
    /**
     * Factory for creating instances of {@link SettingsDeserializer}.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Settings> {
        /**
         * Each call builds a new deserializer, so the props one parse collects through setProp
         * stay with that instance and are not shared with another parse.
         */
        @Override
        public SettingsDeserializer createDeserializer() {
            return new SettingsDeserializer();
        }
    }

    /**
     * "Settings" is the element name handled here. SettingsSerializer writes under the same name
     * and UIDeserializer registers a child processor for it, so all three must change together.
     */
    public SettingsDeserializer() {
        super("Settings");
    }

    @Override
    protected void initChildElementProcessors() {
        // The inherited processors are registered first, and the settings-specific child elements
        // are added after them.
        super.initChildElementProcessors();

        // The value is read with IntegerConverter and stored under a key equal to the element
        // name. The processor's type argument, the converter's result and the (Integer) cast in
        // createDeserializedObject must all be Integer, or that cast throws ClassCastException
        // when the Settings is built.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Autosave", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                setProp("Autosave", child);
            }

            @Override
            public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new IntegerConverter());
            }
        });
        // The Boolean flags all follow one pattern: a BooleanConverter turns the element text into
        // a Boolean, and processDeserializedChild stores it under the element's own name.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("GuideHintAsBubble", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("GuideHintAsBubble", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("AllowSaveAnywayInConflict", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("AllowSaveAnywayInConflict", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("PasteUnformattedTextOnly", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("PasteUnformattedTextOnly", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        // OpenInResponsiveMode is registered before ValidateTextInsertion, while
        // createDeserializedObject passes them the other way round. Values are fetched by key, so
        // this registration order does not decide their argument positions.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("OpenInResponsiveMode", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("OpenInResponsiveMode", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        // This is the only processor here without a createDeserializer override, so the inherited
        // one is used instead of a ConverterDeserializer. The value is a structured element, which
        // TextInsertionCheckOptionSerializer writes as a codepage attribute plus text, not a
        // single text value.
        registerChildElementProcessor(new ChildElementProcessor<TextInsertionCheckOption>
                ("ValidateTextInsertion", TextInsertionCheckOption.class) {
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

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        // SettingsSerializer uses the same ModelPreviewTypeConverter for this element, so reading
        // and writing share one text form.
        registerChildElementProcessor(new ChildElementProcessor<ModelPreviewType>
                ("ModelPreviewType", ModelPreviewType.class) {
            @Override
            public void processDeserializedChild(ModelPreviewType child) throws SerializationException {
                setProp("ModelPreviewType", child);
            }

            @Override
            public Deserializer<ModelPreviewType> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<>(new ModelPreviewTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("TextAnalysisEnabled", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("TextAnalysisEnabled", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        // ShowSpinnerThreshold is the only Long setting. LongConverter here, LongConverter in
        // SettingsSerializer and the (Long) cast must stay matched, because an IntegerConverter on
        // this side would store an Integer and the cast would throw ClassCastException.
        registerChildElementProcessor(new ChildElementProcessor<Long>("ShowSpinnerThreshold", Long.class) {
            @Override
            public void processDeserializedChild(Long child) throws SerializationException {
                setProp("ShowSpinnerThreshold", child);
            }

            @Override
            public Deserializer<Long> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new LongConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("UpdateOnInputTyping", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("UpdateOnInputTyping", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        // InputUpdateDelay and Zoom are plain Integer values with no range check here, so any
        // value IntegerConverter accepts is stored as is.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("InputUpdateDelay", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                setProp("InputUpdateDelay", child);
            }

            @Override
            public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new IntegerConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Zoom", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                setProp("Zoom", child);
            }

            @Override
            public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new IntegerConverter());
            }
        });
        // Both inplace field colors go through AlphaColorConverter, the same converter
        // SettingsSerializer writes them with, so the text forms on both sides agree.
        registerChildElementProcessor(new ChildElementProcessor<Color>("InplaceFieldBackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                setProp("InplaceFieldBackgroundColor", child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlphaColorConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Color>("InplaceFieldTextColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                setProp("InplaceFieldTextColor", child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlphaColorConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("AnnotationsEnabled", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("AnnotationsEnabled", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("ExportDownloadAlways", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                setProp("ExportDownloadAlways", child);
            }

            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BooleanConverter());
            }
        });
        // AutoCollapseSidebarOptionConverter comes from the ui.common package rather than from
        // this one, and SettingsSerializer uses the same converter for this element.
        registerChildElementProcessor(new ChildElementProcessor<AutoCollapseSidebarOption>("AutoCollapseSidebar", AutoCollapseSidebarOption.class) {
            @Override
            public void processDeserializedChild(AutoCollapseSidebarOption child) throws SerializationException {
                setProp("AutoCollapseSidebar", child);
            }

            @Override
            public Deserializer<AutoCollapseSidebarOption> createDeserializer(DeserializerContext context)
                throws SerializationException {
                return new ConverterDeserializer<>(new AutoCollapseSidebarOptionConverter());
            }
        });
    }

    /**
     * Each getProp result is cast to the type of the Settings constructor parameter at that
     * position. The argument order follows that constructor, not the registration order above: for
     * example, ValidateTextInsertion is the fifth argument and OpenInResponsiveMode the seventh.
     * If getProp yields null for a key that was never set, the cast lets it through and the
     * constructor receives null.
     */
    @Override
    protected Settings createDeserializedObject() {
        return new Settings(
                (Integer) getProp("Autosave"),
                (Boolean) getProp("GuideHintAsBubble"),
                (Boolean) getProp("AllowSaveAnywayInConflict"),
                (Boolean) getProp("PasteUnformattedTextOnly"),
                (TextInsertionCheckOption) getProp("ValidateTextInsertion"),
                (Boolean) getProp("ShowRuler"),
                (Boolean) getProp("OpenInResponsiveMode"),
                (ModelPreviewType) getProp("ModelPreviewType"),
                (Boolean) getProp("TextAnalysisEnabled"),
                (Long) getProp("ShowSpinnerThreshold"),
                (Boolean) getProp("UpdateOnInputTyping"),
                (Integer) getProp("InputUpdateDelay"),
                (Integer) getProp("Zoom"),
                (Color) getProp("InplaceFieldBackgroundColor"),
                (Color) getProp("InplaceFieldTextColor"),
                (Boolean) getProp("AnnotationsEnabled"),
                (Boolean) getProp("ExportDownloadAlways"),
                (AutoCollapseSidebarOption) getProp("AutoCollapseSidebar"));
    }

}
