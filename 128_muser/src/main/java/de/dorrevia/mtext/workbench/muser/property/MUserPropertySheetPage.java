/*
 * Extends the tabbed property sheet with four toolbar actions: a tree-mode toggle, add item,
 * remove item and a user-can-overwrite checkbox. Which actions are visible depends on the selected
 * tab. createControl loads the saved tree-mode flag and then builds the actions, so the toggle
 * starts in the saved state. setActionBars then adds the actions to the toolbar and hides them
 * until tabSelected shows them on the attribute, role or users tab. That call needs makeActions to
 * have run first. Add, remove and overwrite act only when the first section of the current tab is
 * an MUserAdvancedPropertySection, and afterwards they refresh the tab.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.ITabDescriptor;
import org.eclipse.ui.views.properties.tabbed.ITabSelectionListener;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Shows the properties of the currently selected MUser object in the Property View.
 * 
 */
public class MUserPropertySheetPage extends TabbedPropertySheetPage implements ITabSelectionListener
{
    /**
     * Tab that selectProperty switches to; its first section is expected to be an
     * MUserBasePropertySection.
     */
    private static final String MUSER_BASE_DATA_TAB = "de.dorrevia.mtext.workbench.muser.BaseDataTab";

    /**
     * Counter shared by all instances. makeActions raises it once, and each getUniqueId call
     * raises it once more. Starting at 0, the first page's actions get ids userPropertySheet1 to
     * userPropertySheet4 and leave the counter at 5; the next page gets 6 to 9.
     */
    public static Integer  uniqueId           = 0;
    
    /**
     * Key of the tree-mode flag inside the dialog settings section named by getSectionName.
     */
    private static final String KEY_SHOW_AS_TREE	= "ShowAsTree";

    /**
     * Action bars from the first setActionBars call; later calls do not replace it.
     * setActionsVisible and tabSelected find the actions in its toolbar by id.
     */
    private IActionBars mActionBars;

    public IAction getRemoveItemAction()
    {
		return mRemoveItemAction;
	}

	/**
	 * True until loadSettings reads a stored value; the show-as-tree action flips it and saves it
	 * at once.
	 */
	private boolean mShowAsTree = true;

	private IAction mRemoveItemAction;

    /**
     * Checkbox action whose checked state is handed to the advanced section when it runs.
     */
    private IAction	mCanBeOverWrittenAction;

	public IAction getCanBeOverWrittenAction() {
		return mCanBeOverWrittenAction;
	}

	public Action getAddItemAction()
    {
        return mAddItemAction;
    }

    public boolean isShowAsTree()
    {
        return mShowAsTree;
    }

    public void setShowAsTree(boolean showAsTree)
    {
        this.mShowAsTree = showAsTree;
    }

