/*
 * Edit domain for the layout designer that can take a supplied command stack and loads its default
 * tool only once construction has finished.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorPart;

public class LayoutDesignerEditDomain extends DefaultEditDomain {

	private boolean mInitialized;

	public LayoutDesignerEditDomain(IEditorPart editorPart,
			CommandStack commandStack) {
		super(editorPart);
		if (commandStack != null)
			setCommandStack(commandStack);
		mInitialized = true;
		loadDefaultTool();
	}

	@Override
	public void loadDefaultTool() {
		// Until the constructor sets the flag, calls are ignored, including any made from the
		// superclass constructor, so the tool is loaded after any supplied command stack is set.
		if (mInitialized)
			super.loadDefaultTool();
	}
}
