/*
 * Supplies JFace with information controls that are bound to one content designer page.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.widgets.Shell;

public class ContentDesignerInformationControlCreator implements IInformationControlCreator {
	private ContentDesignerPage mPage;

	public ContentDesignerInformationControlCreator(ContentDesignerPage page) {
		mPage = page;
	}

	public IInformationControl createInformationControl(Shell parent) {
		// Each call creates a new control, always with the flag set to true and the page passed to
		// this creator's constructor.
		return new ContentDesignerInformationControl(parent, true, mPage);
	}
}
