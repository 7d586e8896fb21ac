/*
 * Describes a text property holding a keyboard shortcut. The property is edited with
 * ShortcutCellEditor and displayed by parsing the stored string with
 * ShortcutTextExtension.parseShortcut and formatting the result.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class InfoShortcutPropertyDescriptor extends TextPropertyDescriptor {
	public InfoShortcutPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		return new ShortcutCellEditor(parent);
	}

	@Override
	public ILabelProvider getLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				// A null value, or a string that fails to parse, shows as null. A parse failure is
				// also logged through CommonPlugin.
				if (element != null) {
					try {
						return ShortcutTextExtension.parseShortcut(element.toString()).format();
					} catch (ParseException e) {
						CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
						return null;
					}
				} else {
					return null;
				}
			}
		};
	}
}
