// Written from its callers (MfdViewerFactory.DropDownButton).
package de.dorrevia.mtext.mfdviewer;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Shows at most scrollCount entries of a popup menu at a time, with an up and a down entry (and the
 * mouse wheel) to move through the rest. The up and down entries are labels, so a click on them
 * scrolls without closing the menu.
 */
class MenuScroller {
  private final JPopupMenu mMenu;
  private final JLabel mUp = new JLabel("\u25b2", SwingConstants.CENTER);
  private final JLabel mDown = new JLabel("\u25bc", SwingConstants.CENTER);
  private List<Component> mItems;
  private int mScrollCount;
  private int mFirst;

  static MenuScroller setScrollerFor(JPopupMenu menu, int scrollCount) {
    return new MenuScroller(menu, scrollCount);
  }

  private MenuScroller(JPopupMenu menu, int scrollCount) {
    mMenu = menu;
    mScrollCount = scrollCount;
    mUp.addMouseListener(scrollOnClick(-1));
    mDown.addMouseListener(scrollOnClick(1));
    menu.addMouseWheelListener((MouseWheelEvent e) -> scroll(e.getWheelRotation()));
    menu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        mFirst = 0;
        refresh();
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  void setScrollCount(int scrollCount) {
    mScrollCount = scrollCount;
  }

  private MouseAdapter scrollOnClick(int delta) {
    return new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        scroll(delta);
      }
    };
  }

  private void scroll(int delta) {
    mFirst = Math.max(0, Math.min(mFirst + delta, mItems.size() - mScrollCount));
    refresh();
  }

  private void refresh() {
    if (mItems == null) {
      mItems = new ArrayList<>();
      for (Component item : mMenu.getComponents()) {
        mItems.add(item);
      }
    }
    mMenu.removeAll();
    if (mScrollCount <= 0 || mItems.size() <= mScrollCount) {
      mItems.forEach(mMenu::add);
    } else {
      mUp.setEnabled(mFirst > 0);
      mDown.setEnabled(mFirst + mScrollCount < mItems.size());
      mMenu.add(mUp);
      mItems.subList(mFirst, mFirst + mScrollCount).forEach(mMenu::add);
      mMenu.add(mDown);
    }
    mMenu.pack();
  }
}
