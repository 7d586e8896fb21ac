/*
 * Keeps the indeterminate flag for an owner component. Each change toggles italic on the owner's
 * font, pushes that font to every nested JComponent, then notifies listeners. The listener list is
 * created on first registration, holds no null or duplicate entries, and is called in reverse
 * order of registration.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class IndeterminateFieldDelegate implements IndeterminateField {
	private final JComponent mOwner;
	private boolean mIndeterminate;
	private List<IndeterminateFieldListener> mListeners;

	public IndeterminateFieldDelegate(JComponent owner) {
		mOwner = owner;
	}

	@Override
	public boolean isIndeterminate() {
		return mIndeterminate;
	}

	@Override
	public void setIndeterminate(boolean value) {
		// Setting the current value again does nothing: no font change and no notification.
		if (value != mIndeterminate) {
			mIndeterminate = value;
			changeOwnerFont(value);
			fireIndeterminateChanged();
		}
	}

	private void changeOwnerFont(boolean value) {
		Font font = mOwner.getFont();
		// Only the italic bit changes and other style bits stay; clearing it on BOLD|ITALIC gives
		// BOLD.
		int style = font.getStyle();
		if (value) {
			style |= Font.ITALIC;
		} else if ((style & Font.ITALIC) != 0) {
			style -= Font.ITALIC;
		}
		font = font.deriveFont(style);
		// Every nested JComponent receives this same font, replacing any font of its own.
		applyFont(mOwner, font);
	}

	private void applyFont(JComponent component, Font font) {
		component.setFont(font);
		for (int i = 0; i < component.getComponentCount(); i++) {
			Component child = component.getComponent(i);
			if (child instanceof JComponent) {
				applyFont((JComponent) child, font);
			}
		}
	}

	private void fireIndeterminateChanged() {
		if (mListeners == null) {
			return;
		}
		// Iterates from the end, so the listener registered last is called first.
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).indeterminateChanged(mOwner, mIndeterminate);
		}
	}

	@Override
	public void addIndeterminateFieldListener(IndeterminateFieldListener listener) {
		if (mListeners == null) {
			mListeners = new ArrayList<IndeterminateFieldListener>();
		}
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeInderminateFieldListener(IndeterminateFieldListener listener) {
		if (mListeners == null) {
			return;
		}
		// Nulls are never added, so removing null or an unknown listener changes nothing.
		mListeners.remove(listener);
	}
}
