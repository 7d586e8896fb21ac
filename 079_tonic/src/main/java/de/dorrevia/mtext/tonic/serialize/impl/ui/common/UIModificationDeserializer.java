/*
 * Rebuilds a UIModification from its element. Two branding attributes are read first: the
 * background color through AlphaColorConverter and the foreground color as plain text. Three
 * wrapper elements each hold a list of modification entries, gathered into their own prop. Two
 * color child elements are decoded straight from their text content. createDeserializedObject then
 * passes the seven props to the UIModification constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.DialogModification;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroupModification;
import de.dorrevia.mtext.tonic.ui.common.UIModification;

public class UIModificationDeserializer extends AbstractPropDeserializer<UIModification> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<UIModification> {
        @Override
        public UIModificationDeserializer createDeserializer() {
            return new UIModificationDeserializer();
        }
    }

    public UIModificationDeserializer() {
        super("UIModification");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("BrandingColor", new AlphaColorConverter().deconvert(input.getAttributeValue("branding-color")));
        setProp("BrandingForegroundColor", input.getAttributeValue("branding-foreground-color"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // A WrapperChildElementProcessor handles the ActionModifications wrapper element and
        // registers, inside it, a processor for each ActionModification entry. This matches
        // UIModificationSerializer, which writes the list under the same wrapper name.
        registerChildElementProcessor(new WrapperChildElementProcessor("ActionModifications") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<ActionModification>("ActionModification", ActionModification.class) {
                    @Override
                    public void processDeserializedChild(ActionModification child) throws SerializationException {
                        // addProp collects every entry under ActionModifications, and the
                        // constructor receives that prop as an Iterable.
                        addProp("ActionModifications", child);
                    }
                });
            }
        });
        // Property group modifications use the same wrapper pattern. The wrapper name
        // GroupModifications must match both the serializer's wrapper and the prop read in
        // createDeserializedObject.
        registerChildElementProcessor(new WrapperChildElementProcessor("GroupModifications") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<PropertyGroupModification>("PropertyGroupModification", PropertyGroupModification.class) {
                    @Override
                    public void processDeserializedChild(PropertyGroupModification child) throws SerializationException {
                        addProp("GroupModifications", child);
                    }
                });
            }
        });
        // Dialog modifications use the same wrapper pattern, with wrapper, prop and serializer
        // names all DialogModifications.
        registerChildElementProcessor(new WrapperChildElementProcessor("DialogModifications") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<DialogModification>("DialogModification", DialogModification.class) {
                    @Override
                    public void processDeserializedChild(DialogModification child) throws SerializationException {
                        addProp("DialogModifications", child);
                    }
                });
            }
        });

        // Unlike the branding color, these colors are child elements rather than attributes; here
        // the element name and the prop name are the same.
        registerChildElementProcessor(new ChildElementProcessor<Color>("InplaceFieldBackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                setProp("InplaceFieldBackgroundColor", child);
            }

            // AlphaColorConverter decodes the element's text content, the same converter type
            // UIModificationSerializer uses to write it. The raw Converter cast bridges the
            // generic types.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>((Converter) new AlphaColorConverter());
            }
        });

        // The text color is read in the same way as the background color above, from its own
        // element into its own prop.
        registerChildElementProcessor(new ChildElementProcessor<Color>("InplaceFieldTextColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                setProp("InplaceFieldTextColor", child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>((Converter) new AlphaColorConverter());
            }
        });

    }

    @Override
    protected UIModification createDeserializedObject() {
        // The three lists are cast to Iterable, the same form the serializer iterates over. The
        // argument order follows the constructor's parameter order.
        return new UIModification(
                (Iterable<ActionModification>) getProp("ActionModifications"),
                (Iterable<PropertyGroupModification>) getProp("GroupModifications"),
                (Iterable<DialogModification>) getProp("DialogModifications"),
                (Color) getProp("BrandingColor"),
                (String) getProp("BrandingForegroundColor"),
                (Color) getProp("InplaceFieldBackgroundColor"),
                (Color) getProp("InplaceFieldTextColor"));
    }

}
