/*
 * Turns the text-input dialog into an import dialog. Its edit field holds the document name, and
 * each edit is checked against the document-name rules. Its check box shows the import message,
 * and when several files are imported a three-choice radio group sets how names are resolved. The
 * radio group and the edit field keep each other in step: choosing an option rewrites the name,
 * and editing the name so it no longer fits that option reselects the first choice. setName stores
 * the name that the filename choice restores.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.editor.device.IChangeNotifierWidget;
import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;

public class GenericImportDialog extends GenericInputDialog implements IImportDialog {

	private ICheckBox mChkOpen;
	private IRadioGroup	mRGMultiple;
	private String mOriginalName;

	public GenericImportDialog(WidgetFactory factory, IComposite parent, Localizator localizator,
			String helpId, int buttons, boolean multipleFiles) 
	{
		// The validator refuses any edit that would leave an invalid document name.
		super(factory, parent, localizator, helpId, buttons, new EnteredDocumentNameValidator());
		// add check box for opening the imported files
		mChkOpen = factory.newCheckBox(getDialog());
		mChkOpen.layout(0, 2, mEditField, 5);
		mChkOpen.layout(1, 3, mEditField, 10);
		if (multipleFiles) {
			mRGMultiple = factory.newRadioGroup(getDialog());
			mRGMultiple.setCaption(localizator.getString("ImportDialogMULTIPLE_FILES_CAPTION"));
			mRGMultiple.getItems().add(localizator.getString("ImportDialogMULTIPLE_FILES_ASK"));
			mRGMultiple.getItems().add(localizator.getString("ImportDialogMULTIPLE_FILES_FILENAME"));
			mRGMultiple.getItems().add(localizator.getString("ImportDialogMULTIPLE_FILES_SAME"));
			// Index 0 is ASK, because getMultipleNamesResolution maps the selected index to the
			// enum ordinal, so these items must be added in enum order.
			mRGMultiple.setSelectedIndex(0);
			mRGMultiple.layout(0, 2, mChkOpen, 5);
			mRGMultiple.layout(1, 3, mEditField, 10);
			mRGMultiple.addClickListener(new IClickListener() {
				@Override
				public void clickPerformed(IWidget sender) {
					// FILENAME restores the name last passed to setName; SAME_FOR_ALL appends "*"
					// unless it is already there, so "report" becomes "report*".
					switch (getMultipleNamesResolution()) {
					case FILENAME:
						setText(mOriginalName);
						break;
					case SAME_FOR_ALL:
						String name = getText();
						if (name.endsWith("*")) {
							// don't change the entered name
						} else {
							setText(name + "*");
						}
						break;
					default:
						// nothing to do
					}
				}
			});
			((IChangeNotifierWidget) mEditField).addValueChangeListener(new IValueChangedListener() {
				@Override
				public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String insertion) {
					return true;
				}
				
				@Override
				public void valueChanged(IWidget sender, String newValue) {
					// An edit that breaks the chosen option's form reselects ASK; for example,
					// under SAME_FOR_ALL, removing the "*" from "report*" switches back to ASK.
					switch (getMultipleNamesResolution()) {
					case FILENAME:
						if (newValue.equals(mOriginalName)) {
							// don't change the manual name resolution 
							// since the name had been changed and is now 
							// set back to the original name
						} else {
							setMultipleNamesResolution(MultipleNamesResolution.ASK);
						}
						break;
					case SAME_FOR_ALL:
						if (newValue.endsWith("*")) {
							// don't change the manual name resolution 
							// since the name had been changed and  
							// the value still ends with *
						} else {
							setMultipleNamesResolution(MultipleNamesResolution.ASK);
						}
						break;
					default:
						// nothing to do
					}
				}
			});
		}
	}

	@Override
	public int execute() {
		// Fits the size to the check box and the radio group before the dialog is shown.
		adjustDialogSize();
		return super.execute();
	}

	/**
	 * {@inheritDoc}
	 * sets the current name to be restored by the Filename option of the MultipleNamesResolution.
	 */
	@Override
	public void setName(String value) {
		super.setText(value);
		// mOriginalName stays null until this is called, so choosing FILENAME earlier passes null
		// to setText.
		mOriginalName = value;
	}

	@Override
	public String getName() {
		return super.getText();
	}

	@Override
	public String getImportMessage() {
		return mChkOpen.getText();
	}

	@Override
	public void setImportMessage(String value) {
		mChkOpen.setText(value);
		adjustDialogSize();
	}

	@Override
	int requiredHeight() {
		// Reserves two check-box heights; with the radio group it adds the group's height, one
		// more check-box height and 10, e.g. check box 20 and group 60 add 40+60+20+10=130.
		int chkHeight = 2 * mChkOpen.getHeight(); 
		if (mRGMultiple != null) {
			chkHeight += mRGMultiple.getHeight() + mChkOpen.getHeight() + 10; 
		}
		return super.requiredHeight() + chkHeight;
	}

	@Override
	int requiredWidth() {
		// The width is the largest of the base width and each added control's right edge plus a
		// margin of 10.
		int result = super.requiredWidth();

		Rectangle bounds = mChkOpen.getBounds();
		int w = bounds.getRight() + 10;
		if (w > result) {
			result = w;
		}
		if (mRGMultiple != null) {
			bounds = mRGMultiple.getBounds();
			w = bounds.getRight() + 10;
			if (w > result) {
				result = w;
			}
		}
		return result;
	}

	@Override
	public boolean isOpenChk() {
		return mChkOpen.isChecked();
	}

	@Override
	public MultipleNamesResolution getMultipleNamesResolution() {
		// Gives ASK when there is no radio group or nothing is selected; otherwise the selected
		// index is used as the enum ordinal.
		if (mRGMultiple == null) {
			return MultipleNamesResolution.ASK;
		} else {
			final int selectedIndex = mRGMultiple.getSelectedIndex();
			if (selectedIndex > -1) {
				return MultipleNamesResolution.values()[selectedIndex];
			} else {
				return MultipleNamesResolution.ASK;
			}
		}
	}
	
	void setMultipleNamesResolution(MultipleNamesResolution value) {
		if (mRGMultiple != null) {
			// Does nothing in single-file mode, where no radio group exists.
			mRGMultiple.setSelectedIndex(value.ordinal());
		}
	}

	/**
	 * Prohibits the entry of characters that are not allowed for document names.
	 */
	private static class EnteredDocumentNameValidator implements IValueChangedListener {
		@Override
		public boolean beforeChange(IWidget sender, String current,
				int replaceFrom, int replaceCount, String insertion) 
		{
			// Builds the text as it would be after the edit and validates that, e.g. current "ab",
			// replaceFrom 1, replaceCount 1 and insertion "x" give "ax".
			final StringBuffer changed = new StringBuffer(current);
			if (replaceCount > 0) {
				changed.delete(replaceFrom, replaceFrom + replaceCount);
			}
			if (insertion != null && insertion.length() > 0) {
				changed.insert(replaceFrom, insertion);
			}
			return DocumentNameValidator.isValidDocumentName(changed.toString(), false);
		}

		@Override
		public void valueChanged(IWidget sender, String newValue) {
			// nothing to do in addition to beforeChange
		}
	}

}
