/*
 * Reads a UI element into a UI object. deserializeAttributes turns three attributes into props,
 * and each known child element becomes a prop through a registered processor.
 * createDeserializedObject builds the UI from these twelve props. Every child except the
 * contribution language is read by the inherited createDeserializer, while the contribution
 * language is read as text through ContributionLanguageConverter. Two prop keys differ from their
 * element names, so a key change must be made both where setProp stores it and where getProp reads
 * it.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ContextMenu;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.EditorAreas;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.ui.common.PropertyPages;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.Shortcuts;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;
import de.dorrevia.mtext.tonic.ui.common.UI;

/**
 * Deserializes a {@link UI}.
 */
public class UIDeserializer extends AbstractPropDeserializer<UI> {
    /**
     * Factory for creating instances of {@link UIDeserializer}.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<UI> {
        @Override
        public UIDeserializer createDeserializer() {
            return new UIDeserializer();
        }
    }

    public UIDeserializer() {
        super("UI");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // The inherited attributes are handled before the UI's own three.
        super.deserializeAttributes(input, context);

        // version is parsed into an Integer and branding-color into a Color, but
        // branding-foreground-color is stored as the raw attribute String to match the (String)
        // cast in createDeserializedObject. Converting it to a Color here would make that cast
        // throw ClassCastException.
        setProp("Version", new IntegerConverter().deconvert(
                input.getAttributeValue("version")));
        setProp("BrandingColor", new AlphaColorConverter().deconvert(
                input.getAttributeValue("branding-color")));
        setProp("BrandingForegroundColor",
                input.getAttributeValue("branding-foreground-color"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<EditorAreas>("EditorAreas", EditorAreas.class) {
            @Override
            public void processDeserializedChild(EditorAreas child) throws SerializationException {
                setProp("EditorAreas", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PropertyPages>("PropertyPages", PropertyPages.class) {
            @Override
            public void processDeserializedChild(PropertyPages child) throws SerializationException {
                setProp("PropertyPages", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Toolbars>("Toolbars", Toolbars.class) {
            @Override
            public void processDeserializedChild(Toolbars child) throws SerializationException {
                setProp("Toolbars", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ContextMenu>("ContextMenu", ContextMenu.class) {
            @Override
            public void processDeserializedChild(ContextMenu child) throws SerializationException {
                setProp("ContextMenu", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PredefinedColors>("PredefinedColors", PredefinedColors.class) {
            @Override
            public void processDeserializedChild(PredefinedColors child) throws SerializationException {
                setProp("PredefinedColors", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Shortcuts>("Shortcuts", Shortcuts.class) {
            @Override
            public void processDeserializedChild(Shortcuts child) throws SerializationException {
                setProp("Shortcuts", child);
            }
        });
        // This child is read by the inherited createDeserializer; SettingsDeserializer handles an
        // element of this same name.
        registerChildElementProcessor(new ChildElementProcessor<Settings>("Settings", Settings.class) {
            @Override
            public void processDeserializedChild(Settings child) throws SerializationException {
                setProp("Settings", child);
            }
        });
        // The element UIContributionLanguage is stored under the key ContributionLanguage. Unlike
        // its siblings, it is read from element text by ContributionLanguageConverter rather than
        // as a nested structure.
        registerChildElementProcessor(new ChildElementProcessor<ContributionLanguage>("UIContributionLanguage", ContributionLanguage.class) {
            @Override
            public void processDeserializedChild(ContributionLanguage child) throws SerializationException {
                setProp("ContributionLanguage", child);
            }

            @Override
            public Deserializer<ContributionLanguage> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<>(new ContributionLanguageConverter());
            }
        });
        // The element SemanticsTextAnalysis is stored under the key
        // SemanticsAnalysisConfiguration, which is the name createDeserializedObject reads it back
        // with.
        registerChildElementProcessor(new ChildElementProcessor<SemanticsAnalysisConfiguration>("SemanticsTextAnalysis", SemanticsAnalysisConfiguration.class) {
            @Override
            public void processDeserializedChild(SemanticsAnalysisConfiguration child) throws SerializationException {
                setProp("SemanticsAnalysisConfiguration", child);
            }
        });
    }

    /**
     * Arguments follow the UI constructor's parameter order, so attribute props sit between child
     * props: BrandingColor is the seventh argument, Version the eleventh and Settings the twelfth.
     * Each cast must match the type that setProp stored for that key.
     */
    @Override
    protected UI createDeserializedObject() {
        return new UI((EditorAreas) getProp("EditorAreas"), (PropertyPages) getProp("PropertyPages"),
                (Toolbars) getProp("Toolbars"), (ContextMenu) getProp("ContextMenu"), (PredefinedColors) getProp("PredefinedColors"),
                (Shortcuts) getProp("Shortcuts"), (Color) getProp("BrandingColor"), (String) getProp("BrandingForegroundColor"),
                (ContributionLanguage) getProp("ContributionLanguage"), (SemanticsAnalysisConfiguration) getProp("SemanticsAnalysisConfiguration"),
                (Integer) getProp("Version"), (Settings) getProp("Settings"));
    }
}
