package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.project.FavouriteTemplateSearchTreeFolder;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.ResolvedImageData;
import de.dorrevia.mtext.editor.ui.DataMappingComponentResource;
import de.dorrevia.mtext.editor.ui.IClientServerSideProvider;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUITable;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.DataMappingUIOptions;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.editor.ui.dialog.SwingMetadataPanel;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.ApplicationFrame;
import de.dorrevia.mtext.util.gui.IWizard;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel des Wizards zur 'Template'-Auswahl, Branch-Variante.
 * Zeigt links Branches und rechts die Templates an, welche in den Branches liegen.
 * 
 */
public class TemplateSearchTreeApplicationSelectionPanel extends JPanel implements IApplicationSelectionPanel, MouseListener
{
	private static final boolean KEEP_ASPECT_RATIO = true;
	/**
	 * The tree uses 16x16 icons and the description header uses 64x64; larger images are scaled
	 * down to fit.
	 */
	private static final Point SIZE_ICON = new Point(16, 16);
	private static final Point SIZE_ICON_LARGE = new Point(64, 64);

	// Informationen zum Projekt.
	protected DataMappingProvider mDataMappingProvider;
	/** Provides templates for the selection. */
	protected IServerSideProvider mServerSideProvider;
	protected SwingLocalizator mLocalizator;

	/** Steuert hauptsächlich das Verhalten der grafischen Elemente. */
	protected TemplateSearchTreeApplicationSelectionPanelController mController;
	/** Steuert hauptsächlich die Inhalte der grafischen Elemente. */
	protected TemplateSearchTreeApplicationSelectionPanelModel mModel;
	protected BitmapImageResolver mImageResolver;

	// Grafische Elemente.
	/** Zuständig für Finish-, Cancel-, ... Zustände. */
	private IWizard mWizard;
	/** Panel dieser Klasse. */
	private JPanel mPanel;
	/** Panel dieser Klasse. */
	private JPanel mMainPanel;
	/** Panel für die Anwendungs-Auswahl. */
	private JPanel mApplicationSelectionPanel;
	/** Panel für die Anwendungs-Auswahl, Strukturbaum. */
	private JPanel mFolderTreePanel;
	/** Strukturbaum für die Anwendungs-Auswahl. */
	private JTree mFolderTree;
	/** Panel für die Anwendungs-Auswahl, Liste mit Applikationen. */
	private JPanel mAppTablePanel;
	/** Tabelle für die Anwendungs-Liste. */
	private JTable mAppTable;
	/** Scroll-Bereich für die Anwendungs-Liste. */
	private JScrollPane mAppTableScrollPane;
	/** Textfeld für einen Schnellfilter. Filtert die Einträge in der Liste mit den Applikationen. */
	private JTextField mQuickSearchTextField;
	/** Panel für die Applikation-Beschreibung. */
	private DescriptionPanel mAppDscPanel;
	
	private JPanel mTitlePanel;
	private JSplitPane mSplitPane;
	private JSplitPane mTreeSplitPane;
	private JSplitPane mDescriptionSplitPane;

	private boolean mFinishEnabled;
	private boolean mContinueEnabled;

	/** Currently selected folder path. */
	private String mSelectionPath;

	/** Titel des Panels. */
	private JLabel mPanelTitleLabel;
	/** Panel mit dem Schnellfilter. */
	private JPanel mSearchPanel;
	private JLabel mPanelTitleIcon;
	private JCheckBox mUseAppFilter;
	/** Legt fest, ob die Bezeichnungen der Anwendungs-Strukturknoten angezeigt werden oder nicht. */
	private boolean mShowNodeNames = true;
	private DefaultTableCellRenderer mTableHeaderCellRenderer;
	/** Pfeil für die Anzeige der Sortierreihenfolge in der Tabelle (aufsteigend). */
	private Icon mIconUp = SwingUtil.getIcon("resource/up.gif");
	/** Pfeil für die Anzeige der Sortierreihenfolge in der Tabelle (absteigend). */
	private Icon mIconDown = SwingUtil.getIcon("resource/down.gif");	
	private final boolean mShowFavourites;
	private boolean mFavouritesChanged;	

    /**
     * Maps a model column to the sort key passed to the table model. Its length also bounds the
     * valid sort columns.
     */
    static final int[] SORT_COLUMN_MAP = {0, 1};	
	private boolean mSortAscending = true;
	private int mSortColumn = 0;

	private JLabel mQuickSearchLabel;

	private JPopupMenu mTreePopupMenu;


	/**
	 * Erzeugt die Komponente.
	 * 
	 * @param provider Provides templates for the selection.
	 * @param imageResolver Icon- und Bild-Resolver.
	 * @param owner Zuständig für die Steuerung des Wizards.
	 * @param showFavourites <code>true</code> weitere Favoriten angezeigt. 
	 */
	public TemplateSearchTreeApplicationSelectionPanel(DataMappingProvider provider, BitmapImageResolver imageResolver,
			IWizard owner, boolean showFavourites)
	{
		this(provider, imageResolver, SwingLocalizator.getLocalizator(DataMappingComponentResource.class.getName()),
				owner, showFavourites);
	}


	/**
	 * Erzeugt die Komponente.
	 * 
	 * @param provider Provides templates for the selection.
	 * @param imageResolver Icon- und Bild-Resolver.
	 * @param localizator Für die Anzeige von Bezeichnungen abhängig von den Locale-Einstellungen zuständig.
	 * @param owner Zuständig für die Steuerung des Wizards.
	 * @param showFavourites <code>true</code> weitere Favoriten angezeigt. 
	 */
	public TemplateSearchTreeApplicationSelectionPanel(DataMappingProvider provider, BitmapImageResolver imageResolver, SwingLocalizator localizator,
			IWizard owner, boolean showFavourites)
	{
		// This must be set before init and initComponents. The model is built with it, and the
		// table decides from it whether to install the favourites popup.
		mShowFavourites= showFavourites;
		init(provider, imageResolver, localizator, owner);
		// Order matters here. The model and controller must exist before initUI builds the tree
		// and table from them, and the listeners can only be registered once those widgets exist.
		initComponents();
		initUI();
		reregisterListeners();
	}


	SwingLocalizator getLocalizator()
	{
		return mLocalizator;
	}

	/**
	 * Lokale Attribute setzen.
	 */
	protected void init(DataMappingProvider provider, BitmapImageResolver imageResolver, SwingLocalizator localizator,
			IWizard owner)
	{
		mDataMappingProvider = provider;
		mServerSideProvider = provider.getServerSideProvider();
		mLocalizator = localizator;
		mImageResolver = imageResolver;
		mWizard = owner;
		mFinishEnabled = false;
		mContinueEnabled = false;
	}

	private MTextClient getMText()
	{
		IServerSideProvider serverSideProvider= mDataMappingProvider.getServerSideProvider();
		if(serverSideProvider instanceof IClientServerSideProvider)
		{
			return ((IClientServerSideProvider)serverSideProvider).getMTextCLient();
		}
		return null;
	}
	
	
	@Override
	public void removeNotify()
	{
		// Favourites are written back only if they were changed while the panel was shown. This is
		// done when the panel leaves the component hierarchy.
		if(mFavouritesChanged)
		{
			try
			{
				mServerSideProvider.storeFavouriteTemplates(mModel.getFavouriteTemplates());
			}
			catch(final OperationFailedException e)
			{
				// A cause of UnsupportedOperationException means the provider cannot store
				// favourites; that case is silently ignored. Any other failure is reported in a
				// dialog run through SwingUIUpdate rather than shown directly.
				if(!(e.getCause() instanceof UnsupportedOperationException))
				{
					Runnable r= new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(ApplicationFrame.getOwnerFrame(null), e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					};
					SwingUIUpdate.modifyUI(r, false, true);
				}
			}
		}
		// The superclass is notified even when storing failed.
		super.removeNotify();
	}


