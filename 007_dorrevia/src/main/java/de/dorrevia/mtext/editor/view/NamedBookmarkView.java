/*
 * Holds a named bookmark without a delegate, so the bookmark draws nothing, takes no space, and
 * exposes only its name.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.NamedBookmark;

public class NamedBookmarkView extends InvisibleView {
    private NamedBookmark mBookmark;
    
    NamedBookmarkView(ViewFactory factory, NamedBookmark bookmark) {
        super(bookmark, null);
        mBookmark = bookmark;
    }
    
    public String getBookmarkName() {
        return mBookmark.getName();
    }
}
