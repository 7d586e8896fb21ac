/*
 * Extends the structured-object wrapper built from an owner and a position with a link target
 * string, which is set at construction and only read afterwards.
 */
package de.dorrevia.mtext.format.intermediate;

public class HyperlinkStructuredObjectWrapper extends StructuredObjectWrapper {
    private String mLink;
    
    public HyperlinkStructuredObjectWrapper(Object owner, int position, String link) {
        super(owner, position);
        mLink = link;
    }
    
    public String getLink() {
        return mLink;
    }
}
