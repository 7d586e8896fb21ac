/*
 * A modal Swing dialog lets the user pick a project or a document template from a tree, with a
 * description panel that shows the chosen node's icon, text and image. The tree model uses the
 * project array as its hidden root and walks projects, template folders and templates through
 * their template-root interfaces. A selection listener fills the description panel and enables OK
 * only for projects and templates; OK then turns the selected node into a SelectionResult. Window
 * size, splitter position and the last selection path are read from an option storage when the
 * dialog is packed and written back when it is hidden. setProjects must be called after
 * construction to fill the tree, and it reselects the stored path.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.common.IDocumentTemplateFolder;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.ResolvedImageData;
import de.dorrevia.mtext.editor.ui.DataMappingComponentResource;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog to select an application. If a document template is selected and
 * the dialog is left with "OK", the full path (name and project name) can be
 * queried.
 */
public class SwingSelectApplicationDialog extends SwingUIDialog {
	/** Strictly keep aspect ratio when resizing images */
	private static final boolean KEEP_ASPECT_RATIO = true;

	/** Size to use if an icon is shown */
	private static final Point SIZE_ICON = new Point(16, 16);
	/** Size of icon shown in "Description" panel */
	private static final Point SIZE_ICON_LARGE = new Point(64, 64);
	private final SwingLocalizator mLocalizator;

	/**
	 * Resolves images relative to a project folder, for the icons and preview images shown in the
	 * tree and the description panel.
	 */
	private final BitmapImageResolver mResources;
	/**
	 * Cleared by dispose, after which loadOptions and saveOptions do nothing because both skip a
	 * null storage.
	 */
	private OptionStorage mOptionStorage;

	// GUI
	private JPanel mDialogContent;
	private JPanel mMainPanel;
	private JPanel mAppListPanel;
	private JTree mAppListTree;
	private JLabel mAppListLabel;
	private DescriptionPanel mAppDscPanel;
	private SwingOkCancelPanel mOkCancelPanel;
	/**
	 * Obtained from the OK/Cancel panel when getOkCancelPanel first runs, and enabled or disabled
	 * by the tree selection listener.
	 */
	private Action okAction;

	/**
	 * The sorted array handed to setProjects; the same object is the tree root, so tree paths
	 * start with it.
	 */
	private IProjectInformation[] mProjects;
	/**
	 * Reset to null each time the dialog is shown and set only by performOkClicked, so it stays
	 * null after Cancel.
	 */
	private SelectionResult mResult;

	// Components to access after creation
	private JSplitPane mSplitPane;

	/** Last selected path, kept in the options to restore the selection */
	private String mSelectionPath;

	/** Dialog using an owner dialog */
	SwingSelectApplicationDialog(
			final Dialog pOwner,
			final DialogConfiguration pConfiguration,
			final OptionStorage pOptionStorage,
			final BitmapImageResolver pResources,
			final SwingLocalizator pLocalizator, final IHelpSystemProvider pHelpSystem,
			final String pHelpId) throws HeadlessException {
		// The fields must be assigned before initialize, because the title uses the localizator
		// and pack reads the option storage.
		super(pOwner, pConfiguration);
		mLocalizator = pLocalizator;
		mResources = pResources;
		mOptionStorage = pOptionStorage;

		initialize();
		// Runs after initialize has packed the dialog, so centering uses the packed or restored
		// size.
		setLocationRelativeTo(pOwner);
	}

	/** Dialog using an owner frame */
	SwingSelectApplicationDialog(
			final Frame pOwner,
			final DialogConfiguration pConfiguration,
			final OptionStorage pOptionStorage,
			final BitmapImageResolver pResources,
			final SwingLocalizator pLocalizator, final IHelpSystemProvider pHelpSystem,
			final String pHelpId) throws HeadlessException {
		super(pOwner, pConfiguration);
		mLocalizator = pLocalizator;
		mResources = pResources;
		mOptionStorage = pOptionStorage;

		initialize();
		setLocationRelativeTo(pOwner);
	}

