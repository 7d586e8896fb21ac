/*
 * A JTextField whose indeterminate flag is kept by an IndeterminateFieldDelegate and cleared by
 * any change to its document, whether typed or set from code. Only the document present at
 * construction is watched.
 */
package de.dorrevia.mtext.editor.device.swing;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnhancedJTextField extends JTextField implements IndeterminateField {

	private final IndeterminateFieldDelegate mIndeterminateDelegate;

	public EnhancedJTextField() {
		// Every insert, removal or attribute change clears the flag. For example, setText after
		// setIndeterminate(true) runs a remove and an insert and leaves the field determinate.
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				setIndeterminate(false);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				setIndeterminate(false);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				setIndeterminate(false);
			}
		});
		mIndeterminateDelegate = new IndeterminateFieldDelegate(this);
	}

	@Override
	public boolean isIndeterminate() {
		return mIndeterminateDelegate.isIndeterminate();
	}

	@Override
	public void setIndeterminate(boolean value) {
		mIndeterminateDelegate.setIndeterminate(value);
	}

	@Override
	public void addIndeterminateFieldListener(IndeterminateFieldListener listener) {
		mIndeterminateDelegate.addIndeterminateFieldListener(listener);
	}

	@Override
	public void removeInderminateFieldListener(IndeterminateFieldListener listener) {
		mIndeterminateDelegate.removeInderminateFieldListener(listener);
	}
}
