package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;

import org.eclipse.gef.commands.Command;

/**
 * Abstract superclass for commands that resolve model tree paths against the
 * root model of a layoutdesigner page.
 */
abstract class AbstractModelCommand extends Command
{
	/**
	 * Abstract base class for model element operations.
	 * 
	 * @param label
	 *            command label
	 * @param model
	 *            the model provider
	 * @param page
	 *            the reference to the layoutdesigner page
	 */
	public AbstractModelCommand(String label,
			ModelProvider model, ModelPageTypeProvider page)
	{
		// Both the provider and the page are kept, so paths resolve against whatever root the
		// provider returns at call time.
		super(label);
		mModel = model;
		mPage = page;
	}

	BasicModel resolve(ModelTreePath path)
	{
		// The root is fetched on every call. Results follow the current model, not the one present
		// when the command was created.
		return path.resolve(mModel.getRoot(mPage));
	}

	BasicModel resolveParent(ModelTreePath path)
	{
		return path.resolveParent(mModel.getRoot(mPage));
	}

	/**
	 * The model provider.
	 */
	private final ModelProvider mModel;

	private final ModelPageTypeProvider mPage;
	
}
