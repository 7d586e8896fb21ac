/*
 * Model input whose root is a PathModelNode.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

public class PathModelInput extends AbstractModelInput<PathModelNode>
{

	public PathModelInput(PathModelNode modelRoot)
	{
		super(modelRoot);
	}

}
