/*
 * Opens a PdfFieldsTreeDialog on a section object that answers every property with one shared
 * PdfFieldsTreeModel, reaches the dialog's private tree viewer by reflection, presses the button
 * found by its Add caption, then starts and applies an edit on the first child of the model's root
 * without changing the value. The dialog's result must then be that same model instance. The
 * display exists only inside the Xvfb wrapper and is disposed in finally.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PdfFieldsTreeModel;

import java.lang.reflect.Field;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A field added with the Add button stays in the dialog's result when a cell of it is then
 * confirmed without a change.
 */
class PdfFieldsTreeDialogTest {

	@Test
	void addedFieldSurvivesAnUnchangedCellEdit() throws Exception {
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display display = new Display();
			try {
				PdfFieldsTreeModel model = new PdfFieldsTreeModel(null, null);
				// The override ignores the id and returns the model for any property, so whatever
				// the dialog reads from the section is the model built here.
				AttachmentSectionObject section = new AttachmentSectionObject(null, null, null) {
					@Override
					public Object getPropertyValue(Object id) {
						return model;
					}
				};
				PdfFieldsTreeDialog dialog = new PdfFieldsTreeDialog(new Shell(display), section);
				dialog.create();
				// Reflection ties the test to the private field's name; renaming it makes
				// getDeclaredField throw NoSuchFieldException.
				Field field = PdfFieldsTreeDialog.class.getDeclaredField("mTreeViewer");
				field.setAccessible(true);
				TreeViewer tree = (TreeViewer) field.get(dialog);

				// The first tree item is selected before Add is pressed; getItem throws if the
				// tree has no items after create.
				tree.getTree().setSelection(tree.getTree().getItem(0));
				// find returns null when no button carries the caption, and this call then fails
				// with NullPointerException.
				find(dialog.getShell(), Messages.getString("PdfFieldsTreeDialog.ADD_ITEM_CAPTION")).notifyListeners(SWT.Selection, new Event());
				tree.editElement(model.getRoot().getChildren().get(0), 0);
				tree.applyEditorValue();

				assertSame(model, dialog.getDialogResult());
			} finally {
				display.dispose();
			}
		}
	}

	/**
	 * Depth-first search through nested composites in child order; the first Button whose text
	 * equals the caption is returned, so of two buttons with the same caption the earlier one
	 * wins.
	 */
	private static Button find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			if (child instanceof Composite) {
				Button button = find((Composite) child, text);
				if (button != null)
					return button;
			}
		}
		return null;
	}
}
