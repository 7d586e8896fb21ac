/*
 * Lets the user pick one of four raw document export formats from a radio group with OK and Cancel
 * buttons. createDialog runs from the GenericDialog constructor, builds the widgets and fills the
 * radio items from the static format array. getFileFormat later maps the selected index back into
 * that same array.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.ExportFileFormat;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

public class GenericFileFormatDialog extends GenericDialog implements IFileFormatDialog, DialogResources.FileFormatDialogStrings {

	// The file formats shown in the dialog
	private static ExportFileFormat[] mFileFormats = new ExportFileFormat[] {
		ExportFileFormat.MTEXT_RAW_DOCUMENT,
		ExportFileFormat.MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING,
		ExportFileFormat.MTEXT_RAW_DOCUMENT_UTF8,
		ExportFileFormat.MTEXT_RAW_DOCUMENT_UNICODE
	};
	// The radio group containing the radio buttons to choose file format
	private IRadioGroup mRadioGroup;
		
	public GenericFileFormatDialog(WidgetFactory factory, IComposite parent, Localizator localizator) {
		super(factory, parent, localizator, "fileformatmain.htm");
	}
	
	public ExportFileFormat getFileFormat() {
		ExportFileFormat result = ExportFileFormat.MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING;

		// Indexes follow the order in which createDialog added one item per array element, so
		// index 0 is MTEXT_RAW_DOCUMENT.
		int selectedItemIndex = mRadioGroup.getSelectedIndex();
		if (selectedItemIndex <= mFileFormats.length) {
			result = mFileFormats[selectedItemIndex];
		}
		return result;
	}

	@Override
	IDialog createDialog(WidgetFactory factory, IComposite parent) {
		final IDialog result = factory.newDialog(parent);
		result.setFocusTraversalPolicy(FocusTraversalPolicy.CONTAINER_ORDER);
		result.setCaption (getResourceString("FileFormatDialogTITLE"));
		
		IButton cancelButton = factory.newButton(result);
		cancelButton.setText(getResourceString("FileFormatDialogCANCEL_BUTTON"));
		cancelButton.layout(IWidget.ALIGN_LOC_RIGHT, 1, null, 5);
		cancelButton.layout(IWidget.ALIGN_LOC_BOTTOM, 1, null, 5);
		cancelButton.addClickListener(new IClickListener() {
            @Override
			public void clickPerformed(IWidget sender) {
				closeDialog(IDialog.CANCEL);
            }
		});
		
		IButton okButton = factory.newButton(result);
		okButton.setText(getResourceString("FileFormatDialogOK_BUTTON"));
		okButton.layout(IWidget.ALIGN_LOC_RIGHT, 2, cancelButton, 5);
		okButton.layout(IWidget.ALIGN_LOC_BOTTOM, 1, null, 5);
		okButton.addClickListener(new IClickListener() {
            @Override
			public void clickPerformed (IWidget sender) {
				closeDialog(IDialog.OK);
            }		    
		});
		
		mRadioGroup = factory.newRadioGroup(result);
		mRadioGroup.setCaption (getResourceString("FileFormatDialogFILE_FORMAT_CAPTION"));		
		mRadioGroup.layout(IWidget.ALIGN_LOC_LEFT, 1, null, 5);
		mRadioGroup.layout(IWidget.ALIGN_LOC_TOP, 1, null, 5);
		// The bottom is laid out against the cancel button with an offset of one standard button
		// height plus 10, which keeps the group clear of the button row.
		mRadioGroup.layout(IWidget.ALIGN_LOC_BOTTOM, 1, cancelButton, STANDARD_BUTTON_HEIGHT + 10);
		mRadioGroup.layout(IWidget.ALIGN_LOC_RIGHT, 1, null, 5);
		mRadioGroup.setVerticalInset(5);

		IStrings fileFormatItems = mRadioGroup.getItems();
		for (int i = 0; i < mFileFormats.length; ++i) {
			// Each label's resource key is a prefix plus the format's ident, so every format in
			// the array needs a matching resource string.
			fileFormatItems.add (getResourceString("FileFormatDialogFORMAT_LABEL" + mFileFormats[i].getIdent()));
		}
		// Preselects the first format, so an OK without any choice still gives a valid index.
		mRadioGroup.setSelectedIndex(0);
		
		// Both buttons get the larger of their own sizes and the standard button size, and the
		// width check below builds on this.
		normalizeButtonSize (new IButton[] {cancelButton, okButton});
		result.setDefaultClickable(okButton);
		result.setCancelClickable(cancelButton);
		setDefaultResult (IDialog.CANCEL);
		
		result.pack();
		
		// With an 80-pixel OK button, the dialog is widened after packing to at least 80 * 2 + 20
		// = 180 pixels.
		result.setWidth(Math.max(result.getWidth(), okButton.getWidth() * 2 + 20));
		return result;
	}
}
