/*
 * Supplies the cell editor for a numbering level's number. The editor validates input against the
 * level numbers gathered from the parent level. It rejects blank, non-numeric and negative input,
 * and any number already in that list. A value passes only when the validator returns null;
 * otherwise the validator returns a localized message.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

/**
 * Value object for the level number.
 * 
 * 
 */
public class LevelNumberValueObject extends IntegerValueObject {

	public LevelNumberValueObject(PropertyValueObjectParent parent, Integer value, String name) {
		super(parent, value, name);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent) {
		PropertyValueObjectParent levelValueObject = getParent();
		// The parent must be a LevelValueObject or this cast fails. The list is read once here, so
		// the validator checks against the numbers as they were when the editor was built.
		List<Integer> levelNumbers = StyleTreeModelUtils.getLevelNumbers((LevelValueObject) levelValueObject);
		CellEditor cellEditor = CellEditorFactories.createCellEditor(Integer.class, parent, null);
		cellEditor.setValidator(new ICellEditorValidator() {
			public String isValid(Object value) {
				if (value == null || value.toString().length() == 0) {
					return Messages.format("StyleView.LEVEL_NUMBER_INVALID");
				}

				try {
					int intValue = Integer.parseInt(value.toString());
					if (intValue < 0) {
						return Messages.format("StyleView.LEVEL_NUMBER_INVALID");
					}

					// Example with level numbers [1, 2]: "3" returns null and is accepted. "2"
					// gives the already-exist message. "-1" and "x" give the invalid message.
					if (!levelNumbers.contains(intValue)) {
						return null;
					}

					return Messages.format("StyleView.LEVEL_NUMBER_ALREADY_EXIST", intValue);

				} catch (NumberFormatException e) {
					return Messages.format("StyleView.LEVEL_NUMBER_INVALID");
				}
			}
		});
		return cellEditor;
	}

}
