/*
 * A property descriptor shows a points value as a fixed localized label and edits it with a
 * PointsCellEditor unless the descriptor is read-only.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class PointsPropertyDescriptor extends ReadOnlyPropertyDescriptor {

	public PointsPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	@Override
	public ILabelProvider getLabelProvider() {
		return new PointsLabelProvider();
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// Read-only descriptors use the superclass editor instead of the points dialog editor.
		if (isReadOnly()) return super.createPropertyEditor(parent);
		CellEditor pointsEditor = new PointsCellEditor(parent);
		return pointsEditor;
	}

	private class PointsLabelProvider extends BaseLabelProvider implements ILabelProvider {
		Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();

		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			// The element is ignored, so every points value shows the same text.
			return localizator.getString("POINTS_PROPERTY_LABEL");
		}
	}
}
