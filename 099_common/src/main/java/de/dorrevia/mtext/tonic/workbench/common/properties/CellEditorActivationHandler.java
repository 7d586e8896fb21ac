package de.dorrevia.mtext.tonic.workbench.common.properties;

import org.eclipse.jface.viewers.CellEditor;

/**
 * Base class for a handler when a cell editor is activated.
 * 
 */
public abstract class CellEditorActivationHandler<T extends CellEditor, O extends CellEditorActivationHandler.CellEditorActivationHandlerData>
{
	/**
	 * Null until the createData implementation calls setData.
	 */
	private O mData;

	public CellEditorActivationHandler()
	{
		// Runs from the base constructor, before subclass field initializers. createData must not
		// rely on subclass fields and should store its result with setData.
		createData();
	}

	/** Handle the activated cell editor. */
	public abstract void handleActivatedCellEditor(T cellEditor);

	/** Create data for the handler */
	public abstract void createData();

	/** set data for handler */
	protected void setData(O data)
	{
		mData = data;
	}
	/** get data for handler */
	public O getData()
	{
		return mData;
	}

	public interface CellEditorActivationHandlerData
	{}
}
