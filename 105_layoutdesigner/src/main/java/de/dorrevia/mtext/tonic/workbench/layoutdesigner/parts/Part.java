/*
 * Contract for the layout designer's edit parts: a typed bounds model, a parent of the same kind,
 * and access to the model and page-type providers.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;

import org.eclipse.gef.EditPart;

public interface Part<M extends AbstractBoundsModel> extends EditPart {
	M getTypedModel();
	Part getParent();

	ModelProvider getModelProvider();

	ModelPageTypeProvider getPageProvider();
}
