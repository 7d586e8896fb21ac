/*
 * Builds a nested bookmark tree from a sequence of heading sources. A bookmark's level is its
 * role's position in HEADING_STRUCTURE_TYPES, roles not found there are ignored, and the most
 * recent bookmark is kept as the starting point for placing the next one.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.model.ElementRoleType;

import org.apache.fop.render.intermediate.extensions.Bookmark;
import org.apache.fop.render.intermediate.extensions.BookmarkTree;

public class BookmarkTreeBuilder {
    private BookmarkTree mBookmarkTree = new BookmarkTree();
    private Bookmark mCurrentBookmark = null;

    public static boolean isBookmark(String role) {
        return role != null && ElementRoleType.HEADING_STRUCTURE_TYPES.indexOf(role) > -1;
    }

    public BookmarkTree getBookmarkTree() {
        return mBookmarkTree;
    }

    public void add(String parPtr, BookmarkSource source) {
        if (source.getRole() != null) {
            int headingLevel = ElementRoleType.HEADING_STRUCTURE_TYPES.indexOf(source.getRole());
            if (headingLevel != -1) {
                Bookmark bookmark = new Bookmark(source.getAsText(), true, null);
                bookmark.setLevel(headingLevel);
                bookmark.setStructurePointer(parPtr);
                // search proper parent bookmark
                while (mCurrentBookmark != null && headingLevel <= mCurrentBookmark.getLevel()) {
                    mCurrentBookmark = mCurrentBookmark.getParent();
                }
                if (mCurrentBookmark == null) {
                    mBookmarkTree.addBookmark(bookmark);
                } else {
                    mCurrentBookmark.addChildBookmark(bookmark);
                }
                mCurrentBookmark = bookmark;
            }
        }
    }

    public interface BookmarkSource {
        String getRole();
        String getAsText();
    }
}
