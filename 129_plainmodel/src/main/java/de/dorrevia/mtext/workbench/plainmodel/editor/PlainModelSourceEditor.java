/*
 * Source editor for plain model files. It passes true to the MTextSourceEditor constructor,
 * attaches the model source help context to the parent composite once the base controls exist, and
 * reads resource properties through ModelProperties.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.plainmodel.HelpIds;

import org.eclipse.swt.widgets.Composite;

/**
 * {@link MTextSourceEditor} specialized for editing MTEXT plain models.
 */
public class PlainModelSourceEditor extends MTextSourceEditor {
	/**
	 * Creates a new {@link PlainModelSourceEditor} instance.
	 */
	public PlainModelSourceEditor() {
		super(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		HelpIds.setHelpContextId(parent, "ID_ModelSourceCodeEditor");
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected ResourceProperties createResourceProperties() {
		// Properties are looked up for the file that is current at call time, so they follow
		// whichever file the editor has open.
		return ModelProperties.getModelProperties(getCurrentFile());
	}
}
