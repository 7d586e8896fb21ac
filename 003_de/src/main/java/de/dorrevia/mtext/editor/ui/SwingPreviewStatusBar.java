/*
 * Status bar for the print preview that holds a single message component, through which the
 * message text is set and read.
 */
package de.dorrevia.mtext.editor.ui;

import javax.swing.JComponent;

public class SwingPreviewStatusBar extends SwingStatusLine implements IPreviewStatusBar {
	private final SwingStatusLineMessage mMessage;

	public SwingPreviewStatusBar(JComponent parent) {
		super(parent);
		
		mMessage = new SwingStatusLineMessage(this);
		addComponent(mMessage);
	}

	@Override
	public void setMessage(String message) {
		mMessage.setText(message);
	}

	@Override
	public String getMessage() {
		return mMessage.getText();
	}
}
