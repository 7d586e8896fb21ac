/*
 * Shows document folders as a Swing tree, with a caption above it and a panel of search parameter
 * fields below it. The tree model wraps each root folder in a FilteredDocumentFolder that hides
 * subfolders lacking suitable access rights. The model uses its list of visible roots as a hidden
 * root node. Selecting a node updates the current folder, rebuilds the parameter fields when the
 * folder is a DocumentSearchTreeFolder, and notifies every registered IDocumentTreeListener.
 * Committing the fields writes their text back into that search folder and asks listeners to
 * refresh. Optional drag and drop accepts document transfers onto non-root folders and reports
 * each drop to the same listeners.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.DocumentSearchTreeFolder;
import de.dorrevia.mtext.api.DynamicQueryParameter;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SwingDocumentListTreePanel extends JPanel {

	private static final long serialVersionUID = 3362709878809223667L;

	/**
	 * Called by the search query drop down menu to commit the query parameters.
	 */
	protected interface IQueryParametersCommit {
		/**
		 * initialize implements this by calling commitQueryParameters, the same action the search
		 * button triggers.
		 */
		void queryCommit();
	}

	/**
	 * Kind of node the renderer works out for an icon and caption. root is the hidden list node;
	 * postbox, groupbox, documenttree and documentroot are root folders told apart by origin;
	 * folder is any non-root folder.
	 */
	private enum FolderNodeType {
		root,
		postbox,
		groupbox,
		documentroot,
		folder,
		documenttree
	}

	private JScrollPane jScrollPane = null;

	/**
	 * Created lazily by getFolderTree and used directly by the popup, key and drop handlers.
	 */
	private SwingUITree folderTree = null;

	/**
	 * When null, neither the mouse trigger nor the context key shows a menu.
	 */
	private JPopupMenu mPopupMenu = null;

	/**
	 * Assigned at the end of initialize and handed to every SearchQueryDropDownMenu built for a
	 * parameter field.
	 */
	private IQueryParametersCommit mCommit;

	/**
	 * Replaced wholesale by setRoot; getRoots and setVisibleRoots always act on the current
	 * instance.
	 */
	private DocumentFolderTreeModel mDocListTreeModel = null;

	/**
	 * Name of the selected folder. setCurrentFolder(FolderName, FolderOrigin) compares it by
	 * reference, not with equals.
	 */
	private FolderName mCurrentFolder;

	/**
	 * Selected tree node, usually a FilteredDocumentFolder wrapper; null when nothing or the
	 * hidden root is selected.
	 */
	private IDocumentFolder mDocumentFolder;

	/**
	 * Holds IDocumentTreeListener instances in the order they were added; each fire method casts
	 * and calls them in that order.
	 */
	private final ArrayList mFolderChangeListeners = new ArrayList();

	private JLabel labelCaption = null;

	/**
	 * These two flags are passed to every FilteredDocumentFolder and kept so that setRoot can
	 * rebuild the model with the same filtering.
	 */
	private final boolean mShowReadOnly;

	private final boolean mShowWriteOnly;
	
	/**
	 * Read only when getFolderTree first builds the tree, so it must be set before initialize
	 * runs.
	 */
	private final boolean mAllowDND;

	/**
	 * Set by dragEnter when the hover check passes and cleared by dragExit and drop; while it is
	 * set, the renderer paints the lead row as the drop target.
	 */
	private boolean mDndInProgress;

	private SwingLocalizator mLocalizator;

	private JPanel mQueryParametersPanel;

	/**
	 * One field per dynamic parameter, in parameter order; commitQueryParameters reads them by
	 * index so the value array lines up with the parameters.
	 */
	private ArrayList<JTextField> mDynamicQueryFields = new ArrayList<JTextField>();

	/**
	 * Single root, an empty visible set (which shows all roots) and drag and drop turned off.
	 */
	public SwingDocumentListTreePanel(SwingLocalizator localizator, IDocumentFolder root, boolean showReadOnly,
			boolean showWriteOnly) {
		this(localizator, new IDocumentFolder[] { root }, Collections.EMPTY_SET, showReadOnly, showWriteOnly, false);
	}
	
	/**
	 * Fields are assigned before the model and components are built, because getFolderTree reads
	 * mAllowDND and mDocListTreeModel.
	 */
	public SwingDocumentListTreePanel(SwingLocalizator localizator, IDocumentFolder[] roots,
			Set<Integer> visibleFolders, boolean showReadOnly, boolean showWriteOnly, boolean allowDND) {
		super();
		mAllowDND = allowDND;
		mLocalizator = localizator;
		mShowReadOnly = showReadOnly;
		mShowWriteOnly = showWriteOnly;
		mDocListTreeModel = createTreeModel(roots, visibleFolders, showReadOnly, showWriteOnly);
		initialize();
	}

	/**
	 * The set holds indexes into the roots given at construction; an empty set shows all of them.
	 */
	void setVisibleRoots(Set<Integer> roots) {
		mDocListTreeModel.setVisibleRoots(roots);
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		labelCaption = new JLabel();
		mLocalizator.setupLabel("FOLDER_TREE_CAPTION", labelCaption);
		setLayout(new java.awt.BorderLayout());
		add(getJScrollPane(), java.awt.BorderLayout.CENTER);
		add(labelCaption, java.awt.BorderLayout.NORTH);
		add(getQueryParametersPanel(), java.awt.BorderLayout.SOUTH);
		JTree tree = getFolderTree();
		labelCaption.setLabelFor(tree);
		setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		// Both press and release are checked because the platform decides which of the two carries
		// the popup trigger.
		MouseListener popupListener = new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				checkPopupMenuTrigger(e);
			}

			public void mousePressed(MouseEvent e) {
				checkPopupMenuTrigger(e);
			}

			private void checkPopupMenuTrigger(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popupMenu = getPopupMenu();
					if (popupMenu != null) {
						// Right-clicking a node selects it first so menu actions apply to it;
						// clicking empty space keeps the current selection.
						TreePath selPath = folderTree.getPathForLocation(e.getX(), e.getY());
						if (selPath != null)
							folderTree.setSelectionPath(selPath);
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		};

		tree.addMouseListener(popupListener);
		tree.addKeyListener(createKeyListener());
		mCommit = new IQueryParametersCommit() {
			public void queryCommit() {
				commitQueryParameters();
			}
		};
	}

	/**
	 * Opens the popup on key release of the context-menu key, or of a key that reports no
	 * character, key code 0 and no modifiers.
	 */
	private KeyListener createKeyListener() {
		KeyListener rv = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_CONTEXT_MENU || ((e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) && (keyCode == 0) && (e.getModifiers() == 0))) {
					showPopupMenu();
				}
				super.keyReleased(e);
			}
		};
		return rv;
	}

	/**
	 * This method initializes the query parameters panel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getQueryParametersPanel() {
		// Vertical BoxLayout so the title, each parameter row and the search button stack top to
		// bottom.
		if (mQueryParametersPanel == null) {
			mQueryParametersPanel = new JPanel();
			mQueryParametersPanel.setLayout(new BoxLayout(mQueryParametersPanel, BoxLayout.Y_AXIS));
		}
		return mQueryParametersPanel;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
			jScrollPane.setViewportView(getFolderTree());
		}
		return jScrollPane;
	}

	/**
	 * roots must not be empty. The tree gets a new model, then roots[0] itself (not its wrapper)
	 * becomes the current folder through the private setter, which notifies listeners without
	 * changing the tree selection.
	 */
	void setRoot(IDocumentFolder[] roots, Set<Integer> visibleRoots) {
		mDocListTreeModel = createTreeModel(roots, visibleRoots, mShowReadOnly, mShowWriteOnly);
		folderTree.setModel(mDocListTreeModel);
		setCurrentFolder(roots[0]);
	}

	/**
	 * This method initializes the folder tree
	 * 
	 * @return javax.swing.JTree
	 */
	JTree getFolderTree() {
		// Lazily built on first call; the constructor path reaches it through initialize, after
		// the model exists.
		if (folderTree == null) {
			folderTree = new SwingUITree();
			folderTree.setModel(mDocListTreeModel);
			folderTree.setCellRenderer(createCellRenderer());
			folderTree.setShowsRootHandles(true);
			// With the list root hidden and root handles shown, each visible root folder appears
			// as a top-level expandable node.
			folderTree.setRootVisible(false);
			TreeSelectionModel selectionModel = folderTree.getSelectionModel();
			selectionModel.addTreeSelectionListener(createSelectionListener());
			// Single selection means the listener sees at most one new lead path.
			selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			folderTree.addFocusListener(createFocusListener());
			if (mAllowDND) {
				folderTree.setDropTarget(new DropTarget(folderTree, new TreeDropTargetListener()));
			}
		}
		return folderTree;
	}

	private FocusListener createFocusListener() {
		FocusListener rv = new FocusListener() {

			public void focusGained(FocusEvent e) {
				fireFocusGained();
			}

			public void focusLost(FocusEvent e) {
				fireFocusLost();
			}
		};
		return rv;
	}

	private TreeSelectionListener createSelectionListener() {
		return new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				// A cleared selection, or a node that is not a folder such as the hidden root
				// list, clears the current folder.
				TreePath p = e.getNewLeadSelectionPath();
				if (p != null) {
					Object sel = p.getLastPathComponent();
					if (sel instanceof IDocumentFolder) {
						setCurrentFolder((IDocumentFolder) sel);
					} else {
						setCurrentFolder(null);
					}
				} else {
					setCurrentFolder(null);
				}
			}

		};
	}

	/**
	 * currentValues must have at least as many entries as parameters. The field list is always
	 * emptied, so with no parameters a commit sends an empty array and the panel stays hidden.
	 */
	private void updateDynamicQueryUI(DynamicQueryParameter[] parameters, String[] currentValues) {
		JPanel panel = getQueryParametersPanel();
		mDynamicQueryFields.clear();
		panel.setVisible(false);
		if (parameters != null && parameters.length > 0) {
			panel.removeAll();
			JPanel titlePanel = new JPanel();
			titlePanel.setLayout(new GridLayout(0, 1));
			JLabel title = new JLabel();
			title.setText(mLocalizator.getString("SEARCH_PARAMETERS_CAPTION"));
			// Together with setLabelFor on the first field below, the mnemonic S moves focus to
			// the first parameter field.
			title.setDisplayedMnemonicIndex(0);
			title.setDisplayedMnemonic('S');
			titlePanel.add(title);
			panel.add(titlePanel);
			JPanel contentPanel = null;
			for (int i = 0; i < parameters.length; i++) {
				// Adds 3 pixels above each parameter row to space the rows apart.
				contentPanel = new JPanel(new BorderLayout()) {
					public Insets getInsets() {
						Insets insets = super.getInsets();
						insets.top += 3;
						return insets;
					}
				};
				JLabel label = new JLabel();
				DynamicQueryParameter param = parameters[i];
				String description = param.getDescription();
				if (description != null && description.length() > 0) {
					label.setText(description);
				} else {
					label.setText(param.getName());
				}
				contentPanel.add(label, BorderLayout.PAGE_START);
				// The field gets a BorderLayout so the drop-down button can sit inside it at the
				// line end.
				JTextField text = new JTextField(2);
				text.setLayout(new BorderLayout());
				if (currentValues[i] != null)
					text.setText(currentValues[i]);
				if (i == 0)
					title.setLabelFor(text);
				contentPanel.add(text, BorderLayout.CENTER);
				mDynamicQueryFields.add(text);
				ImageIcon icon = createImageIcon("down.gif");
				// Left and right insets are cut to 1 pixel so the icon button stays narrow inside
				// the text field.
				JButton button = new JButton(icon) {
					public Insets getInsets() {
						Insets insets = super.getInsets();
						insets.left = 1;
						insets.right = 1;
						return insets;
					}
				};
				text.add(button, BorderLayout.LINE_END);
				// The menu object is not stored here; it receives the field, its button, the
				// parameter and mCommit.
				new SearchQueryDropDownMenu(text, button, param, mCommit);
				panel.add(contentPanel);
			}
			JButton searchButton = new JButton(mLocalizator.getString("SEARCH_PARAMETERS_BUTTON_CAPTION"));
			searchButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					commitQueryParameters();
				}
			});
			searchButton.setAlignmentX(0.5f);
			panel.add(searchButton);
			panel.setVisible(true);
		}
	}

	/**
	 * Resolves the name relative to the DialogResources class; returns null when the resource is
	 * absent, leaving the button without an icon.
	 */
	private ImageIcon createImageIcon(String name) {
		ImageIcon icon = null;
		URL imgURL = DialogResources.class.getResource(name);
		if (imgURL != null) {
			icon = new ImageIcon(imgURL);
		}
		return icon;
	}

	/**
	 * Unwraps a FilteredDocumentFolder to reach the real folder; only a DocumentSearchTreeFolder
	 * receives the field values, but listeners are asked to refresh in every case.
	 */
	private void commitQueryParameters() {
		IDocumentFolder folder;
		if (mDocumentFolder instanceof FilteredDocumentFolder) {
			folder = ((FilteredDocumentFolder) mDocumentFolder).getFolder();
		} else {
			folder = mDocumentFolder;
		}
		if (folder instanceof DocumentSearchTreeFolder) {
			DocumentSearchTreeFolder searchFolder = (DocumentSearchTreeFolder) folder;
			String[] values = new String[mDynamicQueryFields.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = mDynamicQueryFields.get(i).getText();
			}
			searchFolder.setDynamicQueryValues(values);
		}

		fireRefreshNeeded();
	}

	/**
	 * Updates the stored folder and name, rebuilds the parameter UI from the real folder's
	 * parameters and current values, then notifies listeners. It never changes the tree selection
	 * itself.
	 */
	private void setCurrentFolder(IDocumentFolder fldr) {
		DocumentSearchTreeFolder dynamicQueryFolder = null;
		if (fldr != null) {
			mCurrentFolder = fldr.getFolderName();
			mDocumentFolder = fldr;
			IDocumentFolder realFolder = fldr;
			if (fldr instanceof FilteredDocumentFolder) {
				realFolder = ((FilteredDocumentFolder) fldr).getFolder();
			}
			if (realFolder instanceof DocumentSearchTreeFolder) {
				dynamicQueryFolder = (DocumentSearchTreeFolder) realFolder;
			}
		} else {
			mCurrentFolder = null;
			mDocumentFolder = null;
		}
		if (dynamicQueryFolder != null) {
			DynamicQueryParameter[] parameters = dynamicQueryFolder.getDynamicQueryParameters();
			String[] currentValues = dynamicQueryFolder.getDynamicQueryValues();
			updateDynamicQueryUI(parameters, currentValues);
		} else {
			updateDynamicQueryUI(null, null);
		}
		// Listeners are notified last, after the parameter panel already matches the new folder.
		fireFolderChanged();
	}

	private void fireFolderChanged() {
		// The count is taken before the loop, so a listener added during dispatch is not called in
		// this round; the other fire methods work the same way.
		int count = mFolderChangeListeners.size();
		for (int i = 0; i < count; i++) {
			IDocumentTreeListener l = (IDocumentTreeListener) mFolderChangeListeners.get(i);
			l.folderChanged(mDocumentFolder);
		}
	}

	private void fireRefreshNeeded() {
		int count = mFolderChangeListeners.size();
		for (int i = 0; i < count; i++) {
			IDocumentTreeListener l = (IDocumentTreeListener) mFolderChangeListeners.get(i);
			l.refreshNeeded();
		}
	}

	private void fireFocusGained() {
		int count = mFolderChangeListeners.size();
		for (int i = 0; i < count; i++) {
			IDocumentTreeListener l = (IDocumentTreeListener) mFolderChangeListeners.get(i);
			l.focusGained();
		}
	}

	private void fireFocusLost() {
		int count = mFolderChangeListeners.size();
		for (int i = 0; i < count; i++) {
			IDocumentTreeListener l = (IDocumentTreeListener) mFolderChangeListeners.get(i);
			l.focusLost();
		}
	}

	private void fireDocumentsDropped(IDocumentInformation[] documents, FilteredDocumentFolder dropFolder,
			int actionType) throws OperationFailedException {
		// An exception from one listener stops the loop and propagates to the drop handler, so
		// later listeners are not called.
		for (Object listener : mFolderChangeListeners) {
			((IDocumentTreeListener) listener).documentsDropped(documents, dropFolder, actionType);
		}
	}

	private TreeCellRenderer createCellRenderer() {
		return new DocumentFolderTreeRenderer();
	}

	/**
	 * Loads the twelve icons once into a map keyed by resource name, then sets icon, caption and
	 * colours on itself instead of calling the superclass renderer method.
	 */
	private class DocumentFolderTreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -7461675175456038000L;
		/**
		 * Keys are the same resource names used to load the icons, so lookups and loading share
		 * one naming.
		 */
		private final HashMap<String, Icon> mIcons = new HashMap<String, Icon>();
		private final SwingLocalizator mFolderTreeLocalizator = SwingLocalizator.getLocalizator(DocumentListComponentResource.class
				.getName());

		DocumentFolderTreeRenderer() {
			mIcons.put("CLOSED_FOLDER_ICON", mFolderTreeLocalizator.getIcon("CLOSED_FOLDER_ICON"));
			mIcons.put("OPENED_FOLDER_ICON", mFolderTreeLocalizator.getIcon("OPENED_FOLDER_ICON"));
			mIcons.put("CLOSED_ROOT_FOLDER_ICON", mFolderTreeLocalizator.getIcon("CLOSED_ROOT_FOLDER_ICON"));
			mIcons.put("OPENED_ROOT_FOLDER_ICON", mFolderTreeLocalizator.getIcon("OPENED_ROOT_FOLDER_ICON"));
			mIcons.put("CLOSED_FOLDER_READONLY_ICON", mFolderTreeLocalizator.getIcon("CLOSED_FOLDER_READONLY_ICON"));
			mIcons.put("OPENED_FOLDER_READONLY_ICON", mFolderTreeLocalizator.getIcon("OPENED_FOLDER_READONLY_ICON"));
			mIcons.put("CLOSED_FOLDER_CREATEONLY_ICON", mFolderTreeLocalizator.getIcon("CLOSED_FOLDER_CREATEONLY_ICON"));
			mIcons.put("OPENED_FOLDER_CREATEONLY_ICON", mFolderTreeLocalizator.getIcon("OPENED_FOLDER_CREATEONLY_ICON"));
			mIcons.put("POSTBOX_CLOSED_ICON", mFolderTreeLocalizator.getIcon("POSTBOX_CLOSED_ICON"));
			mIcons.put("POSTBOX_OPENED_ICON", mFolderTreeLocalizator.getIcon("POSTBOX_OPENED_ICON"));
			mIcons.put("GROUPBOX_CLOSED_ICON", mFolderTreeLocalizator.getIcon("GROUPBOX_CLOSED_ICON"));
			mIcons.put("GROUPBOX_OPENED_ICON", mFolderTreeLocalizator.getIcon("GROUPBOX_OPENED_ICON"));
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean focused) {

			boolean read;
			boolean create;
			boolean write;
			FolderNodeType root;
			String caption;

			// The only List node is the model's hidden root.
			if (value instanceof List) {
				read = true;
				create = false;
				write = false;
				root = FolderNodeType.root;
				caption = mFolderTreeLocalizator.getString("ROOT_FOLDER_CAPTION");

			} else {

				IDocumentFolder folder = (IDocumentFolder) value;
				FolderAccessRights folderRights = folder.getAccessRights();
				read = folderRights.isPermissionGranted(AccessPermission.READ_DOCUMENTS);
				create = folderRights.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS);
				write = folderRights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS);
				// Root folders are classified by origin. A documenttree root is expected to wrap a
				// DocumentSearchTreeFolder, and its caption becomes "name - description" when the
				// description is non-empty.
				if (folder.isRoot()) {
					caption = folder.getName();
					switch (folder.getOrigin()) {
					case postbox:
						root = FolderNodeType.postbox;
						break;
					case groupbox:
						root = FolderNodeType.groupbox;
						break;
					case documenttree:
						root = FolderNodeType.documenttree;
						IDocumentFolder fldr = ((FilteredDocumentFolder) folder).getFolder();
						String description = ((DocumentSearchTreeFolder) fldr).getDescription();
						if (description != null && description.length() > 0)
							caption += " - " + description;
						break;
					// Any other root origin shows the localized root caption instead of the
					// folder's own name.
					default:
						root = FolderNodeType.documentroot;
						caption = mFolderTreeLocalizator.getString("ROOT_FOLDER_CAPTION");
					}
				} else {
					root = FolderNodeType.folder;
					caption = folder.getName();
				}
			}

			// Sets the inherited hasFocus and selected fields directly, since the superclass
			// method that normally sets them is not called.
			hasFocus = focused;
			selected = sel;

			// set icon
			if (sel) {
				// Selected rows get the opened icon and all others the closed one; the expanded
				// flag is not consulted.
				switch (root) {
				case postbox:
					setIcon(mIcons.get("POSTBOX_OPENED_ICON"));
					break;
				case groupbox:
					setIcon(mIcons.get("GROUPBOX_OPENED_ICON"));
					break;
				case documentroot:
					setIcon(mIcons.get("OPENED_ROOT_FOLDER_ICON"));
					break;
				default:
					// Rights are checked in order: read with write gives the normal icon, read
					// alone the read-only icon, create alone the create-only icon, otherwise the
					// normal icon. Example: read and create without write gives the read-only
					// icon.
					if (read && write) {
						setIcon(mIcons.get("OPENED_FOLDER_ICON"));
					} else if (read) {
						setIcon(mIcons.get("OPENED_FOLDER_READONLY_ICON"));
					} else if (create) {
						setIcon(mIcons.get("OPENED_FOLDER_CREATEONLY_ICON"));
					} else {
						setIcon(mIcons.get("OPENED_FOLDER_ICON"));
					}
					break;
				}
			} else {
				switch (root) {
				case postbox:
					setIcon(mIcons.get("POSTBOX_CLOSED_ICON"));
					break;
				case groupbox:
					setIcon(mIcons.get("GROUPBOX_CLOSED_ICON"));
					break;
				case documentroot:
					setIcon(mIcons.get("CLOSED_ROOT_FOLDER_ICON"));
					break;
				default:
					if (read && write) {
						setIcon(mIcons.get("CLOSED_FOLDER_ICON"));
					} else if (read) {
						setIcon(mIcons.get("CLOSED_FOLDER_READONLY_ICON"));
					} else if (create) {
						setIcon(mIcons.get("CLOSED_FOLDER_CREATEONLY_ICON"));
					} else {
						setIcon(mIcons.get("CLOSED_FOLDER_ICON"));
					}
					break;
				}
			}

			// During a drag, checkDropTarget moves the lead path to the hovered node, and this
			// branch paints that row as selected to mark the drop target.
			if (mDndInProgress && tree.getLeadSelectionPath() != null && tree.getLeadSelectionRow() == row) {
				setBackgroundSelectionColor(SystemColor.textHighlight);
				setForeground(SystemColor.textHighlightText);
				selected = true;
			} else if (hasFocus && sel) {
				setBackgroundSelectionColor(SystemColor.textHighlight);
				setForeground(SystemColor.textHighlightText);
			} else if (sel) {
				setBackgroundSelectionColor(SystemColor.control);
				setForeground(getTextNonSelectionColor());
			} else {
				setForeground(getTextNonSelectionColor());
			}

			setText(caption);
			setComponentOrientation(tree.getComponentOrientation());
			return this;
		}

	}

	/**
	 * Wraps a folder, forwarding its data to the wrapped folder while filtering and caching its
	 * children as further wrappers. A null parent marks a root.
	 */
	static class FilteredDocumentFolder extends AbstractDocumentFolder implements IDocumentFolder {
		private final IDocumentFolder mParent;

		private final IDocumentFolder mFolder;

		private ArrayList mChildren;

		private final boolean mShowReadOnly;

		private final boolean mShowWriteOnly;

		public FilteredDocumentFolder(IDocumentFolder folder, boolean showReadOnly, boolean showWriteOnly) {
			this(null, folder, showReadOnly, showWriteOnly);
		}

		private FilteredDocumentFolder(IDocumentFolder parent, IDocumentFolder folder, boolean showReadOnly,
				boolean showWriteOnly) {
			mParent = parent;
			mFolder = folder;
			mShowReadOnly = showReadOnly;
			mShowWriteOnly = showWriteOnly;
		}

		/**
		 * Children are built once and cached until reload; their indexes refer to this filtered
		 * list, not to the wrapped folder's subfolders.
		 */
		private void checkLoadFolders() {
			if (mChildren == null) {
				mChildren = new ArrayList();
				int cnt = mFolder.getSubfolderCount();
				for (int i = 0; i < cnt; i++) {
					IDocumentFolder subfolder = mFolder.getSubfolder(i);
					if (hasAnyRights(subfolder)) {
						mChildren.add(new FilteredDocumentFolder(this, subfolder, mShowReadOnly, mShowWriteOnly));
					}
				}
			}
		}

		/**
		 * Only clears the cache; the next child access rebuilds it from the wrapped folder.
		 */
		void reload() {
			mChildren = null;
		}

		public IDocumentFolder getFolder() {
			return mFolder;
		}

		@Override
		public FolderOrigin getOrigin() {
			return mFolder.getOrigin();
		}

		/**
		 * A folder is shown when it grants LIST_DOCUMENTS and either read-only folders are wanted
		 * or it allows both create and write. It is also shown when write-only folders are wanted
		 * and it allows create and write, or when it grants LIST_FOLDERS and some descendant
		 * qualifies.
		 */
		private boolean hasAnyRights(IDocumentFolder folder) {
			FolderAccessRights rights = folder.getAccessRights();
			boolean create = rights.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS);
			boolean write = rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS);
			if (rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)
					&& (mShowReadOnly || (create && write))) {
				return true;
			}
			// Example: with mShowWriteOnly set, a folder granting create and write but not
			// LIST_DOCUMENTS is still shown.
			if (mShowWriteOnly && create && write) {
				return true;
			}

			// The recursion walks the unfiltered subtree, so a folder with no rights of its own
			// still appears when it leads to a qualifying descendant.
			if (rights.isPermissionGranted(AccessPermission.LIST_FOLDERS)
					&& folder.getSubfolderCount() > 0) {
				int cnt = folder.getSubfolderCount();
				for (int i = 0; i < cnt; i++) {
					if (hasAnyRights(folder.getSubfolder(i))) {
						return true;
					}
				}
				return false;
			}

			return false;
		}

		public IDocumentList getDocumentList() {
			return mFolder.getDocumentList();
		}

		public FolderName getFolderName() {
			return mFolder.getFolderName();
		}

		public FolderAccessRights getAccessRights() {
			return mFolder.getAccessRights();
		}

		public String getName() {
			return mFolder.getName();
		}

		public IDocumentFolder getParent() {
			return mParent;
		}

		/**
		 * The index refers to the filtered children, so it can differ from the same folder's index
		 * in the wrapped folder.
		 */
		public IDocumentFolder getSubfolder(int index) {
			checkLoadFolders();
			return (IDocumentFolder) mChildren.get(index);
		}

		public int getSubfolderCount() {
			checkLoadFolders();
			return mChildren.size();
		}

		public boolean isEmpty() {
			return mFolder.isEmpty();
		}

		public boolean isLeaf() {
			checkLoadFolders();
			if (mChildren.size() == 0) {
				return true;
			}
			return false;
		}

		public boolean isRoot() {
			if (mParent == null) {
				return true;
			}
			return false;
		}

		public Iterator listSubfolders() {
			checkLoadFolders();
			return mChildren.iterator();
		}

		/**
		 * Hash and equality delegate to the wrapped folder, so a wrapper compares equal to the raw
		 * folder it wraps; findNode and mRoots.contains rely on this.
		 */
		public int hashCode() {
			return mFolder.hashCode();
		}

		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (obj instanceof IDocumentFolder)
				return mFolder.equals(obj);
			return false;
		}

		public String toString() {
			return mFolder.getName();
		}
	}

	/**
	 * Serves a hidden root, which is the mRoots list itself, whose children are the visible root
	 * wrappers; below them, children come from each folder's getSubfolder.
	 */
	private static class DocumentFolderTreeModel implements TreeModel {
		/**
		 * mAllRoots holds a wrapper for every root in constructor order; mRoots is the visible
		 * subset in the same order.
		 */
		private final ArrayList<IDocumentFolder> mAllRoots = new ArrayList<IDocumentFolder>();
		private final ArrayList<IDocumentFolder> mRoots = new ArrayList<IDocumentFolder>();

		private final ArrayList mListeners = new ArrayList();

		DocumentFolderTreeModel(IDocumentFolder[] roots, Set<Integer> visibleRoots, boolean showReadOnly,
				boolean showWriteOnly) {
			super();
			for (int i = 0; i < roots.length; i++) {
				mAllRoots.add(new FilteredDocumentFolder(roots[i], showReadOnly, showWriteOnly));
			}
			setVisibleRoots(visibleRoots);
		}

		/**
		 * Example: roots a, b, c with visible set {0, 2} gives a and c; indexes outside the range
		 * are ignored. A structure-change event on the root path lets the tree reload everything.
		 */
		void setVisibleRoots(Set<Integer> visibleRoots) {
			mRoots.clear();
			if (!visibleRoots.isEmpty()) {
				for (int i = 0; i < mAllRoots.size(); i++) {
					if (visibleRoots.contains(i)) {
						mRoots.add(mAllRoots.get(i));
					}
				}
			} else {
				mRoots.addAll(mAllRoots);
			}
			fireTreeStructureChanged(this, new TreePath(getRoot()));
		}

		public void addTreeModelListener(TreeModelListener l) {
			mListeners.add(l);
		}

		/**
		 * Callers must pass either the root list or an IDocumentFolder; any other node fails the
		 * cast.
		 */
		public Object getChild(Object parent, int index) {
			if (parent instanceof List) {
				return ((List) parent).get(index);
			} else {
				return ((IDocumentFolder) parent).getSubfolder(index);
			}
		}

		public int getChildCount(Object parent) {
			if (parent instanceof List) {
				return ((List) parent).size();
			} else {
				return ((IDocumentFolder) parent).getSubfolderCount();
			}
		}

		/**
		 * Searches linearly using equals and returns -1 when the child is not found.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			if (parent instanceof List) {
				return ((List) parent).indexOf(child);
			} else {
				IDocumentFolder root = (IDocumentFolder) parent;
				int count = root.getSubfolderCount();
				for (int i = 0; i < count; i++) {
					if (root.getSubfolder(i).equals(child)) {
						return i;
					}
				}
				return -1;
			}
		}

		public Object getRoot() {
			return mRoots;
		}

		/**
		 * mRoots is final and never null, so this always returns a fresh array copy of the visible
		 * roots.
		 */
		IDocumentFolder[] getRoots() {
			return mRoots == null ? new IDocumentFolder[0] :
					mRoots.toArray(new IDocumentFolder[mRoots.size()]);
		}

		public boolean isLeaf(Object node) {
			if (node instanceof List) {
				return false;
			} else {
				return ((IDocumentFolder) node).isLeaf();
			}
		}

		public void removeTreeModelListener(TreeModelListener l) {
			mListeners.remove(l);
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
			fireTreeNodesChanged(this, path);
		}

		void fireTreeNodesChanged(Object source, TreePath path) {
			TreeModelEvent e = null;
			// Listeners are called from last to first, and the event object is created only when
			// at least one listener exists.
			for (int i = mListeners.size() - 1; i >= 0; i--) {
				if (e == null) {
					e = new TreeModelEvent(source, path);
				}
				((TreeModelListener) mListeners.get(i)).treeNodesChanged(e);
			}
		}

		void fireTreeStructureChanged(Object source, TreePath path) {
			TreeModelEvent e = null;
			for (int i = mListeners.size() - 1; i >= 0; i--) {
				if (e == null) {
					e = new TreeModelEvent(source, path);
				}
				((TreeModelListener) mListeners.get(i)).treeStructureChanged(e);
			}
		}

		/**
		 * Depth-first search: direct children are checked before descending. On success the found
		 * node is appended to path and each ancestor is inserted at the front as the recursion
		 * unwinds.
		 */
		boolean findNode(IDocumentFolder root, List path, IDocumentFolder node) {
			// check direct children
			int idx = getIndexOfChild(root, node);
			if (idx > -1) {
				path.add(getChild(root, idx));
				return true;
			}
			// check down the tree
			for (int i = 0; i < root.getSubfolderCount(); i++) {
				if (findNode(root.getSubfolder(i), path, node)) {
					path.add(0, root.getSubfolder(i));
					return true;
				}
			}
			return false;
		}

		/**
		 * Builds a TreePath starting at the root list. Example: for A, a direct child of visible
		 * root R, result becomes [list, A], then R is inserted at index 1, giving [list, R, A].
		 */
		TreePath findNode(IDocumentFolder node) {
			if (node == null) {
				return null;
			}
			// Identity comparison: the root list itself maps to a one-element path.
			if (mRoots == node) {
				return new TreePath(mRoots);
			}
			ArrayList result = new ArrayList();
			result.add(mRoots);
			for (int i = 0; i < mRoots.size(); i++) {
				// equals on the wrapper delegates to the wrapped folder, so a raw root folder is
				// found here.
				if (mRoots.get(i).equals(node)) {
					result.add(mRoots.get(i));
					return new TreePath(result.toArray(new Object[result.size()]));
				}
				if (findNode(mRoots.get(i), result, node)) {
					result.add(1, mRoots.get(i));
					return new TreePath(result.toArray(new Object[result.size()]));
				}
			}
			return null;
		}
	}

	/**
	 * The parent is expected to be the wrapper shown in the tree, so its reloaded children include
	 * the new subfolder.
	 */
	void fireFolderCreated(IDocumentFolder parent, String subfolder) {
		DocumentFolderTreeModel model = (DocumentFolderTreeModel) getFolderTree().getModel();
		TreePath path = model.findNode(parent);
		// node not found, just pick root
		if (path == null) {
			path = new TreePath(model.getRoot());
		}
		// The cache must be dropped before the structure event, or the tree would re-read the old
		// child list.
		forceReload(path);
		model.fireTreeStructureChanged(parent, path);
		// Each child whose name equals subfolder is selected and made visible, so with duplicates
		// the last match stays selected.
		for (int i = 0; i < parent.getSubfolderCount(); i++) {
			IDocumentFolder next = parent.getSubfolder(i);
			if (next.getName().equals(subfolder)) {
				TreePath selectionPath = path.pathByAddingChild(next);
				getFolderTree().setSelectionPath(selectionPath);
				getFolderTree().makeVisible(selectionPath);
			}
		}
	}
	
	/**
	 * When the path ends at the root list, only roots of physical origin are reset; other roots
	 * keep their cached children.
	 */
	public void forceReload(TreePath path) {
		if(path.getLastPathComponent() instanceof List) {
			List<IDocumentFolder> list = (List<IDocumentFolder>) path.getLastPathComponent();
		
			for(int i=0; i<list.size(); i++) {
				IDocumentFolder fl = list.get(i);
				if(FolderOrigin.physical.equals(fl.getOrigin())) {
					forceReload(fl);
				}
			}
		} else {
			forceReload((IDocumentFolder) path.getLastPathComponent());
		}
	}

	/**
	 * Only wrappers hold a cache; other folder types are left unchanged.
	 */
	private void forceReload(IDocumentFolder folder) {
		if(folder instanceof FilteredDocumentFolder) {
			((FilteredDocumentFolder)folder).reload();
		}
	}

	/**
	 * Refreshes after a deletion and moves the selection near the removed folder.
	 */
	void fireFolderDeleted(IDocumentFolder parent, int deletedIndex) {
		DocumentFolderTreeModel model = (DocumentFolderTreeModel) getFolderTree().getModel();
		TreePath parentPath = model.findNode(parent);
		// node not found, rebuild the visible roots
		if (parentPath == null) {
			// When the parent is not in the tree, every visible physical root is reset and the
			// model is rebuilt with the same visible indexes; with no physical roots visible,
			// nothing changes.
			HashSet<Integer> visibleRoots = new HashSet<Integer>();
			boolean refresh = false;
			for (int i = 0; i < model.mAllRoots.size(); i++) {
				IDocumentFolder folder = model.mAllRoots.get(i);
				if (model.mRoots.contains(folder)) {
					// only reload physical folders
					if(FolderOrigin.physical.equals(folder.getOrigin())) {
						forceReload(folder);
						refresh = true;
					}
					visibleRoots.add(i);
				}
			}
			if (refresh) {
				// setRoot receives the existing wrappers as the new roots and also selects the
				// first of them as current folder.
				setRoot(model.mAllRoots.toArray(new IDocumentFolder[model.mAllRoots.size()]),
						visibleRoots);
			}
			return;
		}

		forceReload(parentPath);
		model.fireTreeStructureChanged(parent, parentPath);

		// After deletion the sibling now at the same index is selected, or the previous one if the
		// last child was removed. Example: 3 children, index 2 deleted leaves 2, so index 1 is
		// selected; deleting an only child falls back to the parent.
		TreePath selectionPath = parentPath;
		if (deletedIndex > -1) {
			if (deletedIndex >= parent.getSubfolderCount()) {
				deletedIndex--;
			}
			if (deletedIndex > -1 && deletedIndex < parent.getSubfolderCount()) {
				selectionPath = parentPath.pathByAddingChild(parent.getSubfolder(deletedIndex));
			}
		}
		getFolderTree().setSelectionPath(selectionPath);
	}

	private DocumentFolderTreeModel createTreeModel(IDocumentFolder[] rootFolders, Set<Integer> visibleRoots,
			boolean showReadOnly, boolean showWriteOnly) {
		return new DocumentFolderTreeModel(rootFolders, visibleRoots, showReadOnly, showWriteOnly);
	}

	public void addDocumentTreeListener(IDocumentTreeListener l) {
		mFolderChangeListeners.add(l);
	}

	public void removeDocumentTreeListener(IDocumentTreeListener l) {
		mFolderChangeListeners.remove(l);
	}

	/**
	 * Selects the folder named by value within roots of the given origin and returns false only
	 * when a physical path element cannot be matched. A null value selects the hidden root, which
	 * clears the current folder.
	 */
	public boolean setCurrentFolder(FolderName value, FolderOrigin origin) {
		// The reference comparison means an equal but distinct FolderName still triggers a new
		// lookup.
		if (value != mCurrentFolder || getFolderTree().getSelectionModel().isSelectionEmpty()) {
			ArrayList path = new ArrayList();
			TreeModel model = getFolderTree().getModel();
			Object root = model.getRoot();
			path.add(root);
			IDocumentFolder previousFolder = mDocumentFolder;
			if (value != null) {
				String[] pathNames = value.getPathElements();
				if (root instanceof List) {
					List<IDocumentFolder> l = (List<IDocumentFolder>) root;
					for (int i = 0; i < l.size(); i++) {
						IDocumentFolder current = l.get(i);
						// Takes the first visible root with the same origin; for documenttree
						// roots the root name must also match the first path element, ignoring
						// case.
						if (current.getOrigin().equals(origin) && (!FolderOrigin.documenttree.equals(origin) || (
								pathNames.length > 0 && current.getName().equalsIgnoreCase(pathNames[0])))) {
							path.add(current);
							mDocumentFolder = current;
							break;
						}
					}
				}
				
				// Only physical paths are walked below the root. Example: elements a and b give
				// [list, R, A, B], where each child is matched by the last element of its own
				// folder name.
				if(FolderOrigin.physical.equals(origin)) {
					for (int i = 0; i < pathNames.length; i++) {
						Object current = path.get(path.size() - 1);
						int count = model.getChildCount(current);
						boolean found = false;
						for (int j = 0; j < count; j++) {
							IDocumentFolder child = (IDocumentFolder) model.getChild(current, j);
							if (pathNames[i].equals(child.getFolderName().getLastPathElement())) {
								path.add(child);
								mDocumentFolder = child;
								found = true;
								break;
							}
						}
						// On a miss the previous folder is restored and the selection is left
						// untouched.
						if (!found) {
							mDocumentFolder = previousFolder;
							return false;
						}
					}
				}
				
			}
			mCurrentFolder = value;
			TreePath p = new TreePath(path.toArray());
			// When this changes the selection, the selection listener then sets the current folder
			// from the selected node and notifies listeners.
			getFolderTree().getSelectionModel().setSelectionPath(p);
			// ensure the selected item is visible
			getFolderTree().scrollPathToVisible(p);
		}
		return true;
	}

	public IDocumentFolder getDocumentFolder() {
		return mDocumentFolder;
	}

	JPopupMenu getPopupMenu() {
		return mPopupMenu;
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.mPopupMenu = popupMenu;
	}

	/**
	 * Counts the panel as focused when either the panel itself or its tree holds the focus.
	 */
	public boolean isFocusOwner() {
		if (super.isFocusOwner()) {
			return true;
		} else {
			return getFolderTree().isFocusOwner();
		}
	}
	
	public boolean isRootVisible() {
		return getFolderTree().isRootVisible();
	}

	/**
	 * Gives drop feedback by moving the tree's lead path, expands a collapsed row after hovering
	 * over it for two seconds, and hands accepted drops to the listeners.
	 */
	private class TreeDropTargetListener implements DropTargetListener {
		private int expandRow;
		private TreeTimer dropTimer;

		/**
		 * One-shot timer with no action listener; overriding fireActionPerformed expands expandRow
		 * directly when the delay ends.
		 */
		private class TreeTimer extends javax.swing.Timer {

			public TreeTimer() {
				super(2000, null);
				this.setRepeats(false);
			}

			public void fireActionPerformed(ActionEvent ae) {
				folderTree.expandRow(expandRow);
			}
		}

		
		/**
		 * The flag is set whenever the check does not reject, including over rows that accept no
		 * action.
		 */
		public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
			if (checkDropTarget(dropTargetDragEvent)) {
				mDndInProgress = true;
			}
		}

		private boolean comparePath(TreePath lead, TreePath sel) {
			return lead == null ? sel == null : lead.equals(sel);
		}

		
		/**
		 * If the lead already equals the selection, a repaint is enough to remove the target
		 * highlight; otherwise resetting the lead to the selection restores the display.
		 */
		public void dragExit(DropTargetEvent dropTargetEvent) {
			mDndInProgress = false;
			TreePath lead = folderTree.getLeadSelectionPath();
			TreePath sel = folderTree.getSelectionPath();
			if (comparePath(lead, sel)) {
				folderTree.repaint();
			} else {
				folderTree.setLeadSelectionPath(folderTree.getSelectionPath());
			}
		}

		
		public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
			checkDropTarget(dropTargetDragEvent);
		}

		
		public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
			checkDropTarget(dropTargetDragEvent);
		}

		
		/**
		 * Only a drop on a FilteredDocumentFolder can succeed. Listeners receive the documents,
		 * the target wrapper and the user's drop action, after which the tree navigates to the
		 * target folder.
		 */
		public synchronized void drop(DropTargetDropEvent dropTargetDropEvent) {
			mDndInProgress = false;
			Point location = dropTargetDropEvent.getLocation();
			TreePath path = folderTree.getPathForLocation(location.x, location.y);
			boolean dropComplete = false;
			if (path != null) {
				Object node = path.getLastPathComponent();
				if (node != null) {
					if (node instanceof FilteredDocumentFolder) {
						try {
							FilteredDocumentFolder folder = (FilteredDocumentFolder) node;
							Transferable tr = dropTargetDropEvent.getTransferable();
							IDocumentInformation[] documents = (IDocumentInformation[]) tr
									.getTransferData(TransferableDocuments.DOCUMENT_INFORMATION_FLAVOR);
							folder.getDocumentList();
							// Must run before setCurrentFolder, because a listener exception skips
							// the navigation and leaves dropComplete false.
							fireDocumentsDropped(documents, folder, dropTargetDropEvent.getDropAction());
							setCurrentFolder(folder.getFolderName(), folder.getOrigin());
							dropComplete = true;
						} catch (IOException io) {
							Debug.reportException("Drag and drop operation failed", io);
						} catch (UnsupportedFlavorException ufe) {
							Debug.reportException("Drag and drop operation failed", ufe);
						} catch (OperationAbortedException e) {
							// An aborted operation counts as a rejected drop and is not reported.
							dropTargetDropEvent.rejectDrop();
						} catch (OperationFailedException ofe) {
							Debug.reportException("Drag and drop operation failed", ofe);
						}
					}
				}
			}
			// Every failure path ends here as well: reject the drop, signal completion as failed
			// and restore the lead path from the selection.
			if (dropComplete) {
				dropTargetDropEvent.acceptDrop(dropTargetDropEvent.getDropAction());
				dropTargetDropEvent.dropComplete(true);
			} else {
				dropTargetDropEvent.rejectDrop();
				dropTargetDropEvent.dropComplete(false);
				folderTree.setLeadSelectionPath(folderTree.getSelectionPath());
			}
		}

		/**
		 * The timer is created once and restarted for each newly hovered collapsed row.
		 */
		private void startDropTimer() {
			if (dropTimer == null) {
				dropTimer = new TreeTimer();
			}
			dropTimer.start();
		}

		/**
		 * expandRow is reset only while the timer is still running, so once a row has expanded,
		 * hovering it again does not restart the timer.
		 */
		private void cancelDropTimer() {
			if (dropTimer != null && dropTimer.isRunning()) {
				expandRow = -1;
				dropTimer.stop();
			}
		}

		/**
		 * Returns false only when it rejects the drag; every other case ends by accepting either a
		 * concrete action or ACTION_NONE.
		 */
		private boolean checkDropTarget(DropTargetDragEvent event) {
			Point location = event.getLocation();
			TreePath path = folderTree.getPathForLocation(location.x, location.y);
			// Moving the lead path to the hovered node, or clearing it with null, is what the
			// renderer uses to highlight the target.
			folderTree.setLeadSelectionPath(path);
			if (path != null) {
				int row = folderTree.getRowForPath(path);
				// A new row cancels any pending expansion, and only collapsed rows start the
				// timer.
				if (row != expandRow) {
					cancelDropTimer();
					if (folderTree.isCollapsed(row)) {
						expandRow = row;
						startDropTimer();
					}
				}

				// Widens the visible area by one row above and below. Example: row height 20 and
				// bounds y 100, height 20 give y 80, height 60.
				Rectangle pathBounds = folderTree.getPathBounds(path);
				pathBounds.y -= folderTree.getRowHeight();
				pathBounds.height += (2 * folderTree.getRowHeight());
				folderTree.scrollRectToVisible(pathBounds);

				Object node = path.getLastPathComponent();
				if (node != null) {
					if (node instanceof FilteredDocumentFolder) {
						FilteredDocumentFolder folder = (FilteredDocumentFolder) node;
						// Root folders, non-document transfers and folders without
						// CREATE_DOCUMENTS fall through to ACTION_NONE.
						if (!folder.isRoot()) {
							try {
								if (event.getTransferable()
										.isDataFlavorSupported(TransferableDocuments.DOCUMENT_INFORMATION_FLAVOR)
										&& folder.getAccessRights().isPermissionGranted(
												AccessPermission.CREATE_DOCUMENTS)) {
									IDocumentInformation[] documents = (IDocumentInformation[]) event
											.getTransferable().getTransferData(
													TransferableDocuments.DOCUMENT_INFORMATION_FLAVOR);
									// An empty transfer is rejected outright, since the folder
									// check below reads the first document.
									if (documents.length == 0) {
										event.rejectDrag();
										return false;
									}
									// within the same folder only a copy is accepted
									FolderName sourceFolderName = documents[0].getFolder().getFolderName();
									FolderName targetFolderName = folder.getFolder().getFolderName();
									// Only the first document's folder is compared, so a mixed
									// selection is judged by its first entry.
									if (sourceFolderName.equals(targetFolderName)) {
										// Example: MOVE alone has no COPY bit, so the result is
										// ACTION_NONE; COPY_OR_MOVE contains it and is narrowed to
										// ACTION_COPY.
										if ((event.getDropAction() & DnDConstants.ACTION_COPY) > 0) {
											event.acceptDrag(DnDConstants.ACTION_COPY);
										} else {
											event.acceptDrag(DnDConstants.ACTION_NONE);
										}
									} else {
										event.acceptDrag(event.getDropAction());
									}
									return true;
								}
							} catch (IOException e) {
								Debug.reportException("Drag and drop operation failed.", e);
								event.rejectDrag();
								return false;
							} catch (MTextCommonException e) {
								Debug.reportException("Drag and drop operation failed.", e);
								event.rejectDrag();
								return false;
							} catch (UnsupportedFlavorException e) {
								Debug.reportException("Drag and drop operation failed.", e);
								event.rejectDrag();
								return false;
							}
						}
					}
				}
			} else {
				cancelDropTimer();
			}
			// Reached for non-target nodes and empty space: the drag continues but no drop action
			// is offered.
			event.acceptDrag(DnDConstants.ACTION_NONE);
			return true;
		}

	}

	public IDocumentFolder[] getRoots() {
		return mDocListTreeModel.getRoots();
	}

	/**
	 * Positions the menu at the top-left of the visible area, or just below the selected row when
	 * that row lies further right or further down.
	 */
	public void showPopupMenu() {
		if (mPopupMenu != null) {
			JTree tree = getFolderTree();
			JScrollPane scrollPane = getJScrollPane();
			int y = scrollPane.getVerticalScrollBar().getValue();
			int x = scrollPane.getHorizontalScrollBar().getValue();
			TreePath selection = tree.getSelectionPath();
			if (selection != null) {
				Rectangle bounds = tree.getPathBounds(selection);
				// Each coordinate takes the larger of scroll offset and row position. Example:
				// scroll y 0 and row bounds y 40, height 20 give y 60.
				if (bounds.x > x) {
					x = bounds.x;
				}
				if (bounds.y + bounds.height > y) {
					y = bounds.y + bounds.height;
				}
			}
			mPopupMenu.show(tree, x, y);
		}
	}
}
