/*
 * Reads a "Level" element back into a Level by gathering each part into a named property, then
 * building the Level from them all at once. deserializeAttributes stores Number, FirstLineIndent
 * and Indent through their converters. Each registered child processor stores one child element
 * under its key, and createDeserializedObject casts the ten properties and passes them to the
 * Level constructor in its parameter order. The attribute and element names mirror those
 * LevelSerializer writes, and both sides use the same converter classes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class LevelDeserializer extends AbstractPropDeserializer<Level> {

    public static class Factory implements DeserializerFactory<Level> {
        public LevelDeserializer createDeserializer() {
            return new LevelDeserializer();
        }
    }

    public LevelDeserializer() {
        super("Level");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // A fresh converter turns each attribute string into its value: IntegerConverter gives the
        // Integer and UnitValueConverter the two UnitValues. The casts in createDeserializedObject
        // rely on exactly these types being stored under these keys.
        setProp("Number", new IntegerConverter().deconvert(input.getAttributeValue("number")));
        setProp("FirstLineIndent", new UnitValueConverter().deconvert(input.getAttributeValue("firstLineIndent")));
        setProp("Indent", new UnitValueConverter().deconvert(input.getAttributeValue("indent")));
    }

    protected void initChildElementProcessors() {
        // The base processors are registered first, then one processor per child element name.
        // Each processor only writes its result into the properties, so no Level exists until
        // createDeserializedObject reads them back.
        super.initChildElementProcessors();

        // Image, Symbol and Text all store under the one Definition key, which
        // createDeserializedObject casts to LevelDefinition. This matches the single definition
        // element LevelSerializer writes for a Level.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ImageDefinition>("Image", ImageDefinition.class) {
            public void processDeserializedChild(ImageDefinition child) throws SerializationException {
                LevelDeserializer.this.setProp("Definition", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SymbolDefinition>("Symbol", SymbolDefinition.class) {
            public void processDeserializedChild(SymbolDefinition child) throws SerializationException {
                LevelDeserializer.this.setProp("Definition", child);
            }

        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TextDefinition>("Text", TextDefinition.class) {
            public void processDeserializedChild(TextDefinition child) throws SerializationException {
                LevelDeserializer.this.setProp("Definition", child);
            }
        });
        // LevelSerializer writes Separator through SeparatorTypeConverter, so this processor
        // overrides createDeserializer to read it with a ConverterDeserializer around the same
        // converter. FontSize, FontStyle and TextColor below do the same with their own
        // converters.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SeparatorType>("Separator", SeparatorType.class) {
            public void processDeserializedChild(SeparatorType child) throws SerializationException {
                LevelDeserializer.this.setProp("Separator", child);
            }

            public Deserializer<SeparatorType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<SeparatorType>(new SeparatorTypeConverter());
            }
        });
        // Tab and FontFamily keep the base processor's deserializer for their class, mirroring
        // LevelSerializer, which writes both without a converter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Tab>("Tab", Tab.class) {
            public void processDeserializedChild(Tab child) throws SerializationException {
                LevelDeserializer.this.setProp("Tab", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontSize>("FontSize", FontSize.class) {
            public void processDeserializedChild(FontSize child) throws SerializationException {
                LevelDeserializer.this.setProp("FontSize", child);
            }

            public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<FontSize>(new FontSizeConverter());
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontStyleValue>("FontStyle", FontStyleValue.class) {
            public void processDeserializedChild(FontStyleValue child) throws SerializationException {
                LevelDeserializer.this.setProp("FontStyle", child);
            }

            public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<FontStyleValue>(new FontStyleConverter());
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontFamily>("FontFamily", FontFamily.class) {
            public void processDeserializedChild(FontFamily child) throws SerializationException {
                LevelDeserializer.this.setProp("FontFamily", child);
            }
        });
        // The element is named TextColor while its class is Color. The value is stored under
        // TextColor and ends up as the last Level constructor argument.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("TextColor", Color.class) {
            public void processDeserializedChild(Color child) throws SerializationException {
                LevelDeserializer.this.setProp("TextColor", child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
    }


    /**
     * Each getProp result is cast to the type its key was stored with. A child that never appeared
     * leaves its key unset; for example, a Level written with a TAB separator has no Separator
     * element, so nothing is stored under Separator here.
     */
    protected Level createDeserializedObject() {
        return new Level(
              (Integer)getProp("Number"),
              (LevelDefinition)getProp("Definition"),
              (SeparatorType)getProp("Separator"),
              (Tab)getProp("Tab"),
              (UnitValue)getProp("FirstLineIndent"),
              (UnitValue)getProp("Indent"),
              (FontFamily)getProp("FontFamily"),
              (FontSize)getProp("FontSize"),
              (FontStyleValue)getProp("FontStyle"),
              (Color)getProp("TextColor"));
    }
}
