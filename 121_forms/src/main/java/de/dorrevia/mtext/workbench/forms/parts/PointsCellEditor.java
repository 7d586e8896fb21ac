/*
 * Edits a point array in a PointsDialog, and whatever the dialog's open returns becomes the new
 * value. The cell shows a fixed label taken from the localized POINTS_PROPERTY_LABEL string and
 * never displays the points themselves.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The cell editor for points property.
 */
public class PointsCellEditor extends DeletableDialogCellEditor {

	/**
	 * This constructor sets no label text.
	 */
	public PointsCellEditor() {
	}

	public PointsCellEditor(Composite parent) {
		this(parent, SWT.NONE);
	}

	public PointsCellEditor(Composite parent, int style) {
		super(parent, style);
		Localizator localizator = FormsEditorPlugin.getDefault()
														.getLocalizator();
		getDefaultLabel().setText(" " + localizator.getString("POINTS_PROPERTY_LABEL"));
	}
	
	protected Object openDialogBox(Control cellEditorWindow) {
		Object value = doGetValue();
		PointsDialog dialog = new PointsDialog(getControl().getShell(), (Point[])value);
		// The result of open replaces the value as is, without further checks.
		value = dialog.open();
		return value; 
	}
	
	/**
	 * Left empty so the label text set in the constructor is never overwritten by the value.
	 */
	@Override
	protected void updateContents(Object value) {
		
		// do nothing
	}
}
