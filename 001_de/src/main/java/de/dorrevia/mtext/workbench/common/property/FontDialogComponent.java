package de.dorrevia.mtext.workbench.common.property;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

/**
 * The base class for dialog subcomponents to control properties of the {@link FontInformation} class.
 * 
 */
public abstract class FontDialogComponent extends Composite {
	/**
	 * A listener interface for notification of changed values within a {@link FontDialogComponent}.
	 */
	public interface ValueChangedListener {
		/**
		 * A value within the {@link FontDialogComponent} has changed.
		 * 
		 * @param sender
		 *            the sender of this notification. This can be the component itself or one of its subcomponents.
		 */
		void valueChanged(Composite sender);
	}

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice. Removing it takes out
	 * only one entry.
	 */
	private final ArrayList<ValueChangedListener> mListeners = new ArrayList<ValueChangedListener>();

	public FontDialogComponent(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Adds a {@link ValueChangedListener} to be notified of changed values in this component.
	 */
	public void addValueChangedListener(ValueChangedListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Removes a {@link ValueChangedListener} to be notified of changed values in this component.
	 */
	public void removeValueChangedListener(ValueChangedListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Listeners are notified in the order they were added. The sender is always this component.
	 */
	protected void fireValueChanged() {
		for (int i = 0; i < mListeners.size(); i++)
			mListeners.get(i).valueChanged(this);
	}
}
