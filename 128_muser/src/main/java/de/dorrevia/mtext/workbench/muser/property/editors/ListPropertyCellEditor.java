/*
 * Dialog cell editor for list attributes. It turns the current ArrayList value into an array for
 * ListPropertyEditorDialog, together with the attribute type and title, and turns the returned
 * array back into a new ArrayList. An empty result is stored as null.
 */
package de.dorrevia.mtext.workbench.muser.property.editors;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ListPropertyCellEditor extends DeletableDialogCellEditor {
      
	@SuppressWarnings("rawtypes")
	private Object mVal;

	private final int mAttrType;
	
	private final ILabelProvider mLabelProvider;

	private String mTitle;

    public ListPropertyCellEditor(Composite parent, int attrType, ILabelProvider labelProvider,String title) {
        super(parent);
        mAttrType = attrType;
        mLabelProvider = labelProvider;
        mTitle = title;
    }
    
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
    	Object[] val;
    	// A null value opens the dialog with no entries. Otherwise mVal must be an ArrayList, or
    	// the cast fails.
    	if(mVal == null)
    		val = new Object[]{};
    	else
    		val = ((ArrayList<?>)mVal).toArray();
    	ListPropertyEditorDialog dialog = new ListPropertyEditorDialog(cellEditorWindow.getShell(),mAttrType,val,mTitle);
    	if (dialog.open() == Window.OK) {
    		val = (Object[])dialog.getResult();
    		// An empty result becomes null, so no entries and unset are stored the same way: []
    		// gives null and [a, b] gives a new list [a, b]. Cancel returns the previous mVal.
    		if(val.length == 0)
    			mVal = null;
    		else
    		    mVal = new ArrayList<>(Arrays.asList(val));
    	}
    	return mVal;
    }
    
    @Override
    protected Object doGetValue() {
    	return mVal;
    }
    
    @SuppressWarnings("rawtypes")
	@Override
    protected void updateContents(Object value) {
    	// Without a label provider, the cell text is not updated at all.
    	if(mLabelProvider != null)
    	    super.updateContents(mLabelProvider.getText(value));
    }
    
    @SuppressWarnings("rawtypes")
	@Override
    protected void doSetValue(Object value) {
    	// The value is kept as given, and the next openDialogBox reads it.
    	mVal = value;
    	super.doSetValue(value);
    }
}
