/*
 * Pairs an offset span, passed to Point as x for the start and y for the end, with the insertion
 * point start that opened it, and forwards rule questions to that start.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

public class InsertionPointRange extends Point
{
	private final InsertionPointStart mInsertionPoint;
	
	public InsertionPointRange(int x, int y, InsertionPointStart insertionPoint)
	{
		super(x, y);
		mInsertionPoint = insertionPoint;
	}
	
	public boolean isInsertModelsAllowed()
	{
		return mInsertionPoint.isInsertModelsAllowed();
	}
	
	public InsertionPointRules getRules()
	{
		return mInsertionPoint.getRules();
	}
	
	public boolean isTextInsertionAllowed()
	{
		return mInsertionPoint.isTextInsertionAllowed();
	}
}
