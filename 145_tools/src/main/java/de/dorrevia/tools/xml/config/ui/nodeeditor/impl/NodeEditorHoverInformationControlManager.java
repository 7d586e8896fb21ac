/*
 * Hover manager that shows one fixed tooltip string for one control. install registers the control
 * and stores the text. It also adds a NodeEditorInformationControlReplacer built around a
 * resizable DefaultInformationControl. computeInformation then reports that text for the whole
 * control area, and dispose records its state for isDisposed.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.jface.text.AbstractHoverInformationControlManager;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NodeEditorHoverInformationControlManager extends AbstractHoverInformationControlManager {

	private String mTooltip;
	private boolean mDisposed = false;

	public NodeEditorHoverInformationControlManager(IInformationControlCreator creator) {
		super(creator);
		// Limits the hover to 100 by 100, enforced as a maximum size but not as a minimum.
		setSizeConstraints(100, 100, false, true);
	}

	protected void computeInformation() {
		Control subjectControl = getSubjectControl();
		Rectangle bounds = subjectControl.getBounds();
		// The area is the full control in its own coordinates, so hovering anywhere over it shows
		// the text.
		setInformation(mTooltip, new Rectangle(0, 0, bounds.width, bounds.height));
	}

	public void install(Control subjectControl, String tooltip) {
		install(subjectControl);
		// The text is read only in computeInformation, when a hover occurs, so setting it after
		// install still takes effect.
		this.mTooltip = tooltip;
		IInformationControlCreator informationControlCreator = new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell shell) {
				return new DefaultInformationControl(shell, true);
			}
		};
		NodeEditorInformationControlReplacer informationControlReplacer = new NodeEditorInformationControlReplacer(
				informationControlCreator);
		informationControlReplacer.install(subjectControl);
		getInternalAccessor().setInformationControlReplacer(informationControlReplacer);
	}

	@Override
	public void dispose() {
		super.dispose();
		mDisposed = true;
	}

	public boolean isDisposed() {
		return mDisposed;
	}
}
