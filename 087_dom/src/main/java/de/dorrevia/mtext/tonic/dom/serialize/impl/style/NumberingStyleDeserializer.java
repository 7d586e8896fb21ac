/*
 * Reads a NumberingStyle back from its serialized NumberingStyle element. createBuilder makes a
 * NumberingStyle builder that holds the parent as its context. initChildElementProcessors
 * registers one processor for each expected child element, and each processor passes its
 * deserialized value to the shared mBuilder. The parent checks accept anything, so a numbering
 * style can be read under any object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Implements the deserialization of {@link NumberingStyle} objects.
 */
public class NumberingStyleDeserializer extends AbstractStyleDeserializer<NumberingStyle, NumberingStyle.Builder> {

    /**
     * Factory class for creating the deserializer for the content model object type.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<NumberingStyle> {
        @Override
        public NumberingStyleDeserializer createDeserializer() {
            return new NumberingStyleDeserializer();
        }
    }

    public NumberingStyleDeserializer() {
        super("NumberingStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // Runs first so the child processors of the base style deserializer stay registered next
        // to the ones added here.
        super.initChildElementProcessors();
        // Variants are not direct children: they sit inside a Variants wrapper element. Each
        // NumberingStyleVariant found there is appended to the builder, so a wrapper with two
        // variants gives two addVariant calls.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<NumberingStyleVariant>(
                        "NumberingStyleVariant", NumberingStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(NumberingStyleVariant child) throws SerializationException {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Levels>("Levels", Levels.class) {
            @Override
            public void processDeserializedChild(Levels child) throws SerializationException {
                mBuilder.setLevels(child);
            }
        });
        // Registered without a processDeserializedChild override, so this class itself passes
        // nothing from a ParStyle child to the builder; any handling is the default of
        // ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
    }

    @Override
    protected NumberingStyle.Builder createBuilder(Object parent) {
        NumberingStyle.Builder result = NumberingStyle.builder();
        // The parent is stored as the builder's context instead of being checked, because
        // checkParentObject accepts any parent.
        result.setContext(parent);
        return result;
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        // parent can be any object
        return true;
    }

}