	/**
	 * Content must be installed before pack so the label height read in the pack override is real;
	 * pack also applies the stored options.
	 */
	private void initialize() {
		setContentPane(getDialogContent());
		setTitle(mLocalizator.getString("SelectApplicationDialogCAPTION"));
		applyDialogConfiguration();
		pack();
		setModal(true);
	}

	@Override
	public void dispose() {
		super.dispose();
		mOptionStorage = null;
		mProjects = null;
	}

	/** Map the options to the display and recompute size */
	@Override
	public void pack() {
		// Each pack call lays out the dialog first, then applies the stored options, so a stored
		// size replaces the packed size.
		super.pack();

		// Use the label height as border above the description panel.
		int h = getAppListLabel().getHeight();
		// The label height is only known after super.pack; using it as the top border lines the
		// description text up with the tree below the label.
		getAppDscPanel().setBorder(BorderFactory.createEmptyBorder(h, 4, 0, 0));
		loadOptions(mOptionStorage);
	}

	/** Load dialog contents from an option storage */
	void loadOptions(final OptionStorage pOptionStorage) {
		if (pOptionStorage != null) {
			final OptionStorage optionStorage;

			// Uses the same sub-storage key as saveOptions, so both read and write one set of
			// values.
			optionStorage = pOptionStorage.getSubStorage("selectapplicationdialog");
			{
				SelectApplicationDialogOptions options = new SelectApplicationDialogOptions();

				options.load(optionStorage);

				// Dialog size
				final Dimension d = new Dimension(options.getWindowWidth(), options.getWindowHeight());
				// A zero or negative stored width or height, as when nothing has been saved yet,
				// keeps the packed size.
				if ((d.width > 0) && (d.height > 0)) {
					setSize(d);

					Container parent = getParent();
					// Centers on the screen first, then relative to the parent, using the restored
					// size.
					setLocationRelativeTo(null);
					setLocationRelativeTo(parent);
				}

				// Splitter position
				final int splitterWidth;

				splitterWidth = options.getSplitterWidth();
				// A splitter width of zero or less keeps the split pane's own divider position.
				if (splitterWidth > 0) {
					mSplitPane.setDividerLocation(splitterWidth);
				}
				// Only remembered here; it is applied when setProjects calls findInitialSelection.
				mSelectionPath = options.getInitialSelection();
			}
		}
	}

	/** Save dialog contents to the passed option storage */
	void saveOptions(final OptionStorage pOptionStorage) {
		if (pOptionStorage != null) {
			final OptionStorage optionStorage;

			optionStorage = pOptionStorage.getSubStorage("selectapplicationdialog");

			{
				SelectApplicationDialogOptions options = new SelectApplicationDialogOptions();

				// Loading first keeps any other values of the sub-storage that this method does
				// not set.
				options.load(optionStorage);

				final Dimension d = getSize();
				options.setWindowHeight(d.height);
				options.setWindowWidth(d.width);

				options.setSplitterWidth(mSplitPane.getDividerLocation());
				options.setInitialSelection(mSelectionPath);

				options.store(optionStorage);
				// Writes the sub-storage after the option values were put into it.
				optionStorage.store();
			}
		}
	}

	private JPanel getDialogContent() {
		if (mDialogContent == null) {
			mDialogContent = new JPanel();
			mDialogContent.setLayout(new BorderLayout());
			mDialogContent.add(getMainPanel(), BorderLayout.CENTER);
			mDialogContent.add(getOkCancelPanel(), BorderLayout.SOUTH);
			// okAction is set by getOkCancelPanel in the line above; OK stays off until a project
			// or template is selected.
			okAction.setEnabled(false);
		}

		return mDialogContent;
	}

	private JPanel getMainPanel() {
		if (mMainPanel == null) {
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout());

			JPanel appListPanel = getAppListPanel();
			mMainPanel.add(appListPanel, BorderLayout.WEST);

			JPanel appDscPanel = getAppDscPanel();
			mMainPanel.add(appDscPanel, BorderLayout.CENTER);

			// Adding the two panels to the split pane takes them out of mMainPanel, where they
			// were just placed, so only the split pane remains in it.
			mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, appListPanel, appDscPanel);

