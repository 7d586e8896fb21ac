/*
 * Lets the user edit a link style's underline flag and color in a selection-status dialog. The
 * constructor stores the given style as the initial single result and copies its values into two
 * fields, mIsUnderlined and mResultColor. The widgets built in createDialogArea start from these
 * fields, and their listeners write changes back into them. computeResult then wraps the fields in
 * a new LinkStyle as the only result, which getLinkStyle reads back.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.LinkStyle;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.MTextColorSelector;

import java.util.Collections;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class LinkStyleDialog extends SelectionStatusDialog {
	
	private MTextColorSelector mColorSelector;	
	
	private Color mResultColor;
	
	private Button mUnderlined;
	
	private boolean mIsUnderlined;
		
	public LinkStyleDialog(Shell parent, LinkStyle linkStyle) {
		super(parent);
		setTitle(Messages.getString("LinkStyleDialog.title"));		
		setLinkStyle(linkStyle);
		
		// init model
		if (linkStyle == null) {
			mIsUnderlined = false;
			mResultColor = Color.BLACK;
		} else {
			// isUnderlined may return null, which counts as not underlined here.
			mIsUnderlined = linkStyle.isUnderlined() == null ? false : linkStyle.isUnderlined();
			// The color is rebuilt by parsing its string form, so the dialog works on a Color it
			// created rather than on the object the style returned; a missing color falls back to
			// black.
			mResultColor = (linkStyle.getColor() == null) ? Color.BLACK : Color.parse(linkStyle.getColor().getAsString());			

		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite result = (Composite)super.createDialogArea(parent);
		
		GridLayout layout = (GridLayout)result.getLayout();
		// Two columns: labels go into the left composite and their controls into the right one, so
		// each label pairs with its control only through the order in which both are created.
		layout.numColumns = 2;
		layout.horizontalSpacing = 30;
		
		// option panel
		final Composite leftComp = new Composite(result, SWT.NONE);		
		leftComp.setLayout(new GridLayout());
		GridLayout layoutLeft = (GridLayout)leftComp.getLayout();
		layoutLeft.numColumns = 1;
		
		GridData lGridData = new GridData(GridData.FILL_BOTH);
		leftComp.setLayoutData(lGridData);
		
		final Composite rightComp = new Composite(result, SWT.NONE);		
		rightComp.setLayout(new GridLayout());
		GridLayout layoutRight = (GridLayout)rightComp.getLayout();
		layoutRight.numColumns = 1;
		
		GridData rGridData = new GridData(GridData.FILL_BOTH);
		rightComp.setLayoutData(rGridData);
		
		
		// create controls
		Label labelUnderline = new Label(leftComp, SWT.NONE);
		labelUnderline.setText(Messages.getString("LinkStyleDialog.underlined"));
		
		Label labelColor = new Label(leftComp, SWT.NONE);
		labelColor.setText(Messages.getString("LinkStyleDialog.color"));
		
		mUnderlined = new Button(rightComp, SWT.CHECK);
		mUnderlined.setSelection(mIsUnderlined);
		mUnderlined.addSelectionListener(new SelectionListener() {
		
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The flag is toggled rather than read from the button, which stays in step only
				// because the checkbox was initialised from this same field just above.
				mIsUnderlined = !mIsUnderlined;
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// color selector
		mColorSelector = new MTextColorSelector(rightComp);
		if (mResultColor!=null){
			mColorSelector.setMTextColor(mResultColor);
		}
				
		mColorSelector.addListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				Color newColor = (Color)event.getNewValue(); 
				Color oldColor = (Color)event.getOldValue();
				// Only a real change replaces the stored color; an event with equal old and new
				// values leaves it alone.
				if (!newColor.equals(oldColor)) {
					mResultColor = newColor;					
				}
			}
		});
		
		return result;
	}

	protected void computeResult() { 
		// Built from the fields on each call, so if the user touched nothing the result holds the
		// values parsed in the constructor, not the original style object.
		LinkStyle linkStyle = new LinkStyle(mIsUnderlined, mResultColor);
		setResult(Collections.singletonList(linkStyle));
	}
	
	void setLinkStyle(LinkStyle linkStyle) {
		setResult(Collections.singletonList(linkStyle));
	}
	
	LinkStyle getLinkStyle() {
		// Returns the first entry of the result list, which is the constructor's style until
		// computeResult replaces it.
		return (LinkStyle)getFirstResult();		
	}	
}
