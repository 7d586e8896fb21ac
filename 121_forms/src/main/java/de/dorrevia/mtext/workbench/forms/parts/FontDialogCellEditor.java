/*
 * Cell editor whose button opens the common font dialog, preloaded with the current
 * FontInformation value, and turns the dialog's result back into a new FontInformation. Colors are
 * not edited in the dialog; the old value's foreground and background colors are carried over into
 * the result. The cell label shows the value through the given label provider, or as "name, size"
 * when there is none.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.common.dialogs.FontDialog;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A special {@link DeletableDialogCellEditor} for editing MText font information.
 */
public class FontDialogCellEditor extends DeletableDialogCellEditor {
	/**
	 * Optional; when null, updateContents falls back to showing the font name and point size.
	 */
	private ILabelProvider mLabelProvider = null;

	private boolean mEnableFontStyles = true;

	/**
	 * Null leaves the dialog's own font list in place; otherwise the list is handed to the dialog
	 * as its font list.
	 */
	private List<String> mAvailableFontNames;

    public FontDialogCellEditor()
    {
        super();
    }

    public FontDialogCellEditor(Composite parent, int style)
    {
        super(parent, style);
    }

    public FontDialogCellEditor(Composite parent)
    {
        super(parent);
    }

    /**
     * Create a new cell editor instance.
     * @param enableFontStyles <code>true</code> if the cell editor should support font attributes like italic or bold,
     * <code>false</code> if only font size and font name shall be available for editing.
     */
    public FontDialogCellEditor(Composite parent, ILabelProvider labelProvider, boolean enableFontStyles, List<String> availableFontNames)
    {
        super(parent);

        mLabelProvider = labelProvider;
        mEnableFontStyles = enableFontStyles;
        mAvailableFontNames = availableFontNames;
    }

    /*
     * @see DialogCellEditor.openDialogBox(Control)
     */
    @Override
	protected Object openDialogBox(Control cellEditorWindow)
    {
		FontDialog ftDialog = new FontDialog(cellEditorWindow.getShell(), mEnableFontStyles);
		if (mAvailableFontNames != null) {
			ftDialog.setFontList(mAvailableFontNames);
		}
		Object o = getValue();
		// Defaults used when the current value is not a FontInformation: the control text color
		// and no background.
		Color color = Color.CONTROL_TEXT;
		Color bgColor = null;
		if ((o != null) && (o instanceof FontInformation)) {
			FontInformation fi = (FontInformation) o;
			DialogFont df = new DialogFont(fi.getMTextName(), fi.getFontFamily(), fi.getPointSize(), fi.getAttributes());
			ftDialog.setDialogFont(df);
			color = fi.getColor();
			bgColor = fi.getBackgroundColor();
		}
		int dialogResult = ftDialog.open();

		if (dialogResult == Window.OK) {
			DialogFont dialogFont = ftDialog.getDialogFont();
			return new FontInformation(dialogFont.getFontName(), dialogFont.getFontFamily(), dialogFont.getFontName(),
					dialogFont.getPointSize(), color, bgColor, dialogFont.getStyle());
		} else {
			// Any result other than OK returns the unchanged current value, so the edit has no
			// effect.
			return getValue();
		}
	}

    @Override
	protected void updateContents(Object value) {
		Label label = getDefaultLabel();
		// Without a default label there is nothing to update.
		if (label == null) {
			return;
		}

		if (value instanceof FontInformation) {
			if (mLabelProvider != null) {
				label.setText(mLabelProvider.getText(value));
			} else {
				FontInformation fontInfo = (FontInformation) value;
				label.setText(fontInfo.getFontName() + ", " + fontInfo.getPointSize());
			}
		} else {
			// Other values, such as null, are displayed by the superclass.
			super.updateContents(value);
		}
	}
}
