/*
 * Edits a color property in a table cell. The cell shows the color's property text in a label, and
 * the dialog button opens a color picker seeded with the current value. openDialogBox converts
 * between the editor's CMYK or RGB colors and the picker's color type in both directions, and
 * updateContents refreshes the label from the value. Listeners registered through
 * addActivationListener are told about activation and deactivation before the base class handles
 * them, with the event data telling which one happened.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerDialog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

public class MTextColorCellEditor extends DeletableDialogCellEditor {

	/**
	 * Padding added to the label's width in the preferred size and subtracted from the cell width
	 * when the label is placed.
	 */
	private static final int GAP = 6;

	private Composite composite;

	private Label rgbLabel;
	
	private Set<Listener> mActivationListeners = new HashSet<Listener>(); 
	
	// Indicates whether the default color option is shown in the
	// color selection dialog.
	private boolean mShowDefaultColorOption = false;

	// Indicates whether the option "None" is shown in the
	// color selection dialog.
	private boolean mShowNoneColorOption = false;
	
	/**
	 * Composite layout for the color label.
	 */
	private class ColorCellLayout extends Layout {
		public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
			// When both hints are given they are used as they are; otherwise the size is the
			// label's natural size widened by GAP.
			if (wHint != -1 && hHint != -1)
				return new Point(wHint, hHint);

			Point rgbSize = rgbLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			return new Point(GAP + rgbSize.x, rgbSize.y);
		}

		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();

			Point rgbSize = rgbLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			// Centers the label vertically: for a client height of 20 and a label height of 14, ty
			// is 3, and a label taller than the cell is pinned to the top.
			int ty = (bounds.height - rgbSize.y) / 2;
			if (ty < 0) {
				ty = 0;
			}
			// The label starts 5 pixels in from the left and spans the client width less GAP.
			rgbLabel.setBounds(5, ty, bounds.width - GAP, bounds.height);
		}
	}

	public MTextColorCellEditor(Composite parent, boolean showDefaultColorOption, 
			boolean showNoneColorOption) {
		// Both flags are handed to each dialog this editor opens; the other constructor leaves
		// both options off.
		super(parent, SWT.NONE);

		mShowDefaultColorOption = showDefaultColorOption;
		mShowNoneColorOption = showNoneColorOption;
	}  
	
	public MTextColorCellEditor(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected Control createContents(Composite cell) {
		Color bg = cell.getBackground();
		composite = new Composite(cell, getStyle());
		composite.setBackground(bg);
		composite.setLayout(new ColorCellLayout());

		rgbLabel = new Label(composite, SWT.LEFT);
		rgbLabel.setBackground(bg);
		rgbLabel.setFont(cell.getFont());
		
		return composite;
	}

	protected Object openDialogBox(Control cellEditorWindow) {

		Object value = this.getValue();
		ColorPickerColor startAt = null;
		if (value != null) {
			// CMYKColor is tested first because it is itself a device Color (it is assigned to one
			// further down), so the general branch would also accept it and lose the CMYK
			// components.
			if (value instanceof CMYKColor) {
				CMYKColor color = (CMYKColor) value;
				startAt = new ColorPickerColor(color.c(), color.m(), color.y(), color.k());
			} else {			
				de.dorrevia.mtext.editor.device.Color color = (de.dorrevia.mtext.editor.device.Color) value;
				startAt = new ColorPickerColor(color.r(), color.g(), color.b());
				
				// NONE still carries RGB values, so the start color is built from them and the
				// return type then marks it as no color.
				if (de.dorrevia.mtext.editor.device.Color.NONE.equals(color)) {
					startAt.setReturnType(ColorPickerColor.ReturnType.NONE);
				}
			}
		}

		final ColorPickerDialog dialog = new ColorPickerDialog(cellEditorWindow
				.getShell(), startAt, null, mShowDefaultColorOption,
				mShowNoneColorOption);

		// A null return, as on cancel, leaves the cell value unchanged.
		if (dialog.open() == Window.OK) {
			
			ColorPickerColor result = dialog.getColor();
			de.dorrevia.mtext.editor.device.Color color = null;
			
			// The picker's return type decides the result: CMYK builds a CMYKColor from the four
			// components, NONE maps to the shared NONE color, DEFAULT is applied at once as null,
			// and any other type is read as RGB.
			if (result.getReturnType() == ColorPickerColor.ReturnType.CMYK) {
				color = new CMYKColor(result.getCmyk()[0], result.getCmyk()[1],
						result.getCmyk()[2], result.getCmyk()[3]);
			} else if (result.getReturnType() == ColorPickerColor.ReturnType.NONE) {
				color = de.dorrevia.mtext.editor.device.Color.NONE;
			} else if (result.getReturnType() == ColorPickerColor.ReturnType.DEFAULT) {
				// The default color is null, which the caller takes for a cancelled dialog, so it
				// is applied here as Delete applies it.
				doSetValue(null);
				fireApplyEditorValue();
				return null;
			} else {
				color = new de.dorrevia.mtext.editor.device.Color(result.getRgb()[0], result.getRgb()[1],
						result.getRgb()[2]);
			}
			
			return color;
		}

		return null;
	}

	@Override
	protected void updateContents(Object value) {
		de.dorrevia.mtext.editor.device.Color color = (de.dorrevia.mtext.editor.device.Color) value;
		// A null value, as left by the default option, shows an empty label.
		rgbLabel.setText(color == null ? "" : color.toColorPropertyString());
	}
	
	@Override
	public void activate() {
		
		// Listeners run before the base class activates the editor; the set keeps each listener
		// once and calls them in no fixed order.
		if (mActivationListeners != null) {
			Event event = new Event();
			event.data = Boolean.valueOf(true);
			Iterator<Listener> it = mActivationListeners.iterator();
			while (it.hasNext())
				it.next().handleEvent(event);		
		}
		
		super.activate();
	}

	@Override
	public void deactivate() {
		
		if (mActivationListeners != null) {
			Event event = new Event();
			event.data = Boolean.valueOf(false);
			Iterator<Listener> it = mActivationListeners.iterator();
			while (it.hasNext())
				it.next().handleEvent(event);		
		} 
		
		// Deactivation likewise notifies the listeners, with false, before the base class
		// deactivates.
		super.deactivate();
	}		
	
	/**
	 * Add a listener for tracking activations. The listener is notified
	 * when this cell editor is activated and deactivated; the event data
	 * is <code>true</code> on activation and <code>false</code> on
	 * deactivation.
	 * 
	 * @param listener the listener
	 */	
	public void addActivationListener(Listener listener) {
		mActivationListeners.add(listener);
	}
	
	/**
	 * Removes an activation listener.
	 * 
	 * @param listener the listener
	 */		
	public void removeActivationListener(Listener listener) {
		mActivationListeners.remove(listener);
	}	
}
