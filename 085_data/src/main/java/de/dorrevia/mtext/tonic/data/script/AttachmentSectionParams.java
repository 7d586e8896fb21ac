package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * JS class which is used to return the parameters of attachment section of a form.
 *
 */
public class AttachmentSectionParams extends JavaScriptObject {
    /**
     * Instances only come from JavaScript. isUseOriginalPageSize returns a boxed Boolean, so a
     * property the script did not set can yield null; callers must check for it.
     */
    protected AttachmentSectionParams() {}
    
    /**
     * Returns whether the original page size shall be used.
     * 
     * @return	whether the original page size shall be used.
     */
    public final native Boolean isUseOriginalPageSize() /*-{
    	return this.useOriginalPageSize;
    }-*/;
    
    /**
     * Returns the specification of the pages to be used.
     * 
     * @return	the page range.
     */
    public final native String getPageRange() /*-{
    	return this.pageRange;
    }-*/;
    
    /**
     * Returns the name of the style to be applied.
     * 
     * @return	the style's name.
     */
    public final native String getStyleName() /*-{
    	return this.styleName;
    }-*/;
}
