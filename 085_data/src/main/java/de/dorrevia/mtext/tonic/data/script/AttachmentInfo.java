package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * JS class on which information about an attachment is stored.
 *
 */
public class AttachmentInfo extends JavaScriptObject {
    public static AttachmentInfo create() {
        // createObject gives an empty JavaScript object. Properties stay undefined until a setter
        // has been called.
        return (AttachmentInfo) JavaScriptObject.createObject();
    }
    
    /**
     * Overlay types need a protected no-argument constructor, so instances only come from create
     * or from JavaScript.
     */
    protected AttachmentInfo() {}
    
    /**
     * Sets the URLs to preview image pages.
     * 
     * @param previewsURLs	the URLs of the preview image pages.
     */
    public final native void setPreviewsURLs(String[] previewsURLs) /*-{
        this.previewsURLs = previewsURLs;
    }-*/;
    
    /**
     * Sets the number of pages in the preview images PDF.
     * 
     *  @param pageCount	the page count.
     */
    public final native void setPageCount(int pageCount) /*-{
        this.pageCount = pageCount;
    }-*/;

    /**
     * Sets the size of the attachment.
     * 
     * @param size	the size (in bytes).
     */
    public final native void setSize(int size) /*-{
        this.size = size;
    }-*/;
}