	/**
	 * Erzeugt die einzelnen Komponenten(Panels,etc).
	 */
	protected void initComponents()
	{
		mModel = new TemplateSearchTreeApplicationSelectionPanelModel(mServerSideProvider,
				mDataMappingProvider.getFilter(), getLocalizator(),
				mDataMappingProvider.getRootSelector(), mShowFavourites);
		mController = new TemplateSearchTreeApplicationSelectionPanelController(this, mModel);
	}


	/**
	 * Setzt die einzelnen Komponenten zusammen.
	 */
	protected void initUI()
	{
		mPanel = new JPanel();
		mPanel.setLayout(new BorderLayout());
		mPanel.add(getTitlePanel(), BorderLayout.NORTH);
		mPanel.add(getMainPanel(), BorderLayout.CENTER);
		setLayout(new GridLayout());
		add(mPanel);
	}


	/**
	 * Returns the panel with a label as title.
	 * @return the title panel.
	 */
	private JPanel getTitlePanel()
	{
		if(mTitlePanel == null)
		{
			Localizator localizator= getLocalizator();
			
			//Label erzeugen
			mPanelTitleLabel= new JLabel();
			mPanelTitleLabel.setText(localizator.getString("TemplateTree_titleApplications"));

			//Setzt den Text vertikal oben
			mPanelTitleLabel.setVerticalAlignment(JLabel.TOP);

			// Font festsetzen
			// Erhöhe die Fontgöße um 2 Punkte bzw. 5 wenn sie kleiner 16 ist.
			final Font font= getFont();
			int size= font.getSize();
			// Small fonts grow by 5 points and others by 2: size 12 becomes 17, and 16 becomes 18.
			size= size < 16 ? size + 5 : size + 2;
			mPanelTitleLabel.setFont(font.deriveFont(Font.BOLD, size));
			
			//Icon erzeugen
			mPanelTitleIcon = new JLabel();
			ImageIcon appIcon= SwingUtil.getApplicationIcon(getMText());
			if(appIcon != null)
			{
				mPanelTitleIcon.setIcon(appIcon);
			}

			//Panel erzeugen
			mTitlePanel = new JPanel();
			mTitlePanel.setBorder(new EmptyBorder(new Insets(10, 0, 10, 0)));
			mTitlePanel.setLayout(new BorderLayout());

			// Panel zusammen bauen
			mTitlePanel.add(mPanelTitleLabel, BorderLayout.CENTER);
			mTitlePanel.add(mPanelTitleIcon, BorderLayout.EAST);
		}

		return mTitlePanel;
	}


