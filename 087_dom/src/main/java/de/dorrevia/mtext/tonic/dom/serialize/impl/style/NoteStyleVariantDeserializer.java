/*
 * Reads a NoteStyleVariant with the same numbering and indent properties that
 * NoteStyleDeserializer also handles: numbering format, pattern and separator, tab, first-line
 * indent and indent. Each processor passes its parsed value to the matching setter on mBuilder,
 * which createBuilder makes from the parent NoteStyle. Format, separator and both indents are
 * parsed through ConverterDeserializer wrappers, while pattern and tab use the inherited
 * deserializer. Unlike NoteStyleDeserializer, it requires the parent to be a NoteStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NoteStyleVariantDeserializer
        extends AbstractStyleVariantDeserializer<NoteStyleVariant, NoteStyleVariant.Builder> {

    /**
     * Each call returns a new instance with its own builder, so variants read in separate runs
     * never share state.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<NoteStyleVariant> {

        public NoteStyleVariantDeserializer createDeserializer() {
            return new NoteStyleVariantDeserializer();
        }
    }

    public NoteStyleVariantDeserializer() {
        // This name matches the NoteStyleVariant processor that NoteStyleDeserializer registers
        // inside its Variants wrapper.
        super("NoteStyleVariant");
    }

    protected void initChildElementProcessors() {
        // The inherited variant processors must be registered first, or their element names would
        // go unhandled.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("NumberingFormat", NumberingFormat.class) {
            @Override
            public void processDeserializedChild(NumberingFormat element) throws SerializationException {
                mBuilder.setNumberingFormat(element);
            }

            @Override
            public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException {
                // A fresh NumberingFormatConverter is wrapped on each call, as in
                // NoteStyleDeserializer.
                return new ConverterDeserializer<NumberingFormat>(new NumberingFormatConverter());
            }
        });

        // NumberingPattern and Tab have no createDeserializer override, so their parsing comes
        // from the inherited processor for their types.
        registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("NumberingPattern", NumberingPattern.class) {
            @Override
            public void processDeserializedChild(NumberingPattern element) throws SerializationException {
                mBuilder.setNumberingPattern(element);
            }
        });

        // The separator is parsed into a SeparatorType by SeparatorTypeConverter and then passed
        // to the builder.
        registerChildElementProcessor(new ChildElementProcessor<SeparatorType>("Separator", SeparatorType.class) {
            @Override
            public void processDeserializedChild(SeparatorType element) throws SerializationException {
                mBuilder.setSeparator(element);
            }

            @Override
            public Deserializer<SeparatorType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<SeparatorType>(new SeparatorTypeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Tab>("Tab", Tab.class) {
            @Override
            public void processDeserializedChild(Tab element) throws SerializationException {
                mBuilder.setTab(element);
            }
        });

        // FirstLineIndent and Indent are parsed by separate UnitValueConverter instances; only the
        // element name decides which setter gets the value.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("FirstLineIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue element) throws SerializationException {
                mBuilder.setFirstLineIndent(element);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Indent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue element) throws SerializationException {
                mBuilder.setIndent(element);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
    }

    /**
     * The parent is cast to NoteStyle without a check, so any other type throws ClassCastException
     * here; checkParentObject makes the matching test.
     */
    protected NoteStyleVariant.Builder createBuilder(Object parent) {
        return NoteStyleVariant.builder((NoteStyle) parent);
    }

    /**
     * Reports the type that createBuilder casts the parent to.
     */
    protected Class<?> getParentObjectClass() {
        return NoteStyle.class;
    }

    /**
     * instanceof is false for null, so a null parent fails this check.
     */
    protected boolean checkParentObject(Object parent) {
        return parent instanceof NoteStyle;
    }
}
