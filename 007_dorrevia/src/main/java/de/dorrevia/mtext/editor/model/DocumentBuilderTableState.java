/*
 * Mutable record of progress while a document builder walks through a table. It holds the current
 * building state, the row and column counters, the table styles, and the state and part position
 * captured when a model starts. Cloneable so the builder can snapshot and restore it. reset
 * returns every field except the start-model part position to NONE, zero or null.
 */
package de.dorrevia.mtext.editor.model;

class DocumentBuilderTableState implements Cloneable
{
	/**
	 * Both states start as NONE, matching what reset restores.
	 */
	private DocumentContentBuilder.TableBuildingState mInsideTable = DocumentContentBuilder.TableBuildingState.NONE;
	private DocumentContentBuilder.TableBuildingState mStartModelInsideTable = DocumentContentBuilder.TableBuildingState.NONE;
	private int mCurrentTableRows;
	private int mCurrentTableRowCols;
	private TableStyles mCurrentTableStyles;
	private int mStartModelTablePartPosition;

	/**
	 * super.clone already copies every field shallowly, including the part position. The explicit
	 * assignments repeat that, and the clone shares the same TableStyles reference.
	 */
	@Override
	protected Object clone () throws CloneNotSupportedException
	{
		DocumentBuilderTableState result = (DocumentBuilderTableState)super.clone ();
		result.mInsideTable = mInsideTable;
		result.mCurrentTableRows = mCurrentTableRows;
		result.mCurrentTableRowCols = mCurrentTableRowCols;
		result.mCurrentTableStyles = mCurrentTableStyles;
		result.mStartModelInsideTable = mStartModelInsideTable;
		return result;
	}

	public DocumentContentBuilder.TableBuildingState getInsideTable ()
	{
		return mInsideTable;
	}

	public void setInsideTable (DocumentContentBuilder.TableBuildingState insideTable)
	{
		mInsideTable = insideTable;
	}
	
	/**
	 * Leaves mStartModelTablePartPosition unchanged.
	 */
	public void reset ()
	{
		mInsideTable = DocumentContentBuilder.TableBuildingState.NONE;
		mCurrentTableRows = 0;
		mCurrentTableRowCols = 0;
		mCurrentTableStyles = null;
		mStartModelInsideTable = DocumentContentBuilder.TableBuildingState.NONE;
	}

	public int getCurrentTableRows ()
	{
		return mCurrentTableRows;
	}

	public void setCurrentTableRows (int currentTableRows)
	{
		mCurrentTableRows = currentTableRows;
	}

	public TableStyles getCurrentTableStyles ()
	{
		return mCurrentTableStyles;
	}

	public void setCurrentTableStyles (TableStyles currentTableStyles)
	{
		mCurrentTableStyles = currentTableStyles;
	}

	public int getCurrentTableRowCols ()
	{
		return mCurrentTableRowCols;
	}

	public void setCurrentTableRowCols (int currentTableRowCols)
	{
		mCurrentTableRowCols = currentTableRowCols;
	}

	public DocumentContentBuilder.TableBuildingState getStartModelInsideTable ()
	{
		return mStartModelInsideTable;
	}

	public void setStartModelInsideTable (DocumentContentBuilder.TableBuildingState startModelInsideTable)
	{
		mStartModelInsideTable = startModelInsideTable;
	}

	public void setStartModelTablePartPosition (int startModelTablePartPosition)
	{
		mStartModelTablePartPosition = startModelTablePartPosition;
	}
	
	public int getStartModelTablePartPosition ()
	{
		return mStartModelTablePartPosition;
	}
}
