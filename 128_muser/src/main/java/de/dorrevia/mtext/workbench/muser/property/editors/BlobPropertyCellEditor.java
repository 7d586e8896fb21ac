/*
 * Dialog cell editor for a binary attribute. It opens a BlobPropertyEditorDialog with the current
 * value, keeps the result in mVal and shows it through the given label provider. The owner and key
 * are passed to the dialog so that export can load the stored bytes.
 */
package de.dorrevia.mtext.workbench.muser.property.editors;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.muser.property.BlobAttrValueProvider;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BlobPropertyCellEditor extends DeletableDialogCellEditor {
      
    private final BlobAttrValueProvider mOwner;

	private final int mKey;

	private Object mVal;
	
	private final ILabelProvider mLabelProvider;
	
	private String mTitle;

    public BlobPropertyCellEditor(Composite parent, int style, ILabelProvider labelProvider, BlobAttrValueProvider owner, int key,String title) {
        super(parent,style);
        mLabelProvider = labelProvider;
        mOwner = owner;
        mKey = key;
        mTitle = title;
    }
    
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
    	BlobPropertyEditorDialog dialog = new BlobPropertyEditorDialog(cellEditorWindow.getShell(),mOwner,mKey,mLabelProvider,mTitle);
    	dialog.setVal(mVal);
    	// OK takes the dialog's value. Cancel returns the previous mVal, so the editor reports its
    	// old value and not null.
    	if (dialog.open() == Window.OK) {
    		mVal = dialog.getVal();
    	}
    	return mVal;
    }
    
    @Override
    protected Object doGetValue() {
    	// The value comes from mVal, which doSetValue and openDialogBox keep current.
    	return mVal;
    }
    
    @Override
    protected void updateContents(Object value) {
    	// Without a label provider, the cell text is not updated at all.
    	if(mLabelProvider != null)
    	    super.updateContents(mLabelProvider.getText(value));
    }
    
    @Override
    protected void doSetValue(Object value) {
    	// mVal is set before super so that it already holds the new value when super updates the
    	// display.
    	mVal = value;
    	super.doSetValue(value);
    }
}
