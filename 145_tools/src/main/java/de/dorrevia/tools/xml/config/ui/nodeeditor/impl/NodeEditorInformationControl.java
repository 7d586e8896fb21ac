/*
 * DefaultInformationControl that records its own disposal and, when asked for a presenter creator,
 * supplies a resizable instance of the same class.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.widgets.Shell;

public class NodeEditorInformationControl extends DefaultInformationControl {
	private boolean mDisposed = false;
	private boolean mMouseOver = false;

	public NodeEditorInformationControl(Shell parent, boolean isResizable) {
		super(parent, isResizable);
	}

	public NodeEditorInformationControl(Shell parent, String tooltipAffordanceString) {
		super(parent, tooltipAffordanceString);
	}

	@Override
	public void dispose() {
		// The flag is set before super.dispose, so isDisposed already reports true while the base
		// class disposes.
		mDisposed = true;
		super.dispose();
	}

	public boolean isDisposed() {
		return mDisposed;
	}

	public IInformationControlCreator getInformationPresenterControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell shell) {
				return new NodeEditorInformationControl(shell, true);
			}
		};
	}

	public boolean isMouseOver() {
		return mMouseOver;
	}
}
