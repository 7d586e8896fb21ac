package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.model.ElementRoleType;

import org.apache.fop.render.intermediate.extensions.Bookmark;
import org.apache.fop.render.intermediate.extensions.BookmarkTree;

/**
 * Builder for BookmarkTree from aBC
 * 
 */
public class BookmarkTreeBuilder {

    public interface BookmarkSource {

        public String getRole();

        public String getAsText();
    }

    private BookmarkTree mBookmarkTree = new BookmarkTree();

    private Bookmark mCurrentBookmark = null;

    public static boolean isBookmark(String role) {
        // A null role is never a bookmark.
        if (role != null && ElementRoleType.HEADING_STRUCTURE_TYPES.indexOf(role) > -1) {
            return true;
        }
        return false;
    }

    public BookmarkTree getBookmarkTree() {
        return mBookmarkTree;
    }

    /**
     * Adds the content of the given aBC to the bookmark tree
     * 
     * @param parPtr a string which should point to the structure element containing the aBC
     * @param source the source of bookmark data <code>aABC</code>
     */
    public void add(String parPtr, BookmarkSource source) {
        if (source.getRole() != null) {
            // The heading level is the role's position in HEADING_STRUCTURE_TYPES; roles not in
            // that list add no bookmark.
            int headingLevel = ElementRoleType.HEADING_STRUCTURE_TYPES.indexOf(source.getRole());
            if (headingLevel != -1) {
                Bookmark bookmark = new Bookmark(source.getAsText(), true, null);
                bookmark.setLevel(headingLevel);
                bookmark.setStructurePointer(parPtr);

                // look level (parent) in the current bookmark tree position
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
}
