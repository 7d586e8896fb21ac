package org.apache.fop.render.afp;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;

import org.apache.fop.afp.AFPDataObjectInfo;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: embeds TIFF images natively (as object containers), also those that a
 * Graphics2D paints (converted to a one-page TIFF).
 */
public class AFPNativeTIFFHandlerRawStream extends AFPImageHandlerRawStream {

    /**
     * Makes the object container of a one-page TIFF image without creating it in the data
     * stream.
     * @param afpContext the rendering context
     * @param image the TIFF image
     * @param pos the position and size of the image (in millipoints)
     * @return the data object
     * @throws IOException if the image can't be read
     */
    public AFPDataObjectInfo makeAFPDataObjectInfoSinglePage(AFPRenderingContext afpContext,
            ImageRawStream image, Rectangle pos) throws IOException {
        return makeAFPDataObjectInfo(afpContext, image, pos);
    }
}
