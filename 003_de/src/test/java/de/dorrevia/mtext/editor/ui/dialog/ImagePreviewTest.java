/*
 * Checks that ImagePreview, created with a 200 by 200 size and given an image whose metadata
 * reports 600 by 300, asks its resolver for a thumbnail that keeps the image's proportions within
 * that size. A proxy resolver supplies the metadata and captures the width and height passed to
 * the four-argument resolveImage.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.Dimension;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Before layout the preview asks for a thumbnail of the size it was created with.
 */
class ImagePreviewTest {

    @Test
    void thumbnailBeforeLayoutFitsTheGivenSize() throws Exception {
        Dimension[] requested = new Dimension[1];
        BitmapImageResolver resolver = (BitmapImageResolver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BitmapImageResolver.class }, (proxy, method, args) -> {
                    if ("getImageMetadata".equals(method.getName()))
                        return new BitmapImageMetadata(600, 300, 300, 300);
                    // args.length is read only after the name matches. The third and fourth
                    // arguments are taken as width and height.
                    if ("resolveImage".equals(method.getName()) && args.length == 4)
                        requested[0] = new Dimension((Integer) args[2], (Integer) args[3]);
                    return null;
                });

        ImagePreview preview = new ImagePreview(resolver, new Dimension(200, 200));
        // requested[0] stays null if no four-argument resolveImage call happens during
        // setResource, and the assertion then fails.
        preview.setResource(null, new DocumentName("\\DEMO\\DEMO\\IMAGE"));

        // A 2:1 image fitted into 200 by 200 scales by 200/600, so 600 becomes 200 and 300 becomes
        // 100.
        assertEquals(new Dimension(200, 100), requested[0]);
    }
}