	/**
	 * Hauptpanel der Seite erzeugen.
	 */
	private JPanel getMainPanel()
	{
		if(mMainPanel == null)
		{
			// Bereich Filter und Template
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout());

			// Bereich Filter initialisieren
			JPanel quickSearchPanel = getSearchPanel();

			// Bereich zusammen bauen
			mMainPanel.add(quickSearchPanel, BorderLayout.NORTH);

			JPanel appListPanel= getAppListPanel();
			JPanel appDscPanel= getAppDscPanel();
			mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, appListPanel, appDscPanel);
			mSplitPane.setDividerLocation(760);
			mMainPanel.add(mSplitPane, BorderLayout.CENTER);
		}
		return mMainPanel;
	}


	private JPanel getSearchPanel()
	{
		if(mSearchPanel == null)
		{
			mSearchPanel = new JPanel();
			mSearchPanel.setLayout(new BorderLayout(0,3));
			mSearchPanel.setBorder(new EmptyBorder(new Insets(2, 0, 5, 0)));

			mQuickSearchLabel = new JLabel();
			SwingLocalizator.setLabelTitle(getLocalizator().getString("TemplateTree_titleFilter"), mQuickSearchLabel);

			mUseAppFilter = new JCheckBox();
			SwingLocalizator.setButtonTitle(getLocalizator().getString("USE_APPLICATION_FILTER"), mUseAppFilter);
			mUseAppFilter.setSelected(true);
			mUseAppFilter.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					mModel.setUseFilter(mUseAppFilter.isSelected());
					// Changing the filter rebuilds the tree content, so the first level is
					// expanded again.
					expandTree(mFolderTree, 1);
				}
			});
			
			mQuickSearchTextField = new JTextField();
			
			mSearchPanel.add(mQuickSearchLabel, BorderLayout.WEST);
			mSearchPanel.add(mQuickSearchTextField, BorderLayout.SOUTH);
			mSearchPanel.add(mUseAppFilter, BorderLayout.EAST);
			mSearchPanel.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy()
			{
				@Override
				public Component getDefaultComponent(Container aContainer)
				{
					return mQuickSearchTextField;
				}


				@Override
				public Component getFirstComponent(Container aContainer)
				{
					return mQuickSearchTextField;
				}


				// Tab from the filter checkbox wraps back to the search field.
				@Override
				public Component getComponentAfter(Container aContainer, Component aComponent)
				{
					if(aComponent == mUseAppFilter)
						return mQuickSearchTextField;
					return super.getComponentAfter(aContainer, aComponent);
				}


				@Override
				public Component getComponentBefore(Container aContainer, Component aComponent)
				{
					// Shift-Tab from the search field goes to the checkbox only while it is
					// visible.
					if(aComponent == mQuickSearchTextField && mUseAppFilter.isVisible())
						return mUseAppFilter;
					return super.getComponentBefore(aContainer, aComponent);
				}
			});
			mSearchPanel.setFocusTraversalPolicyProvider(true);
			// The checkbox starts hidden; setUseApplicationFilterVisible shows it only when the
			// model has a filter.
			mUseAppFilter.setVisible(false);
			mQuickSearchLabel.setLabelFor(mQuickSearchTextField);
		}
		return mSearchPanel;
	}


	/** 
	 * Returns the panel for selecting an application.
	 * 
	 * @return the panel.
	 */
	private JPanel getAppListPanel()
	{
		if(mApplicationSelectionPanel == null)
		{
			// Bereich Template-Auswahl
			mApplicationSelectionPanel = new JPanel();
			mApplicationSelectionPanel.setBorder(null);
			mApplicationSelectionPanel.setLayout(new BorderLayout());

			// Strukturbaum
			mFolderTreePanel = new JPanel();
			mFolderTreePanel.setLayout(new BorderLayout());
			JScrollPane scroll = new JScrollPane();
			scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setViewportView(getFolderTreeComponent());
			scroll.setMinimumSize(new Dimension(20, 150));
			mFolderTreePanel.add(scroll, BorderLayout.CENTER);
			mApplicationSelectionPanel.add(mFolderTreePanel, BorderLayout.WEST);

			// Anwendungen-Liste
			mAppTablePanel = new JPanel();
			mAppTablePanel.setBorder(null);
			mAppTablePanel.setLayout(new BorderLayout());
			mAppTableScrollPane = new JScrollPane();
			mAppTableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			mAppTableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			mAppTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			mAppTableScrollPane.setViewportView(getAppTableComponent());
			mAppTableScrollPane.setMinimumSize(new Dimension(20, 150));
			mAppTableScrollPane.getViewport().setBackground(SystemColor.text);
			mAppTableScrollPane.setFocusable(false);
			mAppTableScrollPane.setRequestFocusEnabled(false);
			mAppTablePanel.add(mAppTableScrollPane, BorderLayout.CENTER);
			mApplicationSelectionPanel.add(mAppTablePanel, BorderLayout.CENTER);

			// Creating this split pane moves both panels into it. The selection panel then holds
			// only the split pane, in its centre.
			mTreeSplitPane= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mFolderTreePanel, mAppTablePanel);
			mTreeSplitPane.setBorder(null);
			// These divider positions are only starting values; loadOptions replaces them with
			// stored ones.
			mTreeSplitPane.setDividerLocation(230);
			mApplicationSelectionPanel.add(mTreeSplitPane);
		}
		return mApplicationSelectionPanel;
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
	 * Sets the <code>finish</code> and <code>continue</code> enabled flags.
	 * 
	 * @param canFinish <code>true</code> finish flag set, <code>false</code> flag reset.
	 * @param canContinue <code>true</code> continue flag set, <code>false</code> flag reset.
	 */
	public void setFinishEnabled(boolean canFinish, boolean canContinue)
	{
		mFinishEnabled = canFinish;
		mContinueEnabled = canContinue;
	}


	/**
	 * Prueft, ob gueltige Ergebnis-Daten vorhanden sind.
	 * 
	 * @return <code>true</code> Ergebnis-Daten sind gueltig, <code>false</code> Ergebnis-Daten sind nicht gueltig.
	 */
	@Override
	public boolean isResultValid()
	{
		// The result counts as valid exactly when the model can supply a non-null result.
		if(getResult() != null)
		{
			return true;
		}
		return false;
	}


	/**
	 * Fordert die Erzeugung eines Ergebnis-Objektes an.
	 * 
	 * @return Ergebnis-Objekt.
	 */
	@Override
	public IWizardPanelResult getResult()
	{
		return mModel.getResult();
	}

	
	/**
	 * Reregisters all listeners.
	 */
	private void reregisterListeners()
	{
		// Removing first keeps the selection and document listeners from being added twice if this
		// runs again.
		unregisterListeners();
		registerListeners();
	}


	private void registerListeners()
	{
		mFolderTree.getSelectionModel().addTreeSelectionListener(mController.getTreeSelectionListener());
		mAppTable.getSelectionModel().addListSelectionListener(mController.getListSelectionListener());
		mQuickSearchTextField.getDocument().addDocumentListener(mController.getQuickSearchListener());
		mAppTable.addMouseListener(this);
		mAppTable.getTableHeader().addMouseListener(this);
	}


	private void unregisterListeners()
	{
		// The controller may return null for any of these listeners, so each removal is guarded.
		TreeSelectionListener treeListener= mController.getTreeSelectionListener();
		if(treeListener != null)
		{
			mFolderTree.getSelectionModel().removeTreeSelectionListener(treeListener);
		}
		ListSelectionListener listListener= mController.getListSelectionListener();
		if(listListener != null)
		{
			mAppTable.getSelectionModel().removeListSelectionListener(listListener);
		}
		DocumentListener quickSearchListener= mController.getQuickSearchListener();
		if(quickSearchListener != null)
		{
			mQuickSearchTextField.getDocument().removeDocumentListener(quickSearchListener);
		}
	}


	/** 
	 * Returns the tree for the folder selection.
	 * 
	 * @return the tree
	 */
	private JComponent getFolderTreeComponent()
	{
		mFolderTree = createFolderTree();

		expandTree(mFolderTree, 1);

		return mFolderTree;
	}


	/**
	 * Create the folder tree.
	 */
	protected JTree createFolderTree()
	{
		JTree tree = new JTree();
		TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
		selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(selectionModel);
		// The tree takes this panel's focus traversal keys, so Tab moves focus on instead of being
		// handled by the tree.
		tree.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		tree.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		tree.addMouseListener(new MouseAdapter()
		{			
			// The popup trigger is checked on both press and release, because platforms differ in
			// which of the two events carries it.
			public void mouseReleased(MouseEvent e)
			{
				checkShowPopup(e);
			}


			public void mousePressed(MouseEvent e)
			{
				checkShowPopup(e);
			}
			

			private void checkShowPopup(MouseEvent e)
			{
				if(e.isPopupTrigger())
					getTreePopupMenu().show(e.getComponent(), e.getX(), e.getY());				
			}
		});
		tree.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				// The context-menu key opens the popup at the tree's top-left corner, since there
				// is no mouse position.
				if(e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU)
					getTreePopupMenu().show(e.getComponent(), 0, 0);
			}
		});
		// A row height of 0 lets the renderer determine each row's height.
		tree.setRowHeight(0);
		TreeModel treeModel = mModel.getFolderTreeModel();
		tree.setModel(treeModel);
		tree.setBorder(null);
		tree.setCellRenderer(new TemplateTreeCellRenderer());
		
		SearchTreeFolderBase root = (SearchTreeFolderBase) treeModel.getRoot();
		// The root node is shown only when it has a parent, meaning the tree starts below the top
		// of the hierarchy.
		tree.setRootVisible(root._getParent() != null);
		
		return tree;
	}


	/** 
	 * Returns the table for the application selection.
	 * 
	 * @return the table.
	 */
	protected JTable getAppTableComponent()
	{
		if(mAppTable == null)
		{
			//Erzeuge die einzelnen Datenmodelle
			mAppTable = new SwingUITable();
			mAppTable.setBorder(null);
			mAppTable.setShowGrid(false);
			mAppTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			mAppTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
			SwingUtil.replaceShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), null, mAppTable);
			SwingUtil.replaceShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), null, mAppTable);

			ListSelectionModel selectionModel = new DefaultListSelectionModel();
			selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mAppTable.setSelectionModel(selectionModel);
			mAppTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			TableModel model = mModel.getTableModel();
			mAppTable.setModel(model);
			if(mShowFavourites)
				mAppTable.setComponentPopupMenu(createListPopupMenu());
			mAppTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
			{
				private final Icon mFavIcon;
				private final Icon mNonFavIcon;
				{
					mFavIcon= mLocalizator.getIcon("FAVOURITE_TEMPLATE_ICON");
					mNonFavIcon= mLocalizator.getIcon("NONFAVOURITE_TEMPLATE_ICON");
				}
				
				@Override
				protected void setValue(Object value)
				{
					// The title is shown when present, otherwise the simple name, with an icon for
					// the favourite state. Other values are rendered normally and without an icon.
					if(value instanceof IDocumentTemplate)
					{
						IDocumentTemplate template= (IDocumentTemplate)value;
						String title= template.getTitle();
						if(title == null || title.length() == 0)
							title= template.getSimpleName();
						setText(title);
						setIcon(mModel.isFavourite(template) ? mFavIcon : mNonFavIcon);
					}
					else
					{
						super.setValue(value);
						setIcon(null);
					}
				}
			});
			
			TableColumnModel columnModel= new DefaultTableColumnModel();
			
			// Die einzelnen Spalten-Definitionen (Model) hinzufuegen
			for(int i= 0; i < model.getColumnCount(); i++)
			{
				TableColumn col= new TableColumn();
				// The header value is a JLabel so setOrderIcon can put the sort arrow on it; the
				// header renderer copies its text and icon.
				col.setHeaderValue(new JLabel(model.getColumnName(i)));
				col.setHeaderRenderer(getAppTableHeaderCellRenderer());
				col.setModelIndex(i);

				columnModel.addColumn(col);
			}

			mAppTable.setColumnModel(columnModel);

			// Wenn Focus bekommen, dann wird der erste Wert ausgewählt, sofern noch keiner der Werte der Liste ausgewählt ist
			mAppTable.addFocusListener(new FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					// Wenn keiner der Zeilen ausgewählt ist, dann wird die erste ausgewählt
					if((mAppTable.getSelectedRow() == -1) && (mAppTable.getRowCount() > 0))
					{
						mAppTable.getSelectionModel().setSelectionInterval(0, 0);
					}
				}
			});
		}

		return mAppTable;
	}

	
	/**
	 * Fordert die Zell-Renderer der Tabellenspalten-Kopf an.
	 * @return the cell renderer.
	 */
	public DefaultTableCellRenderer getAppTableHeaderCellRenderer()
	{
		if (mTableHeaderCellRenderer == null)
		{
			mTableHeaderCellRenderer = new DefaultTableCellRenderer()
			{
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column)
				{
					if (table != null)
					{
						JTableHeader header = table.getTableHeader();
						if (header != null)
						{
							setForeground(header.getForeground());
							setBackground(header.getBackground());
							setFont(header.getFont());
						}
					}

					// The header renderer is shared by all columns, so text and icon are reset
					// whenever the value is not a JLabel.
					if((value != null) && (value instanceof JLabel))
					{
						setText(((JLabel)value).getText());
						setIcon(((JLabel)value).getIcon());
					}
					else
					{
						setText("");
						setIcon(null);
					}
					setBorder((UIManager.getBorder("TableHeader.cellBorder")));
					return this;
				}
			};
		}

		return mTableHeaderCellRenderer;
	}
	

	/**
	 * Sorts the table entries. 
	 */
	void sortTable()
	{
		// The view is reset to the top and row 0 is selected before sorting. Since selection is by
		// index, the first row in sorted order ends up selected.
		scrollToTop();
		mModel.getTableModel().sort(getSortColumn(mSortColumn), mSortAscending);
	}

	
	void scrollToTop()
	{
		// Ganz nach links oben scrollen und das erste Template auswaehlen
		mAppTableScrollPane.getVerticalScrollBar().setValue(0);
		mAppTableScrollPane.getHorizontalScrollBar().setValue(0);

		selectFirstDocument();
	}

	
	/**
	 * Selektiert das erste Element in der Template-Tabelle
	 */
	private void selectFirstDocument()
	{
		// selektiere die erste Zeile
		int rowCount= mAppTable.getRowCount();
		if(rowCount > 0)
		{
			selectRow(0);
		}
	}


	private void selectRow(int row)
	{
		mAppTable.getSelectionModel().setSelectionInterval(row, row);
		Rectangle cellRect= mAppTable.getCellRect(row, 0, true);
		mAppTable.scrollRectToVisible(cellRect);
	}

	
	/**
	 * Set the order icon for setting the sort order of the specified column.
	 * 
	 * @param sortColumn View column position for the order icon.
	 * @param isAscending <code>true</code> order up, <code>false</code> order down.
	 */
	private void setOrderIcon(int sortColumn, boolean isAscending)
	{
		TableColumnModel columnModel=mAppTable.getColumnModel();
		TableColumn column=null;
		Object headerValue=null;
		// Loesche zuerst die vorherige ordericons 
		for(int index=0; index < columnModel.getColumnCount(); index++)
		{
			column=columnModel.getColumn(index);
			headerValue=column.getHeaderValue();
			if(headerValue instanceof JLabel)
			{
				((JLabel)headerValue).setIcon(null);
			}
		}
		//Setze das order icon
		column=columnModel.getColumn(sortColumn);
		headerValue=column.getHeaderValue();
		if(headerValue instanceof JLabel)
		{
			if (isAscending)
				((JLabel)headerValue).setIcon(mIconUp);
			 else
			 	((JLabel)headerValue).setIcon(mIconDown);			
		}
	}	
	
	
	/**
	 * Wird beim Klicken in die angegebene Komponente aufgerufen.
	 * 
	 * @param event Ereignis-Objekt.
	 */
	public void mouseClicked(MouseEvent event)
	{
		if (mAppTable == event.getSource())
		{

			if (event.getClickCount() == 2)
			{
				// A double click on a row is forwarded to the wizard as a "performNextOrFinish"
				// property event.
				propertyChanged(new PropertyChangeEvent(this, "performNextOrFinish", null, null));
			}
		}
		else if(mAppTable.getTableHeader() == event.getSource())
		{
			TableModel model=mAppTable.getModel();		
			if(model instanceof TemplateSearchTreeApplicationSelectionPanelModel.TemplateTableModel)
			{			
				TemplateSearchTreeApplicationSelectionPanelModel.TemplateTableModel templateModel = (TemplateSearchTreeApplicationSelectionPanelModel.TemplateTableModel)model;
				// Die selektierten bilden werden gespeichert, um nach dem Sortieren 
				// wieder reselektiert zu werden.
				SelectionResult selection= mModel.getSelectionResult();
				// The view column places the arrow icon and the model column picks the sort key.
				// They differ once the user has dragged columns into another order.
				int viewColumn =mAppTable.getColumnModel().getColumnIndexAtX(event.getX());
				int column =mAppTable.convertColumnIndexToModel(viewColumn);
				// Only the primary button sorts. A click outside any column gives -1 and is
				// ignored.
				if ((1 == event.getButton()) && (column != -1))
				{					
					// Wenn die gewählte Spalte nicht mit der bisher gewählten übereinstimmt, dann aufsteigend sortieren
					if (mSortColumn!=column)
					{
						mSortAscending = true;						
					}
					else
					{	 
						// Gewählte Spalte stimmt mit der bisher gewählten überein, dann die Sortierungsreihenfolge wechseln
						mSortAscending = !mSortAscending;
					}
					mSortColumn=column;
					// Wählt das Sortings Icon aus
					setOrderIcon(viewColumn, mSortAscending);
					// Eigentliches Sortieren
					templateModel.sort(getSortColumn(mSortColumn),mSortAscending);
					// Zum Reselektieren muss der Index des selektierten Elementes zuerst bestimmt werden.
					if(selection == null)
					{
						mAppTable.clearSelection();
					}
					else
					{
						int row= templateModel.findTemplate(selection.getTemplate()); // Find the row
						if(row >= 0)
						{
							selectRow(row); // select the row
						}
					}
				}				
			}
		}			
	}


	/**
	 * Out-of-range columns map to sort key 0, so stored or clicked indices cannot index past the
	 * map.
	 */
	private int getSortColumn(int column)
	{
		if(column < 0 || column >= SORT_COLUMN_MAP.length)
			return 0;
		return SORT_COLUMN_MAP[column];
	}


	/**
	 * Wird beim Darueberfahren in die angegebene Komponente aufgerufen.
	 * 
	 * @param e Ereignis-Objekt.
	 */
	public void mouseEntered(MouseEvent e)
	{
		// Nicht verwendet -> keine Implementation.
	}


	/**
	 * Wird beim Darueberfahren aus der angegebene Komponente heraus aufgerufen.
	 * 
	 * @param e Ereignis-Objekt.
	 */
	public void mouseExited(MouseEvent e)
	{
		// Nicht verwendet -> keine Implementation.
	}


	/**
	 * Wird beim Druecken innerhalb angegebener Komponente aufgerufen.
	 * 
	 * @param e Ereignis-Objekt.
	 */
	public void mousePressed(MouseEvent e)
	{
		// Nicht verwendet -> keine Implementation.
	}


	/**
	 * Wird beim Loslassen innerhalb angegebener Komponente aufgerufen.
	 * 
	 * @param e Ereignis-Objekt.
	 */
	public void mouseReleased(MouseEvent e)
	{
		// Nicht verwendet -> keine Implementation.
	}


	/**
	 * Stores the panel options into the specified options object.
	 * 
	 * @param options Options in which the panel options are stored. 
	 */
	public void setOptions(DataMappingUIOptions options)
	{
		// The outer splitter width is saved only while the description side shows metadata or
		// preview. The metadata splitter is saved only while metadata is shown.
		if(isMetadataVisible() || isPreviewVisible())
			options.setSplitterWidth(mSplitPane.getDividerLocation());
		
		options.setTreeWidth(mTreeSplitPane.getDividerLocation());
		if(isMetadataVisible())
			options.setMetadataSplitterPosition(mDescriptionSplitPane.getDividerLocation());
		options.setInitialSelection(mSelectionPath);
		options.setShowNodeNames(mShowNodeNames);
		setTableOptions(options);
	}


	/**
	 * Loads the panel options from the specified options object.
	 * 
	 * @param options Options from which the panel options are loaded. 
	 */
	public void loadOptions(DataMappingUIOptions options)
	{
		mSplitPane.setDividerLocation(options.getSplitterWidth());
		mTreeSplitPane.setDividerLocation(options.getTreeWidth());
		mDescriptionSplitPane.setDividerLocation(options.getMetadataSplitterPosition());
		mSelectionPath= options.getInitialSelection();
		getAppDscPanel().setMetadataVisible(options.isShowMetadata());
		getAppDscPanel().setPreviewVisible(options.isShowPreview());
		// With neither metadata nor preview shown, the split pane is replaced by the list panel
		// alone, so no empty description area stays on screen.
		if(!options.isShowMetadata() && !options.isShowPreview())
		{
			mMainPanel.remove(mSplitPane);
			mMainPanel.add(getAppListPanel(), BorderLayout.CENTER);
		}
		if(mShowNodeNames != options.isShowNodeNames())
		{
			mShowNodeNames= options.isShowNodeNames();
			mFolderTree.repaint();
		}
		// The table is sorted before the tree selection is restored.
		loadTableOptions(options);
		findInitialSelection();
	}


	public void setTableOptions(DataMappingUIOptions options)
	{
		// This relies on the table having two columns, at view indices 0 and 1.
		options.setTemplateColumnWidth(mAppTable.getColumnModel().getColumn(0).getWidth());
		options.setDescriptionColumnWidth(mAppTable.getColumnModel().getColumn(1).getWidth());
		options.setListSortColumn(mSortColumn);
		options.setListSortDir(mSortAscending);
	}


	public void loadTableOptions(DataMappingUIOptions options)
	{
		mAppTable.getColumnModel().getColumn(0).setPreferredWidth(options.getTemplateColumnWidth());
		mAppTable.getColumnModel().getColumn(1).setPreferredWidth(options.getDescriptionColumnWidth());
		mSortColumn= options.getListSortColumn();
		// A stored column outside SORT_COLUMN_MAP falls back to the first column.
		if(mSortColumn < 0 || mSortColumn >= SORT_COLUMN_MAP.length)
			mSortColumn= 0;
		mSortAscending= options.isListSortDir();
		sortTable();
	}
	

	/**
	 * Set the tree selection according to the selected path.
	 */
	private void findInitialSelection()
	{
		TreeModel treeModel = mFolderTree.getModel();
		if(!(treeModel instanceof TemplateSearchTreeApplicationSelectionPanelModel.TemplateFolderTreeModel))
		{
			return;
		}
		TemplateSearchTreeApplicationSelectionPanelModel.TemplateFolderTreeModel model = (TemplateSearchTreeApplicationSelectionPanelModel.TemplateFolderTreeModel) treeModel;

		TreePath initialSelection=null;
		if(mSelectionPath!=null)
		{
			// The regex "\\\\" matches a single backslash, so "A\B" splits into ["A", "B"]. This
			// is the separator that setSelectedApplicationPath writes.
			String[] path = mSelectionPath.split("\\\\");
			if (path.length > 0)
			{
				Object[] sel = model.findPath(path);
				// A result of one element or less holds no node below the root, so it is not used
				// as a selection.
				if (sel.length>1)
				{
					initialSelection=new TreePath(sel);
				}
			}
		}

		if (initialSelection == null)
		{			
			// With no usable stored path, the first child of the root is selected. The isLeaf
			// check ensures that child exists.
			if (!model.isLeaf(model.getRoot()))
			{
				Object root = model.getRoot();
				Object c = model.getChild(root, 0);
				initialSelection = new TreePath(new Object[] { root, c });// Select first child
			}
		}
		if (initialSelection != null)
		{
			mFolderTree.setSelectionPath(initialSelection);
			//Wenn anhand des gespeicherten Pfades noch immer nicht das richtige Folder selektiert werden konnte,
			//wird das erste Folder des Modells selektiert.
			if (mFolderTree.getSelectionPath() == null)
			{				
				// Root node has been selected so use the first child. if there is one
				if(model.getChildCount(model.getRoot())>0)
				{
					initialSelection = new TreePath(new Object[] { model.getRoot(), model.getChild(model.getRoot(),0) });
		      mFolderTree.setSelectionPath(initialSelection);
				}
			}
		}
	}

	/**
	 * Wird beim Aendern von Werten der Komponente aufgerufen.
	 * @param evt Ereignis-Objekt.
	 */
	public void propertyChanged(PropertyChangeEvent evt)
	{
		if (mWizard != null)
		{
			mWizard.propertyChanged(evt);
		}
	}


	/** 
	 * Expands the tree form the root to the selected depth level.
	 * 
	 * @param tree
	 * 		Tree to expand
	 * @param depth 
	 * 		Number of levels to expand.
	 */
	private void expandTree(JTree tree,  int depth)
	{
		// Rows are visited from the bottom up because expanding a row inserts its children below
		// it. Counting downward, the indices of rows not yet visited stay valid. Each outer pass
		// opens one more level: with depth 1, every row visible at the start of the pass is
		// expanded once.
		for (int j = 0; j < depth; j++)
		{		
			for (int i = tree.getRowCount()-1; i>=0; i--)
			{
				tree.expandRow(i);
			}
		}
	}
	

	/**
	 * Die Listener des Models wieder entfernen
	 * 
	 * @throws Throwable
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		unregisterListeners();
	}


	/**
	 * Darstellung der Strukturknoten im Tree steuern.
	 */
    public class TemplateTreeCellRenderer extends DefaultTreeCellRenderer
	{
		private final Icon mOpenFolderIcon;
		private final Icon mClosedFolderIcon;
		private final Icon mTemplateIcon;
		private final Icon mDataBindingIcon;
		private final Icon mOpenRootIcon;
		private final Icon mClosedRootIcon;
		private final Icon mOpenFavIcon;
		private final Icon mClosedFavIcon;
		
		public TemplateTreeCellRenderer()
		{
			mOpenFolderIcon= getLocalizator().getIcon("OPENED_FOLDER_ICON");
			mClosedFolderIcon= getLocalizator().getIcon("CLOSED_FOLDER_ICON");
			mTemplateIcon= getLocalizator().getIcon("TEMPLATE_ICON");
			mDataBindingIcon= getLocalizator().getIcon("DATABINDING_ICON");
			mOpenRootIcon= getLocalizator().getIcon("OPENED_ROOT_FOLDER_ICON");
			mClosedRootIcon= getLocalizator().getIcon("CLOSED_ROOT_FOLDER_ICON");
			mOpenFavIcon= getLocalizator().getIcon("OPENED_FAVOURITE_FOLDER_ICON");
			mClosedFavIcon= getLocalizator().getIcon("CLOSED_FAVOURITE_FOLDER_ICON");
		}

		
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				 boolean leaf, int row, boolean focus)
		{
			Object text = value;
			if(value instanceof SearchTreeFolderBase)
			{
				StringBuilder nodeText = new StringBuilder();
				String description= ((SearchTreeFolderBase)value).getDescription();
				boolean hasDescription= description != null && description.length() > 0;
				// The node name is shown when names are switched on or when there is no
				// description. For example, name "Inv" with description "Invoices" shows "Inv -
				// Invoices", or just "Invoices" when names are hidden. If both are empty, the
				// anonymous-folder text is shown.
				if(mShowNodeNames || !hasDescription)
					nodeText.append(((SearchTreeFolderBase)value).getName());
				if(hasDescription)
				{
					if(nodeText.length() > 0)
						nodeText.append(" - ");
					nodeText.append(description);
				}
				if(nodeText.length() == 0)
					nodeText.append(mLocalizator.getString("ANONYMOUS_FOLDER_INDICATOR"));
				text = nodeText.toString();
			}
			// The superclass is called first because it sets the default icon; the branches below
			// then override it.
			super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, focus);

			// IProjectInformation is checked before the folder types, so a project node always
			// gets the root icons.
			if(value instanceof IProjectInformation)
			{
				// Darstellung des Wurzelknoten = Applikation
				if (expanded)
				{
					setIcon(mOpenRootIcon);
				}
				else
				{
					setIcon(mClosedRootIcon);
				}
			}
			else if(value instanceof IDocumentTemplate)
			{
				IDocumentTemplate template = (IDocumentTemplate)value;
				ResourceType type = template.getResourceType();
				switch (type)
				{
					case DOCUMENT_DATA_BINDING:
						setCustomIcon(null, mDataBindingIcon);
						break;
					case TEMPLATE:
						setCustomIcon(null, mTemplateIcon);
						break;
					// Other resource types fall back to the standard leaf icon.
					default:
						setIcon(leafIcon);
						break;
				}
			}
			else if(value instanceof FavouriteTemplateSearchTreeFolder)
			{
				Icon defaultIcon;
				// The closed icon is used only when the node is neither expanded nor selected; a
				// selected collapsed folder shows as open.
				if (!expanded && !sel)
				{
					defaultIcon = mClosedFavIcon;
				}
				else
				{
					defaultIcon = mOpenFavIcon;
				}
	
				setCustomIcon(null, defaultIcon);
			}
			else if(value instanceof SearchTreeFolderBase)
			{
				Icon defaultIcon;
				if (!expanded && !sel)
				{
					defaultIcon = mClosedFolderIcon;
				}
				else
				{
					defaultIcon = mOpenFolderIcon;
				}
	
				setCustomIcon(null, defaultIcon);
			}
			else
			{
				if(leaf) {
					setIcon(leafIcon);
				} else if(expanded) {
					setIcon(openIcon);
				} else {
					setIcon(closedIcon);
				}
			}
			return this;
		}


		private void setCustomIcon(String iconPath, Icon defaultIcon)
		{
			Icon icon= getIconByMTextPath(iconPath, SIZE_ICON);
			if(icon != null)
			{
				setIcon(icon);
			}
			else
			{
				setIcon(defaultIcon);
			}
		}


		/**
		 * Fordert ein Icon fuer einen angegebenen Pfad an.
		 * 
		 * @param iconPath Pfad des anzuzeigenen Icons.
		 * @param size Breite, Höhe des zu resolvierenden Bildes.
		 * @return Bild.
		 */
		private Icon getIconByMTextPath(String iconPath, Point size)
		{
			Icon icon = null;
			if (iconPath != null)
			{
				// The project is the third backslash-separated part. For "\x\P\img.png" the split
				// is ["", "x", "P", "img.png"], so the project is "P" and the image path is
				// "img.png". The +1 skips the separator after the project name.
				final String[] pathParts= iconPath.split("\\\\");
				if(pathParts.length > 2)
				{
					final String iconProject= pathParts[2];
					int endProjectIndex= pathParts[0].length() + pathParts[1].length() + iconProject.length() + 2;
					icon= resolveIcon(iconProject, iconPath.substring(Math.min(endProjectIndex + 1, iconPath.length())), size);
				}
				if(icon == null)
				{
					Debug.message("Icon \"" + iconPath + "\" not found.", 5);
				}
			}
			return icon;
		}


		private RenderedImage resolveImage(String folder, String path)
		{
			try
			{
				DocumentName resource = new DocumentName(path);
				FolderName base = FolderName.fromProjectName(folder);
				ResolvedImageData data = mImageResolver.resolveImage(base, resource);
				return data == null ? null : data.getRenderedImage();
			}
			catch (InvalidFolderNameException e)
			{
				return null;
			}
		}


		/**
		 * Fordert ein Icon eines angegebenen Pfads innerhalb eines angegebenen Projektbereichs an.
		 * 
		 * @param project Projekt, von dem das Icon gelesen werden soll.
		 * @param icon Pfad des Icons, das gelesen werden soll.
		 * @return Icon.
		 */
		private Icon resolveIcon(String project, String icon, Point size)
		{
			if (icon == null)
			{
				return null;
			}

			// Forward slashes are normalised to backslashes, and one leading backslash is dropped.
			// A path that is then empty resolves to no icon.
			icon = icon.replace('/', '\\');
			if (icon.length() > 0 && icon.charAt(0) == '\\')
			{
				icon = icon.substring(1);
			}
			if (icon.length() == 0)
			{
				return null;
			}

			RenderedImage image = null;

			image = resolveImage(project, icon);

			if (image != null)
			{
				// The data is copied into a WritableRaster so that a BufferedImage can be built
				// from any RenderedImage, whatever its concrete class.
				WritableRaster raster = image.copyData(null);
				ColorModel colorModel = image.getColorModel();
				BufferedImage img = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);

				// Images are only scaled down, never up.
				if (img.getHeight() > size.y || img.getWidth() > size.x)
				{
					img = resizeImage(img, size, KEEP_ASPECT_RATIO);
				}
				return new ImageIcon(img);
			}
			return null;
		}


		/**
		 * Bild auf die angegebenen maximale Groesse skalieren.
		 * 
		 * @param image
		 *            Zu skalierendes Bild.
		 * @param maxSize
		 *            Maximale Bildgroesse, auf die das Bild skaliert werden soll.
		 * @param keepAspectRatio
		 *            <code>True</code> Seitenverhaeltnis wird erhalten
		 *            <code>False</code> Seitenverhaeltnis wird nicht erhalten
		 * @return Skaliertes Bild.
		 */
		private BufferedImage resizeImage(BufferedImage image, Point maxSize, boolean keepAspectRatio)
		{
			int x = maxSize.x;
			int y = maxSize.y;

			if (keepAspectRatio)
			{
				double oldX = image.getWidth();
				double oldY = image.getHeight();
				// Both axes are scaled by the smaller factor. For 128x64 into 16x16: mX = 0.125
				// and mY = 0.25, so y becomes round(64 * 0.125) = 8, giving 16x8. Equal factors
				// keep the full target size.
				double mX = x / oldX;
				double mY = y / oldY;
				if (mX > mY)
					x = (int) Math.round(oldX * mY);
				else if (mX < mY)
					y = (int) Math.round(oldY * mX);
			}
			// Opaque sources are drawn into RGB and all others into ARGB, so transparency survives
			// the scaling.
			int type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
			BufferedImage img = new BufferedImage(x, y, type);

			Graphics2D graphics = img.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, x, y, null);
			graphics.dispose();

			return img;
		}
	}

		
	/**
	 * Trägt die Information einer Applikation in deren Beschreibung ein.
	 * @param base Ordner, in dem Icons und Bilder ohne Projektangabe aufgelöst werden.
	 * @param iconPath Pfad des anzuzeigenden Icons.
	 * @param label Beschreibungstext
	 * @param imagePath Pfad des anzuzeigendene Bildes
	 * @param metadata Anzuzeigende Metadaten.
	 */
	public void setAppDescription(FolderName base, String iconPath, String label, String imagePath, MultiProperties metadata)
	{
		setError(null);
		getAppDscPanel().set(base, iconPath, label, imagePath, metadata);
	}
	

	/**
	 * Returns <code>true</code> if the metadata panel is visible, <code>false</code> if it is not visible.
	 * 
	 * @return Visibility of the metadata panel.
	 */
	public boolean isMetadataVisible()
	{
		return getAppDscPanel().isMetadataVisible();
	}
	

	/**
	 * Returns <code>true</code> if the preview panel is visible, <code>false</code> if it is not visible.
	 * 
	 * @return Visibility of the preview panel.
	 */
	public boolean isPreviewVisible()
	{
		return getAppDscPanel().isPreviewVisible();
	}
	

	/**
	 * Displays an error/message in the description panel area.
	 * @param message Message to display.
	 */
	public void setError(String message)
	{
		getAppDscPanel().setError(message);
	}
	
	
	void setSelectedFolder(SearchTreeFolderBase folder)
	{
		// The current sort settings are passed along so a newly chosen folder is listed in the
		// same order.
		mModel.getTableModel().setFolderBase(folder, mSortColumn, mSortAscending);
	}
	
	
	/**
	 * Merkt sich den Pfad der angegebenen Baum-Auswahl.
	 * @param selection Ausgewählter Pfad im Baum.
	 */
	public void setSelectedApplicationPath(TreePath selection)
	{
		if (selection == null)
			return;

		// The root (index 0) is left out, and every later node is prefixed with a backslash using
		// its toString. A path root→A→B is stored as "\A\B".
		Object[] path = selection.getPath();
		StringBuffer selectionPath = new StringBuffer();
		for (int i = 1; i < path.length; i++)
		{
			if (i > 0)
				selectionPath.append("\\");
			selectionPath.append(path[i]);
		}
		
		// A path holding only the root yields an empty string, and the previously stored path is
		// then kept.
		if(selectionPath.length() > 0)
			mSelectionPath= selectionPath.toString();
	}


	void storeSelection()
	{
		setSelectedApplicationPath(mFolderTree.getSelectionPath());
	}

	
	/**
	 * Restores the tree selection.
	 */
	void restoreSelection()
	{
		findInitialSelection();
	}

	
	/**
	 * Panel to display a description of the on template.
	 * Contains the description text and optionally an preview image and/or document properties.
	 */
    private class DescriptionPanel extends JPanel
	{
		private JLabel mAppDscText;		
		private JLabel mAppDscImage;
		private FolderName mBase;
		private String mImagePath;
		private SwingMetadataPanel mAppMetadataPanel;
		
		
		public DescriptionPanel()
		{
			setLayout(new BorderLayout());
			add(getTextComponent(), BorderLayout.NORTH);
			mDescriptionSplitPane= new JSplitPane(JSplitPane.VERTICAL_SPLIT, getMetadataComponent(), getPreviewComponent());
			mDescriptionSplitPane.setBorder(null);
			// Extra height is split evenly between metadata and preview.
			mDescriptionSplitPane.setResizeWeight(0.5);
			add(mDescriptionSplitPane, BorderLayout.CENTER);
		}


		private JLabel getTextComponent()
		{
			if(mAppDscText == null)
			{
				mAppDscText = new JLabel();
				mAppDscText.setHorizontalAlignment(SwingConstants.LEFT);
				mAppDscText.setVerticalAlignment(SwingConstants.TOP);			
			}
			return mAppDscText;
		}
		
		
		private SwingMetadataPanel getMetadataComponent()
		{
			if(mAppMetadataPanel == null)
			{
				SwingLocalizator localizator= SwingLocalizator.getLocalizator(DialogResources.class.getName());
				mAppMetadataPanel= new SwingMetadataPanel(localizator);
				mAppMetadataPanel.setBorder(null);
				mAppMetadataPanel.setMinimumSize(new Dimension(20, 10));
			}
			return mAppMetadataPanel;
		}


		private JLabel getPreviewComponent()
		{
			if(mAppDscImage == null)
			{
				mAppDscImage= new JLabel();
				mAppDscImage.setBorder(null);
				mAppDscImage.setText(""); 
				Font font= getFont();
				// Erhoehe die Fontgroesse um 3 Punkte
				font = font.deriveFont(font.getSize2D() + 3);
				mAppDscImage.setFont(font);
				mAppDscImage.setForeground(Color.RED);
				mAppDscImage.setHorizontalAlignment(SwingConstants.LEFT);
				mAppDscImage.setVerticalAlignment(SwingConstants.TOP);
				mAppDscImage.setMinimumSize(new Dimension(20, 10));
				mAppDscImage.addComponentListener(new ComponentAdapter()
				{
					// Each resize of the preview label resolves and rescales the image to fit the
					// new size.
					public void componentResized(ComponentEvent e)
					{
						updateImage();
					}
				});
			}
			return mAppDscImage;
		}


		private void updateImage()
		{
			JLabel image= getPreviewComponent();
			if (mImagePath!=null && mImagePath.length() > 0)
			{
				Dimension size = image.getSize();
				// The preview is kept 4 pixels smaller than the label on each axis. checkIconSize
				// then raises each side to at least 32, so a 20x100 label asks for 32x96.
				Point imageSize= new Point(size.width - 4, size.height - 4);
				image.setIcon(getIconByMTextPath(mBase, mImagePath, checkIconSize(imageSize)));
			}
			else
			{
				image.setIcon(null);
			}
		}
		
		
		public void updateMetadata(MultiProperties metadata)
		{
			SwingMetadataPanel metadataPanel= getMetadataComponent();
			if(metadataPanel != null)
			{
				metadataPanel.setDocumentProperties(metadata);
			}
		}


		public void setError(String message)
		{
			// A null message clears the text and restores top-left alignment for the image. A
			// message is centred and shown in the red font set on this label.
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


		void set(FolderName base, String iconPath, String label, String imagePath, MultiProperties metadata)
		{
			JLabel textComponent= getTextComponent();
			
			// The label is wrapped in HTML so that JLabel renders markup and wraps long text. A
			// null or empty label is left as it is.
			if(label != null && label.length() != 0)
				label= "<html><body>" + label + "</body></html>";
			textComponent.setText(label);
			
			Icon icon= iconPath == null ? null : getIconByMTextPath(base, iconPath, SIZE_ICON_LARGE);
			textComponent.setIcon(icon);
			
			// The separator line under the header is drawn only when there is text or an icon to
			// separate.
			if((label == null || label.length() == 0) && icon == null)
			{
				textComponent.setBorder(null);
			}
			else
				textComponent.setBorder(new CompoundBorder(new EmptyBorder(0,3,0,0), new MatteBorder(0,0,1,0, SystemColor.controlDkShadow)));
			
			updateMetadata(metadata);
			// Base and path are stored before updateImage so that later resize events can resolve
			// the image again at the new size.
			mBase= base;
			mImagePath= imagePath;
			updateImage();
			getPreviewComponent().setBorder(null);
		}
		
		
		public void setMetadataVisible(boolean value)
		{
			getMetadataComponent().setVisible(value);
		}
		
		
		public boolean isMetadataVisible()
		{
			return getMetadataComponent().isVisible();
		}
		
		
		public void setPreviewVisible(boolean value)
		{
			getPreviewComponent().setVisible(value);
		}
		
		
		public boolean isPreviewVisible()
		{
			return getPreviewComponent().isVisible();
		}
	}
    
    
    private Point checkIconSize(Point size)
	{
		// This changes the passed Point in place as well as returning it.
		size.x= Math.max(size.x, 32);
		size.y= Math.max(size.y, 32);
		return size;
	}


	/**
	 * Fordert ein Icon fuer einen angegebenen Pfad an.
	 * 
	 * @param base Ordner, in dem ein Pfad ohne Projektangabe aufgelöst wird.
	 * @param iconPath Pfad des anzuzeigenen Icons.
	 * @param size Breite, Höhe des zu resolvierenden Bildes.
	 * @return Bild.
	 */
	private Icon getIconByMTextPath(FolderName base, String iconPath, Point size)
	{
		Icon icon = null;
		if (iconPath != null && iconPath.length() > 0)
		{
			DocumentName name = DocumentName.fromPath(iconPath);
			// A path inside a project subfolder is resolved in that project. Otherwise it is
			// resolved in the project of base, and with no base there is no icon.
			if(name.getFolderName().isProjectSubfolder())
			{
				icon= resolveIcon(name.getFolderName().getProjectName(), iconPath, size);
			}
			else if(base != null)
			{ //Resolve the icon as folder resource
				icon= resolveIcon(base.getProjectName(), iconPath, size);
			}
			if(icon == null)
			{
				Debug.message("Icon \"" + iconPath + "\" not found.", 5);
			}
		}
		return icon;
	}


	/**
	 * Fordert ein Icon eines angegebenen Pfads innerhalb eines angegebenen Projektbereichs an.
	 * 
	 * @param project Projekt, von dem das Icon gelesen werden soll.
	 * @param icon Pfad des Icons, das gelesen werden soll.
	 * @return Icon.
	 */
	private Icon resolveIcon(String project, String icon, Point size)
	{
		if (icon == null)
		{
			return null;
		}

		RenderedImage image = null;

		image = resolveImage(project, icon);

		if (image != null)
		{
			// The copy lets a BufferedImage be built from any RenderedImage.
			WritableRaster raster = image.copyData(null);
			ColorModel colorModel = image.getColorModel();
			BufferedImage img = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);

			if (img.getHeight() > size.y || img.getWidth() > size.x)
			{
				img = resizeImage(img, size, KEEP_ASPECT_RATIO);
			}
			return new ImageIcon(img);
		}
		return null;
	}


	private RenderedImage resolveImage(String folder, String path)
	{
		try
		{
			DocumentName resource = new DocumentName(path);
			FolderName base = FolderName.fromProjectName(folder);
			ResolvedImageData data = mImageResolver.resolveImage(base, resource);
			return data == null ? null : data.getRenderedImage();
		}
		catch (InvalidFolderNameException e)
		{
			return null;
		}
	}


	/**
	 * Bild auf die angegebenen maximale Groesse skalieren.
	 * 
	 * @param image
	 *            Zu skalierendes Bild.
	 * @param maxSize
	 *            Maximale Bildgroesse, auf die das Bild skaliert werden soll. 
	 * @param keepAspectRatio
	 *            <code>True</code> Seitenverhaeltnis wird erhalten
	 *            <code>False</code> Seitenverhaeltnis wird nicht erhalten
	 * @return Skaliertes Bild.
	 */
	private BufferedImage resizeImage(BufferedImage image, Point maxSize, boolean keepAspectRatio)
	{
		int x = maxSize.x;
		int y = maxSize.y;

		if (keepAspectRatio)
		{
			double oldX = image.getWidth();
			double oldY = image.getHeight();
			// Same rule as the tree renderer: for 128x64 into 16x16 the result is 16x8.
			double mX = x / oldX;
			double mY = y / oldY;
			if (mX > mY)
				x = (int) Math.round(oldX * mY);
			else if (mX < mY)
				y = (int) Math.round(oldY * mX);
		}
		// Opaque sources get RGB; any other source keeps an alpha channel.
		int type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage img = new BufferedImage(x, y, type);

		Graphics2D graphics = img.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, x, y, null);
		graphics.dispose();

		return img;
	}


	/**
	 * Gibt das Panel zurueck, das zur Darstellung der Applikations-Beschreibung verwendet wird.
	 * 
	 * @return Panel fuer die Darstellung der Applikations-Beschreibung
	 */
	private DescriptionPanel getAppDscPanel()
	{
		if (mAppDscPanel == null)
		{
			mAppDscPanel = new DescriptionPanel();
			mAppDscPanel.setBorder(null);
			mAppDscPanel.setMinimumSize(new Dimension(20, 64));
		}
		return mAppDscPanel;
	}


	/**
	 * Fordert die Controller-Instanz an.
	 * 
	 * @return Controller-Instanz
	 */
	public TemplateSearchTreeApplicationSelectionPanelController getController()
	{
		return mController;
	}


	/**
	 * Setter-Methode.
	 * @param panelTitle der Titel des Panels
	 */
	public void setPanelTitle(String panelTitle)
	{
		if(panelTitle != null)
		{
			// An empty title hides the whole title panel; a null title changes nothing.
			if(panelTitle.length() == 0)
				mTitlePanel.setVisible(false);
			mPanelTitleLabel.setText(panelTitle);
		}
	}


	/**
	 * fragt ab ob das Suchfenster Visibel ist oder nicht
	 * @return <code>true</code> wenn das QuickSearch-Textfeld sichtbar ist.
	 */
	public boolean isQuickSearchVisible()
	{
		return mQuickSearchTextField.isVisible();
	}


	/**
	 * setzt das Visible des QuickSearch-Textfelds
	 * 
	 * @param value
	 */
	public void setQuickSearchVisible(boolean value)
	{
		mQuickSearchTextField.setVisible(value);
		mQuickSearchLabel.setVisible(value);
	}


	/**
	 * setzt das Icon das auf der rechten seite steht. Ohne URL wird das Anwendungs-Icon verwendet.
	 * @param url
	 */
	public void setPanelIcon(URL url)
	{
		// Without a URL, the application icon of the current client is used.
		if(url == null)
		{
			mPanelTitleIcon.setIcon(SwingUtil.getApplicationIcon(getMText()));		
		}
		else
			mPanelTitleIcon.setIcon(new ImageIcon(url));
	}
	
	
	public void refresh()
	{
		expandTree(mFolderTree, 1);
	}
	

	public boolean isUseApplicationFilterVisible()
	{
		return mUseAppFilter.isVisible();
	}
	
	
	/**
	 * Setzt ob die Checkbox zum aktivieren/deaktivieren des Anwendungs-Filters angezeigt wird.
	 * 
	 * @param show <code>true</code> checkbox wird angezeigt, <code>false</code> checkbox wird nicht angezeigt.
	 */
	public void setUseApplicationFilterVisible(boolean show)
	{
		// The checkbox appears only when requested and the model actually has a filter to switch.
		mUseAppFilter.setVisible(show && mModel.hasFilter());
	}
	
	
	/**
	 * Set the caption of the 'Use application filter' check box.
	 * 
	 * @param value New caption.
	 */
	public void setUseApplicationFilterCaption(String value)
	{
		if(value != null)
			SwingLocalizator.setButtonTitle(value, mUseAppFilter);
	}


	IWizard getWizard()
	{
		return mWizard;
	}
	
	
	private JPopupMenu getTreePopupMenu()
	{
		if(mTreePopupMenu == null)
		{
			mTreePopupMenu= new JPopupMenu();
			mTreePopupMenu.add(new JCheckBoxMenuItem(new ToggleNodeNamesAction()));
		}
		return mTreePopupMenu;
	}


	private JPopupMenu createListPopupMenu()
	{
		JPopupMenu result= new JPopupMenu()
		{
			// The popup refuses to open while no row is selected.
			public void setVisible(boolean value)
			{
				if(value)
				{
					int[] selectedRows= getAppTableComponent().getSelectedRows();
					if(selectedRows.length > 0)
						super.setVisible(value);
				}
				else
				{
					super.setVisible(value);
				}
			}
		};
		final JMenuItem addItem= result.add(new ChangeFavouritesAction(true));
		final JMenuItem removeItem= result.add(new ChangeFavouritesAction(false));
		result.addPopupMenuListener(new PopupMenuListener()
		{
			private Object mActionCancel;


			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				if(mShowFavourites)
				{
					// "Add" is offered if any selected template is not yet a favourite. Otherwise
					// only "Remove" is shown.
					boolean add=false;
					for(int sel : getAppTableComponent().getSelectedRows())
					{
						Object template= mModel.getTableModel().getTemplateAt(sel);
						if(template instanceof IDocumentTemplate && !mModel.isFavourite((IDocumentTemplate) template))
						{
							add= true;
							break;
						}
					}
					addItem.setVisible(add);
					removeItem.setVisible(!add);
				}
				else
				{
					addItem.setVisible(false);
					addItem.setEnabled(false);
					removeItem.setVisible(false);
					removeItem.setEnabled(false);
				}
				
				// Disable the escape key on the root pane while the popup menu is shown.
				InputMap inputMap= getRootPane().getInputMap(WHEN_IN_FOCUSED_WINDOW);
				KeyStroke escapeKey= KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
				mActionCancel= inputMap.get(escapeKey);
				inputMap.put(escapeKey, null);
			}


			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				InputMap inputMap= getRootPane().getInputMap(WHEN_IN_FOCUSED_WINDOW);
				KeyStroke escapeKey= KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
				inputMap.put(escapeKey, mActionCancel);
			}


			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
		return result;
	}
	
	
	private class ChangeFavouritesAction extends AbstractAction
	{
		private final boolean mAdd;
		
		public ChangeFavouritesAction(boolean add)
		{
			mAdd= add;
			String action= add ? "ac_AddToFavourites" : "ac_RemoveFromFavourites";
			getLocalizator().setupAction(action, this);
		}
		
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			 for(int sel : getAppTableComponent().getSelectedRows())
			 {
			 	Object template= mModel.getTableModel().getTemplateAt(sel);
			 	if(template instanceof IDocumentTemplate)
			 	{
			 		// The row index is passed along with the template, and the flag makes
			 		// removeNotify store the favourites.
			 		mModel.changeFavourite((IDocumentTemplate) template, mAdd, sel);
			 		mFavouritesChanged= true;
			 	}
			 }
		}
	}
	
	
	private class ToggleNodeNamesAction extends AbstractAction
	{
		public ToggleNodeNamesAction()
		{
			// SELECTED_KEY keeps the check box menu item in step with mShowNodeNames.
			putValue(SELECTED_KEY, mShowNodeNames);
			getLocalizator().setupAction("ac_ToggleNodeNames", this);
		}
		

		@Override
		public void actionPerformed(ActionEvent e)
		{
			mShowNodeNames= !mShowNodeNames;
			putValue(SELECTED_KEY, mShowNodeNames);
			// Setting the left child indent to its current value makes BasicTreeUI invalidate its
			// cached node sizes. Without it, rows keep the width measured for the old label text
			// after node names are toggled.
			mFolderTree.treeDidChange();
			TreeUI treeUI= mFolderTree.getUI();
			if(treeUI instanceof BasicTreeUI)
				((BasicTreeUI) treeUI).setLeftChildIndent(((BasicTreeUI) treeUI).getLeftChildIndent());
		}
	}
}