    /**
     * Creates the <b>MUserPropertySheetPage</b>.
     */
    public MUserPropertySheetPage(ITabbedPropertySheetPageContributor tabbedPropertySheetPageContributor, boolean showTitleBar)
    {
        super(tabbedPropertySheetPageContributor, showTitleBar);

        // The page listens to its own tab changes so that tabSelected can show or hide the toolbar
        // actions for each tab.
        addTabSelectionListener(this);
    }

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);

        // Loading comes before makeActions so the tree toggle is created with the stored checked
        // state.
        loadSettings();

        makeActions();
    }

    @Override
    public void makeContributions(IMenuManager menuManager, IToolBarManager toolBarManager, IStatusLineManager statusLineManager)
    {
        // The toolbar gets all four actions, the menu only add, remove and overwrite. menuManager
        // has no null check; setActionBars passes a new MenuManager.
        if (toolBarManager != null)
        {
            toolBarManager.add(mShowAsTreeAction);
            toolBarManager.add(mAddItemAction);
            toolBarManager.add(mRemoveItemAction);
            toolBarManager.add(mCanBeOverWrittenAction);
        }

        menuManager.add(mAddItemAction);
        menuManager.add(mRemoveItemAction);
        menuManager.add(mCanBeOverWrittenAction);
    }

    /**
     * Selects the property item {@code id} on the base data tab.
     * 
     * @param id of the user property
     */
    public void selectProperty(UserProperty.UserPropertyType id)
    {
        // The tab is switched first so getCurrentTab returns the base data tab. If its first
        // section is not the base section, nothing is selected.
        setSelectedTab(MUSER_BASE_DATA_TAB);
        ISection sectionAtIndex = getCurrentTab().getSectionAtIndex(0);
        if (sectionAtIndex instanceof MUserBasePropertySection)
        {
            MUserBasePropertySection baseSection = (MUserBasePropertySection) sectionAtIndex;
            baseSection.selectItem(id);
        }
    }

    private Action mShowAsTreeAction;
    private Action mAddItemAction;

    private void makeActions()
    {
        // Raises the shared counter once before the four ids below are taken.
        uniqueId += 1;
        
        mShowAsTreeAction = new Action(Messages.getString("MUserPropertySheetPage.ShowAsTree")) {
            @Override
            public void run()
            {
            	// Flips the flag, stores it right away so it survives a restart, and refreshes the
            	// current tab so it is redrawn.
            	mShowAsTree = !mShowAsTree;
            	saveSettings();
                getCurrentTab().refresh();
            }
            
        };
        
        mShowAsTreeAction.setId(getUniqueId());
        mShowAsTreeAction.setImageDescriptor(MUserPlugin.getImageDescriptor("icons/tree_mode.png")); //$NON-NLS-1$
        mShowAsTreeAction.setDisabledImageDescriptor(MUserPlugin.getImageDescriptor("icons/tree_mode_disabled.png")); //$NON-NLS-1$
        mShowAsTreeAction.setChecked(mShowAsTree);

        mAddItemAction = new Action(Messages.getString("MUserPropertySheetPage.Add_item")) {
            @Override
            public void run()
            {
                // Acts only when section 0 is an advanced section; on other tabs the click does
                // nothing.
                ISection sectionAtIndex = getCurrentTab().getSectionAtIndex(0);
                if (sectionAtIndex instanceof MUserAdvancedPropertySection)
                {
                    MUserAdvancedPropertySection advSection = (MUserAdvancedPropertySection) sectionAtIndex;
                    advSection.createItem();
                    getCurrentTab().refresh();
                }
            }
        };
        mAddItemAction.setId(getUniqueId());
        mAddItemAction.setImageDescriptor(MUserPlugin.getImageDescriptor("icons/add_obj.gif")); //$NON-NLS-1$

        mRemoveItemAction = new Action(Messages.getString("MUserPropertySheetPage.Remove_item")) {
            @Override
            public void run()
            {
                ISection sectionAtIndex = getCurrentTab().getSectionAtIndex(0);
                if (sectionAtIndex instanceof MUserAdvancedPropertySection)
                {
                    MUserAdvancedPropertySection advSection = (MUserAdvancedPropertySection) sectionAtIndex;
                    advSection.removeCurrentItem();
                    getCurrentTab().refresh();
                }
            }
        };

        mRemoveItemAction.setId(getUniqueId());
        mRemoveItemAction.setImageDescriptor(MUserPlugin.getImageDescriptor("icons/delete_obj.gif")); //$NON-NLS-1$

        // Created as a checkbox so that run can read its checked state.
        mCanBeOverWrittenAction = new Action(Messages.getString("MUserPropertySheetPage.User_can_overwrite"),
        		IAction.AS_CHECK_BOX) {
        	@Override
        	public void run()
        	{
                ISection sectionAtIndex = getCurrentTab().getSectionAtIndex(0);
                if (sectionAtIndex instanceof MUserAdvancedPropertySection)
                {
                    MUserAdvancedPropertySection advSection = (MUserAdvancedPropertySection) sectionAtIndex;
                    // Passes the checkbox's current checked state on to the advanced section.
                    advSection.setCanAttrOverwrite(mCanBeOverWrittenAction.isChecked());
                    getCurrentTab().refresh();
                }        		
        	}
        };
        mCanBeOverWrittenAction.setId(getUniqueId());
        mCanBeOverWrittenAction.setImageDescriptor(MUserPlugin.getImageDescriptor("icons/user.gif")); //$NON-NLS-1$
    }

    /**
     * Returns an id built from the current counter value and advances the counter.
     */
    private String getUniqueId()
    {
        // Returns the value before incrementing: a counter of 3 gives userPropertySheet3 and
        // leaves 4.
        Integer id = uniqueId;
        uniqueId += 1;
        return "userPropertySheet" + id.toString();
    }

    void setActionsVisible(boolean visible)
    {
        // Finds each contribution item by action id in the stored bars' toolbar, so both
        // setActionBars and makeActions must have run.
        mActionBars.getToolBarManager().find(mRemoveItemAction.getId()).setVisible(visible);
        mActionBars.getToolBarManager().find(mAddItemAction.getId()).setVisible(visible);
        mActionBars.getToolBarManager().find(mShowAsTreeAction.getId()).setVisible(visible);
        mActionBars.getToolBarManager().find(mCanBeOverWrittenAction.getId()).setVisible(visible);
    }
    
    @Override
    public void tabSelected(ITabDescriptor tabDescriptor)
    {
        // Add, remove and tree toggle show only on the attribute, role or users tab. On the role
        // tab all four become visible, and the next line hides overwrite again.
        setActionsVisible(tabDescriptor.getId().compareTo("de.dorrevia.mtext.workbench.muser.AttributeTab") == 0 ||
                          tabDescriptor.getId().compareTo("de.dorrevia.mtext.workbench.muser.RoleTab") == 0 ||
                          tabDescriptor.getId().compareTo("de.dorrevia.mtext.workbench.muser.UsersTab") == 0);
        // Narrows the overwrite checkbox to the attribute tab only, overriding what the previous
        // call set for it.
        mActionBars.getToolBarManager().find(mCanBeOverWrittenAction.getId()).setVisible(tabDescriptor.getId().compareTo("de.dorrevia.mtext.workbench.muser.AttributeTab") == 0);
        // A forced update makes the toolbar apply the visibility changes.
        mActionBars.getToolBarManager().update(true);
    }

    @Override
    public void setActionBars(IActionBars actionBars)
    {
        super.setActionBars(actionBars);
        // Keeps only the first action bars passed in.
        if (mActionBars == null)
        {
            mActionBars = actionBars;
        }
        // The menu contributions go to a throwaway MenuManager, so only the toolbar shows them.
        // All actions then start hidden until a tab is selected.
        makeContributions(new MenuManager(), actionBars.getToolBarManager(), actionBars.getStatusLineManager());

        setActionsVisible(false);
    }

    protected String getSectionName()
    {
        // The runtime class name is the settings section key, so a subclass keeps its flag in its
        // own section.
        return this.getClass().getName();
    }

    public void loadSettings()
    {
        IDialogSettings rootSettings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings windowSettings = rootSettings.getSection(getSectionName());

        // Without a saved section the flag keeps its current value.
        if (windowSettings != null) {
        	mShowAsTree = windowSettings.getBoolean(KEY_SHOW_AS_TREE);
        }
    }

    public void saveSettings()
    {
        IDialogSettings rootSettings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings windowSettings = rootSettings.getSection(getSectionName());

        // Creates the section on the first save.
        if (windowSettings == null)
        {
            windowSettings = rootSettings.addNewSection(getSectionName());
        }

        windowSettings.put(KEY_SHOW_AS_TREE, mShowAsTree);
    }

}
