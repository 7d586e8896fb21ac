/*
 * Rebuilds a Pages object from a Pages element whose children are ImageDetails elements. Each
 * deserialized ImageDetails child is handed to addProp under the key Images.
 * createDeserializedObject reads that prop back as a List of ImageDetails for the Pages
 * constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class PagesDeserializer extends AbstractPropDeserializer<Pages> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Pages> {

        @Override
        public PagesDeserializer createDeserializer() {
            return new PagesDeserializer();
        }
    }

    public PagesDeserializer() {
        super("Pages");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<ImageDetails>("ImageDetails", ImageDetails.class) {
            @Override
            public void processDeserializedChild(ImageDetails child) throws SerializationException {
                // addProp rather than setProp, because the prop is read back as a list and every
                // ImageDetails child belongs under the one Images key.
                addProp("Images", child);
            }
        });
    }

    @Override
    protected Pages createDeserializedObject() {
        return new Pages((List<ImageDetails>) getProp("Images"));
    }
}
