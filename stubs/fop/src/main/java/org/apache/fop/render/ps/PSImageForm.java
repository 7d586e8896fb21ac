package org.apache.fop.render.ps;

import org.apache.xmlgraphics.image.loader.ImageInfo;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the PostScript form of an image that keeps the image's info, so that the form can be drawn
 * again without loading the image.
 */
public class PSImageForm extends PSImageFormResource {

    private final ImageInfo info;

    /**
     * @param id an ID for the form
     * @param uri the URI of the image
     * @param info the image's info
     */
    public PSImageForm(int id, String uri, ImageInfo info) {
        super(id, uri);
        this.info = info;
    }

    /**
     * @param name the name of the form
     * @param uri the URI of the image
     * @param info the image's info
     */
    public PSImageForm(String name, String uri, ImageInfo info) {
        super(name, uri);
        this.info = info;
    }

    /** @return the image's info */
    public ImageInfo getImageInfo() {
        return this.info;
    }
}
