/*
 * Cell editor base for unit values that holds a flag subclasses set when their control reports an
 * invalid value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractUnitValueCellEditor extends CellEditor
{
	/**
	 * Set and reset by the subclasses' invalid-value listeners.
	 */
	private boolean mErrorOccurred = false;

	public AbstractUnitValueCellEditor(Composite parent)
	{
		super(parent);
	}
	  public boolean isErrorOccurred() 
		{
			return mErrorOccurred;
		}

		public void setErrorOccurred(boolean errorOccurred) 
		{
			this.mErrorOccurred = errorOccurred;
		}
}
