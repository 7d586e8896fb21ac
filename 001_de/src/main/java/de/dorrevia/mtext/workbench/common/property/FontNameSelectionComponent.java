/*
 * Lets the user pick a font name by typing it into a text field or by choosing it from a list
 * filled with the keys of the UI font alias map, and keeps the two controls in step. Every change
 * goes through setFontName, which updates whichever control did not raise it and then notifies
 * value-changed listeners. getFontName reads the text field, so it can return a typed name that is
 * not in the list.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Implements a subcomponent of the font properties dialog allowing to control font name settings. This subcomponent
 * provides the font name selection portion of the {@link FontSelectionDialog}.
 * 
 */
class FontNameSelectionComponent extends FontDialogComponent {
	private Text mFontName;
	private List mFontList;

	public FontNameSelectionComponent(Composite parent,int style) {
		super(parent,style);
		setLayout(new GridLayout());
		createFontNameLabel(this);
		// The text field must exist before createFontList runs, because filling the list calls
		// setFontName, which writes into it.
		createFontNameEditor(this);
		createFontList(this);
	}

	private void createFontNameLabel(Composite parent) {
		Label label = new Label(parent,SWT.NONE);
		label.setText(Messages.getString("FontNameSelectionComponent.Label"));
	}
	private void createFontNameEditor(Composite parent) {
		mFontName = new Text(parent,SWT.BORDER | SWT.SINGLE);
		mFontName.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		mFontName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setFontName(mFontName,mFontName.getText());
			}
		});
	}
	private void createFontList(Composite parent) {
		mFontList = new List(parent, SWT.BORDER | SWT.V_SCROLL);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalIndent = 5;
		mFontList.setLayoutData(layoutData);
		mFontList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				int idx = mFontList.getSelectionIndex();
				if (idx > -1)
					setFontName(mFontList,mFontList.getItem(idx));
			}
		});
		
		Map fontNames = UI.getInstance().getFontNameAliases();
		String firstFont = null;
		for (Iterator iter = fontNames.keySet().iterator(); iter.hasNext(); ) {
			String font = iter.next().toString();
			if (firstFont == null)
				firstFont = font;
			mFontList.add(font);
		}
		// Preselects the first name in the alias map's iteration order. This notification fires
		// during construction, before any listener can have been added.
		if (firstFont != null)
			setFontName(null,firstFont);
	}
	
	/**
	 * The sender check skips the control that raised the change, so typing does not rewrite the
	 * text field and retrigger its modify listener; a null sender updates both controls. A name
	 * not in the list gives indexOf -1, which leaves no list item selected.
	 */
	void setFontName(Control sender,String value) {
		if (sender != mFontName)
			mFontName.setText(value);
		if (sender != mFontList)
			mFontList.setSelection(mFontList.indexOf(value));
		
		fireValueChanged();
	}
	String getFontName() {
		return mFontName.getText();
	}
}
