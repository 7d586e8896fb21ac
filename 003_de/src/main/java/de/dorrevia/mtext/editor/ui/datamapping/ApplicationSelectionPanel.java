/*
 * Implements a wizard page where the user picks an entry from a tree of projects, template
 * folders, templates and data bindings, and sees a description with icon and preview image for it.
 * The constructor runs in a fixed order. init stores the collaborators, initComponents builds the
 * model and a controller that is handed this panel, and initUI builds the title bar with three
 * filter toggles, the tree and the description side of a split pane. The tree model is rebuilt by
 * the model's createAppListTreeModel for every filter change, and each toggle flips one bit of the
 * current filter. Public setters let callers update the description, error text, remembered
 * selection and wizard flags. setOptions and loadOptions save and restore the filter, divider
 * position and selection.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.common.IDocumentTemplateFolder;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.ResolvedImageData;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.DataMappingUIOptions;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.IWizard;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ApplicationSelectionPanel extends JPanel implements IApplicationSelectionPanel
{
	/**
	 * Passed to resizeImage by both resolveIcon methods, so scaled icons keep their width to
	 * height ratio.
	 */
	private static final boolean KEEP_ASPECT_RATIO = true;
	/**
	 * Maximum icon size for tree cells; larger images are scaled down, smaller ones are left as
	 * they are.
	 */
	private static final Point SIZE_ICON = new Point(16, 16);
	/**
	 * Maximum size of the icon in the description header, used by DescriptionPanel.set.
	 */
	private static final Point SIZE_ICON_LARGE = new Point(64, 64);

	protected IServerSideProvider mServerSideProvider;
	protected IWizardPanelResultProvider mFolderSelectionPanel;
	protected Localizator mLocalizator;
	protected ApplicationSelectionPanelController mController;
	protected ApplicationSelectionPanelModel mModel;
	protected BitmapImageResolver mImageResolver;
	protected IWizard		mWizard;
	private JPanel mPanel;
	private JPanel mAppListPanel;
	private JPanel mMainPanel;
	private JTree mAppListTree;
	private DescriptionPanel mAppDscPanel;
	private JSplitPane mSplitPane;
	/**
	 * Read by the wizard through isFinishEnabled and isContinueEnabled; both start false in init
	 * and change only through setFinishEnabled.
	 */
	private boolean			mFinishEnabled;
	private boolean			mContinueEnabled;
	/**
	 * Backslash-joined names of the selected tree nodes below the root, written by
	 * setSelectedApplicationPath, saved by setOptions and used by findInitialSelection after
	 * loadOptions.
	 */
	private String 			mSelectionPath;

	JToggleButton mBtnDatabindings;
	JToggleButton mBtnTemplates;
	JToggleButton mBtnProjects;
	
	/**
	 * Leaves every field unset, because none of init, initComponents or initUI runs here.
	 */
	ApplicationSelectionPanel()
	{
	}
	
	public ApplicationSelectionPanel(IServerSideProvider provider, BitmapImageResolver imageResolver, IWizardPanelResultProvider folderSelectionPanel, DataMappingProvider dataMappingProvider,
										Localizator localizator, IWizard owner) throws Exception
	{
		// The order matters: initComponents needs the stored provider and folder panel, and initUI
		// needs the controller, because building the tree registers the controller's selection
		// listener.
		init(provider, imageResolver, folderSelectionPanel, localizator, owner);
		initComponents(dataMappingProvider);
		initUI();
	}
	
	SwingLocalizator getLocalizator()
	{
		// The localizator passed to the constructor must be a SwingLocalizator, otherwise this
		// cast throws ClassCastException on first use, which happens already in initUI.
		return (SwingLocalizator) mLocalizator;
	}

	protected void init(IServerSideProvider provider, BitmapImageResolver imageResolver, IWizardPanelResultProvider folderSelectionPanel, Localizator localizator, IWizard owner)
	{
		mServerSideProvider = provider;
		mFolderSelectionPanel = folderSelectionPanel;
		mLocalizator = localizator;
		mImageResolver = imageResolver;
		mWizard = owner;
		mFinishEnabled = false;
		mContinueEnabled = false;
	}

	protected void initComponents(DataMappingProvider dataMappingProvider)
	{
		// The model reads from the server-side provider and the folder selection panel; getResult
		// and every tree model come from it.
		mModel = new ApplicationSelectionPanelModel(mServerSideProvider, mFolderSelectionPanel);
		mController = new ApplicationSelectionPanelController(this, mModel, dataMappingProvider);
	}

	protected void initUI()
	{
		mPanel = new JPanel();
		mPanel.setLayout(new BorderLayout());
		
		JLabel title = new JLabel();
		title.setBorder(new EmptyBorder(new Insets(5, 0, 5, 0)));
		title.setText(getLocalizator().getString("ApplicationSelectionPanel_titleApplications"));
		
		// filter bit masks: 4 = data bindings, 2 = templates, 1 = projects
		mBtnDatabindings = createToggleButton(4, "DATABINDING_FILTER");
		// Each button's action XORs its mask into the current filter. setFilter then marks a
		// button as selected when its bit is clear.
		mBtnTemplates = createToggleButton(2, "TEMPLATE_FILTER");
		mBtnProjects = createToggleButton(1, "PROJECT_FILTER");
		
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(mBtnDatabindings);
		toolbar.add(mBtnTemplates);
		toolbar.add(mBtnProjects);
		
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		titlePanel.add(title, BorderLayout.WEST);
		titlePanel.add(toolbar, BorderLayout.EAST);
		
		mPanel.add(titlePanel, BorderLayout.NORTH);
		mPanel.add(getMainPanel(), BorderLayout.CENTER);
		// A single-cell GridLayout makes mPanel fill the whole page.
		setLayout(new GridLayout());
		add(mPanel);
	}
	
	private JPanel getMainPanel()
	{
		if (mMainPanel == null)
		{
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout());
			
			JPanel appListPanel = getAppListPanel();
			mMainPanel.add(appListPanel, BorderLayout.WEST);
			JPanel appDscPanel = getAppDscPanel();
			mMainPanel.add(appDscPanel, BorderLayout.CENTER);
			// Building the split pane moves both panels out of mMainPanel into it, because a Swing
			// component has only one parent. Adding the pane without a constraint puts it in the
			// CENTER region, so it becomes the only child.
			mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, appListPanel, appDscPanel);
			mMainPanel.add(mSplitPane);
		}
		return mMainPanel;
	}
	
	private JPanel getAppListPanel()
	{
		if (mAppListPanel == null)
		{
			mAppListPanel = new JPanel();
			mAppListPanel.setLayout(new BorderLayout());
			JScrollPane scroll = new JScrollPane();
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroll.setViewportView(getApplicationTreeComponent());
			// The small minimum width lets the split divider be dragged almost fully to the left;
			// 220 is the starting width.
			scroll.setMinimumSize(new Dimension(20, 150));
			scroll.setPreferredSize(new Dimension(220, 150));
			mAppListPanel.add(scroll, BorderLayout.CENTER);
		}
		return mAppListPanel;
	}
	
	private JToggleButton createToggleButton(int mask, String id)
	{
		// The same id selects both the icon and the tooltip from the localizator.
		Icon icon = getLocalizator().getIcon(id);
		Action action = new FilterAction(mask, icon);
		JToggleButton button = new JToggleButton(action);
		String tooltip = getLocalizator().getHint(id);
		button.setToolTipText(tooltip);
		// Not focusable, so clicking a filter does not take keyboard focus away from the tree.
		button.setFocusable(false);
		return button;
	}
	
	@Override
	public boolean isFinishEnabled()
	{
		return mFinishEnabled;
	}
	
	@Override
	public boolean isContinueEnabled()
	{
		return mContinueEnabled;
	}
	
	/**
	 * Both flags are stored together and only reported through the two getters; nothing here
	 * notifies the wizard of the change.
	 */
	public void setFinishEnabled(boolean canFinish, boolean canContinue)
	{
		mFinishEnabled = canFinish;
		mContinueEnabled = canContinue;
	}

	@Override
	public IWizardPanelResult getResult()
	{
		// Delegates to the model, so the result follows whatever the model derived from the
		// current tree selection; isResultValid treats null as invalid.
		return mModel.getResult();
	}
	
	/**
	 * Removing first keeps a second registration from adding a duplicate listener when the tree
	 * component is rebuilt.
	 */
	private void reregisterListener()
	{
		unregisterListener();
		registerListener();
	}

	private void registerListener()
	{
		// The controller creates a new listener each time; unregisterListener later finds it
		// through getSelectionListener.
		mAppListTree.getSelectionModel().addTreeSelectionListener(mController.createSelectionListener());
	}
	
	private void unregisterListener()
	{
		TreeSelectionListener selectionListener = mController.getSelectionListener();
		if (selectionListener != null)
		{
			mAppListTree.getSelectionModel().removeTreeSelectionListener(selectionListener);
		}
	}

	private JComponent getApplicationTreeComponent()
	{
		// Until setFilter is called, the tree shows JTree's default model, so getFilter returns -1
		// and the filter buttons do nothing.
		mAppListTree = new JTree();

		TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
		// Only one node can be selected, which setSelectedApplicationPath and findInitialSelection
		// depend on since they store and restore a single path.
		selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mAppListTree.setSelectionModel(selectionModel);

		mAppListTree.setCellRenderer(new DefaultTreeCellRenderer());
		mAppListTree.setRootVisible(false);
		// The listener sits on the selection model, not the tree model, so it stays attached when
		// setFilter swaps in new tree models.
		reregisterListener();
		return mAppListTree;
	}
	
	@Override
	public void setOptions(DataMappingUIOptions options)
	{
		// getFilter gives -1 if no filtered model is installed yet, and that value is stored as
		// the preset.
		options.setFilterPreset(getFilter());
		options.setSplitterWidth(mSplitPane.getDividerLocation());
		options.setInitialSelection(mSelectionPath);
	}
	
	@Override
	public void loadOptions(DataMappingUIOptions options)
	{
		// The filter is applied first so that the new tree model exists before
		// findInitialSelection searches it; mSplitPane must already exist, so initUI has to have
		// run.
		setFilter(options.getFilterPreset());
		mSplitPane.setDividerLocation(options.getSplitterWidth());
		mSelectionPath = options.getInitialSelection();
		findInitialSelection();
	}
	
	private void findInitialSelection()
	{
		TreeModel treeModel = mAppListTree.getModel();
		// The stored selection is restored only when the model is AppListTreeModelNew; with any
		// other model the path is kept but nothing is selected.
		if (treeModel instanceof ApplicationSelectionPanelModel.AppListTreeModelNew)
		{
			ApplicationSelectionPanelModel.AppListTreeModelNew model = (ApplicationSelectionPanelModel.AppListTreeModelNew) treeModel;
			if (mSelectionPath != null)
			{
				// The regex "\\\\" matches one literal backslash. For example, "\Proj\Tpl" splits
				// into "", "Proj", "Tpl", and this array is passed unchanged to findPath.
				String[] path = mSelectionPath.split("\\\\");
				if (path.length > 0)
				{
					Object[] sel = model.findPath(path);
					mAppListTree.setSelectionPath(new TreePath(sel));
				}
			}
		}
	}

	protected int getFilter()
	{
		TreeModel model = mAppListTree.getModel();
		// -1 means no filtered model is installed. Passing -1 back to setFilter would clear every
		// button, since every bit of -1 is set.
		if (model instanceof ApplicationSelectionPanelModel.AppListTreeModelFiltered)
		{
			return ((ApplicationSelectionPanelModel.AppListTreeModelFiltered) model).getFilter();
		}
		else
		{
			return -1;
		}
	}
	
	protected void setFilter(int filter)
	{
		// Builds a fresh tree model for this filter. JTree drops its selection when the model is
		// replaced, and the selection listener sees that as a change.
		TreeModel treeModel = mModel.createAppListTreeModel(filter);
		mAppListTree.setModel(treeModel);
		// A button shows as pressed when its bit is clear. For example, filter 5 (binary 101)
		// presses only the templates button, mask 2.
		mBtnDatabindings.setSelected((filter & 4) == 0);
		mBtnTemplates.setSelected((filter & 2) == 0);
		mBtnProjects.setSelected((filter & 1) == 0);
		// A new renderer is installed with each model, replacing the plain DefaultTreeCellRenderer
		// set in getApplicationTreeComponent; it loads its six icons once, in its constructor.
		mAppListTree.setCellRenderer(new TemplateTreeCellRenderer());
		mAppListTree.setRootVisible(false);
		// Expanding rows adds new rows, so all nodes end up expanded.
		expandAll(mAppListTree);
	}

	public void propertyChanged(PropertyChangeEvent evt)
	{
		// Forwards the event only when the panel was built with a wizard; with the no-arg
		// constructor mWizard is null.
		if (mWizard != null)
		{
			mWizard.propertyChanged(evt);
		}
	}
	
	public static void expandAll(JTree tree)
	{
		// getRowCount is read again on every pass, so rows revealed by expanding earlier rows are
		// also visited, and the whole tree ends up expanded from top to bottom.
		for (int i = 0; i < tree.getRowCount(); i++)
		{
			tree.expandRow(i);
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Removes the controller's selection listener from the tree's selection model when the
		// panel is finalized.
		unregisterListener();
	}

	/**
	 * Picks the icon of each tree cell by the node's type, after the superclass has set text,
	 * colours and its default icon.
	 */
	public class TemplateTreeCellRenderer extends DefaultTreeCellRenderer
	{
		private final Icon mOpenFolderIcon;
		private final Icon mClosedFolderIcon;
		private final Icon mTemplateIcon;
		private final Icon mDataBindingIcon;
		private final Icon mOpenRootIcon;
		private final Icon mClosedRootIcon;

		public TemplateTreeCellRenderer()
		{
			mOpenFolderIcon = getLocalizator().getIcon("OPENED_FOLDER_ICON");
			mClosedFolderIcon = getLocalizator().getIcon("CLOSED_FOLDER_ICON");
			mTemplateIcon = getLocalizator().getIcon("TEMPLATE_ICON");
			mDataBindingIcon = getLocalizator().getIcon("DATABINDING_ICON");
			mOpenRootIcon = getLocalizator().getIcon("OPENED_ROOT_FOLDER_ICON");
			mClosedRootIcon = getLocalizator().getIcon("CLOSED_ROOT_FOLDER_ICON");
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

			if (value instanceof IProjectInformation)
			{
				// IProjectInformation nodes are the projects directly below the hidden root, and
				// they get the root folder icons.
				if (expanded) setIcon(mOpenRootIcon);
				else setIcon(mClosedRootIcon);
			}
			else if (value instanceof IDocumentTemplate)
			{
				IDocumentTemplate template = (IDocumentTemplate)value;
				// The resource type is taken from the template's full file name. Types other than
				// data binding and template keep the icon the superclass set.
				ResourceType resourceType = ResourceType.fromFilename(template.getFullName());
				switch (resourceType)
				{
				case DOCUMENT_DATA_BINDING:
                    setCustomIcon(null, mDataBindingIcon);
					break;
				case TEMPLATE:
                    setCustomIcon(null, mTemplateIcon);
					break;
                default:
					break;
				}
			}
			else if (value instanceof IDocumentTemplateFolder)
			{
				Icon defaultIcon;
				if (expanded) defaultIcon = mOpenFolderIcon;
				else defaultIcon = mClosedFolderIcon;
                setCustomIcon(null, defaultIcon);
			}
			else if (leaf)
			{
                setIcon(leafIcon);
			}
			else if (expanded)
			{
                setIcon(openIcon);
			}
			else
			{
                setIcon(closedIcon);
			}
			return this;
		}
		
        /**
         * Uses the resolved image when iconPath yields one, otherwise defaultIcon. A null iconPath
         * always falls back to defaultIcon, without a debug message.
         */
        private void setCustomIcon(String iconPath, Icon defaultIcon)
		{
			Icon icon = getIconByMTextPath(iconPath, SIZE_ICON);
			if (icon != null)
			{
                setIcon(icon);
            }
            else
            {
                setIcon(defaultIcon);
            }
        }

		/**
		 * Resolves an icon from a backslash separated path whose third segment names the project.
		 * 
		 * @param iconPath path of the icon; if null, null is returned
		 * @param size maximum size of the icon, larger images are scaled down
		 * @return the icon, or null if it could not be resolved
		 */
		private Icon getIconByMTextPath(String iconPath, Point size)
		{
			Icon icon = null;
			if (iconPath != null)
			{
				String[] pathParts = iconPath.split("\\\\");
				if (pathParts.length > 2)
				{
					String iconProject = pathParts[2];
					// Index of the separator after the project segment: the lengths of the first
					// three segments plus the two separators between them. For
					// "a\b\proj\img\x.png" it is 1+1+4+2=8, so the substring from 9 is
					// "img\x.png".
					int endProjectIndex = pathParts[0].length() + pathParts[1].length() + iconProject.length() + 2;
					// Math.min keeps substring in range when the path ends right after the
					// project. "a\b\proj" (length 8) then gives "", which resolveIcon turns into
					// null.
					icon = resolveIcon(iconProject, iconPath.substring(Math.min(endProjectIndex + 1, iconPath.length())), size);
				}
				if (icon == null)
				{
                    // Any path that does not resolve, including one with fewer than three
                    // segments, only produces a debug message at level 5, and the caller falls
                    // back or shows no icon.
                    Debug.message(String.format("Icon \"%s\" not found.", iconPath), 5);
				}
			}
			return icon;
		}
		
		private RenderedImage resolveImage(String project, String image)
		{
			try
			{
				DocumentName resource = new DocumentName(image);
				FolderName base = FolderName.fromProjectName(project);
				// An InvalidFolderNameException from the project name yields null, the same as an
				// image the resolver does not find.
				ResolvedImageData resolveImageData = mImageResolver.resolveImage(base, resource);
				return (resolveImageData == null) ? null : resolveImageData.getRenderedImage();
			}
			catch (InvalidFolderNameException e)
			{
				return null;
			}
		}

		private Icon resolveIcon(String project, String icon, Point expectedSize)
		{
			if (icon == null)
			{
				return null;
			}
			else
			{
				// Forward slashes become backslashes and one leading backslash is dropped, so
				// "/img/x.png" and "img\x.png" resolve to the same document name.
				icon = icon.replace('/', '\\');
				if (icon.length() > 0 && icon.charAt(0) == '\\')
				{
					icon = icon.substring(1);
				}
				if (icon.length() == 0)
				{
					return null;
				}
			}
			RenderedImage image = null;

			image = resolveImage(project, icon);
			
			if (image != null)
			{
				// The pixels are copied into a BufferedImage with the same colour model, so it can
				// be drawn and wrapped in an ImageIcon whatever RenderedImage the resolver
				// returned.
				WritableRaster raster = image.copyData(null);
				ColorModel colorModel = image.getColorModel();
				BufferedImage img = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
					
				// Scales only when the image is too big in either direction. Smaller images are
				// never enlarged.
				if (img.getHeight() > expectedSize.y || img.getWidth() > expectedSize.x)
				{
					img = resizeImage(img, expectedSize, KEEP_ASPECT_RATIO);
				}
					
				return new ImageIcon(img);
			}
			
			return null;
		}
		
		/**
		 * Fits the image into maxSize. With the aspect ratio kept, the smaller scale factor
		 * applies to both axes and the other axis is rounded; equal factors use maxSize as it is.
		 */
		private BufferedImage resizeImage(BufferedImage image, Point maxSize, boolean keepAspectRatio)
		{
			int x = maxSize.x;
			int y = maxSize.y;
			if (keepAspectRatio)
			{
				final double oldX = image.getWidth();
				final double oldY = image.getHeight();
				double mX = x / oldX;
				double mY = y / oldY;
				if (mX > mY)
				{
					// Example: a 32x64 image into 16x16 gives mX=0.5 and mY=0.25, so x becomes
					// round(32*0.25)=8 and the result is 8x16.
					x = (int) Math.round(oldX * mY);
				}
				else if (mX < mY)
				{
					y = (int) Math.round(oldY * mX);
				}
			}
			// Opaque sources get an RGB target and others ARGB, so transparency survives scaling.
			int type = (image.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
			BufferedImage img = new BufferedImage(x, y, type);
			Graphics2D graphics = img.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, x, y, null);
			graphics.dispose();
			return img;
		}
		
	}
	
	public void setAppDescription(String iconPath, String label, String imagePath)
	{
		// Clearing the error first resets the image label's text and alignment before the new
		// description is shown.
		setError(null);
		getAppDscPanel().set(iconPath, label, imagePath);
	}
	
	public void setError(String message)
	{
		getAppDscPanel().setError(message);
	}
	
	public void setSelectedApplicationPath( TreePath selection )
	{
		if (selection != null)
		{  
			Object[] path = selection.getPath();
			StringBuffer selectionPath = new StringBuffer();
			// Starts at 1 to skip the hidden root. Each later node's toString is appended after a
			// backslash, so root, Proj, Tpl gives "\Proj\Tpl".
			for (int i = 1; i < path.length; i++)
			{
				if (i > 0)
				{
					selectionPath.append("\\");
				}
				selectionPath.append(path[i]);
			}
			mSelectionPath = selectionPath.toString();
		}
		else
		{
			mSelectionPath = null;
		}
	}

    /**
     * Toggle-button action that flips one bit of the current filter and rebuilds the tree with the
     * result.
     */
    class FilterAction extends AbstractAction
    {
		private int mMask;
		
		FilterAction(int mask, Icon icon)
		{
			// No name, only an icon, so the button shows just the icon and its tooltip explains
			// it.
			super(null, icon);
			mMask = mask;
        }
		
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event)
		{
			TreeModel model = mAppListTree.getModel();
			// Does nothing until a filtered model is installed by setFilter, which happens through
			// loadOptions.
			if (model instanceof ApplicationSelectionPanelModel.AppListTreeModelFiltered)
			{
				int oldFilter = ((ApplicationSelectionPanelModel.AppListTreeModelFiltered) model).getFilter();
				
				// XOR flips only this button's bit. For example, filter 7 with mask 2 becomes 5,
				// and setFilter then shows the templates button as pressed.
				int newFilter = oldFilter ^ mMask;
				
				setFilter(newFilter);
			}
        }
    }
	
	/**
	 * Right side of the split pane: a header label with the description text and icon above a
	 * label that shows either the preview image or an error message in red.
	 */
	private class DescriptionPanel extends JPanel
	{
		private JLabel mAppDscText;
		private JLabel mAppDscImage;
		private String mImagePath;
		
		public DescriptionPanel()
		{
			setLayout(new BorderLayout());
			add(getTextComponent(), BorderLayout.NORTH);
			add(getImageComponent(), BorderLayout.CENTER);
		}
		
		private JLabel getTextComponent()
		{
			if (mAppDscText == null)
			{
				mAppDscText = new JLabel();
				mAppDscText.setHorizontalAlignment(SwingConstants.LEFT);
				mAppDscText.setVerticalAlignment(SwingConstants.TOP);
			}
			return mAppDscText;
		}
		
		private JLabel getImageComponent()
		{
			if (mAppDscImage == null)
			{
				mAppDscImage = new JLabel();
				mAppDscImage.setText("");
				Font font = getFont();
				// The same label holds error text, which is shown 3 points larger than the panel
				// font and in red.
				font = font.deriveFont(font.getSize2D() + 3);
				mAppDscImage.setFont(font);
				mAppDscImage.setForeground(Color.red);
				mAppDscImage.setHorizontalAlignment(SwingConstants.LEFT);
				mAppDscImage.setVerticalAlignment(SwingConstants.TOP);
				mAppDscImage.addComponentListener(new ComponentAdapter()
				{

					@Override
					public void componentResized(ComponentEvent e)
					{
						// The preview is rescaled to the label's new size each time the layout
						// changes.
						updateImage();
					}
					
				});
			}
			return mAppDscImage;
		}
		
		private void updateImage()
		{
			JLabel image = getImageComponent();
			if (mImagePath != null)
			{
				Dimension size = image.getSize();
				// Leaves 2 pixels on each side of the label. checkIconSize raises each side to at
				// least 32, so a 0x0 label before layout asks for 32x32.
				Point imageSize = new Point(size.width - 4, size.height - 4);
				image.setIcon(getIconByMTextPath(mImagePath, checkIconSize(imageSize)));
			}
			else
			{
				image.setIcon(null);
			}
		}

		/**
		 * A null message clears the text and restores top-left alignment for the image. A message
		 * is centred and shown next to any icon already set.
		 */
		void setError(String message)
		{
			if (message == null)
			{
				mAppDscImage.setText("");
				mAppDscImage.setVerticalAlignment(SwingConstants.TOP);
				mAppDscImage.setHorizontalAlignment(SwingConstants.LEFT);
			}
			else
			{
				mAppDscImage.setHorizontalAlignment(SwingConstants.CENTER);
				mAppDscImage.setVerticalAlignment(SwingConstants.CENTER);
				mAppDscImage.setText(message);
			}
		}
		
		void set(String iconPath, String label, String imagePath)
		{
			JLabel textComponent = getTextComponent();
			textComponent.setText(label);
			// The header icon is scaled to at most 64x64; a null path skips resolving and removes
			// the icon.
			Icon icon = iconPath == null ? null : getIconByMTextPath(iconPath, SIZE_ICON_LARGE);
			textComponent.setIcon(icon);
			// The etched border appears only when the header shows text or an icon, so an empty
			// description leaves no empty frame.
			if ((label == null || label.length() == 0) && icon == null)
			{
				textComponent.setBorder(null);
			}
			else
			{
				textComponent.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));
			}
			// The path is stored before updateImage so that later resizes can reload the image at
			// the new size.
			mImagePath = imagePath;
			updateImage();
			// The border follows the result: an image that could not be resolved leaves the label
			// without a border.
			if (getImageComponent().getIcon() == null)
			{
				getImageComponent().setBorder(null);
			}
			else
			{
				getImageComponent().setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));
			}
		}
		
	}

	/**
	 * Changes the given Point in place. Callers pass a freshly created Point, so no shared value
	 * changes.
	 */
	private Point checkIconSize( Point size )
	{
		// Each side is at least 32 pixels, even when the label is smaller or the subtraction in
		// updateImage made it negative.
		size.x = Math.max(size.x, 32);
		size.y = Math.max(size.y, 32);
		return size;
	}

	/**
	 * Resolves an icon from a backslash separated path whose third segment names the project.
	 * 
	 * @param iconPath path of the icon; if null, null is returned
	 * @param size maximum size of the icon, larger images are scaled down
	 * @return the icon, or null if it could not be resolved
	 */
	private Icon getIconByMTextPath(String iconPath, Point size)
	{
		Icon icon = null;
		if (iconPath != null)
		{
			String[] pathParts = iconPath.split("\\\\");
			if (pathParts.length > 2)
			{
				String iconProject = pathParts[2];
				// Same calculation as in the renderer: the index of the backslash after the third
				// segment. For "a\b\proj\img\x.png" it is 8.
				int endProjectIndex = pathParts[0].length() + pathParts[1].length() + iconProject.length() + 2;
				icon = resolveIcon(iconProject, iconPath.substring(Math.min(endProjectIndex + 1, iconPath.length())), size);
			}
			if (icon == null)
			{
                Debug.message(String.format("Icon \"%s\" not found.", iconPath), 5);
			}
		}
		return icon;
	}

	private Icon resolveIcon(String project, String icon, Point expectedSize)
	{
		if (icon == null)
		{
			return null;
		}
		else
		{
			icon = icon.replace('/', '\\');
			if (icon.length() > 0 && icon.charAt(0) == '\\')
			{
				icon = icon.substring(1);
			}
			if (icon.length() == 0)
			{
				return null;
			}
		}
		RenderedImage image = null;

		// Returns null when the resolver finds nothing or the project name is not a valid folder
		// name.
		image = resolveImage(project, icon);
		
		if (image != null)
		{
			WritableRaster raster = image.copyData(null);
			ColorModel colorModel = image.getColorModel();
			BufferedImage img = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
				
			// Only images larger than expectedSize in some direction are scaled; smaller previews
			// keep their own size.
			if (img.getHeight() > expectedSize.y || img.getWidth() > expectedSize.x)
			{
				img = resizeImage(img, expectedSize, KEEP_ASPECT_RATIO);
			}
				
			return new ImageIcon(img);
		}
		
		return null;
	}

	private RenderedImage resolveImage(String project, String image)
	{
		try
		{
			DocumentName resource = new DocumentName(image);
			FolderName base = FolderName.fromProjectName(project);
			// The image document is looked up relative to the folder derived from the project
			// name.
			ResolvedImageData resolveImageData = mImageResolver.resolveImage(base, resource);
			return (resolveImageData == null) ? null : resolveImageData.getRenderedImage();
		}
		catch (InvalidFolderNameException e)
		{
			return null;
		}
	}

	private BufferedImage resizeImage(BufferedImage image, Point maxSize, boolean keepAspectRatio)
	{
		int x = maxSize.x;
		int y = maxSize.y;
		if (keepAspectRatio)
		{
			final double oldX = image.getWidth();
			final double oldY = image.getHeight();
			double mX = x / oldX;
			double mY = y / oldY;
			if (mX > mY)
			{
				x = (int) Math.round(oldX * mY);
			}
			else if (mX < mY)
			{
				y = (int) Math.round(oldY * mX);
			}
		}
		// An opaque source gets TYPE_INT_RGB and anything with transparency gets TYPE_INT_ARGB.
		int type = (image.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage img = new BufferedImage(x, y, type);
		Graphics2D graphics = img.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, x, y, null);
		graphics.dispose();
		return img;
	}

	private DescriptionPanel getAppDscPanel()
	{
		if (mAppDscPanel == null)
		{
			// Created on first use, from getMainPanel, setAppDescription or setError, so those
			// calls always find the panel.
			mAppDscPanel = new DescriptionPanel();
			// The height of 64 matches SIZE_ICON_LARGE, the largest header icon.
			mAppDscPanel.setMinimumSize(new Dimension(20, 64));
			mAppDscPanel.setPreferredSize(new Dimension(220, 64));
		}
		return mAppDscPanel;
	}

	@Override
	public boolean isResultValid()
	{
		// The page counts as valid exactly when the model returns a non-null result.
		if (getResult() != null)
		{
			return true;
		}
		return false;
	}
	
}
