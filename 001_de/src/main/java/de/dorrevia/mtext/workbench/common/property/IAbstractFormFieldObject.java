/*
 * Lets a form field object hand out the syntax element it stands for.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

public interface IAbstractFormFieldObject
{
	public ISyntaxElement getElement();
}
