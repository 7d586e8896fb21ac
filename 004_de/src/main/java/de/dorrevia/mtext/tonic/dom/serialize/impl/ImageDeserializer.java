/*
 * Reads an "Image" element into an Image whose parent is a ContainerElement. On top of the
 * processors inherited from AbstractImageDeserializer, it routes three child elements into the
 * builder. "Hyperlink" is read as a Script and becomes the hyperlink script, "Annotations" becomes
 * the annotations, and "Style" becomes the ImageStyle. ImageSerializer writes these same three
 * names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ImageDeserializer extends AbstractImageDeserializer<Image, Image.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Image> {
        public ImageDeserializer createDeserializer() {
            return new ImageDeserializer();
        }
    }

    public ImageDeserializer() {
        super("Image");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The element name "Hyperlink" differs from the Script type it is read as; the pairing
        // must match the name ImageSerializer uses for getHyperlinkScript.
        registerChildElementProcessor(new ChildElementProcessor<Script>("Hyperlink", Script.class) {
            @Override
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setHyperlinkScript(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Annotations>("Annotations", Annotations.class) {
            @Override
            public void processDeserializedChild(Annotations child) throws SerializationException {
                mBuilder.setAnnotations(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("Style", ImageStyle.class) {
            @Override
            public void processDeserializedChild(ImageStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
    }

    @Override
    protected Image.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any parent that is not a ContainerElement;
        // checkParentObject tests the same type.
        return Image.builder((ContainerElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerElement.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof ContainerElement;
    }
}
