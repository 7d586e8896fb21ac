package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Creates the data source configuration UI and creates the DataSource.
 * Multiple data source UIs are only loaded one time and their preference
 * settings are re-used.
 */
public class DataSourceSelectionComposite extends Composite
{
    /**
     * The name displayed by the hyperlink or the label in case title 
     * support is disabled (see {@link #disableTitle()}) 
     */
    private String mName;
    
    /** The form toolkit to create SWT controls */
    private FormToolkit mFormToolkit;

    /** True if {@link #mFormToolkit} was created by this composite */
    private boolean mOwnsFormToolkit;

    /** 
     * The title of the edited data sources. If clicked, data source specific
     * actions are performed (usually open the data source editor if it is
     * a data source with an underlying resource)
     */
    private Hyperlink mTitleHyperlink;
 
    /** Stores the different data sources definitions, one per entry */
    private DataSourceDefinitionStore mDataSourceDefinitions;
    
    /** The index of the currently selected data source definition */
    private int mCurrentIndex;

    /** 
     * If more than one data source definitions exists, each gets its own
     * tab 
     */
    private CTabFolder mDataSourcesConfigUIsTabFolder;
    
    /** Called if the user activates the title link*/
    private IDataSourceDefinitionAction mTitleLinkActivatedAction;
    
    private ConfigChangedListener mConfigChangedListener;

    /** May be used to replace the mTitleHyperlink */
    private Label mTitleLabel;

    /** 
     * Is called if when the contents of this composite changes and it
     * needs a re-layout
     */
    private LayoutListener mLayoutListener;

    /** Is there a title displayed */
    private boolean mAllowTitle = true;
    
    /** 
     * Lazy access to {@link #mFormToolkit} 
     */
    private FormToolkit getFormToolkit()
    {
        if (mFormToolkit == null)
        {
            mFormToolkit = new FormToolkit(Display.getDefault());
            mFormToolkit.setBorderStyle(SWT.BORDER);
            mOwnsFormToolkit = true;
        }
        return mFormToolkit;
    }

    /**
     * The FormToolkit passed here is assigned before initialize() runs, so getFormToolkit()
     * creates its own toolkit only when null was passed.
     */
    public DataSourceSelectionComposite(Composite parent, int style, 
        FormToolkit formToolkit, String dataSourceName, IProperties dataSourceProperties, 
        String dataSourcePropertiesPrefix, String[] ignoreDataSourceDefIDs)
    {
        super(parent, style);
        mName = dataSourceName;
        mDataSourceDefinitions = new DataSourceDefinitionStore(dataSourcePropertiesPrefix, dataSourceProperties, ignoreDataSourceDefIDs);
        mFormToolkit = formToolkit;
        initialize();
        refreshTitle();
        
        // Registered after initialize(). Any config change in a hosted definition, and every tab
        // switch, re-evaluates whether the title is shown as a link.
        addConfigChangedListener(new ConfigChangedListener()
        {
            public void configChanged()
            {
                refreshTitle();
            };
        });
    }
    
    /**
     * Create controls and preselect file data source 
     * (in case it defined in registry and registered as a
     * data source definitions).
     */
    private void initialize()
    {
        this.setBackgroundMode(SWT.INHERIT_FORCE);
        // Column one holds the title label or link; column two holds the config UI or the tab
        // folder.
        GridLayout gridLayout = new GridLayout(2, false);
        SWTUtils.setHorizontalMarginsGridLayout(gridLayout, 0);
        this.setLayout(gridLayout);
        GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        this.setLayoutData(layoutData);
        
        Composite parent = this;
        
        // if any of the entries is file based, preselect it
        mCurrentIndex = 0;
        int size = mDataSourceDefinitions.size();
        for (int i = 0; i < size; i++)
        {
            IDataSourceDefinition dataSourceDefinition = mDataSourceDefinitions.get(i);
            if (dataSourceDefinition instanceof FileDataSourceDefinition)
            {
                mCurrentIndex = i;
                break;
            }
        }
        
        // The selected definition depends on mCurrentIndex, so it must be read after the loop
        // above. That index is the first FileDataSourceDefinition, or 0 if there is none.
        IDataSourceDefinition currentDataSourceDefinition = getDataSourceDefinition();
        mDataSourceDefinitions.loadDefaultConfigValues(mCurrentIndex);
        
        // This must run before the refreshTitle() call in the constructor, which reads the action
        // without a null check.
        setTitleLinkActivatedAction(currentDataSourceDefinition.createTitleLinkActivatedRunable());

        FormToolkit formToolkit = getFormToolkit();
        mTitleLabel = formToolkit.createLabel(this, mName);
        GridData gridDataTitleLabel = new GridData(); 
        mTitleLabel.setLayoutData(gridDataTitleLabel);

        mTitleHyperlink = formToolkit.createHyperlink(this, mName, SWT.NORMAL);
        mTitleHyperlink.setVisible(false);
        GridData gridDataTitleHyperlink = new GridData(); 
        // A hidden control still takes a grid cell unless it is excluded. refreshTitle(boolean)
        // toggles this flag together with visibility.
        gridDataTitleHyperlink.exclude = true;
        mTitleHyperlink.setLayoutData(gridDataTitleHyperlink);

        mTitleHyperlink.addHyperlinkListener(new HyperlinkAdapter()
        {
            public void linkActivated(HyperlinkEvent e)
            {
                if (mTitleLinkActivatedAction != null)
                {
                    mTitleLinkActivatedAction.run();
                }
            }
        });

        if (mDataSourceDefinitions.size() > 1)
        {
            // The tab folder exists only for more than one definition. With exactly one, the
            // config UI is created directly in this composite, and mDataSourcesConfigUIsTabFolder
            // stays null.
            mDataSourcesConfigUIsTabFolder = new CTabFolder(this, SWT.BOTTOM | SWT.BORDER);
            mDataSourcesConfigUIsTabFolder.setLayoutData(
                new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    
            mDataSourcesConfigUIsTabFolder.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    refreshTabFolder(true, true);
                }
            });
            
