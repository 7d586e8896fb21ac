/*
 * Table cell editor that edits a color through a color picker dialog. The current cell value seeds
 * the dialog, and the dialog result is mapped back to a color. Cancel, or a cell value that is not
 * a color, gives null.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor.ReturnType;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerDialog;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ColorCellEditor extends DialogCellEditor {

	private ColorPickerColor[] mPaletteColors = null;
	
	public ColorCellEditor(Composite parent, ColorPickerColor[] paletteColors) {
		super(parent);
		mPaletteColors = paletteColors;
	}
	
	public ColorCellEditor(Composite parent) {
		super(parent);
	}
	
	@Override
	protected Object openDialogBox(Control parent) {
		Object value = getValue();
		// Only null or a color is handled here. Any other value skips the dialog and yields null.
		if (value == null || value instanceof Color) {
			ColorPickerColor defaultColor = null;
			if (value != null) {
				Color color = (Color) value;
				if (color.isRGB()) {
					defaultColor = new ColorPickerColor(color.getR(), color.getG(), color.getB(), color.getAlpha());
					// The none color is an RGB color, so it is flagged with the NONE return type
					// on the dialog's initial color.
					if (Color.NONE.equals(color)) {
						defaultColor.setReturnType(ReturnType.NONE);
					}
				}
				else {
					defaultColor = new ColorPickerColor(color.getC(), color.getM(), color.getY(), color.getK());
				}
			}
			ColorPickerDialog dlg = new ColorPickerDialog(parent.getShell(), defaultColor, mPaletteColors, false, true);
			if (dlg.open() == Window.OK) {
				ColorPickerColor result = dlg.getColor();
				Color tonicColor;
				if (result.getReturnType() == ReturnType.CMYK) {
					// The CMYK result is rebuilt at full opacity (alpha 1.0).
					tonicColor = Color.fromCMYKFloat(result.getCmyk()[0], result.getCmyk()[1], result.getCmyk()[2],
							result.getCmyk()[3], 1.0f);
				}
				else if (result.getReturnType() == ReturnType.DEFAULT) {
					// The DEFAULT return type gives no color at all, which is returned as null.
					tonicColor = null;
				}
				else if (result.getReturnType() == ReturnType.NONE) {
					tonicColor = Color.NONE;
				}
				else {
					// Any other return type is read as RGB, and alpha is fixed at 255, so a
					// transparency set in the picker is not kept.
					tonicColor = Color.fromRGBA(result.getRgb()[0], result.getRgb()[1], result.getRgb()[2], 255);
				}
				return tonicColor;
			}
		}
		return null;
	}
}
