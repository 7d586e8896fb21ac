package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model containing bookmarks.
 * 
 *
 */
public class BookmarkListModel extends AbstractListModel {

  private List<BookmarkElement> mBookmarks = new ArrayList<BookmarkElement>();

  /**
   * Returns the number of bookmarks.
   */
  public int getSize() {
    return mBookmarks.size();
  }

  /**
   * Returns the bookmark element at the given index position.
   */
  public Object getElementAt(int index) {
    return mBookmarks.get(index);
  }

  /**
   * Removes all bookmarks.
   */
  public void clear() {
    int size = mBookmarks.size();
    // Nothing to remove: no event is fired, because an interval ending at -1 would be invalid.
    if (size == 0) {
      return;
    }
    mBookmarks.clear();
    if (size > 0) {
      fireIntervalRemoved(BookmarkListModel.this, 0, size - 1);
    }
  }

  /**
   * Adds a bookmark to this list.
   */
  public void addBookmark(Bookmark bookmark) {
    BookmarkElement bookmarkElement = new BookmarkElement(bookmark);
    // The index is taken before adding, so it equals the new element's position.
    int index = mBookmarks.size();
    mBookmarks.add(bookmarkElement);
    fireIntervalAdded(BookmarkListModel.this, index, index);
  }

  /**
   * Replaces all current bookmarks with the bookmarks contained in the given
   * list.
   * 
   * @param bookmarks the bookmarks to be used as list content.
   */
  public void setBookmarks(List<Bookmark> bookmarks) {
    int oldSize = mBookmarks.size();
    mBookmarks.clear();
    for (Bookmark bookmark : bookmarks) {
      mBookmarks.add(new BookmarkElement(bookmark));
    }
    int newSize = mBookmarks.size();
    // Rows present in both lists are reported as changed, and the surplus as added or removed.
    // E.g. 3 to 5: changed 0..2, added 3..4; 5 to 2: changed 0..1, removed 2..4.
    if (newSize > oldSize) {
      if (oldSize > 0) {
        fireContentsChanged(BookmarkListModel.this, 0, oldSize - 1);
      }
      fireIntervalAdded(BookmarkListModel.this, oldSize, newSize - 1);
    } else {
      if (newSize > 0) {
        fireContentsChanged(BookmarkListModel.this, 0, newSize - 1);
      }
      if (newSize < oldSize) {
        fireIntervalRemoved(BookmarkListModel.this, newSize, oldSize - 1);
      }
    }
  }
}
