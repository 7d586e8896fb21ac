package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;

/**
 * Interface indicating that an operation is inserting a policy into the document model.
 */
public interface IInsertLogicOperation
{
	/**
	 * Return the supposed part type which this operation is going to inserted.
	 * 
	 * @return The part type.
	 */
	AbstractPartObject.PartObjectType getSupposedPartType();
}
