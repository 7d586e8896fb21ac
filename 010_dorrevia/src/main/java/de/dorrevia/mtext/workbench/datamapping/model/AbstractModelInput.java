/*
 * Generic holder for a model's root object, fixed at construction and read back through
 * getModelRoot.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

public abstract class AbstractModelInput<T>
{
	private T mModelRoot;
	
	protected AbstractModelInput(T modelRoot)
	{
		mModelRoot = modelRoot;
	}
	
	public T getModelRoot()
	{
		return mModelRoot;
	}

}
