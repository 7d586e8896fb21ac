/*
 * Binds an SWT Text field to an action's PARAMETER property in both directions. Focus loss,
 * Selection and DefaultSelection events call update, which writes the text into the action and
 * performs it only when the value differs. Parameter changes coming from the action are written
 * back into the field under a flag, so update does not echo them back to the action.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class TextFieldActionAdapter
extends AbstractWidgetActionAdapter
implements AbstractWidgetActionAdapter.ActionValueUpdater {
	/**
	 * Set only while applyParameter writes into the field; update returns early while it is true.
	 */
	private boolean mInternalUpdate;

	public static class TextFieldWidgetFactory extends AbstractWidgetFactory {
		private final int mStyle;

		public TextFieldWidgetFactory(Composite parent, int style) {
			super(parent);
			mStyle = style;
		}

		@Override
		Widget createWidget(Action action, Composite parent) {
			// If no title panel is created, the Text is returned directly with a 200-pixel width
			// hint; otherwise the panel is returned and gets the same GridData object as the text.
			Composite panel = createEntryTitle(action, parent, 100);
			final Text text = new Text(panel, SWT.BORDER | mStyle);
			GridData data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true;
			// The 50-pixel height is used only when the style is exactly SWT.MULTI, not when MULTI
			// is combined with other bits.
			if (mStyle == SWT.MULTI)
				data.heightHint = 50;

			text.setLayoutData(data);
			if (panel == parent) {
					data.widthHint = 200;
					return text;
			}
			panel.setLayoutData(data);
			return panel;
		}
	}

	public TextFieldActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
		super(widgetFactory, action, resourceAccessor);
		initListener();
	}

	private void initListener() {
		Listener listener = new TextFieldEventListener(this);
		// The listener is added to the Text widget itself, even when the factory wrapped it in a
		// title panel.
		getText().addListener(SWT.FocusOut, listener);
		getText().addListener(SWT.Selection, listener);
		getText().addListener(SWT.DefaultSelection, listener);}

	@Override
	protected void initUI() {
		super.initUI();
		// The widget may not exist yet; in that case the action's parameter is not copied into the
		// field.
		if (getWidget() != null)
			applyParameter(getAction().getProperty(Action.PARAMETER));
	}

    /** {@inheritDoc} */
	@Override
	protected void widgetSelected() {
		// Nothing to do, updates are driven by the events of the Text control.
	}

	Text getText() {
		return findWidgetClass(getWidget(), Text.class);
	}

	@Override
	<T extends Widget> Class<T> getWidgetClass() {
		return (Class<T>) (Class) Text.class;
	}

	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {
		// Skips property changes raised while update is pushing a value into the action, so that
		// value is not written back into the field.
		if (isUpdating())
			return;

		if (Action.PARAMETER.equals(property))
			applyParameter(newValue);
		super.propertyChange(action, property, oldValue, newValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void applyEnabled(boolean value) {
		super.applyEnabled(value);
		getText().setEnabled(value);
	}

	/** {@inheritDoc} */
	@Override
	protected void applyDescription(String value) {
		super.applyDescription(value);
		// The description appears as the field's hint text only when the action has no title.
		if (value != null && Utils.isEmpty(getAction().getProperty(Action.TITLE)))
			getText().setMessage(value);
	}

	@Override
	protected void applyParameter(Object value) {
		mInternalUpdate = true;
		try {
			// A null parameter shows as empty text.
			getText().setText(value == null ? "" : value.toString());
		} finally {
			mInternalUpdate = false;
		}
	}

	// Interface ActionValueUpdater

	@Override
	public void update() {
		// Avoid any recursive update
		if (mInternalUpdate)
			return;
		beginUpdate();
		try {
			String value = getText().getText();
			Action action = getAction();
			// Leaving the field without editing it finds the value unchanged, so the action is not
			// performed.
			if (!Utils.nullEqual(value, action.getParameter())) {
				action.setProperty(Action.PARAMETER, value);
				action.perform();
			}
		} finally {
			endUpdate();
		}
	}

	/** Event Listener used internally for the Text Field. */
	static class TextFieldEventListener extends DefaultControlEventListener {

		TextFieldEventListener(AbstractWidgetActionAdapter.ActionValueUpdater updater) {
			super(updater);
		}

		@Override
		public void handleEvent(Event event) {
			// All three event types commit the current text; other event types are ignored.
			switch (event.type) {
			case SWT.Selection:
			case SWT.DefaultSelection:
			case SWT.FocusOut:
				mUpdater.update();
				break;
			}
		}
	}
}
