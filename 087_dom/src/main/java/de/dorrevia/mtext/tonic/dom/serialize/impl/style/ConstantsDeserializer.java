/*
 * Rebuilds a Constants object from its element. Eight child processors, one for each constant
 * type, each pass the deserialized constant to addProp under the single property name "Constants".
 * createDeserializedObject then reads that name back with getProp and hands the result to the
 * Constants constructor. The processors differ only in element name and class, so supporting
 * another constant type means registering one more processor with the same addProp call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ConstantsDeserializer extends AbstractPropDeserializer<Constants> {

    public ConstantsDeserializer() {
        super("Constants");
    }

    @Override
    protected void initChildElementProcessors() {
        // Inherited processors stay registered, and the ones below are added to them, keyed by
        // element name.
        super.initChildElementProcessors();
        // Every processor in this method writes under the key "Constants". For example, a document
        // holding a ColorConstant and a FontSizeConstant triggers two addProp calls with that key
        // and no type-specific handling. Changing the key in one processor but not in
        // createDeserializedObject leaves that type's constants out of the result.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BaseFontSizeConstant>("BaseFontSizeConstant", BaseFontSizeConstant.class) {
            @Override
            public void processDeserializedChild(BaseFontSizeConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<CharHeightConstant>("CharHeightConstant", CharHeightConstant.class) {
            @Override
            public void processDeserializedChild(CharHeightConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColorConstant>("ColorConstant", ColorConstant.class) {
            @Override
            public void processDeserializedChild(ColorConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColumnWidthConstant>("ColumnWidthConstant", ColumnWidthConstant.class) {
            @Override
            public void processDeserializedChild(ColumnWidthConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementSizeConstant>("ElementSizeConstant", ElementSizeConstant.class) {
            @Override
            public void processDeserializedChild(ElementSizeConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        // FontSizeConstant and BaseFontSizeConstant are separate element names and classes, each
        // with its own processor, yet they feed the same property.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontSizeConstant>("FontSizeConstant", FontSizeConstant.class) {
            @Override
            public void processDeserializedChild(FontSizeConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontStyleValueConstant>("FontStyleValueConstant", FontStyleValueConstant.class) {
            @Override
            public void processDeserializedChild(FontStyleValueConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

        // This is the last of the eight registrations. An element name with no processor here is
        // not collected by any addProp call in this class.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValueConstant>("UnitValueConstant", UnitValueConstant.class) {
            @Override
            public void processDeserializedChild(UnitValueConstant deserializedObject) throws SerializationException {
                addProp("Constants", deserializedObject);
            }
        });

    }

    @Override
    protected Constants createDeserializedObject() {
        // The key read here must match the spelling used by every processor above. The Constants
        // object receives whatever getProp holds for it after all child elements are processed.
        return new Constants(getProp("Constants"));
    }

    /**
     * Each call returns a new deserializer with its own registered processors.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Constants> {
        @Override
        public ConstantsDeserializer createDeserializer() {
            return new ConstantsDeserializer();
        }
    }


}