            int tabCount = mDataSourceDefinitions.size();
            for (int i = 0; i < tabCount; i++)
            {
                CTabItem item = new CTabItem(mDataSourcesConfigUIsTabFolder, SWT.BORDER);
                item.setText(mDataSourceDefinitions.getDisplayName(i));
            }
            // Config UIs created below become children of the tab folder rather than of this
            // composite.
            parent = mDataSourcesConfigUIsTabFolder;
            mDataSourcesConfigUIsTabFolder.setSelection(mCurrentIndex);
        }
        

        if (mDataSourceDefinitions.size() == 1)
        {
            mDataSourceDefinitions.loadDefaultConfigValues(mCurrentIndex);
            Composite comp = getDataSourceDefinition().getConfigUI(parent, 
                mDataSourceDefinitions.getDataSourcePropertiesPrefix(), 
                mDataSourceDefinitions.getDataSourceProperties());

            if (mDataSourceDefinitions.size() > 1)
            {
                mDataSourcesConfigUIsTabFolder.getItem(mCurrentIndex).setControl(comp);
            }
        }
        else if (mDataSourceDefinitions.size() > 1)
        {
            // A stored last active tab overrides the file-based preselection made above.
            int lastActiveIndex = mDataSourceDefinitions.getLastActiveIndex();
            
            // Reselect the last active data source type, if any
            if (lastActiveIndex >= 0)
            {
                mCurrentIndex = lastActiveIndex;
            }

            mDataSourceDefinitions.loadDefaultConfigValues(mCurrentIndex);
            mDataSourcesConfigUIsTabFolder.setSelection(mCurrentIndex);
            // The selection was just restored from the store, so nothing is saved. The layout is
            // also skipped because initialize() lays out the parent at its end.
            refreshTabFolder(false, false);
        }
        
        // Force to hide the data source title hyperlink if needed.  
        refreshTitle(false);
        // Laying out the parent with all descendants makes the parent adopt the size of the title
        // and config UI created above.
        getParent().layout(true, true);
    }

    /**
     * Refresh the tab folder causing the data source UI of the selected
     * tab to be loaded (including its default config values) when the
     * selection changes
     */
    protected void refreshTabFolder(boolean saveSelectedTab, boolean doLayout)
    {
        // Detach the config UI from the previously selected tab
        mDataSourcesConfigUIsTabFolder.getItem(mCurrentIndex).setControl(null);
        
        // mCurrentIndex still names the previous tab until this line, which is why the detach
        // above must come first.
        mCurrentIndex = mDataSourcesConfigUIsTabFolder.getSelectionIndex();
        IDataSourceDefinition currentDataSourceDefinition = getDataSourceDefinition();
        if (saveSelectedTab) // During initialize this is not required
        {
            // Only user-driven switches are persisted as the last active index.
            mDataSourceDefinitions.saveCurrentSelectedIndex(mCurrentIndex);
        }
    
        CTabItem item = mDataSourcesConfigUIsTabFolder.getSelection();
        // Because the previous tab's control was just detached, this holds on every switch. The
        // config values are then reloaded and getConfigUI is called again;
        // FileDataSourceDefinition returns the composite it already created.
        if (item.getControl() == null)
        {
            mDataSourceDefinitions.loadDefaultConfigValues(mCurrentIndex);
            Composite comp = currentDataSourceDefinition.getConfigUI(
                mDataSourcesConfigUIsTabFolder, 
                mDataSourceDefinitions.getDataSourcePropertiesPrefix(), 
                mDataSourceDefinitions.getDataSourceProperties());
            item.setControl(comp);
        }
    
        // The title link and its enabled state follow the newly selected definition.
        setTitleLinkActivatedAction(currentDataSourceDefinition.createTitleLinkActivatedRunable());
        refreshTitle();
        if (mConfigChangedListener != null)
        {
            mConfigChangedListener.configChanged();
        }

        if (doLayout)
        {
            // Re-layout so that the parents adjust their size.
            getParent().layout(true, true);

            if (mLayoutListener != null)
            {
                mLayoutListener.layoutChanged();
            }
        }
    }

    /**
     * Creates the data source from the currently selected data source
     * definition.
     */
    public DataSource createDataSource() throws Exception
    {
        IDataSourceDefinition dataSourceDefinition = getDataSourceDefinition();
        return dataSourceDefinition.createDataSource(null);
    }

    /**
     * Returns the currently selected data source definition.
     */
    public IDataSourceDefinition getDataSourceDefinition()
    {
        return mDataSourceDefinitions.get(mCurrentIndex);
    }

    /** 
     * Returns the width of the title hyperlink
     */
    public int getTitleWidth()
    {
        return mTitleHyperlink.getBounds().width;
    }
    
    /** 
     * Set the preferred title width
     */
    public void setPreferedTitleWidth(int width)
    {
        GridData layoutData = new GridData();
        layoutData.widthHint = width;
        // This replaces the layout data with a fresh GridData whose exclude flag is false. The
        // next refreshTitle(boolean) sets exclude on this new object.
        mTitleHyperlink.setLayoutData(layoutData);
    }
    
    /**
     * Is notified if any of the hosted data source definitions
     * reports a config change
     */
    public void addConfigChangedListener(ConfigChangedListener listener)
    {
        for (int i = 0; i < mDataSourceDefinitions.size(); i++)
        {
            mDataSourceDefinitions.get(i).addConfigChangedListener(listener);
        }
        // Only one listener is kept here. Adding a second replaces it in this field, while every
        // definition keeps both.
        mConfigChangedListener = listener;
    }

    /**
     * See {@link #addConfigChangedListener(ConfigChangedListener)}
     */
    public void removeConfigChangedListener(ConfigChangedListener listener)
    {
        for (int i = 0; i < mDataSourceDefinitions.size(); i++)
        {
            mDataSourceDefinitions.get(i).removeConfigChangedListener(listener);
        }
        // Clears the field whichever listener is passed.
        mConfigChangedListener = null;
    }

    private void setTitleLinkActivatedAction(IDataSourceDefinitionAction titleLinkActivatedAction)
    {
        mTitleLinkActivatedAction = titleLinkActivatedAction;
    }

    /**
     * Refresh the title by enabling/disabling the hyperlink 
     * depending on 
     * {@link IDataSourceDefinition#createTitleLinkActivatedRunable()}
     */
    private void refreshTitle()
    {
        boolean enabled = mTitleLinkActivatedAction.isEnabled();
        refreshTitle(enabled);
    }
    
    /**
     * Note: Only to be used direct for initialization. 
     * All other callers should call {@link #refreshTitle()}
     * 
     * @param showAsLink if true the title will be rendered as a link.
     * If false the title is shown just like a normal label.
     */
    private void refreshTitle(boolean showAsLink)
    {
        GridData layoutDataLabel = (GridData) mTitleLabel.getLayoutData();
        GridData layoutDataHyperlink = (GridData) mTitleHyperlink.getLayoutData();
        
        // With mAllowTitle false, both the link and the label are hidden and excluded from the
        // layout.
        boolean showLink = showAsLink && mAllowTitle;
        boolean showLabel = !showAsLink && mAllowTitle;

        mTitleHyperlink.setVisible(showLink);
        layoutDataHyperlink.exclude = !showLink;

        mTitleLabel.setVisible(showLabel);
        layoutDataLabel.exclude = !showLabel;
        
        // Re-layout so that the parent adjusts its size.
        mTitleLabel.getParent().layout();
    }

    /**
     * Set the listener to be invoked when the layout of this composite changes
     */
    public void setLayoutListener(LayoutListener layoutListener)
    {
        mLayoutListener = layoutListener;
    }
    
    /**
     * Notified when the layout of this composite changes.
     */
    public static interface LayoutListener
    {
        /** This composite changed its layout */
        void layoutChanged();
    }

    
    public void dispose()
    {
        // Prevents layout callbacks from reaching the listener after disposal.
        mLayoutListener = null;
        super.dispose();
        if (mOwnsFormToolkit && mFormToolkit != null)
        {
            mFormToolkit.dispose();
            mFormToolkit = null;
            mOwnsFormToolkit = false;
        }
    }
    
    /** Returns the title label */
    public Label getTitleLabel()
    {
        return mTitleLabel;
    }

    /**
     * Shall no data source title be displayed
     */
    public void disableTitle()
    {
        mAllowTitle = false;

        if (mDataSourcesConfigUIsTabFolder != null)
        {
            GridData layoutData = (GridData) mDataSourcesConfigUIsTabFolder.getLayoutData();
            // With the title hidden, the tab folder spans both columns of the two-column grid.
            layoutData.horizontalSpan = 2;
        }
        
        refreshTitle(false);
    }
}
