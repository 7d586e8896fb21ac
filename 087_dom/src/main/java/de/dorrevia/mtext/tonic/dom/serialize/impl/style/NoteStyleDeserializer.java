/*
 * Reads a NoteStyle element into a NoteStyle.Builder. After the inherited style processors, it
 * adds handlers for a Variants wrapper of NoteStyleVariant entries, CSS classes, numbering format,
 * pattern and separator, tab and two indents, plus six nested style element types.
 * NumberingFormat, Separator and both indents go through a ConverterDeserializer; the other
 * properties use the inherited processor's deserializer. Unlike the variant deserializers it
 * requires nothing of the parent: createBuilder only records the parent as the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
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

public class NoteStyleDeserializer
        extends AbstractStyleDeserializer<NoteStyle, NoteStyle.Builder> {

    /**
     * Each call returns a new instance, so each run builds into its own mBuilder.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<NoteStyle> {

        public NoteStyleDeserializer createDeserializer() {
            return new NoteStyleDeserializer();
        }
    }

    public NoteStyleDeserializer() {
        // Same element name that NoteStyleSerializer passes to its base constructor.
        super("NoteStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // The inherited processors are registered before the note-specific ones, so the base
        // style's element names stay handled.
        super.initChildElementProcessors();

        // Matches the "Variants" element that NoteStyleSerializer writes with serializeIterable.
        // The wrapper's own initChildElementProcessors registers just one processor, for
        // NoteStyleVariant.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants") {

            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NoteStyleVariant>("NoteStyleVariant", NoteStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(NoteStyleVariant element) throws SerializationException {
                        // The qualified this reaches the enclosing NoteStyleDeserializer's builder
                        // from two anonymous classes deep, so each variant read inside the wrapper
                        // is added to the note style being built.
                        NoteStyleDeserializer.this.mBuilder.addVariant(element);
                    }
                });
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String element) throws SerializationException {
                // The CSS classes arrive as one String and are stored as read, with no splitting
                // here.
                mBuilder.setAdditionalCssClasses(element);
            }
        });

        // NumberingFormat and Separator are parsed through their converters, while
        // NumberingPattern and Tab rely on the inherited deserializer for their types.
        registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("NumberingFormat", NumberingFormat.class) {
            @Override
            public void processDeserializedChild(NumberingFormat element) throws SerializationException {
                mBuilder.setNumberingFormat(element);
            }

            @Override
            public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<NumberingFormat>(new NumberingFormatConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("NumberingPattern", NumberingPattern.class) {
            @Override
            public void processDeserializedChild(NumberingPattern element) throws SerializationException {
                mBuilder.setNumberingPattern(element);
            }
        });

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

        // FirstLineIndent and Indent are both UnitValues, each parsed by its own fresh
        // UnitValueConverter and sent to its own setter.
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

        // These six processors override nothing, so both the deserializer used and what is done
        // with each parsed style come from the inherited ChildElementProcessor. NoteStyle is among
        // them, so a note style element may contain another NoteStyle element.
        registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<NoteStyle>("NoteStyle", NoteStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle", NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class));
    }

    protected NoteStyle.Builder createBuilder(Object parent) {
        // The builder is created without the parent; the parent, possibly null because
        // checkParentObject accepts everything, is only stored through setContext.
        NoteStyle.Builder result = NoteStyle.builder();
        result.setContext(parent);

        return result;
    }

    protected Class<?> getParentObjectClass() {
        // A null parent class together with checkParentObject always returning true means that no
        // parent type is required.
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
