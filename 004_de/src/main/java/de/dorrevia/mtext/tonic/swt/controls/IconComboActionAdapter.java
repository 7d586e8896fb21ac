/*
 * Shows a read-only combo of icon-and-text entries for an action, optionally inside a title panel.
 * The factory sets a minimum width, which a given size overrides, and returns either the panel or
 * the bare combo. The adapter always finds the IconTextCombo inside its widget before clearing,
 * filling, selecting or reading items, so these operations work with or without the panel.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class IconComboActionAdapter extends AbstractComboActionAdapter {
	public static class IconComboWidgetFactory extends AbstractWidgetFactory {
		private final Point mSize;

		IconComboWidgetFactory(Composite parent) {
			this(parent, null);
		}

		IconComboWidgetFactory(Composite parent, Point size) {
			super(parent);
			mSize = size;
		}

		@Override
		Widget createWidget(Action action, Composite parent) {
			// When createEntryTitle hands back the parent itself no panel exists; this decides
			// both the fill alignment and which widget is returned.
			Composite panel = createEntryTitle(action, parent, SWT.DEFAULT);
			IconTextCombo combo = new IconTextCombo(panel, SWT.READ_ONLY | SWT.BORDER, false, false);
			GridData gd = new GridData();
			if (panel != parent) {
				gd.horizontalAlignment = SWT.FILL;
			}
			gd.grabExcessHorizontalSpace = true;
			// The default minimum width is 150; a given size replaces it and fixes the height,
			// e.g. size (200, 24) gives minimumWidth 200, minimumHeight 24 and heightHint 24.
			gd.minimumWidth = 150;
			if (mSize != null) {
				gd.minimumWidth = mSize.x;
				gd.minimumHeight = mSize.y;
				gd.heightHint = mSize.y;
			}
			combo.setLayoutData(gd);
			combo.setBackground(parent.getBackground());
			return panel == parent ? combo :panel;
		}
	}

	public IconComboActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
		super(widgetFactory, action, resourceAccessor);
	}

	@Override
	<T extends Widget> Class<T> getWidgetClass() {
		// The cast goes through the raw Class because Java cannot convert Class<IconTextCombo> to
		// Class<T> directly.
		return (Class<T>) (Class) IconTextCombo.class;
	}

	IconTextCombo getCombo() {
		// The widget may be a title panel, so the combo is looked up inside it.
		return findWidgetClass(getWidget(), IconTextCombo.class);
	}

	@Override
	void removeAllItems() {
		getCombo().removeAll();
	}

	@Override
	void addItem(UIPropertyValue value) {
		getCombo().add(value.getPropertyName(), getImageResource(value.getPropertySmallIcon()), value);
	}

	@Override
	void selectItem(int index) {
		getCombo().select(index);
	}

	@Override
	int getSelectedItemIndex() {
		return getCombo().getSelectionIndex();
	}
}
