/*
 * A workbench view that shows the system configuration role's properties in an Eclipse property
 * sheet, with a description text box below it in a vertical sash. createPartControl builds the
 * sheet and the text box, registers the view as the sheet's property source provider, listens for
 * tree selections and then runs refreshListInternal. refreshListInternal passes the first role
 * that MUserHelperImpl.isSystemConfigObject accepts to the sheet, and getPropertySource wraps it
 * in a SystemConfigPropertySource. Selecting a row resolves its descriptor through getSelectedData
 * and shows that object's DESCRIPTION. For any principal other than the master, the text box is
 * maximized and shows a notice instead of the sheet.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.property.KeyBasedPropertySource;
import de.dorrevia.mtext.workbench.muser.property.SystemConfigPropertySource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetPage;

public class SystemConfigView extends UserBaseView implements IPropertySourceProvider
{
    /**
     * Created with the view, but getControl only returns a widget after createPartControl has
     * called createControl.
     */
    private PropertySheetPage mPropertySheetPage = new PropertySheetPage();
    private Text mDescriptionText;
    private SashForm mSashForm;
    
    /**
     * Passes this view as the source part, so the sheet asks getPropertySource for a property
     * source for the wrapped object.
     */
    private void setPropertyViewSelection(Object object)
    {
    	Object[] objects = new Object[1];
        objects[0] = object;
        if (mPropertySheetPage != null)
    	    mPropertySheetPage.selectionChanged(this, new StructuredSelection(objects));
    }
    
    private boolean isMasterUser()
    {
    	// True only when the activation server exists and its principal GUID equals the fixed
    	// literal, ignoring case.
    	if (getMTextActivationServer() != null && "000-000-000".equalsIgnoreCase(getMTextActivationServer().getPrincipalGuid()))
    		return true;
    	
    	return false;
    }
    
    @Override
    protected void refreshListInternal(boolean bDescriptionChanged, boolean flushOldData)
    {
    	// Refreshes that arrive before createPartControl has created the widgets are ignored.
    	if (mDescriptionText == null)
    		return;
    	
        // Non-master principals get the notice text, maximized so that the sheet is hidden, and
        // disabled so that it cannot be edited.
        if (mPropertySheetPage != null && !isMasterUser())
        {
        	mDescriptionText.setText(Messages.getString("SystemConfigView.VISIBLE_FOR_MASTER")); //$NON-NLS-1$
        	mSashForm.setMaximizedControl(mDescriptionText);
        	mDescriptionText.setEnabled(false);
        	return;
        }
    	
        if (mOperationHandler == null || mPropertySheetPage == null || mPropertySheetPage.getControl().isDisposed())
        	return;
        
    	if (isMasterUser())
    	{
    	    // Un-maximizing restores both panes in case an earlier refresh hid the sheet.
    	    mSashForm.setMaximizedControl(null);
        	mDescriptionText.setEnabled(true);

    		// Falls back to an empty list when the helper yields no role definitions, so the loop
    		// below runs zero times.
    		Collection<MUserRole> roleList = getFromHelper(h->h.getRoleDefinitions(), Collections.EMPTY_LIST);
            if (mDescriptionText != null && !mDescriptionText.isDisposed())
    	        mDescriptionText.setText(""); //$NON-NLS-1$
            
            if (roleList != null && isMasterUser())
    	    {
    		    // The first matching role wins, and the return skips the clearing call at the end
    		    // of the method.
    		    for (MUserRole role : roleList)
    	        {
    		        if (MUserHelperImpl.isSystemConfigObject(role))
    		        {
    		            setPropertyViewSelection(role);
    		            return;
    		        }
    	        }
    	    }
    	}
        
        // Reached when no system configuration role was found, which empties the sheet.
        setPropertyViewSelection(null); 
    }
    
    @Override
    public String getContributorId()
    {
        return "de.dorrevia.mtext.workbench.muser.UsersObjectView"; //$NON-NLS-1$
    }

	@Override
    void updateKeyProperties(KeyBasedPropertyOperation operation, boolean bWithUndoRedo)
    {
    }

    /**
     * Searches from the sheet's root entry. When the descriptor id is an MUserObject, the
     * DESCRIPTION is fetched through the operation handler; a null value leaves the previous text
     * in place. Any other selection clears the box.
     */
    protected void selectionChanged(IPropertySheetEntry selectedSheetEntry)
    {
        IPropertyDescriptor seleectedDescriptor = getSelectedData((PropertySheetEntry)mPropertySheetPage.getControl().getData(), selectedSheetEntry);
        if (seleectedDescriptor != null)
        {
            Object id = seleectedDescriptor.getId();
            if (id instanceof MUserObject)
            {
                Object val = mOperationHandler.getPropertyValue((MUserObject)id, UserProperty.DESCRIPTION, new ArrayList<>(Arrays.asList(UserProperty.DESCRIPTION)));
                if (val != null)
                    mDescriptionText.setText((String)val);
                return;
            }
        }
        
        mDescriptionText.setText(""); //$NON-NLS-1$
    }

    /**
     * Depth-first search for the descriptor of currSelection. When the parent's first value is a
     * KeyBasedPropertySource and the selection is a direct child, the child's position indexes the
     * source's descriptor array. For example, the third child gives nChild 2 and therefore
     * descriptors[2]. This relies on child entries keeping descriptor order.
     */
    private IPropertyDescriptor getSelectedData(IPropertySheetEntry parent, IPropertySheetEntry currSelection)
    {
        if (currSelection instanceof PropertySheetEntry)
        {
            Object[] vals = ((PropertySheetEntry)parent).getValues();
            if (vals.length > 0)
            {
                boolean bSelectionIsChild = false;
                int nChild = 0;
                if (vals[0] instanceof KeyBasedPropertySource)
                {
                    for (IPropertySheetEntry child : parent.getChildEntries())
                    {
                        if (child.equals(currSelection))
                        {
                            bSelectionIsChild = true;
                            break;
                        }
                        ++nChild;
                    }
                }
                
                if (bSelectionIsChild)
                {
                    KeyBasedPropertySource src = (KeyBasedPropertySource)vals[0];
                    return src.getPropertyDescriptors()[nChild];
                }
            }
        }
        // Otherwise each child is searched in turn, and the first non-null result is returned.
        for (IPropertySheetEntry child : parent.getChildEntries())
        {
            IPropertyDescriptor obj = getSelectedData(child, currSelection);
            if (obj != null)
                return obj;
        }
        return null;
    }
    
    @Override
    public void createPartControl(Composite parent)
    {
        super.createPartControl(parent);
        
        parent.setLayout(new FillLayout(SWT.VERTICAL));
        mSashForm = new SashForm(parent, SWT.VERTICAL);
        // The sheet is created before the text, so the weights 85/15 give the sheet the larger
        // upper pane.
        mPropertySheetPage.createControl(mSashForm); 
        mDescriptionText = new Text(mSashForm, SWT.MULTI | SWT.WRAP);
        mSashForm.setWeights(new int[] { 85, 15 });
        
        // Must be set before the first refresh, so that the selected role is turned into a
        // property source by this view.
        mPropertySheetPage.setPropertySourceProvider(this);

        ((Tree)mPropertySheetPage.getControl()).addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Each tree item's data is the property sheet entry that it displays.
                selectionChanged((IPropertySheetEntry)e.item.getData());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }});
        
        refreshListInternal(true, true);
    }
    
    @Override
    protected void invalidateUsers(Set<MUserObject> changedUserObjects, boolean invalidateChildren)
    {
        // Ignores which users changed and re-reads the whole sheet.
        mPropertySheetPage.refresh();
    }

    @Override
    protected void refreshViewContents()
    {
        refreshListInternal(false, true);
    }
    
    @Override
    public void removeFromList(MUserObject removedUserObject)
    {
    }
    
    @Override
    public void setFocus()
    {
        mPropertySheetPage.setFocus();
    }
    
    @Override
    public IPropertySource getPropertySource(Object object)
    {
        // Asks the handler for the ATTRIBUTES property and adds this view as a change listener on
        // every call. Property sources pass through unchanged, and all other objects yield null.
        if (object instanceof MUserObject)
        {
        	MUserObject userOb = (MUserObject)object;
            mOperationHandler.requestKeyBasedProperty(userOb, UserProperty.ATTRIBUTES);
            userOb.getUserProperties().addPropertyChangeListeners(this);
            return new SystemConfigPropertySource(userOb, userOb.getUserProperties(), UserProperty.ATTRIBUTES);
        }
        else if (object instanceof IPropertySource)
            return (IPropertySource)object;
        else
            return null;
    }
        
	@Override
	protected AbstractViewColumns getColumns() 
	{
		// No table columns are used, because the content is shown through the property sheet.
		return null;
	}
}
