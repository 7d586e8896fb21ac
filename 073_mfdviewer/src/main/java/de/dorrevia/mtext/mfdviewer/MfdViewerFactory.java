/*
 * Builds the viewer's Swing toolbar pieces: fixed-size toolbar buttons, a split export button with
 * a destination drop-down, and actions for save, print, search and the attachment dialog. Export
 * icons come from getExportDestinationIcon, which caches them by destination name in a static map
 * that all buttons share. Each export button made by createExportDestinationsButton is kept in a
 * static list. Choosing an entry in any button's menu makes that destination the default on every
 * listed button before the export runs. The save, print and search actions act on the MfdViewer
 * passed in, and read its code area, preview window or search dialog only when fired.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.editor.ui.PreviewAction;
import de.dorrevia.mtext.editor.ui.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MfdViewerFactory {
  /**
   * Keyed by destination name and holding only non-null icons, so a name that yields no icon is
   * looked up again on each call.
   */
  private static final Map<String, ImageIcon> DESTINATION_ICON_CACHE = new HashMap<>();

  /**
   * Every button returned by createExportDestinationsButton, in creation order. The menu listeners
   * walk this list to keep all buttons showing the same default destination.
   */
  private static List<DropDownButton> mExportButtons = new ArrayList<>();

  /**
   * Preferred, minimum and maximum size are set to the same toolbar dimension, so layouts can
   * neither stretch nor shrink the button. Because it is not focusable, a click leaves keyboard
   * focus where it was.
   */
  static JButton createToolbarButton(String tooltip, ImageIcon icon, boolean enabled,
      ActionListener actionListener) {
    JButton toolbarButton = new JButton();
    toolbarButton.setFocusPainted(false);
    toolbarButton.setFocusable(false);
    toolbarButton.setPreferredSize(SwingUtil.getDimToolbutton());
    toolbarButton.setMinimumSize(SwingUtil.getDimToolbutton());
    toolbarButton.setMaximumSize(SwingUtil.getDimToolbutton());
    toolbarButton.setHorizontalAlignment(SwingConstants.CENTER);
    toolbarButton.setHorizontalTextPosition(SwingConstants.CENTER);
    toolbarButton.setVerticalAlignment(SwingConstants.CENTER);
    toolbarButton.setVerticalTextPosition(SwingConstants.TOP);
    toolbarButton.setToolTipText(tooltip);
    toolbarButton.setIcon(icon);
    toolbarButton.setEnabled(enabled);
    toolbarButton.addActionListener(actionListener);
    return toolbarButton;
  }

  /**
   * The viewer's own icon for the destination wins. Only when that is null is a bundled image
   * picked by the name's ending. The suffix checks run in order, and pdf is matched by contains
   * only after them. So "pdf-preview" gets the preview icon while "pdf-archive" gets the pdf icon.
   */
  static ImageIcon getExportDestinationIcon(String destination, MfdViewer viewer) {
    ImageIcon icon = DESTINATION_ICON_CACHE.get(destination);
    if (icon == null) {
      icon = viewer.getDestinationIcon(destination);
      if (icon == null) {
        URL resource;
        if (destination.endsWith("preview")) {
          resource = MfdViewer.class.getResource("resource/preview.gif");
        } else if (destination.endsWith("png")) {
          resource = MfdViewer.class.getResource("resource/image.gif");
        } else if (destination.endsWith("svg")) {
          resource = MfdViewer.class.getResource("resource/image.gif");
        } else if (destination.endsWith("afp")) {
          resource = MfdViewer.class.getResource("resource/afp.gif");
        } else if (destination.endsWith("html")) {
          resource = MfdViewer.class.getResource("resource/html.gif");
        } else if (destination.endsWith("pcl")) {
          resource = MfdViewer.class.getResource("resource/document.gif");
        } else if (destination.endsWith("txt")) {
          resource = MfdViewer.class.getResource("resource/document.gif");
        } else if (destination.contains("pdf")) {
          resource = MfdViewer.class.getResource("resource/pdf.gif");
        } else {
          resource = MfdViewer.class.getResource("resource/unknown.gif");
        }
        // getResource yields null when the image is not on the classpath. The icon then stays null
        // and is neither built nor cached.
        if (resource != null) {
          icon = new ImageIcon(resource);
        }
      }
      if (icon != null) {
        DESTINATION_ICON_CACHE.put(destination, icon);
      }
    }
    return icon;
  }

  /**
   * Returns null when the formatter configuration lists no destinations, so callers must check
   * before adding the button. The list is sorted in place, case-insensitively, so the
   * alphabetically first name becomes the initial default.
   */
  static JButton createExportDestinationsButton(MfdViewer parentFrame) {
    DropDownButton result = null;
    List<String> exportDestinations = parentFrame.getFormatterConfig().getDestinationNames();
    if (!exportDestinations.isEmpty()) {
      exportDestinations.sort(String.CASE_INSENSITIVE_ORDER);
      result = new DropDownButton(exportDestinations, parentFrame);
      addExportTargetButton(result);
    }
    return result;
  }

  private static void addExportTargetButton(DropDownButton result) {
    mExportButtons.add(result);
  }

  /**
   * Exports to its current default destination when clicked, and has a small arrow button on its
   * east edge that opens a popup of all destinations. The constructor reads the first list entry,
   * so the list must not be empty.
   */
  static class DropDownButton extends JButton {
    /**
     * The outer button's width and height, applied as its preferred, minimum and maximum size.
     * defaultIconSize is the preferred square side of the arrow button.
     */
    static final int defaultSizeX = 37;
    static final int defaultSizeY = 26;
    static final int defaultIconSize = 10;
    JButton mMenuButton;
    JPopupMenu mPopupMenu;
    String mDestination;
    MfdViewer mViewer;

    public DropDownButton(List<String> menuItems, MfdViewer viewer) {
      mViewer = viewer;
      setFocusPainted(false);
      setFocusable(false);
      Dimension size = new Dimension(defaultSizeX, defaultSizeY);
      setMaximumSize(size);
      setMinimumSize(size);
      setPreferredSize(size);
      // BorderLayout lets the arrow button sit inside this button at the east edge, while this
      // button's own icon is aligned left.
      setLayout(new BorderLayout());
      setHorizontalAlignment(SwingConstants.LEFT);
      mMenuButton = new JButton(new ImageIcon(MfdViewer.class.getResource("resource/down.gif")));
      mMenuButton.setPreferredSize(new Dimension(defaultIconSize, defaultIconSize));
      mMenuButton.setFocusPainted(false);
      mMenuButton.setFocusable(false);
      mMenuButton.setOpaque(true);
      mMenuButton.setContentAreaFilled(false);
      add(BorderLayout.EAST, mMenuButton);

      mPopupMenu = createPopupMenu(menuItems);
      mMenuButton.addActionListener(new ActionListener() {
        // Created when the popup first opens and reused afterwards, with only its visible count
        // updated.
        MenuScroller scroller;

        @Override
        public void actionPerformed(ActionEvent ae) {
          int screenHeight = mViewer.getScreenHeight();
          // getSize here gives this DropDownButton's height, which is taken as the height of one
          // menu row.
          int buttonHeight = getSize().height;
          int items = mPopupMenu.getComponentCount();
          int menuHeight = items * buttonHeight;
          // limit the visible entries so the popup fits on the screen
          if (menuHeight > screenHeight) {
            // With a screen height of 800 and a button height of 26, 40 entries need 1040 and
            // exceed the screen. Integer division 800 / 26 gives 30, and minus 2 leaves 28 visible
            // entries.
            items = (screenHeight / buttonHeight) - 2;
          }
          if (scroller == null) {
            scroller = MenuScroller.setScrollerFor(mPopupMenu, items);
          } else {
            scroller.setScrollCount(items);
          }
          // Shows the popup at x 0 and y equal to this button's height, in the coordinates of the
          // parent container.
          mPopupMenu.show(getParent(), 0, getSize().height);
        }
      });

      setDefaultDestination(menuItems.get(0));
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          performExport();
        }
      });
    }

    /**
     * Passes null as the first argument, together with the destination currently set as default.
     */
    final void performExport() {
      mViewer.exportMFD(null, mDestination);
    }

    /**
     * Updates the remembered destination, the icon and the tooltip together, so the button shows
     * what a plain click will export to.
     */
    protected void setDefaultDestination(String destination) {
      mDestination = destination;
      setIcon(getExportDestinationIcon(destination, mViewer));
      setToolTipText("Export to " + destination);
    }

    private JPopupMenu createPopupMenu(List<String> exportDestinations) {
      JPopupMenu menu = new JPopupMenu();
      for (String destination : exportDestinations) {
        JMenuItem item = new JMenuItem(destination, getExportDestinationIcon(destination, mViewer));
        item.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            // getActionCommand returns the item's text when no command is set, and here that text
            // is the destination name. Every registered export button, not only this one, takes it
            // as its default before this button exports.
            for (DropDownButton button : getExportButtons()) {
              button.setDefaultDestination(e.getActionCommand());
            }
            performExport();
          }
        });
        menu.add(item);
      }
      setDefaultDestination(exportDestinations.get(0));
      return menu;
    }
  }

  /**
   * Each click creates and shows a new AttachmentJDialog for the given frame, passing the builder
   * that collected the attachments during rendering.
   */
  static ActionListener getAttachmentActionListener(Frame frame,
      NavigationBuilder navigationBuilder) {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JDialog attachmentDialog =
            new AttachmentJDialog(frame,
                                  "Attachments",
                                  false,
                                  navigationBuilder);
        attachmentDialog.setVisible(true);
      }
    };
  }

  static Action getSaveAction(final MfdViewer parentFrame) {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Hides the source-exception panel first, then writes the code area's current text to the
        // viewer's default save file.
        parentFrame.setSourceExceptionPanelVisibility(false);
        parentFrame.saveToMfdFile(parentFrame.getCodeArea().getText(),
                                  parentFrame.getDefaultSaveFile());
      }
    };
  }

  static Action getPrintAction(final MfdViewer parentFrame) {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        parentFrame.setSourceExceptionPanelVisibility(false);
        // Printing is sent to the current preview window, with no extra argument.
        parentFrame.getActualPreviewWindow().safePerformAction(PreviewAction.PRINT, null);
      }
    };
  }

  static Action getSearchAction(final MfdViewer parentFrame) {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // When the code area lies inside the active tab, the editor's own search dialog opens.
        // Otherwise the panel is hidden and the search request goes to the preview window.
        if (SwingUtilities.isDescendingFrom(parentFrame.getCodeArea(), parentFrame.getActiveTab()))
          parentFrame.getSearchDialog().setVisible(true);
        else {
          parentFrame.setSourceExceptionPanelVisibility(false);
          parentFrame.getActualPreviewWindow().safePerformAction(PreviewAction.SEARCH_DIALOG, null);
        }
      }
    };

  }

  /**
   * Returns the live static list rather than a copy, so any change made through it affects every
   * menu listener.
   */
  static List<DropDownButton> getExportButtons() {
    return mExportButtons;
  }
}
