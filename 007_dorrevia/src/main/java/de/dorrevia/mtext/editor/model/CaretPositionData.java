package de.dorrevia.mtext.editor.model;

/**
 * This class defines the caret and selection position of a view.
 * 
 */
public class CaretPositionData
{
	/**
	 * The selections array is stored and returned as passed in, so later changes to it by the
	 * caller show through.
	 */
	private final int mCaretPosition;
	private final Drift mDrift;
	private final Object[] mSelections;
	private final Object mSelectionMetadata;
	

	public CaretPositionData(int caretPosition, Drift drift, Object[] selections, Object selectionMetadata)
	{
		mCaretPosition = caretPosition;
		mDrift = drift;
		mSelections = selections;
		mSelectionMetadata = selectionMetadata;
	} // CaretPositionData

	
	public int getCaretPosition()
	{
		return mCaretPosition;
	} // getCaretPosition

	
	public Drift getDrift()
	{
		return mDrift;
	} // getDrift

	
	public Object[] getSelections()
	{
		return mSelections;
	} // getSelections

	
	public Object getSelectionMetadata()
	{
		return mSelectionMetadata;
	} // getSelectionMetadata

} // class
