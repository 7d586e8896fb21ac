/*
 * Runs a modal Swing dialog in which the user picks either document variables from a list or
 * data-provider nodes from a tree, and returns the picks as VariableName values. The constructor
 * builds the view, loads the stored dialog options and wires the listeners. Callers then supply
 * the position, the variables and the provider tree, call execute() to show the dialog, and read
 * getResult(). The position must be set first, because variable lookup and the tree filtering both
 * read it. OK, Cancel and closing the window each set the result code and save the options. Tree
 * nodes wrap DataProviders and build their filtered, sorted children lazily.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.CommandDscVariable;
import de.dorrevia.mtext.editor.model.CommandWith;
import de.dorrevia.mtext.editor.model.Field;
import de.dorrevia.mtext.editor.model.FieldEvaluationException;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.IWrappedDataProvider;
import de.dorrevia.mtext.format.dataprovider.LocalDataProvider;
import de.dorrevia.mtext.format.dataprovider.RolesDataProvider;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProvider;
import de.dorrevia.mtext.format.dataprovider.UserDataProvider;
import de.dorrevia.mtext.format.dataprovider.UsersDataProvider;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SwingVariableDialogController implements IFieldDialog, DialogResources.FieldDialogStrings
{
	/**
	 * Swing view whose widgets this controller fills, listens to and reads back.
	 */
	private SwingVariableDialog mDialog;

	/**
	 * Kinds of provider node that the tree may show. loadOptions parses the upper-cased
	 * ShowDatamodels option into a set of these by constant name, and ProviderTreeNode.filter
	 * consults that set.
	 */
	static enum VisibleDataNodes
	{
		METADATA,
		USERS,
		ROLES,
		CURRENTUSER,
		DATA,
		LOCALDATA
	}

	/**
	 * Set by setVariables; the list selection listener uses it to evaluate the picked variable at
	 * mPos.
	 */
	private VariableValues mVariables = null;

	/**
	 * Document position used for variable lookup and, together with mParent, to resolve each
	 * CompoundDataProvider to its provider at that point.
	 */
	private int mPos;

	private SwingLocalizator mLocalizator;

	/**
	 * Both models are filled by setupFieldsTable, this one from every variable at the position.
	 * The "all fields" checkbox swaps which model the list shows.
	 */
	private FieldListModel mAllVariablesFieldListModel;
	/**
	 * Filled from the description-variable map that getValuesAt returns. Its entries show the
	 * description text where one exists.
	 */
	private FieldListModel mDscVariablesFieldListModel;

	/**
	 * Built by setTreeContent and installed into the JTree by execute.
	 */
	private TreeModel mProviderTreeModel;

	private final OptionStorage mOptionStorage;

	/**
	 * Result code returned by execute. It starts at the cancel value 128 and only performOkClicked
	 * sets it to 1.
	 */
	private int mResult = 128;
	private boolean mAllVariablesState = true;
	/**
	 * Updated by TabSelectionChangeListener and written back by saveOptions.
	 */
	private int mLastSelectedTabIndex;
	/**
	 * Dot-separated provider names of the last folder picked in the tree, such as
	 * "Customer.Address". It is stored with the options and reopened by openLastSelectedFolder.
	 */
	public String mLastSelectedFolder;
	/**
	 * True only while openLastSelectedFolder selects a path in code, so the tree listener does not
	 * overwrite mLastSelectedFolder during that call.
	 */
	private boolean mLoading;

	private AbstractDocumentPart mParent;
	private boolean mShowVariables;
	/**
	 * Defaults to every kind. loadOptions replaces it unless the option reads TRUE or 1.
	 */
	private EnumSet<VisibleDataNodes> mShowDataProviders = EnumSet.allOf(VisibleDataNodes.class);
	
	/**
	 * Tab positions compared against the selected index in getResult. A removed tab gets -1, and
	 * the data tab moves to 0 when the variable tab is removed.
	 */
	private int mVariableTabIndex = 0;
	private int mDataTabIndex = 1;

	/**
	 * The owner window is the wrapped dialog of a SwingDialog parent, or the frame of an IFrame
	 * parent; any other parent gives an ownerless dialog. loadOptions must run before init,
	 * because init reads mShowVariables, mShowDataProviders and the stored window size.
	 */
	SwingVariableDialogController(IComposite parent, DialogConfiguration configuration, OptionStorage optionStorage,
			IHelpSystemProvider helpSystem)
	{
		if (parent instanceof SwingDialog)
		{
			this.mDialog = new SwingVariableDialog(
				((SwingDialog)parent).getDialog(), configuration, helpSystem);
		}
		else if (parent instanceof IFrame)
		{
			this.mDialog = new SwingVariableDialog(
				((IFrame)parent).getFrame(), configuration, helpSystem);
		}
		else
		{
			this.mDialog = new SwingVariableDialog((Frame)null, configuration, helpSystem);
		}
		this.mOptionStorage = optionStorage;
		VariableDialogOptions options = loadOptions(mOptionStorage);
		init(options);
	}

	/**
	 * Reads the "variabledialog" sub-storage into the fields and the checkbox and tab widgets, and
	 * returns the options for init. Example for the provider list: "data,localdata" becomes
	 * "DATA,LOCALDATA", which gives {DATA, LOCALDATA}. "FALSE", "0" or an empty string give an
	 * empty set, which makes init drop the data tab.
	 */
	VariableDialogOptions loadOptions(OptionStorage optionStorage)
	{
		optionStorage = optionStorage.getSubStorage("variabledialog");
		VariableDialogOptions options = new VariableDialogOptions();
		options.load(optionStorage);
		mAllVariablesState = options.isChkAllVariablesState();
		JCheckBox chkAllFields = mDialog.getChkAllFields();
		chkAllFields.setSelected(mAllVariablesState);
		if (options.isShowChkAllVariables())
		{
			chkAllFields.setVisible(true);
		}
		else
		{
			chkAllFields.setVisible(false);
		}
		mLastSelectedTabIndex = options.getLastSelectedTabIndex();
		mDialog.getTabbedPane().setSelectedIndex(mLastSelectedTabIndex);
		mLastSelectedFolder = options.getLastSelectedFolder();
		String showDataProviders = options.getShowDatamodels().toUpperCase();
		if (!"TRUE".equals(showDataProviders) && !"1".equals(showDataProviders))
		{
			mShowDataProviders = EnumSet.noneOf(VisibleDataNodes.class);
			StringTokenizer tok = new StringTokenizer(showDataProviders, ",");
			while (tok.hasMoreTokens())
			{
				String next = tok.nextToken();
				// Each token is compared after upper-casing. A token that is not an exact constant
				// name, such as " ROLES" with a leading space, makes valueOf throw, and that token
				// is only logged.
				if (!"FALSE".equals(next) && !"0".equals(next) && !"none".equals(next))
				{
					try
					{
						mShowDataProviders.add(VisibleDataNodes.valueOf(next));
					}
					catch (IllegalArgumentException e)
					{
						Debug.message("Invalid value of ShowDataProviderOptions '" + next + "' will be ignored.",
							3);
					}
				}
			}
		}
		mShowVariables = options.isShowVariables();
		return options;
	}

	/**
	 * Loads the stored values first and then overwrites only the checkbox state, tab, folder and
	 * window size before storing. Options this dialog does not change are therefore written back
	 * as they were loaded.
	 */
	void saveOptions(OptionStorage optionStorage)
	{
		optionStorage = optionStorage.getSubStorage("variabledialog");
		VariableDialogOptions options = new VariableDialogOptions();
		options.load(optionStorage);
		options.setChkAllVariablesState(mAllVariablesState);
		options.setLastSelectedTabIndex(mLastSelectedTabIndex);
		options.setLastSelectedFolder(mLastSelectedFolder);
		Dimension d = mDialog.getSize();
		// The window size travels as a Point whose x is the width and whose y is the height; init
		// reads it back the same way.
		options.setWindowSize(new de.dorrevia.mtext.editor.device.Point((int)d.getWidth(), (int)d.getHeight()));
		options.store(optionStorage);
	}

	/**
	 * Localizes the captions and packs the dialog before tabs are removed, then wires the tree,
	 * list, button and window listeners. OK starts disabled.
	 */
	private void init(VariableDialogOptions options)
	{
		this.mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
		this.mDialog.setTitle(this.mLocalizator.getString("FieldDialogFIELD_CAPTION"));

		this.mDialog.getTabbedPane().setTitleAt(0, this.mLocalizator.getString("FieldDialogFIELDS_TAB_NAME"));
		this.mDialog.getTabbedPane().setTitleAt(1, this.mLocalizator.getString("FieldDialogPROVIDERS_TAB_NAME"));
		this.mLocalizator.setupLabel("FieldDialogFIELDS_LIST_LABEL", this.mDialog.getLblFields());
		this.mLocalizator.setupLabel("FieldDialogPROVIDERS_LIST_LABEL", this.mDialog.getTreeLabel());
		this.mLocalizator.setupButtonText("FieldDialogFIELDS_ALL_FIELDS_LABEL", this.mDialog.getChkAllFields());

		this.mDialog.pack();
		// Tab 1 is removed before tab 0 so that its index is still valid. Example: with variables
		// hidden and providers shown, the variable index becomes -1 and the data index goes from 1
		// to 0.
		if (mShowDataProviders.isEmpty())
		{
			mDialog.getTabbedPane().removeTabAt(1);
			mDataTabIndex = -1;
		}
		if (!mShowVariables)
		{
			mDialog.getTabbedPane().removeTabAt(0);
			mVariableTabIndex = -1;
			mDataTabIndex--;
		}
		
		final JTree tree = this.mDialog.getTree();
		tree.addTreeSelectionListener(new ProviderTreeSelectionListener());
		tree.setCellRenderer(getTreeCellRenderer());
		// A row height of zero or less makes JTree ask the renderer for each row's height.
		tree.setRowHeight(-1);
		// A double-click on a node without children confirms like OK. Double-clicks on folders
		// keep JTree's default expand and collapse. getChildCount builds and caches that node's
		// children.
		tree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				if (e.getClickCount() == 2)
				{
					TreePath path = tree.getSelectionPath();
					if (path != null)
					{
						Object lastPath = path.getLastPathComponent();
						if (lastPath instanceof ProviderTreeNode)
						{
							ProviderTreeNode provider = (ProviderTreeNode)lastPath;
							if (provider.getChildCount() == 0)
							{
								performOkClicked();
							}
						}
					}
				}
			}
		});
		this.mDialog.getTabbedPane().addChangeListener(new TabSelectionChangeListener());

		setupOkCancelPanel();

		this.mAllVariablesFieldListModel = new FieldListModel();
		this.mDscVariablesFieldListModel = new FieldListModel();
		final JList lstFields = this.mDialog.getLstFields();
		lstFields.addListSelectionListener(new FieldListSelectionListener());
		lstFields.setModel(this.mAllVariablesFieldListModel);
		FieldListRenderer fieldListRenderer = new FieldListRenderer();
		lstFields.setCellRenderer(fieldListRenderer);
		// A double-click confirms only when an item is selected, so OK is never triggered with an
		// empty list selection.
		lstFields.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				if (e.getClickCount() == 2)
				{
					if (lstFields.getSelectedValue() != null)
					{
						performOkClicked();
					}
				}
			}
		});

		// OK stays disabled until a selection listener or the tab listener sees a selected item.
		this.mDialog.getPanelButtons().setOkEnabled(false);
		setupChkAllFields();

		// Closing the window counts as Cancel, so the options are saved on that path too.
		this.mDialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				performCancelClicked();
			}
		});

		// A stored size overrides the size computed by pack().
		if (options.getWindowSize() != null)
		{
			de.dorrevia.mtext.editor.device.Point p = options.getWindowSize();
			this.mDialog.setSize(p.getX(), p.getY());
		}
	}

	private void setupOkCancelPanel()
	{
		this.mDialog.panelButtons.addOkListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				performOkClicked();
			}
		});
		this.mDialog.panelButtons.addCancelListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				performCancelClicked();
			}
		});
	}

	private void setupChkAllFields()
	{
		JCheckBox chkShowAll = this.mDialog.getChkAllFields();
		// setSelected(true) runs before the listener is attached, so no event fires and
		// mAllVariablesState keeps the loaded value. setupFieldsTable later sets the checkbox back
		// from that field.
		chkShowAll.setSelected(true);
		chkShowAll.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Keeps the stored preference in step with the checkbox and swaps the list model
				// right away.
				mAllVariablesState = (ItemEvent.SELECTED == e.getStateChange());
				setupFieldListModel(mAllVariablesState);
			}
		});
	}

	private void setupFieldListModel(boolean allVariables)
	{
		JList lstFields = this.mDialog.getLstFields();
		if (allVariables)
		{
			lstFields.setModel(mAllVariablesFieldListModel);
		}
		else
		{
			lstFields.setModel(mDscVariablesFieldListModel);
		}
	}

	/**
	 * Leaves use the provider icon; folders use the closed and open folder icons.
	 */
	private DefaultTreeCellRenderer getTreeCellRenderer()
	{
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(this.mLocalizator.getIcon("FieldDialogPROVIDER_icon"));
		renderer.setClosedIcon(this.mLocalizator.getIcon("FieldDialogFOLDER_CLOSED_icon"));
		renderer.setOpenIcon(this.mLocalizator.getIcon("FieldDialogFOLDER_OPENED_icon"));
		return renderer;
	}

	/**
	 * Saves the options and hides the dialog. Hiding ends the modal show() inside execute, which
	 * then returns mResult.
	 */
	private void performOkClicked()
	{
		mResult = 1;
		saveOptions(mOptionStorage);
		this.mDialog.hide();
	}

	private void performCancelClicked()
	{
		mResult = 128;
		saveOptions(mOptionStorage);
		this.mDialog.hide();
	}

	/**
	 * Tree node that wraps one DataProvider. The optional label overrides the provider name in
	 * getLabel, which the sibling sort uses; toString and getName return the provider name.
	 * Children are built on first use and cached in mChildren.
	 */
	class ProviderTreeNode
	{
		private DataProvider mProvider;
		private String mTreeLabel = null;
		private List<ProviderTreeNode> mChildren;

		public ProviderTreeNode(DataProvider provider)
		{
			this(provider, null);
		}

		public ProviderTreeNode(DataProvider provider, String label)
		{
			this.mProvider = provider;
			this.mTreeLabel = label;
		}

		void setLabel(String label)
		{
			mTreeLabel = label;
		}

		String getLabel()
		{
			if (mTreeLabel != null)
			{
				return mTreeLabel;
			}
			return mProvider.getName();
		}

		DataProvider getProvider()
		{
			return mProvider;
		}

		/**
		 * A position-resolved provider counts as usable only if it exists and, for a CommandWith,
		 * if it has a provider of its own.
		 */
		private boolean isValidAtPos(DataProvider posProvider)
		{
			if (posProvider == null
					|| (posProvider instanceof CommandWith && ((CommandWith)posProvider).getProvider() == null))
			{
				return false;
			}
			return true;
		}

		/**
		 * Removes only one level of IWrappedDataProvider wrapping.
		 */
		DataProvider unwrapProvider(DataProvider provider)
		{
			if (provider instanceof IWrappedDataProvider)
			{
				return ((IWrappedDataProvider)provider).getProvider();
			}
			return provider;
		}

		/**
		 * A CompoundDataProvider is replaced by its provider at mPos and mParent but keeps the
		 * compound's name as its label. A data model instance with a description is labelled "name
		 * - description", for example "Address - postal address".
		 */
		private ProviderTreeNode createNode(DataProvider child)
		{
			if (child instanceof RootDataProvider.CompoundDataProvider)
			{
				RootDataProvider.CompoundDataProvider provider = (RootDataProvider.CompoundDataProvider)child;
				DataProvider posProvider = provider.getProvider(mPos, mParent);
				return new ProviderTreeNode(posProvider, provider.getName());
			}
			else if (unwrapProvider(child) instanceof DataModelNodeInstance)
			{
				DataModelNodeInstance dmi = (DataModelNodeInstance)unwrapProvider(child);
				String dsc = dmi.getNode().getDescription();
				if (dsc != null)
				{
					return new ProviderTreeNode(child, child.getName() + " - " + dsc);
				}
			}
			return new ProviderTreeNode(child);
		}

		/**
		 * Lazily builds only from computeChildren, which has already created mChildren.
		 */
		private void addChild(DataProvider provider)
		{
			if (filter(provider))
			{
				mChildren.add(createNode(provider));
			}
		}

		/**
		 * Decides whether a child provider appears, in order. Script providers and hidden model
		 * nodes are always dropped. Users, roles and (under the root only) the current user follow
		 * their flags. Meta-data model nodes follow METADATA, and plain data model nodes are
		 * dropped without DATA but otherwise pass on to the later checks. A compound is resolved
		 * at the position and dropped if it is local data without LOCALDATA, if it wraps a hidden
		 * model node, or if isValidAtPos rejects it.
		 */
		private boolean filter(DataProvider provider)
		{
			if (provider instanceof ScriptDataProvider)
			{
				return false;
			}
			if (isHiddenDataModelNode(provider))
			{
				return false;
			}
			if (isHidden(provider))
			{
				return false;
			}
			if (provider instanceof UsersDataProvider)
			{
				return mShowDataProviders.contains(VisibleDataNodes.USERS);
			}
			else if (provider instanceof RolesDataProvider)
			{
				return mShowDataProviders.contains(VisibleDataNodes.ROLES);
			}
			else if (mProvider instanceof RootDataProvider)
			{
				if (provider instanceof UserDataProvider)
				{
					return mShowDataProviders.contains(VisibleDataNodes.CURRENTUSER);
				}
			}
			if (provider instanceof DataModelNodeInstance)
			{
				DataModelNode node = ((DataModelNodeInstance)provider).getNode();
				if (node instanceof MetaDataModel)
				{
					return mShowDataProviders.contains(VisibleDataNodes.METADATA);
				}
				else if (node instanceof DataModel)
				{
					if (!mShowDataProviders.contains(VisibleDataNodes.DATA))
					{
						return false;
					}
				}
			}
			if (provider instanceof RootDataProvider.CompoundDataProvider)
			{
				DataProvider posProvider = ((RootDataProvider.CompoundDataProvider)provider).getProvider(mPos, mParent);
				if (posProvider instanceof LocalDataProvider
						&& !mShowDataProviders.contains(VisibleDataNodes.LOCALDATA))
				{
					return false;
				}
				if (posProvider instanceof CommandWith)
				{
					if (isHiddenDataModelNode(((CommandWith)posProvider).getProvider()))
					{
						return false;
					}
					if (isHiddenDataModelNode(((CommandWith)posProvider).getParentProvider()))
					{
						return false;
					}
				}
				if (!isValidAtPos(posProvider))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * True only for a DataModelNode that reports itself hidden; every other provider type
		 * gives false.
		 */
		public boolean isHiddenDataModelNode(DataProvider provider)
		{
			if (provider instanceof DataModelNode)
			{
				if (((DataModelNode)provider).isHidden())
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks the node definition behind a model instance rather than the instance itself.
		 */
		private boolean isHidden(DataProvider provider)
		{
			if (provider instanceof DataModelNodeInstance)
			{
				NodeDef def = ((DataModelNodeInstance)provider).getDef();
				if (def instanceof DataModelNode)
				{
					return ((DataModelNode)def).isHidden();
				}
			}
			return false;
		}

		/**
		 * A wrapped data model instance is iterated through its unwrapped form. Sorting puts
		 * children that have visible children of their own first, then orders by label with the
		 * default locale's collator. Example: folders "b" and "a" and a leaf "A" sort as a, b, A.
		 */
		private List<ProviderTreeNode> computeChildren()
		{
			if (this.mChildren == null)
			{
				this.mChildren = new ArrayList<ProviderTreeNode>();
				DataProvider provider = mProvider;
				DataProvider unwrapProvider = unwrapProvider(mProvider);
				if (unwrapProvider instanceof DataModelNodeInstance)
				{
					provider = (DataModelNodeInstance)unwrapProvider;
				}
				Iterator iterator = provider.iterator();
				while (iterator.hasNext())
				{
					DataProvider dataProvider = (DataProvider)iterator.next();
					addChild(dataProvider);
				}
				final Collator col = Collator.getInstance(Locale.getDefault());
				// nodes with children first, then by label
				Comparator<ProviderTreeNode> comparator = new Comparator<ProviderTreeNode>() {
					public int compare(ProviderTreeNode o1, ProviderTreeNode o2)
					{
						int f1 = o1.hasChildren() ? 0 : 1;
						int f2 = o2.hasChildren() ? 0 : 1;
						int f = f1 - f2;
						if (f != 0)
						{
							return f;
						}
						return col.compare(o1.getLabel(), o2.getLabel());
					}
				};
				mChildren.sort(comparator);
			}
			return this.mChildren;
		}

		/**
		 * Uses the cached list once it exists. Otherwise it scans the provider only until the
		 * first child that passes filter and builds no cache, which keeps the sort in
		 * computeChildren cheap.
		 */
		boolean hasChildren()
		{
			if (this.mChildren != null)
			{
				if (mChildren.size() > 0)
				{
					return true;
				}
				return false;
			}
			else
			{
				DataProvider provider = mProvider;
				DataProvider unwrapProvider = unwrapProvider(mProvider);
				if (unwrapProvider instanceof DataModelNodeInstance)
				{
					provider = (DataModelNodeInstance)unwrapProvider;
				}
				Iterator iterator = provider.iterator();
				while (iterator.hasNext())
				{
					DataProvider dataProvider = (DataProvider)iterator.next();
					if (filter(dataProvider))
					{
						return true;
					}
				}
				return false;
			}
		}

		ProviderTreeNode getChild(int index)
		{
			return computeChildren().get(index);
		}

		int getChildCount()
		{
			return computeChildren().size();
		}

		public String getName()
		{
			return mProvider.getName();
		}

		/**
		 * Model instances are formatted with the UI locale, resource provider and global escape
		 * settings. Any other provider, including a wrapper, returns its own getValue.
		 */
		public String getValue()
		{
			if (mProvider instanceof DataModelNodeInstance)
			{
				int escapeSettings = UI.getInstance().getGlobalSettings().getEscapeSettings();
				return ((DataModelNodeInstance)mProvider).getFormattedValue(
						UI.getInstance().getLocale(), false, escapeSettings,
						UI.getInstance().getResourceProvider());
			}
			else
			{
				return mProvider.getValue();
			}
		}

		@Override
		public String toString()
		{
			return getName();
		}
	}

	/**
	 * Builds a read-only tree model over the manager's root. Listener registration and edits are
	 * ignored, so the model never sends change events. isLeaf calls getChildCount, which builds
	 * and caches that node's children, so the filtering reads whatever mPos and mParent hold when
	 * the tree first asks.
	 */
	public void setTreeContent(final DataProviderManager manager)
	{
		this.mProviderTreeModel = new TreeModel() {
			ProviderTreeNode root;

			{
				root = new ProviderTreeNode(manager.getRoot());
			}

			public void addTreeModelListener(TreeModelListener l)
			{
			}

			public Object getChild(Object parent, int index)
			{
				if (parent instanceof ProviderTreeNode)
				{
					return ((ProviderTreeNode)parent).getChild(index);
				}
				return null;
			}

			public int getChildCount(Object parent)
			{
				if (parent instanceof ProviderTreeNode)
				{
					return ((ProviderTreeNode)parent).getChildCount();
				}
				return 0;
			}

			public int getIndexOfChild(Object parent, Object child)
			{
				return 0;
			}

			public Object getRoot()
			{
				return this.root;
			}

			public boolean isLeaf(Object node)
			{
				if (getChildCount(node) == 0)
				{
					return true;
				}
				return false;
			}

			public void removeTreeModelListener(TreeModelListener l)
			{
			}

			public void valueForPathChanged(TreePath path, Object newValue)
			{
			}
		};
	}

	/**
	 * Call this before setVariables and execute, because both the variable lookup and the tree
	 * filters read these values.
	 */
	public void setPosition(int pos, AbstractDocumentPart parent)
	{
		this.mPos = pos;
		mParent = parent;
	}

	/**
	 * getValuesAt fills one map with every variable visible at mPos and one with the description
	 * variables. Both maps are then turned into the two list models.
	 */
	public void setVariables(VariableValues variables)
	{
		this.mVariables = variables;
		HashMap allVars = new HashMap();
		HashMap dscVars = new HashMap();
		this.mVariables.getValuesAt(mPos, allVars, dscVars);
		setupFieldsTable(allVars, dscVars);
	}

	/**
	 * Returns null when nothing is selected. On the variable tab it returns the names of the
	 * selected list items. On the data tab each path becomes a dotted name, and a leading "$." is
	 * cut. Example: a root named "$", then Customer, then Name gives "$.Customer.Name", which
	 * returns "Customer.Name".
	 */
	public VariableName[] getResult()
	{
		ArrayList<VariableName> result = new ArrayList<VariableName>();
		int selectedIndex = mDialog.getTabbedPane().getSelectedIndex();
		if (selectedIndex == mVariableTabIndex)
		{
			Object[] selected = this.mDialog.getLstFields().getSelectedValues();
			for (int i = 0; i < selected.length; i++)
			{
				FieldListItem item = (FieldListItem)selected[i];
				result.add(item.getVarName());
			}
		}
		else if (selectedIndex == mDataTabIndex)
		{
			TreePath[] paths = this.mDialog.getTree().getSelectionPaths();
			if (paths != null)
			{
				for (int pathIndex = 0; pathIndex < paths.length; pathIndex++)
				{
					TreePath path = paths[pathIndex];
					String name = "";
					DataProvider parent = null;
					// Only the components before the last one are scanned here. The last component
					// is appended by its name alone after the loop.
					for (int i = 0; i < path.getPathCount() - 1; i++)
					{
						ProviderTreeNode providerNode = (ProviderTreeNode)path.getPathComponent(i);
						name += providerNode.getName();
						DataProvider node = providerNode.getProvider();
						if (parent != null)
						{
							// find which instance of the same-named children this node is
							int index = 0;
							// Probes parent.get(name, j) for j = 0, 1 and so on until it returns
							// this very object or runs out. Example: the third "Address" under
							// Customer gives "Customer.Address.INSTANCE(2).". If no match is
							// found, the index stays 0 and no suffix is added.
							for (int j = 0;; j++)
							{
								DataProvider next;
								try
								{
									next = parent.get(node.getName(), j);
								}
								catch (IndexOutOfBoundsException e)
								{
									break;
								}
								if (next == node)
								{
									index = j;
									break;
								}
							}
							if (index > 0)
							{
								name += ".INSTANCE(" + index + ")";
							}
						}
						parent = node;
						name += ".";
					}
					name += ((ProviderTreeNode)path.getLastPathComponent()).getName();
					String rootBeginStr = "$.";
					if (name.startsWith(rootBeginStr))
					{
						name = name.substring(rootBeginStr.length());
					}
					result.add(VariableName.newDataProviderName(name));
				}
			}
		}
		return (result.size() == 0) ? null : result.toArray(new VariableName[result.size()]);
	}

	/**
	 * A name starting with "Sys" is listed only if it has a localized resource key. This also
	 * applies to a description text passed in here.
	 */
	private void addField(FieldListModel model, String fieldName, VariableName varName)
	{

		if (fieldName.startsWith("Sys"))
		{
			String localizedName = (String)LOCALIZED_FIELD_NAMES.get(fieldName);
			if (localizedName == null)
			{
				return;
			}
		}
		FieldListItem item = new FieldListItem(fieldName, varName);
		model.addElement(item);
	}

	/**
	 * Rebuilds both list models, skipping HIDDEN_FIELDS, and sorts each one. When there are no
	 * description variables, the checkbox is forced on and disabled, so only the full list is
	 * reachable.
	 */
	private void setupFieldsTable(Map allVariables, Map dscVariables)
	{
		this.mAllVariablesFieldListModel.clear();
		Iterator it = allVariables.values().iterator();
		while (it.hasNext())
		{
			Field field = (Field)it.next();
			if (HIDDEN_FIELDS.containsKey(field.getFieldName()))
			{
				continue;
			}
			VariableName varName = field.changesVariable();
			addField(this.mAllVariablesFieldListModel, dscVariables, field, varName);
		}
		this.mAllVariablesFieldListModel.sort();

		this.mDscVariablesFieldListModel.clear();
		it = dscVariables.values().iterator();
		while (it.hasNext())
		{
			Field field = (Field)it.next();
			if (HIDDEN_FIELDS.containsKey(field.getFieldName()))
			{
				continue;
			}
			VariableName varName = field.changesVariable();
			addField(this.mDscVariablesFieldListModel, dscVariables, field, varName);
		}
		this.mDscVariablesFieldListModel.sort();

		JCheckBox chkAllFields = this.mDialog.getChkAllFields();
		if (this.mDscVariablesFieldListModel.getSize() == 0)
		{
			// setSelected(true) can fire the item listener, which sets mAllVariablesState to true.
			// Saving and restoring the field keeps the user's stored preference for the next time
			// description variables exist.
			boolean tmpAllFieldsState = this.mAllVariablesState;
			chkAllFields.setSelected(true);
			chkAllFields.setEnabled(false);
			this.mAllVariablesState = tmpAllFieldsState;
		}
		else
		{
			chkAllFields.setSelected(mAllVariablesState);
			chkAllFields.setEnabled(true);
		}
	}

	/**
	 * A field that has a description variable under the same name is shown by its description;
	 * otherwise it is shown by its field name.
	 */
	private void addField(FieldListModel model, Map dscVariables, Field field,
			VariableName varName)
	{
		CommandDscVariable dscVariable = ((CommandDscVariable)dscVariables.get(field.getFieldName()));
		if (dscVariable != null)
		{
			addField(model, dscVariable.getDescription(), varName);
		}
		else
		{
			addField(model, field.getFieldName(), varName);
		}
	}

	/**
	 * Used as a set of field names that never appear in the list; only the keys matter.
	 */
	private static final HashMap HIDDEN_FIELDS = new HashMap();

	/**
	 * Maps Sys field names to the resource keys of their localized display names.
	 */
	private static final HashMap LOCALIZED_FIELD_NAMES;

	/**
	 * Reapplies the list model, and uses the full list when the checkbox is disabled. It then
	 * installs the tree model and reopens the last folder. setModal(true) makes show() block until
	 * OK, Cancel or closing the window hides the dialog, and the method returns 1 for OK or 128
	 * otherwise.
	 */
	public int execute()
	{
		JCheckBox chkAllFields = this.mDialog.getChkAllFields();
		JList lstFields = this.mDialog.getLstFields();
		JTree providersTree = this.mDialog.getTree();

		if (chkAllFields.isEnabled())
		{
			setupFieldListModel(chkAllFields.isSelected());
		}
		else
		{
			lstFields.setModel(mAllVariablesFieldListModel);
		}

		providersTree.setModel(this.mProviderTreeModel);
		openLastSelectedFolder(providersTree);

		this.mDialog.setModal(true);
		this.mDialog.show();
		return this.mResult;
	}

	/**
	 * Walks from the root, matching each dot-separated segment to the first child whose provider
	 * name equals it. An empty segment ends the walk early. Any segment that does not match leaves
	 * the tree unselected. Example: "Customer.Address" selects, expands and scrolls to root, then
	 * Customer, then Address.
	 */
	private void openLastSelectedFolder(JTree providersTree)
	{
		if (this.mLastSelectedFolder == null)
		{
			return;
		}
		String[] path = this.mLastSelectedFolder.split("[.]");
		ProviderTreeNode parent = (ProviderTreeNode)mProviderTreeModel.getRoot();
		TreePath treePath = new TreePath(parent);

		for (String folder : path)
		{
			if (StringUtilities.isEmpty(folder))
			{
				break;
			}
			if (parent == null || parent.getProvider() == null)
			{
				break;
			}
			boolean found = false;
			for (int childIndex = 0; childIndex < parent.getChildCount(); childIndex++)
			{
				ProviderTreeNode child = parent.getChild(childIndex);
				if (child.getProvider().getName().equals(folder))
				{
					treePath = treePath.pathByAddingChild(child);
					parent = child;
					found = true;
					break;
				}
			}
			if (!found)
			{
				return;
			}
		}

		mLoading = true;
		try
		{
			providersTree.setSelectionPath(treePath);
			providersTree.expandPath(treePath);
			providersTree.scrollPathToVisible(treePath);
		}
		finally
		{
			mLoading = false;
		}
	}

	/**
	 * Shows the selected node's value in the text field and enables OK when a node is selected.
	 * Selections made by the user are also recorded as the folder to reopen.
	 */
	class ProviderTreeSelectionListener implements TreeSelectionListener
	{
		public void valueChanged(TreeSelectionEvent e)
		{
			String text = "";
			ProviderTreeNode provider = null;

			JTree tree = SwingVariableDialogController.this.mDialog.getTree();
			TreePath path = tree.getSelectionPath();
			if (path != null)
			{
				Object lastPath = path.getLastPathComponent();
				if (lastPath instanceof ProviderTreeNode)
				{
					provider = (ProviderTreeNode)lastPath;
					text = provider.getValue();
				}
				if (!mLoading)
				{
					mLastSelectedFolder = getProviderPath(path);
				}
			}
			SwingVariableDialogController.this.mDialog.getTreeTextField().setText(text);
			SwingVariableDialogController.this.mDialog.getPanelButtons().setOkEnabled(provider != null);
		}

		/**
		 * Walks the path from the selected node back toward the root and stops at the root's
		 * provider. A selected node without entries contributes "", so the record points to its
		 * parent folder. Example: root, Customer, then leaf Name gives "" and then "Customer".
		 * Selecting the root returns null.
		 */
		private String getProviderPath(TreePath path)
		{
			String name = null;
			for (int i = path.getPathCount() - 1; i >= 0; i--)
			{
				ProviderTreeNode node = (ProviderTreeNode)path.getPathComponent(i);
				DataProvider provider = node.getProvider();
				if (provider == null || provider
						.equals(((ProviderTreeNode)SwingVariableDialogController.this.mProviderTreeModel.getRoot()).mProvider))
				{
					break;
				}
				if (name == null)
				{
					name = (provider.count() > 0) ? provider.getName() : "";
				}
				else
				{
					if (!StringUtilities.isEmpty(name))
					{
						name = "." + name;
					}
					name = provider.getName() + name;
				}
			}
			return name;
		}
	}

	/**
	 * Ignores intermediate events while a selection is adjusting. It shows the selected variable's
	 * value at mPos; if evaluation fails, the error is logged and the value box is left empty.
	 */
	class FieldListSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			if (!e.getValueIsAdjusting())
			{
				FieldListItem item = (FieldListItem)SwingVariableDialogController.this.mDialog.getLstFields()
						.getSelectedValue();
				String text = "";
				if (item != null)
				{
					try
					{
						text = mVariables.valueOf(item.mVarName, mPos, null);
					}
					catch (FieldEvaluationException ex)
					{
						Debug.message(ex.getMessage(), 3);
					}
				}
				SwingVariableDialogController.this.mDialog.getTfFieldValue().setText(text);
				SwingVariableDialogController.this.mDialog.getPanelButtons().setOkEnabled(item != null);
			}
		}
	}

	/**
	 * Checks the list on tab position 0 and the tree on position 1. Any other index leaves OK
	 * disabled. The index is recorded for saveOptions.
	 */
	class TabSelectionChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			int selectedTab = SwingVariableDialogController.this.mDialog.getTabbedPane().getSelectedIndex();
			Object selectedObject = null;
			switch (selectedTab)
			{
				case 0:
					selectedObject = SwingVariableDialogController.this.mDialog.getLstFields().getSelectedValue();
				break;
				case 1:
					selectedObject = SwingVariableDialogController.this.mDialog.getTree().getSelectionPath();
				break;
			}
			SwingVariableDialogController.this.mDialog.getPanelButtons().setOkEnabled(selectedObject != null);
			SwingVariableDialogController.this.mLastSelectedTabIndex = selectedTab;
		}
	}

	/**
	 * Shows each item's visible name instead of its toString text.
	 */
	static class FieldListRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 3771685254298638821L;

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			FieldListItem item = (FieldListItem)value;
			setText(item.getVisibleName());
			return this;
		}
	}

	class FieldListItem implements Comparable
	{
		private VariableName mVarName;
		private String mVisibleName;

		/**
		 * A Sys name found in LOCALIZED_FIELD_NAMES is shown in the outer localizator's
		 * translation. Any other name is shown as given.
		 */
		public FieldListItem(String fieldName, VariableName varName)
		{
			this.mVarName = varName;
			if (fieldName.startsWith("Sys"))
			{
				String localizedName = (String)SwingVariableDialogController.LOCALIZED_FIELD_NAMES.get(fieldName);
				if (localizedName != null)
				{
					this.mVisibleName = SwingVariableDialogController.this.mLocalizator.getString(localizedName);
				}
				else
				{
					this.mVisibleName = fieldName;
				}
			}
			else
			{
				this.mVisibleName = fieldName;
			}
		}

		public VariableName getVarName()
		{
			return this.mVarName;
		}

		public void setVarName(VariableName varName)
		{
			this.mVarName = varName;
		}

		public String getVisibleName()
		{
			return this.mVisibleName;
		}

		public void setVisibleName(String visibleName)
		{
			this.mVisibleName = visibleName;
		}

		/**
		 * A null variable name sorts first. Otherwise items compare by visible name, or by
		 * variable name when no visible name is set.
		 */
		public int compareTo(Object o)
		{
			FieldListItem item = (FieldListItem)o;
			if (this.mVarName == null)
			{
				return -1;
			}
			if (item == null)
			{
				return 1;
			}
			if (this.mVisibleName == null)
			{
				return this.mVarName.compareTo(item.getVarName());
			}
			return this.mVisibleName.compareTo(item.getVisibleName());
		}

		public String toString()
		{
			return this.mVisibleName == null ? this.mVarName.toMTextString() : this.mVisibleName;
		}
	}

	/**
	 * List model that fires add, remove and change events, so the JList refreshes after clear,
	 * addElement and sort.
	 */
	static class FieldListModel extends AbstractListModel
	{
		private static final long serialVersionUID = -9151980718173531677L;
		private ArrayList mData = new ArrayList();

		public int getSize()
		{
			return mData.size();
		}

		public Object getElementAt(int index)
		{
			return mData.get(index);
		}

		public void clear()
		{
			// The last index is read before clearing, because the size is 0 afterwards. Clearing
			// an empty list fires no event.
			int lastIndex = mData.size() - 1;
			mData.clear();
			if (lastIndex >= 0)
			{
				fireIntervalRemoved(this, 0, lastIndex);
			}
		}

		public void addElement(Object element)
		{
			int index = mData.size();
			mData.add(element);
			fireIntervalAdded(this, index, index);
		}

		public void sort()
		{
			int lastIndex = mData.size() - 1;
			// Orders the items with the UI's lexical comparator and then reports the whole range
			// as changed.
			Collections.sort(mData, UI.getInstance().getLexicalComparator());
			if (lastIndex >= 0)
			{
				fireContentsChanged(this, 0, lastIndex);
			}
		}
	}

	static
	{
		// These four library fields stay out of the list even though localized names are also
		// defined for them below.
		HIDDEN_FIELDS.put("SysLibSection", "");
		HIDDEN_FIELDS.put("SysLibGroup", "");
		HIDDEN_FIELDS.put("SysLibSectionGroup", "");
		HIDDEN_FIELDS.put("SysLibName", "");

		LOCALIZED_FIELD_NAMES = new HashMap();
		LOCALIZED_FIELD_NAMES.put("SysDocumentName", "FieldDialogSYS_DOCUMENT_NAME");
		LOCALIZED_FIELD_NAMES.put("SysFolderName", "FieldDialogSYS_FOLDER_NAME");
		LOCALIZED_FIELD_NAMES.put("SysFolderName0", "FieldDialogSYS_FOLDER_NAME0");
		LOCALIZED_FIELD_NAMES.put("SysFolderName1", "FieldDialogSYS_FOLDER_NAME1");
		LOCALIZED_FIELD_NAMES.put("SysLibSectionGroup", "FieldDialogSYS_LIB_SECTION_GROUP");
		LOCALIZED_FIELD_NAMES.put("SysLibSection", "FieldDialogSYS_LIB_SECTION");
		LOCALIZED_FIELD_NAMES.put("SysLibGroup", "FieldDialogSYS_LIB_GROUP");
		LOCALIZED_FIELD_NAMES.put("SysLibName", "FieldDialogSYS_LIB_NAME");
		LOCALIZED_FIELD_NAMES.put("SysDate", "FieldDialogSYS_CURRENT_DATE");
		LOCALIZED_FIELD_NAMES.put("SysDateShort", "FieldDialogSYS_CURRENT_DATE_SHORT");
		LOCALIZED_FIELD_NAMES.put("SysPageNum", "FieldDialogSYS_PAGE_NUMBER");
		LOCALIZED_FIELD_NAMES.put("SysTime", "FieldDialogSYS_TIME");
		LOCALIZED_FIELD_NAMES.put("SysTimeExact", "FieldDialogSYS_TIMEEXACT");
		LOCALIZED_FIELD_NAMES.put("SysDuplicate", "FieldDialogSYS_DUPLICATE");
		LOCALIZED_FIELD_NAMES.put("SysUserName", "FieldDialogSYS_USERNAME");
		LOCALIZED_FIELD_NAMES.put("SysLoginName", "FieldDialogSYS_LOGINNAME");
		LOCALIZED_FIELD_NAMES.put("SysBulletValue", "FieldDialogSYS_BULLETVALUE");
		LOCALIZED_FIELD_NAMES.put("SysPrinterName", "FieldDialogSYS_PRINTER_NAME");
		LOCALIZED_FIELD_NAMES.put("SysPageCount", "FieldDialogSYS_PAGECOUNT");
		LOCALIZED_FIELD_NAMES.put("SysSelectedPrinter", "FieldDialogSYS_SELECTED_PRINTER");
	}
}
