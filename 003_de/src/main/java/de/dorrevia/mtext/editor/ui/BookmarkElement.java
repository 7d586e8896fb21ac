package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Bookmark;

import java.text.Collator;
import java.util.Locale;

/**
 * Bookmark element contained in bookmark list model.
 * 
 *
 */
public class BookmarkElement implements Comparable<BookmarkElement> {

  private final Bookmark mBookmark;

  /**
   * Creates a bookmark element for the given bookmark.
   * 
   * @param bookmark the bookmark to use.
   */
  public BookmarkElement(Bookmark bookmark) {
    mBookmark = bookmark;
  }

  /**
   * Returns the bookmark for this element.
   * 
   * @return the bookmark.
   */
  public Bookmark getBookmark() {
    return mBookmark;
  }

  /**
   * Returns the bookmark name.
   */
  @Override
  public String toString() {
    // The bookmark name is the text shown for this element.
    return mBookmark.getName();
  }

  /**
   * Compares two bookmark elements based on their bookmark names.
   * 
   * @param o the bookmark element to compare with.
   * 
   * @see Comparable#compareTo(Object)
   */
  public int compareTo(BookmarkElement o) {
    // The collator follows the current UI locale on every comparison, so the sort order changes
    // when that locale changes.
    Locale locale = UI.getInstance().getLocale();
    Collator collator = Collator.getInstance(locale);
    return (collator.compare(mBookmark.getName(), o.getBookmark().getName()));
  }
}
