package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.UnnamedBookmark;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for displaying the list of bookmarks
 * 
 *
 */
public class SwingBookmarkPanel extends JPanel {
    /**
     * Nesting counter rather than a flag. While it is above zero, selection changes come from code
     * and are not passed on to the listeners.
     */
    private SwingLocalizator mLocalizator;
    private JList mBookmarkList;
    private JPanel mMainPanel;
    
    private BookmarkListModel mBookmarkListModel;
    
    private int mUpdating;
    
    private List<BookmarkListViewListener> mChangeListeners 
                            = new ArrayList<BookmarkListViewListener>();
    
    /*
     * Ctor
     */
    public SwingBookmarkPanel(SwingLocalizator localizator) {
        mLocalizator = localizator;
        // A 1x1 grid makes the single main panel fill the whole bookmark panel.
        setLayout(new GridLayout(1, 1));
        
        // This is a static call on UnnamedBookmark, so the localized label is set at class level
        // and not just for this panel.
        UnnamedBookmark.setName(mLocalizator.getString("BOOKMARK_UNNAMED_LABEL"));
        
        // On default, fill the entire bookmark panel
        add(getMainPanel());
    }
    
    /**
     * Built once on first call: caption at the top, scrolling list in the center. Later calls
     * return the same panel.
     */
    private JPanel getMainPanel() {
        if (mMainPanel == null) {
            mMainPanel = new JPanel(new BorderLayout());
            
            // The caption
            JLabel lblBookmarks 
                = new JLabel(mLocalizator.getString("BOOKMARK_LIST_CAPTION"));
            // Insets the caption 5 px at top, left and bottom, with none on the right.
            lblBookmarks.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
            mMainPanel.add(lblBookmarks, BorderLayout.NORTH);
            
            // The bookmark list
            JScrollPane scrollPane = new JScrollPane(getBookmarkList());
            
            mMainPanel.add(scrollPane, BorderLayout.CENTER);
        }
        return mMainPanel;
    }
    
    /**
     * Return the list for the bookmark list view
     */  
    @SuppressWarnings({ "rawtypes", "unchecked" })
    JList getBookmarkList() {
        if (mBookmarkList == null) {
            mBookmarkList = new JList(getBookmarkModel());
            mBookmarkList.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            // Single selection keeps getSelectedIndex tied to the one bookmark that gets reported.
            mBookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            mBookmarkList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Ignores intermediate events while the user drags, and events caused by
                    // selectBookmark.
                    if (e.getValueIsAdjusting() || isUpdating()) return;
                    
                    int i = mBookmarkList.getSelectedIndex();
                    BookmarkListModel model = getBookmarkModel();
                    // Index -1 means the selection was cleared. The upper bound also guards
                    // against an index past the model's end.
                    if (i >= 0 && i < model.getSize()) {
                        BookmarkElement element = (BookmarkElement) model.getElementAt(i);
                        fireSelectionChanged(element);
                    }
                }
            });
        }
        return mBookmarkList;
    }
    
    /*
     * Return list model for the list
     */
    private BookmarkListModel getBookmarkModel() {
        if (mBookmarkListModel == null) {
            mBookmarkListModel = new BookmarkListModel();
        }
        return mBookmarkListModel;
    }
    
    /**
     * Set the bookmarks to be displayed in the list
     * @param bookmarks the bookmarks to display
     */
    public void setBookmarks(List<Bookmark> bookmarks) {
        BookmarkListModel bookmarkModel = getBookmarkModel();
        bookmarkModel.setBookmarks(bookmarks);
    }
    
    /**
     * Register listener for changes of selection in list
     */
    void addChangeListener(BookmarkListViewListener listener) {
        mChangeListeners.add(listener);
    }
    
    /**
     * Deregister listener if not necessary anymore
     */
    void removeChangeListener(BookmarkListViewListener listener) {
        mChangeListeners.remove(listener);
    }
    
    /*
     * Inform all listeners about selection change
     */
    private void fireSelectionChanged(BookmarkElement element) {
        // Second guard, so a call that reaches here during an update still notifies nobody.
        if (isUpdating()) return;
        
        for (int i=0; i < mChangeListeners.size(); i++) {
            BookmarkListViewListener bookmarkListViewListener 
                = mChangeListeners.get(i);
            
            bookmarkListViewListener.bookmarkSelected(element.getBookmark());
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling a Swing container does not disable its children, so the list is switched
        // explicitly.
        getBookmarkList().setEnabled(enabled);
    }
    
    /**
     * Find a specific Bookmark within a List
     * @param findBookmark the bookmark to look for
     * @param bookmarks the list model to search
     * @return the index of the bookmark with the same start position, or -1
     */
    @SuppressWarnings("rawtypes")
    private int findBookmark(Bookmark findBookmark, ListModel bookmarks) {
        // Matches on start position only and returns the first hit, so two bookmarks at the same
        // position cannot be told apart.
        for (int i=0; i < bookmarks.getSize(); i++) {
            BookmarkElement bookmarkElement 
                = (BookmarkElement) bookmarks.getElementAt(i);
            
            if (findBookmark.getStartPosition() 
                    == bookmarkElement.getBookmark().getStartPosition()) 
            {
                return i;
            }
        }
        return -1;
    }
    
    /*
     * true: We are in update mode -> inform no listener
     */
    private boolean isUpdating() {
        if (mUpdating > 0) return true;
        
        return false;
    }
    
    /**
     * Select the element with the given bookmark in the list, its description
     * is not important, just the startPosition of the bookmark is used
     * 
     * @param bookmark the bookmark to be selected
     */
    public void selectBookmark(Bookmark bookmark) {
        // Raised before touching the selection so the list listener drops the events this method
        // causes.
        mUpdating++;
        if (bookmark == null) {
            mBookmarkList.clearSelection();
        } else {
            int index = findBookmark(bookmark, mBookmarkList.getModel());
            
            mBookmarkList.setSelectedIndex(index);
            
            // Scrolls only for a found entry; there are no cell bounds to show for -1.
            if (index > -1) {
                Rectangle cellBounds = mBookmarkList.getCellBounds(index, index);
                mBookmarkList.scrollRectToVisible(cellBounds);
            }
        }
        mUpdating--;
    }

}
