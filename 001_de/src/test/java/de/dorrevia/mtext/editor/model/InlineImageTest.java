package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;

import org.junit.jupiter.api.Test;

/**
 * An inline image of 200 x 100 twips whose width property is 2000 twips.
 */
class InlineImageTest {

    /** The height follows the set width at the image data's aspect ratio. */
    @Test
    void sizesTheImageFromItsWidthProperty() {
        InlineImageProperties props = new InlineImageProperties();
        props.set(InlineImageProperties.WIDTH, InlineImageProperties.WIDTH.createValue(new UnitValue(2000, UnitValue.INTERNAL)));
        ImageData data = new ImageData() {
            @Override
            public int getImageDataType() {
                return TYPE_BITMAP;
            }

            @Override
            public int getHeight() {
                return 100;
            }

            @Override
            public int getWidth() {
                return 200;
            }
        };

        assertEquals(new Point(2000, 1000), new InlineImage(null, null, props, data).getImageSize());
    }
}
