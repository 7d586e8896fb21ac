/*
 * Rebuilds the top-level UI object from a UI element. Three attributes are read first: version as
 * an Integer, branding-color as a Color through AlphaColorConverter, and branding-foreground-color
 * kept as plain text. Nine child processors then each store one nested part under its own prop.
 * createDeserializedObject passes all twelve props to the UI constructor in that constructor's
 * parameter order.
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

public class UIDeserializer extends AbstractPropDeserializer<UI> {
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
        super.deserializeAttributes(input, context);
        // IntegerConverter turns attribute text such as "3" into the Integer 3 that the
        // constructor later receives as Version.
        setProp("Version", new IntegerConverter().deconvert(input.getAttributeValue("version")));
        setProp("BrandingColor", new AlphaColorConverter().deconvert(input.getAttributeValue("branding-color")));
        // Unlike the branding color above, the foreground color is stored as the raw attribute
        // string and reaches the UI constructor unconverted.
        setProp("BrandingForegroundColor", input.getAttributeValue("branding-foreground-color"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Each part below is a single child, so it is stored with setProp under a prop named after
        // the part, not added to a list as with toolbars.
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
        registerChildElementProcessor(new ChildElementProcessor<PredefinedColors>(
                "PredefinedColors", PredefinedColors.class) {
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
        registerChildElementProcessor(new ChildElementProcessor<Settings>("Settings", Settings.class) {
            @Override
            public void processDeserializedChild(Settings child) throws SerializationException {
                setProp("Settings", child);
            }
        });
        // The element is named UIContributionLanguage, but its value is stored under the
        // ContributionLanguage prop that createDeserializedObject reads. The element name, prop
        // name and constructor argument must be kept in step.
        registerChildElementProcessor(new ChildElementProcessor<ContributionLanguage>("UIContributionLanguage", ContributionLanguage.class) {
            @Override
            public void processDeserializedChild(ContributionLanguage child) throws SerializationException {
                setProp("ContributionLanguage", child);
            }

            // This processor supplies its own deserializer: ContributionLanguageConverter, wrapped
            // in a ConverterDeserializer, decodes the element's content.
            public Deserializer<ContributionLanguage> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<ContributionLanguage>(new ContributionLanguageConverter());
            }
        });
        // The element name SemanticsTextAnalysis differs from both the type and the prop name
        // SemanticsAnalysisConfiguration, and the prop name must match the getProp call below.
        registerChildElementProcessor(new ChildElementProcessor<SemanticsAnalysisConfiguration>(
                "SemanticsTextAnalysis", SemanticsAnalysisConfiguration.class) {
            @Override
            public void processDeserializedChild(SemanticsAnalysisConfiguration child) throws SerializationException {
                setProp("SemanticsAnalysisConfiguration", child);
            }
        });
    }

    @Override
    protected UI createDeserializedObject() {
        // The arguments follow the UI constructor, not the reading order. Version is read first as
        // an attribute but passed eleventh. Settings is registered before the contribution
        // language but passed last.
        return new UI((EditorAreas) getProp("EditorAreas"), (PropertyPages) getProp("PropertyPages"),
                (Toolbars) getProp("Toolbars"), (ContextMenu) getProp("ContextMenu"),
                (PredefinedColors) getProp("PredefinedColors"), (Shortcuts) getProp("Shortcuts"),
                (Color) getProp("BrandingColor"), (String) getProp("BrandingForegroundColor"),
                (ContributionLanguage) getProp("ContributionLanguage"),
                (SemanticsAnalysisConfiguration) getProp("SemanticsAnalysisConfiguration"),
                (Integer) getProp("Version"), (Settings) getProp("Settings"));
    }
}
