/*
 * Builds a unit-value spinner for one grid row and reports its edits to a grid item handler. The
 * factory makes the spinner fill its cell and builds a handler whose provider formats the current
 * selection as localized text. It registers one listener for selection, focus loss and traversal.
 * The adapter's listener setup, property change and parameter application have empty bodies, so
 * the inherited unit-value adapter logic does not run.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class GridUnitValueActionAdapter extends UnitValueActionAdapter {
	public static class GridSpinnerWidgetFactory extends AbstractWidgetFactory {
		private final int mGridRow;

		GridSpinnerWidgetFactory(Composite parent, int gridRow) {
			super(parent);
			mGridRow = gridRow;
		}

		@Override
		Widget createWidget(Action action, Composite parent) {
			// The third argument is true only when the action's role is UNIT_VALUE_AND_RELATIVE.
			UnitValueSpinner spinner = new UnitValueSpinner(parent, SWT.BORDER, AbstractAction.Role.UNIT_VALUE_AND_RELATIVE == action.getRole(), false, true);
			spinner.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

			final UnitValueSpinner spinnerParam = spinner;
			GridActionAdapter.GridItemControlHandler handler = new GridActionAdapter.GridItemControlHandler(spinnerParam, action, mGridRow, new GridActionAdapter.GridItemStringValueProvider() {
				@Override
				public String getValue() {
					// The value is formatted in its own unit and localized on each request, so the
					// text matches the spinner at that moment.
					UnitValue value = spinnerParam.getSelection();
					return UnitValueActionAdapter.localize(value.toString(value.getUnit()));
				}
			});

			UnitSpinnerEventListener listener = new UnitSpinnerEventListener(handler);
			spinner.addListener(SWT.Selection, listener);
			// Besides selection, the listener also receives focus loss and traversal, so leaving
			// the spinner reaches the handler too.
			spinner.addListener(SWT.FocusOut, listener);
			spinner.addListener(SWT.Traverse, listener);

			return spinnerParam;
		}
	}

	public GridUnitValueActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
		super(widgetFactory, action, resourceAccessor);
	}

	@Override
	void initListener() {
	}

	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {
	}

	@Override
	 protected void applyParameter(Object newValue) {
	}
}
