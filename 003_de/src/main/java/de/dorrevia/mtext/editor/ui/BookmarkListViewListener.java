package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Bookmark;

import java.util.EventListener;

/**
 * Listener interface for bookmark list views.
 * 
 *
 */
public interface BookmarkListViewListener extends EventListener {

  /**
   * Called when the user selected a bookmark in the list view.
   * 
   * @param bookmark the selected bookmark.
   */
  public void bookmarkSelected(Bookmark bookmark);
}
