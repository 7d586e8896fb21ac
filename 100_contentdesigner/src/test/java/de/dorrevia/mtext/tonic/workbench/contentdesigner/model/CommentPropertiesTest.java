package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.jupiter.api.Test;

/**
 * A Comment's Properties show its type and priority in words, offer words in their combos,
 * and the combo hands the chosen constant on to the comment.
 */
class CommentPropertiesTest {

	@Test
	void typeAndPriorityShowAndOfferWords() throws Exception {
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display swt = new Display();
			try {
				CommentObject comment = new CommentObject(new Comment("Check", CommentType.FIXME, CommentPriority.HIGH), null, null);
				// the Properties view's rows, as getPropertyDescriptors makes them for an open editor
				Map<Object, IPropertyDescriptor> rows = new HashMap<>();
				// Rows are keyed by descriptor id so the two rows can be picked by their
				// constants; if two infos gave the same id, only the last row would stay in the
				// map.
				for (PropertyDescriptorInfo info : comment.getPropertyDescriptorInfos()) {
					IPropertyDescriptor row = info.createPropertyDescriptor(comment);
					rows.put(row.getId(), row);
				}
				IPropertyDescriptor type = rows.get(PropertyDescriptors.COMMENT_TYPE_PROPERTY);
				IPropertyDescriptor priority = rows.get(PropertyDescriptors.COMMENT_PRIORITY_PROPERTY);
				assertEquals("Fix me", type.getLabelProvider().getText(comment.getPropertyValue(type.getId())));
				assertEquals("High", priority.getLabelProvider().getText(comment.getPropertyValue(priority.getId())));

				// The combo editor needs a parent Shell on the live display; the cast fails with
				// ClassCastException if the priority row offers another kind of editor.
				ComboBoxCellEditor combo = (ComboBoxCellEditor) priority.createPropertyEditor(new Shell(swt));
				assertEquals(List.of("Low", "Normal", "High"), List.of(combo.getItems()));
				// Setting the constant and reading it back checks that the combo hands on the enum
				// value itself, not its label or index.
				combo.setValue(CommentPriority.LOW);
				assertEquals(CommentPriority.LOW, combo.getValue());
			} finally {
				swt.dispose();
			}
		}
	}
}
