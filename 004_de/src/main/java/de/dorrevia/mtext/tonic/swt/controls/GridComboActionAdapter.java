/*
 * Builds a read-only icon combo for one grid row and sends its selection events to a grid item
 * handler. The factory creates the combo and attaches a handler that holds the action, the row
 * index and a provider reading the combo text. The adapter's property, value and selection
 * callbacks have empty bodies, so the inherited combo adapter logic does not run.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class GridComboActionAdapter extends ComboActionAdapter {
	public static class GridComboWidgetFactory extends AbstractWidgetFactory {
		private final int mGridRow;

		GridComboWidgetFactory(Composite parent, int gridRow) {
			super(parent);
			mGridRow = gridRow;
		}

		@Override
		Widget createWidget(Action action,  Composite parent) {
			final IconTextCombo combo = new IconTextCombo(parent, SWT.READ_ONLY | SWT.BORDER, false, true);
			// The provider reads the combo text only when the handler asks, so it returns the
			// selection current at that moment rather than at creation.
			GridActionAdapter.GridItemControlHandler handler = new GridActionAdapter.GridItemControlHandler(combo, action, mGridRow, new GridActionAdapter.GridItemStringValueProvider() {
				@Override
				public String getValue() {
					return combo.getText();
				}
			});
			initListener(combo, handler);
			return combo;
		}

		void initListener(IconTextCombo combo, GridActionAdapter.GridItemControlHandler handler) {
			Listener listener = new DefaultControlEventListener<>(handler);
			// A single listener serves both plain and default selection, so either event goes
			// through the same handler.
			combo.addListener(SWT.Selection, listener);
			combo.addListener(SWT.DefaultSelection, listener);
		}
	}

	public GridComboActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
		super(widgetFactory, action, resourceAccessor);
	}

	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {
	}

	@Override
	void applyValue(Object newValue) {
	}

	@Override
	protected void widgetSelected() {
	}

	@Override
	protected void widgetDefaultSelected() {
	}
}
