/*
 * Reads a NumberingStyleVariant back from its NumberingStyleVariant element. Each variant is built
 * on its owning NumberingStyle, which must be the parent object. Besides the processors of the
 * base variant deserializer, it registers only one more, for a Levels child, whose value is set on
 * the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Implements the deserialization of {@link NumberingStyleVariant} objects.
 */
public class NumberingStyleVariantDeserializer extends AbstractStyleVariantDeserializer<NumberingStyleVariant, NumberingStyleVariant.Builder> {

    /**
     * Factory class for creating the deserializer for the content model object type.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<NumberingStyleVariant> {
        @Override
        public NumberingStyleVariantDeserializer createDeserializer() {
            return new NumberingStyleVariantDeserializer();
        }
    }

    public NumberingStyleVariantDeserializer() {
        super("NumberingStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the base variant processors registered before Levels is added.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Levels>("Levels", Levels.class) {
            @Override
            public void processDeserializedChild(Levels child) throws SerializationException {
                mBuilder.setLevels(child);
            }
        });
    }

    @Override
    protected NumberingStyleVariant.Builder createBuilder(Object parent) {
        // The cast holds only for a NumberingStyle parent, the same type that checkParentObject
        // accepts; any other parent makes this line throw ClassCastException.
        return NumberingStyleVariant.builder((NumberingStyle)parent);
    }

    protected Class<?> getParentObjectClass() {
        return NumberingStyle.class;
    }

    protected boolean checkParentObject(Object parent) {
        return (parent instanceof NumberingStyle);
    }

}
