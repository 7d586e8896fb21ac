/*
 * Image info that carries a form field group next to its MIME type, so the loader and ImageForm
 * can reach the group.
 */
package de.dorrevia.mtext.format.extensions.iforms;

import de.dorrevia.mtext.editor.model.FormFieldGroup;

import org.apache.xmlgraphics.image.loader.ImageInfo;

public class ImageInfoForms extends ImageInfo {

    private final FormFieldGroup mImageObj;

    /**
     * The MIME type passed to super must equal ImageLoaderFactoryForms.MIME_TYPE, so the registry
     * pairs this info with that factory.
     */
    public ImageInfoForms(FormFieldGroup imageObj) {
        // The form group has no URI of its own
        super("", "application/X-kw-forms");
        mImageObj = imageObj;
    }

    public FormFieldGroup getImageObj() {
        return mImageObj;
    }
}
