/*
 * Edits an integer bit mask of character escape options through seven check boxes inside one
 * group. doFillIntoGrid builds the group and the boxes. setControlValue parses the stored string
 * and checks each box whose bit is set. Each box's selection listener rebuilds the whole mask with
 * getValue and hands it to changeValue. The bits are caret 1, underscore 2, semicolon 4, hash 8,
 * starting dot 16, apostrophe 32 and left angle bracket 64. doFillIntoGrid must run before
 * getValue or setControlValue, because both dereference the buttons.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CharacterEscapeOptionsNodeEditor extends BaseNodeEditor	{							
	private Group mEscapeGroup;	
	private Button mEscapeCaretButton;
	private Button mEscapeUnderscoreButton;
	private Button mEscapeSemicolonButton;
	private Button mEscapeHashButton;
	private Button mEscapeStartingDotButton;
	private Button mEscapeApostropheButton;
	private Button mEscapeLeftAngleBracketButton;
	

	/**
	 * Holds the last mask that was parsed or built, or -1 when the stored text was blank or not a
	 * number.
	 */
	private int mEscapeOptionsValue;	

	public int getNumberOfControls() {
		return 2;
	}

	/**
	 * ORs the bit of each checked box into the mask, caches it and returns it as text. For
	 * example, with caret and hash checked the mask is 1 | 8 = 9, returned as "9".
	 */
	protected String getValue() {
		int escapeOptionsValue = 0;

		escapeOptionsValue |= mEscapeCaretButton.getSelection() ? 1 : 0;
		escapeOptionsValue |= mEscapeHashButton.getSelection() ? 8 : 0;
		escapeOptionsValue |= mEscapeSemicolonButton.getSelection() ? 4 : 0;
		escapeOptionsValue |= mEscapeUnderscoreButton.getSelection() ? 2 : 0;
		escapeOptionsValue |= mEscapeStartingDotButton.getSelection() ? 16 : 0;
		escapeOptionsValue |= mEscapeApostropheButton.getSelection() ? 32 : 0;
		escapeOptionsValue |= mEscapeLeftAngleBracketButton.getSelection() ? 64 : 0;
				
		mEscapeOptionsValue = escapeOptionsValue;
		return Integer.toString(mEscapeOptionsValue);
	}

	/**
	 * Blank or non-numeric input becomes -1. In two's complement -1 has every bit set, so every
	 * box ends up checked. A value of "5" checks caret (1) and semicolon (4) and clears the
	 * others.
	 */
	protected void setControlValue(String aNewValue, boolean disableFireListener) {
		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(aNewValue)) {
			mEscapeOptionsValue = -1;
		} else {
			try {
				mEscapeOptionsValue = Integer.parseInt(aNewValue);
			} catch (NumberFormatException e) {
				mEscapeOptionsValue = -1;
			}
		}
		mEscapeCaretButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 1));
		mEscapeHashButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 8));
		mEscapeSemicolonButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 4));
		mEscapeUnderscoreButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 2));
		mEscapeStartingDotButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 16));
		mEscapeApostropheButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 32));
		mEscapeLeftAngleBracketButton.setSelection(isEscapeOptionSet(mEscapeOptionsValue, 64));
	}

	protected Control getBaseControl() {
		return mEscapeGroup;
	}

	/**
	 * The group spans numColumns - 1 columns, which leaves one column for whatever
	 * super.doFillIntoGrid adds.
	 */
	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {		
		super.doFillIntoGrid(parent, toolkit, numColumns);
				
		mEscapeGroup = new Group(parent, SWT.NONE);
		GridData groupLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		groupLayoutData.horizontalSpan = numColumns - 1;
		groupLayoutData.horizontalIndent = 0;
		mEscapeGroup.setLayoutData(groupLayoutData);
		
						
		createEscapeDetails(mEscapeGroup, toolkit);

		// Gives the group the toolkit's form look, like the buttons the toolkit creates inside it.
		toolkit.adapt(mEscapeGroup);
		return 0;
	}
	
	/**
	 * With a two-column grid, the seven boxes fill four rows in creation order, and the last row
	 * holds only the left-angle-bracket box.
	 */
	private void createEscapeDetails(Group parent, FormToolkit toolkit) {
		
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10; 
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		parent.setLayout(layout);
		
		mEscapeCaretButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-caret.label"), 1); //$NON-NLS-1$

		mEscapeUnderscoreButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-underscore.label"), 2); //$NON-NLS-1$

		mEscapeSemicolonButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-semicolon.label"), 4); //$NON-NLS-1$

		mEscapeHashButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-hash.label"), 8); //$NON-NLS-1$
				
		mEscapeStartingDotButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-starting-dot.label"), 16); //$NON-NLS-1$

		mEscapeApostropheButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-apostrophe.label"), 32); //$NON-NLS-1$

		mEscapeLeftAngleBracketButton = createEscapeOptionButton(parent, toolkit,
				Messages.getString("escape-options.escape-left-angle-bracket.label"), 64); //$NON-NLS-1$
				
		
		// Resets the cached mask to 0 once all buttons exist.
		mEscapeOptionsValue = 0;
	}
	
	/**
	 * The listener reads the box state when the event fires. Through modifyEscapeOption, the
	 * listener makes the whole mask be recomputed from all boxes instead of toggling only this
	 * box's bit.
	 */
	private Button createEscapeOptionButton(Group parent, FormToolkit toolkit, String label, final int escapeOption) {
		final Button button = toolkit.createButton(parent, label, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean selection = button.getSelection();
				modifyEscapeOption(selection, escapeOption);
			}
		});
		return button;
	}
	
	private boolean isEscapeOptionSet(int escapeOptionsValue, int escapeOption) {
		// This is a bitwise test against the single bit of the option, so any mask with that bit
		// set returns true.
		if ((escapeOptionsValue & escapeOption) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * changeValue receives the mask rebuilt from the current state of every box. The arguments do
	 * not affect the result.
	 */
	protected void modifyEscapeOption(boolean optionSet, int escapeOption) {		
		changeValue(getValue());
	}

}
