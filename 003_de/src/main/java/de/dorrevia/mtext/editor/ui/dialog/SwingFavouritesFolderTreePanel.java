package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.ClipboardObjectReader;
import de.dorrevia.mtext.editor.model.DefaultClipboardObjectHandler;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.JediXmlReader;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.ui.Favourite;
import de.dorrevia.mtext.editor.ui.FavouriteFolder;
import de.dorrevia.mtext.editor.ui.FavouriteRootFolder;
import de.dorrevia.mtext.editor.ui.SwingClipboard;
import de.dorrevia.mtext.editor.ui.SwingClipboardData;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUITree;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.FolderName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This UI control is the tree control that appears as a part of the view of the Favourites Dialog in MTEXT Editor.
 * It also includes the label above the tree, the scroller etc.
 */
class SwingFavouritesFolderTreePanel extends JPanel implements
    DialogResources.FavouritesDialogStrings {

  /**
   * The UID of this class.
   */
  private static final long serialVersionUID = 5538223314702581985L;
  private JTree treeFavourites = null;

  private final ArrayList mListeners = new ArrayList();

  private boolean mModified;

  private boolean mDragDropInProgress;

  private JPopupMenu mPopupMenu;

  private FavouritesTreeModel mTreeModel;

  private JLabel labelCaption;

  private JScrollPane scrollPaneFavourites;

  private final SwingLocalizator mLocalizator;

  private final DialogFactory mDialogFactory;

  private final IWindow mParent;

  private final int mFavouritesLimit;

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent of this UI component.
   * @param dialogFactory
   *          the dialog factory to use.
   * @param localizator
   *          the localization service.
   * @param favouritesLimit
   *          the maximum number of allowed favourites.
   */
  SwingFavouritesFolderTreePanel(IWindow parent, DialogFactory dialogFactory, SwingLocalizator localizator,
      int favouritesLimit) {
    mParent = parent;
    mLocalizator = localizator;
    mFavouritesLimit = favouritesLimit;
    mDialogFactory = dialogFactory;
    initialize(localizator);
  }

  /**
   * Get the root folder of the displayed tree.
   * 
   * @return the root folder. The root folder given here is not visible but is the invisible parent of all
   *         visible nodes in the tree. It will be an empty folder if the tree is empty.
   */
  FavouriteRootFolder getRootFolder() {
    return (FavouriteRootFolder) getFavouritesTreeModel().getRoot();
  }

  /**
   * Set the root folder of the displayed tree.
   * 
   * @param folder
   *          the folder to be displayed as the root folder. It may be the empty folder if it is desired to
   *          display an empty tree.
   */
  void setRootFolder(FavouriteFolder folder) {
    // getRootFolder casts the root to FavouriteRootFolder, so the folder given here is expected to
    // be one.
    getFavouritesTreeModel().setRoot(folder);
    // The first subfolder is selected and expanded when there is one; otherwise the hidden root
    // itself stays selected.
    FavouriteFolder selection = folder;
    if (selection.getChildCount() > 0) {
      selection = selection.getChild(0);
    }
    TreePath selectionPath = new TreePath(selection.getPath());
    treeFavourites.setSelectionPath(selectionPath);
    treeFavourites.expandPath(selectionPath);
    // A freshly loaded tree starts unmodified, and listeners are notified of that.
    setModified(false);
  }

  /**
   * Initialize this UI control.
   * 
   * @param localizator
   *          the localization service.
   */
  void initialize(SwingLocalizator localizator) {
    // Set up the entries of Favourites tab
    setLayout(new BorderLayout());

    // Creating the label also creates the scroll pane and the tree, because the label is linked to
    // the scroll pane. The lazy getters return the same instances when they are called again.
    add(getLabelCaption(localizator), BorderLayout.NORTH);
    add(getFavouritesTreeScrollPane(localizator), BorderLayout.CENTER);

    // The panel itself takes no focus, so keyboard focus goes to the tree.
    setFocusable(false);
  }

  /**
   * Get the caption label.
   * 
   * @param localizator
   *          the localization service.
   * 
   * @return the caption label.
   */
  private JLabel getLabelCaption(SwingLocalizator localizator) {
    if (labelCaption == null) {
      labelCaption = new JLabel();
      labelCaption.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
      localizator.setupLabel("FavouritesDialogFAVOURITES_label", labelCaption);
      // The caption is linked to the scroll pane, so the label's mnemonic moves focus to the tree
      // area.
      labelCaption.setLabelFor(getFavouritesTreeScrollPane(localizator));
    }
    return labelCaption;
  }

  /**
   * Get the scroller of the JTree that displays the Favourites structure.
   * 
   * @param localizator
   *          the localization service.
   * 
   * @return the scroller of the tree.
   */
  private JScrollPane getFavouritesTreeScrollPane(SwingLocalizator localizator) {
    if (scrollPaneFavourites == null) {
      scrollPaneFavourites = new JScrollPane();
      scrollPaneFavourites.setViewportView(getFavouritesTree(localizator));
    }
    return scrollPaneFavourites;
  }

  /**
   * Get the JTree that displays the Favourites organisation.
   * 
   * @param localizator
   *          the localization service.
   * 
   * @return the tree showing the Favourites.
   */
  private JTree getFavouritesTree(SwingLocalizator localizator) {
    if (treeFavourites == null) {
      treeFavourites = new FavouritesTree();
      treeFavourites.setModel(getFavouritesTreeModel());
      Icon favIcon = localizator.getIcon("FavouritesDialogFAVOURITES_icon");
      Icon fldrClosedIcon = localizator.getIcon("FavouritesDialogFAVOURITES_FOLDER_CLOSED_icon");
      Icon fldrOpenedIcon = localizator.getIcon("FavouritesDialogFAVOURITES_FOLDER_OPENED_icon");
      FavouritesTreeRenderer cellRenderer = new FavouritesTreeRenderer(favIcon, fldrOpenedIcon,
          fldrClosedIcon);
      treeFavourites.setCellRenderer(cellRenderer);
      treeFavourites.setRootVisible(false);
      treeFavourites.setShowsRootHandles(true);
      treeFavourites.setEditable(true);
      DefaultTreeCellEditor cellEditor = new DefaultTreeCellEditor(treeFavourites, cellRenderer) {
        /**
         * UI component used to show problems to the user when editing names of nodes in the Favourites Tree.
         */
        JWindow errorWindow;

        /**
         * Show a hint if the given name for a node is rejected.
         * 
         * @param loc
         *          the location where to show the hint.
         */
        private void showHint(Point loc) {
          // The hint window is created once, on first rejection, and reused after that.
          if (errorWindow == null) {
            JLabel errorLabel = new JLabel(localizator.getString("FavouritesDialogINVALID_NAME_HINT"));
            Window topLevelWin = SwingUtilities.getWindowAncestor(treeFavourites);
            errorWindow = new JWindow(topLevelWin);
            JPanel contentPane = (JPanel) errorWindow.getContentPane();
            contentPane.add(errorLabel);
            contentPane.setBackground(Color.white);
            contentPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            errorWindow.pack();
          }
          // The hint appears 30 pixels to the right of and 15 pixels above the text field's screen
          // location. For a field at (200, 400), the hint's window is placed at (230, 385).
          errorWindow.setLocation(loc.x + 30, loc.y - 15);
          errorWindow.setVisible(true);
        }

        /**
         * Hide the hint. This is done when the user starts to make a change or when the field is exited (use
         * a method that is called back when the user is editing the text only!).
         */
        private void hideHint() {
          if (errorWindow != null && errorWindow.isVisible()) {
            errorWindow.setVisible(false);
          }
        }

        @Override
        protected TreeCellEditor createTreeCellEditor() {
          // Code copied from DefaultTreeEditor but substituted one additional class
          Border editorBorder = UIManager.getBorder("Tree.editorBorder");
          /** Textfield used when no editing component is provided. */
          final DefaultTreeCellEditor.DefaultTextField textField = new DefaultTreeCellEditor.DefaultTextField(
              editorBorder) {
            @Override
            public Dimension getPreferredSize() {
              // The width fills the tree minus the indentation for each level below the root. Each
              // level is taken as the editing icon width plus 3, and the editor's offset and 5
              // more pixels are also subtracted. For a tree 300 wide, path count 3, a 16 pixel
              // icon and an offset of 20, the width is 300 - 2*19 - 20 - 5 = 237. A selection path
              // must exist while editing.
              Dimension size = super.getPreferredSize();

              // Take the icon into account as well.
              int i = (editingIcon != null ? editingIcon.getIconWidth() : 0) + 3;
              // Adjust the text field width if it would be too small to show a significant amount of text
              size.width = treeFavourites.getWidth() - (treeFavourites.getSelectionPath().getPathCount() - 1)
                  * i - offset - 5;

              return size;
            }
          };
          // Any caret movement means the user is changing the text, so a shown hint is hidden.
          textField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
              hideHint();
            }

          });
          DefaultCellEditor editor = new DefaultCellEditor(textField) {
            @Override
            public boolean stopCellEditing() {
              // Returning false keeps the editor open, so a name that fails validation is never
              // committed. The hint explains why.
              Object value = getCellEditorValue();
              // Note: value can also be a FavouriteFolder
              if (SwingFavouritesDialog.validateFavouriteNodeName(value.toString())) {
                return super.stopCellEditing();
              } else {
                // The name is weird. Note that we need to display a hint to inform the user.
                showHint(textField.getLocationOnScreen());
                // The editor stays active until the user corrects the name or cancels.
                return false;
              }
            }

            @Override
            public void cancelCellEditing() {
              hideHint();
              super.cancelCellEditing();
            }
          };
          // Editing starts on a single click on the selected node.
          editor.setClickCountToStart(1);
          return editor;
        }

      };

      treeFavourites.setCellEditor(cellEditor);

      treeFavourites.getSelectionModel().addTreeSelectionListener(new FavouritesTreeSelectionListener());

      DragSource dragSource = DragSource.getDefaultDragSource();
      // It may be that there is a better recognizer than the default recognizer
      dragSource.createDefaultDragGestureRecognizer(treeFavourites, DnDConstants.ACTION_COPY_OR_MOVE,
          new FavouritesTreeDragGestureListener());
      treeFavourites.setDropTarget(new DropTarget(treeFavourites, new FavouritesTreeDropTargetListener()));
      treeFavourites.addMouseListener(new FavouritesTreeMouseListener());
    }
    return treeFavourites;
  }

  /**
   * Get the tree model of the Favourites tree.
   * 
   * @return the tree model of the Favourites tree.
   */
  private FavouritesTreeModel getFavouritesTreeModel() {
    if (mTreeModel == null) {
      mTreeModel = new FavouritesTreeModel();
    }
    return mTreeModel;
  }

  /**
   * Notify my listeners that my state changed.
   */
  private void notifyStateChanged() {
    // Every registered listener is called in order of registration, including on selection
    // changes.
    for (int i = 0; i < mListeners.size(); i++) {
      StateChangeListener listener = (StateChangeListener) mListeners.get(i);
      listener.stateChanged(this);
    }
  }

  /**
   * Add a state changed listener to this instance.
   * 
   * @param listener
   *          the listener.
   */
  void addStateChangedListener(StateChangeListener listener) {
    mListeners.add(listener);
    // A new listener is notified at once so it sees the current state. All other listeners are
    // notified again too.
    notifyStateChanged();
  }

  /**
   * Remove the given state changed listener from this instance.
   * 
   * @param listener
   *          the listener.
   */
  void removeStateChangedListener(StateChangeListener listener) {
    mListeners.remove(listener);
  }

  /**
   * Listener for changes of selection in the tree control.
   */
  private class FavouritesTreeSelectionListener implements TreeSelectionListener {

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    public void valueChanged(TreeSelectionEvent e) {
      notifyStateChanged();
    }

  }

  /**
   * Get the drop target where the current node is dropped.
   * 
   * @return the drop target where the current node is dropped.
   */
  private FavouriteFolder getDropTargetFolder() {
    // During a drag the lead selection tracks the hovered node (see checkAcceptDrag), while the
    // selection path stays on the dragged node. A hovered favourite stands for its containing
    // folder.
    Object target = treeFavourites.getLeadSelectionPath().getLastPathComponent();

    if (target instanceof Favourite) {
      return ((Favourite) target).getFolder();
    }

    return (FavouriteFolder) target;
  }

  /**
   * Listener interface for drag operations of the tree, treat the drop of an item.
   */
  private class FavouritesTreeDropTargetListener implements DropTargetListener {

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent dtde) {
      // The drag-in-progress flag is set only for this panel's own flavor. The renderer uses it to
      // draw the border around the hovered node.
      if (dtde.isDataFlavorSupported(FAVOURITE_TREE_DRAG_DATA)) {
        checkAcceptDrag(dtde);
        setDragDropInProgress(true);
      } else {
        dtde.rejectDrag();
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent dte) {
      // Leaving the tree clears the highlight and moves the lead back to the real selection.
      setDragDropInProgress(false);
      treeFavourites.setLeadSelectionPath(treeFavourites.getSelectionPath());
    }

    /**
     * A folder may not be dropped onto a target that it contains. A null source or target refuses
     * the drop.
     */
    private boolean mayDrop(FavouriteFolder targetFolder, FavouriteFolder sourceFolder) {
      if (sourceFolder == null || targetFolder == null) {
        return false;
      }
      return !sourceFolder.contains(targetFolder);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent dtde) {
      if (dtde.isDataFlavorSupported(FAVOURITE_TREE_DRAG_DATA)) {
        checkAcceptDrag(dtde);
      } else {
        dtde.rejectDrag();
      }
    }

    private void checkAcceptDrag(DropTargetDragEvent dtde) {
      // Set the hover location
      Point location = dtde.getLocation();
      TreePath path = treeFavourites.getPathForLocation(location.x, location.y);
      if (path != null) {
        // Only the lead path is moved while hovering. The real selection must stay on the dragged
        // node, because getCurrentItem and getCurrentFolder decide what is being dragged.
        treeFavourites.setLeadSelectionPath(path);
      }
      FavouriteFolder targetFolder = getDropTargetFolder();
      treeFavourites.expandPath(path);
      int row = treeFavourites.getClosestRowForLocation(location.x, location.y);
      // Scrolling to the rows above and below the hovered row keeps its neighbours visible, so
      // dragging near an edge moves the view.
      treeFavourites.scrollRowToVisible(row - 1); // scroll a bit up
      treeFavourites.scrollRowToVisible(row + 1); // scroll a bit down
      if (getCurrentItem() == null) {
        // A folder has been dragged.
        FavouriteFolder sourceFolder = getCurrentFolder();
        if (mayDrop(targetFolder, sourceFolder)) {
          dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        } else {
          dtde.acceptDrag(DnDConstants.ACTION_NONE);
        }
      }
      // A Favourite has been dragged.
      else {
        // Dragged favourites are refused on the invisible root folder. Only subfolders may hold
        // favourites.
        if (targetFolder.isRoot()) {
          // Favourites may not be dropped into the root folder.
          dtde.acceptDrag(DnDConstants.ACTION_NONE);
        } else {
          // folder is ok.
          dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void drop(DropTargetDropEvent dtde) {
      // Determine the model to add the new item to
      try {
        FavouritesTreeTransferData data = (FavouritesTreeTransferData) dtde.getTransferable()
            .getTransferData(FAVOURITE_TREE_DRAG_DATA);
        FavouriteFolder target = getDropTargetFolder();
        if (data.isItem()) {
          // A favourite was moved.
          setModified(true);
          // The transfer data holds index paths rather than node objects, so the node is looked up
          // again in the current root at drop time.
          Favourite fav = getRootFolder().itemFromPath(data.getPath());
          Object dropTarget = treeFavourites.getLeadSelectionPath().getLastPathComponent();
          // The insert position is read while the dragged favourite is still in the tree. The
          // removal below runs before the insert, so removeNode can still find the favourite in
          // its old folder.
          int insertIdx = -1;
          if (dropTarget instanceof Favourite) {
            insertIdx = target.indexOfItem((Favourite) dropTarget);
          }
          getFavouritesTreeModel().removeNode(fav);
          if (insertIdx > -1) {
            target.addItem(insertIdx, fav);
          } else {
            target.addItem(fav);
          }
          fav.setModified(true);
          getFavouritesTreeModel().nodeInserted(fav);
        } else {
          // A folder was moved.
          FavouriteFolder src = getRootFolder().childFromPath(data.getPath());
          // A folder dropped into itself or a folder it contains is ignored. The modified flag is
          // not touched in that case.
          if (mayDrop(target, src)) {
            // If dropping is not permitted, nothing happens.
            setModified(true);
            getFavouritesTreeModel().removeNode(src);
            target.addChild(src);
            getFavouritesTreeModel().nodeInserted(src);
          }
        }
      } catch (UnsupportedFlavorException e) {
        // SHOULD NOT HAPPEN
      } catch (IOException e) {
        // SHOULD NOT HAPPEN
      }

      // This cleanup runs even after a failed transfer, so the highlight never stays behind.
      setDragDropInProgress(false);
      treeFavourites.setLeadSelectionPath(treeFavourites.getSelectionPath());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
      // A changed drop action, for example from a modifier key, is accepted as given, but only for
      // this panel's own flavor.
      if (dtde.isDataFlavorSupported(FAVOURITE_TREE_DRAG_DATA)) {
        dtde.acceptDrag(dtde.getDropAction());
      } else {
        dtde.rejectDrag();
      }

    }

  }

  /** Mark the latter as data object that can be transported in a drag and drop operation. */
  private static final DataFlavor FAVOURITE_TREE_DRAG_DATA = new DataFlavor(FavouritesTreeTransferData.class,
      "FavouritesTreeData");

  /**
   * Data that is safed with an object copied into the different storage formats for drag and drop
   * operations.
   */
  private static class FavouritesTreeTransferData implements Serializable {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = -3597401881101327302L;

    /** Flag that specifies whether this is a favourite or a folder. */
    private final boolean mItem;

    /** The path of the item as indices for nesting and finally the favourite. */
    private final int[] mPath;

    /**
     * Flag that specifies whether this is a favourite or a folder.
     * 
     * @return if this is a favourite (rather than a folder) that has been dragged in the model.
     */
    boolean isItem() {
      return mItem;
    }

    /**
     * The path of the item as indices for nesting and finally the favourite.
     * 
     * @return the path of the item as indices for nesting and finally the favourite.
     */
    int[] getPath() {
      return mPath;
    }

    /**
     * Constructor.
     * 
     * @param folder
     *          the current folder.
     * @param favourite
     *          the favourite. May be <code>null</code> if a folder has been dragged.
     */
    FavouritesTreeTransferData(FavouriteFolder folder, Favourite favourite) {
      // A non-null favourite makes this an item move; otherwise the folder's index path is
      // carried.
      if (favourite != null) {
        mItem = true;
        mPath = favourite.getPathIndices();
      } else {
        mItem = false;
        mPath = folder.getPathIndices();
      }
    }

  }

  /**
   * Bridge between drag and drop of the Tree UI component and the default data transfer.
   */
  private class FavouritesTreeTransferable implements Transferable {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (FAVOURITE_TREE_DRAG_DATA.equals(flavor)) {
        // The payload is built when it is requested, from the selection at that moment. That
        // selection is the dragged node, since hovering only moves the lead path.
        return new FavouritesTreeTransferData(getCurrentFolder(), getCurrentItem());
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { FAVOURITE_TREE_DRAG_DATA };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return FAVOURITE_TREE_DRAG_DATA.equals(flavor);
    }

  }

  /**
   * Check whether we got a mouse event that should cause displaying the popup menu.
   */
  private class FavouritesTreeMouseListener extends MouseAdapter implements MouseListener {

    /**
     * Check whether the popup menu has to be shown on the given event. If this is the case then it is
     * shown.
     * 
     * @param e
     *          the event to be checked.
     */
    private void checkPopupTrigger(MouseEvent e) {
      // The popup is checked on press, release and click because platforms report the popup
      // trigger on different mouse events. Nothing is shown before setPopupMenu has been called.
      if (e.isPopupTrigger()) {
        // Popup-Menu anzeigen
        if (mPopupMenu != null) {
          mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) {
      checkPopupTrigger(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
      checkPopupTrigger(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {
      checkPopupTrigger(e);
    }

  }

  /**
   * Listener for gestures that starts the drag and drop operation (or starts a preparation for it such as
   * inviting the user to release the mouse button).
   */
  private class FavouritesTreeDragGestureListener implements DragGestureListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
      // A drag is started only when a node is selected and no name is being edited. The transfer
      // data is built from that selection.
      if (!treeFavourites.isEditing() && getCurrentFolder() != null) {
        // Editing is switched off for the whole drag, because the editor starts on a single click
        // (see setClickCountToStart). dragDropEnd switches it back on.
        treeFavourites.setEditable(false);
        dge.startDrag(null, new FavouritesTreeTransferable(), new FavouritesTreeDragSourceListener());
      }
    }

  }

  /**
   * Listener that is called back on events of the <em>source</em> of a drag and drop operation.
   * I.e. this point of the code is called-back when a drag and drop operation in this document starts
   * and ends.
   * <p>
   * Note that the target is specified as {@link FavouritesTreeDropTargetListener}.
   * <p>
   * Furthermore the {@link FavouritesTreeDragGestureListener} is installed in the {@link DragSource} which
   * specifies what to be done in which case.
   */
  private class FavouritesTreeDragSourceListener implements DragSourceListener {

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
      // Put selection back where it was.
      treeFavourites.setLeadSelectionPath(treeFavourites.getSelectionPath());
      // Restoring the lead path removes the hover highlight. Editing is turned back on here
      // because the drag gesture listener disabled it.
      treeFavourites.setEditable(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
     */
    public void dragEnter(DragSourceDragEvent dsde) {
      // Not interested in here
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
     */
    public void dragExit(DragSourceEvent dse) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
     */
    public void dragOver(DragSourceDragEvent dsde) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
     */
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

  }

  /**
   * Specialized JTree to display the Favourites structure. May be used in the Favourites dialog of Jedi.
   */
  private class FavouritesTree extends SwingUITree {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = 8966555912297039950L;

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.JTree#convertValueToText(java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    public String convertValueToText(Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus) {
      // A null value renders as an empty label.
      if (value == null) {
        return "";
      } else {
        if (value instanceof Favourite) {
          return ((Favourite) value).getName();
        } else if (value instanceof FavouriteFolder) {
          FavouriteFolder folder = (FavouriteFolder) value;
          // Only the root has no parent, and it shows the localized root caption instead of its
          // own name.
          if (folder.getParent() != null) {
            return folder.getName();
          } else {
            return mLocalizator.getString("FavouritesDialogFAVOURITES_ROOT_NAME");
          }
        } else {
          return value.toString();
        }
      }
    }
  }

  /**
   * Border drawn around a node that is currently selected during an active drag and drop operation.
   */
  private final static Border RENDER_BORDER = BorderFactory.createLineBorder(Color.blue);

  /** Message if favourites limit is reached, this is used for exceptions not the resource! */
  private static final String FAVOURITES_REACHED_MESSAGE_NON_RESOURCE = "Favourites limit reached. The preconfigured number of favourites ({0}) has been reached.";

  /**
   * Renderer of the elements in the hierarchical tree of favourites.
   */
  private class FavouritesTreeRenderer extends DefaultTreeCellRenderer {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = -3181511125126677286L;

    /** The icon to be shown next to favourites (documents). */
    private final Icon mFavouriteIcon;

    /** The icon to be shown next to open folders. */
    private final Icon mOpenFolderIcon;

    /** The icon to be shown next to closed folders. */
    private final Icon mClosedFolderIcon;

    /**
     * Constructor.
     * 
     * @param favouriteIcon
     *          the icon to be shown next to favourites (documents).
     * @param openFolderIcon
     *          the icon to be shown next to open folders.
     * @param closedFolderIcon
     *          the icon to be shown next to closed folders.
     */
    FavouritesTreeRenderer(Icon favouriteIcon, Icon openFolderIcon, Icon closedFolderIcon) {
      mFavouriteIcon = favouriteIcon;
      mOpenFolderIcon = openFolderIcon;
      mClosedFolderIcon = closedFolderIcon;
      setOpenIcon(mOpenFolderIcon);
      setClosedIcon(mClosedFolderIcon);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
     * java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
        boolean leaf, int row, boolean focused) {
      // The renderer instance is shared by all rows, so the leaf icon is set again for every row.
      // Empty folders count as leaves in isLeaf, and this makes them show a folder icon instead of
      // a document icon.
      if (value instanceof Favourite) {
        setLeafIcon(mFavouriteIcon);
      } else {
        if (expanded) {
          setLeafIcon(mOpenFolderIcon);
        } else {
          setLeafIcon(mClosedFolderIcon);
        }
      }
      TreePath leadPath = tree.getLeadSelectionPath();
      // A node gets the highlight border only while a drag is in progress and it is the hovered
      // lead node.
      if (isDragDropInProgress() && leadPath != null && value.equals(leadPath.getLastPathComponent())) {
        // A highlighted border is rendered around the lead selection of the tree
        setBorder(RENDER_BORDER);
      } else {
        // The border is reset on every other row, because the shared renderer would otherwise
        // carry it over from the last highlighted row.
        setBorder(null);
      }
      return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);
    }

  }

  /**
   * Specialized tree model to handle the Favourites hierarchy of folders and items.
   */
  private class FavouritesTreeModel extends DefaultTreeModel implements TreeModel {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = 7651374639796478033L;

    /**
     * The root of the hierarchical tree structure of this model.
     */
    private FavouriteFolder mRoot;

    /**
     * Constructor.
     */
    FavouritesTreeModel() {
      // DefaultTreeModel's own root stays null. The root is held in mRoot and returned by the
      // overridden getRoot.
      super(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
    public Object getChild(Object parent, int index) {
      if (parent instanceof Favourite) {
        throw new IndexOutOfBoundsException();
      } else {
        FavouriteFolder fldr = (FavouriteFolder) parent;
        int childCount = fldr.getChildCount();
        // Folders come before favourites in the tree, so an index below the folder's subfolder
        // count picks a subfolder and any higher index picks a favourite. With 2 subfolders and 3
        // favourites, index 1 is the second subfolder and index 3 is favourite 1.
        if (index < childCount) {
          return fldr.getChild(index);
        } else {
          return fldr.getItem(index - childCount);
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    public int getChildCount(Object parent) {
      if (parent instanceof Favourite) {
        return 0;
      }
      FavouriteFolder fldr = (FavouriteFolder) parent;
      return fldr.getChildCount() + fldr.getItemCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
     */
    public int getIndexOfChild(Object parent, Object child) {
      if (parent instanceof Favourite) {
        return -1;
      } else {
        FavouriteFolder fldr = (FavouriteFolder) parent;
        if (child instanceof Favourite) {
          int idx = fldr.indexOfItem((Favourite) child);
          if (idx > -1) {
            // A favourite's tree index is its item index shifted past all subfolders. With 2
            // subfolders, item 0 is tree index 2. getChild and getChildCount must use the same
            // layout.
            return idx + fldr.getChildCount();
          } else {
            return -1;
          }
        } else {
          return fldr.indexOfChild((FavouriteFolder) child);
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.tree.TreeModel#getRoot()
     */
    public Object getRoot() {
      return mRoot;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
     */
    public boolean isLeaf(Object node) {
      if (node instanceof Favourite) {
        return true;
      } else {
        FavouriteFolder fldr = (FavouriteFolder) node;
        // A folder with no subfolders and no favourites is a leaf, so the tree shows no expand
        // handle for it.
        if (fldr.getChildCount() == 0 && fldr.getItemCount() == 0) {
          return true;
        } else {
          return false;
        }
      }
    }

    /**
     * Set the root folder of this model and notify the tree about the changed structure.
     * 
     * @param root
     *          the new root folder.
     */
    public void setRoot(FavouriteFolder root) {
      mRoot = root;
      Object[] arr = new Object[1];
      arr[0] = root;
      fireTreeStructureChanged(this, arr, null, null);
    }

    /**
     * Notify the tree that the whole structure has changed, keeping the current selection.
     */
    public void refresh() {
      // The selection is saved before the structure event, which clears it, and restored
      // afterwards.
      TreePath tmp = treeFavourites.getSelectionPath();
      Object[] arr = new Object[1];
      arr[0] = this.getRoot();
      fireTreeStructureChanged(this, arr, null, null);
      treeFavourites.setSelectionPath(tmp);
    }

    /**
     * The value of that node has changed, note it essentially has to be a {@link Favourite} or a
     * {@link FavouriteFolder}.
     * <p>
     * The name is cached in the nodes and has to be updated.
     * 
     * @see TreeModel
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
      // newValue is the edited text. Its toString becomes the node's new name.
      Object modifiedNode = path.getLastPathComponent();
      int modifiedNodeIdx;
      FavouriteFolder parent;
      if (modifiedNode instanceof Favourite) {
        Favourite fav = (Favourite) modifiedNode;
        fav.setName(newValue.toString());
        FavouriteFolder fldr = fav.getFolder();
        // The tree index of a favourite is the subfolder count plus its item index. This matches
        // getChild and getIndexOfChild.
        modifiedNodeIdx = fldr.getChildCount() + fldr.indexOfItem(fav);
        parent = fldr;
      } else {
        FavouriteFolder fldr = (FavouriteFolder) modifiedNode;
        fldr.setName(newValue.toString());
        FavouriteFolder parentFldr = fldr.getParent();
        // The root folder has no parent. It gets index -1, which leads to a changed event with
        // null indices on the root path.
        modifiedNodeIdx = parentFldr == null ? -1 : parentFldr.indexOfChild(fldr);
        parent = parentFldr;
      }
      int[] changedIndices = null;
      Object[] changedNodes = null;
      if (modifiedNodeIdx != -1) {
        changedIndices = new int[1];
        changedIndices[0] = modifiedNodeIdx;
        changedNodes = new Object[1];
        changedNodes[0] = modifiedNode;
      }
      // A parentless node is reported relative to the root, so fireTreeNodesChanged always gets a
      // path.
      if (parent == null) {
        parent = mRoot;
      }
      fireTreeNodesChanged(this, parent.getPath(), changedIndices, changedNodes);
      setModified(true);
    }

    void removeNode(Object currentNode) {
      Object[] children = new Object[1];
      children[0] = currentNode;
      if (currentNode instanceof Favourite) {
        Favourite fav = (Favourite) currentNode;
        FavouriteFolder parent = fav.getFolder();
        int[] childIndices = new int[1];
        // The tree index must be taken before removeItem, while the favourite is still in its
        // folder. Afterwards indexOfItem can no longer locate it.
        childIndices[0] = parent.indexOfItem(fav) + parent.getChildCount();
        parent.removeItem(fav);
        fireTreeNodesRemoved(this, parent.getPath(), childIndices, children);
      } else {
        FavouriteFolder fldr = (FavouriteFolder) currentNode;
        FavouriteFolder parent = fldr.getParent();
        // The root has no parent and is never removed.
        if (parent == null) {
          // the root folder may not be removed!!!
          return;
        }
        int[] childIndices = new int[1];
        // The index is read before removeChild for the same reason: after removal the folder has
        // no position to report.
        childIndices[0] = parent.indexOfChild(fldr);
        parent.removeChild(fldr);
        fireTreeNodesRemoved(this, parent.getPath(), childIndices, children);
      }
    }

    /**
     * @param favourite
     *          the favourite that has been inserted.
     */
    void nodeInserted(Favourite favourite) {
      FavouriteFolder folder = favourite.getFolder();
      FavouriteFolder[] path = folder.getPath();
      // The index uses the same folders-first layout as getChild: subfolder count plus item index.
      int[] indices = new int[] { folder.indexOfItem(favourite) + folder.getChildCount() };
      Object[] objects = new Object[] { favourite };
      fireTreeNodesInserted(this, path, indices, objects);
    }

    /**
     * @param folder
     *          the folder that has been inserted.
     */
    void nodeInserted(FavouriteFolder folder) {
      // The folder must already be attached to its parent, which the callers ensure by adding it
      // first.
      FavouriteFolder parent = folder.getParent();
      fireTreeNodesInserted(this, parent.getPath(), new int[] { parent.indexOfChild(folder) },
          new Object[] { folder });
    }

    /**
     * Notify that the order of the given items has changed. At the moment only the order of the items
     * changed not the children of the folder.
     * 
     * @param folder
     *          the folder the children of which order has changed.
     * @param changedItems
     *          the changed items of the folder. This change re-ordered these items and/or inserted others.
     * @param indices
     *          the indices of the changed elements.
     */
    void nodesOrderChanged(FavouriteFolder folder, Favourite[] changedItems, int[] indices) {
      // All nodes below the folder are rebuilt, which collapses its subtree.
      fireTreeStructureChanged(this, folder.getPath(), indices, changedItems);
    }

    /**
     * Notify that the order of the given children has changed.
     * 
     * @param folder
     *          the folder the children of which order has changed.
     * @param changedChildren
     *          the changed children folders of the folder. This change re-ordered these items and/or
     *          inserted others.
     * @param indices
     *          the indices of the changed elements.
     */
    void nodesOrderChanged(FavouriteFolder folder, FavouriteFolder[] changedChildren, int[] indices) {
      fireTreeStructureChanged(this, folder.getPath(), indices, changedChildren);
    }

  }

  /**
   * @return <code>true</code> if the currently selected node allows the creation of new folders.
   */
  boolean canCreateFolderInCurrentNode() {
    return checkAccessPermission(false, AccessPermission.CREATE_FOLDERS, AccessPermission.CREATE_FOLDERS);
  }

  /**
   * @return <code>true</code> if the currently selected node allows the creation of new favourites.
   */
  boolean canCreateFavouriteInCurrentNode() {
    return checkAccessPermission(false, AccessPermission.CREATE_DOCUMENTS, AccessPermission.CREATE_DOCUMENTS);
  }

  /**
   * Check whether the given access permission is set on the selected node.
   * 
   * @param parentFolder
   *          if <code>true</code> then check the parent folder node for the permission (in case there is a
   *          folder currently selected), otherwise check the currently selected node (or a folder of a
   *          Favourite).
   * @param folderPermission
   *          the permission to be checked on folders.
   * @param documentPermission
   *          the permission to be checked on Favourites (documents).
   * @return <code>true</code> if the permission is granted for the current node.
   */
  private boolean checkAccessPermission(final boolean parentFolder, AccessPermission folderPermission,
      AccessPermission documentPermission) {

    TreePath current = treeFavourites.getSelectionPath();
    if (current == null) {
      // No node is selected, therefore there can be no change to that node.
      return false;
    }
    // The root folder may not be edited.
    // Actually the root node is not even displayed.
    if (current.getPathCount() > 1) {
      // A path of length 1 is the hidden root, which is never editable, so only deeper paths are
      // checked.
      Object currentNode = current.getLastPathComponent();
      if (currentNode instanceof FavouriteFolder) {
        FavouriteFolder folder = (FavouriteFolder) currentNode;
        // Renaming or removing a folder is governed by the rights of its parent folder. A
        // favourite is always checked against its containing folder.
        if (parentFolder) {
          folder = folder.getParent();
        }
        return folder.isPermissionGranted(folderPermission);
      } else if (currentNode instanceof Favourite) {
        // The permission of a favourite is checked on the folder containing it.
        return ((Favourite) currentNode).getFolder().isPermissionGranted(documentPermission);
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if the current node allows the editing of the name.
   */
  boolean canEditCurrentNode() {
    return checkAccessPermission(true, AccessPermission.CREATE_FOLDERS, AccessPermission.CREATE_DOCUMENTS);
  }

  /**
   * @return <code>true</code> if the current node may be removed.
   */
  boolean canRemoveCurrentNode() {
    return checkAccessPermission(true, AccessPermission.REMOVE_FOLDERS, AccessPermission.REMOVE_DOCUMENTS);
  }

  /**
   * Edit the name of the current node.
   */
  void editCurrentNode() {
    treeFavourites.startEditingAtPath(treeFavourites.getSelectionPath());
  };

  /**
   * Remove the currently selected node from the tree.
   */
  void removeCurrentNode() {
    // The selection is only read after the permission check. That check returns false when nothing
    // is selected.
    if (canRemoveCurrentNode()) {
      TreePath current = treeFavourites.getSelectionPath();
      Object currentNode = current.getLastPathComponent();
      getFavouritesTreeModel().removeNode(currentNode);
      setModified(true);
    }
  }

  /**
   * Get the currently selected / active folder.
   * <p>
   * Note that if a Favourite is selected then the parent of this Favourite that is returned.
   * 
   * 
   * @return the currently selected folder. May be <code>null</code> if nothing is selected.
   */
  FavouriteFolder getCurrentFolder() {
    TreePath current = treeFavourites.getSelectionPath();
    if (current == null) {
      return null;
    }
    Object lastPathComponent = current.getLastPathComponent();
    // Any selected node other than a folder is a favourite, and the favourite's folder is
    // returned. With a selection, this never returns null.
    if (lastPathComponent instanceof FavouriteFolder) {
      return (FavouriteFolder) lastPathComponent;
    } else {
      return ((Favourite) lastPathComponent).getFolder();
    }
  }

  /**
   * Get the currently selected / active Favourite.
   * <p>
   * Note that no Favourite is returned if a folder is selected.
   * 
   * @return the currently selected favourite. May be <code>null</code> if nothing is selected or if no
   *         Favourite is currently selected.
   */
  Favourite getCurrentItem() {
    TreePath current = treeFavourites.getSelectionPath();
    if (current == null) {
      return null;
    }
    Object lastPathComponent = current.getLastPathComponent();
    // Note if a Favourite is selected it returns this Favourite.
    // If a folder is selected it returns null.
    if (lastPathComponent instanceof Favourite) {
      return (Favourite) lastPathComponent;
    } else {
      return null;
    }
  }

  private static class ClipboardContentVerifier extends DefaultClipboardObjectHandler {

    private boolean mContainsModels = false;

    private boolean mContainsEmbeddedImages;

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.DefaultClipboardObjectHandler#processModel
     */
    protected boolean processModel(ClipboardObject object, String modelLine, boolean emptyParagraph,
        boolean modelAligned) {
      // Every model line not starting with the prefix "#MT-" counts as a model.
      if (!modelLine.startsWith("#MT-")) {
        mContainsModels = true;
      }
      return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.DefaultClipboardObjectHandler#processBitmapImage
     */
    protected void processBitmapImage(ClipboardObject object, ImagePropertyMap properties,
        ImageData imageData) {
      if (imageData instanceof BitmapImageData) {
        BitmapImageData bitmap = (BitmapImageData) imageData;
        String uri = bitmap.getImageUri();
        checkEmbeddedUri(uri);
      }
    }

    /**
     * Check whether the given image URI points to the embedded folder.
     * 
     * @param uri
     *          the image URI. May be <code>null</code>.
     */
    private void checkEmbeddedUri(String uri) {
      // Once an embedded image has been found the flag stays set, and later URIs are not checked.
      if (uri != null && !mContainsEmbeddedImages) {
        // The 4-character prefix "mtx:" is stripped before the folder path is checked.
        if (uri.startsWith("mtx:")) {
          mContainsEmbeddedImages = FolderName.isEmbeddedFolderPath(uri.substring(4));
        } else if (!uri.startsWith("data:")) {
          // URIs with the "data:" scheme carry their content inline and are not checked against
          // the folder.
          mContainsEmbeddedImages = FolderName.isEmbeddedFolderPath(uri);
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.DefaultClipboardObjectHandler#processInlineImage
     */
    @SuppressWarnings("unchecked")
    protected void processInlineImage(InlineImageProperties properties) {
      @SuppressWarnings("rawtypes")
      PropertyValue<String> url = properties.get(InlineImageProperties.URL);
      if (url != null) {
        checkEmbeddedUri(url.getValue());
      }
    }

    /**
     * @return <code>true</code> if the clipboard contains at least one model.
     */
    boolean isContainsModels() {
      return mContainsModels;
    }

    /**
     * @return <code>true</code> if the clipboard contains at least one image that points to the embedded
     *         folder.
     */
    boolean isContainsEmbeddedImages() {
      return mContainsEmbeddedImages;
    }
  }

  /**
   * Insert the content of the clipboard into the Favourites hierarchy. The inserted Favourite will be given
   * the format and contents of the clipboard's contents.
   * <p>
   * Any <code>null</code> arguments given to this method will be determined from directly.
   * 
   * @param favouriteName
   *          the name of the Favourite to be inserted.
   * @param fldr
   *          the folder in which the favourite has to be inserted. If an existing <code>favourite</code> is
   *          given then this argument is used for the folder of the favourite for a <em>Save as</em>
   *          procedure.
   * @param favourite
   *          the favourite to insert the content into.
   * @param confirmCreateFavouriteWithModels
   *          specify whether there should be a prompt if the clipboard contains models. If <code>true</code>
   *          and the clipboard contains models then ask the user whether he is sure to create a favourite
   *          with models, otherwise insert the content without asking the user.
   * @return <code>null</code> if the insert of the content was not successful (no content available or
   *         user canceled).
   * @throws FavouritesLimitReached
   *           if more favourites have been inserted than allowed by the preset limit of the maximum number
   *           of favourites.
   */
  @SuppressWarnings("unused")
  Favourite insertClipboardContent(String favouriteName, FavouriteFolder fldr, Favourite favourite,
      boolean confirmCreateFavouriteWithModels) throws FavouritesLimitReached {
    // Passing an existing favourite makes this a "Save as". Such calls do not insert a tree node,
    // select it or start editing it.
    boolean isSaveAs = favourite != null;
    if (favourite == null) {
      // The limit applies only when a new favourite is created. A limit of 0 or less disables it.
      // With a limit of 50 and 50 favourites already in the tree, the next insert throws.
      if (mFavouritesLimit > 0 && getRootFolder().getTotalItemCount() >= mFavouritesLimit) {
        Object[] messageArgs = new Object[] { mFavouritesLimit };
        String message = MessageFormat.format(FAVOURITES_REACHED_MESSAGE_NON_RESOURCE, messageArgs);
        String localizedMessage = mLocalizator.formatString("FavouritesDialogFAVOURITES_LIMIT_REACHED",
            messageArgs);
        throw new FavouritesLimitReached(message, localizedMessage);
      }
      // Without a folder the current folder is used; when nothing is selected, the root folder is
      // used.
      if (fldr == null) {
        fldr = getCurrentFolder();
        if (fldr == null) {
          fldr = getRootFolder();
          if (fldr == null) {
            return null;
          }
        }
      }
      // A null or empty name is replaced by a suggestion for the chosen folder.
      if (favouriteName == null || favouriteName.length() < 1) {
        favouriteName = SwingFavouritesDialog.suggestFavouriteName(fldr, favouriteName);
      }
    } else {
      // Overwriting an existing favourite requires its folder, otherwise nothing happens.
      if (fldr == null) {
        return null;
      }
    }
    Clipboard clipboard = SwingClipboard.getClipboard(this);
    Transferable transferable = clipboard.getContents(this);
    DataFlavor flavor = SwingClipboard.findBestFlavor(transferable, false);
    // An empty clipboard or an unusable flavor leaves everything unchanged. For a new favourite
    // the method then returns null.
    if (flavor != null) {
      try {
        // Handle old HTML flavor (no longer supported)
        if (SwingClipboardData.JEDI_PASTE_HTML_FLAVOR.match(flavor)) {
          return null;
        } else if (SwingClipboardData.JEDI_XML_FLAVOR.match(flavor)) {
          // Only the exact XML flavor is accepted. Other flavors that merely match it give null.
          if (flavor.equals(SwingClipboardData.JEDI_XML_FLAVOR)) {
            ClipboardFormat clFormat = ClipboardFormat.JEDI_XML;
            ClipboardObjectReader reader = new JediXmlReader();

            // The whole stream is copied into memory because it is used twice: once parsed for
            // checking and once stored as the favourite's contents.
            ByteArrayInputOutputStream buffer = new ByteArrayInputOutputStream();
            Object data = transferable.getTransferData(flavor);
            // In the Jedi XML format we always have an input stream.
            InputStream input = (InputStream) data;
            byte[] chunk = new byte[1024];
            int len;
            // read returns -1 only at the end of the stream, so a read of 0 bytes keeps the loop
            // going.
            try {
              while ((len = input.read(chunk, 0, chunk.length)) > -1) {
                buffer.write(chunk, 0, len);
              }
            } finally {
              input.close();
            }
            ClipboardObject object = reader.readObjectFromStream(buffer.toInputStream());
            ClipboardContentVerifier handler = new ClipboardContentVerifier();
            handler.handleObjectTree(object);
            // Models trigger a confirmation only when the caller asks for one. Declining leaves
            // the tree untouched.
            if (confirmCreateFavouriteWithModels && handler.isContainsModels()) {
              if (!mDialogFactory.yesNoConfirm("confirmaaddmodelstofavourites.htm", mParent,
                  mLocalizator.getString("FavouritesDialogCONFIRM_ADD_MODELS_TO_FAVOURITE"), null, 2)) {
                return null;
              }
            }
            // Content with images from the embedded folder is always refused, whether or not the
            // user confirmed.
            if (handler.isContainsEmbeddedImages()) {
              // We do not permit to add documents with embedded images to the Favourites!
              mDialogFactory.errorMessage(null, mParent,
                  mLocalizator.getString("FavouritesDialogERROR_EMBEDDED_IMAGES"));
              return null;
            }
            // In a "Save as" the existing favourite keeps its place and only its contents are
            // replaced.
            if (favourite != null) {
              favourite.setContents(clFormat, buffer.toByteArray());
            } else {
              favourite = fldr.addItem(favouriteName, "", null, clFormat, buffer.toByteArray());
            }
          } else {
            // Do we get this case?
            return null;
          }
        } else {
          // No special flavor id in the transferable data, therefore get
          // plain text from the transferable.
          CharArrayReaderWriter writer = new CharArrayReaderWriter();
          // Text that is not in the XML flavor is stored as plain text encoded in UTF-8.
          writer.loadFrom(flavor.getReaderForText(transferable));
          String text = writer.toString();
          if (favourite != null) {
            favourite.setContents(ClipboardFormat.PLAIN_TEXT, text.getBytes("UTF-8"));
          } else {
            favourite = fldr.addItem(favouriteName, "", null, ClipboardFormat.PLAIN_TEXT,
                text.getBytes("UTF-8"));
          }
        }
        // The favourite is marked modified for both a new and an overwritten one.
        favourite.setModified(true);
        // The node is inserted into the view only for a new favourite. Its folder is then expanded
        // and its name opened for editing.
        if (!isSaveAs) {
          getFavouritesTreeModel().nodeInserted(favourite);
        }
        if (!isSaveAs) {
          treeFavourites.expandPath(new TreePath(fldr.getPath()));

          treeFavourites.setSelectionPath(new TreePath(favourite.getPath()));
          editCurrentNode();
        }
        setModified(true);
        return favourite;
      } catch (UnsupportedEncodingException e) {
        // On a read or encoding failure the favourite is returned as it stands. This is null for a
        // new favourite, unless the failure came after addItem.
        return favourite;
      } catch (IOException e) {
        return favourite;
      } catch (UnsupportedFlavorException e) {
        return favourite;
      }
    }
    return favourite;
  }

  /**
   * Stop editing that is currently active.
   */
  void stopEditing() {
    // Stop editing of the tree if running
    treeFavourites.stopEditing();
  }

  /**
   * @return <code>true</code> if the underlying Favourites tree was changed.
   */
  boolean isModified() {
    return mModified;
  }

  /**
   * Set the modified state of the underlying Favourites tree.
   * 
   * @param modified
   *          the new value.
   */
  void setModified(boolean modified) {
    mModified = modified;
    notifyStateChanged();
  }

  /**
   * Create a new folder in the current folder.
   * 
   * @param folderName
   *          the preset name of the folder. May be localized text.
   */
  void createFolder(String folderName) {
    // With a favourite selected, the new folder goes into that favourite's folder. With nothing
    // selected, it goes into the root.
    FavouriteFolder fldr = getCurrentFolder();
    if (fldr == null) {
      fldr = getRootFolder();
    }
    folderName = SwingFavouritesDialog.suggestFolderName(fldr, folderName);
    // New folders get full rights, so they can hold both subfolders and favourites at once.
    FavouriteFolder result = fldr.addChild(folderName, "", null, AccessRights.FULL_RIGHTS);

    getFavouritesTreeModel().nodeInserted(result);

    treeFavourites.expandPath(new TreePath(fldr.getPath()));
    treeFavourites.setSelectionPath(new TreePath(result.getPath()));
    // The name is opened for editing right away, so the suggested name can be replaced.
    editCurrentNode();
    setModified(true);
  }

  /**
   * Try to move the current selected node up in the tree.
   * 
   * @return <code>true</code> if successful otherwise <code>false</code>.
   */
  boolean moveSelectedUp() {
    if (canMoveSelectedUp()) {
      return moveSelected(-1);
    } else {
      return false;
    }
  }

  /**
   * Try to move the current selected node down in the tree.
   * 
   * @return <code>true</code> if successful otherwise <code>false</code>.
   */
  boolean moveSelectedDown() {
    if (canMoveSelectedDown()) {
      return moveSelected(1);
    } else {
      return false;
    }
  }

  /**
   * Move the current selected node by the given amount.
   * 
   * @param dir
   *          the number of nodes to move up or down.
   * @return <code>true</code> if successful otherwise <code>false</code>.
   */
  private boolean moveSelected(int dir) {
    Favourite fav = getCurrentItem();
    if (fav != null) {
      FavouriteFolder parent = fav.getFolder();
      int idx = parent.indexOfItem(fav);
      // swapItems reports failure without changing anything. In that case no event is fired and
      // the selection stays.
      if (!parent.swapItems(idx, idx + dir)) {
        // Belt and braces solution - if something occured do not
        // tell the tree about re-ordering.
        return false;
      }
      // A structure event collapses and deselects the folder's nodes, so the moved node is
      // selected again afterwards.
      getFavouritesTreeModel().nodesOrderChanged(parent, new Favourite[] {
          parent.getItem(idx), parent.getItem(idx + dir) }, new int[] { idx, idx + dir });

      treeFavourites.setSelectionPath(new TreePath(fav.getPath()));

    } else {
      // This branch relies on canMoveSelectedUp or canMoveSelectedDown having been checked. Those
      // rule out a missing selection and the root, which has no parent.
      FavouriteFolder fldr = getCurrentFolder();

      FavouriteFolder parent = fldr.getParent();
      int idx = parent.indexOfChild(fldr);
      if (!parent.swapChildren(idx, idx + dir)) {
        // Belt and braces solution - if something occured do not
        // tell the tree about re-ordering.
        return false;
      }
      // tell the tree about the changes.
      getFavouritesTreeModel().nodesOrderChanged(parent, new FavouriteFolder[] {
          parent.getChild(idx), parent.getChild(idx + dir) }, new int[] { idx, idx + dir });

      treeFavourites.setSelectionPath(new TreePath(fldr.getPath()));
    }
    // setModified already notifies listeners, so they are notified twice here.
    setModified(true);
    notifyStateChanged();
    return true;
  }

  /**
   * @return <code>true</code> if the selected node can be moved up.
   */
  boolean canMoveSelectedUp() {
    Favourite fav = getCurrentItem();
    if (fav != null) {
      FavouriteFolder folder = fav.getFolder();
      // Moving a favourite needs CREATE_DOCUMENTS on its folder, and the favourite must not
      // already be first. Item 0 cannot move up.
      if (folder.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS) && folder.indexOfItem(fav) > 0) {
        return true;
      } else {
        return false;
      }
    } else {
      FavouriteFolder fldr = getCurrentFolder();
      // The root has no parent to reorder within, and nothing selected means nothing to move.
      if (fldr == null || fldr.isRoot()) {
        // Root nodes may not be moved.
        return false;
      }
      FavouriteFolder parent = fldr.getParent();
      // Moving a folder needs CREATE_FOLDERS on its parent.
      if (parent.isPermissionGranted(AccessPermission.CREATE_FOLDERS) && parent.indexOfChild(fldr) > 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * @return <code>true</code> if the selected node can be moved down.
   */
  boolean canMoveSelectedDown() {
    Favourite fav = getCurrentItem();
    if (fav != null) {
      FavouriteFolder folder = fav.getFolder();
      // The last favourite cannot move down. With 3 items, index 2 fails because 2 + 1 is not less
      // than 3.
      if (folder.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS)
          && folder.indexOfItem(fav) + 1 < folder.getItemCount()) {
        return true;
      } else {
        return false;
      }
    } else {
      FavouriteFolder fldr = getCurrentFolder();
      if (fldr == null || fldr.isRoot()) {
        // Root nodes may not be moved.
        return false;
      }
      FavouriteFolder parent = fldr.getParent();
      if (parent.isPermissionGranted(AccessPermission.CREATE_FOLDERS)
          && parent.indexOfChild(fldr) + 1 < parent.getChildCount()) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * @return <code>true</code> if in-place editing is currently active.
   */
  public boolean isEditing() {
    return treeFavourites.isEditing();
  }

  /**
   * @return <code>true</code> if a drag and drop operations for nodes of the tree occurs currently.
   */
  boolean isDragDropInProgress() {
    return mDragDropInProgress;
  }

  /**
   * Set whether a drag and drop operations for nodes of the tree occurs currently.
   * 
   * @param dragDropInProgress
   *          the new value.
   */
  void setDragDropInProgress(boolean dragDropInProgress) {
    mDragDropInProgress = dragDropInProgress;
  }

  /**
   * Set the popup menu to be displayed for nodes of the tree.
   * 
   * @param treePopupMenu
   *          the popup menu to be shown on actions such as right mouse click.
   */
  public void setPopupMenu(JPopupMenu treePopupMenu) {
    // Accelerators of the menu items are bound on the tree while it has focus, so they work
    // without opening the menu.
    mPopupMenu = treePopupMenu;
    // Install accelerator keys to handle the tree
    ActionMap actionMap = treeFavourites.getActionMap();
    InputMap inputMap = treeFavourites.getInputMap(JComponent.WHEN_FOCUSED);

    // Iterate the popup menu items to register the key strokes as well.
    for (int i = 0; i < treePopupMenu.getComponentCount(); i++) {
      Component component = treePopupMenu.getComponent(i);
      // Only menu items that have both an action and an accelerator are bound. Items added to the
      // menu later are not bound.
      if (component instanceof JMenuItem) {
        JMenuItem mi = (JMenuItem) component;
        Action action = mi.getAction();
        if (action != null) {
          KeyStroke accKey = mi.getAccelerator();
          if (accKey != null) {
            // The action name is used as the map key.
            String name = (String) action.getValue(Action.NAME);
            // The action name is the map key, so two actions with the same name share one binding
            // and the later one wins.
            inputMap.put(accKey, name);
            actionMap.put(name, action);
          }
        }
      }
    }
  }

  /**
   * @return the popup menu to be displayed for nodes of the tree.
   */
  JPopupMenu getPopupMenu() {
    return mPopupMenu;
  }

  /**
   * @return <code>true</code> if multi selections are allowed in the tree.
   */
  boolean isMultiSelect() {
    // Any mode other than single selection, including contiguous selection, counts as
    // multi-selection.
    if (treeFavourites.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION) {
      return false;
    }
    return true;

  }

  /**
   * Set whether multi selections are allowed in the tree.
   * 
   * @param value
   *          if <code>true</code> allow multiple selections otherwise only allow single selections.
   */
  void setMultiSelect(boolean value) {
    final int mode;
    if (value) {
      mode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
    } else {
      mode = TreeSelectionModel.SINGLE_TREE_SELECTION;
    }
    treeFavourites.getSelectionModel().setSelectionMode(mode);
  }

  /**
   * Refresh the tree while keeping the expanded paths expanded.
   */
  public void refresh() {
    // A whole-structure change in the model collapses the tree. Expanded paths are collected first
    // and expanded again afterwards.
    @SuppressWarnings("unchecked")
    Enumeration<TreePath> expanded = treeFavourites.getExpandedDescendants(new TreePath(mTreeModel
        .getRoot()));

    ArrayList<TreePath> expandedList = new ArrayList<TreePath>();

    if (expanded != null) {
      while (expanded.hasMoreElements()) {
        expandedList.add(expanded.nextElement());
      }
    }

    // The model's refresh puts the previous selection path back itself.
    mTreeModel.refresh();

    for (@SuppressWarnings("rawtypes")
    Iterator iterator = expandedList.iterator(); iterator.hasNext();) {
      TreePath treePath = (TreePath) iterator.next();
      treeFavourites.expandPath(treePath);
    }

  }

  /**
   * Listener that is notified on state changes of the Favourites tree.
   */
  interface StateChangeListener {

    /**
     * Called back when the state has changed.
     * 
     * @param panel
     *          the source of the change.
     */
    public void stateChanged(SwingFavouritesFolderTreePanel panel);
  }

}
