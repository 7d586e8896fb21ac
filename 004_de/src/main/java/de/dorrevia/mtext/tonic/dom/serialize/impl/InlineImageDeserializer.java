/*
 * Reads an "InlineImage" element into an InlineImage whose parent is a SpanItemParent. It adds a
 * "Style" processor for InlineImageStyle to those inherited from AbstractImageDeserializer. Unlike
 * ImageDeserializer, it registers no Hyperlink or Annotations children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineImageDeserializer extends AbstractImageDeserializer<InlineImage, InlineImage.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineImage> {
        public InlineImageDeserializer createDeserializer() {
            return new InlineImageDeserializer();
        }
    }

    public InlineImageDeserializer() {
        super("InlineImage");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The style is read as InlineImageStyle, not ImageStyle, matching the type that getStyle
        // returns on InlineImage.
        registerChildElementProcessor(new ChildElementProcessor<InlineImageStyle>("Style", InlineImageStyle.class) {
            @Override
            public void processDeserializedChild(InlineImageStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
    }

    @Override
    protected InlineImage.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any parent that is not a SpanItemParent;
        // checkParentObject tests the same type.
        return InlineImage.builder((SpanItemParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SpanItemParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof SpanItemParent;
    }
}