			// With no constraint, BorderLayout puts the split pane in the center.
			mMainPanel.add(mSplitPane);
		}

		return mMainPanel;
	}

	private JPanel getAppListPanel() {
		JScrollPane scroll;

		if (mAppListPanel == null) {
			mAppListPanel = new JPanel();
			mAppListPanel.setLayout(new BorderLayout());
			mAppListPanel.add(getAppListLabel(), BorderLayout.NORTH);

			scroll = new JScrollPane();
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroll.setViewportView(getAppListTree());
			// Gives the tree area its initial 220 x 150 size before any stored size is applied.
			scroll.setPreferredSize(new Dimension(220, 150));
			mAppListPanel.add(scroll, BorderLayout.CENTER);
		}

		return mAppListPanel;
	}

	private JLabel getAppListLabel() {
		if (mAppListLabel == null) {
			mAppListLabel = new JLabel();
			mLocalizator.setupLabel("SelectApplicationDialogTEXT", mAppListLabel);
		}

		return mAppListLabel;
	}

	private JTree getAppListTree() {
		if (mAppListTree == null) {
			mAppListTree = new JTree();

			{
				TreeSelectionModel selectionModel;

				selectionModel = new DefaultTreeSelectionModel();
				// Single selection lets getSelectionPath stand for the whole selection when OK is
				// pressed.
				selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
				mAppListTree.setSelectionModel(selectionModel);

				// Starts with an empty project array; setProjects installs the real model.
				mAppListTree.setModel(new AppListTreeModelNew(new IProjectInformation[] {}));
				mAppListTree.setCellRenderer(new TemplateTreeCellRenderer());
				// The root is the project array itself, hidden so projects appear as top nodes.
				mAppListTree.setRootVisible(false);

				mAppListTree.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Only a left double click on a template confirms; on a project or folder
						// it does not close the dialog.
						if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
							Object node = getSelectedNode(mAppListTree.getSelectionPath());
							if (node instanceof IDocumentTemplate) {
								performOkClicked();
							}
						}
					}
				});

				// Registered on the selection model, so it sees every selection change, including
				// ones made by findInitialSelection.
				selectionModel.addTreeSelectionListener(createSelectionListener());
			}
		}

		return mAppListTree;
	}

	/**
	 * Get the selected object from this selection path. Remember the selection
	 * path
	 */
	private Object getSelectedNode(TreePath pSelection) {
		// Besides returning the node, this records the node path in mSelectionPath, which
		// saveOptions stores.
		if (pSelection != null) {
			Object[] path;
			StringBuffer selectionPath;

			path = pSelection.getPath();
			selectionPath = new StringBuffer();
			// Starting at 1 skips the root array, and since i is never 0 each name gets a leading
			// backslash: root, P, F, T gives "\P\F\T", using each node's toString.
			for (int i = 1; i < path.length; i++) {
				if (i > 0) {
					selectionPath.append("\\");
				}
				selectionPath.append(path[i]);
			}
			mSelectionPath = selectionPath.toString();

			return pSelection.getLastPathComponent();
		} else {
			return null;
		}
	}

	/**
	 * Check for valid project names and create the selection result
	 */
	private SelectionResult createResult(Object pSelectedNode) {
		// Stays null for a folder, a null node or a project name that SelectionResult rejects.
		SelectionResult result = null;

		if (pSelectedNode != null) {
			if (pSelectedNode instanceof IProjectInformation) {
				IProjectInformation project;
				String name;

				project = (IProjectInformation) pSelectedNode;
				name = project.getName();
				try {
					// A project selection carries the project name and no template name.
					result = new SelectionResult(name, null);
				} catch (InvalidFolderNameException e) {
					Debug.message("Invalid project name " + name, 2);
				}
			} else if (pSelectedNode instanceof IDocumentTemplate) {
				IDocumentTemplate template;
				template = (IDocumentTemplate) pSelectedNode;
				try {
					// Both constructors can throw InvalidFolderNameException, which is only logged
					// at level 2 and leaves the result null.
					result = new SelectionResult(template.getProjectName(), template.getFullName());
				} catch (InvalidFolderNameException e) {
					Debug.message("Invalid project name " + template.getProjectName(), 2);
				}
			}
		}
		return result;
	}

	/**
	 * Resolve the image by using a resource name and the name of the project
	 * containing the resource
	 */
	private RenderedImage resolveImage(String pProject, String pImage) {
		DocumentName resource;
		FolderName base;

		try {
			resource = new DocumentName(pImage);
			// An image or project name that cannot form a valid name yields null instead of an
			// exception.
			base = FolderName.fromProjectName(pProject);

			ResolvedImageData v = mResources.resolveImage(base, resource);

			// The resolver may return null, which is passed on as no image.
			return v == null ? null : v.getRenderedImage();
		} catch (InvalidFolderNameException e) {
			return null;
		}
	}

	/**
	 * Resolve an icon name by first getting the image and then using it to create
	 * an icon. The icon is resized (if necessary) to fit into the passed size
	 */
	private Icon resolveIcon(String pProject, String pIcon, Point iconSize) {
		String icon;

		if (pIcon == null) {
			return null;
		}
		// Normalizes to backslashes and drops one leading separator, so "/img/a.png" becomes
		// "img\a.png"; a path that is empty after this gives no icon.
		icon = pIcon.replace('/', '\\');
		if ((icon.length() > 0) && (icon.charAt(0) == '\\')) {
			icon = icon.substring(1);
		}
		if (icon.length() == 0) {
			return null;
		}

		RenderedImage image;

		image = null;
		image = resolveImage(pProject, icon);

		if (image != null) {
			final WritableRaster raster;
			final ColorModel colorModel;
			BufferedImage img;

			// copyData(null) copies the pixels into a new raster, so any RenderedImage can become
			// a BufferedImage with its own color model.
			raster = image.copyData(null);
			colorModel = image.getColorModel();

			img = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
			// Images are only shrunk; one that already fits in both directions is used at its own
			// size.
			if ((img.getHeight() > iconSize.y) || (img.getWidth() > iconSize.x)) {
				img = resizeImage(img, iconSize, KEEP_ASPECT_RATIO);
			}

			return new ImageIcon(img);
		} else {
			return null;
		}
	}

	/** Resize the image to fit into the passed size */
	private BufferedImage resizeImage(BufferedImage pImage, Point pSize, boolean pStrictlyKeepAspectRatio) {
		int x;
		int y;

		x = pSize.x;
		y = pSize.y;

		// With the flag true the target box is narrowed in one direction so the aspect ratio is
		// kept; with false the image is stretched to the full box.
		if (pStrictlyKeepAspectRatio == KEEP_ASPECT_RATIO) {
			final double oldX;
			final double oldY;
			final double ratioX;
			final double ratioY;

			oldX = pImage.getWidth();
			oldY = pImage.getHeight();

			// For a 128 x 64 image into 64 x 64: ratioX 0.5, ratioY 1.0, so y becomes round(64 *
			// 0.5) = 32 and the result is 64 x 32; equal ratios keep the box size.
			ratioX = x / oldX;
			ratioY = y / oldY;

			// Resize "x" or "y"?
			if (ratioX > ratioY) {
				x = (int)Math.round(oldX * ratioY);
			} else if (ratioX < ratioY) {
				y = (int)Math.round(oldY * ratioX);
			}
		}
		/*
		 * Use TYPE_INT_RGB only if the original is OPAQUE, otherwise TYPE_INT_ARGB
		 * to keep the transparency (TRANSLUCENT, BITMASK).
		 */
		final int type;
		BufferedImage img;

		// A non-opaque image gets an alpha channel, so transparent icon pixels stay transparent
		// after scaling.
		type = (pImage.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
				: BufferedImage.TYPE_INT_ARGB;

		img = new BufferedImage(x, y, type);

		{
			// Scale original image into the reduced image
			final Graphics2D graphics;

			graphics = img.createGraphics();
			{
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				// Draws the whole source scaled into the computed x by y size.
				graphics.drawImage(pImage, 0, 0, x, y, null);
			}
			// Frees the graphics context once the scaled image is drawn.
			graphics.dispose();
		}

		return img;
	}

	private TreeSelectionListener createSelectionListener() {
		return new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// The new lead path is null when the selection is cleared; getSelectedNode also
				// records the path for saveOptions.
				Object selection = getSelectedNode(e.getNewLeadSelectionPath());
				if (selection != null) {
					if (selection instanceof IProjectInformation) {
						final IProjectInformation project = (IProjectInformation)selection;

						// Projects have no preview image; OK is allowed because a project alone is
						// a valid result.
						getAppDscPanel().set(project.getIcon(), project.getDescription(), null);
						okAction.setEnabled(true);
					} else if (selection instanceof IDocumentTemplateFolder) {
						final IDocumentTemplateFolder folder = (IDocumentTemplateFolder)selection;

						getAppDscPanel().set(folder.getIcon(), folder.getDescription(), folder.getImage());
						// A folder cannot be returned by createResult, so OK is turned off.
						okAction.setEnabled(false);
					} else if (selection instanceof IDocumentTemplate) {
						final IDocumentTemplate template = (IDocumentTemplate)selection;

						getAppDscPanel().set(template.getIcon(), template.getDescription(), template.getImage());
						okAction.setEnabled(true);
					}
				} else {
					// Nothing selected: the panel is emptied and OK is off. A node of any other
					// type leaves panel and OK unchanged.
					getAppDscPanel().set(null, "", null);
					okAction.setEnabled(false);
				}
			}
		};
	}

	/**
	 * This panel shows an icon and description text at the top. Below an image
	 * may be displayed.
	 */
	private class DescriptionPanel extends JPanel {
		/**
		 * Shows the description text with the node's icon, scaled to at most 64 x 64.
		 */
		private JLabel mAppDscText;
		private JLabel mAppDscImage;
		/**
		 * Kept so a resize can re-scale the preview image to the new label size.
		 */
		private String mImagePath;

		public DescriptionPanel() {
			setLayout(new BorderLayout());
			add(getTextComponent(), BorderLayout.NORTH);
			add(getImageComponent(), BorderLayout.CENTER);
		}

		private JLabel getTextComponent() {
			if (mAppDscText == null) {
				JLabel label;

				label = mAppDscText = new JLabel();
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setVerticalAlignment(SwingConstants.TOP);
			}

			return mAppDscText;
		}

		private JLabel getImageComponent() {
			if (mAppDscImage == null) {
				JLabel label;

				label = mAppDscImage = new JLabel();
				label.setText("");
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setVerticalAlignment(SwingConstants.TOP);
				// Each resize of the image label re-resolves and re-fits the preview image.
				label.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						updateImage();
					}
				});
			}

			return mAppDscImage;
		}

		/**
		 * Update the image display (when the image path changes or the panel was
		 * resized)
		 */
		private void updateImage() {
			JLabel image;

			image = getImageComponent();
			if (mImagePath != null) {
				Dimension size;
				Point imageSize;
				// Fit the image into the label, leaving a small margin.
				size = image.getSize();
				// Keeps a 4 pixel margin: a 200 x 150 label gives 196 x 146; checkIconSize then
				// raises each side to at least 32.
				imageSize = new Point(size.width - 4, size.height - 4);
				image.setIcon(getIconByMTextPath(mImagePath, checkIconSize(imageSize)));
			} else {
				image.setIcon(null);
			}
		}

		void set(String iconPath, String label, String imagePath) {
			JLabel textComponent;

			textComponent = getTextComponent();
			textComponent.setText(label);

			// The icon is resolved through the backslash path format of getIconByMTextPath and
			// shrunk to fit 64 x 64.
			Icon icon = (iconPath != null) ? getIconByMTextPath(iconPath, SIZE_ICON_LARGE) : null;
			textComponent.setIcon(icon);
			// The etched border appears only when there is text or an icon, so an empty panel
			// shows no frame.
			if ((label != null && label.length() != 0) || icon != null) {
				textComponent.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			} else {
				textComponent.setBorder(null);
			}
			mImagePath = imagePath;
			updateImage();

			// Checked after updateImage, because only then is it known whether the preview image
			// resolved.
			if (getImageComponent().getIcon() == null) {
				getImageComponent().setBorder(null);
			} else {
				getImageComponent().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			}
		}
	} /* Class DescriptionPanel */

	private DescriptionPanel getAppDscPanel() {
		if (mAppDscPanel == null) {
			mAppDscPanel = new DescriptionPanel();
			// The preferred size sets the right-hand part of the split pane before any stored size
			// applies.
			mAppDscPanel.setPreferredSize(new Dimension(220, 64));
		}

		return mAppDscPanel;
	}

	/**
	 * A TreeModel over the project array without change events: the listener methods are empty,
	 * and setProjects installs a new instance instead of notifying the tree.
	 */
	public static class AppListTreeModelNew implements TreeModel {
		private IProjectInformation[] mProjects = null;

		public AppListTreeModelNew(IProjectInformation[] pProjects) {
			mProjects = pProjects;
		}

		/**
		 * For each name, searches the current node's children by toString and descends on the
		 * first match; an unmatched name is skipped and the next one is looked up at the same
		 * node. The result starts with the root and holds only matched nodes, e.g. names "", "P",
		 * "T" give root, P, T when both exist.
		 */
		public Object[] findPath(String[] pPath) {
			ArrayList result = new ArrayList();
			Object root = mProjects;
			result.add(root);
			for (int i = 0; i < pPath.length; i++) {
				int childCount = getChildCount(root);
				for (int j = 0; j < childCount; j++) {
					Object child = getChild(root, j);
					if (child.toString().equals(pPath[i])) {
						root = child;
						result.add(root);
						break;
					}
				}
			}
			return result.toArray();
		}

		/**
		 * Projects are resolved to their template root; a folder is itself a template root and is
		 * used directly; templates and other objects give null.
		 */
		protected IDocumentTemplateRoot getNormalizedParent(Object pParent) {
			IDocumentTemplateRoot root;

			root = null;
			if (pParent instanceof IProjectInformation) {
				root = ((IProjectInformation) pParent).getDocumentTemplateRoot();
			} else if (pParent instanceof IDocumentTemplateFolder) {
				root = (IDocumentTemplateFolder) pParent;
			} else if (pParent instanceof IDocumentTemplateRoot) {
				root = (IDocumentTemplateRoot) pParent;
			} else {
				return null;
			}
			return root;
		}

		@Override
		public void addTreeModelListener(TreeModelListener pListener) {
		}

		@Override
		public Object getChild(Object pParent, int pIndex) {
			// The root array's children are the projects in array order.
			if (pParent instanceof IProjectInformation[]) {
				return ((IProjectInformation[]) pParent)[pIndex];
			}

			{
				IDocumentTemplateRoot root;
				root = getNormalizedParent(pParent);
				// A null normalized parent, as for a template, has no children.
				return (root == null) ? null : root.getChild(pIndex);
			}
		}

		@Override
		public int getChildCount(Object pParent) {
			if (pParent instanceof IProjectInformation[]) {
				return ((IProjectInformation[]) pParent).length;
			}

			{
				IDocumentTemplateRoot root;
				root = getNormalizedParent(pParent);
				return (root == null) ? 0 : root.getChildrenCount();
			}
		}

		@Override
		public int getIndexOfChild(Object pParent, Object pChild) {
			if (pParent instanceof IProjectInformation[]) {
				IProjectInformation[] projects;

				projects = (IProjectInformation[]) pParent;
				for (int i = 0; i < projects.length; i++) {
					// Projects are matched by equals; -1 means the child is not a project.
					if (pChild.equals(projects[i])) {
						return i;
					}
				}

				return -1;
			}

			{
				IDocumentTemplateRoot root;
				root = getNormalizedParent(pParent);
				return (root == null) ? -1 : root.getChildIndex(pChild);
			}
		}

		@Override
		public Object getRoot() {
			return mProjects;
		}

		@Override
		public boolean isLeaf(Object pNode) {
			// Only templates are leaves, so projects and folders are drawn as expandable even with
			// no children.
			return pNode instanceof IDocumentTemplate;
		}

		@Override
		public void removeTreeModelListener(TreeModelListener pListener) {
		}

		@Override
		public void valueForPathChanged(TreePath pPath, Object pNewValue) {
		}
	}

	public class TemplateTreeCellRenderer extends DefaultTreeCellRenderer {
		private final Icon mOpenFolderIcon;
		private final Icon mClosedFolderIcon;
		private final Icon mTemplateIcon;
		private final Icon mOpenRootIcon;
		private final Icon mClosedRootIcon;

		public TemplateTreeCellRenderer() {
			// Get needed icons.
			final SwingLocalizator swLocalizator;
			swLocalizator = SwingLocalizator.getLocalizator(
					DataMappingComponentResource.class.getName());
			// Folder and project icons come from the localizator of DataMappingComponentResource,
			// the template icon from the look and feel.
			mOpenFolderIcon = swLocalizator.getIcon("OPENED_FOLDER_ICON");
			mClosedFolderIcon = swLocalizator.getIcon("CLOSED_FOLDER_ICON");
			mTemplateIcon = UIManager.getIcon("Tree.leafIcon");
			mOpenRootIcon = swLocalizator.getIcon("OPENED_ROOT_FOLDER_ICON");
			mClosedRootIcon = swLocalizator.getIcon("CLOSED_ROOT_FOLDER_ICON");
		}

		@Override
		public Component getTreeCellRendererComponent(
				JTree pTree, Object pValue, boolean pSel,
				boolean pExpanded, boolean pLeaf,
				int pRow, boolean pHasFocus) {
			// The super call sets the text and selection colors first; the branches below only
			// replace the icon.
			super.getTreeCellRendererComponent(pTree, pValue, pSel, pExpanded, pLeaf, pRow, pHasFocus);

			if (pValue instanceof IProjectInformation) {
				// ProjectInformation
				if (pExpanded) {
					setIcon(mOpenRootIcon);
				} else {
					setIcon(mClosedRootIcon);
				}
			} else if (pValue instanceof IDocumentTemplate) {
				// Template
				setCustomIcon(null, mTemplateIcon);
			} else if (pValue instanceof IDocumentTemplateFolder) {
				// Template Folder
				final Icon defaultIcon;
				if (pExpanded) {
					defaultIcon = mOpenFolderIcon;
				} else {
					defaultIcon = mClosedFolderIcon;
				}
				// With a null path this falls back to the open or closed folder icon.
				setCustomIcon(null, defaultIcon);
			} else if (pLeaf) {
				setIcon(leafIcon);
			} else if (pExpanded) {
				setIcon(openIcon);
			} else {
				setIcon(closedIcon);
			}
			return this;
		}

		private void setCustomIcon(String iconPath, Icon defaultIcon) {
			Icon icon = getIconByMTextPath(iconPath, SIZE_ICON);
			if (icon != null) {
				setIcon(icon);
			} else {
				setIcon(defaultIcon);
			}
		}
	}; // TemplateTreeCellRenderer

	/**
	 * Raises each side of the passed Point to at least 32, changing and returning the same object:
	 * 10 x 100 becomes 32 x 100.
	 */
	private Point checkIconSize(Point icon) {
		Point result = icon;
		result.x = Math.max(icon.x, SIZE_ICON_LARGE.x / 2);
		result.y = Math.max(icon.y, SIZE_ICON_LARGE.y / 2);
		return result;
	}

	private Icon getIconByMTextPath(String iconPath, Point size) {
		Icon icon;
		icon = null;
		/*
		 * Assume that the icon path begins with <folder1>\<folder2>\<projectName>...,
		 * where the project is used as base for resolving the following icon part.
		 */
		if (iconPath != null) {
			String iconProject;

			// The split needs at least three parts; the third is the project name and the rest
			// after it is resolved within that project.
			String[] pathParts = iconPath.split("\\\\");
			if (pathParts.length > 2) {
				iconProject = pathParts[2];
				// The project name ends after the first three parts and their two separators.
				int endProjectIndex = pathParts[0].length() + pathParts[1].length() + iconProject.length() + 2;
				// Math.min keeps a path ending right after the project name in range: "a\b\Proj"
				// gives an empty rest and no icon.
				icon = resolveIcon(iconProject, iconPath.substring(Math.min(endProjectIndex + 1, iconPath.length())), size);
			}
			if (icon == null) {
				// Logged at level 3 both for paths with fewer than three parts and for images that
				// could not be resolved.
				Debug.message(String.format("Icon \"%s\" not found.", iconPath), 3);
			}
		}
		return icon;
	}

	private SwingOkCancelPanel getOkCancelPanel() {
		if (mOkCancelPanel == null) {
			mOkCancelPanel = new SwingOkCancelPanel();
			mOkCancelPanel.addOkListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					performOkClicked();
				}
			});
			mOkCancelPanel.addCancelListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					performCancelClicked();
				}
			});
			// The panel's OK action is kept so the selection listener can enable and disable the
			// OK button.
			okAction = mOkCancelPanel.getActionOk();
		}
		return mOkCancelPanel;
	}

	private void performCancelClicked() {
		// Hiding runs saveOptions through setVisible; mResult stays null since it was cleared when
		// shown.
		setVisible(false);
	}

	private void performOkClicked() {
		// The result comes from the current selection and is null if the node cannot become a
		// result.
		mResult = createResult(getSelectedNode(getAppListTree().getSelectionPath()));

		setVisible(false);
	}

	public IProjectInformation[] getProjects() {
		// The same array passed to setProjects, sorted in place by name.
		return mProjects;
	}

	/**
	 * Set the list of projects to show. Sort the list by ascending name and
	 * force the tree to show the top level expanded.
	 */
	public void setProjects(final IProjectInformation[] pProjects) {
		// Sorts with the lexical comparator from UI, comparing project names; the caller's array
		// is reordered in place.
		final Comparator stringComparator = UI.getInstance().getLexicalComparator();

		// Sort projects by ascending name.
		Arrays.sort(pProjects, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				final IProjectInformation a = (IProjectInformation)obj1;
				final IProjectInformation b = (IProjectInformation)obj2;

				return stringComparator.compare(a.getName(), b.getName());
			}
		});

		mProjects = pProjects;
		AppListTreeModelNew model = new AppListTreeModelNew(pProjects);
		getAppListTree().setModel(model);

		for (int i = 0; i < pProjects.length; i++) {
			// Expands each project so its first level of folders and templates is visible; paths
			// start with the root array.
			getAppListTree().expandPath(new TreePath(new Object[] {mProjects, pProjects[i]}));
		}
		// Runs after the new model is set, because findPath walks that model.
		findInitialSelection(model);
	}

	/** Try to find back the element found by a previous selection. */
	private void findInitialSelection(AppListTreeModelNew pModel) {
		if (mSelectionPath != null) {
			// A stored path such as "\P\F\T" splits into "", "P", "F", "T"; the empty first name
			// matches no project unless one prints as empty, and is skipped.
			String[] path = mSelectionPath.split("\\\\");
			if (path.length > 0) {
				Object[] sel = pModel.findPath(path);
				// Setting the path fires the selection listener, which updates the description
				// panel and OK and rewrites mSelectionPath.
				getAppListTree().setSelectionPath(new TreePath(sel));
			}
		}
	}

	public SelectionResult getResult() {
		return mResult;
	}

	@Override
	public void setVisible(boolean pVisible) {
		// Options are saved only when a visible dialog is hidden, so repeated hide calls save
		// once.
		if (!pVisible && isVisible()) {
			saveOptions(mOptionStorage);
		}

		if (pVisible) {
			// Clearing on show keeps a result from an earlier OK from being returned after Cancel.
			mResult = null;
		}
		super.setVisible(pVisible);
	}
} /*
	 * class SwingSelectApplicationDialog
	 */
